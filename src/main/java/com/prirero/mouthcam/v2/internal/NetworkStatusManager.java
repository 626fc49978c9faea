/*
 * Keeps one process-wide connectivity state and pushes it to registered listeners. The state is
 * refreshed by a ping run through MouthCAMTaskScheduler every 10 seconds and on each connectivity
 * broadcast. initialize must run first, because it starts the timer and registers the receiver;
 * until the first ping ends, the state reads NONE. Each check moves the state through a small
 * state machine and then notifies every listener. NetworkRequest reads the cached value through
 * getImmediateNetworkState without waiting for a check.
 */
package com.prirero.mouthcam.v2.internal;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import androidx.annotation.WorkerThread;

import com.prirero.mouthcam.v2.interfaces.NetworkConnectionListener;
import com.google.android.gms.common.internal.Preconditions;

import java.io.IOException;
import java.util.Queue;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public class NetworkStatusManager {


  /**
   * CONNECTION_BACK marks the first successful check after UNAVAILABLE; the next successful check
   * turns it into CONNECTED.
   */
  public enum NetworkState {
    NONE, CONNECTED, UNAVAILABLE, CONNECTION_BACK
  }

  private static NetworkStatusManager manager = null;
  private static NetworkState currentNetworkState = NetworkState.NONE;
  private static final Queue<NetworkConnectionListener> networkConnectionListeners = new ConcurrentLinkedQueue<>();
  private static final ScheduledExecutorService networkStatusCheckTimerExecutor = new ScheduledThreadPoolExecutor(1);

  private NetworkStatusManager() {
    NetworkStatusManager.manager = this;
  }

  /*** This method should be called only once.*/
  public static void initialize(Context context) {
    if(NetworkStatusManager.manager == null) {
      NetworkStatusManager.manager = new NetworkStatusManager();
      initialiseNetworkStatusCheckTimer();
      context.registerReceiver(
          new NetworkChangeReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    } else {
      Timber.e("You should not call this method multiple times");
    }
  }

  public static void attachNetworkStatusListener(Activity activity, NetworkConnectionListener listener) {
    Preconditions.checkNotNull(activity);
    Preconditions.checkNotNull(listener);
    // A listener that is already queued is ignored; a new one gets the current state at once and
    // is removed when its activity stops.
    if (!networkConnectionListeners.contains(listener)) {
      networkConnectionListeners.add(listener);
      publishNetworkConnectionStatus();
      ActivityLifecycleListener.getInstance().runOnActivityStopped(
          activity, null, () -> removeNetworkStatusListener(listener));
    }
  }

  private static void initialiseNetworkStatusCheckTimer() {
    // The fixed-rate schedule is placed from a one-shot executor that is shut down right after
    // submit. The period is 10_000 ms with no initial delay, and each tick only schedules a ping
    // instead of running it on the timer thread.
    ExecutorService executor = Executors.newSingleThreadExecutor();
    executor.submit(() ->
        networkStatusCheckTimerExecutor.scheduleAtFixedRate(new TimerTask() {
          @Override
          public void run() {
            getCurrentNetworkState();
          }
        }, 0, 10_000, TimeUnit.MILLISECONDS)
    );
    executor.shutdown();
  }

  private static void publishNetworkConnectionStatus() {
    if (networkConnectionListeners.size() > 0) {
      for (NetworkConnectionListener listener : networkConnectionListeners) {
        if (listener != null) {
          listener.onNetworkStatusChange(currentNetworkState);
        }
      }
    }
  }

  private static void removeNetworkStatusListener(NetworkConnectionListener listener) {
    networkConnectionListeners.remove(listener);
  }

  public static NetworkCheckTask getCurrentNetworkState() {
    NetworkCheckTaskImpl pendingResult = new NetworkCheckTaskImpl();
    MouthCAMTaskScheduler.getInstance().scheduleCommand(new NetworkCheckRunnable(pendingResult));
    return pendingResult;
  }

  public static NetworkState getImmediateNetworkState() {
    return currentNetworkState;
  }

  public static class NetworkChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      getCurrentNetworkState();
    }
  }

  static class NetworkCheckRunnable implements Runnable {
    NetworkCheckTaskImpl mPendingResult;

    NetworkCheckRunnable(NetworkCheckTaskImpl pendingResult) {
      this.mPendingResult = pendingResult;
    }

    @WorkerThread
    @Override
    public void run() {
      try {
        // A single ping exits with 0 only when a reply arrives, so any other exit value counts as
        // disconnected.
        Process processPing = Runtime.getRuntime().exec("ping -c 1 google.com");
        int exitValue = processPing.waitFor();
        processPing.destroy();
        boolean isConnected = exitValue == 0;
        // On success, NONE, CONNECTED and CONNECTION_BACK go to CONNECTED, and UNAVAILABLE goes to
        // CONNECTION_BACK; any failure goes to UNAVAILABLE. For example, three checks of fail,
        // pass, pass give UNAVAILABLE, CONNECTION_BACK, CONNECTED.
        if (isConnected && currentNetworkState == NetworkState.NONE) {
          currentNetworkState = NetworkState.CONNECTED;
        }  else if (isConnected && currentNetworkState == NetworkState.UNAVAILABLE){
          currentNetworkState = NetworkState.CONNECTION_BACK;
        } else if (isConnected && currentNetworkState == NetworkState.CONNECTED) {
          currentNetworkState = NetworkState.CONNECTED;
        } else if (isConnected && currentNetworkState == NetworkState.CONNECTION_BACK) {
          currentNetworkState = NetworkState.CONNECTED;
        } else if (!isConnected) {
          currentNetworkState = NetworkState.UNAVAILABLE;
        }
        // The pending result is completed before listeners are notified; if exec or waitFor
        // throws, neither happens and the state stays as it was.
        this.mPendingResult.setResult(currentNetworkState);
        publishNetworkConnectionStatus();
      } catch (InterruptedException | IOException ignored) { }
    }

  }


}
