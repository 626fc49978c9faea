/*
 * Mutable description of one camera: display name, Wi-Fi name, integer type, connection state and
 * MAC address. The connection state takes CameraManager's constants. Callers update the state
 * through setConnectionState as the link changes.
 */
package com.prirero.mouthcam.models;

import com.prirero.mouthcam.common.CameraManager;

public class CameraDevice {
  String name;
  String wifiName;
  /**
   * Type code with no default, so a device whose type is never set reads 0.
   */
  int cameraType;
  /**
   * A new device starts not connected until a caller sets another value.
   */
  int connectionState = CameraManager.CAMERA_CONNECTION_STATE_NOT_CONNECTED;
  String macAddress;

  public int getConnectionState() {
    return connectionState;
  }

  public String getWifiName() {
    return wifiName;
  }

  public void setWifiName(String wifiName) {
    this.wifiName = wifiName;
  }

  public void setConnectionState(int connectionState) {
    this.connectionState = connectionState;
  }

  public String getName() {
    return name;
  }

  public int getCameraType() {
    return cameraType;
  }

  public String getMacAddress() {
    return macAddress;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setCameraType(int cameraType) {
    this.cameraType = cameraType;
  }

  public void setMacAddress(String macAddress) {
    this.macAddress = macAddress;
  }
}
