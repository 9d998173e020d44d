/*
 * Paints a full-screen white splash with the word "Talk" in a large bold system font, centred
 * horizontally just above the middle.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Shown while Talk.init loads the settings and builds the first screens.
 */
final class SplashScreen extends Canvas
{
  public SplashScreen()
  {
    setFullScreenMode(true);
  }

  protected final void paint(Graphics g)
  {
    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    g.setColor(0xFFFFFF);
    g.fillRect(0, 0, getWidth(), getHeight());
    g.setColor(0x4646A0);
    g.setFont(font);
    // The anchor is TOP and y is one font height above the middle, so the text's bottom lands on
    // the centre line.
    g.drawString("Talk", getWidth() / 2, getHeight() / 2 - font.getHeight(), Graphics.HCENTER | Graphics.TOP);
  }
}
