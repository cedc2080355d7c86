package com.torvevio.cheba.malak.app.zrikaphone;

/**
 * A Cancellable that is only a flag: set from any thread, read by the worker.
 */
public class CancellationFlag implements Cancellable {
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        this.cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return this.cancelled;
    }
}
