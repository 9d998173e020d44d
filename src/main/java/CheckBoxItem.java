/*
 * Draws a square box sized from the plain font, with a three-line tick when checked, and a Label
 * to its right, centred against the item's height. Fire on the key path and a tap on the pointer
 * path both reach toggle, which flips the state, fires command 12 and asks the screen to redraw.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A box that is ticked or not, with its label to the right. Fire or a tap toggles it and sends
 * slot 12 (value changed).
 */
final class CheckBoxItem extends SelectableGrid
{
  private Label label;
  private boolean checked;

  public CheckBoxItem(FormHost host, String text, boolean checked)
  {
    super(host);
    this.checked = checked;
    label = new Label(host, text);
    resize(width, height);
  }

  public final void paintCell(Graphics g, boolean focused)
  {
    int box = getBoxSize();
    // Centres the box vertically; with a 16-pixel plain font the box is 12 and the height is at
    // least 16, so y is 2.
    int y = (getRowCount() - box) / 2;
    g.setColor(getScreen().getFillColor());
    g.fillRect(2, y, box, box);
    g.setColor(getScreen().getBorderColor());
    g.drawRect(2, y, box, box);
    if (checked)
    {
      g.setColor(getScreen().getTextColor());
      g.drawLine(4, y + box / 2, 2 + box / 3, y + box - 3);
      g.drawLine(2 + box / 3, y + box - 3, box - 1, y + 2);
      g.drawLine(4, y + box / 2 + 1, 2 + box / 3, y + box - 2);
    }
    g.translate(box + 6, (getRowCount() - label.getRowCount()) / 2);
    label.paintCell(g, focused);
    // Undoes the shift so the caller's origin is unchanged after painting.
    g.translate(-(box + 6), -(getRowCount() - label.getRowCount()) / 2);
  }

  public final int getRowCount()
  {
    return Math.max(label.getRowCount(), getBoxSize() + 4);
  }

  public final void resize(int width, int height)
  {
    this.width = width;
    this.height = height;
    // The label loses the box width plus a 6-pixel gap, matching the shift used when painting.
    label.resize(width - getBoxSize() - 6, height);
  }

  public final void handleSoftKey(int key)
  {
    if (key == Canvas.FIRE)
    {
      toggle();
    }
    else
    {
      super.handleSoftKey(key);
    }
  }

  public final void deselectCell(int x, int y)
  {
    // A release toggles only while a row is still selected, so a release that leaves no row
    // selected changes nothing.
    if (selectedRow >= 0)
    {
      toggle();
    }
    super.deselectCell(x, y);
  }

  public final boolean isChecked()
  {
    return checked;
  }

  public final void setFont(Font font)
  {
    label.setFont(font);
    resize(width, height);
  }

  private void toggle()
  {
    checked = !checked;
    fireCommand(12);
    getScreen().redraw();
  }

  private int getBoxSize()
  {
    return getScreen().getPlainFont().getHeight() - 4;
  }
}
