/*
 * Gathers stateless helpers used across the app: toasts and logging, input checks, text and size
 * formatting, phone region lookups, list measuring, and background work. The database reads run on
 * MouthCAMTaskScheduler and hand their result back through a Task. The upload helper schedules
 * UploadWorker as unique work under UPLOAD_WORK_NAME, which isWorkScheduled can then inspect.
 * checkStorageAvailable builds an ApiClient Retrofit service and calls it synchronously with the
 * user id from SessionManager.
 */
package com.prirero.mouthcam;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.prirero.mouthcam.common.ApiClient;
import com.prirero.mouthcam.common.UploadWorker;
import com.prirero.mouthcam.db.DatabaseClient;
import com.prirero.mouthcam.db.Media;
import com.prirero.mouthcam.db.OnlineMedia;
import com.prirero.mouthcam.models.FileStorage;
import com.prirero.mouthcam.v2.internal.MouthCAMTaskScheduler;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.gson.JsonObject;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import retrofit2.Response;
import timber.log.Timber;

public class Utils {
    /**
     * Unique-work name shared by initiateMouthCamUpload and the callers of isWorkScheduled; both
     * must use the same string to see the same upload.
     */
    public static final String UPLOAD_WORK_NAME = "mouthcam_upload";

    /**
     * Result of a field check: finalResult is false when the value is rejected, with the reason.
     */
    public static class ValidationMessage {
        boolean finalResult;
        String error_message;

        public ValidationMessage(boolean finalResult, String error_message) {
            this.finalResult = finalResult;
            this.error_message = error_message;
        }

        public boolean isFinalResult() {
            return finalResult;
        }

        public String getError_message() {
            return error_message;
        }
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void showShortToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void Log(Context context, String message) {
        Timber.tag(context.getClass().getSimpleName()).d(message);
    }

    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /**
     * Spaces around the address are ignored by the match, and null is rejected instead of
     * throwing.
     */
    public static boolean isValidEmailId(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    public static ValidationMessage isValidPassword(String password) {
        // Length is the only rule: "abc123" passes and "abc12" fails; on success the message is
        // empty.
        if (password == null || password.length() < 6) {
            return new ValidationMessage(false, "Password must be at least 6 characters");
        }
        return new ValidationMessage(true, "");
    }

    public static boolean isImageFile(String path) {
        if (path == null) return false;
        // Locale.ROOT keeps lower-casing independent of the device language, so "PHOTO.JPG" still
        // matches ".jpg".
        String lower = path.toLowerCase(Locale.ROOT);
        return lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png")
                || lower.endsWith(".bmp") || lower.endsWith(".gif") || lower.endsWith(".webp");
    }

    /**
     * Up to two letters: the first of the first and of the last word.
     */
    public static String getNameInitial(String name) {
        if (name == null || name.trim().isEmpty()) return "";
        // Trimming and then splitting on runs of whitespace means no word is empty, so
        // substring(0, 1) always has a character to take; "  Ann Marie Lee " gives "AL", and "Ann"
        // gives "A".
        String[] words = name.trim().split("\\s+");
        String initials = words[0].substring(0, 1);
        if (words.length > 1) initials += words[words.length - 1].substring(0, 1);
        return initials;
    }

    public static String getGender(String gender) {
        if (gender == null || gender.isEmpty()) return "";
        // Only the first letter decides, without regard to case: "m" and "male" both give "Male",
        // and anything else, such as "X", is returned unchanged.
        switch (Character.toUpperCase(gender.charAt(0))) {
            case 'M':
                return "Male";
            case 'F':
                return "Female";
            case 'O':
                return "Other";
            default:
                return gender;
        }
    }

    /**
     * Returns the date in outputPattern, or the input unchanged when it does not match
     * inputPattern.
     */
    public static String convertDateFormat(String inputPattern, String outputPattern, String date) {
        try {
            // Parsing stops where the input pattern ends, so trailing text after it is ignored; a
            // null date makes parse throw NullPointerException, which is caught here so that null
            // comes back.
            return new SimpleDateFormat(outputPattern, Locale.US)
                    .format(new SimpleDateFormat(inputPattern, Locale.US).parse(date));
        } catch (ParseException | NullPointerException e) {
            return date;
        }
    }

    public static String parseDateToddMMyyyy(String time) {
        // Drops the time: a "yyyy-MM-dd HH:mm:ss" stamp comes out as day-month-year, and any other
        // shape is returned as given.
        return convertDateFormat("yyyy-MM-dd HH:mm:ss", "dd-MM-yyyy", time);
    }

    public static String parseDateToddMMyyyyHHmmss(String time) {
        return convertDateFormat("yyyy-MM-dd HH:mm:ss", "dd-MM-yyyy HH:mm:ss", time);
    }

    public static String convertFileSize(long size) {
        if (size < 1024) return size + " B";
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = size;
        int unit = -1;
        // Divides by 1024 until the value is under 1024 or the unit is TB: 1536 gives "1.5 KB",
        // 1048576 gives "1.0 MB", and sizes past TB stay in TB with a larger number.
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", value, units[unit]);
    }

    /**
     * Region code (such as "IN") for either a region code or a calling code (such as "91").
     */
    public static String getCountryNameFromBoth(Context context, String code) {
        // A leading plus is dropped first, so "+91" and "91" are both read as a calling code; a
        // digit string too long for an int makes parseInt throw NumberFormatException.
        String value = code.replace("+", "").trim();
        if (value.matches("\\d+")) {
            return PhoneNumberUtil.getInstance().getRegionCodeForCountryCode(Integer.parseInt(value));
        }
        // Anything that is not all digits is taken to be a region code already and is only
        // upper-cased.
        return value.toUpperCase(Locale.ROOT);
    }

    /**
     * Calling code (such as "91") for either a region code or a calling code.
     */
    public static String getCountryCodeFromBoth(Context context, String code) {
        if (code == null) return "";
        String value = code.replace("+", "").trim();
        if (value.isEmpty() || value.matches("\\d+")) {
            return value;
        }
        return String.valueOf(PhoneNumberUtil.getInstance().getCountryCodeForRegion(value.toUpperCase(Locale.ROOT)));
    }

    /**
     * One ping, as NetworkStatusManager checks the network; exit code 0 counts as connected.
     */
    public static boolean isConnected() throws InterruptedException, IOException {
        // Starts an external process and blocks until it exits, so it belongs off the main thread;
        // a non-zero exit, such as when no reply comes back, means not connected.
        Process ping = Runtime.getRuntime().exec("ping -c 1 google.com");
        return ping.waitFor() == 0;
    }

    public static void setListViewHeightBasedOnItems(ListView listView, Context context) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) return;
        // Items are measured with the list's current width as a hint and unlimited height, so each
        // reports the height its content needs.
        int width = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        int height = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            // Passing null as convertView inflates a fresh view for every item, so the loop costs
            // one inflation per row.
            View item = adapter.getView(i, null, listView);
            item.measure(width, View.MeasureSpec.UNSPECIFIED);
            height += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers sit only between rows: three rows of 100 px with a 2 px divider give 300 + 2 ×
        // 2 = 304 px, and an empty adapter gives 0.
        params.height = height + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    /**
     * Images on the device: path to date modified in seconds.
     */
    public static HashMap<String, String> getAllShownImagesPath(Activity activity) {
        HashMap<String, String> images = new HashMap<>();
        String[] projection = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_MODIFIED};
        // try-with-resources closes the cursor, and a null cursor from the query yields an empty
        // map.
        try (Cursor cursor = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection, null, null, MediaStore.Images.Media.DATE_MODIFIED + " DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                // The map is keyed by path, so a repeated path keeps the last row read; HashMap
                // does not keep the newest-first order of the query.
                images.put(cursor.getString(0), cursor.getString(1));
            }
        }
        return images;
    }

    /**
     * Local media of one patient, or with showAll every local file of the account holder userId.
     */
    public static Task<List<Media>> getMediaFromDB(Context context, int userId, boolean showAll) {
        TaskCompletionSource<List<Media>> source = new TaskCompletionSource<>();
        // The query runs on the scheduler, not on the caller's thread; any exception fails the
        // Task instead of escaping, so listeners must handle both outcomes.
        MouthCAMTaskScheduler.getInstance().scheduleCommand(() -> {
            try {
                // showAll switches from the patient column user_id to the account-holder column
                // parent_id; both lists come newest first.
                if (showAll) {
                    source.setResult(DatabaseClient.getInstance(context).getAppDatabase().mediaDao().getAllLocalMedia(userId));
                } else {
                    source.setResult(DatabaseClient.getInstance(context).getAppDatabase().mediaDao().getAll(userId));
                }
            } catch (Exception e) {
                source.setException(e);
            }
        });
        return source.getTask();
    }

    /**
     * Cached online media of one patient, or with showAll of the whole account.
     */
    public static Task<List<OnlineMedia>> getOnlineMediaFromDB(Context context, int patientId, boolean showAll) {
        TaskCompletionSource<List<OnlineMedia>> source = new TaskCompletionSource<>();
        MouthCAMTaskScheduler.getInstance().scheduleCommand(() -> {
            try {
                if (showAll) {
                    source.setResult(DatabaseClient.getInstance(context).getAppDatabase().onlineMediaDao().getAll());
                } else {
                    source.setResult(DatabaseClient.getInstance(context).getAppDatabase().onlineMediaDao().getAll(patientId));
                }
            } catch (Exception e) {
                source.setException(e);
            }
        });
        return source.getTask();
    }

    /**
     * Starts the upload of local media as unique work, once a network is there; a running upload
     * is kept.
     */
    public static void initiateMouthCamUpload(Context context, boolean uploadAll) {
        // The flag reaches UploadWorker as input data under the key "uploadAll", so the worker has
        // to read that same key; the constraint holds the work until a network is connected.
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(UploadWorker.class)
                .setInputData(new Data.Builder().putBoolean("uploadAll", uploadAll).build())
                .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build();
        // With KEEP, a call made while the named work is still enqueued or running is dropped,
        // along with its uploadAll value.
        WorkManager.getInstance(context).enqueueUniqueWork(UPLOAD_WORK_NAME, ExistingWorkPolicy.KEEP, request);
    }

    public static boolean isWorkScheduled(Context context, String name) {
        try {
            // get() blocks until WorkManager answers, so this holds up the calling thread; any
            // failure is logged and treated as not scheduled.
            for (WorkInfo info : WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get()) {
                // Only running or enqueued work counts; blocked, succeeded, failed and cancelled
                // entries do not.
                if (info.getState() == WorkInfo.State.RUNNING || info.getState() == WorkInfo.State.ENQUEUED) {
                    return true;
                }
            }
        } catch (Exception e) {
            Timber.e(e);
        }
        return false;
    }

    /**
     * Asks the server whether requiredSize bytes still fit: 1 when they do, 0 when the storage is
     * full, -1 when the server could not tell.
     */
    public static int checkStorageAvailable(Context context, long requiredSize) {
        JsonObject body = new JsonObject();
        body.addProperty("user_id", SessionManager.getInstance(context).getUserID());
        try {
            // execute() is synchronous, and Android rejects network calls on the main thread;
            // there the call fails and this method returns -1.
            Response<FileStorage> response = ApiClient.getRetrofitInstance(context, BuildConfig.API_HOST)
                    .create(ApiService.class).calculateStorage(body).execute();
            FileStorage storage = response.body();
            // A null body, as on an error response, or any status other than 1 means the server
            // gave no usable answer.
            if (storage == null || storage.getStatus() != 1) return -1;
            // Equal sizes count as fitting: 500 bytes remaining with 500 required gives 1, and 499
            // remaining gives 0.
            return storage.getRemaining_size() >= requiredSize ? 1 : 0;
        } catch (Exception e) {
            Timber.e(e);
            return -1;
        }
    }
}
