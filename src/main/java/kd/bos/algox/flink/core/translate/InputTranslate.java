/*
 * Converts engine inputs into a Flink input format that produces rows. A single input is wrapped
 * in a single-input format. Several inputs are each converted and then wrapped together in a
 * multi-input format that shares the job context. Inputs backed by an in-process data set are
 * first written to a data channel and replaced by a channel input with the same row meta. Any
 * other input passes through unchanged.
 */
package kd.bos.algox.flink.core.translate;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataChannelInput;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algox.RowX;
import kd.bos.algox.cluster.ClusterClient;
import kd.bos.algox.cluster.ClusterFactory;
import kd.bos.algox.core.JobContext;
import kd.bos.algox.datachannel.DataChannels;
import kd.bos.algox.flink.core.inout.MultiInputFormat;
import kd.bos.algox.flink.core.inout.SingleInputFormat;

import org.apache.flink.api.common.io.InputFormat;
import org.apache.flink.core.io.InputSplit;

/**
 * 处理输入的转换，将ALGOX的Input转换为Flink的InputFormat
 */
public class InputTranslate {

    /**
     * Job context handed to every input format this class creates.
     */
    private final JobContext jobContext;

    public InputTranslate(JobContext jobContext) {
        this.jobContext = jobContext;
    }

    public InputFormat<RowX, InputSplit> translate(Input[] inputs) {
        // A one-element array takes the single-input path, so it yields a SingleInputFormat rather
        // than a MultiInputFormat with one element. An empty array skips this check and builds a
        // multi-input format over no inputs.
        if (inputs.length == 1) {
            return translate(inputs[0]);
        }

        Input[] result = new Input[inputs.length];
        for (int i = 0; i < inputs.length; i++) {
            result[i] = transInput(inputs[i]);
        }
        return new MultiInputFormat(result, jobContext);
    }

    public InputFormat<RowX, InputSplit> translate(Input input) {
        Input result = transInput(input);
        return new SingleInputFormat(result, jobContext);
    }

    /**
     * 特殊处理 DataSetInput，将其转换为 DataChannel
     */
    private Input transInput(Input input) {
        if (input instanceof DataSetInput) {
            DataSet dataSet = ((DataSetInput) input).getDataSet();
            RowMeta rowMeta = input.getRowMeta();
            ClusterClient cluster = ClusterFactory.getFactory().getClusterClient();
            String channelId;
            // On a local cluster the data set is written to an in-memory channel and left open.
            // Otherwise it is written through writeDataSet and then closed.
            if (cluster.isLocal()) {
                channelId = DataChannels.writeDataSetToMem(dataSet);
            } else {
                try {
                    channelId = DataChannels.writeDataSet(dataSet);
                } finally {
                    try {
                        dataSet.close();
                    } catch (Throwable t) {
                        //ignore
                    }
                }
            }
            return new DataChannelInput(channelId, rowMeta);
        }
        return input;
    }
}
