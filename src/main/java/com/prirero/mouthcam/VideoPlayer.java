package com.prirero.mouthcam;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;

import java.io.File;

/**
 * Plays one mp4 video, given as a file path or a URL in the "url" extra, with the standard media
 * controls.
 */
public class VideoPlayer extends AppCompatActivity {
    Activity activity;
    MaterialToolbar toolbar;
    VideoView video_view;
    MediaController mediaController;
    String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        setContentView(R.layout.activity_video_player);
        initUI();

        // A missing or blank extra shows a toast and closes. The return keeps playVideo from
        // running on a finishing activity.
        url = getIntent().getStringExtra("url");
        if (url == null || url.trim().length() == 0) {
            Utils.showToast(activity, "Video not found");
            finish();
            return;
        }
        playVideo();
    }

    void initUI() {
        toolbar = findViewById(R.id.toolbar);
        video_view = findViewById(R.id.video_view);
        toolbar.setNavigationOnClickListener(v -> finish());
    }

    void playVideo() {
        // Local captures arrive as plain paths; anything with a scheme (http, https, file,
        // content) is used as given.
        Uri uri;
        if (url.contains("://")) {
            uri = Uri.parse(url);
        } else {
            uri = Uri.fromFile(new File(url));
        }
        // The title is the file name, so "/sdcard/DCIM/clip.mp4" shows "clip.mp4".
        toolbar.setTitle(uri.getLastPathSegment());

        mediaController = new MediaController(activity);
        mediaController.setAnchorView(video_view);
        video_view.setMediaController(mediaController);
        // Playback starts only once the source is prepared, which for a URL happens after
        // buffering.
        video_view.setOnPreparedListener(mp -> video_view.start());
        video_view.setOnErrorListener((mp, what, extra) -> {
            Utils.showToast(activity, "Unable to play this video");
            // Handled here, so VideoView shows no dialog of its own.
            return true;
        });
        video_view.setVideoURI(uri);
        video_view.requestFocus();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing here stops audio and decoding while the activity is in the background.
        if (video_view != null && video_view.isPlaying()) {
            video_view.pause();
        }
    }

    @Override
    protected void onDestroy() {
        if (video_view != null) {
            // Releases the underlying media player before the activity is torn down.
            video_view.stopPlayback();
        }
        super.onDestroy();
    }
}
