// Stand-in for the UVCCamera library's ConnectCallback (com.lgh.uvccamera.callback, not served):
// the USB camera's attach, permission, connect, open and detach steps, as UVCCameraProxy calls them.
package com.lgh.uvccamera.callback;

import android.hardware.usb.UsbDevice;

public interface ConnectCallback {

    void onAttached(UsbDevice usbDevice);

    void onGranted(UsbDevice usbDevice, boolean granted);

    void onConnected(UsbDevice usbDevice);

    void onCameraOpened();

    void onDetached(UsbDevice usbDevice);
}
