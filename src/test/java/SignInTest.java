/*
 * Tries six invalid fillings of the sign-in form. Each must leave the form on screen, put a hint
 * on the wrong field and move focus to that field. It then submits a valid form, which shows the
 * wait screen, connects and saves the account, and checks that the next boot connects without
 * showing the form.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** J2: the sign-in form's hints, then a valid form saves the account and connects; the next start connects at once. */
public class SignInTest {
  @BeforeClass public static void boot() throws Exception {
    Phone.boot();
    Phone.server("register", "sam", "secret");
  }

  @Test public void hintsThenSaveAndConnect() throws Exception {
    CreateAccountScreen form = (CreateAccountScreen) Phone.current();
    TextInputField user = (TextInputField) form.content.getItem(2);
    TextInputField password = (TextInputField) form.content.getItem(3);
    TextInputField phone = (TextInputField) form.content.getItem(4);
    // Each case has one wrong value and valid ones in the other two fields, so only the named
    // field gets a hint.
    String[][] cases = {
      // user, password, phone, the field that gets the hint, the hint
      {"", "secret", "+441234567", "0", Strings.get(118)},
      {"s a m", "secret", "+441234567", "0", Strings.get(260)},
      {"sam", "", "+441234567", "1", Strings.get(122)},
      {"sam", "\u043f\u0430\u0440\u043e\u043b\u044c", "+441234567", "1", Strings.get(123)},
      {"sam", "secret", "", "2", Strings.get(125)},
      {"sam", "secret", "999", "2", Strings.get(126)},
    };
    TextInputField[] fields = {user, password, phone};
    for (int i = 0; i < cases.length; i++) {
      user.setString(cases[i][0]);
      password.setString(cases[i][1]);
      phone.setString(cases[i][2]);
      // Key -7 submits the form. With a hint raised, the same form must stay current.
      Phone.key(-7);
      assertSame(form, Phone.current());
      assertEquals(cases[i][0] + "/" + cases[i][1] + "/" + cases[i][2], cases[i][4], AddContactTest.hint(fields[Integer.parseInt(cases[i][3])]));
      // The three fields are form items 2 to 4, so the hinted field's index plus 2 is the focused
      // item.
      assertEquals(Integer.parseInt(cases[i][3]) + 2, form.getSelectedIndex());
    }
    phone.setString("+441234567");
    Phone.key(-7);
    assertSame(Talk.waitScreen, Phone.current());
    Phone.waitUntil(new Phone.Check() { public boolean ok() throws Exception { return Phone.online("sam"); } }, 20000);
    // Username is cleared before load, so "sam" can only come from stored settings.
    Settings.username = "";
    Settings.load();
    assertEquals("sam", Settings.username);
    assertEquals("+441234567", Settings.phone);
    Talk.xmppCallback.close();
    Talk.instance.notifyDestroyed();
    Phone.boot();
    // With an account saved, the boot skips the sign-in form and goes straight to connecting.
    assertFalse(Phone.current() instanceof CreateAccountScreen);
    Phone.waitUntil(new Phone.Check() { public boolean ok() throws Exception { return Phone.online("sam"); } }, 20000);
    Talk.xmppCallback.close();
  }
}
