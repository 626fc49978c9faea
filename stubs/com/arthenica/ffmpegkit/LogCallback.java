// Stand-in for ffmpeg-kit (com.arthenica.ffmpegkit), which is not served.
package com.arthenica.ffmpegkit;

public interface LogCallback {
    void apply(Log log);
}
