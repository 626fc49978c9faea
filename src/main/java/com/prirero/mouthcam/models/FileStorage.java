/*
 * Storage quota reply with a status, used and total sizes and a message.
 */
package com.prirero.mouthcam.models;

public class FileStorage {
  int Status = 0;
  long used_size = 0;
  long total_size = 0;
  String message;

  public int getStatus() {
    return Status;
  }

  public long getUsed_size() {
    return used_size;
  }

  public long getTotal_size() {
    return total_size;
  }

  /**
   * Computed as total minus used: total 1000 and used 400 give 600, and a used size above the
   * total gives a negative result.
   */
  public long getRemaining_size() {
    return total_size - used_size;
  }

  public String getMessage() {
    return message;
  }
}
