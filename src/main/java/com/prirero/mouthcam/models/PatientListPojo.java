package com.prirero.mouthcam.models;

import java.util.ArrayList;

/**
 * Patient list response: the account holder (is_primary "1") and each family member.
 */
public class PatientListPojo {
  String status, message;
  /**
   * Null, not empty, when the response carries no datas key.
   */
  ArrayList<PatientListData> datas;

  public String getStatus() {
    return status;
  }

  public String getMessage() {
    return message;
  }

  public ArrayList<PatientListData> getDatas() {
    return datas;
  }
}
