package app.insets;

import android.os.Handler;

import androidx.core.util.Consumer;

import java.util.concurrent.Callable;

/**
 * Runs the callable on the worker thread and posts its result (null if it threw) to the consumer
 * on the handler's thread.
 */
final class ReplyRunnable<T> implements Runnable {
    Callable<T> callable;
    Consumer<T> consumer;
    Handler handler;

    @Override
    public void run() {
        T result;
        try {
            result = callable.call();
        } catch (Exception e) {
            result = null;
        }
        T reply = result;
        handler.post(() -> consumer.accept(reply));
    }
}
