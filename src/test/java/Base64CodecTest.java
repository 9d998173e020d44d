/*
 * Checks the codec both ways on test vectors paired by index across PLAIN and CODED, and checks
 * that decoding skips spaces and line breaks.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class Base64CodecTest {
	private static final String[] PLAIN = { "", "f", "fo", "foo", "foobar", "\0user\0pass" };
	private static final String[] CODED = { "", "Zg==", "Zm8=", "Zm9v", "Zm9vYmFy", "AHVzZXIAcGFzcw==" };

	@Test
	public void rfc4648VectorsBothWays() {
		for (int i = 0; i < PLAIN.length; i++) {
			assertEquals(CODED[i], Base64Codec.encode(PLAIN[i]));
			assertEquals(PLAIN[i], Base64Codec.decode(CODED[i]));
		}
	}

	@Test
	public void decodeIgnoresWhitespace() {
		assertEquals("foobar", Base64Codec.decode(" Zm9v\r\nYmFy\n"));
	}
}
