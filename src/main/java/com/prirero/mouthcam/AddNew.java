/*
 * Builds a screen with two lists: family members read from the local database for the session
 * user, and a fixed set of camera types. onCreate binds the views, installs touch and toolbar
 * handlers, then fills both lists. The member list is loaded on a background thread and handed to
 * the UI thread, while the camera list is built synchronously on the UI thread. Each list starts
 * with a placeholder "add new" row ahead of the real rows, and each is sized to its content after
 * its adapter is set.
 */
package com.prirero.mouthcam;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.prirero.mouthcam.adapters.CameraDeviceAdapter;
import com.prirero.mouthcam.adapters.FamilyMemberAdapter;
import com.prirero.mouthcam.common.CameraManager;
import com.prirero.mouthcam.db.DatabaseClient;
import com.prirero.mouthcam.db.Person;
import com.prirero.mouthcam.models.CameraDevice;
import com.google.android.material.appbar.MaterialToolbar;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AddNew extends AppCompatActivity {
    Activity activity;
    ListView lv_family_members,lv_camera_devices;
    MaterialToolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = AddNew.this;
        setContentView(R.layout.activity_add_new);
        initUI();
        loadFamilyMembers();
        loadCameraDevices();
    }

    void initUI(){
        lv_family_members = findViewById(R.id.lv_family_members);
        lv_camera_devices = findViewById(R.id.lv_camera_devices);
        toolbar = findViewById(R.id.toolbar);
        addFunctionalities();
    }

    void addFunctionalities(){
        // Consuming ACTION_MOVE stops the list from scrolling on drags while taps and other events
        // still reach it. The load methods size each list to its full content with
        // Utils.setListViewHeightBasedOnItems.
        lv_family_members.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    return true;
                } else return false;
            }
        });
        lv_camera_devices.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    return true;
                } else return false;
            }
        });
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    void loadFamilyMembers() {
        // A new single-thread executor is made on each call so the database query stays off the UI
        // thread. The shutdown() below lets the submitted task run to completion and then releases
        // the thread.
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                final ArrayList<Person> personArrayList = new ArrayList<>();
                final List<Person> personList = DatabaseClient.getInstance(activity)
                        .getAppDatabase()
                        .personDao()
                        .getAll(SessionManager.getInstance(activity).getUserID());
                // The placeholder flagged with setAddNewType(true) is added first, so it sits at
                // position 0 and the database rows follow in the order getAll returned them.
                Person addNew = new Person();
                addNew.setAddNewType(true);
                personArrayList.add(addNew);
                for (int i = 0; i < personList.size(); i++) {
                    // Only name, user_id and parent_user_id are copied into each new Person; every
                    // other field keeps its default.
                    Person person = new Person();
                    person.setName(personList.get(i).getName());
                    person.setUser_id(personList.get(i).getUser_id());
                    person.setParent_user_id(personList.get(i).getParent_user_id());
                    personArrayList.add(person);
                }
                // Building the adapter and measuring the list touch views, so this step is posted
                // back to the UI thread after the query finishes.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        FamilyMemberAdapter adapter = new FamilyMemberAdapter(activity,R.layout.family_member_list_item,personArrayList);
                        lv_family_members.setAdapter(adapter);
                        Utils.setListViewHeightBasedOnItems(lv_family_members,activity);
                    }
                });
            }
        });
        executorService.shutdown();
    }

    void loadCameraDevices(){
        // These two arrays are parallel and must keep the same length and order. Index i pairs a
        // display name with a camera type; for example, index 2 gives "MouthCAM" with
        // CAMERA_TYPE_WIFI_VERSION_2.
        final String []cameraDevicesList = {"Wired","MouthCAM","MouthCAM"};
        final int []cameraDevicesTypes = {CameraManager.CAMERA_TYPE_USB,CameraManager.CAMERA_TYPE_WIFI_VERSION_1,CameraManager.CAMERA_TYPE_WIFI_VERSION_2};
        ArrayList<CameraDevice> cameraDevices = new ArrayList<>();
        // CAMERA_TYPE_NEW marks the leading add-new row, so the list shows four rows: this one
        // plus the three from the arrays.
        CameraDevice addNew = new CameraDevice();
        addNew.setCameraType(CameraManager.CAMERA_TYPE_NEW);
        cameraDevices.add(addNew);
        for(int i = 0; i<cameraDevicesList.length; i++){
            CameraDevice device = new CameraDevice();
            device.setName(cameraDevicesList[i]);
            device.setCameraType(cameraDevicesTypes[i]);
            cameraDevices.add(device);
        }
        CameraDeviceAdapter adapter = new CameraDeviceAdapter(activity,R.layout.family_member_list_item,cameraDevices);
        lv_camera_devices.setAdapter(adapter);
        Utils.setListViewHeightBasedOnItems(lv_camera_devices,activity);
    }


}
