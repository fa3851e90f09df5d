/*
 * Translates a flat-map node into a Flink flat-map step. The source is translated first and the
 * user function is wrapped. The result type is then built explicitly from a row meta rather than
 * left to Flink's type extraction. Finally the operator is constructed directly, with the node's
 * location as its name.
 */
package kd.bos.algox.flink.core.translate;

import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bos.algox.RowX;
import kd.bos.algox.core.FlatMapDataSetX;
import kd.bos.algox.flink.core.myfunc.MyFlatMapFunction;
import kd.bos.algox.flink.type.TypeUtil;

import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.api.java.DataSet;
import org.apache.flink.api.java.ExecutionEnvironment;
import org.apache.flink.api.java.operators.FlatMapOperator;

public class FlatMapTranslator extends Translator<FlatMapDataSetX> {

    public FlatMapTranslator(FlatMapDataSetX source, Translate translate) {
        super(source, translate);
    }

    @Override
    public DataSet<RowX> go(ExecutionEnvironment env, Map<DataSetX, DataSet<RowX>> dup) {
        DataSetX xs = x.getSource();
        DataSet<RowX> source = translate.translateDataSet(env, xs, dup);

        MyFlatMapFunction func = new MyFlatMapFunction(x.getFunc());

        String callLocation = x.getLocation();

        RowMeta resultRowMeta = x.getRowMeta();
        // A node without its own row meta is treated as keeping the source layout, so the source
        // meta supplies the result type.
        if (resultRowMeta == null) {
            resultRowMeta = xs.getRowMeta();
        }
        TypeInformation<RowX> resultType = TypeUtil.toRowXType(resultRowMeta);

        // clean runs Flink's closure cleaner over the function before it is serialized with the
        // job.
        return new FlatMapOperator<>(source, resultType, source.clean(func), callLocation);
    }

}
