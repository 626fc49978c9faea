/*
 * Exercises the upload path end to end against the local API server. Each test signs in a fresh
 * account, writes a photo file with its Media row, opens GalleryActivity or Home, presses "Sync
 * now" and then polls WorkManager for the state of the unique upload work. Success is judged by
 * the row leaving the media table and an OnlineMedia row whose URL serves the same bytes; failure
 * is judged by the row staying and by the sync-in-progress and storage-issue views. The
 * full-storage test restores the quota property it changes, so later tests see the usual limit.
 */
package com.prirero.mouthcam.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.view.View;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.google.gson.JsonObject;
import com.prirero.mouthcam.R;
import com.prirero.mouthcam.SessionManager;
import com.prirero.mouthcam.TestSupport;
import com.prirero.mouthcam.Utils;
import com.prirero.mouthcam.db.AppDatabase;
import com.prirero.mouthcam.db.DatabaseClient;
import com.prirero.mouthcam.db.Media;
import com.prirero.mouthcam.db.OnlineMedia;
import com.prirero.mouthcam.db.Person;
import com.prirero.mouthcam.v2.GalleryActivity;
import com.prirero.mouthcam.v2.Home;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * "Sync now" in the local gallery enqueues the unique work "mouthcam_upload", whose
 * UploadWorker checks the storage, uploads the file (301) and moves its row to the online cache.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadWorkerTest {
    /**
     * System property the full-storage test sets and afterwards restores.
     */
    private static final String QUOTA = "standin.storage.quota";
    private Application app;
    private Person person;
    /**
     * Built from the account's unique email, so each test uploads different bytes, later compared
     * byte for byte with the download.
     */
    private byte[] photo;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.setUp();
        // As on a device, the app runs in the process named after its package (WorkManager runs
        // work only there) and is online (the upload waits for a validated network). WorkManager
        // keeps its instance in a static field: bind a new one to this test's Application at once,
        // as a fresh process would (ApplicationController provides the configuration).
        app.getApplicationInfo().processName = app.getPackageName();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The capabilities are attached to the active network, so a check for INTERNET plus
        // VALIDATED on it succeeds.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        // Both fields are cleared so no instance left by an earlier test can be returned in place
        // of a new one.
        for (String name : new String[]{"sDefaultInstance", "sDelegatedInstance"}) {
            Field field = WorkManagerImpl.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        // Creates the instance now, bound to this Application, before any screen enqueues work.
        WorkManager.getInstance(app);
        // The server lives for the whole run, so a nanoTime-based email gives every test its own
        // account.
        person = TestSupport.signedInUser(app, "upload" + System.nanoTime() + "@example.com");
        // GalleryActivity is opened directly, without Home, so the static profile fields are
        // pointed at this account by hand.
        Home.selectedProfile = person;
        Home.mainProfile = person;
        photo = ("JPEG bytes of " + person.getEmail()).getBytes();
        // Every test starts with one pending photo for the account holder.
        addMedia(person, "local-1", photo);
    }

    @Test
    public void syncNowUploadsTheFileAndMovesItsRowOnline() throws Exception {
        syncNow();
        TestSupport.waitFor(() -> state() == WorkInfo.State.SUCCEEDED);
        // The uploaded row is gone from the local table for the holder.
        assertTrue(localRows().isEmpty());
        List<OnlineMedia> online = new ArrayList<>();
        TestSupport.inBackground(() -> online.addAll(db().onlineMediaDao().getAll(person.getUser_id())));
        assertEquals(1, online.size());
        // The cached URL points at the server; downloading it must return exactly the bytes
        // written to the file.
        try (InputStream in = new URL(online.get(0).getUrl()).openStream()) {
            assertArrayEquals(photo, in.readAllBytes());
        }
    }

    @Test
    public void fullStorageKeepsTheFileAndShowsTheStorageIssue() throws Exception {
        // The stand-in server reads the quota on each request.
        String before = System.getProperty(QUOTA);
        // A quota the server rejects the upload under, so the worker reports a storage problem.
        System.setProperty(QUOTA, "4");
        try {
            GalleryActivity activity = syncNow();
            // The work ends FAILED, the storage-issue view appears, the in-progress view is hidden
            // and the row stays for a later attempt.
            TestSupport.waitFor(() -> state() == WorkInfo.State.FAILED);
            TestSupport.waitFor(() -> activity.findViewById(R.id.ll_storage_issue).getVisibility() == View.VISIBLE);
            assertEquals(View.GONE, activity.findViewById(R.id.ll_sync_in_progress).getVisibility());
            assertEquals(1, localRows().size());
        } finally {
            // Puts back the earlier value, or clears the property if there was none, so other
            // tests see the usual quota.
            if (before == null) System.clearProperty(QUOTA);
            else System.setProperty(QUOTA, before);
        }
    }

    @Test
    public void syncNowUploadsTheMemberPickedThroughViewAll() throws Exception {
        // Registers the member on the server with the account's token, so the server accepts
        // uploads for the returned patient id.
        JsonObject details = new JsonObject();
        details.addProperty("first_name", "Dee");
        details.addProperty("relationship_type", "Daughter");
        Person member = new Person();
        member.setName("Dee");
        member.setMobile("9876543211");
        member.setEmail("dee@example.com");
        member.setUser_id(TestSupport.post("webservice/addPatient", details,
                SessionManager.getInstance(app).getAuthorization()).get("patient_id").getAsInt());
        // The member belongs to the holder; addMedia also records the holder as the row's parent.
        member.setParent_user_id(person.getUser_id());
        addMedia(member, "member-1", new byte[]{1, 2, 3});
        TestSupport.grantHomePermissions(app);
        Home home = Robolectric.buildActivity(Home.class).setup().get();

        // View all starts a picker for a result; the test answers it as if this member had been
        // picked, returned under "selectedProfile".
        home.findViewById(R.id.tv_view_all).performClick();
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("selectedProfile", member));
        // The sync button may not exist until Home has handled the result, so the null check
        // guards the first polls.
        TestSupport.waitFor(() -> home.findViewById(R.id.btn_sync_now) != null && home.findViewById(R.id.btn_sync_now).isShown());
        home.findViewById(R.id.btn_sync_now).performClick();
        TestSupport.waitFor(() -> state() == WorkInfo.State.SUCCEEDED);
        // Only the picked member's file is uploaded; the holder's photo from setUp stays local.
        assertTrue(rows(member).isEmpty());
        assertEquals(1, localRows().size());
    }

    @Test
    public void rejectedUploadEndsTheSyncInProgress() throws Exception {
        // The server refuses files of a patient outside the account.
        Person stranger = new Person();
        // An id offset by 100000 from the holder's, which the server does not know under this
        // account.
        stranger.setUser_id(person.getUser_id() + 100_000);
        addMedia(stranger, "stranger-1", new byte[]{4, 5, 6});

        GalleryActivity activity = syncNow();
        TestSupport.waitFor(() -> state() == WorkInfo.State.FAILED);
        TestSupport.waitFor(() -> activity.findViewById(R.id.ll_sync_in_progress).getVisibility() == View.GONE);
        // The refused file keeps its local row.
        assertEquals(1, rows(stranger).size());
    }

    /**
     * Writes the content to files/photo/<id>.jpg and stores a row whose url is that absolute path,
     * whose patient is the given person and whose parent is always the holder, so account-wide
     * queries include it.
     */
    private void addMedia(Person patient, String id, byte[] content) throws Exception {
        File file = new File(app.getFilesDir(), "photo/" + id + ".jpg");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        Media media = new Media();
        media.setMedia_id(id);
        media.setName(file.getName());
        media.setUrl(file.getAbsolutePath());
        media.setDate_modified("1700000000");
        media.setUser_id(String.valueOf(patient.getUser_id()));
        media.setParent_id(String.valueOf(person.getUser_id()));
        TestSupport.inBackground(() -> db().mediaDao().insert(media));
    }

    /**
     * Waits for the sync-info card, which appears once the gallery has found pending rows, then
     * presses Sync now and checks that the in-progress view shows at once, before the work has
     * run.
     */
    private GalleryActivity syncNow() throws Exception {
        GalleryActivity activity = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        TestSupport.waitFor(() -> activity.findViewById(R.id.card_sync_info).getVisibility() == View.VISIBLE);
        activity.findViewById(R.id.btn_sync_now).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_sync_in_progress).getVisibility());
        return activity;
    }

    /**
     * Reads the unique work by name and returns the state of its first entry, or null before
     * anything is enqueued, which waitFor treats as not yet done; checked exceptions are wrapped
     * because waitFor takes a BooleanSupplier.
     */
    private WorkInfo.State state() {
        try {
            List<WorkInfo> infos = WorkManager.getInstance(app).getWorkInfosForUniqueWork(Utils.UPLOAD_WORK_NAME).get();
            return infos.isEmpty() ? null : infos.get(0).getState();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private List<Media> localRows() throws Exception {
        return rows(person);
    }

    /**
     * The query runs on a background thread, as Room requires, and inBackground waits for it, so
     * the list is complete when returned.
     */
    private List<Media> rows(Person patient) throws Exception {
        List<Media> rows = new ArrayList<>();
        TestSupport.inBackground(() -> rows.addAll(db().mediaDao().getAll(patient.getUser_id())));
        return rows;
    }

    private AppDatabase db() {
        return DatabaseClient.getInstance(app).getAppDatabase();
    }
}
