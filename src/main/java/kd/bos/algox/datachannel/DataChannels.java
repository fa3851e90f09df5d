package kd.bos.algox.datachannel;

import java.util.UUID;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataSet;

/**
 * Data channels carry rows from one side of a job to the other. The id tells the kind: "file:"
 * channels are files on this machine, readable from any JVM on it; "mem:" channels are held in
 * this JVM's memory.
 */
public class DataChannels {

	/**
	 * The prefix picks the channel kind in both factory methods; an id with any other prefix
	 * fails.
	 */
	private static final String FILE = "file:";

	private static final String MEM = "mem:";

	private DataChannels() {
	}

	/**
	 * The id of a new file channel.
	 */
	public static String createChannelId() {
		// Only file ids are made here; memory ids come only from writeDataSetToMem.
		return FILE + newName();
	}

	public static ChannelRowOutput createChannelRowOutput(String id) {
		if (id.startsWith(FILE)) {
			// The folder is named by the id without its prefix, so the writer and reader of one id
			// meet in the same folder.
			return new FileChannel.Writer(FileChannel.folder(id.substring(FILE.length())));
		} else if (id.startsWith(MEM)) {
			return new MemChannel.Writer(id);
		}
		throw new AlgoException("Unknown data channel: " + id);
	}

	/**
	 * The reader of the channel; its open fails when the channel does not exist.
	 */
	public static ChannelInput openChannelInput(String id) {
		if (id.startsWith(FILE)) {
			return new FileChannel.Reader(id, FileChannel.folder(id.substring(FILE.length())));
		} else if (id.startsWith(MEM)) {
			return new MemChannel.Reader(id);
		}
		throw new AlgoException("Unknown data channel: " + id);
	}

	/**
	 * Reads the data set into a new memory channel and returns its id; the data set is not closed.
	 */
	public static String writeDataSetToMem(DataSet dataSet) {
		return write(MEM + newName(), dataSet);
	}

	/**
	 * Reads the data set into a new file channel and returns its id; the data set is not closed.
	 */
	public static String writeDataSet(DataSet dataSet) {
		return write(createChannelId(), dataSet);
	}

	private static String write(String id, DataSet dataSet) {
		ChannelRowOutput output = createChannelRowOutput(id);
		output.open(dataSet.getRowMeta());
		// close runs even when reading the data set fails, so for a file channel the rows written
		// so far are still published as a part.
		try {
			while (dataSet.hasNext()) {
				output.write(dataSet.next());
			}
		} finally {
			output.close();
		}
		return id;
	}

	private static String newName() {
		// 32 hex digits without dashes, so the name also serves as a folder name.
		return UUID.randomUUID().toString().replace("-", "");
	}

}
