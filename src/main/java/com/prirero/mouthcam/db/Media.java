/*
 * Room entity for one stored media item, keyed by media_id, holding its name, file and thumbnail
 * URLs, modification date, owner and parent ids, and an on-screen selection flag. Callers fill it
 * through setters and read it through getters, and getFileType derives the upload kind from the
 * URL.
 */
package com.prirero.mouthcam.db;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.prirero.mouthcam.Utils;

@Entity
public class Media {
  String name;
  String url;
  @PrimaryKey
  @NonNull
  String media_id = "";
  String thumbnail_url;
  String date_modified;
  String user_id;
  String parent_id;
  /**
   * Selection flag for the screen. It is declared transient, so serializers that honour that
   * modifier leave it out.
   */
  transient boolean selected;

  public String getDate_modified() {
    return date_modified;
  }

  public void setDate_modified(String data_modified) {
    this.date_modified = data_modified;
  }

  public String getName() {
    return name;
  }

  public String getMedia_id() {
    return media_id;
  }

  public String getThumbnail_url() {
    return thumbnail_url;
  }

  public String getUrl() {
    return url;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setMedia_id(String media_id) {
    this.media_id = media_id;
  }

  public void setThumbnail_url(String thumbnail_url) {
    this.thumbnail_url = thumbnail_url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public String getUser_id() {
    return user_id;
  }

  public void setUser_id(String user_id) {
    this.user_id = user_id;
  }

  public String getParent_id() {
    return parent_id;
  }

  public void setParent_id(String parent_id) {
    this.parent_id = parent_id;
  }

  public boolean isSelected() {
    return selected;
  }

  public void setSelected(boolean selected) {
    this.selected = selected;
  }

  /**
   * "image" for an image file, else "video", as the upload request names the kind.
   */
  public String getFileType() {
    return Utils.isImageFile(url) ? "image" : "video";
  }
}
