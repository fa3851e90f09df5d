/*
 * Declares how AlgoX jobs are submitted, either blocking in commit or returning at once from
 * asyncCommit with a callback, and how a job's progress and existence are looked up by its id.
 */
package kd.bos.algox.jobclient;

import java.util.concurrent.TimeUnit;

import kd.bos.algox.AlgoXCallBack;
import kd.bos.algox.CommitTimeoutException;
import kd.bos.algox.RunningTimeoutException;
import kd.bos.algox.core.JobContext;

/**
 * Submits AlgoX jobs and tells their state.
 */
public interface JobClient {

	void commit(JobContext context, int commitTimeout, int runningTimeout, TimeUnit timeUnit)
			throws CommitTimeoutException, RunningTimeoutException;

	String asyncCommit(JobContext context, int commitTimeout, int runningTimeout, TimeUnit timeUnit, AlgoXCallBack callback);

	int getJobProgress(String jobId);

	boolean checkJobExists(String jobId);

}
