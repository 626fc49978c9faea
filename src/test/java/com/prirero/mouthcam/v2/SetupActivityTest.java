package com.prirero.mouthcam.v2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.prirero.mouthcam.R;
import com.prirero.mouthcam.SessionManager;
import com.prirero.mouthcam.TestSupport;
import com.prirero.mouthcam.common.ApiClient;
import com.prirero.mouthcam.db.AppDatabase;
import com.prirero.mouthcam.db.DatabaseClient;
import com.prirero.mouthcam.db.OnlineMedia;
import com.prirero.mouthcam.db.Person;
import com.prirero.mouthcam.v2.internal.NetworkRequest;
import com.prirero.mouthcam.v2.internal.NetworkRequestManager;
import com.google.android.gms.tasks.Task;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.RequestBody;

/** Job 6: the first sync stores the server's patients and their online media, then opens Home. */
@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {

    @Test
    public void firstSyncStoresPatientsAndMediaThenOpensHome() throws Exception {
        Application app = TestSupport.setUp();
        Person holder = TestSupport.signedInUser(app, "setup@example.com");
        String token = SessionManager.getInstance(app).getAuthorization();
        JsonObject member = new JsonObject();
        member.addProperty("first_name", "Bob");
        member.addProperty("last_name", "Lee");
        member.addProperty("dob", "2010-02-03");
        member.addProperty("mobile_code", "1");
        int memberId = TestSupport.post("webservice/addPatient", member, token).get("patient_id").getAsInt();
        String url = upload(app, memberId);
        AppDatabase db = DatabaseClient.getInstance(app).getAppDatabase();
        Person stale = new Person();
        stale.setUser_id(memberId + 1000);
        stale.setParent_user_id(holder.getUser_id());
        TestSupport.inBackground(() -> db.personDao().insert(stale));

        SetupActivity activity = Robolectric.buildActivity(SetupActivity.class).setup().get();
        TestSupport.waitFor(activity::isFinishing);
        TestSupport.waitFor(() -> true); // progress updates posted before the finish

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Home.class.getName(), next.getComponent().getClassName());
        LinearProgressIndicator progress = activity.findViewById(R.id.pdg);
        assertEquals(2, progress.getMax());
        assertEquals(2, progress.getProgress());

        AtomicReference<List<Person>> people = new AtomicReference<>();
        AtomicReference<List<OnlineMedia>> media = new AtomicReference<>();
        TestSupport.inBackground(() -> {
            people.set(db.personDao().getAll(holder.getUser_id()));
            media.set(db.onlineMediaDao().getAll(memberId));
        });
        assertEquals(2, people.get().size());
        Person bob = people.get().get(1);
        assertEquals(memberId, bob.getUser_id());
        assertEquals("Bob Lee", bob.getName());
        assertEquals("02/03/2010", bob.getDob());
        assertEquals("US", bob.getMobile_code());
        assertEquals("Ann Lee", SessionManager.getInstance(app).getMain_Profile().getName());
        assertEquals(1, media.get().size());
        assertEquals(url, media.get().get(0).getUrl());
    }

    /** Uploads a photo for the patient through the app's own upload request; returns its URL. */
    private static String upload(Application app, int patientId) throws Exception {
        File photo = new File(app.getCacheDir(), "photo_" + patientId + ".jpg");
        Files.write(photo.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3});
        Map<String, RequestBody> parts = new HashMap<>();
        parts.put("uploaded_file[]\"; filename=\"" + photo.getName(), ApiClient.createRequestBody(photo));
        parts.put("patient_id", ApiClient.createRequestBody("" + patientId));
        parts.put("file_type[]", ApiClient.createRequestBody("image"));
        Task<JsonObject> answer = NetworkRequestManager.performRequest(
                new NetworkRequest(app, NetworkRequest.REQUEST_MOUTHCAM_UPLOAD_IMAGE, parts));
        TestSupport.waitFor(answer::isComplete);
        return answer.getResult().getAsJsonObject("data").get("image_url").getAsString();
    }
}
