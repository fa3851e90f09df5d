/*
 * Shared helpers for job tests: META and DATA describe four item rows, the last with a null grp
 * and amount. items turns them into a source in a session, sink attaches a DataSetOutput to a data
 * set, commit waits up to 60 seconds both to commit and to run, and rows reads an output back
 * through the data channel found by the output's id.
 */
package kd.bos.algox;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.CollectionInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.core.DataSinkX;
import kd.bos.algox.core.DataSourceX;
import kd.bos.algox.datachannel.ChannelInput;
import kd.bos.algox.datachannel.DataChannels;

/**
 * Jobs over a small item table, committed as a caller commits them, and their rows read back.
 */
abstract class JobTestSupport {

	static final RowMeta META = new RowMeta(new Field("id", DataType.INTEGER), new Field("grp", DataType.STRING),
			new Field("amount", DataType.BIGDECIMAL));

	static final List<Object[]> DATA = Arrays.asList(new Object[] { 1, "a", new BigDecimal("1.5") },
			new Object[] { 2, "a", new BigDecimal("2.5") }, new Object[] { 3, "b", new BigDecimal("4") },
			new Object[] { 4, null, null });

	static DataSourceX items(JobSession session) {
		return new DataSourceX(session, new CollectionInput(META, DATA));
	}

	static DataSetOutput sink(DataSetX x) {
		DataSetOutput out = new DataSetOutput();
		// Only the output is returned; its id is what rows later uses to find the written rows.
		new DataSinkX(x, out);
		return out;
	}

	static void commit(JobSession session) {
		session.commit(60, 60, TimeUnit.SECONDS);
	}

	/**
	 * The output's rows, each as its values' text, in the order they were read.
	 */
	static List<String> rows(DataSetOutput out, int width) {
		List<String> rows = new ArrayList<>();
		ChannelInput in = DataChannels.openChannelInput(out.getId());
		// The channel is opened before reading and closed once every row has been read.
		in.open();
		while (in.hasNext()) {
			Row row = in.next();
			// Reading by a width the caller gives lets a test compare only the first columns.
			Object[] values = new Object[width];
			for (int i = 0; i < width; i++) {
				values[i] = row.get(i);
			}
			rows.add(Arrays.toString(values));
		}
		in.close();
		return rows;
	}

	static List<String> sorted(DataSetOutput out, int width) {
		List<String> rows = rows(out, width);
		// A null comparator sorts the texts in natural string order, so "[10, t]" comes before
		// "[8, r]".
		rows.sort(null);
		return rows;
	}

	static List<Object[]> table(Object[]... rows) {
		return Arrays.asList(rows);
	}

	static List<String> list(String... rows) {
		return Arrays.asList(rows);
	}

}
