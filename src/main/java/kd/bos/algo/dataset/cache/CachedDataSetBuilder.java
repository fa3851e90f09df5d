package kd.bos.algo.dataset.cache;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.CacheHint;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.store.Store;
import kd.bos.algo.dataset.store.StoreFactory;
import kd.bos.algox.datachannel.mem.MemDataSetCache;

/**
 * Collects rows and, on build, adds them to the Store kept in MemDataSetCache under the hint's
 * cache id.
 */
public class CachedDataSetBuilder {

	/**
	 * Shared by every builder in the JVM, so looking up or creating a store and writing to it
	 * happen as one step per id. Without it, two writers could each create a store and one would
	 * replace the other.
	 */
	private static final Object LOCK = new Object();

	private final RowMeta rowMeta;

	private final CacheHint cacheHint;

	private List<Row> rows = new ArrayList<>();

	public CachedDataSetBuilder(RowMeta rowMeta, CacheHint cacheHint) {
		this.rowMeta = rowMeta;
		this.cacheHint = cacheHint;
	}

	public void append(Row row) {
		rows.add(row);
	}

	/**
	 * Appends the rows collected so far to the store already under the cache id, or to a new one;
	 * so builders of parallel writers with the same id all end up in one store.
	 */
	public void build() {
		// store.write reads all the collected rows through this iterator.
		Iterator<Row> it = rows.iterator();
		DataSet dataSet = new DataSet() {
			@Override
			public RowMeta getRowMeta() {
				return rowMeta;
			}

			@Override
			public boolean hasNext() {
				return it.hasNext();
			}

			@Override
			public Row next() {
				return it.next();
			}

			@Override
			public void close() {
			}
		};
		synchronized (LOCK) {
			Store store = (Store) MemDataSetCache.get(cacheHint.getCacheId(), false);
			if (store == null) {
				store = StoreFactory.createStandaloneDataSetBackStore(rowMeta);
				MemDataSetCache.put(cacheHint.getCacheId(), store);
			}
			store.write(dataSet);
		}
		// A fresh list, so rows appended later go to the next build and are not written twice.
		rows = new ArrayList<>();
	}

}
