package kd.bos.algox.flink.core.inout;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.algox.InputExecutor;
import kd.bos.algox.RowX;
import kd.bos.algox.core.JobContext;
import kd.bos.algox.flink.core.InputSemaphore;
import kd.bos.algox.flink.core.InputSemaphoreFactory;
import kd.bos.algox.flink.utils.SplittingReadWriteUtils;
import kd.bos.context.RequestContext;
import kd.bos.db.splittingread.ThreadReadWriteContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;

/**
 * Reads entity rows through the ORM, with a shared semaphore limiting how many inputs run their
 * query at the same time.
 */
public class OrmInputExecutor extends InputExecutor<OrmInput> {

	private static final Log log = LogFactory.getLog(OrmInputExecutor.class);

	private transient DataSet dataSet;
	private JobContext jobContext;
	private InputSemaphore semaphore = null;

	public OrmInputExecutor(OrmInput input, JobContext jobContext) {
		super(input, input.getRowMeta());
		this.jobContext = jobContext;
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
		try {
			// If acquire is interrupted, the error is logged and the query still runs, so an
			// interrupt never stops the read; no permit was taken, and the thread keeps its interrupt.
			semaphore = InputSemaphoreFactory.getSemaphore();
			semaphore.acquire(1);
		} catch (InterruptedException e) {
			// 获取semaphore后不再抛出异常，不影响后续读取数据
			log.error("get semaphore error", e);
			semaphore = null;
			Thread.currentThread().interrupt();
		}

		RequestContext.set(input.getRequestContext());
		ORM orm = ORM.create();
		// A null cache size keeps the ORM default hint.
		if (input.getCacheSize() != null) {
			orm.hint().setCacheSize(input.getCacheSize());
		}

		// The read-write mode from the job context is applied only while the query is created, and
		// the context is closed right after it.
		try (ThreadReadWriteContext readWriteContext = SplittingReadWriteUtils.recover(jobContext.getReadWriteMode())) {
			dataSet = orm.queryDataSet(input.getAlgoKey(), input.getEntityName(), input.getSelectFields(),
					input.getFilters());
		} finally {
			// The permit is released once the query is created, not when reading ends.
			if (semaphore != null) {
				semaphore.release(1);
			}
		}
	}

	@Override
	public boolean hasNext() {
		return dataSet.hasNext();
	}

}
