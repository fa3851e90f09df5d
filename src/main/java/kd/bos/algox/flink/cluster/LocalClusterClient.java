/*
 * Lets jobs run in this JVM: one shared instance starts a Flink MiniCluster lazily under a lock,
 * and submitJob and getJobDetail both go through getMiniCluster, so the first of either starts it.
 * Submitting turns the job's sinks into a JobGraph with ClusterClientMan, using the cluster's
 * configuration, and waits up to the timeout for the submission to be accepted. getJobDetail maps
 * Flink's job state to RUNNING, FINISHED or FAILED, and a job the cluster does not know to
 * JobNotFoundException.
 */
package kd.bos.algox.flink.cluster;

import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.AlgoException;
import kd.bos.algox.JobNotFoundException;
import kd.bos.algox.cluster.ClusterClient;
import kd.bos.algox.flink.enhance.krpc.RpcServiceFactory;
import kd.bos.algox.flink.enhance.krpc.impl.DispatcherConfig;
import kd.bos.algox.core.JobContext;
import kd.bos.algox.jobclient.JobDetail;
import kd.bos.algox.jobclient.JobStatus;
import kd.bos.util.ConfigurationUtil;

import org.apache.flink.api.common.JobID;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.configuration.JobManagerOptions;
import org.apache.flink.configuration.RestOptions;
import org.apache.flink.runtime.jobmaster.JobResult;
import org.apache.flink.runtime.messages.FlinkJobNotFoundException;
import org.apache.flink.runtime.minicluster.MiniCluster;
import org.apache.flink.runtime.minicluster.MiniClusterConfiguration;
import org.apache.flink.runtime.rpc.RpcService;
import org.apache.flink.util.ExceptionUtils;

/**
 * Runs jobs on one Flink MiniCluster in this JVM, started on first use; its task slots are the
 * setting algox.local.slots, and its RPC services krpc's when RpcServiceFactory.usingKRpc().
 */
public class LocalClusterClient implements ClusterClient {

	private static final LocalClusterClient instance = new LocalClusterClient();

	private MiniCluster miniCluster;

	/**
	 * Set together with miniCluster, so it is null until the cluster has started; submitJob reads
	 * it only after calling getMiniCluster.
	 */
	private Configuration configuration;

	public static LocalClusterClient getInstance() {
		return instance;
	}

	synchronized MiniCluster getMiniCluster() {
		if (miniCluster == null) {
			configuration = new Configuration();
			// Port 0 lets the REST endpoint take any free port; getWebUrl reports the one chosen.
			configuration.setString(RestOptions.BIND_PORT, "0");
			configuration.setString(RestOptions.BIND_ADDRESS, "127.0.0.1");
			configuration.setString(RestOptions.ADDRESS, "127.0.0.1");
			int slots = ConfigurationUtil.getInteger("algox.local.slots", 2);
			configuration.setString(JobManagerOptions.BIND_HOST, "127.0.0.1");
			MiniClusterConfiguration clusterConfiguration = new MiniClusterConfiguration.Builder().setConfiguration(configuration)
					.setNumTaskManagers(1).setNumSlotsPerTaskManager(slots).build();
			// Krpc or Flink's own RPC is chosen once, at the first start.
			MiniCluster cluster = RpcServiceFactory.usingKRpc() ? new KRpcMiniCluster(clusterConfiguration) : new MiniCluster(clusterConfiguration);
			try {
				cluster.start();
			} catch (Exception e) {
				throw new AlgoException("Local Flink cluster failed to start", e);
			}
			// The field is set only after start succeeds, so a failed start leaves miniCluster
			// null and the next call tries again.
			miniCluster = cluster;
		}
		return miniCluster;
	}

	/**
	 * A MiniCluster whose RPC services are krpc's.
	 */
	private static class KRpcMiniCluster extends MiniCluster {

		KRpcMiniCluster(MiniClusterConfiguration configuration) {
			super(configuration);
		}

		@Override
		protected RpcService createLocalRpcService(Configuration config) {
			return kd.bos.algox.flink.enhance.krpc.RpcServiceFactory.createKRpcService(new DispatcherConfig(), null, "0", "127.0.0.1", Optional.empty());
		}

		@Override
		protected RpcService createRemoteRpcService(Configuration config, String bindAddress, int bindPort) {
			return kd.bos.algox.flink.enhance.krpc.RpcServiceFactory.createKRpcService(new DispatcherConfig(), bindAddress, String.valueOf(bindPort), bindAddress, Optional.of(bindPort));
		}

		@Override
		protected RpcService createRemoteRpcService(Configuration config, String externalAddress, String externalPortRange, String bindAddress) {
			return kd.bos.algox.flink.enhance.krpc.RpcServiceFactory.createKRpcService(new DispatcherConfig(), externalAddress, externalPortRange, bindAddress, Optional.empty());
		}

	}

	/**
	 * The REST address of the local cluster, the base of its web URL.
	 */
	public String getWebUrl() {
		try {
			// Blocks until the cluster's REST address is known, starting the cluster if needed.
			return getMiniCluster().getRestAddress().get().toString();
		} catch (InterruptedException | ExecutionException e) {
			throw new AlgoException("No web URL of the local Flink cluster", e);
		}
	}

	@Override
	public Object submitJob(JobContext context, int timeoutSeconds) {
		MiniCluster cluster = getMiniCluster();
		try {
			// The timeout bounds only the wait for the submission to be accepted, not the job's
			// run; the returned JobID is what getJobDetail takes.
			return cluster.submitJob(ClusterClientMan.createJobGraph(context, configuration)).get(timeoutSeconds, TimeUnit.SECONDS).getJobID();
		} catch (Exception e) {
			throw new AlgoException("Submit job failed: " + context.getJobName(), e);
		}
	}

	@Override
	public boolean isLocal() {
		return true;
	}

	@Override
	public JobDetail getJobDetail(Object jobId, String region) {
		MiniCluster cluster = getMiniCluster();
		// Ids may arrive as a JobID or as its hex string.
		JobID id = jobId instanceof JobID ? (JobID) jobId : JobID.fromHexString(jobId.toString());
		try {
			org.apache.flink.api.common.JobStatus status = cluster.getJobStatus(id).get();
			// Any state that is not globally terminal, including one that may still restart,
			// counts as RUNNING.
			if (!status.isGloballyTerminalState()) {
				return new JobDetail(JobStatus.RUNNING, null);
			}
			JobResult result = cluster.requestJobResult(id).get();
			if (result.isSuccess()) {
				return new JobDetail(JobStatus.FINISHED, null);
			}
			// The failure cause is deserialized with this class's class loader; a failed result
			// without one gives a null error.
			Throwable error = result.getSerializedThrowable().map(t -> t.deserializeError(getClass().getClassLoader())).orElse(null);
			return new JobDetail(JobStatus.FAILED, error);
		} catch (InterruptedException | ExecutionException e) {
			// The cause chain is searched, because the futures wrap Flink's not-found error in an
			// ExecutionException.
			if (ExceptionUtils.findThrowable(e, FlinkJobNotFoundException.class).isPresent()) {
				throw new JobNotFoundException("Job not found: " + jobId, e);
			}
			throw new AlgoException("Failed to get job " + jobId, e);
		}
	}

}
