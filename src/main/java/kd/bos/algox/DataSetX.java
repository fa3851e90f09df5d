package kd.bos.algox;

import kd.bos.algo.RowMeta;

/**
 * A node of an AlgoX job: the rows that it gives, of one layout.
 */
public interface DataSetX {

	RowMeta getRowMeta();

	/**
	 * True when the node runs with parallelism 1.
	 */
	boolean isSingleParallel();

}
