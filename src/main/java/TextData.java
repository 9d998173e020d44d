import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text made of one or more runs, laid out in lines for a width by wrap(). A '\n' always starts a
 * new line.
 */
final class TextData
{
  /** Lines kept by wrap; 0 keeps all. */
  int maxLines;
  /** 0 left, 1 centre, 2 right. */
  int alignment;
  TextSpan[][] lines = new TextSpan[0][];
  char[] chars = new char[0];
  private Vector spans;
  private int[] lineHeights = new int[0];

  public TextData(String text, Font font, int color)
  {
    this(text, font, color, color);
  }

  public TextData(String text, Font font, int color, int selectedColor)
  {
    spans = new Vector();
    spans.addElement(new TextSpan(text, font, color, selectedColor));
  }

  public TextData(Vector spans)
  {
    this.spans = spans;
  }

  /**
   * Lays the runs out in lines no wider than width. With words set, a line breaks after the last
   * space that fits and the space is dropped; a word wider than the line, or any text without
   * words set, breaks at the last character that fits.
   */
  public final void wrap(int width, boolean words)
  {
    if (spans.size() == 0)
    {
      lines = new TextSpan[0][];
      lineHeights = new int[0];
      return;
    }
    StringBuffer all = new StringBuffer();
    for (int i = 0; i < spans.size(); i++)
    {
      TextSpan s = (TextSpan) spans.elementAt(i);
      s.start = all.length();
      all.append(s.text == null ? "" : s.text);
      s.length = all.length() - s.start;
    }
    chars = all.toString().toCharArray();
    Vector found = new Vector();
    int lineStart = 0;
    int lastSpace = -1;
    for (int i = 0; i < chars.length && (maxLines == 0 || found.size() < maxLines); i++)
    {
      if (chars[i] == '\n')
      {
        found.addElement(new int[] {lineStart, i});
        lineStart = i + 1;
        lastSpace = -1;
        continue;
      }
      // A space that does not fit ends the line and is dropped, so it never breaks one itself
      while (chars[i] != ' ' && measure(lineStart, i + 1) > width && i > lineStart)
      {
        int end = (words && lastSpace > lineStart) ? lastSpace : i;
        found.addElement(new int[] {lineStart, end});
        lineStart = (end == lastSpace) ? end + 1 : end;
        lastSpace = -1;
      }
      if (chars[i] == ' ')
      {
        lastSpace = i;
      }
    }
    if ((lineStart < chars.length || found.size() == 0) && (maxLines == 0 || found.size() < maxLines))
    {
      found.addElement(new int[] {lineStart, chars.length});
    }
    lines = new TextSpan[found.size()][];
    lineHeights = new int[found.size()];
    for (int l = 0; l < found.size(); l++)
    {
      int[] range = (int[]) found.elementAt(l);
      Vector pieces = new Vector();
      for (int k = 0; k < spans.size(); k++)
      {
        TextSpan s = (TextSpan) spans.elementAt(k);
        int from = Math.max(range[0], s.start);
        int to = Math.min(range[1], s.start + s.length);
        // An empty run still gives the line its height
        if (from < to || (s.length == 0 && s.start >= range[0] && s.start <= range[1]))
        {
          TextSpan piece = new TextSpan(null, s.font, s.color, s.selectedColor);
          piece.image = s.image;
          piece.start = from;
          piece.length = Math.max(0, to - from);
          pieces.addElement(piece);
          lineHeights[l] = Math.max(lineHeights[l], s.image != null ? s.image.getHeight() : s.font.getHeight());
        }
      }
      if (lineHeights[l] == 0)
      {
        lineHeights[l] = spanAt(Math.min(range[0], chars.length - 1)).font.getHeight();
      }
      lines[l] = new TextSpan[pieces.size()];
      pieces.copyInto(lines[l]);
    }
  }

  /**
   * Height of the laid-out lines in pixels.
   */
  public final int getHeight()
  {
    int h = 0;
    for (int i = 0; i < lineHeights.length; i++)
    {
      h += lineHeights[i];
    }
    return h;
  }

  /**
   * Draws the lines from y down, aligned within width.
   */
  public final void paint(Graphics g, int x, int y, int width, boolean selected)
  {
    for (int l = 0; l < lines.length; l++)
    {
      int w = 0;
      for (int k = 0; k < lines[l].length; k++)
      {
        w += width(lines[l][k], lines[l][k].start, lines[l][k].length);
      }
      int lx = x + (alignment == 1 ? (width - w) / 2 : (alignment == 2 ? width - w : 0));
      for (int k = 0; k < lines[l].length; k++)
      {
        TextSpan p = lines[l][k];
        if (p.image != null)
        {
          g.drawImage(p.image, lx, y, Graphics.LEFT | Graphics.TOP);
        }
        else
        {
          g.setFont(p.font);
          g.setColor(selected ? p.selectedColor : p.color);
          g.drawChars(chars, p.start, p.length, lx, y, Graphics.LEFT | Graphics.TOP);
        }
        lx += width(p, p.start, p.length);
      }
      y += lineHeights[l];
    }
  }

  /**
   * Width of chars[from..to) drawn in the fonts of their runs.
   */
  private int measure(int from, int to)
  {
    int w = 0;
    for (int k = 0; k < spans.size(); k++)
    {
      TextSpan s = (TextSpan) spans.elementAt(k);
      int a = Math.max(from, s.start);
      int b = Math.min(to, s.start + s.length);
      if (a < b)
      {
        w += width(s, a, b - a);
      }
    }
    return w;
  }

  /**
   * A run with an image is as wide as the image; its text should be one character, so that a line
   * never splits it.
   */
  private int width(TextSpan s, int start, int length)
  {
    return s.image != null ? (length > 0 ? s.image.getWidth() : 0) : s.font.charsWidth(chars, start, length);
  }

  private TextSpan spanAt(int index)
  {
    for (int k = spans.size() - 1; k > 0; k--)
    {
      TextSpan s = (TextSpan) spans.elementAt(k);
      if (s.start <= index && s.length > 0)
      {
        return s;
      }
    }
    return (TextSpan) spans.elementAt(0);
  }
}
