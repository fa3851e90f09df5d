package kd.bos.algo;

import java.io.Serializable;

/**
 * A source of rows with a fixed layout; inputs are shipped to Flink tasks, so they are
 * Serializable.
 */
public interface Input extends Serializable {

	/**
	 * The layout that every row of this input has.
	 */
	RowMeta getRowMeta();

}
