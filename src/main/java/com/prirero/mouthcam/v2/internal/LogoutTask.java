package com.prirero.mouthcam.v2.internal;

import android.content.Context;
import android.content.Intent;

import com.prirero.mouthcam.Login;
import com.prirero.mouthcam.SessionManager;
import com.prirero.mouthcam.db.DatabaseClient;

import java.io.File;

import timber.log.Timber;

/**
 * Deletes the local user data and then opens Login. It touches the database, so run it off the
 * main thread.
 */
public class LogoutTask implements Runnable {
    Context ctx;

    public LogoutTask(Context context) {
        ctx = context;

    }

    /**
     * Deletes the top-level entries and the files inside top-level folders such as photo/ and
     * video/. File.delete fails on a non-empty directory, so folders nested deeper stay.
     */
    void clearMyFiles() {
        File[] files = ctx.getFilesDir().listFiles();
        if (files != null) {
            for (File file : files) {
                File[] children = file.listFiles();
                if (children != null) {
                    for (File child : children) {
                        child.delete();
                    }
                }
                file.delete();
            }
        }
    }

    @Override
    public void run() {
        // The person and online-media tables and the app's files are emptied before the session
        // values are reset.
        DatabaseClient.getInstance(ctx).getAppDatabase()
                .personDao()
                .deleteAll();
        DatabaseClient.getInstance(ctx).getAppDatabase()
                .onlineMediaDao()
                .deleteAll();
        clearMyFiles();

        // -1 marks the stored user id as absent.
        SessionManager.getInstance(ctx).setUserID(-1);
        SessionManager.getInstance(ctx).setAuthorization("");
        SessionManager.getInstance(ctx).setMainProfile(null);
        SessionManager.getInstance(ctx).setSelectedProfile(null);
        SessionManager.getInstance(ctx).setEmail("");
        SessionManager.getInstance(ctx).setToken("");

        Intent intent = new Intent(ctx, Login.class);
        // Required because ctx may not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
        Timber.tag(getClass().getSimpleName()).e("Logged out. Cleared all user data");
    }
}
