package com.prirero.mouthcam;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.prirero.mouthcam.v2.Home;
import com.google.android.material.button.MaterialButton;

import java.util.List;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Gate before Home: asks for the camera, microphone and location permissions, and opens Home once
 * all four are granted. After a permanent denial it offers the app's system settings instead.
 */
public class PermissionActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks {
    private static final int RC_PERMISSIONS = 1;
    Activity activity;
    MaterialButton btn_grant_permissions;
    /**
     * Fine and coarse location are both requested, so all four must be granted before Home opens.
     */
    String[] perms = {
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
    };
    /**
     * Guards against opening Home twice when more than one callback reports the grant.
     */
    boolean homeOpened = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        setContentView(R.layout.activity_permission);
        btn_grant_permissions = findViewById(R.id.btn_grant_permissions);
        btn_grant_permissions.setOnClickListener(v -> askForPermissions());
        // The request fires as soon as the screen opens. The button repeats it after a denial.
        askForPermissions();
    }

    void askForPermissions() {
        if (EasyPermissions.hasPermissions(this, perms)) {
            openHome();
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.permission_rationale), RC_PERMISSIONS, perms);
        }
    }

    void openHome() {
        if (homeOpened) return;
        homeOpened = true;
        startActivity(new Intent(activity, Home.class));
        // Finishing keeps this screen out of the back stack behind Home.
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions turns the raw result into the onPermissionsGranted and
        // onPermissionsDenied callbacks.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        // Called with the part just granted; Home needs every one of them.
        if (EasyPermissions.hasPermissions(this, this.perms)) {
            openHome();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        // A permanent denial can only be undone from the system settings, so that dialog is opened.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            // The settings dialog returns here through onActivityResult with
            // DEFAULT_SETTINGS_REQ_CODE.
            new AppSettingsDialog.Builder(this).build().show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Back from the app settings: go on if the user granted everything there.
        if (requestCode == AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE
                && EasyPermissions.hasPermissions(this, perms)) {
            openHome();
        }
    }
}
