/*
 * Opens each settings screen through a new SettingsMenu, changes one choice and leaves it with key
 * -6. It then ends the MIDlet and boots again, so the asserted values are those Settings loaded at
 * start. Further tests switch the language and check that new and existing text fields use it and
 * that it survives a restart, and check that Slider moves in steps of ten within 0 to 100.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;

import org.junit.BeforeClass;
import org.junit.Test;

/** J15 every settings screen saves its choice for the next start, J16 the language, and Slider's steps. */
public class SettingsTest {
  @BeforeClass public static void boot() throws Exception {
    Phone.boot();
  }

  /**
   * Shows the menu with no previous screen, focuses the entry with the given key, presses key -5
   * and returns whatever screen that opens.
   */
  static BaseScreen open(String key) throws Exception {
    SettingsMenu menu = new SettingsMenu(Talk.display);
    menu.show((Displayable) null);
    menu.setFocus(menu.indexOfKey(key));
    Phone.key(-5);
    return (BaseScreen) Phone.current();
  }

  static void restart() throws Exception {
    Talk.instance.notifyDestroyed();
    // useSmiles is forced to true before the boot, so a false after restart can only come from
    // saved settings and not from leftover static state.
    Settings.useSmiles = true;
    Phone.boot();
  }

  @Test public void eachSettingsScreenKeepsItsChoice() throws Exception {
    BaseScreen s = open("connection");
    ((ChoiceItem) s.content.getItem(0)).setSelected("HTTP binding");
    Phone.key(-6);
    s = open("fonts");
    ((ChoiceItem) s.content.getItem(2)).setSelected("16");
    Phone.key(-6);
    s = open("sounds");
    // Focuses item 2 and presses key -4 once. The test expects volumeChat to be 10 after the
    // restart.
    s.setFocus(2);
    Phone.key(-4);
    Phone.key(-6);
    s = open("contacts");
    s.setFocus(0);
    Phone.key(-5);
    Phone.key(-6);
    s = open("chat");
    s.setFocus(1);
    Phone.key(-5);
    Phone.key(-6);
    s = open("input");
    ((ChoiceItem) s.content.getItem(2)).setSelected(Strings.get(352));
    Phone.key(-6);
    restart();
    assertEquals("HTTP binding", Settings.connectionType);
    assertEquals(16, Settings.chatFontSize);
    assertEquals(10, Settings.volumeChat);
    assertFalse(Settings.showOffline);
    assertFalse(Settings.useSmiles);
    assertEquals(3, Settings.inputMode);
  }

  @Test public void languageChangesTheTextsAndIsKept() throws Exception {
    Talk.xmppCallback.show();
    Phone.settle();
    Phone.key(-6);
    // The language entry is ten steps down from the top of the main screen's menu.
    for (int i = 0; i < 10; i++) Phone.key(-2);
    Phone.key(-5);
    LanguageScreen languages = (LanguageScreen) Phone.current();
    languages.setFocus(languages.indexOfKey("ru"));
    Phone.key(-5);
    assertEquals("\u041a\u043e\u043d\u0442\u0430\u043a\u0442\u044b", Strings.get(141));
    assertEquals(Strings.get(141), Talk.xmppCallback.getTitle());
    // The reply field, the contact list's find field and the fields made from now on cycle Russian letters
    Settings.inputMode = 3;
    TextInputField[] fields = {Talk.chatScreen.getInput(), Talk.contactList.getInputField(),
        new TextInputField(Talk.xmppCallback, "", "")};
    for (int i = 0; i < fields.length; i++) {
      // The same soft-key and key-code sequence is fed to the reply field, the find field and a
      // newly made field, and each must give the same text.
      fields[i].setFlags(0);
      fields[i].handleSoftKey('2');
      fields[i].handleSoftKey('3');
      fields[i].handleKeyCode('3');
      assertEquals("\u04303", fields[i].getString());
    }
    Settings.inputMode = 1;
    restart();
    assertEquals("ru", Settings.language);
    assertEquals("\u041a\u043e\u043d\u0442\u0430\u043a\u0442\u044b", Strings.get(141));
  }

  @Test public void sliderStepsByTenWithinBounds() throws Exception {
    BaseScreen host = new BaseScreen(Talk.display);
    // At 95, RIGHT clamps to 100 and LEFT then gives 90. At 5, LEFT clamps to 0.
    Slider slider = new Slider(host, "v", 95);
    slider.handleSoftKey(Canvas.RIGHT);
    assertEquals(100, slider.getPercent());
    slider.handleSoftKey(Canvas.LEFT);
    assertEquals(90, slider.getPercent());
    Slider low = new Slider(host, "v", 5);
    low.handleSoftKey(Canvas.LEFT);
    assertEquals(0, low.getPercent());
  }
}
