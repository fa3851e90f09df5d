/*
 * Collects close hooks and, on the first close only, runs each in the order bound, ignoring their
 * exceptions, then completes the close future. Callers rely on that order: ClientReference binds
 * the map removal before the client close.
 */
package kd.bos.algox.flink.enhance.krpc.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

public class ReleasableResourceHolder implements ReleasableResource {

    private final AtomicBoolean closed = new AtomicBoolean(false);
    private final List<AutoCloseable> resources = new ArrayList<>();
    /**
     * Completed once all hooks have run; passing in a future lets others wait on this holder's
     * release.
     */
    private final CompletableFuture<Void> closeFuture;

    public ReleasableResourceHolder(CompletableFuture<Void> closeFuture) {
        this.closeFuture = closeFuture;
    }

    public ReleasableResourceHolder() {
        this(new CompletableFuture<>());
    }

    public CompletableFuture<Void> getCloseFuture() {
        return closeFuture;
    }

    public void bind(AutoCloseable closeable) {
        resources.add(closeable);
    }

    @Override
    public void close() {
        if (closed.compareAndSet(false, true)) {
            for (AutoCloseable resource : resources) {
                closeIgnoreException(resource);
            }
            closeFuture.complete(null);
        }
    }
}
