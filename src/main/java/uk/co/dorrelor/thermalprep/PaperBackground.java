/*
 * Evens out shaded or tinted paper before thresholding. The image is cut into 48-pixel blocks, and
 * each block's paper level is about the 90th-percentile luma of its pixels. Each level is raised
 * to the maximum of its 5×5 block neighbourhood, with a floor of 96. Each pixel's background is
 * then interpolated between block centres, and every channel is scaled by 255 over that
 * background. Pixels whose corrected luma reaches 232 become white, and every output pixel is
 * opaque.
 */
package uk.co.dorrelor.thermalprep;

import java.util.Arrays;

public final class PaperBackground {
  static final int BLOCK = 48;
  /**
   * This floor caps the gain at 255 / 96, about 2.66, so dark regions are not blown up.
   */
  static final int DARKEST_PAPER = 96;
  static final int WHITE_FROM = 232;
  /**
   * The neighbourhood radius is counted in blocks, giving up to 5×5 blocks.
   */
  static final int SPREAD = 2;

  private PaperBackground() {}

  public static int[] flatten(int[] argb, int width, int height) {
    if (width < 1 || height < 1 || argb.length != width * height)
      throw new IllegalArgumentException("Invalid image size.");
    int bw = (width + BLOCK - 1) / BLOCK, bh = (height + BLOCK - 1) / BLOCK;
    int[] paper = new int[bw * bh];
    int[] histogram = new int[256];
    for (int by = 0; by < bh; by++) for (int bx = 0; bx < bw; bx++) {
      if (Thread.currentThread().isInterrupted()) throw new IllegalStateException("Preparation cancelled.");
      Arrays.fill(histogram, 0);
      int count = 0;
      for (int y = by * BLOCK; y < Math.min(height, (by + 1) * BLOCK); y++) {
        for (int x = bx * BLOCK; x < Math.min(width, (bx + 1) * BLOCK); x++) {
          histogram[luma(argb[y * width + x])]++;
          count++;
        }
      }
      // For a full 48×48 block, count is 2304 and target is 2074. The level is the lowest luma at
      // which that many pixels have been counted, so text covering less than about a tenth of the
      // block does not darken the estimate.
      int target = count - count / 10, seen = 0, level = 255;
      for (int value = 0; value < 256; value++) {
        seen += histogram[value];
        if (seen >= target) {
          level = value;
          break;
        }
      }
      paper[by * bw + bx] = level;
    }
    int[] spread = new int[paper.length];
    for (int by = 0; by < bh; by++) for (int bx = 0; bx < bw; bx++) {
      int level = 0;
      // Taking the maximum lets a block filled mostly with print inherit the brighter paper of
      // nearby blocks.
      for (int dy = -SPREAD; dy <= SPREAD; dy++) for (int dx = -SPREAD; dx <= SPREAD; dx++) {
        int x = bx + dx, y = by + dy;
        if (x >= 0 && y >= 0 && x < bw && y < bh) level = Math.max(level, paper[y * bw + x]);
      }
      spread[by * bw + bx] = Math.max(DARKEST_PAPER, level);
    }
    int[] out = new int[argb.length];
    for (int y = 0; y < height; y++) {
      if (Thread.currentThread().isInterrupted()) throw new IllegalStateException("Preparation cancelled.");
      // Maps the pixel centre onto block-centre coordinates, clamped so edge pixels use the
      // nearest block. For example, y = 72 gives 72.5 / 48 − 0.5 ≈ 1.01, so y0 = 1 and ty ≈ 0.01.
      double fy = Math.max(0, Math.min(bh - 1, (y + .5) / BLOCK - .5));
      int y0 = (int) fy, y1 = Math.min(bh - 1, y0 + 1);
      double ty = fy - y0;
      for (int x = 0; x < width; x++) {
        double fx = Math.max(0, Math.min(bw - 1, (x + .5) / BLOCK - .5));
        int x0 = (int) fx, x1 = Math.min(bw - 1, x0 + 1);
        double tx = fx - x0;
        double background = (spread[y0 * bw + x0] * (1 - tx) + spread[y0 * bw + x1] * tx) * (1 - ty)
          + (spread[y1 * bw + x0] * (1 - tx) + spread[y1 * bw + x1] * tx) * ty;
        int c = argb[y * width + x];
        // For example, a background of 200 gives a gain of 1.275, so a channel value of 180
        // becomes 230 after rounding.
        double gain = 255 / Math.max(DARKEST_PAPER, background);
        int red = clamp((c >> 16 & 255) * gain), green = clamp((c >> 8 & 255) * gain), blue = clamp((c & 255) * gain);
        int corrected = 0xff000000 | red << 16 | green << 8 | blue;
        // Near-white results snap to pure white, which removes faint residual shading.
        out[y * width + x] = luma(corrected) >= WHITE_FROM ? 0xffffffff : corrected;
      }
    }
    return out;
  }

  /**
   * Rounds, then clamps the value into 0–255.
   */
  private static int clamp(double value) { return (int) Math.max(0, Math.min(255, Math.round(value))); }
  /**
   * Integer luma using 0.299, 0.587 and 0.114 weights; the result stays within 0–255.
   */
  private static int luma(int c) { return ((c >> 16 & 255) * 299 + (c >> 8 & 255) * 587 + (c & 255) * 114) / 1000; }
}
