import java.util.Hashtable;

/**
 * Localised texts by numeric id. Each language is a bundled resource "/lang_XX.txt" of CRLF lines
 * "id<TAB>text", read through LineReader; in the text the two characters "\n" stand for a newline.
 */
final class Strings {
	/**
	 * Texts of the current language keyed by Integer id. Null until the first setLanguage call, so
	 * get returns "" before that.
	 */
	private static Hashtable texts;

	/**
	 * Returns the text with the given id, or "" when the id is unknown.
	 */
	public static String get(int id) {
		if (texts == null)
			return "";
		String text = (String)texts.get(new Integer(id));
		if (text == null)
			return "";
		return text;
	}

	/**
	 * Loads the string table of a language, e.g. "en" reads "/lang_en.txt". The new table replaces
	 * the current one only when the whole file was read; after a failure the texts loaded before
	 * stay in use, or the partial table if nothing was loaded yet.
	 */
	public static void setLanguage(String lang) {
		Hashtable table = new Hashtable();
		try {
			LineReader.open("/lang_" + lang + ".txt");
			String line;
			while ((line = LineReader.readLine()) != null)
				parseLine(table, line);
			LineReader.close();
			texts = table;
		} catch (Throwable e) {
			LineReader.close();
			Utils.logError(e, "Strings::setLanguage");
			if (texts == null)
				texts = table;
		}
	}

	/**
	 * Adds one "id<TAB>text" line to the table. Lines without a tab or with a non-numeric id (such
	 * as blank or comment lines) are skipped; a later line with the same id wins.
	 */
	private static void parseLine(Hashtable table, String line) {
		// A byte order mark at the start of the file would otherwise spoil the first id.
		if (line.length() > 0 && line.charAt(0) == '\uFEFF')
			line = line.substring(1);
		int tab = line.indexOf('\t');
		if (tab <= 0)
			return;
		int id;
		try {
			id = Integer.parseInt(line.substring(0, tab).trim());
		} catch (NumberFormatException e) {
			return;
		}
		table.put(new Integer(id), unescape(line.substring(tab + 1)));
	}

	/**
	 * Turns each "\n" pair into a newline character; everything else is kept as it is.
	 */
	private static String unescape(String text) {
		int index = text.indexOf("\\n");
		if (index == -1)
			return text;
		StringBuffer buffer = new StringBuffer(text.length());
		int start = 0;
		while (index != -1) {
			buffer.append(text.substring(start, index));
			buffer.append('\n');
			start = index + 2;
			index = text.indexOf("\\n", start);
		}
		buffer.append(text.substring(start));
		return buffer.toString();
	}
}
