package kd.bos.algo;

/**
 * An output whose rows the user's code takes. The object is shipped to the Flink tasks; each task
 * calls open, then write for each of its rows, then close. Unless isSingleParallel, several tasks
 * do so at the same time, each on its own copy.
 */
public interface CustomizedOutput extends Output {

	RowMeta getRowMeta();

	/**
	 * True means all rows go through one copy's open, write and close.
	 */
	boolean isSingleParallel();

	void open();

	void write(Object[] values);

	void close();

}
