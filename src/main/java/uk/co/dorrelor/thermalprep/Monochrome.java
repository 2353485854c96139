/*
 * Turns ARGB pixels into pure black or white pixels, then packs those into printer rows of one bit
 * per pixel. convert composites each pixel over white, takes a brightness value, and applies
 * contrast and then brightness. It then either compares the value with the threshold or spreads
 * rounding error to neighbouring pixels using two rolling row buffers. pack accepts only the two
 * opaque colours that convert writes, and sets one bit for each black pixel, most significant bit
 * first.
 */
package uk.co.dorrelor.thermalprep;

import java.util.Arrays;

public final class Monochrome {
  private Monochrome() {}

  public static int[] convert(int[] argb, int width, int height, boolean dither, double brightness, double contrast, int threshold, boolean coloredLines) {
    // The product is tested as a long first, so once it is within 40,000,000 the int product in
    // the length test cannot overflow.
    if (width < 1 || height < 1 || (long) width * height > 40_000_000L || argb.length != width * height)
      throw new IllegalArgumentException("Choose an image under 40 megapixels.");
    if (!Double.isFinite(brightness) || brightness < 0.5 || brightness > 1.5 || !Double.isFinite(contrast) || contrast < 0.5 || contrast > 2 || threshold < 1 || threshold > 254)
      throw new IllegalArgumentException("Invalid image settings.");
    int[] out = new int[argb.length];
    // The buffers have one spare slot on each side, and pixel x reads slot x+1. The writes to x
    // and x+2 therefore stay in bounds at both edges, and error pushed past an edge is dropped.
    double[] current = new double[width + 2], next = new double[width + 2];
    for (int y = 0; y < height; y++) {
      if (Thread.currentThread().isInterrupted()) throw new IllegalStateException("Preparation cancelled.");
      for (int x = 0; x < width; x++) {
        int c = argb[y * width + x];
        int alpha = c >>> 24;
        // Blends over white by alpha, so a fully transparent pixel becomes 255. For example, red
        // 100 at alpha 128 gives (12800 + 32385) / 255 = 177.
        int red = ((c >> 16 & 255) * alpha + 255 * (255 - alpha)) / 255;
        int green = ((c >> 8 & 255) * alpha + 255 * (255 - alpha)) / 255;
        int blue = ((c & 255) * alpha + 255 * (255 - alpha)) / 255;
        // With coloredLines the darkest channel is used, so coloured strokes print as dark as
        // black ones. Pure red gives 0 here instead of about 76.
        double luminance = coloredLines ? Math.min(red, Math.min(green, blue)) : red * .299 + green * .587 + blue * .114;
        // Contrast pivots around 128 before brightness scales the result. For example, 100 with
        // contrast 2 and brightness 1 becomes (100 − 128) × 2 + 128 = 72.
        luminance = Math.max(0, Math.min(255, ((luminance - 128) * contrast + 128) * brightness));
        double value = luminance + (dither ? current[x + 1] : 0);
        // When dithering, the cut is always 128 and threshold is ignored.
        int bit = value >= (dither ? 128 : threshold) ? 255 : 0;
        out[y * width + x] = bit == 0 ? 0xff000000 : 0xffffffff;
        if (dither) {
          // The weights 7, 3, 5 and 1 sixteenths add up to one, so all of the rounding error is
          // carried to pixels not yet visited.
          double error = value - bit;
          current[x + 2] += 7 * error / 16;
          next[x] += 3 * error / 16;
          next[x + 1] += 5 * error / 16;
          next[x + 2] += error / 16;
        }
      }
      // Swaps the rows and clears the new next row, so errors from two rows back are not added
      // again.
      double[] tmp = current;
      current = next;
      next = tmp;
      Arrays.fill(next, 0);
    }
    return out;
  }

  public static byte[] pack(int[] pixels, int width, int height) {
    // The width must be a multiple of 8 so each row fills whole bytes and i / 8 stays correct
    // across row boundaries.
    if (width < 8 || width % 8 != 0 || height < 1 || pixels.length != width * height)
      throw new IllegalArgumentException("Invalid print dimensions.");
    byte[] out = new byte[width / 8 * height];
    for (int i = 0; i < pixels.length; i++) {
      if (pixels[i] != 0xff000000 && pixels[i] != 0xffffffff)
        throw new IllegalArgumentException("Prepare a monochrome page first.");
      if (pixels[i] == 0xff000000)
        out[i / 8] |= 128 >> i % 8;
    }
    return out;
  }
}
