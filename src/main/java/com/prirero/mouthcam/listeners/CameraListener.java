/*
 * Callback that receives a list of CameraDevice entries through onNewCamera when a camera is
 * reported.
 */
package com.prirero.mouthcam.listeners;

import com.prirero.mouthcam.models.CameraDevice;

import java.util.ArrayList;

public interface CameraListener {
  void onNewCamera(ArrayList<CameraDevice> cameraDevices);
}
