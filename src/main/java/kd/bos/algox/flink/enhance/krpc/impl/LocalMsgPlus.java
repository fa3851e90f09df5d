/*
 * Carries a message between actors in one process, together with the sender's reply address and
 * the future the sender waits on. Replies are not completed here: they are posted back through the
 * dispatcher as ResponseMsgPlus addressed to the client endpoint.
 */
package kd.bos.algox.flink.enhance.krpc.impl;

import java.util.concurrent.CompletableFuture;

import kd.bos.algox.flink.enhance.krpc.Dispatcher;
import kd.bos.algox.flink.enhance.krpc.MsgPlus;

public class LocalMsgPlus implements MsgPlus {
    private final Object msg;
    private final Dispatcher dispatcher;
    private final String clientEndpoint;
    private final String serverEndpoint;
    /**
     * Shared with fenced copies, so whichever copy is answered completes the original caller's
     * future.
     */
    private final CompletableFuture<Object> future;

    public LocalMsgPlus(Object msg, Dispatcher dispatcher, String clientEndpoint, String serverEndpoint) {
        this(msg, dispatcher, clientEndpoint, serverEndpoint, new CompletableFuture<>());
    }

    public LocalMsgPlus(Object msg, Dispatcher dispatcher, String clientEndpoint, String serverEndpoint, CompletableFuture<Object> future) {
        this.msg = msg;
        this.dispatcher = dispatcher;
        this.clientEndpoint = clientEndpoint;
        this.serverEndpoint = serverEndpoint;
        this.future = future;
    }

    @Override
    public Object getMsg() {
        return msg;
    }

    @Override
    public String getEndpoint() {
        return serverEndpoint;
    }

    public CompletableFuture<Object> getFuture() {
        return future;
    }

    @Override
    public void responseSuccess(Object result) {
        dispatcher.postMessage(ResponseMsgPlus.success(clientEndpoint, future, result));
    }

    @Override
    public void responseException(Throwable throwable) {
        dispatcher.postMessage(ResponseMsgPlus.fail(clientEndpoint, future, throwable));
    }

    /**
     * Keeps both endpoints and the future, so a reply to the unwrapped message reaches the
     * original asker.
     */
    @Override
    public MsgPlus fencedMsg(Object msg) {
        return new LocalMsgPlus(msg, dispatcher, clientEndpoint, serverEndpoint, future);
    }
}
