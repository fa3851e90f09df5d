/*
 * Stand-in for the platform's transactions: one JDBC transaction on the stand-in DB's database,
 * bound to the thread that begins it; DB's calls on that thread run in it.
 */
package kd.bos.db.tx;

import java.sql.SQLException;

import kd.bos.db.DB;
import kd.bos.exception.KDException;

public class TX {

	private static final ThreadLocal<TXHandle> current = new ThreadLocal<>();

	private TX() {
	}

	/**
	 * Joins the thread's transaction when there is one, else begins one; each call's handle must be
	 * closed.
	 */
	public static TXHandle required(String name) {
		TXHandle tx = current.get();
		if (tx != null) {
			tx.join();
			return tx;
		}
		try {
			tx = new TXHandle(name, DB.openConnection());
		} catch (SQLException e) {
			throw new KDException("Beginning transaction " + name + " failed", e);
		}
		current.set(tx);
		return tx;
	}

	/**
	 * The transaction bound to this thread, or null.
	 */
	public static TXHandle current() {
		return current.get();
	}

	static void unbind() {
		current.remove();
	}

}
