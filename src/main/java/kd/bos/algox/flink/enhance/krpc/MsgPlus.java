package kd.bos.algox.flink.enhance.krpc;

/**
 * A received message plus the means to send its success or failure reply.
 */
public interface MsgPlus {
    Object getMsg();
    String getEndpoint();

    void responseSuccess(Object o);
    void responseException(Throwable e);

    /**
     * Returns a copy of this message that carries msg in place of its own, replying the same way.
     */
    MsgPlus fencedMsg(Object msg);
}
