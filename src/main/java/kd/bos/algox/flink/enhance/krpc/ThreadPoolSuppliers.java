/*
 * Hands out the single supplier instance that is configured by system properties.
 */
package kd.bos.algox.flink.enhance.krpc;

public final class ThreadPoolSuppliers {
    private ThreadPoolSuppliers() {}

    public static ThreadPoolSupplier getDefault() {
        return SystemPropertiesConfigurationThreadPoolSupplier.instance;
    }
}
