package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

/**
 * Maps each row to one row; a null result RowMeta means the rows keep the source layout.
 */
public interface MapFunction extends Serializable {

	RowMeta getResultRowMeta();

	/**
	 * The result must fit the result layout, or the source's layout when that is null.
	 */
	RowX map(RowX row);

}
