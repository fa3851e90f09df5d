/*
 * Translates a map node into a Flink map step. The source is translated first and the user
 * function is wrapped with the output row meta. The result type is derived from that meta, or from
 * the source meta when the node has none, so Flink does not need to extract it. The operator is
 * then built directly with the node's location as its name.
 */
package kd.bos.algox.flink.core.translate;

import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bos.algox.RowX;
import kd.bos.algox.core.MapDataSetX;
import kd.bos.algox.flink.core.myfunc.MyMapFunction;
import kd.bos.algox.flink.type.TypeUtil;

import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.api.java.DataSet;
import org.apache.flink.api.java.ExecutionEnvironment;
import org.apache.flink.api.java.operators.MapOperator;

public class MapTranslator extends Translator<MapDataSetX> {

    public MapTranslator(MapDataSetX source, Translate translate) {
        super(source, translate);
    }

    @Override
    public DataSet<RowX> go(ExecutionEnvironment env, Map<DataSetX, DataSet<RowX>> dup) {
        DataSetX xs = x.getSource();
        DataSet<RowX> source = translate.translateDataSet(env, xs, dup);

        MyMapFunction func = new MyMapFunction(x.getRowMeta(), x.getFunc());

        String callLocation = x.getLocation();

        RowMeta resultRowMeta = x.getRowMeta();
        // Only the result type falls back to the source meta here; the function built above still
        // receives the node's own meta.
        if (resultRowMeta == null) {
            resultRowMeta = xs.getRowMeta();
        }
        TypeInformation<RowX> resultType = TypeUtil.toRowXType(resultRowMeta);

        // clean applies Flink's closure cleaner to the function before it is shipped with the job.
        return new MapOperator<>(source, resultType, source.clean(func), callLocation);
    }
}
