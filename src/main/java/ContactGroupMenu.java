/*
 * Builds a menu of contact groups: each non-empty group name from the table, a Contacts entry when
 * the table lacks one, and a trailing "..." entry, then focuses a starting entry.
 */
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;

final class ContactGroupMenu extends BaseForm {

  public ContactGroupMenu(Display display, ActionHandler handler, int commandId, Hashtable groups, String defaultGroup) {
    super(display, handler, commandId);
    setTitle(Strings.get(247));

    for (Enumeration e = groups.keys(); e.hasMoreElements(); ) {
      String group = (String)e.nextElement();
      if (group.length() > 0) {
        addItem(new MenuItem(group, ImageCache.getImage(32)));
      }
    }
    if (!groups.containsKey("Contacts")) {
      addItem(new MenuItem("Contacts", Strings.get(141), ImageCache.getImage(32)));
    }
    addItem(new MenuItem("...", Strings.get(248), ImageCache.getImage(32)));

    // An empty default falls back to Contacts, which the steps above always put in the menu.
    setFocus(indexOfKey(defaultGroup.length() > 0 ? defaultGroup : "Contacts"));
  }
}
