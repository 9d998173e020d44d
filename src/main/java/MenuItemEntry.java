import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One line of an options menu: the hotkey picture, a tick when checked, an optional icon and the
 * title. cmdId is the command the menu sends when the line is chosen.
 */
final class MenuItemEntry extends SelectableGrid
{
  int cmdId;
  private String title;
  private boolean checked;
  private int hotkey;
  private Image icon;

  public MenuItemEntry(FormHost owner, int cmdId, String title, boolean checked, int hotkey, boolean resetList, Image icon)
  {
    super(owner);
    this.cmdId = cmdId;
    this.title = title;
    this.checked = checked;
    this.hotkey = hotkey;
    this.icon = icon;
  }

  public final void paintCell(Graphics g, boolean focused)
  {
    int x = 2;
    int h = getRowCount();
    Image key = getHotkeyImage();
    if (key != null)
    {
      g.drawImage(key, x, h / 2, Graphics.LEFT | Graphics.VCENTER);
      x += key.getWidth() + 2;
    }
    Image mark = checked ? ImageCache.getImage(36) : icon;
    if (mark != null)
    {
      g.drawImage(mark, x, h / 2, Graphics.LEFT | Graphics.VCENTER);
      x += mark.getWidth() + 2;
    }
    g.setFont(getScreen().getPlainFont());
    g.setColor(focused ? getScreen().getFocusTextColor() : getScreen().getTextColor());
    g.drawString(title, x, (h - getScreen().getPlainFont().getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
  }

  public final int getRowCount()
  {
    return getScreen().getPlainFont().getHeight() + 4;
  }

  public final void resize(int width, int height)
  {
    this.width = width;
    this.height = height;
  }

  public final int getItemWidth()
  {
    Image key = getHotkeyImage();
    Image mark = checked ? ImageCache.getImage(36) : icon;
    return getScreen().getPlainFont().stringWidth(title) + 6
      + (key != null ? key.getWidth() + 2 : 0) + (mark != null ? mark.getWidth() + 2 : 0);
  }

  public final int getHotkey()
  {
    return hotkey;
  }

  /**
   * The hotkey strip holds the keys in keypad order: 1 to 9, '*', 0, '#'.
   */
  private Image getHotkeyImage()
  {
    int index = "123456789*0#".indexOf((char) hotkey);
    return (hotkey > 0 && index >= 0) ? ImageCache.getImage(6 + index) : null;
  }
}
