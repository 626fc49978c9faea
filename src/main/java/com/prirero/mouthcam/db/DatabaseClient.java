/*
 * Lazily opens a single Room database named mouthcam and hands the same AppDatabase to every
 * caller.
 */
package com.prirero.mouthcam.db;

import android.content.Context;

import androidx.room.Room;

/**
 * One Room database for the whole app.
 */
public class DatabaseClient {
  private static DatabaseClient instance;
  private final AppDatabase appDatabase;

  private DatabaseClient(Context context) {
    appDatabase = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, "mouthcam").build();
  }

  /**
   * synchronized keeps two threads from each building a database on the first call.
   */
  public static synchronized DatabaseClient getInstance(Context context) {
    if (instance == null) {
      instance = new DatabaseClient(context);
    }
    return instance;
  }

  public AppDatabase getAppDatabase() {
    return appDatabase;
  }
}
