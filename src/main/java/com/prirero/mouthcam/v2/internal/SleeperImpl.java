/*
 * Blocks the calling thread for the given milliseconds via Thread.sleep.
 */
package com.prirero.mouthcam.v2.internal;

public class SleeperImpl implements Sleeper {
  @Override
  public void sleep(int millis) throws InterruptedException {
    Thread.sleep(millis);
  }
}
