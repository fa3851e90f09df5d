/*
 * Builds the Flink map step for an add-fields node, after translating the node's source through
 * the shared Translate with the dup map, and returns that step as this node's data set.
 */
package kd.bos.algox.flink.core.translate;

import java.util.Map;

import kd.bos.algox.DataSetX;
import kd.bos.algox.RowX;
import kd.bos.algox.core.AddFieldsDataSetX;
import kd.bos.algox.flink.core.myfunc.MyAddFieldsMapFunction;

import org.apache.flink.api.java.DataSet;
import org.apache.flink.api.java.ExecutionEnvironment;
import org.apache.flink.api.java.operators.MapOperator;

public class AddFieldsTranslator extends Translator<AddFieldsDataSetX> {

    public AddFieldsTranslator(AddFieldsDataSetX x, Translate translate) {
        super(x, translate);
    }


    @Override
    public DataSet<RowX> go(ExecutionEnvironment env, Map<DataSetX, DataSet<RowX>> dup) {
        DataSetX xs = x.getSource();
        DataSet<RowX> source = translate.translateDataSet(env, xs, dup);

        // The function gets the output row meta and the source row meta together with the added
        // fields and their values. As a map it runs once per row, so each input row yields exactly
        // one output row.
        MyAddFieldsMapFunction func = new MyAddFieldsMapFunction(x.getRowMeta(),
                xs.getRowMeta(), x.getAddFields(), x.getValues());

        MapOperator<RowX, RowX> dataset = source.map(func);
        // Naming the operator with the node's location makes this step identifiable in the Flink
        // plan.
        dataset.name("AddFields at " + x.getLocation());

        return dataset;
    }
}
