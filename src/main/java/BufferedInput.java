import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * Reads chars from an InputStream through a byte buffer, decoding UTF-8 (or ISO-8859-1), and
 * counts the bytes received. setInput points it at a new stream while keeping the buffer.
 */
final class BufferedInput extends Reader {
	private InputStream in;
	private byte[] bytes;
	/**
	 * pos and end delimit the undecoded bytes, which are at most an unfinished UTF-8 sequence
	 * between reads.
	 */
	private int pos;
	private int end;
	private boolean utf8;
	private int byteCount;
	/**
	 * Second half of a surrogate pair that did not fit into the previous read, or 0.
	 */
	private char low;

	public BufferedInput(InputStream in) {
		this(in, 1024, 1024, true);
	}

	public BufferedInput(InputStream in, int bufferSize) {
		this(in, bufferSize, bufferSize, true);
	}

	public BufferedInput(int byteBufferSize, int charBufferSize, boolean utf8) {
		this(null, byteBufferSize, charBufferSize, utf8);
	}

	/**
	 * Chars are decoded straight into the caller's array, so charBufferSize is not used. The byte
	 * buffer holds at least 4 bytes, enough for any UTF-8 sequence.
	 */
	public BufferedInput(InputStream in, int byteBufferSize, int charBufferSize, boolean utf8) {
		this.in = in;
		bytes = new byte[byteBufferSize < 4 ? 4 : byteBufferSize];
		this.utf8 = utf8;
	}

	/**
	 * Attaches a new stream; bytes left from the previous one are dropped, the count is kept.
	 */
	public final void setInput(InputStream in) {
		this.in = in;
		pos = 0;
		end = 0;
		low = 0;
	}

	public final int getByteCount() {
		return byteCount;
	}

	public final void setByteCount(int count) {
		byteCount = count;
	}

	/**
	 * Decodes up to len chars into buf. Blocks only until the first char is ready, then reads
	 * on while the stream has bytes available. Returns -1 at end of stream or with no stream;
	 * bytes of a sequence cut off by the end are dropped. Bytes of an unfinished sequence wait
	 * for the next read.
	 */
	public final int read(char[] buf, int off, int len) throws IOException {
		int n = 0;
		while (n < len) {
			if (low != 0) {
				buf[off + n++] = low;
				low = 0;
				continue;
			}
			if (pos < end) {
				int b = bytes[pos] & 0xFF;
				// A stray continuation byte is taken as one ISO-8859-1 char.
				int need = !utf8 || b < 0xC0 ? 1 : b < 0xE0 ? 2 : b < 0xF0 ? 3 : 4;
				if (end - pos >= need) {
					// The lead byte keeps 5, 4 or 3 bits, each further byte 6 bits.
					int c = need == 1 ? b : b & 0x7F >> need;
					for (int i = 1; i < need; i++)
						c = c << 6 | bytes[pos + i] & 0x3F;
					pos += need;
					if (c > 0xFFFF) {
						c -= 0x10000;
						low = (char) (0xDC00 + (c & 0x3FF));
						c = 0xD800 + (c >> 10);
					}
					buf[off + n++] = (char) c;
					continue;
				}
			}
			if (in == null)
				return n > 0 ? n : -1;
			if (n > 0 && in.available() <= 0)
				break;
			// The unfinished sequence moves to the front and the rest of the buffer is filled.
			System.arraycopy(bytes, pos, bytes, 0, end - pos);
			end -= pos;
			pos = 0;
			int count = in.read(bytes, end, bytes.length - end);
			if (count < 0)
				return n > 0 ? n : -1;
			// A stream that gives nothing without blocking gives 0 here.
			if (count == 0)
				break;
			end += count;
			byteCount += count;
		}
		return n;
	}

	/**
	 * Closes the current stream; errors are only logged. setInput makes the reader usable again.
	 */
	public final void close() {
		try {
			if (in != null)
				in.close();
		} catch (Throwable e) {
			Utils.logError(e, "BufferedInput::close");
		}
		in = null;
		pos = 0;
		end = 0;
		low = 0;
	}
}
