/*
 * MIDlet entry point that starts up, picks device defaults and drives the first XMPP connection.
 * The constructor shows a splash and runs init on a new thread; init loads settings, detects the
 * platform, sets device flags and first-run key defaults, builds the wait and base screens, then
 * calls openMainForm. openMainForm shows account creation when no username is stored, otherwise it
 * makes a fresh XmppCallback and calls reconnect. The first reconnect waits 3000 ms on a timer
 * that onTimer answers; later ones connect at once. Screens, device flags and settings live in
 * static fields the rest of the program reads.
 */
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

public class Talk extends MIDlet implements EventTarget, Runnable, ActionHandler {

    /**
     * Set in the constructor; the static methods pass it as timer and command target, so they work
     * only after construction.
     */
    public static Talk instance = null;
    public static Display display = null;
    public static XmppCallback xmppCallback = null;

    public static BaseScreen baseScreen = null;
    public static WaitScreen waitScreen = null;
    public static MessageForm chatScreen = null;
    public static ContactList contactList = null;

    /** Key codes of the left and right soft keys. */
    public static int[] keyLayout = {-6, -7};
    /** Set where the font's baseline is not reported right; TabItem then takes 3/4 of its height. */
    public static boolean estimateBaseline = false;
    /** Whether the account being signed in to was just created. */
    public static boolean newAccount = false;

    /**
     * Lets startApp tell the first start from a resume after pauseApp.
     */
    private static boolean started = false;

    public static String userAgent = "";
    public static int platform = -1;
    public static String platformName = "";
    /**
     * Filled by the first getVersion call.
     */
    private static String versionCache = "";

    public static String appName = "talkiojava";
    public static String appTitle = "talkio_for_java";
    public static String conferenceHost = "conference.chat.talkio.example";

    public static int reserved = 0;

    // Colors
    public static int colorHeader = 0x666666;
    public static int colorCaption = 0x666666;
    public static int colorDark = 0x4646A0;
    public static int colorBorder = 0x666666;
    public static int colorBlack = 0;
    public static int colorMid = 0x5AA05A;
    public static int colorLight = 0xA0A05A;

    public static String lastSession = "";
    public static String lastHost = "";

    public static String lastJid = "";
    public static String lastStatus = "";
    public static String lastMessage = "";
    public static String lastGroup = "";
    public static String lastRoom = "";
    public static String lastNick = "";

    /**
     * Made only for the first, delayed attempt, so command 254 has a timer to cancel.
     */
    private static Timer reconnectTimer = null;
    /**
     * Counts reconnect calls; it only grows, so only the very first call takes the delayed path.
     */
    private static int reconnectAttempts = 0;

    public Talk() {
        instance = this;

        display = Display.getDisplay(this);
        // The splash stays up while init runs on its own thread, so the constructor returns
        // without waiting for settings and device checks.
        display.setCurrent(new SplashScreen());

        new Thread(this).start();
    }

    public void run() {
        try {
            // Catching Throwable logs a failed start instead of ending the thread unseen.
            init();
        } catch (Throwable err) {
            Utils.logError(err, "Talk::Talk");
        }
    }

    public final void init() {
        Settings.load();
        platform = Utils.detectPlatform();
        platformName = Utils.getSystemProperty("microedition.platform");
        // A missing property becomes "" so the indexOf checks below cannot throw.
        if (platformName == null) {
            platformName = "";
        }

        // A missing User-Agent becomes "", and a matching substring in it overrides the detected
        // platform with 12.
        userAgent = (getAppProperty("User-Agent") == null ? "" : getAppProperty("User-Agent"));
        if (userAgent.toLowerCase().indexOf("sagem") != -1) {
            platform = 12;
        }

        if (getAppProperty("x-wap-profile") != null) {
            getAppProperty("x-wap-profile");
        }

        // The else-if chain sets at most one device flag, chosen from the platform id and
        // substrings of the platform name.
        if (platform == 0 && (platformName.indexOf("6230") != -1)) {
            isNokia6230 = true;
        } else if (platform == 0 && (platformName.indexOf("NokiaN95") != -1 || platformName.indexOf("NokiaN75") != -1 || platformName.indexOf("NokiaE60") != -1)) {
            isNokiaSeries = true;
        } else if (platform == 4 && platformName.indexOf("SGH-D500") != -1) {
            isSgh = true;
        } else if (platform == 3 && platformName.indexOf("K700") != -1) {
            isK700 = true;
        } else if (platform == 3 && platformName.indexOf("P9") != -1) {
            isP9 = true;
        }

        if (platform == 3) {
            platform3 = true;
            platform3Keys = true;
        }

        // The language must be set before the Strings.get calls that build the screens below.
        Strings.setLanguage(Settings.language);

        // Device-specific defaults on first run
        if (Settings.firstRun) {
            // Only a first run writes these defaults, so later user changes to keys and modes are
            // kept.
            if (platform == 3) {
                Settings.switchCaseKey = Canvas.KEY_STAR;
                Settings.menuEditKey = -100000 - Canvas.KEY_POUND;
                Settings.spaceKey = Canvas.KEY_POUND;
            } else if (platform == 14) {
                Settings.fullScreen = false;
                Settings.swapButtons = true;
            } else if (platform == 0) {
                if (platformName.indexOf("NokiaE61") != -1) {
                    Settings.inputMode = 2;
                    Settings.hideEditBox = false;
                } else if (platformName.indexOf("NokiaN95") != -1 || platformName.indexOf("NokiaN75") != -1 || platformName.indexOf("NokiaE60") != -1) {
                    Settings.inlineT9Input = true;
                    Settings.fullScreen = false;
                    Settings.inputMode = 3;
                }
            } else if (platform == 1) {
                Settings.swapButtons = true;
                Settings.switchCaseKey = Canvas.KEY_NUM0;
                Settings.menuEditKey = Canvas.KEY_POUND;
                Settings.spaceKey = Canvas.KEY_STAR;
            }

            // On first run the uncompressed counters start equal to the current traffic counters.
            Settings.uncompressedInCounter = Settings.inCounter;
            Settings.uncompressedOutCounter = Settings.outCounter;
        }

        // A stored phone number wins; the MobileNumber property is used only when none is saved,
        // and "" when it is absent too.
        if (Settings.phone.length() == 0) {
            Settings.phone = (getAppProperty("MobileNumber") == null ? "" : getAppProperty("MobileNumber"));
        }

        if (getAppProperty("AppID") != null) {
            getAppProperty("AppID");
        }

        try {
            // Any failure in the check leaves fileConnectionSupported false.
            fileConnectionSupported = Utils.classExists("javax.microedition.io.file.FileConnection");
        } catch (Throwable err) {
        }

        // Both screens must exist before openMainForm, because showStatus writes into
        // waitScreen.
        waitScreen = new WaitScreen(display, "", "", null, 0);
        baseScreen = new BaseScreen(display);
        // This instance handles the base screen's commands: 252 opens its menu, 246 opens settings
        // and 245 goes back.
        baseScreen.setHandler(instance);
        baseScreen.setTitle(Strings.get(8));
        baseScreen.addCommand(252, 1, 2);
        baseScreen.optionsMenu.addItem(246, 44);
        baseScreen.optionsMenu.addItem(245, 1);

        openMainForm();
    }

    protected void startApp() {
        if (!started) {
            started = true;
        } else if (xmppCallback != null) {
            XmppCallback.resume();
        }
    }

    protected void pauseApp() {
        if (xmppCallback != null) {
            XmppCallback.suspend();
        }
    }

    protected void destroyApp(boolean unconditional) {
    }

    public static void openMainForm() {

        // With no stored username the account-creation screen opens, with an XmppCallback already
        // made for it.
        if (Settings.username.equals("")) {
            xmppCallback = new XmppCallback(display);
            (new CreateAccountScreen(display, "", false)).show((Displayable) null);
        } else {
            // The old session is closed before its replacement is created.
            if (xmppCallback != null) {
                xmppCallback.close();
            }

            xmppCallback = null;
            // If construction throws, the error is logged, xmppCallback stays null and reconnect
            // still runs.
            try {
                xmppCallback = new XmppCallback(display);
            } catch (Throwable err) {
                Utils.logError(err, "new MainForm");
            }

            reconnect();
        }
    }

    public static void reconnect() {
        // First call: a status with command 254 and a 3000 ms timer whose id 1 reaches onTimer;
        // any later call shows command 255 and connects at once.
        if (reconnectAttempts == 0) {
            showStatus(Strings.get(238), Strings.get(190), 254, 44);
            reconnectTimer = new Timer();
            // Timer id 1 triggers the delayed first connection
            reconnectTimer.schedule(new TimerCallbackTask(instance, 1), 3000);
        } else {
            showStatus(Strings.get(196), Strings.get(190), 255, 3);
            try {
                xmppCallback.connect();
            } catch (Throwable err) {
                Utils.logError(err, "Talk::reconnect");
            }
        }
        reconnectAttempts++;
    }

    public final void onTimer(int timerId) {
        // Only id 1 is handled; it does the delayed first connect scheduled by reconnect.
        if (timerId == 1) {
            showStatus(Strings.get(196), Strings.get(190), 255, 3);
            try {
                xmppCallback.connect();
            } catch (Throwable err) {
                Utils.logError(err, "Talk::connect::1");
            }
        }
    }

    public final void handleCommand(int cmd) {
        // 255 shows the connection screen; 254 first cancels the pending first-connect timer, and
        // an error there, such as no timer yet, is swallowed.
        if (cmd == 255) {
            xmppCallback.show();
        } else if (cmd == 254) {
            try {
                reconnectTimer.cancel();
            } catch (Throwable err) {
            }
            xmppCallback.show();
        } else if (cmd == 252) {
            baseScreen.openMenu();
        } else if (cmd == 246) {
            new SettingsMenu(display).show(baseScreen);
        } else if (cmd == 245) {
            baseScreen.goBack();
        }
    }

    public static boolean fileConnectionSupported = false;
    public static boolean legacyMode = false;

    public static boolean isNokia6230 = false;
    public static boolean isNokiaSeries = false;
    public static boolean isSgh = false;
    public static boolean isK700 = false;
    public static boolean isP9 = false;

    public static boolean platform3 = false;
    public static boolean platform3Keys = false;

    public static String buyBotJid = "aim_msn_y_buy@chat.talkio.example";
    public static String commandBotJid = "_talkiocmdbot@chat.talkio.example";

    /**
     * Always the system face in plain style; size is one of the Font size constants.
     */
    public static Font getFont(int size) {
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size);
    }

    /**
     * Maps protocol ids 1 to 10 to display names; any other id gives "".
     */
    public static String getProtocolName(int id) {
        if (id == 1) {
            return "Conference";
        } else if (id == 2) {
            return "Talkio";
        } else if (id == 3) {
            return "ICQ";
        } else if (id == 4) {
            return "AIM";
        } else if (id == 5) {
            return "Yahoo";
        } else if (id == 6) {
            return "Jabber";
        } else if (id == 7) {
            return "Mobile";
        } else if (id == 8) {
            return "Phone";
        } else if (id == 9) {
            return "MSN";
        } else if (id == 10) {
            return "SIP";
        }
        return "";
    }

    /**
     * Needs waitScreen and instance set; the chosen command comes back through handleCommand when
     * the user picks the label.
     */
    public static void showStatus(String line1, String line2, int command, int labelId) {
    	waitScreen.setTitle(line1);
    	waitScreen.setMessage(line2);
    	waitScreen.setCallbackWithLabel(instance, command, labelId);
        waitScreen.show((Displayable) null);
    }

    /**
     * Reads MIDlet-Version once and caches it; a missing property caches "UNDEFINED", so the
     * lookup is not repeated.
     */
    public static String getVersion() {
        if (versionCache.length() == 0) {
            versionCache = instance.getAppProperty("MIDlet-Version");
            if (versionCache == null) {
                versionCache = "UNDEFINED";
            }
        }
        return versionCache;
    }
}
