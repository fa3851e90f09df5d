/*
 * Translates a co-group node into a Flink co-group of its first two sources. Both sources are
 * translated through the shared Translate with the dup map. Each on-pair of field names is then
 * resolved to a key position in its own side's row meta. The user function is wrapped so Flink can
 * call it with the matching groups from both sides.
 */
package kd.bos.algox.flink.core.translate;

import java.util.Map;

import kd.bos.algo.AlgoException;
import kd.bos.algo.util.Tuple2;
import kd.bos.algox.CoGroupDataSetX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.RowX;
import kd.bos.algox.flink.core.myfunc.MyCoGroupFunction;

import org.apache.flink.api.java.DataSet;
import org.apache.flink.api.java.ExecutionEnvironment;
import org.apache.flink.api.java.operators.CoGroupOperator;

public class CoGroupTranslator extends Translator<CoGroupDataSetX>{
	
	 public CoGroupTranslator(CoGroupDataSetX x, Translate translate) {
	        super(x, translate);
	    }
	 
	 @Override
	    public DataSet<RowX> go(ExecutionEnvironment env, Map<DataSetX, DataSet<RowX>> dup) {
	        DataSetX xs1 = x.getSource();
	        DataSet<RowX> source1 = translate.translateDataSet(env, xs1, dup);
	        // The first input comes from getSource() and the second from index 1 of getSources(),
	        // so the node needs at least two sources.
	        DataSetX xs2 = x.getSources().get(1);
	        DataSet<RowX> source2 = translate.translateDataSet(env, xs2, dup);

	        int onSize = x.getOnList().size();
	        // An empty on list is rejected up front because the co-group needs at least one key on
	        // each side.
	        if (onSize == 0) {
	            throw new AlgoException("CoGroup on required.");
	        }
	        int[] whereFields = new int[onSize];
	        int[] equalsFields = new int[onSize];
	        // Pair i supplies the left key from t1 and the right key from t2, which keeps the two
	        // arrays aligned. For example, on [(id, pid)] gives where [index of id in left] and
	        // equalTo [index of pid in right].
	        for (int i = 0; i < onSize; i++) {
	            Tuple2<String, String> tuple = x.getOnList().get(i);
	            whereFields[i] = xs1.getRowMeta().getFieldIndex(tuple.t1);
	            equalsFields[i] = xs2.getRowMeta().getFieldIndex(tuple.t2);
	        }

	        CoGroupOperator<RowX, RowX, RowX> operator = source1.coGroup(source2)
	                .where(whereFields)
	                .equalTo(equalsFields)
	                .with(new MyCoGroupFunction(x.getFunc()));

	        operator.name("CoGroup at " + x.getLocation());

	        return operator;
	    }

}
