/*
 * Server channel that wraps each socket it accepts in NioSocketChannelEnhance instead of Netty's
 * default child channel, so the enhanced channel handles every connection taken in here.
 */
package kd.bos.algox.flink.enhance.krpc.impl.transport.netty4;

import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.util.internal.SocketUtils;
import io.netty.util.internal.logging.InternalLogger;
import io.netty.util.internal.logging.InternalLoggerFactory;

import java.nio.channels.SocketChannel;
import java.util.List;

public class NioServerSocketChannelEnhance extends NioServerSocketChannel {
    private static final InternalLogger logger = InternalLoggerFactory.getInstance(NioServerSocketChannel.class);

    /**
     * Wraps each accepted socket in a NioSocketChannelEnhance.
     */
    protected int doReadMessages(List<Object> buf) throws Exception {
        SocketChannel ch = SocketUtils.accept(javaChannel());

        try {
            // A non-blocking accept yields null when no connection is pending, and returning 0
            // tells the read loop that no message was produced.
            if (ch == null) {
                return 0;
            }
            buf.add(new NioSocketChannelEnhance(this, ch));
            return 1;
        } catch (Throwable t) {
            // If wrapping fails, the accepted socket is closed so it is not left open with no
            // channel owning it, and 0 is returned instead of passing the error on.
            logger.warn("Failed to create a new channel from an accepted socket.", t);
            try {
                ch.close();
            } catch (Throwable t2) {
                logger.warn("Failed to close a socket.", t2);
            }
        }
        return 0;
    }
}
