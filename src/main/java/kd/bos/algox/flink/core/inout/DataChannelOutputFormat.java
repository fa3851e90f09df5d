/*
 * Flink sink that writes rows into a data channel: each task creates a row output for the channel
 * id in open, converts every incoming row to a Row with the stored metadata and writes it, and
 * closes the output in close. The id is either generated at construction or passed in, and getId
 * returns it to callers.
 */
package kd.bos.algox.flink.core.inout;

import java.io.IOException;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.RowFactory;
import kd.bos.algox.RowX;
import kd.bos.algox.datachannel.ChannelRowOutput;
import kd.bos.algox.datachannel.DataChannels;

import org.apache.flink.api.common.io.RichOutputFormat;
import org.apache.flink.configuration.Configuration;

public class DataChannelOutputFormat extends RichOutputFormat<RowX> implements ParallelismConfigurable {

	private static final long serialVersionUID = -6742135867762478191L;
	private ChannelRowOutput output;
	private RowMeta rowMeta;
	private String channelId;

	public DataChannelOutputFormat(RowMeta rowMeta) {
		this.rowMeta = rowMeta;
		channelId = DataChannels.createChannelId();
	}

	public DataChannelOutputFormat(RowMeta rowMeta, String channelId) {
		this.rowMeta = rowMeta;
		this.channelId = channelId;
	}

	@Override
	public void configure(Configuration configuration) {
	}

	@Override
	public void open(int taskNumber, int numTasks) throws IOException {
		output = DataChannels.createChannelRowOutput(channelId);
		output.open(rowMeta);
	}

	@Override
	public void writeRecord(RowX out) throws IOException {
		Row row = convertToRow(out);
		output.write(row);
	}

	protected Row convertToRow(RowX out) {
		// Each record gets a new array, so the Row does not share storage with the RowX it came
		// from.
		Object[] values = new Object[out.size()];
		for (int pos = 0; pos < out.size(); pos++) {
			values[pos] = out.get(pos);
		}
		return RowFactory.createRow(rowMeta, values);
	}

	@Override
	public void close() throws IOException {
		if (output != null) {
			output.close();
		}
	}

	public String getId() {
		return channelId;
	}

	@Override
	public int getParallelism() {
		return 1;
	}

}
