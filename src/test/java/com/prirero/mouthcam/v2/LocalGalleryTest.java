/*
 * Checks the local gallery both as GalleryActivity and as Home's gallery tab, with two photos and
 * one video seeded for a fresh account on two days. Tests read the screen through dates(), which
 * lays out each shown RecyclerView and collects the day headers of its FilesView rows, and through
 * all(), a recursive view search. Selection is made by ticking a thumbnail or tapping a day
 * header, deletion is confirmed through the latest AlertDialog, and storedIds reads what remains
 * in Room. Other tests cover recreation, returning from the online gallery, and receivers or
 * observers left behind by tab switches.
 */
package com.prirero.mouthcam.v2;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prirero.mouthcam.R;
import com.prirero.mouthcam.SessionManager;
import com.prirero.mouthcam.TestSupport;
import com.prirero.mouthcam.db.DatabaseClient;
import com.prirero.mouthcam.db.Media;
import com.prirero.mouthcam.db.Person;
import com.prirero.mouthcam.views.FilesView;
import com.google.android.material.chip.Chip;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The local gallery in GalleryActivity and in Home's gallery tab. */
@RunWith(RobolectricTestRunner.class)
public class LocalGalleryTest {
    // Noon UTC on 10 and 12 March 2024, the same calendar day in any usual time zone.
    private static final String MARCH_10 = "1710072000", MARCH_12 = "1710244800";
    private Application app;
    private Person person;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.setUp();
        // The server lives for the whole run, so a nanoTime-based email gives each test its own
        // account.
        person = TestSupport.signedInUser(app, "local" + System.nanoTime() + "@example.com");
        // p1 and p2 are .jpg files on two days and v1 an .mp4 on the later day, so the photo
        // listing has two day groups and the video listing one.
        addMedia("p1", "/data/p1.jpg", MARCH_10);
        addMedia("p2", "/data/p2.jpg", MARCH_12);
        addMedia("v1", "/data/v1.mp4", MARCH_12);
    }

    @Test
    public void galleryActivityGroupsFiltersSelectsAndDeletes() throws Exception {
        // GalleryActivity is opened without Home, so its static profile fields are set by hand.
        Home.selectedProfile = person;
        Home.mainProfile = person;
        GalleryActivity activity = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        // Photos first: one group per day, newest first.
        TestSupport.waitFor(() -> dates(activity).size() == 2);
        assertEquals(List.of("Mar 12, 2024", "Mar 10, 2024"), dates(activity));

        Chip videos = activity.findViewById(R.id.chip_videos);
        // The chip is marked pressed before the click, as a touch would leave it.
        videos.setPressed(true);
        videos.performClick();
        TestSupport.waitFor(() -> dates(activity).equals(List.of("Mar 12, 2024")));
        assertEquals(1, all(activity.getWindow().getDecorView(), FilesView.class).get(0).getFiles().size());

        // Ticking the thumbnail's box selects it and shows the bar with delete only.
        all(activity.getWindow().getDecorView(), FilesView.class).get(0)
                .findViewById(R.id.fl_container_checkbox).performClick();
        // Idles the main looper once so the selection change posted by the click is applied.
        TestSupport.waitFor(() -> true);
        assertEquals("1 file", ((TextView) activity.findViewById(R.id.tv_selection_count)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_more_options).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ll_btn_share_selection).getVisibility());

        activity.findViewById(R.id.ll_btn_delete_selection).performClick();
        confirm();
        TestSupport.waitFor(() -> "Deleted successfully".equals(ShadowToast.getTextOfLatestToast()));
        // Only v1 was deleted; getAll returns rows newest first, so p2 precedes p1.
        assertEquals(List.of("p2", "p1"), storedIds());
        // With its only video gone the video filter shows the empty view, and the selection bar
        // hides.
        TestSupport.waitFor(() -> activity.findViewById(R.id.ll_no_filter_data).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.ll_more_options).getVisibility());
    }

    @Test
    public void homeGalleryTabSelectsADayAndDeletesIt() throws Exception {
        TestSupport.grantHomePermissions(app);
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        home.findViewById(R.id.mnu_gallery).performClick();
        TestSupport.waitFor(() -> dates(home).size() == 2);
        // The tab counts every pending row of the account, photos and video together.
        assertEquals("3 files are waiting to be uploaded", text(home, R.id.tv_sync_info_title));

        // Tapping a day's date selects every file of that day (here the one photo of 12 March).
        all(home.getWindow().getDecorView(), FilesView.class).get(0).findViewById(R.id.tv_date).performClick();
        TestSupport.waitFor(() -> true);
        // The first group is the newest day of photos, which holds only p2 in this test.
        assertEquals("1 file", text(home, R.id.tv_selection_count));
        home.findViewById(R.id.ll_btn_delete_selection).performClick();
        confirm();
        TestSupport.waitFor(() -> storedIds().size() == 2);
        // The video of the same day is listed separately, so it was not selected and stays.
        assertEquals(List.of("v1", "p1"), storedIds());
        TestSupport.waitFor(() -> dates(home).equals(List.of("Mar 10, 2024")));
    }

    @Test
    public void homeGalleryTabCountsAndDeletesTheRealSelectionAfterTheOnlineGallery() throws Exception {
        // A second photo on the newest day, so tapping that day selects two files.
        addMedia("p3", "/data/p3.jpg", MARCH_12);
        TestSupport.grantHomePermissions(app);
        ActivityController<Home> controller = Robolectric.buildActivity(Home.class).setup();
        Home home = controller.get();
        home.findViewById(R.id.mnu_gallery).performClick();
        TestSupport.waitFor(() -> dates(home).size() == 2);
        // Home tab, then the online gallery screen and back.
        home.findViewById(R.id.mnu_home).performClick();
        // Home goes to the background while the online gallery runs its full lifecycle, then Home
        // returns, as when a user opens that screen and comes back.
        controller.pause().stop();
        Robolectric.buildActivity(GalleryActivity.class, new Intent().putExtra("showLocalGallery", false))
                .setup().pause().stop().destroy();
        controller.restart().start().resume();
        home.findViewById(R.id.mnu_gallery).performClick();
        TestSupport.waitFor(() -> dates(home).size() == 2);

        // One photo of 12 March ticked, then its day: two files, counted once each.
        FilesView march12 = all(home.getWindow().getDecorView(), FilesView.class).get(0);
        march12.findViewById(R.id.fl_container_checkbox).performClick();
        march12.findViewById(R.id.tv_date).performClick();
        TestSupport.waitFor(() -> true);
        // The ticked photo is already selected when its day is tapped, so the count stays at two
        // rather than three.
        assertEquals("2 files", text(home, R.id.tv_selection_count));
        home.findViewById(R.id.ll_btn_delete_selection).performClick();
        confirm();
        TestSupport.waitFor(() -> storedIds().size() == 2);
        // p2 and p3 are deleted; the video and the older photo remain.
        assertEquals(List.of("v1", "p1"), storedIds());
    }

    @Test
    public void galleryScreenOutlivesRotationWithOneListing() throws Exception {
        Home.selectedProfile = person;
        Home.mainProfile = person;
        // The same check runs for the local and the online variant of the screen.
        for (boolean local : new boolean[] {true, false}) {
            ActivityController<GalleryActivity> c = Robolectric.buildActivity(GalleryActivity.class,
                    new Intent().putExtra("showLocalGallery", local)).setup();
            // recreate() rebuilds the activity as a rotation would.
            c.recreate();
            TestSupport.waitFor(() -> true);
            // One fragment means the recreated screen reuses the restored fragment instead of
            // adding a second listing.
            assertEquals(1, c.get().getSupportFragmentManager().getFragments().size());
            c.pause().stop().destroy();
        }
    }

    @Test
    public void homeGalleryTabShowsAProfileWithoutMobileAndSwitchesTabsCleanly() throws Exception {
        // With no mobile number the profile line shows a prompt instead.
        person.setMobile(null);
        SessionManager.getInstance(app).setSelectedProfile(person);
        TestSupport.grantHomePermissions(app);
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        home.findViewById(R.id.mnu_gallery).performClick();
        TestSupport.waitFor(() -> dates(home).size() == 2);
        assertEquals("Update mobile number", text(home, R.id.tv_profile_mobile));

        // Online tab and back twice: each listing leaves no receiver or observer behind.
        int receivers = listeners(LocalBroadcastManager.getInstance(app), "mReceivers");
        int observers = listeners(Home.selectionCount, "mObservers");
        TabLayout tabs = home.findViewById(R.id.tab_layout);
        for (int i = 0; i < 2; i++) {
            // Tab 1 is the online listing and tab 0 the local one; each round returns to the local
            // listing and waits for its two day groups.
            tabs.getTabAt(1).select();
            TestSupport.waitFor(() -> true);
            tabs.getTabAt(0).select();
            TestSupport.waitFor(() -> dates(home).size() == 2);
        }
        // After two round trips the tables are back at their baseline sizes.
        assertEquals(receivers, listeners(LocalBroadcastManager.getInstance(app), "mReceivers"));
        assertEquals(observers, listeners(Home.selectionCount, "mObservers"));
    }

    /** The size of the given listener table of a LocalBroadcastManager or LiveData. */
    private static int listeners(Object owner, String field) throws Exception {
        // Walks up the class chain until a class declares the field; if none does, the walk
        // reaches a null superclass and throws, failing the test.
        for (Class<?> type = owner.getClass(); ; type = type.getSuperclass())
            for (java.lang.reflect.Field f : type.getDeclaredFields())
                if (f.getName().equals(field)) {
                    f.setAccessible(true);
                    Object table = f.get(owner);
                    // size() is called reflectively, so the field's concrete table type need not
                    // be known.
                    return (Integer) table.getClass().getMethod("size").invoke(table);
                }
    }

    /**
     * Rows belong to the holder as both patient and parent; the url is only a path string, with no
     * file written.
     */
    private void addMedia(String id, String url, String date) throws Exception {
        Media media = new Media();
        media.setMedia_id(id);
        media.setName(id);
        media.setUrl(url);
        media.setDate_modified(date);
        media.setUser_id(String.valueOf(person.getUser_id()));
        media.setParent_id(String.valueOf(person.getUser_id()));
        TestSupport.inBackground(() -> DatabaseClient.getInstance(app).getAppDatabase().mediaDao().insert(media));
    }

    /**
     * Ids come back newest first, as getAll orders them; checked exceptions are wrapped so this
     * can be called from waitFor conditions.
     */
    private List<String> storedIds() {
        List<String> ids = new ArrayList<>();
        try {
            TestSupport.inBackground(() -> {
                for (Media m : DatabaseClient.getInstance(app).getAppDatabase().mediaDao().getAll(person.getUser_id()))
                    ids.add(m.getMedia_id());
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return ids;
    }

    private static void confirm() throws InterruptedException {
        // Waits until the latest dialog is an AlertDialog, then presses its positive button.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The dates of the day groups the visible list shows. */
    static List<String> dates(android.app.Activity activity) {
        List<String> dates = new ArrayList<>();
        for (RecyclerView list : all(activity.getWindow().getDecorView(), RecyclerView.class)) {
            // Hidden lists, such as the other tab's, are skipped so only the visible listing
            // counts.
            if (!list.isShown()) continue;
            // Measuring and laying out at 1080x1920 makes the RecyclerView bind its rows; without
            // a layout pass it has no children to read.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            for (FilesView row : all(list, FilesView.class))
                dates.add(((TextView) row.findViewById(R.id.tv_date)).getText().toString());
        }
        return dates;
    }

    /**
     * Searches depth first, the root before its children and children in order, so get(0) is the
     * topmost match, such as the first day group.
     */
    static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                found.addAll(all(((ViewGroup) root).getChildAt(i), type));
        return found;
    }
}
