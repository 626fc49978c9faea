// Stand-in for ffmpeg-kit (com.arthenica.ffmpegkit), which is not served.
// Exit code of a finished session: 0 is success, anything else is failure.
package com.arthenica.ffmpegkit;

public class ReturnCode {

    public static final int SUCCESS = 0;

    private final int value;

    public ReturnCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
