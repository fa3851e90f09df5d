/*
 * AutoCloseable whose close throws no checked exception, with helpers that run a step and swallow
 * its exception so later cleanup steps still run.
 */
package kd.bos.algox.flink.enhance.krpc.impl;

public interface ReleasableResource extends AutoCloseable {

    default void closeIgnoreException(AutoCloseable closeable) {
        try {
            closeable.close();
        } catch (Exception ignore) {
        }
    }

    default void runIgnoredException(Runnable runnable) {
        try {
            runnable.run();
        } catch (Exception ignore) {
        }
    }

    @Override
    void close();
}
