/*
 * Builds one job in which every kind of algo input feeds its own DataSetOutput, commits it once,
 * and then checks each output's rows. The in-memory H2 table t_pair backs the database, ORM and
 * OQL inputs, which also need a RequestContext. Rows is a serializable iterator of two rows that
 * both the iterator and the customized inputs use. Outputs that come from queries or from several
 * inputs are compared after sorting, and the others in the order they were read.
 */
package kd.bos.algox;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Iterator;

import org.junit.jupiter.api.Test;

import kd.bos.algo.Algo;
import kd.bos.algo.CustomizedInput;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.CollectionInput;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.input.DbInput;
import kd.bos.algo.input.EmptyInput;
import kd.bos.algo.input.IterableInput;
import kd.bos.algo.input.IteratorInput;
import kd.bos.algo.input.OqlInput;
import kd.bos.algo.input.OrmInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.core.DataSourceX;
import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;

class LocalInputsTest extends JobTestSupport {

	static final RowMeta PAIR = new RowMeta(new Field("id", DataType.INTEGER), new Field("name", DataType.STRING));

	/**
	 * Yields "1", 10 and then "2", 20 before hasNext turns false; these are a string and an int,
	 * the reverse of PAIR's types.
	 */
	static class Rows implements Iterator<Object[]>, Serializable {
		private static final long serialVersionUID = 1L;
		int next = 0;

		@Override
		public boolean hasNext() {
			return next < 2;
		}

		@Override
		public Object[] next() {
			next++;
			// The counter goes up before use, so the first row is built from 1.
			return new Object[] { String.valueOf(next), next * 10 };
		}
	}

	static class Customized implements CustomizedInput {
		private static final long serialVersionUID = 1L;

		@Override
		public RowMeta getRowMeta() {
			return PAIR;
		}

		@Override
		public Iterator<Object[]> createIterator() {
			return new Rows();
		}

		@Override
		public void close() {
		}
	}

	@Test
	void everyKindOfInputRunsInOneJob() throws Exception {
		// The table is emptied and refilled so that every run sees the same three rows.
		try (Connection con = DriverManager.getConnection("jdbc:h2:mem:algo;DB_CLOSE_DELAY=-1"); Statement st = con.createStatement()) {
			st.execute("CREATE TABLE IF NOT EXISTS t_pair (id INT, name VARCHAR(20))");
			st.execute("DELETE FROM t_pair");
			st.execute("INSERT INTO t_pair VALUES (1, 'x'), (2, 'y'), (3, 'z')");
		}
		// The database, ORM and OQL sources need this context; it is cleared again at the end.
		RequestContext.set(new RequestContext());
		JobSession session = new JobSession("inputs");
		DataSetOutput collection = sink(new DataSourceX(session, new CollectionInput(PAIR, table(new Object[] { 1, "x" }))));
		DataSetOutput iterator = sink(new DataSourceX(session, new IteratorInput(PAIR, new Rows())));
		// The iterable's "5" and 6 read back as [5, 6].
		DataSetOutput iterable = sink(new DataSourceX(session, new IterableInput(PAIR, table(new Object[] { "5", 6 }))));
		DataSetOutput customized = sink(new DataSourceX(session, new Customized()));
		DataSetOutput empty = sink(new DataSourceX(session, new EmptyInput(PAIR)));
		// Only ids above 1 are kept; the query has no ORDER BY, so the result is compared after
		// sorting.
		DataSetOutput db = sink(new DataSourceX(session, new DbInput("t", "r", "SELECT id, name FROM t_pair WHERE id > ?", new Object[] { 1 }, PAIR)));
		// This OrmInput is given no row meta, so its fields come from the table.
		DataSetOutput orm = sink(new DataSourceX(session, new OrmInput("t", "t_pair", "id, name", new QFilter[] { new QFilter("name", "=", "x") })));
		DataSetOutput oql = sink(new DataSourceX(session, new OqlInput("t", "SELECT id, name FROM t_pair WHERE id = ?", new Object[] { 3 }, PAIR)));
		DataSetOutput dataSet = sink(new DataSourceX(session, new DataSetInput(Algo.create("t").createDataSet(new CollectionInput(PAIR, table(new Object[] { 7, "q" }))))));
		// One source over two inputs combines their three rows.
		DataSetOutput several = sink(new DataSourceX(session, new CollectionInput(PAIR, table(new Object[] { 8, "r" })),
				new CollectionInput(PAIR, table(new Object[] { 9, "s" }, new Object[] { 10, "t" }))));
		commit(session);

		assertEquals(list("[1, x]"), rows(collection, 2));
		assertEquals(list("[1, 10]", "[2, 20]"), rows(iterator, 2));
		assertEquals(list("[5, 6]"), rows(iterable, 2));
		assertEquals(list("[1, 10]", "[2, 20]"), rows(customized, 2));
		assertEquals(list(), rows(empty, 2));
		assertEquals(list("[2, y]", "[3, z]"), sorted(db, 2));
		assertEquals(list("[1, x]"), rows(orm, 2));
		assertEquals(list("[3, z]"), rows(oql, 2));
		assertEquals(list("[7, q]"), rows(dataSet, 2));
		// String sorting puts "[10, t]" ahead of "[8, r]" and "[9, s]".
		assertEquals(list("[10, t]", "[8, r]", "[9, s]"), sorted(several, 2));
		// Clears the context so that code run after this test sees none.
		RequestContext.set(null);
	}

}
