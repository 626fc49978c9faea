// Stand-in for the type-1 Wi-Fi camera's command socket (com.app.android.prirero.nativelibs.CmdSocket,
// not in the first commit). The real one reads the camera's key presses and sends them to the
// handler as messages 21 (take a photo) and 22 (start or stop a recording). There is no camera
// here, so no key is ever pressed: the key thread is only marked started and stopped.
package com.app.android.prirero.nativelibs;

import android.content.Context;
import android.os.Handler;

public class CmdSocket {

    private final Context context;
    private Handler handler;
    private boolean keyThreadRunning;

    public CmdSocket(Context context) {
        this.context = context;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void startRunKeyThread() {
        keyThreadRunning = true;
    }

    public void stopRunKeyThread() {
        keyThreadRunning = false;
    }
}
