/*
 * Server-side view of a received RemoteMsg, tied to its request id and the ServerSender that
 * answers it. Success and failure responses are both sent through that sender keyed by the same
 * id.
 */
package kd.bos.algox.flink.enhance.krpc.impl;

import kd.bos.algox.flink.enhance.krpc.Msg;
import kd.bos.algox.flink.enhance.krpc.MsgPlus;
import kd.bos.algox.flink.enhance.krpc.impl.transport.ServerSender;

public class RemoteMsgPlus implements MsgPlus {

    private final String id;
    private final Msg msg;
    private final ServerSender sender;

    public RemoteMsgPlus(String id, Msg msg, ServerSender sender) {
        this.id = id;
        this.msg = msg;
        this.sender = sender;
    }

    @Override
    public Object getMsg() {
        return msg.getTarget();
    }

    @Override
    public String getEndpoint() {
        return msg.getEndpoint();
    }


    @Override
    public void responseSuccess(Object result) {
        sender.send(id, result);
    }

    @Override
    public void responseException(Throwable throwable) {
        sender.sendFail(id, throwable);
    }

    @Override
    public MsgPlus fencedMsg(Object msg) {
        // Keeps the id, endpoint and sender and swaps only the payload, so a reply to the fenced
        // message still reaches the original caller.
        return new RemoteMsgPlus(id, new RemoteMsg(this.msg.getEndpoint(), msg), sender);
    }
}
