/*
 * Robolectric tests for the online gallery in GalleryActivity, run against a real server account
 * and the local OnlineMedia cache. setUp signs in a fresh user, makes that person both selected
 * and main profile, uploads three files through a NetworkRequest and stores one OnlineMedia row
 * per upload from the server's answer. Each test opens the activity with open(), then drives it
 * through chooseProfile, tick and fill. Order matters: a profile must be chosen before a ticked
 * file offers share or delete, and a file must be ticked before the share sheet opens.
 */
package com.prirero.mouthcam.v2;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.prirero.mouthcam.R;
import com.prirero.mouthcam.SessionManager;
import com.prirero.mouthcam.TestSupport;
import com.prirero.mouthcam.common.ApiClient;
import com.prirero.mouthcam.db.DatabaseClient;
import com.prirero.mouthcam.db.OnlineMedia;
import com.prirero.mouthcam.db.Person;
import com.prirero.mouthcam.v2.internal.NetworkRequest;
import com.prirero.mouthcam.v2.internal.NetworkRequestManager;
import com.prirero.mouthcam.views.FilesView;
import com.google.android.gms.tasks.Tasks;
import com.google.android.material.chip.Chip;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.RequestBody;

/** The online gallery in GalleryActivity over the cached OnlineMedia rows. */
@RunWith(RobolectricTestRunner.class)
public class OnlineGalleryTest {
    /**
     * Set by setUp and read by the helpers: upload and cache use the person's user id as patient
     * and parent id.
     */
    private Application app;
    private Person person;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.setUp();
        // The email carries System.nanoTime(), so each run signs up a new account; the server-side
        // count of 2 checked later only adds up if the patient has just the three uploads made
        // here.
        person = TestSupport.signedInUser(app, "online" + System.nanoTime() + "@example.com");
        // Both static profiles point at the new person before any activity is built.
        Home.selectedProfile = person;
        Home.mainProfile = person;
        // Files on the server, cached as a sync leaves them (newest day first on screen).
        cache(upload("a.jpg"), "a.jpg", "12-03-2024 10:00:00");
        // b.jpg alone forms the 10 March group, while a.jpg and c.mp4 share 12 March, which gives
        // the two day groups that open() waits for.
        cache(upload("b.jpg"), "b.jpg", "10-03-2024 09:00:00");
        cache(upload("c.mp4"), "c.mp4", "12-03-2024 11:00:00");
    }

    @Test
    public void listsFiltersChoosesProfileAndDeletes() throws Exception {
        GalleryActivity activity = open();
        assertEquals(List.of("Mar 12, 2024", "Mar 10, 2024"), LocalGalleryTest.dates(activity));
        Chip videos = activity.findViewById(R.id.chip_videos);
        videos.setPressed(true);
        videos.performClick();
        // Only c.mp4 is a video, so under this filter the 10 March group disappears and one day is
        // left.
        TestSupport.waitFor(() -> LocalGalleryTest.dates(activity).equals(List.of("Mar 12, 2024")));

        // In the "All" view a selection offers no actions.
        tick(activity, 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_no_action).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ll_more_options).getVisibility());

        // chooseProfile waits for both day groups again, so the video filter no longer narrows the
        // list here.
        chooseProfile(activity);
        tick(activity, 0); // the 12 March photo a.jpg
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_btn_share_selection).getVisibility());
        activity.findViewById(R.id.ll_btn_delete_selection).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> "Deleted successfully".equals(ShadowToast.getTextOfLatestToast()));
        TestSupport.waitFor(() -> LocalGalleryTest.dates(activity).equals(List.of("Mar 10, 2024")));
        // The cached rows are copied into a local list inside inBackground, and the assertion
        // reads that list only after the call returns.
        List<String> cached = new ArrayList<>();
        TestSupport.inBackground(() -> {
            for (OnlineMedia m : DatabaseClient.getInstance(app).getAppDatabase().onlineMediaDao().getAll())
                cached.add(m.getName());
        });
        // Insertion order b.jpg, c.mp4 with a.jpg removed, so the delete reached the local cache
        // as well as the screen.
        assertEquals(List.of("b.jpg", "c.mp4"), cached);
        // The server is asked too: three uploads minus the one deleted leaves a total_count of 2
        // for this patient id, sent as a string.
        JsonObject body = new JsonObject();
        body.addProperty("patient_id", "" + person.getUser_id());
        assertEquals(2, TestSupport.post("Intraoral/getMouthCamImages", body,
                SessionManager.getInstance(app).getAuthorization()).get("total_count").getAsInt());
    }

    @Test
    public void shareFormChecksItsFieldsThenShares() throws Exception {
        GalleryActivity activity = open();
        chooseProfile(activity);
        tick(activity, 0);
        activity.findViewById(R.id.ll_btn_share_selection).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        Button share = sheet.findViewById(R.id.btn_share);
        // Each row is email, mobile, password, then the expected toast. Rows run in order and each
        // one fixes the field the previous row failed on, so the toast always names the first rule
        // still broken. "short" is 5 characters and "longer-than-12" is 14, both outside 8 to 12,
        // while "secret-12" has 9 and passes. Neither checkbox is ticked in any row.
        String[][] steps = {
                {"", "", "", "Please enter email address or mobile number of the recipient"},
                {"bob@", "", "", "Please enter valid email address"},
                {"bob@example.com", "12345", "", "Please enter valid mobile number"},
                {"bob@example.com", "", "", "Please enter a secure password"},
                {"bob@example.com", "", "short", "Password must be minimum of 8 characters & maximum of 12 characters"},
                {"bob@example.com", "", "longer-than-12", "Password must be minimum of 8 characters & maximum of 12 characters"},
                {"bob@example.com", "", "secret-12", "Please read and agree to the terms and conditions"},
        };
        // All three fields are refilled on every step, so a value from an earlier row never
        // carries over; an empty string clears the field.
        for (String[] step : steps) {
            fill(sheet, R.id.et_email, step[0]);
            fill(sheet, R.id.et_mobile, step[1]);
            fill(sheet, R.id.et_password, step[2]);
            share.performClick();
            assertEquals(step[3], ShadowToast.getTextOfLatestToast());
        }
        ((CheckBox) sheet.findViewById(R.id.chkbox_term)).setChecked(true);
        share.performClick();
        assertEquals("Please read and accept the privacy policy", ShadowToast.getTextOfLatestToast());
        ((CheckBox) sheet.findViewById(R.id.chkbox_privacy)).setChecked(true);
        share.performClick();
        TestSupport.waitFor(() -> "File(s) shared successfully".equals(ShadowToast.getTextOfLatestToast()));
        TestSupport.waitFor(() -> !sheet.isShowing());
        // A successful share clears the selection count back to 0.
        assertEquals(Integer.valueOf(0), Home.selectionCount.getValue());
    }

    @Test
    public void shareRefusedByTheServerIsReported() throws Exception {
        GalleryActivity activity = open();
        chooseProfile(activity);
        tick(activity, 0);
        activity.findViewById(R.id.ll_btn_share_selection).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        // Ten characters, but only eight digits: the server answers status "0".
        fill(sheet, R.id.et_mobile, "555-12-345");
        fill(sheet, R.id.et_password, "secret-12");
        ((CheckBox) sheet.findViewById(R.id.chkbox_term)).setChecked(true);
        ((CheckBox) sheet.findViewById(R.id.chkbox_privacy)).setChecked(true);
        sheet.findViewById(R.id.btn_share).performClick();
        TestSupport.waitFor(() -> "Unable to share, please try again".equals(ShadowToast.getTextOfLatestToast()));
        // A refused share keeps the one ticked file selected.
        assertEquals(Integer.valueOf(1), Home.selectionCount.getValue());
    }

    private GalleryActivity open() throws InterruptedException {
        // With showLocalGallery false the activity lists the online rows; the method returns only
        // once both day groups are drawn.
        Intent intent = new Intent(app, GalleryActivity.class).putExtra("showLocalGallery", false);
        GalleryActivity activity = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
        TestSupport.waitFor(() -> LocalGalleryTest.dates(activity).size() == 2);
        return activity;
    }

    /** Picks the signed-in person (row 1, after "All") in the profile dialog. */
    private void chooseProfile(GalleryActivity activity) throws InterruptedException {
        // The previous dialog is kept so the wait below can tell when a new one has appeared.
        Dialog before = ShadowDialog.getLatestDialog();
        activity.findViewById(R.id.btn_select).performClick();
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Clicks row 1 of the dialog's list, then confirms with the positive button.
        dialog.getListView().performItemClick(null, 1, 1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The select button shows the chosen person's name once the choice is applied, and the
        // gallery then redraws its two day groups.
        TestSupport.waitFor(() -> person.getName().equals(((Button) activity.findViewById(R.id.btn_select)).getText().toString()));
        TestSupport.waitFor(() -> LocalGalleryTest.dates(activity).size() == 2);
    }

    /** Ticks the first thumbnail of the given day group. */
    private static void tick(GalleryActivity activity, int group) throws InterruptedException {
        // FilesView instances are found in view order, one per day group, so group 0 is the newest
        // day.
        LocalGalleryTest.all(activity.getWindow().getDecorView(), FilesView.class).get(group)
                .findViewById(R.id.fl_container_checkbox).performClick();
        // The condition is already true; the selection label is read only after waitFor returns.
        TestSupport.waitFor(() -> true);
        // Every call is expected to leave exactly one file selected.
        assertEquals("1 file", ((TextView) activity.findViewById(R.id.tv_selection_count)).getText().toString());
    }

    private static void fill(Dialog sheet, int id, String text) {
        ((TextInputLayout) sheet.findViewById(id)).getEditText().setText(text);
    }

    private JsonObject upload(String name) throws Exception {
        // A small text file in the cache directory serves as the upload's content.
        File file = new File(app.getCacheDir(), name);
        Files.write(file.toPath(), ("bytes of " + name).getBytes());
        Map<String, RequestBody> map = new HashMap<>();
        // The key carries the file name after the field name, so the part goes out as a file named
        // like the upload.
        map.put("uploaded_file[]\"; filename=\"" + name, ApiClient.createRequestBody(file));
        map.put("patient_id", ApiClient.createRequestBody("" + person.getUser_id()));
        // A one-element array lets the lambda hand the answer back to this method.
        JsonObject[] answer = new JsonObject[1];
        TestSupport.inBackground(() -> {
            try {
                // Tasks.await blocks and may not run on the main thread, which is why the request
                // is awaited inside inBackground; any failure is rethrown unchecked so the test
                // stops.
                answer[0] = Tasks.await(NetworkRequestManager.performRequest(new NetworkRequest(app, 301, map)));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // The "data" object holds the media_id and image_url that cache() copies into the row.
        return answer[0].getAsJsonObject("data");
    }

    private void cache(JsonObject uploaded, String name, String date) throws Exception {
        // One row per upload: the server's id and URL, the given name and date, and the person's
        // user id as parent id in string form.
        OnlineMedia media = new OnlineMedia();
        media.setMedia_id(uploaded.get("media_id").getAsString());
        media.setName(name);
        media.setUrl(uploaded.get("image_url").getAsString());
        media.setDate_modified(date);
        media.setParent_id("" + person.getUser_id());
        TestSupport.inBackground(() -> DatabaseClient.getInstance(app).getAppDatabase().onlineMediaDao().insert(media));
    }
}
