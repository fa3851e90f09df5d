/*
 * Carries the outcome of a remote ask back to the future that ask returned; the success and fail
 * factories each set either a result or an exception, leaving the other null. It is only a vehicle
 * for complete(): reading its message or responding to it just logs, and fencing returns the same
 * instance.
 */
package kd.bos.algox.flink.enhance.krpc.impl;

import java.util.concurrent.CompletableFuture;

import kd.bos.algox.flink.enhance.krpc.MsgPlus;

public class ResponseMsgPlus implements MsgPlus {

    private final String endpoint;
    private final Object result;
    private final Throwable exception;
    private final CompletableFuture<Object> future;

    private ResponseMsgPlus(String endpoint, Object result, Throwable exception, CompletableFuture<Object> future) {
        this.endpoint = endpoint;
        this.result = result;
        this.exception = exception;
        this.future = future;
    }

    public static ResponseMsgPlus success(String endpoint, CompletableFuture<Object> future, Object result) {
        return new ResponseMsgPlus(endpoint, result, null, future);
    }

    public static ResponseMsgPlus fail(String endpoint, CompletableFuture<Object> future, Throwable exception) {
        return new ResponseMsgPlus(endpoint, null, exception, future);
    }


    @Override
    public Object getMsg() {
        // Logs an error and returns null rather than throwing, so a caller expecting a payload
        // gets null.
        DispatcherImpl.log.error("RemoteResponseMsgPlus unsupported get msg");
        return null;
    }

    public void complete(){
        // The exception decides the outcome, so a success whose result is null still completes the
        // future normally with null.
        if (exception != null){
            future.completeExceptionally(exception);
        }else{
            future.complete(result);
        }
    }

    @Override
    public String getEndpoint() {
        return endpoint;
    }


    @Override
    public void responseSuccess(Object result) {
        DispatcherImpl.log.debug("RemoteResponseMsgPlus unsupported response msg");
    }

    @Override
    public void responseException(Throwable throwable) {
        DispatcherImpl.log.debug("RemoteResponseMsgPlus unsupported response msg");
    }

    @Override
    public MsgPlus fencedMsg(Object msg) {
        return this;
    }
}
