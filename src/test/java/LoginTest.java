import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** J4 socket login with keepalive and disconnect, J5 SSL socket, J6 HTTP binding, and a wrong password. */
public class LoginTest {
  @BeforeClass public static void boot() throws Exception {
    Phone.boot();
    Phone.server("register", "lara", "secret");
    Phone.server("roster", "lara", "lenny", "Lenny", "Friends");
  }

  @Test public void socketLoginKeepsAliveAndSaysGoodbye() throws Exception {
    Peer lenny = new Peer("lenny", "secret");
    lenny.send("<presence/>");
    Settings.pingType = 1;
    Settings.pingTimeout = 1000;
    Phone.login("lara", "secret", "Auto");
    assertTrue(Phone.online("lara"));
    lenny.take("from='lara@chat.messaging.example/");
    // Several keepalive periods pass: the iq pings are answered and the session stays
    Thread.sleep(4500);
    assertTrue(Phone.online("lara"));
    assertSame(Talk.xmppCallback, Phone.current());
    // The server ends the session: "Connection lost", then the phone signs in again by itself
    Settings.autoReconnect = "default";
    Phone.server("ctl", "kick_user", "lara", "chat.messaging.example");
    Phone.waitUntil(new Phone.Check() { public boolean ok() { return Strings.get(506).equals(Talk.textInputForm.getTitle()); } }, 10000);
    Phone.waitUntil(new Phone.Check() { public boolean ok() throws Exception { return Phone.online("lara"); } }, 20000);
    Talk.xmppCallback.close();
    assertTrue(lenny.take("type='unavailable'").contains("from='lara@chat.messaging.example/"));
    assertFalse(Phone.online("lara"));
    Settings.pingTimeout = 100000;
    lenny.close();
  }

  @Test public void sslSocketLogin() throws Exception {
    Phone.login("lara", "secret", "SSL socket");
    assertTrue(Phone.online("lara"));
    Talk.xmppCallback.close();
  }

  @Test public void httpBindingLoginGetsAMessageWhilePolling() throws Exception {
    Phone.login("lara", "secret", "HTTP binding");
    assertTrue(Phone.online("lara"));
    Peer lenny = new Peer("lenny", "secret");
    lenny.send("<presence/><message to='lara@chat.messaging.example' type='chat'><body>over http</body></message>");
    Phone.waitUntil(new Phone.Check() { public boolean ok() { return hasTab("Lenny"); } }, 15000);
    // The reply goes out over HTTP binding too
    Phone.key(-4);
    Talk.chatScreen.getInput().setString("and back");
    Phone.key(-7);
    assertTrue(lenny.take("and back</body>").contains("from='lara@chat.messaging.example/"));
    // Disconnect reaches the server at once
    Talk.xmppCallback.close();
    assertTrue(lenny.take("type='unavailable'").contains("from='lara@chat.messaging.example/"));
    lenny.close();
  }

  @Test public void wrongPasswordBringsBackTheForm() throws Exception {
    Settings.username = "lara";
    Settings.password = "wrong";
    Settings.connectionType = "Auto";
    Talk.openMainForm();
    Phone.waitUntil(new Phone.Check() { public boolean ok() { return Phone.current() instanceof CreateAccountScreen; } }, 20000);
    assertEquals(Strings.get(503), ((Label) ((CreateAccountScreen) Phone.current()).Globals.getItem(0)).getText());
  }

  static boolean hasTab(String title) {
    TabBar tabs = (TabBar) Talk.xmppCallback.titleBar;
    for (int i = 0; i < tabs.getItemCount(); i++) if (((MenuItem2) tabs.getItem(i)).getText().equals(title)) return true;
    return false;
  }
}
