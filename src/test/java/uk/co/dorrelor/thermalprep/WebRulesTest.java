/*
 * Checks WebImport's rules and ContentPdf's layout. Links must be https, at most 2,048 characters,
 * with no sign-in or port. Address literals in private or reserved ranges are refused. extract
 * reads a JSON-LD recipe, or else the article text, and refuses sign-in pages and short text.
 * Wrapped lines fill a width of 511 at text size 12, and a run of headings flows across pages.
 */
package uk.co.dorrelor.thermalprep;

import static org.junit.Assert.*;
import static uk.co.dorrelor.thermalprep.PrintingRulesTest.fails;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import java.net.InetAddress;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebRulesTest {
  @Test public void addresses() throws Exception {
    // Surrounding spaces are trimmed.
    assertEquals("https://example.com/a", WebImport.publicUrl(" https://example.com/a ").toString());
    String refused = "Enter a public https:// web link without a sign-in or custom port.";
    for (String url : new String[] {"http://example.com/", "https://u:p@example.com/", "https://example.com:8443/", "example"})
      fails(refused, () -> WebImport.publicUrl(url));
    fails("Enter a web link up to 2,048 characters.", () -> WebImport.publicUrl("https://a.example/" + "a".repeat(2040)));
    // literals: parsed without a lookup, never contacted
    for (String a : new String[] {"10.1.2.3", "127.0.0.1", "100.64.0.1", "100.127.255.1", "192.0.2.1",
        "198.51.100.1", "203.0.113.1", "::1", "fc00::1", "2001:db8::1", "2002::1"})
      assertFalse(a, WebImport.publicAddress(InetAddress.getByName(a)));
    for (String a : new String[] {"100.63.0.1", "100.128.0.1", "2606:4700::1"})
      assertTrue(a, WebImport.publicAddress(InetAddress.getByName(a)));
  }

  @Test public void extract() throws Exception {
    // The Recipe is found inside @graph. "4" becomes "Servings: 4", PT1H30M becomes "1 hr 30 min"
    // and P1D becomes "1 day". Tags in ingredients are stripped, and steps are numbered, including
    // a name nested in itemListElement. The page's own paragraph is left out.
    assertEquals(new WebImport.Draft("Soup", "s", "Servings: 4\nPreparation time: 1 hr 30 min\nCooking time: 1 day\n\n"
        + "# Ingredients\n- 1 onion\n- 2 leeks\n\n# Method\n1. Chop.\n\n2. Boil."), WebImport.extract("""
        <script type="application/ld+json">{"@graph": [{"@type": "Recipe", "name": "Soup", "recipeYield": "4",
        "prepTime": "PT1H30M", "cookTime": "P1D", "recipeIngredient": ["1 onion", "<b>2</b> leeks"],
        "recipeInstructions": [{"text": "Chop."}, {"itemListElement": [{"name": "Boil."}]}]}]}</script>
        <p>Page text</p>""", "s"));
    String text = "Peas are simmered slowly with stock until soft, then blended until smooth.";
    // The h1 becomes the title and first heading, and the header and nav are dropped. The div
    // classed post-comments is dropped, while the one classed commentary is kept.
    assertEquals(new WebImport.Draft("Pea soup", "s", "# Pea soup\n\n" + text + "\n\nA note."),
        WebImport.extract("<title>Site</title><header><h1>Site</h1></header><nav>" + "Home About ".repeat(20) + "</nav><article><h1>Pea soup</h1><p>" + text
        + "</p><div class=post-comments><p>" + text + "</p></div><div class=commentary><p>A note.</p></div></article>", "s"));
    // A password field marks the page as needing sign-in.
    fails("This page requires sign-in. Paste its readable text instead.",
        () -> WebImport.extract("<form><input type=password></form><main>Sign in</main>", ""));
    fails("This page has too little readable text. Paste the text you need instead.",
        () -> WebImport.extract("<p>Hi</p>", ""));
  }

  @Test public void wrapping() throws Exception {
    // "## Notes" loses its hashes, "#Tag" with no space stays as text, and \r\n is read as a line
    // break.
    List<String> lines = ContentPdf.wrappedText(
        new WebImport.Draft("T", "x", "## Notes\r\n#Tag\n\n" + "word ".repeat(150)));
    assertEquals(List.of("T", "Source: x", "Notes", "#Tag"), lines.subList(0, 4));
    List<String> body = lines.subList(4, lines.size());
    assertEquals("word ".repeat(150).trim(), String.join(" ", body));
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setTextSize(12);
    // Every body line but the last fits 511 and would overflow with one more word, so lines are
    // filled greedily.
    for (int i = 0; i < body.size() - 1; i++) {
      assertTrue(paint.measureText(body.get(i)) <= 511);
      assertTrue(paint.measureText(body.get(i) + " word") > 511);
    }
    // a run of headings taller than a page flows on rather than taking a page each
    Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
    // Forty headings and a closing line come to 2 pages. The sink hands back one canvas for every
    // page.
    assertEquals(2, ContentPdf.render(new WebImport.Draft("", "", "# Part\n".repeat(40) + "End."), new ContentPdf.PageSink() {
      public Canvas start(int number) { return canvas; }
      public void finish() { }
    }, () -> false, p -> { }));
  }
}
