/*
 * Tests the widget toolkit on one shared BaseScreen whose handler records each command id it
 * receives. They check how ScrollList moves focus and scrolls through an item taller than the
 * view, which commands the soft keys and the options menu fire, how TextData wraps and limits
 * lines, and that a new TabBar is narrower than the width it is given.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

/** The widget toolkit's rules: focus and scrolling, soft keys to commands, text wrapping. */
public class ToolkitTest {
  static BaseScreen screen;
  /**
   * Filled by the screen's handler. Each test clears it before pressing keys, so it holds only
   * that test's commands.
   */
  static final Vector commands = new Vector();

  @BeforeClass public static void boot() throws Exception {
    Phone.boot();
    screen = new BaseScreen(Talk.display);
    screen.setHandler(new ActionHandler() { public void handleCommand(int id) { commands.addElement(new Integer(id)); } });
    screen.show();
    Phone.settle();
  }

  @Test public void focusMovesThroughATallItemByScrolling() throws Exception {
    screen.removeAllItems();
    StringBuffer lines = new StringBuffer();
    for (int i = 0; i < 40; i++) lines.append("line ").append(i).append('\n');
    screen.append(new Label(screen, "top"));
    // Forty newline-ended lines make this item taller than the visible area, which the scrolling
    // assertions below rely on.
    screen.append(new Label(screen, lines.toString()));
    screen.append(new Label(screen, "bottom"));
    screen.setFocus(0);
    ScrollList list = screen.content;
    list.handleSoftKey(Canvas.DOWN);
    assertEquals(1, list.getSelectedIndex());
    int first = list.scrollOffset;
    list.handleSoftKey(Canvas.DOWN);
    assertEquals("a tall item scrolls before focus leaves it", 1, list.getSelectedIndex());
    assertTrue(list.scrollOffset > first);
    // Capped at 100 presses, so scrolling that never ends fails at the next assertion instead of
    // looping forever.
    for (int i = 0; i < 100 && list.getSelectedIndex() == 1; i++) list.handleSoftKey(Canvas.DOWN);
    assertEquals(2, list.getSelectedIndex());
    int bottom = list.scrollOffset;
    list.handleSoftKey(Canvas.UP);
    assertEquals(1, list.getSelectedIndex());
    assertTrue("moving up shows the tall item's end", list.scrollOffset <= bottom);
    for (int i = 0; i < 100 && list.getSelectedIndex() == 1; i++) list.handleSoftKey(Canvas.UP);
    assertEquals(0, list.getSelectedIndex());
    assertEquals(0, list.scrollOffset);
  }

  @Test public void softKeysFireTheirSlotsAndTheMenu() throws Exception {
    // Key -6 must fire command 200 and key -7 must fire command 201.
    screen.addCommand(200, 6, 1);
    screen.addCommand(201, 4, 2);
    commands.removeAllElements();
    Phone.key(-6);
    Phone.key(-7);
    assertEquals("[200, 201]", commands.toString());
    // With both soft keys taken, the left one opens the menu and its command leads the menu
    screen.optionsMenu.addItem(202, 45);
    commands.removeAllElements();
    Phone.key(-6);
    assertTrue(commands.isEmpty());
    // The left slot's command comes first in the menu, so one key -2 moves to the added command
    // 202.
    Phone.key(-2);
    Phone.key(-5);
    assertEquals("[202]", commands.toString());
    Phone.key(-6);
    Phone.key(-5);
    assertEquals("[202, 200]", commands.toString());
  }

  @Test public void textWrapsAtSpacesBreaksLongWordsAndNewlines() {
    Font f = Font.getDefaultFont();
    // The width fits exactly "aaaa bbbb", so the first line can hold those two words and nothing
    // more.
    int w = f.stringWidth("aaaa bbbb");
    String longWord = "eeeeeeeeeeeeeeeeeeeeeeeeeeeeee";
    // Worked through: "aaaa bbbb" fills the first line, and "cccc" moves to the second line. The
    // newline forces "dd" onto the third line, and the 30-letter word is cut into pieces no wider
    // than w.
    TextData t = new TextData("aaaa bbbb cccc\ndd " + longWord, f, 0);
    t.wrap(w, true);
    assertEquals("aaaa bbbb", line(t, 0));
    assertEquals("cccc", line(t, 1));
    assertEquals("dd", line(t, 2));
    String rest = "";
    for (int i = 3; i < t.lines.length; i++) {
      assertTrue(f.stringWidth(line(t, i)) <= w);
      rest += line(t, i);
    }
    assertEquals(longWord, rest);
    // With maxLines set to 2, wrapping stops after two lines, and the height is two font heights.
    t.maxLines = 2;
    t.wrap(w, true);
    assertEquals(2, t.lines.length);
    assertEquals(2 * f.getHeight(), t.getHeight());
  }

  @Test public void aNewTabBarLeavesRoomForItsArrows() {
    // The tab bar's own width must be less than the 176 it is given, leaving room for its arrows.
    assertTrue(new TabBar(screen, 176, 30).getWidth() < 176);
  }

  private static String line(TextData t, int i) {
    StringBuffer s = new StringBuffer();
    // Each line is an array of spans into t.chars, so the line's text is its spans joined
    // together.
    for (int k = 0; k < t.lines[i].length; k++) s.append(t.chars, t.lines[i][k].start, t.lines[i][k].length);
    return s.toString();
  }
}
