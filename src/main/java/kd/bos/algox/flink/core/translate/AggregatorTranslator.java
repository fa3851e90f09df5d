/*
 * Translates an aggregation node into a Flink group-reduce step over its translated source.
 * Without group-by fields the whole data set forms one group. Otherwise the group field names are
 * resolved to positions in the source row meta, and rows are grouped on those positions before
 * reducing. In both cases the same aggregator function type receives the source and output row
 * meta, the key positions and the aggregate field list.
 */
package kd.bos.algox.flink.core.translate;

import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bos.algox.Grouper;
import kd.bos.algox.RowX;
import kd.bos.algox.core.AggField;
import kd.bos.algox.core.AggregatorDataSetX;
import kd.bos.algox.flink.core.myfunc.MyAggregatorFunction;

import org.apache.flink.api.java.DataSet;
import org.apache.flink.api.java.ExecutionEnvironment;
import org.apache.flink.api.java.operators.GroupReduceOperator;

public class AggregatorTranslator extends Translator<AggregatorDataSetX> {

    public AggregatorTranslator(AggregatorDataSetX source, Translate translate) {
        super(source, translate);
    }

    @Override
    public DataSet<RowX> go(ExecutionEnvironment env, Map<DataSetX, DataSet<RowX>> dup) {
        DataSetX xs = x.getSource();
        DataSet<RowX> source = translate.translateDataSet(env, xs, dup);

        GroupReduceOperator<RowX, RowX> operator;

        RowMeta sourceRowMeta = xs.getRowMeta();
        Grouper groupBy = x.getGroupBy();
        // A null grouper or a null field array means a global aggregate. The function gets an
        // empty key array, and reduceGroup without groupBy feeds all rows to it as a single group.
        if (groupBy == null || groupBy.getFields() == null) {
            MyAggregatorFunction func = new MyAggregatorFunction(sourceRowMeta, x.getRowMeta(),
                    new int[0], x.getAggFieldList().toArray(new AggField[0]));
            operator = source.reduceGroup(func);
        } else {
            String[] groupFields = x.getGroupBy().getFields();
            int[] indexes = new int[groupFields.length];
            // Each group field name becomes its index in the source row meta. For example, group
            // fields [b, d] over source fields a, b, c, d give [1, 3]. Those positions serve both
            // as the Flink grouping keys and as the key array passed to the function.
            for (int i = 0; i < indexes.length; i++) {
                indexes[i] = sourceRowMeta.getFieldIndex(groupFields[i]);
            }
            MyAggregatorFunction func = new MyAggregatorFunction(sourceRowMeta, x.getRowMeta(),
                    indexes, x.getAggFieldList().toArray(new AggField[0]));
            operator = source.groupBy(indexes).reduceGroup(func);
        }
        operator.name("Aggregation at " + x.getLocation());

        return operator;
    }
}
