package kd.bos.algox;

import kd.bos.algo.DataType;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * Reads the rows of one input into the RowX that Flink hands in: open, then hasNext and next,
 * then close.
 */
public abstract class InputExecutor<I extends Input> {

	protected I input;

	protected RowMeta rowMeta;

	public InputExecutor(I input, RowMeta rowMeta) {
		this.input = input;
		this.rowMeta = rowMeta;
	}

	/**
	 * Copies the row's values into out, each converted to its field's type.
	 */
	protected RowX convertToRowX(RowX out, Row row) {
		// out needs a slot for every field, and row is read by position, so its values must be in
		// rowMeta's field order.
		for (int i = 0; i < rowMeta.getFieldCount(); i++) {
			out.set(i, DataType.convertValue(rowMeta.getFieldDataType(i), row.get(i)));
		}
		return out;
	}

	public abstract void open();

	public abstract void close();

	public abstract boolean hasNext();

	public abstract RowX next(RowX out);

}
