package com.prirero.mouthcam.v2;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.prirero.mouthcam.R;
import com.google.android.material.appbar.MaterialToolbar;

/**
 * Explains how to connect each kind of camera: USB cable, the phone's own camera, and a Wi-Fi
 * camera.
 */
public class Help extends AppCompatActivity {
    MaterialToolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        toolbar = findViewById(R.id.toolbar);
        // The navigation icon just closes the screen; there is no state to keep.
        toolbar.setNavigationOnClickListener(v -> finish());
    }
}
