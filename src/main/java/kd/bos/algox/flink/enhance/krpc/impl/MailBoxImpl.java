/*
 * Queues messages for one actor and drains them on whatever thread calls process, one runner at a
 * time. The isRunning flag, taken by compare-and-set, keeps two drains from handling the same
 * actor's messages at once. The dispatcher reads the flag through isInProcess to avoid submitting
 * extra runs.
 */
package kd.bos.algox.flink.enhance.krpc.impl;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.algox.flink.enhance.krpc.Actor;
import kd.bos.algox.flink.enhance.krpc.MailBox;
import kd.bos.algox.flink.enhance.krpc.MsgPlus;

public class MailBoxImpl implements MailBox {

    /**
     * Unbounded, so offer never blocks or rejects.
     */
    private final LinkedBlockingQueue<MsgPlus> box = new LinkedBlockingQueue<>();
    private final AtomicBoolean isRunning = new AtomicBoolean(false);
    private final Actor actor;

    public MailBoxImpl(Actor actor) {
        this.actor = actor;
    }

    @Override
    public boolean isInProcess() {
        return isRunning.get();
    }

    @Override
    public void postMessage(MsgPlus message) {
        box.offer(message);
    }

    @Override
    public void process() {
        // Loops while messages are left: one posted just before the flag was released found it
        // still set and so started no run of its own.
        while (!box.isEmpty() && isRunning.compareAndSet(false, true)) {
            try {
                MsgPlus message = box.poll();
                while (message != null) {
                    // A failure in one message is logged and returned to its sender, and the loop
                    // goes on to the next.
                    try {
                        actor.handleMsgPlus(message);
                    } catch (Exception exception) {
                        DispatcherImpl.log.error("Uncheck exception: " + exception.getMessage(), exception);
                        message.responseException(exception);
                    }
                    message = box.poll();
                }
            } finally {
                // Released in finally so that even after a throw, later messages can start a new
                // run.
                isRunning.compareAndSet(true, false);
            }
        }
    }

    @Override
    public void shutdown() {

    }
}
