// Helper for the camera stand-ins (phone camera and Wi-Fi camera type 2): records the frames they
// generate into a real H.264 mp4 with the served jcodec (AndroidSequenceEncoder). Frames are
// encoded on the recorder's own thread so the frame source keeps its pace; finish() waits until
// every queued frame is written and the file is closed. When the encoder falls more than two
// seconds of frames behind, new frames are dropped so the queue stays small.
package standin.devices;

import android.graphics.Bitmap;
import android.util.Log;

import org.jcodec.api.android.AndroidSequenceEncoder;
import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.Rational;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class Mp4Recorder {

    private final File file;
    private final ExecutorService encoderThread = Executors.newSingleThreadExecutor();
    private final AtomicInteger pending = new AtomicInteger();
    private final int maxPending;
    private FileChannelWrapper channel;
    private AndroidSequenceEncoder encoder;
    private int frames;

    public Mp4Recorder(File file, int fps) throws IOException {
        this.file = file;
        this.maxPending = Math.max(2, fps * 2);
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        channel = NIOUtils.writableFileChannel(file.getAbsolutePath());
        encoder = new AndroidSequenceEncoder(channel, Rational.R(fps, 1));
    }

    public File getFile() {
        return file;
    }

    public void addFrame(final Bitmap frame) {
        if (pending.get() >= maxPending) {
            Log.w("Mp4Recorder", "encoder behind, frame dropped");
            return;
        }
        pending.incrementAndGet();
        encoderThread.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (encoder != null) {
                        encoder.encodeImage(frame);
                        frames++;
                    }
                } catch (IOException e) {
                    Log.e("Mp4Recorder", "frame not written to " + file, e);
                } finally {
                    pending.decrementAndGet();
                }
            }
        });
    }

    /** Writes the remaining frames and the mp4 header, closes the file and returns it. */
    public File finish() {
        encoderThread.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    encoder.finish();
                } catch (IOException e) {
                    Log.e("Mp4Recorder", "could not finish " + file, e);
                } finally {
                    encoder = null;
                    NIOUtils.closeQuietly(channel);
                }
                Log.d("Mp4Recorder", frames + " frames written to " + file);
            }
        });
        encoderThread.shutdown();
        try {
            encoderThread.awaitTermination(2, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return file;
    }
}
