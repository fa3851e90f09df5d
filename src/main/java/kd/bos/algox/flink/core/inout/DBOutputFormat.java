/*
 * Flink sink that writes rows into a database through a prepared batch statement. open binds the
 * request context to the thread, starts a required transaction when needTx is set, and prepares
 * the batch on the route; writeRecord binds each column as a parameter and executes the batch
 * every batchInterval rows; close flushes the rest, releases the batch and the transaction, and
 * unbinds the context. Parameter types come from setDataTypes, which also fixes the reported row
 * type, or from setSqlTypes; when neither is set, values are bound without an explicit type.
 */
package kd.bos.algox.flink.core.inout;

import java.io.IOException;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataType;
import kd.bos.algox.RowX;
import kd.bos.algox.flink.type.TypeUtil;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.PreparedBatch;
import kd.bos.db.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.flink.api.common.io.RichOutputFormat;
import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.api.java.typeutils.ResultTypeQueryable;
import org.apache.flink.configuration.Configuration;

public class DBOutputFormat extends RichOutputFormat<RowX> implements ResultTypeQueryable<RowX> {

	private static final long serialVersionUID = -2821686075873207315L;
	private static final Log LOG = LogFactory.getLog(DBOutputFormat.class);
	private static final int DEFAULT_BATCH_INTERVAL = 5000;

	/**
	 * Rows added since the last executeBatch; flush resets it to zero.
	 */
	private int batchCount = 0;
	private RequestContext rc;
	private String sql;
	private PreparedBatch batch;
	private int[] sqlTypes;
	/**
	 * Rows per executed batch: 5000 unless setBatchInterval is given a value above 100.
	 */
	private int batchInterval = DEFAULT_BATCH_INTERVAL;
	private String routeKey;
	private DataType[] dataTypes;
	private boolean needTx;
	private TXHandle tx;

	public DBOutputFormat(RequestContext rc, String routeKey, String sql) {
		this.routeKey = routeKey;
		this.sql = sql;
		this.rc = rc;
	}

	/**
	 * Keeps the types for getProducedType and derives the SQL parameter types from them; whichever
	 * of this and setSqlTypes is called last decides the SQL types.
	 */
	public void setDataTypes(DataType[] dataTypes) {
		this.dataTypes = dataTypes;
		this.sqlTypes = convertToSqlTypes(dataTypes);
	}

	public void setSqlTypes(int[] sqlTypes) {
		this.sqlTypes = sqlTypes;
	}

	public void setBatchInterval(int batchInterval) {
		// Values of 100 or less are ignored and the current interval stays, so passing 50 keeps
		// 5000.
		if (batchInterval > 100) {
			this.batchInterval = batchInterval;
		}
	}

	public void setRequestContext(RequestContext rc) {
		this.rc = rc;
	}
	
	public DataType[] getDataTypes() {
		return dataTypes;
	}

	private static int[] convertToSqlTypes(DataType[] dataTypes) {
		int[] sqlTypes = new int[dataTypes.length];
		for (int i = 0; i < sqlTypes.length; i++) {
			sqlTypes[i] = DataType.toSqlType(dataTypes[i]);
		}

		return sqlTypes;
	}

	@Override
	public void close() throws IOException {
		try {
			if (batch != null) {
				try {
					flush();
				} finally {
					try {
						batch.close();
					} catch (Throwable e) {
					}

					batch = null;
				}
			}
		}finally {
			try {
				if(tx!=null) {
					tx.close();
					tx = null;
				}
			} finally {
				// Clears the context bound in open so the pooled thread does not carry it into
				// another task, whether or not the last rows were written.
				RequestContext.set(null);//清除当前线程的RequestContext
			}
		}
	}

	@Override
	public void configure(Configuration configuration) {
	}

	@Override
	public void open(int taskNumber, int numTasks) throws IOException {
		RequestContext.set(rc);
		if(needTx) {
			tx = TX.required("AlgoX.DBOutput");
		}
		batch = DB.prepareBatch(DBRoute.of(routeKey), sql);
	}

	@Override
	public void writeRecord(RowX out) throws IOException {
		for (int i = 0; i < out.size(); i++) {
			// With no SQL types, each value is bound as it is; otherwise it is wrapped with the
			// SQL type at the same column index.
			if (sqlTypes == null) {
				batch.setParam(i, out.get(i));
			} else {
				batch.setParam(i, new SqlParameter(sqlTypes[i], out.get(i)));
			}
		}

		batch.addBatch();
		batchCount++;

		if (batchCount >= batchInterval) {
			flush();
		}
	}

	void flush() {
		batch.executeBatch();
		batchCount = 0;
	}

	@Override
	public TypeInformation<RowX> getProducedType() {
		if (dataTypes == null) {
			throw new AlgoException("dataTypes needs, please setDataTypes first.");
		}
		return TypeUtil.toRowXType(dataTypes);
	}
	
	public void setNeedTx(boolean needTx) {
		this.needTx = needTx;
	}

}
