package com.prirero.mouthcam.listeners;

/**
 * Callback for the selection of one media item by its id; counterincrement tells whether the
 * shared selection count follows.
 */
public interface MediaSelection {
  public void OnSelected(String media_id, boolean selected, boolean counterincrement);
}
