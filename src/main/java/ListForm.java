import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

final class ListForm extends ImageGrid {
  public ListForm(Display display, String text, ActionHandler owner, int cmd) {
    super(display, text, owner, cmd);
  }

  public final int getCellSize() {
    // Each cell is the smile size plus 6 px, e.g. 16 gives 22.
    return smiles.getSmileSize() + 6;
  }

  public final int getItemCount() {
    return smiles.getSmileCount();
  }

  public final Image getImage(int i) {
    return smiles.getSmileImage(i);
  }

  public final String getSelectedText() {
    int i = getSelectedIndex();

    if (i >= 0) {
      return smiles.getSmileText(i);
    }
    // With no selection, the result is an empty string.
    return "";
  }
}
