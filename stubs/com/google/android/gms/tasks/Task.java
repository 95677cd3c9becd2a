// Stand-in for Google Play services Tasks (com.google.android.gms.tasks), written for this project.
package com.google.android.gms.tasks;

import android.app.Activity;

/**
 * The result of an asynchronous operation. Listeners always run on the main looper, also when
 * they are added after the task completed.
 */
public abstract class Task<TResult> {

    public abstract boolean isComplete();

    public abstract boolean isSuccessful();

    /** Throws IllegalStateException before completion and RuntimeException after a failure. */
    public abstract TResult getResult();

    /** Throws the failure itself when it is an instance of exceptionType. */
    public abstract <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X;

    /** The failure, or null while pending or after success. */
    public abstract Exception getException();

    public abstract Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener);

    public abstract Task<TResult> addOnCompleteListener(Activity activity, OnCompleteListener<TResult> listener);

    public abstract Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener);

    public abstract Task<TResult> addOnFailureListener(OnFailureListener listener);
}
