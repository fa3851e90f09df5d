/*
 * Translates a filter node into a Flink filter step on its translated source. When the node
 * carries a function, that function is wrapped with the source row meta. Otherwise the node's
 * expression and parameters are wrapped instead. Both branches name the step after the node's
 * location.
 */
package kd.bos.algox.flink.core.translate;

import java.util.Map;

import kd.bos.algox.DataSetX;
import kd.bos.algox.RowX;
import kd.bos.algox.core.FilterDataSetX;
import kd.bos.algox.flink.core.myfunc.MyFilterFunction;
import kd.bos.algox.flink.core.myfunc.MyFilterFunction2;

import org.apache.flink.api.java.DataSet;
import org.apache.flink.api.java.ExecutionEnvironment;
import org.apache.flink.api.java.operators.FilterOperator;

public class FilterTranslator extends Translator<FilterDataSetX> {

    public FilterTranslator(FilterDataSetX x, Translate translate) {
        super(x, translate);
    }

    @Override
    public DataSet<RowX> go(ExecutionEnvironment env, Map<DataSetX, DataSet<RowX>> dup) {
        DataSetX xs = x.getSource();
        DataSet<RowX> source = translate.translateDataSet(env, xs, dup);

        // A set function takes priority, so the expression and parameters are used only when
        // getFunc() returns null.
        if (x.getFunc() != null) {
            MyFilterFunction func = new MyFilterFunction(xs.getRowMeta(), x.getFunc());
            FilterOperator<RowX> ds = source.filter(func);
            ds.name("Filter at " + x.getLocation());
            return ds;
        } else {
            // A filter keeps the source row layout, which is why both branches pass the source row
            // meta rather than the node's own meta.
            MyFilterFunction2 func = new MyFilterFunction2(xs.getRowMeta(), x.getExpr(), x.getParams());
            FilterOperator<RowX> ds = source.filter(func);
            ds.name("Filter at " + x.getLocation());
            return ds;
        }
    }
}
