/*
 * Checks printing rules that need no device. It covers the encoder's exact byte layout for a small
 * image and job, the order of states PrintGuard enforces, and PrinterSession over an in-memory
 * Link. That link records writes and takes replies through a pipe. The helpers fails, b and cat
 * keep the expected values short.
 */
package uk.co.dorrelor.thermalprep;

import static org.junit.Assert.*;
import static uk.co.dorrelor.thermalprep.F11Encoder.*;

import java.io.*;
import java.util.*;
import java.util.concurrent.*;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

public class PrintingRulesTest {
  /**
   * Accepts any Exception subtype and compares its message exactly.
   */
  static void fails(String message, ThrowingRunnable run) {
    assertEquals(message, assertThrows(Exception.class, run).getMessage());
  }

  /**
   * Each int is cast to byte and keeps its low 8 bits, so 0xc0 stays the single byte 0xc0.
   */
  static byte[] b(int... v) {
    byte[] out = new byte[v.length];
    for (int i = 0; i < v.length; i++) out[i] = (byte) v[i];
    return out;
  }

  static byte[] cat(byte[]... parts) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (byte[] p : parts) out.writeBytes(p);
    return out.toByteArray();
  }

  @Test public void encoder() {
    // CRC from zlib.crc32(counted bytes, 1989489953)
    assertArrayEquals(b(0xa3, 30, 28, 0, 8, 0, 0x11, 5, 7, 3, 0, 1, 2, 3, 0xbe, 0xa8, 0xed, 0x83), packet(7, true, b(1, 2, 3)));
    // Four zero bytes fill a 16 by 2 image, since 16 pixels make 2 bytes a row and two rows make
    // 4. The second row packet repeats the first with its first byte changed from 0 to 1.
    byte[] rows = new byte[4], row = b(0, 0, 9, 0, 0x11, 2, 0, 0, 0, 0, 0, 6, 0xc0);
    // only 0s: leaf 1 is added; preorder 256 1 0, inorder 1 256 0; 0 codes as "1"
    byte[] image = cat(packet(0x0b, true, b()), packet(0x0e, true, b(0, 1, 1, 0, 0, 0, 1, 0, 0, 1, 0, 0)),
        packet(0x0d, false, row), packet(0x0d, false, cat(b(1), Arrays.copyOfRange(row, 1, 13))), packet(0x0c, true, b()));
    assertArrayEquals(image, image(rows, 16, 2));
    // The job wraps the same image in three opening packets and one closing packet, here for
    // density 8 and paper 103.
    assertArrayEquals(cat(packet(0x11, true, b(2)), packet(7, true, b(0x10)), packet(4, true, b(3, 8, 8)), image,
        packet(8, true, b(1, 19, 0))), job(rows, 16, 2, 8, 103));
    // Only the first 16 and last 18 bytes are compared, which is enough to show density 15 and
    // paper 101 change the opening and closing packets.
    byte[] single = job(rows, 16, 2, 15, 101);
    assertArrayEquals(cat(packet(0x11, true, b(0)), packet(8, true, b(1, 60, 0))),
        cat(Arrays.copyOf(single, 16), Arrays.copyOfRange(single, single.length - 18, single.length)));
    // Density 2 and paper 102 are refused.
    fails("Choose density 1, 8 or 15.", () -> job(rows, 16, 2, 2, 101));
    fails("Choose single or folded paper.", () -> job(rows, 16, 2, 8, 102));
  }

  @Test public void guard() {
    // approve uses up a check. changed voids it, and a check at the old version 0 is then refused.
    // After transmitting, approve waits for freshPaper, and a new check is still needed after
    // that. Between begin and end, a second begin, changed and freshPaper are all refused.
    PrintGuard g = new PrintGuard(false);
    String check = "Check this page without printing first.", busy = "Wait for the current operation.";
    g.checked(0);
    g.approve(0);
    fails(check, () -> g.approve(0));
    g.checked(0);
    g.changed();
    fails(check, () -> g.approve(0));
    fails("The page has changed. Check it again.", () -> g.checked(0));
    g.checked(1);
    g.transmitting();
    fails("Check the paper before printing another page.", () -> g.approve(1));
    g.begin();
    fails("An operation is already running.", g::begin);
    fails(busy, g::changed);
    fails(busy, g::freshPaper);
    g.end();
    g.freshPaper();
    fails(check, () -> g.approve(1));
    g.checked(1);
    g.approve(1);
  }

  /**
   * In-memory link. out records what the session writes, and bytes written to feed arrive on in.
   */
  static final class Link implements PrinterSession.Link {
    volatile boolean up;
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    final PipedOutputStream feed = new PipedOutputStream(); // closing it ends the input
    final PipedInputStream in;
    Link() throws IOException { in = new PipedInputStream(feed); }
    public void connect() { up = true; }
    public boolean connected() { return up; }
    public OutputStream output() { return out; }
    public InputStream input() { return in; }
    public void close() { up = false; }
  }

  /**
   * Sending before connect fails. A cancel makes connect fail until resetCancellation. Replies
   * appear as hex, and closing the feed fires the lost callback.
   */
  @Test public void session() throws Exception {
    Link link = new Link();
    CountDownLatch lost = new CountDownLatch(1);
    PrinterSession s = new PrinterSession(a -> link, lost::countDown);
    byte[] data = b(1, 2, 3, 4, 5, 6, 7, 8);
    List<String> log = new ArrayList<>();
    fails("The printer is disconnected. Press Connect before printing.", () -> s.send("A", data, null, null));
    s.cancel();
    fails("Connection stopped.", () -> s.connect("A"));
    s.resetCancellation();
    s.connect("A");
    link.feed.write(b(1, 0xab));
    // Polls every 10 ms, at most 200 times (2 s), for the reader to log the reply.
    for (int i = 0; i < 200 && s.replies().isEmpty(); i++) Thread.sleep(10);
    assertEquals(List.of("-ms 01ab"), s.replies());
    fails("Invalid sending speed.", () -> s.send("A", data, 0, 0, null, null));
    // Eight bytes in chunks of 3 go as 3, 3 and 2, so the progress reads 3/8, 6/8, 8/8. The ready
    // callback runs before any byte is written.
    s.send("A", data, 3, 0, () -> log.add("ready " + link.out.size()), (w, t) -> log.add(w + "/" + t));
    assertEquals(List.of("ready 0", "3/8", "6/8", "8/8"), log);
    assertArrayEquals(data, link.out.toByteArray());
    link.feed.close();
    assertTrue(lost.await(5, TimeUnit.SECONDS));
    assertFalse(s.connected("A"));
    s.close();
  }
}
