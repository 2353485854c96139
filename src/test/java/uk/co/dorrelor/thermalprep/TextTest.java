/*
 * Turns pasted text and fetched web pages into documents. A title "Shopping" gives a one-page
 * "Shopping.pdf" with a preview, and blank text is refused. Web imports go through a Tunnel
 * client. The article's heading names the document, an http link is refused, and a request that
 * never gets an answer is cancelled quickly.
 */
package uk.co.dorrelor.thermalprep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import okhttp3.mockwebserver.MockResponse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class TextTest {
  @Test public void pastedTextBecomesADocument() throws Exception {
    MainActivity activity = Page.start();
    Page.call(activity, "text", "{\"title\":\"Shopping\",\"text\":\"# Heading\\nPaper rolls and tape.\"}");
    JSONObject document = (JSONObject) Page.data("document");
    assertEquals("Shopping.pdf", document.getString("name"));
    assertEquals(1, document.getInt("pages"));
    assertTrue(((JSONObject) Page.data("preview")).getInt("black") > 0);
    // Text that is only whitespace is refused.
    Page.call(activity, "text", "{\"title\":\"Empty\",\"text\":\" \"}");
    assertEquals("Add some text before preparing the document.", Page.data("error"));
  }

  @Test public void importsAWebPageAndCancelsASlowOne() throws Exception {
    String article = "<html><head><title>T</title></head><body><nav>Home · Shop · About us</nav>"
        + "<article><h1>Paper care</h1><p>" + "Keep thermal paper away from heat and light. ".repeat(4)
        + "</p></article></body></html>";
    // The /slow path never answers. Any other path gets the article as HTML, over a certificate
    // issued for pages.example.
    try (Tunnel tunnel = new Tunnel(request -> request.getPath().equals("/slow")
        ? new MockResponse().setSocketPolicy(okhttp3.mockwebserver.SocketPolicy.NO_RESPONSE)
        : new MockResponse().setHeader("Content-Type", "text/html").setBody(article), "pages.example")) {
      MainActivity activity = Page.start();
      // Imports now use the tunnel's client, which proxies through the local server and trusts its
      // certificate.
      activity.importers = () -> new WebImport(tunnel.client());
      Page.call(activity, "import", "{\"url\":\"https://pages.example/care\"}");
      assertEquals("Opening web page…", Page.data("progress"));
      // The name comes from the article's h1, not the page title "T".
      assertEquals("Paper care.pdf", ((JSONObject) Page.data("document")).getString("name"));
      Page.await("preview");

      // A plain http link is refused.
      Page.call(activity, "import", "{\"url\":\"http://pages.example/care\"}");
      assertTrue(Page.data("error").toString().startsWith("Enter a public https:// web link"));
      Page.call(activity, "import", "{\"url\":\"https://pages.example/slow\"}");
      Page.await("progress");
      long started = System.currentTimeMillis();
      Page.call(activity, "cancel", null);
      // The call is aborted: its error arrives long before the server would answer.
      Page.await("error");
      // The cancel took under 5 s from the moment it was sent.
      assertTrue(System.currentTimeMillis() - started < 5000);
    }
  }
}
