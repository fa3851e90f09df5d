package kd.bos.algox.flink.enhance.krpc.impl.transport.netty4;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelOutboundBuffer;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * A NioSocketChannel that writes one buffer at a time through SplitChannelWritter, so a large
 * heap buffer is written in slices and the JDK never copies it whole into a direct buffer.
 */
public class NioSocketChannelEnhance extends NioSocketChannel {

    /**
     * For Bootstrap, which creates client channels reflectively.
     */
    public NioSocketChannelEnhance() {
        super();
    }

    public NioSocketChannelEnhance(NioServerSocketChannelEnhance parent, SocketChannel ch) {
        super(parent, ch);
    }

    /**
     * Writes message by message (no gathering write, which would hand whole buffers to the JDK).
     */
    @Override
    protected void doWrite(ChannelOutboundBuffer in) throws Exception {
        // doWrite0 returns how much of the spin budget one message used. In Netty, a full socket
        // send buffer returns a value large enough to drive the count below zero.
        int writeSpinCount = config().getWriteSpinCount();
        do {
            // Nothing left to write, so the channel stops waiting for writability.
            if (in.current() == null) {
                clearOpWrite();
                return;
            }
            writeSpinCount -= doWrite0(in);
        } while (writeSpinCount > 0);
        // Below zero means the socket buffer was full, so the channel waits for OP_WRITE. Exactly
        // zero means the budget ran out, so the flush is rescheduled and other channels get a
        // turn.
        incompleteWrite(writeSpinCount < 0);
    }

    @Override
    protected int doWriteBytes(ByteBuf buf) throws Exception {
        // This is a view of just the readable region, from readerIndex for readableBytes.
        ByteBuffer buffer = buf.nioBuffer(buf.readerIndex(), buf.readableBytes());
        // The int cast holds because at most readableBytes, itself an int, can be written.
        int written = (int) SplitChannelWritter.write(javaChannel(), buffer);
        // On a partial write, only the written bytes are consumed and the rest stays for the next
        // spin.
        if (written > 0) {
            buf.skipBytes(written);
        }
        return written;
    }
}
