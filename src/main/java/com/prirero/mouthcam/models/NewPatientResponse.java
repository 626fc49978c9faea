/*
 * Read-only reply to creating a patient, with the new patient id, message, status and image URL;
 * all four stay null until filled.
 */
package com.prirero.mouthcam.models;

public class NewPatientResponse {
  String patient_id, message, status, imgurl;

  public String getPatient_id() {
    return patient_id;
  }

  public String getMessage() {
    return message;
  }

  public String getStatus() {
    return status;
  }

  public String getImgurl() {
    return imgurl;
  }
}
