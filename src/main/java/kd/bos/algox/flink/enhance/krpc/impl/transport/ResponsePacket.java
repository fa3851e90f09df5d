/*
 * Carries the reply to one request: the request's id and either a result or a Throwable, built
 * through success or fail.
 */
package kd.bos.algox.flink.enhance.krpc.impl.transport;

import java.io.Serializable;

public class ResponsePacket implements Serializable {
    private String id;
    private Object response;
    private Throwable error;

    public ResponsePacket() {
    }

    public ResponsePacket(String id, Object response, Throwable error) {
        this.id = id;
        this.response = response;
        this.error = error;
    }

    public static ResponsePacket success(String id, Object result) {
        return new ResponsePacket(id, result, null);
    }

    public static ResponsePacket fail(String id, Throwable throwable) {
        return new ResponsePacket(id, null, throwable);
    }

    /**
     * Success is judged only by error being null, so a success whose result is null still counts
     * as ok.
     */
    public boolean isOk() {
        return this.error == null;
    }

    public String getId() {
        return id;
    }

    public Object getResponse() {
        return response;
    }

    public Throwable getError() {
        return error;
    }
}
