/*
 * Runs AlgoX jobs on a Flink cluster and follows them until they end. Both commit paths copy the
 * thread's read/write mode into the JobContext and submit through the ClusterClient with the
 * commit timeout in whole seconds. They then poll getJobDetail every algox.job.await.interval
 * milliseconds until the job finishes, fails or the running timeout passes, reporting each stage
 * to JobProgressListener. commit blocks and throws on failure, while asyncCommit returns the job
 * id and reports the outcome to an AlgoXCallBack from a Runnable run through ReflectCallUtil.
 * Progress and existence queries go through AlgoXJobDetailsInfoUtil, not the cluster client.
 */
package kd.bos.algox.flink.jobclient;

import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.AlgoException;
import kd.bos.algox.AlgoXCallBack;
import kd.bos.algox.CommitTimeoutException;
import kd.bos.algox.JobNotFoundException;
import kd.bos.algox.JobProgressListener;
import kd.bos.algox.RunningTimeoutException;
import kd.bos.algox.cluster.ClusterClient;
import kd.bos.algox.cluster.ClusterFactory;
import kd.bos.algox.core.JobContext;
import kd.bos.algox.jobclient.JobClient;
import kd.bos.algox.jobclient.JobDetail;
import kd.bos.algox.jobclient.JobStatus;
import kd.bos.algox.util.ReflectCallUtil;
import kd.bos.db.splittingread.ThreadReadWriteContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ConfigurationUtil;

import org.apache.flink.runtime.execution.ExecutionState;
import org.apache.flink.runtime.rest.messages.job.JobDetailsInfo;
import org.apache.flink.util.SerializedThrowable;

public class FlinkJobClient implements JobClient {

  /**
   * Poll delay in milliseconds shared by the sync and async waits, default 100.
   */
  private static int waitInterval = ConfigurationUtil.getInteger("algox.job.await.interval",100);
  private static Log log = LogFactory.getLog(FlinkJobClient.class);

  private void setReadWriteMode(JobContext context){
    ThreadReadWriteContext readWriteContext = ThreadReadWriteContext.get();
    // Without a thread read/write context, the JobContext's own mode is left as it is.
    if (readWriteContext != null){
      context.setReadWriteMode(readWriteContext.getMode().name());
    }
  }

  @Override
  public void commit(JobContext context, int commitTimeout, int runningTimeout, TimeUnit timeUnit)
      throws CommitTimeoutException, RunningTimeoutException {
    try {
      setReadWriteMode(context);

      ClusterClient cluster = ClusterFactory.getFactory().getClusterClient();
      // toSeconds truncates, so a commit timeout under one second, e.g. 500 ms, is passed as 0.
      Object jobId = cluster.submitJob(context, (int) timeUnit.toSeconds(commitTimeout));
      long ms = timeUnit.toMillis(runningTimeout);
      String title = context.getTitle();
      syncWaitJob(jobId, title == null ? context.getJobName() : title, context.getRegion(), ms);
    } finally {
      // The context is cleared whether submission or waiting succeeds, fails or times out.
      context.clear();
    }
  }

  @Override
  public String asyncCommit(JobContext context, int commitTimeout, int runningTimeout, TimeUnit timeUnit
      , AlgoXCallBack callback){
    try {
      setReadWriteMode(context);

      ClusterClient cluster = ClusterFactory.getFactory().getClusterClient();
      Object jobId = cluster.submitJob(context, (int) timeUnit.toSeconds(commitTimeout));
      long ms = timeUnit.toMillis(runningTimeout);
      String title = context.getTitle();
      asyncWaitJob(jobId, title == null ? context.getJobName() : title, context.getRegion(), ms,callback);

      // The job's outcome is reported only through the callback, not through this return value.
      return String.valueOf(jobId);
    } finally {
      context.clear();
    }

  }

  public static void syncWaitJob(Object jobId, String title, String region, long timeoutMillis) {
    JobProgressListener.start(jobId, title, region);

    ClusterClient cluster = ClusterFactory.getFactory().getClusterClient();
    // The deadline counts from this call, so time spent in lookups and sleeps is included.
    long endTime = timeoutMillis + System.currentTimeMillis();
    for (;;) {
      RuntimeException failure = null;
      try {
        JobDetail jobDetail = cluster.getJobDetail(jobId, region);
        // A null detail is treated as not ready yet, and polling goes on.
        if (jobDetail != null) {

          JobStatus status = jobDetail.getStatus();
          if(status == JobStatus.FINISHED){
            JobProgressListener.finished(jobId, title, region);
            return;
          } else if (status == JobStatus.FAILED) {
            JobProgressListener.failed(jobId, title, region);
            // Kept in a local instead of thrown here so that the catch below, meant for lookup
            // errors, does not report the failure to the listener a second time.
            failure = wrapException(jobDetail.getException(), jobId);
            log.error("AlgoXError:",failure);
          }
        }
      }catch(RuntimeException e){
        // Any error of the lookup marks the listener failed, even a job-not-found error that is
        // then swallowed so polling continues.
        JobProgressListener.failed(jobId, title, region);
        if (!isJobNotFoundException(e)) {
          throw e;
        }
      }
      // The failed job's own error, thrown once the lookup's errors are handled.
      if (failure != null) {
        throw failure;
      }
      try {
        // An interrupt is ignored, and the loop keeps polling.
        Thread.sleep(waitInterval);
      } catch (InterruptedException e) {
      }
      // Checked after the sleep, so at least one lookup runs even with a zero timeout.
      if (System.currentTimeMillis() >= endTime) {
        JobProgressListener.failed(jobId, title, region);
        throw new RunningTimeoutException("Timeout when execute Job " + jobId);
      }
    }
  }

  /**
   * Walks the cause chain for the most meaningful error: platform exceptions are returned as-is,
   * serialized and reflective wrappers are unpacked (a serialized one that cannot be rebuilt is
   * passed over to its cause), and timeout-named classes become
   * RunningTimeoutException.
   */
  private static RuntimeException wrapException(Throwable origin, Object jobId){
    Throwable t = origin;
    while(t != null){
      if (t instanceof AlgoException || t instanceof KDException) {
        return (RuntimeException)t;
      }else if (t instanceof SerializedThrowable){
        SerializedThrowable st = (SerializedThrowable) t;
        t = st.deserializeError(null);
        // A throwable that cannot be rebuilt here stands for itself: go on with its cause.
        if (t == st) {
          t = st.getCause();
        }
      }else if (t instanceof InvocationTargetException){
        t = ((InvocationTargetException) t).getTargetException();
      }else if (t.getClass().getSimpleName().contains("Timeout")){
        return new RunningTimeoutException("Error when execute Job " + jobId, t);
      }else if (t == t.getCause()){
        return new AlgoException("Error when execute Job " + jobId, t);
      } else {
        t = t.getCause();
      }
    }
    // Reached when the chain runs out without a match, e.g. a plain exception with no cause, and
    // then origin itself is wrapped.
    return new AlgoException("Error when execute Job " + jobId, origin);
  }

  private static boolean isJobNotFoundException(Throwable e){
    // Walks the whole cause chain, so a JobNotFoundException wrapped at any depth counts.
    do{
      if (e instanceof JobNotFoundException){
        return true;
      }
      e = e.getCause();
    } while(e != null);
    return false;
  }

  public static void asyncWaitJob(Object jobId, String title, String region, long timeoutMillis
      , AlgoXCallBack callback){
    // The deadline is fixed before the Runnable is handed over, so any delay before it starts
    // counts toward the timeout.
    long endTime = timeoutMillis + System.currentTimeMillis();

    ReflectCallUtil.executeOnceIncludeRequestContext("AlgoX" + jobId, new Runnable() {
      @Override
      public void run() {
        JobProgressListener.start(jobId, title, region);
        ClusterClient cluster = ClusterFactory.getFactory().getClusterClient();
        // The do-while runs at least one lookup even if the deadline has already passed when the
        // Runnable starts.
        do{
          try {

            JobDetail jobDetail = cluster.getJobDetail(jobId, region);
            if (jobDetail != null) {
              JobStatus status = jobDetail.getStatus();
              if(status == JobStatus.FINISHED){
                JobProgressListener.finished(jobId, title, region);
                if (callback != null) {
                  callback.onFinished();
                }
                return;
              } else if (status == JobStatus.FAILED) {
                // The failure is thrown inside the try so the catch below reports it through the
                // callback, and a cause that is not an AlgoException is wrapped in one.
                if (jobDetail.getException() instanceof AlgoException){
                  throw (AlgoException)jobDetail.getException();
                }else {
                  throw new AlgoException("Error when execute Job " + jobId, jobDetail.getException());
                }
              }
            }
          }catch(Exception e){
            // Unlike syncWaitJob, any lookup error, job-not-found included, ends the wait at once
            // and goes to the callback instead of being thrown.
            JobProgressListener.failed(jobId, title, region);
            if (callback != null) {
              callback.onFailed(e);
            }
            return;
          }
          try {
            Thread.sleep(waitInterval);
          } catch (InterruptedException e) {
          }
        }while(System.currentTimeMillis() < endTime);
        // A timeout is reported only through the listener and the callback, and nothing is thrown
        // from the Runnable.
        JobProgressListener.failed(jobId, title, region);
        if (callback != null) {
          callback.onFailed(new RunningTimeoutException("Timeout when execute Job " + jobId));
        }
      }
    });
  }

  @Override
  public int getJobProgress(String jobId) {
    JobDetailsInfo jobDetailsInfo = AlgoXJobDetailsInfoUtil.getJobDetailsInfo(jobId);
    // No details or no vertices give 0, which also keeps the division below from dividing by zero.
    if (jobDetailsInfo == null || jobDetailsInfo.getJobVertexInfos().isEmpty()) {
      return 0;
    }
    BigDecimal finishedJobCount = new BigDecimal(jobDetailsInfo.getJobVertexInfos().stream().filter(jobVertexDetailsInfo -> jobVertexDetailsInfo.getExecutionState() == ExecutionState.FINISHED).count());
    BigDecimal totalJobCount = new BigDecimal(jobDetailsInfo.getJobVertexInfos().size());
    // Finished vertices over all vertices, rounded half-up to two places, then scaled by 100: 1 of
    // 3 gives 0.33 and 33, and 2 of 3 gives 0.67 and 67.
    return finishedJobCount.divide(totalJobCount, 2, BigDecimal.ROUND_HALF_UP).multiply(new BigDecimal(100)).intValue();
  }

  @Override
  public boolean checkJobExists(String jobId) {
    return AlgoXJobDetailsInfoUtil.checkJobExists(jobId);
  }
}
