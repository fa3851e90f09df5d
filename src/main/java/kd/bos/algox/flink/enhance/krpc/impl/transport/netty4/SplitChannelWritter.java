/*
 * Writes a ByteBuffer straight to a SocketChannel in slices of at most 8 MiB by narrowing the
 * buffer's limit before each write, and returns how many bytes went out.
 */
package kd.bos.algox.flink.enhance.krpc.impl.transport.netty4;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public class SplitChannelWritter {
    //Channel每次write的最大大小 8M
    private static final int splitSize = 8 * 1024 * 1024;

    /**
     * 绕开netty的write，直接写入 Channel，但是分成每次最多写 splitSize 字节。
     * 某一段未写完时恢复 limit 并返回已写入的字节数。
     */
    public static long write(SocketChannel ch, ByteBuffer buffer) throws IOException {
        int remaining = buffer.remaining();
        if (remaining <= splitSize) {
            return ch.write(buffer);
        }
        // Kept so that a partial write can report the bytes written and put back the caller's
        // limit.
        int originPos = buffer.position();
        int originLimit = buffer.limit();
        // E.g. 20 MiB: two 8 MiB slices bring remaining from 20 to 4, leaving a 4 MiB tail, and
        // the tail always holds between 1 byte and 8 MiB.
        for (; remaining > splitSize; remaining -= splitSize) {
            buffer.limit(buffer.position() + splitSize);
            int count = ch.write(buffer);
            // A short write stops the loop, the caller's limit is restored so the unsent bytes
            // stay readable from the new position, and the bytes sent so far are returned.
            if (count < splitSize) {
                long ret = buffer.position() - originPos;
                buffer.limit(originLimit);
                return ret;
            }
        }
        if (remaining > 0) {
            buffer.limit(buffer.position() + remaining);
            int count = ch.write(buffer);
            if (count < remaining) {
                long ret = buffer.position() - originPos;
                buffer.limit(originLimit);
                return ret;
            }
        }
        // After a full tail write the limit already equals originLimit again, so nothing needs
        // restoring.
        return originLimit - originPos;
    }
}
