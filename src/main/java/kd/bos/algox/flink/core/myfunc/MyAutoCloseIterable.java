/*
 * Wraps an Iterable of rows and records every iterator it hands out. close drains each recorded
 * iterator to its end and then forgets them. Used in try-with-resources, so rows the consuming
 * code left unread are still read off.
 */
package kd.bos.algox.flink.core.myfunc;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import kd.bos.algox.RowX;

import org.jetbrains.annotations.NotNull;

public class MyAutoCloseIterable implements Iterable<RowX>, AutoCloseable {

	private final Iterable<RowX> delegate;
	private final List<Iterator<RowX>> refList = new LinkedList<>();

	private MyAutoCloseIterable(Iterable<RowX> delegate) {
		this.delegate = delegate;
	}

	static MyAutoCloseIterable wrapper(Iterable<RowX> delegate) {
		return new MyAutoCloseIterable(delegate);
	}

	@Override
	@NotNull
	public Iterator<RowX> iterator() {
		Iterator<RowX> iterator = delegate.iterator();
		refList.add(iterator);
		return iterator;
	}

	@Override
	public void close() {
		for (Iterator<RowX> iterator : refList) {
			endIterator(iterator);
		}
		refList.clear();
	}

	private void endIterator(Iterator<RowX> iterator) {
		if (iterator != null) {
			// Draining calls next until hasNext is false and discards the rows.
			while (iterator.hasNext()) {
				iterator.next();
			}
		}
	}

}
