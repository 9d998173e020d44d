import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Provides functionality to locate smile codes in arbitrary text.
 */
final class SmileTable {
	/**
	 * These tables are filled lazily on the first call of any getter.
	 */
	private static Vector smileImages;
	private static Hashtable smileCodes;
	private static Hashtable smileTexts;
	private static int smileSize;

	/**
	 * Loads the smile image file and the corresponding smile map.
	 */
	private static void loadSmiles() {
		// The tables are created before the try block. After a failed load they stay empty but
		// non-null, so loading is not retried.
		smileImages = new Vector();
		smileCodes = new Hashtable();
		smileTexts = new Hashtable();
		try {
			Image sourceImage = Utils.loadImage("/smiles.png");
			String line;
			int imageCount = 0;

			LineReader.open("/smiles.txt");
			int imagesPerLine = 0;
			while ((line = LineReader.readLine()) != null) {
				// The first line of smiles.txt is the tile size in pixels. Each later line
				// describes one image.
				if (imageCount == 0) {
					smileSize = Integer.parseInt(line);
					imagesPerLine = sourceImage.getWidth() / smileSize;
				}
				else {
					int nextIndex = smileImages.size();
					// Tiles are cut row by row. A sheet 160 px wide with size 16 holds 10 per row,
					// so index 12 is at x=32, y=16.
					smileImages.addElement(Image.createImage(sourceImage, nextIndex % imagesPerLine * smileSize, nextIndex / imagesPerLine * smileSize, smileSize, smileSize, 0));
					int index2 = -1;
					boolean first = true;
					String delimiter = "\t";
					int delimiterLength = "\t".length();
					int start = 0;
					// The line is split on tabs. Every code maps to this image index, and the
					// first code becomes the primary text.
					while (start < line.length()) {
						if ((index2 = line.indexOf(delimiter, start)) == -1)
							index2 = line.length();
						String code = line.substring(start, index2);
						// A code repeated on a later line overwrites the earlier mapping.
						smileCodes.put(code, new Integer(nextIndex));
						if (first) {
							smileTexts.put(new Integer(nextIndex), code);
							first = false;
						}
						start = index2 + delimiterLength;
					}
				}
				++imageCount;
			}
			LineReader.close();
		}
		catch (Throwable ex) {
			Utils.logError(ex, "Smiles::loadSmiles");
		}
	}

	/**
	 * Gets the primary smile code for a given image index.
	 * @param code The code to look up.
	 */
	public static String getSmileText(int code) {
		if (smileTexts == null)
			loadSmiles();
		if (smileTexts.containsKey(new Integer(code)))
			return (String)smileTexts.get(new Integer(code));
		return "";
	}

	/**
	 * Gets the smile image for a given code.
	 * @param code The code to look up.
	 */
	public static Image getSmileImage(int code) {
		if (smileImages == null)
			loadSmiles();
		// Indices out of range return null.
		if (smileImages != null && code >= 0 && code < smileImages.size())
			return (Image)smileImages.elementAt(code);
		return null;
	}

	/**
	 * Gets the smile size.
	 */
	public static int getSmileSize() {
		if (smileImages == null)
			loadSmiles();
		return smileSize;
	}

	/**
	 * Gets the number of smiles available.
	 */
	public static int getSmileCount() {
		if (smileImages == null)
			loadSmiles();
		if (smileImages != null)
			return smileImages.size();
		return 0;
	}

	/**
	 * Finds the longest smile code present in a given text.
	 * @param text The text to find smiles in.
	 * @return An array holding the position, the smile index and the smile code, or null if none is found.
	 */
	public static Object[] findSmileIn(String text) {
		if (smileCodes == null)
			loadSmiles();
		if (smileCodes != null) {
			Object[] smileData = null;
			Enumeration codeList = smileCodes.keys();
			while (codeList.hasMoreElements()) {
				String code = (String)codeList.nextElement();
				int position;
				// Every code is scanned, and each match reports the first occurrence of that code.
				if ((position = text.indexOf(code)) != -1) {
					if (smileData == null)
						smileData = new Object[3];
					// The longest code wins. Among equal lengths, the winner depends on the
					// Hashtable enumeration order.
					if (smileData[2] == null || ((String)smileData[2]).length() < code.length()) {
						smileData[0] = new Integer(position);
						smileData[1] = smileCodes.get(code);
						smileData[2] = code;
					}
				}
			}
			return smileData;
		}
		return null;
	}

}
