/*
 * Room generates these queries over the OnlineMedia table. Inserts replace on media_id, deletes
 * remove one row or all of them, and reads return one patient's rows or every row.
 */
package com.prirero.mouthcam.db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface OnlineMediaDao {
  @Insert(onConflict = OnConflictStrategy.REPLACE)
  void insert(OnlineMedia onlineMedia);

  @Query("DELETE FROM OnlineMedia WHERE media_id = :mediaId")
  void delete(String mediaId);

  @Query("DELETE FROM OnlineMedia")
  void deleteAll();

  @Query("SELECT * FROM OnlineMedia WHERE parent_id = :patientId")
  List<OnlineMedia> getAll(int patientId);

  @Query("SELECT * FROM OnlineMedia")
  List<OnlineMedia> getAll();
}
