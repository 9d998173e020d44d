/*
 * Signs account lara in over each connection type and checks the session against a live peer,
 * lenny: keepalive pings, a server kick with automatic reconnect, and unavailable presence on
 * close. It also checks that a wrong password brings back the sign-in form. With a scripted
 * one-socket server it checks that DIGEST-MD5 succeeds against a qop list, while a PLAIN-only
 * offer on an unencrypted socket is refused. The tests share the static Settings and Talk screens,
 * so each one closes its session.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** J4 socket login with keepalive and disconnect, J5 SSL socket, J6 HTTP binding, a wrong password, and SASL rules. */
public class LoginTest {
  @BeforeClass public static void boot() throws Exception {
    Phone.boot();
    Phone.server("register", "lara", "secret");
    Phone.server("roster", "lara", "lenny", "Lenny", "Friends");
  }

  @Test public void socketLoginKeepsAliveAndSaysGoodbye() throws Exception {
    Peer lenny = new Peer("lenny", "secret");
    lenny.send("<presence/>");
    // A one-second pingTimeout places several keepalive periods inside the 4.5-second sleep below.
    Settings.pingType = 1;
    Settings.pingTimeout = 1000;
    Phone.login("lara", "secret", "Auto");
    assertTrue(Phone.online("lara"));
    // Lenny must receive a presence from lara's full JID, which shows the login announced her.
    lenny.take("from='lara@chat.messaging.example/");
    // Several keepalive periods pass: the iq pings are answered and the session stays
    Thread.sleep(4500);
    assertTrue(Phone.online("lara"));
    assertSame(Talk.xmppCallback, Phone.current());
    // The server ends the session: "Connection lost", then the phone signs in again by itself
    Settings.autoReconnect = "default";
    // The server-side kick ends lara's session. With autoReconnect at default, the wait screen
    // must show Strings.get(506) and the client must sign in again within 20 seconds.
    Phone.server("ctl", "kick_user", "lara", "chat.messaging.example");
    Phone.waitUntil(new Phone.Check() { public boolean ok() { return Strings.get(506).equals(Talk.waitScreen.getTitle()); } }, 10000);
    Phone.waitUntil(new Phone.Check() { public boolean ok() throws Exception { return Phone.online("lara"); } }, 20000);
    Talk.xmppCallback.close();
    assertTrue(lenny.take("type='unavailable'").contains("from='lara@chat.messaging.example/"));
    assertFalse(Phone.online("lara"));
    // A long pingTimeout again, so later tests see no keepalive every second.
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
    // A connection can be opened again after it was closed
    HttpBindConnection http = new HttpBindConnection();
    // Each open on the same object must return 0, including the open after close.
    assertEquals(0, http.open("chat.messaging.example", "chat.messaging.example", "5222"));
    http.close();
    assertEquals(0, http.open("chat.messaging.example", "chat.messaging.example", "5222"));
    http.close();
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
    assertEquals(Strings.get(503), ((Label) ((CreateAccountScreen) Phone.current()).content.getItem(0)).getText());
  }

  @Test public void saslTakesAQopListAndSendsNoPlainPasswordOverAPlainSocket() throws Exception {
    assertEquals(0, scriptedLogin("DIGEST-MD5"));
    // -6 is the engine's result when the only mechanism offered is PLAIN on a socket opened
    // without TLS; the scripted server would otherwise accept the password at once.
    assertEquals(-6, scriptedLogin("PLAIN"));
  }

  /** The engine's SASL step as lara/secret against a scripted server on a local port that offers only the mechanism. */
  static int scriptedLogin(final String mechanism) throws Exception {
    final java.net.ServerSocket listener = new java.net.ServerSocket(0);
    new Thread() { public void run() {
      try (java.net.Socket s = listener.accept()) {
        String realm = "chat.messaging.example", nonce = "OA6MG9tEQGm2hh", uri = "xmpp/chat.messaging.example";
        read(s, ">");
        write(s, "<stream:stream xmlns:stream='http://etherx.jabber.org/streams'><stream:features><mechanisms><mechanism>"
            + mechanism + "</mechanism></mechanisms></stream:features>");
        if (mechanism.equals("PLAIN")) { read(s, "</auth>"); write(s, "<success/>"); return; }
        read(s, "/>");
        // The challenge offers qop as a list, auth and auth-int. The client's response must match
        // one computed with qop auth and nonce count 00000001, or the server sends failure.
        write(s, "<challenge>" + Base64Codec.encode("realm=\"" + realm + "\",nonce=\"" + nonce + "\",qop=\"auth,auth-int\",charset=utf-8,algorithm=md5-sess") + "</challenge>");
        String response = Base64Codec.decode(Utils.substringBetween(read(s, "</response>"), "'>", "</"));
        String cnonce = Utils.substringBetween(response, "cnonce=\"", "\"");
        if (!response.contains("response=" + DigestAuth.computeResponse("lara", realm, "secret", nonce, cnonce, "auth", uri, "00000001") + ",")) {
          write(s, "<failure/>");
          return;
        }
        // The second challenge carries rspauth, which the engine checks before it sends its final
        // element and the server answers with success.
        write(s, "<challenge>" + Base64Codec.encode("rspauth=" + DigestTest.rspauth("lara", realm, "secret", nonce, cnonce, "auth", uri, "00000001")) + "</challenge>");
        read(s, "/>");
        write(s, "<success/>");
      } catch (Exception e) {
        // the client went away
      }
    }}.start();
    // The anonymous subclass ignores stanzas, so only the SASL steps of authenticate run, over a
    // plain XmppConnection to the local port.
    XmppEngine engine = new XmppEngine(null) { protected void handleStanza(XmlElement stanza) {} };
    try {
      engine.socket = new XmppConnection();
      assertEquals(0, engine.socket.open("chat.messaging.example", "chat.messaging.example", "" + listener.getLocalPort(), false));
      return engine.authenticate("lara", "secret", "chat.messaging.example");
    } finally {
      // The finally block closes both the client socket and the listener, whichever way
      // authentication ends.
      engine.state = -2;
      engine.socket.close();
      listener.close();
    }
  }

  static String read(java.net.Socket s, String until) throws Exception {
    StringBuffer got = new StringBuffer();
    // Reads one byte at a time until the text ends with the marker or the stream ends; each byte
    // becomes one char, so the markers are ASCII.
    for (int c; !got.toString().endsWith(until) && (c = s.getInputStream().read()) != -1; ) got.append((char) c);
    return got.toString();
  }

  static void write(java.net.Socket s, String text) throws Exception {
    s.getOutputStream().write(text.getBytes("UTF-8"));
  }

  static boolean hasTab(String title) {
    TabBar tabs = (TabBar) Talk.xmppCallback.titleBar;
    // Searches the main screen's TabBar for a TabItem whose text equals the title; a chat with a
    // contact shows as a tab with that contact's title.
    for (int i = 0; i < tabs.getItemCount(); i++) if (((TabItem) tabs.getItem(i)).getText().equals(title)) return true;
    return false;
  }
}
