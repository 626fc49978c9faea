/*
 * Room entity and Serializable value for one person, keyed by the integer user_id and linked to
 * another person through parent_user_id. It holds profile and contact strings, a relationship type
 * and an isParent flag. addNewType is not a column: it is an in-memory flag that stays false
 * unless setAddNewType is called.
 */
package com.prirero.mouthcam.db;

import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import java.io.Serializable;

@Entity
public class Person implements Serializable {
  /**
   * The key is a plain int, so a person whose id is never set has user_id 0, and every such object
   * shares that key.
   */
  @PrimaryKey
  int user_id;
  /**
   * Holds another person's user_id, and reads 0 when no value has been set.
   */
  int parent_user_id;
  String gender, dob, image_url, name;
  String email, mobile, mobile_code, relationship_type;
  boolean isParent;
  @Ignore
  boolean addNewType = false;

  public void setAddNewType(boolean addNewType) {
    this.addNewType = addNewType;
  }

  /**
   * This is the setter for the isParent field; it drops the is prefix, while the getter keeps it.
   */
  public void setParent(boolean parent) {
    isParent = parent;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setImage_url(String image_url) {
    this.image_url = image_url;
  }

  public void setDob(String dob) {
    this.dob = dob;
  }

  public void setGender(String gender) {
    this.gender = gender;
  }

  public void setParent_user_id(int parent_user_id) {
    this.parent_user_id = parent_user_id;
  }

  public void setUser_id(int user_id) {
    this.user_id = user_id;
  }

  public boolean isParent() {
    return isParent;
  }

  public boolean isAddNewType() {
    return addNewType;
  }

  public String getName() {
    return name;
  }

  public String getImage_url() {
    return image_url;
  }

  public int getParent_user_id() {
    return parent_user_id;
  }

  public int getUser_id() {
    return user_id;
  }

  public String getDob() {
    return dob;
  }

  public String getGender() {
    return gender;
  }

  public String getEmail() {
    return email;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  public String getMobile() {
    return mobile;
  }

  public void setMobile(String mobile) {
    this.mobile = mobile;
  }

  public String getMobile_code() {
    return mobile_code;
  }

  public void setMobile_code(String mobile_code) {
    this.mobile_code = mobile_code;
  }

  public String getRelationship_type() {
    return relationship_type;
  }

  public void setRelationship_type(String relationship_type) {
    this.relationship_type = relationship_type;
  }
}
