/*
 * A single shared listener keeps, per activity, a list of actions to run the next time that
 * activity stops. Callers queue actions with runOnActivityStopped, and the framework's
 * onActivityStopped callback takes the list and runs it. The other lifecycle callbacks do nothing.
 */
package com.prirero.mouthcam.v2.internal;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Runs actions when a given activity stops; registered once with the Application.
 */
public class ActivityLifecycleListener implements Application.ActivityLifecycleCallbacks {
  private static final ActivityLifecycleListener instance = new ActivityLifecycleListener();
  /**
   * Weak keys let a destroyed activity's entry disappear once the activity is garbage collected,
   * so queued actions do not keep it in memory.
   */
  private final Map<Activity, List<Runnable>> onStopActions = new WeakHashMap<>();

  public static ActivityLifecycleListener getInstance() {
    return instance;
  }

  /**
   * The action runs once, on the main thread, when the activity stops. cancelObject is kept for
   * callers that pass one; none cancels yet.
   */
  public synchronized void runOnActivityStopped(Activity activity, @Nullable Object cancelObject, Runnable action) {
    // Creates the list on the first action for an activity; later calls append, so actions run in
    // the order they were queued.
    List<Runnable> actions = onStopActions.get(activity);
    if (actions == null) {
      actions = new ArrayList<>();
      onStopActions.put(activity, actions);
    }
    actions.add(action);
  }

  @Override
  public void onActivityStopped(@NonNull Activity activity) {
    List<Runnable> actions;
    synchronized (this) {
      // Removing the list, rather than reading it, makes each queued action run once. Any action
      // queued after this point waits for the following stop.
      actions = onStopActions.remove(activity);
    }
    // The actions run outside the lock, so an action that takes long does not block other threads
    // from queuing.
    if (actions != null) {
      for (Runnable action : actions) {
        action.run();
      }
    }
  }

  @Override
  public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) { }

  @Override
  public void onActivityStarted(@NonNull Activity activity) { }

  @Override
  public void onActivityResumed(@NonNull Activity activity) { }

  @Override
  public void onActivityPaused(@NonNull Activity activity) { }

  @Override
  public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) { }

  @Override
  public void onActivityDestroyed(@NonNull Activity activity) { }
}
