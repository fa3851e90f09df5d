/*
 * Checks that each kind of algo Input yields the expected rows through
 * Algo.create(...).createDataSet, reading every DataSet into lists of values with the two read
 * helpers. An in-memory H2 table, created once and kept alive between connections by
 * DB_CLOSE_DELAY=-1, backs the database, ORM and OQL inputs, which also need a RequestContext that
 * is cleared after each test. The tests cover reading an input twice, converting values to the row
 * meta, closing a customized input, and the inputs that are refused.
 */
package kd.bos.algo.input;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoException;
import kd.bos.algo.CustomizedInput;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;

class InputDataSetTest {

	static final RowMeta META = new RowMeta(new Field("id", DataType.INTEGER), new Field("name", DataType.STRING));

	@BeforeAll
	static void createTable() throws Exception {
		try (Connection con = DriverManager.getConnection("jdbc:h2:mem:algo;DB_CLOSE_DELAY=-1");
				Statement st = con.createStatement()) {
			st.execute("CREATE TABLE IF NOT EXISTS t_item (id INT, name VARCHAR(20), amount DECIMAL(10,2))");
			// CREATE TABLE IF NOT EXISTS keeps a table left by an earlier run in the same JVM, so
			// it is emptied before the three rows go in.
			st.execute("DELETE FROM t_item");
			st.execute("INSERT INTO t_item VALUES (1, 'a', 1.50), (2, 'b', 2.00), (3, 'c', 3.25)");
		}
	}

	@AfterEach
	void clearContext() {
		// Without this, the context set in dbOrmAndOqlInputs would carry over to
		// inputsThatCannotBeRead, which expects no context.
		RequestContext.set(null);
	}

	static List<List<Object>> read(Input input) {
		return read(Algo.create("test").createDataSet(input));
	}

	/**
	 * Reads each row by index up to the row meta's field count and closes the data set once it is
	 * exhausted.
	 */
	static List<List<Object>> read(DataSet dataSet) {
		List<List<Object>> rows = new ArrayList<>();
		while (dataSet.hasNext()) {
			kd.bos.algo.Row row = dataSet.next();
			List<Object> values = new ArrayList<>();
			for (int i = 0; i < dataSet.getRowMeta().getFieldCount(); i++) {
				values.add(row.get(i));
			}
			rows.add(values);
		}
		dataSet.close();
		return rows;
	}

	@Test
	void collectionIteratorIterableAndEmptyInputs() {
		List<Object[]> data = Arrays.asList(new Object[] { 1, "a" }, new Object[] { 2, "b" });
		CollectionInput collection = new CollectionInput(META, data);
		List<List<Object>> expected = Arrays.asList(Arrays.asList(1, "a"), Arrays.asList(2, "b"));
		assertEquals(expected, read(collection));
		// A CollectionInput gives the same rows again to a second DataSet.
		assertEquals(expected, read(collection));

		IteratorInput iterator = new IteratorInput(META, data.iterator());
		assertEquals(expected, read(iterator));
		// An IteratorInput holds one iterator, which the first read exhausts, so a second read
		// gets no rows.
		assertEquals(0, read(iterator).size());

		IterableInput iterable = new IterableInput(META, data);
		assertEquals(expected, read(iterable));
		assertEquals(expected, read(iterable));

		assertEquals(0, read(new EmptyInput(META)).size());
	}

	@Test
	void customizedInputConvertsValuesAndIsClosed() {
		boolean[] closed = { false };
		CustomizedInput input = new CustomizedInput() {
			private static final long serialVersionUID = 1L;

			@Override
			public RowMeta getRowMeta() {
				return META;
			}

			@Override
			public Iterator<Object[]> createIterator() {
				// Values come in the opposite types to META: "7" for the INTEGER id and 8 for the
				// STRING name.
				return Arrays.<Object[]>asList(new Object[] { "7", 8 }).iterator();
			}

			@Override
			public void close() {
				closed[0] = true;
			}
		};
		// Both are converted to META's types, so the row reads back as 7 and "8".
		assertEquals(Arrays.asList(Arrays.asList(7, "8")), read(input));
		assertTrue(closed[0]);
	}

	@Test
	void localCacheInputReadsTheDataSetBackOnce() {
		DataSetLocalCacheInput input = new DataSetLocalCacheInput(
				Algo.create("test").createDataSet(new CollectionInput(META, Arrays.asList(new Object[] { 1, "a" }, new Object[] { 2, "b" }))));
		assertEquals(2, read(input).size());
		// The cached rows can be read back only once; a second read fails with a message that
		// names the input's id.
		AlgoException e = assertThrows(AlgoException.class, () -> read(input));
		assertEquals("DataSet local cache not found, id is " + input.getId(), e.getMessage());
	}

	@Test
	void dbOrmAndOqlInputs() {
		RequestContext.set(new RequestContext());
		DbInput db = new DbInput("test", "default", "SELECT id, name FROM t_item WHERE id >= ? ORDER BY id", new Object[] { 2 }, META);
		assertEquals(Arrays.asList(Arrays.asList(2, "b"), Arrays.asList(3, "c")), read(db));

		// This OrmInput is given no row meta, so its fields come from the table, where the DECIMAL
		// amount column becomes BIGDECIMAL and 3.25 keeps its scale.
		OrmInput orm = new OrmInput("test", "t_item", "name, amount", new QFilter[] { new QFilter("id", "=", 3) });
		assertEquals(DataType.BIGDECIMAL, orm.getRowMeta().getFieldDataType(orm.getRowMeta().getFieldIndex("amount")));
		assertEquals(Arrays.asList(Arrays.asList("c", new BigDecimal("3.25"))), read(orm));

		OqlInput oql = new OqlInput("test", "SELECT id, name FROM t_item WHERE name = ?", new Object[] { "a" }, META);
		assertEquals(Arrays.asList(Arrays.asList(1, "a")), read(oql));
	}

	@Test
	void inputsThatCannotBeRead() {
		// With no RequestContext, constructing any of the three query inputs throws at once.
		for (Runnable make : new Runnable[] { () -> new DbInput("test", "default", "SELECT 1", null, META),
				() -> new OqlInput("test", "SELECT 1", null, META),
				() -> new OrmInput("test", "t_item", "id", null, META) }) {
			assertEquals("RequestContext can't be null.", assertThrows(AlgoException.class, make::run).getMessage());
		}
		DataSet dataSet = Algo.create("test").createDataSet(new EmptyInput(META));
		// createDataSet refuses a DataSetInput and a DataChannelInput alike, with a message
		// starting "Not support input ".
		for (Input input : new Input[] { new DataSetInput(dataSet), new DataChannelInput("c1", META) }) {
			AlgoException e = assertThrows(AlgoException.class, () -> Algo.create("test").createDataSet(input));
			assertTrue(e.getMessage().startsWith("Not support input "));
		}
		assertFalse(dataSet.hasNext());
	}

}
