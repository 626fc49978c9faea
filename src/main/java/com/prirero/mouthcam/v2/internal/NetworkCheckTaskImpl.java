/*
 * Implements NetworkCheckTask by wrapping a TaskCompletionSource: every Task method forwards to
 * the source's task, and setResult completes it. setResult first stores the NetworkState, which
 * dispatches the registered success listeners, and then calls the OnResult set through
 * onActiveInternetConnection, if there is one. Only code in this package can create one, since the
 * constructor is package-private.
 */
package com.prirero.mouthcam.v2.internal;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.prirero.mouthcam.v2.interfaces.OnResult;
import com.prirero.mouthcam.v2.internal.NetworkStatusManager.NetworkState;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.concurrent.Executor;

public class NetworkCheckTaskImpl extends NetworkCheckTask {

    /**
     * Holds the task state; each Task method below reads it through getTask.
     */
    private final TaskCompletionSource<NetworkState> taskCompletionSource = new TaskCompletionSource<>();
    OnResult listener;

    NetworkCheckTaskImpl() {
    }

    public Task<NetworkState> getTask() {
        return taskCompletionSource.getTask();
    }

    /**
     * TaskCompletionSource.setResult throws if the task is already complete, so a second call
     * fails before reaching the OnResult. The OnResult runs on the calling thread, while success
     * listeners added without an executor run on the main thread.
     */
    public void setResult(NetworkState result) {
        taskCompletionSource.setResult(result);
        if (listener != null) {
            listener.onProgressUpdate(result);
        }
    }

    @Override
    public NetworkCheckTask onActiveInternetConnection(OnResult listener) {
        this.listener = listener;
        return this;
    }

    @NonNull
    @Override
    public Task<NetworkState> addOnFailureListener(@NonNull OnFailureListener onFailureListener) {
        // Each add method returns the inner task rather than this object, so later calls in a
        // chain go straight to that task.
        return getTask().addOnFailureListener(onFailureListener);
    }

    @NonNull
    @Override
    public Task<NetworkState> addOnFailureListener(@NonNull Activity activity, @NonNull OnFailureListener onFailureListener) {
        return getTask().addOnFailureListener(activity, onFailureListener);
    }

    @NonNull
    @Override
    public Task<NetworkState> addOnFailureListener(@NonNull Executor executor, @NonNull OnFailureListener onFailureListener) {
        return getTask().addOnFailureListener(executor, onFailureListener);
    }

    @NonNull
    @Override
    public Task<NetworkState> addOnSuccessListener(@NonNull OnSuccessListener<? super NetworkState> onSuccessListener) {
        return getTask().addOnSuccessListener(onSuccessListener);
    }

    @NonNull
    @Override
    public Task<NetworkState> addOnSuccessListener(@NonNull Activity activity, @NonNull OnSuccessListener<? super NetworkState> onSuccessListener) {
        return getTask().addOnSuccessListener(activity, onSuccessListener);
    }

    @NonNull
    @Override
    public Task<NetworkState> addOnSuccessListener(@NonNull Executor executor, @NonNull OnSuccessListener<? super NetworkState> onSuccessListener) {
        return getTask().addOnSuccessListener(executor, onSuccessListener);
    }

    @Nullable
    @Override
    public Exception getException() {
        return getTask().getException();
    }

    @NonNull
    @Override
    public NetworkState getResult() {
        // Throws if the task is not yet complete, so call it after a success listener fires or
        // once isSuccessful returns true.
        return getTask().getResult();
    }

    @Override
    public <X extends Throwable> NetworkState getResult(@NonNull Class<X> aClass) throws X {
        // Like getResult, but if the task failed with an exception of type aClass, that exception
        // is rethrown as that type.
        return getTask().getResult(aClass);
    }

    @Override
    public boolean isCanceled() {
        return getTask().isCanceled();
    }

    @Override
    public boolean isComplete() {
        return getTask().isComplete();
    }

    @Override
    public boolean isSuccessful() {
        return getTask().isSuccessful();
    }
}
