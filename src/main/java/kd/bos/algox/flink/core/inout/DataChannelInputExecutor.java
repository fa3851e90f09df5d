/*
 * Reads rows from a data channel identified by the input's channel id: open obtains and opens the
 * channel input, hasNext and next pull rows from it and copy each into the caller's row through
 * convertToRowX, and close closes the channel only if open created it.
 */
package kd.bos.algox.flink.core.inout;

import kd.bos.algo.Row;
import kd.bos.algo.input.DataChannelInput;
import kd.bos.algox.InputExecutor;
import kd.bos.algox.RowX;
import kd.bos.algox.datachannel.ChannelInput;
import kd.bos.algox.datachannel.DataChannels;

public class DataChannelInputExecutor extends InputExecutor<DataChannelInput> {
	
	private ChannelInput channelInput;

	public DataChannelInputExecutor(DataChannelInput input) {
		super(input, input.getRowMeta());
	}

	@Override
	public void open() {
		channelInput = DataChannels.openChannelInput(input.getChannelId());
		channelInput.open();
	}

	@Override
	public void close() {
		if (channelInput != null) {
			channelInput.close();
		}
	}

	@Override
	public RowX next(RowX out) {
		Row row = channelInput.next();

		convertToRowX(out, row);

		return out;
	}

	@Override
	public boolean hasNext() {
		return channelInput.hasNext();
	}

}
