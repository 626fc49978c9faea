// Stand-in for CameraKit's CameraKitImage (com.wonderkiln.camerakit, not served): the captured
// picture CameraView hands to onImage.
package com.wonderkiln.camerakit;

import android.graphics.Bitmap;

public class CameraKitImage extends CameraKitEvent {

    private final Bitmap bitmap;

    /**
     * Holds a Bitmap, not CameraKit's JPEG bytes; there is no getJpeg.
     */
    public CameraKitImage(Bitmap bitmap) {
        super("CameraImage");
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
