/*
 * Walks a graph of AlgoX data set nodes back from each sink and builds the matching Flink DataSet
 * plan in an ExecutionEnvironment. The public translate methods create one cache map per call and
 * pass it through every step. translateDataSet checks that map first and hands unseen nodes to a
 * Translator subclass, which translates its own sources through the same method; the result is
 * then stored. A node reachable from several sinks or branches thus becomes one Flink operator.
 * Sources come from InputTranslate and sink formats from OutputTranslate.
 */
package kd.bos.algox.flink.core.translate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.AlgoException;
import kd.bos.algo.Input;
import kd.bos.algo.Output;
import kd.bos.algox.CoGroupDataSetX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.algox.JoinDataSetX;
import kd.bos.algox.RowX;
import kd.bos.algox.core.AddFieldsDataSetX;
import kd.bos.algox.core.AggregatorDataSetX;
import kd.bos.algox.core.DataSinkX;
import kd.bos.algox.core.DataSourceX;
import kd.bos.algox.core.DistinctDataSetX;
import kd.bos.algox.core.FilterDataSetX;
import kd.bos.algox.core.FlatMapDataSetX;
import kd.bos.algox.core.GroupCombineDataSetX;
import kd.bos.algox.core.GroupCombineReduceDataSetX;
import kd.bos.algox.core.GroupReduceDataSetX;
import kd.bos.algox.core.JobContext;
import kd.bos.algox.core.MapDataSetX;
import kd.bos.algox.core.PartitionByHashDataSetX;
import kd.bos.algox.core.RemoveFieldsDataSetX;
import kd.bos.algox.core.SelectDataSetX;
import kd.bos.algox.core.SortGlobalDataSetX;
import kd.bos.algox.core.TopDataSetX;
import kd.bos.algox.core.UnionDataSetX;
import kd.bos.algox.flink.core.inout.ParallelismConfigurable;
import kd.bos.algox.flink.type.TypeUtil;

import org.apache.flink.api.common.io.InputFormat;
import org.apache.flink.api.common.io.RichOutputFormat;
import org.apache.flink.api.java.DataSet;
import org.apache.flink.api.java.ExecutionEnvironment;
import org.apache.flink.api.java.operators.DataSink;
import org.apache.flink.api.java.operators.DataSource;
import org.apache.flink.api.java.operators.Operator;
import org.apache.flink.core.io.InputSplit;

/**
 * Translate the Algox script to Flink script.
 */
public class Translate {

    /**
     * Job settings handed to InputTranslate whenever a data source node is built.
     */
    private final JobContext jobContext;

    public Translate(JobContext jobContext){
        this.jobContext = jobContext;
    }

    public List<DataSink<RowX>> translate(ExecutionEnvironment env, JobSession session) {
        List<DataSinkX> sinks = session.getContext().getDataSinks();
        return translate(env, sinks);
    }

    /**
     * The cache lives only for this call, so operators are shared across the listed sinks but not
     * across separate calls. An empty list gives an empty result.
     */
    public List<DataSink<RowX>> translate(ExecutionEnvironment env, List<DataSinkX> sinks) {
        ArrayList<DataSink<RowX>> result = new ArrayList<>();
        Map<DataSetX, DataSet<RowX>> dup = new HashMap<>();
        for(DataSinkX sinkX : sinks){
            DataSink<RowX> sink = translate(env, sinkX, dup);
            result.add(sink);
        }
        return result;
    }

    /**
     * The output is resolved against the untranslated source node, whose RowMeta serves as the
     * fallback layout for most formats.
     */
    private DataSink<RowX> translate(ExecutionEnvironment env, DataSinkX sinkX, Map<DataSetX, DataSet<RowX>> dup) {
        DataSetX source = sinkX.getSource();
        DataSet<RowX> dataset = translateDataSet(env, source, dup);
        RichOutputFormat<RowX> outputFormat = translateOutput(source, sinkX.getOutput());
        DataSink<RowX> sink = dataset.output(outputFormat);

        // Formats that report their own parallelism set it on the sink; others keep the sink's
        // default.
        if(outputFormat instanceof ParallelismConfigurable){
            sink.setParallelism(((ParallelismConfigurable) outputFormat).getParallelism());
        }
        sink.name(outputFormat.getClass().getSimpleName() + " at " + sinkX.getLocation());
        return sink;
    }

    /**
     * A cached DataSet is returned as is, so the single-parallel setting below is applied at most
     * once per node. Translators call back into this method for their inputs, which fills the
     * cache bottom-up.
     */
    public DataSet<RowX> translateDataSet(ExecutionEnvironment env, DataSetX source, Map<DataSetX, DataSet<RowX>> dup) {
        DataSet<RowX> result = dup.get(source);
        if(result != null){
            return result;
        }

        if(source instanceof DataSourceX){
            result = translateDataSource(env, (DataSourceX)source);
        }else if(source instanceof FilterDataSetX){
            result = new FilterTranslator((FilterDataSetX) source, this).go(env, dup);
        }else if(source instanceof MapDataSetX) {
            result = new MapTranslator((MapDataSetX) source, this).go(env, dup);
        }else if(source instanceof FlatMapDataSetX) {
            result = new FlatMapTranslator((FlatMapDataSetX) source, this).go(env, dup);
        }else if(source instanceof GroupReduceDataSetX){
            result = new GroupReduceTranslator((GroupReduceDataSetX) source, this).go(env, dup);
        }else if(source instanceof GroupCombineDataSetX){
            result = new GroupCombineTranslator((GroupCombineDataSetX) source, this).go(env, dup);
        }else if(source instanceof GroupCombineReduceDataSetX){
            result = new GroupCombineReduceTranslator((GroupCombineReduceDataSetX) source, this).go(env, dup);
        }else if(source instanceof CoGroupDataSetX){
            result = new CoGroupTranslator((CoGroupDataSetX) source, this).go(env, dup);
        }else if(source instanceof SelectDataSetX){
            result = new SelectTranslator((SelectDataSetX) source, this).go(env, dup);
        }else if(source instanceof TopDataSetX){
            result = new TopTranslator((TopDataSetX) source, this).go(env, dup);
        }else if(source instanceof SortGlobalDataSetX){
            result = new SortGlobalTranslator((SortGlobalDataSetX) source, this).go(env, dup);
        }else if(source instanceof UnionDataSetX){
            result = new UnionTranslator((UnionDataSetX) source, this).go(env, dup);
        }else if(source instanceof AggregatorDataSetX){
            result = new AggregatorTranslator((AggregatorDataSetX) source, this).go(env, dup);
        }else if(source instanceof DistinctDataSetX){
            result = new DistinctTranslator((DistinctDataSetX) source, this).go(env, dup);
        }else if(source instanceof PartitionByHashDataSetX){
            result = new PartitionByHashTranslator((PartitionByHashDataSetX) source, this).go(env, dup);
        }else if(source instanceof JoinDataSetX){
            result = new JoinTranslator((JoinDataSetX) source, this).go(env, dup);
        }else if(source instanceof RemoveFieldsDataSetX){
            result = new RemoveFieldsTranslator((RemoveFieldsDataSetX) source, this).go(env, dup);
        }else if(source instanceof AddFieldsDataSetX){
            result = new AddFieldsTranslator((AddFieldsDataSetX) source, this).go(env, dup);
        }

        // A node asking for single parallelism gets parallelism one on its own operator only;
        // upstream operators keep theirs.
        if(result != null){
            // 判断是否需要设置单算子放到一个节点中
            if(source.isSingleParallel()){
                ((Operator) result).setParallelism(1);
            }
            // Caching happens after the node is fully built, so the map holds only finished
            // operators.
            dup.put(source, result);
            return result;
        }else{
            // A node class with no branch above leaves result null and ends here.
            throw new AlgoException("Not support: " + source.getClass());
        }
    }

    /**
     * All inputs of the node feed one input format, whose rows are typed from the node's RowMeta.
     */
    private DataSet<RowX> translateDataSource(ExecutionEnvironment env, DataSourceX x) {
        Input[] inputs = x.getInputs();
        InputTranslate inputTranslate = new InputTranslate(jobContext);
        InputFormat<RowX, InputSplit> inputFormat = inputTranslate.translate(inputs);
        DataSource<RowX> dataSource = env.createInput(inputFormat,  TypeUtil.toRowXType(x.getRowMeta()));
        dataSource.name(inputFormat.getClass().getSimpleName() + " at " + x.getLocation());
        // With two or more inputs, parallelism drops to the input count only when that count is
        // below the environment's parallelism. For example, 3 inputs at parallelism 8 gives 3,
        // while 10 inputs at parallelism 8 keeps the default. Zero or one input forces parallelism
        // one.
        if(inputs.length > 1){
            if(inputs.length < env.getParallelism()) {
                dataSource.setParallelism(inputs.length);
            }
        }else{
            dataSource.setParallelism(1);
        }
        return dataSource;
    }

    private RichOutputFormat<RowX> translateOutput(DataSetX source, Output output) {
        return OutputTranslate.translate(source, output);
    }
}
