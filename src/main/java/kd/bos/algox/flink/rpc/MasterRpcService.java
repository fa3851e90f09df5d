package kd.bos.algox.flink.rpc;

import kd.bos.algox.jobclient.JobDetail;

import org.apache.flink.configuration.Configuration;

/**
 * The AlgoX master's service, registered by MasterStarter for its region and looked up by
 * MasterWorkerClusterClient.
 */
public interface MasterRpcService {

	/**
	 * Whether the master's cluster is up (its dispatcher can be reached).
	 */
	boolean isAvailable();

	/**
	 * The configuration the master's cluster runs with; clients build job graphs against it.
	 */
	Configuration getMasterConfiguration();

	/**
	 * Submits a Java-serialized JobGraph (ObjectSerde.toBytes), waiting at most timeoutSeconds for
	 * the submission; returns the job id that getJobDetail takes.
	 */
	Object submitJob(byte[] jobGraphBytes, int timeoutSeconds);

	/**
	 * In MasterRpcServiceImpl, this takes the id submitJob returned or its hex string. It throws
	 * JobNotFoundException when the dispatcher does not know the job.
	 */
	JobDetail getJobDetail(Object jobId);

	/**
	 * The URL of the master's web UI.
	 */
	String getWebUrl();

}
