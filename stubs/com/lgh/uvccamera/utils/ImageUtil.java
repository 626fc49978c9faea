// Stand-in for the UVCCamera library's ImageUtil (com.lgh.uvccamera.utils, not served):
// yuv2Bitmap turns an NV21 frame into an ARGB Bitmap (BT.601), turned clockwise by the rotation.
package com.lgh.uvccamera.utils;

import android.graphics.Bitmap;

public class ImageUtil {

    public static Bitmap yuv2Bitmap(byte[] yuv, int width, int height, int rotation) {
        int[] argb = new int[width * height];
        int uvStart = width * height;
        for (int j = 0; j < height; j++) {
            int uvRow = uvStart + (j >> 1) * width;
            for (int i = 0; i < width; i++) {
                int y = Math.max(0, (yuv[j * width + i] & 0xff) - 16);
                int uvIndex = uvRow + (i & ~1);
                int v = (yuv[uvIndex] & 0xff) - 128;
                int u = (yuv[uvIndex + 1] & 0xff) - 128;
                int y1192 = 1192 * y;
                int r = clamp((y1192 + 1634 * v) >> 10);
                int g = clamp((y1192 - 833 * v - 400 * u) >> 10);
                int b = clamp((y1192 + 2066 * u) >> 10);
                argb[j * width + i] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        int turns = (((rotation % 360) + 360) % 360) / 90;
        int w = width;
        int h = height;
        for (int t = 0; t < turns; t++) {
            // one quarter turn clockwise: (x, y) -> (h - 1 - y, x)
            int[] turned = new int[argb.length];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    turned[x * h + (h - 1 - y)] = argb[y * w + x];
                }
            }
            argb = turned;
            int s = w;
            w = h;
            h = s;
        }
        return Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }
}
