/*
 * Shows a scrollable grid of square images supplied by a subclass and lets the user pick one.
 * updateLayout sizes the grid, renders each row into one image strip in the content area, and
 * records the offsets that paint, key and pointer handling use to map cells to screen positions.
 * Command 224 or the fire key reports the fixed action id to the listener, and getSelectedIndex
 * gives the chosen cell.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

abstract class ImageGrid extends BaseScreen
{
  private int actionId;
  private int offsetX;
  private int offsetY;
  private int cellSize;
  private int columns;
  private int rows;
  private int itemCount;
  private int selectedIndex;
  private ActionHandler listener;
  
  public abstract int getItemCount();
  
  public abstract int getCellSize();
  
  public abstract Image getImage(int index);
  
  public ImageGrid(Display display, String title, ActionHandler listener, int actionId)
  {
    super(display);
    setLayout(1);
    setMargins(0, 0, 0, 0);
    
    this.listener = listener;
    this.actionId = actionId;
    setTitle(title);
    addCommand(225, 1, 2);
    
    addCommand(224, 2, 1);
    
    getWidth();
    getHeight();

    updateLayout();
  }
  
  protected void paint(Graphics g)
  {
    super.paint(g);
    g.setColor(255);
    g.setStrokeStyle(Graphics.SOLID);
    // Outlines the selected cell one pixel inside its edges, shifted by the content scroll offset.
    g.drawRect(this.offsetX + 1 + this.cellSize * (this.selectedIndex % this.columns), this.offsetY + 1 + this.cellSize * (this.selectedIndex / this.columns) - content.scrollOffset, this.cellSize - 2, this.cellSize - 2);
  }
  
  public final void updateLayout()
  {
    int w = getWidth();
    int h = getHeight();
    
    content.clear();
    
    super.updateLayout();
    buildGrid(content.getWidth(), content.getHeight());
  }
  
  protected final void buildGrid(int w, int h)
  {
    this.offsetX = 0;
    this.offsetY = 0;
    this.itemCount = getItemCount();
    this.cellSize = getCellSize();
    // rows2 counts the whole rows that fit; rows is the item count over columns, rounded up.
    int rows2 = h / this.cellSize;
    this.columns = (w / this.cellSize);
    this.rows = (this.itemCount / this.columns);
    if (this.rows * this.columns < this.itemCount) {
      this.rows += 1;
    }
    // Leave room for the scroll bar when the rows don't fit
    if (this.rows > rows2)
    {
      w -= content.scrollBar.getWidth();
      this.columns = (w / this.cellSize);
      this.rows = (this.itemCount / this.columns);
      if (this.rows * this.columns < this.itemCount) {
        this.rows += 1;
      }
      this.offsetX += content.scrollBar.getWidth() / 2;
    }
    // Spare height makes the grid squarer by dropping columns while they outnumber rows: width
    // 240, height 280, cell 40 and 10 items go 6x2, 5x2, 4x3, then stop at 3x4.
    if (rows2 > this.rows) {
      while (this.columns > this.rows)
      {
        this.columns -= 1;
        this.rows = (this.itemCount / this.columns);
        if (this.rows * this.columns < this.itemCount) {
          this.rows += 1;
        }
      }
    }
    for (int j = 0; j < this.rows; j++)
    {
      // Anchor 3 centres each image in its cell; a short last row leaves its trailing cells blank.
      Image bg = Image.createImage(this.columns * this.cellSize, this.cellSize);
      for (int i = 0; (i < this.columns) && (j * this.columns + i < this.itemCount); i++) {
        bg.getGraphics().drawImage(getImage(j * this.columns + i), i * this.cellSize + this.cellSize / 2, this.cellSize / 2, 3);
      }
      content.add(new ImageItem(this, bg, false));
    }
    // Centres the grid vertically without going above the content top, then shifts it below the
    // title bar.
    this.offsetY += (h - this.rows * this.cellSize) / 2;
    if (this.offsetY < 0) {
      this.offsetY = 0;
    }
    this.offsetY += titleBar.getHeight();
    this.offsetX += (w - this.columns * this.cellSize) / 2;
  }
  
  public final void handleCommand(int command)
  {
    if (command == 225) {
      goBack();
    } else if (command == 224) {
      this.listener.handleCommand(this.actionId);
    } else {
      super.handleCommand(command);
    }
  }
  
  protected final void handleKey(int type, int code)
  {
    super.handleKey(type, code);
    int action = mapKey(code, this, Talk.keyLayout);
    // Actions 1, 2, 5, 6 and 8 equal the Canvas game actions up, left, right, down and fire.
    if ((type == 6) && ((action == 8) || (action == -13)))
    {
      handleCommand(224);
      return;
    }
    if ((type == 6) || (type == 7))
    {
      // Moves wrap at the edges, and landing on an empty cell falls back to the last item: with 10
      // items in 3 columns, index 9 moving right gives 10, which is clamped to 9.
      int col = this.selectedIndex % this.columns;
      int row = this.selectedIndex / this.columns;
      if (action == 2)
      {
        col--;
        if (col < 0) {
          col = this.columns - 1;
        }
      }
      else if (action == 5)
      {
        col++;
        if (col >= this.columns) {
          col = 0;
        }
      }
      else if (action == 1)
      {
        row--;
        if (row < 0) {
          row = this.rows - 1;
        }
      }
      else if (action == 6)
      {
        row++;
        if (row >= this.rows) {
          row = 0;
        }
      }
      this.selectedIndex = (row * this.columns + col);
      if (this.selectedIndex >= this.itemCount) {
        this.selectedIndex = (this.itemCount - 1);
      }
      scrollToRow(row);
    }
  }
  
  protected final void handlePointer(int type, int px, int py)
  {
    super.handlePointer(type, px, py);
    // Only event type 9 inside the grid and above the menu bar selects a cell. Adding the scroll
    // offset maps the tap to the scrolled row, and taps past the last item are ignored.
    if ((type == 9) && (px >= this.offsetX) && (px < this.offsetX + this.columns * this.cellSize) && (py >= this.offsetY) && (py < Math.min(getHeight() - menuBar.getHeight(), this.offsetY + this.rows * this.cellSize)))
    {
      int col = (px - this.offsetX) / this.cellSize;
      int row = (content.scrollOffset + py - this.offsetY) / this.cellSize;
      int index = row * this.columns + col;
      if (index < this.itemCount)
      {
        this.selectedIndex = index;
        scrollToRow(row);
      }
    }
  }
  
  public final int getSelectedIndex()
  {
    return this.selectedIndex;
  }
}
