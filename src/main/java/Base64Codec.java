/**
 * Base64 (RFC 4648) for SASL. encode sends the chars as UTF-8 bytes; decode gives one char per
 * byte (ISO-8859-1), which keeps the server's ASCII challenge text as it is.
 */
final class Base64Codec {
	private static final String ALPHABET =
			"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

	public static String encode(String s) {
		byte[] data = Utils.toUtf8(s);
		StringBuffer sb = new StringBuffer((data.length + 2) / 3 * 4);
		// Each 3 bytes become 4 chars; a short last group is padded with '='.
		for (int i = 0; i < data.length; i += 3) {
			int v = (data[i] & 0xFF) << 16;
			if (i + 1 < data.length)
				v |= (data[i + 1] & 0xFF) << 8;
			if (i + 2 < data.length)
				v |= data[i + 2] & 0xFF;
			sb.append(ALPHABET.charAt(v >> 18 & 63));
			sb.append(ALPHABET.charAt(v >> 12 & 63));
			sb.append(i + 1 < data.length ? ALPHABET.charAt(v >> 6 & 63) : '=');
			sb.append(i + 2 < data.length ? ALPHABET.charAt(v & 63) : '=');
		}
		return sb.toString();
	}

	/**
	 * Whitespace and any other char outside the alphabet is skipped; '=' ends the data.
	 */
	public static String decode(String s) {
		StringBuffer sb = new StringBuffer(s.length() * 3 / 4);
		int bits = 0;
		int count = 0;
		for (int i = 0; i < s.length() && s.charAt(i) != '='; i++) {
			int v = ALPHABET.indexOf(s.charAt(i));
			if (v < 0)
				continue;
			bits = bits << 6 | v;
			count += 6;
			// A whole byte is ready once 8 bits are collected; fewer than 8 are kept.
			if (count >= 8) {
				count -= 8;
				sb.append((char) (bits >> count & 0xFF));
				bits &= (1 << count) - 1;
			}
		}
		return sb.toString();
	}
}
