/*
 * Runs one Flink RpcEndpoint as an actor. In handleMsgPlus, heartbeats, handshakes and Control
 * messages are answered in any state, while every other message reaches handleRpcMessage only
 * while the actor is STARTED or TERMINATING. Control drives the state and calls the endpoint's
 * start and stop hooks inside the main-thread section. Termination closes the bound resources and
 * completes the termination future, and reply serializes results for remote senders.
 */
package kd.bos.algox.flink.enhance.krpc.impl;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.CompletableFuture;

import kd.bos.algox.flink.enhance.krpc.Actor;
import kd.bos.algox.flink.enhance.krpc.KRpcException;
import kd.bos.algox.flink.enhance.krpc.MailBox;
import kd.bos.algox.flink.enhance.krpc.MsgPlus;

import org.apache.flink.runtime.rpc.MainThreadValidatorUtil;
import org.apache.flink.runtime.rpc.RpcEndpoint;
import org.apache.flink.runtime.rpc.RpcGateway;
import org.apache.flink.runtime.rpc.exceptions.HandshakeException;
import org.apache.flink.runtime.rpc.messages.CallAsync;
import org.apache.flink.runtime.rpc.messages.HandshakeSuccessMessage;
import org.apache.flink.runtime.rpc.messages.RemoteHandshakeMessage;
import org.apache.flink.runtime.rpc.messages.RpcInvocation;
import org.apache.flink.runtime.rpc.messages.RunAsync;
import org.apache.flink.util.ExceptionUtils;
import org.apache.flink.util.SerializedValue;

/**
 * Runs one RpcEndpoint: its mailbox handles one message at a time, and while a message runs the
 * handling thread is the endpoint's main thread for Flink's main-thread checks.
 * A message that came over the network arrives Java-serialized in a SerializedValue, and its
 * reply goes back the same way.
 */
public class ActorImpl<T extends RpcEndpoint & RpcGateway> implements Actor {

    /**
     * Lifecycle messages from the endpoint's own RpcServer; never fenced.
     */
    public enum Control {
        START, STOP, TERMINATE
    }

    /**
     * STOPPED to STARTED on START, back to STOPPED on STOP, STARTED to TERMINATING on TERMINATE,
     * and TERMINATED after a failed start, a finished stop or a TERMINATE while STOPPED.
     */
    private enum State {
        STOPPED, STARTED, TERMINATING, TERMINATED
    }

    protected final T rpcEndpoint;
    private final String endpointName;
    private final MailBox mailBox;
    private final MainThreadValidatorUtil mainThreadValidator;
    private final ReleasableResourceHolder resourceHolder = new ReleasableResourceHolder();
    private final CompletableFuture<Void> terminationFuture = new CompletableFuture<>();
    /**
     * volatile since terminate may run on the thread that completes the endpoint's stop future,
     * not the handling thread.
     */
    private volatile State state = State.STOPPED;

    public ActorImpl(String endpointName, DispatcherImpl dispatcher, T rpcEndpoint) {
        this.endpointName = endpointName;
        this.rpcEndpoint = rpcEndpoint;
        this.mainThreadValidator = new MainThreadValidatorUtil(rpcEndpoint);
        this.mailBox = new MailBoxImpl(this);
    }

    @Override
    public void postMessage(MsgPlus msgPlus) {
        mailBox.postMessage(msgPlus);
    }

    @Override
    public boolean isInProcess() {
        return mailBox.isInProcess();
    }

    @Override
    public void process() {
        mailBox.process();
    }

    @Override
    public void handleMsgPlus(MsgPlus msgPlus) throws Exception {
        Object msg = msgPlus.getMsg();
        // Deserialized first, with this class's loader, so the type checks below see the real
        // message; the MsgPlus is rebuilt around it.
        if (msg instanceof SerializedValue) {
            msg = ((SerializedValue<?>) msg).deserializeValue(getClass().getClassLoader());
            msgPlus = msgPlus.fencedMsg(msg);
        }
        // Heartbeats get a null success before any state check, so they succeed even on a stopped
        // or terminated actor.
        if (msg instanceof HeartbeatMessage) {
            msgPlus.responseSuccess(null);
        } else if (msg instanceof RemoteHandshakeMessage) {
            Class<?> gateway = ((RemoteHandshakeMessage) msg).getRpcGateway();
            // The check is against the endpoint object itself, so a handshake succeeds before
            // START arrives.
            if (gateway.isInstance(rpcEndpoint)) {
                reply(msgPlus, HandshakeSuccessMessage.INSTANCE);
            } else {
                msgPlus.responseException(new HandshakeException(
                        "The rpc endpoint " + endpointName + " does not support the gateway " + gateway.getSimpleName() + "."));
            }
        } else if (msg instanceof Control) {
            handleControl((Control) msg);
        } else if (state == State.STARTED || state == State.TERMINATING) {
            // Marks this thread as the endpoint's main thread only while the message runs; the
            // finally undoes it even when handling throws.
            mainThreadValidator.enterMainThread();
            try {
                handleRpcMessage(msgPlus);
            } finally {
                mainThreadValidator.exitMainThread();
            }
        } else {
            msgPlus.responseException(new KRpcException(
                    "Discard message, because the rpc endpoint {0} has not been started yet.", endpointName));
        }
    }

    private void handleControl(Control control) {
        // A START after STOP passes this check again, so onStart runs on each STOPPED to STARTED
        // transition; a START in any other state is ignored.
        if (control == Control.START && state == State.STOPPED) {
            state = State.STARTED;
            mainThreadValidator.enterMainThread();
            try {
                rpcEndpoint.internalCallOnStart();
            } catch (Throwable t) {
                // A failed start moves straight to TERMINATED with the wrapped cause as the
                // termination failure; the stop hook is not called.
                terminate(new KRpcException(t, "Could not start RpcEndpoint {0}.", endpointName));
            } finally {
                mainThreadValidator.exitMainThread();
            }
        } else if (control == Control.STOP && state == State.STARTED) {
            // STOP only gates messages; the endpoint's stop hook is not called.
            state = State.STOPPED;
        } else if (control == Control.TERMINATE && state == State.STARTED) {
            state = State.TERMINATING;
            CompletableFuture<Void> stopFuture;
            mainThreadValidator.enterMainThread();
            try {
                stopFuture = rpcEndpoint.internalCallOnStop();
            } catch (Throwable t) {
                stopFuture = new CompletableFuture<>();
                stopFuture.completeExceptionally(new KRpcException(t, "Failure while stopping RpcEndpoint {0}.", endpointName));
            } finally {
                mainThreadValidator.exitMainThread();
            }
            // Termination waits for the endpoint's stop future, whose failure, if any, becomes the
            // termination failure.
            stopFuture.whenComplete((ignored, throwable) -> terminate(throwable));
        } else if (control == Control.TERMINATE && state == State.STOPPED) {
            // A stopped or never-started actor terminates at once without the stop hook; TERMINATE
            // while TERMINATING or TERMINATED is ignored.
            terminate(null);
        }
    }

    /**
     * Removes the actor from its dispatcher and completes the termination future, with the
     * failure if there is one.
     */
    private void terminate(Throwable failure) {
        // Set before resources close, so messages handled from here on are refused.
        state = State.TERMINATED;
        resourceHolder.close();
        if (failure == null) {
            terminationFuture.complete(null);
        } else {
            terminationFuture.completeExceptionally(failure);
        }
    }

    /**
     * Runs a message on the endpoint; runs on the endpoint's main thread.
     */
    protected void handleRpcMessage(MsgPlus msgPlus) throws Exception {
        Object msg = msgPlus.getMsg();
        if (msg instanceof RunAsync) {
            // A RunAsync never replies; its exception is only logged, and only fatal errors and
            // OutOfMemoryError leave this method.
            try {
                ((RunAsync) msg).getRunnable().run();
            } catch (Throwable t) {
                DispatcherImpl.log.error("Caught exception while executing runnable in main thread.", t);
                ExceptionUtils.rethrowIfFatalErrorOrOOM(t);
            }
        } else if (msg instanceof CallAsync) {
            Object result;
            try {
                result = ((CallAsync) msg).getCallable().call();
            } catch (Throwable t) {
                // The callable's exception goes back to the caller as the failure of its ask.
                msgPlus.responseException(t);
                return;
            }
            reply(msgPlus, result);
        } else if (msg instanceof RpcInvocation) {
            handleRpcInvocation(msgPlus, (RpcInvocation) msg);
        } else {
            msgPlus.responseException(new KRpcException("Received unknown message {0} of type {1}.",
                    msg, msg == null ? null : msg.getClass().getSimpleName()));
        }
    }

    private void handleRpcInvocation(MsgPlus msgPlus, RpcInvocation invocation) throws Exception {
        // getMethod finds only public methods, inherited ones included, by exact name and
        // parameter types; a missing one throws NoSuchMethodException out of this method.
        Method method = rpcEndpoint.getClass().getMethod(invocation.getMethodName(), invocation.getParameterTypes());
        // Lets gateways of non-public endpoint classes be called.
        method.setAccessible(true);
        Object result;
        try {
            result = method.invoke(rpcEndpoint, invocation.getArgs());
        } catch (InvocationTargetException e) {
            // The endpoint method's own exception is returned, not the reflective wrapper.
            msgPlus.responseException(e.getTargetException());
            return;
        }
        if (method.getReturnType() == Void.TYPE) {
            // A remote caller keeps a one-way call pending until an answer comes, though it does not wait for it.
            if (msgPlus instanceof RemoteMsgPlus) {
                msgPlus.responseSuccess(null);
            }
            return;
        }
        if (result instanceof CompletableFuture) {
            ((CompletableFuture<?>) result).whenComplete((value, throwable) -> {
                if (throwable != null) {
                    msgPlus.responseException(throwable);
                } else {
                    reply(msgPlus, value);
                }
            });
        } else {
            reply(msgPlus, result);
        }
    }

    private static void reply(MsgPlus msgPlus, Object value) {
        // Local senders get the value itself; remote ones get a SerializedValue, and a value that
        // cannot be serialized becomes a failure reply instead.
        if (!(msgPlus instanceof RemoteMsgPlus)) {
            msgPlus.responseSuccess(value);
            return;
        }
        SerializedValue<Object> serialized;
        try {
            serialized = new SerializedValue<>(value);
        } catch (Exception e) {
            msgPlus.responseException(new KRpcException(e, "Failed to serialize the result {0}.", value));
            return;
        }
        msgPlus.responseSuccess(serialized);
    }

    @Override
    public CompletableFuture<Void> getActorTerminateFuture() {
        return terminationFuture;
    }

    @Override
    public void addReleasableResource(AutoCloseable closeable) {
        resourceHolder.bind(closeable);
    }

    @Override
    public String toString() {
        return "ActorImpl{endpointName='" + endpointName + "'}";
    }
}
