/*
 * Translates a distinct node into a Flink distinct step over its translated source. The step is
 * keyed on the node's field positions and named after the node's location.
 */
package kd.bos.algox.flink.core.translate;

import java.util.Map;

import kd.bos.algox.DataSetX;
import kd.bos.algox.RowX;
import kd.bos.algox.core.DistinctDataSetX;

import org.apache.flink.api.java.DataSet;
import org.apache.flink.api.java.ExecutionEnvironment;
import org.apache.flink.api.java.operators.DistinctOperator;

public class DistinctTranslator  extends Translator<DistinctDataSetX>{
	public DistinctTranslator(DistinctDataSetX x, Translate translate) {
        super(x, translate);
    }
	
	@Override
    public DataSet<RowX> go(ExecutionEnvironment env, Map<DataSetX, DataSet<RowX>> dup) {
        DataSetX xs = x.getSource();
        DataSet<RowX> source = translate.translateDataSet(env, xs, dup);
 
        // Rows count as duplicates when they agree on the fields at these positions. Fields
        // outside these positions take no part in the comparison.
        DistinctOperator<RowX> operator = source.distinct(x.getFieldIndexs());

        operator.name("Distinct at " + x.getLocation());

        return operator;
    }

}
