package kd.bos.algox.datachannel;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * Writes rows into a data channel. Several writers may write to the same channel; a reader opened
 * after all of them have closed reads the rows of each.
 */
public interface ChannelRowOutput {

	/**
	 * Gives the layout of every row written after it; rows become readable once close has run.
	 */
	void open(RowMeta rowMeta);

	void write(Row row);

	void close();

}
