/*
 * A RuntimeException, so callers need not declare it; the two-argument constructor also keeps the
 * underlying cause.
 */
package kd.bos.algox;

public class CommitTimeoutException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public CommitTimeoutException(String message) {
		super(message);
	}

	public CommitTimeoutException(String message, Throwable cause) {
		super(message, cause);
	}

}
