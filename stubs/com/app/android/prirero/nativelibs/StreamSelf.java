// Stand-in for the type-1 Wi-Fi camera's stream (com.app.android.prirero.nativelibs.StreamSelf,
// not in the first commit). There is no camera: between startStream and stopStream it makes a
// generated 640x480 frame ten times a second and draws it into the SurfaceView. takePhoto saves
// the latest frame through PathConfig.savePhoto(context, bitmap, name) (<files>/photo/<millis>.jpg);
// takeRecord starts, and on the next call ends, a Motion-JPEG recording at PathConfig.getAVIPath()
// with a .jpg thumbnail beside it. Each new file becomes a db.Media of the selected patient
// (Home.selectedProfile, parent Home.mainProfile), stored with the media DAO and handed to the
// MouthCamVersion1Listener. The handler gets message 16 when a recording starts and 17 when it ends.
package com.app.android.prirero.nativelibs;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;

import com.prirero.mouthcam.db.DatabaseClient;
import com.prirero.mouthcam.db.Media;
import com.prirero.mouthcam.listeners.MouthCamVersion1Listener;
import com.prirero.mouthcam.v2.Home;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import standin.devices.GeneratedFrames;
import standin.devices.MjpegAviWriter;

public class StreamSelf {

    private static final String TAG = "StreamSelf";
    private static final int WIDTH = 640;
    private static final int HEIGHT = 480;
    private static final int FPS = 10;
    private static final int MSG_RECORD_STARTED = 16;
    private static final int MSG_RECORD_STOPPED = 17;

    private final Activity activity;
    private final Context context;
    private final SurfaceView surfaceView;
    private final Handler handler;
    private final MouthCamVersion1Listener listener;
    private final ExecutorService saver = Executors.newSingleThreadExecutor();
    private volatile Thread streamThread;
    private volatile Bitmap lastFrame;
    private int frameNumber;
    private MjpegAviWriter recorder;

    public StreamSelf(Activity activity, Context context, SurfaceView surfaceView, Handler handler,
                      MouthCamVersion1Listener listener) {
        this.activity = activity;
        this.context = context;
        this.surfaceView = surfaceView;
        this.handler = handler;
        this.listener = listener;
    }

    public int getVideoWidth() {
        return WIDTH;
    }

    public synchronized void startStream() {
        if (streamThread != null) {
            return;
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (streamThread == Thread.currentThread()) {
                    Bitmap frame = nextFrame();
                    lastFrame = frame;
                    if (surfaceView != null) {
                        surfaceView.showFrame(frame);
                    }
                    synchronized (StreamSelf.this) {
                        if (recorder != null) {
                            addToRecording(frame);
                        }
                    }
                    try {
                        Thread.sleep(1000 / FPS);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "StreamSelf-frames");
        thread.setDaemon(true);
        streamThread = thread;
        thread.start();
    }

    /** Stops the frames; a recording in progress is ended and saved. */
    public void stopStream() {
        Thread thread;
        synchronized (this) {
            thread = streamThread;
            streamThread = null;
            if (recorder != null) {
                takeRecord();
            }
        }
        if (thread != null) {
            thread.interrupt();
        }
    }

    public void takePhoto() {
        final Bitmap frame = currentFrame();
        saver.execute(new Runnable() {
            @Override
            public void run() {
                String path = PathConfig.savePhoto(context, frame, String.valueOf(System.currentTimeMillis()));
                if (path == null) {
                    Log.e(TAG, "photo not saved");
                    return;
                }
                File file = new File(path);
                saved(newMedia(file, null));
            }
        });
    }

    /** Starts a recording, or ends the one in progress. */
    public synchronized void takeRecord() {
        if (recorder == null) {
            String path = PathConfig.getAVIPath();
            if (path == null) {
                Log.e(TAG, "no storage for a recording");
                return;
            }
            try {
                recorder = new MjpegAviWriter(new File(path), WIDTH, HEIGHT, FPS);
            } catch (IOException e) {
                Log.e(TAG, "cannot record to " + path, e);
                return;
            }
            addToRecording(currentFrame());
            handler.sendEmptyMessage(MSG_RECORD_STARTED);
        } else {
            final MjpegAviWriter done = recorder;
            final Bitmap thumbnail = currentFrame();
            recorder = null;
            handler.sendEmptyMessage(MSG_RECORD_STOPPED);
            saver.execute(new Runnable() {
                @Override
                public void run() {
                    File video;
                    try {
                        video = done.finish();
                    } catch (IOException e) {
                        Log.e(TAG, "recording not finished", e);
                        return;
                    }
                    String thumbName = video.getName().replace(".avi", ".jpg");
                    PathConfig.savePhotoBmp(context, video.getParent(), thumbName, thumbnail);
                    saved(newMedia(video, new File(video.getParent(), thumbName).getAbsolutePath()));
                }
            });
        }
    }

    private void addToRecording(Bitmap frame) {
        try {
            recorder.addFrame(GeneratedFrames.jpeg(frame, 80));
        } catch (IOException e) {
            Log.e(TAG, "frame not recorded", e);
        }
    }

    private Bitmap currentFrame() {
        Bitmap frame = lastFrame;
        return frame != null ? frame : nextFrame();
    }

    private synchronized Bitmap nextFrame() {
        return GeneratedFrames.frame(WIDTH, HEIGHT, "Wi-Fi camera 1", frameNumber++);
    }

    private Media newMedia(File file, String thumbnailUrl) {
        Media media = new Media();
        media.setName(file.getName());
        media.setMedia_id(file.getName());
        media.setUrl(file.getAbsolutePath());
        media.setThumbnail_url(thumbnailUrl);
        if (Home.selectedProfile != null) {
            media.setUser_id(String.valueOf(Home.selectedProfile.getUser_id()));
        }
        if (Home.mainProfile != null) {
            media.setParent_id(String.valueOf(Home.mainProfile.getUser_id()));
        }
        media.setDate_modified((System.currentTimeMillis() / 1000) + "");
        return media;
    }

    private void saved(Media media) {
        DatabaseClient.getInstance(context).getAppDatabase().mediaDao().insert(media);
        if (listener != null) {
            listener.newMedia(media);
        }
    }
}
