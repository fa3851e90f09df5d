/*
 * Chooses one ByteBufAllocator when the class loads: Netty's shared pooled allocator when
 * ConstantUtils.useNettyDirect() is true, otherwise an unpooled heap allocator wrapped so that
 * buffers asked for as direct come back as heap buffers.
 */
package kd.bos.algox.flink.enhance.krpc.impl.transport.netty4;

import io.netty.buffer.ByteBufAllocator;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.buffer.UnpooledByteBufAllocator;
import io.netty.channel.PreferHeapByteBufAllocator;

public class ByteBufAllocatorFactory {
    public static ByteBufAllocator INSTANCE = createAllocator();

    private static ByteBufAllocator createAllocator() {
        if (ConstantUtils.useNettyDirect()) {
            return PooledByteBufAllocator.DEFAULT;
        }
        ByteBufAllocator allocator = new UnpooledByteBufAllocator(false);
        allocator = new PreferHeapByteBufAllocator(allocator);
        return allocator;
    }
}
