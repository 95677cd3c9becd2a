// Stand-in for Google Play services Tasks (com.google.android.gms.tasks), written for this project.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * The result of an operation. The stand-ins complete every task at once (see Tasks); listeners
 * still run on the main looper, as they do for a task that completed before they were added.
 */
public class Task<TResult> {
    private final TResult result;
    private final Exception exception;

    Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    private Task<TResult> post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
        return this;
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    /** Throws RuntimeException after a failure. */
    public TResult getResult() {
        if (exception != null) {
            // The SDK throws RuntimeExecutionException here, a RuntimeException subclass that
            // wraps the failure.
            throw new RuntimeException(exception);
        }
        return result;
    }

    /** Throws the failure itself when it is an instance of exceptionType. */
    public <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X {
        if (exceptionType.isInstance(exception)) {
            throw exceptionType.cast(exception);
        }
        return getResult();
    }

    /** The failure, or null after success. */
    public Exception getException() {
        return exception;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        return post(() -> listener.onComplete(this));
    }

    public Task<TResult> addOnCompleteListener(Activity activity, OnCompleteListener<TResult> listener) {
        // The activity is ignored; the SDK removes the listener once that activity stops.
        return addOnCompleteListener(listener);
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        return post(() -> {
            if (isSuccessful()) {
                listener.onSuccess(result);
            }
        });
    }
}
