package uk.co.dorrelor.thermalprep;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/**
 * A local HTTPS tunnel proxy that answers for fixed host names, so https links reach this machine
 * with no change to the code that fetches them.
 */
final class Tunnel implements AutoCloseable {
  final MockWebServer server = new MockWebServer();
  final HandshakeCertificates trusted;
  private final HeldCertificate certificate;
  private final Map<String, String> saved = new HashMap<>();

  Tunnel(Function<RecordedRequest, MockResponse> answer, String... hosts) throws Exception {
    HeldCertificate.Builder builder = new HeldCertificate.Builder();
    for (String host : hosts) builder.addSubjectAlternativeName(host);
    certificate = builder.build();
    trusted = new HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate()).build();
    server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), true);
    server.setDispatcher(new Dispatcher() {
      // Tells the server how a new connection starts: a CONNECT, then TLS.
      @Override public MockResponse peek() {
        return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
      }

      @Override public MockResponse dispatch(RecordedRequest request) {
        return request.getMethod().equals("CONNECT")
            ? new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END) : answer.apply(request);
      }
    });
    server.start();
  }

  /** A client for code that takes one, such as WebImport's. */
  OkHttpClient client() {
    return new OkHttpClient.Builder().proxy(server.toProxyAddress())
        .sslSocketFactory(trusted.sslSocketFactory(), trusted.trustManager()).build();
  }

  /** Points this JVM's own https proxy and trust store at the tunnel, until close. */
  Tunnel forJvm() throws Exception {
    KeyStore store = KeyStore.getInstance("PKCS12");
    store.load(null, null);
    store.setCertificateEntry("tunnel", certificate.certificate());
    File file = File.createTempFile("trust", ".p12");
    try (var out = new FileOutputStream(file)) { store.store(out, "secret".toCharArray()); }
    set("https.proxyHost", server.getHostName());
    set("https.proxyPort", Integer.toString(server.getPort()));
    set("javax.net.ssl.trustStore", file.getPath());
    set("javax.net.ssl.trustStorePassword", "secret");
    set("javax.net.ssl.trustStoreType", "PKCS12");
    return this;
  }

  private void set(String key, String value) {
    saved.put(key, System.getProperty(key));
    System.setProperty(key, value);
  }

  @Override public void close() throws Exception {
    saved.forEach((key, value) -> {
      if (value == null) System.clearProperty(key); else System.setProperty(key, value);
    });
    server.shutdown();
  }
}
