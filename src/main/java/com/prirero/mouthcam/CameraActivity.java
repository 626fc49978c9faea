/*
 * Shows a live preview from one of four camera sources and saves photos and videos taken from it
 * for the selected profile. The source is chosen by the CAMERA_TYPE intent extra: a USB UVC
 * camera, the phone camera through CameraKit, a Wi-Fi camera driven by StreamSelf and CmdSocket,
 * or a Wi-Fi camera driven by the native wifination library. onCreate builds the shared toolbar,
 * chips and capture button, creates the photo and video folders, then calls one prepareFor method,
 * which wires that source's preview, button listener and loss-of-signal handling. Each saved
 * capture becomes a Media row in the app database, is appended to previewList and shown in the
 * iv_preview thumbnail, which opens the viewer. The isCapturingVideo flag is shared by button
 * handlers, hardware keys and signal watchers, and the REC chip is driven by initTime,
 * startShowTimer, setTime and clearTime through a 500 ms Timer.
 */
package com.prirero.mouthcam;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.format.Time;
import android.util.Log;
import android.view.TextureView;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.app.android.prirero.nativelibs.CmdSocket;
import com.app.android.prirero.nativelibs.PathConfig;
import com.app.android.prirero.nativelibs.StreamSelf;
import com.app.android.prirero.nativelibs.SurfaceView;
import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.FFmpegSessionCompleteCallback;
import com.arthenica.ffmpegkit.LogCallback;
import com.arthenica.ffmpegkit.ReturnCode;
import com.arthenica.ffmpegkit.SessionState;
import com.arthenica.ffmpegkit.Statistics;
import com.arthenica.ffmpegkit.StatisticsCallback;
import com.bumptech.glide.Glide;
import com.prirero.mouthcam.common.CameraManager;
import com.prirero.mouthcam.db.DatabaseClient;
import com.prirero.mouthcam.db.Media;
import com.prirero.mouthcam.db.Person;
import com.prirero.mouthcam.listeners.MouthCamVersion1Listener;
import com.prirero.mouthcam.v2.AviPlayer;
import com.prirero.mouthcam.v2.Home;
import com.prirero.mouthcam.views.CaptureMediaView;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.chip.Chip;
import com.joyhonest.wifination.wifination;
import com.lgh.uvccamera.UVCCameraProxy;
import com.lgh.uvccamera.bean.PicturePath;
import com.lgh.uvccamera.callback.ConnectCallback;
import com.lgh.uvccamera.callback.PictureCallback;
import com.lgh.uvccamera.callback.PreviewCallback;
import com.lgh.uvccamera.utils.ImageUtil;
import com.lgh.uvccamera.utils.LogUtil;
import com.serenegiant.usb.IButtonCallback;
import com.stfalcon.imageviewer.StfalconImageViewer;
import com.stfalcon.imageviewer.loader.ImageLoader;
import com.wonderkiln.camerakit.CameraKitError;
import com.wonderkiln.camerakit.CameraKitEvent;
import com.wonderkiln.camerakit.CameraKitEventCallback;
import com.wonderkiln.camerakit.CameraKitEventListener;
import com.wonderkiln.camerakit.CameraKitImage;
import com.wonderkiln.camerakit.CameraKitVideo;
import com.wonderkiln.camerakit.CameraView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jcodec.api.android.AndroidSequenceEncoder;
import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.Rational;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

public class CameraActivity extends AppCompatActivity implements CaptureMediaView.OnViewClickListener, MouthCamVersion1Listener {
    /**
     * Holds the last USB device reported by onAttached; being static, it outlives this activity
     * instance.
     */
    public static UsbDevice usbDevice;
    /**
     * Read from the intent extra, defaulting to 0 when there are no extras; it selects both the
     * prepareFor method in onCreate and the branches in onResume, onStop and onDestroy.
     */
    int CAMERA_TYPE;
    StreamSelf mStreamSelf;
    /**
     * Follows chip_video: checked means video mode, unchecked means photo mode; starts in photo
     * mode.
     */
    CaptureMediaView.CaptureMode mCaptureMode = CaptureMediaView.CaptureMode.MODE_CAPTURE_PIC;
    /**
     * Recording flag shared by all four sources; back and toolbar navigation refuse to leave while
     * it is true, and the USB preview callback writes frames only while it is true.
     */
    boolean isCapturingVideo = false;
    ImageView iv_preview;
    TextureView surface_view_main;
    SurfaceView mSurfaceView;
    RelativeLayout rl_mouthcam;
    CaptureMediaView captureBtn;
    ImageView imageView;
    LinearLayout ll_no_signal;
    CmdSocket cmdSocket;
    /**
     * Paths of the JPEG frames of the current USB recording in capture order; captureVideo
     * replaces the list at each start and hands the old one to the encoder.
     */
    ArrayList<String> videoFrames;
    /**
     * Millisecond timestamp naming both the USB recording's frame folder and its output mp4, so
     * the two always pair up.
     */
    String videoFilename;
    /**
     * Index used in the next frame's file name; reset to 0 when a USB recording starts and when it
     * stops.
     */
    int frameCount = 0;
    MaterialToolbar toolbar;
    UVCCameraProxy mUVCCamera;
    Person person;
    ExecutorService executorService;
    Chip chip_photo, chip_video, chip_record_time;
    CardView cv_flip_camera;
    Activity activity;
    /**
     * Set by a second USB button press within 500 ms; the delayed photo thread reads it to drop
     * the photo the first press scheduled.
     */
    boolean isPressedForVideo = false;
    ImageView profile_image;
    /**
     * Time in milliseconds of the last USB button press that began a possible double press.
     */
    long tapTime;
    /**
     * Media captured in this session, in capture order; showViewer opens the last entry. Worker
     * threads and the UI thread both append to it.
     */
    ArrayList<Media> previewList;
    CameraView cameraView;
    /**
     * photoPath and videoPath are folders in the internal files dir; USB recordings instead use
     * the external files dir's video folder, and framesFileName is the name prefix of the current
     * USB recording's frames.
     */
    String photoPath, videoPath, framesFileName;
    /**
     * Output path of the current wifination recording, set by mouthCam2StartRecord and read by the
     * worker that mouthCam2StopRecord submits.
     */
    String mouthCam2videoFilename;
    /**
     * Posts run on handlerThread's looper, so the native init in openRunnable stays off the main
     * thread.
     */
    Handler openHandler;//使用此Handler让初始化在子线程进行
    /**
     * Seconds counted for the REC chip; setTime adds one per change of wall-clock second and
     * initTime resets it.
     */
    private int recTime;
    /**
     * Last wall-clock second seen by setTime, so two ticks within the same second count once.
     */
    private int second;
    /**
     * One Timer created in onCreate and reused; startShowTimer and clearTime only replace or
     * cancel its task.
     */
    private Timer showTimer;
    private ShowTimerTask showTimerTask;
    private Handler handler_cmd;
    private Runnable Runnable_Cmd;
    private HandlerThread handlerThread;
    /**
     * Created on the UI thread without a looper argument, so it runs on the main looper;
     * StreamSelf and CmdSocket both receive it and report recording, tick, storage and capture
     * events by message number.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // Recording started: startShowTimer cancels the task that initTime just scheduled
                // and schedules a new one, so only one task ticks.
                case 16:
                    initTime();
                    startShowTimer();

                    captureBtn.setCaptureMode(CaptureMediaView.CaptureMode.MODE_CAPTURE_VIDEO);
                    captureBtn.setCaptureVideoState(CaptureMediaView.CaptureVideoState.DOING);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            chip_video.setChecked(true);
                        }
                    });
                    break;
                // Recording stopped: clear the flag and unlock both chips, leaving the button in
                // video mode, idle.
                case 17:
                    clearTime();
                    isCapturingVideo = false;
                    chip_video.setEnabled(true);
                    chip_photo.setEnabled(true);
                    captureBtn.setCaptureMode(CaptureMediaView.CaptureMode.MODE_CAPTURE_VIDEO);
                    captureBtn.setCaptureVideoState(CaptureMediaView.CaptureVideoState.UNDO);
                    break;
                // One tick for the REC chip counter.
                case 19:
                    setTime();
                    break;
                case 18:
                    Log.e("SD_CARD", "SD_CARD_FULL");
                    break;
                case 48:
                    break;
                // Record request: a video wider than 1280 pixels is refused with a toast, so 1920
                // is refused and 1280 is accepted.
                case 22://录像
                    if (mStreamSelf.getVideoWidth() > 1280) {
                        Utils.showToast(CameraActivity.this, "Your video resolution is too big to record.");
                    } else {
                        mStreamSelf.takeRecord();
                    }
                    break;
                // Photo request, forwarded to the stream.
                case 21://拍照

                    mStreamSelf.takePhoto();
                    break;
                default:
                    break;
            }

            // Returning true marks every message as handled, including unknown numbers.
            return true;
        }
    });
    boolean bExitTest;
    /**
     * Runs on handlerThread through openHandler; it asks wifination for bitmap frames and then
     * starts it with naInit.
     */
    Runnable openRunnable = new Runnable() {
        @Override
        public void run() {
            wifination.naSetRevBmp(true);
            wifination.naInit("Get flags");
        }
    };
    /**
     * Seconds of the last frame received in ReceiveBMP; it starts at creation time, so the first
     * watchdog check passes before any frame arrives.
     */
    long lastCameraConnection = System.currentTimeMillis() / 1000;
    /**
     * Watchdog for the wifination camera, created in prepareForMouthCAM2 and cancelled in
     * onDestroy.
     */
    Timer timer = null;
    TimerTask timertask = null;
    /**
     * Registered in prepareForMouthCAM1 and unregistered in onDestroy for that camera type.
     */
    ConnectivityManager.NetworkCallback networkCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        // Must be read before initUI, which takes the toolbar title and the avatar from this
        // profile.
        person = SessionManager.getInstance(this).getSelected_Profile();
        cmdSocket = new CmdSocket(getApplicationContext());
        // The layout must be set before initUI and the prepare methods look up their views.
        setContentView(R.layout.activity_usbcamera);
        initUI();

        // Both folders live in the internal files dir; each is created when absent.
        photoPath = getFilesDir() + "/photo/";
        videoPath = getFilesDir() + "/video/";

        previewList = new ArrayList<>();
        showTimer = new Timer();
        File directory = new File(photoPath);
        if (!directory.exists())
            directory.mkdirs();
        File streamDirectory = new File(videoPath);
        if (!streamDirectory.exists())
            streamDirectory.mkdirs();
        // Four worker threads shared by file writes, database inserts and video encoding, so none
        // of them block the UI thread.
        executorService = Executors.newFixedThreadPool(4);
        // Without extras CAMERA_TYPE stays 0; a value that matches no branch below prepares no
        // source, leaving only the shared UI.
        if (getIntent().getExtras() != null) {
            CAMERA_TYPE = getIntent().getIntExtra("CAMERA_TYPE", 0);
        }
        if (CAMERA_TYPE == CameraManager.CAMERA_TYPE_USB) {
            prepareForUSBCAM();
        } else if (CAMERA_TYPE == CameraManager.CAMERA_TYPE_PHONE) {
            prepareForPhoneCAM();
        } else if (CAMERA_TYPE == CameraManager.CAMERA_TYPE_WIFI_VERSION_2) {//mouthcam version 2 with wifi
            prepareForMouthCAM2();
        } else if (CAMERA_TYPE == CameraManager.CAMERA_TYPE_WIFI_VERSION_1) {//mouthcam version 1
            prepareForMouthCAM1();
        }


    }

    @Override
    public void newMedia(Media media) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    previewList.add(media);
                    // A non-blank thumbnail URL is preferred; otherwise the media file itself is
                    // loaded. Any exception here is dropped.
                    if (media.getThumbnail_url() != null && !media.getThumbnail_url().trim().equals(""))
                        Glide.with(activity).load(media.getThumbnail_url()).into(iv_preview);
                    else
                        Glide.with(activity).load(media.getUrl()).into(iv_preview);
                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * Hides the preview, shows the no-signal panel, stops a recording still running for either
     * Wi-Fi camera, then closes the activity one second later.
     */
    void showNoSignalError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mSurfaceView != null)
                    mSurfaceView.setVisibility(View.GONE);
                if (imageView != null)
                    imageView.setVisibility(View.GONE);
                ll_no_signal.setVisibility(View.VISIBLE);
                // USB and phone recordings are not stopped here; only the two Wi-Fi types have a
                // branch.
                if (isCapturingVideo) {
                    // The flag is cleared before takeRecord, the same call that starts a
                    // recording, so the stream sees it as the stopping call.
                    if (CAMERA_TYPE == CameraManager.CAMERA_TYPE_WIFI_VERSION_1) {
                        isCapturingVideo = false;
                        captureBtn.setCaptureVideoState(CaptureMediaView.CaptureVideoState.UNDO);
                        mStreamSelf.takeRecord();
                    }
                    // recordVideo reads the still-true flag, so it takes its stop branch and saves
                    // the file.
                    if (CAMERA_TYPE == CameraManager.CAMERA_TYPE_WIFI_VERSION_2) {
                        captureBtn.setCaptureVideoState(CaptureMediaView.CaptureVideoState.UNDO);
                        recordVideo();
                    }
                }
                // The one-second delay lets the no-signal panel be seen before finish.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 1000);

            }
        });
    }

    void initUI() {
        // Looks up the shared views, fills the toolbar from the selected profile and wires the
        // listeners that every camera type uses.
        ll_no_signal = findViewById(R.id.ll_no_signal);
        profile_image = findViewById(R.id.profile_image);
        toolbar = findViewById(R.id.toolbar);
        iv_preview = findViewById(R.id.iv_preview);
        surface_view_main = findViewById(R.id.surface_view_main);
        rl_mouthcam = findViewById(R.id.rl_mouthcam);
        captureBtn = findViewById(R.id.captureBtn);
        chip_photo = findViewById(R.id.chip_photo);
        chip_video = findViewById(R.id.chip_video);
        chip_record_time = findViewById(R.id.chip_record_time);
        captureBtn.setCaptureMode(CaptureMediaView.CaptureMode.MODE_CAPTURE_PIC);
        toolbar.setTitle(person.getName());
        // Round avatar with the name's initials, used as the placeholder while the profile image
        // loads or in its place when there is none.
        TextDrawable drawable = TextDrawable.builder().beginConfig().bold().fontSize(50).textColor(Color.parseColor("#2757C3")).endConfig().buildRound(Utils.getNameInitial(person.getName()).toUpperCase(), Color.parseColor("#E9F1FF"));
        if (person.getImage_url() != null && !person.getImage_url().trim().equals(""))
            Glide.with(activity).load(person.getImage_url())
                    .placeholder(drawable)
                    .into(profile_image);
        else
            profile_image.setImageDrawable(drawable);

        iv_preview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showViewer();
            }
        });
        // Leaving through the toolbar is blocked while recording, like onBackPressed.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isCapturingVideo) {
                    Toast.makeText(activity, "Please stop video recording", Toast.LENGTH_SHORT).show();
                } else {
                    finish();
                }
            }
        });
        // Only chip_video is listened to: checking it selects video mode and unchecking it returns
        // to photo mode.
        chip_video.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mCaptureMode = CaptureMediaView.CaptureMode.MODE_CAPTURE_VIDEO;
                } else {
                    mCaptureMode = CaptureMediaView.CaptureMode.MODE_CAPTURE_PIC;
                }
                captureBtn.setCaptureMode(mCaptureMode);
            }
        });
    }

    void prepareForMouthCAM1() {
        // Sets up the StreamSelf camera: its surface view, the shared message handler, the capture
        // button and a watcher for lost networks.
        mSurfaceView = findViewById(R.id.mSurfaceView);
        mSurfaceView.setVisibility(View.VISIBLE);
        // If StreamSelf cannot be built, mStreamSelf stays null; the capture button, onResume and
        // onStop then skip it.
        try {
            mStreamSelf = new StreamSelf(CameraActivity.this, getApplicationContext(), mSurfaceView, handler, this);
        } catch (Exception e) {
            Log.e("Error", e.getMessage());
            Utils.showToast(activity, "Please connect to camera");
        } catch (Error e) {
            Log.e("Error", e.getMessage());
            Utils.showToast(activity, "Please connect to camera");
        }
        // CmdSocket posts its events to the same handler as the stream, so both reach the same
        // message switch.
        cmdSocket.setHandler(handler);
        captureBtn.setOnViewClickListener(new CaptureMediaView.OnViewClickListener() {
            @Override
            public void onViewClick(CaptureMediaView.CaptureMode mode) {
                // Without a stream (the camera was not connected) there is nothing to capture.
                if (mStreamSelf == null) {
                    return;
                }
                // Photo mode asks the stream for a photo; the result returns through newMedia.
                if (mode == CaptureMediaView.CaptureMode.MODE_CAPTURE_PIC) {
                    mStreamSelf.takePhoto();
                } else if (mode == CaptureMediaView.CaptureMode.MODE_CAPTURE_VIDEO) {
                    // The UI state flips before takeRecord, which is called in both branches to
                    // start or stop recording.
                    if (!isCapturingVideo) {
                        isCapturingVideo = true;
                        captureBtn.setCaptureVideoState(CaptureMediaView.CaptureVideoState.DOING);
                        chip_video.setChecked(true);
                        chip_video.setEnabled(false);
                        chip_photo.setEnabled(false);
                    } else {
                        isCapturingVideo = false;
                        chip_video.setEnabled(true);
                        chip_photo.setEnabled(true);
                        captureBtn.setCaptureVideoState(CaptureMediaView.CaptureVideoState.UNDO);
                    }
                    mStreamSelf.takeRecord();
                }
            }
        });
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // An empty request matches any network, so losing any of them shows the no-signal panel.
        NetworkRequest networkRequest = new NetworkRequest.Builder().build();
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                super.onAvailable(network);
                Log.e("Tag", "active connection");
            }

            @Override
            public void onLost(Network network) {
                super.onLost(network);
                Log.e("Tag", "losing active connection");
                showNoSignalError();
                // This runs off the UI thread, so the check and the click are posted there too,
                // after showNoSignalError's stop, and only a recording still running is stopped.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isCapturingVideo) {
                            captureBtn.performClick();
                        }
                    }
                });
                isNetworkConnected();
            }
        };
        cm.registerNetworkCallback(networkRequest, networkCallback);
    }

    void prepareForPhoneCAM() {
        // Sets up CameraKit's CameraView: pinch zoom, a flip button and listeners that save each
        // photo or video as Media.
        mUVCCamera = new UVCCameraProxy(this);
        cameraView = findViewById(R.id.camera);
        cv_flip_camera = findViewById(R.id.cv_flip_camera);
        cv_flip_camera.setVisibility(View.VISIBLE);
        cameraView.setVisibility(View.VISIBLE);
        cameraView.setPinchToZoom(true);
        // Focus and facing use the CameraView constants as given; the flip button switches facing
        // between 0 and 1.
        cameraView.setFocus(3);
        cameraView.setFacing(0);
        cameraView.setCropOutput(false);
        CameraKitEventListener cameraKitEventListener = new CameraKitEventListener() {
            @Override
            public void onEvent(CameraKitEvent cameraKitEvent) {

            }

            @Override
            public void onError(CameraKitError cameraKitError) {

            }

            // Runs on a worker thread: the bitmap is written as a JPEG at quality 100, named by
            // the current millisecond time, and a Media row is inserted only if the file exists.
            @Override
            public void onImage(CameraKitImage cameraKitImage) {
                executorService.submit(new Runnable() {
                    @Override
                    public void run() {
                        String path = getFilesDir() + "/photo/" + System.currentTimeMillis() + ".jpg";
                        File f = new File(path);
                        try {
                            OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(f));
                            cameraKitImage.getBitmap().compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                            outputStream.close();
                            if (f.exists()) {
                                Media media = new Media();
                                media.setName(f.getName());
                                media.setMedia_id(f.getName());
                                media.setUrl(path);
                                media.setUser_id(String.valueOf(Home.selectedProfile.getUser_id()));
                                media.setParent_id(String.valueOf(Home.mainProfile.getUser_id()));
                                media.setDate_modified((System.currentTimeMillis() / 1000) + "");
                                DatabaseClient.getInstance(activity).getAppDatabase().mediaDao().insert(media);
                                previewList.add(media);
                            }
                            // The preview loads the path even when no Media row was inserted.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Glide.with(activity).load(path).into(iv_preview);
                                }
                            });

                            Log.e("CAMERA", path + "/-");

                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            @Override
            public void onVideo(CameraKitVideo cameraKitVideo) {
                executorService.submit(new Runnable() {
                    @Override
                    public void run() {
                        File file = cameraKitVideo.getVideoFile();
                        if (file.exists()) {
                            Media media = new Media();
                            media.setName(file.getName());
                            media.setMedia_id(file.getName());
                            media.setUrl(file.getAbsolutePath());
                            media.setUser_id(String.valueOf(Home.selectedProfile.getUser_id()));
                            media.setParent_id(String.valueOf(Home.mainProfile.getUser_id()));
                            media.setDate_modified((System.currentTimeMillis() / 1000) + "");
                            DatabaseClient.getInstance(activity).getAppDatabase().mediaDao().insert(media);
                            previewList.add(media);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Glide.with(activity).load(media.getUrl()).into(iv_preview);
                                }
                            });

                        }
                        Log.e("CAMERA", file.getAbsolutePath() + "/-");
                    }
                });

            }
        };
        // Switching lens is refused while recording.
        cv_flip_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isCapturingVideo) {
                    if (cameraView.getFacing() == 1)
                        cameraView.setFacing(0);
                    else
                        cameraView.setFacing(1);
                } else {
                    Toast.makeText(activity, "Please stop recording before switching camera.", Toast.LENGTH_SHORT).show();
                }
            }
        });
        captureBtn.setOnViewClickListener(new CaptureMediaView.OnViewClickListener() {
            @Override
            public void onViewClick(CaptureMediaView.CaptureMode mode) {
                // The button is hidden for one second after each tap, so taps in that second
                // cannot reach it.
                captureBtn.setVisibility(View.INVISIBLE);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        captureBtn.setVisibility(View.VISIBLE);
                    }
                }, 1000);
                if (mode == CaptureMediaView.CaptureMode.MODE_CAPTURE_PIC) {
                    cameraView.captureImage();
                } else if (mode == CaptureMediaView.CaptureMode.MODE_CAPTURE_VIDEO) {
                    // Starting: the REC counter starts before the recording, and a new file named
                    // by the current millisecond time is passed to CameraView.
                    if (!isCapturingVideo) {
                        initTime();
                        captureBtn.setCaptureVideoState(CaptureMediaView.CaptureVideoState.DOING);
                        chip_video.setChecked(true);
                        isCapturingVideo = true;
                        startShowTimer();
                        cameraView.captureVideo(new File(videoPath + System.currentTimeMillis() + ".mp4"), 1000 * 60, new CameraKitEventCallback<CameraKitVideo>() {
                            @Override
                            public void callback(CameraKitVideo event) {

                            }
                        });
                        chip_video.setEnabled(false);
                        chip_photo.setEnabled(false);
                    } else {
                        // Stopping: stopVideo ends the recording; the saved file is handled in
                        // onVideo, not here.
                        captureBtn.setVisibility(View.INVISIBLE);
                        clearTime();
                        captureBtn.setCaptureVideoState(CaptureMediaView.CaptureVideoState.UNDO);
                        isCapturingVideo = false;
                        cameraView.stopVideo();

                        chip_video.setEnabled(true);
                        chip_photo.setEnabled(true);
                        captureBtn.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        cameraView.addCameraKitListener(cameraKitEventListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (CAMERA_TYPE == CameraManager.CAMERA_TYPE_PHONE) {
            cameraView.start();
        } else if (CAMERA_TYPE == CameraManager.CAMERA_TYPE_WIFI_VERSION_1) {
            // Skipped when StreamSelf failed to build in prepareForMouthCAM1.
            if (mStreamSelf != null) {
                mSurfaceView.setVisibility(View.VISIBLE);
                mStreamSelf.startStream();
                cmdSocket.startRunKeyThread();
            }
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        if (CAMERA_TYPE == CameraManager.CAMERA_TYPE_PHONE) {
            cameraView.stop();
        }
        if (CAMERA_TYPE == CameraManager.CAMERA_TYPE_WIFI_VERSION_1) {
            if (mStreamSelf != null) {
                mStreamSelf.stopStream();
                cmdSocket.stopRunKeyThread();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (CAMERA_TYPE == CameraManager.CAMERA_TYPE_PHONE) {
            cameraView.stop();
        }
        if (CAMERA_TYPE == CameraManager.CAMERA_TYPE_WIFI_VERSION_1) {
            if (mStreamSelf != null) {
                mStreamSelf.stopStream();
                cmdSocket.stopRunKeyThread();
            }
            ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).unregisterNetworkCallback(networkCallback);
        }
        if (CAMERA_TYPE == CameraManager.CAMERA_TYPE_WIFI_VERSION_2) {
            timertask.cancel();
            timer.cancel();
            EventBus.getDefault().unregister(this);
            // Pending posts are cleared before the thread's looper quits, so nothing queued runs
            // during shutdown.
            openHandler.removeCallbacksAndMessages(null);
            handler_cmd.removeCallbacksAndMessages(null);
            handlerThread.quit();
        }

    }

    void prepareForMouthCAM2() {
        // Sets up the wifination camera: a background handler thread for native setup, EventBus
        // frames and keys, and a once-per-second watchdog that closes the activity when frames
        // stop.
        imageView = findViewById(R.id.imageView);
        imageView.setVisibility(View.VISIBLE);
        wifination.appContext = this.getApplicationContext();
        handlerThread = new HandlerThread("MyHandlerThread");
        // The thread must be started before its looper is handed to the two Handlers, which share
        // it.
        handlerThread.start();
        openHandler = new Handler(handlerThread.getLooper());
        handler_cmd = new Handler(handlerThread.getLooper());
        Runnable_Cmd = new Runnable() {
            @Override
            public void run() {
                // Reposts itself every 20 ms as an empty loop on handlerThread. onDestroy clears
                // handler_cmd so the loop stops.
                handler_cmd.postDelayed(this, 20);
            }
        };
        // Schedules the native setup; frames and key presses then arrive through the EventBus
        // subscribers registered below.
        F_OpenStream();
        EventBus.getDefault().register(this);
        wifination.naSetFlip(true);
        captureBtn.setOnViewClickListener(new CaptureMediaView.OnViewClickListener() {
            @Override
            public void onViewClick(CaptureMediaView.CaptureMode mode) {
                if (mode == CaptureMediaView.CaptureMode.MODE_CAPTURE_PIC) {
                    snapPhoto();
                } else if (mode == CaptureMediaView.CaptureMode.MODE_CAPTURE_VIDEO) {
                    // The chips change before recordVideo flips the flag: an ongoing recording
                    // unlocks them, a new one locks them.
                    if (isCapturingVideo) {
                        chip_video.setEnabled(true);
                        chip_photo.setEnabled(true);
                    } else {
                        chip_video.setEnabled(false);
                        chip_photo.setEnabled(false);
                    }
                    recordVideo();
                }
            }
        });
        timer = new Timer();
        // Runs on the UI thread once per second from the start. With frames last received at
        // second 100, a check at second 101 passes, but a check at 102 gives 2 > 1 and counts as
        // lost signal.
        timertask = new TimerTask() {
            @Override
            public void run() {
                CameraActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if ((System.currentTimeMillis() / 1000 - lastCameraConnection) > 1) {
                            // isAllGood gates snapPhoto, so photos are ignored while the signal is
                            // lost.
                            isAllGood = false;
                            imageView.setVisibility(View.GONE);
                            showNoSignalError();
                            // Stops a recording still running by clicking the capture button,
                            // which takes the video branch.
                            if (isCapturingVideo) {
                                captureBtn.performClick();
                            }
                        } else {
                            isAllGood = true;
                            imageView.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        };
        timer.scheduleAtFixedRate(timertask, 0, 1000);

    }

    private void F_BacktStartActivity() {
        // Waits 30 ms, then stops every wifination recording and the native stream before
        // finishing; it runs for every camera type.
        bExitTest = true;
        try {
            Thread.sleep(30);
        } catch (InterruptedException e) {
        }
        wifination.naStopRecord_All();
        wifination.naStop();
        finish();
    }

    @Override
    public void onBackPressed() {
        // Leaving is blocked while recording; otherwise the normal back handling runs and then the
        // wifination shutdown.
        if (isCapturingVideo) {
            Toast.makeText(activity, "Please stop video recording", Toast.LENGTH_SHORT).show();
        } else {
            super.onBackPressed();
            F_BacktStartActivity();
        }
    }

    private void F_OpenStream() {
        // After 30 ms on the main thread, pending setup work on openHandler is removed and
        // openRunnable is posted 25 ms later, so repeated calls leave only one setup pending.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                openHandler.removeCallbacksAndMessages(null);
                openHandler.postDelayed(openRunnable, 25);
            }
        }, 30);
    }

    /**
     * Each frame from wifination is shown and stamps lastCameraConnection, which keeps the
     * watchdog from reporting lost signal.
     */
    @Subscriber(tag = "ReceiveBMP")
    private void ReceiveBMP(Bitmap getBmp) {
        imageView.setImageBitmap(getBmp);
        lastCameraConnection = System.currentTimeMillis() / 1000;

    }

    /**
     * Camera key events: key 2 toggles recording like the video button, key 1 takes a photo, and
     * any other key is only logged.
     */
    @Subscriber(tag = "Key_Pressed")
    private void Key_Pressed(Integer key) {
        Log.e("KEY_PRESSED", key + " /-");
        if (key == 2) {
            if (isCapturingVideo) {
                chip_video.setEnabled(true);
                chip_photo.setEnabled(true);
            } else {
                chip_video.setEnabled(false);
                chip_photo.setEnabled(false);
            }
            recordVideo();
        } else if (key == 1) {
            snapPhoto();
        }


    }

    /**
     * Set by the wifination watchdog; false until its first check, so snapPhoto ignores requests
     * until then.
     */
    boolean isAllGood = false;

    /**
     * On a worker thread, asks wifination to write a JPEG named by the current millisecond time,
     * inserts its Media row, waits 500 ms and then previews the file.
     */
    public void snapPhoto() {
        Log.e("Capture", "Trying to capture photo");
        if (!isAllGood) {
            return;
        }
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                String fileName = photoPath + System.currentTimeMillis() + ".jpg";
                // The Media row is built from the requested name; the file's existence is not
                // checked.
                wifination.naSnapPhoto(fileName, 3);
                File file = new File(fileName);
                Media media = new Media();
                media.setName(file.getName());
                media.setMedia_id(file.getName());
                media.setUrl(file.getAbsolutePath());
                media.setUser_id(String.valueOf(Home.selectedProfile.getUser_id()));
                media.setParent_id(String.valueOf(Home.mainProfile.getUser_id()));
                media.setDate_modified((System.currentTimeMillis() / 1000) + "");
                DatabaseClient.getInstance(activity).getAppDatabase().mediaDao().insert(media);
                previewList.add(media);
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.e("Preview", "Previewing " + file.getAbsolutePath());
                        Glide.with(activity).load(file.getAbsolutePath()).into(iv_preview);
                    }
                });

            }
        });



    }

    /**
     * Names the recording by the current millisecond time in the internal video folder and starts
     * the REC counter.
     */
    public void mouthCam2StartRecord() {
        mouthCam2videoFilename = videoPath + System.currentTimeMillis() + ".mp4";
        wifination.naStartRecord(mouthCam2videoFilename, 3);
        initTime();
        startShowTimer();
    }

    public void mouthCam2StopRecord() {
        // Stops all wifination recordings, then records the file as Media on a worker thread and
        // previews it after 500 ms.
        wifination.naStopRecord_All();
        clearTime();
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                File file = new File(mouthCam2videoFilename);
                Media media = new Media();
                media.setName(file.getName());
                media.setMedia_id(file.getName());
                media.setUrl(file.getAbsolutePath());
                media.setUser_id(String.valueOf(Home.selectedProfile.getUser_id()));
                media.setParent_id(String.valueOf(Home.mainProfile.getUser_id()));
                media.setDate_modified((System.currentTimeMillis() / 1000) + "");
                DatabaseClient.getInstance(activity).getAppDatabase().mediaDao().insert(media);
                previewList.add(media);
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.e("Preview", "Previewing " + file.getAbsolutePath());
                        Glide.with(activity).load(file.getAbsolutePath()).into(iv_preview);
                    }
                });

            }
        });

    }

    void recordVideo() {
        // Toggles the wifination recording: the flag changes first, then the start or stop call,
        // then the button state.
        if (!isCapturingVideo) {
            isCapturingVideo = true;
            mouthCam2StartRecord();
            captureBtn.setCaptureVideoState(CaptureMediaView.CaptureVideoState.DOING);
            chip_video.setChecked(true);
        } else {
            isCapturingVideo = false;
            mouthCam2StopRecord();
            captureBtn.setCaptureVideoState(CaptureMediaView.CaptureVideoState.UNDO);
        }
    }

    void prepareForUSBCAM() {
        // Sets up the UVC camera: a 270-degree preview on the texture view, preview frames kept as
        // files while recording, photos saved by the library, and a connect chain that ends with
        // the hardware button listener.
        surface_view_main.setVisibility(View.VISIBLE);
        mUVCCamera = new UVCCameraProxy(this);
        mUVCCamera.getConfig().isDebug(true)
                .setPicturePath(PicturePath.APPCACHE)
                .setDirName("mouthcam");
        mUVCCamera.setPreviewTexture(surface_view_main);
        mUVCCamera.setPreviewRotation(270f);
        videoFrames = new ArrayList<>();
        // 抓取预览原始帧数据
        mUVCCamera.setPreviewCallback(new PreviewCallback() {
            @Override
            public void onPreviewFrame(final byte[] yuv) {
                if (isCapturingVideo) {
                    // Each frame is written as a numbered JPEG into the recording's folder and only
                    // its path is kept until captureVideo encodes them, so memory stays flat while
                    // recording. The 640x480 size must match the size set in onCameraOpened, and
                    // the 270 rotation matches setPreviewRotation.
                    String framePath = framesFileName + "_" + frameCount + ".jpg";
                    try (OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(framePath))) {
                        ImageUtil.yuv2Bitmap(yuv, 640, 480, 270).compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                        videoFrames.add(framePath);
                        frameCount++;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        mUVCCamera.setPictureTakenCallback(new PictureCallback() {
            // The preview shows the photo at once; a one-off single-thread executor inserts its
            // Media row only if the file exists, and shutdown still lets that submitted task
            // finish.
            @Override
            public void onPictureTaken(final String path) {
                Log.e("PATH", path);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Glide.with(activity).load(path).into(iv_preview);
                    }
                });
                MainActivity.needRefresh = true;
                ExecutorService executorService = Executors.newSingleThreadExecutor();
                executorService.submit(new Runnable() {
                    @Override
                    public void run() {
                        File f = new File(path);
                        if (f.exists()) {
                            Media media = new Media();
                            media.setName(f.getName());
                            media.setMedia_id(f.getName());
                            media.setUrl(path);
                            media.setUser_id(String.valueOf(Home.selectedProfile.getUser_id()));
                            media.setParent_id(String.valueOf(Home.mainProfile.getUser_id()));
                            media.setDate_modified((System.currentTimeMillis() / 1000) + "");
                            DatabaseClient.getInstance(activity).getAppDatabase().mediaDao().insert(media);
                            previewList.add(media);
                        }
                    }
                });
                executorService.shutdown();
            }
        });

        // 连接回调
        mUVCCamera.setConnectCallback(new ConnectCallback() {
            @Override
            public void onAttached(UsbDevice usbDevice) {
                mUVCCamera.requestPermission(usbDevice);
                CameraActivity.usbDevice = usbDevice;
            }

            @Override
            public void onGranted(UsbDevice usbDevice, boolean granted) {
                // On refusal the activity restarts itself with the same intent, so permission is
                // asked for again.
                if (granted) {
                    mUVCCamera.connectDevice(usbDevice);
                } else {
                    Intent intent = getIntent();
                    startActivity(intent);
                    finish();
                }
            }

            @Override
            public void onConnected(UsbDevice usbDevice) {
                mUVCCamera.openCamera();
            }

            @Override
            public void onCameraOpened() {
                // 640x480 must match the size used to decode frames in the preview callback.
                mUVCCamera.setPreviewSize(640, 480);
                mUVCCamera.startPreview();
                Log.e("CAMERA", "setButtonCallBack added...");
                mUVCCamera.setButtonCallBack(new IButtonCallback() {
                    @Override
                    public void onButton(final int button, final int state) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Press A at t=0 stores tapTime and starts a thread; press B at
                                // t=300 gives 300 < 500 and starts or stops video, so A's thread
                                // sees the flag at t=1000 and skips the photo. If B came at t=700,
                                // it would start a new wait instead, and both threads would take a
                                // photo.
                                if (button == 1 && state == 1) {
                                    if ((System.currentTimeMillis() - tapTime) < 500) {
                                        isPressedForVideo = true;
                                        LogUtil.e("Video Recording");
                                        captureVideo();
                                    } else {
                                        tapTime = System.currentTimeMillis();
                                        isPressedForVideo = false;
                                        Thread td = new Thread(() -> {
                                            try {
                                                Thread.sleep(1000);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                            if (isPressedForVideo) return;
                                            LogUtil.e("Photo Capture");
                                            captureImage();
                                        });
                                        td.start();
                                    }
                                }
                            }
                        });
                    }
                });
            }

            @Override
            public void onDetached(UsbDevice usbDevice) {
                mUVCCamera.closeCamera();
            }
        });
        // The button goes to this activity's onViewClick, which handles the USB camera only.
        captureBtn.setOnViewClickListener(this);
    }

    /**
     * The file is named by the current millisecond time; the result returns through
     * onPictureTaken.
     */
    void captureImage() {
        mUVCCamera.takePicture(System.currentTimeMillis() + ".jpg");
    }

    /**
     * Called every 500 ms while recording. recTime grows only when the wall-clock second changes,
     * so two ticks within one second count once; 75 seconds shows REC 01:15.
     */
    private void setTime() {
        Time time = new Time();
        time.setToNow();
        int curSecond = time.second;
        if (second != curSecond) {
            second = curSecond;
            recTime++;

            int hour = recTime / 3600;
            int minute = (recTime % 3600) / 60;
            int second = recTime % 60;
            chip_record_time.setText("REC " + String.format("%02d", minute) + ":" + String.format("%02d", second));
            // When a USB recording reaches 7 minutes, captureVideo is called, which toggles
            // recording and so ends it; clearTime then stops the ticks. Other cameras have no
            // limit here.
            if (minute == 7 && CAMERA_TYPE == CameraManager.CAMERA_TYPE_USB) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        captureVideo();
                        clearTime();
                    }
                });

            }
        }

    }

    void saveCapturedVideo() {
        // Encodes a USB recording's frame files with FFmpeg and saves the mp4 as Media. The input
        // pattern matches the frame names written by the preview callback: for videoFilename 1700
        // it reads .../video/1700/VID_MC_1700_0.jpg, _1.jpg and onward.
        ProgressDialog pdg = new ProgressDialog(activity);
        pdg.setMessage("Saving video...");
        pdg.setCancelable(false);
        pdg.setCanceledOnTouchOutside(false);
        pdg.show();
        String inputFilename = getExternalFilesDir("") + "/video/" + videoFilename + "/VID_MC_" + videoFilename + "_%d.jpg";
        String outputFilename = getExternalFilesDir("") + "/video/" + videoFilename + ".mp4";
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                Log.e("VIDEO", "Time: " + recTime + "s , " + frameCount);

                FFmpegKit.executeAsync("-i " + inputFilename + " " + outputFilename, new FFmpegSessionCompleteCallback() {

                    public void apply(FFmpegSession session) {

                        // On completion the Media row is inserted and a toast shown, with the
                        // preview loaded 500 ms later and the dialog dismissed.
                        SessionState state = session.getState();
                        ReturnCode returnCode = session.getReturnCode();
                        Media media = new Media();
                        media.setName(videoFilename + ".mp4");
                        media.setMedia_id(videoFilename);
                        media.setUrl(outputFilename);
                        media.setUser_id(String.valueOf(Home.selectedProfile.getUser_id()));
                        media.setParent_id(String.valueOf(Home.mainProfile.getUser_id()));
                        media.setDate_modified((System.currentTimeMillis() / 1000) + "");
                        DatabaseClient.getInstance(activity).getAppDatabase().mediaDao().insert(media);
                        previewList.add(media);
                        // The process has exited
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MainActivity.needRefresh = true;
                                Toast.makeText(activity, "Video saved successfully", Toast.LENGTH_SHORT).show();
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Glide.with(activity).load(outputFilename).into(iv_preview);
                                            }
                                        });
                                    }
                                }, 500);
                                pdg.dismiss();
                                //saving done
                            }
                        });
                        Log.e("TAG", String.format("FFmpeg process exited with state %s and rc %s.%s", state, returnCode, session.getFailStackTrace()));
                    }
                }, new LogCallback() {

                    public void apply(com.arthenica.ffmpegkit.Log log) {
                    }
                }, new StatisticsCallback() {

                    public void apply(Statistics statistics) {
                    }
                });
            }
        });

    }

    private void initTime() {

        recTime = 0;
        Time time = new Time();
        time.setToNow();
        second = time.second;
        chip_record_time.setVisibility(View.VISIBLE);
        chip_record_time.setText("REC 00:00");
        startShowTimer();
    }

    private void clearTime() {
        // Cancels only the task; showTimer stays usable for the next recording.
        second = 0;
        if (showTimerTask != null) {
            showTimerTask.cancel();
            showTimerTask = null;
        }
        chip_record_time.setVisibility(View.GONE);
    }

    private void startShowTimer() {
        // An existing task is cancelled first, so at most one task ticks; ticks start after 500 ms
        // and repeat every 500 ms.
        if (showTimer != null) {
            if (showTimerTask != null) {
                showTimerTask.cancel();
                showTimerTask = null;
            }
        }
        showTimerTask = new ShowTimerTask();
        showTimer.schedule(showTimerTask, 500, 500);
    }

    /**
     * Toggles the USB camera recording: when idle it starts collecting preview frames as files
     * listed in videoFrames, and when recording it encodes the collected frames to an mp4 on a
     * worker thread. Both branches flip isCapturingVideo first, so a second call always takes the other
     * branch.
     */
    void captureVideo() {
        Log.e("CAMERA", "called captureVideo()");
        if (isCapturingVideo) {
            chip_video.setEnabled(true);
            chip_photo.setEnabled(true);
            //Save video
            isCapturingVideo = false;
            // The dialog is dismissed by the worker; it cannot be cancelled, which keeps the user
            // here until saving ends.
            ProgressDialog pdg = new ProgressDialog(activity);
            pdg.setMessage("Saving video...");
            pdg.setMax(100);
            pdg.setCancelable(false);
            pdg.setCanceledOnTouchOutside(false);
            pdg.show();
            // The worker keeps this recording's frames and name, as a new recording replaces
            // the fields.
            final ArrayList<String> frames = videoFrames;
            final String fileName = videoFilename;

            executorService.submit(new Runnable() {
                @Override
                public void run() {
                    FileChannelWrapper out = null;
                    boolean saved = false;
                    try {
                        out = NIOUtils.writableFileChannel(getExternalFilesDir("") + "/video/" + fileName + ".mp4");
                        // for Android use: AndroidSequenceEncoder
                        AndroidSequenceEncoder encoder = new AndroidSequenceEncoder(out, Rational.R(13, 1));
                        for (int i = 0; i < frames.size(); i++) {
                            encoder.encodeImage(BitmapFactory.decodeFile(frames.get(i)));
                            // Progress is the share of frames already done: frame 5 of 20 shows
                            // 25%, and the last frame shows 95%.
                            int percent = (int) (((double) i / (double) frames.size()) * 100);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    pdg.setMessage("Saving video..." + "(" + percent + "%)");
                                }
                            });
                        }
                        encoder.finish();
                        // With no frame, the encoder writes an mp4 without a picture.
                        saved = !frames.isEmpty();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        NIOUtils.closeQuietly(out);
                        // The frame folder is deleted whether or not encoding succeeded.
                        PathConfig.deleteFiles(new File(getExternalFilesDir("") + "/video/" + fileName));
                        pdg.dismiss();
                        // A failed or empty encoding gets no Media row and no success message.
                        if (!saved) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(activity, "Video could not be saved", Toast.LENGTH_SHORT).show();
                                }
                            });
                            return;
                        }
                        Media media = new Media();
                        media.setName(fileName + ".mp4");
                        media.setMedia_id(fileName);
                        String outputFilename = getExternalFilesDir("") + "/video/" + fileName + ".mp4";
                        media.setUrl(outputFilename);
                        media.setUser_id(String.valueOf(Home.selectedProfile.getUser_id()));
                        media.setParent_id(String.valueOf(Home.mainProfile.getUser_id()));
                        media.setDate_modified((System.currentTimeMillis() / 1000) + "");
                        // Runs on the worker thread, so the database insert stays off the UI
                        // thread.
                        DatabaseClient.getInstance(activity).getAppDatabase().mediaDao().insert(media);
                        previewList.add(media);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MainActivity.needRefresh = true;
                                Toast.makeText(activity, "Video saved successfully", Toast.LENGTH_SHORT).show();
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Glide.with(activity).load(outputFilename).into(iv_preview);
                                            }
                                        });
                                    }
                                }, 500);
                                pdg.dismiss();
                                //saving done
                            }
                        });

                    }
                }
            });

            // frameCount goes back to 0 right after the hand-off; the worker works only from the
            // list it kept.
            clearTime();
            frameCount = 0;
            captureBtn.setCaptureVideoState(CaptureMediaView.CaptureVideoState.UNDO);
        } else {
            //Start video recording
            Log.e("CAMERA", "Video recording begins...");
            // The millisecond timestamp names the folder and the frames, e.g. VID_MC_1700_0.jpg
            // inside video/1700 for a name of 1700.
            videoFilename = System.currentTimeMillis() + "";
            File dir = new File(getExternalFilesDir("") + "/video/" + videoFilename + "/");
            if (!dir.exists()) dir.mkdirs();
            Log.e("CAMERA", "Video recording folder created...");
            framesFileName = dir.getPath() + "/VID_MC_" + videoFilename;

            frameCount = 0;
            videoFrames = new ArrayList<>();
            // Set only after the name and the new list are ready, because the preview callback
            // starts writing frames as soon as it sees true.
            isCapturingVideo = true;
            chip_video.setEnabled(false);
            chip_photo.setEnabled(false);
            captureBtn.setCaptureVideoState(CaptureMediaView.CaptureVideoState.DOING);
            chip_video.setChecked(true);
            initTime();
            Log.e("CAMERA", "Video recording started...");
        }

    }

    @Override
    public void onViewClick(CaptureMediaView.CaptureMode mode) {
        if (mode == CaptureMediaView.CaptureMode.MODE_CAPTURE_PIC) {
            captureImage();
        } else {
            captureVideo();
        }
    }

    /**
     * The last capture decides the viewer: a URL containing .avi opens AviPlayer, .mp4 opens
     * VideoPlayer, and anything else opens the image viewer.
     */
    private void showViewer() {
        // nothing captured yet
        if (previewList.isEmpty()) {
            return;
        }
        // indexOf returns -1 when absent and 0 only at the very start of the URL, so > 0 means the
        // extension occurs after the first character.
        if (previewList.get(previewList.size() - 1).getUrl().indexOf(".avi") > 0) {
            Intent intent = new Intent(activity, AviPlayer.class);
            intent.putExtra("videoPath", previewList.get(previewList.size() - 1).getUrl());
            startActivity(intent);
        } else if (previewList.get(previewList.size() - 1).getUrl().indexOf(".mp4") > 0) {
            Intent intent = new Intent(activity, VideoPlayer.class);
            intent.putExtra("url", previewList.get(previewList.size() - 1).getUrl());
            startActivity(intent);
        } else {
            // Only entries whose getFileType() is "image" are listed, and the viewer opens on the
            // last of them.
            List<String> imgList = new ArrayList<>();
            for (Media m : previewList) {
                if (m.getFileType().equals("image")) {
                    imgList.add(m.getUrl());
                }
            }
            new StfalconImageViewer.Builder<>(activity, imgList, new ImageLoader<String>() {
                @Override
                public void loadImage(ImageView imageView, String drawableRes) {
                    Glide.with(activity).load(drawableRes).into(imageView);
                }

            }).withStartPosition(imgList.size() - 1).show();
        }
    }

    private boolean isNetworkConnected() {
        // True only when an active network exists and reports itself connected.
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnected();
    }

    /**
     * Timer task that runs on the Timer's thread and hands each tick to the UI thread, since
     * setTime updates the chip.
     */
    private class ShowTimerTask extends TimerTask {

        @Override
        public void run() {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    //UI operation
                    setTime();
                }
            });
        }
    }
}
