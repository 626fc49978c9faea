// Stand-in for CameraKit's CameraKitVideo (com.wonderkiln.camerakit, not served): the finished
// recording CameraView hands to onVideo and to the captureVideo callback.
package com.wonderkiln.camerakit;

import java.io.File;

public class CameraKitVideo extends CameraKitEvent {

    private final File videoFile;

    public CameraKitVideo(File videoFile) {
        super("CameraVideo");
        this.videoFile = videoFile;
    }

    public File getVideoFile() {
        return videoFile;
    }
}
