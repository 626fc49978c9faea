// Stand-in for ffmpeg-kit (com.arthenica.ffmpegkit), which is not served.
// States of an FFmpegSession.
package com.arthenica.ffmpegkit;

public enum SessionState {
    CREATED, RUNNING, FAILED, COMPLETED
}
