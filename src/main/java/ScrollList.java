import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A scrolling list of items laid out top to bottom, or left to right when horizontal. It hosts
 * its items: the colours, fonts and commands they ask for come from the list, which passes what
 * it does not answer itself on to its own host. Items of a horizontal list are sized with
 * resize(cross size, length) and report their length with getRowCount().
 */
class ScrollList extends SelectableGrid implements FormHost
{
  protected Vector items = new Vector();
  protected boolean wrapSelection;
  protected boolean scrollbarVisible;
  protected boolean horizontal;
  /** Items shorter than the list in all are centred in it. */
  protected boolean centred;
  protected int backgroundColor = 0xFFFFFF;
  protected int textColor;
  protected int selectionColor = 0xD6D9E5;
  protected int separatorColor = 0x808080;
  protected int clientWidth;
  protected int clientHeight;
  protected int leftMargin;
  protected int rightMargin;
  protected int topPadding;
  protected int bottomPadding;
  protected int selectedIndex = -1;
  protected int selectedLeft;
  protected int selectedWidth;
  protected int scrollOffset;
  protected ScrollBar scrollBar = new ScrollBar();
  /** Set by the screens on their content; kept for them. */
  boolean modalScreen;
  boolean progressShown;
  boolean animated;
  boolean settingsShown;
  private Font font;
  private int pressedIndex = -1;

  public ScrollList(FormHost host, int width, int height)
  {
    super(host);
    this.width = width;
    this.height = height;
    clientWidth = width;
    clientHeight = height;
  }

  public void paintCell(Graphics g, boolean focused)
  {
    try
    {
      g.setColor(backgroundColor);
      g.fillRect(0, 0, clientWidth, clientHeight);
      int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
      g.clipRect(0, 0, clientWidth, clientHeight);
      int pos = getStart();
      int total = getContentSize();
      for (int i = 0; i < items.size(); i++)
      {
        SelectableGrid item = getItem(i);
        int size = item.getRowCount();
        if (i == selectedIndex)
        {
          selectedLeft = pos;
          selectedWidth = size;
        }
        int at = pos - scrollOffset;
        if (at + size > 0 && at < (horizontal ? clientWidth : clientHeight))
        {
          int dx = horizontal ? leftMargin + at : leftMargin;
          int dy = horizontal ? topPadding : topPadding + at;
          // Items with nothing to act on (text, pictures) get no selection bar
          if (i == selectedIndex && focused && !horizontal && !(item instanceof Label) && !(item instanceof ImageItem))
          {
            g.setColor(selectionColor);
            g.fillRect(0, dy, clientWidth, size);
          }
          g.translate(dx, dy);
          item.paintCell(g, i == selectedIndex && (focused || horizontal));
          g.translate(-dx, -dy);
        }
        pos += size;
      }
      if (scrollbarVisible && !horizontal && total > getInnerHeight())
      {
        scrollBar.paint(g, clientWidth - scrollBar.getWidth(), clientHeight, scrollOffset, total);
      }
      g.setClip(cx, cy, cw, ch);
    }
    catch (Throwable t)
    {
      Utils.logError(t, "ScrollList::paintCell");
    }
  }

  public int getRowCount()
  {
    return height;
  }

  public void resize(int width, int height)
  {
    this.width = width;
    this.height = height;
    setSize(width, height);
  }

  /**
   * Sets the list area; the items are sized again when its width changes.
   */
  public void setSize(int width, int height)
  {
    boolean changed = (width != clientWidth) || horizontal;
    clientWidth = width;
    clientHeight = height;
    if (changed)
    {
      for (int i = 0; i < items.size(); i++)
      {
        sizeItem(getItem(i));
      }
    }
    refresh();
  }

  public final int getWidth()
  {
    return width;
  }

  public final int getHeight()
  {
    return height;
  }

  public final int getInnerWidth()
  {
    return clientWidth - leftMargin - rightMargin - (scrollbarVisible ? scrollBar.getWidth() : 0);
  }

  public final int getInnerHeight()
  {
    return clientHeight - topPadding - bottomPadding;
  }

  /**
   * Margins in the order top, left, bottom, right.
   */
  public final void setMargins(int top, int left, int bottom, int right)
  {
    topPadding = top;
    leftMargin = left;
    bottomPadding = bottom;
    rightMargin = right;
    setSize(clientWidth, clientHeight);
  }

  public final void setFont(Font font)
  {
    this.font = font;
  }

  public final void setBackgroundColor(int color)
  {
    backgroundColor = color;
  }

  public final void setTextColor(int color)
  {
    textColor = color;
  }

  public final void setSelectionColor(int color)
  {
    selectionColor = color;
  }

  public final void setSeparatorColor(int color)
  {
    separatorColor = color;
  }

  public final int add(SelectableGrid item)
  {
    insertItem(items.size(), item);
    return items.size() - 1;
  }

  /**
   * The first selectable item added to a list without a selection becomes selected.
   */
  public final void insertItem(int index, SelectableGrid item)
  {
    items.insertElementAt(item, index);
    sizeItem(item);
    if (selectedIndex < 0 && isSelectable(item))
    {
      selectedIndex = index;
    }
    else if (selectedIndex >= index && selectedIndex < items.size() - 1)
    {
      // The selection stays on its item
      selectedIndex++;
    }
    refresh();
  }

  public final void removeItem(int index)
  {
    items.removeElementAt(index);
    if (selectedIndex > index || selectedIndex >= items.size())
    {
      selectedIndex--;
    }
    refresh();
  }

  public final void clear()
  {
    items.removeAllElements();
    selectedIndex = -1;
    scrollOffset = 0;
    refresh();
  }

  public final SelectableGrid getItem(int index)
  {
    return (SelectableGrid) items.elementAt(index);
  }

  public final int getItemCount()
  {
    return items.size();
  }

  public final int getSelectedIndex()
  {
    return selectedIndex;
  }

  public final void setSelectedIndex(int index)
  {
    select(index, true);
  }

  /**
   * Selects an item, and with scroll set brings it into view.
   */
  public final void select(int index, boolean scroll)
  {
    if (index >= -1 && index < items.size())
    {
      selectedIndex = index;
      if (scroll && index >= 0)
      {
        makeVisible(index, 1);
      }
      redraw();
    }
  }

  /**
   * Counts the item sizes again and keeps the scroll position inside the content.
   */
  public final void refresh()
  {
    int max = getContentSize() - (horizontal ? clientWidth - leftMargin - rightMargin : getInnerHeight());
    if (scrollOffset > max)
    {
      scrollOffset = max;
    }
    if (scrollOffset < 0)
    {
      scrollOffset = 0;
    }
    redraw();
  }

  /**
   * Up and down (left and right when horizontal) move the selection or scroll a tall item; the
   * other keys go to the selected item.
   */
  public void handleSoftKey(int key)
  {
    if (key == (horizontal ? Canvas.LEFT : Canvas.UP))
    {
      move(-1);
    }
    else if (key == (horizontal ? Canvas.RIGHT : Canvas.DOWN))
    {
      move(1);
    }
    else if (selectedIndex >= 0 && selectedIndex < items.size())
    {
      getItem(selectedIndex).handleSoftKey(key);
    }
  }

  public void handleKeyCode(int key)
  {
    if (key == (horizontal ? Canvas.LEFT : Canvas.UP) || key == (horizontal ? Canvas.RIGHT : Canvas.DOWN))
    {
      handleSoftKey(key);
    }
    else if (selectedIndex >= 0 && selectedIndex < items.size())
    {
      getItem(selectedIndex).handleKeyCode(key);
    }
  }

  public void onKeyRelease(int key)
  {
    if (selectedIndex >= 0 && selectedIndex < items.size())
    {
      getItem(selectedIndex).onKeyRelease(key);
    }
  }

  /**
   * Pointer events 9 (press), 10 (drag) and 11 (release) at x, y inside the list; a press selects
   * the item under it, and all three reach the item pressed in its own coordinates.
   */
  public void handleEvent(int type, int x, int y)
  {
    int along = (horizontal ? x - leftMargin : y - topPadding) + scrollOffset;
    int pos = getStart();
    int index = (type == 9) ? -1 : pressedIndex;
    int start = 0;
    for (int i = 0; i < items.size(); i++)
    {
      int size = getItem(i).getRowCount();
      if ((type == 9 && along >= pos && along < pos + size) || i == index)
      {
        index = i;
        start = pos;
        break;
      }
      pos += size;
    }
    if (index < 0 || index >= items.size())
    {
      return;
    }
    SelectableGrid item = getItem(index);
    int cross = horizontal ? y - topPadding : x - leftMargin;
    if (type == 9)
    {
      pressedIndex = index;
      if (isSelectable(item))
      {
        select(index, false);
      }
      item.selectCell(cross, along - start);
    }
    else if (type == 10)
    {
      item.activateCell(cross, along - start);
    }
    else
    {
      pressedIndex = -1;
      item.deselectCell(cross, along - start);
    }
    redraw();
  }

  public void selectCell(int x, int y)
  {
    handleEvent(9, x, y);
  }

  public void activateCell(int x, int y)
  {
    handleEvent(10, x, y);
  }

  public void deselectCell(int x, int y)
  {
    handleEvent(11, x, y);
  }

  /**
   * Adds a row of text that is not one of the list's own kind of items, such as a heading.
   */
  public final void addEntry(String text, int color, Contact group, boolean selectable)
  {
    add(new ListItem(this, new TextData(text, getBoldFont(), color), null, selectable));
  }

  public final int getBackgroundColor()
  {
    return backgroundColor;
  }

  public final int getFocusColor()
  {
    return selectionColor;
  }

  public final int getPanelColor()
  {
    return 0xE9E9E9;
  }

  public final Font getTitleFont()
  {
    return getBoldFont();
  }

  public final Font getTextFont()
  {
    return getPlainFont();
  }

  // FormHost: the list answers sizes, fonts and its colours, the rest goes to its host

  public void handleCommand(int id)
  {
    getScreen().handleCommand(id);
  }

  public int getFormWidth()
  {
    return getInnerWidth();
  }

  public int getFormHeight()
  {
    return getInnerHeight();
  }

  public Displayable getDisplayable()
  {
    return getScreen().getDisplayable();
  }

  public Display getDisplay()
  {
    return getScreen().getDisplay();
  }

  public void redraw()
  {
    getScreen().redraw();
  }

  public Font getPlainFont()
  {
    return font != null ? font : getScreen().getPlainFont();
  }

  public Font getBoldFont()
  {
    Font f = getPlainFont();
    return Font.getFont(f.getFace(), Font.STYLE_BOLD, f.getSize());
  }

  public int getFocusFillColor()
  {
    return selectionColor;
  }

  public int getFillColor()
  {
    return backgroundColor;
  }

  public int getFocusTextColor()
  {
    return textColor;
  }

  public int getTextColor()
  {
    return textColor;
  }

  public int getBorderColor()
  {
    return separatorColor;
  }

  public int getSliderColor()
  {
    return getScreen().getSliderColor();
  }

  public int getSliderThumbColor()
  {
    return getScreen().getSliderThumbColor();
  }

  public boolean hasPointerEvents()
  {
    return getScreen().hasPointerEvents();
  }

  /**
   * An item's size changed: the positions are counted again.
   */
  public void itemResized(SelectableGrid item, int heightChange)
  {
    refresh();
  }

  public void setNext(FormHost next)
  {
    getScreen().setNext(next);
  }

  /**
   * Sizes every item again, as after a change of font.
   */
  public void layoutItems()
  {
    for (int i = 0; i < items.size(); i++)
    {
      sizeItem(getItem(i));
    }
    refresh();
  }

  public boolean isVisible()
  {
    return getScreen().isVisible();
  }

  public void openMenu()
  {
    getScreen().openMenu();
  }

  protected final void move(int direction)
  {
    int view = horizontal ? clientWidth - leftMargin - rightMargin : getInnerHeight();
    int step = Math.max(getPlainFont().getHeight(), Settings.pageScroll ? view - getPlainFont().getHeight() : 0);
    if (selectedIndex >= 0 && selectedIndex < items.size() && !horizontal)
    {
      // A selected item taller than the view is scrolled through before the selection moves
      int top = getPosition(selectedIndex);
      int bottom = top + getItem(selectedIndex).getRowCount();
      if (direction > 0 && bottom > scrollOffset + view)
      {
        scrollOffset = Math.min(scrollOffset + step, bottom - view);
        refresh();
        return;
      }
      if (direction < 0 && top < scrollOffset)
      {
        scrollOffset = Math.max(scrollOffset - step, top);
        refresh();
        return;
      }
    }
    int n = items.size();
    int i = selectedIndex;
    for (int k = 0; k < n; k++)
    {
      i += direction;
      if (i < 0 || i >= n)
      {
        if (!wrapSelection)
        {
          i = -1;
          break;
        }
        i = (i < 0) ? n - 1 : 0;
      }
      if (isSelectable(getItem(i)))
      {
        break;
      }
    }
    if (i >= 0 && i < n && i != selectedIndex && isSelectable(getItem(i)))
    {
      selectedIndex = i;
      makeVisible(i, direction);
    }
    else
    {
      // Nothing more to select that way: show what is left of the content
      scrollOffset += direction * step;
    }
    refresh();
  }

  private void makeVisible(int index, int direction)
  {
    int view = horizontal ? clientWidth - leftMargin - rightMargin : getInnerHeight();
    int top = getPosition(index);
    int size = getItem(index).getRowCount();
    if (size > view)
    {
      scrollOffset = (direction > 0) ? top : top + size - view;
    }
    else if (top < scrollOffset)
    {
      scrollOffset = top;
    }
    else if (top + size > scrollOffset + view)
    {
      scrollOffset = top + size - view;
    }
  }

  private int getPosition(int index)
  {
    int pos = getStart();
    for (int i = 0; i < index; i++)
    {
      pos += getItem(i).getRowCount();
    }
    return pos;
  }

  private int getContentSize()
  {
    return getItemsSize() + getStart();
  }

  /**
   * Where the first item starts: 0, or the centring offset.
   */
  private int getStart()
  {
    return centred ? Math.max(0, ((horizontal ? clientWidth : getInnerHeight()) - getItemsSize()) / 2) : 0;
  }

  private int getItemsSize()
  {
    int size = 0;
    for (int i = 0; i < items.size(); i++)
    {
      size += getItem(i).getRowCount();
    }
    return size;
  }

  private void sizeItem(SelectableGrid item)
  {
    if (horizontal)
    {
      item.resize(getInnerHeight(), clientWidth - leftMargin - rightMargin);
    }
    else
    {
      item.resize(getInnerWidth(), getInnerHeight());
    }
  }

  private static boolean isSelectable(SelectableGrid item)
  {
    return !(item instanceof ListItem) || ((ListItem) item).selectable;
  }
}
