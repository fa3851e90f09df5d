/*
 * Maps each row to zero or more rows, collected in getResultRowMeta's layout.
 */
package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

public interface FlatMapFunction extends Serializable {

	RowMeta getResultRowMeta();

	void flatMap(RowX row, Collector collector);

}
