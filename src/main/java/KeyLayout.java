/**
 * Multi-tap key layouts: the characters that digit keys 0..9 cycle through. Every string holds its
 * own digit, because TextInputField lets a long-pressed digit pick itself out of the key's letters.
 * Key 0 has no space here; TextInputField prepends one when 0 is the space key.
 */
final class KeyLayout {
	/**
	 * Punctuation on key 1, shared by every layout and both cases.
	 */
	private static final String PUNCTUATION = ".,?!1@'-_():;&/%*#+<=>\"$";

	/**
	 * The Latin phone keypad, layout "standart".
	 */
	private static final String[] STANDART_LOWER = {
		"0", PUNCTUATION, "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"
	};
	private static final String[] STANDART_UPPER = {
		"0", PUNCTUATION, "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"
	};

	/**
	 * The Cyrillic phone keypad, layout "ru", with \u0451 (yo) after \u0435 (ye) on key 3. Written
	 * as escapes so the source does not depend on the compiler's encoding; CLDC's toUpperCase
	 * does not cover Cyrillic, so the capitals are spelled out too.
	 */
	private static final String[] RU_LOWER = {
		"0", PUNCTUATION,
		"\u0430\u0431\u0432\u04332",           // абвг2
		"\u0434\u0435\u0451\u0436\u04373",     // деёжз3
		"\u0438\u0439\u043a\u043b4",           // ийкл4
		"\u043c\u043d\u043e\u043f5",           // мноп5
		"\u0440\u0441\u0442\u04436",           // рсту6
		"\u0444\u0445\u0446\u04477",           // фхцч7
		"\u0448\u0449\u044a\u044b8",           // шщъы8
		"\u044c\u044d\u044e\u044f9"            // ьэюя9
	};
	private static final String[] RU_UPPER = {
		"0", PUNCTUATION,
		"\u0410\u0411\u0412\u04132",           // АБВГ2
		"\u0414\u0415\u0401\u0416\u04173",     // ДЕЁЖЗ3
		"\u0418\u0419\u041a\u041b4",           // ИЙКЛ4
		"\u041c\u041d\u041e\u041f5",           // МНОП5
		"\u0420\u0421\u0422\u04236",           // РСТУ6
		"\u0424\u0425\u0426\u04277",           // ФХЦЧ7
		"\u0428\u0429\u042a\u042b8",           // ШЩЪЫ8
		"\u042c\u042d\u042e\u042f9"            // ЬЭЮЯ9
	};

	/**
	 * Returns the characters of digit key 0..9 for a layout ("standart" or "ru") and case
	 * ("LOWER_CASE" or "UPPER_CASE"). An unknown layout falls back to "standart", any case name
	 * other than "UPPER_CASE" gives lower case, and a key outside 0..9 gives "".
	 */
	public static String getKeys(String layoutName, String caseName, int key) {
		if (key < 0 || key > 9)
			return "";
		boolean upper = "UPPER_CASE".equals(caseName);
		if ("ru".equals(layoutName))
			return upper ? RU_UPPER[key] : RU_LOWER[key];
		return upper ? STANDART_UPPER[key] : STANDART_LOWER[key];
	}
}
