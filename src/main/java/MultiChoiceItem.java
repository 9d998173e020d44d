/*
 * Extends ChoiceItem into a multi-select list whose entries carry a checked flag; the checked keys
 * are joined into the value shown on the form. Editing happens in the popup list held in commands:
 * handleCommand takes 255 as done, 254 on the ">..." entry as a request for a new JID, 253 as
 * accepting the typed JID, 252 as leaving the JID box, and passes anything else to ChoiceItem.
 */
import java.util.Hashtable;

final class MultiChoiceItem extends ChoiceItem {

  private CommandTextBox jidBox;

  public MultiChoiceItem(FormHost formHost, String label) {
    super(formHost, label);
    // Registers command 255, which handleCommand treats as leaving the popup list.
    commands.addCommand(255, 2, 1);
  }

  public final void addCheckableOption(int index, String key, String value, boolean checked) {
    items.insertElementAt(new MenuItem(key, value, checked), index);
  }

  /**
   * Maps every checkable item's title to its checked flag, unchecked ones included; items sharing
   * a title collapse into one entry.
   */
  public final Hashtable getSelectedMap() {
    MenuItem item = null;
    Hashtable selectedMap = new Hashtable();
    for (int i = items.size() - 1; i >= 0; --i) {
      item = (MenuItem)items.elementAt(i);
      if (item.checkable) {
        selectedMap.put(item.title, new Boolean(item.checked));
      }
    }
    return selectedMap;
  }

  /**
   * Joins the keys of checked items with ", " and cuts the trailing separator: a and b checked
   * gives "a, b, ", then "a, b"; none checked leaves "".
   */
  public final void updateValue() {
    MenuItem item = null;
    String value = "";
    for (int i = 0; i < items.size(); ++i) {
      item = (MenuItem)items.elementAt(i);
      if (item.checkable && item.checked) {
        value += item.key + ", ";
      }
    }
    if (value.length() > 2) {
      value = value.substring(0, value.length() - 2);
    }
    this.value = value;
  }

  public final void handleCommand(int command) {
    if (command == 255) {
      // Copies the edited items back from the popup, releases it, recomputes the value, returns to
      // the form screen and fires 12.
      items = commands.getItems();
      commands = null;

      updateValue();

      getScreen().getDisplay().setCurrent(getScreen().getDisplayable());

      fireCommand(12);
    }
    else if (command == 254 && commands.getSelectedKey().equals(">...")) {
      // The "Add JID ..." entry asks for a JID, which joins the options checked
      jidBox = new CommandTextBox(this, getScreen().getDisplay(), commands.getTitle(), "");
      jidBox.addCommandByKey(253, 2, 4);
      jidBox.addCommandByKey(252, 4, 3);
      jidBox.show(commands);
    }
    else if (command == 253) {
      items = commands.getItems();
      // Inserts the typed JID checked, just before the last entry, then finishes as for 255.
      addCheckableOption(items.size() - 1, jidBox.getString(), jidBox.getString(), true);
      handleCommand(255);
    }
    else if (command == 252) {
      // Backing out of the JID box returns to the popup list without adding anything.
      getScreen().getDisplay().setCurrent(commands);
    }
    else {
      super.handleCommand(command);
    }
  }
}
