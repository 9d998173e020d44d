import javax.microedition.lcdui.Graphics;

/**
 * A list of entries used as a bar or a menu: MenuBar (options menus and the screens' bars),
 * TabBar (tabs, laid out left to right) and PopupList. Its entries take their colours from it.
 */
class Menu extends ScrollList
{
  protected boolean framed;
  protected int borderColor;
  protected int itemBackgroundColor = 0xFFFFFF;
  protected int selectedTextColor;

  public Menu(FormHost host, int width, int height)
  {
    this(host, width, height, 0);
  }

  /**
   * Orientation 1 lays the entries out left to right.
   */
  public Menu(FormHost host, int width, int height, int orientation)
  {
    super(host, width, height);
    horizontal = (orientation == 1);
  }

  public void paintCell(Graphics g, boolean focused)
  {
    super.paintCell(g, focused);
    if (framed)
    {
      g.setColor(borderColor);
      g.drawRect(0, 0, width - 1, height - 1);
    }
  }

  public final void setBorderColor(int color)
  {
    borderColor = color;
  }

  public final void setItemBackgroundColor(int color)
  {
    itemBackgroundColor = color;
  }

  public final void setSelectedTextColor(int color)
  {
    selectedTextColor = color;
  }

  public final void selectPrevious()
  {
    move(-1);
  }

  public final void selectNext()
  {
    move(1);
  }

  public void setActiveTab(int index)
  {
    select(index, true);
  }

  public int getFillColor()
  {
    return itemBackgroundColor;
  }

  public int getFocusTextColor()
  {
    return selectedTextColor;
  }
}
