package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

/**
 * Joins a matching pair of rows; in an outer join the missing side is null.
 */
public interface JoinFunction extends Serializable {

	RowMeta getResultRowMeta();

	/**
	 * row1 comes from the left source, row2 from the right.
	 */
	RowX join(RowX row1, RowX row2);

}
