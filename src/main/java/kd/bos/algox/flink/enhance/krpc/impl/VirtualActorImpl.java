/*
 * Mailbox-backed actor that accepts only ask replies and a stop signal. Posted messages go to a
 * MailBoxImpl, and process drives the mailbox, which calls back into handleMsgPlus. A
 * ResponseMsgPlus completes its waiting future and a PoisonPill stops the actor; once stopped,
 * later messages are logged and discarded.
 */
package kd.bos.algox.flink.enhance.krpc.impl;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.algox.flink.enhance.krpc.Actor;
import kd.bos.algox.flink.enhance.krpc.MailBox;
import kd.bos.algox.flink.enhance.krpc.MsgPlus;

public class VirtualActorImpl implements Actor {
    private final ReleasableResourceHolder resourceHolder = new ReleasableResourceHolder();
    private final String endpointName;
    private final MailBox mailBox;
    /**
     * Atomic flag read on each message, so a message handled after stop is dropped instead of
     * completing a future.
     */
    private final AtomicBoolean terminate = new AtomicBoolean(false);

    public VirtualActorImpl(String endpointName) {
        this.endpointName = endpointName;
        this.mailBox = new MailBoxImpl(this);
    }


    @Override
    public void postMessage(MsgPlus msgPlus) {
        mailBox.postMessage(msgPlus);
    }

    @Override
    public boolean isInProcess() {
        return mailBox.isInProcess();
    }

    @Override
    public void process() {
        mailBox.process();
    }

    @Override
    public void handleMsgPlus(MsgPlus msgPlus) {
        if (terminate.get()) {
            DispatcherImpl.log.warn("Actor:{} has been terminate, will discard message:{}", endpointName, msgPlus);
            return;
        }
        if (msgPlus instanceof ResponseMsgPlus) {
            ResponseMsgPlus real = (ResponseMsgPlus) msgPlus;
            real.complete();
        } else if (msgPlus instanceof PoisonPill) {
            stop();
        } else {
            // Any other message type is rejected with an exception instead of being ignored.
            throw new UnsupportedOperationException("VirtualActorImpl only handle ResponseMsgPlus");
        }
    }

    private void stop() {
        // The flag is set before resources close and the mailbox shuts down, so messages still
        // processed during teardown are discarded.
        terminate.set(true);
        resourceHolder.close();
        mailBox.shutdown();
    }

    @Override
    public CompletableFuture<Void> getActorTerminateFuture() {
        // Returns the resource holder's close future, which is tied to the resourceHolder.close()
        // call in stop().
        return resourceHolder.getCloseFuture();
    }

    @Override
    public String toString() {
        return "VirtualActorImpl{" +
                "endpointName='" + endpointName + '\'' +
                '}';
    }

    @Override
    public void addReleasableResource(AutoCloseable closeable) {
        resourceHolder.bind(closeable);
    }
}
