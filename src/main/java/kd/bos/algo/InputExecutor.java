package kd.bos.algo;

/**
 * Reads the rows of one input: open, then hasNext and next, then close.
 */
public abstract class InputExecutor<I extends Input> {

	protected I input;

	protected RowMeta rowMeta;

	/**
	 * The types that rows are converted to; null while rows keep the types they come with.
	 */
	protected DataType[] dataTypes;

	/**
	 * dataTypes stays null here, so rows keep their types unless a subclass sets them.
	 */
	public InputExecutor(I input, RowMeta rowMeta) {
		this.input = input;
		this.rowMeta = rowMeta;
	}

	public abstract void open();

	public abstract void close();

	public abstract boolean hasNext();

	public abstract Row next();

}
