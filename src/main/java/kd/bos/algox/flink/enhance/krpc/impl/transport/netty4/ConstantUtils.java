/*
 * Reads transport settings from JVM system properties on each call.
 */
package kd.bos.algox.flink.enhance.krpc.impl.transport.netty4;

public class ConstantUtils {
    public static final int DEFAULT_IO_THREADS = Runtime.getRuntime().availableProcessors() + 1;

    public static int getIOThreads() {
        // Defaults to 2, and zero or a negative value falls back to processors plus one, e.g. 9 on
        // an 8-core host.
        int count = Integer.getInteger("netty.iothreads", 2);
        if (count <= 0) {
            count = DEFAULT_IO_THREADS;
        }
        return count;
    }

    public static boolean useNettyDirect() {
        return Boolean.getBoolean("dubbo.netty.poolbuf.direct.enable");
    }

}
