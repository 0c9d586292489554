/*
 * Makes a scaled, blurred copy of a pixmap region. The region is drawn into a new RGBA8888 pixmap,
 * and its bytes are copied into an int array with four entries per pixel. Each iteration is a
 * separable box blur: a horizontal pass into a scratch array, then a vertical pass back. The
 * result is written into the pixmap's buffer.
 */
package com.quavonex.parallaxwp.core;

import com.badlogic.gdx.graphics.Pixmap;

import java.nio.ByteBuffer;

public class BlurUtils {

    // scales the source region into a new RGBA8888 pixmap and box-blurs it, all four channels
    public static Pixmap blur(Pixmap src, int srcX, int srcY, int srcWidth, int srcHeight, int dstX, int dstY,
                              int dstWidth, int dstHeight, int radius, int iterations, boolean disposePixmap) {
        Pixmap result = new Pixmap(dstWidth, dstHeight, Pixmap.Format.RGBA8888);
        // With blending off the drawn region replaces pixels and keeps the source alpha, instead
        // of being composited onto the empty pixmap.
        result.setBlending(Pixmap.Blending.None);
        result.setFilter(Pixmap.Filter.BiLinear);
        result.drawPixmap(src, srcX, srcY, srcWidth, srcHeight, dstX, dstY, dstWidth, dstHeight);
        if (disposePixmap) {
            src.dispose();
        }

        ByteBuffer pixels = result.getPixels();
        int[] channels = new int[dstWidth * dstHeight * 4];
        int[] tmp = new int[channels.length];
        for (int i = 0; i < channels.length; i++) {
            // The mask maps signed bytes to 0..255. For example, byte -1 becomes 255.
            channels[i] = pixels.get(i) & 0xff;
        }
        for (int i = 0; i < iterations; i++) {
            // Each iteration ends with the data back in channels. With zero iterations the scaled
            // image is returned unblurred.
            boxBlur(channels, tmp, dstWidth, dstHeight, radius, true);
            boxBlur(tmp, channels, dstWidth, dstHeight, radius, false);
        }
        for (int i = 0; i < channels.length; i++) {
            pixels.put(i, (byte) channels[i]);
        }
        return result;
    }

    private static void boxBlur(int[] src, int[] dst, int width, int height, int radius, boolean horizontal) {
        int length = horizontal ? width : height;
        int lines = horizontal ? height : width;
        for (int line = 0; line < lines; line++) {
            for (int pos = 0; pos < length; pos++) {
                // The window is clipped at the edges, and the average divides only by the pixels
                // inside it. For example, with radius 2 at pos 0 the window covers 0..2 and the
                // sum is divided by 3.
                int from = Math.max(0, pos - radius);
                int to = Math.min(length - 1, pos + radius);
                for (int c = 0; c < 4; c++) {
                    int sum = 0;
                    for (int j = from; j <= to; j++) {
                        sum += src[pixel(line, j, width, horizontal) * 4 + c];
                    }
                    // An average of values in 0..255 stays in 0..255, so the later byte cast loses
                    // nothing.
                    dst[pixel(line, pos, width, horizontal) * 4 + c] = sum / (to - from + 1);
                }
            }
        }
    }

    private static int pixel(int line, int pos, int width, boolean horizontal) {
        // In the horizontal pass a line is a row. In the vertical pass it is a column. width is
        // always the image width, so both index the same row-major array.
        return horizontal ? line * width + pos : pos * width + line;
    }
}
