/*
 * Declares what a form host provides: it takes command ids, reports its size, display, fonts and
 * colours, says whether pointer events exist, and accepts redraw, resize, layout and menu
 * requests; setNext links it to another host.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;

interface FormHost
{
  void handleCommand(int id);
  int getFormWidth();
  int getFormHeight();
  Displayable getDisplayable();
  Display getDisplay();
  void redraw();
  Font getPlainFont();
  Font getBoldFont();
  int getFocusFillColor();
  int getFillColor();
  int getFocusTextColor();
  int getTextColor();
  int getBorderColor();
  int getSliderColor();
  int getSliderThumbColor();
  boolean hasPointerEvents();
  void itemResized(SelectableGrid item, int heightChange);
  void setNext(FormHost next);
  void layoutItems();
  boolean isVisible();
  void openMenu();
}
