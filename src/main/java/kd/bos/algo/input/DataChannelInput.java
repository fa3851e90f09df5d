/*
 * Describes an input read from a data channel named by channelId, together with the row meta of
 * its rows. It only holds the two values and reads nothing itself.
 */
package kd.bos.algo.input;

import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;

public class DataChannelInput implements Input {

	private static final long serialVersionUID = -3521597661246531892L;
	
	private String channelId;
	
	private RowMeta rowMeta;
	
	public DataChannelInput(String channelId, RowMeta rowMeta) {
		this.channelId = channelId;
		this.rowMeta = rowMeta;
	}
	
	public String getChannelId() {
		return channelId;
	}

	@Override
	public RowMeta getRowMeta() {
		return rowMeta;
	}

}
