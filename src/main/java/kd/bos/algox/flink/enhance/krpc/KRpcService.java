/*
 * Implements Flink's RpcService on one DispatcherImpl, which the constructor starts at once.
 * startServer registers an endpoint as an actor and returns a proxy that reaches it through a
 * local ActorRef. connect resolves an address to an ActorRef, handshakes with the endpoint and
 * returns a gateway proxy. Each proxy's KInvocationHandler turns gateway calls into invocation
 * messages, fences them when it has a token supplier and serializes them for remote refs. The
 * servers map records started endpoints so that stopServer and stopService can send them
 * TERMINATE.
 */
package kd.bos.algox.flink.enhance.krpc;

import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import kd.bos.algox.flink.enhance.krpc.impl.ActorImpl;
import kd.bos.algox.flink.enhance.krpc.impl.DispatcherConfig;
import kd.bos.algox.flink.enhance.krpc.impl.DispatcherImpl;

import org.apache.flink.api.common.time.Time;
import org.apache.flink.runtime.concurrent.FutureUtils;
import org.apache.flink.runtime.concurrent.ScheduledExecutor;
import org.apache.flink.runtime.rpc.FencedMainThreadExecutable;
import org.apache.flink.runtime.rpc.FencedRpcEndpoint;
import org.apache.flink.runtime.rpc.FencedRpcGateway;
import org.apache.flink.runtime.rpc.MainThreadExecutable;
import org.apache.flink.runtime.rpc.RpcEndpoint;
import org.apache.flink.runtime.rpc.RpcGateway;
import org.apache.flink.runtime.rpc.RpcServer;
import org.apache.flink.runtime.rpc.RpcService;
import org.apache.flink.runtime.rpc.RpcTimeout;
import org.apache.flink.runtime.rpc.RpcUtils;
import org.apache.flink.runtime.rpc.StartStoppable;
import org.apache.flink.runtime.rpc.exceptions.RpcConnectionException;
import org.apache.flink.runtime.rpc.exceptions.RpcException;
import org.apache.flink.runtime.rpc.messages.CallAsync;
import org.apache.flink.runtime.rpc.messages.LocalFencedMessage;
import org.apache.flink.runtime.rpc.messages.LocalRpcInvocation;
import org.apache.flink.runtime.rpc.messages.RemoteFencedMessage;
import org.apache.flink.runtime.rpc.messages.RemoteHandshakeMessage;
import org.apache.flink.runtime.rpc.messages.RemoteRpcInvocation;
import org.apache.flink.runtime.rpc.messages.RunAsync;
import org.apache.flink.runtime.rpc.messages.UnfencedMessage;
import org.apache.flink.util.ExceptionUtils;
import org.apache.flink.util.SerializedValue;

/**
 * Flink's RpcService over a krpc dispatcher. Every endpoint is an actor named by its endpoint id,
 * at the address "krpc://algox@host:port/endpointId"; a gateway is a proxy that sends the calls
 * to an ActorRef, in this dispatcher or over the network.
 */
public class KRpcService implements RpcService {
    private static final int VERSION = 1;

    private final DispatcherImpl dispatcher;
    private final DispatcherConfig config;
    /**
     * Handlers of the endpoints started here, keyed by endpoint id; stopService terminates exactly
     * these, and a second start with the same id replaces the entry.
     */
    private final Map<String, KInvocationHandler> servers = new ConcurrentHashMap<>();
    /**
     * Completes after stopService has terminated every registered endpoint and the dispatcher's
     * shutdown future has completed.
     */
    private final CompletableFuture<Void> terminationFuture = new CompletableFuture<>();
    /**
     * Set once by stopService; from then on connect and startServer throw instead of returning a
     * failed future.
     */
    private final AtomicBoolean stopped = new AtomicBoolean(false);

    /**
     * Starts the dispatcher's server on the config's bind address and port.
     */
    public KRpcService(DispatcherConfig config) {
        this.config = config;
        ThreadPoolSupplier threadPoolSupplier = ThreadPoolSuppliers.getDefault();
        this.dispatcher = new DispatcherImpl(config, threadPoolSupplier);
        // The scheduled executor takes the dispatcher, so it is set after construction and before
        // start.
        this.dispatcher.setScheduledExecutor(new KScheduledExecutor(dispatcher, threadPoolSupplier));
        try {
            dispatcher.start();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new KRpcException(e, "Start krpc server on {0} interrupted", config.getBindAddress());
        }
    }

    @Override
    public String getAddress() {
        return config.getBindAddress();
    }

    @Override
    public int getPort() {
        return dispatcher.getPort();
    }

    @Override
    public <C extends RpcGateway> CompletableFuture<C> connect(String address, Class<C> clazz) {
        return connectInternal(address, clazz, null);
    }

    @Override
    public <F extends Serializable, C extends FencedRpcGateway<F>> CompletableFuture<C> connect(String address, F fencingToken, Class<C> clazz) {
        // The token is fixed at connect time, so every call through this gateway carries the same
        // token.
        return connectInternal(address, clazz, () -> fencingToken);
    }

    /**
     * Resolves the address to an ActorRef and asks the endpoint whether it serves the gateway,
     * so that connecting to a missing endpoint fails.
     */
    private <C extends RpcGateway> CompletableFuture<C> connectInternal(String address, Class<C> clazz, Supplier<? extends Serializable> fencingToken) {
        if (stopped.get()) {
            throw new IllegalStateException("RpcService is stopped");
        }
        // A null from parseURI means the address could not be parsed; the caller gets a failed
        // future rather than an exception.
        URI uri = URI.parseURI(address);
        if (uri == null) {
            return FutureUtils.completedExceptionally(new RpcConnectionException("Could not parse rpc address " + address));
        }
        // The ActorRef is created on the dispatcher's executor, not the caller's thread; an
        // exception from it fails the returned future.
        return CompletableFuture
                .supplyAsync(() -> dispatcher.createActorRef(uri.getEndpoint(), uri.getHost(), uri.getPort()), dispatcher.getExecutorService())
                .thenCompose(ref -> {
                    // This handler has no termination future, and for connect without a token no
                    // token supplier, so its calls go unfenced.
                    KInvocationHandler handler = new KInvocationHandler(address, uri.getHost(), ref, null, fencingToken);
                    // The handshake is not fenced and does not depend on the actor's state:
                    // ActorImpl answers RemoteHandshakeMessage in any state, with success only
                    // when the endpoint implements clazz. The proxy is built only after that
                    // success.
                    return handler.askRaw(handler.toWire(new RemoteHandshakeMessage(clazz, VERSION)), config.getAskTimeoutMillis())
                            .thenApply(ignored -> clazz.cast(Proxy.newProxyInstance(clazz.getClassLoader(), new Class<?>[]{clazz}, handler)));
                })
                .exceptionally(t -> {
                    // Every failure, whether creating the ref, a refused handshake or a timeout
                    // after the ask timeout, reaches the caller as an RpcConnectionException with
                    // the CompletionException stripped from its cause.
                    throw new CompletionException(new RpcConnectionException(
                            "Could not connect to rpc endpoint under address " + address + ".", ExceptionUtils.stripCompletionException(t)));
                });
    }

    @Override
    public <C extends RpcEndpoint & RpcGateway> RpcServer startServer(C rpcEndpoint) {
        if (stopped.get()) {
            throw new IllegalStateException("RpcService is stopped");
        }
        String endpointId = rpcEndpoint.getEndpointId();
        // The actor begins STOPPED; no RPC runs on the endpoint until START is sent through the
        // returned server's start().
        Actor actor = dispatcher.createActor(endpointId, rpcEndpoint);
        // Host and port are this service's own, so the dispatcher returns a local ref and toWire
        // never serializes this server's messages.
        ActorRef ref = dispatcher.createActorRef(endpointId, getAddress(), getPort());
        String address = "krpc://algox@" + getAddress() + ":" + getPort() + "/" + endpointId;

        // The proxy implements every RPC gateway of the endpoint class, plus RpcServer so the
        // endpoint can start, stop and schedule work on itself.
        Set<Class<?>> gateways = new HashSet<>(RpcUtils.extractImplementedRpcGateways(rpcEndpoint.getClass()));
        gateways.add(RpcServer.class);
        Supplier<? extends Serializable> fencingToken = null;
        if (rpcEndpoint instanceof FencedRpcEndpoint) {
            // A method reference, so each message is fenced with the endpoint's token as it is
            // when sent, not as it was at server start.
            fencingToken = ((FencedRpcEndpoint<?>) rpcEndpoint)::getFencingToken;
            gateways.add(FencedMainThreadExecutable.class);
        }
        // The handler's termination future is the actor's, so RpcServer.getTerminationFuture
        // completes when the actor terminates.
        KInvocationHandler handler = new KInvocationHandler(address, getAddress(), ref, actor.getActorTerminateFuture(), fencingToken);
        servers.put(endpointId, handler);
        return (RpcServer) Proxy.newProxyInstance(rpcEndpoint.getClass().getClassLoader(), gateways.toArray(new Class<?>[0]), handler);
    }

    @Override
    public <F extends Serializable> RpcServer fenceRpcServer(RpcServer rpcServer, F fencingToken) {
        // Only proxies backed by a KInvocationHandler are accepted; any other object, including
        // null, is rejected.
        KInvocationHandler handler = handlerOf(rpcServer);
        if (handler == null) {
            throw new KRpcException("The given RpcServer {0} was not started by a KRpcService.", rpcServer);
        }
        // The fenced server shares the ref but has a fixed token and no termination future, is not
        // recorded in servers, and its proxy exposes RpcServer only.
        KInvocationHandler fenced = new KInvocationHandler(handler.address, handler.hostname, handler.ref, null, () -> fencingToken);
        return (RpcServer) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{RpcServer.class}, fenced);
    }

    @Override
    public void stopServer(RpcServer selfGateway) {
        KInvocationHandler handler = handlerOf(selfGateway);
        // remove succeeds only for a handler still registered, so a second stop, or a stop through
        // a fenced server, sends no TERMINATE.
        if (handler != null && servers.values().remove(handler)) {
            handler.ref.tell(ActorImpl.Control.TERMINATE);
        }
    }

    private static KInvocationHandler handlerOf(Object gateway) {
        if (gateway != null && Proxy.isProxyClass(gateway.getClass())) {
            InvocationHandler handler = Proxy.getInvocationHandler(gateway);
            if (handler instanceof KInvocationHandler) {
                return (KInvocationHandler) handler;
            }
        }
        return null;
    }

    /**
     * Terminates every endpoint, then shuts the dispatcher down.
     */
    @Override
    public CompletableFuture<Void> stopService() {
        // Only the first call stops anything; later calls return the same future.
        if (stopped.compareAndSet(false, true)) {
            List<CompletableFuture<?>> endpointFutures = new ArrayList<>();
            for (KInvocationHandler handler : servers.values()) {
                // ActorImpl acts on TERMINATE only when STARTED or STOPPED, and runs the
                // endpoint's stop hook first when STARTED.
                handler.ref.tell(ActorImpl.Control.TERMINATE);
                endpointFutures.add(handler.terminationFuture);
            }
            // Cleared so these handlers are not terminated a second time; startServer refuses new
            // ones because the stopped flag is already set.
            servers.clear();
            // The dispatcher is shut down only after every endpoint future has completed, normally
            // or not; the service's future fails with that endpoint failure, if any, once the
            // dispatcher's shutdown future completes.
            FutureUtils.completeAll(endpointFutures).whenComplete((ignored, failure) -> {
                dispatcher.shutdownAsync();
                dispatcher.getShutdownFuture().whenComplete((v, t) -> {
                    if (failure != null) {
                        terminationFuture.completeExceptionally(failure);
                    } else {
                        terminationFuture.complete(null);
                    }
                });
            });
        }
        return terminationFuture;
    }

    @Override
    public CompletableFuture<Void> getTerminationFuture() {
        return terminationFuture;
    }

    @Override
    public Executor getExecutor() {
        return dispatcher.getExecutorService();
    }

    @Override
    public ScheduledExecutor getScheduledExecutor() {
        return dispatcher.getScheduledExecutor();
    }

    @Override
    public ScheduledFuture<?> scheduleRunnable(Runnable runnable, long delay, TimeUnit unit) {
        return getScheduledExecutor().schedule(runnable, delay, unit);
    }

    @Override
    public void execute(Runnable runnable) {
        getExecutor().execute(runnable);
    }

    @Override
    public <T> CompletableFuture<T> execute(Callable<T> callable) {
        // Any Throwable from the callable, errors included, fails the future instead of reaching
        // the executor.
        CompletableFuture<T> future = new CompletableFuture<>();
        getExecutor().execute(() -> {
            try {
                future.complete(callable.call());
            } catch (Throwable t) {
                future.completeExceptionally(t);
            }
        });
        return future;
    }

    /**
     * Behind every RpcServer and gateway proxy: the RpcServer methods run here, every other gateway
     * method becomes an RpcInvocation sent to the ActorRef, fenced with the current token when
     * there is a token supplier. Messages to a remote ref travel Java-serialized in a
     * SerializedValue, and so do the replies.
     */
    private final class KInvocationHandler implements InvocationHandler, RpcServer, FencedMainThreadExecutable, FencedRpcGateway<Serializable> {
        private final String address;
        private final String hostname;
        /**
         * Local for servers started here; local or remote for connected gateways, as the
         * dispatcher decided from host and port.
         */
        private final ActorRef ref;
        /**
         * The actor's termination future for servers from startServer; null for connected gateways
         * and fenced servers.
         */
        private final CompletableFuture<Void> terminationFuture;
        /**
         * Null means messages go unfenced; otherwise called once per message for the current
         * token.
         */
        private final Supplier<? extends Serializable> fencingToken;

        KInvocationHandler(String address, String hostname, ActorRef ref, CompletableFuture<Void> terminationFuture,
                           Supplier<? extends Serializable> fencingToken) {
            this.address = address;
            this.hostname = hostname;
            this.ref = ref;
            this.terminationFuture = terminationFuture;
            this.fencingToken = fencingToken;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            Class<?> declaringClass = method.getDeclaringClass();
            // Methods of these interfaces are served by the handler itself, so getAddress or
            // runAsync never become RPC messages, and Object methods such as equals and hashCode
            // act on the handler.
            if (declaringClass == Object.class || declaringClass == RpcGateway.class || declaringClass == StartStoppable.class
                    || declaringClass == MainThreadExecutable.class || declaringClass == RpcServer.class
                    || declaringClass == FencedMainThreadExecutable.class || declaringClass == FencedRpcGateway.class) {
                try {
                    return method.invoke(this, args);
                } catch (InvocationTargetException e) {
                    throw e.getTargetException();
                }
            }
            return invokeRpc(method, args);
        }

        private Object invokeRpc(Method method, Object[] args) throws Exception {
            // Example: a method with a parameter annotated @RpcTimeout, called with
            // Time.seconds(10), waits 10000 ms instead of the configured ask timeout; the
            // annotated argument must be a Time.
            long timeoutMillis = config.getAskTimeoutMillis();
            Annotation[][] annotations = method.getParameterAnnotations();
            for (int i = 0; args != null && i < args.length; i++) {
                for (Annotation annotation : annotations[i]) {
                    if (annotation.annotationType() == RpcTimeout.class) {
                        timeoutMillis = ((Time) args[i]).toMilliseconds();
                    }
                }
            }
            // The arguments of a remote invocation must be serializable.
            Object invocation = ref.isLocal()
                    ? new LocalRpcInvocation(method.getName(), method.getParameterTypes(), args)
                    : new RemoteRpcInvocation(method.getName(), method.getParameterTypes(), args);
            // A void method is one-way: the message is told, no reply is awaited and the call
            // returns null at once.
            if (method.getReturnType() == Void.TYPE) {
                ref.tell(toWire(fence(invocation)));
                return null;
            }
            CompletableFuture<Object> result = askRaw(toWire(fence(invocation)), timeoutMillis);
            // An asynchronous gateway method gets the reply future itself, and failures such as
            // the ask timeout surface in that future.
            if (method.getReturnType() == CompletableFuture.class) {
                return result;
            }
            try {
                // Any other return type blocks the caller for at most the timeout; an endpoint
                // failure is rethrown as RpcException with the ExecutionException removed.
                return result.get(timeoutMillis, TimeUnit.MILLISECONDS);
            } catch (ExecutionException e) {
                throw new RpcException("Failure while obtaining synchronous RPC result.", ExceptionUtils.stripExecutionException(e));
            }
        }

        /**
         * The token is read once per message here, so messages sent before and after a token
         * change carry different tokens.
         */
        private Object fence(Object message) {
            if (fencingToken == null) {
                return message;
            }
            return ref.isLocal()
                    ? new LocalFencedMessage<>(fencingToken.get(), message)
                    : new RemoteFencedMessage<>(fencingToken.get(), (Serializable) message);
        }

        Object toWire(Object message) {
            if (ref.isLocal()) {
                return message;
            }
            try {
                return new SerializedValue<>(message);
            } catch (Exception e) {
                // A serialization failure is thrown to the caller at once, not reported through a
                // future.
                throw new KRpcException(e, "Could not serialize message {0} to remote endpoint {1}.", message, address);
            }
        }

        /**
         * Asks the ref; the future fails with a TimeoutException when no reply comes in time.
         */
        CompletableFuture<Object> askRaw(Object message, long timeoutMillis) {
            // orTimeout applies to local asks too, so a local endpoint that never replies also
            // fails the future.
            return ref.ask(message).orTimeout(timeoutMillis, TimeUnit.MILLISECONDS).thenApply(reply -> {
                // Replies from local refs, and remote replies that are not a SerializedValue, are
                // returned unchanged.
                if (ref.isLocal() || !(reply instanceof SerializedValue)) {
                    return reply;
                }
                try {
                    return ((SerializedValue<?>) reply).deserializeValue(KRpcService.class.getClassLoader());
                } catch (Exception e) {
                    throw new CompletionException(new RpcException("Could not deserialize the reply from " + address, e));
                }
            });
        }

        private void checkLocal(Object what) {
            // Main-thread execution is allowed only through local refs; through a remote one it
            // throws KRpcException.
            if (!ref.isLocal()) {
                throw new KRpcException("Trying to send {0} to the remote endpoint {1}. This is not supported.", what, address);
            }
        }

        @Override
        public void runAsync(Runnable runnable) {
            scheduleRunAsync(runnable, 0L);
        }

        /**
         * A delayed runnable is sent when its delay has passed, fenced with the token at sending.
         */
        @Override
        public void scheduleRunAsync(Runnable runnable, long delay) {
            checkLocal(runnable);
            if (delay <= 0) {
                // RunAsync always carries a zero delay; any delay is applied here before sending,
                // by the service's scheduled executor.
                ref.tell(fence(new RunAsync(runnable, 0L)));
            } else {
                getScheduledExecutor().schedule(() -> ref.tell(fence(new RunAsync(runnable, 0L))), delay, TimeUnit.MILLISECONDS);
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        public <V> CompletableFuture<V> callAsync(Callable<V> callable, Time callTimeout) {
            checkLocal(callable);
            // The reply carries the callable's result or its exception; the cast is unchecked.
            return (CompletableFuture<V>) askRaw(fence(new CallAsync(callable)), callTimeout.toMilliseconds());
        }

        @Override
        public void runAsyncWithoutFencing(Runnable runnable) {
            checkLocal(runnable);
            // Wrapped as UnfencedMessage without passing through fence, so KFencedAkkaRpcActor
            // runs it whatever the current token.
            ref.tell(new UnfencedMessage<>(new RunAsync(runnable, 0L)));
        }

        @Override
        @SuppressWarnings("unchecked")
        public <V> CompletableFuture<V> callAsyncWithoutFencing(Callable<V> callable, Time timeout) {
            checkLocal(callable);
            return (CompletableFuture<V>) askRaw(new UnfencedMessage<>(new CallAsync(callable)), timeout.toMilliseconds());
        }

        @Override
        public Serializable getFencingToken() {
            if (fencingToken == null) {
                // A gateway from connect without a token, or a server of an unfenced endpoint, has
                // no supplier.
                throw new UnsupportedOperationException("The gateway of " + address + " was retrieved without a fencing token.");
            }
            return fencingToken.get();
        }

        @Override
        public void start() {
            // Control messages skip fence and toWire, and ActorImpl handles them before any state
            // or token check.
            ref.tell(ActorImpl.Control.START);
        }

        @Override
        public void stop() {
            ref.tell(ActorImpl.Control.STOP);
        }

        @Override
        public CompletableFuture<Void> getTerminationFuture() {
            return terminationFuture;
        }

        @Override
        public String getAddress() {
            return address;
        }

        @Override
        public String getHostname() {
            return hostname;
        }
    }
}
