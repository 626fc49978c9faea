/*
 * Read-only status and message pair; with package-private fields and no setters, only same-package
 * code or reflection can fill it.
 */
package com.prirero.mouthcam.models;

public class BasicModel {
  String status;
  String message;

  public String getStatus() {
    return status;
  }

  public String getMessage() {
    return message;
  }
}
