/*
 * Unchecked failure of the krpc layer. The pattern constructors build the message with
 * MessageFormat, so pattern "Missing {0}" with argument "x" reads "Missing x", and a single quote
 * in a pattern must be doubled.
 */
package kd.bos.algox.flink.enhance.krpc;

import java.text.MessageFormat;

public class KRpcException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public KRpcException(String message) {
        super(message);
    }

    /**
     * The message is the MessageFormat pattern filled with the arguments.
     */
    public KRpcException(String pattern, Object... args) {
        super(MessageFormat.format(pattern, args));
    }

    public KRpcException(Throwable cause, String pattern, Object... args) {
        super(MessageFormat.format(pattern, args), cause);
    }
}
