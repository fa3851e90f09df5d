/*
 * Lifecycle of a listening endpoint: start binds it, getPort reports the bound port and shutdown
 * stops it.
 */
package kd.bos.algox.flink.enhance.krpc.impl.transport;

public interface Server {
    void start() throws InterruptedException;
    void shutdown();
    int getPort();
}
