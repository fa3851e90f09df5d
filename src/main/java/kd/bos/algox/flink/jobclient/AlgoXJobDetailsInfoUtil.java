/*
 * Fetches a Flink job's REST job-details JSON for a job id, first from the record the AlgoX job
 * monitor stores and, when that has none, by an HTTP GET to the job's master web URL plus
 * /jobs/<id>. getJobDetailsString drives both lookups and turns any error in them into a logged
 * null. checkJobExists treats that null as a missing job, and getJobDetailsInfo parses a non-null
 * result into Flink's JobDetailsInfo. Each lookup queries the monitor afresh, and nothing is
 * cached.
 */
package kd.bos.algox.flink.jobclient;

import org.apache.flink.shaded.jackson2.com.fasterxml.jackson.core.JsonProcessingException;
import org.apache.flink.shaded.jackson2.com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;
import java.util.Objects;

import kd.bos.algox.monitor.AlgoXJobMonitor;
import kd.bos.algox.monitor.AlgoXJobMonitorFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

import org.apache.flink.runtime.rest.messages.job.JobDetailsInfo;

public class AlgoXJobDetailsInfoUtil {
    /**
     * Read timeout in seconds from a system property, default 60, multiplied by 1000 when passed
     * to the HTTP client.
     */
    private static final int READ_TIMEOUT = Integer.parseInt(System.getProperty("monitor.proxy.readtimeout", "60"));
    private static final Log logger = LogFactory.getLog(AlgoXJobDetailsInfoUtil.class);

    private static String getJobDetailsString(String jobId) {
        // An empty id throws before the try, so the caller gets the exception rather than a null.
        if (StringUtils.isEmpty(jobId)) {
            throw new IllegalArgumentException("argument \"jobId\" is empty");
        }
        final String jobRequestPath = "/jobs/{jobID}".replace("{jobID}", jobId);
        String jobDetailsInfoJson = null;
        // The stored copy is tried first, and the HTTP call runs only when it yields null.
        try {
            jobDetailsInfoJson = dbGetJobDetailsInfoJson(jobId);
            if (Objects.isNull(jobDetailsInfoJson)) {
                jobDetailsInfoJson = httpGetJobDetailsInfoJson(jobId, jobRequestPath);
            }
        } catch (Exception e) {
            logger.error("http get jobDetailsInfoJson error. ERROR_INFO: ", e);
        }
        return jobDetailsInfoJson;
    }

    public static boolean checkJobExists(String jobId) {
        return getJobDetailsString(jobId) != null;
    }

    public static JobDetailsInfo getJobDetailsInfo(String jobId) {
        String jobDetailsInfoJson = getJobDetailsString(jobId);
        JobDetailsInfo jobDetailsInfo = null;
        ObjectMapper mapper = new ObjectMapper();
        try {
            // No details (an unknown job, or a failed lookup) give null.
            if (jobDetailsInfoJson != null) {
                jobDetailsInfo = mapper.readValue(jobDetailsInfoJson, JobDetailsInfo.class);
            }
        } catch (JsonProcessingException e) {
            logger.error("parse jobDetailsInfoJson to JobDetailsInfo is error. ERROR_INFO: ", e);
        }
        return jobDetailsInfo;
    }

    private static String httpGetJobDetailsInfoJson(String jobId, String jobRequestPath) throws Exception {
        String monitorUrl = getMasterUrlFromDB(jobId);
        String reqPath = monitorUrl + jobRequestPath;
        return HttpClientUtils.get(reqPath, 5000, READ_TIMEOUT * 1000);
    }

    private static String dbGetJobDetailsInfoJson(String jobId) {
        AlgoXJobMonitor monitor = AlgoXJobMonitorFactory.getAlgoXJobMonitor();
        Map<String, Object> dataMap = monitor.query(jobId);
        String jobDetailsInfoJson = null;
        // FJOBDETAILS holds a JSON object keyed by REST path, so this job's details sit under
        // "/jobs/" + jobId, and a missing key gives null.
        Object jobDetails = dataMap.get("FJOBDETAILS");
        String jobDetailsString = jobDetails == null ? null : String.valueOf(jobDetails);
        if (StringUtils.isNotEmpty(jobDetailsString)) {
            try {
                Map jobDetailMap = JSONUtils.cast(jobDetailsString, Map.class);
                jobDetailsInfoJson = (String) jobDetailMap.get("/jobs/" + jobId);
            } catch (Exception e) {
                // A malformed value or a non-string entry is logged and gives null, which sends
                // the caller on to the HTTP fallback.
                logger.error("parse jobDetails to JobDetails Map Object is error. ERROR_INFO: ", e);
            }
        }
        return jobDetailsInfoJson;
    }

    private static String getMasterUrlFromDB(String jobId) {
        AlgoXJobMonitor monitor = AlgoXJobMonitorFactory.getAlgoXJobMonitor();
        Map<String, Object> dataMap = monitor.query(jobId);
        // The monitor record's FMASTERWEBURL is the base that the REST path is appended to.
        Object masterUrl = dataMap.get("FMASTERWEBURL");
        return String.valueOf(masterUrl);
    }

}
