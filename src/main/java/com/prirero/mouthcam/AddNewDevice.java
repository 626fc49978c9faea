/*
 * Shows the add-device layout with a toolbar whose navigation button finishes the activity; no
 * other behaviour is attached.
 */
package com.prirero.mouthcam;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;

public class AddNewDevice extends AppCompatActivity{
    MaterialToolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_new_device);
        initUI();
    }

    void initUI(){
        toolbar = findViewById(R.id.toolbar);
        addFunctionalities();
    }

    void addFunctionalities(){
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
