/*
 * Lets the user pick a camera from a list that is rebuilt every 15 seconds while the screen is
 * resumed, then opens the camera screen for that camera. onResume registers this activity with the
 * shared camera manager and starts a timer whose task hops to the UI thread to call
 * refreshCameraList; onPause, onStop and onDestroy cancel that timer. Each refresh asks the
 * manager for cameras. Wi-Fi results arrive through a listener and USB results through a task, and
 * each path stores its own list and calls maintainDeviceQueue, which merges them into camerasList
 * and rebinds the adapter. Tapping an unconnected row connects it (Wi-Fi rows only after a network
 * join), makes it selectedDevice and enables the next button.
 */
package com.prirero.mouthcam;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.prirero.mouthcam.adapters.CameraDeviceAdapter;
import com.prirero.mouthcam.common.CameraManager;
import com.prirero.mouthcam.listeners.CameraListener;
import com.prirero.mouthcam.models.CameraDevice;
import com.prirero.mouthcam.v2.Help;
import com.prirero.mouthcam.v2.Home;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.chip.Chip;
import com.google.android.material.progressindicator.CircularProgressIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class TakePhoto extends AppCompatActivity implements AdapterView.OnItemClickListener {

    Button btn_next,btn_cancel;
    ListView lv_camera_devices;
    CircularProgressIndicator pb_loading;
    Chip chip_profile_name;

    CameraDeviceAdapter adapter;

    HashMap<String, CameraDevice> managedDevices;
    /**
     * Merged list that the list view shows, with USB cameras first and Wi-Fi cameras after them.
     * Each merge replaces it with a new list, so a click position indexes whatever list is current
     * at tap time.
     */
    ArrayList<CameraDevice> camerasList;
    /**
     * Latest USB result from the camera manager's task. It is replaced as a whole on each success,
     * so devices missing from the newest result drop out.
     */
    ArrayList<CameraDevice> usbCamerasList;
    /**
     * Latest Wi-Fi result from the camera listener. It is replaced as a whole on each callback,
     * like the USB list.
     */
    ArrayList<CameraDevice> wifiCamerasList;

    /**
     * Device the user last brought into the connected state. maintainDeviceQueue marks every
     * merged device with the same Wi-Fi name as connected, so the tick survives list rebuilds.
     */
    CameraDevice selectedDevice;

    Activity activity;

    boolean isUSBConnected = false;

    CameraManager cameraManager;

    /**
     * Recreated in each onResume and cancelled on pause, stop and destroy, so only one refresh
     * schedule runs while the screen is in front.
     */
    Timer refreshTimer;
    TimerTask refreshTimerTask;
    /**
     * Number of refreshes since the last onResume: reset to 0 there and increased at the end of
     * each refreshCameraList.
     */
    int checkCount = 0;
    MaterialToolbar toolbar;

    TextView tv_help;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        selectedDevice = null;
        setContentView(R.layout.activity_take_photo);

        // initUI runs before loadProfile, which writes to the chip that initUI looks up. The
        // device lists are created before the first timer tick in onResume reads them.
        initUI();
        setToolBar();
        managedDevices = new HashMap<>();
        camerasList = new ArrayList<>();
        usbCamerasList = new ArrayList<>();
        wifiCamerasList = new ArrayList<>();

        // The camera manager is shared through Home instead of being created here. onResume and
        // onPause register and unregister this activity with it.
        cameraManager = Home.cameraManager;

        loadProfile();

        isConnected(activity);
        isConnectedWifi(activity);
    }

    void setToolBar(){
        Window window = activity.getWindow();

        // let the window draw the system bar backgrounds:
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // finally change the color
        window.setStatusBarColor(Common.getColorAttr(activity, com.google.android.material.R.attr.colorPrimary));
        window.setNavigationBarColor(Common.getColorAttr(activity, com.google.android.material.R.attr.colorOnSurfaceInverse)
        );
        // Both bar colors come from theme attributes. A visibility of 0 clears every system UI
        // flag, including the light status bar flag.
        View view = getWindow().getDecorView();
        view.setSystemUiVisibility(0);

        //to make status bar icons light:
        view.setSystemUiVisibility(0);
    }

    /**
     * True only when an active network exists and reports that it is connected. A null active
     * network, as when there is no connection, gives false.
     */
    public static boolean isConnected(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        return (info == null || !info.isConnected()) ? false : true;
    }

    /**
     * Like isConnected, but it also requires the active network to be of the Wi-Fi type, so a
     * connected mobile network gives false.
     */
    public static boolean isConnectedWifi(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        return (info != null
                && info.isConnected()
                && info.getType() == ConnectivityManager.TYPE_WIFI);
    }

    /**
     * Returns the system's active network, or null when there is none. Both checks above depend on
     * that null case.
     */
    public static NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    /**
     * Every view is looked up before addFunctionalities attaches listeners to them, so this order
     * of calls matters.
     */
    void initUI(){
        btn_next = findViewById(R.id.btn_next);
        lv_camera_devices = findViewById(R.id.lv_camera_devices);
        chip_profile_name = findViewById(R.id.chip_profile_name);
        pb_loading = findViewById(R.id.pb_loading);
        btn_cancel = findViewById(R.id.btn_cancel);
        toolbar = findViewById(R.id.toolbar);
        tv_help = findViewById(R.id.tv_help);
        addFunctionalities();
    }

    void addFunctionalities(){
        lv_camera_devices.setOnItemClickListener(this);

        btn_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the chosen device's camera type to CameraActivity and closes this screen.
                // It reads selectedDevice, which onItemClick sets in the same step that enables
                // this button.
                Intent intent = new Intent(TakePhoto.this, CameraActivity.class);
                intent.putExtra("CAMERA_TYPE", selectedDevice.getCameraType());
                startActivity(intent);
                TakePhoto.this.finish();
            }
        });

        // The toolbar arrow and the cancel button both just close the screen without selecting
        // anything.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TakePhoto.this.finish();
            }
        });

        tv_help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(activity, Help.class));
            }
        });
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TakePhoto.this.finish();
            }
        });
    }

    /**
     * Shows the name of the profile held statically in Home, so that profile has to be set before
     * this screen opens.
     */
    public void loadProfile(){
        chip_profile_name.setText(
                Home.selectedProfile.getName()
        );
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering and cancelling here stops refreshes while another screen is in front.
        // onResume creates a new Timer, because a cancelled Timer cannot schedule again.
        cameraManager.unregisterContext(this);

        if(refreshTimer != null)
            refreshTimer.cancel();
        if(refreshTimerTask != null)
            refreshTimerTask.cancel();
    }

    @Override
    protected void onResume() {
        cameraManager.registerContext(this);
        super.onResume();
        checkCount = 0;
        // The Timer runs tasks on its own thread, so the task posts the refresh to the UI thread,
        // where the adapter and views may be touched.
        refreshTimerTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshCameraList();
                    }
                });
            }
        };

        refreshTimer = new Timer();
        // The first refresh runs at once (delay 0), and later ones run every 15000 ms, that is
        // every 15 seconds.
        refreshTimer.scheduleAtFixedRate(refreshTimerTask,0,15000);

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancelling again after onPause has no further effect, since cancel on an already
        // cancelled Timer or TimerTask does nothing more.
        if(refreshTimer != null)
            refreshTimer.cancel();
        if(refreshTimerTask != null)
            refreshTimerTask.cancel();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(refreshTimer != null)
            refreshTimer.cancel();
        if(refreshTimerTask != null)
            refreshTimerTask.cancel();
    }

    void refreshCameraList(){
        // Rebinds the view to the current camerasList before asking for fresh devices, so the last
        // known cameras stay visible while the spinner shows.
        pb_loading.setVisibility(View.VISIBLE);
        adapter = new CameraDeviceAdapter(activity, R.layout.family_member_list_item, camerasList);
        lv_camera_devices.setAdapter(adapter);

        pb_loading.setVisibility(View.VISIBLE);

        // the listener receives wifi cameras, the task result holds the usb cameras
        Task<ArrayList<CameraDevice>> usbDevices = cameraManager.getAvailableCameras(new CameraListener() {
            @Override
            public void onNewCamera(ArrayList<CameraDevice> devices) {
                // Only the Wi-Fi list is replaced here, and the merge combines it with the last
                // USB result. Only this callback hides the spinner, so it stays visible until
                // Wi-Fi results arrive, whatever the USB task does.
                wifiCamerasList = new ArrayList<>();
                wifiCamerasList.addAll(devices);
                maintainDeviceQueue();
                pb_loading.setVisibility(View.GONE);
            }
        });

        // The USB task may finish before or after the Wi-Fi callback. Each path merges with
        // whatever the other last stored, so the list holds both kinds once both have arrived.
        usbDevices.addOnSuccessListener(new OnSuccessListener<ArrayList<CameraDevice>>() {
            @Override
            public void onSuccess(ArrayList<CameraDevice> cameraDevices) {
                Utils.Log(activity, "Camera Device Count: " + cameraDevices.size());
                usbCamerasList = new ArrayList<>();
                usbCamerasList.addAll(cameraDevices);
                maintainDeviceQueue();
            }
        });
        checkCount++;
    }

    public void maintainDeviceQueue(){
        // A fresh list is built on each call. For example, 1 USB and 2 Wi-Fi cameras put the USB
        // camera at position 0 and the Wi-Fi cameras at 1 and 2.
        camerasList = new ArrayList<>();
        camerasList.addAll(usbCamerasList);
        camerasList.addAll(wifiCamerasList);

        // Matching is by Wi-Fi name, so the connected state carries over to the new device objects
        // the manager returns. Every device sharing that name is marked.
        if(selectedDevice != null){
            for(int i = 0; i < camerasList.size(); i++){
                if(camerasList.get(i).getWifiName().equals(selectedDevice.getWifiName())){
                    camerasList.get(i).setConnectionState(CameraManager.CAMERA_CONNECTION_STATE_CONNECTED);
                }
            }
        }

        // runOnUiThread runs the rebind at once when already on the UI thread and posts it
        // otherwise, so this merge can be called from either callback.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter = new CameraDeviceAdapter(activity, R.layout.family_member_list_item, camerasList);
                lv_camera_devices.setAdapter(adapter);
                // The height is recomputed from the new rows, because the row count can change
                // with each merge.
                Utils.setListViewHeightBasedOnItems(lv_camera_devices, activity);
            }
        });
    }

    @Override
    public void onItemClick(AdapterView parent, View v, int position, long id) {
        // Only rows that are not yet connected react. Tapping a connecting or connected row does
        // nothing.
        if(camerasList.get(position).getConnectionState() == CameraManager.CAMERA_CONNECTION_STATE_NOT_CONNECTED){
            //lets connect...
            if(camerasList.get(position).getCameraType() == CameraManager.CAMERA_TYPE_WIFI_VERSION_1 || camerasList.get(position).getCameraType() == CameraManager.CAMERA_TYPE_WIFI_VERSION_2){
                // The connecting spinner shows at once. The state becomes connected only in the
                // join task's success listener.
                camerasList.get(position).setConnectionState(CameraManager.CAMERA_CONNECTION_STATE_CONNECTING);
                adapter.notifyDataSetChanged();

                // The tapped device is kept, as a refresh may replace camerasList before the join
                // finishes.
                final CameraDevice device = camerasList.get(position);
                Task<Boolean> askToJoinNetwork = cameraManager.askToJoinNetwork(device);
                askToJoinNetwork.addOnSuccessListener(new OnSuccessListener<Boolean>() {
                    @Override
                    public void onSuccess(Boolean aBoolean) {
                        // On success the device becomes the selection for this screen, and for
                        // other screens through MainActivity's static field. The refresh then
                        // rebuilds the list, and the Wi-Fi name match keeps its tick.
                        selectedDevice = device;
                        btn_next.setEnabled(true);
                        MainActivity.connectedDevice = device;
                        device.setConnectionState(CameraManager.CAMERA_CONNECTION_STATE_CONNECTED);
                        adapter.notifyDataSetChanged();
                        refreshCameraList();
                    }
                });
            }
            // USB and phone cameras need no network join, so a tap makes them selected and
            // connected immediately and triggers a refresh.
            if(camerasList.get(position).getCameraType() == CameraManager.CAMERA_TYPE_USB){
                selectedDevice = camerasList.get(position);
                btn_next.setEnabled(true);
                MainActivity.connectedDevice = camerasList.get(position);
                camerasList.get(position).setConnectionState(CameraManager.CAMERA_CONNECTION_STATE_CONNECTED);
                adapter.notifyDataSetChanged();
                refreshCameraList();
            }
            if(camerasList.get(position).getCameraType() == CameraManager.CAMERA_TYPE_PHONE) {
                selectedDevice = camerasList.get(position);
                btn_next.setEnabled(true);
                MainActivity.connectedDevice = camerasList.get(position);
                camerasList.get(position).setConnectionState(CameraManager.CAMERA_CONNECTION_STATE_CONNECTED);
                adapter.notifyDataSetChanged();
                refreshCameraList();
            }
        }
    }
}
