package com.prirero.mouthcam.models;

import com.google.gson.annotations.SerializedName;

/**
 * One patient of an account. For the account holder is_primary is "1" and user_id is the
 * person's id; for a family member id is the person's id and user_id the account holder's.
 */
public class PatientListData {
  /**
   * Gson fills these by field name, so renaming one breaks parsing. Ids and is_primary arrive as
   * strings, and keys missing from the response stay null.
   */
  String id, user_id, first_name, last_name, email, dob, sex, mobile, mobile_code,
      relationship_type, is_primary, image;

  /**
   * The JSON key differs from the field name, so the annotation must stay.
   */
  @SerializedName("profile_full_url")
  String profileFullUrl;

  public String getId() {
    return id;
  }

  public String getUser_id() {
    return user_id;
  }

  public String getFirst_name() {
    return first_name;
  }

  public String getLast_name() {
    return last_name;
  }

  public String getEmail() {
    return email;
  }

  /**
   * Date of birth as yyyy-MM-dd, or empty when none is known.
   */
  public String getDob() {
    return dob;
  }

  public String getSex() {
    return sex;
  }

  public String getMobile() {
    return mobile;
  }

  public String getMobile_code() {
    return mobile_code;
  }

  public String getRelationship_type() {
    return relationship_type;
  }

  public String getIs_primary() {
    return is_primary;
  }

  public String getImage() {
    return image;
  }

  public String getProfileFullUrl() {
    return profileFullUrl;
  }
}
