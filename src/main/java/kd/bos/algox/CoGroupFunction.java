/*
 * Called with each pair of row groups that have equal keys; collected rows follow
 * getResultRowMeta.
 */
package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

public interface CoGroupFunction extends Serializable {

	RowMeta getResultRowMeta();

	void coGroup(Iterable<RowX> rows1, Iterable<RowX> rows2, Collector collector);

}
