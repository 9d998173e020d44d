/*
 * Checks that the buffered reader rebuilds UTF-8 characters whose bytes arrive in separate reads,
 * and counts the bytes it consumed. It also checks that a reader can be reused by giving it a new
 * input, both after end of stream and after close.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

public class BufferedInputTest {
	private static final String TEXT = "Hi \u00e9 \u041f\u0440\u0438\u0432\u0435\u0442 \u20ac!";

	/** Gives 1 or 2 bytes per read, so multi-byte chars are split. */
	private static InputStream trickle(final byte[] data) {
		return new InputStream() {
			private int pos;

			public int read() {
				return pos < data.length ? data[pos++] & 0xFF : -1;
			}

			public int read(byte[] b, int off, int len) {
				if (pos >= data.length)
					return -1;
				// The first read gives 1 byte (pos 0 is even) and every later read gives 2 (pos
				// stays odd), so each two-byte character straddles two reads.
				int n = Math.min(Math.min(len, 1 + pos % 2), data.length - pos);
				System.arraycopy(data, pos, b, off, n);
				pos += n;
				return n;
			}
		};
	}

	private static String readAll(BufferedInput in) throws IOException {
		StringBuffer sb = new StringBuffer();
		char[] buf = new char[3];
		int n;
		while ((n = in.read(buf, 0, buf.length)) != -1)
			sb.append(buf, 0, n);
		return sb.toString();
	}

	@Test
	public void decodesUtf8SplitAcrossReads() throws IOException {
		byte[] data = Utils.toUtf8(TEXT);
		BufferedInput in = new BufferedInput(trickle(data));
		assertEquals(TEXT, readAll(in));
		assertEquals(data.length, in.getByteCount());
	}

	@Test
	public void setInputAfterClose() throws IOException {
		BufferedInput in = new BufferedInput(1024, 1024, true);
		assertEquals(-1, in.read(new char[4], 0, 4));
		in.setInput(new ByteArrayInputStream(Utils.toUtf8("one")));
		assertEquals("one", readAll(in));
		in.close();
		// Resets the count so the expected 6 covers only the three two-byte Cyrillic characters.
		in.setByteCount(0);
		in.setInput(new ByteArrayInputStream(Utils.toUtf8("\u0434\u0432\u0430")));
		assertEquals("\u0434\u0432\u0430", readAll(in));
		assertEquals(6, in.getByteCount());
	}
}
