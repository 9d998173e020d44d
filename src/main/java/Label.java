/*
 * Keeps the label's text, font, alignment and colour, and rebuilds a TextData wrapped to the
 * current width from them whenever any of these or the size changes. The row count is the wrapped
 * height, so painting and layout both depend on data being built first.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text wrapped over as many lines as the width needs. The alignment is 0 for left and 1 for
 * centred.
 */
final class Label extends SelectableGrid
{
  private String text;
  private Font font;
  private int align;
  private int textColor;
  private TextData data;

  public Label(FormHost host, String text)
  {
    this(host, text, host.getPlainFont(), 0);
  }

  public Label(FormHost host, String text, int align)
  {
    this(host, text, host.getPlainFont(), align);
  }

  public Label(FormHost host, String text, Font font)
  {
    this(host, text, font, 0);
  }

  public Label(FormHost host, String text, int align, boolean bold)
  {
    this(host, text, bold ? host.getBoldFont() : host.getPlainFont(), align);
  }

  public Label(FormHost host, String text, Font font, int align)
  {
    super(host);
    this.text = text;
    this.font = font;
    this.align = align;
    this.textColor = host.getTextColor();
    // Builds data with the inherited width and height, so paintCell and getRowCount never see a
    // null data.
    resize(width, height);
  }

  public final void paintCell(Graphics g, boolean focused)
  {
    data.paint(g, 0, 0, width, false);
  }

  /**
   * An empty label takes no room.
   */
  public final int getRowCount()
  {
    return text.length() == 0 ? 0 : data.getHeight();
  }

  public final void resize(int width, int height)
  {
    this.width = width;
    this.height = height;
    // A new TextData each time, because font, colour and text are fixed when it is made.
    data = new TextData(text, font, textColor);
    data.alignment = align;
    data.wrap(width, true);
  }

  /**
   * The host is told when the new text changes the label's height.
   */
  public final void setText(String text)
  {
    // Measured before the text changes so the host gets the difference, e.g. from 2 to 3 lines
    // reports one line's height.
    int old = getRowCount();
    // Null becomes "", which keeps getRowCount's length check working and makes the label take no
    // room.
    this.text = (text == null ? "" : text);
    resize(width, height);
    if (getRowCount() != old)
    {
      getScreen().itemResized(this, getRowCount() - old);
    }
    getScreen().redraw();
  }

  public final String getText()
  {
    return text;
  }

  public final void setFont(Font font)
  {
    this.font = font;
    resize(width, height);
  }

  public final void setTextColor(int color)
  {
    textColor = color;
    resize(width, height);
    getScreen().redraw();
  }
}
