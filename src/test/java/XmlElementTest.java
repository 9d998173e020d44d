/*
 * Checks XmlElement parsing of a char range and SegmentReader's splitting of a character stream
 * into segments. The stream header comes back on its own, before its children. Elements split
 * across reads are joined, and whitespace between elements is skipped. Entities, CDATA and
 * comments are decoded or dropped, and a missing child is an empty element rather than null.
 */
import static org.junit.Assert.*;

import java.io.IOException;
import java.io.Reader;

import org.junit.Test;

public class XmlElementTest {
	/** A Reader giving each of its chunks in one read, then -1. */
	private static Reader chunks(final String[] parts) {
		return new Reader() {
			private int next;

			public int read(char[] buf, int off, int len) {
				// After every part has been given, -1 signals the end of input.
				if (next == parts.length)
					return -1;
				String s = parts[next++];
				// The whole part is copied and len is ignored, so each part must fit the reader's
				// buffer.
				s.getChars(0, s.length(), buf, off);
				return s.length();
			}

			public void close() {
			}
		};
	}

	private static XmlElement parse(String s) {
		return new XmlElement(s.toCharArray(), 0, s.length());
	}

	/** Reads past nulls (nothing complete yet) until a segment or end of input. */
	private static XmlElement next(SegmentReader r) throws IOException {
		XmlElement e;
		// A null from nextSegment means nothing complete has arrived yet. Once input has ended,
		// the loop returns null.
		while ((e = r.nextSegment()) == null && !r.isEndOfInput())
			;
		return e;
	}

	@Test
	public void streamHeaderThenFeatures() throws IOException {
		SegmentReader r = new SegmentReader(chunks(new String[] { "<?xml version='1.0'?>"
				+ "<stream:stream xmlns:stream='http://etherx.jabber.org/streams' id='s1'>"
				+ "<stream:features><mechanisms><mechanism>DIGEST-MD5</mechanism>"
				+ "<mechanism>PLAIN</mechanism></mechanisms></stream:features></stream:stream>" }));
		XmlElement stream = next(r);
		assertEquals("stream:stream", stream.getName());
		assertEquals("s1", stream.getAttribute("id"));
		// The stream header comes back with no children. The features arrive later as their own
		// segment.
		assertNull(stream.nextChild());
		XmlElement mechs = next(r).getChild("mechanisms");
		assertEquals("DIGEST-MD5", mechs.nextChild().getText());
		assertEquals("PLAIN", mechs.nextChild().getText());
		assertNull(mechs.nextChild());
		// The stream's end tag is a segment of its own, named with a leading slash.
		assertEquals("/stream:stream", next(r).getName());
		assertNull(next(r));
	}

	@Test
	public void nestedChildrenAndIteration() {
		XmlElement e = parse("<!-- c --><iq><query><item jid='a'/><item jid='b'><group>G</group>"
				+ "</item></query><query/>t<![CDATA[<x>]]></iq>");
		// getText joins the direct text and the CDATA content. It leaves out the comment and the
		// children's text.
		assertEquals("t<x>", e.getText());
		XmlElement q = e.getChild("query");
		assertEquals("a", q.nextChild().getAttribute("jid"));
		assertEquals("G", q.nextChild().getChild("group").getText());
		assertNull(q.nextChild());
		q.resetChildren();
		assertEquals("a", q.nextChild().getAttribute("jid"));
		// nextChild walks the children in order, so this call passes over the first query, and the
		// second call returns the empty one.
		e.nextChild();
		assertEquals("query", e.nextChild().getName());
		assertNull(e.nextChild());
	}

	@Test
	public void entitiesDecoded() {
		XmlElement e = parse("<m a=\"it&apos;s &amp; &lt;b&gt;\" b='x>\"y' c='&#65;&#x42;'>a &amp; b</m>");
		assertEquals("it's & <b>", e.getAttribute("a"));
		// Inside a single-quoted value, a '>' and a double quote are kept as written.
		assertEquals("x>\"y", e.getAttribute("b"));
		assertEquals("AB", e.getAttribute("c"));
		assertEquals("a & b", e.getText());
		// A missing attribute gives an empty string, not null.
		assertEquals("", e.getAttribute("none"));
	}

	@Test
	public void missingChildIsEmpty() {
		// A missing child is an empty element, so chained calls on it need no null checks.
		XmlElement e = parse("<settings><x/></settings>").getChild("rooms");
		assertEquals("", e.getName());
		assertEquals("", e.getText());
		assertEquals("", e.toString());
		assertEquals("", e.getChild("any").getAttribute("id"));
		assertNull(e.nextChild());
	}

	@Test
	public void elementSplitAcrossReads() throws IOException {
		SegmentReader r = new SegmentReader(chunks(new String[] {
				"<message to='a'><body>hel", "lo</body></message>" }));
		XmlElement e = next(r);
		assertEquals("message", e.getName());
		// The text of the body, split across two reads, is rejoined into one element.
		assertEquals("hello", e.getChild("body").getText());
	}

	@Test
	public void keepaliveWhitespaceSkipped() throws IOException {
		// Whitespace after an element and a chunk of only whitespace are both skipped, and the
		// third read finds the input at its end.
		SegmentReader r = new SegmentReader(chunks(new String[] { "<a/> ", " \n", "<b/>" }));
		assertEquals("a", next(r).getName());
		assertEquals("b", next(r).getName());
		assertNull(next(r));
	}
}
