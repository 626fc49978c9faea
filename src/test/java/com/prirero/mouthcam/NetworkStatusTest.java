/*
 * Tests two parts of NetworkStatusManager. The first test toggles the app's ping check through a
 * marker file and follows the Home banner and the states sent to a listener attached to Home.
 * check() starts a new check task on each call and waits for it, so a waitFor built on it repeats
 * the ping on each poll. The second test sends a patient sync request with a token the server
 * refuses, then checks the logout: the session is cleared, Login opens, a toast shows and the
 * stored people are removed.
 */
package com.prirero.mouthcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;

import com.google.android.gms.tasks.Task;
import com.google.gson.JsonObject;
import com.prirero.mouthcam.db.DatabaseClient;
import com.prirero.mouthcam.db.Person;
import com.prirero.mouthcam.v2.Home;
import com.prirero.mouthcam.v2.internal.NetworkRequest;
import com.prirero.mouthcam.v2.internal.NetworkRequestManager;
import com.prirero.mouthcam.v2.interfaces.NetworkConnectionListener;
import com.prirero.mouthcam.v2.internal.NetworkCheckTask;
import com.prirero.mouthcam.v2.internal.NetworkStatusManager;
import com.prirero.mouthcam.v2.internal.NetworkStatusManager.NetworkState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/** The status banner over the network check, and the logout on a "401" answer. */
@RunWith(RobolectricTestRunner.class)
public class NetworkStatusTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.setUp();
    }

    @Test
    public void homeBannerFollowsTheNetworkCheck() throws Exception {
        TestSupport.grantHomePermissions(app);
        TestSupport.signedInUser(app, "network.1@example.com");
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        View banner = home.findViewById(R.id.statusView);
        // Every state published to the screen's listeners, the 10-second timer's included.
        List<NetworkState> seen = new CopyOnWriteArrayList<>();
        NetworkStatusManager.attachNetworkStatusListener(home, new NetworkConnectionListener() {
            @Override
            public void onNetworkStatusChange(NetworkState state) {
                seen.add(state);
            }
        });

        // The ping stand-in (stubs/bin/ping) answers "down" while this file exists.
        File down = new File("target/ping-down");
        // The file is deleted in finally, so later checks see the network up even if this wait
        // fails.
        Files.write(down.toPath(), new byte[0]);
        try {
            // Both conditions must hold together: the check reports UNAVAILABLE and the banner is
            // shown.
            TestSupport.waitFor(() -> check() == NetworkState.UNAVAILABLE && banner.getVisibility() == View.VISIBLE);
        } finally {
            Files.delete(down.toPath());
        }
        TestSupport.waitFor(() -> check() == NetworkState.CONNECTED && banner.getVisibility() == View.GONE);
        // Keeps the states after the last UNAVAILABLE. For example, [CONNECTED, UNAVAILABLE,
        // CONNECTION_BACK, CONNECTED] gives [CONNECTION_BACK, CONNECTED].
        List<NetworkState> back = seen.subList(seen.lastIndexOf(NetworkState.UNAVAILABLE) + 1, seen.size());
        assertEquals(NetworkState.CONNECTION_BACK, back.get(0));
        assertEquals(NetworkState.CONNECTED, back.get(back.size() - 1));
    }

    /** Runs the app's network check (the ping) and returns the state it reached. */
    private static NetworkState check() {
        NetworkCheckTask task = NetworkStatusManager.getCurrentNetworkState();
        try {
            TestSupport.waitFor(task::isComplete);
        } catch (InterruptedException e) {
            // check() runs inside waitFor predicates, which cannot throw checked exceptions, so
            // the interrupt becomes an AssertionError.
            throw new AssertionError(e);
        }
        return task.getResult();
    }

    @Test
    public void unauthorizedAnswerLogsOut() throws Exception {
        Person person = TestSupport.signedInUser(app, "network.2@example.com");
        // Replaces the session's token with one the server refuses.
        SessionManager.getInstance(app).setAuthorization("expired-token");
        JsonObject body = new JsonObject();
        body.addProperty("user_id", "" + person.getUser_id());
        Task<JsonObject> answer = NetworkRequestManager.performRequest(
                new NetworkRequest(app, NetworkRequest.REQUEST_PATIENT_SYNC, body));

        // Opening Login is the logout's last step.
        TestSupport.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        // A user id of -1 means the session has been cleared.
        assertEquals(-1, SessionManager.getInstance(app).getUserID());
        assertEquals(Login.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Your session has expired, please sign in again", ShadowToast.getTextOfLatestToast());
        // The logout also clears the main profile and deletes the user's stored people.
        assertNull(SessionManager.getInstance(app).getMain_Profile());
        AtomicInteger rows = new AtomicInteger();
        TestSupport.inBackground(() -> rows.set(DatabaseClient.getInstance(app).getAppDatabase()
                .personDao().getAll(person.getUser_id()).size()));
        assertEquals(0, rows.get());
        TestSupport.waitFor(answer::isComplete);
        // The request task fails with the same message as the toast.
        assertEquals("Your session has expired, please sign in again", answer.getException().getMessage());
    }
}
