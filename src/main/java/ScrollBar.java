import javax.microedition.lcdui.Graphics;

/**
 * The thin bar at a list's right edge that shows which part of the content is visible.
 */
final class ScrollBar
{
  private static final int WIDTH = 4;

  public final int getWidth()
  {
    return WIDTH;
  }

  /**
   * Draws the bar at x over height h for content of total pixels scrolled by offset.
   */
  public final void paint(Graphics g, int x, int h, int offset, int total)
  {
    g.setColor(0xE0E0E0);
    g.fillRect(x, 0, WIDTH, h);
    int thumb = Math.max(WIDTH * 2, h * h / Math.max(total, 1));
    int y = (h - thumb) * offset / Math.max(total - h, 1);
    g.setColor(0x808080);
    g.fillRect(x, y, WIDTH, thumb);
  }
}
