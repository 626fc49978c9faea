/*
 * A Room table row caching one server file; the fields are its columns under the same names.
 */
package com.prirero.mouthcam.db;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * Cached copy of one file on the server; parent_id is the patient the file belongs to.
 */
@Entity
public class OnlineMedia {
  /**
   * As the primary key, media_id decides replacement: OnlineMediaDao.insert uses REPLACE, so
   * inserting an existing media_id overwrites that stored row.
   */
  @PrimaryKey
  @NonNull
  String media_id = "";
  String name;
  String url;
  String date_modified;
  String parent_id;

  public String getMedia_id() {
    return media_id;
  }

  public void setMedia_id(String media_id) {
    this.media_id = media_id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public String getDate_modified() {
    return date_modified;
  }

  public void setDate_modified(String date_modified) {
    this.date_modified = date_modified;
  }

  public String getParent_id() {
    return parent_id;
  }

  public void setParent_id(String parent_id) {
    this.parent_id = parent_id;
  }
}
