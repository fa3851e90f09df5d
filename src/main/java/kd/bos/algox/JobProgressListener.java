package kd.bos.algox;

/**
 * Hears a job's start and end from the job client.
 */
public class JobProgressListener {

	private JobProgressListener() {
	}

	public static void start(Object jobId, String title, String region) {
	}

	public static void finished(Object jobId, String title, String region) {
	}

	public static void failed(Object jobId, String title, String region) {
	}

}
