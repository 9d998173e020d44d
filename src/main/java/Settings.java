/*
 * Keeps the application's preferences, credentials, traffic counters and chat-room list in static
 * fields, and stores them as one XML element in a MIDP record store. save() writes every field as
 * an attribute of a settings element with a rooms child, encodes the text as UTF-8 and passes it
 * to writeRecord, which recreates the store with that single record. load() gets the first record
 * through readRecord, parses it with XmlElement and copies the attributes back into the fields.
 * Where an attribute is empty or cannot be parsed, load() mostly keeps the value the field already
 * had. save() enumerates rooms, which starts null and only gets a table in load(), so load() has
 * to run first for save() to write anything.
 */
import java.io.ByteArrayInputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

final class Settings {
	/**
	 * Most of these initial values act as defaults: load() only overwrites them when the stored
	 * attribute is non-empty and parses. Booleans are stored as the strings yes and no.
	 */
	public static int volumePopup = 60;
	public static int volumeChat = 0;
	public static boolean vibratePopup = false;
	public static boolean vibrateChat = true;
	public static int defaultFontSize = 8;
	public static int rosterFontSize = 8;
	public static int chatFontSize = 8;
	public static int menuFontSize = 8;
	/**
	 * load() replaces a missing, unparsable or zero value with System.currentTimeMillis(), so
	 * after a load this is never 0.
	 */
	public static long lastUpdate = 0;
	public static String username = ""; //$NON-NLS-1$
	public static String password = ""; //$NON-NLS-1$
	public static String phone = ""; //$NON-NLS-1$
	public static String account = ""; //$NON-NLS-1$
	public static String cookie = ""; //$NON-NLS-1$
	/**
	 * Maps the key name@host to a ProfileData whose name, title and url fields hold the room, host
	 * and nick attributes. It is null until load() assigns a fresh table.
	 */
	public static Hashtable rooms;
	public static boolean showOffline = true;
	public static boolean sortStatus = true;
	public static String connectionType = "Auto";
	public static String host = ""; //$NON-NLS-1$
	public static String port = ""; //$NON-NLS-1$
	public static String autoReconnect = "default";
	/**
	 * load() resets both counters to 0 before parsing, so a bad stored value gives 0 rather than
	 * the count already in memory.
	 */
	public static int inCounter = 0;
	public static int outCounter = 0;
	/**
	 * When the stored attribute is empty, load() fills this with Utils.currentDate() and
	 * Utils.currentTime() joined by a space.
	 */
	public static String dateCounter = ""; //$NON-NLS-1$
	public static boolean mixChatTabs = true;
	public static String language = "en"; //$NON-NLS-1$
	public static boolean chatWordWrap = true;
	public static boolean showGroups = false;
	public static boolean showIMGroups = false;
	public static String defaultDir = ""; //$NON-NLS-1$
	public static int inputMode = 1;
	public static boolean fullScreen = true;
	public static boolean swapButtons = false;
	/**
	 * The three key fields hold raw key codes that are saved and parsed as ints, with the standard
	 * Canvas keypad constants as defaults.
	 */
	public static int switchCaseKey = Canvas.KEY_POUND;
	public static int menuEditKey = Canvas.KEY_STAR;
	public static int spaceKey = Canvas.KEY_NUM0;
	public static boolean keypadNavigation = false;
	/**
	 * Persisted under the attribute name firstRun30016, so a record without that attribute leaves
	 * this at true.
	 */
	public static boolean firstRun = true;
	public static boolean cursorBlinking = true;
	public static boolean useSmiles = true;
	public static boolean keyTraverse = false;
	public static boolean inlineT9Input = false;

	public static int pingTimeout = 100000;
	public static int pingType = 2;

	public static boolean hideEditBox = true;
	public static boolean sendTyping = false;

	public static boolean pageScroll = true;

	public static boolean compression = false;
	/**
	 * When the record has no value for these, load() seeds them from inCounter and outCounter.
	 */
	public static int uncompressedInCounter;
	public static int uncompressedOutCounter;

	public static boolean showTabs = true;
	public static boolean showTabContacts = true;
	public static boolean showStatusMessages = true;

	public static boolean showBackground = false;

	public static boolean additionalImages = true;

	public static String customStatusText="";

	public static int lastConnectionTypeCount=0;

	/**
	 * Stores settings to RecordStore
	 */
	public static void save() {
		try {
			// The XML is built by string concatenation with single-quoted attributes. Every
			// free-text value goes through Utils.escapeXml so a quote in it cannot end the
			// attribute early, while ints and yes/no flags are written as they are.
			String xml = "<settings "; //$NON-NLS-1$
			// load() compares this attribute with Talk.getVersion() and, on a mismatch, reads only
			// the username, password and phone.
			xml += " version='" + Utils.escapeXml(Talk.getVersion())+"'"; //$NON-NLS-1$ //$NON-NLS-2$

			xml += " username='" + Utils.escapeXml(username)+"'"; //$NON-NLS-1$ //$NON-NLS-2$
			xml += " password='" + Utils.escapeXml(password)+"'"; //$NON-NLS-1$ //$NON-NLS-2$
			xml += " phone='" + Utils.escapeXml(phone)+"'"; //$NON-NLS-1$ //$NON-NLS-2$
			xml += " cookie='" + Utils.escapeXml(cookie)+"'"; //$NON-NLS-1$ //$NON-NLS-2$
			xml += " show_offline='" + ((showOffline) ? "yes" : "no") +"'"; //$NON-NLS-1$ //$NON-NLS-2$
			xml += " account='" + Utils.escapeXml(account)+"'"; //$NON-NLS-1$ //$NON-NLS-2$
			xml += " last_update='" + Long.toString(lastUpdate)+"'"; //$NON-NLS-1$ //$NON-NLS-2$

			xml += " volumePopup='" + volumePopup + "'"; //$NON-NLS-1$ //$NON-NLS-2$
			xml += " volumeChat='" + volumeChat + "'"; //$NON-NLS-1$ //$NON-NLS-2$

			xml += " vibrateChat='" + ((vibrateChat) ? "yes" : "no")+"'"; //$NON-NLS-1$ //$NON-NLS-2$
			xml += " vibratePopup='" + ((vibratePopup) ? "yes" : "no")+"'"; //$NON-NLS-1$ //$NON-NLS-2$

			xml += " defaultFontSize='" + defaultFontSize + "'"; //$NON-NLS-1$ //$NON-NLS-2$
			xml += " rosterFontSize='" + rosterFontSize + "'"; //$NON-NLS-1$ //$NON-NLS-2$
			xml += " chatFontSize='" + chatFontSize + "'"; //$NON-NLS-1$ //$NON-NLS-2$
			xml += " menuFontSize='" + menuFontSize + "'"; //$NON-NLS-1$ //$NON-NLS-2$

			xml += " connection_type='" + Utils.escapeXml(connectionType) + "'";
			xml += " host='" + Utils.escapeXml(host) + "'";
			xml += " port='" + Utils.escapeXml(port) + "'";
			xml += " autoreconnect='" + Utils.escapeXml(autoReconnect) + "'";
			xml += " sortStatus='" + ((sortStatus) ? "yes" : "no") + "'";
			xml += " inCounter='" + inCounter + "'";
			xml += " outCounter='" + outCounter + "'";
			xml += " dateCounter='" + Utils.escapeXml(dateCounter) + "'";
			xml += " mixChatTabs='" + ((mixChatTabs) ? "yes" : "no") + "'";
			xml += " language='" + Utils.escapeXml(language) + "'";
			xml += " chatWordWrap='" + ((chatWordWrap) ? "yes" : "no") + "'";
			xml += " showGroups='" + ((showGroups) ? "yes" : "no") + "'";
			xml += " showIMGroups='" + ((showIMGroups) ? "yes" : "no") + "'";
			xml += " defaultDir='" + Utils.escapeXml(defaultDir) + "'";
			xml += " input='" + inputMode + "'";
			xml += " fullScreen='" + ((fullScreen) ? "yes" : "no") + "'";
			xml += " swapButtons='" + ((swapButtons) ? "yes" : "no") + "'";
			xml += " switchCaseKey='" + switchCaseKey + "'";
			xml += " menuEditKey='" + menuEditKey + "'";
			xml += " spaceKey='" + spaceKey + "'";
			xml += " keypadNavigation='" + ((keypadNavigation) ? "yes" : "no") + "'";
			// Keep this attribute name in step with load(), which looks for exactly the same
			// string.
			xml += " firstRun30016='" + ((firstRun) ? "yes" : "no") + "'";
			xml += " cursorBlinking='" + ((cursorBlinking) ? "yes" : "no") + "'";
			xml += " useSmiles='" + ((useSmiles) ? "yes" : "no") + "'";
			xml += " keyTraverse='" + ((keyTraverse) ? "yes" : "no") + "'";
			xml += " inlineT9Input='" + ((inlineT9Input) ? "yes" : "no") + "'";
			xml += " pingTimeout='" + pingTimeout + "'";
			xml += " pingType='" + pingType + "'";
			xml += " hideEditBox='" + ((hideEditBox) ? "yes" : "no") + "'";
			xml += " sendTyping='" + ((sendTyping) ? "yes" : "no") + "'";
			xml += " pageScroll='" + ((pageScroll)?"yes":"no")+"'";
			xml += " compression='" + ((compression)?"yes":"no")+"'";
			xml += " uncompressedInCounter='" + uncompressedInCounter+"'";
			xml += " uncompressedOutCounter='" + uncompressedOutCounter+"'";
			xml += " showTabs='" + ((showTabs)?"yes":"no")+"'";
			xml += " showTabContacts='" + ((showTabContacts)?"yes":"no")+"'";
			xml += " showStatusMessages='" + ((showStatusMessages)?"yes":"no")+"'";
			xml += " showBackground='" + ((showBackground)?"yes":"no")+"'";
			xml += " additionalImages='" + ((additionalImages)?"yes":"no")+"'";
			xml += " customStatusText='" + Utils.escapeXml(customStatusText)+"'";
			xml += " lastConnectionTypeCount='" + lastConnectionTypeCount+"'";
			xml += " >"; //$NON-NLS-1$

			// Each room becomes one item element. Its name, title and url fields are written as
			// room, host and nick, and enabled and visible become connect and popup; load()
			// reverses this mapping.
			xml += "<rooms>"; //$NON-NLS-1$
			Enumeration roomKeys = rooms.keys();
			String key;
			ProfileData p;
			while (roomKeys.hasMoreElements()) {
				key = (String) roomKeys.nextElement();
				p = (ProfileData) rooms.get(key);
				xml += "<item room='" + Utils.escapeXml(p.name)+"'"; //$NON-NLS-1$
				xml += " host='" + Utils.escapeXml(p.title)+"'"; //$NON-NLS-1$
				xml += " nick='" + Utils.escapeXml(p.url)+"' "; //$NON-NLS-1$
				xml += " connect='" + ((p.enabled) ? "yes" : "no") + "' "; //$NON-NLS-1$
				xml += " popup='" + ((p.visible) ? "yes" : "no") + "' "; //$NON-NLS-1$
				xml += "/>";
			}
			xml += "</rooms>";
			xml += "</settings>";

			// writeRecord runs only after the whole string is built, so a failure anywhere before
			// this point leaves the previously stored record untouched.
			byte[] xmlBytes = Utils.toUtf8(xml);
			writeRecord("settings_gizmo", xmlBytes); //$NON-NLS-1$
		} catch (Throwable e) {
			Utils.logError(e, "Settings::save"); //$NON-NLS-1$
		}
	}

	/**
	 * Reads settings from RecordStore
	 */
	public static void load() {
		// rooms is replaced before the record is read, so it is a non-null empty table even when
		// there is no record, the version differs or parsing fails.
		rooms = new Hashtable();
		XmlElement settingsElement;
		XmlElement roomsElement;
		XmlElement roomElement;
		byte[] data = readRecord("settings_gizmo"); //$NON-NLS-1$
		// No record (an empty store or a read error) leaves every other field at its current
		// value.
		if (null == data) {
			return;
		}

		try {
			ByteArrayInputStream bais=new ByteArrayInputStream(data);
			// The char buffer is sized to the byte count of the record. Only the
			// characters actually read are passed to the parser.
			BufferedInput reader = new BufferedInput(bais, data.length, data.length, true);
			char[] settingsChars = new char[data.length];
			int charsRead = reader.read(settingsChars, 0, data.length);
			reader.close();
			settingsElement = new XmlElement(settingsChars, 0, charsRead);

			// These three are read before the version check, so credentials carry over when the
			// stored version differs.
			username = settingsElement.getAttribute("username"); //$NON-NLS-1$
			password = settingsElement.getAttribute("password"); //$NON-NLS-1$
			phone = settingsElement.getAttribute("phone"); //$NON-NLS-1$

			// After this early return, rooms stays empty, so the next save() writes an empty rooms
			// element.
			if (!Talk.getVersion().equals(settingsElement.getAttribute("version"))) {
				return; // the remaining settings are only read when saved by this version
			}
			cookie = settingsElement.getAttribute("cookie"); //$NON-NLS-1$
			// For boolean attributes, an empty value keeps the default. Any non-empty value other
			// than exactly yes gives false; for example, show_offline='Yes' turns showOffline off.
			if (settingsElement.getAttribute("show_offline").length() > 0) {
				showOffline = settingsElement.getAttribute("show_offline").equals("yes");
			}

			account = settingsElement.getAttribute("account"); //$NON-NLS-1$
			// The reset to 0 makes a parse failure fall through to the zero test. For example,
			// last_update='abc' throws, the exception is ignored, lastUpdate stays 0 and it then
			// becomes the current time.
			lastUpdate = 0;
			try {
				lastUpdate = Long.parseLong(settingsElement
						.getAttribute("last_update")); //$NON-NLS-1$
			} catch (Throwable ignored) {
				//ignored
			}

			if (lastUpdate == 0) {
				lastUpdate = System.currentTimeMillis();
			}

			if (settingsElement.getAttribute("vibratePopup").length() > 0) {
				vibratePopup = settingsElement.getAttribute("vibratePopup").equals("yes");
			}

			// For numeric attributes, the try/catch keeps the previous value on a parse error; for
			// example, volumePopup='loud' leaves it at 60.
			if (settingsElement.getAttribute("volumePopup").length() > 0) {
				try {
					volumePopup = Integer.parseInt(settingsElement.getAttribute("volumePopup"));
				} catch (Throwable ignored) {
					//ignored
				}
			}

			if (settingsElement.getAttribute("vibrateChat").length() > 0) {
				vibrateChat = settingsElement.getAttribute("vibrateChat").equals("yes");
			}

			if (settingsElement.getAttribute("volumeChat").length() > 0) {
				try {
					volumeChat = Integer.parseInt(settingsElement.getAttribute("volumeChat"));
				} catch (Throwable ignored) {
					//ignored
				}
			}

			if (settingsElement.getAttribute("defaultFontSize").length() > 0) {
				try {
					defaultFontSize = Integer.parseInt(settingsElement.getAttribute("defaultFontSize"));
				} catch (Throwable ignored) {
					//ignored
				}
			}

			if (settingsElement.getAttribute("rosterFontSize").length() > 0 ) {
				try {
					rosterFontSize = Integer.parseInt(settingsElement.getAttribute("rosterFontSize"));
				} catch (Throwable ignored) {
					//ignored
				}
			}

			if (settingsElement.getAttribute("chatFontSize").length() > 0 ) {
				try {
					chatFontSize = Integer.parseInt(settingsElement.getAttribute("chatFontSize"));
				} catch (Throwable ignored) {
					//ignored
				}
			}

			if (settingsElement.getAttribute("menuFontSize").length() > 0 ) {
				try {
					menuFontSize = Integer.parseInt(settingsElement.getAttribute("menuFontSize"));
				} catch (Throwable ignored) {
					//ignored
				}
			}

			// An empty connection_type keeps the current value, whereas host and port just below
			// are assigned without that check.
			if (settingsElement.getAttribute("connection_type").length() > 0 ) {
				connectionType = settingsElement.getAttribute("connection_type");
			}

			host = settingsElement.getAttribute("host");
			port = settingsElement.getAttribute("port");

			if (settingsElement.getAttribute("autoreconnect").length() > 0 ) {
				autoReconnect = settingsElement.getAttribute("autoreconnect");
			}

			if (settingsElement.getAttribute("sortStatus").length() > 0 ) {
				sortStatus = settingsElement.getAttribute("sortStatus").equals("yes");
			}

			inCounter = 0;
			if (settingsElement.getAttribute("inCounter").length() > 0 ) {
				try {
					inCounter = Integer.parseInt(settingsElement.getAttribute("inCounter"));
				} catch (Throwable ignored) {
					//ignored
				}
			}

			outCounter = 0;
			if (settingsElement.getAttribute("outCounter").length() > 0 ) {
				try {
					outCounter = Integer.parseInt(settingsElement.getAttribute("outCounter"));
				} catch (Throwable ignored) {
					//ignored
				}
			}

			// An empty dateCounter is replaced by the current date and time, so a record without
			// it starts counting from this load.
			if (settingsElement.getAttribute("dateCounter").length()>0) {
				dateCounter=settingsElement.getAttribute("dateCounter");
			} else {
				dateCounter = Utils.currentDate() + " " + Utils.currentTime();
			}

			if (settingsElement.getAttribute("mixChatTabs").length() > 0) {
				mixChatTabs = settingsElement.getAttribute("mixChatTabs").equals("yes");
			}

			if (settingsElement.getAttribute("language").length() > 0) {
				language = settingsElement.getAttribute("language");
			}

			if (settingsElement.getAttribute("chatWordWrap").length() > 0) {
				chatWordWrap = settingsElement.getAttribute("chatWordWrap").equals("yes");
			}

			if (settingsElement.getAttribute("showGroups").length() > 0) {
				showGroups = settingsElement.getAttribute("showGroups").equals("yes");
			}

			if (settingsElement.getAttribute("showIMGroups").length() > 0) {
				showIMGroups = settingsElement.getAttribute("showIMGroups").equals("yes");
			}

			if (settingsElement.getAttribute("defaultDir").length() > 0) {
				defaultDir = settingsElement.getAttribute("defaultDir");
			}

			if (settingsElement.getAttribute("input").length() > 0) {
				try {
					inputMode = Integer.parseInt(settingsElement.getAttribute("input"));
				} catch (Throwable ignored) {
					//ignored
				}
			}

			if (settingsElement.getAttribute("fullScreen").length() > 0) {
				fullScreen = settingsElement.getAttribute("fullScreen").equals("yes");
			}

			if (settingsElement.getAttribute("swapButtons").length() > 0) {
				swapButtons = settingsElement.getAttribute("swapButtons").equals("yes");
			}

			if (settingsElement.getAttribute("switchCaseKey").length() > 0) {
				try {
					switchCaseKey = Integer.parseInt(settingsElement.getAttribute("switchCaseKey"));
				} catch (Throwable ignored) {
					//ignored
				}
			}

			if (settingsElement.getAttribute("menuEditKey").length() > 0) {
				try {
					menuEditKey = Integer.parseInt(settingsElement.getAttribute("menuEditKey"));
				} catch (Throwable ignored) {
					//ignored
				}
			}

			if (settingsElement.getAttribute("spaceKey").length() > 0) {
				try {
					spaceKey = Integer.parseInt(settingsElement.getAttribute("spaceKey"));
				} catch (Throwable ignored) {
					//ignored
				}
			}

			if (settingsElement.getAttribute("keypadNavigation").length() > 0) {
				keypadNavigation = settingsElement.getAttribute("keypadNavigation").equals("yes");
			}

			if (settingsElement.getAttribute("firstRun30016").length() > 0) {
				firstRun = settingsElement.getAttribute("firstRun30016").equals("yes");
			}

			if (settingsElement.getAttribute("cursorBlinking").length() > 0) {
				cursorBlinking = settingsElement.getAttribute("cursorBlinking").equals("yes");
			}

			if (settingsElement.getAttribute("useSmiles").length() > 0) {
				useSmiles = settingsElement.getAttribute("useSmiles").equals("yes");
			}

			if (settingsElement.getAttribute("keyTraverse").length() > 0) {
				keyTraverse = settingsElement.getAttribute("keyTraverse").equals("yes");
			}

			if (settingsElement.getAttribute("inlineT9Input").length() > 0) {
				inlineT9Input = settingsElement.getAttribute("inlineT9Input").equals("yes");
			}

			if (settingsElement.getAttribute("pingType").length() > 0) {
				try {
					pingType = Integer.parseInt(settingsElement.getAttribute("pingType"));
				} catch (Throwable ignored) {
					//ignored
				}
			}
			
			if (settingsElement.getAttribute("pingTimeout").length() > 0) {
				try {
					pingTimeout = Integer.parseInt(settingsElement.getAttribute("pingTimeout"));
				} catch (Throwable ignored) {
					//ignored
				}
			}

			if (settingsElement.getAttribute("hideEditBox").length() > 0) {
				hideEditBox = settingsElement.getAttribute("hideEditBox").equals("yes");
			}

			if (settingsElement.getAttribute("sendTyping").length() > 0) {
				sendTyping = settingsElement.getAttribute("sendTyping").equals("yes");
			}

			if (settingsElement.getAttribute("pageScroll").length() > 0) {
				pageScroll = settingsElement.getAttribute("pageScroll").equals("yes");
			}

			if (settingsElement.getAttribute("compression").length() > 0) {
				compression = settingsElement.getAttribute("compression").equals("yes");
			}

			// Defaulting to the counters just parsed means a record without uncompressed values
			// yields equal pairs. For example, inCounter='5000' with no uncompressedInCounter sets
			// both to 5000.
			uncompressedInCounter = inCounter;
			if (settingsElement.getAttribute("uncompressedInCounter").length() > 0 ) {
				try {
					uncompressedInCounter = Integer.parseInt(settingsElement
							.getAttribute("uncompressedInCounter"));
				} catch (Throwable ignored) {
					//ignored
				}
			}

			uncompressedOutCounter = outCounter;
			if (settingsElement.getAttribute("uncompressedOutCounter").length() > 0 ) {
				try {
					uncompressedOutCounter = Integer
							.parseInt(settingsElement.getAttribute("uncompressedOutCounter"));
				} catch (Throwable ignored) {
					//ignored
				}
			}

			if (settingsElement.getAttribute("showTabs").length() > 0) {
				showTabs = settingsElement.getAttribute("showTabs").equals("yes");
			}
			if (settingsElement.getAttribute("showTabContacts").length() > 0) {
				showTabContacts = settingsElement.getAttribute("showTabContacts").equals("yes");
			}
			if (settingsElement.getAttribute("showStatusMessages").length() > 0) {
				showStatusMessages = settingsElement.getAttribute("showStatusMessages").equals("yes");
			}
			if (settingsElement.getAttribute("showBackground").length() > 0) {
				showBackground = settingsElement.getAttribute("showBackground").equals("yes");
			}
			if (settingsElement.getAttribute("additionalImages").length() > 0) {
				additionalImages = settingsElement.getAttribute("additionalImages").equals("yes");
			}
			if (settingsElement.getAttribute("customStatusText").length() > 0) {
				customStatusText = settingsElement.getAttribute("customStatusText");
			}
			// The empty catch keeps the previous value of lastConnectionTypeCount when the stored
			// text is not an int.
			if (settingsElement.getAttribute("lastConnectionTypeCount").length() > 0) {
				try {
					lastConnectionTypeCount=Integer.parseInt(settingsElement.getAttribute("lastConnectionTypeCount"));
				} catch (Throwable e) {
				}
			}

			// load all rooms
			roomsElement = settingsElement.getChild("rooms"); //$NON-NLS-1$
			// The rooms child's text is tested before iterating; an empty text skips the loop and
			// leaves rooms empty.
			if (roomsElement.toString().length() > 0) {

				// add rooms to the rooms table, keyed by room@host
				roomElement = null;
				// nextChild yields the item elements one at a time and returns null when there are
				// none left.
				while ((roomElement = roomsElement.nextChild()) != null) {
					ProfileData pd = new ProfileData();
					pd.name = roomElement.getAttribute("room"); //$NON-NLS-1$
					pd.title = roomElement.getAttribute("host"); //$NON-NLS-1$
					pd.url = roomElement.getAttribute("nick"); //$NON-NLS-1$
					pd.enabled = roomElement.getAttribute("connect") //$NON-NLS-1$
							.equals("yes");
					pd.visible = roomElement.getAttribute("popup") //$NON-NLS-1$
							.equals("yes");
					// This is the same name@host key used for lookups. Hashtable.put replaces an
					// earlier entry, so of two items with the same room and host, the later one
					// wins.
					String uname=pd.name+"@"+pd.title; //$NON-NLS-1$
					if (uname.length() > 0) {
						rooms.put(uname, pd);
					}
				}
			}
		} catch (Throwable e) {
			// An exception here abandons the remaining attributes. Fields already assigned keep
			// their loaded values, and the rest keep what they had before.
			Utils.logError(e, "Settings::load"); //$NON-NLS-1$
		}
	}

	private static void writeRecord(String name, byte[] data) {
		try {
			// Deleting the store before creating it again leaves exactly one record, which
			// readRecord then returns as the first one enumerated.
			RecordStore.deleteRecordStore(name);
			RecordStore ms = RecordStore.openRecordStore(name, true);
			try {
				ms.addRecord(data, 0, data.length);
			} finally {
				// Closing in finally releases the store even when addRecord throws, for example
				// when storage is full.
				ms.closeRecordStore();
			}
		} catch (Throwable e) {
			Utils.logError(e, "Settings::WriteToRecordStore"); //$NON-NLS-1$
		}
	}

	private static byte[] readRecord(String name) {
		byte[] data = null;
		try {
			// With createIfNecessary set to true, opening creates an empty store when none exists,
			// so the enumeration finds no record and null is returned.
			RecordStore ms = RecordStore.openRecordStore(name, true);
			// The enumeration has no filter and no comparator, and it does not track changes,
			// because only one record is expected.
			RecordEnumeration re = ms.enumerateRecords(null, null, false);
			if (re.numRecords() > 0) {
				data = re.nextRecord();
			}

			ms.closeRecordStore();
		} catch (Throwable e) {
			// Errors are logged and null is returned, which load() treats the same as a missing
			// record.
			Utils.logError(e, "Settings::ReadFromRecordStore"); //$NON-NLS-1$
		}
		return data;
	}

}
