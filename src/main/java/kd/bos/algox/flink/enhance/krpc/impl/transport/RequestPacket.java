/*
 * Carries one outbound call: a RemoteMsg plus a random id that the server echoes in its
 * ResponsePacket and the client uses as its waitList key.
 */
package kd.bos.algox.flink.enhance.krpc.impl.transport;

import java.io.Serializable;
import java.util.UUID;

import kd.bos.algox.flink.enhance.krpc.impl.RemoteMsg;

public class RequestPacket implements Serializable {
    private final String id;
    private final RemoteMsg requestData;

    private RequestPacket(String id, RemoteMsg requestData) {
        this.id = id;
        this.requestData = requestData;
    }

    /**
     * The id is a random UUID with its four dashes removed, so 36 characters become 32 hex digits.
     */
    public static RequestPacket newRequest(RemoteMsg requestData) {
        return new RequestPacket(UUID.randomUUID().toString().replaceAll("-", ""), requestData);
    }

    public String getId() {
        return id;
    }

    public RemoteMsg getRequestData() {
        return requestData;
    }
}
