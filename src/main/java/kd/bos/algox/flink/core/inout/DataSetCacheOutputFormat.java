/*
 * Flink sink that collects rows into a cached data set: open creates a builder from the row
 * metadata and cache hint, each record is converted to a Row and appended, and close builds the
 * cache. The constructor writes the cache id into the hint it receives, so that hint object is
 * changed.
 */
package kd.bos.algox.flink.core.inout;

import java.io.IOException;

import kd.bos.algo.CacheHint;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.RowFactory;
import kd.bos.algo.dataset.cache.CachedDataSetBuilder;
import kd.bos.algox.RowX;

import org.apache.flink.api.common.io.RichOutputFormat;
import org.apache.flink.configuration.Configuration;

public class DataSetCacheOutputFormat extends RichOutputFormat<RowX> implements ParallelismConfigurable {

    private static final long serialVersionUID = -6742135867762478191L;
    private RowMeta rowMeta;
    private CacheHint cacheHint;
    /**
     * Transient and created per task in open; close calls it and so needs open to have run first.
     */
    private transient CachedDataSetBuilder builder;

    public DataSetCacheOutputFormat(RowMeta rowMeta, String cacheId, CacheHint cacheHint) {
        this.rowMeta = rowMeta;
        this.cacheHint = cacheHint;
        this.cacheHint.setCacheId(cacheId);
    }

    @Override
    public void configure(Configuration configuration) {

    }

    @Override
    public void open(int taskNumber, int numTasks) throws IOException {
        builder = new CachedDataSetBuilder(rowMeta, cacheHint);
    }

    @Override
    public void writeRecord(RowX out) throws IOException {
        builder.append(convertToRow(out));
    }

    protected Row convertToRow(RowX out) {
        Object[] values = new Object[out.size()];
        for (int pos = 0; pos < out.size(); pos++) {
            values[pos] = out.get(pos);
        }
        return RowFactory.createRow(rowMeta, values);
    }

    @Override
    public void close() throws IOException {
        builder.build();
    }

    @Override
    public int getParallelism() {
        return 1;
    }

}
