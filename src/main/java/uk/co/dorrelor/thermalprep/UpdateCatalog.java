/*
 * Checks a signed update envelope and returns a Release only if every check passes; any failure
 * throws SecurityException. The payload is decoded and size-checked, its RSA signature is verified
 * with the PEM key, and only then is it parsed as JSON. The runtime, native code, version,
 * sequence, checksum and url must then all match the fixed expectations.
 */
package uk.co.dorrelor.thermalprep;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import org.json.JSONObject;

final class UpdateCatalog {
    static final String ROOT = "https://assets.vendor.example/apps/thermal-prep/ota/";
    static final String RUNTIME = "thermoprint-android-14";
    /**
     * A fixed prefix followed by a 1 to 6 digit number with no leading zero.
     */
    static final String VERSION_PATTERN = "0\\.6\\.2-ui\\.[1-9][0-9]{0,5}";

    record Release(String version, String url, String checksum, int sequence) {
        /**
         * The sequence is not written to this JSON.
         */
        JSONObject json() throws Exception {
            return new JSONObject().put("version", version).put("url", url).put("checksum", checksum);
        }
    }

    static Release verify(String envelope, String publicKeyPem, int nativeCode) throws Exception {
        JSONObject signed = new JSONObject(envelope);
        byte[] payloadBytes = Base64.getDecoder().decode(signed.getString("payload"));
        // The size is capped at 8192 bytes before any signature or JSON work.
        if (payloadBytes.length > 8192) throw new SecurityException("Update metadata too large");
        // Removes the PEM markers and all whitespace, leaving the base64 X.509 key bytes.
        String body = publicKeyPem.replace("-----BEGIN PUBLIC KEY-----", "")
                .replace("-----END PUBLIC KEY-----", "").replaceAll("\\s", "");
        PublicKey key = KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(body)));
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(key);
        verifier.update(payloadBytes);
        if (!verifier.verify(Base64.getDecoder().decode(signed.getString("signature")))) {
            throw new SecurityException("Invalid update signature");
        }
        JSONObject payload = new JSONObject(new String(payloadBytes, StandardCharsets.UTF_8));
        if (!RUNTIME.equals(payload.getString("runtime")) || payload.getInt("nativeCode") != nativeCode) {
            throw new SecurityException("Different native runtime");
        }
        String version = payload.getString("version");
        String url = payload.getString("url");
        String checksum = payload.getString("checksum");
        int sequence = payload.getInt("sequence");
        // The version's last number must equal sequence, so sequence 42 requires a version ending
        // in ".42".
        if (!version.matches(VERSION_PATTERN) || sequence < 1 || !version.endsWith("." + sequence)) {
            throw new SecurityException("Invalid update version");
        }
        if (!checksum.matches("[a-f0-9]{64}") ||
                !url.equals(ROOT + RUNTIME + "/" + version + "-" + checksum + ".zip")) {
            throw new SecurityException("Untrusted update location");
        }
        return new Release(version, url, checksum, sequence);
    }
}
