package com.prirero.mouthcam.v2.internal;

//Interface to mimic the exponential backoff utility of sleep()
public interface Sleeper {
  /**
   * The parameter is a duration in milliseconds despite its name.
   */
  void sleep(int thread) throws InterruptedException;
}
