/*
 * Robolectric tests for creating an account and for the password-reset request. Each test fills a
 * screen's fields, clicks its button, and checks field errors, toasts, dialogs and whether the
 * screen finishes. Where the server answer matters, the test waits on a condition through
 * TestSupport.waitFor. The account-creation test then signs in over the server's login endpoint to
 * confirm the account exists.
 */
package com.prirero.mouthcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.CheckBox;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonObject;
import com.prirero.mouthcam.v2.ForgotPassword;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Creating an account and asking for a password reset, both opened from Login. */
@RunWith(RobolectricTestRunner.class)
public class AccountCreationTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        // The Application is set up again before every test. Tests that need an existing account
        // create it with TestSupport.signedInUser.
        app = TestSupport.setUp();
    }

    @Test
    public void registerFromLoginCreatesAccountThatCanSignIn() throws Exception {
        // open also asserts that the create-account button on Login starts Register, so the
        // navigation is checked too.
        Register register = open(R.id.ll_btn_create_account, Register.class);
        fill(register, "Rita", "Moss", "rita.moss@example.com", "9876543210", "secret12");
        ((CheckBox) register.findViewById(R.id.chkbox_terms)).setChecked(true);
        register.findViewById(R.id.btn_register).performClick();
        // The screen finishing marks success; the toast is checked only after that.
        TestSupport.waitFor(register::isFinishing);
        assertEquals("Your account has been created", ShadowToast.getTextOfLatestToast());

        JsonObject login = new JsonObject();
        login.addProperty("email", "rita.moss@example.com");
        login.addProperty("password", "secret12");
        // Signing in directly with the entered email and password shows the server stored the
        // account, and that it kept the last name and mobile number.
        JsonObject answer = TestSupport.post("webservice/Login", login, "");
        assertEquals("1", answer.get("status").getAsString());
        assertEquals("Moss", answer.get("lastname").getAsString());
        assertEquals("9876543210", answer.get("mobile").getAsString());
    }

    @Test
    public void registerChecksFieldsAndShowsServerMessage() throws Exception {
        // This existing account makes the final submit below hit the duplicate-email answer.
        TestSupport.signedInUser(app, "taken@example.com");
        Register register = Robolectric.buildActivity(Register.class).setup().get();
        // Each step refills every field and changes one thing, so each click fails on one check.
        // Here the check is the empty first name.
        fill(register, "", "Moss", "rita@example.com", "", "secret12");
        register.findViewById(R.id.btn_register).performClick();
        assertEquals("Please enter your first name", field(register, R.id.et_first_name).getError());

        fill(register, "Rita", "Moss", "rita@example", "", "secret12");
        register.findViewById(R.id.btn_register).performClick();
        assertEquals("Please enter valid email address", field(register, R.id.et_email).getError());

        // A mobile number needs a country code.
        fill(register, "Rita", "Moss", "rita@example.com", "98765", "secret12");
        // fill does not touch the country code, so it is cleared here. The mobile number "98765"
        // is not empty, so a code is needed.
        field(register, R.id.et_country_code).getEditText().setText("");
        register.findViewById(R.id.btn_register).performClick();
        assertEquals("Please choose a country code", field(register, R.id.et_country_code).getError());

        // Every field is now valid but the terms box is unticked, so only the terms toast appears.
        fill(register, "Rita", "Moss", "taken@example.com", "", "secret12");
        register.findViewById(R.id.btn_register).performClick();
        assertEquals("Please accept the terms and conditions", ShadowToast.getTextOfLatestToast());
        // No dialog has been shown by any of the four clicks so far.
        assertNull("no request is sent", ShadowDialog.getLatestDialog());

        ((CheckBox) register.findViewById(R.id.chkbox_terms)).setChecked(true);
        register.findViewById(R.id.btn_register).performClick();
        // The condition waits for this exact text, because the terms toast from the previous click
        // is still the latest one.
        TestSupport.waitFor(() -> "An account with this email already exists".equals(ShadowToast.getTextOfLatestToast()));
        // A refusal from the server leaves the screen open.
        assertFalse(register.isFinishing());
    }

    @Test
    public void forgotPasswordFromLoginRequestsResetLink() throws Exception {
        TestSupport.signedInUser(app, "forgot.1@example.com");
        ForgotPassword forgot = open(R.id.btn_forgot_password, ForgotPassword.class);
        // The toast names the address without the surrounding spaces, so the screen trims the
        // input before sending it.
        field(forgot, R.id.et_email).getEditText().setText(" forgot.1@example.com ");
        forgot.findViewById(R.id.btn_send_reset_link).performClick();
        TestSupport.waitFor(forgot::isFinishing);
        assertEquals("A password reset link has been sent to forgot.1@example.com", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void forgotPasswordChecksEmailAndShowsServerMessage() throws Exception {
        ForgotPassword forgot = Robolectric.buildActivity(ForgotPassword.class).setup().get();
        field(forgot, R.id.et_email).getEditText().setText("nobody@");
        forgot.findViewById(R.id.btn_send_reset_link).performClick();
        assertEquals("Please enter valid email address", field(forgot, R.id.et_email).getError());
        assertNull(ShadowDialog.getLatestDialog());

        field(forgot, R.id.et_email).getEditText().setText("nobody@example.com");
        forgot.findViewById(R.id.btn_send_reset_link).performClick();
        // No toast appeared earlier in this test, so any toast means the answer arrived. The count
        // of one below shows the invalid-email click showed none.
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("No account found for this email address", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());
        // The server's message comes as a toast, and the valid address cleared the earlier field
        // error.
        assertNull(field(forgot, R.id.et_email).getError());
        assertFalse(forgot.isFinishing());
    }

    /** Clicks the given button on Login and opens the screen it starts. */
    private static <T extends Activity> T open(int button, Class<T> screen) {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        login.findViewById(button).performClick();
        // getNextStartedActivity consumes the intent. The screen is then built with that same
        // intent, so any extras Login put in reach it.
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    /**
     * fill leaves the terms checkbox and the country code as they are.
     */
    private static void fill(Register register, String first, String last, String email, String mobile, String password) {
        field(register, R.id.et_first_name).getEditText().setText(first);
        field(register, R.id.et_last_name).getEditText().setText(last);
        field(register, R.id.et_email).getEditText().setText(email);
        field(register, R.id.et_mobile).getEditText().setText(mobile);
        field(register, R.id.et_password).getEditText().setText(password);
    }

    private static TextInputLayout field(Activity activity, int id) {
        return activity.findViewById(id);
    }
}
