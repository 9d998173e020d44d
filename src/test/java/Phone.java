import java.io.InputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** Test helper: boots MicroEmulator without a window in this JVM and starts Talk in it. */
final class Phone {
  static Common common;

  /** Boots the phone and Talk; waits until Talk has left the splash screen. */
  static void boot() throws Exception {
    if (common == null) {
      EmulatorContext ctx = new EmulatorContext() {
        DisplayComponent dc = new NoUiDisplayComponent();
        InputMethod im = new J2SEInputMethod();
        DeviceDisplay dd = new J2SEDeviceDisplay(this);
        FontManager fm = new J2SEFontManager();
        public DisplayComponent getDisplayComponent() { return dc; }
        public InputMethod getDeviceInputMethod() { return im; }
        public DeviceDisplay getDeviceDisplay() { return dd; }
        public FontManager getDeviceFontManager() { return fm; }
        public InputStream getResourceAsStream(String name) { return getClass().getResourceAsStream(name); }
        public boolean platformRequest(String url) { return false; }
      };
      common = new Common(ctx);
      common.initParams(new java.util.ArrayList(Arrays.asList(new String[] {"--rms", "memory", "--appclassloader", "system",
          "--impl", "org.microemu.cldc.file.FileSystem", "Talk"})),
          new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
    }
    Talk.baseScreen = null;
    common.initMIDlet(true);
    waitUntil(new Check() { public boolean ok() { return Talk.baseScreen != null && !(current() instanceof SplashScreen); } }, 5000);
  }

  interface Check { boolean ok() throws Exception; }

  /** Waits, letting the phone's events run, until the check holds; fails after ms. */
  static void waitUntil(Check check, long ms) throws Exception {
    long end = System.currentTimeMillis() + ms;
    while (!check.ok()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out, current: " + current());
      Thread.sleep(50);
    }
    settle();
  }

  /** Lets the queued display events run. */
  static void settle() throws Exception {
    for (int i = 0; i < 2; i++) {
      final Object done = new Object();
      synchronized (done) {
        Display.getDisplay(Talk.instance).callSerially(new Runnable() { public void run() { synchronized (done) { done.notify(); } } });
        done.wait(2000);
      }
    }
  }

  static Displayable current() {
    return Talk.display == null ? null : Talk.display.getCurrent();
  }

  /** Presses and releases a key as the phone delivers it. */
  static void key(int code) throws Exception {
    org.microemu.DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
    display.keyPressed(code);
    display.keyReleased(code);
    try {
      settle();
    } catch (NullPointerException e) {
      // the key ended the MIDlet: there is no display left to wait for
    }
  }

  /** Runs stubs/server.sh with the arguments and gives its output. */
  static String server(String... args) throws Exception {
    String[] cmd = new String[args.length + 1];
    cmd[0] = "stubs/server.sh";
    System.arraycopy(args, 0, cmd, 1, args.length);
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    java.util.Scanner s = new java.util.Scanner(p.getInputStream(), "UTF-8").useDelimiter("\\A");
    String out = s.hasNext() ? s.next() : "";
    p.waitFor();
    return out;
  }

  /** Whether the server lists a session of the user. */
  static boolean online(String user) throws Exception {
    return server("ctl", "connected_users").contains(user + "@chat.messaging.example/");
  }

  /** Signs in as the user over the connection type the way the program does after its sign-in form, and waits for the main screen. */
  static void login(String user, String password, String type) throws Exception {
    server("register", user, password);
    Settings.username = user;
    Settings.password = password;
    Settings.connectionType = type;
    Settings.save();
    Talk.openMainForm();
    waitUntil(new Check() { public boolean ok() { return current() == Talk.xmppCallback; } }, 20000);
  }
}
