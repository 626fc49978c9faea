/*
 * Builds Home for an account made through TestSupport, plus one extra patient row, and checks the
 * greeting, the avatar, the patient tiles in order and the intent each banner, tile and card
 * starts. A second test recreates Home while the gallery tab is open and checks that one fragment
 * remains and the avatar still opens the account screen.
 */
package com.prirero.mouthcam.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.prirero.mouthcam.AddFamilyMember;
import com.prirero.mouthcam.R;
import com.prirero.mouthcam.SessionManager;
import com.prirero.mouthcam.TestSupport;
import com.prirero.mouthcam.db.DatabaseClient;
import com.prirero.mouthcam.db.Person;
import com.prirero.mouthcam.v2.fragments.AccountFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The Home tab greets the account holder, shows the patient tiles and opens its links. */
@RunWith(RobolectricTestRunner.class)
public class HomeTabTest {

    @Test
    public void homeTabShowsProfileAndPatientsAndOpensLinks() throws Exception {
        Application app = TestSupport.setUp();
        TestSupport.grantHomePermissions(app);
        Person holder = TestSupport.signedInUser(app, "hometab@example.com");
        Person kid = new Person();
        // An id offset so it differs from the holder's; the patient exists only in the local
        // database, under the holder.
        kid.setUser_id(holder.getUser_id() + 5000);
        kid.setParent_user_id(holder.getUser_id());
        kid.setName("Kim Lee");
        kid.setRelationship_type("Daughter");
        TestSupport.inBackground(() -> DatabaseClient.getInstance(app).getAppDatabase().personDao().insert(kid));

        Home home = Robolectric.buildActivity(Home.class).setup().get();
        ViewGroup tiles = home.findViewById(R.id.parent_container);
        // Three tiles are expected: Add User, then the holder, then the extra patient.
        TestSupport.waitFor(() -> tiles.getChildCount() == 3);
        while (shadowOf(home).getNextStartedActivity() != null) ;

        // The loop above drained every activity Home started while loading, so each later
        // getNextStartedActivity returns the one the preceding click started.
        assertEquals("Hi, Ann Lee", ((TextView) home.findViewById(R.id.profile_name)).getText().toString());
        // The avatar is a TextDrawable rather than a loaded image.
        assertTrue(((ImageView) home.findViewById(R.id.image)).getDrawable() instanceof TextDrawable);
        assertEquals("Add User", name(tiles.getChildAt(0)));
        assertEquals("Ann Lee", name(tiles.getChildAt(1)));
        assertEquals("Kim Lee", name(tiles.getChildAt(2)));
        assertEquals("Daughter", ((TextView) tiles.getChildAt(2).findViewById(R.id.tv_relationship)).getText().toString());

        // The first tile is Add User and opens AddFamilyMember.
        tiles.getChildAt(0).performClick();
        assertEquals(AddFamilyMember.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        home.findViewById(R.id.banner_03_02).performClick();
        // This banner opens its web page through ACTION_VIEW.
        Intent banner = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, banner.getAction());
        assertEquals("https://www.dentalcare.example/blog/", banner.getDataString());

        home.findViewById(R.id.banner_04_01).performClick();
        // The share banner wraps an ACTION_SEND in a chooser; the shared text carries the app's
        // package id.
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("id=com.prirero.mouthcam"));

        // Capture asks which patient to capture for.
        home.findViewById(R.id.cv_capture).performClick();
        // getIntExtra returns 0 if "pageMode" is absent, so the check also proves the extra is
        // set.
        assertEquals(PatientsList.MODE_SELECT, shadowOf(home).getNextStartedActivity().getIntExtra("pageMode", 0));

        // A patient's tile makes that patient the selected profile.
        tiles.getChildAt(2).performClick();
        // The tile click updates both the session and Home's static field.
        assertEquals(kid.getUser_id(), SessionManager.getInstance(app).getSelected_Profile().getUser_id());
        assertEquals(kid.getUser_id(), Home.selectedProfile.getUser_id());
    }

    @Test
    public void homeRecreatedOnTheGalleryTabShowsOneHomeTabThatStillWorks() throws Exception {
        Application app = TestSupport.setUp();
        TestSupport.grantHomePermissions(app);
        TestSupport.signedInUser(app, "recreate@example.com");
        ActivityController<Home> controller = Robolectric.buildActivity(Home.class).setup();
        controller.get().findViewById(R.id.mnu_gallery).performClick();
        // Opening the gallery tab adds fragments; the test waits until three are attached before
        // recreating.
        TestSupport.waitFor(() -> controller.get().getSupportFragmentManager().getFragments().size() == 3);
        Home home = controller.recreate().get();
        // A condition that is already true still idles the main looper once, running pending
        // fragment work of the recreated activity.
        TestSupport.waitFor(() -> true);
        // The recreated Home holds a single fragment, the home tab, with nothing of the gallery
        // tab left over.
        assertEquals(1, home.getSupportFragmentManager().getFragments().size());
        home.findViewById(R.id.image).performClick();
        // The avatar still works after recreation: clicking it brings up AccountFragment.
        TestSupport.waitFor(() -> home.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof AccountFragment));
    }

    private static String name(View tile) {
        return ((TextView) tile.findViewById(R.id.tv_name)).getText().toString();
    }
}
