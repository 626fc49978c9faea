// Stand-in for ffmpeg-kit (com.arthenica.ffmpegkit), which is not served.
// executeAsync handles the command form the app builds: numbered JPEG frames in, an mp4 out
// ("[-framerate N|-r N] [-start_number N] -i dir/name_%d.jpg [options] out.mp4"). On a background
// thread it decodes the frames in order and encodes them with jcodec's AndroidSequenceEncoder
// (H.264 in MP4), then calls the complete callback: return code 0 on success, 1 when the command
// or its input is unusable, state FAILED with the stack trace when encoding throws.
package com.arthenica.ffmpegkit;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.jcodec.api.android.AndroidSequenceEncoder;
import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.Rational;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FFmpegKit {

    private static final int DEFAULT_FRAME_RATE = 25;

    /** Options that take no value. */
    private static final List<String> FLAGS = Arrays.asList("-y", "-n", "-an", "-sn", "-dn", "-hide_banner", "-nostdin");

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "ffmpegkit-standin");
        t.setDaemon(true);
        return t;
    });

    private FFmpegKit() {
    }

    public static FFmpegSession executeAsync(String command, FFmpegSessionCompleteCallback completeCallback,
                                             LogCallback logCallback, StatisticsCallback statisticsCallback) {
        FFmpegSession session = new FFmpegSession();
        EXECUTOR.execute(() -> {
            session.running();
            try {
                int rc = run(command, logCallback, statisticsCallback);
                session.completed(rc);
            } catch (Throwable e) {
                log(logCallback, "error: " + e);
                session.failed(e);
            }
            if (completeCallback != null) {
                completeCallback.apply(session);
            }
        });
        return session;
    }

    private static int run(String command, LogCallback logCallback, StatisticsCallback statisticsCallback)
            throws Exception {
        List<String> args = split(command);
        String input = null;
        String output = null;
        Rational rate = Rational.R(DEFAULT_FRAME_RATE, 1);
        Integer startNumber = null;
        for (int i = 0; i < args.size(); i++) {
            String a = args.get(i);
            boolean hasValue = i + 1 < args.size();
            if (a.equals("-i") && hasValue) {
                input = args.get(++i);
            } else if ((a.equals("-framerate") || a.equals("-r")) && hasValue) {
                rate = parseRate(args.get(++i));
            } else if (a.equals("-start_number") && hasValue) {
                startNumber = Integer.parseInt(args.get(++i));
            } else if (FLAGS.contains(a)) {
                // flags without a value
            } else if (a.startsWith("-") && a.length() > 1 && hasValue) {
                // Every other option is skipped together with its value. ffmpeg would apply them,
                // so codec, size and filter choices have no effect here.
                i++; // another option and its value, not needed here
            } else {
                output = a;
            }
        }
        if (input == null || output == null) {
            log(logCallback, "usage: -i <frames pattern> <output.mp4>");
            return 1;
        }

        List<File> frames = listFrames(input, startNumber);
        if (frames.isEmpty()) {
            log(logCallback, input + ": No such file or directory");
            return 1;
        }

        File outFile = new File(output);
        File parent = outFile.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        FileChannelWrapper out = NIOUtils.writableChannel(outFile);
        try {
            AndroidSequenceEncoder encoder = new AndroidSequenceEncoder(out, rate);
            int width = -1;
            int height = -1;
            int count = 0;
            for (File frame : frames) {
                // Read the bytes ourselves: decodeFile's close path needs java.io opened to the
                // host's interceptors, which a plain Java 17 test run does not do.
                byte[] data = Files.readAllBytes(frame.toPath());
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                if (bitmap == null) {
                    throw new IllegalStateException("cannot decode frame " + frame);
                }
                if (width < 0) {
                    // H.264 wants even dimensions; every frame takes the first frame's size.
                    width = Math.max(2, bitmap.getWidth() & ~1);
                    height = Math.max(2, bitmap.getHeight() & ~1);
                }
                if (bitmap.getWidth() != width || bitmap.getHeight() != height) {
                    bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
                }
                if (bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
                    bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
                }
                // The output is always H.264 in MP4, whatever the output name or options ask for.
                // ffmpeg would pick the format from them.
                encoder.encodeImage(bitmap);
                count++;
                if (statisticsCallback != null) {
                    statisticsCallback.apply(new Statistics(count));
                }
            }
            encoder.finish();
            log(logCallback, "encoded " + count + " frames into " + output);
        } finally {
            NIOUtils.closeQuietly(out);
        }
        return ReturnCode.SUCCESS;
    }

    /** Numbered files for a %d / %0Nd pattern (first index given, or the first found in 0..4); else the one file. */
    private static List<File> listFrames(String pattern, Integer startNumber) {
        List<File> frames = new ArrayList<>();
        if (!pattern.matches(".*%0?\\d*d.*")) {
            File single = new File(pattern);
            if (single.isFile()) {
                frames.add(single);
            }
            return frames;
        }
        int first = -1;
        if (startNumber != null) {
            first = startNumber;
        } else {
            for (int i = 0; i <= 4; i++) {
                if (new File(String.format(pattern, i)).isFile()) {
                    first = i;
                    break;
                }
            }
        }
        if (first < 0) {
            return frames;
        }
        for (int i = first; ; i++) {
            File f = new File(String.format(pattern, i));
            if (!f.isFile()) {
                break;
            }
            frames.add(f);
        }
        return frames;
    }

    private static Rational parseRate(String value) {
        int slash = value.indexOf('/');
        if (slash > 0) {
            return Rational.R(Integer.parseInt(value.substring(0, slash)), Integer.parseInt(value.substring(slash + 1)));
        }
        double fps = Double.parseDouble(value);
        if (fps == Math.rint(fps)) {
            return Rational.R((int) fps, 1);
        }
        return Rational.R((int) Math.round(fps * 1000), 1000);
    }

    /** Splits on whitespace; single or double quotes keep a path with spaces together. */
    private static List<String> split(String command) {
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        char quote = 0;
        boolean inToken = false;
        for (char c : command.toCharArray()) {
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                } else {
                    cur.append(c);
                }
            } else if (c == '"' || c == '\'') {
                quote = c;
                inToken = true;
            } else if (Character.isWhitespace(c)) {
                if (inToken) {
                    out.add(cur.toString());
                    cur.setLength(0);
                    inToken = false;
                }
            } else {
                cur.append(c);
                inToken = true;
            }
        }
        if (inToken) {
            out.add(cur.toString());
        }
        return out;
    }

    private static void log(LogCallback callback, String message) {
        if (callback != null) {
            callback.apply(new Log(message));
        }
    }
}
