/*
 * Streams rows from the input's iterable: open asks it for a new iterator, hasNext and next walk
 * it, and next converts each value to the field's declared type before setting it into the reused
 * output row.
 */
package kd.bos.algox.flink.core.inout;

import java.util.Iterator;

import kd.bos.algo.DataType;
import kd.bos.algo.input.IterableInput;
import kd.bos.algox.InputExecutor;
import kd.bos.algox.RowX;

public class IterableInputExecutor extends InputExecutor<IterableInput> {

	private transient Iterator<Object[]> iter = null;

	public IterableInputExecutor(IterableInput input) {
		super(input, input.getRowMeta());
	}

	@Override
	public void close() {
	}

	@Override
	public RowX next(RowX out) {
		Object[] values = iter.next();

		for (int i = 0; i < values.length; i++) {
			out.set(i, DataType.convertValue(rowMeta.getFieldDataType(i), values[i]));
		}

		return out;
	}

	@Override
	public void open() {
		iter = input.getIterable().iterator();
	}

	@Override
	public boolean hasNext() {
		return iter.hasNext();
	}

}
