// Stand-in for the Wi-Fi camera library's wifination class (com.joyhonest.wifination, not served),
// used by CameraActivity for the type-2 camera. The real calls are native; these are plain Java.
// There is no camera: naInit starts a thread that makes a generated 640x480 frame about fifteen
// times a second and, when naSetRevBmp(true) was called, posts it as a Bitmap on the EventBus with
// the tag "ReceiveBMP". naSnapPhoto writes a JPEG of the latest frame at the given path;
// naStartRecord records the frames that follow into a real mp4 at the given path, which
// naStopRecord_All finishes. naStop ends the frame thread. naSetFlip only keeps the setting (the
// generated frames are upright). Calls answer 0 on success, -1 otherwise.
package com.joyhonest.wifination;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import org.simple.eventbus.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import standin.devices.GeneratedFrames;
import standin.devices.Mp4Recorder;

public class wifination {

    private static final String TAG = "wifination";
    private static final int WIDTH = 640;
    private static final int HEIGHT = 480;
    private static final int FPS = 15;

    public static Context appContext;

    private static volatile boolean revBmp;
    private static volatile boolean flip;
    private static volatile Thread streamThread;
    private static volatile Bitmap lastFrame;
    private static int frameNumber;
    private static Mp4Recorder recorder;

    public static int naSetRevBmp(boolean receive) {
        revBmp = receive;
        return 0;
    }

    public static int naSetFlip(boolean flipImage) {
        flip = flipImage;
        return 0;
    }

    /** Starts the frame thread (the argument is the camera's option string; it is not read). */
    public static synchronized int naInit(String options) {
        if (streamThread != null) {
            return 0;
        }
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (streamThread == Thread.currentThread()) {
                    Bitmap frame = nextFrame();
                    lastFrame = frame;
                    synchronized (wifination.class) {
                        if (recorder != null) {
                            recorder.addFrame(frame);
                        }
                    }
                    if (revBmp) {
                        try {
                            EventBus.getDefault().post(frame, "ReceiveBMP");
                        } catch (RuntimeException e) {
                            Log.e(TAG, "frame not delivered", e);
                        }
                    }
                    try {
                        Thread.sleep(1000 / FPS);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "wifination-stream");
        thread.setDaemon(true);
        streamThread = thread;
        thread.start();
        return 0;
    }

    public static int naStop() {
        naStopRecord_All();
        Thread thread;
        synchronized (wifination.class) {
            thread = streamThread;
            streamThread = null;
        }
        if (thread != null) {
            thread.interrupt();
        }
        return 0;
    }

    /** Writes a JPEG of the latest frame to path (where: 1 phone, 2 SD card, 3 both; all mean path). */
    public static int naSnapPhoto(String path, int where) {
        Bitmap frame = lastFrame;
        if (frame == null) {
            return -1;
        }
        File file = new File(path);
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            frame.compress(Bitmap.CompressFormat.JPEG, 95, out);
        } catch (IOException e) {
            Log.e(TAG, "cannot write " + path, e);
            return -1;
        }
        return 0;
    }

    /** Starts recording the frames that follow into an mp4 at path. */
    public static synchronized int naStartRecord(String path, int where) {
        if (recorder != null) {
            return -1;
        }
        try {
            recorder = new Mp4Recorder(new File(path), FPS);
        } catch (IOException e) {
            Log.e(TAG, "cannot record to " + path, e);
            return -1;
        }
        recorder.addFrame(lastFrame != null ? lastFrame : nextFrame());
        return 0;
    }

    /** Finishes the recording, waiting until the file is written. */
    public static int naStopRecord_All() {
        Mp4Recorder done;
        synchronized (wifination.class) {
            done = recorder;
            recorder = null;
        }
        if (done != null) {
            done.finish();
        }
        return 0;
    }

    private static synchronized Bitmap nextFrame() {
        return GeneratedFrames.frame(WIDTH, HEIGHT, "Wi-Fi camera 2", frameNumber++);
    }
}
