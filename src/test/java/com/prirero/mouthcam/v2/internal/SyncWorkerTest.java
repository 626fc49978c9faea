/*
 * Tests the background sync from its schedule to its stored results. Each test drives a different
 * exit of the sync tasks: a full run against the test server, a timeout after the shared result is
 * already set, a user with no stored patients, and a server answer with fields missing. The worker
 * is built through the application's own WorkManager configuration rather than with new, so it is
 * made the way the scheduled work would make it. Patients are added, and images uploaded, through
 * the real server endpoints before the worker runs.
 */
package com.prirero.mouthcam.v2.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.prirero.mouthcam.ApplicationController;
import com.prirero.mouthcam.SessionManager;
import com.prirero.mouthcam.TestSupport;
import com.prirero.mouthcam.common.ApiClient;
import com.prirero.mouthcam.db.AppDatabase;
import com.prirero.mouthcam.db.DatabaseClient;
import com.prirero.mouthcam.db.Person;
import com.prirero.mouthcam.v2.SetupActivityTest;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.RequestBody;

/** The background sync refreshes the patients, then each patient's online media. */
@RunWith(RobolectricTestRunner.class)
public class SyncWorkerTest {

    @Test
    public void scheduledSyncStoresPatientsThenTheirMedia() throws Exception {
        Application app = TestSupport.setUp();
        // The application schedules the sync as unique periodic work.
        List<WorkInfo> scheduled = WorkManager.getInstance(app)
                .getWorkInfosForUniqueWork(ApplicationController.SYNC_WORK_NAME).get();
        assertEquals(1, scheduled.size());
        assertTrue(scheduled.get(0).getTags().contains(SyncWorker.class.getName()));

        Person holder = TestSupport.signedInUser(app, "syncworker@example.com");
        JsonObject member = new JsonObject();
        member.addProperty("first_name", "Dee");
        member.addProperty("last_name", "Lee");
        member.addProperty("relationship_type", "Daughter");
        int memberId = TestSupport.post("webservice/addPatient", member,
                SessionManager.getInstance(app).getAuthorization()).get("patient_id").getAsInt();
        upload(app, memberId);
        AppDatabase db = DatabaseClient.getInstance(app).getAppDatabase();
        // A patient stored only locally, under the holder, with an id the server never issued
        // (member id + 1000), inserted before the sync so its result can be checked against it.
        Person gone = new Person();
        gone.setUser_id(memberId + 1000);
        gone.setParent_user_id(holder.getUser_id());
        TestSupport.inBackground(() -> db.personDao().insert(gone));

        SyncWorker worker = worker(app);
        AtomicReference<ListenableWorker.Result> result = new AtomicReference<>();
        // doWork runs off the test thread, as the database calls in this test do.
        TestSupport.inBackground(() -> result.set(worker.doWork()));
        assertEquals(ListenableWorker.Result.success(), result.get());

        AtomicReference<List<Person>> people = new AtomicReference<>();
        TestSupport.inBackground(() -> people.set(db.personDao().getAll(holder.getUser_id())));
        assertEquals(2, people.get().size());
        // Index 1 is the added member, so the holder's own row is expected first in this list.
        assertEquals("Dee Lee", people.get().get(1).getName());
        ExecutorService reader = Executors.newSingleThreadExecutor();
        // Polled rather than read once, because the member's media row is expected only some time
        // after doWork has returned.
        TestSupport.waitFor(() -> {
            try {
                return reader.submit(() -> db.onlineMediaDao().getAll(memberId).size()).get() == 1;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void aLaterPatientsTimeoutAfterTheFirstResultIsIgnored() throws Exception {
        Application app = TestSupport.setUp();
        Person holder = TestSupport.signedInUser(app, "synclate@example.com");
        // The patients share one completion source, which the first patient's media completed.
        TaskCompletionSource<Boolean> shared = new TaskCompletionSource<>();
        shared.setResult(true);
        PatientOnlineMediaSyncTask late = new PatientOnlineMediaSyncTask(app, "" + holder.getUser_id(), shared);
        // A zero limit makes this task time out at once, so it tries to complete the shared source
        // a second time; the assertion holds only if that later outcome is dropped without
        // throwing and without replacing true.
        late.MAX_SYNC_TIME = 0;
        TestSupport.inBackground(late);
        assertTrue(shared.getTask().getResult());
    }

    @Test
    public void noStoredPatientsEndsTheMediaSync() throws Exception {
        Application app = TestSupport.setUp();
        // With user id -1 the worker has no patients to go through, and the media task must still
        // complete, with true, rather than stay pending.
        SessionManager.getInstance(app).setUserID(-1);
        Task<Boolean> media = worker(app).syncPatientMedia();
        TestSupport.waitFor(media::isComplete);
        assertTrue(media.getResult());
    }

    @Test
    public void incompleteAnswersEndTheSyncTasks() throws Exception {
        Application app = TestSupport.setUp();
        SessionManager.getInstance(app).setUserID(7);
        // Saved so the finally block can put the host back after the stub server below has been
        // used.
        String before = System.getProperty(ApiClient.API_HOST_PROPERTY);
        // A patient without a mobile code, and no image list.
        HttpServer server = SetupActivityTest.answering("{\"status\":\"1\",\"datas\":[{\"id\":\"7\",\"user_id\":\"7\",\"is_primary\":\"1\"}]}");
        try {
            TaskCompletionSource<Boolean> patients = new TaskCompletionSource<>();
            TaskCompletionSource<Boolean> media = new TaskCompletionSource<>();
            TestSupport.inBackground(new PatientSyncTask(app, "7", patients));
            TestSupport.inBackground(new PatientOnlineMediaSyncTask(app, "7", media));
            TestSupport.waitFor(media.getTask()::isComplete);
            // The two tasks end differently on the same incomplete answer: the patient task fails
            // with an exception, while the media task completes normally with false.
            assertNotNull(patients.getTask().getException());
            assertFalse(media.getTask().getResult());
        } finally {
            server.stop(0);
            System.setProperty(ApiClient.API_HOST_PROPERTY, before);
        }
    }

    /** Built as WorkManager builds it: through the configured factory, with worker parameters. */
    private static SyncWorker worker(Application app) {
        Configuration config = ((Configuration.Provider) app).getWorkManagerConfiguration();
        // Random work id, empty input, no tags, first run attempt; the two trailing nulls leave
        // out progress and foreground updaters, which this test never uses.
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, 0, config.getExecutor(),
                new WorkManagerTaskExecutor(config.getExecutor()), config.getWorkerFactory(), null, null);
        // If the configured factory returns null, WorkManager's default fallback creates the
        // worker by reflection from the class name.
        return (SyncWorker) config.getWorkerFactory()
                .createWorkerWithDefaultFallback(app, SyncWorker.class.getName(), params);
    }

    private static void upload(Application app, int patientId) throws Exception {
        // nanoTime keeps file names distinct when several uploads share the cache directory.
        File photo = new File(app.getCacheDir(), "sync_" + System.nanoTime() + ".jpg");
        Files.write(photo.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, 4, 5, 6});
        Map<String, RequestBody> parts = new HashMap<>();
        // The key closes the part name and opens a filename attribute, so the multipart header
        // carries the file's name.
        parts.put("uploaded_file[]\"; filename=\"" + photo.getName(), ApiClient.createRequestBody(photo));
        parts.put("patient_id", ApiClient.createRequestBody("" + patientId));
        Task<JsonObject> answer = NetworkRequestManager.performRequest(
                new NetworkRequest(app, NetworkRequest.REQUEST_MOUTHCAM_UPLOAD_IMAGE, parts));
        TestSupport.waitFor(answer::isComplete);
        // The upload must succeed here so that the later media sync has a server image to store
        // for this patient.
        assertEquals("1", answer.getResult().get("status").getAsString());
    }
}
