/*
 * WorkManager job that uploads queued local media one file at a time and reports progress in a
 * notification and through local broadcasts. doWork picks the selected profile, or the main
 * profile when the uploadAll input is set. beginNext then reloads the pending list, checks storage
 * for the head file and calls uploadData. uploadData blocks on the network request; on success it
 * deletes the local record, stores an OnlineMedia row and calls beginNext again. This mutual
 * recursion runs on the worker thread until the list is empty or a step stops it, and the flags
 * isSyncSuccess, isStorageFull and isFailed carry the outcome back to doWork, which picks the
 * broadcasts and the Result.
 */
package com.prirero.mouthcam.common;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.prirero.mouthcam.SessionManager;
import com.prirero.mouthcam.Utils;
import com.prirero.mouthcam.db.DatabaseClient;
import com.prirero.mouthcam.db.Media;
import com.prirero.mouthcam.db.OnlineMedia;
import com.prirero.mouthcam.models.UploadSuccessModel;
import com.prirero.mouthcam.v2.Home;
import com.prirero.mouthcam.v2.internal.NetworkRequest;
import com.prirero.mouthcam.v2.internal.NetworkRequestManager;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONArray;

public class UploadWorker extends Worker implements ProgressRequestBody.UploadCallbacks {
    public static LocalBroadcastManager mBroadcaster;
    private static long UPDATE_DELAY = 1000;
    String CHANNEL_ID = "MouthCAM";
    int NOTIFICATION_ID = 1001;
    long reportTime;
    /**
     * Overwritten by each upload attempt, so once the recursion unwinds it reflects the last file
     * handled.
     */
    boolean isSyncSuccess = false;
    int uploadCount = 0;
    /**
     * Set by beginNext or uploadData. When either is true, doWork leaves the error notification
     * showing instead of cancelling it.
     */
    boolean isStorageFull = false, isFailed = false;
    boolean uploadAll = false;
    Context mContext;
    SharedPreferences appSharedPrefs;
    /**
     * Local broadcast actions for refresh after each successful file, completion, out of storage,
     * upload started and upload complete.
     */
    Intent sendCmdIntent, sendCompletedIntent, sendOutOfStorageIntent, sendUploadIntent, sendUploadCompleteIntent;
    NotificationCompat.Builder builder;
    NotificationManagerCompat notificationManager;
    List<Media> uploadQueueList;
    MultipartBody.Part[] fileParts;
    /**
     * Only prepares the broadcaster, preferences and intents; the queue is read later, in doWork.
     */
    public UploadWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        mContext = context;

        mBroadcaster = LocalBroadcastManager.getInstance(context);
        appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        sendCmdIntent = new Intent("MOUTHCAM_REFRESH");
        sendCompletedIntent = new Intent("MOUTHCAM_COMPLETED");
        sendOutOfStorageIntent = new Intent("MOUTHCAM_OUT_OF_STORAGE");
        sendUploadIntent = new Intent("MOUTHCAM_UPLOAD_REFRESH");
        sendUploadCompleteIntent = new Intent("MOUTHCAM_UPLOAD_COMPLETE");

    }

    @NonNull
    @Override
    public Result doWork() {
        // Input flag that selects the main profile's local media instead of the selected profile's
        // media.
        uploadAll = getInputData().getBoolean("uploadAll", false);
        if (!uploadAll) {

            // This list only decides whether there is any work and feeds the log line; beginNext
            // queries again with the upload-specific DAO methods and replaces it.
            uploadQueueList = DatabaseClient.getInstance(mContext).getAppDatabase()
                    .mediaDao().getAll(SessionManager.getInstance(mContext).getSelected_Profile().getUser_id());
        } else {
            uploadQueueList = DatabaseClient.getInstance(mContext).getAppDatabase()
                    .mediaDao().getAllLocalMedia(SessionManager.getInstance(mContext).getMain_Profile().getUser_id());

        }

        Log.e("Worker", "Work begins, total files to upload: " + uploadQueueList.size());
        // With nothing queued, the worker reports completion and succeeds without ever showing the
        // notification.
        if (uploadQueueList.size() == 0) {
            mBroadcaster.sendBroadcast(sendCompletedIntent);
            return Result.success();
        }
        showNotification();
        // Runs the whole upload chain synchronously and returns only once the queue is empty or a
        // step has stopped the chain.
        beginNext();
        // Sent only after the uploads have run, because beginNext blocks until then.
        mBroadcaster.sendBroadcast(sendUploadIntent);

        // Success requires both an empty list from the last beginNext query and a successful last
        // step; a skipped missing file also counts as a successful step.
        if (uploadQueueList.size() == 0 && isSyncSuccess) {
            mBroadcaster.sendBroadcast(sendUploadCompleteIntent);
            closeNotification("Sync completed");
            mBroadcaster.sendBroadcast(sendCompletedIntent);

            return Result.success();
        } else {

            // After a storage or network failure, the error notification set earlier stays up. Any
            // other outcome here, such as a rejected status, cancels the notification and
            // broadcasts completion.
            if (isStorageFull || isFailed) {

            } else {
                hideNotification();
                mBroadcaster.sendBroadcast(sendCompletedIntent);
            }
        }

        // Every path that reaches this line reports failure, including a rejected upload status.
        return Result.failure();

    }

    /**
     * Reloads pending media from the database each time, so records deleted by uploadData drop out
     * and the head of the list is the next file to send. An empty result returns without any
     * signal, leaving doWork to read the flags.
     */
    public void beginNext() {

        if (!uploadAll) {
            uploadQueueList = DatabaseClient.getInstance(mContext).getAppDatabase()
                    .mediaDao().getAllForUpload(SessionManager.getInstance(mContext).getSelected_Profile().getUser_id());

        } else {
            uploadQueueList = DatabaseClient.getInstance(mContext).getAppDatabase()
                    .mediaDao().getAllLocalMediaForUpload(SessionManager.getInstance(mContext).getMain_Profile().getUser_id());

        }
        if (uploadQueueList.size() > 0) {

            // Only the head file's size is checked against free space.
            long requiredSize = new File(uploadQueueList.get(0).getUrl()).length();
            // The code treats 1 as enough space, 0 as too little, and any other value as a failed
            // check.
            int storage = Utils.checkStorageAvailable(mContext, requiredSize);

            if (storage == 1) {


                Log.e("Async", "========================================");
                Log.e("Async", "Begins " + uploadQueueList.get(0));
                uploadData(uploadQueueList.get(0));


            } else if (storage == 0) {
                // Adds up the sizes of all pending files so the message shows the total space
                // still needed; File.length returns 0 for a path that does not exist.
                long totalFileSize = 0;
                for (Media file : uploadQueueList) {
                    File f = new File(file.getUrl());
                    totalFileSize = totalFileSize + (f.length());
                }
                isStorageFull = true;
                mBroadcaster.sendBroadcast(sendOutOfStorageIntent);
                errorNotification("Storage is full", Utils.convertFileSize(totalFileSize) + " of MouthCAM storage space is needed to sync");
            } else {
                mBroadcaster.sendBroadcast(sendCompletedIntent);
                isFailed = true;
                errorNotification("Sync failed", "Server might be busy, please try again later");
            }

        }
    }

    /**
     * Returns a value from 10000 to 29999. Because the seed is the current millisecond, two calls
     * in the same millisecond return the same ID.
     */
    public int generateUploadID() {
        Random rand = new Random(System.currentTimeMillis());
        return rand.nextInt(20000) + 10000;
    }

    /**
     * Uploads one file and, on success, continues the chain by calling beginNext, so each uploaded
     * file adds stack depth until the queue is empty. A file missing on disk is removed from the
     * database and skipped.
     */
    public void uploadData(Media curFile) {
        fileParts = new MultipartBody.Part[1];
        ProgressRequestBody fileBody;

        File file = new File(curFile.getUrl());
        if (file.exists()) {
            Log.e("Async", "File exists");
            JSONArray uploadArray = new JSONArray();
            uploadArray.put(curFile.getFileType());

            int upload_id = generateUploadID();
            fileBody = new ProgressRequestBody(file, getMimeType(file.getName()), this, upload_id, curFile);
            fileParts[0] = MultipartBody.Part.createFormData("uploaded_file[]", file.getName(), fileBody);


            Map<String, RequestBody> map = new HashMap<>();
            // The key splices a filename clause after the field name; for example, the file a.jpg
            // gives the key uploaded_file[]"; filename="a.jpg.
            map.put(String.format("%1$s\"; filename=\"%2$s", "uploaded_file[]", file.getName()), ApiClient.createRequestBody(file));
            map.put("user_id", ApiClient.createRequestBody(curFile.getParent_id() + ""));
            map.put("file_type[]", ApiClient.createRequestBody(curFile.getFileType()));
            map.put("parent_id", ApiClient.createRequestBody(""));
            map.put("patient_id", ApiClient.createRequestBody(curFile.getUser_id()));
            map.put("email", ApiClient.createRequestBody(SessionManager.getInstance(mContext).getSelected_Profile().getEmail()));
            map.put("timeZone", ApiClient.createRequestBody(TimeZone.getDefault().getID()));
            Log.e("Async", "Uploading begins");
            Log.e("Async", "Uploading file " + curFile.getName() + " of user_id:" + curFile.getUser_id()+ " of parent_id:" + curFile.getParent_id());


            // Tasks.await blocks this worker thread until the request task finishes, and it throws
            // if the task fails, which sends control to the catch below.
            Task<JsonObject> res = NetworkRequestManager.performRequest(new NetworkRequest(mContext, NetworkRequest.REQUEST_MOUTHCAM_UPLOAD_IMAGE, map));
            try {
                JsonObject jsonObject = Tasks.await(res);
                UploadSuccessModel jsonResponse = new Gson().fromJson(jsonObject, UploadSuccessModel.class);
                Log.e("Async", "Response came for..." + curFile.getName());
                // Only a status of 1, compared ignoring case, counts as success. Any other status
                // stops the chain here without changing the notification.
                if (jsonResponse.getStatus().equalsIgnoreCase("1")) {
                    // Deleting the local record is what drops this file from the next beginNext
                    // query; without the delete, the same head file would be uploaded again.
                    DatabaseClient.getInstance(mContext).getAppDatabase()
                            .mediaDao().delete(curFile);

                    OnlineMedia onlineMedia = new OnlineMedia();
                    onlineMedia.setMedia_id(jsonResponse.getData().getMediaId());

                    // The server URL's .avi extension is rewritten to .mp4 before it is stored.
                    onlineMedia.setUrl(jsonResponse.getData().getImage_url().replace(".avi", ".mp4"));
                    // Reorders the server timestamp from year-month-day to day-month-year, keeping
                    // the time of day.
                    onlineMedia.setDate_modified(Utils.convertDateFormat("yyyy-MM-dd HH:mm:ss", "dd-MM-yyyy HH:mm:ss", jsonResponse.getData().getUpdated()));
                    // The online record is filed under the media's user id, not its parent id.
                    onlineMedia.setParent_id(curFile.getUser_id());
                    DatabaseClient.getInstance(mContext).getAppDatabase().onlineMediaDao().insert(onlineMedia);

                    isSyncSuccess = true;
                    mBroadcaster.sendBroadcast(sendCmdIntent);
                    beginNext();
                } else {
                    Log.e("Async", "Not successful " + curFile.getName());
                    isSyncSuccess = false;
                }
            } catch (Exception e) {
                // Any exception from the request or from reading the response stops the chain, and
                // the error notification replaces the progress bar.
                Log.e("Async", e.getMessage() + "/-");
                isSyncSuccess = false;
                mBroadcaster.sendBroadcast(sendCompletedIntent);
                isFailed = true;
                errorNotification("Sync failed", "Server might be busy, please try again later");
            }
        } else {
            // A file missing on disk has its record deleted, the step counts as successful, and
            // the chain moves on.
            DatabaseClient.getInstance(mContext).getAppDatabase()
                    .mediaDao().delete(curFile);
            uploadQueueList.remove(0);
            isSyncSuccess = true;
            beginNext();
            Log.e("Async", "File doesn't exists");

        }


    }

    /**
     * Returns the MIME type for the text after the last dot, or null for an unknown extension. For
     * example, photo.jpg looks up jpg; a name with no dot gives lastIndexOf -1, so the whole name
     * is used as the extension.
     */
    public static String getMimeType(String url) {
        String type = null;
        try {

            String ext = url.substring(url.lastIndexOf(".") + 1);

            Log.i("extension", "ext : " + ext);
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return type;
    }


    /**
     * Creating a channel with an ID that already exists updates it rather than adding a second
     * one.
     */
    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    "MouthCAM",
                    importance);
            channel.setDescription("MouthCam sync");
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = mContext.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);

        }
    }

    /**
     * Shows an indeterminate progress bar, so the 99 of 100 values are not displayed. It also sets
     * builder and notificationManager, which closeNotification, errorNotification and
     * hideNotification rely on, so it must run before any of them.
     */
    public void showNotification() {
        createNotificationChannel();
        Intent resultIntent = new Intent(mContext,
                Home.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Tapping the notification opens Home as a fresh task and clears the existing back stack.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(mContext, 0, resultIntent, PendingIntent.FLAG_IMMUTABLE);
        builder = new NotificationCompat.Builder(mContext, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), android.R.drawable.stat_sys_upload))
                .setContentTitle("Uploading MouthCAM files...")
                .setProgress(100, 99, true)
                .setAutoCancel(false)
                .setNotificationSilent()
                .setSilent(true)
                .setContentIntent(resultPendingIntent)

                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        notificationManager = NotificationManagerCompat.from(mContext);
        notificationManager.notify(NOTIFICATION_ID, builder.build());

    }

    /**
     * Reuses the same builder and notification ID, so the notification updates in place. The
     * progress values 0, 0, false remove the bar, and auto cancel lets a tap dismiss it.
     */
    public void closeNotification(String msg) {
        builder.setContentTitle(msg);
        builder.setSmallIcon(android.R.drawable.stat_sys_upload_done);
        builder.setContentText("All the files has been synced to online gallery")
                .setProgress(0, 0, false);
        builder.setAutoCancel(true);

        notificationManager.notify(NOTIFICATION_ID, builder.build());

    }

    /**
     * The same in-place update as closeNotification, with an error icon and the given text.
     */
    public void errorNotification(String title, String msg) {
        builder.setContentTitle(title);
        builder.setSmallIcon(android.R.drawable.stat_notify_error);
        builder.setContentText(msg)
                .setProgress(0, 0, false);
        builder.setAutoCancel(true);
        notificationManager.notify(NOTIFICATION_ID, builder.build());

    }

    public void hideNotification() {
        notificationManager.cancel(NOTIFICATION_ID);
    }

    /**
     * ProgressRequestBody delivers these calls on the main thread. They are ignored here, so the
     * notification keeps its indeterminate bar.
     */
    @Override
    public void onProgressUpdate(int percentage, int upload_id, Media file) {
    }

    @Override
    public void onError() {

    }

    @Override
    public void onFinish(int upload_id) {

    }
}
