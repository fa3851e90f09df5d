/*
 * Runs whole jobs through the built-in output types and through failing user code, then checks
 * what each run leaves behind or throws. outputs sends the same four item rows to two DbOutputs on
 * one H2 table, a memory cache, print, ignore and two Recorder outputs, then checks counts and
 * sums for each. events is a static synchronized list that every Recorder instance appends to.
 * failures runs one small session per error case and checks the exception type and message that
 * commit raises.
 */
package kd.bos.algox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.flink.util.ExceptionUtils;
import org.junit.jupiter.api.Test;

import kd.bos.algo.AlgoException;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CustomizedOutput;
import kd.bos.algo.Output;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.store.Store;
import kd.bos.algo.output.DataSetCacheOutput;
import kd.bos.algo.output.DbOutput;
import kd.bos.algo.output.IgnoreOutput;
import kd.bos.algo.output.PrintOutput;
import kd.bos.algo.util.Tuple2;
import kd.bos.algox.core.DataSinkX;
import kd.bos.algox.core.DataSourceX;
import kd.bos.algox.core.MapDataSetX;
import kd.bos.algox.datachannel.mem.MemDataSetCache;
import kd.bos.context.RequestContext;

class LocalOutputsAndErrorsTest extends JobTestSupport {

	static final List<String> events = Collections.synchronizedList(new ArrayList<>());

	/**
	 * Logs every call tagged with its single flag, so events from the two recorders can be told
	 * apart.
	 */
	static class Recorder implements CustomizedOutput {
		private static final long serialVersionUID = 1L;
		final boolean single;

		Recorder(boolean single) {
			this.single = single;
		}

		@Override
		public RowMeta getRowMeta() {
			return META;
		}

		@Override
		public boolean isSingleParallel() {
			return single;
		}

		@Override
		public void open() {
			events.add(single + " open");
		}

		@Override
		public void write(Object[] values) {
			// Records only the first value, which is the id.
			events.add(single + " write " + values[0]);
		}

		@Override
		public void close() {
			events.add(single + " close");
		}
	}

	static class Failing implements MapFunction {
		private static final long serialVersionUID = 1L;
		final long sleep;

		Failing(long sleep) {
			this.sleep = sleep;
		}

		@Override
		public RowMeta getResultRowMeta() {
			return null;
		}

		@Override
		public RowX map(RowX row) {
			// A positive sleep delays each row and passes it on unchanged. Zero throws
			// AlgoException and a negative value throws Unserializable, and both messages name the
			// row's id.
			if (sleep > 0) {
				try {
					Thread.sleep(sleep);
				} catch (InterruptedException e) {
					// Restores the interrupt flag that catching the exception cleared.
					Thread.currentThread().interrupt();
				}
				return row;
			}
			if (sleep < 0) {
				throw new Unserializable("bad row " + row.get(0));
			}
			throw new AlgoException("bad row " + row.get(0));
		}
	}

	/** An error that holds what Java serialization cannot write. */
	static class Unserializable extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final Object held = new Object();

		Unserializable(String message) {
			super(message);
		}
	}

	@Test
	void outputs() throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so the table
		// made here is the one the job writes to and the check below reads. DELETE empties rows
		// left by an earlier run.
		try (Connection con = DriverManager.getConnection("jdbc:h2:mem:algo;DB_CLOSE_DELAY=-1"); Statement st = con.createStatement()) {
			st.execute("CREATE TABLE IF NOT EXISTS t_out (id INT, grp VARCHAR(10), amount DECIMAL(10,2))");
			st.execute("DELETE FROM t_out");
		}
		RequestContext.set(new RequestContext());
		JobSession session = new JobSession("outputs");
		DataSourceX items = items(session);
		DbOutput parallel = new DbOutput("r", "INSERT INTO t_out VALUES (?, ?, ?)");
		parallel.setNeedTx(true);
		DbOutput single = new DbOutput("r", "INSERT INTO t_out VALUES (?, ?, ?)");
		single.setSingleParallel(true);
		single.setBatchInterval(200);
		// Both DbOutputs insert all four rows, giving 8 rows whose ids sum to 2 × (1+2+3+4) = 20.
		new DataSinkX(items, parallel);
		new DataSinkX(items, single);
		CacheHint hint = new CacheHint();
		new DataSinkX(items, new DataSetCacheOutput(hint));
		new DataSinkX(items, new PrintOutput());
		new DataSinkX(items, new IgnoreOutput());
		new DataSinkX(items, new Recorder(false));
		new DataSinkX(items, new Recorder(true));
		// Cleared just before commit, so only events from this run are counted.
		events.clear();
		commit(session);
		RequestContext.set(null);

		try (Connection con = DriverManager.getConnection("jdbc:h2:mem:algo;DB_CLOSE_DELAY=-1"); Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("SELECT COUNT(*), SUM(id) FROM t_out")) {
			rs.next();
			assertEquals(8, rs.getInt(1));
			assertEquals(20, rs.getInt(2));
		}
		// Reads back the rows the cache output stored under the id held in hint.
		Iterator<Row> cached = ((Store) MemDataSetCache.get(hint.getCacheId(), false)).getRowIterator();
		int count = 0;
		for (; cached.hasNext(); cached.next()) {
			count++;
		}
		assertEquals(4, count);
		for (String singleFlag : new String[] { "true", "false" }) {
			// Each recorder sees all four rows, and each of its opens is matched by a close.
			assertEquals(4, events.stream().filter(e -> e.startsWith(singleFlag + " write")).count());
			assertEquals(events.stream().filter(e -> e.equals(singleFlag + " open")).count(),
					events.stream().filter(e -> e.equals(singleFlag + " close")).count());
		}
		// The single-parallel recorder is opened exactly once.
		assertEquals(1, events.stream().filter(e -> e.equals("true open")).count());
	}

	@Test
	void printOutputPrintsEachRow() throws Exception {
		JobSession session = new JobSession("print");
		new DataSinkX(items(session), new PrintOutput());
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream out = System.out;
		// Output goes to a buffer while the job runs. The finally block puts the real stream back
		// even if commit throws.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			commit(session);
		} finally {
			System.setOut(out);
		}
		List<String> lines = new ArrayList<>(Arrays.asList(printed.toString("UTF-8").split(System.lineSeparator())));
		// Sorted so the check does not depend on the order in which rows are printed.
		lines.sort(null);
		assertEquals(list("[1, a, 1.5]", "[2, a, 2.5]", "[3, b, 4]", "[4, null, null]"), lines);
	}

	@Test
	void failures() {
		JobSession failing = new JobSession("failing");
		new DataSinkX(new MapDataSetX(items(failing), new Failing(0)), new IgnoreOutput());
		AlgoException e = assertThrows(AlgoException.class, () -> commit(failing));
		// Only the first seven characters are compared, since the id after "bad row" is whichever
		// row fails first.
		assertEquals("bad row", e.getMessage().substring(0, 7));

		JobSession unserializable = new JobSession("unserializable error");
		new DataSinkX(new MapDataSetX(items(unserializable), new Failing(-1)), new IgnoreOutput());
		// The failure's cause cannot be serialized. The timeout makes the test fail rather than
		// hang if the error is never delivered, and the message is searched for along the whole
		// cause chain.
		AlgoException unserializableError = assertTimeoutPreemptively(Duration.ofSeconds(60), () -> assertThrows(AlgoException.class, () -> commit(unserializable)));
		assertTrue(ExceptionUtils.findThrowableWithMessage(unserializableError, "bad row").isPresent());

		JobSession slow = new JobSession("slow");
		new DataSinkX(new MapDataSetX(items(slow), new Failing(1000)), new IgnoreOutput());
		// Each row sleeps one second, so the job cannot finish within the limits passed and commit
		// throws RunningTimeoutException.
		assertThrows(RunningTimeoutException.class, () -> slow.commit(30, 1, TimeUnit.SECONDS));

		JobSession noOn = new JobSession("no on");
		DataSourceX items = items(noOn);
		// An empty key list is rejected when the job runs. The AlgoException from commit wraps the
		// one whose message is checked.
		new DataSinkX(new JoinDataSetX(items, items, JoinType.INNER, Collections.<Tuple2<String, String>>emptyList()), new IgnoreOutput());
		assertEquals("Join on required.", assertThrows(AlgoException.class, () -> commit(noOn)).getCause().getMessage());

		JobSession noCoGroupOn = new JobSession("no coGroup on");
		items = items(noCoGroupOn);
		new DataSinkX(new CoGroupDataSetX(items, items, Collections.emptyList(), LocalOperatorsTest.SIZES), new IgnoreOutput());
		assertEquals("CoGroup on required.", assertThrows(AlgoException.class, () -> commit(noCoGroupOn)).getCause().getMessage());

		JobSession unknown = new JobSession("unknown output");
		// An Output of no known kind. The error names its runtime class, and its cause is a plain
		// AlgoException, not a subclass.
		Output output = new Output() {
			private static final long serialVersionUID = 1L;
		};
		new DataSinkX(items(unknown), output);
		AlgoException unknownOutputError = assertThrows(AlgoException.class, () -> commit(unknown));
		assertEquals("Unimplements output type: " + output.getClass(), unknownOutputError.getCause().getMessage());
		assertSame(AlgoException.class, unknownOutputError.getCause().getClass());
	}

}
