/*
 * Robolectric tests for the Account tab, logging out and changing the password. The logout test
 * checks that the session was reset, that the Person and OnlineMedia tables are empty, that stored
 * photos are gone and that Login opens next. The password tests sign in over the login endpoint to
 * see which password the server accepts.
 */
package com.prirero.mouthcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonObject;
import com.prirero.mouthcam.db.AppDatabase;
import com.prirero.mouthcam.db.DatabaseClient;
import com.prirero.mouthcam.db.OnlineMedia;
import com.prirero.mouthcam.db.Person;
import com.prirero.mouthcam.v2.ChangePassword;
import com.prirero.mouthcam.v2.Home;
import com.prirero.mouthcam.v2.internal.LogoutTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

/** The Account tab's profile, changing the password and logging out. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.setUp();
    }

    @Test
    public void accountTabShowsProfileAndLogsOut() throws Exception {
        TestSupport.grantHomePermissions(app);
        // The returned person's user id becomes the media row's parent_id, so the logout check
        // covers both tables. The shown name "Ann Lee" comes from the account that signedInUser
        // created.
        Person person = TestSupport.signedInUser(app, "account.1@example.com");
        OnlineMedia media = new OnlineMedia();
        media.setMedia_id("m-account-1");
        media.setParent_id("" + person.getUser_id());
        // Database calls go through inBackground because Room refuses queries on the main thread
        // by default.
        TestSupport.inBackground(() -> database().onlineMediaDao().insert(media));

        Home home = Robolectric.buildActivity(Home.class).setup().get();
        home.findViewById(R.id.mnu_account).performClick();
        // The Account menu click adds the fragment under the tag "account"; its view is read only
        // once it is present.
        TestSupport.waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("account") != null);
        View account = home.getSupportFragmentManager().findFragmentByTag("account").requireView();
        assertEquals("Ann Lee", ((TextView) account.findViewById(R.id.tv_profile_name)).getText().toString());
        assertEquals("account.1@example.com", ((TextView) account.findViewById(R.id.tv_profile_email)).getText().toString());

        account.findViewById(R.id.ll_btn_logout).performClick();
        // Logout first asks for confirmation, and the positive button starts the logout.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Opening Login is the task's last step.
        TestSupport.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        // A user id of -1, an empty authorization and no profiles mean the session was cleared.
        assertEquals(-1, SessionManager.getInstance(app).getUserID());
        SessionManager session = SessionManager.getInstance(app);
        assertEquals("", session.getAuthorization());
        assertNull(session.getMain_Profile());
        assertNull(session.getSelected_Profile());
        // Counts this user's Person rows plus every OnlineMedia row; a sum of 0 means both tables
        // were emptied.
        AtomicInteger rows = new AtomicInteger();
        TestSupport.inBackground(() -> rows.set(database().personDao().getAll(person.getUser_id()).size()
                + database().onlineMediaDao().getAll().size()));
        assertEquals(0, rows.get());
        // peekNextStartedActivity above left the intent in place, so it can still be read and
        // consumed here.
        assertEquals(Login.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logoutDeletesTheStoredPhotos() throws Exception {
        TestSupport.signedInUser(app, "account.4@example.com");
        File photo = new File(app.getFilesDir(), "photo/1700000000000.jpg");
        photo.getParentFile().mkdirs();
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        TestSupport.inBackground(new LogoutTask(app));
        // The whole photo directory is removed, not only the file in it.
        assertFalse(photo.getParentFile().exists());
    }

    @Test
    public void changePasswordSendsBothPasswordsToServer() throws Exception {
        TestSupport.signedInUser(app, "account.2@example.com");
        ChangePassword screen = Robolectric.buildActivity(ChangePassword.class).setup().get();
        // "secret1" has to be the password signedInUser set, since the change succeeds with it.
        type(screen, "secret1", "better22");
        TestSupport.waitFor(screen::isFinishing);
        assertEquals("Password changed successfully", ShadowToast.getTextOfLatestToast());
        // The server then accepts only the new password: "1" for it and "0" for the old one.
        assertEquals("1", signIn("account.2@example.com", "better22"));
        assertEquals("0", signIn("account.2@example.com", "secret1"));
    }

    @Test
    public void changePasswordChecksFieldsAndShowsServerMessage() throws Exception {
        TestSupport.signedInUser(app, "account.3@example.com");
        ChangePassword screen = Robolectric.buildActivity(ChangePassword.class).setup().get();
        type(screen, "short", "better22");
        assertEquals("Please enter the current password", field(screen, R.id.et_old_password).getError());
        // The first click failed on the old password. This one passes that check, which clears its
        // error, and fails on the new password.
        type(screen, "secret1", "new");
        assertNull(field(screen, R.id.et_old_password).getError());
        assertEquals("Please enter a valid new password", field(screen, R.id.et_new_password).getError());
        // Neither failing click showed a dialog.
        assertNull("no request is sent", ShadowDialog.getLatestDialog());

        // An old password that passes the check but is wrong reaches the server. The screen stays
        // open and the original password still signs in.
        type(screen, "not-my-password", "better22");
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("The old password is not correct", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        assertEquals("1", signIn("account.3@example.com", "secret1"));
    }

    private AppDatabase database() {
        return DatabaseClient.getInstance(app).getAppDatabase();
    }

    /** Fills both fields and clicks the change button. */
    private static void type(Activity screen, String oldPassword, String newPassword) {
        field(screen, R.id.et_old_password).getEditText().setText(oldPassword);
        field(screen, R.id.et_new_password).getEditText().setText(newPassword);
        screen.findViewById(R.id.btn_change_password).performClick();
    }

    /**
     * Returns the server's status for the sign-in, "1" when accepted.
     */
    private static String signIn(String email, String password) throws Exception {
        JsonObject login = new JsonObject();
        login.addProperty("email", email);
        login.addProperty("password", password);
        return TestSupport.post("webservice/Login", login, "").get("status").getAsString();
    }

    private static TextInputLayout field(Activity activity, int id) {
        return activity.findViewById(id);
    }
}
