/**
 * MD5 (RFC 1321) over chars that each carry one byte value 0..255. Call init, update as often as
 * needed, finish, then getDigest.
 */
final class Md5Hash {
	/**
	 * The sine constants of RFC 1321 section 3.4, T[1..64].
	 */
	private static final int[] T = {
		0xd76aa478, 0xe8c7b756, 0x242070db, 0xc1bdceee, 0xf57c0faf, 0x4787c62a, 0xa8304613, 0xfd469501,
		0x698098d8, 0x8b44f7af, 0xffff5bb1, 0x895cd7be, 0x6b901122, 0xfd987193, 0xa679438e, 0x49b40821,
		0xf61e2562, 0xc040b340, 0x265e5a51, 0xe9b6c7aa, 0xd62f105d, 0x02441453, 0xd8a1e681, 0xe7d3fbc8,
		0x21e1cde6, 0xc33707d6, 0xf4d50d87, 0x455a14ed, 0xa9e3e905, 0xfcefa3f8, 0x676f02d9, 0x8d2a4c8a,
		0xfffa3942, 0x8771f681, 0x6d9d6122, 0xfde5380c, 0xa4beea44, 0x4bdecfa9, 0xf6bb4b60, 0xbebfbc70,
		0x289b7ec6, 0xeaa127fa, 0xd4ef3085, 0x04881d05, 0xd9d4d039, 0xe6db99e5, 0x1fa27cf8, 0xc4ac5665,
		0xf4292244, 0x432aff97, 0xab9423a7, 0xfc93a039, 0x655b59c3, 0x8f0ccc92, 0xffeff47d, 0x85845dd1,
		0x6fa87e4f, 0xfe2ce6e0, 0xa3014314, 0x4e0811a1, 0xf7537e82, 0xbd3af235, 0x2ad7d2bb, 0xeb86d391
	};
	/**
	 * Left rotations, four per round.
	 */
	private static final int[] S = { 7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21 };

	/**
	 * The state words A, B, C and D.
	 */
	private int[] h = new int[4];
	/**
	 * The 64-byte block being filled, as 16 little-endian words.
	 */
	private int[] x = new int[16];
	/**
	 * Bytes taken so far; an int is plenty for SASL strings.
	 */
	private int count;

	public Md5Hash() {
		init();
	}

	public final void init() {
		h[0] = 0x67452301;
		h[1] = 0xefcdab89;
		h[2] = 0x98badcfe;
		h[3] = 0x10325476;
		for (int i = 0; i < 16; i++)
			x[i] = 0;
		count = 0;
	}

	public final void update(char[] data, int length) {
		for (int i = 0; i < length; i++)
			add(data[i] & 0xFF);
	}

	/**
	 * Pads with 0x80, zeros and the bit length, low byte first, so the last block is processed.
	 */
	public final void finish() {
		long bits = (long) count << 3;
		add(0x80);
		while ((count & 63) != 56)
			add(0);
		for (int i = 0; i < 64; i += 8)
			add((int) (bits >>> i) & 0xFF);
	}

	/**
	 * A, B, C and D as unsigned 32-bit values; the digest bytes are each word's bytes, low first.
	 */
	public final long[] getDigest() {
		long[] digest = new long[4];
		for (int i = 0; i < 4; i++)
			digest[i] = h[i] & 0xFFFFFFFFL;
		return digest;
	}

	private void add(int b) {
		x[(count & 63) >> 2] |= b << ((count & 3) << 3);
		if ((++count & 63) == 0)
			transform();
	}

	/**
	 * The four rounds of RFC 1321 section 3.4 over the full block, which is then cleared.
	 */
	private void transform() {
		int a = h[0];
		int b = h[1];
		int c = h[2];
		int d = h[3];
		for (int i = 0; i < 64; i++) {
			int f;
			int k;
			if (i < 16) {
				f = b & c | ~b & d;
				k = i;
			} else if (i < 32) {
				f = b & d | c & ~d;
				k = 5 * i + 1 & 15;
			} else if (i < 48) {
				f = b ^ c ^ d;
				k = 3 * i + 5 & 15;
			} else {
				f = c ^ (b | ~d);
				k = 7 * i & 15;
			}
			int t = a + f + T[i] + x[k];
			int s = S[(i >> 4 << 2) + (i & 3)];
			a = d;
			d = c;
			c = b;
			b += t << s | t >>> 32 - s;
		}
		h[0] += a;
		h[1] += b;
		h[2] += c;
		h[3] += d;
		for (int i = 0; i < 16; i++)
			x[i] = 0;
	}
}
