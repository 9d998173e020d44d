/*
 * Fills an ImageGrid with SmileTable emoticons. Each cell is the smiley size plus 6 pixels, and
 * the selected cell gives its smiley text, or an empty string when nothing is selected.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

final class SmileyGrid extends ImageGrid {
  public SmileyGrid(Display display, String text, ActionHandler owner, int cmd) {
    super(display, text, owner, cmd);
  }

  public final int getCellSize() {
    return SmileTable.getSmileSize() + 6;
  }

  public final int getItemCount() {
    return SmileTable.getSmileCount();
  }

  public final Image getImage(int i) {
    return SmileTable.getSmileImage(i);
  }

  public final String getSelectedText() {
    int i = getSelectedIndex();

    if (i >= 0) {
      return SmileTable.getSmileText(i);
    }
    return "";
  }
}
