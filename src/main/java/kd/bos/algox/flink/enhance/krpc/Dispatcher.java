package kd.bos.algox.flink.enhance.krpc;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import org.apache.flink.runtime.concurrent.ScheduledExecutor;
import org.apache.flink.runtime.rpc.RpcEndpoint;
import org.apache.flink.runtime.rpc.RpcGateway;

/**
 * Routes messages to the actors of one node by endpoint name and serves the node's transport.
 */
public interface Dispatcher {
    void postMessage(MsgPlus msgPlus);

    /**
     * Starts serving the transport; may block, hence InterruptedException.
     */
    void start() throws InterruptedException;

    <T extends RpcEndpoint & RpcGateway> Actor createActor(String endpointName, T rpcEndpoint);

    /**
     * A local reference when host and port are this dispatcher's own, else a remote one.
     */
    ActorRef createActorRef(String endpoint, String host, int port);

    ExecutorService getExecutorService();

    ScheduledExecutor getScheduledExecutor();

    /**
     * Completes once the shutdown started by shutdownAsync has finished.
     */
    CompletableFuture<Void> getShutdownFuture();

    void shutdownAsync();

    /**
     * KRpcService builds endpoint addresses from this port.
     */
    int getPort();
}
