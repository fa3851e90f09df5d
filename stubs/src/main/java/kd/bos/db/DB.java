/*
 * Stand-in for the platform's database access: plain JDBC on one database, whose URL is the
 * setting db.url (by default an in-memory H2 database, kept while the JVM runs). Calls on a thread
 * with a transaction (kd.bos.db.tx.TX) run in it.
 */
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoException;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.CollectionInput;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.util.ConfigurationUtil;

public class DB {

	private DB() {
	}

	/**
	 * A new connection, outside any transaction.
	 */
	public static Connection openConnection() throws SQLException {
		return DriverManager.getConnection(ConfigurationUtil.getString("db.url", "jdbc:h2:mem:algo;DB_CLOSE_DELAY=-1"));
	}

	/**
	 * Runs the query with its parameters and returns its rows as an algo data set.
	 */
	public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
		TXHandle tx = TX.current();
		try (Connection own = tx == null ? openConnection() : null;
				PreparedStatement ps = (tx == null ? own : tx.getConnection()).prepareStatement(sql)) {
			for (int i = 0; params != null && i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			try (ResultSet rs = ps.executeQuery()) {
				ResultSetMetaData md = rs.getMetaData();
				Field[] fields = new Field[md.getColumnCount()];
				for (int i = 0; i < fields.length; i++) {
					fields[i] = new Field(md.getColumnLabel(i + 1), toDataType(md.getColumnType(i + 1)));
				}
				RowMeta rowMeta = new RowMeta(fields);
				List<Object[]> rows = new ArrayList<>();
				while (rs.next()) {
					Object[] values = new Object[fields.length];
					for (int i = 0; i < fields.length; i++) {
						values[i] = DataType.convertValue(fields[i].getDataType(), rs.getObject(i + 1));
					}
					rows.add(values);
				}
				return Algo.create(algoKey).createDataSet(new CollectionInput(rowMeta, rows));
			}
		} catch (SQLException e) {
			if (tx != null) {
				tx.markRollback();
			}
			throw new AlgoException("Query failed on route " + route + ": " + sql, e);
		}
	}

	/**
	 * A batch of the statement, whose parameters are set row by row.
	 */
	public static PreparedBatch prepareBatch(DBRoute route, String sql) {
		return new PreparedBatch(sql);
	}

	private static DataType toDataType(int sqlType) {
		switch (sqlType) {
		case Types.INTEGER:
		case Types.SMALLINT:
		case Types.TINYINT:
			return DataType.INTEGER;
		case Types.BIGINT:
			return DataType.LONG;
		case Types.DOUBLE:
		case Types.FLOAT:
		case Types.REAL:
			return DataType.DOUBLE;
		case Types.DECIMAL:
		case Types.NUMERIC:
			return DataType.BIGDECIMAL;
		case Types.BOOLEAN:
		case Types.BIT:
			return DataType.BOOLEAN;
		case Types.DATE:
		case Types.TIMESTAMP:
		case Types.TIMESTAMP_WITH_TIMEZONE:
			return DataType.DATETIME;
		default:
			return DataType.STRING;
		}
	}

}
