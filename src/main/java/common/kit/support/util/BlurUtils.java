package common.kit.support.util;

import android.graphics.Bitmap;

/**
 * A box blur, run three times over the pixels, which comes close to a Gaussian blur.
 */
public class BlurUtils {
    /**
     * Returns a new blurred bitmap; the source stays as it was.
     */
    public static Bitmap blur(Bitmap source, int radius) {
        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] buffer = new int[pixels.length];
        for (int pass = 0; pass < 3; pass++) {
            // Rows first (step 1, stride width), then columns (step width, stride 1). The arrays
            // swap, so each pass ends in pixels.
            boxBlur(pixels, buffer, width, height, radius, 1, width);
            boxBlur(buffer, pixels, height, width, radius, width, 1);
        }
        Bitmap blurred = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        blurred.setPixels(pixels, 0, width, 0, 0, width, height);
        return blurred;
    }

    /**
     * Averages each pixel with its neighbours along lines of the given length: step moves along a
     * line, stride from one line to the next. Edges repeat the outermost pixel.
     */
    private static void boxBlur(int[] in, int[] out, int length, int lines, int radius, int step, int stride) {
        // Radius 2 gives a window of 5 pixels. Radius 0 gives 1 and copies the line.
        int window = radius * 2 + 1;
        for (int line = 0; line < lines; line++) {
            int start = line * stride;
            int a = 0, r = 0, g = 0, b = 0;
            for (int i = -radius; i <= radius; i++) {
                int c = in[start + clamp(i, length) * step];
                // >>> keeps alpha unsigned. >> would turn an alpha of 0xff into -1.
                a += c >>> 24;
                r += (c >> 16) & 0xff;
                g += (c >> 8) & 0xff;
                b += c & 0xff;
            }
            for (int i = 0; i < length; i++) {
                // Integer division rounds each channel down.
                out[start + i * step] = (a / window) << 24 | (r / window) << 16 | (g / window) << 8 | b / window;
                // Slides the window one pixel: the one entering at i + radius + 1 is added, and
                // the one leaving at i - radius is dropped.
                int add = in[start + clamp(i + radius + 1, length) * step];
                int remove = in[start + clamp(i - radius, length) * step];
                a += (add >>> 24) - (remove >>> 24);
                r += ((add >> 16) & 0xff) - ((remove >> 16) & 0xff);
                g += ((add >> 8) & 0xff) - ((remove >> 8) & 0xff);
                b += (add & 0xff) - (remove & 0xff);
            }
        }
    }

    private static int clamp(int index, int length) {
        // For length 20, index -2 gives 0 and 21 gives 19.
        return Math.max(0, Math.min(length - 1, index));
    }
}
