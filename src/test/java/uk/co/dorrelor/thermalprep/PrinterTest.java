/*
 * Drives the printing flow through the activity under Robolectric. Setup bonds one device, grants
 * the Bluetooth permissions and sends a text page so there is a preview. The Device shadow keeps
 * the RFCOMM socket the app opens, so the test can read what was written to it and write replies
 * back. The first test lists, connects, checks and prints, then compares the sent bytes with an
 * encoding of the previewed image built separately. It then drops the link and shows the wait for
 * fresh paper outlasting recreation. The second test covers refusals and a print cancelled midway.
 */
package uk.co.dorrelor.thermalprep;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Page.class, PrinterTest.Device.class})
public class PrinterTest {
  // Address of the only bonded device; connects use it, and the "printer" value is expected to
  // echo it back.
  static final String F11 = "01:02:03:04:05:06";

  /**
   * Keeps the socket the app opens, so the test can act as the printer on its other end; a fresh
   * one for each connect, as a real device gives.
   */
  @Implements(BluetoothDevice.class)
  public static class Device extends ShadowBluetoothDevice {
    /**
     * Static so the test body can reach a socket created inside the app. Each connect replaces it,
     * so after a reconnect it is the newest socket.
     */
    static BluetoothSocket socket;

    @Implementation @Override protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
      return socket = Shadow.newInstanceOf(BluetoothSocket.class);
    }
  }

  BluetoothAdapter adapter;
  MainActivity activity;

  // Runs before each test. Permissions and the bonded device are set up before the activity
  // starts, and the text call leaves a preview that "check" can then approve.
  @Before public void pairedPrinterAndPage() throws Exception {
    var app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
    adapter = app.getSystemService(BluetoothManager.class).getAdapter();
    shadowOf(adapter).setEnabled(true);
    BluetoothDevice printer = adapter.getRemoteDevice(F11);
    shadowOf(printer).setName("F11");
    shadowOf(printer).setBondState(BluetoothDevice.BOND_BONDED);
    // The app's device list comes from this bonded set, which holds one device, so index 0 below
    // is the F11 address.
    shadowOf(adapter).setBondedDevices(Set.of(printer));
    activity = Page.start();
    Page.call(activity, "text", "{\"title\":\"Note\",\"text\":\"Buy paper.\"}");
  }

  @Test public void printsTheCheckedPageThenWaitsForFreshPaper() throws Exception {
    // Held from before printing, because its "prepared" image is what the expected job bytes are
    // rebuilt from.
    JSONObject preview = (JSONObject) Page.data("preview");
    Page.call(activity, "devices", null);
    assertEquals(F11, ((JSONArray) Page.data("devices")).getJSONObject(0).getString("address"));
    Page.call(activity, "connect", "{\"address\":\"" + F11 + "\"}");
    assertEquals(F11, Page.data("printer"));

    // Printing without a prior check is refused.
    Page.call(activity, "print", "{}");
    assertEquals("Check this page without printing first.", Page.data("error"));
    Page.call(activity, "check", null);
    Page.await("checked");
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // The sink yields whatever the app writes to the socket. A separate thread copies it into
    // printed while the test goes on. transferTo returns or throws when the stream ends, and
    // either way the thread just stops.
    InputStream wire = shadowOf(Device.socket).getOutputStreamSink();
    Thread printer = new Thread(() -> {
      try { wire.transferTo(printed); } catch (IOException ended) { }
    });
    printer.start();
    // Density 15 and paper 103 must match the job built below. Chunk and pause set only the
    // sending pace, not the bytes. recovery turns true as soon as the print is accepted.
    Page.call(activity, "print", "{\"density\":15,\"paper\":103,\"chunk\":4096,\"pause\":0}");
    assertEquals(true, Page.data("recovery"));
    Page.await("printed");

    // Strips the data-URL prefix and Base64-decodes the PNG.
    byte[] png = Base64.decode(preview.getString("prepared").substring("data:image/png;base64,".length()), 0);
    Bitmap sheet = BitmapFactory.decodeByteArray(png, 0, png.length);
    // One int per pixel, read row by row with a stride of WIDTH.
    int[] pixels = new int[ImagePrep.WIDTH * ImagePrep.HEIGHT];
    sheet.getPixels(pixels, 0, ImagePrep.WIDTH, 0, 0, ImagePrep.WIDTH, ImagePrep.HEIGHT);
    // Builds the job from the same pixels and settings, so a byte-for-byte match covers packing,
    // encoding and sending together.
    byte[] expected = F11Encoder.job(Monochrome.pack(pixels, ImagePrep.WIDTH, ImagePrep.HEIGHT),
        ImagePrep.WIDTH, ImagePrep.HEIGHT, 15, 103);
    // Polls every 10 ms, for up to 10 s, because the copy thread can lag behind the "printed"
    // message.
    for (long end = System.currentTimeMillis() + 10_000; printed.size() < expected.length && System.currentTimeMillis() < end; )
      Thread.sleep(10);
    assertArrayEquals(expected, printed.toByteArray());

    // Writes two bytes as if the printer replied. The 300 ms sleep gives the app's reader time to
    // log them.
    var feeder = shadowOf(Device.socket).getInputStreamFeeder();
    feeder.write(new byte[] {(byte) 0xa3, 0x01});
    feeder.flush();
    Thread.sleep(300);
    Page.call(activity, "replies", null);
    // The reply is logged as the lower-case hex a301.
    assertTrue(Page.data("replies").toString().contains("ms a301"));
    // Closing the feeder ends the app's input, which it treats as a lost link, so "printer"
    // becomes null.
    feeder.close();
    assertEquals(null, Page.data("printer"));

    // The wait for fresh paper outlasts the activity being recreated.
    Bundle state = new Bundle();
    // The state is saved and a new activity is built from it. recovery stays true, and print stays
    // refused until "fresh-paper" clears it.
    activity.onSaveInstanceState(state);
    activity = Robolectric.buildActivity(MainActivity.class).setup(state).get();
    Page.call(activity, "ready", "{}");
    assertEquals(true, Page.data("recovery"));
    Page.call(activity, "print", "{}");
    assertEquals("Check the paper before printing another page.", Page.data("error"));
    Page.call(activity, "fresh-paper", null);
    assertEquals(false, Page.data("recovery"));
  }

  @Test public void refusesWhatCannotBeSent() throws Exception {
    Page.await("preview");
    // With connect permission denied, listing devices fails and the activity requests permissions
    // under its PERMISSIONS code.
    shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    Page.call(activity, "devices", null);
    assertEquals("Allow nearby devices to connect to the F11.", Page.data("error"));
    assertEquals(MainActivity.PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestCode);
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    // An address other than the bonded one fails to connect.
    Page.call(activity, "connect", "{\"address\":\"0A:0B:0C:0D:0E:0F\"}");
    assertTrue(Page.data("error").toString().startsWith("Could not connect."));
    Page.call(activity, "connect", "{\"address\":\"" + F11 + "\"}");
    Page.await("printer");
    Page.call(activity, "check", null);
    Page.await("checked");
    // A chunk of 0 is refused as an invalid sending speed.
    Page.call(activity, "print", "{\"density\":8,\"paper\":101,\"chunk\":0,\"pause\":0}");
    assertEquals("Invalid sending speed.", Page.data("error"));
    // A slow print cancelled midway leaves the page disconnected, and Connect works again.
    Page.call(activity, "check", null);
    Page.await("checked");
    // Chunks of 64 bytes with a 1000 ms pause keep the send running, so the cancel lands after the
    // first progress message.
    Page.call(activity, "print", "{\"density\":8,\"paper\":101,\"chunk\":64,\"pause\":1000}");
    Page.await("progress");
    Page.call(activity, "cancel", null);
    assertEquals(null, Page.data("printer"));
    assertEquals("The connection stopped. Check the paper before printing again.", Page.data("error"));
    // Reconnecting succeeds. In a bare PrinterSession a cancel would block connect until
    // resetCancellation.
    Page.call(activity, "connect", "{\"address\":\"" + F11 + "\"}");
    assertEquals(F11, Page.data("printer"));
    Page.call(activity, "disconnect", null);
    // With the adapter disabled, connecting to the bonded address fails as well.
    shadowOf(adapter).setEnabled(false);
    Page.call(activity, "connect", "{\"address\":\"" + F11 + "\"}");
    assertTrue(Page.data("error").toString().startsWith("Could not connect."));
  }
}
