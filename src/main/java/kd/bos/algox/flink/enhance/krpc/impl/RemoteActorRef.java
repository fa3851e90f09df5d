/*
 * Represents an actor on a remote server endpoint, reached through a shared transport client. Both
 * tell and ask wrap the payload in a RemoteMsg addressed to the server endpoint and hand it to the
 * client. A reply to ask is not applied on the transport callback: it is posted to the dispatcher
 * as a ResponseMsgPlus addressed to this ref's generated client endpoint, and the handler of that
 * endpoint completes the future. Each send refreshes a last-use timestamp, and close releases
 * every bound resource, including the client reference.
 */
package kd.bos.algox.flink.enhance.krpc.impl;

import java.text.MessageFormat;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import kd.bos.algox.flink.enhance.krpc.ActorRef;
import kd.bos.algox.flink.enhance.krpc.Dispatcher;
import kd.bos.algox.flink.enhance.krpc.impl.transport.Client;

public class RemoteActorRef implements ActorRef {
    private final ReleasableResourceHolder resourceHolder = new ReleasableResourceHolder();
    private final DispatcherImpl.ClientReference clientReference;
    private final String endpoint;

    private final String clientEndpoint;
    private final Dispatcher dispatcher;
    /**
     * Volatile because senders write it while getLastReadWriteTimestamp may read it from another
     * thread; it starts at construction time, so a new ref counts as just used.
     */
    private volatile long lastReadWriteTimestamp = System.currentTimeMillis();

    public RemoteActorRef(DispatcherImpl.ClientReference clientReference, String endpoint, Dispatcher dispatcher) {
        this.clientReference = clientReference;
        this.endpoint = endpoint;
        // Gives "remote-client-" plus the 32 hex digits of a random UUID with its dashes removed,
        // so each ref has its own endpoint for routing replies back.
        this.clientEndpoint = MessageFormat.format("remote-client-{0}", UUID.randomUUID().toString().replaceAll("-", ""));
        this.dispatcher = dispatcher;

        // Binding the client reference here ties its release to close() on this ref.
        resourceHolder.bind(new ClientReferenceReleasableResource(this));
    }


    @Override
    public String getClientEndpoint() {
        return clientEndpoint;
    }

    public String getServerEndpoint() {
        return endpoint;
    }

    @Override
    public void tell(Object message) {
        RemoteMsg remoteMsg = new RemoteMsg(endpoint, message);
        clientReference.getClient().tell(remoteMsg);
        // The timestamp records the hand-off to the client, not any delivery or reply.
        updateLastReadWriteTimestamp();
    }

    @Override
    public CompletableFuture<Object> ask(Object message) {
        CompletableFuture<Object> completableFuture = new CompletableFuture<>();
        RemoteMsg remoteMsg = new RemoteMsg(endpoint, message);
        // The callbacks only post a ResponseMsgPlus to the dispatcher, so the returned future is
        // completed by whichever handler processes the client endpoint, not on the transport
        // thread.
        clientReference.getClient().ask(remoteMsg, new Client.Call() {
            @Override
            public void onSuccess(Object result) {
                ResponseMsgPlus responseMsgPlus = ResponseMsgPlus.success(clientEndpoint, completableFuture, result);
                dispatcher.postMessage(responseMsgPlus);
            }

            @Override
            public void onFail(Throwable throwable) {
                ResponseMsgPlus responseMsgPlus = ResponseMsgPlus.fail(clientEndpoint, completableFuture, throwable);
                dispatcher.postMessage(responseMsgPlus);
            }
        });
        // Updated once the request is issued, whether or not a reply ever arrives.
        updateLastReadWriteTimestamp();
        return completableFuture;
    }

    private void updateLastReadWriteTimestamp() {
        lastReadWriteTimestamp = System.currentTimeMillis();
    }

    @Override
    public boolean isLocal() {
        return false;
    }

    @Override
    public void addReleasableResource(AutoCloseable closeable) {
        resourceHolder.bind(closeable);
    }

    @Override
    public void close() {
        resourceHolder.close();
    }

    public static class ClientReferenceReleasableResource implements ReleasableResource {

        private final RemoteActorRef actorRef;


        public ClientReferenceReleasableResource(RemoteActorRef actorRef) {
            this.actorRef = actorRef;
        }

        @Override
        public void close() {
            // Closing the actor ref closes the shared client reference through this resource.
            runIgnoredException(actorRef.clientReference::close);
        }
    }

    @Override
    public long getLastReadWriteTimestamp() {
        return lastReadWriteTimestamp;
    }
}
