// Stand-in for the UVC library's IButtonCallback (com.serenegiant.usb, not served): the USB
// camera's hardware button (button number, state 1 = pressed).
package com.serenegiant.usb;

public interface IButtonCallback {

    void onButton(int button, int state);
}
