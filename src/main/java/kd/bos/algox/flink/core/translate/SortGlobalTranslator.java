/*
 * Builds an ordering of a data set by chaining Flink sortPartition calls, one per sort field. The
 * last operator is given parallelism one, so the final sort sees every row in a single partition.
 */
package kd.bos.algox.flink.core.translate;

import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bos.algox.RowX;
import kd.bos.algox.core.SortGlobalDataSetX;

import org.apache.flink.api.common.operators.Order;
import org.apache.flink.api.java.DataSet;
import org.apache.flink.api.java.ExecutionEnvironment;
import org.apache.flink.api.java.operators.SortPartitionOperator;

public class SortGlobalTranslator extends Translator<SortGlobalDataSetX> {

    public SortGlobalTranslator(SortGlobalDataSetX x, Translate translate) {
        super(x, translate);
    }

    @Override
    public DataSet<RowX> go(ExecutionEnvironment env, Map<DataSetX, DataSet<RowX>> dup) {
        DataSetX xs = x.getSource();
        DataSet<RowX> source = translate.translateDataSet(env, xs, dup);
        String[] fields = x.getFields();
        boolean[] desces = x.getDesces();
        RowMeta rowMeta = xs.getRowMeta();
        DataSet<RowX> sorted = source;
        // Field names resolve to positions in the source layout, and desces[i] pairs with
        // fields[i]. For example, fields {a, b} with desces {true, false} sorts descending by a,
        // then ascending by b.
        for(int i = 0; i < fields.length; i++){
            int pos = rowMeta.getFieldIndex(fields[i]);
            sorted = sorted.sortPartition(pos, desces[i] ? Order.DESCENDING : Order.ASCENDING);
        }
        ((SortPartitionOperator<RowX>) sorted).setParallelism(1);
        ((SortPartitionOperator<RowX>) sorted).name("OrderBy at " + x.getLocation());
        return sorted;
    }
}
