package de.norlalin.sys4.lib;

import java.util.Arrays;
import java.util.Base64;

/**
 * Base64 codec for request and response bodies, templates, logos and files sent by the server.
 * Line breaks and other whitespace in encoded text are skipped when decoding.
 */
public class ByteCodec {

	public static String encode(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	public static byte[] decode(String encoded) {
		return Base64.getMimeDecoder().decode(encoded);
	}

	public static byte[] decode(byte[] encoded, int offset, int length) {
		return Base64.getMimeDecoder().decode(Arrays.copyOfRange(encoded, offset, offset + length));
	}
}
