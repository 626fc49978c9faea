package com.prirero.mouthcam.db;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

/**
 * Captured files not uploaded yet. user_id is the patient, parent_id the account holder; galleries
 * list the newest first, uploads take the oldest first.
 */
@Dao
public interface MediaDao {
  /**
   * A row whose primary key already exists is overwritten instead of making the insert fail.
   */
  @Insert(onConflict = OnConflictStrategy.REPLACE)
  void insert(Media media);

  @Delete
  void delete(Media media);

  /**
   * Casting makes the sort numeric; compared as text, "9" would sort after "10".
   */
  @Query("SELECT * FROM Media WHERE user_id = :userId ORDER BY CAST(date_modified AS INTEGER) DESC")
  List<Media> getAll(int userId);

  @Query("SELECT * FROM Media WHERE user_id = :userId ORDER BY CAST(date_modified AS INTEGER)")
  List<Media> getAllForUpload(int userId);

  @Query("SELECT * FROM Media WHERE parent_id = :parentId ORDER BY CAST(date_modified AS INTEGER) DESC")
  List<Media> getAllLocalMedia(int parentId);

  @Query("SELECT * FROM Media WHERE parent_id = :parentId ORDER BY CAST(date_modified AS INTEGER)")
  List<Media> getAllLocalMediaForUpload(int parentId);
}
