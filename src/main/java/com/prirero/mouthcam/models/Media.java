package com.prirero.mouthcam.models;

/**
 * Media entry for display, identified by media_id and linking to a full URL and a thumbnail URL.
 */
public class Media {
  String name;
  String url;
  String media_id;
  String thumbnail_url;
  String date_modified;

  public String getDate_modified() {
    return date_modified;
  }

  /**
   * The parameter name differs from the field, but the value is still stored in date_modified.
   */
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
}
