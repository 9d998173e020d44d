import static org.junit.Assert.*;

import org.junit.Test;

public class DigestTest {
	/** Hex of the digest bytes, low byte of each word first, as DigestAuth prints it. */
	private static String md5(String s) {
		Md5Hash md = new Md5Hash();
		md.init();
		md.update(s.toCharArray(), s.length());
		md.finish();
		long[] h = md.getDigest();
		assertEquals(4, h.length);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < 4; i++)
			for (int j = 0; j < 32; j += 8)
				sb.append(Long.toString((h[i] >>> j & 0xFF) + 0x100, 16).substring(1));
		return sb.toString();
	}

	@Test
	public void md5Rfc1321Vectors() {
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", md5(""));
		assertEquals("900150983cd24fb0d6963f7d28e17f72", md5("abc"));
	}

	@Test
	public void digestMd5Rfc2831Example() throws Exception {
		assertEquals("d388dad90d4bbd760a152321f2143af7", DigestAuth.computeResponse("chris",
				"elwood.innosoft.com", "secret", "OA6MG9tEQGm2hh", "OA6MHXh6VqTrRk", "auth",
				"imap/elwood.innosoft.com", "00000001"));
		// The server's rspauth that XmppEngine checks before the last step
		assertEquals("ea40f60335c427b5527b84dbabcdfffd", rspauth("chris", "elwood.innosoft.com", "secret",
				"OA6MG9tEQGm2hh", "OA6MHXh6VqTrRk", "auth", "imap/elwood.innosoft.com", "00000001"));
	}

	/** XmppEngine's private computeRspAuth with the arguments in its order. */
	static Object rspauth(String... args) throws Exception {
		java.lang.reflect.Method rspauth = XmppEngine.class.getDeclaredMethod("computeRspAuth", String.class, String.class,
				String.class, String.class, String.class, String.class, String.class, String.class);
		rspauth.setAccessible(true);
		return rspauth.invoke(null, (Object[]) args);
	}
}
