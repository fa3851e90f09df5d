package kd.bos.algo;

/**
 * Rows read one after the other; close releases what the rows come from.
 */
public interface DataSet {

	RowMeta getRowMeta();

	boolean hasNext();

	/**
	 * Call only after hasNext has returned true.
	 */
	Row next();

	void close();

}
