/*
 * Combines the rows of a group and collects rows in the layout that getResultRowMeta gives.
 */
package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

public interface GroupCombineFunction extends Serializable {

	RowMeta getResultRowMeta();

	void combine(Iterable<RowX> rows, Collector collector);

}
