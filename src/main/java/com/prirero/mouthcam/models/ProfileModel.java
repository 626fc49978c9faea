/*
 * Reply holding a status, a message and a list of Patient entries, each with first and last name,
 * user id, image, date of birth and sex as strings.
 */
package com.prirero.mouthcam.models;

import java.util.ArrayList;

public class ProfileModel {
  String status, message;
  ArrayList<Patient> patients;

  /**
   * Patient is an inner class, not a static one, so every instance is bound to an enclosing
   * ProfileModel.
   */
  public class Patient {
    String first_name, last_name, user_id, image, dob, sex;

    public String getDob() {
      return dob;
    }

    public String getFirst_name() {
      return first_name;
    }

    public String getImage() {
      return image;
    }

    public String getLast_name() {
      return last_name;
    }

    public String getSex() {
      return sex;
    }

    public String getUser_id() {
      return user_id;
    }
  }

  /**
   * Returns the stored list itself, or null when none was filled.
   */
  public ArrayList<Patient> getPatients() {
    return patients;
  }

  public String getMessage() {
    return message;
  }

  public String getStatus() {
    return status;
  }
}
