import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A row of a list: an optional icon on each side and text between them.
 */
class ListItem extends SelectableGrid
{
  /** Whether moving through the list stops at this row. */
  boolean selectable;
  Image leftIcon;
  Image rightIcon;
  /** 1 centres the icons and text vertically, 0 puts them at the top. */
  int layoutMode;
  int itemHeight;
  int iconGap = 3;
  int leftPadding = 2;
  int rightPadding = 2;
  int paddingX;
  int paddingY = 1;
  int marginLeft;
  int marginRight;
  /** Whether lines break between words rather than at any character. */
  boolean wrapText;
  TextData textData;

  public ListItem(FormHost host, TextData text, Image leftIcon, boolean selectable)
  {
    this(host, text, leftIcon, selectable, null);
  }

  public ListItem(FormHost host, TextData text, Image leftIcon, boolean selectable, Image rightIcon)
  {
    super(host);
    this.textData = text;
    this.leftIcon = leftIcon;
    this.selectable = selectable;
    this.rightIcon = rightIcon;
    resize(width, height);
  }

  public void paintCell(Graphics g, boolean focused)
  {
    int x = paddingX + marginLeft;
    int h = itemHeight - 2 * paddingY;
    if (leftIcon != null)
    {
      g.drawImage(leftIcon, x, paddingY + (layoutMode == 1 ? (h - leftIcon.getHeight()) / 2 : 0), Graphics.LEFT | Graphics.TOP);
      x += leftIcon.getWidth() + iconGap;
    }
    if (rightIcon != null)
    {
      g.drawImage(rightIcon, width - paddingX - marginRight - rightIcon.getWidth(), paddingY + (layoutMode == 1 ? (h - rightIcon.getHeight()) / 2 : 0), Graphics.LEFT | Graphics.TOP);
    }
    if (textData != null)
    {
      textData.paint(g, x + leftPadding, paddingY + (layoutMode == 1 ? (h - textData.getHeight()) / 2 : 0), getTextWidth(), focused);
    }
  }

  public int getRowCount()
  {
    return itemHeight;
  }

  public void resize(int width, int height)
  {
    this.width = width;
    this.height = height;
    int h = 0;
    if (textData != null)
    {
      textData.wrap(getTextWidth(), wrapText);
      h = textData.getHeight();
    }
    if (leftIcon != null)
    {
      h = Math.max(h, leftIcon.getHeight());
    }
    if (rightIcon != null)
    {
      h = Math.max(h, rightIcon.getHeight());
    }
    itemHeight = h + 2 * paddingY;
  }

  /**
   * The list this row is in gives the colours and fonts of the rows.
   */
  public final ScrollList getTheme()
  {
    return (ScrollList) getScreen();
  }

  private int getTextWidth()
  {
    return width - 2 * paddingX - marginLeft - marginRight - leftPadding - rightPadding
      - (leftIcon != null ? leftIcon.getWidth() + iconGap : 0)
      - (rightIcon != null ? rightIcon.getWidth() + iconGap : 0);
  }
}
