/*
 * Fetches the image list for one patient, stores each entry as an OnlineMedia row and reports true
 * or false through the caller's completion source. The request goes through NetworkRequestManager,
 * and this thread blocks for up to MAX_SYNC_TIME milliseconds waiting for it. Parsing and inserts
 * then move to a new single-thread executor, so run() can return before the source is completed.
 * Every path ends in trySetResult, so the source is never failed with an exception.
 */
package com.prirero.mouthcam.v2.internal;

import android.content.Context;

import com.prirero.mouthcam.Utils;
import com.prirero.mouthcam.db.DatabaseClient;
import com.prirero.mouthcam.db.OnlineMedia;
import com.prirero.mouthcam.models.OnlineFileModel;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class PatientOnlineMediaSyncTask implements Runnable {
    int MAX_SYNC_TIME = 20000;
    Context ctx;
    String patient_id;
    private TaskCompletionSource<Boolean> pendingResult;


    public PatientOnlineMediaSyncTask(Context mContext, String pt_id, TaskCompletionSource<Boolean> mPendingResult) {
        this.ctx = mContext;
        this.patient_id = pt_id;
        this.pendingResult = mPendingResult;
    }

    @Override
    public void run() {

        JsonObject reqObj = new JsonObject();
        reqObj.addProperty("user_id", patient_id);
        reqObj.addProperty("patient_id", patient_id);
        reqObj.addProperty("api_type", "App");
        reqObj.addProperty("timeZone", TimeZone.getDefault().getID());

        NetworkRequest request = new NetworkRequest(ctx, NetworkRequest.REQUEST_MOUTHCAM_GET_IMAGES_LIST, reqObj);
        Task<JsonObject> requestTask = NetworkRequestManager.performRequest(request);

        try {
            // A timeout, or a request task that failed because of a null body or a 401 status,
            // throws here and reports false.
            JsonObject jsonObject = Tasks.await(requestTask, this.MAX_SYNC_TIME, TimeUnit.MILLISECONDS);

            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.submit(() -> {
                try {
                    OnlineFileModel all_images = new Gson().fromJson(jsonObject, OnlineFileModel.class);
                    if (all_images != null) {
                        for (OnlineFileModel.ImageValues row : all_images.getImagesValues()) {
                            OnlineMedia onlineMedia = new OnlineMedia();
                            onlineMedia.setName(row.getName());
                            onlineMedia.setUrl(row.getFull_url());
                            onlineMedia.setMedia_id(row.getId());
                            onlineMedia.setDate_modified(Utils.parseDateToddMMyyyyHHmmss(row.getCreated_date()));
                            // Rows are linked to their owner by the user_id that comes back in the
                            // response.
                            onlineMedia.setParent_id(row.getUser_id());

                            // A failed insert is logged and the loop goes on, so one bad row does
                            // not stop the rest.
                            try {
                                DatabaseClient.getInstance(this.ctx).getAppDatabase().onlineMediaDao().insert(onlineMedia);
                            } catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    }
                    // trySetResult leaves a source that is already complete as it is.
                    pendingResult.trySetResult(true);
                } catch (Exception e) {
                    // A response without an image list reports false, so the wait still ends.
                    e.printStackTrace();
                    pendingResult.trySetResult(false);
                }
            });
            // shutdown lets the submitted job finish and then ends the executor's thread.
            executor.shutdown();

        } catch (Exception e) {
            e.printStackTrace();
            pendingResult.trySetResult(false);
        }
    }
}
