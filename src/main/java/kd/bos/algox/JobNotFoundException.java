/*
 * A RuntimeException, so callers need not declare it; the two-argument constructor also keeps the
 * underlying cause.
 */
package kd.bos.algox;

public class JobNotFoundException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public JobNotFoundException(String message) {
		super(message);
	}

	public JobNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}

}
