import java.io.IOException;
import java.io.Reader;

/**
 * Provides event-based segment reading capabilities.
 */
final class SegmentReader {
	private Reader reader;
	private char[] buffer;
	/**
	 * start and length delimit the unconsumed characters in buffer.
	 */
	private int start;
	private int length;
	private XmlElement segmentFinder;
	private boolean endOfInput;

	/**
	 * Initializes a new Reader instance with the default buffer size.
	 * @param reader The reader to initialize with.
	 */
	public SegmentReader(Reader reader) {
		this(reader, 4096);
	}

	/**
	 * Initializes a new Reader instance with a custom buffer size.
	 * @param reader The reader to initialize with.
	 * @param inputBufferSize The size of the internal receiver buffer.
	 */
	public SegmentReader(Reader reader, int inputBufferSize) {
		this.reader = reader;
		buffer = new char[inputBufferSize];
		// The finder shares the buffer, so it must be re-pointed after every refill or growth.
		segmentFinder = new XmlElement(buffer, 0, 0);
	}

	/**
	 * Sets the reader able provide input of the incoming data stream.
	 * @param reader The reader to set.
	 */
	public final void setReader(Reader reader) {
		this.reader = reader;
		start = 0;
		length = 0;
		segmentFinder.setBuffer(buffer, 0, 0);
	}

	/**
	 * Gets a value indicating whether the end of the input stream has been reached.
	 */
	public final boolean isEndOfInput() {
		return endOfInput;
	}

	/**
	 * Blocks until reading the next element is completed and returns it afterwards.
	 * @return The next element or a null reference, if nothing is left to read.
	 */
	public final XmlElement nextSegment() throws IOException {
		while (true) {
			int end;
			if ((end = segmentFinder.findEnd(start)) != -1) {
				XmlElement read = new XmlElement(buffer, start, end - start);
				length -= end - start;
				start = end;
				return read;
			}
			// Remaining characters are moved to the front before more input is read.
			if (start > 0) {
				System.arraycopy(buffer, start, buffer, 0, length);
				start = 0;
			}
			else {
				// The buffer doubles only when it is full and start is 0, for example 4096 to
				// 8192. This lets a segment longer than the buffer be held.
				if (length >= buffer.length) {
					char[] newBuffer = new char[buffer.length * 2];
					System.arraycopy(buffer, start, newBuffer, 0, length);
					buffer = newBuffer;
					start = 0;
				}
			}
			int count;
			if ((count = reader.read(buffer, start + length, buffer.length - length)) == -1) {
				endOfInput = true;
				return null;
			}
			length += count;
			segmentFinder.setBuffer(buffer, start, length);
			// Reading zero characters returns null without setting endOfInput.
			if (count == 0)
				return null;
		}
	}
}
