/*
 * Translates a remove-fields node into a Flink map over its translated source, naming the operator
 * after the node's location.
 */
package kd.bos.algox.flink.core.translate;

import java.util.Map;

import kd.bos.algox.DataSetX;
import kd.bos.algox.RowX;
import kd.bos.algox.core.RemoveFieldsDataSetX;
import kd.bos.algox.flink.core.myfunc.MyRemoveFieldsMapFunction;

import org.apache.flink.api.java.DataSet;
import org.apache.flink.api.java.ExecutionEnvironment;
import org.apache.flink.api.java.operators.MapOperator;

public class RemoveFieldsTranslator extends Translator<RemoveFieldsDataSetX> {

    public RemoveFieldsTranslator(RemoveFieldsDataSetX x, Translate translate) {
        super(x, translate);
    }

    @Override
    public DataSet<RowX> go(ExecutionEnvironment env, Map<DataSetX, DataSet<RowX>> dup) {
        DataSetX xs = x.getSource();
        DataSet<RowX> source = translate.translateDataSet(env, xs, dup);
        // The function takes the node's own RowMeta first and the source's RowMeta second, the
        // output and input layouts. Swapping them would map each incoming row against the wrong
        // schema.
        MyRemoveFieldsMapFunction func = new MyRemoveFieldsMapFunction(x.getRowMeta(), xs.getRowMeta());
        MapOperator<RowX, RowX> dataset  = source.map(func);
        dataset.name("RemoveFields at " + x.getLocation());
        return dataset;
    }
}
