import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A label over a box that shows the chosen option. Fire or a tap opens the options (commands, a
 * BaseForm); choosing one shows it and sends slot 12 (value changed). Options are MenuItems whose
 * title is the option's key and whose key field is the text shown.
 */
class ChoiceItem extends SelectableGrid implements ActionHandler
{
  protected Vector items = new Vector();
  protected BaseForm commands;
  /** The text shown in the box. */
  protected String value = "";
  private Label label;
  private Label hint;
  private int selected = -1;

  public ChoiceItem(FormHost host, String text)
  {
    super(host);
    label = new Label(host, text, host.getBoldFont());
    hint = new Label(host, "", host.getPlainFont());
    commands = new BaseForm(host.getDisplay(), this, 254);
    resize(width, height);
  }

  public void paintCell(Graphics g, boolean focused)
  {
    label.paintCell(g, focused);
    int y = label.getRowCount();
    int h = getBoxHeight();
    g.setColor(getScreen().getFillColor());
    g.fillRect(1, y + 1, width - 2, h - 2);
    g.setColor(focused ? 0x306754 : getScreen().getBorderColor());
    g.drawRect(0, y, width - 1, h - 1);
    Image ball = ImageCache.getImage(32);
    int x = 3;
    if (ball != null)
    {
      g.drawImage(ball, x, y + h / 2, Graphics.LEFT | Graphics.VCENTER);
      x += ball.getWidth() + 3;
    }
    g.setFont(getScreen().getPlainFont());
    g.setColor(getScreen().getTextColor());
    g.drawString(value, x, y + 2, Graphics.LEFT | Graphics.TOP);
    g.translate(0, y + h);
    hint.paintCell(g, false);
    g.translate(0, -(y + h));
  }

  public int getRowCount()
  {
    return label.getRowCount() + getBoxHeight() + hint.getRowCount() + 2;
  }

  public void resize(int width, int height)
  {
    this.width = width;
    this.height = height;
    label.resize(width, height);
    hint.resize(width, height);
  }

  public void handleSoftKey(int key)
  {
    if (key == Canvas.FIRE)
    {
      open();
    }
    else
    {
      super.handleSoftKey(key);
    }
  }

  public void deselectCell(int x, int y)
  {
    if (selectedRow >= 0)
    {
      open();
    }
    super.deselectCell(x, y);
  }

  /**
   * 254 arrives from the options when one is chosen.
   */
  public void handleCommand(int command)
  {
    if (command == 254 && commands != null)
    {
      setSelected(commands.getSelectedKey());
      getScreen().getDisplay().setCurrent(getScreen().getDisplayable());
      fireCommand(12);
    }
  }

  public final void addOption(String text, Image icon)
  {
    items.addElement(new MenuItem(text, icon));
    if (selected < 0)
    {
      setSelected(text);
    }
  }

  public final void addOption(int index, String key, String text)
  {
    items.insertElementAt(new MenuItem(key, text, (Image) null), index);
    if (selected >= index)
    {
      selected++;
    }
    else if (selected < 0)
    {
      setSelected(key);
    }
  }

  public final void addLabeledOption(String key, String text, Image icon)
  {
    items.addElement(new MenuItem(key, text, icon));
  }

  /**
   * Chooses the option with this key; an unknown key changes nothing.
   */
  public final void setSelected(String key)
  {
    for (int i = 0; i < items.size(); i++)
    {
      MenuItem item = (MenuItem) items.elementAt(i);
      if (item.title.equals(key))
      {
        selected = i;
        value = item.key;
        getScreen().redraw();
        return;
      }
    }
  }

  /**
   * Key of the chosen option, "" when none.
   */
  public final String getSelectedText()
  {
    return (selected >= 0 && selected < items.size()) ? ((MenuItem) items.elementAt(selected)).title : "";
  }

  public final void setHint(String text)
  {
    hint.setText(text);
  }

  /**
   * Shows the options over the screen, with the chosen one focused. Checkable options are edited
   * as copies and need the 255 command to be kept.
   */
  private void open()
  {
    commands = new BaseForm(getScreen().getDisplay(), this, 254);
    commands.setTitle(label.getText());
    boolean checkable = false;
    for (int i = 0; i < items.size(); i++)
    {
      MenuItem item = (MenuItem) items.elementAt(i);
      if (item.checkable)
      {
        checkable = true;
        item = new MenuItem(item.title, item.key, item.checked);
      }
      commands.addItem(item);
    }
    if (checkable)
    {
      commands.addCommand(255, 2, 1);
    }
    commands.setFocus(selected >= 0 ? selected : 0);
    commands.show(getScreen().getDisplayable());
  }

  private int getBoxHeight()
  {
    return getScreen().getPlainFont().getHeight() + 4;
  }
}
