package com.prirero.mouthcam;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.prirero.mouthcam.common.ApiClient;
import com.prirero.mouthcam.db.DatabaseClient;
import com.prirero.mouthcam.db.Person;
import com.prirero.mouthcam.v2.internal.NetworkRequestManager;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import standin.server.StandInApiServer;

/**
 * Shared by the tests: one stand-in server per run, the app's per-process singletons pointed at the
 * test's Application, and waiting on background work while the main looper runs.
 */
public final class TestSupport {
    /**
     * Static, so one server and one API host setting serve every test in the JVM; tests share the
     * server's state, which is why each test registers a distinct account.
     */
    private static StandInApiServer server;

    private TestSupport() {
    }

    /** Starts the stand-in server once, points the API setting at it and resets the singletons. */
    public static Application setUp() throws Exception {
        if (server == null) {
            // Port 0 lets the system choose a free port, and baseUrl() reports the one chosen. The
            // property is set only here because the URL never changes after the first start.
            server = StandInApiServer.start(0);
            System.setProperty(ApiClient.API_HOST_PROPERTY, server.baseUrl());
        }
        Application app = ApplicationProvider.getApplicationContext();
        // Each test gets a new Application. Replacing the stored context keeps the request manager
        // from holding the previous test's context.
        setStatic(NetworkRequestManager.class, "mContext", app);
        // With the instance cleared, the next getInstance(app) builds a database for this
        // Application instead of reusing the last test's.
        setStatic(DatabaseClient.class, "instance", null);
        return app;
    }

    /** Grants the four permissions Home asks for, as a user does on PermissionActivity. */
    public static void grantHomePermissions(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    public static String baseUrl() {
        return server.baseUrl();
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        // getDeclaredField plus setAccessible lets reflection write the field whatever its access
        // modifier. The null target in set() works because the field is static.
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // Idling runs the tasks posted to the main looper, so results that background work
            // hands back to the UI arrive before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // The condition is checked before the deadline, so a condition that first holds on the
            // last pass still succeeds.
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Runs work off the main thread, as Room requires, and waits for it. */
    public static void inBackground(Runnable work) throws Exception {
        // get() blocks until the work ends and rethrows its exception wrapped in
        // ExecutionException, so a failed insert fails the test.
        Executors.newSingleThreadExecutor().submit(work).get();
    }

    /** Posts JSON to the stand-in server as the app does, with the given authorization. */
    public static JsonObject post(String path, JsonObject body, String authorization) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Authorization", authorization);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // HttpURLConnection throws IOException here for an error status, so a refused request
        // fails the caller instead of returning a body.
        try (InputStream in = connection.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /**
     * Registers a new account on the server and stores its session and person row as a sign-in
     * does; returns the account holder.
     */
    public static Person signedInUser(Application app, String email) throws Exception {
        JsonObject register = new JsonObject();
        register.addProperty("firstname", "Ann");
        register.addProperty("lastname", "Lee");
        register.addProperty("email", email);
        register.addProperty("password", "secret1");
        register.addProperty("mobile", "9876543210");
        register.addProperty("mobile_code", "91");
        // No session exists yet, so registration goes out with an empty authorization. The answer
        // carries the user_id and token used below.
        JsonObject answer = post("webservice/Register", register, "");
        Person person = new Person();
        person.setName("Ann Lee");
        person.setParent(true);
        person.setUser_id(answer.get("user_id").getAsInt());
        // The account holder is its own parent; persons are grouped by parent id, as DaoTest
        // shows.
        person.setParent_user_id(person.getUser_id());
        person.setEmail(email);
        person.setMobile("9876543210");
        // Room rejects queries on the main thread, so the insert runs in the background.
        inBackground(() -> DatabaseClient.getInstance(app).getAppDatabase().personDao().insert(person));
        SessionManager session = SessionManager.getInstance(app);
        // The server's token becomes the session authorization, so later requests act as this
        // account.
        session.setAuthorization(answer.get("token").getAsString());
        session.setUserID(person.getUser_id());
        session.setMainProfile(person);
        session.setSelectedProfile(person);
        return person;
    }
}
