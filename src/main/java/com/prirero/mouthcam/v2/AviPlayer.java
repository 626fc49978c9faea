package com.prirero.mouthcam.v2;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.prirero.mouthcam.R;
import com.google.android.material.appbar.MaterialToolbar;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import timber.log.Timber;

/**
 * Plays an MJPEG .avi file (the "videoPath" extra) by showing its JPEG frames one after another in
 * an ImageView at the file's frame rate, starting over at the end.
 */
public class AviPlayer extends AppCompatActivity {
    /**
     * Used when the header gives no frame time; 25 frames per second.
     */
    private static final int DEFAULT_MICROS_PER_FRAME = 40_000;

    Activity activity;
    MaterialToolbar toolbar;
    ImageView iv_frame;
    TextView tv_status;
    String videoPath;
    /**
     * Written on the main thread and read by the player thread, hence volatile.
     */
    private volatile boolean playing = false;
    private Thread playThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        setContentView(R.layout.activity_avi_player);
        toolbar = findViewById(R.id.toolbar);
        iv_frame = findViewById(R.id.iv_frame);
        tv_status = findViewById(R.id.tv_status);
        toolbar.setNavigationOnClickListener(v -> finish());

        videoPath = getIntent().getStringExtra("videoPath");
        if (videoPath != null) {
            toolbar.setTitle(new File(videoPath).getName());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        startPlayback();
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopPlayback();
    }

    void startPlayback() {
        if (videoPath == null) {
            showStatus("Video not found");
            return;
        }
        // Set before the thread starts; otherwise its loop could see false and end at once.
        playing = true;
        playThread = new Thread(this::play, "avi-player");
        // A daemon thread does not keep the process alive if stopPlayback is never reached.
        playThread.setDaemon(true);
        playThread.start();
    }

    void stopPlayback() {
        playing = false;
        if (playThread != null) {
            // The interrupt cuts short a sleep between frames. A read or decode already under way
            // still finishes, and the UI thread's playing check drops that frame.
            playThread.interrupt();
            playThread = null;
        }
    }

    void showStatus(String text) {
        runOnUiThread(() -> {
            tv_status.setText(text);
            tv_status.setVisibility(View.VISIBLE);
        });
    }

    /**
     * Runs on the player thread: indexes the file once, then reads, decodes and shows one frame per
     * frame time until stopped.
     */
    private void play() {
        try (RandomAccessFile file = new RandomAccessFile(videoPath, "r")) {
            AviIndex index = AviIndex.read(file);
            if (index.frameOffsets.isEmpty()) {
                showStatus("No video frames in this file");
                return;
            }
            // Converts microseconds to milliseconds: 40,000 gives 40 ms. Anything under 1,000
            // would give 0, so it is held at 1 ms.
            long frameMillis = Math.max(1, index.microsPerFrame / 1000);
            int frame = 0;
            while (playing) {
                long started = System.currentTimeMillis();
                // frameSizes and frameOffsets are filled together, so one index addresses both.
                byte[] jpeg = new byte[index.frameSizes.get(frame)];
                file.seek(index.frameOffsets.get(frame));
                file.readFully(jpeg);
                Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
                // An undecodable frame is skipped and the previous one stays on screen.
                if (bitmap != null) {
                    runOnUiThread(() -> {
                        if (playing) iv_frame.setImageBitmap(bitmap);
                    });
                }
                frame = (frame + 1) % index.frameOffsets.size();
                // Time spent reading and decoding comes off the frame time. With 40 ms per frame
                // and 15 ms spent, it sleeps 25 ms; a slower frame is shown with no wait.
                long wait = frameMillis - (System.currentTimeMillis() - started);
                if (wait > 0) Thread.sleep(wait);
            }
        } catch (InterruptedException e) {
            // stopped
        } catch (IOException e) {
            Timber.e(e);
            // An error after playback was stopped is only logged, not shown.
            if (playing) showStatus("Unable to play this video");
        }
    }

    /**
     * Where the frames of an AVI (RIFF) file are: the data of every compressed video chunk ("##dc")
     * inside the "movi" list, and the frame time from the main header ("avih" dwMicroSecPerFrame).
     */
    static class AviIndex {
        long microsPerFrame = DEFAULT_MICROS_PER_FRAME;
        final ArrayList<Long> frameOffsets = new ArrayList<>();
        final ArrayList<Integer> frameSizes = new ArrayList<>();

        static AviIndex read(RandomAccessFile file) throws IOException {
            AviIndex index = new AviIndex();
            long length = file.length();
            // The first 12 bytes are "RIFF", a 32-bit size and the form type "AVI ".
            if (length < 12 || !"RIFF".equals(fourCC(file, 0)) || !"AVI ".equals(fourCC(file, 8))) {
                throw new IOException("Not an AVI file");
            }
            // The RIFF size counts from offset 8 and includes the 4-byte form type, so the chunks
            // after offset 12 span size - 4 bytes. chunkEnd clips a truncated file to its length.
            index.walk(file, 12, chunkEnd(12, readUInt32(file, 4) - 4, length), false);
            return index;
        }

        /**
         * Walks the chunks between start and end, entering every list; frames are only taken
         * inside "movi". Each chunk is padded to an even size.
         */
        private void walk(RandomAccessFile file, long start, long end, boolean inMovi) throws IOException {
            long pos = start;
            // Each chunk header is an id and a size, 8 bytes together.
            while (pos + 8 <= end) {
                String id = fourCC(file, pos);
                long size = readUInt32(file, pos + 4);
                long data = pos + 8;
                if ("LIST".equals(id) || "RIFF".equals(id)) {
                    if (data + 4 > end) break;
                    String type = fourCC(file, data);
                    // inMovi is passed down, so chunks in lists nested inside movi still count as
                    // frames.
                    walk(file, data + 4, chunkEnd(data, size, end), inMovi || "movi".equals(type));
                } else if ("avih".equals(id) && size >= 4) {
                    long micros = readUInt32(file, data);
                    if (micros > 0) microsPerFrame = micros;
                } else if (inMovi && id.endsWith("dc") && size > 0 && data + size <= end) {
                    frameOffsets.add(data);
                    frameSizes.add((int) size);
                }
                // A size of 0 on a list means the recorder never wrote it back; such a list runs
                // to the end of its parent.
                long next = ("LIST".equals(id) && size == 0) ? end : data + size + (size & 1);
                if (next <= pos) break;
                pos = next;
            }
        }

        private static long chunkEnd(long data, long size, long limit) {
            // A size of 0, or one reaching past the parent, is taken to end where the parent ends.
            if (size <= 0 || data + size > limit) return limit;
            return data + size;
        }

        private static String fourCC(RandomAccessFile file, long pos) throws IOException {
            byte[] b = new byte[4];
            file.seek(pos);
            file.readFully(b);
            return new String(b, java.nio.charset.StandardCharsets.US_ASCII);
        }

        private static long readUInt32(RandomAccessFile file, long pos) throws IOException {
            byte[] b = new byte[4];
            file.seek(pos);
            file.readFully(b);
            // Little-endian. Masking with 0xFFL keeps bytes above 127 from turning negative, so
            // the result lies in 0 to 4,294,967,295; bytes 10 00 00 00 read as 16.
            return (b[0] & 0xFFL) | (b[1] & 0xFFL) << 8 | (b[2] & 0xFFL) << 16 | (b[3] & 0xFFL) << 24;
        }
    }
}
