package kd.bos.algox.flink.enhance.krpc.impl;

import kd.bos.algox.flink.enhance.krpc.PortInfo;

/**
 * Settings of one dispatcher and its transport; RpcServiceFactory sets the bind address and port.
 */
public class DispatcherConfig {
    /**
     * The loopback default means only this host can connect until RpcServiceFactory sets another
     * address.
     */
    private String bindAddress = "127.0.0.1";
    private PortInfo port = new PortInfo(0);
    /**
     * These three are fixed. Only the bind address, port and the two timeouts below can be set.
     */
    private final boolean tcpNoDelay = true;
    /**
     * 100 * 1024 * 1024 = 104,857,600 bytes (100 MiB).
     */
    private final long maxFrameSize = 100L * 1024 * 1024;
    private final int connectTimeout = 5000;
    /**
     * 60,000 ms is one minute.
     */
    private int actorRefCheckTimeoutMillis = 60_000;
    /**
     * 10,000 ms is ten seconds.
     */
    private long askTimeoutMillis = 10_000;

    public String getBindAddress() {
        return bindAddress;
    }

    public void setBindAddress(String bindAddress) {
        this.bindAddress = bindAddress;
    }

    public PortInfo getPort() {
        return port;
    }

    /**
     * Port 0 binds a free port chosen by the system.
     */
    public void setPort(int port) {
        // Each call replaces the PortInfo rather than changing the one getPort returned earlier.
        this.port = new PortInfo(port);
    }

    public boolean isTcpNoDelay() {
        return tcpNoDelay;
    }

    public long getMaxFrameSize() {
        return maxFrameSize;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    /**
     * How long a reference may stay idle before a heartbeat checks that its endpoint still exists.
     */
    public int getActorRefCheckTimeoutMillis() {
        return actorRefCheckTimeoutMillis;
    }

    public void setActorRefCheckTimeoutMillis(int actorRefCheckTimeoutMillis) {
        this.actorRefCheckTimeoutMillis = actorRefCheckTimeoutMillis;
    }

    /**
     * Timeout of a gateway call whose method has no @RpcTimeout argument.
     */
    public long getAskTimeoutMillis() {
        return askTimeoutMillis;
    }

    public void setAskTimeoutMillis(long askTimeoutMillis) {
        this.askTimeoutMillis = askTimeoutMillis;
    }
}
