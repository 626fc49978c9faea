/*
 * Room database over the Person, Media and OnlineMedia tables, exposing one DAO for each.
 */
package com.prirero.mouthcam.db;

import androidx.room.Database;
import androidx.room.RoomDatabase;

@Database(entities = {Person.class, Media.class, OnlineMedia.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {
  public abstract PersonDao personDao();

  public abstract MediaDao mediaDao();

  public abstract OnlineMediaDao onlineMediaDao();
}
