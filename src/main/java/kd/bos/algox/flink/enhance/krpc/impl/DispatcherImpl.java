/*
 * Routes messages to named actors in this process and hands out references to actors here or on
 * other hosts. postMessage finds the target actor by exact name, or else by a cached regex match,
 * queues the message on it and submits its processing to the dispatcher executor. start builds the
 * Netty server; createActorRef must come after it and after setScheduledExecutor, since it reads
 * the server port and schedules heartbeats. Remote refs to one host and port share a counted
 * client connection, and close hooks remove map entries when actors, refs or clients go away.
 */
package kd.bos.algox.flink.enhance.krpc.impl;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import io.netty.channel.nio.NioEventLoopGroup;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import kd.bos.algox.flink.enhance.krpc.Actor;
import kd.bos.algox.flink.enhance.krpc.ActorRef;
import kd.bos.algox.flink.enhance.krpc.Dispatcher;
import kd.bos.algox.flink.enhance.krpc.KFencedAkkaRpcActor;
import kd.bos.algox.flink.enhance.krpc.KRpcActorMissException;
import kd.bos.algox.flink.enhance.krpc.KRpcException;
import kd.bos.algox.flink.enhance.krpc.KScheduledExecutor;
import kd.bos.algox.flink.enhance.krpc.MsgPlus;
import kd.bos.algox.flink.enhance.krpc.ThreadPoolSupplier;
import kd.bos.algox.flink.enhance.krpc.impl.transport.Client;
import kd.bos.algox.flink.enhance.krpc.impl.transport.NettyTransport;
import kd.bos.algox.flink.enhance.krpc.impl.transport.Server;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.RandomUtils;
import org.apache.flink.runtime.concurrent.ScheduledExecutor;
import org.apache.flink.runtime.rpc.FencedRpcEndpoint;
import org.apache.flink.runtime.rpc.RpcEndpoint;
import org.apache.flink.runtime.rpc.RpcGateway;

public class DispatcherImpl implements Dispatcher {
    public static final Log log = LogFactory.getLog(DispatcherImpl.class);

    /**
     * Registered actors by endpoint name, including a virtual actor at each ref's client endpoint;
     * postMessage looks targets up here.
     */
    private final ConcurrentHashMap<String, Actor> actors = new ConcurrentHashMap<>();
    /**
     * Refs keyed by an id built from host, port and endpoint, so equal requests share one ref
     * until it closes.
     */
    private final ConcurrentHashMap<String, ActorRef> refs = new ConcurrentHashMap<>();
    /**
     * One counted client per "host:port" string, shared by all remote refs to that address.
     */
    private final ConcurrentHashMap<String, ClientReference> clients = new ConcurrentHashMap<>();
    private final CompletableFuture<Void> shutdownFuture = new CompletableFuture<>();
    /**
     * Set by the first shutdownAsync; from then on postMessage drops every message.
     */
    private final AtomicBoolean shutdownTag = new AtomicBoolean(false);
    /**
     * Maps a requested endpoint that matched no actor exactly to the actor name its pattern found,
     * so the regex scan runs once per requested name.
     */
    private final Cache<String, String> endpointMatchCache;

    private final String identifier;
    private final ExecutorService executors;
    private final DispatcherConfig config;
    private Server server;
    private KScheduledExecutor scheduledExecutor;
    private final NioEventLoopGroup clientEventLoopGroup;
    private final ThreadPoolSupplier threadPoolSupplier;

    public DispatcherImpl(DispatcherConfig config, ThreadPoolSupplier threadPoolSupplier) {
        this.config = config;
        // Random tag from 1 to 998 for log lines and the shutdown thread name; nothing requires it
        // to be unique.
        this.identifier = String.valueOf(RandomUtils.nextInt(1, 999));
        this.threadPoolSupplier = threadPoolSupplier;
        this.executors = threadPoolSupplier.getDispatcherExecutorService();
        this.clientEventLoopGroup = threadPoolSupplier.getClientEventLoopGroup();

        CacheBuilder<Object, Object> cacheBuilder = CacheBuilder.newBuilder();
        // Entries expire 30 minutes after last access and at most 512 are kept, so the cache stays
        // bounded however many names arrive.
        cacheBuilder.expireAfterAccess(30, TimeUnit.MINUTES);
        cacheBuilder.maximumSize(512);
        this.endpointMatchCache = cacheBuilder.build();
    }

    public void setScheduledExecutor(KScheduledExecutor scheduledExecutor) {
        this.scheduledExecutor = scheduledExecutor;
    }

    /**
     * Treats the requested endpoint as a regular expression and returns the first registered name
     * that contains a match, or null. For example "worker" finds "worker-1". With several matches
     * the winner depends on map iteration order.
     */
    private String tryMatchEndpoint(String patternStr) {
        Enumeration<String> keys = actors.keys();
        while (keys.hasMoreElements()) {
            String str = keys.nextElement();
            Pattern pattern = Pattern.compile(patternStr);
            if (pattern.matcher(str).find()) {
                return str;
            }
        }
        return null;
    }

    @Override
    public void postMessage(MsgPlus msgPlus) {
        if (shutdownTag.get()) {
            log.warn("Dispatcher:{} has been shutdown, will discard message:{}", identifier, msgPlus);
            return;
        }
        // Exact name first; the pattern path runs only when no actor has that name.
        Actor actor = actors.get(msgPlus.getEndpoint());
        if (actor == null) {
            String endpoint = endpointMatchCache.getIfPresent(msgPlus.getEndpoint());
            if (endpoint == null) {
                endpoint = tryMatchEndpoint(msgPlus.getEndpoint());
                if (endpoint == null) {
                    // Replies with the failure through the message, so an asker's future completes
                    // exceptionally instead of waiting.
                    msgPlus.responseException(new KRpcActorMissException("Dispatch error: {0} not match actor", msgPlus.getEndpoint()));
                    return;
                }
                endpointMatchCache.put(msgPlus.getEndpoint(), endpoint);
            }
            // A cached name whose actor has since been removed gives null here and falls to the
            // error branch below.
            actor = actors.get(endpoint);
        }
        if (actor != null) {
            log.debug("Dispatch message: {} -> {}", msgPlus.getEndpoint(), actor.toString());
            actor.postMessage(msgPlus);
            // Skips the submit while the mailbox is already draining; MailBoxImpl.process
            // re-checks the queue after releasing its flag, so a message queued in that gap is
            // still handled.
            if (!actor.isInProcess()) {
                this.executors.submit(actor::process);
            }
        } else {
            log.error("Dispatch error: {} not match actor", msgPlus.getEndpoint());
            msgPlus.responseException(new KRpcActorMissException("Dispatch error: {0} not match actor", msgPlus.getEndpoint()));
        }
    }

    @Override
    public void start() throws InterruptedException {
        NettyTransport transport = new NettyTransport();
        transport.setDispatcher(this);
        transport.setBossGroup(threadPoolSupplier.getServerBossLoopGroup());
        transport.setWorkerGroup(threadPoolSupplier.getServerWorkerLoopGroup());
        transport.setTcpNoDelay(config.isTcpNoDelay());
        transport.setMaxFrameSize(config.getMaxFrameSize());
        transport.setConnectTimeout(config.getConnectTimeout());
        server = transport.buildServer(config.getBindAddress(), config.getPort());
        server.start();
    }

    @Override
    public <T extends RpcEndpoint & RpcGateway> Actor createActor(String endpointName, T rpcEndpoint) {
        // computeIfAbsent keeps the first actor for a name, so a later call with the same name
        // returns it and ignores the new endpoint.
        return actors.computeIfAbsent(endpointName, key -> {
            if (rpcEndpoint instanceof FencedRpcEndpoint) {
                return createFenceActor(endpointName, rpcEndpoint);
            }
            final Actor actor = new ActorImpl<>(endpointName, this, rpcEndpoint);
            // Closing the actor removes its registry entry.
            actor.addReleasableResource(new ActorReleasableResource(this, endpointName));
            return actor;
        });
    }

    @SuppressWarnings("unchecked")
    private <F extends Serializable, T extends FencedRpcEndpoint<F> & RpcGateway> Actor createFenceActor(String endpointName, Object rpcEndpoint) {
        T endpoint = (T) rpcEndpoint;
        final Actor actor = new KFencedAkkaRpcActor<>(endpointName, this, endpoint);
        actor.addReleasableResource(new ActorReleasableResource(this, endpointName));
        return actor;
    }

    /**
     * True for the wildcard or loopback address, or for one bound to a network interface of this
     * machine; a name that doesn't resolve throws RuntimeException.
     */
    public static boolean isLocalAddress(String address) {
        try {
            InetAddress inetAddress = InetAddress.getByName(address);
            if (inetAddress.isAnyLocalAddress() || inetAddress.isLoopbackAddress()) {
                return true;
            }
            return NetworkInterface.getByInetAddress(inetAddress) != null;
        } catch (UnknownHostException | SocketException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    @Override
    public ActorRef createActorRef(String endpoint, String host, int port) {
        // This id keys the refs map, so the same endpoint, host and port return the existing ref.
        String id = MessageFormat.format("ref://{0}:{1}:/{2}", host, port, endpoint);
        return refs.computeIfAbsent(id, key -> {
            ActorRef actorRef;
            // A local host with this server's port means the target lives in this dispatcher, so
            // messages skip the network; getPort needs start to have run.
            if (isLocalAddress(host) && getPort() == port) {
                actorRef = new LocalActorRef(endpoint, this);
            } else {
                String address = MessageFormat.format("{0}:{1}", host, port);
                // The connection is made inside computeIfAbsent, so refs to one address share it;
                // if connect fails the KRpcException propagates, no entry is stored, and the next
                // call tries again.
                ClientReference clientReference = clients.computeIfAbsent(address, a -> {
                    NettyTransport transport = new NettyTransport();
                    transport.setDispatcher(this);
                    transport.setTcpNoDelay(config.isTcpNoDelay());
                    transport.setMaxFrameSize(config.getMaxFrameSize());
                    transport.setConnectTimeout(config.getConnectTimeout());
                    Client client = transport.buildClient(host, port, clientEventLoopGroup);
                    try {
                        client.connect();
                        return new ClientReference(a, client, this);
                    } catch (Exception e) {
                        throw new KRpcException(e, "Connect to endpoint:{0} on {1}:{2} fail, msg:{3}", endpoint, host, port, e.getMessage());
                    }
                });
                // Each ref counts one reference; ClientReference.close releases the client when
                // the count returns to zero.
                clientReference.addReference();
                actorRef = new RemoteActorRef(clientReference, endpoint, this);
            }
            // Replies are posted to the ref's client endpoint, so a virtual actor registered there
            // gives them an actor to land on.
            VirtualActorImpl virtualActor = new VirtualActorImpl(actorRef.getClientEndpoint());
            actors.put(actorRef.getClientEndpoint(), virtualActor);
            ActorReleasableResource actorRelease = new ActorReleasableResource(this, actorRef.getClientEndpoint());
            virtualActor.addReleasableResource(actorRelease);
            ActorRefReleasableResource actorRefRelease = new ActorRefReleasableResource(this, id, actorRef.getClientEndpoint());
            // Closing the ref removes it from refs and posts a PoisonPill to its virtual actor.
            actorRef.addReleasableResource(actorRefRelease);
            // The first check runs one timeout after creation; each check schedules the next.
            getScheduledExecutor().schedule(new ActorRefHeartbeat(actorRef, config.getActorRefCheckTimeoutMillis(), this), config.getActorRefCheckTimeoutMillis(), TimeUnit.MILLISECONDS);
            return actorRef;
        });
    }

    @Override
    public ExecutorService getExecutorService() {
        return executors;
    }

    @Override
    public ScheduledExecutor getScheduledExecutor() {
        return scheduledExecutor;
    }

    @Override
    public CompletableFuture<Void> getShutdownFuture() {
        return shutdownFuture;
    }

    @Override
    public void shutdownAsync() {
        // Runs on its own thread so callers return at once and wait on getShutdownFuture.
        new Thread(() -> {
            // Only the first call shuts down; later calls return, and the first one completes the
            // future.
            if (!shutdownTag.compareAndSet(false, true)) {
                return;
            }

            try {
                if (server != null) {
                    server.shutdown();
                }

                actors.clear();
                refs.clear();
                endpointMatchCache.invalidateAll();
                this.executors.shutdown();
                this.clientEventLoopGroup.shutdownGracefully();
            } finally {
                // In finally so waiters are released even if a shutdown step throws.
                shutdownFuture.complete(null);
            }
        }, "DispatchShutdown-" + identifier).start();
    }

    @Override
    public int getPort() {
        // Valid only after start has built the server.
        return server.getPort();
    }

    /**
     * Close hook bound to a ref: drops it from refs and stops its virtual actor. Each step
     * swallows its own exception, so the second runs even if the first fails.
     */
    public static class ActorRefReleasableResource implements ReleasableResource {
        private final DispatcherImpl dispatcher;
        private final String refId;
        private final String virtualActorEndpoint;

        public ActorRefReleasableResource(DispatcherImpl dispatcher, String refId, String virtualActorEndpoint) {
            this.dispatcher = dispatcher;
            this.refId = refId;
            this.virtualActorEndpoint = virtualActorEndpoint;
        }

        @Override
        public void close() {
            runIgnoredException(() -> dispatcher.refs.remove(refId));
            runIgnoredException(() -> dispatcher.postMessage(new PoisonPill(virtualActorEndpoint)));
        }
    }

    /**
     * Close hook that removes one actor name from the registry.
     */
    public static class ActorReleasableResource implements ReleasableResource {
        private final DispatcherImpl dispatcher;
        private final String endpoint;

        public ActorReleasableResource(DispatcherImpl dispatcher, String endpoint) {
            this.dispatcher = dispatcher;
            this.endpoint = endpoint;
        }

        @Override
        public void close() {
            runIgnoredException(() -> dispatcher.actors.remove(endpoint));
        }
    }

    /**
     * Liveness check for one ref that reschedules itself after each run rather than running at a
     * fixed rate.
     */
    public static class ActorRefHeartbeat implements Runnable {
        private final ActorRef actorRef;
        private final int delayMillis;
        private final DispatcherImpl dispatcher;

        public ActorRefHeartbeat(ActorRef actorRef, int delayMillis, DispatcherImpl dispatcher) {
            assert delayMillis > 0;
            this.actorRef = actorRef;
            this.delayMillis = delayMillis;
            this.dispatcher = dispatcher;
        }

        @Override
        public void run() {
            // Clamped to zero below in case the clock moved back past the last activity.
            long idleMillis = System.currentTimeMillis() - actorRef.getLastReadWriteTimestamp();
            if (idleMillis < 0) {
                idleMillis = 0;
            }
            // Recent traffic counts as proof of life: with a delay of 10000 ms and 4000 ms idle,
            // the next check is scheduled in 6000 ms, one delay after the last activity.
            if (idleMillis <= delayMillis) {
                dispatcher.scheduledExecutor.schedule(new ActorRefHeartbeat(actorRef, delayMillis, dispatcher), delayMillis - idleMillis, TimeUnit.MILLISECONDS);
            } else {
                // Idle too long, so a HeartbeatMessage is asked. A KRpcActorMissException reply
                // means the far side has no such actor and the ref is closed; any other outcome
                // schedules the next check a full delay later.
                CompletableFuture<Object> future = actorRef.ask(new HeartbeatMessage());
                future.whenComplete((r, t) -> {
                    if (t instanceof KRpcActorMissException) {
                        log.debug("ActorRef:{} has receive KRpcActorMissException,will close ActorRef", actorRef.getClientEndpoint());
                        actorRef.close();
                    } else {
                        dispatcher.scheduledExecutor.schedule(new ActorRefHeartbeat(actorRef, delayMillis, dispatcher), delayMillis, TimeUnit.MILLISECONDS);
                    }
                });
            }
        }
    }

    /**
     * Reference-counted wrapper around one client connection; the count starts at zero and each
     * remote ref adds one.
     */
    public static class ClientReference implements AutoCloseable {
        private final AtomicInteger refCount = new AtomicInteger();
        private final ReleasableResourceHolder releasableResourceHolder = new ReleasableResourceHolder();
        private final Client client;

        public ClientReference(String key, Client client, DispatcherImpl dispatcher) {
            this.client = client;
            // 确保先删除再关闭
            releasableResourceHolder.bind(() -> dispatcher.clients.remove(key));
            releasableResourceHolder.bind(client::close);
        }

        public void addReference() {
            refCount.getAndIncrement();
        }

        public Client getClient() {
            return this.client;
        }

        @Override
        public void close() {
            // Only the call that brings the count to zero releases the client, and the holder runs
            // its hooks just once.
            if (refCount.decrementAndGet() == 0) {
                releasableResourceHolder.close();
            }
        }
    }

}
