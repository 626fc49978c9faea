/*
 * Groups media under one date, pairing a date string with the list of Media rows for it.
 */
package com.prirero.mouthcam.models;

import java.util.ArrayList;

public class FileViewModel {
  String date;
  ArrayList<com.prirero.mouthcam.db.Media> filesList;

  public String getDate() {
    return date;
  }

  public void setDate(String date) {
    this.date = date;
  }

  public ArrayList<com.prirero.mouthcam.db.Media> getFilesList() {
    return filesList;
  }

  /**
   * Stores the list reference as passed, so changes made through the caller's list and through
   * this object are the same changes.
   */
  public void setFilesList(ArrayList<com.prirero.mouthcam.db.Media> filesList) {
    this.filesList = filesList;
  }
}
