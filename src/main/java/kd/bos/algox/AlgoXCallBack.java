package kd.bos.algox;

/**
 * Hears how an asynchronously committed job ends.
 */
public interface AlgoXCallBack {

	/**
	 * The callback passed to JobSession.asyncCommit hears the job's end here.
	 */
	void onFinished();

	void onFailed(Exception e);

}
