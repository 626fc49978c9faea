/*
 * TaskCompletionSource typed to NetworkState, adding nothing to its parent.
 */
package com.prirero.mouthcam.v2.internal;

import com.google.android.gms.tasks.TaskCompletionSource;

public class NetworkCheckResult extends TaskCompletionSource<NetworkStatusManager.NetworkState> {

}
