import static org.junit.Assert.*;

import org.junit.Test;

/** J1: first run opens the sign-in form; with a saved account the status screen shows and connecting is due. */
public class StartTest {
  @Test public void firstRunShowsSignInThenSavedAccountShowsConnecting() throws Exception {
    Phone.boot();
    assertTrue(Phone.current() instanceof CreateAccountScreen);
    assertEquals(Strings.get(112), Phone.current().getTitle());
    // Save an account and start again: the status screen comes up instead of the form
    Settings.username = "alice";
    Settings.password = "secret";
    Settings.save();
    Talk.instance.notifyDestroyed();
    Phone.boot();
    assertEquals("alice", Settings.username);
    assertSame(Talk.waitScreen, Phone.current());
    assertEquals(Strings.get(238), Phone.current().getTitle());
  }
}
