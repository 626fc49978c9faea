// Stand-in for CameraKit's CameraView (com.wonderkiln.camerakit, not served), the phone camera
// view of CameraActivity (type 4). There is no camera here: while started it makes a generated
// frame about ten times a second and shows it; captureImage hands a generated frame to onImage,
// and captureVideo records the frames made until stopVideo (or the maximum duration) into a real
// mp4 at the given file, then hands it to the callback and to onVideo. Only the members the app
// calls are here.
package com.wonderkiln.camerakit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.devices.GeneratedFrames;
import standin.devices.Mp4Recorder;

public class CameraView extends View {

    private static final int FRAME_WIDTH = 480;
    private static final int FRAME_HEIGHT = 640;
    private static final int FPS = 10;

    private final List<CameraKitEventListener> listeners = new CopyOnWriteArrayList<>();
    private final Rect drawRect = new Rect();
    private int facing;
    private int focus;
    private boolean pinchToZoom;
    private boolean cropOutput;
    private volatile boolean started;
    private Thread frameThread;
    private volatile Bitmap currentFrame;
    private int frameNumber;
    private Mp4Recorder recorder;
    private CameraKitEventCallback<CameraKitVideo> videoCallback;
    private long videoStart;
    private int videoMaxDuration;

    public CameraView(Context context) {
        super(context);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPinchToZoom(boolean pinchToZoom) {
        // Only stored: nothing in this stub reads it, so a pinch does nothing here, unlike
        // CameraKit's view, which zooms the preview on a pinch when this is on.
        this.pinchToZoom = pinchToZoom;
    }

    public void setFocus(int focus) {
        // Only stored and never read in this stub, whereas CameraKit's view uses it to set the
        // camera's focus mode.
        this.focus = focus;
    }

    /** 0 is the back camera, 1 the front one. */
    public void setFacing(int facing) {
        // Here facing only changes the label drawn on each generated frame, while CameraKit's view
        // switches to the other camera.
        this.facing = facing;
    }

    public int getFacing() {
        return facing;
    }

    public void setCropOutput(boolean cropOutput) {
        // Only stored and never read in this stub, so captured frames are never cropped, unlike
        // CameraKit's view, which crops captured output to what the preview shows when this is on.
        this.cropOutput = cropOutput;
    }

    public void addCameraKitListener(CameraKitEventListener listener) {
        listeners.add(listener);
    }

    public synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        currentFrame = nextFrame();
        frameThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (started) {
                    try {
                        Thread.sleep(1000 / FPS);
                    } catch (InterruptedException e) {
                        return;
                    }
                    onFrame(nextFrame());
                }
            }
        }, "CameraView-frames");
        frameThread.setDaemon(true);
        frameThread.start();
        for (CameraKitEventListener l : listeners) {
            l.onEvent(new CameraKitEvent("CameraOpened"));
        }
    }

    public void stop() {
        stopVideo();
        Thread t;
        synchronized (this) {
            if (!started) {
                return;
            }
            started = false;
            t = frameThread;
            frameThread = null;
        }
        t.interrupt();
        for (CameraKitEventListener l : listeners) {
            l.onEvent(new CameraKitEvent("CameraStopped"));
        }
    }

    public void captureImage() {
        if (!started) {
            error("captureImage while the camera is stopped");
            return;
        }
        CameraKitImage image = new CameraKitImage(nextFrame());
        for (CameraKitEventListener l : listeners) {
            l.onImage(image);
        }
    }

    public void captureVideo(File videoFile, int maxDuration, CameraKitEventCallback<CameraKitVideo> callback) {
        synchronized (this) {
            if (!started) {
                error("captureVideo while the camera is stopped");
                return;
            }
            if (recorder != null) {
                return;
            }
            try {
                recorder = new Mp4Recorder(videoFile, FPS);
            } catch (IOException e) {
                error("cannot write " + videoFile + ": " + e.getMessage());
                return;
            }
            videoCallback = callback;
            videoMaxDuration = maxDuration;
            videoStart = System.currentTimeMillis();
            recorder.addFrame(currentFrame);
        }
    }

    /** Finishes the mp4 (waiting until it is written) and hands it on. */
    public void stopVideo() {
        Mp4Recorder done;
        CameraKitEventCallback<CameraKitVideo> callback;
        synchronized (this) {
            done = recorder;
            callback = videoCallback;
            recorder = null;
            videoCallback = null;
        }
        if (done == null) {
            return;
        }
        CameraKitVideo video = new CameraKitVideo(done.finish());
        if (callback != null) {
            callback.callback(video);
        }
        for (CameraKitEventListener l : listeners) {
            l.onVideo(video);
        }
    }

    private void onFrame(Bitmap frame) {
        currentFrame = frame;
        postInvalidate();
        boolean overTime = false;
        synchronized (this) {
            if (recorder != null) {
                recorder.addFrame(frame);
                overTime = videoMaxDuration > 0 && System.currentTimeMillis() - videoStart >= videoMaxDuration;
            }
        }
        if (overTime) {
            stopVideo();
        }
    }

    private synchronized Bitmap nextFrame() {
        return GeneratedFrames.frame(FRAME_WIDTH, FRAME_HEIGHT,
                facing == 1 ? "Phone camera (front)" : "Phone camera (back)", frameNumber++);
    }

    private void error(String message) {
        Log.e("CameraView", message);
        CameraKitError error = new CameraKitError(message);
        for (CameraKitEventListener l : listeners) {
            l.onError(error);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Bitmap frame = currentFrame;
        if (started && frame != null) {
            drawRect.set(0, 0, getWidth(), getHeight());
            canvas.drawBitmap(frame, null, drawRect, null);
        }
    }
}
