/*
 * Copies a DataSet's rows into a standalone store when it is built and registers that store in
 * MemDataSetCache under a generated id. The input then carries only the id and the row meta.
 * DataSetLocalCacheInputExecutor looks the store up by that id, so the input is usable only inside
 * the same JVM.
 */
package kd.bos.algo.input;

import java.util.UUID;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.store.Store;
import kd.bos.algo.dataset.store.StoreFactory;
import kd.bos.algox.datachannel.mem.MemDataSetCache;

/**
 * 
 * 一个基于DataSet的本地输入数据集，可在同一个jvm内使用 <br>
 * 用于构建一个输入的DataSet
 *
 */
public class DataSetLocalCacheInput implements Input {

	private static final long serialVersionUID = 4994848568634223232L;
	
	private RowMeta rowMeta;
	
	private String id;
	
	public DataSetLocalCacheInput(DataSet dataSet) {
		// rowMeta must be set before writeData runs, because the store is created from it.
		rowMeta = dataSet.getRowMeta();
		writeData(dataSet);
	}

	private void writeData(DataSet dataSet) {
		Store store = StoreFactory.createStandaloneDataSetBackStore(rowMeta);
		store.write(dataSet);
		// The id is "localcache:" followed by the 32 hex characters of a random UUID with its
		// dashes removed.
		id = "localcache:"+UUID.randomUUID().toString().replace("-", "");
		MemDataSetCache.put(id, store);
	}

	@Override
	public RowMeta getRowMeta() {
		return rowMeta;
	}

	public String getId() {
		return id;
	}
}
