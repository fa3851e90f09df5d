package kd.bos.algo.output;

import kd.bos.algo.Output;
import kd.bos.algo.RowMeta;
import kd.bos.algox.datachannel.DataChannels;

/**
 * Writes the rows into a data channel; once the job has finished they are read with
 * DataChannels.openChannelInput(getId()).
 */
public class DataSetOutput implements Output {

	private static final long serialVersionUID = -5064712364311453478L;

	/**
	 * Made once, at construction, and serialized with the output, so the writing tasks and the
	 * reader use the same channel.
	 */
	private final String id = DataChannels.createChannelId();

	private RowMeta rowMeta;

	public String getId() {
		return id;
	}

	/**
	 * The layout of the rows written; null (the default) takes the layout of the data set written.
	 */
	public RowMeta getRowMeta() {
		return rowMeta;
	}

	public void setRowMeta(RowMeta rowMeta) {
		this.rowMeta = rowMeta;
	}

}
