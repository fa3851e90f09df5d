/*
 * Reads rows for an OQL input. open sets the input's request context, then runs the input's OQL
 * with its parameters through ORM into a DataSet. next and hasNext walk that DataSet, copying each
 * Row into the caller's RowX. close releases the DataSet. open must run before next or hasNext,
 * since both read the DataSet it creates.
 */
package kd.bos.algox.flink.core.inout;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.input.OqlInput;
import kd.bos.algox.InputExecutor;
import kd.bos.algox.RowX;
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
				// Close failures are only logged, so they never reach the caller; before open the
				// null DataSet is skipped.
				log.error("error when close DataSet", t);
			}
		}
	}

	@Override
	public RowX next(RowX out) {
		if (!dataSet.hasNext()) {
			return null;
		}

		// convert kd.bos.algo.Row to kd.bos.algox.RowX
		Row row = dataSet.next();
		convertToRowX(out, row);
		return out;
	}

	@Override
	public void open() {
		RequestContext.set(input.getRequestContext());
		dataSet = ORM.create().queryDataSet(input.getAlgoKey(), input.getOql(), input.getParams());
	}

	@Override
	public boolean hasNext() {
		return dataSet.hasNext();
	}

}
