/*
 * Checks that Settings survive a round trip through the record store and that a stored record of
 * another version gives back only the username and password. It also checks that AreaCodes and
 * LineReader parse the bundled dest.txt data. Settings is static, so each test sets the fields it
 * reads before calling load.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Settings in the record store and the area codes of dest.txt. */
public class DataTest {
  @BeforeClass public static void boot() throws Exception {
    Phone.boot();
  }

  @Test public void settingsSurviveSaveAndLoad() throws Exception {
    // An apostrophe, an ampersand, angle brackets and Cyrillic text must all survive the stored
    // form, which the next test shows is an XML record in UTF-8.
    Settings.username = "o'neil & co";
    Settings.password = "пароль<1>";
    Settings.sortStatus = false;
    Settings.pingTimeout = 30000;
    Settings.save();
    Settings.username = "";
    Settings.sortStatus = true;
    Settings.pingTimeout = 0;
    Settings.load();
    assertEquals("o'neil & co", Settings.username);
    assertEquals("пароль<1>", Settings.password);
    assertFalse(Settings.sortStatus);
    assertEquals(30000, Settings.pingTimeout);
  }

  @Test public void otherVersionKeepsOnlyTheAccount() throws Exception {
    // A hand-written record with version 0.1 replaces the store's contents, so load sees only this
    // record. It must take the username and password but ignore sortStatus 'no' and language 'ru',
    // which leaves the preset values in place.
    byte[] xml = Utils.toUtf8("<settings version='0.1' username='bob' password='pw' sortStatus='no' language='ru'><rooms/></settings>");
    RecordStore.deleteRecordStore("settings_gizmo");
    RecordStore rs = RecordStore.openRecordStore("settings_gizmo", true);
    rs.addRecord(xml, 0, xml.length);
    rs.closeRecordStore();
    Settings.sortStatus = true;
    Settings.language = "en";
    Settings.load();
    assertEquals("bob", Settings.username);
    assertEquals("pw", Settings.password);
    assertTrue(Settings.sortStatus);
    assertEquals("en", Settings.language);
  }

  @Test public void areaCodesMatchTheLongestPrefix() {
    assertEquals("+44", AreaCodes.matchPrefix("+442071234567"));
    // Both +44 and +441534 are prefixes of this number, and the longer one wins.
    assertEquals("+441534", AreaCodes.matchPrefix("+441534123456"));
    assertEquals("United Kingdom", AreaCodes.lookupCountry("+44"));
    assertEquals("+7", AreaCodes.matchPrefix(Utils.toPhoneNumber("7 (495) 123-45-67")));
    // Without a leading plus no prefix matches, and the result is empty.
    assertEquals("", AreaCodes.matchPrefix("442071234567"));
  }

  @Test public void aLineLongerThanTheBufferDoesNotEndTheFile() throws Exception {
    StringBuffer line = new StringBuffer();
    for (int i = 0; i < 1500; i++) line.append('x');
    LineReader.open("/dest.txt");
    // Reflection reaches the reader's BufferedInput so its input can be swapped for a
    // 1500-character line followed by CRLF and "next"; after those two lines readLine must give
    // null.
    java.lang.reflect.Field f = LineReader.class.getDeclaredField("reader");
    f.setAccessible(true);
    BufferedInput in = (BufferedInput) f.get(null);
    in.close();
    in.setInput(new java.io.ByteArrayInputStream(Utils.toUtf8(line + "\r\nnext\r\n")));
    assertEquals(1500, LineReader.readLine().length());
    assertEquals("next", LineReader.readLine());
    assertNull(LineReader.readLine());
    LineReader.close();
  }
}
