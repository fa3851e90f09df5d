package kd.bos.algox.flink.enhance.krpc;

import java.util.concurrent.CompletableFuture;

/**
 * Sends messages to one endpoint, in this dispatcher or on another node.
 */
public interface ActorRef {
    /**
     * One-way: returns nothing the caller could wait on.
     */
    void tell(Object message);

    /**
     * The future completes with the endpoint's reply, or exceptionally with its failure.
     */
    CompletableFuture<Object> ask(Object message);

    /**
     * The name of the dispatcher's actor that receives the replies to this reference's asks.
     */
    String getClientEndpoint();

    boolean isLocal();

    /**
     * The resource is closed when this reference is closed.
     */
    void addReleasableResource(AutoCloseable closeable);

    void close();

    /**
     * Time of the last send or receive through this reference.
     */
    long getLastReadWriteTimestamp();
}
