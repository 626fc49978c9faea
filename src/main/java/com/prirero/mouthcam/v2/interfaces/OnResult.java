/*
 * Callback handed the NetworkState passed to NetworkCheckTaskImpl.setResult.
 */
package com.prirero.mouthcam.v2.interfaces;

import com.prirero.mouthcam.v2.internal.NetworkStatusManager.NetworkState;

public interface OnResult {
    void onProgressUpdate(NetworkState state);
}
