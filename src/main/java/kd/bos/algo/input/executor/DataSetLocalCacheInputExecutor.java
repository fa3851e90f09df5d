/*
 * Reads the rows that DataSetLocalCacheInput stored in MemDataSetCache. open() looks the store up
 * by id and iterates its rows as they are, without rebuilding them; close() closes the store if
 * one was found.
 */
package kd.bos.algo.input.executor;

import java.util.Iterator;

import kd.bos.algo.AlgoException;
import kd.bos.algo.InputExecutor;
import kd.bos.algo.Row;
import kd.bos.algo.dataset.store.Store;
import kd.bos.algo.input.DataSetLocalCacheInput;
import kd.bos.algox.datachannel.mem.MemDataSetCache;

public class DataSetLocalCacheInputExecutor extends InputExecutor<DataSetLocalCacheInput> {

	private transient Iterator<Row> iter = null;
	
	private Store store;
	
	public DataSetLocalCacheInputExecutor(DataSetLocalCacheInput input) {
		super(input, input.getRowMeta());
	}

	@Override
	public void close() {
		if(store != null){
			store.close();
		}
	}

	@Override
	public Row next() {
		return iter.next();
	}

	@Override
	public void open() {
		String id = input.getId();
		// The lookup passes true as a second argument. A missing entry, such as an id created in
		// another JVM, raises AlgoException that names the id.
		store = (Store) MemDataSetCache.get(id, true);
		if(store == null){
			throw new AlgoException("DataSet local cache not found, id is "+id);
		}
		iter = store.getRowIterator();
	}

	@Override
	public boolean hasNext() {
		return iter.hasNext();
	}

}
