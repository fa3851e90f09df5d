/*
 * Translates a top node into a Flink reduceGroup over the translated source with no grouping keys.
 * One MyTopFunction therefore receives every row, together with the source layout and the node's
 * N.
 */
package kd.bos.algox.flink.core.translate;

import java.util.Map;

import kd.bos.algox.DataSetX;
import kd.bos.algox.RowX;
import kd.bos.algox.core.TopDataSetX;
import kd.bos.algox.flink.core.myfunc.MyTopFunction;

import org.apache.flink.api.java.DataSet;
import org.apache.flink.api.java.ExecutionEnvironment;
import org.apache.flink.api.java.operators.GroupReduceOperator;

public class TopTranslator extends Translator<TopDataSetX> {

    public TopTranslator(TopDataSetX x, Translate translate) {
        super(x, translate);
    }

    @Override
    public DataSet<RowX> go(ExecutionEnvironment env, Map<DataSetX, DataSet<RowX>> dup) {
        DataSetX xs = x.getSource();
        DataSet<RowX> source = translate.translateDataSet(env, xs, dup);
        GroupReduceOperator<RowX, RowX> operator = source.reduceGroup(new MyTopFunction(xs.getRowMeta(), x.getN()));
        operator.name("Top at " + x.getLocation());
        return operator;
    }
}
