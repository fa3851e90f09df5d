/*
 * Streams rows from an iterator the input already holds: open takes that iterator as given rather
 * than creating one, hasNext and next walk it, and next converts each value to its declared field
 * type in the reused output row.
 */
package kd.bos.algox.flink.core.inout;

import java.util.Iterator;

import kd.bos.algo.DataType;
import kd.bos.algo.input.IteratorInput;
import kd.bos.algox.InputExecutor;
import kd.bos.algox.RowX;

public class IteratorInputExecutor extends InputExecutor<IteratorInput> {

	private transient Iterator<Object[]> iter = null;

	public IteratorInputExecutor(IteratorInput input) {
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
		iter = input.getIterator();
	}

	@Override
	public boolean hasNext() {
		return iter.hasNext();
	}

}
