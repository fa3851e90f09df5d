/*
 * Stand-in for the platform's base exception, unchecked.
 */
package kd.bos.exception;

public class KDException extends RuntimeException {

	private static final long serialVersionUID = 3925126347810549382L;

	public KDException(String message, Throwable cause) {
		super(message, cause);
	}

}
