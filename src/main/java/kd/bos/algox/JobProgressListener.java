package kd.bos.algox;

import java.util.Collections;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.algox.cluster.ClusterClient;
import kd.bos.algox.cluster.ClusterFactory;
import kd.bos.algox.flink.cluster.LocalClusterClient;
import kd.bos.algox.flink.cluster.masterworker.MasterWorkerClusterClient;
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
		String webUrl = cluster.isLocal() ? ((LocalClusterClient) cluster).getWebUrl()
				: ((MasterWorkerClusterClient) cluster).getMonitorUrl(region);
		AlgoXJobMonitorFactory.getAlgoXJobMonitor().save(String.valueOf(jobId), "FMASTERWEBURL", webUrl);
	}

	public static void finished(Object jobId, String title, String region) {
		saveJobDetails(String.valueOf(jobId));
	}

	public static void failed(Object jobId, String title, String region) {
		saveJobDetails(String.valueOf(jobId));
	}

	private static void saveJobDetails(String jobId) {
		AlgoXJobMonitor monitor = AlgoXJobMonitorFactory.getAlgoXJobMonitor();
		String path = "/jobs/" + jobId;
		try {
			String details = HttpClientUtils.get(monitor.query(jobId).get("FMASTERWEBURL") + path, 5000, 5000);
			monitor.save(jobId, "FJOBDETAILS", new ObjectMapper().writeValueAsString(Collections.singletonMap(path, details)));
		} catch (Exception e) {
			log.warn("Details of job " + jobId + " not recorded: " + e);
		}
	}

}
