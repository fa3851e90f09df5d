package kd.bos.algox;

import java.io.IOException;
import java.util.Collections;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.algox.cluster.ClusterClient;
import kd.bos.algox.cluster.ClusterFactory;
import kd.bos.algox.flink.cluster.LocalClusterClient;
import kd.bos.algox.flink.cluster.masterworker.MasterWorkerClusterClient;
import kd.bos.algox.jobclient.JobDetail;
import kd.bos.algox.jobclient.JobStatus;
import kd.bos.algox.monitor.AlgoXJobMonitor;
import kd.bos.algox.monitor.AlgoXJobMonitorFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.HttpClientUtils;

/**
 * Records a job in the job monitor: the web URL of the cluster that runs it at its start
 * (FMASTERWEBURL), and at its end the cluster's answer for "/jobs/<id>" (FJOBDETAILS).
 */
public class JobProgressListener {

	private static final Log log = LogFactory.getLog(JobProgressListener.class);

	private JobProgressListener() {
	}

	public static void start(Object jobId, String title, String region) {
		ClusterClient cluster = ClusterFactory.getFactory().getClusterClient();
		// ClusterFactory gives only these two clients, so the cast follows isLocal.
		String webUrl = cluster.isLocal() ? ((LocalClusterClient) cluster).getWebUrl()
				: ((MasterWorkerClusterClient) cluster).getMonitorUrl(region);
		AlgoXJobMonitorFactory.getAlgoXJobMonitor().save(String.valueOf(jobId), "FMASTERWEBURL", webUrl);
	}

	public static void finished(Object jobId, String title, String region) {
		// finished and failed record the same details.
		saveJobDetails(jobId, region);
	}

	public static void failed(Object jobId, String title, String region) {
		saveJobDetails(jobId, region);
	}

	private static void saveJobDetails(Object id, String region) {
		AlgoXJobMonitor monitor = AlgoXJobMonitorFactory.getAlgoXJobMonitor();
		String jobId = String.valueOf(id);
		String path = "/jobs/" + jobId;
		try {
			// Needs the FMASTERWEBURL that start saved for this job.
			String url = monitor.query(jobId).get("FMASTERWEBURL") + path;
			String details = HttpClientUtils.get(url, 5000, 5000);
			// The REST server answers from a copy that it keeps for web.refresh-interval: while that
			// copy shows a job that the cluster knows has ended still running, ask again.
			if (!ended(details) && ended(id, region)) {
				// Polls every 100 ms for at most 60 s. After that, the last answer is saved even
				// if it still shows the job running.
				for (long end = System.currentTimeMillis() + 60000; !ended(details) && System.currentTimeMillis() < end;) {
					Thread.sleep(100);
					details = HttpClientUtils.get(url, 5000, 5000);
				}
			}
			// Saved as {"/jobs/<id>": "<answer text>"}: the answer is stored as a JSON string, not
			// as nested JSON.
			monitor.save(jobId, "FJOBDETAILS", new ObjectMapper().writeValueAsString(Collections.singletonMap(path, details)));
		} catch (Exception e) {
			// Every failure ends here as a warning, so recording never fails the job's own end.
			log.warn("Details of job " + jobId + " not recorded: " + e);
		}
	}

	private static boolean ended(String details) throws IOException {
		// A missing or unknown state throws and ends in the warning in saveJobDetails.
		return org.apache.flink.api.common.JobStatus.valueOf(new ObjectMapper().readTree(details).path("state").asText()).isTerminalState();
	}

	private static boolean ended(Object jobId, String region) {
		JobDetail detail = ClusterFactory.getFactory().getClusterClient().getJobDetail(jobId, region);
		// A job not known yet counts as not ended, so there is no polling then. Any status but
		// RUNNING counts as ended.
		return detail != null && detail.getStatus() != JobStatus.RUNNING;
	}

}
