/*
 * Checks the signed update metadata and sequence parsing. release builds metadata whose url lies
 * under UpdateCatalog.ROOT. envelope signs one JSON value but ships another, so each rule and the
 * signature check can fail on their own. The bad cases pair with their expected messages by index.
 */
package uk.co.dorrelor.thermalprep;

import static org.junit.Assert.*;
import static uk.co.dorrelor.thermalprep.PrintingRulesTest.fails;

import java.io.ByteArrayInputStream;
import java.security.*;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateRulesTest {
  /**
   * Sixty-four lower-case hex characters, the length of a SHA-256 hex digest.
   */
  static final String SUM = "0123456789abcdef".repeat(4);

  /**
   * The url is ROOT + RUNTIME + "/" + version + "-" + checksum + ".zip", with native code 14.
   */
  static JSONObject release(String version, int sequence, String sum) throws Exception {
    return new JSONObject().put("runtime", UpdateCatalog.RUNTIME).put("nativeCode", 14).put("version", version)
        .put("sequence", sequence).put("checksum", sum)
        .put("url", UpdateCatalog.ROOT + UpdateCatalog.RUNTIME + "/" + version + "-" + sum + ".zip");
  }

  /**
   * Reads the PKCS#8 test key from resources and strips the PEM header and footer; the MIME
   * decoder skips line breaks. The signature covers signed.toString(), while the payload is
   * sent.toString() in Base64.
   */
  static String envelope(Object signed, Object sent) throws Exception {
    byte[] pem = UpdateRulesTest.class.getResourceAsStream("/ota-test-key.pem").readAllBytes();
    Signature signer = Signature.getInstance("SHA256withRSA");
    signer.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(
        Base64.getMimeDecoder().decode(new String(pem).replaceAll("-----[A-Z ]+-----", "")))));
    signer.update(signed.toString().getBytes());
    Base64.Encoder b = Base64.getEncoder();
    return new JSONObject().put("payload", b.encodeToString(sent.toString().getBytes()))
        .put("signature", b.encodeToString(signer.sign())).toString();
  }

  @Test public void verify() throws Exception {
    // The good case passes only if this public key from the app's assets matches the private key
    // in the test resources.
    String key = new String(RuntimeEnvironment.getApplication().getAssets().open("ota-public-key.pem").readAllBytes());
    JSONObject good = release("0.6.2-ui.17", 17, SUM);
    assertEquals(new UpdateCatalog.Release("0.6.2-ui.17", good.getString("url"), SUM, 17),
        UpdateCatalog.verify(envelope(good, good), key, 14));
    // Sequence 7 with version suffix 17 disagrees. An upper-case checksum, which also appears in
    // the url, is refused as an untrusted location.
    JSONObject[] bad = {good, new JSONObject(good.toString()).put("runtime", "other"),
        release("0.6.2-ui.17", 7, SUM),
        new JSONObject(good.toString()).put("url", "https://elsewhere.example/a.zip"),
        release("0.6.2-ui.17", 17, SUM.toUpperCase())};
    String[] why = {"Different native runtime", "Different native runtime", "Invalid update version",
        "Untrusted update location", "Untrusted update location"};
    for (int i = 0; i < bad.length; i++) {
      String sent = envelope(bad[i], bad[i]);
      int code = i == 0 ? 13 : 14; // the app's own native code differs
      fails(why[i], () -> UpdateCatalog.verify(sent, key, code));
    }
    // The signature covers good, but the payload is bad[1], so the signature check fails.
    fails("Invalid update signature", () -> UpdateCatalog.verify(envelope(good, bad[1]), key, 14));
    // The signature is over "", yet the message is about size, so an 8193-character payload is
    // refused before the signature is checked.
    fails("Update metadata too large", () -> UpdateCatalog.verify(envelope("", "x".repeat(8193)), key, 14));
  }

  @Test public void sequenceAndBound() throws Exception {
    // The number after "-ui." is the sequence. No suffix, a leading zero as in "012", or null all
    // give 0.
    assertEquals(12, LiveUpdates.currentSequence("0.6.2-ui.12"));
    for (String v : new String[] {"0.6.2", "0.6.2-ui.012", null})
      assertEquals(0, LiveUpdates.currentSequence(v));
    // Exactly 5000 bytes pass a limit of 5000; one byte over the limit fails.
    assertEquals(5000, LiveUpdates.bounded(new ByteArrayInputStream(new byte[5000]), 5000).length);
    fails("Update metadata too large", () -> LiveUpdates.bounded(new ByteArrayInputStream(new byte[5000]), 4999));
  }
}
