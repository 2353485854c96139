/*
 * Downloads a user-supplied https web page and reduces it to a Draft of title, source link and
 * plain text, and can also extract a Draft from HTML already in hand. fetch validates the link,
 * resolves the host through a DNS hook that rejects the host if any address is not public, and
 * follows up to five redirects itself, re-validating each target. It then streams the body under a
 * size cap and one 30-second deadline and passes the parsed document to extractDocument.
 * Extraction first tries JSON-LD recipe data; otherwise it strips page chrome, scores candidate
 * containers and renders the winner as lines with "# " headings and list markers. cancel() may run
 * on another thread; it sets the volatile flag and aborts the active call, which fetch polls
 * between steps.
 */
package uk.co.dorrelor.thermalprep;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.Elements;

public final class WebImport {
    /**
     * Cap on raw body bytes, checked against the declared Content-Length and again against the
     * running total while streaming.
     */
    public static final int MAX_BYTES = 2 * 1024 * 1024;
    /**
     * Cap on the final text, applied both to DOM-extracted content and to formatted recipe output.
     */
    public static final int MAX_CHARS = 100_000;
    /**
     * When non-null, fetch uses this client as given, so its DNS filter, redirect settings and
     * timeouts are whatever the caller configured.
     */
    private final OkHttpClient testClient;
    /**
     * Set by cancel and never reset, so after a cancel every later fetch on this instance fails at
     * its first check.
     */
    private volatile boolean cancelled;
    /**
     * The call currently in flight, published so cancel can abort a blocking execute or body read;
     * cleared in fetch's finally.
     */
    private volatile Call active;

    public WebImport() { this(null); }
    WebImport(OkHttpClient testClient) { this.testClient = testClient; }
    /**
     * The field is read once into a local so a concurrent reset to null between the test and the
     * cancel cannot cause a NullPointerException.
     */
    public void cancel() { cancelled = true; Call call = active; if (call != null) call.cancel(); }

    /**
     * Cancellation surfaces as an InterruptedIOException, an IOException, so callers handle it
     * like any other fetch failure; a thread interrupt counts as cancellation too.
     */
    static void check(Cancellation token) throws InterruptedIOException {
        if (token.isCancelled() || Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Import cancelled.");
    }

    static boolean publicAddress(InetAddress address) {
        if (address.isAnyLocalAddress() || address.isLoopbackAddress() || address.isLinkLocalAddress()
                || address.isSiteLocalAddress() || address.isMulticastAddress()) return false;
        // getAddress gives 4 bytes for IPv4 and 16 for IPv6, which selects the branch below.
        byte[] b = address.getAddress();
        if (b.length == 4) {
            int x = b[0] & 0xff, y = b[1] & 0xff, z = b[2] & 0xff;
            return x != 0 && x != 10 && x != 127 && x < 224
                    && !(x == 169 && y == 254)
                    && !(x == 172 && y >= 16 && y <= 31)
                    && !(x == 192 && (y == 168 || (y == 0 && (z == 0 || z == 2)) || (y == 88 && z == 99)))
                    && !(x == 100 && y >= 64 && y <= 127)
                    && !(x == 198 && (y == 18 || y == 19 || (y == 51 && z == 100)))
                    && !(x == 203 && y == 0 && z == 113);
        }
        // IPv6: only global unicast 2000::/3, minus 6to4, Teredo and documentation ranges.
        return (b[0] & 0xe0) == 0x20
                && !((b[0] & 0xff) == 0x20 && (b[1] & 0xff) == 0x02)        // 2002::/16 6to4
                && !((b[0] & 0xff) == 0x20 && (b[1] & 0xff) == 0x01
                && (((b[2] & 0xff) == 0x00 && (b[3] & 0xff) == 0x00)
                || ((b[2] & 0xff) == 0x0d && (b[3] & 0xff) == 0xb8)));     // 2001::/32, 2001:db8::/32
    }

    /**
     * Used for the first link and for every redirect target, so each hop must be https on port 443
     * with no user name or password. The length limit applies before trimming, so surrounding
     * spaces count toward 2,048.
     */
    static HttpUrl publicUrl(String raw) throws IOException {
        if (raw == null || raw.length() > 2048) throw new IOException("Enter a web link up to 2,048 characters.");
        HttpUrl url = HttpUrl.parse(raw.trim());
        // HttpUrl reports 443 for https when no port is written, so both a bare host and an
        // explicit :443 pass.
        if (url == null || !url.isHttps() || !url.username().isEmpty() || !url.password().isEmpty()
                || url.port() != 443) {
            throw new IOException("Enter a public https:// web link without a sign-in or custom port.");
        }
        return url;
    }

    /**
     * Returns a Draft or throws an IOException whose message is meant for the user. external and
     * progress are used without null checks. Each hop rechecks cancellation and the deadline
     * before opening a call.
     */
    public Draft fetch(String requestedUrl, Cancellation external, Progress progress) throws Exception {
        // Combines this instance's flag with the caller's token so either one stops every later
        // step.
        Cancellation token = () -> cancelled || external.isCancelled();
        // A single 30-second budget shared by DNS lookups, every redirect hop and the body
        // download.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30L);
        HttpUrl url = publicUrl(requestedUrl);
        // Redirects are disabled so each target passes through publicUrl, and no proxy is used so
        // the connection goes to the addresses the dns hook below approved.
        OkHttpClient client = testClient != null ? testClient : new OkHttpClient.Builder()
                .followRedirects(false).followSslRedirects(false).proxy(Proxy.NO_PROXY)
                .connectTimeout(8, TimeUnit.SECONDS).readTimeout(8, TimeUnit.SECONDS)
                .callTimeout(30, TimeUnit.SECONDS)
                .dns(host -> {
                    // getAllByName accepts no timeout, so the lookup runs on its own daemon thread
                    // that can be abandoned and cannot keep the process alive.
                    ExecutorService resolver = Executors.newSingleThreadExecutor(task -> {
                        Thread thread = new Thread(task, "thermoprint-dns"); thread.setDaemon(true); return thread;
                    });
                    Future<InetAddress[]> lookup = resolver.submit(() -> InetAddress.getAllByName(host));
                    // The lookup gets the earlier of the overall deadline and 8 seconds from now;
                    // with 3 seconds of the budget left, it gets 3.
                    long end = Math.min(deadline, System.nanoTime() + TimeUnit.SECONDS.toNanos(8L));
                    try {
                        // Waiting in 100 ms slices lets cancellation be noticed within roughly
                        // that time instead of after the whole lookup.
                        while (!token.isCancelled() && System.nanoTime() <= end) {
                            try {
                                InetAddress[] found = lookup.get(100, TimeUnit.MILLISECONDS);
                                if (found.length == 0) throw new UnknownHostException("This website could not be found.");
                                // One non-public address among several rejects the whole host, so
                                // the connection can never fall back to it.
                                for (InetAddress address : found) if (!publicAddress(address)) {
                                    throw new UnknownHostException("Only public websites can be imported.");
                                }
                                return Arrays.asList(found);
                            } catch (TimeoutException ignored) {}
                        }
                        // Reached only when the token was cancelled or the time ran out before an
                        // answer.
                        throw new UnknownHostException("Opening this website stopped or took too long.");
                    } catch (InterruptedException exception) {
                        // The interrupt flag is restored so the next check also sees it as
                        // cancellation.
                        Thread.currentThread().interrupt(); throw new UnknownHostException("Opening cancelled.");
                    } catch (ExecutionException exception) {
                        // ExecutionException wraps the lookup's own failure, such as an unknown
                        // host.
                        throw new UnknownHostException("This website could not be found.");
                    } finally {
                        // Runs on every path, so each lookup's executor is shut down rather than
                        // left waiting.
                        lookup.cancel(true); resolver.shutdownNow();
                    }
                }).build();
        try {
            for (int redirect = 0; ; redirect++) {
                if (redirect > 5) throw new IOException("This link could not be opened.");
                check(token);
                if (System.nanoTime() > deadline) throw new IOException("This website took too long. Try again or paste its text.");
                progress.update("Opening web page…");
                Call call = client.newCall(new Request.Builder().url(url)
                        .header("User-Agent", "ThermoPrint/Android (document reader)")
                        .header("Accept", "text/html,application/xhtml+xml").build());
                // Published before execute so a cancel from another thread can abort this call.
                active = call;
                // The per-call timeout replaces the client's 30 seconds with what is left of the
                // budget, clamped to at least 1 ns because a zero timeout means no timeout.
                long remaining = Math.max(1, deadline - System.nanoTime());
                call.timeout().timeout(remaining, TimeUnit.NANOSECONDS);
                check(token);
                try (Response response = call.execute()) {
                    check(token);
                    if (response.code() >= 300 && response.code() < 400) {
                        String location = response.header("Location");
                        // resolve handles relative Location values against the current URL and
                        // gives null when the value cannot be parsed.
                        HttpUrl next = location == null ? null : url.resolve(location);
                        if (next == null || redirect == 5) {
                            throw new IOException("This link redirects too many times or cannot be opened.");
                        }
                        // The target is revalidated, so a redirect to http or to another port
                        // fails here.
                        url = publicUrl(next.toString()); continue;
                    }
                    if (!response.isSuccessful()) throw new IOException("This page is blocked or unavailable. Paste its text instead.");
                    ResponseBody body = response.body();
                    if (body == null) throw new IOException("This page has no readable content.");
                    // A missing Content-Type becomes "", which fails the check below.
                    String type = response.header("Content-Type", "").toLowerCase(Locale.ROOT);
                    if (!type.startsWith("text/html") && !type.startsWith("application/xhtml+xml")) {
                        throw new IOException("This link is not a web page. Open a PDF or image using the file button.");
                    }
                    // contentLength is -1 when the length is not declared, so such bodies pass
                    // here and rely on the streaming cap.
                    if (body.contentLength() > MAX_BYTES) {
                        throw new IOException("This web page is too large. Paste the text you need instead.");
                    }
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream(); byte[] buffer = new byte[8192];
                    try (InputStream input = body.byteStream()) {
                        for (int count; (count = input.read(buffer)) != -1;) {
                            check(token); if (System.nanoTime() > deadline) throw new IOException("This website took too long. Paste its text instead.");
                            // The check comes before writing, so the buffer never holds more than
                            // MAX_BYTES.
                            if (bytes.size() + count > MAX_BYTES) {
                                throw new IOException("This web page is too large. Paste the text you need instead.");
                            }
                            bytes.write(buffer, 0, count);
                        }
                    }
                    progress.update("Finding the main text…"); check(token);
                    // A null charset lets Jsoup detect it from a BOM or meta tag, defaulting to
                    // UTF-8; the final URL is the base for relative links.
                    Document doc = Jsoup.parse(new ByteArrayInputStream(bytes.toByteArray()), null, url.toString());
                    Draft draft = extractDocument(doc, url.toString()); check(token); return draft;
                }
            }
        } finally {
            // The client is built for each fetch, so its pooled connections and dispatcher threads
            // are released here on every exit.
            active = null; client.connectionPool().evictAll(); client.dispatcher().executorService().shutdown();
        }
    }

    /**
     * Same extraction as fetch without any network access; source is used as the base URI and as
     * the Draft's source.
     */
    public static Draft extract(String html, String source) throws Exception {
        return extractDocument(Jsoup.parse(html, source), source);
    }

    /**
     * Modifies doc in place by removing elements, so the document cannot be reused afterwards.
     */
    private static Draft extractDocument(Document doc, String source) throws Exception {
        for (Element script : doc.select("script[type=application/ld+json]")) {
            try {
                // Pages with nesting deeper than 48 are skipped before JSONTokener sees them,
                // keeping its recursion bounded.
                if (!boundedJson(script.data())) continue;
                Object root = new JSONTokener(script.data()).nextValue();
                JSONObject recipe = findRecipe(root, 0);
                // A recipe missing required fields gives null, and the next script block is tried.
                Draft draft = recipe == null ? null : recipe(recipe, source);
                if (draft != null) return draft;
            } catch (JSONException ignored) { /* fall back to DOM text */ }
        }
        // A password field with under 300 characters of main text is treated as a sign-in wall.
        if (!doc.select("input[type=password]").isEmpty()
                && doc.select("article,main,[role=main]").text().length() < 300) {
            throw new IOException("This page requires sign-in. Paste its readable text instead.");
        }
        // The title is read before header and similar elements are removed, because the h1 often
        // sits inside them.
        // A selector list matches in document order, so each choice is looked up in turn.
        Element heading = doc.selectFirst("article h1");
        if (heading == null) heading = doc.selectFirst("main h1");
        if (heading == null) heading = doc.selectFirst("h1");
        String title = heading == null ? doc.title() : heading.text();
        doc.select("script,style,noscript,nav,header,footer,aside,form,button,iframe,dialog,svg,canvas,[hidden],[aria-hidden=true],[role=navigation],[role=banner],[role=contentinfo],[role=dialog]").remove();
        for (Element element : new ArrayList<>(doc.getAllElements())) {
            String signal = (element.id() + " " + element.className() + " " + element.attr("role")).toLowerCase(Locale.ROOT);
            // A keyword must be bounded by the start, the end, whitespace, "_" or "-": "site-menu"
            // and "comments_list" match, "menubar" does not. Elements that contain main, article
            // or h1 are kept.
            if (signal.matches(".*(?:^|[\\s_-])(comment(?:s)?|advert(?:isement)?s?|sidebar|related|cookie|popup|newsletter|social|share|breadcrumb|menu)(?:$|[\\s_-]).*")
                    && !element.is("body,main,article,[role=main]") && element.select("main,article,h1").isEmpty()) {
                element.remove();
            }
        }
        Element best = null; double bestScore = -1;
        for (Element candidate : doc.select("article,main,[role=main],section,div,body")) {
            int textLength = candidate.text().length();
            if (textLength < 60) continue;
            int linkLength = 0; for (Element link : candidate.select("a")) linkLength += link.text().length();
            // Link text is penalised and landmark elements get a bonus of up to 300. Example: a
            // div with 1000 characters, 200 of them links, scores 1000 − 280 = 720; an article
            // with 600 characters and no links scores 600 + 300 = 900 and wins.
            double score = textLength - linkLength * 1.4 + (candidate.is("article,main,[role=main]") ? Math.min(textLength, 500) * 0.6 : 0);
            // A strict comparison keeps the earlier match on ties, and select lists ancestors
            // before their descendants.
            if (score > bestScore) { best = candidate; bestScore = score; }
        }
        if (best == null) throw new IOException("This page has too little readable text. Paste the text you need instead.");
        StringBuilder builder = new StringBuilder(); appendBlocks(best, builder);
        String content = builder.toString().trim();
        // Checked again after rendering because the trimmed output can be shorter than the
        // container's text.
        if (content.length() < 60) throw new IOException("This page has too little readable text. Paste the text you need instead.");
        if (content.length() > MAX_CHARS) throw new IOException("This page has too much text. Paste the section you need instead.");
        return new Draft(title, source, content);
    }

    /**
     * Quote and escape tracking keeps brackets inside strings from counting. Depth is only a
     * ceiling: unbalanced closers just lower it, and malformed JSON is left to the parser.
     */
    private static boolean boundedJson(String text) {
        int depth = 0; boolean quoted = false, escaped = false;
        for (int index = 0; index < text.length(); index++) {
            char c = text.charAt(index);
            if (quoted) {
                if (escaped) escaped = false;
                else if (c == '\\') escaped = true;
                else if (c == '"') quoted = false;
            } else if (c == '"') quoted = true;
            else if (c == '{' || c == '[') { if (++depth > 48) return false; }
            else if (c == '}' || c == ']') depth--;
        }
        return true;
    }

    private static JSONObject findRecipe(Object value, int depth) throws JSONException {
        if (depth > 24) return null;
        if (value instanceof JSONObject object) {
            Object type = object.opt("@type");
            if ("Recipe".equals(type)) return object;
            // Matches a quoted entry such as ["Recipe","NewsArticle"].
            if (type instanceof JSONArray array) { if (array.toString().contains("\"Recipe\"")) return object; }
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                JSONObject found = findRecipe(object.opt(keys.next()), depth + 1); if (found != null) return found;
            }
        } else if (value instanceof JSONArray array) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject found = findRecipe(array.opt(i), depth + 1); if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Null and JSON null become "". Arrays are joined with ", " after dropping empty parts. Any
     * other value goes through Jsoup to strip tags and decode entities, so "<b>Salt</b> &amp;
     * pepper" becomes "Salt & pepper".
     */
    private static String plain(Object value) {
        if (value == null || value == JSONObject.NULL) return "";
        if (value instanceof JSONArray array) {
            List<String> parts = new ArrayList<>();
            for (int index = 0; index < array.length(); index++) {
                String part = plain(array.opt(index)); if (!part.isEmpty()) parts.add(part);
            }
            return String.join(", ", parts);
        }
        return Jsoup.parse(String.valueOf(value)).text().trim();
    }

    /**
     * Rewrites ISO 8601 durations: "PT1H30M" becomes "1 hr 30 min" and "P2D" becomes "2 days".
     * Text that does not match, and a bare "P", are returned unchanged.
     */
    private static String readableTime(String value) {
        Matcher match = Pattern.compile("P(?:(\\d+(?:\\.\\d+)?)D)?(?:T(?:(\\d+(?:\\.\\d+)?)H)?(?:(\\d+(?:\\.\\d+)?)M)?(?:(\\d+(?:\\.\\d+)?)S)?)?")
                .matcher(value); if (!match.matches()) return value;
        String[] units = {"days", "hr", "min", "sec"}; List<String> out = new ArrayList<>();
        // Only a day count written exactly as "1" is singular; "1.0" gives "1.0 days".
        for (int i = 1; i <= 4; i++) if (match.group(i) != null) out.add(match.group(i) + " " + (i == 1 && match.group(i).equals("1") ? "day" : units[i - 1]));
        return out.isEmpty() ? value : String.join(" ", out);
    }

    /**
     * Returns null unless there is a name, a non-empty recipeIngredient array and at least one
     * step, so the caller falls back to page text.
     */
    private static Draft recipe(JSONObject recipe, String source) throws JSONException {
        String title = plain(recipe.opt("name")); JSONArray ingredients = recipe.optJSONArray("recipeIngredient");
        List<String> steps = new ArrayList<>(); recipeSteps(recipe.opt("recipeInstructions"), steps, 0);
        if (title.isEmpty() || ingredients == null || ingredients.length() == 0 || steps.isEmpty()) return null;
        StringBuilder out = new StringBuilder();
        for (String key : new String[]{"recipeYield", "prepTime", "cookTime", "totalTime"}) {
            // Only the three time fields are passed through readableTime; the yield is kept as
            // written.
            String value = plain(recipe.opt(key)); if (!key.equals("recipeYield")) value = readableTime(value);
            if (!value.isEmpty()) out.append(switch (key) {
                case "recipeYield" -> "Servings: "; case "prepTime" -> "Preparation time: ";
                case "cookTime" -> "Cooking time: "; default -> "Total time: ";
            }).append(value).append("\n");
        }
        out.append("\n# Ingredients\n");
        for (int i = 0; i < ingredients.length(); i++) {
            // One empty ingredient rejects the whole recipe.
            String ingredient = plain(ingredients.opt(i)); if (ingredient.isEmpty()) return null;
            out.append("- ").append(ingredient).append('\n');
        }
        out.append("\n# Method\n");
        for (int i = 0; i < steps.size(); i++) out.append(i + 1).append(". ").append(steps.get(i)).append("\n\n");
        // Oversized recipes give null and fall back to DOM extraction rather than failing.
        if (out.length() > MAX_CHARS) return null;
        return new Draft(title, source, out.toString().trim());
    }

    /**
     * Flattens instructions: arrays recurse, objects with itemListElement recurse into it, other
     * objects use text or else name, and strings are split on li or p.
     */
    private static void recipeSteps(Object value, List<String> steps, int depth) throws JSONException {
        if (depth > 24) return;
        if (value instanceof JSONArray array) for (int i = 0; i < array.length(); i++) recipeSteps(array.opt(i), steps, depth + 1);
        else if (value instanceof JSONObject object) {
            if (object.has("itemListElement")) recipeSteps(object.opt("itemListElement"), steps, depth + 1);
            else {
                String text = plain(object.opt("text")); if (text.isEmpty()) text = plain(object.opt("name"));
                if (!text.isEmpty()) steps.add(text);
            }
        } else if (value instanceof String html) {
            Document fragment = Jsoup.parseBodyFragment(html); Elements parts = fragment.select("li,p");
            // With one part or none, the whole string becomes a single step.
            if (parts.size() > 1) for (Element part : parts) { String text = part.text(); if (!text.isEmpty()) steps.add(text); }
            else if (!plain(html).isEmpty()) steps.add(plain(html));
        }
    }

    private static void appendBlocks(Element node, StringBuilder out) {
        String name = node.normalName();
        // Every heading level becomes "# " and its children are not visited further.
        if (name.matches("h[1-6]")) { out.append("\n# ").append(node.text()).append("\n\n"); return; }
        if (name.equals("li")) {
            String prefix = "- ";
            if (node.parent() != null && node.parent().normalName().equals("ol")) {
                // A missing or non-numeric start attribute leaves 1. Example: the third item of ol
                // start="5" is numbered 5 + 2 = 7.
                int start = 1; try { start = Integer.parseInt(node.parent().attr("start")); } catch (NumberFormatException ignored) {}
                for (Element previous : node.previousElementSiblings()) if (previous.normalName().equals("li")) start++;
                prefix = start + ". ";
            }
            // Nested lists are removed from the copy so their text is not repeated. They are then
            // output as their own entries.
            Element copy = node.clone(); copy.select("ul,ol").remove(); out.append(prefix).append(copy.text()).append('\n');
            // Nested lists follow their parent item's line with no indentation.
            for (Element child : node.children()) if (child.is("ul,ol")) appendBlocks(child, out);
            return;
        }
        if (name.equals("p") || name.equals("pre") || name.equals("blockquote")) {
            out.append(node.text()).append("\n\n"); return;
        }
        // Other elements recurse, and loose non-blank text is joined with single spaces.
        for (Node child : node.childNodes()) {
            if (child instanceof Element element) appendBlocks(element, out);
            else if (child instanceof TextNode text && !text.isBlank()) out.append(text.text()).append(' ');
        }
        // Block elements end their line so adjacent blocks do not run together.
        if (node.isBlock()) out.append('\n');
    }

    public record Draft(String title, String source, String content) {
        /**
         * Null fields become "", so consumers never see null.
         */
        public Draft { title = title == null ? "" : title; source = source == null ? "" : source; content = content == null ? "" : content; }
    }
    /**
     * Progress receives user-facing phase text; Cancellation is polled between steps and during
     * the DNS wait.
     */
    public interface Progress { void update(String phase); } public interface Cancellation { boolean isCancelled(); }
}
