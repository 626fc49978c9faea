/*
 * Reply listing remote files: a total count, a status and a list of ImageValues. Each ImageValues
 * holds id, creation date, owner id, full URL, name and type as strings.
 */
package com.prirero.mouthcam.models;

import java.util.ArrayList;

public class OnlineFileModel {
  int total_count;
  String status;
  ArrayList<ImageValues> imagesValues;

  public int getTotal_count() {
    return total_count;
  }

  public String getStatus() {
    return status;
  }

  public ArrayList<ImageValues> getImagesValues() {
    return imagesValues;
  }

  /**
   * This is an inner class, not a static one, so each instance belongs to an enclosing
   * OnlineFileModel, and building one directly needs an outer instance.
   */
  public class ImageValues {
    String id, created_date, user_id, full_url, name, type;

    public String getId() {
      return id;
    }

    public String getCreated_date() {
      return created_date;
    }

    public String getUser_id() {
      return user_id;
    }

    public String getFull_url() {
      return full_url;
    }

    public String getName() {
      return name;
    }

    public String getType() {
      return type;
    }
  }
}
