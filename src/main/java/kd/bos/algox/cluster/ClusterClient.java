package kd.bos.algox.cluster;

import kd.bos.algox.core.JobContext;
import kd.bos.algox.jobclient.JobDetail;

/**
 * The cluster that runs AlgoX jobs.
 */
public interface ClusterClient {

	/**
	 * Submits the job and returns its id.
	 */
	Object submitJob(JobContext context, int timeoutSeconds);

	/**
	 * When true, JobProgressListener casts this client to LocalClusterClient.
	 */
	boolean isLocal();

	/**
	 * The job's detail, or null while it is not known yet.
	 */
	JobDetail getJobDetail(Object jobId, String region);

}
