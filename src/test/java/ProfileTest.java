/*
 * Signs in once as admin on the emulated phone, then drives the program's screens with key
 * presses. One test edits the own vCard and confirms it through the server's stored FN and a fresh
 * fetch. Another runs two ad-hoc server commands through their data forms, a backup dump to a file
 * and a user deletion, and checks each effect through the server script. The last builds
 * DataFormField objects straight from XML and checks what each field type serialises to.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** J11 one's own vCard saved and read back, J13 a server command's data form, and DataFormField's rules. */
public class ProfileTest {
  @BeforeClass public static void boot() throws Exception {
    Phone.boot();
    Phone.login("admin", "secret", "Auto");
  }

  /**
   * Shows the main screen first, so every call starts from the same screen. It then presses key
   * -6, key -2 index times and key -5. Index 6 and index 7 are the entries these tests use.
   */
  static void menu(int index) throws Exception {
    Talk.xmppCallback.show();
    Phone.settle();
    Phone.key(-6);
    for (int i = 0; i < index; i++) Phone.key(-2);
    Phone.key(-5);
  }

  static void waitFor(final Class c) throws Exception {
    Phone.waitUntil(new Phone.Check() { public boolean ok() { return c.isInstance(Phone.current()); } }, 10000);
  }

  @Test public void ownVCardIsSavedAndReadBack() throws Exception {
    menu(6);
    waitFor(VCardForm.class);
    VCardForm card = (VCardForm) Phone.current();
    ((TextInputField) card.content.getItem(0)).setString("Ann");
    ((TextInputField) card.content.getItem(1)).setString("Lee");
    Phone.key(-6);
    // The save reaches the server over the connection, so the test polls the server's stored FN
    // for up to 10 s. "Ann Lee" is the two entered fields joined by a space.
    Phone.waitUntil(new Phone.Check() { public boolean ok() throws Exception { return Phone.server("ctl", "get_vcard", "admin", "chat.messaging.example", "FN").contains("Ann Lee"); } }, 10000);
    menu(6);
    // Requires a VCardForm other than the edited one, so the assertion reads a form built from a
    // new fetch.
    Phone.waitUntil(new Phone.Check() { public boolean ok() { return Phone.current() instanceof VCardForm && Phone.current() != card; } }, 10000);
    assertEquals("Lee", ((TextInputField) ((VCardForm) Phone.current()).content.getItem(1)).getString());
    Phone.key(-7);
  }

  @Test public void serverCommandFormIsFilledAndSubmitted() throws Exception {
    // The timestamp makes the file name new on each run, so the later exists check proves that
    // this run's command wrote it.
    final String path = "/tmp/talk-run/dump-" + System.currentTimeMillis() + ".txt";
    menu(7);
    waitFor(BaseForm.class);
    final BaseForm list = (BaseForm) Phone.current();
    // Commands are chosen by their key in the list, here the node path of the backup command.
    list.setFocus(list.indexOfKey("running nodes/talk@localhost/backup/textfile"));
    Phone.key(-5);
    // Waits until the screen is neither the command list nor any other BaseForm, which leaves the
    // command's own form.
    Phone.waitUntil(new Phone.Check() { public boolean ok() { return Phone.current() != list && !(Phone.current() instanceof BaseForm); } }, 10000);
    final BaseScreen form = (BaseScreen) Phone.current();
    assertEquals("Dump Backup to Text File at talk@localhost", form.getTitle());
    // The command's input field is taken to be the last item on the form.
    DataFormField field = (DataFormField) form.content.getItem(form.getItemCount() - 1);
    ((TextInputField) ChatTest.field(field, "control")).setString(path);
    Phone.key(-6);
    Phone.waitUntil(new Phone.Check() { public boolean ok() { return Phone.current() != form && Phone.current() instanceof BaseScreen; } }, 10000);
    assertTrue("the server did the command", new java.io.File(path).exists());
    Phone.key(-7);
    // Delete User: its jid-multi field's "Add JID ..." asks for the JID, which is sent checked
    Phone.server("register", "gone", "secret");
    menu(7);
    waitFor(BaseForm.class);
    final BaseForm commands = (BaseForm) Phone.current();
    commands.setFocus(commands.indexOfKey("http://jabber.org/protocol/admin#delete-user"));
    Phone.key(-5);
    Phone.waitUntil(new Phone.Check() { public boolean ok() { return Phone.current() != commands && !(Phone.current() instanceof BaseForm); } }, 10000);
    final BaseScreen deleteForm = (BaseScreen) Phone.current();
    DataFormField jids = (DataFormField) deleteForm.content.getItem(deleteForm.getItemCount() - 1);
    // Focuses the jid-multi field and presses key -5 to open its options. The ">..." entry then
    // opens the text box for the JID.
    deleteForm.setFocus(deleteForm.getItemCount() - 1);
    Phone.key(-5);
    BaseForm options = (BaseForm) Phone.current();
    options.setFocus(options.indexOfKey(">..."));
    Phone.key(-5);
    ((CommandTextBox) Phone.current()).setString("gone@chat.messaging.example");
    ((MultiChoiceItem) ChatTest.field(jids, "control")).handleCommand(253);
    // The serialised field holds only the typed JID, which shows the added entry is sent checked.
    assertEquals("<field var='accountjids'><value>gone@chat.messaging.example</value></field>", jids.toString());
    Phone.key(-6);
    // Deletion is confirmed by polling the server's user list until "gone" no longer appears.
    Phone.waitUntil(new Phone.Check() { public boolean ok() throws Exception { return !Phone.server("ctl", "registered_users", "chat.messaging.example").contains("gone"); } }, 10000);
  }

  @Test public void dataFormFieldsSerialiseTheirValues() throws Exception {
    BaseScreen host = new BaseScreen(Talk.display);
    // A boolean true is sent as 1, and a hidden value stays entity-escaped.
    assertEquals("<field var='b'><value>1</value></field>", field(host, "<field var='b' type='boolean'><value>true</value></field>"));
    assertEquals("<field var='h'><value>x&amp;y</value></field>", field(host, "<field var='h' type='hidden'><value>x&amp;y</value></field>"));
    // A fixed field keeps its var but drops its value.
    assertEquals("<field var='f'></field>", field(host, "<field var='f' type='fixed'><value>note</value></field>"));
    assertEquals("<field var='s'><value>2</value></field>", field(host, "<field var='s' type='list-single'><option label='One'><value>1</value></option><option label='Two'><value>2</value></option><value>2</value></field>"));
    assertEquals("<field var='m'><value>1</value></field>", field(host, "<field var='m' type='list-multi'><option><value>1</value></option><option><value>2</value></option><value>1</value></field>"));
    assertEquals("<field var='t'><value>a</value></field>", field(host, "<field var='t'><value>a</value></field>"));
    // A field with no var serialises to an empty string.
    assertEquals("", field(host, "<field type='fixed'><value>no var</value></field>"));
  }

  static String field(BaseScreen host, String xml) {
    return new DataFormField(host, new XmlElement(xml.toCharArray(), 0, xml.length())).toString();
  }
}
