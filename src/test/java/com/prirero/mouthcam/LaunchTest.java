/*
 * Follows the start of the app through Home, the launcher activity. Without permissions, Home
 * finishes and opens PermissionActivity. That screen asks for four permissions and then returns to
 * Home, which sends a user with no session to Login. With permissions and a session, Home stays
 * open and selects the signed-in profile.
 */
package com.prirero.mouthcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.prirero.mouthcam.v2.Home;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.HashSet;

/** The launcher, the permission gate and the session check. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * The permissions the gate must request; they are compared as sets, so order does not matter.
     */
    private static final String[] PERMS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.setUp();
    }

    @Test
    public void launcherAsksForPermissionsThenSendsToLoginWithoutSession() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(Home.class.getName(), launch.getComponent().getClassName());
        Home home = Robolectric.buildActivity(Home.class, launch).setup().get();
        // Home finishes at once when permissions are missing.
        assertTrue(home.isFinishing());
        // The rest of onCreate still runs; the gate comes first.
        Intent next = firstStarted(home);
        assertEquals(PermissionActivity.class.getName(), next.getComponent().getClassName());

        PermissionActivity gate = Robolectric.buildActivity(PermissionActivity.class, next).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(gate).getLastRequestedPermission();
        assertEquals(new HashSet<>(Arrays.asList(PERMS)), new HashSet<>(Arrays.asList(asked.requestedPermissions)));
        assertFalse(gate.isFinishing());
        // The user allows all four in the system dialog.
        shadowOf(app).grantPermissions(PERMS);
        int[] granted = new int[asked.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        gate.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        assertTrue(gate.isFinishing());
        next = firstStarted(gate);
        assertEquals(Home.class.getName(), next.getComponent().getClassName());

        // Permissions are granted now but there is no session, so Home goes on to Login.
        home = Robolectric.buildActivity(Home.class, next).setup().get();
        assertTrue(home.isFinishing());
        assertEquals(Login.class.getName(), firstStarted(home).getComponent().getClassName());
    }

    /** The first screen the activity opened (the permission request has no component). */
    private static Intent firstStarted(Activity activity) {
        Intent first = null;
        // getNextStartedActivity returns the most recent start first, so the last intent kept is
        // the earliest screen opened. The loop also drains the queue, so later calls see only new
        // starts.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null) first = next;
        }
        return first;
    }

    @Test
    public void homeStaysWithSessionAndPermissions() throws Exception {
        shadowOf(app).grantPermissions(PERMS);
        TestSupport.signedInUser(app, "launch.1@example.com");
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        // Lets pending main-looper work run before checking that Home stayed open.
        TestSupport.waitFor(() -> true);
        assertFalse(home.isFinishing());
        // With a session and permissions, Home opens no other screen.
        assertNull(shadowOf(home).getNextStartedActivity());
        assertEquals("launch.1@example.com", Home.selectedProfile.getEmail());
    }
}
