package kd.bos.algox.jobclient;

import java.io.Serializable;

public class JobDetail implements Serializable {

	private static final long serialVersionUID = 1L;

	private final JobStatus status;

	private final Throwable exception;

	public JobDetail(JobStatus status, Throwable exception) {
		this.status = status;
		this.exception = exception;
	}

	public JobStatus getStatus() {
		return status;
	}

	public Throwable getException() {
		return exception;
	}

}
