package kd.bos.algox.flink.enhance.krpc;

import java.util.concurrent.CompletableFuture;

/**
 * One addressable endpoint inside a dispatcher: it queues its messages and handles them one at a
 * time when the dispatcher calls process().
 */
public interface Actor {
    /**
     * Only queues the message; it is handled in a later process() call.
     */
    void postMessage(MsgPlus msgPlus);

    boolean isInProcess();

    /**
     * Handles the queued messages one at a time.
     */
    void process();

    /**
     * Handles one message; an exception thrown here is sent back to the message's sender.
     */
    void handleMsgPlus(MsgPlus msgPlus) throws Exception;

    CompletableFuture<Void> getActorTerminateFuture();

    /**
     * The resource is closed when the actor terminates.
     */
    void addReleasableResource(AutoCloseable closeable);
}
