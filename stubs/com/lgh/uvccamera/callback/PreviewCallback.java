// Stand-in for the UVCCamera library's PreviewCallback (com.lgh.uvccamera.callback, not served):
// receives each preview frame as NV21 bytes of the preview size.
package com.lgh.uvccamera.callback;

public interface PreviewCallback {

    void onPreviewFrame(byte[] yuv);
}
