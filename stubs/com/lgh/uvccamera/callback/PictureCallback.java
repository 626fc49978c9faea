// Stand-in for the UVCCamera library's PictureCallback (com.lgh.uvccamera.callback, not served):
// receives the path of the JPEG that UVCCameraProxy.takePicture wrote.
package com.lgh.uvccamera.callback;

public interface PictureCallback {

    void onPictureTaken(String path);
}
