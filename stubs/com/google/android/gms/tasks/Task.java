// Stand-in for Google Play services Tasks (com.google.android.gms.tasks.Task): a task that is already
// complete (the stand-ins do their work at once); each listener is called later on the main looper.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Task<T> {
    private final T result;
    private final Exception exception;

    Task(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    private void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    public Exception getException() {
        return exception;
    }

    public T getResult() {
        // This stub wraps the failure in a plain RuntimeException; the Tasks library throws a
        // RuntimeExecutionException.
        if (exception != null)
            throw new RuntimeException(exception);
        return result;
    }

    public <X extends Throwable> T getResult(Class<X> type) throws X {
        if (exception != null && type.isInstance(exception))
            throw type.cast(exception);
        return getResult();
    }

    public Task<T> addOnCompleteListener(final OnCompleteListener<T> listener) {
        final Task<T> task = this;
        post(new Runnable() {
            public void run() {
                listener.onComplete(task);
            }
        });
        return this;
    }

    public Task<T> addOnCompleteListener(final Activity activity, final OnCompleteListener<T> listener) {
        final Task<T> task = this;
        post(new Runnable() {
            public void run() {
                // This stub skips the listener only when the activity is destroyed; the Tasks
                // library removes activity-scoped listeners in onStop.
                if (!activity.isDestroyed())
                    listener.onComplete(task);
            }
        });
        return this;
    }

    public Task<T> addOnSuccessListener(final OnSuccessListener<? super T> listener) {
        if (exception == null)
            post(new Runnable() {
                public void run() {
                    listener.onSuccess(result);
                }
            });
        return this;
    }

    public Task<T> addOnFailureListener(final OnFailureListener listener) {
        if (exception != null)
            post(new Runnable() {
                public void run() {
                    listener.onFailure(exception);
                }
            });
        return this;
    }
}
