/**
 * Computes the SHA-1 digest of a string's bytes in the platform default encoding and returns the
 * five chaining values formatted with Utils.toHex8, in order. The message is packed big-endian
 * into 16-int blocks with a 0x80 end marker and the bit length in the last int. Each block then
 * runs 80 compression steps over the five values.
 */
public final class Sha1Hash {
  private static int rotateLeft(int value, int bits) {
    return (value << bits) | (value >>> (32 - bits));
  }

  public static String sha1(String s) {
    byte[] bytes = s.getBytes();
    // Room for the bytes, the marker and an 8-byte length, rounded up to whole 64-byte blocks. For
    // example, 3 bytes need 1 block and 56 bytes need 2.
    int[] blocks = new int[((((bytes.length + 8) >> 6) + 1) * 16)];
    int i = 0;
    for (; i < bytes.length; i++)
      blocks[i >> 2] |= (bytes[i] & 0xff) << (24 - i % 4 * 8);

    blocks[i >> 2] |= 128 << (24 - i % 4 * 8);
    // Only the low 32 bits of the bit length are written; the int before it stays 0.
    blocks[blocks.length - 1] = bytes.length * 8;
    int[] w = new int[80];
    int h0 = 1732584193;
    int h1 = 0xefcdab89;
    int h2 = -1732584194;
    int h3 = 0x10325476;
    int h4 = -1009589776;
    for (i = 0; i < blocks.length; i += 16) {
      int saved0 = h0;
      int saved1 = h1;
      int saved2 = h2;
      int saved3 = h3;
      int saved4 = h4;
      for (int j = 0; j < 80; j++) {
        w[j] = (j < 16) ? blocks[i + j] : rotateLeft(((w[j - 3] ^ w[j - 8]) ^ w[j - 14])
            ^ w[j - 16], 1);
        int temp = rotateLeft(h0, 5) + h4 + w[j];
        int f;
        int k;
        if (j < 20) {
          k = 1518500249;
          f = (h1 & h2) | ((h1 ^ -1) & h3);
        } else
          if (j < 40) {
            k = 1859775393;
            f = h1 ^ h2 ^ h3;
          } else
            if (j < 60) {
              k = -1894007588;
              f = ((h1 & h2) | (h1 & h3)) | (h2 & h3);
            } else {
              k = -899497514;
              f = h1 ^ h2 ^ h3;
            }
        temp += k + f;
        h4 = h3;
        h3 = h2;
        h2 = rotateLeft(h1, 30);
        h1 = h0;
        h0 = temp;
      }

      h0 += saved0;
      h1 += saved1;
      h2 += saved2;
      h3 += saved3;
      h4 += saved4;
    }

    return new StringBuffer(40).append(Utils.toHex8(h0)).append(Utils.toHex8(h1)).append(
        Utils.toHex8(h2)).append(Utils.toHex8(h3)).append(Utils.toHex8(h4)).toString();
  }
}
