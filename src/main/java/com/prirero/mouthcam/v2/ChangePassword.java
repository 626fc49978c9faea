/*
 * Lets a signed-in user change their password. onCreate styles the window, binds the views, then
 * attaches listeners. The button handler checks the old and then the new password, stopping at the
 * first failure. Only after both pass does changePassword post the user id with both passwords,
 * showing a blocking dialog until the server replies. A status of "1" closes the screen; any other
 * reply leaves it open to retry.
 */
package com.prirero.mouthcam.v2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.prirero.mouthcam.Common;
import com.prirero.mouthcam.R;
import com.prirero.mouthcam.SessionManager;
import com.prirero.mouthcam.Utils;
import com.prirero.mouthcam.models.LoginModel;
import com.prirero.mouthcam.v2.internal.NetworkRequest;
import com.prirero.mouthcam.v2.internal.NetworkRequestManager;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

public class ChangePassword extends AppCompatActivity {
    MaterialToolbar toolbar;
    Activity activity;
    MaterialButton btn_change_password;
    TextInputLayout et_old_password, et_new_password;
    ProgressDialog pdg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        setContentView(R.layout.activity_change_password);
        setToolBar();
        // Must run before addFunctionalities, which attaches listeners to the views these fields
        // receive.
        initUI();
        addFunctionalities();
    }

    void initUI() {
        toolbar = findViewById(R.id.toolbar);
        et_old_password = findViewById(R.id.et_old_password);
        et_new_password = findViewById(R.id.et_new_password);
        btn_change_password = findViewById(R.id.btn_change_password);
    }


    void addFunctionalities() {
        toolbar.setNavigationOnClickListener(view -> {
            finish();

        });

        btn_change_password.setOnClickListener(view -> {

            // The length test counts untrimmed text, but isValidPassword gets the trimmed text. So
            // six characters that are mostly spaces pass here and are judged by their trimmed form
            // below.
            if (et_old_password.getEditText().getText().toString().length() < 6) {
                et_old_password.setError("Please enter the current password");
                return;
            } else {
                et_old_password.setErrorEnabled(false);
            }

            // A failed ValidationMessage shows its own error text under the field and stops the
            // handler. A pass clears any earlier error.
            Utils.ValidationMessage oldPasswordCheck = Utils.isValidPassword(et_old_password.getEditText().getText().toString().trim());
            if (!oldPasswordCheck.isFinalResult()) {
                et_old_password.setError(oldPasswordCheck.getError_message());
                return;
            } else {
                et_old_password.setErrorEnabled(false);
            }


            if (et_new_password.getEditText().getText().toString().length() < 6) {
                et_new_password.setError("Please enter a valid new password");
                return;
            } else {
                et_new_password.setErrorEnabled(false);
            }

            Utils.ValidationMessage newPasswordCheck = Utils.isValidPassword(et_new_password.getEditText().getText().toString().trim());
            if (!newPasswordCheck.isFinalResult()) {
                et_new_password.setError(newPasswordCheck.getError_message());
                return;
            } else {
                et_new_password.setErrorEnabled(false);
            }

            // Reached only when both fields pass both checks.
            changePassword();
        });

    }


    void setToolBar() {
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.parseColor("#C3C7F2"));
        window.setNavigationBarColor(Common.getColorAttr(activity, com.google.android.material.R.attr.colorOnSurfaceInverse));
        View decor = getWindow().getDecorView();
        // A value of 0 resets every system UI visibility flag to its default for this window.
        decor.setSystemUiVisibility(0);
        decor.setSystemUiVisibility(0);
    }

    void changePassword() {
        pdg = new ProgressDialog(activity);
        pdg.setMessage("Changing password....");
        // Being non-cancelable, the dialog blocks the screen, so the button cannot be pressed
        // again while the request is running.
        pdg.setCancelable(false);
        pdg.setCanceledOnTouchOutside(false);
        pdg.show();

        JsonObject post_object = new JsonObject();
        // The empty-string prefix turns the session's user id into a string property.
        post_object.addProperty("user_id", "" + SessionManager.getInstance(activity).getUserID());
        // Both passwords are sent untrimmed, although the checks above ran on trimmed text.
        post_object.addProperty("old_password", et_old_password.getEditText().getText().toString());
        post_object.addProperty("new_password", et_new_password.getEditText().getText().toString());

        NetworkRequest networkRequest = new NetworkRequest(activity, NetworkRequest.REQUEST_CREDENTIAL_CHANGE_PASSWORD, post_object);

        NetworkRequestManager.performRequest(networkRequest).addOnSuccessListener(s -> {
            // Each listener dismisses the dialog first, so it closes on success and on failure
            // alike.
            pdg.dismiss();
            LoginModel loginModel = new Gson().fromJson(s, LoginModel.class);
            // If parsing yields null, no message appears and the screen stays open.
            if (loginModel != null) {
                // Status "1" shows the server's message and closes the screen. Any other status
                // shows the message and keeps the fields for another attempt.
                if (loginModel.getStatus().equals("1")) {
                    Utils.showShortToast(activity, loginModel.getMessage());
                    finish();
                } else {
                    Utils.showShortToast(activity, loginModel.getMessage());
                }
            }



        }).addOnFailureListener(e -> {
            pdg.dismiss();
            // A transport failure shows a fixed message and leaves the screen open.
            Utils.showToast(activity, "Error in signing in please try again later");

        });

    }

}
