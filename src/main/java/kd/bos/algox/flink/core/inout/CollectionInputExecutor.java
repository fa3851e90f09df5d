/*
 * Streams rows from an in-memory collection held by the input: open takes a new iterator from it,
 * and hasNext and next walk that iterator, writing each row into the caller's reused output row.
 */
package kd.bos.algox.flink.core.inout;

import java.util.Iterator;

import kd.bos.algo.DataType;
import kd.bos.algo.input.CollectionInput;
import kd.bos.algox.InputExecutor;
import kd.bos.algox.RowX;

public class CollectionInputExecutor extends InputExecutor<CollectionInput> {

	private transient Iterator<Object[]> iter = null;

	public CollectionInputExecutor(CollectionInput input) {
		super(input, input.getRowMeta());
	}

	@Override
	public void close() {
	}

	@Override
	public RowX next(RowX out) {
		Object[] values = iter.next();

		for (int i = 0; i < values.length; i++) {
			// Each raw value is converted to the data type declared at the same position in the
			// row metadata before it is stored.
			out.set(i, DataType.convertValue(rowMeta.getFieldDataType(i), values[i]));
		}

		return out;
	}

	@Override
	public void open() {
		iter = input.getCollection().iterator();
	}

	@Override
	public boolean hasNext() {
		return iter.hasNext();
	}

}
