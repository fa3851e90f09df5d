/*
 * Source of the thread pools used by krpc: Netty event-loop groups for client and server
 * connections, a dispatcher executor and a scheduler.
 */
package kd.bos.algox.flink.enhance.krpc;

import io.netty.channel.nio.NioEventLoopGroup;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

public interface ThreadPoolSupplier {
    NioEventLoopGroup getClientEventLoopGroup();
    NioEventLoopGroup getServerBossLoopGroup();
    NioEventLoopGroup getServerWorkerLoopGroup();
    ExecutorService getDispatcherExecutorService();
    ScheduledExecutorService getScheduleExecutorService();
}
