// Stand-in for the UVCCamera library's UVCCameraProxy (com.lgh.uvccamera, not served), the USB
// camera of CameraActivity (type 3). The device side is Android's own UsbManager: setConnectCallback
// reports each device in UsbManager.getDeviceList() (the list common.CameraManager shows) as
// attached and follows attach/detach broadcasts; requestPermission asks UsbManager (answering at
// once when permission is already held); connectDevice opens the device. There is no UVC stream:
// after startPreview a generated frame of the preview size is made about ten times a second,
// drawn on the preview TextureView when it has a surface, and handed to the PreviewCallback as
// NV21. takePicture writes a JPEG of a generated frame (turned by the preview rotation) to
// <cache>/<dirName>/<name> and calls the PictureCallback with its path. The preview also ends
// once the activity that made the proxy is destroyed. Only the members the app calls are here.
package com.lgh.uvccamera;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.TextureView;

import com.lgh.uvccamera.callback.ConnectCallback;
import com.lgh.uvccamera.callback.PictureCallback;
import com.lgh.uvccamera.callback.PreviewCallback;
import com.lgh.uvccamera.config.CameraConfig;
import com.lgh.uvccamera.utils.ImageUtil;
import com.serenegiant.usb.IButtonCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import standin.devices.GeneratedFrames;

public class UVCCameraProxy {

    private static final String TAG = "UVCCameraProxy";
    private static final String ACTION_USB_PERMISSION = "com.lgh.uvccamera.USB_PERMISSION";
    private static final int FPS = 10;

    private final Context context;
    private final UsbManager usbManager;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Its debug flag and picture path are kept but never read in this stub: takePicture always
     * uses the cache folder, and debug logging changes nothing, unlike the library, where these
     * settings take effect.
     */
    private final CameraConfig config = new CameraConfig();
    private ConnectCallback connectCallback;
    private PreviewCallback previewCallback;
    private PictureCallback pictureCallback;
    private IButtonCallback buttonCallback;
    private TextureView previewTexture;
    private float previewRotation;
    private int previewWidth = 640;
    private int previewHeight = 480;
    private UsbDevice device;
    private UsbDeviceConnection connection;
    private boolean cameraOpen;
    private volatile boolean previewing;
    private Thread previewThread;
    private int frameNumber;
    private BroadcastReceiver usbReceiver;

    public UVCCameraProxy(Context context) {
        this.context = context;
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    public CameraConfig getConfig() {
        return config;
    }

    public void setPreviewTexture(TextureView textureView) {
        this.previewTexture = textureView;
    }

    public void setPreviewRotation(float rotation) {
        this.previewRotation = rotation;
    }

    public void setPreviewCallback(PreviewCallback callback) {
        this.previewCallback = callback;
    }

    public void setPictureTakenCallback(PictureCallback callback) {
        this.pictureCallback = callback;
    }

    /**
     * This stub only stores the callback and never calls it, so no button press is ever reported,
     * whereas the library uses it to report presses of the camera's hardware button.
     */
    public void setButtonCallBack(IButtonCallback callback) {
        this.buttonCallback = callback;
    }

    /** Starts following USB devices; each one already attached is reported on the main thread. */
    public void setConnectCallback(ConnectCallback callback) {
        this.connectCallback = callback;
        registerUsbReceiver();
        for (final UsbDevice attached : usbManager.getDeviceList().values()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (connectCallback != null) {
                        connectCallback.onAttached(attached);
                    }
                }
            });
        }
    }

    public void requestPermission(UsbDevice usbDevice) {
        if (usbManager.hasPermission(usbDevice)) {
            if (connectCallback != null) {
                connectCallback.onGranted(usbDevice, true);
            }
            return;
        }
        int flags = Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0;
        Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
        try {
            usbManager.requestPermission(usbDevice, PendingIntent.getBroadcast(context, 0, intent, flags));
        } catch (RuntimeException e) {
            Log.e(TAG, "USB permission request failed", e);
        }
    }

    public void connectDevice(UsbDevice usbDevice) {
        connection = usbManager.openDevice(usbDevice);
        if (connection == null) {
            Log.e(TAG, "cannot open " + usbDevice.getDeviceName());
            return;
        }
        device = usbDevice;
        if (connectCallback != null) {
            connectCallback.onConnected(usbDevice);
        }
    }

    public void openCamera() {
        if (connection == null) {
            Log.e(TAG, "openCamera without a connected device");
            return;
        }
        cameraOpen = true;
        if (connectCallback != null) {
            connectCallback.onCameraOpened();
        }
    }

    public void setPreviewSize(int width, int height) {
        this.previewWidth = width;
        this.previewHeight = height;
    }

    public synchronized void startPreview() {
        if (!cameraOpen || previewing) {
            return;
        }
        previewing = true;
        previewThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (previewing) {
                    if (context instanceof Activity && ((Activity) context).isDestroyed()) {
                        previewing = false;
                        return;
                    }
                    Bitmap frame = nextFrame();
                    drawPreview(frame);
                    PreviewCallback callback = previewCallback;
                    if (callback != null) {
                        callback.onPreviewFrame(GeneratedFrames.toNv21(frame));
                    }
                    try {
                        Thread.sleep(1000 / FPS);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "UVCCamera-preview");
        previewThread.setDaemon(true);
        previewThread.start();
    }

    private synchronized void stopPreview() {
        previewing = false;
        if (previewThread != null) {
            previewThread.interrupt();
            previewThread = null;
        }
    }

    public void closeCamera() {
        stopPreview();
        cameraOpen = false;
        if (connection != null) {
            connection.close();
            connection = null;
        }
        device = null;
    }

    /** Writes a JPEG of a generated frame as fileName in the configured folder. */
    public void takePicture(String fileName) {
        if (!cameraOpen) {
            Log.e(TAG, "takePicture without an open camera");
            return;
        }
        File dir = new File(pictureRoot(), config.getDirName());
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File file = new File(dir, fileName);
        Bitmap frame = nextFrame();
        Bitmap picture = ImageUtil.yuv2Bitmap(GeneratedFrames.toNv21(frame),
                frame.getWidth(), frame.getHeight(), Math.round(previewRotation));
        try (OutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
        } catch (IOException e) {
            Log.e(TAG, "cannot write " + file, e);
            return;
        }
        if (pictureCallback != null) {
            pictureCallback.onPictureTaken(file.getAbsolutePath());
        }
    }

    private File pictureRoot() {
        File cache = context.getExternalCacheDir();
        return cache != null ? cache : context.getCacheDir();
    }

    private synchronized Bitmap nextFrame() {
        String name = device != null ? "USB camera " + device.getDeviceName() : "USB camera";
        return GeneratedFrames.frame(previewWidth, previewHeight, name, frameNumber++);
    }

    private void drawPreview(Bitmap frame) {
        TextureView view = previewTexture;
        if (view == null || !view.isAvailable()) {
            return;
        }
        Canvas canvas = view.lockCanvas();
        if (canvas != null) {
            canvas.drawBitmap(frame, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
            view.unlockCanvasAndPost(canvas);
        }
    }

    private void registerUsbReceiver() {
        if (usbReceiver != null) {
            return;
        }
        usbReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (connectCallback == null || usbDevice == null) {
                    return;
                }
                String action = intent.getAction();
                if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                    connectCallback.onAttached(usbDevice);
                } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                    connectCallback.onDetached(usbDevice);
                } else if (ACTION_USB_PERMISSION.equals(action)) {
                    connectCallback.onGranted(usbDevice,
                            intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(ACTION_USB_PERMISSION);
        Context app = context.getApplicationContext();
        if (Build.VERSION.SDK_INT >= 33) {
            app.registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            app.registerReceiver(usbReceiver, filter);
        }
    }
}
