package kd.bos.algo.input.executor;

import java.util.Iterator;

import kd.bos.algo.CustomizedInput;
import kd.bos.algo.InputExecutor;
import kd.bos.algo.Row;
import kd.bos.algo.dataset.RowFactory;

/**
 * Reads a CustomizedInput by asking it for an iterator in open(). Each row is built by RowFactory
 * with true as a third argument, and close() passes closing back to the input itself.
 */
public class CustomizedInputExecutor extends InputExecutor<CustomizedInput> {
	
	private Iterator<Object[]> iter;

	public CustomizedInputExecutor(CustomizedInput input) {
		super(input, input.getRowMeta());
	}

	@Override
	public void open() {
		iter = input.createIterator();
	}

	@Override
	public void close() {
		input.close();
	}

	@Override
	public boolean hasNext() {
		return iter.hasNext();
	}

	@Override
	public Row next() {
		return RowFactory.createRow(rowMeta, iter.next(), true);
	}

}
