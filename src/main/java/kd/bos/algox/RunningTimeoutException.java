/*
 * A RuntimeException, so callers need not declare it; the two-argument constructor also keeps the
 * underlying cause.
 */
package kd.bos.algox;

public class RunningTimeoutException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public RunningTimeoutException(String message) {
		super(message);
	}

	public RunningTimeoutException(String message, Throwable cause) {
		super(message, cause);
	}

}
