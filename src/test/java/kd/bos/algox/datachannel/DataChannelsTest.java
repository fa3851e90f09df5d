/*
 * Writes rows into data channels and reads them back through one input. It covers a file channel
 * fed by two writers and a memory channel made from a data set and then appended to. Both cases
 * check that every row arrives once and that a channel cannot be opened again after it has been
 * read.
 */
package kd.bos.algox.datachannel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoException;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.RowFactory;
import kd.bos.algo.input.CollectionInput;

class DataChannelsTest {

	private static final RowMeta META = new RowMeta(new Field("id", DataType.INTEGER),
			new Field("amount", DataType.BIGDECIMAL), new Field("at", DataType.DATETIME));

	private static Object[] values(int i) {
		// Row i holds i, i/100 as a BigDecimal (3 gives 0.03) and a date i seconds after the
		// epoch.
		return new Object[] { i, BigDecimal.valueOf(i, 2), new Date(i * 1000L) };
	}

	private static List<String> readAll(String id) {
		List<String> rows = new ArrayList<>();
		ChannelInput in = DataChannels.openChannelInput(id);
		in.open();
		while (in.hasNext()) {
			Row row = in.next();
			// Formats the three fields the way Arrays.toString formats values, so rows read back
			// compare directly with the expected ones.
			rows.add(Arrays.toString(new Object[] { row.get(0), row.get(1), row.get(2) }));
		}
		in.close();
		return rows;
	}

	@Test
	void fileChannelGivesTheRowsOfEveryWriterOnce() {
		String id = DataChannels.createChannelId();
		ChannelRowOutput a = DataChannels.createChannelRowOutput(id);
		ChannelRowOutput b = DataChannels.createChannelRowOutput(id);
		a.open(META);
		b.open(META);
		Set<String> expected = new TreeSet<>();
		for (int i = 0; i < 2500; i++) {
			(i % 3 == 0 ? a : b).write(RowFactory.createRow(META, values(i)));
			expected.add(Arrays.toString(values(i)));
		}
		a.close();
		b.close();
		List<String> read = readAll(id);
		assertEquals(2500, read.size());
		// Order across writers is not fixed, so sets are compared. With 2500 distinct expected
		// rows and 2500 rows read, equal sets also rule out duplicates.
		assertEquals(expected, new TreeSet<>(read));
		// Once read, the channel cannot be opened again.
		assertThrows(AlgoException.class, () -> DataChannels.openChannelInput(id).open());
	}

	@Test
	void memoryChannelGivesTheRowsOfEveryWriterOnce() {
		String id = DataChannels.writeDataSetToMem(Algo.create("test")
				.createDataSet(new CollectionInput(META, List.of(values(1), values(2)))));
		ChannelRowOutput more = DataChannels.createChannelRowOutput(id);
		more.open(META);
		more.write(RowFactory.createRow(META, values(3)));
		more.close();
		// Order is kept here: the data set's two rows come first, then the appended row.
		assertEquals(List.of(Arrays.toString(values(1)), Arrays.toString(values(2)), Arrays.toString(values(3))),
				readAll(id));
		assertThrows(AlgoException.class, () -> DataChannels.openChannelInput(id).open());
	}

}
