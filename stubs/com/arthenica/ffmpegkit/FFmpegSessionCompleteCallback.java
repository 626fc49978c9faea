// Stand-in for ffmpeg-kit (com.arthenica.ffmpegkit), which is not served.
// Called once, on the worker thread, when a session ends.
package com.arthenica.ffmpegkit;

public interface FFmpegSessionCompleteCallback {
    void apply(FFmpegSession session);
}
