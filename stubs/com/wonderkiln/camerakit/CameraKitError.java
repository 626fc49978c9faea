// Stand-in for CameraKit's CameraKitError (com.wonderkiln.camerakit, not served): the event
// CameraView hands to onError.
package com.wonderkiln.camerakit;

public class CameraKitError extends CameraKitEvent {

    public CameraKitError(String message) {
        super("CameraError: " + message);
    }
}
