import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * A screen listing MenuItem entries. Each MenuItem's title is the entry's key and its key field
 * the text shown. Choosing an entry (fire, a tap or command 225) sends callbackId to the callback;
 * a checkable entry is ticked or unticked instead. Command 224 goes back.
 */
class BaseForm extends BaseScreen
{
  protected ActionHandler callback;
  protected int callbackId;
  private Vector entries = new Vector();
  private String statusText = "";

  public BaseForm(Display display)
  {
    super(display);
    addCommand(225, 2, 1);
    addCommand(224, 1, 2);
  }

  public BaseForm(Display display, ActionHandler callback, int callbackId)
  {
    this(display);
    setCallback(callback, callbackId);
  }

  public final void setCallback(ActionHandler callback, int callbackId)
  {
    this.callback = callback;
    this.callbackId = callbackId;
  }

  public final void addItem(MenuItem item)
  {
    entries.addElement(item);
    ListItem row = new ListItem(this, new TextData(getText(item), getPlainFont(), getTextColor()), item.icon, true);
    row.setValue(1, 225);
    row.setValue(4, 225);
    append(row);
  }

  public void handleCommand(int id)
  {
    int i = getSelectedIndex();
    if (id == 225)
    {
      if (i >= 0 && i < entries.size())
      {
        MenuItem item = (MenuItem) entries.elementAt(i);
        if (item.checkable)
        {
          item.checked = !item.checked;
          ListItem row = (ListItem) content.getItem(i);
          row.textData = new TextData(getText(item), getPlainFont(), getTextColor());
          row.resize(row.width, row.height);
          repaint();
        }
        else if (callback != null)
        {
          callback.handleCommand(callbackId);
        }
      }
    }
    else if (id == 224)
    {
      goBack();
    }
    else if (callback != null && callback != this)
    {
      callback.handleCommand(id);
    }
    else
    {
      super.handleCommand(id);
    }
  }

  public void removeAllItems()
  {
    entries.removeAllElements();
    super.removeAllItems();
  }

  /**
   * Index of the entry whose key (MenuItem.title) is given, -1 if none.
   */
  public final int indexOfKey(String key)
  {
    for (int i = 0; i < entries.size(); i++)
    {
      if (((MenuItem) entries.elementAt(i)).title.equals(key))
      {
        return i;
      }
    }
    return -1;
  }

  /**
   * Index of the entry whose shown text (MenuItem.key) is given, -1 if none.
   */
  public final int indexOfItem(String text)
  {
    for (int i = 0; i < entries.size(); i++)
    {
      if (((MenuItem) entries.elementAt(i)).key.equals(text))
      {
        return i;
      }
    }
    return -1;
  }

  /**
   * Key of the focused entry, "" when none.
   */
  public final String getSelectedKey()
  {
    int i = getSelectedIndex();
    return (i >= 0 && i < entries.size()) ? ((MenuItem) entries.elementAt(i)).title : "";
  }

  public final Vector getItems()
  {
    return entries;
  }

  /**
   * A line shown under the entries, such as why a folder could not be listed.
   */
  public final void setStatusText(String text)
  {
    statusText = text;
    repaint();
  }

  protected void paint(Graphics g)
  {
    super.paint(g);
    if (statusText.length() > 0)
    {
      g.setFont(getPlainFont());
      g.setColor(getTextColor());
      g.drawString(statusText, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
    }
  }

  private static String getText(MenuItem item)
  {
    return item.checkable ? (item.checked ? "[x] " : "[ ] ") + item.key : item.key;
  }
}
