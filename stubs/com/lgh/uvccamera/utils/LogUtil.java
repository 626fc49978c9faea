// Stand-in for the UVCCamera library's LogUtil (com.lgh.uvccamera.utils, not served): error log
// lines under the tag "UVCCamera".
package com.lgh.uvccamera.utils;

import android.util.Log;

public class LogUtil {

    public static void e(String message) {
        Log.e("UVCCamera", message);
    }
}
