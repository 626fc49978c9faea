/*
 * Tests the TakePhoto camera picker against emulated USB, camera and Wi-Fi services. setUp sets
 * the static Home fields that the screen reads, attaches a permitted USB device, registers one
 * phone camera, and provides a Wi-Fi scan of four networks. The open helper waits until the list
 * holds all five rows. The tests tap rows and, for Wi-Fi, end the network join by firing every
 * registered ConnectivityManager callback. They then check that the Next button starts
 * CameraActivity with the picked camera's type and closes the picker.
 */
package com.prirero.mouthcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.prirero.mouthcam.common.CameraManager;
import com.prirero.mouthcam.db.Person;
import com.prirero.mouthcam.models.CameraDevice;
import com.prirero.mouthcam.v2.Help;
import com.prirero.mouthcam.v2.Home;
import com.google.android.gms.tasks.Task;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowScanResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** TakePhoto lists the cameras CameraManager finds and starts CameraActivity with the one picked. */
@RunWith(RobolectricTestRunner.class)
public class TakePhotoTest {
    /**
     * The application whose USB, Wi-Fi and connectivity services are shadowed in setUp.
     */
    private Application app;
    /**
     * Kept so tearDown can destroy the activity that open() created.
     */
    private ActivityController<TakePhoto> controller;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.setUp();
        Person person = TestSupport.signedInUser(app, "camera-pick-" + System.nanoTime() + "@example.com");
        // What Home does before it opens this screen: the shared manager and the chosen patient.
        Home.selectedProfile = person;
        Home.mainProfile = person;
        // A new manager for every test, so join tasks and callbacks from an earlier test do not
        // carry over.
        Home.cameraManager = new CameraManager(app);
        UsbDevice usb = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1d6b, 0x0102, 239, 2, 1,
                "Maker", "Intra-oral camera", "1.0", new UsbConfiguration[0], "SN1",
                false, false, false, false, true).build(new IUsbSerialReader.Default());
        // The second argument grants permission for the device, so it can be listed without a
        // permission prompt.
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(usb, true);
        // Registering camera 0 gives the device a built-in camera, which becomes the phone row.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        // Of these four networks, three become camera rows and one is left out.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(
                scan("CoffeeShop"), scan("DT-WiFi_0042"), scan("Prirero_A1"), scan("Home-MouthCam-7")));
    }

    @After
    public void tearDown() {
        // Skipped when a test never opened the screen or it is already destroyed, which avoids
        // driving a dead controller.
        if (controller != null && !controller.get().isDestroyed()) controller.pause().stop().destroy();
    }

    private static ScanResult scan(String ssid) {
        // Only the SSID differs between scan entries; the other values are fixed placeholders.
        return ShadowScanResult.newInstance(ssid, "00:11:22:33:44:55", "[WPA2-PSK]", -50, 2412);
    }

    private TakePhoto open() throws Exception {
        controller = Robolectric.buildActivity(TakePhoto.class).setup();
        TakePhoto activity = controller.get();
        // USB and phone rows come from the scan at once, Wi-Fi rows when the scan broadcast arrives.
        TestSupport.waitFor(() -> activity.lv_camera_devices.getAdapter() != null
                && activity.lv_camera_devices.getAdapter().getCount() == 5);
        return activity;
    }

    private static List<String> rows(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A fresh row view per item, with no recycled view, so the title is read exactly as
            // the adapter binds it.
            View row = list.getAdapter().getView(i, null, list);
            CameraDevice device = (CameraDevice) list.getAdapter().getItem(i);
            // Each entry is "title/cameraType", which checks what is shown and the type behind it
            // together.
            names.add(((TextView) row.findViewById(R.id.title)).getText() + "/" + device.getCameraType());
        }
        return names;
    }

    private static int rowOf(ListView list, String wifiName) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are found by Wi-Fi name, which the USB device also carries, so tests do not
            // depend on fixed indexes.
            if (((CameraDevice) list.getAdapter().getItem(i)).getWifiName().equals(wifiName)) return i;
        }
        throw new AssertionError("no row for " + wifiName);
    }

    @Test
    public void listsEveryKindOfCameraAndStartsCaptureOnTheJoinedWifiCamera() throws Exception {
        TakePhoto activity = open();
        ListView list = activity.lv_camera_devices;
        // USB first, then the phone, then the Wi-Fi cameras by SSID; other networks are left out.
        assertEquals(Arrays.asList("Wired USB Camera/3", Utils.getDeviceName() + "/4",
                "MouthCAM 1/1", "MouthCAM 2/2", "MouthCAM 2/2"), rows(list));
        assertEquals(Home.selectedProfile.getName(), activity.chip_profile_name.getText().toString());

        int wifi = rowOf(list, "Prirero_A1");
        list.performItemClick(null, wifi, wifi);
        // A Wi-Fi camera is only picked once this process has joined its network.
        View row = list.getAdapter().getView(wifi, null, list);
        // Tapping a Wi-Fi row first shows a spinner and keeps Next off, while the network join is
        // pending.
        assertEquals(View.VISIBLE, row.findViewById(R.id.progress).getVisibility());
        assertFalse(activity.btn_next.isEnabled());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Network id 7 is arbitrary; the same object must come back as the process-bound network.
        Network network = ShadowNetwork.newInstance(7);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(network);
        }
        TestSupport.waitFor(() -> activity.btn_next.isEnabled());
        // Joining binds the whole process to the camera's network, so later traffic goes to the
        // camera.
        assertEquals(network, cm.getBoundNetworkForProcess());
        TestSupport.waitFor(() -> {
            int i = rowOf(list, "Prirero_A1");
            // The row is looked up again because the list may have been rebuilt while the join was
            // under way.
            return list.getAdapter().getView(i, null, list).findViewById(R.id.iv_tick).getVisibility() == View.VISIBLE;
        });

        activity.btn_next.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), started.getComponent().getClassName());
        // The Wi-Fi camera tapped here carries camera type 2.
        assertEquals(2, started.getIntExtra("CAMERA_TYPE", 0));
        assertTrue(activity.isFinishing());
    }

    private void joinEnds(boolean available) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            // Ends every pending join: onAvailable reports success and onUnavailable reports that
            // the network was refused.
            if (available) callback.onAvailable(ShadowNetwork.newInstance(7));
            else callback.onUnavailable();
        }
    }

    @Test
    public void aJoinEndingAfterARefreshPicksTheTappedCamera() throws Exception {
        TakePhoto activity = open();
        ListView list = activity.lv_camera_devices;
        int wifi = rowOf(list, "Prirero_A1");
        list.performItemClick(null, wifi, wifi);
        // A camera more turns up in a scan before the join ends, so the rows move down by one.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(
                scan("DT-WiFi_0001"), scan("DT-WiFi_0042"), scan("Prirero_A1"), scan("Home-MouthCam-7")));
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 6);
        joinEnds(true);
        TestSupport.waitFor(() -> activity.btn_next.isEnabled());
        activity.btn_next.performClick();
        // Type 2 still comes through, so the pick follows the tapped camera rather than its old
        // row index.
        assertEquals(2, shadowOf(activity).getNextStartedActivity().getIntExtra("CAMERA_TYPE", 0));
    }

    @Test
    public void aDeclinedCameraNetworkFailsTheJoin() {
        CameraDevice camera = new CameraDevice();
        camera.setWifiName("Prirero_A1");
        // Calls the manager directly with a camera that has only a Wi-Fi name, without any screen.
        Task<Boolean> join = Home.cameraManager.askToJoinNetwork(camera);
        joinEnds(false);
        assertTrue(join.isComplete());
        // onUnavailable completes the task at once and marks it failed, so the caller is not left
        // waiting.
        assertFalse(join.isSuccessful());
    }

    @Test
    public void usbCameraIsPickedAtOnceAndHelpLinkOpensHelp() throws Exception {
        TakePhoto activity = open();
        activity.tv_help.performClick();
        assertEquals(Help.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        int usb = rowOf(activity.lv_camera_devices, "Wired USB Camera");
        activity.lv_camera_devices.performItemClick(null, usb, usb);
        // A USB row enables Next immediately, because no network has to be joined.
        assertTrue(activity.btn_next.isEnabled());
        activity.btn_next.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(3, started.getIntExtra("CAMERA_TYPE", 0));
    }
}
