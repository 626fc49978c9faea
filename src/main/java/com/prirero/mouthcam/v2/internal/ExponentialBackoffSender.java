package com.prirero.mouthcam.v2.internal;

import android.content.Context;

import timber.log.Timber;

/**
 * Sends a NetworkRequest and, while it ends unavailable, sends it again after waits that double
 * each time, as long as the total wait stays within the time budget.
 */
public class ExponentialBackoffSender {
  static final int INITIAL_WAIT_MILLIS = 1_000;
  static Sleeper sleeper = new SleeperImpl();

  private final int maxWaitMillis;

  public ExponentialBackoffSender(Context context, int maxWaitMillis) {
    this.maxWaitMillis = maxWaitMillis;
  }

  public void sendWithExponentialBackoff(NetworkRequest request) {
    request.run();
    int waited = 0;
    int wait = INITIAL_WAIT_MILLIS;
    // With maxWaitMillis 10,000 it waits 1, 2 and 4 seconds, 7 in all. A further 8 would pass the
    // budget, so the request is sent at most four times.
    while (request.getResultCode() == NetworkRequest.RESULT_CODE_UNAVAILABLE && waited + wait <= maxWaitMillis) {
      try {
        sleeper.sleep(wait);
      } catch (InterruptedException e) {
        // Restores the interrupt flag for the caller and gives up without another send.
        Thread.currentThread().interrupt();
        return;
      }
      waited += wait;
      wait *= 2;
      Timber.d("Retrying request after %d ms", waited);
      request.run();
    }
  }
}
