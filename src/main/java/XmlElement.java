import java.util.Hashtable;
import java.util.Vector;

/**
 * One XML element parsed eagerly from a char buffer, with its attributes, own text and child
 * elements. The same class finds segment ends for SegmentReader: setBuffer points it at the
 * reader's window and findEnd walks the next segment without building anything.
 */
final class XmlElement {
	private String name = "";
	private String text = "";
	private Hashtable attributes = new Hashtable();
	private Vector children = new Vector();
	/**
	 * Index of the child nextChild returns next.
	 */
	private int cursor;
	/**
	 * The chars being parsed or searched; they end at limit. Parsed elements drop the buffer.
	 */
	private char[] buf;
	private int limit;

	/**
	 * The empty element: returned for a missing child, and filled in for each parsed child.
	 */
	private XmlElement() {
	}

	/**
	 * Parses the first element in buf[off..off+len). Leading whitespace, processing instructions
	 * and comments are skipped. An unfinished element keeps what was read; an error leaves the
	 * empty element.
	 */
	public XmlElement(char[] buf, int off, int len) {
		setBuffer(buf, off, len);
		try {
			parse(off, true);
		} catch (Throwable e) {
			Utils.logError(e, "XmlElement::XmlElement");
			name = "";
			text = "";
			attributes = new Hashtable();
			children = new Vector();
		}
		this.buf = null;
	}

	public final void setBuffer(char[] buf, int off, int len) {
		this.buf = buf;
		limit = off + len;
	}

	/**
	 * Returns the index just past the segment starting at start, or -1 when the window does not
	 * hold a whole one yet. Whitespace alone is not a segment.
	 */
	public final int findEnd(int start) {
		return parse(start, false);
	}

	public final String getName() {
		return name;
	}

	public final String getAttribute(String key) {
		String value = (String) attributes.get(key);
		return value == null ? "" : value;
	}

	public final XmlElement getChild(String key) {
		for (int i = 0; i < children.size(); i++) {
			XmlElement child = (XmlElement) children.elementAt(i);
			if (child.name.equals(key))
				return child;
		}
		return new XmlElement();
	}

	/**
	 * Own text without the children's text. Text that is only whitespace, such as the indentation
	 * between children, counts as none.
	 */
	public final String getText() {
		return text.trim().length() == 0 ? "" : text;
	}

	public final XmlElement nextChild() {
		return cursor < children.size() ? (XmlElement) children.elementAt(cursor++) : null;
	}

	public final void resetChildren() {
		cursor = 0;
	}

	/**
	 * The name, so only the empty element gives "".
	 */
	public final String toString() {
		return name;
	}

	/**
	 * Walks one segment from p and returns its end, or -1 if the chars run out first. With build
	 * set this element and its children are filled in on the way. Closing tags are not matched
	 * against names: each one just closes the innermost open element.
	 */
	private int parse(int p, boolean build) {
		// The open elements; their size is the depth, so at 0 the segment has not begun.
		Vector open = new Vector();
		while (p < limit) {
			if (buf[p] != '<') {
				// Text; outside the element it is the whitespace before it and is skipped.
				int t = p;
				while (p < limit && buf[p] != '<')
					p++;
				if (build && open.size() > 0)
					((XmlElement) open.lastElement()).text += decode(t, p);
				continue;
			}
			int e;
			if (startsWith(p, "<!--")) {
				if ((e = indexOf("-->", p + 4)) < 0)
					return -1;
				p = e + 3;
				continue;
			}
			if (startsWith(p, "<![CDATA[")) {
				// CDATA is text taken as it stands.
				if ((e = indexOf("]]>", p + 9)) < 0)
					return -1;
				if (build && open.size() > 0)
					((XmlElement) open.lastElement()).text += new String(buf, p + 9, e - p - 9);
				p = e + 3;
				continue;
			}
			if (startsWith(p, "<?")) {
				if ((e = indexOf("?>", p + 2)) < 0)
					return -1;
				p = e + 2;
				continue;
			}
			// A tag; a declaration such as <!DOCTYPE ...> is stepped over.
			if ((e = tagEnd(p)) < 0)
				return -1;
			// The name runs to whitespace or '>', or to a '/' that is not its first char.
			int n = p + 1;
			while (n < e && buf[n] > ' ' && (buf[n] != '/' || n == p + 1))
				n++;
			boolean top = open.size() == 0;
			if (buf[p + 1] == '/') {
				// A closing tag; one outside any element is a segment by itself.
				if (top) {
					if (build)
						name = new String(buf, p + 1, n - p - 1);
					return e + 1;
				}
				open.removeElementAt(open.size() - 1);
				if (open.size() == 0)
					return e + 1;
			} else if (buf[p + 1] != '!') {
				XmlElement element = build && !top ? new XmlElement() : this;
				if (build) {
					element.name = new String(buf, p + 1, n - p - 1);
					readAttributes(element, n, e);
					if (!top)
						((XmlElement) open.lastElement()).children.addElement(element);
				}
				// The stream header is never closed in the same segment, so it stands alone.
				boolean header = top && n == p + 14 && startsWith(p + 1, "stream:stream");
				if (buf[e - 1] == '/' || header) {
					if (top)
						return e + 1;
				} else {
					open.addElement(element);
				}
			}
			p = e + 1;
		}
		return -1;
	}

	/**
	 * Puts the name='value' pairs of buf[p..end) into element. Pairs without a quoted value are
	 * skipped.
	 */
	private void readAttributes(XmlElement element, int p, int end) {
		while (p < end) {
			if (buf[p] <= ' ' || buf[p] == '/') {
				p++;
				continue;
			}
			int k = p;
			while (p < end && buf[p] > ' ' && buf[p] != '=')
				p++;
			String key = new String(buf, k, p - k);
			while (p < end && buf[p] <= ' ')
				p++;
			if (p < end && buf[p] == '=') {
				p++;
				while (p < end && buf[p] <= ' ')
					p++;
				if (p < end && (buf[p] == '\'' || buf[p] == '"')) {
					char quote = buf[p];
					int v = ++p;
					while (p < end && buf[p] != quote)
						p++;
					if (key.length() > 0)
						element.attributes.put(key, decode(v, p));
					p++;
				}
			}
		}
	}

	/**
	 * Returns buf[from..to) with the five named entities and numeric references replaced.
	 * Anything else after '&' stays as it is.
	 */
	private String decode(int from, int to) {
		StringBuffer sb = new StringBuffer(to - from);
		for (int i = from; i < to; i++) {
			char c = buf[i];
			int semi = i + 1;
			// Entities are short, so the search for ';' stops after 10 chars.
			while (c == '&' && semi < to && semi - i < 10 && buf[semi] != ';')
				semi++;
			if (c == '&' && semi < to && buf[semi] == ';') {
				String entity = new String(buf, i + 1, semi - i - 1);
				int v = entity.equals("lt") ? '<' : entity.equals("gt") ? '>'
						: entity.equals("amp") ? '&' : entity.equals("apos") ? '\''
						: entity.equals("quot") ? '"' : -1;
				if (v < 0 && entity.startsWith("#")) {
					try {
						v = entity.startsWith("#x") ? Integer.parseInt(entity.substring(2), 16)
								: Integer.parseInt(entity.substring(1));
					} catch (NumberFormatException ex) {
						Utils.logError(ex, "XmlElement::decode");
					}
				}
				if (v >= 0 && v <= 0x10FFFF) {
					// A code point above 0xFFFF becomes a surrogate pair.
					if (v > 0xFFFF) {
						v -= 0x10000;
						sb.append((char) (0xD800 + (v >> 10)));
						v = 0xDC00 + (v & 0x3FF);
					}
					sb.append((char) v);
					i = semi;
					continue;
				}
			}
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Index of the '>' ending the tag at p, skipping any inside quoted values; -1 if none yet.
	 */
	private int tagEnd(int p) {
		char quote = 0;
		for (int i = p + 1; i < limit; i++) {
			char c = buf[i];
			if (quote != 0) {
				if (c == quote)
					quote = 0;
			} else if (c == '\'' || c == '"') {
				quote = c;
			} else if (c == '>') {
				return i;
			}
		}
		return -1;
	}

	private boolean startsWith(int p, String s) {
		if (p + s.length() > limit)
			return false;
		for (int i = 0; i < s.length(); i++)
			if (buf[p + i] != s.charAt(i))
				return false;
		return true;
	}

	private int indexOf(String s, int p) {
		for (; p + s.length() <= limit; p++)
			if (startsWith(p, s))
				return p;
		return -1;
	}
}
