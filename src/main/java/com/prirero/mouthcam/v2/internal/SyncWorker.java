/*
 * Runs as a WorkManager job that syncs the patient list first and then each patient's online
 * media, blocking the worker thread on each step. The patient step must finish before media
 * starts, because the media step reads the Person rows that the patient step writes. A timeout or
 * failure in either step returns Result.failure. The media step waits up to 300_000 ms, five
 * minutes, because it covers all patients.
 */
package com.prirero.mouthcam.v2.internal;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.prirero.mouthcam.SessionManager;
import com.prirero.mouthcam.db.DatabaseClient;
import com.prirero.mouthcam.db.Person;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class SyncWorker extends Worker {
    Context context;
    String user_id;

    private final int MAX_PATIENT_SYNC_TIME_MILLIS = 20_000;
    private final int MAX_MEDIA_SYNC_TIME_MILLIS = 300_000;

    public SyncWorker(Context cntx, @NonNull WorkerParameters params) {
        super(cntx, params);
        this.context = cntx;
        // The user id is read once, when the worker is built, and turned into a String for the
        // request body.
        this.user_id = SessionManager.getInstance(this.context).getUserID() + "";
    }

    @NonNull
    @Override
    public Result doWork() {
        try {
            // Waits up to 20_000 ms; a 401, a thrown error or a status that leaves the task
            // incomplete ends here as failure, and media sync never starts.
            Tasks.await(syncPatients(), MAX_PATIENT_SYNC_TIME_MILLIS, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            return Result.failure();
        }
        try {
            Tasks.await(syncPatientMedia(), MAX_MEDIA_SYNC_TIME_MILLIS, TimeUnit.MILLISECONDS);
            return Result.success();
        } catch (Exception e) {
            return Result.failure();
        }
    }


    Task<Boolean> syncPatients() {
        TaskCompletionSource<Boolean> taskCompletionSource = new TaskCompletionSource<>();
        MouthCAMTaskScheduler.getInstance().scheduleCommand(
                new PatientSyncTask(this.context, this.user_id, taskCompletionSource)
        );
        return taskCompletionSource.getTask();
    }

    Task<Boolean> syncPatientMedia() {
        TaskCompletionSource<Boolean> taskCompletionSource = new TaskCompletionSource<>();

        // The database read runs off the worker thread; the task completes when every patient's
        // media sync has ended, at once when there are no patients.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(new Runnable() {
            @Override
            public void run() {
                // If this read throws, taskCompletionSource is never completed and doWork fails
                // after its five-minute wait.
                List<Person> patients = DatabaseClient.getInstance(context)
                        .getAppDatabase().personDao().getAll(SessionManager.getInstance(context).getUserID());

                List<Task<Boolean>> patientTasks = new ArrayList<>();
                for (Person pt : patients) {
                    // Each patient has its own completion source, so the wait ends with the last.
                    TaskCompletionSource<Boolean> patientResult = new TaskCompletionSource<>();
                    patientTasks.add(patientResult.getTask());
                    MouthCAMTaskScheduler.getInstance().scheduleCommand(
                            new PatientOnlineMediaSyncTask(context,pt.getUser_id()+"", patientResult)
                    );
                }
                // Runnable::run completes the source on whichever thread finishes the last patient
                // task, and the result is true even when some patients reported false.
                Tasks.whenAll(patientTasks).addOnCompleteListener(Runnable::run, task -> taskCompletionSource.setResult(true));
            }
        });
        executor.shutdown();

        return taskCompletionSource.getTask();
    }


}
