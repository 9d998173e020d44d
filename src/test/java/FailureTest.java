/*
 * With the chat server stopped, a sign-in attempt fails with an alert and lands on the start menu.
 * The first test walks through the menu's four lines and its Connect command, then exits the
 * MIDlet. The second test restarts the server in PLAIN-only mode and signs in over an SSL socket.
 * The class teardown starts the server again in its usual mode.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** J17 the start menu after a failed connection (server stopped), and J4's PLAIN-only server. */
public class FailureTest {
  @BeforeClass public static void boot() throws Exception {
    Phone.boot();
  }

  @AfterClass public static void restoreServer() throws Exception {
    Phone.server("start");
  }

  static void waitFor(final Class c) throws Exception {
    Phone.waitUntil(new Phone.Check() { public boolean ok() { return c.isInstance(Phone.current()); } }, 20000);
  }

  /** Chooses the start menu's options-menu line (0 offline, 1 menu screen, 2 account form, 3 exit). */
  static void choose(StartMenu start, int line) throws Exception {
    // The start menu is shown again before each choice, because every earlier choice replaced it
    // on screen; the keys then open the options menu, step down line times and select.
    start.show((Displayable) null);
    Phone.settle();
    Phone.key(-6);
    for (int i = 0; i < line; i++) Phone.key(-2);
    Phone.key(-5);
  }

  @Test public void stoppedServerLeadsToTheStartMenuAndItsCommands() throws Exception {
    Phone.server("stop");
    Settings.username = "sid";
    Settings.password = "secret";
    Settings.connectionType = "Auto";
    Settings.autoReconnect = "default";
    Talk.openMainForm();
    waitFor(Alert.class);
    assertEquals(Strings.get(504), ((Alert) Phone.current()).getString());
    waitFor(StartMenu.class);
    StartMenu start = (StartMenu) Phone.current();
    choose(start, 0);
    assertSame("start without connecting", Talk.xmppCallback, Phone.current());
    choose(start, 1);
    assertSame(Talk.baseScreen, Phone.current());
    choose(start, 2);
    assertTrue(Phone.current() instanceof CreateAccountScreen);
    // Connect tries again: the status screen, then the same failure
    start.show((Displayable) null);
    Phone.settle();
    // Connect shows the wait screen and, with the server still down, fails back to a new
    // StartMenu.
    Phone.key(-7);
    assertSame(Talk.waitScreen, Phone.current());
    waitFor(StartMenu.class);
    choose((StartMenu) Phone.current(), 3);
    // Polls 50 times at 100 ms, up to five seconds, until the emulator drops the MIDlet's context.
    for (int i = 0; i < 50 && org.microemu.MIDletBridge.getMIDletContext(Talk.instance) != null; i++) Thread.sleep(100);
    assertNull("exit ends the MIDlet", org.microemu.MIDletBridge.getMIDletContext(Talk.instance));
  }

  @Test public void plainOnlyServerStillLetsTheUserInOverSsl() throws Exception {
    Phone.server("start", "--plain-only");
    Phone.boot();
    Phone.login("pat", "secret", "SSL socket");
    assertTrue(Phone.online("pat"));
    Talk.xmppCallback.close();
  }
}
