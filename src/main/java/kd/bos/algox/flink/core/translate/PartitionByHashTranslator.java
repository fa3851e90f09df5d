/*
 * Turns a hash-partition node into a Flink partitionByHash over its translated source, so rows
 * with equal values in the given field positions land in the same parallel partition.
 */
package kd.bos.algox.flink.core.translate;

import java.util.Map;

import kd.bos.algox.DataSetX;
import kd.bos.algox.RowX;
import kd.bos.algox.core.PartitionByHashDataSetX;

import org.apache.flink.api.java.DataSet;
import org.apache.flink.api.java.ExecutionEnvironment;
import org.apache.flink.api.java.operators.PartitionOperator;

public class PartitionByHashTranslator extends Translator<PartitionByHashDataSetX> {

    public PartitionByHashTranslator(PartitionByHashDataSetX x, Translate translate) {
        super(x, translate);
    }

    @Override
    public DataSet<RowX> go(ExecutionEnvironment env, Map<DataSetX, DataSet<RowX>> dup) {

        DataSetX xs = x.getSource();
        DataSet<RowX> source = translate.translateDataSet(env, xs, dup);

        // Field positions come straight from the node; the source was translated first through the
        // shared cache.
        PartitionOperator<RowX> operator = source.partitionByHash(x.getFieldIndexs());
        operator.name("PartitionByHash at " + x.getLocation());

        return operator;
    }
}
