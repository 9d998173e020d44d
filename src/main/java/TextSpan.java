import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * One run of text in one font and colour. Before layout it holds its text; after
 * TextData.wrap, the pieces of each line are spans that index TextData.chars with start and
 * length. A run with an image shows the image instead of its text.
 */
final class TextSpan
{
  int start;
  int length;
  String text;
  Font font;
  int color;
  int selectedColor;
  /** A picture drawn in place of the text, such as a smiley for its code. */
  Image image;

  public TextSpan(String text, Font font, int color, int selectedColor)
  {
    this.text = text;
    this.font = font;
    this.color = color;
    this.selectedColor = selectedColor;
    this.length = (text == null ? 0 : text.length());
  }
}
