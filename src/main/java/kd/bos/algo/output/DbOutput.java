package kd.bos.algo.output;

import kd.bos.algo.AlgoException;
import kd.bos.algo.Output;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;

/**
 * Writes each row as the parameters of an insert or update statement, in batches.
 */
public class DbOutput implements Output {

	private static final long serialVersionUID = 3365807613213525377L;

	/**
	 * Taken from the creating thread, because the tasks that write the rows run elsewhere.
	 */
	private RequestContext rc;

	private String routeKey;

	private String sql;

	private int[] sqlTypes;

	private boolean needTx;

	/**
	 * For example, 50 keeps the output format's default, while 500 makes batches of 500 rows.
	 */
	private int batchInterval;

	private boolean singleParallel;

	private RowMeta rowMeta;

	/**
	 * Must be made on a thread that has a RequestContext, otherwise an AlgoException is thrown; a
	 * copy of it is kept for the tasks that write the rows.
	 */
	public DbOutput(String routeKey, String sql) {
		this.routeKey = routeKey;
		this.sql = sql;
		RequestContext r = RequestContext.get();
		if (r == null) {
			throw new AlgoException("RequestContext can't be null.");
		}
		rc = RequestContext.copy(r);
	}

	public RequestContext getRequestContext() {
		return rc;
	}

	public String getRouteKey() {
		return routeKey;
	}

	public String getSql() {
		return sql;
	}

	/**
	 * The JDBC types of the statement's parameters; null (the default) takes them from the row meta.
	 */
	public int[] getSqlTypes() {
		return sqlTypes;
	}

	public void setSqlTypes(int[] sqlTypes) {
		this.sqlTypes = sqlTypes;
	}

	/**
	 * Whether each writing task runs its batches in one transaction, committed when it ends.
	 */
	public boolean isNeedTx() {
		return needTx;
	}

	public void setNeedTx(boolean needTx) {
		this.needTx = needTx;
	}

	/**
	 * Rows per batch; values of 100 or less (0 by default) keep the output format's default.
	 */
	public int getBatchInterval() {
		return batchInterval;
	}

	public void setBatchInterval(int batchInterval) {
		this.batchInterval = batchInterval;
	}

	public boolean isSingleParallel() {
		return singleParallel;
	}

	public void setSingleParallel(boolean singleParallel) {
		this.singleParallel = singleParallel;
	}

	/**
	 * The layout of the rows written; null (the default) takes the layout of the data set written.
	 */
	public RowMeta getRowMeta() {
		return rowMeta;
	}

	public void setRowMeta(RowMeta rowMeta) {
		this.rowMeta = rowMeta;
	}

}
