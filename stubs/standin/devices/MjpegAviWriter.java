// Helper for the Wi-Fi camera type 1 stand-in (nativelibs StreamSelf): writes the JPEG frames it
// generates into a plain Motion-JPEG .avi (RIFF 'AVI ' with one 'vids'/'MJPG' stream, a 'movi'
// list of '00dc' chunks and an 'idx1' index), the kind of file that camera records.
package standin.devices;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class MjpegAviWriter {

    private static final int HEADER_SIZE = 224; // RIFF + hdrl list + 'movi' list header
    private static final int MOVI_FOURCC_OFFSET = 220;

    private final File file;
    private final RandomAccessFile raf;
    private final int width;
    private final int height;
    private final int fps;
    private final ByteArrayOutputStream index = new ByteArrayOutputStream();
    private int frames;
    private int maxFrameSize;
    private long moviSize = 4;

    public MjpegAviWriter(File file, int width, int height, int fps) throws IOException {
        this.file = file;
        this.width = width;
        this.height = height;
        this.fps = fps;
        raf = new RandomAccessFile(file, "rw");
        raf.setLength(0);
        raf.write(header(0));
    }

    public File getFile() {
        return file;
    }

    public synchronized void addFrame(byte[] jpeg) throws IOException {
        int pad = jpeg.length & 1;
        ByteBuffer chunk = le(8 + jpeg.length + pad);
        chunk.put(fourcc("00dc")).putInt(jpeg.length).put(jpeg);
        if (pad == 1) {
            chunk.put((byte) 0);
        }
        raf.write(chunk.array());
        ByteBuffer entry = le(16);
        entry.put(fourcc("00dc")).putInt(0x10).putInt((int) moviSize).putInt(jpeg.length);
        index.write(entry.array());
        moviSize += 8 + jpeg.length + pad;
        frames++;
        maxFrameSize = Math.max(maxFrameSize, jpeg.length);
    }

    /** Appends the index, fills in the sizes and frame count, and closes the file. */
    public synchronized File finish() throws IOException {
        byte[] idx = index.toByteArray();
        ByteBuffer idxHead = le(8);
        idxHead.put(fourcc("idx1")).putInt(idx.length);
        raf.write(idxHead.array());
        raf.write(idx);
        raf.seek(0);
        raf.write(header(raf.length()));
        raf.close();
        return file;
    }

    private byte[] header(long fileLength) {
        ByteBuffer b = le(HEADER_SIZE);
        b.put(fourcc("RIFF")).putInt((int) Math.max(0, fileLength - 8)).put(fourcc("AVI "));
        b.put(fourcc("LIST")).putInt(192).put(fourcc("hdrl"));
        // avih
        b.put(fourcc("avih")).putInt(56);
        b.putInt(1000000 / fps).putInt(maxFrameSize * fps).putInt(0).putInt(0x10)
                .putInt(frames).putInt(0).putInt(1).putInt(maxFrameSize)
                .putInt(width).putInt(height).putInt(0).putInt(0).putInt(0).putInt(0);
        // strl: strh + strf
        b.put(fourcc("LIST")).putInt(116).put(fourcc("strl"));
        b.put(fourcc("strh")).putInt(56);
        b.put(fourcc("vids")).put(fourcc("MJPG")).putInt(0).putShort((short) 0).putShort((short) 0)
                .putInt(0).putInt(1).putInt(fps).putInt(0).putInt(frames).putInt(maxFrameSize)
                .putInt(-1).putInt(0)
                .putShort((short) 0).putShort((short) 0).putShort((short) width).putShort((short) height);
        b.put(fourcc("strf")).putInt(40);
        b.putInt(40).putInt(width).putInt(height).putShort((short) 1).putShort((short) 24)
                .put(fourcc("MJPG")).putInt(width * height * 3).putInt(0).putInt(0).putInt(0).putInt(0);
        // movi list header; its payload follows
        b.put(fourcc("LIST")).putInt((int) moviSize).put(fourcc("movi"));
        if (b.position() != HEADER_SIZE || HEADER_SIZE - 4 != MOVI_FOURCC_OFFSET) {
            throw new IllegalStateException("AVI header size " + b.position());
        }
        return b.array();
    }

    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static byte[] fourcc(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }
}
