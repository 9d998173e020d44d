/*
 * Shows short-lived message popups in a menu. Each added message gets the next counter value and a
 * 15000 ms task on one shared timer; when a task fires, onTimer removes every message numbered at
 * or below its counter. removeMessage drops all messages of one contact. Each change restores the
 * earlier selection index and logs any Throwable instead of passing it on.
 */
import java.util.Timer;

class PopupList extends Menu implements EventTarget {
  /**
   * Created on the first message and then reused by every message task.
   */
  private Timer timer;
  /**
   * Number given to the latest message; starts at 0, so the first message is 1.
   */
  private int counter = 0;

  public PopupList(FormHost formHost, int width, int height) {
    super(formHost, width, height);
  }

  /**
   * Before adding, this removes messages numbered two or more below the current counter. At
   * counter 5 it drops 1 to 3, keeps 4 and 5, and adds 6, so at most three remain. Each message
   * gets its own 15000 ms task on the list's one timer.
   */
  public final void addMessage(String text, int command, Contact contact, boolean separated) {
    try {
      removeOldMessages(counter - 2);

      int focusIndex = getSelectedIndex();
      // With nothing selected (-1) the new message goes to the top.
      if (focusIndex < 0) focusIndex = 0;

      ++counter;
      PopupMessageItem item = new PopupMessageItem(this, contact, text, counter, separated);
      item.setValue(1, command);
      item.setValue(4, command);
      // The new message takes the focused position, pushing the focused item down.
      insertItem(focusIndex, item);
      if (timer == null) timer = new Timer();
      // Timer ids from 0x1000000 up carry the message counter
      timer.schedule(new TimerCallbackTask(this, 16777216 + counter), 15000);

      // focusIndex was clamped to 0 or more, so this always runs and selects the new message.
      if (focusIndex >= 0) setSelectedIndex(focusIndex);

      refresh();
    } catch (Throwable err) {
      Utils.logError(err, "PopupList::addPopupMessage");
    }
  }

  public final void removeMessage(Contact contact) {
    try {
      int focusIndex = getSelectedIndex();

      int size = items.size();
      SelectableGrid item = null;
      PopupMessageItem popupItem = null;
      // Walks backwards so removing an item does not shift the indices still to visit.
      for (int i = size - 1; i >= 0; --i) {
        item = (SelectableGrid)items.elementAt(i);
        if (item instanceof PopupMessageItem) {
          popupItem = (PopupMessageItem)item;
          // Matches by reference, not equals, so only the very same Contact object counts.
          if (popupItem.getContact() == contact) {
            removeItem(i);
          }
        }
      }

      // Restores the old index number, which after removals may point at a different item.
      if (focusIndex >= 0) setSelectedIndex(focusIndex);
    } catch (Throwable err) {
      Utils.logError(err, "PopupList::removePopupMessage::2");
    }
  }

  public final void removeOldMessages(int counter0) {
    try {
      boolean removed = false;
      int focusIndex = getSelectedIndex();
      SelectableGrid item = null;
      PopupMessageItem popupItem = null;
      for (int i = items.size() - 1; i >= 0; --i) {
        item = (SelectableGrid) items.elementAt(i);
        if (item instanceof PopupMessageItem) {
          popupItem = (PopupMessageItem) item;
          // getIndex is the counter the message got when added; <= means the message numbered
          // counter0 itself also goes.
          if (popupItem.getIndex() <= counter0) {
            removeItem(i);
            removed = true;
          }
        }
      }
      if (focusIndex >= 0) setSelectedIndex(focusIndex);
      if (removed) {
        refresh();
      }
    } catch (Throwable err) {
      Utils.logError(err, "PopupList::removeOldPopupMessage");
    }
  }

  /**
   * Ids below 0x1000000 are ignored; id 0x1000007 removes message 7 and any older one.
   */
  public final void onTimer(int param) {
    if (param >= 16777216) {
      removeOldMessages(param - 16777216);
    }
  }
}
