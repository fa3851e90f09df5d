package kd.bos.algo.output;

import java.util.UUID;

import kd.bos.algo.CacheHint;
import kd.bos.algo.Output;
import kd.bos.algo.RowMeta;

/**
 * Keeps the rows in this JVM's memory under the cache id getId(), which the job also sets on the
 * hint; they are read back with MemDataSetCache.get(id, ..), a Store.
 */
public class DataSetCacheOutput implements Output {

	private static final long serialVersionUID = 8817458153580186125L;

	/**
	 * Each output gets its own 32-hex-character id, and the final field travels with the output to
	 * the tasks.
	 */
	private final String id = "cache:" + UUID.randomUUID().toString().replace("-", "");

	private final CacheHint cacheHint;

	private RowMeta rowMeta;

	public DataSetCacheOutput(CacheHint cacheHint) {
		this.cacheHint = cacheHint;
	}

	public String getId() {
		return id;
	}

	public CacheHint getCacheHint() {
		return cacheHint;
	}

	/**
	 * The layout of the rows written; null (the default) takes the layout of the data set written.
	 */
	public RowMeta getRowMeta() {
		return rowMeta;
	}

	public void setRowMeta(RowMeta rowMeta) {
		this.rowMeta = rowMeta;
	}

}
