/*
 * Sends messages to an actor in the same dispatcher by wrapping them in LocalMsgPlus and posting
 * them directly, with no network hop. Each ref gets its own random client endpoint, where replies
 * are routed. It also records the time of its last send for the heartbeat check. Close hooks bound
 * to it run once on close.
 */
package kd.bos.algox.flink.enhance.krpc.impl;

import java.text.MessageFormat;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import kd.bos.algox.flink.enhance.krpc.ActorRef;
import kd.bos.algox.flink.enhance.krpc.Dispatcher;

public class LocalActorRef implements ActorRef {
    private final ReleasableResourceHolder resourceHolder = new ReleasableResourceHolder();

    private final String endpoint;
    private final Dispatcher dispatcher;
    private final String clientEndpoint;
    /**
     * Starts at creation so a new ref doesn't look idle to the first heartbeat; volatile because
     * the heartbeat reads it from another thread.
     */
    private volatile long lastReadWriteTimestamp = System.currentTimeMillis();

    public LocalActorRef(String endpoint, Dispatcher dispatcher) {
        this.endpoint = endpoint;
        this.dispatcher = dispatcher;
        // A random UUID with dashes removed gives each ref its own reply address.
        this.clientEndpoint = MessageFormat.format("local-client-{0}", UUID.randomUUID().toString().replaceAll("-", ""));
    }

    @Override
    public void addReleasableResource(AutoCloseable closeable) {
        resourceHolder.bind(closeable);
    }

    @Override
    public void tell(Object message) {
        LocalMsgPlus localMsgPlus = new LocalMsgPlus(message, dispatcher, clientEndpoint, endpoint);
        dispatcher.postMessage(localMsgPlus);
        updateLastReadWriteTimestamp();
    }

    @Override
    public CompletableFuture<Object> ask(Object message) {
        LocalMsgPlus localMsgPlus = new LocalMsgPlus(message, dispatcher, clientEndpoint, endpoint);
        dispatcher.postMessage(localMsgPlus);
        updateLastReadWriteTimestamp();
        // Completes when the target answers through responseSuccess or responseException; it also
        // fails when no actor matches the endpoint.
        return localMsgPlus.getFuture();
    }

    private void updateLastReadWriteTimestamp() {
        lastReadWriteTimestamp = System.currentTimeMillis();
    }

    @Override
    public String getClientEndpoint() {
        return clientEndpoint;
    }

    @Override
    public boolean isLocal() {
        return true;
    }

    @Override
    public String toString() {
        return "LocalActorRef{" +
                "endpoint='" + endpoint + '\'' +
                ", clientEndpoint='" + clientEndpoint + '\'' +
                '}';
    }

    @Override
    public void close() {
        resourceHolder.close();
    }

    @Override
    public long getLastReadWriteTimestamp() {
        return lastReadWriteTimestamp;
    }
}
