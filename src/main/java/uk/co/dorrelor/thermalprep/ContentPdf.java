/*
 * Lays out a title, an optional source line and plain text with markdown-style headings into
 * wrapped lines, then draws them onto A4 pages of a PdfDocument and writes that to a file. layout
 * and add turn the draft into Line records holding font size, weight and trailing gap. render
 * walks those lines and starts a new page through a PageSink whenever the next block won't fit.
 * write supplies a sink backed by the PdfDocument and owns the output file, deleting it unless
 * every step succeeds, including the final cancellation check.
 */
package uk.co.dorrelor.thermalprep;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/** Local A4 PDF renderer for the content preparation flow. */
public final class ContentPdf {
    /**
     * Sizes are PDF points: 595 by 842 is A4. BORDER is the top margin and the inset on each side,
     * and BOTTOM is the limit a block's lowest point must stay within.
     */
    private static final int WIDTH = 595, HEIGHT = 842, BORDER = 42, BOTTOM = 800;

    public static int write(File destination, WebImport.Draft draft,
                            WebImport.Cancellation cancellation,
                            WebImport.Progress progress) throws IOException {
        if (draft.content().trim().isEmpty()) {
            throw new IOException("Add some text before preparing the document.");
        }
        // The limit also counts the title and source, so 99,990 characters of content with a
        // 20-character title is rejected.
        if (draft.content().length() + draft.title().length() + draft.source().length() > WebImport.MAX_CHARS) {
            throw new IOException("Use up to 100,000 characters of text.");
        }
        boolean completed = false;
        PdfDocument document = new PdfDocument();
        try {
            // The anonymous sink can only capture effectively final locals, so the open page lives
            // in a one-element array. finish clears it, which makes a second finish call harmless.
            PdfDocument.Page[] active = new PdfDocument.Page[1];
            PageSink sink = new PageSink() {
                public Canvas start(int number) {
                    active[0] = document.startPage(
                            new PdfDocument.PageInfo.Builder(WIDTH, HEIGHT, number).create());
                    return active[0].getCanvas();
                }

                public void finish() {
                    if (active[0] != null) {
                        document.finishPage(active[0]);
                        active[0] = null;
                    }
                }
            };

            int pages = render(draft, sink, cancellation, progress);
            WebImport.check(cancellation);

            try (OutputStream output = new FileOutputStream(destination)) {
                document.writeTo(output);
            }
            // Cancellation is checked again after writing, so a cancel during the write leaves
            // completed false and the finally block deletes the written file.
            WebImport.check(cancellation);
            completed = true;
            return pages;
        } finally {
            document.close();
            if (!completed) {
                destination.delete();
            }
        }
    }

    static int render(WebImport.Draft draft, PageSink sink,
                      WebImport.Cancellation cancellation,
                      WebImport.Progress progress) throws IOException {
        final int maximumPages = 100;
        List<Line> lines = layout(draft);
        Canvas canvas = null;
        float y = BORDER;
        int pages = 0;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);

        try {
            for (int index = 0; index < lines.size(); index++) {
                WebImport.check(cancellation);
                Line line = lines.get(index);
                // Each line advances 1.4 times its size plus its gap, matching the two y steps
                // below. A 12-point line that ends a paragraph needs 12*1.4+7 = 23.8 points.
                float required = line.size() * 1.4f + line.gap();

                // A bold run (the title or a heading, possibly wrapped over several lines)
                // reserves room for the whole run plus the next line, without that line's gap. A
                // heading therefore moves to the next page instead of being left alone at the
                // bottom.
                if (line.bold()) {
                    int next = index + 1;
                    while (next < lines.size() && lines.get(next).bold()) {
                        required += lines.get(next).size() * 1.4f + lines.get(next).gap();
                        next++;
                    }
                    if (next < lines.size()) required += lines.get(next).size() * 1.4f;
                    // A run taller than a page cannot be kept together, so it flows on line by line.
                    if (required > BOTTOM - BORDER) required = line.size() * 1.4f + line.gap();
                }

                // The y > BORDER test means a block at the top of a fresh page is always placed,
                // even if it is taller than the page, so the loop cannot create empty pages
                // forever.
                if (canvas == null || (y + required > BOTTOM && y > BORDER)) {
                    if (canvas != null) sink.finish();
                    canvas = null;
                    pages++;
                    // pages is counted before this check, so starting page 101 throws. The
                    // previous page was already finished and canvas is null, so finally does not
                    // finish it again.
                    if (pages > maximumPages) {
                        throw new IOException("This document exceeds 100 pages. Remove some text and prepare it again.");
                    }
                    canvas = sink.start(pages);
                    canvas.drawColor(Color.WHITE);
                    y = BORDER;
                    progress.update("Preparing document · page " + pages);
                }

                paint.setTextSize(line.size());
                paint.setTypeface(line.bold()
                        ? Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                        : Typeface.DEFAULT);
                // Text is drawn at its baseline, so y first moves down by the font size, then by
                // the remaining 0.4 of it plus the gap.
                y += line.size();
                canvas.drawText(line.text(), BORDER, y, paint);
                y += line.size() * 0.4f + line.gap();
            }
            WebImport.check(cancellation);
            return pages;
        } finally {
            // Finishing the open page even when an exception escapes keeps the sink's start and
            // finish calls paired.
            if (canvas != null) sink.finish();
        }
    }

    interface PageSink {
        Canvas start(int pageNumber);
        void finish();
    }

    /**
     * Returns the same line breaks the PDF uses, with sizes and gaps dropped.
     */
    static List<String> wrappedText(WebImport.Draft draft) {
        List<String> wrapped = new ArrayList<>();
        for (Line line : layout(draft)) wrapped.add(line.text());
        return wrapped;
    }

    private static List<Line> layout(WebImport.Draft draft) {
        List<Line> lines = new ArrayList<>();
        add(lines, draft.title(), 20, true, 10);
        if (!draft.source().isEmpty()) add(lines, "Source: " + draft.source(), 10, false, 12);

        // Both \r\n and a lone \r become \n before splitting, so \r\n never yields an extra blank
        // line.
        String normalised = draft.content().replace("\r\n", "\n").replace('\r', '\n');
        for (String source : normalised.split("\n", -1)) {
            source = source.trim();
            if (source.isEmpty()) continue;
            // One to six # followed by whitespace marks a heading. "## Notes" becomes a bold
            // 15-point "Notes", while "#Notes" or seven #s stays body text with its #s kept.
            boolean heading = source.matches("^#{1,6}\\s+.*");
            if (heading) source = source.replaceFirst("^#{1,6}\\s+", "");
            add(lines, source, heading ? 15 : 12, heading, heading ? 5 : 7);
        }
        return lines;
    }

    private static void add(List<Line> lines, String value, float size, boolean bold, float gap) {
        if (value.isEmpty()) return;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(size);
        paint.setTypeface(bold ? Typeface.create(Typeface.DEFAULT, Typeface.BOLD) : Typeface.DEFAULT);
        String remaining = value.replaceAll("\\s+", " ").trim();
        int first = lines.size();
        while (!remaining.isEmpty()) {
            // breakText returns how many leading characters fit within 595 - 2*42 = 511 points at
            // this size and weight.
            int count = paint.breakText(remaining, true, WIDTH - BORDER * 2f, null);
            // If nothing fits, one whole code point is taken, so the loop always makes progress.
            if (count < 1) count = Character.charCount(remaining.codePointAt(0));
            // Stepping back over a high surrogate keeps a surrogate pair from being split across
            // two lines.
            if (count < remaining.length()
                    && Character.isHighSurrogate(remaining.charAt(count - 1))) count--;
            if (count == 0) count = 2;
            // While text remains, the break moves back to the last space at or before the fitted
            // count, so words stay whole unless one word is wider than the line.
            if (count < remaining.length()) {
                int space = remaining.lastIndexOf(' ', count);
                if (space > 0) count = space;
            }
            String line = remaining.substring(0, count).trim();
            lines.add(new Line(line, size, bold, 0));
            remaining = remaining.substring(count).trim();
        }
        // Only the last wrapped line of a value carries the gap. Line is immutable, so that line
        // is replaced rather than changed.
        if (lines.size() > first) {
            Line last = lines.remove(lines.size() - 1);
            lines.add(new Line(last.text(), last.size(), last.bold(), gap));
        }
    }

    private record Line(String text, float size, boolean bold, float gap) {
    }
}
