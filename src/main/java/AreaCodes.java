import java.util.Hashtable;

// Класс AreaCodes — это список телефонных кодов стран и регионов
final class AreaCodes {
	// Поля класса AreaCodes
	private static Hashtable countries; // список стран и регионов
	
	// Метод loadCountries загружает список стран с описаниями
	private static void loadCountries() {
		// The table is created before reading, so a read failure leaves it partial or empty and it
		// is not loaded again.
		countries = new Hashtable();
		try {
			LineReader.open("/dest.txt");
			String line = null;
			while ((line = LineReader.readLine()) != null) {
				// Lines are code, tab, name; lines without a tab or with an empty part are
				// skipped.
				int tab = line.indexOf('\t');
				if (tab != -1) {
					String code = line.substring(0, tab).trim();
					String country = line.substring(tab + 1).trim();
					if (code.length() > 0 && country.length() > 0) {
						// Keys carry a leading "+", e.g. "44" is stored as "+44".
						countries.put("+" + code, country);
					}
				}
			}
			LineReader.close();
		} catch (Throwable exception) {
			Utils.logError(exception, "AreaCodes::loadCountries");
		}
	}

	// Метод matchPrefix распознаёт префикс страны
	public static String matchPrefix(final String phone) {
		// распознаём код
		if (countries == null) {
			loadCountries();
		}
		// Tries ever shorter prefixes so the longest known code wins; the phone must include the
		// "+" to match, and no match or an empty phone gives "".
		for (int length = phone.length(); length > 0; length--) {
			String match = phone.substring(0, length);
			if (countries.containsKey(match)) {
				return match;
			}
		}
		return "";
	}
	
	// Метод lookupCountry возвращает название страны/региона по его коду
	public static String lookupCountry(final String prefix) {
		if (countries == null) {
			loadCountries();
		}
		if (countries.containsKey(prefix)) {
			return (String)countries.get(prefix);
		} else {
			return "";
		}
	}
}
