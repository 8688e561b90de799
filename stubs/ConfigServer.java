package stubs;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import mockwebserver3.Dispatcher;
import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import mockwebserver3.RecordedRequest;
import okhttp3.Headers;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/**
 * Stand-in for the game's config server, https://cardgame.example, which is not rebuilt. It serves
 * the given reply to every request over TLS on this machine's port 443. stubs/hosts, given to the
 * JVM as jdk.net.hosts.file, points the name here, and its certificate is trusted through
 * HttpsURLConnection's default socket factory.
 */
public final class ConfigServer implements Closeable {
	private final MockWebServer server = new MockWebServer();
	private volatile MockResponse reply;

	public ConfigServer(int code, String body) throws IOException {
		HeldCertificate certificate = new HeldCertificate.Builder()
			.addSubjectAlternativeName("cardgame.example").build();
		HandshakeCertificates tls = new HandshakeCertificates.Builder()
			.heldCertificate(certificate)
			.addTrustedCertificate(certificate.certificate()).build();
		HttpsURLConnection.setDefaultSSLSocketFactory(tls.sslSocketFactory());
		server.useHttps(tls.sslSocketFactory());
		reply(code, body);
		server.setDispatcher(new Dispatcher() {
			@Override public MockResponse dispatch(RecordedRequest request) {
				return reply;
			}
		});
		server.start(InetAddress.getByName("127.0.0.1"), 443);
	}

	public void reply(int code, String body) {
		reply = new MockResponse(code, Headers.of(), body);
	}

	/** The next request that arrived, or null after a second. */
	public RecordedRequest take() throws InterruptedException {
		return server.takeRequest(1, TimeUnit.SECONDS);
	}

	@Override public void close() {
		server.close();
	}
}
