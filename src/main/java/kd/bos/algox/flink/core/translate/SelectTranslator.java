/*
 * Translates a select node into a Flink map that reshapes each row of the translated source.
 */
package kd.bos.algox.flink.core.translate;

import java.util.Map;

import kd.bos.algox.DataSetX;
import kd.bos.algox.RowX;
import kd.bos.algox.core.SelectDataSetX;
import kd.bos.algox.flink.core.myfunc.MySelectMapFunction;

import org.apache.flink.api.java.DataSet;
import org.apache.flink.api.java.ExecutionEnvironment;
import org.apache.flink.api.java.operators.MapOperator;

public class SelectTranslator extends Translator<SelectDataSetX> {

    public SelectTranslator(SelectDataSetX x, Translate translate) {
        super(x, translate);
    }

    @Override
    public DataSet<RowX> go(ExecutionEnvironment env, Map<DataSetX, DataSet<RowX>> dup) {
        DataSetX xs = x.getSource();
        DataSet<RowX> source = translate.translateDataSet(env, xs, dup);
        // The function takes the node's referenced RowMeta rather than its own RowMeta, paired
        // with the source layout that the incoming rows follow.
        MySelectMapFunction func = new MySelectMapFunction(x.getRefRowMeta(), xs.getRowMeta());
        MapOperator<RowX, RowX> dataset  = source.map(func);
        dataset.name("Select at " + x.getLocation());
        return dataset;
    }

}
