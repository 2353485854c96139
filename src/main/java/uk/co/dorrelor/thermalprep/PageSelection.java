/*
 * Resolves the user's page choice into ascending 1-based page numbers: the current page, every
 * page, or a comma-separated custom list of numbers and ranges. Custom entries go into a TreeSet,
 * so overlaps and repeats collapse and the order of entries does not matter. Any invalid input
 * throws an IOException whose message is meant for the user.
 */
package uk.co.dorrelor.thermalprep;

import java.io.IOException;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class PageSelection {
  /**
   * Matches one number, or two numbers joined by a hyphen, en dash or em dash with optional
   * spaces. No sign is allowed, so negative entries fail to match.
   */
  private static final Pattern PART =
    Pattern.compile("([0-9]+)(?:\\s*[-–—]\\s*([0-9]+))?");

  static int[] resolve(String mode, String custom, int current, int pages)
      throws IOException {
    if (pages < 1 || pages > 100)
      throw new IOException("Choose a document with 1 to 100 pages.");
    // A null or empty mode is treated as the current page.
    if (mode == null || mode.isEmpty() || mode.equals("current")) {
      if (current < 1 || current > pages)
        throw new IOException("Choose a page from 1 to " + pages + ".");
      return new int[] { current };
    }
    if (mode.equals("all")) {
      int[] out = new int[pages];
      for (int i = 0; i < pages; i++)
        out[i] = i + 1;
      return out;
    }
    if (!mode.equals("custom"))
      throw new IOException("Choose Current page, All pages or Custom range.");
    if (custom == null || custom.trim().isEmpty())
      throw new IOException("Enter pages, for example 1–3, 5.");
    if (custom.length() > 1000)
      throw new IOException("Shorten the page range; use ranges such as 1–20.");
    TreeSet<Integer> selected = new TreeSet<>();
    // The limit of -1 keeps trailing empty items, so "1,2," or "1,,2" is rejected rather than the
    // empty entry being skipped.
    for (String item : custom.split(",", -1)) {
      Matcher range = PART.matcher(item.trim());
      if (!range.matches())
        throw new IOException(
          "Use page numbers and ranges, for example 1–3, 5.");
      int from, to;
      try {
        // The pattern allows only digits, so parsing fails only when a number is beyond int range,
        // and that is reported as out of range.
        from = Integer.parseInt(range.group(1));
        to = range.group(2) == null ? from : Integer.parseInt(range.group(2));
      } catch (NumberFormatException e) {
        throw new IOException("Choose pages from 1 to " + pages + ".");
      }
      // For example, with 10 pages the entry "8–12" fails because 12 exceeds pages.
      if (from < 1 || to > pages || from > pages || to < 1)
        throw new IOException("Choose pages from 1 to " + pages + ".");
      if (to < from)
        throw new IOException(
          "Put the smaller page number first, for example 1–3.");
      for (int page = from; page <= to; page++)
        selected.add(page);
    }
    // For example, "5, 1–3, 2" yields [1, 2, 3, 5].
    return selected.stream().mapToInt(Integer::intValue).toArray();
  }
}
