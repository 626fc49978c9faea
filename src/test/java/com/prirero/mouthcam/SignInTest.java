/*
 * Tests the Login screen end to end against the web service that TestSupport.post also calls.
 * Accounts are made through the Register endpoint, and then the e-mail and password form, or a
 * Google sign-in result built by hand, is fed to Login. After a successful sign-in, the test
 * checks that Login finishes into SetupActivity. It also checks that the session holds the user,
 * main and selected profiles, that the stored authorization is accepted by the server, and that
 * the database has a Person row for the user. Failure cases check field errors, sending no request
 * on invalid input, showing the server's message in a toast, and leaving the session at -1.
 */
package com.prirero.mouthcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonObject;
import com.prirero.mouthcam.db.DatabaseClient;
import com.prirero.mouthcam.db.Person;
import com.prirero.mouthcam.v2.SetupActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;

/** Signing in with e-mail and password, and with Google. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * Application from TestSupport.setUp; it scopes SessionManager and the database.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.setUp();
    }

    @Test
    public void passwordSignInStoresSessionAndPersonThenOpensSetup() throws Exception {
        // The account is created on the server first, so the login form signs in with credentials
        // that already exist.
        int userId = register("sign.in.1@example.com", "secret12");
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        type(login, R.id.et_email, "sign.in.1@example.com");
        type(login, R.id.et_password, "secret12");
        login.findViewById(R.id.btn_login).performClick();
        // Sign-in is asynchronous, so results are checked only once Login is finishing.
        TestSupport.waitFor(login::isFinishing);

        assertEquals(SetupActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertSignedIn(userId, "sign.in.1@example.com", "Ann Lee");
    }

    @Test
    public void passwordSignInRejectsBadFieldsAndShowsServerMessage() throws Exception {
        register("sign.in.2@example.com", "secret12");
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        // This address has no dot after the @ domain, so the e-mail check fails before the
        // password is looked at.
        type(login, R.id.et_email, "sign.in.2@example");
        type(login, R.id.et_password, "secret12");
        login.findViewById(R.id.btn_login).performClick();
        assertEquals("Please enter valid email address", field(login, R.id.et_email).getError());

        type(login, R.id.et_email, "sign.in.2@example.com");
        // Five characters is one below the six-character minimum.
        type(login, R.id.et_password, "12345");
        login.findViewById(R.id.btn_login).performClick();
        // The e-mail error is cleared once the address is valid, so only the password field
        // reports an error.
        assertNull(field(login, R.id.et_email).getError());
        assertEquals("Please enter minimum 6 characters", field(login, R.id.et_password).getError());
        // No dialog appeared, which the test takes as proof that local validation stopped the
        // request.
        assertNull("no request is sent", ShadowDialog.getLatestDialog());

        type(login, R.id.et_password, "wrong-password");
        login.findViewById(R.id.btn_login).performClick();
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The rejection comes from the server and is shown as a toast; the screen stays open and
        // the session stays signed out.
        assertEquals("Invalid email or password", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        assertEquals(-1, SessionManager.getInstance(app).getUserID());
    }

    @Test
    public void googleSignInCreatesAccountFromTokenAndOpensSetup() throws Exception {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        // The SignInButton passes the click of the button it holds to its listener.
        ((ViewGroup) login.findViewById(R.id.sign_in_button)).getChildAt(0).performClick();
        // The click starts the sign-in screen for a result; that request's intent is reused so the
        // reply matches it.
        ShadowActivity.IntentForResult asked = shadowOf(login).getNextStartedActivityForResult();
        // The token's expiry is in seconds since the epoch, one hour ahead, so the server accepts
        // it.
        long inAnHour = System.currentTimeMillis() / 1000 + 3600;
        shadowOf(login).receiveResult(asked.intent, Activity.RESULT_OK, googleResult("gia.google@example.com", inAnHour));
        TestSupport.waitFor(login::isFinishing);

        assertEquals("Login Success", ShadowToast.getTextOfLatestToast());
        assertEquals(SetupActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        int userId = SessionManager.getInstance(app).getUserID();
        // The session user id is read back because the account is created during the sign-in
        // itself, not registered in advance.
        assertSignedIn(userId, "gia.google@example.com", "Gia Ray");
    }

    @Test
    public void googleSignInWithExpiredTokenShowsServerMessage() throws Exception {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        // An expiry one hour in the past makes the server reject the token with its expired
        // message.
        long anHourAgo = System.currentTimeMillis() / 1000 - 3600;
        // The result is delivered straight to onActivityResult with RC_SIGN_IN, without first
        // clicking the button.
        login.onActivityResult(Login.RC_SIGN_IN, Activity.RESULT_OK, googleResult("old.google@example.com", anHourAgo));
        TestSupport.waitFor(() -> "The Google sign-in has expired, please try again".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        assertEquals(-1, SessionManager.getInstance(app).getUserID());
    }

    /** The result Intent the device's sign-in screen hands back, with an ID token (a JWT) for the e-mail. */
    private static Intent googleResult(String email, long expires) {
        // URL-safe Base64 without padding is the encoding for each dot-separated JWT segment.
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        // Only the e-mail, given and family names, and exp claims are set; the sign-in tests
        // expect the account name to be made from the two name claims.
        String claims = "{\"email\":\"" + email + "\",\"given_name\":\"Gia\",\"family_name\":\"Ray\",\"exp\":" + expires + "}";
        String jwt = b64.encodeToString("{\"alg\":\"RS256\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".c2ln";
        GoogleSignInAccount account = GoogleSignInAccount.zaa("1099", jwt, email, "Gia Ray", "Gia", "Ray",
                null, expires, "obfuscated-1099", new HashSet<>());
        // The account and a success status go under the extra keys the sign-in result is read
        // from.
        return new Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
    }

    /**
     * Checks the session, the server's acceptance of the stored token, and the local Person row
     * for one user.
     */
    private void assertSignedIn(int userId, String email, String name) throws Exception {
        SessionManager session = SessionManager.getInstance(app);
        assertEquals(userId, session.getUserID());
        assertEquals(email, session.getMain_Profile().getEmail());
        // Right after sign-in, the selected profile is the account holder.
        assertEquals(userId, session.getSelected_Profile().getUser_id());
        // The stored authorization is the server's live token.
        JsonObject list = new JsonObject();
        list.addProperty("user_id", "" + userId);
        // Status "1" from patientsList with the stored authorization shows it is a token the
        // server currently accepts.
        assertEquals("1", TestSupport.post("webservice/patientsList", list, session.getAuthorization()).get("status").getAsString());
        List<Person> rows = new ArrayList<>();
        TestSupport.waitFor(() -> {
            try {
                // Each retry appends the user's rows, and waitFor stops on the first non-empty
                // read, since the row may be written after Login finishes.
                TestSupport.inBackground(() -> rows.addAll(
                        DatabaseClient.getInstance(app).getAppDatabase().personDao().getAll(userId)));
            } catch (Exception e) {
                // A failed database read is rethrown as an assertion error so the test fails
                // instead of retrying forever.
                throw new AssertionError(e);
            }
            return !rows.isEmpty();
        });
        assertEquals(name, rows.get(0).getName());
        assertEquals(email, rows.get(0).getEmail());
    }

    private static int register(String email, String password) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("firstname", "Ann");
        body.addProperty("lastname", "Lee");
        body.addProperty("email", email);
        body.addProperty("password", password);
        // Authorization is empty because registering comes before any sign-in; the new user's id
        // is returned.
        return TestSupport.post("webservice/Register", body, "").get("user_id").getAsInt();
    }

    private static TextInputLayout field(Activity activity, int id) {
        // Ids passed here name TextInputLayout wrappers; errors are read from the layout, and text
        // is typed into its EditText.
        return activity.findViewById(id);
    }

    private static void type(Activity activity, int id, String text) {
        EditText editText = field(activity, id).getEditText();
        editText.setText(text);
    }
}
