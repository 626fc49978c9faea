// Stand-in for ffmpeg-kit (com.arthenica.ffmpegkit), which is not served.
// One log line of a session, handed to a LogCallback.
package com.arthenica.ffmpegkit;

public class Log {

    private final String message;

    public Log(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
