/*
 * Stand-in for the platform's batch statement: a JDBC PreparedStatement run in batches, on the
 * connection of the thread's transaction (kd.bos.db.tx.TX) when there is one, else on a connection
 * of its own that commits each batch.
 */
package kd.bos.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;

public class PreparedBatch {

	private final String sql;

	private final TXHandle tx;

	private Connection own;

	private PreparedStatement ps;

	PreparedBatch(String sql) {
		this.sql = sql;
		tx = TX.current();
		try {
			if (tx == null) {
				own = DB.openConnection();
			}
			ps = (tx == null ? own : tx.getConnection()).prepareStatement(sql);
		} catch (SQLException e) {
			close();
			throw fail(e);
		}
	}

	/**
	 * Sets the parameter at index, counted from 0.
	 */
	public void setParam(int index, Object value) {
		try {
			ps.setObject(index + 1, value);
		} catch (SQLException e) {
			throw fail(e);
		}
	}

	/**
	 * Sets the parameter at index, counted from 0, as a value of the parameter's JDBC type.
	 */
	public void setParam(int index, SqlParameter param) {
		try {
			if (param.getValue() == null) {
				ps.setNull(index + 1, param.getSqlType());
			} else {
				ps.setObject(index + 1, param.getValue(), param.getSqlType());
			}
		} catch (SQLException e) {
			throw fail(e);
		}
	}

	public void addBatch() {
		try {
			ps.addBatch();
		} catch (SQLException e) {
			throw fail(e);
		}
	}

	/**
	 * Runs the rows added since the last call; on failure the thread's transaction, if any, is
	 * marked to roll back.
	 */
	public int[] executeBatch() {
		try {
			return ps.executeBatch();
		} catch (SQLException e) {
			throw fail(e);
		}
	}

	public void close() {
		try {
			if (ps != null) {
				ps.close();
			}
			if (own != null) {
				own.close();
			}
		} catch (SQLException e) {
			throw new KDException("Closing the batch failed: " + sql, e);
		}
	}

	private KDException fail(SQLException e) {
		if (tx != null) {
			tx.markRollback();
		}
		return new KDException("Batch failed: " + sql, e);
	}

}
