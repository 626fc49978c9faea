/*
 * On process start keeps a static reference to itself, plants a debug log tree, starts the network
 * helpers, registers the activity lifecycle listener and enqueues the periodic sync, in that
 * order.
 */
package com.prirero.mouthcam;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;
import androidx.work.Configuration;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.prirero.mouthcam.db.Person;
import com.prirero.mouthcam.v2.internal.ActivityLifecycleListener;
import com.prirero.mouthcam.v2.internal.NetworkRequestManager;
import com.prirero.mouthcam.v2.internal.NetworkStatusManager;
import com.prirero.mouthcam.v2.internal.SyncWorker;

import java.util.List;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

/**
 * Starts the app-wide services once and schedules the background sync.
 */
public class ApplicationController extends Application implements Configuration.Provider {
    public static final String SYNC_WORK_NAME = "mouthcam_sync";
    /**
     * Patient list shared across screens; AddFamilyMember posts the refreshed list here.
     */
    public static MutableLiveData<List<Person>> patientProfiles = new MutableLiveData<>();
    private static ApplicationController instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Planting only when no tree exists keeps log lines from printing twice.
        if (Timber.treeCount() == 0) {
            Timber.plant(new Timber.DebugTree());
        }
        NetworkRequestManager.initialize(this);
        NetworkStatusManager.initialize(this);
        registerActivityLifecycleCallbacks(ActivityLifecycleListener.getInstance());
        // Fifteen minutes is WorkManager's minimum repeat interval; each run waits for a connected
        // network.
        PeriodicWorkRequest syncRequest = new PeriodicWorkRequest.Builder(SyncWorker.class, 15, TimeUnit.MINUTES)
                .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build();
        // KEEP leaves an already scheduled job of this name untouched, so each app start doesn't
        // restart its timer.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(SYNC_WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, syncRequest);
    }

    public static ApplicationController getInstance() {
        // Null until onCreate has run.
        return instance;
    }

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
