/*
 * Drives the signed-in contact list of account mia, whose roster holds Max and Zoe, through
 * presence, type-to-find, own status changes and sorting. The class setup registers mia, adds both
 * roster entries, connects Max as a live peer and signs the phone in. All tests then share that
 * session, Max's connection and the static Settings, so each test sets sortStatus and showOffline
 * itself where it depends on them. contact and waitKind look rows up by title in Talk.contactList,
 * and waitKind polls for up to ten seconds for a status kind.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** J7 the contact list with live presence and type-to-find, J9 the user's own status, and the list's rules. */
public class ContactsTest {
  static Peer max;

  @BeforeClass public static void boot() throws Exception {
    Phone.boot();
    Phone.server("register", "mia", "secret");
    Phone.server("roster", "mia", "max", "Max", "Friends");
    Phone.server("roster", "mia", "zoe", "Zoe", "Work");
    max = new Peer("max", "secret");
    Phone.login("mia", "secret", "Auto");
  }

  /**
   * Linear scan over the list's items that skips positions where getContact gives null; it returns
   * null when no row has the title.
   */
  static Contact contact(String title) {
    ContactList list = Talk.contactList;
    for (int i = 0; i < list.getItemCount(); i++) if (list.getContact(i) != null && list.getContact(i).title.equals(title)) return list.getContact(i);
    return null;
  }

  static void waitKind(final String title, final int kind) throws Exception {
    Phone.waitUntil(new Phone.Check() { public boolean ok() { return contact(title) != null && contact(title).status == kind; } }, 10000);
  }

  @Test public void presenceShowsLiveAndTypingFindsAContact() throws Exception {
    assertNotNull(contact("Zoe"));
    max.send("<presence/>");
    // A bare presence from Max puts his row at status kind 1, and the sort then places him above
    // offline Zoe.
    waitKind("Max", 1);
    assertEquals("an online contact comes first", "Max", Talk.contactList.getContact(0).title);
    max.send("<presence><show>away</show><status>at lunch</status></presence>");
    // A presence with show away and a status text gives kind 3 and copies the text into
    // statusMessage.
    waitKind("Max", 3);
    assertEquals("at lunch", contact("Max").statusMessage);
    // Typing opens the find field: 9 four times gives z, 6 three times o, and "zo" finds Zoe
    for (int i = 0; i < 4; i++) Phone.key('9');
    // The pause lets the multi-tap letter commit before the next key, so the 6 presses start a new
    // letter instead of cycling on from the z.
    Thread.sleep(1000);
    for (int i = 0; i < 3; i++) Phone.key('6');
    Thread.sleep(1000);
    Phone.settle();
    assertEquals("zo", Talk.contactList.getInputField().getString());
    assertEquals("Zoe", Talk.contactList.getSelectedContact().title);
    // A press on the find field leaves the list's selection alone
    Talk.contactList.handleEvent(9, 5, Talk.contactList.clientHeight + 2);
    assertEquals("Zoe", Talk.contactList.getSelectedContact().title);
    Phone.key(-8);
    Phone.key(-8);
    Phone.key(-8);
    assertEquals("closing clears the text", "", Talk.contactList.getInputField().getString());
    // Once closed, the find field takes no rows, so the row count is back to the full client
    // height.
    assertEquals(Talk.contactList.getRowCount(), Talk.contactList.clientHeight);
  }

  @Test public void ownStatusReachesTheContacts() throws Exception {
    max.send("<presence/>");
    String[] keys = {"away", "dnd", "invisible"};
    String[] sent = {"<show>away</show>", "<show>dnd</show>", "type='unavailable'"};
    for (int k = 0; k < keys.length; k++) {
      Phone.key(-6);
      Phone.key(-5);
      StatusForm form = (StatusForm) Phone.current();
      form.setFocus(form.indexOfKey(keys[k]));
      Phone.key(-5);
      // Each choice must reach Max as a presence from mia's full JID: away and dnd as a show
      // element, invisible as an unavailable presence. Afterwards the contact list must be back on
      // screen.
      assertTrue(max.take(sent[k]).contains("from='mia@chat.messaging.example/"));
      assertSame(Talk.xmppCallback, Phone.current());
    }
    // Invisible (once the switch is through), a message arrives at once, and the contact sees no presence until the next status
    Thread.sleep(1000);
    max.send("<message to='mia@chat.messaging.example' type='chat'><body>still there?</body></message>");
    Phone.waitUntil(new Phone.Check() { public boolean ok() { return LoginTest.hasTab("Max"); } }, 5000);
    // A custom message goes with the available status
    Phone.key(-6);
    Phone.key(-5);
    StatusForm form = (StatusForm) Phone.current();
    form.setFocus(form.indexOfKey("available_custom"));
    Phone.key(-5);
    ((CommandTextBox) Phone.current()).setString("back soon");
    // Command 255 on the status form sends the typed text; the last assertion checks that only one
    // presence element appears in the captured text.
    form.handleCommand(255);
    String seen = max.take("back soon</status>");
    assertTrue(seen.contains("from='mia@chat.messaging.example/"));
    assertEquals(seen, seen.indexOf("<presence"), seen.lastIndexOf("<presence"));
  }

  @Test public void listOrderByStatusOrNameAndOfflineFilter() throws Exception {
    // With kinds dan 1, Ann 0, cid 1 and Bob 3, sorting by status puts the two kind-1 rows first
    // in name order, then Bob at 3, then Ann at 0; sorting by name gives Ann Bob cid dan.
    assertEquals("cid dan Bob Ann", order(true));
    assertEquals("Ann Bob cid dan", order(false));
    Settings.sortStatus = true;
    // The main screen hides offline contacts when asked to
    Settings.showOffline = false;
    Talk.xmppCallback.refresh();
    assertNull(contact("Zoe"));
    Settings.showOffline = true;
    Talk.xmppCallback.refresh();
    assertNotNull(contact("Zoe"));
    assertEquals(-1, Talk.contactList.findContact("nobody"));
  }

  static String order(boolean byStatus) {
    Settings.sortStatus = byStatus;
    // A separate list on the main callback leaves the shared Talk.contactList untouched;
    // Settings.sortStatus is set before the list is built and filled, so the order reflects it.
    ContactList list = new ContactList(Talk.xmppCallback, 176, 100, 0);
    String[] titles = {"dan", "Ann", "cid", "Bob"};
    int[] kinds = {1, 0, 1, 3};
    for (int i = 0; i < titles.length; i++) {
      Contact c = new Contact();
      c.name = titles[i] + "@x";
      c.title = titles[i];
      c.status = (byte) kinds[i];
      list.addContact(c);
    }
    String s = "";
    for (int i = 0; i < list.getItemCount(); i++) s += (i > 0 ? " " : "") + list.getContact(i).title;
    return s;
  }
}
