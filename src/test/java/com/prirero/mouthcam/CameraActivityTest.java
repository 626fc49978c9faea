/*
 * Drives CameraActivity under Robolectric for each camera type given in the "CAMERA_TYPE" extra (4
 * for the phone camera, 3 for USB, 2 and 1 for the wifi cameras). For photos the tests tap the
 * capture button with the video chip off; for videos they turn it on and tap twice. They then
 * check the Media rows that the activity writes for the selected patient. setUp signs in an
 * account holder and selects a child profile, in SessionManager and in Home's static fields,
 * before any activity opens. Capture finishes on other threads, so waitForRow polls the database
 * until the expected rows and non-empty files appear. The file checks then decode the image, read
 * the MP4 with JCodec or read the AVI header.
 */
package com.prirero.mouthcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.prirero.mouthcam.db.DatabaseClient;
import com.prirero.mouthcam.db.Media;
import com.prirero.mouthcam.db.Person;
import com.prirero.mouthcam.v2.AviPlayer;
import com.prirero.mouthcam.v2.Home;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.io.NIOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Each camera type's photo and video become Media rows of the selected patient with real
 * files, the preview shows the last capture, and tapping it opens the matching viewer.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraActivityTest {
    /**
     * The application from TestSupport.setUp; the tests use it for system services, storage
     * directories and the database.
     */
    private Application app;
    /**
     * Account holder; its user id is the parent id that waitForRow expects on every Media row.
     */
    private Person main;
    /**
     * Child profile; rows() queries Media by this profile's user id.
     */
    private Person patient;
    /**
     * Set by open and read by tearDown; it stays null in a test that never opens the activity.
     */
    private ActivityController<CameraActivity> controller;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.setUp();
        // The nanoTime suffix gives each test a new email address, so accounts from earlier tests
        // cannot match.
        main = TestSupport.signedInUser(app, "camera-capture-" + System.nanoTime() + "@example.com");
        patient = new Person();
        patient.setName("Kid Lee");
        // The 100000 offset keeps the child's id apart from the holder's, so rows() reads only the
        // child's media.
        patient.setUser_id(main.getUser_id() + 100000);
        patient.setParent_user_id(main.getUser_id());
        // As Home leaves them when TakePhoto opens the camera for a chosen family member.
        SessionManager.getInstance(app).setSelectedProfile(patient);
        Home.selectedProfile = patient;
        Home.mainProfile = main;
    }

    @After
    public void tearDown() {
        // The network-loss test destroys its activity itself, and the isDestroyed check stops the
        // lifecycle from being run a second time here.
        if (controller != null && !controller.get().isDestroyed()) controller.pause().stop().destroy();
    }

    private CameraActivity open(int type) throws Exception {
        // setup() runs the activity through create, start and resume before returning, so the
        // camera starts inside this call.
        controller = Robolectric.buildActivity(CameraActivity.class,
                new Intent(app, CameraActivity.class).putExtra("CAMERA_TYPE", type)).setup();
        CameraActivity activity = controller.get();
        assertEquals("Kid Lee", activity.toolbar.getTitle().toString());
        return activity;
    }

    /** Lets the camera's frame threads run for a while (real time) with the main looper turning. */
    private static void pass(long millis) throws Exception {
        // Real time is measured, not the looper clock, because the frame threads run on the wall
        // clock. For example, pass(700) gives about 35 turns of 20 ms each.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // Work that the threads post to the main looper runs only when the test idles it.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private List<Media> rows() throws Exception {
        List<Media> rows = new ArrayList<>();
        // The DAO query runs through TestSupport.inBackground, off the test thread, and the list
        // is filled before that call returns.
        TestSupport.inBackground(() -> rows.addAll(DatabaseClient.getInstance(app).getAppDatabase()
                .mediaDao().getAll(patient.getUser_id())));
        return rows;
    }

    private Media waitForRow(String fileType, int count) throws Exception {
        List<Media> found = new ArrayList<>();
        // Each poll clears found and refills it, so the list holds only the latest read. The poll
        // succeeds on an exact match: waitForRow("video", 2) waits until there are two video rows.
        TestSupport.waitFor(() -> {
            try {
                found.clear();
                for (Media m : rows()) if (m.getFileType().equals(fileType)) found.add(m);
                return found.size() == count;
            } catch (Exception e) {
                // The predicate cannot throw a checked exception, so the one from rows() is
                // wrapped.
                throw new RuntimeException(e);
            }
        });
        // Only the first match is returned and checked; the two-video test reads the rows again to
        // check both.
        Media media = found.get(0);
        // The holder's id is stored on the row in string form.
        assertEquals(String.valueOf(main.getUser_id()), media.getParent_id());
        File file = new File(media.getUrl());
        // The row can exist before its file has content, so the test also waits for a non-empty
        // file.
        TestSupport.waitFor(() -> file.length() > 0);
        return media;
    }

    private static void assertPhoto(Media media) {
        // decodeFile returns null for data that is not an image, and assertNotNull reports the
        // path.
        Bitmap bitmap = BitmapFactory.decodeFile(media.getUrl());
        assertNotNull("not a decodable image: " + media.getUrl(), bitmap);
        assertTrue(bitmap.getWidth() > 0 && bitmap.getHeight() > 0);
    }

    private static void assertMp4(Media media) throws Exception {
        assertTrue(media.getUrl().endsWith(".mp4"));
        // The file must open as a container and yield a first frame, or this call throws or
        // returns null.
        assertNotNull(FrameGrab.createFrameGrab(NIOUtils.readableChannel(new File(media.getUrl()))).getNativeFrame());
    }

    private static void takePhoto(CameraActivity activity) {
        activity.chip_video.setChecked(false);
        activity.captureBtn.performClick();
    }

    private static void startRecording(CameraActivity activity) throws Exception {
        activity.chip_video.setChecked(true);
        activity.captureBtn.performClick();
        // The activity has 700 ms of real time to start recording before isCapturingVideo is
        // checked.
        pass(700);
        assertTrue(activity.isCapturingVideo);
    }

    private static void recordVideo(CameraActivity activity) throws Exception {
        startRecording(activity);
        // The second tap stops the recording, and the activity then saves the file.
        activity.captureBtn.performClick();
    }

    /** Opens camera type 2 and waits for its stream: it is opened 55 ms after start, and frames then arrive over the event bus. */
    private CameraActivity openCamera2() throws Exception {
        CameraActivity activity = open(2);
        // Moves the main looper's clock 100 ms ahead, past the delayed open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The test waits until a frame is drawn and the activity has set isAllGood.
        TestSupport.waitFor(() -> activity.imageView.getDrawable() != null && activity.isAllGood);
        return activity;
    }

    private void tapPreviewOpens(CameraActivity activity, Class<?> player, String extra, Media video) throws Exception {
        // Each caller captures one photo and then one video, so two previews mean the video
        // preview is the last one.
        TestSupport.waitFor(() -> activity.previewList.size() == 2);
        activity.iv_preview.performClick();
        // Each caller passes the name of the extra that holds the path: "url" for VideoPlayer and
        // "videoPath" for AviPlayer.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(player.getName(), intent.getComponent().getClassName());
        assertEquals(video.getUrl(), intent.getStringExtra(extra));
    }

    @Test
    public void phoneCameraCapturesPhotoAndVideo() throws Exception {
        CameraActivity activity = open(4);
        takePhoto(activity);
        Media photo = waitForRow("image", 1);
        assertPhoto(photo);
        // Phone photos go under the app's internal files directory, in "photo".
        assertEquals(new File(app.getFilesDir(), "photo").getAbsolutePath(), new File(photo.getUrl()).getParent());
        TestSupport.waitFor(() -> activity.iv_preview.getDrawable() != null);

        // Tapping the preview of a photo opens the image viewer on it.
        activity.iv_preview.performClick();
        Dialog viewer = ShadowDialog.getLatestDialog();
        assertTrue(viewer.isShowing());
        ViewPager pager = (ViewPager) findPager(viewer.getWindow().getDecorView());
        // The pager's first page loads its image asynchronously.
        TestSupport.waitFor(() -> ((ImageView) pager.getChildAt(0)).getDrawable() != null);
        viewer.dismiss();

        recordVideo(activity);
        Media video = waitForRow("video", 1);
        assertMp4(video);
        tapPreviewOpens(activity, VideoPlayer.class, "url", video);
    }

    private static View findPager(View view) {
        // A depth-first search that returns the first ViewPager in the view tree, or null if there
        // is none.
        if (view instanceof ViewPager) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findPager(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private UsbDevice attachUsb() {
        UsbDevice usb = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1d6b, 0x0102, 239, 2, 1,
                "Maker", "Intra-oral camera", "1.0", new UsbConfiguration[0], "SN1",
                false, false, false, false, true).build(new IUsbSerialReader.Default());
        // The second argument, true, marks the device as permitted, so the activity can use it
        // without a permission prompt.
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(usb, true);
        return usb;
    }

    @Test
    public void usbCameraCapturesPhotoAndVideo() throws Exception {
        UsbDevice usb = attachUsb();
        CameraActivity activity = open(3);
        pass(300);
        // After 300 ms the activity has found the attached device and stored it in its static
        // usbDevice field.
        assertEquals(usb, CameraActivity.usbDevice);

        takePhoto(activity);
        Media photo = waitForRow("image", 1);
        assertPhoto(photo);
        TestSupport.waitFor(() -> activity.iv_preview.getDrawable() != null);

        recordVideo(activity);
        Media video = waitForRow("video", 1);
        assertMp4(video);
        // USB videos are saved in the external files directory, in "video", unlike the phone
        // photos in internal storage.
        assertEquals(new File(app.getExternalFilesDir(""), "video").getAbsolutePath(), new File(video.getUrl()).getParent());
        tapPreviewOpens(activity, VideoPlayer.class, "url", video);
    }

    @Test
    public void usbCameraSavesARecordingStartedWhileTheLastIsSaving() throws Exception {
        attachUsb();
        CameraActivity activity = open(3);
        pass(300);
        recordVideo(activity);
        // The second recording starts right after the first one's stop tap, while the first is
        // still being saved.
        startRecording(activity);
        activity.captureBtn.performClick();
        waitForRow("video", 2);
        List<Media> videos = new ArrayList<>();
        for (Media m : rows()) if (m.getFileType().equals("video")) videos.add(m);
        for (Media video : videos) {
            TestSupport.waitFor(() -> new File(video.getUrl()).length() > 0);
            assertMp4(video);
        }
        // Each recording gets its own file rather than overwriting the first.
        assertFalse(videos.get(0).getUrl().equals(videos.get(1).getUrl()));
        // The frames went through files, which are gone once the videos are made.
        String[] left = new File(app.getExternalFilesDir(""), "video").list();
        // Only the two finished videos are left in the directory.
        assertEquals(2, left.length);
    }

    @Test
    public void usbCameraRecordingWithoutFramesIsNotShownAsSaved() throws Exception {
        // No camera is attached, so no frame comes between the two taps.
        CameraActivity activity = open(3);
        activity.chip_video.setChecked(true);
        activity.captureBtn.performClick();
        activity.captureBtn.performClick();
        TestSupport.waitFor(() -> "Video could not be saved".equals(ShadowToast.getTextOfLatestToast()));
        // A recording with no frames writes no Media row.
        assertTrue(rows().isEmpty());
    }

    @Test
    public void wifiCamera2CapturesPhotoAndVideo() throws Exception {
        CameraActivity activity = openCamera2();

        takePhoto(activity);
        Media photo = waitForRow("image", 1);
        assertPhoto(photo);
        TestSupport.waitFor(() -> activity.iv_preview.getDrawable() != null);

        startRecording(activity);
        // Back is refused while recording, so the file can be finished first.
        activity.onBackPressed();
        assertEquals("Please stop video recording", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.captureBtn.performClick();
        Media video = waitForRow("video", 1);
        assertMp4(video);
        tapPreviewOpens(activity, VideoPlayer.class, "url", video);
    }

    @Test
    public void wifiCamera2SignalLossEndsTheRecording() throws Exception {
        CameraActivity activity = openCamera2();
        startRecording(activity);

        // Called directly to simulate losing the camera's signal in the middle of a recording.
        activity.showNoSignalError();
        assertMp4(waitForRow("video", 1));
        assertFalse(activity.isCapturingVideo);
        // The recording clock has stopped: its ticks (real time) count the clock's seconds.
        String time = activity.chip_record_time.getText().toString();
        // Moves the looper clock 2 s and also lets 1.2 s of real time pass, so a clock still
        // running on either one would change the text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        pass(1200);
        assertEquals(time, activity.chip_record_time.getText().toString());
    }

    @Test
    public void wifiCamera1CapturesPhotoAndAviVideo() throws Exception {
        CameraActivity activity = open(1);
        pass(300);
        takePhoto(activity);
        Media photo = waitForRow("image", 1);
        assertPhoto(photo);

        recordVideo(activity);
        Media video = waitForRow("video", 1);
        assertTrue(video.getUrl().endsWith(".avi"));
        // Bytes 0 to 3 of a RIFF file read "RIFF" and bytes 8 to 11 name the form type, which is
        // "AVI " for AVI.
        byte[] head = new byte[12];
        try (FileInputStream in = new FileInputStream(video.getUrl())) {
            assertEquals(12, in.read(head));
        }
        assertEquals("RIFF", new String(head, 0, 4, "US-ASCII"));
        assertEquals("AVI ", new String(head, 8, 4, "US-ASCII"));
        // The AVI video also gets a thumbnail file with content.
        assertTrue(new File(video.getThumbnail_url()).length() > 0);
        // The recording has ended: the chips are usable again.
        TestSupport.waitFor(() -> !activity.isCapturingVideo && activity.chip_photo.isEnabled());
        TestSupport.waitFor(() -> activity.iv_preview.getDrawable() != null);
        tapPreviewOpens(activity, AviPlayer.class, "videoPath", video);
    }

    @Test
    public void wifiCamera1NetworkLossEndsTheRecordingAndClosingForgetsTheNetwork() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Snapshot of the callbacks registered before the activity opens, so the final check shows
        // that the activity removed all of its own.
        Set<ConnectivityManager.NetworkCallback> before = new HashSet<>(shadowOf(cm).getNetworkCallbacks());
        CameraActivity activity = open(1);
        pass(300);
        startRecording(activity);
        Throwable[] thrown = new Throwable[1];
        // The callbacks are called on another thread. Anything they throw is stored and checked on
        // the test thread, where a failure counts.
        Thread lost = new Thread(() -> {
            try {
                for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks())
                    callback.onLost(ShadowNetwork.newInstance(1));
            } catch (Throwable t) {
                thrown[0] = t;
            }
        });
        lost.start();
        lost.join();
        assertNull(thrown[0]);
        assertTrue(waitForRow("video", 1).getUrl().endsWith(".avi"));
        pass(500);
        assertFalse(activity.isCapturingVideo);
        controller.pause().stop().destroy();
        // After destroy, only the callbacks from before the activity remain.
        assertEquals(before, new HashSet<>(shadowOf(cm).getNetworkCallbacks()));
    }
}
