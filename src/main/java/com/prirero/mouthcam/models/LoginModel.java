/*
 * Holds the result of a login as strings: user and provider ids, names, contact details, several
 * tokens, access and provider levels, workplace fields, status flags, a reward amount and a
 * message. Every field is private and starts null, so any key that was never set reads back as
 * null. Most fields have a getter and setter pair. reason and new_user_status have only getters,
 * so code outside the class cannot set them through this API. toString renders most fields for
 * inspection.
 */
package com.prirero.mouthcam.models;

public class LoginModel {
  private String image;

  private String firstname;

  private String reward_amount;

  private String dental_office_firebase_uid;

  private String mobile;

  private String firebase_uid;

  private String message;

  private String token;

  private String lastname;

  private String session_token;

  private String access_level;

  private String firebase_custom_token;

  private String by_code;

  private String user_id;

  private String workplace_approved;

  private String first_booking;

  private String provider_id;

  private String logo;

  /**
   * Like the other status flags here, this is kept as text, so callers compare strings rather than
   * numbers or booleans.
   */
  private String otp_status;

  private String workplace_id;

  private String provider_level;

  private String status;

  private String reason;

  private String refer_code;

  private String email;

  private String new_user_status;

  /**
   * There is no matching setter, so this returns whatever was filled in at creation, or null.
   */
  public String getReason() {
    return reason;
  }

  /**
   * This is getter-only as well, and reads null unless the field was filled.
   */
  public String getNew_user_status() {
    return new_user_status;
  }

  public String getImage() {
    return image;
  }

  public void setImage(String image) {
    this.image = image;
  }

  public String getFirstname() {
    return firstname;
  }

  public void setFirstname(String firstname) {
    this.firstname = firstname;
  }

  public String getReward_amount() {
    return reward_amount;
  }

  public void setReward_amount(String reward_amount) {
    this.reward_amount = reward_amount;
  }

  public String getDental_office_firebase_uid() {
    return dental_office_firebase_uid;
  }

  public void setDental_office_firebase_uid(String dental_office_firebase_uid) {
    this.dental_office_firebase_uid = dental_office_firebase_uid;
  }

  public String getMobile() {
    return mobile;
  }

  public void setMobile(String mobile) {
    this.mobile = mobile;
  }

  public String getFirebase_uid() {
    return firebase_uid;
  }

  public void setFirebase_uid(String firebase_uid) {
    this.firebase_uid = firebase_uid;
  }

  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  public String getToken() {
    return token;
  }

  public void setToken(String token) {
    this.token = token;
  }

  public String getLastname() {
    return lastname;
  }

  public void setLastname(String lastname) {
    this.lastname = lastname;
  }

  public String getSession_token() {
    return session_token;
  }

  public void setSession_token(String session_token) {
    this.session_token = session_token;
  }

  public String getAccess_level() {
    return access_level;
  }

  public void setAccess_level(String access_level) {
    this.access_level = access_level;
  }

  public String getFirebase_custom_token() {
    return firebase_custom_token;
  }

  public void setFirebase_custom_token(String firebase_custom_token) {
    this.firebase_custom_token = firebase_custom_token;
  }

  public String getBy_code() {
    return by_code;
  }

  public void setBy_code(String by_code) {
    this.by_code = by_code;
  }

  public String getUser_id() {
    return user_id;
  }

  public void setUser_id(String user_id) {
    this.user_id = user_id;
  }

  public String getWorkplace_approved() {
    return workplace_approved;
  }

  public void setWorkplace_approved(String workplace_approved) {
    this.workplace_approved = workplace_approved;
  }

  public String getFirst_booking() {
    return first_booking;
  }

  public void setFirst_booking(String first_booking) {
    this.first_booking = first_booking;
  }

  public String getProvider_id() {
    return provider_id;
  }

  public void setProvider_id(String provider_id) {
    this.provider_id = provider_id;
  }

  public String getLogo() {
    return logo;
  }

  public void setLogo(String logo) {
    this.logo = logo;
  }

  public String getOtp_status() {
    return otp_status;
  }

  public void setOtp_status(String otp_status) {
    this.otp_status = otp_status;
  }

  public String getWorkplace_id() {
    return workplace_id;
  }

  public void setWorkplace_id(String workplace_id) {
    this.workplace_id = workplace_id;
  }

  public String getProvider_level() {
    return provider_level;
  }

  public void setProvider_level(String provider_level) {
    this.provider_level = provider_level;
  }

  public String getStatus() {
    return status;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  public String getRefer_code() {
    return refer_code;
  }

  public void setRefer_code(String refer_code) {
    this.refer_code = refer_code;
  }

  public String getEmail() {
    return email;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  /**
   * Builds the text by concatenation: ClassPojo [ followed by name = value pairs separated by
   * commas, then a closing bracket. Concatenation turns null fields into the word null, so a fresh
   * object begins ClassPojo [image = null, firstname = null.
   */
  @Override
  public String toString() {
    return "ClassPojo [image = "
        + image
        + ", firstname = "
        + firstname
        + ", reward_amount = "
        + reward_amount
        + ", dental_office_firebase_uid = "
        + dental_office_firebase_uid
        + ", mobile = "
        + mobile
        + ", firebase_uid = "
        + firebase_uid
        + ", message = "
        + message
        + ", token = "
        + token
        + ", lastname = "
        + lastname
        + ", session_token = "
        + session_token
        + ", access_level = "
        + access_level
        + ", firebase_custom_token = "
        + firebase_custom_token
        + ", by_code = "
        + by_code
        + ", user_id = "
        + user_id
        + ", workplace_approved = "
        + workplace_approved
        + ", first_booking = "
        + first_booking
        + ", provider_id = "
        + provider_id
        + ", logo = "
        + logo
        + ", otp_status = "
        + otp_status
        + ", workplace_id = "
        + workplace_id
        + ", provider_level = "
        + provider_level
        + ", status = "
        + status
        + ", refer_code = "
        + refer_code
        + "]";
  }
}
