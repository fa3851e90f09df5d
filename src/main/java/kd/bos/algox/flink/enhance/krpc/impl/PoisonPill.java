/*
 * Payload-free message addressed to an endpoint, posted when a ref closes to stop its virtual
 * actor. Nothing waits for a reply, so both response methods throw KRpcException, and fenced
 * unwrapping just yields another pill for the same endpoint.
 */
package kd.bos.algox.flink.enhance.krpc.impl;

import kd.bos.algox.flink.enhance.krpc.KRpcException;
import kd.bos.algox.flink.enhance.krpc.MsgPlus;

public class PoisonPill implements MsgPlus {

    private final String endpoint;

    public PoisonPill(String endpoint) {
        this.endpoint = endpoint;
    }

    @Override
    public Object getMsg() {
        return null;
    }

    @Override
    public String getEndpoint() {
        return endpoint;
    }

    @Override
    public void responseSuccess(Object result) {
        throw new KRpcException("PoisonPill can't response.");
    }

    @Override
    public void responseException(Throwable throwable) {
        throw new KRpcException("PoisonPill can't response.");
    }

    @Override
    public MsgPlus fencedMsg(Object msg) {
        return new PoisonPill(endpoint);
    }
}
