/*
 * Base for a grid of cells shown on a FormHost that turns selection and key events into host
 * commands. A 16-slot table maps event keys 1 to 16 to command numbers, and fireCommand forwards
 * any nonzero mapped value to the host's handleCommand. Selecting fires key 9 and activating fires
 * 10. Deselecting fires 11, then 1 if a cell was selected. Soft keys map to keys 2 to 5.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

abstract class SelectableGrid
{
  protected int width;
  protected int height;
  protected int selectedColumn = -1;
  protected int selectedRow = -1;
  private FormHost screen;
  private byte[] valueTable;
  
  public abstract void paintCell(Graphics g, boolean focused);
  
  public abstract int getRowCount();
  
  public abstract void resize(int width, int height);
  
  public SelectableGrid(FormHost screen)
  {
    this.screen = screen;
    
    this.width = this.screen.getFormWidth();
    this.height = this.screen.getFormHeight();
  }
  
  public final FormHost getScreen()
  {
    return this.screen;
  }
  
  public final void setScreen(FormHost screen)
  {
    this.screen = screen;
    // Re-reads the new host's form size and lets the subclass resize to it.
    resize(this.screen.getFormWidth(), this.screen.getFormHeight());
  }
  
  /**
   * Keys run from 1 to 16, and key 0 means none and is ignored. Values are kept as one byte, so
   * 300 reads back as 44. A key above 16 throws.
   */
  public final void setValue(int key, int value)
  {
    if (this.valueTable == null) {
      this.valueTable = new byte[16];
    }
    if (key != 0) {
      this.valueTable[(key - 1)] = ((byte)value);
    }
  }
  
  public final int getValue(int key)
  {
    if ((this.valueTable == null) || (key == 0)) {
      return 0;
    }
    return 0xFF & this.valueTable[(key - 1)];
  }
  
  public final void fireCommand(int key)
  {
    int value;
    if ((value = getValue(key)) != 0) {
      this.screen.handleCommand(value);
    }
  }
  
  public void selectCell(int column, int row)
  {
    // Out-of-range coordinates clear the selection instead of firing a command.
    if ((column < 0) || (column >= this.width) || (row < 0) || (row >= getRowCount()))
    {
      this.selectedColumn = -1;
      this.selectedRow = -1;
    }
    else
    {
      this.selectedColumn = column;
      this.selectedRow = row;
      fireCommand(9);
    }
  }
  
  public void activateCell(int column, int row)
  {
    if ((column < 0) || (column >= this.width) || (row < 0) || (row >= getRowCount())) {
      return;
    }
    fireCommand(10);
  }
  
  public void deselectCell(int column, int row)
  {
    if ((column >= 0) && (column < this.width) && (row >= 0) && (row < getRowCount()))
    {
      fireCommand(11);
      if ((this.selectedColumn >= 0) && (this.selectedRow >= 0)) {
        fireCommand(1);
      }
    }
    this.selectedColumn = -1;
    this.selectedRow = -1;
  }
  
  public void onKeyRelease(int keyCode) {}
  
  public void handleKeyCode(int keyCode)
  {
    handleSoftKey(keyCode);
  }
  
  public void handleSoftKey(int key)
  {
    if (key == Canvas.FIRE) {
      fireCommand(4);
    } else if (key == -13) {
      fireCommand(5);
    } else if (key == -6) {
      fireCommand(2);
    } else if (key == -7) {
      fireCommand(3);
    }
  }
}
