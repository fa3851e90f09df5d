package kd.bos.algox.flink.enhance.krpc;

import java.net.InetAddress;
import java.net.UnknownHostException;

public final class HostUtils {
    private HostUtils() {
    }

    /**
     * The address of this host's name, or the loopback address when the name does not resolve.
     */
    public static String getHostAddress() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            // Startup goes on, but the loopback address reaches this host only.
            return InetAddress.getLoopbackAddress().getHostAddress();
        }
    }
}
