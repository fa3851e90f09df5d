/*
 * Streams a CollectionInput's rows. open() takes a fresh iterator from the collection, and next()
 * wraps each Object[] in a row with the input's row meta. iter stays null until open(), so open()
 * must run first.
 */
package kd.bos.algo.input.executor;

import java.util.Iterator;

import kd.bos.algo.InputExecutor;
import kd.bos.algo.Row;
import kd.bos.algo.dataset.RowFactory;
import kd.bos.algo.input.CollectionInput;

public class CollectionInputExecutor extends InputExecutor<CollectionInput> {

	private transient Iterator<Object[]> iter = null;
	
	public CollectionInputExecutor(CollectionInput input) {
		super(input, input.getRowMeta());
	}

	@Override
	public void close() {
	}

	@Override
	public Row next() {
		Object[] values = iter.next();
		return RowFactory.createRow(rowMeta, values);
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
