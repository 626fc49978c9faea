package com.prirero.mouthcam.models;

import com.google.gson.annotations.SerializedName;

/**
 * Response to a file upload: a status and the stored file's id, URL and time.
 */
public class UploadSuccessModel {
  String status;
  /**
   * Gson leaves this null when the response has no data object, so check it before reading the id
   * or URL.
   */
  Data data;

  public String getStatus() {
    return status;
  }

  public Data getData() {
    return data;
  }

  public static class Data {
    /**
     * Maps the JSON key media_id onto the camel-case field.
     */
    @SerializedName("media_id")
    String mediaId;
    String image_url;
    /**
     * Time the file was stored, as yyyy-MM-dd HH:mm:ss in the time zone the upload named.
     */
    String updated;

    public String getMediaId() {
      return mediaId;
    }

    public String getImage_url() {
      return image_url;
    }

    public String getUpdated() {
      return updated;
    }
  }
}
