package com.torvevio.cheba.malak.app.zrikaphone;

/**
 * A piece of work that another thread may ask to stop. The work polls isCancelled and stops early.
 */
public interface Cancellable {
    void cancel();

    boolean isCancelled();
}
