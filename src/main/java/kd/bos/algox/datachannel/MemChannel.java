/*
 * Keeps a channel in memory: the Writer appends rows to a CachedDataSetBuilder tagged with the
 * channel id and builds it on close, and the Reader takes the Store found under that id from
 * MemDataSetCache. Open must come before write or read, since the builder and the row iterator are
 * created there.
 */
package kd.bos.algox.datachannel;

import java.util.Iterator;

import kd.bos.algo.AlgoException;
import kd.bos.algo.CacheHint;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.cache.CachedDataSetBuilder;
import kd.bos.algo.dataset.store.Store;
import kd.bos.algox.datachannel.mem.MemDataSetCache;

/**
 * A channel in this JVM's memory: a Store in MemDataSetCache under the channel id.
 */
class MemChannel {

	private MemChannel() {
	}

	static class Writer implements ChannelRowOutput {

		private final String id;

		private CachedDataSetBuilder builder;

		Writer(String id) {
			this.id = id;
		}

		@Override
		public void open(RowMeta rowMeta) {
			CacheHint hint = new CacheHint();
			hint.setCacheId(id);
			builder = new CachedDataSetBuilder(rowMeta, hint);
		}

		@Override
		public void write(Row row) {
			builder.append(row);
		}

		@Override
		public void close() {
			builder.build();
		}

	}

	static class Reader implements ChannelInput {

		private final String id;

		private Store store;

		private Iterator<Row> rows;

		Reader(String id) {
			this.id = id;
		}

		/**
		 * Takes the store out of the cache, so that closing frees it.
		 */
		@Override
		public void open() {
			// With remove true, a second reader of the same id gets null and fails with not found.
			store = (Store) MemDataSetCache.get(id, true);
			if (store == null) {
				throw new AlgoException("Data channel not found: " + id);
			}
			rows = store.getRowIterator();
		}

		@Override
		public boolean hasNext() {
			return rows.hasNext();
		}

		@Override
		public Row next() {
			return rows.next();
		}

		@Override
		public void close() {
			// Null when open was never called or found nothing.
			if (store != null) {
				store.close();
			}
		}

	}

}
