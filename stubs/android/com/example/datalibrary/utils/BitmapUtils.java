// Stand-in for the Baidu face demo module's (com.example.datalibrary) bitmap helpers:
// NV21 <-> ARGB conversions (BT.601) for the stand-in camera and face images.
package com.example.datalibrary.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.baidu.idl.main.facesdk.model.BDFaceImageInstance;

public class BitmapUtils {

    /**
     * The image as an ARGB bitmap, rotated by its direction and mirrored when asked; null once
     * the image is released.
     */
    public static Bitmap getInstaceBmp(BDFaceImageInstance image) {
        byte[] nv21 = image.getData();
        if (nv21 == null) {
            return null;
        }
        int w = image.width;
        int h = image.height;
        int[] argb = new int[w * h];
        for (int y = 0; y < h; y++) {
            int uv = w * h + (y >> 1) * w;
            for (int x = 0; x < w; x++) {
                int c = Math.max((nv21[y * w + x] & 0xff) - 16, 0) * 298;
                int v = (nv21[uv + (x & ~1)] & 0xff) - 128;
                int u = (nv21[uv + (x & ~1) + 1] & 0xff) - 128;
                int r = clamp((c + 409 * v + 128) >> 8);
                int g = clamp((c - 100 * u - 208 * v + 128) >> 8);
                int b = clamp((c + 516 * u + 128) >> 8);
                argb[y * w + x] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
        if (image.direction % 360 == 0 && image.mirror != 1) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(image.direction);
        if (image.mirror == 1) {
            matrix.postScale(-1, 1);
        }
        return Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
    }

    /** NV21 bytes of a bitmap with even width and height (chroma from each 2x2 block's top left). */
    public static byte[] bitmapToNv21(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] argb = new int[w * h];
        bitmap.getPixels(argb, 0, w, 0, 0, w, h);
        byte[] nv21 = new byte[w * h * 3 / 2];
        int uv = w * h;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int p = argb[y * w + x];
                int r = (p >> 16) & 0xff;
                int g = (p >> 8) & 0xff;
                int b = p & 0xff;
                nv21[y * w + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((y & 1) == 0 && (x & 1) == 0) {
                    nv21[uv++] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    nv21[uv++] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                }
            }
        }
        return nv21;
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : value > 255 ? 255 : value;
    }
}
