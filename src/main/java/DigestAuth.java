/**
 * Computes the DIGEST-MD5 response value from user, realm, password, nonces, quality of protection
 * and digest URI, as 32 lowercase hex characters. Each MD5 digest is held as four longs of 32
 * bits, and the helpers turn it into raw bytes or hex by taking each word's low byte first. The
 * stored mode plays no part in the result.
 */
final class DigestAuth
{
  private static int mode;

  /**
   * Stores the mode the wait screen sets; the digest computation does not depend on it.
   */
  static void setMode(int value)
  {
    mode = value;
  }

  private static long[] hashToLongs(String s)
  {
    return md5Hash(s.toCharArray());
  }
  
  private static long[] md5Hash(char[] data)
  {
    Md5Hash md5 = new Md5Hash();
    try
    {
      md5.init();
      md5.update(data, data.length);
      md5.finish();
    }
    catch (Throwable ex)
    {
      // A hashing failure is only logged; the digest object's current contents are still returned.
      Utils.logError(ex, "Sasl::H(char[])");
    }
    return md5.getDigest();
  }
  
  private static long[] hashPair(String s1, String s2)
  {
    return hashToLongs(s1 + ":" + s2);
  }
  
  private static String toHexString(long[] H)
  {
    StringBuffer res = new StringBuffer();
    for (int i = 0; i < 4; i++) {
      for (int j = 0; j < 32; j += 8)
      {
        long b = H[i] >>> j & 0xFF;
        if (b < 16L) {
          res.append("0" + Long.toString(b, 16));
        } else {
          res.append(Long.toString(b, 16));
        }
      }
    }
    return res.toString();
  }
  
  /**
   * Places the 16 raw digest bytes, one per char, before s; only H[0] to H[3] are read.
   */
  private static char[] concatWithSuffix(long[] H, char[] s)
  {
    char[] A = new char[H.length * 4 + s.length];
    for (int i = 0; i < 4; i++) {
      for (int j = 0; j < 32; j += 8)
      {
        char b = (char)(H[i] >>> j & 0xFF);
        A[(i * 4 + j / 8)] = b;
      }
    }
    for (int i = 0; i < s.length; i++) {
      A[(H.length * 4 + i)] = s[i];
    }
    return A;
  }
  
  public static String computeResponse(String user, String realm, String passwd, String nonce, String cnonce, String qop, String digest_uri, String nc)
  {
    // A1 joins the raw bytes of H(user:realm:passwd), not their hex form, with ':nonce:cnonce'.
    char[] A1 = concatWithSuffix(hashToLongs(user + ":" + realm + ":" + passwd), (":" + nonce + ":" + cnonce).toCharArray());
    
    // Any qop other than the three known values leaves A2 empty.
    String A2 = "";
    if (qop.equals("auth")) {
      A2 = "AUTHENTICATE:" + digest_uri;
    } else if ((qop.equals("auth-int")) || (qop.equals("auth-conf"))) {
      A2 = "AUTHENTICATE:" + digest_uri + ":00000000000000000000000000000000";
    }
    long[] HA1 = md5Hash(A1);
    long[] HA2 = hashToLongs(A2);
    long[] HA1_HA2 = hashPair(toHexString(HA1), nonce + ":" + nc + ":" + cnonce + ":" + qop + ":" + toHexString(HA2));
    


    return toHexString(HA1_HA2);
  }
}
