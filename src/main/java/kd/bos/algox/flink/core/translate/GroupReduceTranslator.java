/*
 * Translates a group-reduce node into a Flink reduceGroup step on its translated source, using the
 * user function wrapped with the output row meta. When group-by field names are present, they
 * become key positions in the source row meta. Without them, the function sees every row as one
 * group.
 */
package kd.bos.algox.flink.core.translate;

import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bos.algox.Grouper;
import kd.bos.algox.RowX;
import kd.bos.algox.core.GroupReduceDataSetX;
import kd.bos.algox.flink.core.myfunc.MyGroupReduceFunction;

import org.apache.flink.api.java.DataSet;
import org.apache.flink.api.java.ExecutionEnvironment;
import org.apache.flink.api.java.operators.GroupReduceOperator;

public class GroupReduceTranslator extends Translator<GroupReduceDataSetX> {

    public GroupReduceTranslator(GroupReduceDataSetX source, Translate translate) {
        super(source, translate);
    }

    @Override
    public DataSet<RowX> go(ExecutionEnvironment env, Map<DataSetX, DataSet<RowX>> dup) {
        DataSetX xs = x.getSource();
        DataSet<RowX> source = translate.translateDataSet(env, xs, dup);

        MyGroupReduceFunction func = new MyGroupReduceFunction(x.getRowMeta(), x.getFunc());

        GroupReduceOperator<RowX, RowX> operator;
        Grouper groupBy = x.getGroupBy();
        // Keyed grouping needs both the grouper and its field array to be non-null; if either is
        // null, the step becomes a global reduce.
        if (groupBy != null && groupBy.getFields() != null) {
            RowMeta rowMeta = xs.getRowMeta();
            String[] fields = groupBy.getFields();
            int[] indexes = new int[fields.length];
            for (int i = 0; i < indexes.length; i++) {
                indexes[i] = rowMeta.getFieldIndex(fields[i]);
            }
            // reduceGroup brings together all rows that share the same key values, so the function
            // sees each complete group in one call.
            operator = source.groupBy(indexes).reduceGroup(func);
        } else {
            operator = source.reduceGroup(func);
        }
        operator.name("GroupReduce at " + x.getLocation());

        return operator;
    }

}
