package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

/**
 * Reduces each group of rows; with needConvertRow the collected values are converted to the
 * result field types.
 */
public interface GroupReduceFunction extends Serializable {

	RowMeta getResultRowMeta();

	/**
	 * When false, collected values must already have the result field types.
	 */
	boolean needConvertRow();

	void reduce(Iterable<RowX> rows, Collector collector);

}
