package com.prirero.mouthcam.listeners;

/**
 * Callback for media selection, either for one item by uId or for every item at once.
 */
public interface MediaSelection {
  public void OnSelected(String uId, boolean selectAll, boolean state);
}
