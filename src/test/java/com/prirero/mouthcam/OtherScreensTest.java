/*
 * Robolectric tests that start four activities against a signed-in account and drive each one's
 * main handler. Before every test, setUp signs in a fresh account, grants the home-screen
 * permissions and stores one media row owned by that account, so each gallery shows exactly one
 * item. The tests then check the greeting or name, the gallery count, logout, tab switching during
 * a pending online request, the family and camera lists, and closing from the toolbar. Static
 * state such as Dashboard.cameraManager and the session persists across tests, so tests reset or
 * assert it explicitly.
 */
package com.prirero.mouthcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prirero.mouthcam.db.DatabaseClient;
import com.prirero.mouthcam.db.Media;
import com.prirero.mouthcam.db.Person;
import com.prirero.mouthcam.v2.Dashboard;
import com.prirero.mouthcam.v2.internal.MouthCAMTaskScheduler;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.appbar.MaterialToolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** MainActivity, Dashboard, AddNew and AddNewDevice open and their main handler works. */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {
    /**
     * The application TestSupport.setUp returns, used for the session, the database and
     * broadcasts.
     */
    private Application app;
    /**
     * Signed-in account from setUp; its name and id are what the screens are checked against.
     */
    private Person person;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.setUp();
        // The nanoTime suffix gives every run a new e-mail, so a repeated test never meets an
        // account left by an earlier one.
        person = TestSupport.signedInUser(app, "other" + System.nanoTime() + "@example.com");
        TestSupport.grantHomePermissions(app);
        Media media = new Media();
        media.setMedia_id("m1");
        media.setUrl("/data/m1.jpg");
        media.setDate_modified("1710072000");
        // The row's user and parent ids are both the signed-in user's id, which is why each
        // gallery below expects exactly one item.
        media.setUser_id("" + person.getUser_id());
        media.setParent_id("" + person.getUser_id());
        // The insert goes through TestSupport.inBackground rather than running directly on the
        // test thread.
        TestSupport.inBackground(() -> DatabaseClient.getInstance(app).getAppDatabase().mediaDao().insert(media));
    }

    @Test
    public void mainActivityListsTheGalleryAndLogsOut() throws Exception {
        // setup() runs create, start and resume, so the profile chip and the gallery load are
        // already under way.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(person.getName(), ((TextView) main.findViewById(R.id.chip_profile_name)).getText().toString());
        // The adapter is attached asynchronously, so the count is read only after waitFor sees it.
        TestSupport.waitFor(() -> ((RecyclerView) main.findViewById(R.id.rv_media_container)).getAdapter() != null);
        assertEquals(1, ((RecyclerView) main.findViewById(R.id.rv_media_container)).getAdapter().getItemCount());

        ((MaterialToolbar) main.findViewById(R.id.material_toolbar)).getMenu().performIdentifierAction(R.id.mnu_logout, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Logout is asynchronous after the dialog's positive button, so the test waits for
        // finishing before checking the next started activity.
        TestSupport.waitFor(main::isFinishing);
        assertEquals(Login.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // A user id of -1 and a null selected profile show the session was cleared, not just the
        // screen closed.
        assertEquals(-1, SessionManager.getInstance(app).getUserID());
        assertEquals(null, SessionManager.getInstance(app).getSelected_Profile());
    }

    @Test
    public void mainActivityDropsALateOnlineAnswerAndItsReceiversAtDestroy() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        RecyclerView list = main.findViewById(R.id.rv_media_container);
        TestSupport.waitFor(() -> list.getAdapter() != null);
        // Online tab, then back to the local tab before the online answer comes.
        BottomNavigationView nav = main.findViewById(R.id.bottom_navigation);
        // Selecting the online tab starts the network request; switching straight back means its
        // answer arrives while the local tab is shown.
        nav.setSelectedItemId(R.id.mnu_online_gallery);
        nav.setSelectedItemId(R.id.mnu_local_gallery);
        // Network requests run one at a time, so this runs after the online request.
        CountDownLatch answered = new CountDownLatch(1);
        // The latch counts down only once the scheduler reaches this command, which proves the
        // earlier online request has finished.
        MouthCAMTaskScheduler.getInstance().scheduleNetworkCommand(answered::countDown);
        assertTrue(answered.await(10, TimeUnit.SECONDS));
        // Loading must end, yet the no-online-data view must stay hidden, because the late answer
        // belongs to a tab no longer shown.
        TestSupport.waitFor(() -> main.findViewById(R.id.ll_loading).getVisibility() == View.GONE);
        assertEquals(View.GONE, main.findViewById(R.id.ll_no_online_data).getVisibility());

        // After destroy, the out-of-storage broadcast is sent synchronously; the storage-issue
        // view staying hidden shows the receiver is no longer registered.
        controller.pause().stop().destroy();
        LocalBroadcastManager.getInstance(app).sendBroadcastSync(new Intent("MOUTHCAM_OUT_OF_STORAGE"));
        assertEquals(View.GONE, main.findViewById(R.id.ll_storage_issue).getVisibility());
    }

    @Test
    public void dashboardGreetsAndShowsTheGalleryPage() throws Exception {
        // The static manager persists between tests, so it is cleared first to make the later
        // assertNotNull meaningful.
        Dashboard.cameraManager = null;
        ActivityController<Dashboard> controller = Robolectric.buildActivity(Dashboard.class).setup();
        Dashboard dashboard = controller.get();
        // The greeting is "Hi, " followed by the account holder's name.
        assertEquals("Hi, " + person.getName(), ((TextView) dashboard.findViewById(R.id.profile_name)).getText().toString());
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.page_dashboard).getVisibility());
        // The gallery menu item swaps pages: the dashboard page hides and the gallery page shows.
        dashboard.findViewById(R.id.mnu_gallery).performClick();
        assertEquals(View.GONE, dashboard.findViewById(R.id.page_dashboard).getVisibility());
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.page_gallery).getVisibility());
        TestSupport.waitFor(() -> ((RecyclerView) dashboard.findViewById(R.id.rv_media_container)).getAdapter() != null);
        assertEquals(1, ((RecyclerView) dashboard.findViewById(R.id.rv_media_container)).getAdapter().getItemCount());
        // A second resume keeps a camera manager for the screens it opens.
        controller.pause().resume();
        // Only a pause followed by resume is exercised here; the check is that the static manager
        // is set afterwards.
        assertNotNull(Dashboard.cameraManager);
    }

    @Test
    public void addNewListsFamilyAndCameras() throws Exception {
        AddNew addNew = Robolectric.buildActivity(AddNew.class).setup().get();
        ListView family = addNew.findViewById(R.id.lv_family_members);
        TestSupport.waitFor(() -> family.getAdapter() != null);
        // The "add new" row, then the account holder.
        assertEquals(2, family.getAdapter().getCount());
        assertEquals(person.getName(), ((Person) family.getAdapter().getItem(1)).getName());
        // The camera list under this setup holds four entries.
        assertEquals(4, ((ListView) addNew.findViewById(R.id.lv_camera_devices)).getAdapter().getCount());
    }

    @Test
    public void addNewDeviceClosesFromItsToolbar() {
        AddNewDevice screen = Robolectric.buildActivity(AddNewDevice.class).setup().get();
        MaterialToolbar toolbar = screen.findViewById(R.id.toolbar);
        assertTrue(toolbar.getNavigationIcon() != null);
        // The navigation icon is drawn by an ImageButton child of the toolbar, so clicking every
        // ImageButton child reaches it without knowing its index.
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        assertTrue(screen.isFinishing());
    }
}
