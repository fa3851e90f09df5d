/*
 * Sends a result or a failure back for the request with the given id.
 */
package kd.bos.algox.flink.enhance.krpc.impl.transport;

public interface ServerSender {
    void send(String id, Object response);
    void sendFail(String id, Throwable throwable);
}
