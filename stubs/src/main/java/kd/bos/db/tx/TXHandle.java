/*
 * Stand-in for the platform's transaction handle (see TX).
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.exception.KDException;

public class TXHandle implements AutoCloseable {

	private final String name;

	private final Connection con;

	private int uses = 1;

	private boolean rollback;

	TXHandle(String name, Connection con) throws SQLException {
		this.name = name;
		this.con = con;
		con.setAutoCommit(false);
	}

	void join() {
		uses++;
	}

	public Connection getConnection() {
		return con;
	}

	/**
	 * Makes the transaction roll back instead of commit when it ends; DB's calls do this when a
	 * statement in the transaction fails.
	 */
	public void markRollback() {
		rollback = true;
	}

	/**
	 * Ends one use of the transaction. The last close unbinds it from the thread and commits, or
	 * rolls back when it was marked to; a commit that fails is rolled back and throws.
	 */
	@Override
	public void close() {
		if (--uses > 0) {
			return;
		}
		TX.unbind();
		try {
			if (rollback) {
				con.rollback();
			} else {
				con.commit();
			}
		} catch (SQLException e) {
			try {
				con.rollback();
			} catch (SQLException ignored) {
				// the commit's failure is the one reported
			}
			throw new KDException("Ending transaction " + name + " failed", e);
		} finally {
			try {
				con.close();
			} catch (SQLException ignored) {
				// the transaction has ended either way
			}
		}
	}

}
