// Stand-in for the UVCCamera library's configuration (returned by UVCCameraProxy.getConfig(), not
// served): the chain the app sets - debug logging, picture location and the folder name in it.
package com.lgh.uvccamera.config;

import com.lgh.uvccamera.bean.PicturePath;

public class CameraConfig {

    private boolean debug;
    private PicturePath picturePath = PicturePath.APPCACHE;
    private String dirName = "uvccamera";

    public CameraConfig isDebug(boolean debug) {
        this.debug = debug;
        return this;
    }

    public CameraConfig setPicturePath(PicturePath picturePath) {
        this.picturePath = picturePath;
        return this;
    }

    public CameraConfig setDirName(String dirName) {
        this.dirName = dirName;
        return this;
    }

    public boolean isDebug() {
        return debug;
    }

    public PicturePath getPicturePath() {
        return picturePath;
    }

    public String getDirName() {
        return dirName;
    }
}
