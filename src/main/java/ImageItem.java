import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image shown centred across the width, as tall as the image.
 */
final class ImageItem extends SelectableGrid
{
  private Image image;

  public ImageItem(FormHost host, Image image)
  {
    super(host);
    this.image = image;
  }

  /**
   * The flag is accepted for the callers that pass it; the item draws the same either way.
   */
  public ImageItem(FormHost host, Image image, boolean flag)
  {
    this(host, image);
  }

  /**
   * The host is told when the new image changes the item's height.
   */
  public final void setImage(Image image)
  {
    int old = getRowCount();
    this.image = image;
    if (getRowCount() != old)
    {
      getScreen().itemResized(this, getRowCount() - old);
    }
  }

  public final void paintCell(Graphics g, boolean focused)
  {
    if (image != null)
    {
      g.drawImage(image, width / 2, 0, Graphics.HCENTER | Graphics.TOP);
    }
  }

  public final int getRowCount()
  {
    return image != null ? image.getHeight() : 0;
  }

  public final void resize(int width, int height)
  {
    this.width = width;
    this.height = height;
  }
}
