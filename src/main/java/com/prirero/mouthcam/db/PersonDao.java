package com.prirero.mouthcam.db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface PersonDao {
  /**
   * The account holder and the family members, whose parent_user_id is the account holder's id.
   */
  @Query("SELECT * FROM Person WHERE parent_user_id = :parentUserId")
  List<Person> getAll(int parentUserId);

  /**
   * A person already stored under the same user_id is overwritten.
   */
  @Insert(onConflict = OnConflictStrategy.REPLACE)
  void insert(Person person);

  /**
   * Only that account's rows go; the overload below empties the whole table.
   */
  @Query("DELETE FROM Person WHERE parent_user_id = :parentUserId")
  void deleteAll(int parentUserId);

  @Query("DELETE FROM Person")
  void deleteAll();
}
