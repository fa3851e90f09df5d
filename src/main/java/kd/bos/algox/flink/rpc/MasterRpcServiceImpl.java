/*
 * Serves the master's RPC calls from the dispatcher gateway and configuration held in
 * MasterRuntimeContext, which is read afresh on every call, so the class keeps no state of its
 * own. submitJob deserializes a job graph and blocks until the dispatcher acknowledges it.
 * getJobDetail first asks for the job's status and asks for its result only once the status is
 * terminal. isAvailable reports whether that gateway is set, and submitJob and getJobDetail need
 * it set.
 */
package kd.bos.algox.flink.rpc;

import java.util.concurrent.TimeUnit;

import kd.bos.algo.AlgoException;
import kd.bos.algox.JobNotFoundException;
import kd.bos.algox.flink.cluster.masterworker.MasterConfig;
import kd.bos.algox.flink.cluster.masterworker.MasterRuntimeContext;
import kd.bos.algox.flink.utils.ObjectSerde;
import kd.bos.algox.jobclient.JobDetail;
import kd.bos.algox.jobclient.JobStatus;

import org.apache.flink.api.common.JobID;
import org.apache.flink.api.common.time.Time;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.runtime.dispatcher.DispatcherGateway;
import org.apache.flink.runtime.jobgraph.JobGraph;
import org.apache.flink.runtime.jobmaster.JobResult;
import org.apache.flink.runtime.messages.FlinkJobNotFoundException;
import org.apache.flink.util.ExceptionUtils;

/**
 * The master's service in the master's JVM, registered by MasterStarter: it works on the master's
 * dispatcher.
 */
public class MasterRpcServiceImpl implements MasterRpcService {

	/**
	 * Timeout given to the dispatcher for each status and result request in getJobDetail.
	 */
	private static final Time TIMEOUT = Time.seconds(60);

	@Override
	public boolean isAvailable() {
		return MasterRuntimeContext.getDispatcherGateway() != null;
	}

	@Override
	public Configuration getMasterConfiguration() {
		return MasterRuntimeContext.getConfiguration();
	}

	@Override
	public Object submitJob(byte[] jobGraphBytes, int timeoutSeconds) {
		// The same timeoutSeconds is passed to the dispatcher and bounds the wait on its
		// acknowledgement, so a value of 30 caps both at 30 seconds.
		JobGraph jobGraph = ObjectSerde.fromBytes(jobGraphBytes);
		Time timeout = Time.seconds(timeoutSeconds);
		try {
			MasterRuntimeContext.getDispatcherGateway().submitJob(jobGraph, timeout).get(timeoutSeconds, TimeUnit.SECONDS);
		} catch (Exception e) {
			// Any failure, including the wait timing out or the future completing exceptionally,
			// is wrapped with the job's name.
			throw new AlgoException("Submit job failed: " + jobGraph.getName(), e);
		}
		// The id comes from the graph itself and is returned only after the dispatcher has
		// acknowledged the submission.
		return jobGraph.getJobID();
	}

	/**
	 * A job still going is RUNNING; an ended one is FINISHED or FAILED with its error.
	 */
	@Override
	public JobDetail getJobDetail(Object jobId) {
		// Accepts a JobID or any object whose toString gives its hex form.
		JobID id = jobId instanceof JobID ? (JobID) jobId : JobID.fromHexString(jobId.toString());
		DispatcherGateway gateway = MasterRuntimeContext.getDispatcherGateway();
		try {
			// The result is requested only after the status is globally terminal, so that request
			// does not wait on a job that is still running.
			if (!gateway.requestJobStatus(id, TIMEOUT).get().isGloballyTerminalState()) {
				return new JobDetail(JobStatus.RUNNING, null);
			}
			JobResult result = gateway.requestJobResult(id, TIMEOUT).get();
			if (result.isSuccess()) {
				return new JobDetail(JobStatus.FINISHED, null);
			}
			// A failed result may carry no serialized throwable, and then the detail's error is
			// null.
			return new JobDetail(JobStatus.FAILED, result.getSerializedThrowable().orElse(null));
		} catch (Exception e) {
			// The not-found cause can be wrapped, for example by the future's ExecutionException,
			// so the whole cause chain is searched. It is turned into JobNotFoundException so
			// callers can tell an unknown id apart from other failures.
			if (ExceptionUtils.findThrowable(e, FlinkJobNotFoundException.class).isPresent()) {
				throw new JobNotFoundException("Job not found: " + jobId, e);
			}
			throw new AlgoException("Failed to get job " + jobId, e);
		}
	}

	@Override
	public String getWebUrl() {
		// A new MasterConfig is built on each call rather than read from the runtime context.
		return new MasterConfig().getWebUrl();
	}

}
