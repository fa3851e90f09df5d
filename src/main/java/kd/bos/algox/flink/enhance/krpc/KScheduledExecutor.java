/*
 * Implements Flink's ScheduledExecutor by splitting timing from work: the supplier's scheduled
 * pool only waits out each delay or period, then hands the task to the dispatcher's executor, so
 * the task itself runs on dispatcher threads. Both pools are fixed at construction, and the
 * scheduler is taken from the given ThreadPoolSupplier.
 */
package kd.bos.algox.flink.enhance.krpc;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.flink.runtime.concurrent.ScheduledExecutor;
import org.apache.flink.runtime.concurrent.ScheduledFutureAdapter;
import org.jetbrains.annotations.NotNull;

public class KScheduledExecutor implements ScheduledExecutor {
    private final Dispatcher dispatcher;
    private final ScheduledExecutorService scheduledExecutorService;

    public KScheduledExecutor(Dispatcher dispatcher, ThreadPoolSupplier threadPoolSupplier) {
        this.dispatcher = dispatcher;
        this.scheduledExecutorService = threadPoolSupplier.getScheduleExecutorService();
    }

    @Override
    public ScheduledFuture<?> schedule(Runnable runnable, long delay, TimeUnit timeUnit) {
        // The returned future covers only the hand-off. Cancelling it before the delay keeps the
        // runnable from being submitted, but it completes as soon as submit returns, not when the
        // runnable finishes.
        return this.scheduledExecutorService.schedule(() -> {
            dispatcher.getExecutorService().submit(runnable);
        }, delay, timeUnit);
    }

    @Override
    public <V> ScheduledFuture<V> schedule(Callable<V> callable, long delay, TimeUnit timeUnit) {
        // The task runs on the dispatcher's executor once the delay has passed; the returned
        // future gives the callable's result.
        FutureTask<V> task = new FutureTask<>(callable);
        this.scheduledExecutorService.schedule(() -> dispatcher.getExecutorService().execute(task), delay, timeUnit);
        // Wrapping the FutureTask, not the scheduler's own future, is what lets get() return the
        // callable's value.
        return new ScheduledFutureAdapter<>(task, delay, timeUnit);
    }

    @Override
    public ScheduledFuture<?> scheduleAtFixedRate(Runnable runnable, long initialDelay, long period, TimeUnit timeUnit) {
        // Each tick only submits a new run, so runs may overlap on a multi-threaded dispatcher
        // pool when one takes longer than the period.
        return this.scheduledExecutorService.scheduleAtFixedRate(() -> dispatcher.getExecutorService().submit(runnable), initialDelay, period, timeUnit);
    }

    @Override
    public ScheduledFuture<?> scheduleWithFixedDelay(Runnable runnable, long initialDelay, long delay, TimeUnit timeUnit) {
        return scheduledExecutorService.scheduleWithFixedDelay(() -> dispatcher.getExecutorService().submit(runnable), initialDelay, delay, timeUnit);
    }

    @Override
    public void execute(@NotNull Runnable command) {
        dispatcher.getExecutorService().submit(command);
    }
}
