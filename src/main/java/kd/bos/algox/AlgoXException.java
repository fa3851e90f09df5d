/*
 * A RuntimeException, so callers need not declare it; the two-argument constructor also keeps the
 * underlying cause.
 */
package kd.bos.algox;

public class AlgoXException extends RuntimeException {

	private static final long serialVersionUID = -1803425129433536453L;

	public AlgoXException(String message) {
		super(message);
	}

	public AlgoXException(String message, Throwable cause) {
		super(message, cause);
	}

}
