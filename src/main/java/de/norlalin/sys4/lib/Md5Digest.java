/*
 * Computes an MD5 hash of a string. The constructor feeds the string's bytes into an Md5State
 * through update. update buffers partial 64-byte blocks and runs transformBlock on each full one.
 * finish then appends padding and the 64-bit bit count, and turns the four state words into a
 * 16-byte digest that it caches. getDigest and getHexDigest both go through finish, and the hex
 * form is cached as well.
 */
package de.norlalin.sys4.lib;

/**
 * This class generates an MD5 hash over a given string
 */
public class Md5Digest {

	/**
	 * Cached hex form, set on the first getHexDigest call.
	 */
	public String hexDigest = null;

	/**
	 * Once set, later finish calls return copies without padding the state a second time.
	 */
	private byte[] finalDigest = null;

	/**
	 * finish takes between 1 and 64 bytes from the start of this array: one 0x80 byte followed by
	 * zeros.
	 */
	public byte[] padding = {
			(byte) 0x80, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
	};

	/**
	 * Shared by update, transformBlock and finish: the four hash words, the partly filled block
	 * and the bit count.
	 */
	public Md5State state = new Md5State();

	public final int sum3(final int a, final int b, final int c) {
		return (addUnsigned(addUnsigned(a, b), c));
	}

	public final int sum4(final int a, final int b, final int c, final int d) {
		return (addUnsigned(sum3(a, b, c), d));
	}

	/**
	 * One step of the first pass. It adds the mix (bits of c where b is set, bits of d where it is
	 * clear), the message word k and the constant t to a, rotates left by s, then adds b.
	 */
	public final int roundF(final int a, final int b, final int c,
			final int d, final int k, final int s, final int t) {
		return addUnsigned(rotateLeft(sum4(a, ((b & c) | ((~b) & d)), k, t), s), b);
	}

	/**
	 * Same shape as roundF, but d chooses between bits of b and of c.
	 */
	public final int roundG(final int a, final int b, final int c,
			final int d, final int k, final int s, final int t) {
		return addUnsigned(rotateLeft(sum4(a, ((b & d) | (c & (~d))), k, t), s), b);
	}

	/**
	 * Same shape as roundF, but the mix is the parity of b, c and d.
	 */
	public final int roundH(final int a, final int b, final int c,
			final int d, final int k, final int s, final int t) {
		return addUnsigned(rotateLeft(sum4(a, (b ^ c ^ d), k, t), s), b);
	}

	/**
	 * Same shape as roundF, with the mix c XOR (b OR NOT d).
	 */
	public final int roundI(final int a, final int b, final int c,
			final int d, final int k, final int s, final int t) {
		return addUnsigned(rotateLeft(sum4(a, (c ^ (b | (~d))), k, t), s), b);
	}

	/**
	 * Each byte becomes two lowercase hex digits. A byte 0x0A gives "0a", because the added zero
	 * keeps values below 0x10 two characters long, so 16 bytes give 32 characters.
	 */
	public final String digestHex() {
		final byte digest[] = finish();
		final StringBuffer hexString = new StringBuffer(digest.length * 2);
		for (int i = 0; i < digest.length; i++) {
			if ((digest[i] & 0xFF) < 0x10)
				hexString.append("0");
			hexString.append(Long.toString(0xFF & digest[i], 0x10));
		}
		return hexString.toString();
	}

	/**
	 * Hashes the whole string at construction. getBytes uses the platform default charset, so
	 * non-ASCII text can hash differently under other defaults.
	 */
	public Md5Digest(final String str) {
		final byte bin[] = new byte[str.length()];
		final byte strBytes[] = str.getBytes();
		update(state, strBytes, 0, strBytes.length);
	}

	/**
	 * returns the MD5 hash as a hex string
	 * 
	 * @return the MD5 hash as a hex string
	 */
	public String getHexDigest() {
		if (hexDigest == null)
			hexDigest = digestHex();
		return hexDigest;
	}

	/**
	 * Each call returns a fresh copy, so changing it leaves the cached digest intact.
	 */
	public byte[] getDigest() {
		return finish();
	}

	/**
	 * Writes each word as four bytes, low byte first; for example 0x12345678 becomes 78 56 34 12.
	 * num is a byte count taken four at a time from the start of words.
	 */
	public final byte[] wordsToBytes(final int[] words, int num) {
		final byte bytes[] = new byte[num];
		for (int p = 0, index = 0; p < num; p += 4, index++) {
			bytes[p] = (byte) (words[index] & 0xFF);
			bytes[p + 1] = (byte) (words[index] >>> 8 & 0xFF);
			bytes[p + 2] = (byte) (words[index] >>> 16 & 0xFF);
			bytes[p + 3] = (byte) (words[index] >>> 24 & 0xFF);
		}
		return bytes;
	}

	/**
	 * Reads bytes from offset as little-endian words. The result array is always 16 long, so num
	 * must not exceed 64.
	 */
	public final int[] bytesToWords(final byte bytes[], final int num,
			final int offset) {
		final int words[] = new int[16];
		for (int p = 0, index = 0; p < num; p += 4, index++)
			words[index] = (bytes[p + offset] & 0xFF)
					| ((bytes[p + 1 + offset] & 0xFF) << 8)
					| ((bytes[p + 2 + offset] & 0xFF) << 16)
					| ((bytes[p + 3 + offset] & 0xFF) << 24);
		return words;
	}

	/**
	 * Runs four passes of 16 steps over one 64-byte block at offset. Each pass has its own mix
	 * function, word order and rotation set. The results are then added into the state words.
	 */
	public final void transformBlock(final Md5State state, final byte block[],
			final int offset) {
		final int[] iStatePtr = state.state;
		int a = iStatePtr[0];
		int b = iStatePtr[1];
		int c = iStatePtr[2];
		int d = iStatePtr[3];
		final int[] words = bytesToWords(block, 64, offset);
		final int s1 = 7;
		final int s2 = 12;
		final int s3 = 17;
		final int s4 = 22;
		a = roundF(a, b, c, d, words[0], s1, 0xd76aa478);
		d = roundF(d, a, b, c, words[1], s2, 0xe8c7b756);
		c = roundF(c, d, a, b, words[2], s3, 0x242070db);
		b = roundF(b, c, d, a, words[3], s4, 0xc1bdceee);
		a = roundF(a, b, c, d, words[4], s1, 0xf57c0faf);
		d = roundF(d, a, b, c, words[5], s2, 0x4787c62a);
		c = roundF(c, d, a, b, words[6], s3, 0xa8304613);
		b = roundF(b, c, d, a, words[7], s4, 0xfd469501);
		a = roundF(a, b, c, d, words[8], s1, 0x698098d8);
		d = roundF(d, a, b, c, words[9], s2, 0x8b44f7af);
		c = roundF(c, d, a, b, words[10], s3, 0xffff5bb1);
		b = roundF(b, c, d, a, words[11], s4, 0x895cd7be);
		a = roundF(a, b, c, d, words[12], s1, 0x6b901122);
		d = roundF(d, a, b, c, words[13], s2, 0xfd987193);
		c = roundF(c, d, a, b, words[14], s3, 0xa679438e);
		b = roundF(b, c, d, a, words[15], s4, 0x49b40821);
		final int s5 = 5;
		final int s6 = 9;
		final int s7 = 14;
		final int s8 = 20;
		// The second pass takes words at (1 + 5i) mod 16, the third at (5 + 3i) mod 16 and the
		// fourth at 7i mod 16.
		a = roundG(a, b, c, d, words[1], s5, 0xf61e2562);
		d = roundG(d, a, b, c, words[6], s6, 0xc040b340);
		c = roundG(c, d, a, b, words[11], s7, 0x265e5a51);
		b = roundG(b, c, d, a, words[0], s8, 0xe9b6c7aa);
		a = roundG(a, b, c, d, words[5], s5, 0xd62f105d);
		d = roundG(d, a, b, c, words[10], s6, 0x2441453);
		c = roundG(c, d, a, b, words[15], s7, 0xd8a1e681);
		b = roundG(b, c, d, a, words[4], s8, 0xe7d3fbc8);
		a = roundG(a, b, c, d, words[9], s5, 0x21e1cde6);
		d = roundG(d, a, b, c, words[14], s6, 0xc33707d6);
		c = roundG(c, d, a, b, words[3], s7, 0xf4d50d87);
		b = roundG(b, c, d, a, words[8], s8, 0x455a14ed);
		a = roundG(a, b, c, d, words[13], s5, 0xa9e3e905);
		d = roundG(d, a, b, c, words[2], s6, 0xfcefa3f8);
		c = roundG(c, d, a, b, words[7], s7, 0x676f02d9);
		b = roundG(b, c, d, a, words[12], s8, 0x8d2a4c8a);
		final int s9 = 4;
		final int s10 = 11;
		final int s11 = 16;
		final int s12 = 23;
		a = roundH(a, b, c, d, words[5], s9, 0xfffa3942);
		d = roundH(d, a, b, c, words[8], s10, 0x8771f681);
		c = roundH(c, d, a, b, words[11], s11, 0x6d9d6122);
		b = roundH(b, c, d, a, words[14], s12, 0xfde5380c);
		a = roundH(a, b, c, d, words[1], s9, 0xa4beea44);
		d = roundH(d, a, b, c, words[4], s10, 0x4bdecfa9);
		c = roundH(c, d, a, b, words[7], s11, 0xf6bb4b60);
		b = roundH(b, c, d, a, words[10], s12, 0xbebfbc70);
		a = roundH(a, b, c, d, words[13], s9, 0x289b7ec6);
		d = roundH(d, a, b, c, words[0], s10, 0xeaa127fa);
		c = roundH(c, d, a, b, words[3], s11, 0xd4ef3085);
		b = roundH(b, c, d, a, words[6], s12, 0x4881d05);
		a = roundH(a, b, c, d, words[9], s9, 0xd9d4d039);
		d = roundH(d, a, b, c, words[12], s10, 0xe6db99e5);
		c = roundH(c, d, a, b, words[15], s11, 0x1fa27cf8);
		b = roundH(b, c, d, a, words[2], s12, 0xc4ac5665);
		final int s13 = 6;
		final int s14 = 10;
		final int s15 = 15;
		final int s16 = 21;
		a = roundI(a, b, c, d, words[0], s13, 0xf4292244);
		d = roundI(d, a, b, c, words[7], s14, 0x432aff97);
		c = roundI(c, d, a, b, words[14], s15, 0xab9423a7);
		b = roundI(b, c, d, a, words[5], s16, 0xfc93a039);
		a = roundI(a, b, c, d, words[12], s13, 0x655b59c3);
		d = roundI(d, a, b, c, words[3], s14, 0x8f0ccc92);
		c = roundI(c, d, a, b, words[10], s15, 0xffeff47d);
		b = roundI(b, c, d, a, words[1], s16, 0x85845dd1);
		a = roundI(a, b, c, d, words[8], s13, 0x6fa87e4f);
		d = roundI(d, a, b, c, words[15], s14, 0xfe2ce6e0);
		c = roundI(c, d, a, b, words[6], s15, 0xa3014314);
		b = roundI(b, c, d, a, words[13], s16, 0x4e0811a1);
		a = roundI(a, b, c, d, words[4], s13, 0xf7537e82);
		d = roundI(d, a, b, c, words[11], s14, 0xbd3af235);
		c = roundI(c, d, a, b, words[2], s15, 0x2ad7d2bb);
		b = roundI(b, c, d, a, words[9], s16, 0xeb86d391);
		// Java int addition wraps modulo 2^32, matching addUnsigned.
		iStatePtr[0] += a;
		iStatePtr[1] += b;
		iStatePtr[2] += c;
		iStatePtr[3] += d;
	}

	/**
	 * Adds length bytes of buffer to the hash. It tops up the partial block in state.buffer,
	 * hashes each full 64-byte block, and keeps the remainder for the next call or for finish.
	 */
	public final void update(final Md5State state, final byte buffer[],
			final int offset, int length) {
		if ((length - offset) > buffer.length) {
			length = buffer.length - offset;
		}
		final int digestIndex = 0;
		// Gives the number of bytes already waiting in state.buffer: the bit count divided by 8,
		// modulo 64.
		int transformIndex = ((state.count[digestIndex] >>> 3) & 0x3f);
		// count[0] and count[1] together hold the bit count, low word first. count[1] takes a
		// carry when the new count[0] tests below the amount added, plus the top three bits of
		// length.
		if ((state.count[digestIndex] += (length << 3)) < (length << 3))
			state.count[digestIndex + 1]++;
		state.count[digestIndex + 1] += (length >>> 29);
		// Example: with 10 bytes buffered and 100 new, partlen is 54. Those 54 bytes complete the
		// buffer, which is hashed. No further full block fits, since 54 + 63 is not below 100, and
		// the last 46 bytes go into state.buffer from index 0.
		int partlen = 64 - transformIndex;
		int i = 0;
		if (length >= partlen) {
			for (i = 0; i < partlen; i++)
				state.buffer[i + transformIndex] = buffer[i + offset];
			transformBlock(state, state.buffer, 0);
			for (; (i + 63) < length; i += 64)
				transformBlock(state, buffer, i);
			transformIndex = 0;
		}
		// If fewer than partlen bytes arrive, they are appended after those already buffered.
		if (i < length) {
			for (int index = 0, j = i; j < length; index++, j++)
				state.buffer[transformIndex + index] = buffer[j + offset];
		}
	}

	public final byte[] finish() {
		if (finalDigest != null)
			return finalDigest.clone();
		// The bit count is captured before padding, because the padding update also raises count.
		final byte bits[] = wordsToBytes(state.count, 8);
		final int transformIndex = ((state.count[0] >>> 3) & 0x3f);
		// For a 3-byte message, transformIndex is 3 and 53 padding bytes bring it to 56, leaving
		// room for the 8 count bytes in the same block. With 60 bytes buffered, 60 padding bytes
		// reach 120, so the count closes a second block.
		final int paddingLength = (transformIndex < 56) ? (56 - transformIndex)
				: (120 - transformIndex);
		update(state, padding, 0, paddingLength);
		update(state, bits, 0, 8);
		finalDigest = wordsToBytes(state.state, 16);
		return finalDigest.clone();
	}

	/**
	 * n must be between 1 and 31; the calls here use 4 to 23.
	 */
	public final int rotateLeft(final int x, final int n) {
		return (x << n) | (x >>> (32 - n));
	}

	/**
	 * Adds both values as unsigned 32-bit numbers in a long and keeps the low 32 bits. This equals
	 * plain int addition; for example 0xFFFFFFFF + 1 gives 0.
	 */
	public final int addUnsigned(final int x, final int y) {
		return (int) (((x & 0xFFFFFFFFL) + (y & 0xFFFFFFFFL)) & 0xFFFFFFFFL);
	}
}
