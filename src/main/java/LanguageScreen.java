import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;

/**
 * Language selection screen
 *
 */
final class LanguageScreen extends BaseForm {
  /**
   * Items appear in Hashtable enumeration order, which is unspecified. Each key is kept as the
   * item's identifier.
   */
  public LanguageScreen(Display display, Hashtable localizations,
      ActionHandler handler, int handlerData) {
    super(display);
    setCallback(handler, handlerData);

    setTitle(Strings.get(357));

    // enumerate locales
    Enumeration keys = localizations.keys();
    while (keys.hasMoreElements()) {
      String key = (String) keys.nextElement();
      String title = (String) localizations.get(key);

      // on Nokia E61 add only the standart language
      if (Talk.platformName.indexOf("NokiaE61") != -1) {
        if (key.equals("standart")) {
          addItem(new MenuItem(key, title, ImageCache.getImage(32))); //For Nokia E61
          // and Russian if it is the current language
        } else if (Settings.language.equals("ru")) {
          if (key.equals("ru")) {
            addItem(new MenuItem(key, title, ImageCache.getImage(32))); //For Nokia E61
          }
        }
      } else {
        addItem(new MenuItem(key, title, ImageCache.getImage(32)));
      }

    }

    setFocus(0);

  }
}
