/*
 * Base for the per-node translators: each holds the node it builds and the Translate instance it
 * calls back into to translate that node's sources.
 */
package kd.bos.algox.flink.core.translate;

import java.util.Map;

import kd.bos.algox.DataSetX;
import kd.bos.algox.RowX;

import org.apache.flink.api.java.DataSet;
import org.apache.flink.api.java.ExecutionEnvironment;

public abstract class Translator<T extends DataSetX> {

    protected T x;

    protected Translate translate;

    public Translator(T x, Translate translate) {
        this.x = x;
        this.translate = translate;
    }

    public abstract DataSet<RowX> go(ExecutionEnvironment env, Map<DataSetX, DataSet<RowX>> dup);

}
