package com.prirero.mouthcam.v2.internal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.prirero.mouthcam.models.BasicModel;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import timber.log.Timber;

/**
 * this singleton class handles the network requests through out the application lifecycle,
 * by adding the capability of exponential backoff/retry.
 */
public class NetworkRequestManager {

    private static final int MAX_NETWORK_REQUEST_WAIT_MILLIS = 20_000;

    private static NetworkRequestManager manager = null;
    private static Context mContext;

    private NetworkRequestManager() {
        NetworkRequestManager.manager = this;
    }

    /**
     * This method should be called only once.
     */
    public static void initialize(Context context) {
        // Only the first call stores the context; later calls just log an error.
        if (NetworkRequestManager.manager == null) {
            mContext = context;
            NetworkRequestManager.manager = new NetworkRequestManager();
        } else {
            Timber.e("You should not call this method multiple times");
        }
    }

    public static Context getContext() {
        return mContext;
    }

    /**
     * Executes the task and returns a Task object with the result json, or returns exception if
     * any error occurs else finishes after the max MAX_NETWORK_REQUEST_WAIT_MILLIS has exceeded
     *
     * @param request Network request object that should contain the request url json body object etc
     * @return Task object containing the result of the request, the result if any exception will be
     * delivered in the result of the task and not thrown directly.
     */
    public static Task<JsonObject> performRequest(final NetworkRequest request) {
        // The task is finished on the scheduler thread, never on the caller's thread.
        final TaskCompletionSource<JsonObject> pendingResult = new TaskCompletionSource<>();
        MouthCAMTaskScheduler.getInstance().scheduleNetworkCommand(
                () -> {
                    new ExponentialBackoffSender(request.getContext(),
                            MAX_NETWORK_REQUEST_WAIT_MILLIS).sendWithExponentialBackoff(request);
                    JsonObject jsonObject = request.getResultBody();
                    if (jsonObject != null) {
                        try {
                            BasicModel result = new Gson().fromJson(jsonObject, BasicModel.class);
                            // A "401" status starts a logout and fails pendingResult with the
                            // server's message.
                            if (result.getStatus().equals("401")) {
                                // terminate here
                                new Handler(Looper.getMainLooper()).post(
                                        () -> Toast.makeText(getContext(), result.getMessage(),
                                                Toast.LENGTH_SHORT).show());
                                MouthCAMTaskScheduler.getInstance().scheduleCommand(new LogoutTask(getContext()));
                                pendingResult.setException(new Exception(result.getMessage()));
                            } else {
                                pendingResult.setResult(jsonObject);
                            }
                        } catch (Exception e) {
                            // A body that fails to parse as BasicModel, or has no status, is still
                            // handed back as-is.
                            pendingResult.setResult(jsonObject);
                        }
                    } else {
                        // A null body covers every outcome that is not success, and a success with
                        // an empty body.
                        pendingResult.setException(
                                new Exception("Unable to process, please try again later.")
                        );
                    }
                });
        return pendingResult.getTask();
    }
}
