// Stand-in for the UVCCamera library's PicturePath (com.lgh.uvccamera.bean, not served): where
// UVCCameraProxy.takePicture puts its pictures. APPCACHE is the app's (external) cache folder.
package com.lgh.uvccamera.bean;

public enum PicturePath {
    APPCACHE
}
