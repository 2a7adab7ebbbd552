/*
 * Checks how ServiceRequest builds its body and how ServiceRequester reads answers. The first test
 * builds requests before and after signIn stores a uid and key, and decodes each body by hand.
 * With no identity the body is base64 text behind a '#' prefix. With credentials it is base64 of
 * the uid followed by RC4 ciphertext. The second test points the app's server URL at a local HTTP
 * server that answers from a queue, so sendRequest meets plain XML, base64 XML, a 502 and an RC4
 * reply in turn.
 */
package de.norlalin.htd.android.lib.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Base64;
import java.util.Deque;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.w3c.dom.Element;

import de.norlalin.htd.android.lib.AppTestBase;
import de.norlalin.htd.android.lib.api.ServerUrls;
import de.norlalin.htd.android.lib.database.HandyTicketDatabase;
import de.norlalin.sys4.lib.Md5Digest;

/** Request encoding (plain identity, base64 "prefix#", RC4 with the stored key) and the three response forms. */
public class ServiceRequestTest extends AppTestBase {

	private static final String UID = "015112345678";
	private static final String KEY = "k3yOfTheDevice";

	/**
	 * The reload runs after both values are stored, so CipherManager picks up this uid and key for
	 * the requests built next.
	 */
	private static void signIn() {
		HandyTicketDatabase db = HandyTicketDatabase.getInstance(org.robolectric.RuntimeEnvironment.getApplication());
		db.setConfigValue("uid", UID);
		db.setConfigValue("key", KEY);
		CipherManager.getInstance().loadCredentials();
	}

	/**
	 * Decrypts or encrypts from offset to the end with KEY and reads the bytes as ISO-8859-1, one
	 * char per byte; with offset UID.length() it skips a signed body's clear uid.
	 */
	private static String rc4(int mode, byte[] data, int offset) throws Exception {
		Cipher c = Cipher.getInstance("RC4");
		c.init(mode, new SecretKeySpec(KEY.getBytes(), "RC4"));
		return new String(c.doFinal(data, offset, data.length - offset), StandardCharsets.ISO_8859_1);
	}

	@Test
	public void requestsAreWrittenInTheFormTheirCredentialsAllow() throws Exception {
		// no identity: base64 behind the length prefix, no alias, no scode
		ServiceRequest anonymous = new ServiceRequest("generic.DownloadProzess", "<getVersion kvpId=\"54\"/>", null, "", null, false);
		assertEquals(ServiceRequest.EncodingMode.BASE64.ordinal(), anonymous.getEncodingMode());
		String body = anonymous.prepareBody();
		assertTrue(body, body.indexOf('#') > 0);
		String xml = new String(Base64.getDecoder().decode(body.substring(body.indexOf('#') + 1)), StandardCharsets.UTF_8);
		assertTrue(xml, xml.contains("act=\"generic.DownloadProzess\"") && xml.contains("<getVersion kvpId=\"54\"/>"));
		assertTrue(xml, xml.contains("<scode type=\"0\"></scode>"));

		// uid, key and PIN: base64(uid + RC4(xml)), the PIN sent as its MD5 hash
		signIn();
		ServiceRequest signed = new ServiceRequest("web.SyncStoreProzess", "<syncStore/>", null, null, "1234", false);
		assertEquals(ServiceRequest.EncodingMode.ENCRYPTED.ordinal(), signed.getEncodingMode());
		byte[] raw = Base64.getDecoder().decode(signed.prepareBody());
		// UID has 12 characters, so the first 12 decoded bytes are the uid in the clear and the
		// RC4 part starts right after them.
		assertEquals(UID, new String(raw, 0, UID.length(), StandardCharsets.ISO_8859_1));
		String plain = rc4(Cipher.DECRYPT_MODE, raw, UID.length());
		assertTrue(plain, plain.contains("<alias>" + UID + "</alias>"));
		assertTrue(plain, plain.contains("<scode type=\"2\">" + new Md5Digest("1234").getHexDigest() + "</scode>"));

		// the activation process stays base64 even with credentials; a plain request carries no identity
		assertEquals(ServiceRequest.EncodingMode.BASE64.ordinal(),
				new ServiceRequest("generic.FreischaltenProzess", "<x/>", null, null, "1234", false).getEncodingMode());
		// With the final flag set the body still decrypts under the signed-in key behind the uid,
		// yet its XML holds an empty alias and a type 0 scode even though a PIN was passed.
		String plainRequest = rc4(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(
				new ServiceRequest("web.SyncStoreProzess", "<syncStore/>", null, null, "1234", true).prepareBody()), UID.length());
		assertTrue(plainRequest, plainRequest.contains("<alias></alias>") && plainRequest.contains("<scode type=\"0\"></scode>"));
	}

	@Test
	public void responsesAreReadInEachForm() throws Exception {
		String answer = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><mserviceResponse><process id=\"proc01\"><page><ok>ja</ok></page></process></mserviceResponse>";
		// Each entry is {status, body}, and the handler polls one per request, so replies must be
		// queued in the order the requests go out.
		Deque<Object[]> replies = new ArrayDeque<>();
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", x -> {
			x.getRequestBody().readAllBytes();
			Object[] reply = replies.poll();
			byte[] b = ((String) reply[1]).getBytes(StandardCharsets.ISO_8859_1);
			x.sendResponseHeaders((Integer) reply[0], b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		http.start();
		try {
			// Replaces the cached server URL so that sendRequest posts to this local server on its
			// system-chosen port.
			ServerUrls.cachedServerUrl = "http://127.0.0.1:" + http.getAddress().getPort();
			ServiceRequest anonymous = new ServiceRequest("generic.DownloadProzess", "<x/>", null, "", null, false);
			replies.add(new Object[] {200, answer});
			replies.add(new Object[] {200, Base64.getEncoder().encodeToString(answer.getBytes(StandardCharsets.ISO_8859_1))});
			replies.add(new Object[] {502, answer});
			// The first two replies carry the same XML, once plain and once base64, and both must
			// give the same ok element.
			for (int i = 0; i < 2; i++) {
				Element root = ServiceRequester.sendRequest(anonymous);
				assertEquals("ja", root.getElementsByTagName("ok").item(0).getTextContent());
			}
			Element gateway = ServiceRequester.sendRequest(anonymous);
			// The 502 reply carries the valid answer, but the returned root has error="1", which
			// that answer lacks.
			assertEquals("1", gateway.getAttribute("error"));

			signIn();
			ServiceRequest signed = new ServiceRequest("web.SyncStoreProzess", "<syncStore/>", null, null, "1234", false);
			Cipher c = Cipher.getInstance("RC4");
			c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY.getBytes(), "RC4"));
			// For the signed request the answer comes back RC4-encrypted with KEY and then base64,
			// followed by a plain base64 reply; both must parse.
			replies.add(new Object[] {200, Base64.getEncoder().encodeToString(c.doFinal(answer.getBytes(StandardCharsets.ISO_8859_1)))});
			replies.add(new Object[] {200, Base64.getEncoder().encodeToString(answer.getBytes(StandardCharsets.ISO_8859_1))});
			for (int i = 0; i < 2; i++) {
				Element root = ServiceRequester.sendRequest(signed);
				assertEquals("ja", root.getElementsByTagName("ok").item(0).getTextContent());
			}
		} finally {
			http.stop(0);
		}
	}
}
