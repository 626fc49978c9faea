/*
 * Finds cameras from three sources and joins a camera's Wi‑Fi network. getAvailableCameras
 * collects attached USB devices and the built-in phone camera into a task that is already
 * complete, and it also starts a Wi‑Fi scan. The scan results arrive later in WifiScanReceiver,
 * which registerContext must register first, and they go to the listener stored by the latest
 * getAvailableCameras call. askToJoinNetwork requests a network for a device's SSID and resolves
 * the shared source field from networkCallback. disconnectNetwork undoes the process binding and
 * the request, and getInstance keeps one process-wide manager.
 */
package com.prirero.mouthcam.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;

import com.prirero.mouthcam.Utils;
import com.prirero.mouthcam.listeners.CameraListener;
import com.prirero.mouthcam.models.CameraDevice;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import timber.log.Timber;

public class CameraManager {
    public static CameraManager instance;
    private final Context context;
    public WifiManager wifiManager;
    public WifiScanReceiver wifiReceiver;
    /**
     * Set by getAvailableCameras and called from WifiScanReceiver on every scan-results broadcast.
     */
    CameraListener listener;
    /**
     * Holds the Wi‑Fi cameras from the latest scan. It is cleared and refilled on each broadcast,
     * so the listener gets the full current set each time, not only the new entries.
     */
    ArrayList<CameraDevice> availableDevices;
    ArrayList<CameraDevice> managedDevices;
    /**
     * Stays null until askToJoinNetwork runs on API 29 or later; disconnectNetwork checks this to
     * decide whether there is anything to undo.
     */
    ConnectivityManager manager;
    /**
     * One callback instance serves every join request, and it completes whichever
     * TaskCompletionSource is in source at the time it fires.
     */
    ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(@NonNull Network network) {
            super.onAvailable(network);

            // Binding makes this process's new connections use the camera network until
            // disconnectNetwork passes null.
            manager.bindProcessToNetwork(network);

            // setResult throws if the task has already completed, for example when onAvailable
            // fires again for the same request; the exception is swallowed so the callback still
            // returns normally.
            try {
                source.setResult(true);
            } catch (Exception e) {

            }
        }

        @Override
        public void onCapabilitiesChanged(@NonNull Network network, @NonNull NetworkCapabilities networkCapabilities) {
            super.onCapabilitiesChanged(network, networkCapabilities);
        }

        @Override
        public void onUnavailable() {
            super.onUnavailable();
            // The user declined the join or the network was not found: the join task fails.
            source.trySetException(new Exception("Camera network unavailable"));
        }

        @Override
        public void onLinkPropertiesChanged(@NonNull Network network, @NonNull LinkProperties linkProperties) {
            super.onLinkPropertiesChanged(network, linkProperties);
        }

        @Override
        public void onBlockedStatusChanged(@NonNull Network network, boolean blocked) {
            super.onBlockedStatusChanged(network, blocked);
        }
    };
    /**
     * Completion handle for the current join. It is replaced on every askToJoinNetwork call, so a
     * task handed out by an earlier call is left pending if a new join starts before the earlier
     * one resolves.
     */
    TaskCompletionSource<Boolean> source;

    public CameraManager(Context context) {
        this.context = context;

        wifiManager = (WifiManager) this.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiReceiver = new WifiScanReceiver();

        availableDevices = new ArrayList<>();
        managedDevices = new ArrayList<>();
    }

    /**
     * Creates the shared manager lazily. The context from the first call is kept, and the context
     * passed in later calls is ignored.
     */
    public static CameraManager getInstance(Context context) {
        if (instance == null) {
            instance = new CameraManager(context);
        }
        return instance;
    }

    /**
     * Must run before scan results are expected so that onReceive sees the broadcast. Registration
     * uses the application context, and unregisterContext goes through the application context to
     * match.
     */
    public void registerContext(Context context) {
        context.getApplicationContext().registerReceiver(wifiReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

    }

    public void unregisterContext(Context context) {
        context.getApplicationContext().unregisterReceiver(wifiReceiver);
    }

    /**
     * The task holds only wired and phone cameras. Wi‑Fi cameras come later through
     * listener.onNewCamera once the scan started here finishes. Example: one USB device and a
     * phone with a camera give a list of two entries, with the USB entry first.
     */
    public Task<ArrayList<CameraDevice>> getAvailableCameras(CameraListener listener) {
        this.listener = listener;
        ArrayList<CameraDevice> list = new ArrayList<>();
        TaskCompletionSource<ArrayList<CameraDevice>> source = new TaskCompletionSource<>();

        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

// Get the list of attached devices
        Collection<UsbDevice> usbDeviceList = usbManager.getDeviceList().values();

// Iterate through the list of USB devices
        for (UsbDevice usbDevice : usbDeviceList.toArray(new UsbDevice[0])) {
            Log.d(this.getClass().getName(), "USB Camera: " + usbDevice.getDeviceName());
            // Every attached USB device becomes an entry with the same fixed name and type,
            // whatever its device class, so entries differ only by their position in the list.
            CameraDevice deviceInfo = new CameraDevice();
            deviceInfo.setName("Wired USB Camera");
            deviceInfo.setCameraType(CAMERA_TYPE_USB);
            deviceInfo.setWifiName("Wired USB Camera");
            list.add(deviceInfo);
        }
        
        // Check if the device has a phone camera
        if (checkCamera()) {
            CameraDevice deviceInfo = new CameraDevice();
            deviceInfo.setName(Utils.getDeviceName());
            deviceInfo.setCameraType(CAMERA_TYPE_PHONE);
            deviceInfo.setWifiName("Phone Camera");
            list.add(deviceInfo);
        }
        // The scan is not awaited and its boolean result is ignored; if the system throttles or
        // refuses the scan, no new results broadcast may arrive.
        wifiManager.startScan();
        source.setResult(list);

        return source.getTask();
    }

    /**
     * True when the platform reports at least one built-in camera.
     */
    public static boolean checkCamera() {
        return Camera.getNumberOfCameras() > 0;
    }

    /**
     * Does nothing if no join was ever requested. Otherwise it unbinds the process first and then
     * releases the network request.
     */
    public void disconnectNetwork() {
        if (manager != null) {
            manager.bindProcessToNetwork(null);
            manager.unregisterNetworkCallback(networkCallback);
        }
    }

    /**
     * On API 29 and later, this asks the system to connect to the device's SSID through a network
     * specifier request, which shows a user prompt. On older versions nothing is requested, and
     * this class never completes the returned task.
     */
    public Task<Boolean> askToJoinNetwork(CameraDevice device) {
        source = new TaskCompletionSource<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            WifiNetworkSpecifier wifiNetworkSpecifier = new WifiNetworkSpecifier.Builder()
                    .setSsid(device.getWifiName())
                    .setWpa2Passphrase("")
                    .build();

            NetworkRequest networkRequest = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .setNetworkSpecifier(wifiNetworkSpecifier)
                    .build();

            manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            manager.requestNetwork(networkRequest, networkCallback);
            Timber.e("Requesting Connection to network %s", device.getWifiName());

        }

        return source.getTask();
    }

    /**
     * Camera type codes set on CameraDevice: 1 and 2 come from the Wi‑Fi scan, 3 from USB and 4
     * from the phone camera; this class never assigns 5.
     */
    public final static int CAMERA_TYPE_WIFI_VERSION_1 = 1;
    public final static int CAMERA_TYPE_WIFI_VERSION_2 = 2;
    public final static int CAMERA_TYPE_USB = 3;
    public final static int CAMERA_TYPE_PHONE = 4;
    public final static int CAMERA_TYPE_NEW = 5;

    /**
     * Connection state codes; this class neither reads nor writes them.
     */
    public final static int CAMERA_CONNECTION_STATE_CONNECTING = 1;
    public final static int CAMERA_CONNECTION_STATE_NOT_CONNECTED = 2;
    public final static int CAMERA_CONNECTION_STATE_CONNECTED = 3;

    /**
     * Converts each scan-results broadcast into camera entries by matching SSID patterns.
     */
    public class WifiScanReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context c, Intent intent) {
            List<ScanResult> wifiScanList = wifiManager.getScanResults();
            availableDevices.clear();
            for (int i = 0; i < wifiScanList.size(); i++) {
                // The checks run in order and the first match wins. The two prefix checks are
                // case-sensitive, while the third branch lowercases the SSID before its substring
                // test. An SSID that matches the second prefix and also contains the third
                // branch's text is added only once, through the second branch.
                if (wifiScanList.get(i).SSID.startsWith("DT-WiFi_")) {
                    CameraDevice deviceInfo = new CameraDevice();
                    deviceInfo.setName("MouthCAM 1");
                    deviceInfo.setCameraType(CAMERA_TYPE_WIFI_VERSION_1);
                    deviceInfo.setWifiName(wifiScanList.get(i).SSID);
                    availableDevices.add(deviceInfo);
                } else if (wifiScanList.get(i).SSID.startsWith("Prirero")) {
                    CameraDevice deviceInfo = new CameraDevice();
                    deviceInfo.setName("MouthCAM 2");
                    deviceInfo.setCameraType(CAMERA_TYPE_WIFI_VERSION_2);
                    deviceInfo.setWifiName(wifiScanList.get(i).SSID);
                    availableDevices.add(deviceInfo);
                } else if (wifiScanList.get(i).SSID.toLowerCase().contains("mouthcam")) {
                    CameraDevice deviceInfo = new CameraDevice();
                    deviceInfo.setName("MouthCAM 2");
                    deviceInfo.setCameraType(CAMERA_TYPE_WIFI_VERSION_2);
                    deviceInfo.setWifiName(wifiScanList.get(i).SSID);
                    availableDevices.add(deviceInfo);
                }
            }

            // Called on every broadcast even when nothing matched, so in that case the listener
            // receives an empty list.
            listener.onNewCamera(availableDevices);
        }
    }
}
