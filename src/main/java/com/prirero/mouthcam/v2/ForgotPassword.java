/*
 * A screen that checks the typed email address and sends a password-reset request for it, showing
 * a progress dialog that cannot be dismissed until the request succeeds or fails.
 */
package com.prirero.mouthcam.v2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.prirero.mouthcam.Common;
import com.prirero.mouthcam.R;
import com.prirero.mouthcam.Utils;
import com.prirero.mouthcam.models.BasicModel;
import com.prirero.mouthcam.v2.internal.NetworkRequest;
import com.prirero.mouthcam.v2.internal.NetworkRequestManager;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

public class ForgotPassword extends AppCompatActivity {

    MaterialButton btn_send_reset_link;
    TextInputLayout et_email;
    Activity activity;
    ProgressDialog pdg;
    MaterialToolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        activity = ForgotPassword.this;
        setToolBar();
        initUI();
        addFunctionalities();
    }

    void initUI() {
        btn_send_reset_link = findViewById(R.id.btn_send_reset_link);
        et_email = findViewById(R.id.et_email);
        toolbar = findViewById(R.id.toolbar);
    }

    void setToolBar() {
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // The status bar uses a fixed colour here instead of a theme attribute.
        window.setStatusBarColor(Color.parseColor("#C3C7F2"));
        window.setNavigationBarColor(Common.getColorAttr(activity, com.google.android.material.R.attr.colorOnSurfaceInverse));

        View decor = this.getWindow().getDecorView();
        decor.setSystemUiVisibility(0);
        decor.setSystemUiVisibility(0);
    }

    void addFunctionalities(){
        btn_send_reset_link.setOnClickListener(v -> {
            // The email is trimmed before it is checked, and the same trimmed text is sent later.
            if(!Utils.isValidEmailId(et_email.getEditText().getText().toString().trim())){
                et_email.setError("Please enter valid email address");
                return;
            }
            // Turning the error off removes any message left from an earlier invalid try.
            et_email.setErrorEnabled(false);
            sendResetLink();
        });

        toolbar.setNavigationOnClickListener(v -> finish());
    }

    void sendResetLink() {

        // The dialog cannot be cancelled by back or by an outside touch; both result listeners
        // dismiss it.
        pdg = new ProgressDialog(activity);
        pdg.setMessage("Sending email....");
        pdg.setCancelable(false);
        pdg.setCanceledOnTouchOutside(false);
        pdg.show();

        String email = et_email.getEditText().getText().toString().trim();

        JsonObject requestObj = new JsonObject();
        // The request sends the trimmed email and a fixed source value.
        requestObj.addProperty("email", email);
        requestObj.addProperty("source", "mouthcam");

        // On status "1" a toast shows the server message and the screen closes. Any other status
        // shows that message once and stays.
        NetworkRequestManager.performRequest(new NetworkRequest(activity, NetworkRequest.REQUEST_CREDENTIAL_FORGOT_PASSWORD, requestObj)).addOnSuccessListener(s -> {
            pdg.dismiss();
            BasicModel model = new Gson().fromJson(s, BasicModel.class);
            if(model!=null){
                Toast.makeText(activity, model.getMessage(), Toast.LENGTH_SHORT).show();
                if(model.getStatus().equals("1")){
                    finish();
                }
            }
        }).addOnFailureListener( e -> {
            // On a network failure a fixed message is shown and the screen stays open for another
            // try.
            pdg.dismiss();
            Utils.showToast(activity, "Error in sending password reset link, please try again later");
        });
    }

}
