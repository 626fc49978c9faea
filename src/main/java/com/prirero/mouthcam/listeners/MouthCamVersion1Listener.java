/*
 * Callback that receives one Media record through newMedia.
 */
package com.prirero.mouthcam.listeners;

import com.prirero.mouthcam.db.Media;

public interface MouthCamVersion1Listener {
  void newMedia(Media media);
}
