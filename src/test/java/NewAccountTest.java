/*
 * Creates accounts through the sign-in form's new-account path against the provisioning service,
 * then checks the result on the chat server. signUp builds a fresh form, ticks the new-account
 * box, fills the now seven-item form and waits for the captcha screen. answer reads the expected
 * captcha from the service's log for the form's session. failure types an answer and waits for the
 * form to return with the service's message. Every user name starts with TAG, so repeated runs use
 * new names.
 */
import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Displayable;

import org.junit.BeforeClass;
import org.junit.Test;

/** J3: a new account from the sign-in form, with the provisioning service's captcha, then the login with it. */
public class NewAccountTest {
  static final String DOMAIN = "chat.messaging.example";
  /**
   * A space, a semicolon and an ampersand in the password must get through the sign-up request and
   * be stored unchanged.
   */
  static final String PASSWORD = "Pa ss;1&";
  /**
   * TALK_RUN names the service's run directory, whose log/Provisioning.log answer() reads.
   */
  static final String RUN = System.getenv("TALK_RUN") != null ? System.getenv("TALK_RUN") : "/tmp/talk-run";
  /**
   * Base 36 of the current milliseconds modulo 1,000,000; for example 123456 gives 2n9c.
   */
  static final String TAG = "j3" + Long.toString(System.currentTimeMillis() % 1000000, 36);
  static CreateAccountScreen form;

  @BeforeClass public static void boot() throws Exception {
    Phone.boot();
  }

  static TextInputField field(int i) {
    return (TextInputField) form.content.getItem(i);
  }

  /** On a fresh sign-in form: ticks "Create new account", fills the fields, signs in; returns the captcha answer field. */
  static TextInputField signUp(String user) throws Exception {
    // Any session left open is closed before a new form is built.
    if (Talk.xmppCallback != null) Talk.xmppCallback.close();
    form = new CreateAccountScreen(Talk.display, "", false);
    form.show((Displayable) null);
    Phone.settle();
    assertEquals(5, form.getItemCount());
    form.setFocus(1);
    // Selecting item 1 ticks the new-account box, which must add the confirm-password and e-mail
    // fields.
    Phone.key(-5);
    assertEquals("confirm password and e-mail are added", 7, form.getItemCount());
    String[] values = {user, PASSWORD, PASSWORD, "+44 20 7123 4567", user + "@mail.example"};
    // Fields 2 to 6 get the name, the password, its confirmation, the phone number and the e-mail,
    // in that order.
    for (int i = 0; i < values.length; i++) field(i + 2).setString(values[i]);
    Phone.key(-7);
    // The captcha screen is recognised as any BaseScreen other than the form that has two items,
    // the second a text field.
    Phone.waitUntil(new Phone.Check() { public boolean ok() {
      Displayable d = Phone.current();
      return d instanceof BaseScreen && d != form && ((BaseScreen) d).getItemCount() == 2
          && ((BaseScreen) d).content.getItem(1) instanceof TextInputField;
    } }, 10000);
    BaseScreen captcha = (BaseScreen) Phone.current();
    assertEquals(Strings.get(420), captcha.getTitle());
    assertTrue(captcha.content.getItem(0) instanceof ImageItem);
    assertEquals(user, Settings.username);
    return (TextInputField) captcha.content.getItem(1);
  }

  /** The answer the service logged for the form's session. */
  static String answer() throws Exception {
    String sid = CreateAccountScreen.getSessionId(form);
    assertTrue(sid.length() > 0);
    String log = new String(Files.readAllBytes(Paths.get(RUN, "log", "Provisioning.log")), "UTF-8");
    String key = "SessionID=" + sid + " answer=";
    int at = log.indexOf(key);
    assertTrue("answer logged for " + sid, at >= 0);
    // The answer is taken as the five characters that follow the key.
    return log.substring(at + key.length(), at + key.length() + 5);
  }

  /** Types the answer, accepts, and waits for the form to come back with the service's message. */
  static String failure(TextInputField field, String typed) throws Exception {
    field.setString(typed);
    Phone.key(-6);
    Phone.waitUntil(new Phone.Check() { public boolean ok() {
      return Phone.current() == form && form.content.getItem(0) instanceof Label
          && ((Label) form.content.getItem(0)).getText().length() > 0;
    } }, 10000);
    return ((Label) form.content.getItem(0)).getText();
  }

  @Test public void captchaAnsweredCreatesTheAccountAndSignsIn() throws Exception {
    final String user = TAG + "new";
    TextInputField field = signUp(user);
    field.setString(answer());
    Phone.key(-6);
    // Success must show on the server first as a registered user, then as a connected resource,
    // and finally on the phone as the main screen.
    Phone.waitUntil(new Phone.Check() { public boolean ok() throws Exception {
      return Phone.server("ctl", "registered_users", DOMAIN).contains(user + "\n");
    } }, 10000);
    Phone.waitUntil(new Phone.Check() { public boolean ok() throws Exception {
      return Phone.server("ctl", "connected_users").contains(user + "@" + DOMAIN + "/");
    } }, 15000);
    Phone.waitUntil(new Phone.Check() { public boolean ok() { return Phone.current() == Talk.xmppCallback; } }, 5000);
    assertTrue(Talk.newAccount);
    Settings.username = "";
    // Reloading from the record store shows that the new account was saved, not only held in
    // memory.
    Settings.load();
    assertEquals("the account is saved", user, Settings.username);
    assertEquals(PASSWORD, Settings.password);
    Talk.xmppCallback.close();
  }

  @Test public void wrongAnswerShowsTheServiceMessage() throws Exception {
    String user = TAG + "wrong";
    TextInputField field = signUp(user);
    String right = answer();
    // Changes only the first digit by adding one modulo 10: an answer starting with 7 gets 8, and
    // one starting with 9 gets 0.
    String wrong = (char) ('0' + (right.charAt(0) - '0' + 1) % 10) + right.substring(1);
    assertEquals("Wrong security code, please try again", failure(field, wrong));
    assertFalse(Phone.server("ctl", "registered_users", DOMAIN).contains(user + "\n"));
  }

  @Test public void takenNameShowsTheServiceMessage() throws Exception {
    String user = TAG + "taken";
    // The name is registered first with another password, so the service refuses it.
    Phone.server("register", user, "other");
    TextInputField field = signUp(user);
    assertEquals("This user name is already taken", failure(field, answer()));
  }
}
