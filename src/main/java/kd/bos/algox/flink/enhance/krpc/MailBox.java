/*
 * Contract for a message box: postMessage takes in a MsgPlus, process executes pending messages,
 * and shutdown discards the unprocessed ones.
 */
package kd.bos.algox.flink.enhance.krpc;

public interface MailBox {
    void postMessage(MsgPlus message);
    /**
     * 当前是否正在执行消息
     */
    boolean isInProcess();

    /**
     * 真正执行消息
     */
    void process();

    /**
     * 将所有未处理的消息丢弃
     */
    void shutdown();
}
