/*
 * Checks the fencing token of each RPC message before the endpoint runs it, so a message sent
 * under an old token is refused once the endpoint holds a new one. ActorImpl calls
 * handleRpcMessage only while the actor is started or terminating, so the check happens only then.
 * An accepted payload goes on to ActorImpl's handling of RunAsync, CallAsync and invocations.
 */
package kd.bos.algox.flink.enhance.krpc;

import java.io.Serializable;
import java.util.Objects;

import kd.bos.algox.flink.enhance.krpc.impl.ActorImpl;
import kd.bos.algox.flink.enhance.krpc.impl.DispatcherImpl;

import org.apache.flink.runtime.rpc.FencedRpcEndpoint;
import org.apache.flink.runtime.rpc.RpcGateway;
import org.apache.flink.runtime.rpc.exceptions.FencingTokenException;
import org.apache.flink.runtime.rpc.messages.FencedMessage;
import org.apache.flink.runtime.rpc.messages.UnfencedMessage;

/**
 * Actor of a FencedRpcEndpoint: a fenced message runs only when its token equals the endpoint's
 * current fencing token, an unfenced one always runs, anything else is refused.
 */
public class KFencedAkkaRpcActor<F extends Serializable, T extends FencedRpcEndpoint<F> & RpcGateway> extends ActorImpl<T> {

    public KFencedAkkaRpcActor(String endpointName, DispatcherImpl dispatcher, T endpoint) {
        super(endpointName, dispatcher, endpoint);
    }

    @Override
    protected void handleRpcMessage(MsgPlus msgPlus) throws Exception {
        Object msg = msgPlus.getMsg();
        if (msg instanceof FencedMessage) {
            FencedMessage<?, ?> fencedMessage = (FencedMessage<?, ?>) msg;
            // Read for each message, so a token the endpoint changes applies from the next message
            // on.
            F expected = rpcEndpoint.getFencingToken();
            // A null current token refuses every fenced message, even one whose own token is also
            // null.
            if (expected == null) {
                msgPlus.responseException(new FencingTokenException("Fencing token not set: Ignoring message "
                        + msg + " sent to " + rpcEndpoint.getAddress() + " because the fencing token is null."));
            } else if (Objects.equals(expected, fencedMessage.getFencingToken())) {
                super.handleRpcMessage(msgPlus.fencedMsg(fencedMessage.getPayload()));
            } else {
                msgPlus.responseException(new FencingTokenException("Fencing token mismatch: Ignoring message " + msg
                        + " because the fencing token " + fencedMessage.getFencingToken()
                        + " did not match the expected fencing token " + expected + '.'));
            }
        } else if (msg instanceof UnfencedMessage) {
            // Unfenced payloads skip the token check entirely, as sent by runAsyncWithoutFencing
            // or callAsyncWithoutFencing.
            super.handleRpcMessage(msgPlus.fencedMsg(((UnfencedMessage<?>) msg).getPayload()));
        } else {
            msgPlus.responseException(new KRpcException("Unknown message type: Ignoring message {0}, because it is neither fenced nor unfenced.", msg));
        }
    }
}
