/*
 * Transport contract for sending RemoteMsg; ask reports its reply through Call as either a result
 * or a failure.
 */
package kd.bos.algox.flink.enhance.krpc.impl.transport;

import kd.bos.algox.flink.enhance.krpc.impl.RemoteMsg;

public interface Client {
    /**
     * May block and can be interrupted while connecting.
     */
    void connect() throws InterruptedException;

    void tell(RemoteMsg remoteMsg);

    void ask(RemoteMsg remoteMsg, Call call);

    void close();


    interface Call {
        void onSuccess(Object msg);

        void onFail(Throwable throwable);
    }

}
