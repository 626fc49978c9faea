/*
 * Collects names, email, an optional mobile number with its phone code, a password and acceptance
 * of the terms, then sends them as one JSON request. The register button runs the checks in order
 * and stops at the first failure; only when all pass does register() show a dialog and send the
 * request, which finishes the screen on status 1. The toolbar arrow and the sign-in button both
 * just finish.
 */
package com.prirero.mouthcam;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.prirero.mouthcam.models.Registration;
import com.prirero.mouthcam.v2.internal.NetworkRequest;
import com.prirero.mouthcam.v2.internal.NetworkRequestManager;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.rilixtech.widget.countrycodepicker.CountryCodePicker;

import java.util.Locale;

/**
 * Account creation form. On success the user is told and sent back to sign in.
 */
public class Register extends AppCompatActivity {
    Activity activity;
    MaterialToolbar toolbar;
    TextInputLayout et_first_name, et_last_name, et_email, et_country_code, et_mobile, et_password;
    CheckBox chkbox_terms;
    TextView tv_terms;
    MaterialButton btn_register;
    Button btn_sign_in;
    ProgressDialog pdg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first because setToolBar and the listeners use it.
        activity = Register.this;
        setContentView(R.layout.activity_register);
        setToolBar();
        initUI();
        // Runs after initUI, since it attaches listeners to the views found there.
        addFunctionalities();
    }

    void initUI() {
        toolbar = findViewById(R.id.toolbar);
        et_first_name = findViewById(R.id.et_first_name);
        et_last_name = findViewById(R.id.et_last_name);
        et_email = findViewById(R.id.et_email);
        et_country_code = findViewById(R.id.et_country_code);
        et_mobile = findViewById(R.id.et_mobile);
        et_password = findViewById(R.id.et_password);
        chkbox_terms = findViewById(R.id.chkbox_terms);
        tv_terms = findViewById(R.id.tv_terms);
        btn_register = findViewById(R.id.btn_register);
        btn_sign_in = findViewById(R.id.btn_sign_in);
    }

    void setToolBar() {
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.parseColor("#C3C7F2"));
        window.setNavigationBarColor(Common.getColorAttr(activity, com.google.android.material.R.attr.colorOnSurfaceInverse));
        View decor = getWindow().getDecorView();
        // Zero clears every system UI visibility flag on the decor view.
        decor.setSystemUiVisibility(0);
    }

    void addFunctionalities() {
        toolbar.setNavigationOnClickListener(v -> finish());
        btn_sign_in.setOnClickListener(v -> finish());

        // The phone code starts as the one of the device's country; the picker replaces it.
        et_country_code.getEditText().setText("+" + Utils.getCountryCodeFromBoth(activity, Locale.getDefault().getCountry()));
        // Each tap opens a new picker whose listener writes the chosen phone code with a plus,
        // e.g. 91 becomes +91.
        et_country_code.getEditText().setOnClickListener(v -> {
            CountryCodePicker picker = new CountryCodePicker(activity);
            picker.showCountryCodePickerDialog();
            picker.setOnCountryChangeListener(country -> et_country_code.getEditText().setText("+" + country.getPhoneCode()));
        });

        // Opens the terms page in whatever app handles the view intent.
        tv_terms.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/terms-conditions.html"))));

        btn_register.setOnClickListener(v -> {
            // Names are checked trimmed, so spaces alone count as empty.
            if (text(et_first_name).length() == 0) {
                et_first_name.setError("Please enter your first name");
                return;
            } else {
                et_first_name.setErrorEnabled(false);
            }
            if (text(et_last_name).length() == 0) {
                et_last_name.setError("Please enter your last name");
                return;
            } else {
                et_last_name.setErrorEnabled(false);
            }
            // Email is always required for an account.
            if (!Utils.isValidEmailId(text(et_email))) {
                et_email.setError("Please enter valid email address");
                return;
            } else {
                et_email.setErrorEnabled(false);
            }
            // The mobile number is optional; when given it needs a country code with it.
            if (text(et_mobile).length() > 0 && digits(text(et_country_code)).length() == 0) {
                et_country_code.setError("Please choose a country code");
                return;
            } else {
                et_country_code.setErrorEnabled(false);
            }
            // Length is taken from the raw text, untrimmed, so spaces count: five letters and a
            // space pass.
            if (et_password.getEditText().getText().toString().length() < 6) {
                et_password.setError("Please enter minimum 6 characters");
                return;
            } else {
                et_password.setErrorEnabled(false);
            }
            // An unchecked box stops the request with a toast.
            if (!chkbox_terms.isChecked()) {
                Utils.showShortToast(activity, "Please accept the terms and conditions");
                return;
            }
            register();
        });
    }

    static String text(TextInputLayout field) {
        // Trimmed text; assumes each layout wraps an EditText.
        return field.getEditText().getText().toString().trim();
    }

    static String digits(String value) {
        // Keeps only 0 to 9, e.g. +1 202 becomes 1202.
        return value.replaceAll("[^0-9]", "");
    }

    /**
     * Sends the form as request 204; status "1" means the account exists now.
     */
    void register() {
        // A new dialog is made on each attempt and kept in the field so the callbacks can dismiss
        // it.
        pdg = new ProgressDialog(activity);
        pdg.setMessage("Creating account....");
        pdg.setCancelable(false);
        pdg.setCanceledOnTouchOutside(false);
        pdg.show();

        JsonObject requestParams = new JsonObject();
        requestParams.addProperty("firstname", text(et_first_name));
        requestParams.addProperty("lastname", text(et_last_name));
        requestParams.addProperty("email", text(et_email));
        // The password is sent as typed, the same untrimmed text the length check used.
        requestParams.addProperty("password", et_password.getEditText().getText().toString());
        // Only digits are sent for the mobile number.
        requestParams.addProperty("mobile", digits(text(et_mobile)));
        // The phone code goes only with a mobile number, e.g. +91 sent as 91; otherwise empty.
        requestParams.addProperty("mobile_code", text(et_mobile).length() > 0 ? digits(text(et_country_code)) : "");

        NetworkRequest request = new NetworkRequest(activity, NetworkRequest.REQUEST_CREDENTIAL_REGISTER, requestParams);
        NetworkRequestManager.performRequest(request).addOnSuccessListener(jsonObject -> {
            // Dismissed before parsing, so any outcome below clears the dialog.
            pdg.dismiss();
            Registration model = new Gson().fromJson(jsonObject, Registration.class);
            // A body that parses to null shows nothing and leaves the form open.
            if (model != null) {
                if ("1".equals(model.getStatus())) {
                    String message = model.getMessage();
                    // A missing or blank server message is replaced by a fixed one.
                    if (message == null || message.trim().length() == 0) {
                        message = "Account created, please sign in";
                    }
                    Utils.showToast(activity, message);
                    // Finishing returns to the screen that opened this form.
                    finish();
                } else {
                    // Any other status shows the server's message and keeps the form filled.
                    Utils.showShortToast(activity, model.getMessage());
                }
            }
        }).addOnFailureListener(e -> {
            // A transport failure keeps the form as typed for another try.
            pdg.dismiss();
            Utils.showToast(activity, "Error in creating the account, please try again later");
        });
    }
}
