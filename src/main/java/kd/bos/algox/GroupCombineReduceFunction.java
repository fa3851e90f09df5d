package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

/**
 * Combines rows of a group on each partition, then reduces the combined rows of the group; combine
 * gives rows of the source layout.
 */
public interface GroupCombineReduceFunction extends Serializable {

	RowMeta getResultRowMeta();

	boolean needConvertRow();

	/**
	 * reduce receives the rows that combine collects, so combine must collect rows of the source
	 * layout.
	 */
	void combine(Iterable<RowX> rows, Collector collector);

	void reduce(Iterable<RowX> rows, Collector collector);

}
