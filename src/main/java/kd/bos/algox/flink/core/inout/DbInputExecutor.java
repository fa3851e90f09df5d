/*
 * Reads rows from a database query while limiting how many executors run their query at once. open
 * takes one permit from a shared semaphore, binds the input's request context, runs the query
 * under the job's read-write mode and then releases the permit, so the permit covers only the
 * query call and not the later row reads. hasNext and next walk the resulting data set, and close
 * closes it, logging any failure instead of throwing.
 */
package kd.bos.algox.flink.core.inout;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.input.DbInput;
import kd.bos.algox.InputExecutor;
import kd.bos.algox.RowX;
import kd.bos.algox.core.JobContext;
import kd.bos.algox.flink.core.InputSemaphore;
import kd.bos.algox.flink.core.InputSemaphoreFactory;
import kd.bos.algox.flink.utils.SplittingReadWriteUtils;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.splittingread.ThreadReadWriteContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class DbInputExecutor extends InputExecutor<DbInput> {

	private static final Log log = LogFactory.getLog(DbInputExecutor.class);

	private transient DataSet dataSet;
	private JobContext jobContext;
	// 输入信号量
	// 控制实际执行输入的节点数量，超过数量后等待
	private InputSemaphore semaphore = null;

	public DbInputExecutor(DbInput input, JobContext jobContext) {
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
		// Returns null rather than reading past the end once the data set is exhausted.
		if (!dataSet.hasNext()) {
			return null;
		}

		Row row = dataSet.next();

		convertToRowX(out, row);

		return out;
	}

	@Override
	public void open() {
		// 获取信号量
		try {
			semaphore = InputSemaphoreFactory.getSemaphore();
			// If the wait is interrupted the query still runs, with no permit to release, and the
			// thread keeps its interrupt.
			semaphore.acquire(1);
		} catch (InterruptedException e) {
			log.error("get semaphore error",e);
			semaphore = null;
			Thread.currentThread().interrupt();
		}
		RequestContext.set(input.getRequestContext());
		try {
			// The read-write context obtained here is closed right after the query by
			// try-with-resources.
			try (ThreadReadWriteContext readWriteContext = SplittingReadWriteUtils.recover(jobContext.getReadWriteMode())) {
				dataSet = DB.queryDataSet(input.getAlgoKey(), DBRoute.of(input.getRouteKey()), input.getSql(),
						input.getParams());
			}
		} finally {
			// 释放，查询异常时也要释放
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
