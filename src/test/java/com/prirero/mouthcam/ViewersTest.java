/*
 * Drives the two video screens under Robolectric. AVI recordings are written with MjpegAviWriter
 * from solid-colour JPEG frames and opened in AviPlayer, whose ImageView is sampled until every
 * colour has appeared; an unparseable file, a file with no frames and a missing path are each
 * checked against the status text. The mp4 screen is checked through ShadowVideoView: the URI it
 * is given, playback after the prepared callback, pause when the activity pauses, the toast on
 * error, and finishing when no URL is passed. The shared controller field lets tearDown close the
 * last activity a test built.
 */
package com.prirero.mouthcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.prirero.mouthcam.v2.AviPlayer;
import com.google.android.material.appbar.MaterialToolbar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;

import standin.devices.MjpegAviWriter;

/**
 * The AVI player shows the recording's frames one after another; the mp4 player hands the
 * file to its VideoView and plays it once prepared. (The photo viewer is checked from the capture
 * screen in CameraActivityTest.)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewersTest {
    private Application app;
    /**
     * The activity most recently built, kept so tearDown can close it even when an assertion fails
     * partway through a test.
     */
    private ActivityController<?> controller;

    @Before
    public void setUp() throws Exception {
        // Resets the app's singletons and the API host before each test.
        app = TestSupport.setUp();
    }

    @After
    public void tearDown() {
        // The isDestroyed check skips activities a test already destroyed itself, so the lifecycle
        // is not driven to destroy a second time.
        if (controller != null && !controller.get().isDestroyed()) controller.pause().stop().destroy();
    }

    /**
     * Builds a 64x48 bitmap of one colour and compresses it at quality 90; with NATIVE graphics
     * mode the pixels are real, so frames decoded later can be sampled for colour.
     */
    private static byte[] jpeg(int color) {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /**
     * Writes one JPEG frame per colour, in the given order; called with no colours it produces an
     * AVI with no frames, which the empty case relies on.
     */
    private File avi(String name, int... colors) throws Exception {
        MjpegAviWriter writer = new MjpegAviWriter(new File(app.getFilesDir(), name), 64, 48, 10);
        for (int color : colors) writer.addFrame(jpeg(color));
        return writer.finish();
    }

    /**
     * A null path leaves the "videoPath" extra out entirely, which is the missing-video case;
     * setup() runs the activity through create, start and resume.
     */
    private AviPlayer playAvi(String path) {
        Intent intent = new Intent(app, AviPlayer.class);
        if (path != null) intent.putExtra("videoPath", path);
        ActivityController<AviPlayer> c = Robolectric.buildActivity(AviPlayer.class, intent).setup();
        controller = c;
        return c.get();
    }

    @Test
    public void aviPlayerShowsTheFramesInTurn() throws Exception {
        // Two frames, red then blue, so seeing both proves the player advanced past the first
        // frame.
        File video = avi("clip.avi", Color.RED, Color.BLUE);
        AviPlayer player = playAvi(video.getAbsolutePath());
        ImageView frame = player.findViewById(R.id.iv_frame);
        Set<String> seen = new HashSet<>();
        // Frames change over time, so each looper pass samples the centre pixel (32, 24 of 64x48)
        // and records the colour seen; the 200 and 60 thresholds allow for JPEG compression
        // shifting the channels, and the wait ends once both colours were seen in either order.
        TestSupport.waitFor(() -> {
            if (frame.getDrawable() instanceof BitmapDrawable) {
                int pixel = ((BitmapDrawable) frame.getDrawable()).getBitmap().getPixel(32, 24);
                if (Color.red(pixel) > 200 && Color.blue(pixel) < 60) seen.add("red");
                if (Color.blue(pixel) > 200 && Color.red(pixel) < 60) seen.add("blue");
            }
            return seen.size() == 2;
        });
        // The toolbar title is the file name alone, without its directory.
        assertEquals("clip.avi", ((MaterialToolbar) player.findViewById(R.id.toolbar)).getTitle().toString());
    }

    @Test
    public void aviPlayerTellsWhyNothingPlays() throws Exception {
        // A file that exists under an .avi name but holds plain text, so only parsing can reject
        // it.
        File notAvi = new File(app.getFilesDir(), "broken.avi");
        try (FileOutputStream out = new FileOutputStream(notAvi)) {
            out.write("not a video at all".getBytes("US-ASCII"));
        }
        // Each case pairs an input path with the status the player must show: unparseable bytes,
        // an AVI written with no colours, and no path at all.
        String[][] cases = {
                {notAvi.getAbsolutePath(), "Unable to play this video"},
                {avi("empty.avi").getAbsolutePath(), "No video frames in this file"},
                {null, "Video not found"}};
        for (String[] c : cases) {
            AviPlayer player = playAvi(c[0]);
            TextView status = player.findViewById(R.id.tv_status);
            // The status may be set after the file is read in the background, so the test waits
            // for it to become visible.
            TestSupport.waitFor(() -> status.getVisibility() == View.VISIBLE);
            assertEquals(c[1], status.getText().toString());
            // Each player is destroyed before the next is built; the controller field then holds a
            // destroyed activity, which tearDown skips.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void videoPlayerPlaysTheMp4AndReportsFailures() throws Exception {
        // The file need not exist: only the URI handed to the VideoView is checked.
        String path = new File(app.getFilesDir(), "video/1700000000000.mp4").getAbsolutePath();
        ActivityController<VideoPlayer> c = Robolectric.buildActivity(VideoPlayer.class,
                new Intent(app, VideoPlayer.class).putExtra("url", path)).setup();
        controller = c;
        VideoView view = c.get().findViewById(R.id.video_view);
        ShadowVideoView shadow = shadowOf(view);
        assertEquals("file://" + path, shadow.getVideoURIString());
        // Once the player has prepared the file, playback starts.
        shadow.getOnPreparedListener().onPrepared(null);
        assertTrue(view.isPlaying());
        c.pause();
        assertEquals(ShadowVideoView.PAUSE, shadow.getCurrentVideoState());

        // A file the player cannot decode gives a message instead of the system dialog.
        assertTrue(shadow.getOnErrorListener().onError(null, 1, 0));
        // onError returned true just above, which by the VideoView contract marks the error as
        // handled; this toast is what the screen shows instead.
        assertEquals("Unable to play this video", ShadowToast.getTextOfLatestToast());
        c.stop().destroy();

        // An online video is played from its URL as given; no URL at all closes the screen.
        c = Robolectric.buildActivity(VideoPlayer.class,
                new Intent(app, VideoPlayer.class).putExtra("url", "http://127.0.0.1:1/media/clip.mp4")).setup();
        assertEquals("http://127.0.0.1:1/media/clip.mp4",
                shadowOf((VideoView) c.get().findViewById(R.id.video_view)).getVideoURIString());
        c.pause().stop().destroy();
        // An intent with no "url" extra: the screen finishes at once and explains why in a toast.
        VideoPlayer empty = Robolectric.buildActivity(VideoPlayer.class, new Intent(app, VideoPlayer.class)).setup().get();
        assertTrue(empty.isFinishing());
        assertEquals("Video not found", ShadowToast.getTextOfLatestToast());
    }
}
