// Helper for the camera stand-ins (phone camera, USB camera, Wi-Fi cameras type 1 and 2), which
// have no camera to read: it makes plain frames (a colour that moves round the hue circle over
// time, the source name, a frame counter and a sweeping bar) and converts them to JPEG and NV21.
package standin.devices;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.ByteArrayOutputStream;

public final class GeneratedFrames {

    private GeneratedFrames() {
    }

    /** A new width x height frame for the given source name and frame number. */
    public static Bitmap frame(int width, int height, String source, int number) {
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        float hue = (number * 6) % 360;
        bmp.eraseColor(Color.HSVToColor(new float[]{hue, 0.55f, 0.85f}));
        Canvas canvas = new Canvas(bmp);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        int barWidth = Math.max(4, width / 16);
        int x = (number * barWidth / 2) % Math.max(1, width - barWidth);
        canvas.drawRect(x, height * 3 / 4f, x + barWidth, height * 3 / 4f + barWidth, paint);
        paint.setColor(Color.BLACK);
        paint.setTextSize(Math.max(12, height / 12f));
        canvas.drawText(source, width / 16f, height / 6f, paint);
        canvas.drawText("frame " + number, width / 16f, height / 6f + paint.getTextSize() * 1.4f, paint);
        return bmp;
    }

    public static byte[] jpeg(Bitmap bmp, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, quality, out);
        return out.toByteArray();
    }

    /** NV21 (Y plane, then interleaved V/U at half resolution) of the bitmap, BT.601 limited range. */
    public static byte[] toNv21(Bitmap bmp) {
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        int[] argb = new int[w * h];
        bmp.getPixels(argb, 0, w, 0, 0, w, h);
        byte[] out = new byte[w * h + 2 * ((w + 1) / 2) * ((h + 1) / 2)];
        int uv = w * h;
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                int c = argb[j * w + i];
                int r = (c >> 16) & 0xff;
                int g = (c >> 8) & 0xff;
                int b = c & 0xff;
                int y = ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
                out[j * w + i] = (byte) clamp(y);
                if ((j & 1) == 0 && (i & 1) == 0) {
                    int u = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
                    int v = ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;
                    out[uv++] = (byte) clamp(v);
                    out[uv++] = (byte) clamp(u);
                }
            }
        }
        return out;
    }

    static int clamp(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }
}
