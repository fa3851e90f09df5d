/*
 * Translates a group-combine node into a Flink combineGroup step. The source is translated first
 * and the user function is wrapped with the output row meta. When group-by fields exist, the step
 * groups on field positions resolved from the source row meta. Otherwise it combines over the
 * whole data set.
 */
package kd.bos.algox.flink.core.translate;

import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bos.algox.Grouper;
import kd.bos.algox.RowX;
import kd.bos.algox.core.GroupCombineDataSetX;
import kd.bos.algox.flink.core.myfunc.MyGroupCombineFunction;

import org.apache.flink.api.java.DataSet;
import org.apache.flink.api.java.ExecutionEnvironment;
import org.apache.flink.api.java.operators.GroupCombineOperator;

public class GroupCombineTranslator extends Translator<GroupCombineDataSetX> {

    public GroupCombineTranslator(GroupCombineDataSetX source, Translate translate) {
        super(source, translate);
    }

    @Override
    public DataSet<RowX> go(ExecutionEnvironment env, Map<DataSetX, DataSet<RowX>> dup) {
        DataSetX xs = x.getSource();
        DataSet<RowX> source = translate.translateDataSet(env, xs, dup);

        MyGroupCombineFunction func = new MyGroupCombineFunction(x.getRowMeta(), x.getFunc());

        GroupCombineOperator<RowX, RowX> operator;
        Grouper groupBy = x.getGroupBy();
        if (groupBy != null && groupBy.getFields() != null) {
            RowMeta rowMeta = xs.getRowMeta();
            String[] fields = groupBy.getFields();
            int[] indexes = new int[fields.length];
            // Field names resolve against the source row meta, since the keys are read from the
            // incoming rows.
            for (int i = 0; i < indexes.length; i++) {
                indexes[i] = rowMeta.getFieldIndex(fields[i]);
            }
            // Flink's combineGroup works on partial groups local to each parallel task without a
            // full shuffle, so one key may yield output from several tasks.
            operator = source.groupBy(indexes).combineGroup(func);
        } else {
            operator = source.combineGroup(func);
        }
        operator.name("GroupCombine at " + x.getLocation());

        return operator;
    }

}
