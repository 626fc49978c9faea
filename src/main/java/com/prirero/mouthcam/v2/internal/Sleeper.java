package com.prirero.mouthcam.v2.internal;

//Interface to mimic the exponential backoff utility of sleep()
public interface Sleeper {
  void sleep(int millis) throws InterruptedException;
}
