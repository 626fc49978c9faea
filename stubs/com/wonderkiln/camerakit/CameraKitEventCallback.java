// Stand-in for CameraKit's CameraKitEventCallback (com.wonderkiln.camerakit, not served): the
// one-off callback CameraView.captureVideo calls with the finished recording.
package com.wonderkiln.camerakit;

public interface CameraKitEventCallback<T extends CameraKitEvent> {

    void callback(T event);
}
