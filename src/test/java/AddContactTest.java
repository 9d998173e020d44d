/*
 * Drives the booted phone client against a chat server to check adding contacts. A one-time setup
 * registers a user, gives her one contact in a "Friends" group and logs her in. The first two
 * tests open the add form from the main screen by the same key sequence. The first checks the
 * subscription request and stored roster, then creates a group from the group chooser. The second
 * checks the error shown for an unreachable domain. The third runs a table of service and text
 * pairs through fresh forms and compares acceptance and hint text.
 */
import static org.junit.Assert.*;

import java.util.Hashtable;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** J10: a contact is added in a group and asked for subscription; J14 for an unknown domain; the form's checks per service. */
public class AddContactTest {
  /**
   * Runs once for the class, so every test shares one logged-in session; the first test selects
   * "Friends", which exists only because of the roster entry made here.
   */
  @BeforeClass public static void boot() throws Exception {
    Phone.boot();
    Phone.server("register", "nora", "secret");
    Phone.server("roster", "nora", "paul", "Paul", "Friends");
    Phone.login("nora", "secret", "Auto");
  }

  /**
   * Shows the main screen before pressing keys, so the sequence starts from the same screen
   * whatever the previous test left open; if the keys land elsewhere, the cast throws
   * ClassCastException.
   */
  static AccountAddForm openForm() throws Exception {
    Talk.xmppCallback.show();
    Phone.settle();
    Phone.key(-6);
    for (int i = 0; i < 3; i++) Phone.key(-2);
    Phone.key(-5);
    return (AccountAddForm) Phone.current();
  }

  @Test public void contactIsAddedInTheGroupAndAskedForSubscription() throws Exception {
    Peer ole = new Peer("ole", "secret");
    ole.send("<presence/>");
    AccountAddForm form = openForm();
    ((TextInputField) form.content.getItem(1)).setString("ole");
    ((TextInputField) form.content.getItem(2)).setString("Old Ole");
    ((ChoiceItem) form.content.getItem(3)).setSelected("Friends");
    Phone.key(-6);
    // The subscribe stanza Ole receives must name Nora's bare address as sender, proving the form
    // sent the request and not just a local entry.
    assertTrue(ole.take("type='subscribe'").contains("from='nora@chat.messaging.example'"));
    String roster = Phone.server("ctl", "get_roster", "nora", "chat.messaging.example");
    assertTrue(roster, roster.contains("ole@chat.messaging.example") && roster.contains("Old Ole") && roster.contains("Friends"));
    // When Ole accepts, his presence shows in the list
    ole.send("<presence to='nora@chat.messaging.example' type='subscribed'/><presence/>");
    // Polls for up to ten seconds until the contact, found by its nickname, reaches status 1 after
    // Ole's subscribed and available presences.
    Phone.waitUntil(new Phone.Check() { public boolean ok() { return ContactsTest.contact("Old Ole") != null && ContactsTest.contact("Old Ole").status == 1; } }, 10000);
    ole.close();
    // "New group..." asks for the group's name, and the contact is added in it
    form = openForm();
    ((TextInputField) form.content.getItem(1)).setString("olga");
    form.setFocus(3);
    Phone.key(-5);
    BaseForm groups = (BaseForm) Phone.current();
    groups.setFocus(groups.indexOfKey("..."));
    Phone.key(-5);
    ((CommandTextBox) Phone.current()).setString("Team");
    // After the name is typed, command 248 is given to the form directly, and the new name must
    // then be the group chosen on the form.
    form.handleCommand(248);
    assertEquals("Team", ((ChoiceItem) form.content.getItem(3)).getSelectedText());
    Phone.key(-6);
    // The (?s) flag lets .* cross lines, while [^\n]* keeps the address and "Team" on one roster
    // line, so the group must belong to olga and not to another contact.
    Phone.waitUntil(new Phone.Check() { public boolean ok() throws Exception { return Phone.server("ctl", "get_roster", "nora", "chat.messaging.example").matches("(?s).*olga@chat.messaging.example[^\\n]*Team.*"); } }, 10000);
  }

  @Test public void unknownDomainShowsTheError() throws Exception {
    AccountAddForm form = openForm();
    ((ChoiceItem) form.content.getItem(0)).setSelected("Google Talk/Jabber");
    // The tests send command 251 each time the service choice is changed, before typing the
    // address.
    form.handleCommand(251);
    ((TextInputField) form.content.getItem(1)).setString("someone@nowhere.invalid");
    Phone.key(-6);
    Phone.waitUntil(new Phone.Check() { public boolean ok() { return Phone.current() instanceof ErrorAlert; } }, 15000);
    String text = ((Label) ((ErrorAlert) Phone.current()).content.getItem(0)).getText();
    // indexOf greater than zero requires the condition name after at least one character of text,
    // not at its very start.
    assertTrue(text, text.indexOf("remote-server-not-found") > 0 || text.indexOf("not-found") > 0);
    Phone.key(-7);
    // Dismissing the alert must lead back to the main screen, not to the form.
    assertSame(Talk.xmppCallback, Phone.current());
    // Its profile and a message to it bring the server's error, not an empty card or a line from it
    Talk.contactList.select(Talk.contactList.getContactIndex(ContactsTest.contact("someone@nowhere.invalid")), true);
    Talk.xmppCallback.handleCommand(217);
    Phone.waitUntil(new Phone.Check() { public boolean ok() { return Phone.current() instanceof ErrorAlert; } }, 15000);
    Phone.key(-7);
    Talk.xmppCallback.handleCommand(233);
    Talk.chatScreen.getInput().setString("hello");
    Phone.key(-7);
    Phone.waitUntil(new Phone.Check() { public boolean ok() { return Phone.current() instanceof ErrorAlert; } }, 15000);
    assertEquals("only the line sent", 2, Talk.chatScreen.getItemCount());
    Phone.key(-7);
  }

  /**
   * Each case builds a new form whose handler records command ids. A case counts as accepted when
   * command 254 leads to exactly one recorded id.
   */
  @Test public void eachServiceChecksItsField() throws Exception {
    final Vector done = new Vector();
    ActionHandler handler = new ActionHandler() { public void handleCommand(int id) { done.addElement(new Integer(id)); } };
    String[][] cases = {
      // service, text, accepted, hint when refused
      {"Gizmo Project", "", "no", Strings.get(22)},
      {"Gizmo Project", "sam", "yes", ""},
      {"MSN/Live Messenger", "sam", "no", Strings.get(19)},
      {"MSN/Live Messenger", "sam@live.com", "yes", ""},
      {"Google Talk/Jabber", "sam", "yes", ""},
      {"Google Talk/Jabber", "", "no", Strings.get(23)},
      {"SIP phone", "sam", "no", Strings.get(26)},
      {"Phone number", "", "no", Strings.get(15)},
      {"Phone number", "999 12", "no", Strings.get(16)},
      {"Phone number", "+44 20 7946 0000", "yes", Strings.get(27) + " (+44) United Kingdom"},
    };
    for (int i = 0; i < cases.length; i++) {
      AccountAddForm form = new AccountAddForm(Talk.display, handler, 77, new Hashtable());
      ((ChoiceItem) form.content.getItem(0)).setSelected(cases[i][0]);
      form.handleCommand(251);
      TextInputField field = (TextInputField) form.content.getItem(1);
      field.setString(cases[i][1]);
      // Clears ids left by the previous case so they are not counted here.
      done.removeAllElements();
      form.handleCommand(254);
      assertEquals(cases[i][0] + " " + cases[i][1], cases[i][2].equals("yes"), done.size() == 1);
      // Refused cases must show their hint. An accepted phone number also shows one, naming the
      // country, for example "(+44) United Kingdom"; other accepted cases must show an empty hint.
      assertEquals(cases[i][3], hint(field));
    }
  }

  /**
   * Reads the field's private helpLabel through the reflection helper in ChatTest.
   */
  static String hint(TextInputField field) throws Exception {
    return ((Label) ChatTest.field(field, "helpLabel")).getText();
  }
}
