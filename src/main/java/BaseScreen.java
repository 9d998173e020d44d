import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A screen drawn on a Canvas: a title bar, the content (a list of items) and a bar with
 * the soft key labels. Commands are added by slot: 1 is the left soft key, 2 the right one, and 3
 * takes the right soft key when 2 is empty. An options menu (optionsMenu) opens on a free soft key;
 * when both are taken the left one opens it and its command becomes the menu's first line.
 * Commands go to handleCommand, and from there to the handler when one is set.
 */
class BaseScreen extends Canvas implements FormHost, ActionHandler, EventTarget
{
  /** Sent by the options menu when one of its lines is chosen. */
  private static final int CMD_MENU_CHOSEN = 250;

  protected Menu titleBar;
  protected Menu menuBar;
  protected MenuBar optionsMenu;
  protected ScrollList content;
  /** The screen to go back to. */
  protected Displayable owner;
  private Display display;
  private ActionHandler handler;
  private String[] softLabels = new String[4];
  private boolean menuOpen;
  private int menuHead;

  public BaseScreen(Display display)
  {
    this.display = display;
    setFullScreenMode(Settings.fullScreen);
    content = new ScrollList(this, getWidth(), getHeight());
    content.setMargins(2, 2, 2, 2);
    titleBar = new MenuBar(this, getWidth(), getBarHeight(), 0);
    menuBar = new MenuBar(this, getWidth(), getBarHeight(), 0);
    optionsMenu = new MenuBar(this, getWidth(), getBarHeight(), CMD_MENU_CHOSEN);
    optionsMenu.setSelectionColor(0xA0B4DC);
    optionsMenu.setFont(Talk.getFont(Settings.menuFontSize));
    layoutBars();
  }

  protected void paint(Graphics g)
  {
    try
    {
      int w = getWidth();
      int h = getHeight();
      g.setClip(0, 0, w, h);
      g.setColor(getFillColor());
      g.fillRect(0, 0, w, h);
      Font font = getBoldFont();
      titleBar.paintCell(g, false);
      if (!(titleBar instanceof TabBar) && getTitle() != null)
      {
        g.setFont(font);
        g.setColor(getTextColor());
        g.drawString(getTitle(), w / 2, (titleBar.getHeight() - font.getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
      }
      int top = getContentTop();
      g.translate(0, top);
      content.paintCell(g, !menuOpen);
      g.translate(0, -top);
      g.setClip(0, 0, w, h);
      int barTop = h - menuBar.getHeight();
      g.translate(0, barTop);
      menuBar.paintCell(g, false);
      g.setFont(font);
      g.setColor(getTextColor());
      g.drawString(getSoftLabel(-6), 3, 3, Graphics.LEFT | Graphics.TOP);
      g.drawString(getSoftLabel(-7), w - 3, 3, Graphics.RIGHT | Graphics.TOP);
      g.translate(0, -barTop);
      if (menuOpen)
      {
        g.translate(0, barTop - optionsMenu.getHeight());
        optionsMenu.paintCell(g, true);
        g.translate(0, optionsMenu.getHeight() - barTop);
      }
    }
    catch (Throwable t)
    {
      Utils.logError(t, "BaseScreen::paint");
    }
  }

  public void keyPressed(int keyCode)
  {
    handleKey(6, keyCode);
  }

  public void keyRepeated(int keyCode)
  {
    handleKey(7, keyCode);
  }

  public void keyReleased(int keyCode)
  {
    handleKey(8, keyCode);
  }

  public void pointerPressed(int x, int y)
  {
    handlePointer(9, x, y);
  }

  public void pointerDragged(int x, int y)
  {
    handlePointer(10, x, y);
  }

  public void pointerReleased(int x, int y)
  {
    handlePointer(11, x, y);
  }

  protected void sizeChanged(int w, int h)
  {
    updateLayout();
  }

  /**
   * Key event types: 6 press, 7 repeat, 8 release. Soft keys fire their commands; with the menu
   * open the keys move in it; otherwise the content gets the press as handleSoftKey, the repeat
   * as handleKeyCode and the release as onKeyRelease, all with the key mapped by mapKey.
   */
  protected void handleKey(int type, int code)
  {
    int key = mapKey(code, this, Talk.keyLayout);
    if (menuOpen)
    {
      if (type == 8)
      {
        return;
      }
      if (key == -7)
      {
        hideMenu();
      }
      else if (key == -6 || key == Canvas.FIRE)
      {
        if (optionsMenu.getSelectedIndex() >= 0)
        {
          optionsMenu.getItem(optionsMenu.getSelectedIndex()).fireCommand(4);
        }
      }
      else if (key == Canvas.UP || key == Canvas.DOWN)
      {
        optionsMenu.handleSoftKey(key);
      }
      else if (type == 6)
      {
        optionsMenu.handleKeyCode(key);
      }
      repaint();
      return;
    }
    if (key == -6 || key == -7)
    {
      if (type == 6)
      {
        int command = getSoftCommand(key);
        if (command == CMD_MENU_CHOSEN)
        {
          openMenu();
        }
        else if (command != 0)
        {
          handleCommand(command);
        }
      }
      return;
    }
    if (type == 6)
    {
      content.handleSoftKey(key);
    }
    else if (type == 7)
    {
      content.handleKeyCode(key);
    }
    else
    {
      content.onKeyRelease(key);
    }
    repaint();
  }

  /**
   * Pointer event types: 9 press, 10 drag, 11 release. A press on the bottom bar fires the soft
   * key on that side; the content gets the events in its own coordinates.
   */
  protected void handlePointer(int type, int x, int y)
  {
    int barTop = getHeight() - menuBar.getHeight();
    if (menuOpen)
    {
      int top = barTop - optionsMenu.getHeight();
      if (y >= top && y < barTop && x < optionsMenu.getWidth())
      {
        optionsMenu.handleEvent(type, x, y - top);
      }
      else if (type == 9)
      {
        hideMenu();
      }
    }
    else if (y >= barTop)
    {
      if (type == 9)
      {
        handleKey(6, x < getWidth() / 2 ? Talk.keyLayout[0] : Talk.keyLayout[1]);
      }
    }
    else if (y >= getContentTop())
    {
      content.handleEvent(type, x, y - getContentTop());
    }
    else
    {
      titleBar.handleEvent(type, x, y);
    }
    repaint();
  }

  /**
   * Maps a key code to what the items expect: the soft keys to -6 (left) and -7 (right), the
   * navigation keys to the game actions UP, DOWN, LEFT, RIGHT and FIRE; characters and other
   * codes stay as they are. softKeys holds the codes of the left and right soft keys.
   */
  public static int mapKey(int code, BaseScreen screen, int[] softKeys)
  {
    if (code == softKeys[0] || code == softKeys[1])
    {
      return ((code == softKeys[0]) != Settings.swapButtons) ? -6 : -7;
    }
    if (code > 0)
    {
      return code;
    }
    int action = 0;
    try
    {
      action = screen.getGameAction(code);
    }
    catch (Throwable t)
    {
    }
    if (action == Canvas.UP || action == Canvas.DOWN || action == Canvas.LEFT || action == Canvas.RIGHT || action == Canvas.FIRE)
    {
      return action;
    }
    return code;
  }

  /**
   * Commands of this screen. The options menu's choice arrives here and is passed on as the
   * chosen line's command; anything else goes to the handler, if one is set.
   */
  public void handleCommand(int id)
  {
    if (id == CMD_MENU_CHOSEN)
    {
      int i = optionsMenu.getSelectedIndex();
      hideMenu();
      if (i >= 0 && i < optionsMenu.getItemCount())
      {
        handleCommand(((MenuItemEntry) optionsMenu.getItem(i)).cmdId);
      }
    }
    else if (handler != null)
    {
      handler.handleCommand(id);
    }
  }

  /**
   * Timer ids arrive as commands.
   */
  public void onTimer(int id)
  {
    handleCommand(id);
  }

  /**
   * Puts a command on a soft key slot (1 left, 2 right, 3 right when 2 is empty); a command
   * already in the slot is replaced.
   */
  public final void addCommand(int id, int labelId, int slot)
  {
    menuBar.setValue(slot, id);
    softLabels[slot] = Strings.get(labelId);
    repaint();
  }

  public final void setHandler(ActionHandler handler)
  {
    this.handler = handler;
  }

  public final int append(SelectableGrid item)
  {
    return content.add(item);
  }

  public final void insert(int index, SelectableGrid item)
  {
    content.insertItem(index, item);
  }

  public final void removeItem(int index)
  {
    content.removeItem(index);
  }

  public void removeAllItems()
  {
    content.clear();
  }

  public int getItemCount()
  {
    return content.getItemCount();
  }

  public final void setFocus(int index)
  {
    content.setSelectedIndex(index);
  }

  public int getSelectedIndex()
  {
    return content.getSelectedIndex();
  }

  public final void scrollToRow(int row)
  {
    content.select(row, true);
  }

  public final void setMargins(int top, int left, int bottom, int right)
  {
    content.setMargins(top, left, bottom, right);
  }

  /**
   * Layout 1 centres the content when it is shorter than the screen.
   */
  public final void setLayout(int layout)
  {
    content.centred = (layout == 1);
    content.refresh();
  }

  public final void setScrollable(boolean scrollable)
  {
    content.scrollbarVisible = scrollable;
    content.layoutItems();
  }

  public final void setFullScreen(boolean fullScreen)
  {
    setFullScreenMode(fullScreen);
    updateLayout();
  }

  public final Display getDisplay()
  {
    return display;
  }

  /**
   * Makes this screen current; the screen given is the one goBack returns to.
   */
  public void show(Displayable previous)
  {
    if (previous != this)
    {
      owner = previous;
    }
    show();
  }

  public final void show()
  {
    display.setCurrent(this);
    repaint();
  }

  public final void goBack()
  {
    if (owner != null)
    {
      display.setCurrent(owner);
    }
  }

  /**
   * Goes to the main screen without connecting; with offline set the user's status is offline
   * (status 0) until a connection is made.
   */
  public final void startSession(boolean offline, int status)
  {
    if (Talk.xmppCallback != null)
    {
      if (offline)
      {
        Talk.xmppCallback.setStatus(status);
      }
      Talk.xmppCallback.show(this);
    }
  }

  /**
   * Sizes the bars and the content for the current screen size.
   */
  public void updateLayout()
  {
    layoutBars();
    repaint();
  }

  /**
   * The fonts follow the font settings; the items are sized again.
   */
  public void applyTheme()
  {
    optionsMenu.setFont(Talk.getFont(Settings.menuFontSize));
    updateLayout();
    content.layoutItems();
  }

  public final void openMenu()
  {
    if (optionsMenu.getItemCount() > 0 || menuHead != 0)
    {
      if (menuHead != 0 && (optionsMenu.getItemCount() == 0 || ((MenuItemEntry) optionsMenu.getItem(0)).cmdId != menuHead))
      {
        MenuItemEntry head = new MenuItemEntry(optionsMenu, menuHead, softLabels[1], false, 0, false, null);
        head.setValue(1, CMD_MENU_CHOSEN);
        head.setValue(4, CMD_MENU_CHOSEN);
        optionsMenu.insertItem(0, head);
      }
      int w = Math.min(getWidth(), Math.max(getWidth() / 2, optionsMenu.getPreferredWidth()));
      int h = 4;
      for (int i = 0; i < optionsMenu.getItemCount(); i++)
      {
        h += optionsMenu.getItem(i).getRowCount();
      }
      optionsMenu.resize(w, Math.min(h, getHeight() - titleBar.getHeight() - menuBar.getHeight()));
      optionsMenu.setSelectedIndex(0);
      menuOpen = true;
      repaint();
    }
  }

  public final void hideMenu()
  {
    menuOpen = false;
    repaint();
  }

  /**
   * Memory ran out: the log lines are dropped to free what they hold.
   */
  public final void handleOutOfMemory(Displayable current)
  {
    removeAllItems();
    System.gc();
    display.setCurrent(current);
  }

  // FormHost

  public int getFormWidth()
  {
    return content != null ? content.getInnerWidth() : getWidth();
  }

  public int getFormHeight()
  {
    return content != null ? content.getInnerHeight() : getHeight();
  }

  public final Displayable getDisplayable()
  {
    return this;
  }

  public final void redraw()
  {
    repaint();
  }

  public final Font getPlainFont()
  {
    return Talk.getFont(Settings.defaultFontSize);
  }

  public final Font getBoldFont()
  {
    return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Settings.defaultFontSize);
  }

  /** Fill of the focused item. */
  public int getFocusFillColor()
  {
    return 0xD6D9E5;
  }

  /** Background. */
  public int getFillColor()
  {
    return 0xFFFFFF;
  }

  /** Text of the focused item. */
  public int getFocusTextColor()
  {
    return 0x000000;
  }

  /** Text. */
  public int getTextColor()
  {
    return 0x000000;
  }

  /** Borders and shadows. */
  public int getBorderColor()
  {
    return 0x808080;
  }

  /** Slider bar. */
  public int getSliderColor()
  {
    return 0xFFFFFF;
  }

  /** Slider thumb. */
  public int getSliderThumbColor()
  {
    return 0xA3C3E0;
  }

  /**
   * An item's height changed: the content is laid out again.
   */
  public void itemResized(SelectableGrid item, int heightChange)
  {
    content.refresh();
  }

  public final void setNext(FormHost next)
  {
    owner = next.getDisplayable();
  }

  public final void layoutItems()
  {
    content.layoutItems();
  }

  public final boolean isVisible()
  {
    return isShown();
  }

  private int getBarHeight()
  {
    return getBoldFont().getHeight() + 6;
  }

  private void layoutBars()
  {
    int w = getWidth();
    int bar = getBarHeight();
    titleBar.resize(w, titleBar instanceof TabBar ? titleBar.getHeight() : bar);
    menuBar.resize(w, bar);
    content.resize(w, getHeight() - getContentTop() - bar);
  }

  /**
   * Where the content starts: below the title bar.
   */
  protected int getContentTop()
  {
    return titleBar.getHeight();
  }

  /**
   * The command on a soft key (-6 left, -7 right); CMD_MENU_CHOSEN stands for opening the menu.
   */
  private int getSoftCommand(int key)
  {
    int left = menuBar.getValue(1);
    int right = menuBar.getValue(2) != 0 ? menuBar.getValue(2) : menuBar.getValue(3);
    menuHead = 0;
    if (optionsMenu.getItemCount() > 0)
    {
      if (left == 0)
      {
        left = CMD_MENU_CHOSEN;
      }
      else if (right == 0)
      {
        right = CMD_MENU_CHOSEN;
      }
      else
      {
        menuHead = left;
        left = CMD_MENU_CHOSEN;
      }
    }
    return key == -6 ? left : right;
  }

  private String getSoftLabel(int key)
  {
    int command = getSoftCommand(key);
    if (command == CMD_MENU_CHOSEN)
    {
      return Strings.get(8);
    }
    if (command == 0)
    {
      return "";
    }
    for (int slot = 1; slot <= 3; slot++)
    {
      if (menuBar.getValue(slot) == command && softLabels[slot] != null)
      {
        return softLabels[slot];
      }
    }
    return "";
  }
}
