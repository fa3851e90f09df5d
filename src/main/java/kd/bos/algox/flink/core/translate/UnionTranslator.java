/*
 * Translates a union node into a Flink union of two translated inputs, naming the operator after
 * the node's location.
 */
package kd.bos.algox.flink.core.translate;

import java.util.Map;

import kd.bos.algox.DataSetX;
import kd.bos.algox.RowX;
import kd.bos.algox.core.UnionDataSetX;

import org.apache.flink.api.java.DataSet;
import org.apache.flink.api.java.ExecutionEnvironment;
import org.apache.flink.api.java.operators.UnionOperator;

public class UnionTranslator extends Translator<UnionDataSetX> {

    public UnionTranslator(UnionDataSetX x, Translate translate) {
        super(x, translate);
    }

    @Override
    public DataSet<RowX> go(ExecutionEnvironment env, Map<DataSetX, DataSet<RowX>> dup) {
        // The first input is getSource() and the second is entry 1 of getSources(). Each goes
        // through the shared cache, so a node used on both sides is translated once.
        DataSetX xs1 = x.getSource();
        DataSet<RowX> source1 = translate.translateDataSet(env, xs1, dup);
        DataSetX xs2 = x.getSources().get(1);
        DataSet<RowX> source2 = translate.translateDataSet(env, xs2, dup);
        UnionOperator<RowX> operator = source1.union(source2);
        operator.name("Union at " + x.getLocation());
        return operator;
    }
}
