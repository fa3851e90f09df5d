/*
 * Runs an OqlInput's query when opened and streams the resulting DataSet. next() returns null once
 * rows run out, and close() logs any failure instead of rethrowing it.
 */
package kd.bos.algo.input.executor;

import kd.bos.algo.DataSet;
import kd.bos.algo.InputExecutor;
import kd.bos.algo.Row;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.algo.dataset.RowFactory;
import kd.bos.algo.input.OqlInput;
import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;

public class OqlInputExecutor extends InputExecutor<OqlInput> {

	private static final Log log = LogFactory.getLog(OqlInputExecutor.class);

	private transient DataSet dataSet;

	public OqlInputExecutor(OqlInput input) {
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
		// The RequestContext captured when the input was built must be installed on this thread
		// before ORM runs the query.
		RequestContext.set(input.getRequestContext());
		dataSet = ORM.create().queryDataSet(input.getAlgoKey(), input.getOql(), input.getParams());
	}

	@Override
	public boolean hasNext() {
		return dataSet.hasNext();
	}

	protected Row convertRow(Row row) {
		// When the inherited dataTypes is null, the ORM row passes through unchanged. Otherwise
		// its values are rebuilt into a row against the input's row meta.
		if (dataTypes == null) {
			return row;
		}

		return RowFactory.createRow(rowMeta, ((AbstractRow) row).values());
	}

}
