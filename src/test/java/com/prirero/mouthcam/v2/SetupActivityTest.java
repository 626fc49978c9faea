/*
 * Robolectric tests for SetupActivity's first sync. The first test builds real server state: it
 * adds a family member through addPatient, uploads a photo for that member, and stores a local
 * Person the server does not know. It then runs the activity until it finishes and checks that
 * Home starts, that the progress bar ends at 2 of 2, and that the stored patients and online media
 * match the server. The second test swaps the API host for a local HttpServer that answers every
 * request with one fixed JSON body, and restores the host afterwards. upload sends the photo
 * through the app's own request class and returns the image URL.
 */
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
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.RequestBody;

/** The first sync stores the server's patients and their online media, then opens Home. */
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
        // The server's patient_id becomes the member's user id, and the same id is used for the
        // media upload and the lookups below.
        int memberId = TestSupport.post("webservice/addPatient", member, token).get("patient_id").getAsInt();
        String url = upload(app, memberId);
        AppDatabase db = DatabaseClient.getInstance(app).getAppDatabase();
        // This row's id, memberId plus 1000, has no match on the server; the later count of two
        // rows checks what the sync leaves in place.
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
        // Both max and progress are 2, so the bar is full when Home opens.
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
        // The server's "2010-02-03" comes back stored as "02/03/2010", month first; first and last
        // name are joined, and mobile code "1" is stored as "US".
        assertEquals("02/03/2010", bob.getDob());
        assertEquals("US", bob.getMobile_code());
        assertEquals("Ann Lee", SessionManager.getInstance(app).getMain_Profile().getName());
        assertEquals(1, media.get().size());
        // The one uploaded photo is cached with the same URL the upload returned.
        assertEquals(url, media.get().get(0).getUrl());
    }

    @Test
    public void incompleteAnswersStillOpenHome() throws Exception {
        Application app = TestSupport.setUp();
        SessionManager.getInstance(app).setUserID(7);
        // The host setting is saved here and put back in finally, so later tests reach the real
        // server again.
        String before = System.getProperty(ApiClient.API_HOST_PROPERTY);
        // A patient without a mobile code; the media answer then has no image list.
        HttpServer server = answering("{\"status\":\"1\",\"datas\":[{\"id\":\"7\",\"user_id\":\"7\",\"is_primary\":\"1\"}]}");
        try {
            SetupActivity activity = Robolectric.buildActivity(SetupActivity.class).setup().get();
            TestSupport.waitFor(activity::isFinishing);
            assertEquals(Home.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        } finally {
            server.stop(0);
            System.setProperty(ApiClient.API_HOST_PROPERTY, before);
        }
    }

    /** Points the API setting at a server that gives every request the same JSON answer. */
    public static HttpServer answering(String json) throws IOException {
        // Port 0 lets the system choose a free port on the loopback address; the host and port
        // actually bound are read back when the API host is set below.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The request body is read to the end before the answer is written.
            exchange.getRequestBody().readAllBytes();
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            // Status 200 with the exact body length, so the client reads a complete JSON answer.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Any later API call goes to this server under the /api/v2/ path until the property is
        // reset.
        System.setProperty(ApiClient.API_HOST_PROPERTY,
                "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/api/v2/");
        return server;
    }

    /** Uploads a photo for the patient through the app's own upload request; returns its URL. */
    private static String upload(Application app, int patientId) throws Exception {
        File photo = new File(app.getCacheDir(), "photo_" + patientId + ".jpg");
        Files.write(photo.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3});
        Map<String, RequestBody> parts = new HashMap<>();
        // The key carries the photo's file name after the field name, and file_type[] marks the
        // part as an image.
        parts.put("uploaded_file[]\"; filename=\"" + photo.getName(), ApiClient.createRequestBody(photo));
        parts.put("patient_id", ApiClient.createRequestBody("" + patientId));
        parts.put("file_type[]", ApiClient.createRequestBody("image"));
        Task<JsonObject> answer = NetworkRequestManager.performRequest(
                new NetworkRequest(app, NetworkRequest.REQUEST_MOUTHCAM_UPLOAD_IMAGE, parts));
        // The task's result is read only after waitFor sees it complete.
        TestSupport.waitFor(answer::isComplete);
        return answer.getResult().getAsJsonObject("data").get("image_url").getAsString();
    }
}
