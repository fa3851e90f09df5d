/*
 * The unchecked exception the algo engine throws for failed conversions, unknown fields, syntax
 * errors and a missing request context.
 */
package kd.bos.algo;

public class AlgoException extends RuntimeException {

	private static final long serialVersionUID = 6046417785330745113L;

	public AlgoException(String message) {
		super(message);
	}

	public AlgoException(String message, Throwable cause) {
		super(message, cause);
	}

}
