package com.prirero.mouthcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.tasks.Task;
import com.google.gson.JsonObject;
import com.prirero.mouthcam.db.DatabaseClient;
import com.prirero.mouthcam.db.Person;
import com.prirero.mouthcam.v2.Home;
import com.prirero.mouthcam.v2.internal.NetworkRequest;
import com.prirero.mouthcam.v2.internal.NetworkRequestManager;
import com.prirero.mouthcam.v2.internal.NetworkStatusManager.NetworkState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

/** Job 19: the status banner and the logout on a "401" answer. */
@RunWith(RobolectricTestRunner.class)
public class NetworkStatusTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.setUp();
    }

    @Test
    public void homeBannerShowsTheNetworkState() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        TestSupport.signedInUser(app, "network.1@example.com");
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        View banner = home.findViewById(R.id.statusView);

        home.onNetworkStatusChange(NetworkState.UNAVAILABLE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, banner.getVisibility());

        home.onNetworkStatusChange(NetworkState.CONNECTED);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, banner.getVisibility());

        // "Connection back" shows once drawn, then hides itself two seconds later.
        home.onNetworkStatusChange(NetworkState.CONNECTION_BACK);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, banner.getVisibility());
        banner.layout(0, 0, 1080, 90);
        banner.draw(new Canvas(Bitmap.createBitmap(1080, 90, Bitmap.Config.ARGB_8888)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void unauthorizedAnswerLogsOut() throws Exception {
        Person person = TestSupport.signedInUser(app, "network.2@example.com");
        SessionManager.getInstance(app).setAuthorization("expired-token");
        JsonObject body = new JsonObject();
        body.addProperty("user_id", "" + person.getUser_id());
        Task<JsonObject> answer = NetworkRequestManager.performRequest(
                new NetworkRequest(app, NetworkRequest.REQUEST_PATIENT_SYNC, body));

        // Opening Login is the logout's last step.
        TestSupport.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(-1, SessionManager.getInstance(app).getUserID());
        assertEquals(Login.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Your session has expired, please sign in again", ShadowToast.getTextOfLatestToast());
        assertNull(SessionManager.getInstance(app).getMain_Profile());
        AtomicInteger rows = new AtomicInteger();
        TestSupport.inBackground(() -> rows.set(DatabaseClient.getInstance(app).getAppDatabase()
                .personDao().getAll(person.getUser_id()).size()));
        assertEquals(0, rows.get());
        assertFalse(answer.isComplete());
    }
}
