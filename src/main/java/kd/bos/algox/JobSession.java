package kd.bos.algox;

import java.util.concurrent.TimeUnit;

import kd.bos.algox.core.JobContext;
import kd.bos.algox.flink.jobclient.FlinkJobClient;

/**
 * One AlgoX job: its nodes are made from the session, and commit runs the job that its sinks
 * define.
 */
public class JobSession {

	private final JobContext context;

	public JobSession(String jobName) {
		// Every node made from this session shares this one context.
		this.context = new JobContext(jobName);
	}

	public JobContext getContext() {
		return context;
	}

	public void commit(int commitTimeout, int runningTimeout, TimeUnit timeUnit) {
		// Each commit uses a new FlinkJobClient; both timeouts are in timeUnit.
		new FlinkJobClient().commit(context, commitTimeout, runningTimeout, timeUnit);
	}

	public String asyncCommit(int commitTimeout, int runningTimeout, TimeUnit timeUnit, AlgoXCallBack callback) {
		return new FlinkJobClient().asyncCommit(context, commitTimeout, runningTimeout, timeUnit, callback);
	}

}
