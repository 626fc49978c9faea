/*
 * Task for a network state check, with a method that registers an OnResult callback and returns
 * the same task for chaining.
 */
package com.prirero.mouthcam.v2.internal;

import com.prirero.mouthcam.v2.interfaces.OnResult;
import com.prirero.mouthcam.v2.internal.NetworkStatusManager.NetworkState;
import com.google.android.gms.tasks.Task;

public abstract class NetworkCheckTask extends Task<NetworkState> {
    public abstract NetworkCheckTask onActiveInternetConnection(OnResult listener);
}
