import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** J8: an incoming message pops up and opens a chat tab; a multi-tap reply is delivered; smileys; and the rules under them. */
public class ChatTest {
  static Peer ned;

  @BeforeClass public static void boot() throws Exception {
    Phone.boot();
    Phone.server("register", "nia", "secret");
    Phone.server("roster", "nia", "ned", "Ned", "Friends");
    ned = new Peer("ned", "secret");
    ned.send("<presence/>");
    Phone.login("nia", "secret", "Auto");
  }

  @Test public void messagePopsUpOpensATabAndAMultiTapReplyArrives() throws Exception {
    ned.send("<message to='nia@chat.messaging.example' type='chat'><body>hello :)</body></message>");
    Phone.waitUntil(new Phone.Check() { public boolean ok() { return LoginTest.hasTab("Ned"); } }, 10000);
    PopupList popups = (PopupList) field(Talk.xmppCallback, "popups");
    assertEquals(1, popups.getItemCount());
    // A status change renews the Contacts tab; with a chat tab open, Contacts stays the chosen one
    Talk.xmppCallback.setStatus(2);
    TabBar tabs = (TabBar) Talk.xmppCallback.titleBar;
    assertEquals(0, tabs.getSelectedIndex());
    Phone.key(-4);
    assertSame(Talk.chatScreen, Talk.xmppCallback.content);
    assertEquals(2, Talk.chatScreen.getItemCount());
    // and from the chat the chat's tab stays the chosen one
    Talk.xmppCallback.setStatus(3);
    assertEquals("Ned", ((TabItem) tabs.getItem(tabs.getSelectedIndex())).getText());
    // Multi-tap: 4 4 gives h, 4 4 4 gives i, each taken when the key rests
    Settings.inputMode = 3;
    Settings.sendTyping = true;
    TextInputField input = Talk.chatScreen.getInput();
    input.setFlags(0);
    Phone.key('4');
    Phone.key('4');
    Thread.sleep(1000);
    Phone.key('4');
    Phone.key('4');
    Phone.key('4');
    Thread.sleep(1000);
    assertEquals("hi", input.getString());
    assertTrue("typing notice", ned.take("<composing").contains("from='nia@chat.messaging.example/"));
    Phone.key(-7);
    assertTrue(ned.take("<body>hi</body>").contains("from='nia@chat.messaging.example/"));
    assertEquals(3, Talk.chatScreen.getItemCount());
    // The smiley picker puts the chosen code at the caret
    Phone.key(-6);
    Phone.key(-2);
    Phone.key(-5);
    assertTrue(Phone.current() instanceof SmileyGrid);
    Phone.key(-5);
    assertEquals(SmileTable.getSmileText(0), input.getString());
    Settings.inputMode = 1;
  }

  @Test public void multiTapCyclesHoldsDigitsAndCommitsOnAnotherKey() throws Exception {
    Settings.inputMode = 3;
    BaseScreen screen = new BaseScreen(Talk.display);
    TextInputField f = new TextInputField(screen, "", "");
    screen.append(f);
    // a b c 2 a: the fifth press wraps to a; a press of another key takes the letter
    for (int i = 0; i < 5; i++) f.handleSoftKey('2');
    f.handleSoftKey('3');
    f.handleKeyCode('3');
    assertEquals("a3", f.getString());
    Settings.inputMode = 1;
  }

  @Test public void fieldsTakeWhatTheirConstraintAllowsAndCycleThroughEveryMode() throws Exception {
    BaseScreen screen = new BaseScreen(Talk.display);
    Settings.inputMode = 2;
    TextInputField email = new TextInputField(screen, "", "", javax.microedition.lcdui.TextField.EMAILADDR, 100);
    TextInputField number = new TextInputField(screen, "", "", javax.microedition.lcdui.TextField.NUMERIC, 100);
    for (int i = 0; i < 3; i++) {
      email.handleSoftKey("a@1".charAt(i));
      number.handleSoftKey("a@1".charAt(i));
    }
    assertEquals("a@1", email.getString());
    assertEquals("1", number.getString());
    // Multi-tap: an e-mail field starts with letters; a phone field with digits, and # goes through every mode
    Settings.inputMode = 3;
    assertEquals(2, new TextInputField(screen, "", "", javax.microedition.lcdui.TextField.EMAILADDR, 100).getInputMode());
    TextInputField phone = new TextInputField(screen, "", "", javax.microedition.lcdui.TextField.PHONENUMBER, 100);
    String seen = "" + phone.getInputMode();
    for (int i = 0; i < 5; i++) {
      phone.onKeyRelease(35);
      seen += phone.getInputMode();
    }
    assertEquals("523415", seen);
    // A field of several lines shows what is typed and deleted
    Settings.inputMode = 2;
    TextInputField lines = new TextInputField(screen, "", "", 0, 500, 3);
    screen.append(lines);
    lines.handleSoftKey('h');
    lines.handleSoftKey('i');
    assertEquals("hi", new String(((TextData) field(lines, "lineText")).chars));
    lines.handleSoftKey(-8);
    assertEquals("h", new String(((TextData) field(lines, "lineText")).chars));
    Settings.inputMode = 1;
  }

  @Test public void smileyLookupTakesTheLongestCode() {
    Object[] found = SmileTable.findSmileIn("so :-) ok");
    assertEquals(":-)", found[2]);
    assertEquals(new Integer(3), found[0]);
    assertNull(SmileTable.findSmileIn("no smiley"));
  }

  @Test public void popupsExpireAndAtMostThreeStay() throws Exception {
    PopupList popups = new PopupList(Talk.xmppCallback, 176, 100);
    Contact c = new Contact();
    for (int i = 0; i < 5; i++) popups.addMessage("m" + i, 1, c, true);
    assertEquals(3, popups.getItemCount());
    popups.onTimer(16777216 + 4);
    assertEquals(1, popups.getItemCount());
    popups.onTimer(16777216 + 5);
    assertEquals(0, popups.getItemCount());
  }

  static Object field(Object o, String name) throws Exception {
    java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(o);
  }
}
