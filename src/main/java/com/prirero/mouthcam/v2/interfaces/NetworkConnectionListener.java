/*
 * Receives network state changes; the empty default lets implementers ignore them.
 */
package com.prirero.mouthcam.v2.interfaces;

import com.prirero.mouthcam.v2.internal.NetworkStatusManager.NetworkState;

public interface NetworkConnectionListener {

    default void onNetworkStatusChange(NetworkState state) {}
}
