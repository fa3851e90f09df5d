/*
 * Serializable envelope that pairs a destination endpoint name with an arbitrary payload; it is
 * what RemoteActorRef sends through Client. The no-argument constructor leaves both fields null.
 */
package kd.bos.algox.flink.enhance.krpc.impl;

import java.io.Serializable;

import kd.bos.algox.flink.enhance.krpc.Msg;

public class RemoteMsg implements Msg, Serializable {

    private String endpoint;
    private Object target;

    public RemoteMsg() {
    }

    public RemoteMsg(String endpoint, Object target) {
        this.endpoint = endpoint;
        this.target = target;
    }

    @Override
    public String getEndpoint() {
        return endpoint;
    }

    @Override
    public Object getTarget() {
        return target;
    }
}
