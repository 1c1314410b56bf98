// Stands in for the async executors of LitePal (the LitePal ORM library): listen(..) runs the work
// on a background thread and hands its result to the callback on the main thread.
package org.litepal.crud.async;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;

public abstract class AsyncExecutor<R> {
    interface Delivery<R> {
        void deliver(R result);
    }

    private final Callable<R> work;

    protected AsyncExecutor(Callable<R> work) {
        this.work = work;
    }

    void start(final Delivery<R> delivery) {
        new Thread(() -> {
            final R result;
            try {
                result = work.call();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            new Handler(Looper.getMainLooper()).post(() -> delivery.deliver(result));
        }).start();
    }
}
