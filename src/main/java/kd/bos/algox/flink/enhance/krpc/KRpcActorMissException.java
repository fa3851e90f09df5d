package kd.bos.algox.flink.enhance.krpc;

/**
 * No actor of the dispatcher answers to the message's endpoint.
 */
public class KRpcActorMissException extends KRpcException {
    private static final long serialVersionUID = 1L;

    /**
     * The pattern and arguments work as in KRpcException.
     */
    public KRpcActorMissException(String pattern, Object... args) {
        super(pattern, args);
    }
}
