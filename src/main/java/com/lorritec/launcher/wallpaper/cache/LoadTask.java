package com.lorritec.launcher.wallpaper.cache;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * A small AsyncTask-like task: loadInBackground runs on an executor, deliverResult on the main
 * thread, always (subclasses check isCancelled there). The status stays RUNNING
 * until delivery.
 */
public abstract class LoadTask<Params, Progress, Result> {
    public static final Executor EXECUTOR = AsyncTask.THREAD_POOL_EXECUTOR;

    public enum LoadStatus {
        PENDING, RUNNING, FINISHED
    }

    private volatile LoadStatus status = LoadStatus.PENDING;
    private volatile boolean cancelled;
    private volatile Thread worker;

    protected abstract Result loadInBackground(Params... params);

    protected void deliverResult(Result result) {
    }

    public final LoadStatus getStatus() {
        return status;
    }

    public final boolean isCancelled() {
        return cancelled;
    }

    public final boolean cancel(boolean mayInterruptIfRunning) {
        cancelled = true;
        Thread t = worker;
        if (mayInterruptIfRunning && t != null) {
            t.interrupt();
        }
        return status != LoadStatus.FINISHED;
    }

    public final LoadTask<Params, Progress, Result> executeOn(Executor executor, final Params... params) {
        if (status != LoadStatus.PENDING) {
            throw new IllegalStateException("Cannot execute task: " + status);
        }
        status = LoadStatus.RUNNING;
        final Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(new Runnable() {
            @Override
            public void run() {
                worker = Thread.currentThread();
                Result result = null;
                try {
                    result = loadInBackground(params);
                } finally {
                    worker = null;
                    Thread.interrupted();
                    final Result r = result;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            status = LoadStatus.FINISHED;
                            deliverResult(r);
                        }
                    });
                }
            }
        });
        return this;
    }
}
