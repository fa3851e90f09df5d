/*
 * Runs a DbInput's SQL when opened and streams the resulting DataSet. open() first installs the
 * input's captured RequestContext on the current thread, then queries through DB on the route
 * named by the route key. next() returns null once rows run out, and close() logs any failure
 * instead of rethrowing it.
 */
package kd.bos.algo.input.executor;

import kd.bos.algo.DataSet;
import kd.bos.algo.InputExecutor;
import kd.bos.algo.Row;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.algo.dataset.RowFactory;
import kd.bos.algo.input.DbInput;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class DbInputExecutor extends InputExecutor<DbInput> {

	private static final Log log = LogFactory.getLog(DbInputExecutor.class);

	private transient DataSet dataSet;

	public DbInputExecutor(DbInput input) {
		super(input, input.getRowMeta());
	}

	@Override
	public void close() {
		if (dataSet != null) {
			try {
				dataSet.close();
			} catch (Throwable t) {
				log.error("error when close DataSet", t);
			}
		}
	}

	@Override
	public Row next() {
		if (!dataSet.hasNext()) {
			return null;
		}
		Row row = dataSet.next();
		return convertRow(row);
	}

	@Override
	public void open() {
		RequestContext.set(input.getRequestContext());
		dataSet = DB.queryDataSet(input.getAlgoKey(), DBRoute.of(input.getRouteKey()), input.getSql(), input.getParams());
	}

	@Override
	public boolean hasNext() {
		return dataSet.hasNext();
	}

	protected Row convertRow(Row row) {
		// When the inherited dataTypes is null, the query's row passes through unchanged.
		// Otherwise its values are rebuilt into a new row against the input's row meta.
		if (dataTypes == null) {
			return row;
		}

		return RowFactory.createRow(rowMeta, ((AbstractRow) row).values());
	}

}
