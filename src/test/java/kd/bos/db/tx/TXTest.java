/*
 * Creates the tx_test table once for the class and checks transactions opened with TX.required.
 * Rows inserted inside a transaction show on its own thread at once. Another thread, which has no
 * transaction and so uses a connection of its own, sees them only after the handle closes. A batch
 * that fails marks the transaction for rollback, so closing the handle undoes every row of it and
 * leaves the thread with no current transaction.
 */
package kd.bos.db.tx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Date;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.PreparedBatch;
import kd.bos.db.SqlParameter;
import kd.bos.exception.KDException;

class TXTest {

	@BeforeAll
	static void createTable() throws SQLException {
		try (Connection con = DB.openConnection(); Statement st = con.createStatement()) {
			// Runs once for the class on a connection outside any transaction; the two tests use
			// ids 1, 2 and 3.
			st.execute("create table tx_test(id int primary key, at timestamp)");
		}
	}

	private static int count(int id) {
		// Runs inside the calling thread's transaction, if it has one, so it sees that
		// transaction's rows before they are committed.
		return ((Number) DB.queryDataSet("test", DBRoute.of("test"), "select count(*) from tx_test where id = ?",
				new Object[] { id }).next().get(0)).intValue();
	}

	/**
	 * Adds one row per id, each with the current time, with parameters counted from 0.
	 */
	private static PreparedBatch insert(int... ids) {
		PreparedBatch batch = DB.prepareBatch(DBRoute.of("test"), "insert into tx_test values (?, ?)");
		for (int id : ids) {
			batch.setParam(0, id);
			batch.setParam(1, new SqlParameter(Types.TIMESTAMP, new Date()));
			batch.addBatch();
		}
		return batch;
	}

	@Test
	void rowsAreVisibleToOthersOnceTheHandleCloses() throws Exception {
		TXHandle tx = TX.required("test");
		PreparedBatch batch = insert(1);
		batch.executeBatch();
		batch.close();
		assertEquals(1, count(1));
		// The other thread has no transaction, so it queries on its own connection and does not
		// see the row yet.
		assertEquals(0, CompletableFuture.supplyAsync(() -> count(1)).get(10, TimeUnit.SECONDS));
		tx.close();
		// Once the handle has closed, the other thread finds the row.
		assertEquals(1, CompletableFuture.supplyAsync(() -> count(1)).get(10, TimeUnit.SECONDS));
	}

	@Test
	void aFailedBatchRollsTheTransactionBack() {
		try (TXHandle tx = TX.required("test")) {
			PreparedBatch batch = insert(2);
			batch.executeBatch();
			// The batch repeats id 2, which is already inserted above and is the primary key, so
			// it fails; the failure marks the transaction for rollback.
			assertThrows(KDException.class, insert(3, 2)::executeBatch);
			batch.close();
		}
		// The rollback removes id 2, and id 3 is not left behind either.
		assertEquals(0, count(2) + count(3));
		// Closing the handle clears the thread's current transaction.
		assertNull(TX.current());
	}

}
