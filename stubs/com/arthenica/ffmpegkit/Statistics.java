// Stand-in for ffmpeg-kit (com.arthenica.ffmpegkit), which is not served.
// Progress of a session (frames encoded so far), handed to a StatisticsCallback.
package com.arthenica.ffmpegkit;

public class Statistics {

    private final int videoFrameNumber;

    public Statistics(int videoFrameNumber) {
        this.videoFrameNumber = videoFrameNumber;
    }

    public int getVideoFrameNumber() {
        return videoFrameNumber;
    }
}
