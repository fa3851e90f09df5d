/*
 * Supplies krpc thread pools sized by system properties, with larger defaults when the cluster
 * client runs in REMOTE mode. The client group and the scheduler are created once and shared.
 * Server groups and the dispatcher pool are shared only while their isSharedThread property is
 * true; otherwise each call builds a new one. Shared pools are created lazily by double-checked
 * locking on volatile fields, and their subclasses ignore shutdown, so one user stopping them
 * cannot stop the others.
 */
package kd.bos.algox.flink.enhance.krpc;

import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.util.concurrent.DefaultThreadFactory;
import io.netty.util.concurrent.Future;

import java.text.MessageFormat;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.algox.flink.cluster.ClusterClientConfig;
import kd.bos.algox.flink.cluster.InvokeMode;

import org.jetbrains.annotations.NotNull;

public class SystemPropertiesConfigurationThreadPoolSupplier implements ThreadPoolSupplier {
    /**
     * The single instance returned by ThreadPoolSuppliers.getDefault, so its shared pools serve
     * every caller of that method.
     */
    static final SystemPropertiesConfigurationThreadPoolSupplier instance = new SystemPropertiesConfigurationThreadPoolSupplier();

    /**
     * These fields are volatile so that the unlocked first check in each getter sees a fully built
     * pool published by another thread.
     */
    private volatile NioEventLoopGroup clientEventLoopGroup = null;
    private volatile NioEventLoopGroup serverBossLoopGroup = null;
    private volatile ExecutorService dispatcherExecutorService = null;
    private volatile ScheduledExecutorService scheduleExecutorService = null;

    private boolean transportSharedThreadPool() {
        // Any value other than "true" (ignoring case) turns sharing off; a missing property keeps
        // it on.
        return Boolean.parseBoolean(System.getProperty("algox.krpc.transport.isSharedThread", "true"));
    }

    private int getClientEventLoopGroupThreadCount() {
        return Integer.parseInt(System.getProperty("algox.krpc.transport.clientThreadCount", "1"));
    }

    private boolean isRemote() {
        return ClusterClientConfig.getType() == InvokeMode.REMOTE;
    }

    /**
     * Properties are read on every call, so a change made after a shared pool exists affects only
     * pools built afterwards. Non-numeric values throw NumberFormatException.
     */
    private int getServerBossLoopGroupThreadCount() {
        String defaultCount = "1";
        if(isRemote()) {
            defaultCount = "2";
        }
        return Integer.parseInt(System.getProperty("algox.krpc.transport.threadCount", defaultCount));
    }

    public int getDispatcherExecutorServiceThreadCount() {
        String defaultCount = "2";
        if (isRemote()) {
            defaultCount = "4";
        }
        return Integer.parseInt(System.getProperty("algox.krpc.dispatcher.threadCount", defaultCount));
    }

    public boolean dispatcherSharedThreadPool() {
        return Boolean.parseBoolean(System.getProperty("algox.krpc.dispatcher.isSharedThread", "true"));
    }

    @Override
    public NioEventLoopGroup getClientEventLoopGroup() {
        // This group is always shared; transportSharedThreadPool is not consulted here.
        if(this.clientEventLoopGroup != null) {
            return this.clientEventLoopGroup;
        }
        // The second check under the lock stops two racing threads from each creating a group.
        synchronized (this) {
            if(this.clientEventLoopGroup == null) {
                this.clientEventLoopGroup = new SharedNioEventLoopGroup(this.getClientEventLoopGroupThreadCount(),
                        new NamedThreadFactory("AlgoX-KRpcClient"));
            }
        }
        return clientEventLoopGroup;
    }

    @Override
    public NioEventLoopGroup getServerBossLoopGroup() {
        // When sharing is off, every call returns a new plain group whose graceful shutdown takes
        // effect.
        if(!transportSharedThreadPool()) {
            return new NioEventLoopGroup(this.getServerBossLoopGroupThreadCount(),
                    new NamedThreadFactory("AlgoX-KRpcBoss"));
        }
        if(this.serverBossLoopGroup != null) {
            return this.serverBossLoopGroup;
        }
        synchronized (this) {
            if(this.serverBossLoopGroup == null) {
                this.serverBossLoopGroup = new SharedNioEventLoopGroup(this.getServerBossLoopGroupThreadCount(),
                        new NamedThreadFactory("AlgoX-KRpcBoss"));
            }
        }
        return this.serverBossLoopGroup;
    }

    @Override
    public NioEventLoopGroup getServerWorkerLoopGroup() {
        // Boss and worker are the same group, so with sharing on, one set of threads both accepts
        // and serves connections.
        return this.getServerBossLoopGroup();
    }

    @Override
    public ExecutorService getDispatcherExecutorService() {
        if (!dispatcherSharedThreadPool()) {
            // Core and max are equal and the queue is unbounded, so the pool stays at the
            // configured size and extra tasks wait rather than being rejected.
            return new ThreadPoolExecutor(getDispatcherExecutorServiceThreadCount(), getDispatcherExecutorServiceThreadCount(), 0, TimeUnit.MINUTES,
                    new LinkedBlockingQueue<>(), new NamedThreadFactory("AlgoX-KRpcDispatcher"));
        }

        if(this.dispatcherExecutorService != null) {
            return this.dispatcherExecutorService;
        }
        synchronized (this) {
            if(this.dispatcherExecutorService == null) {
                this.dispatcherExecutorService = new SharedThreadPoolExecutor(getDispatcherExecutorServiceThreadCount(), getDispatcherExecutorServiceThreadCount(), 0, TimeUnit.MINUTES,
                        new LinkedBlockingQueue<>(), new NamedThreadFactory("AlgoX-KRpcDispatcher"));
            }
        }
        return this.dispatcherExecutorService;
    }

    @Override
    public ScheduledExecutorService getScheduleExecutorService() {
        if(this.scheduleExecutorService != null) {
            return this.scheduleExecutorService;
        }
        synchronized (this) {
            if(this.scheduleExecutorService == null) {
                // Always one daemon thread, and no property changes its size or makes it
                // non-shared.
                this.scheduleExecutorService = Executors.newScheduledThreadPool(1,
                        new DefaultThreadFactory("AlgoX-KRpcSchedule", true));
            }
        }
        return this.scheduleExecutorService;
    }

    /**
     * A shared group serves every dispatcher of the JVM, so a server or dispatcher that stops
     * does not shut it down.
     */
    private static class SharedNioEventLoopGroup extends NioEventLoopGroup {
        SharedNioEventLoopGroup(int nThreads, ThreadFactory threadFactory) {
            super(nThreads, threadFactory);
        }

        @Override
        public Future<?> shutdownGracefully(long quietPeriod, long timeout, TimeUnit unit) {
            // Returns the termination future without shutting down, so one user's graceful
            // shutdown leaves the threads running for the rest.
            return terminationFuture();
        }
    }

    /**
     * The shared dispatcher pool, which a stopping dispatcher does not shut down either.
     */
    private static class SharedThreadPoolExecutor extends ThreadPoolExecutor {
        SharedThreadPoolExecutor(int core, int max, long keepAlive, TimeUnit unit, BlockingQueue<Runnable> queue, ThreadFactory threadFactory) {
            super(core, max, keepAlive, unit, queue, threadFactory);
        }

        /**
         * Does nothing, so queued and later tasks keep running after any user calls shutdown.
         */
        @Override
        public void shutdown() {
        }
    }

    /**
     * Creates daemon threads numbered from 0 for each factory; for example, the first two boss
     * threads are AlgoX-KRpcBoss-0 and AlgoX-KRpcBoss-1.
     */
    public static class NamedThreadFactory implements ThreadFactory {
        private final String name;
        private final AtomicInteger count = new AtomicInteger();

        public NamedThreadFactory(String name) {
            this.name = name;
        }

        @Override
        public Thread newThread(@NotNull Runnable r) {
            Thread thread = new Thread(r);
            // Shared pools are never shut down, so their threads must not keep the JVM alive.
            thread.setDaemon(true);
            // MessageFormat formats the counter for the default locale, so thread 1000 may be
            // named with a grouping separator, such as AlgoX-KRpcClient-1,000.
            thread.setName(MessageFormat.format("{0}-{1}", name, this.count.getAndIncrement()));
            return thread;
        }
    }
}
