/*
 * Commits jobs with asyncCommit and waits for each to end through an Outcome, a CompletableFuture
 * that the job's callback completes. The first test covers the three endings: a normal finish, a
 * failure thrown from a map function, and a running timeout. The second polls a running job's
 * progress through a FlinkJobClient and then checks progress and existence for the finished job
 * and for ids that do not exist.
 */
package kd.bos.algox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.flink.util.ExceptionUtils;
import org.junit.jupiter.api.Test;

import kd.bos.algo.AlgoException;
import kd.bos.algo.output.IgnoreOutput;
import kd.bos.algox.core.DataSinkX;
import kd.bos.algox.core.MapDataSetX;
import kd.bos.algox.flink.jobclient.FlinkJobClient;

class AsyncJobTest extends JobTestSupport {

	/** Completes with null on onFinished, with the error on onFailed. */
	static class Outcome extends CompletableFuture<Exception> implements AlgoXCallBack {
		@Override
		public void onFinished() {
			complete(null);
		}

		@Override
		public void onFailed(Exception e) {
			complete(e);
		}
	}

	static Exception asyncCommit(JobSession session, int runningTimeout, Outcome outcome) throws Exception {
		session.asyncCommit(30, runningTimeout, TimeUnit.SECONDS, outcome);
		// The 60 second wait bounds the test beyond the 30 second commit timeout.
		return outcome.get(60, TimeUnit.SECONDS);
	}

	@Test
	void asyncCommitReportsEachEnd() throws Exception {
		JobSession fine = new JobSession("async fine");
		new DataSinkX(items(fine), new IgnoreOutput());
		assertNull(asyncCommit(fine, 30, new Outcome()));

		JobSession failing = new JobSession("async failing");
		new DataSinkX(new MapDataSetX(items(failing), new LocalOutputsAndErrorsTest.Failing(0)), new IgnoreOutput());
		Exception error = asyncCommit(failing, 30, new Outcome());
		// The error must be an AlgoException that has the row's message somewhere in its cause
		// chain.
		assertTrue(error instanceof AlgoException && ExceptionUtils.findThrowableWithMessage(error, "bad row 1").isPresent());

		JobSession slow = new JobSession("async slow");
		new DataSinkX(new MapDataSetX(items(slow), new LocalOutputsAndErrorsTest.Failing(1000)), new IgnoreOutput());
		// With a one-second running timeout the slow job reports a RunningTimeoutException through
		// onFailed.
		assertTrue(asyncCommit(slow, 1, new Outcome()) instanceof RunningTimeoutException);
	}

	@Test
	void progressAndExistenceOfJobs() throws Exception {
		JobSession session = new JobSession("progress");
		new DataSinkX(new MapDataSetX(items(session), new LocalOutputsAndErrorsTest.Failing(300)), new IgnoreOutput());
		Outcome outcome = new Outcome();
		// The returned string is the job id that the client queries.
		String jobId = session.asyncCommit(30, 30, TimeUnit.SECONDS, outcome);
		FlinkJobClient client = new FlinkJobClient();
		// Polled while it runs, up to its end: the REST server keeps a copy of the running job.
		while (!outcome.isDone()) {
			client.getJobProgress(jobId);
			Thread.sleep(50);
		}
		assertNull(outcome.get(60, TimeUnit.SECONDS));
		// A finished job reports progress 100 and is still found by its id.
		assertEquals(100, client.getJobProgress(jobId));
		assertTrue(client.checkJobExists(jobId));
		// An unknown id of 32 hex digits is reported as absent with progress 0, but an empty id is
		// rejected outright.
		assertFalse(client.checkJobExists("00000000000000000000000000000000"));
		assertEquals(0, client.getJobProgress("00000000000000000000000000000000"));
		assertThrows(IllegalArgumentException.class, () -> client.checkJobExists(""));
	}

}
