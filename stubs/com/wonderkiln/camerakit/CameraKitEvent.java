// Stand-in for CameraKit's CameraKitEvent (com.wonderkiln.camerakit, not served): the base of the
// events CameraView hands to a CameraKitEventListener.
package com.wonderkiln.camerakit;

public class CameraKitEvent {

    private final String type;

    public CameraKitEvent(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "CameraKitEvent{" + type + "}";
    }
}
