// Stand-in for ffmpeg-kit (com.arthenica.ffmpegkit), which is not served.
// One run of a command: its state, return code and, on failure, the error's stack trace.
package com.arthenica.ffmpegkit;

import java.io.PrintWriter;
import java.io.StringWriter;

public class FFmpegSession {

    private volatile SessionState state = SessionState.CREATED;
    private volatile ReturnCode returnCode;
    private volatile String failStackTrace;

    FFmpegSession() {
    }

    public SessionState getState() {
        return state;
    }

    public ReturnCode getReturnCode() {
        return returnCode;
    }

    public String getFailStackTrace() {
        return failStackTrace;
    }

    void running() {
        state = SessionState.RUNNING;
    }

    void completed(int code) {
        returnCode = new ReturnCode(code);
        state = SessionState.COMPLETED;
    }

    void failed(Throwable error) {
        StringWriter out = new StringWriter();
        error.printStackTrace(new PrintWriter(out));
        failStackTrace = out.toString();
        // ffmpeg-kit leaves a failed session's return code null; this stub sets 1.
        returnCode = new ReturnCode(1);
        state = SessionState.FAILED;
    }
}
