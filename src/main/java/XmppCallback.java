import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * The main screen, and the receiver of the connection's events. connect() opens the saved account
 * with an XmppEngine whose stanzas come to handleStanza; the engine's results move the status
 * screen on, show this screen or tell the user what went wrong. The screen has tabs: the contact
 * list (one tab for all contacts and, with Settings.showGroups, one per group) and a tab per open
 * chat; incoming messages also pop up over the list for a while.
 */
final class XmppCallback extends BaseScreen
{
  private static final int CMD_CONNECT = 240;
  private static final int CMD_DISCONNECT = 239;
  private static final int CMD_EXIT = 238;
  private static final int CMD_RECONNECT = 237;
  private static final int CMD_STATUS = 236;
  private static final int CMD_STATUS_CHOSEN = 235;
  private static final int CMD_SETTINGS = 234;
  private static final int CMD_OPEN_CHAT = 233;
  private static final int CMD_OPEN_POPUP = 232;
  private static final int CMD_SEND = 231;
  private static final int CMD_SMILEY = 230;
  private static final int CMD_SMILEY_CHOSEN = 229;
  private static final int CMD_CLOSE_CHAT = 228;
  private static final int CMD_FIND = 227;
  private static final int CMD_LANGUAGE = 226;
  private static final int CMD_LANGUAGE_CHOSEN = 223;
  private static final int CMD_ADD = 222;
  private static final int CMD_ADD_CHOSEN = 221;
  private static final int CMD_GROUP = 220;
  private static final int CMD_GROUP_CHOSEN = 219;
  private static final int CMD_GROUP_NAMED = 218;
  private static final int CMD_PROFILE = 217;
  private static final int CMD_MY_PROFILE = 216;
  private static final int CMD_COMMANDS = 215;
  private static final int CMD_COMMAND_CHOSEN = 214;
  private static final int CMD_FORM_SUBMIT = 213;
  private static final int CMD_FORM_CLOSE = 212;
  private static final int CMD_SEND_FILE = 211;
  private static final int CMD_FILE_CHOSEN = 210;
  private static final int CMD_OFFER_ACCEPT = 209;
  private static final int CMD_OFFER_DECLINE = 208;
  private static final int CMD_TYPING = 207;
  private static final String BYTESTREAMS = "http://jabber.org/protocol/bytestreams";

  /** The screen that was current when the MIDlet was paused. */
  private static Displayable suspended;

  private XmppEngine engine;
  /** The user's own status: 0 offline, 1 available, 2 busy, 3 away, 6 invisible. */
  private int status = 1;
  private String statusText = "";
  /** Whether the contact of the open chat was told that the user is typing. */
  private boolean composing;
  /** Whether the session got as far as logging in, for the "default" reconnect rule. */
  private boolean loggedIn;
  /** Whether the session that just ended had logged in: a drop, not a failed connection. */
  private boolean dropped;
  private Timer reconnectTimer;
  /** The roster: Contact contacts by bare JID. */
  private Hashtable contacts = new Hashtable();
  /** Others who wrote to the user, by bare JID. */
  private Hashtable others = new Hashtable();
  private TabBar tabs;
  private Menu plainTitle;
  private PopupList popups;
  private MessageForm chat;
  private StatusForm statusForm;
  private SmileyGrid smileys;
  private LanguageScreen languages;
  private AccountAddForm addForm;
  private ContactGroupMenu groupMenu;
  private CommandTextBox groupName;
  private Contact grouped;
  private BaseForm commandList;
  /** The data form on show, its command's JID, node and session, and its fields. */
  private BaseScreen form;
  private String[] formCommand;
  private java.util.Vector formFields;
  private FileBrowserForm files;
  /** A file offer on show: the sender's JID and the id of its offer. */
  private FileSendForm offer;
  private String[] offerIq;
  /** File transfers, their stream hosts and their SOCKS5 connections, by stream id. */
  private Hashtable transfers = new Hashtable();
  private Hashtable streamHosts = new Hashtable();
  private Hashtable streams = new Hashtable();

  public XmppCallback(Display display)
  {
    super(display);
    plainTitle = titleBar;
    tabs = new TabBar(this, getWidth(), titleBar.getHeight());
    Talk.contactList = new ContactList(this, getWidth(), content.getHeight(), CMD_OPEN_CHAT);
    Talk.contactList.getInputField().setValue(12, CMD_FIND);
    chat = new MessageForm(this, getWidth(), content.getHeight());
    chat.getInput().setValue(12, CMD_TYPING);
    Talk.chatScreen = chat;
    popups = new PopupList(this, getWidth(), content.getHeight());
    content = Talk.contactList;
    addMenu();
    applyTheme();
    Talk.waitScreen.setLifecycleListener(this);
    setShowTabs(Settings.showTabs);
    setStatus(0);
    showTab();
  }

  /**
   * Shows again the screen that was current when the MIDlet was paused.
   */
  public static void resume()
  {
    if (suspended != null)
    {
      Talk.display.setCurrent(suspended);
    }
  }

  public static void suspend()
  {
    suspended = Talk.display.getCurrent();
  }

  /**
   * The account dialog of the sign-in form: shows the saved account; doneId opens the main screen
   * with it, cancelId goes back to the form.
   */
  public static BaseScreen create(Display display, ActionHandler handler, int cancelId, int doneId)
  {
    BaseScreen dialog = new BaseScreen(display);
    dialog.setTitle(Strings.get(9));
    dialog.setHandler(handler);
    dialog.append(new Label(dialog, Strings.get(39) + " " + Settings.username));
    dialog.append(new Label(dialog, Strings.get(110) + ": " + Settings.connectionType));
    dialog.addCommand(doneId, 2, 1);
    dialog.addCommand(cancelId, 1, 2);
    return dialog;
  }

  /**
   * Opens the saved account over the connection type of the settings. A running session is kept.
   */
  public final void connect()
  {
    if (engine != null && engine.getEngineState() > 0)
    {
      return;
    }
    if (engine == null || engine.getEngineState() == -2)
    {
      engine = new XmppEngine(this)
      {
        protected void handleStanza(XmlElement stanza)
        {
          XmppCallback.this.handleStanza(stanza);
        }
      };
    }
    loggedIn = false;
    engine.open(Settings.username, Settings.password, Settings.connectionType, false);
  }

  /**
   * Ends the session; the engine sends the unavailable presence first.
   */
  public final void close()
  {
    if (reconnectTimer != null)
    {
      reconnectTimer.cancel();
      reconnectTimer = null;
    }
    if (engine != null)
    {
      engine.disconnect();
      engine = null;
    }
  }

  /**
   * Sets the user's own status, shown on the contacts tab, and tells the contacts when online.
   */
  public final void setStatus(int status)
  {
    this.status = status;
    if (loggedIn && engine != null)
    {
      String show = status == 2 ? "<show>dnd</show>" : (status == 3 ? "<show>away</show>" : "");
      String text = statusText.length() > 0 ? "<status>" + Utils.escapeXml(statusText) + "</status>" : "";
      // Invisible (XEP-0126): after going offline a privacy list blocks the outgoing presence, and
      // the available presence lets chats go on; any other status leaves no list active
      send(status == 6 ? "<presence type='unavailable'/><iq type='set' id='privacy1'><query xmlns='jabber:iq:privacy'><list name='invisible'>"
        + "<item action='deny' order='1'><presence-out/></item></list></query></iq><iq type='set' id='privacy2'><query xmlns='jabber:iq:privacy'>"
        + "<active name='invisible'/></query></iq><presence/>"
        : "<iq type='set' id='privacy3'><query xmlns='jabber:iq:privacy'><active/></query></iq><presence>" + show + text + "</presence>");
    }
    int tab = tabs.getSelectedIndex();
    if (tabs.items.size() > 0)
    {
      tabs.removeItem(0);
    }
    tabs.addTab(Strings.get(141), ContactItem.getStatusIcon(status), null, 0);
    // The tab that was chosen stays chosen
    tabs.setActiveTab(Math.max(tab, 0));
    repaint();
  }

  /**
   * After the input settings changed: the reply field takes the new input mode.
   */
  public final void resetLayout()
  {
    chat.getInput().setFlags(chat.getInput().getFlags());
    updateLayout();
  }

  public final void setShowTabs(boolean show)
  {
    titleBar = show ? tabs : plainTitle;
    updateLayout();
  }

  /**
   * Shows the contacts again as the contacts settings say: offline ones or not, sorted by status
   * or by name, the status messages, and the group of the tab.
   */
  public final void refresh()
  {
    ContactList list = Talk.contactList;
    Contact selected = list.getSelectedContact();
    list.clear();
    TabItem tab = getTab();
    String group = (tab != null && tab.getContact() == null && tab.getPriority() == 1) ? tab.getText() : null;
    for (Enumeration e = contacts.elements(); e.hasMoreElements();)
    {
      Contact contact = (Contact) e.nextElement();
      if (isShown(contact) && (group == null || group.equals(contact.group)))
      {
        list.addContact(contact);
      }
    }
    if (selected != null && list.getContactIndex(selected) >= 0)
    {
      list.select(list.getContactIndex(selected), true);
    }
    else if (list.getItemCount() > 0)
    {
      list.select(0, true);
    }
    updateGroupTabs();
    repaint();
  }

  public final void handleCommand(int id)
  {
    if (id == CMD_CONNECT || id == CMD_RECONNECT)
    {
      Talk.reconnect();
    }
    else if (id == CMD_DISCONNECT)
    {
      close();
      setStatus(0);
    }
    else if (id == CMD_EXIT)
    {
      close();
      Talk.instance.notifyDestroyed();
    }
    else if (id == CMD_STATUS)
    {
      statusForm = new StatusForm(getDisplay(), this, CMD_STATUS_CHOSEN, status, statusText, Settings.customStatusText);
      statusForm.show(this);
    }
    else if (id == CMD_STATUS_CHOSEN)
    {
      statusText = statusForm.getStatusText();
      Settings.customStatusText = statusForm.getCustomMessage();
      Settings.save();
      setStatus(statusForm.getStatusCode());
      show();
    }
    else if (id == CMD_SETTINGS)
    {
      new SettingsMenu(getDisplay()).show(this);
    }
    else if (id == CMD_LANGUAGE)
    {
      Hashtable names = new Hashtable();
      names.put("en", "English");
      names.put("ru", "\u0420\u0443\u0441\u0441\u043a\u0438\u0439");
      languages = new LanguageScreen(getDisplay(), names, this, CMD_LANGUAGE_CHOSEN);
      languages.setFocus(languages.indexOfKey(Settings.language));
      languages.show(this);
    }
    else if (id == CMD_ADD)
    {
      addForm = new AccountAddForm(getDisplay(), this, CMD_ADD_CHOSEN, getGroups());
      addForm.show(this);
    }
    else if (id == CMD_ADD_CHOSEN)
    {
      addContact();
      show();
    }
    else if (id == CMD_GROUP && Talk.contactList.getSelectedContact() != null)
    {
      grouped = Talk.contactList.getSelectedContact();
      groupMenu = new ContactGroupMenu(getDisplay(), this, CMD_GROUP_CHOSEN, getGroups(), grouped.group);
      groupMenu.show(this);
    }
    else if (id == CMD_GROUP_CHOSEN && groupMenu.getSelectedKey().equals("..."))
    {
      groupName = new CommandTextBox(this, getDisplay(), Strings.get(248), "");
      groupName.addCommandByKey(CMD_GROUP_NAMED, 2, 4);
      groupName.addCommandByKey(CMD_GROUP, 4, 3);
      groupName.show(groupMenu);
    }
    else if (id == CMD_GROUP_CHOSEN || id == CMD_GROUP_NAMED)
    {
      grouped.group = (id == CMD_GROUP_NAMED) ? groupName.getString() : groupMenu.getSelectedKey();
      setRosterItem(grouped.name, grouped.title, grouped.group);
      show();
    }
    else if (id == CMD_PROFILE && Talk.contactList.getSelectedContact() != null)
    {
      send("<iq type='get' id='vcard0' to='" + Utils.escapeXml(Talk.contactList.getSelectedContact().name) + "'><vCard xmlns='vcard-temp'/></iq>");
    }
    else if (id == CMD_MY_PROFILE)
    {
      send("<iq type='get' id='vcard1'><vCard xmlns='vcard-temp'/></iq>");
    }
    else if (id == CMD_COMMANDS)
    {
      send("<iq type='get' id='commands' to='chat.messaging.example'><query xmlns='http://jabber.org/protocol/disco#items' node='http://jabber.org/protocol/commands'/></iq>");
    }
    else if (id == CMD_COMMAND_CHOSEN)
    {
      send("<iq type='set' id='command' to='chat.messaging.example'><command xmlns='http://jabber.org/protocol/commands' node='" + Utils.escapeXml(commandList.getSelectedKey()) + "' action='execute'/></iq>");
    }
    else if (id == CMD_FORM_SUBMIT)
    {
      StringBuffer fields = new StringBuffer();
      for (int i = 0; i < formFields.size(); i++)
      {
        fields.append(formFields.elementAt(i).toString());
      }
      send("<iq type='set' id='command' to='" + Utils.escapeXml(formCommand[0]) + "'><command xmlns='http://jabber.org/protocol/commands' node='" + Utils.escapeXml(formCommand[1])
        + "' sessionid='" + Utils.escapeXml(formCommand[2]) + "'><x xmlns='jabber:x:data' type='submit'>" + fields + "</x></command></iq>");
    }
    else if (id == CMD_FORM_CLOSE)
    {
      show();
    }
    else if (id == CMD_SEND_FILE && getChatContact() != null && getChatContact().fullJid.length() > 0)
    {
      files = new FileBrowserForm(getDisplay(), Settings.defaultDir, "", false, this, CMD_FILE_CHOSEN);
      files.show(this);
    }
    else if (id == CMD_FILE_CHOSEN && !files.getSelectedKey().endsWith("/") && files.getSelectedKey().length() > 0)
    {
      offerFile(files.getSelectedKey());
      show();
    }
    else if (id == CMD_OFFER_ACCEPT || id == CMD_OFFER_DECLINE)
    {
      FileTransfer transfer = offer.getTransfer();
      if (id == CMD_OFFER_ACCEPT)
      {
        String dir = offer.getPath();
        transfer.setPath(dir + (dir.endsWith("/") ? "" : "/") + transfer.getFileName());
        transfers.put(offerIq[2], transfer);
        chat.addTransfer(transfer);
        addChatTab(transfer.getContact());
        send("<iq type='result' to='" + Utils.escapeXml(offerIq[0]) + "' id='" + Utils.escapeXml(offerIq[1]) + "'><si xmlns='http://jabber.org/protocol/si'>"
          + "<feature xmlns='http://jabber.org/protocol/feature-neg'><x xmlns='jabber:x:data' type='submit'><field var='stream-method'><value>" + BYTESTREAMS
          + "</value></field></x></feature></si></iq>");
      }
      else
      {
        send("<iq type='error' to='" + Utils.escapeXml(offerIq[0]) + "' id='" + Utils.escapeXml(offerIq[1]) + "'><error code='403' type='cancel'>"
          + "<forbidden xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></iq>");
      }
      show();
    }
    else if (id == 1)
    {
      // The vCard form's save sends its mode, 1 for one's own vCard, which goes to the server
      if (getDisplay().getCurrent() instanceof VCardForm)
      {
        send("<iq type='set' id='vcard2'>" + ((VCardForm) getDisplay().getCurrent()).toVCard() + "</iq>");
        show();
      }
    }
    else if (id == CMD_LANGUAGE_CHOSEN)
    {
      // The texts of the screens made from now on, and of this one, follow the new language
      Settings.language = languages.getSelectedKey();
      Settings.save();
      Strings.setLanguage(Settings.language);
      String layout = Settings.language.equals("ru") ? "ru" : "standart";
      chat.getInput().setLayoutName(layout);
      Talk.contactList.getInputField().setLayoutName(layout);
      optionsMenu.clear();
      addMenu();
      setStatus(status);
      showTab();
      show();
    }
    else if (id == CMD_OPEN_CHAT)
    {
      openChat(Talk.contactList.getFocusedContact());
    }
    else if (id == CMD_OPEN_POPUP && popups.getSelectedIndex() >= 0)
    {
      openChat(((PopupMessageItem) popups.getItem(popups.getSelectedIndex())).getContact());
    }
    else if (id == CMD_SEND && content == chat)
    {
      String text = chat.getInput().getString();
      if (text.length() > 0 && engine != null && loggedIn)
      {
        send("<message to='" + Utils.escapeXml(chat.getContact().name) + "' type='chat'><body>" + Utils.escapeXml(text) + "</body>"
          + (Settings.sendTyping ? "<active xmlns='http://jabber.org/protocol/chatstates'/>" : "") + "</message>");
        composing = false;
        chat.addMessage(chat.getContact(), Utils.localPart(Settings.username), text, false);
        chat.getInput().setString("");
      }
    }
    else if (id == CMD_TYPING && Settings.sendTyping && content == chat && !composing && loggedIn && chat.getInput().getString().length() > 0)
    {
      // With typing notices on, the contact learns once per message that a reply is on its way
      composing = true;
      send("<message to='" + Utils.escapeXml(chat.getContact().name) + "' type='chat'><composing xmlns='http://jabber.org/protocol/chatstates'/></message>");
    }
    else if (id == CMD_SMILEY && content == chat)
    {
      smileys = new SmileyGrid(getDisplay(), Strings.get(521), this, CMD_SMILEY_CHOSEN);
      smileys.show(this);
    }
    else if (id == CMD_SMILEY_CHOSEN)
    {
      TextInputField input = chat.getInput();
      input.insert(smileys.getSelectedText(), input.getCaretPosition());
      show();
    }
    else if (id == CMD_CLOSE_CHAT && content == chat)
    {
      chat.removeConversation(chat.getContact());
      tabs.removeItem(tabs.getSelectedIndex());
      tabs.setActiveTab(0);
      showTab();
    }
    else if (id == CMD_FIND)
    {
      String text = Talk.contactList.getInputField().getString().toLowerCase();
      int index = Talk.contactList.findContact(text);
      if (index >= 0)
      {
        Talk.contactList.select(index, true);
      }
    }
    else
    {
      super.handleCommand(id);
    }
  }

  /**
   * Left and right change tabs (in a chat only while the reply is empty); typing a digit in the
   * contact list opens the find field, and clearing it when empty closes it.
   */
  protected final void handleKey(int type, int code)
  {
    int key = mapKey(code, this, Talk.keyLayout);
    int tab = tabs.getSelectedIndex();
    if (type == 6 && (key == Canvas.LEFT || key == Canvas.RIGHT)
        && (content != chat || chat.getInput().getString().length() == 0))
    {
      tabs.handleSoftKey(key);
    }
    else if (content == Talk.contactList && type == 6)
    {
      TextInputField find = Talk.contactList.getInputField();
      boolean open = isFindOpen();
      if (key >= '0' && key <= '9' && !open)
      {
        Talk.contactList.setExpanded(true);
      }
      else if (key == -8 && open && find.getString().length() == 0)
      {
        Talk.contactList.setExpanded(false);
        return;
      }
      super.handleKey(type, code);
    }
    else
    {
      super.handleKey(type, code);
    }
    if (tabs.getSelectedIndex() != tab)
    {
      showTab();
    }
  }

  protected final void handlePointer(int type, int x, int y)
  {
    int tab = tabs.getSelectedIndex();
    int top = titleBar.getHeight();
    if (y >= top && y < getContentTop())
    {
      popups.handleEvent(type, x, y - top);
    }
    else
    {
      super.handlePointer(type, x, y);
    }
    if (tabs.getSelectedIndex() != tab)
    {
      showTab();
    }
  }

  /**
   * Message popups are drawn above the contact list, which is made shorter while they show.
   */
  protected final void paint(Graphics g)
  {
    if (content.getHeight() != getHeight() - getContentTop() - menuBar.getHeight())
    {
      updateLayout();
    }
    super.paint(g);
    int y = titleBar.getHeight();
    for (int i = 0; content == Talk.contactList && i < popups.getItemCount(); i++)
    {
      g.translate(0, y);
      popups.getItem(i).paintCell(g, false);
      g.translate(0, -y);
      y += popups.getItem(i).getRowCount();
    }
  }

  protected final int getContentTop()
  {
    int top = titleBar.getHeight();
    for (int i = 0; content == Talk.contactList && i < popups.getItemCount(); i++)
    {
      top += popups.getItem(i).getRowCount();
    }
    return top;
  }

  /**
   * An item changed its height: the tab bar is sized to its tabs.
   */
  public final void itemResized(SelectableGrid item, int heightChange)
  {
    if (item == tabs)
    {
      tabs.resize(getWidth(), tabs.getContentSize());
      updateLayout();
    }
    else
    {
      super.itemResized(item, heightChange);
    }
  }

  /**
   * The contact list and the chat take their fonts from the font settings.
   */
  public final void applyTheme()
  {
    Talk.contactList.setFont(Talk.getFont(Settings.rosterFontSize));
    chat.setFont(Talk.getFont(Settings.chatFontSize));
    if (chat.getContact() != null)
    {
      chat.setContact(chat.getContact());
    }
    super.applyTheme();
  }

  /**
   * The list and the chat are sized with the screen.
   */
  public final void updateLayout()
  {
    super.updateLayout();
    if (chat != null)
    {
      Talk.contactList.resize(getWidth(), content.getHeight());
      chat.resize(getWidth(), getHeight() - titleBar.getHeight() - menuBar.getHeight());
    }
  }

  protected final void showNotify()
  {
    refresh();
  }

  /**
   * A stanza from the server, on the engine's thread; it is handled on the display's thread.
   */
  protected final void handleStanza(final XmlElement stanza)
  {
    getDisplay().callSerially(new Runnable()
    {
      public void run()
      {
        try
        {
          process(stanza);
        }
        catch (Throwable t)
        {
          Utils.logError(t, "XmppCallback::handleStanza");
        }
      }
    });
  }

  /** The status screen follows the login. */
  public final void onConnected()
  {
    setStatusCaption(500);
  }

  public final void onAuthenticated()
  {
    setStatusCaption(501);
  }

  /**
   * Logged in: the presence goes out and this screen replaces the status screen.
   */
  public final void onLoggedIn()
  {
    loggedIn = true;
    setStatus(status == 0 ? 1 : status);
    if (getDisplay().getCurrent() == Talk.waitScreen)
    {
      show();
    }
  }

  /**
   * Every contact shows offline until the next login.
   */
  public final void onDisconnected()
  {
    dropped = loggedIn;
    loggedIn = false;
    for (Enumeration e = contacts.elements(); e.hasMoreElements();)
    {
      Contact contact = (Contact) e.nextElement();
      contact.status = 0;
      contact.statusMessage = "";
    }
    getDisplay().callSerially(new Runnable()
    {
      public void run()
      {
        setStatus(0);
        refresh();
      }
    });
  }

  /**
   * Wrong user name or password: the sign-in form comes back with the reason.
   */
  public final void onAuthFailed()
  {
    new CreateAccountScreen(getDisplay(), Strings.get(503), false).show(this);
  }

  public final void onSecurityError()
  {
    failed(505);
  }

  public final void onConnectionFailed()
  {
    failed(dropped ? 506 : 504);
  }

  /**
   * The status screen came up: with the session already logged in there is nothing to wait for,
   * so this screen is shown instead.
   */
  public final void onScreenShown()
  {
    if (loggedIn)
    {
      getDisplay().callSerially(new Runnable()
      {
        public void run()
        {
          show();
        }
      });
    }
  }

  /**
   * The status screen went away: its animation stops.
   */
  public final void onScreenHidden()
  {
    Talk.waitScreen.stopAnimation();
  }

  private void process(XmlElement stanza)
  {
    String name = stanza.getName();
    String from = XmppEngine.toBareJid(stanza.getAttribute("from"));
    String type = stanza.getAttribute("type");
    String id = stanza.getAttribute("id");
    if (type.equals("error") && id.startsWith("vcard") && !id.equals("vcard2") && stanza.getChild("error").getChild("item-not-found").getName().length() > 0)
    {
      // A contact without a vCard shows an empty one
      new VCardForm(getDisplay(), this, id.equals("vcard1") ? 1 : 0, new XmlElement("<vCard/>".toCharArray(), 0, 7)).show(this);
    }
    else if (type.equals("error") && (id.length() > 0 || !name.equals("iq")))
    {
      if (transfers.get(id.substring(id.indexOf(':') + 1)) != null)
      {
        endTransfer(id.substring(id.indexOf(':') + 1), false);
      }
      new ErrorAlert(getDisplay(), Strings.get(339), stanza.getChild("error")).show(getDisplay().getCurrent());
    }
    else if (name.equals("iq") && type.equals("result") && id.startsWith("vcard") && !id.equals("vcard2"))
    {
      new VCardForm(getDisplay(), this, id.equals("vcard1") ? 1 : 0, stanza.getChild("vCard")).show(this);
    }
    else if (name.equals("iq") && type.equals("result") && id.equals("commands"))
    {
      commandList = new BaseForm(getDisplay(), this, CMD_COMMAND_CHOSEN);
      commandList.setTitle(Strings.get(523));
      XmlElement item;
      XmlElement query = stanza.getChild("query");
      while ((item = query.nextChild()) != null)
      {
        commandList.addItem(new MenuItem(item.getAttribute("node"), item.getAttribute("name"), ImageCache.getImage(32)));
      }
      commandList.show(this);
    }
    else if (name.equals("iq") && type.equals("result") && id.equals("command"))
    {
      showForm(stanza.getAttribute("from"), stanza.getChild("command"));
    }
    else if (name.equals("iq") && type.equals("set") && stanza.getChild("query").getAttribute("xmlns").equals(BYTESTREAMS))
    {
      transferStep(stanza, type, id, stanza.getChild("query").getAttribute("sid"));
    }
    else if (name.equals("iq") && (stanza.getChild("si").getName().length() > 0 || (type.equals("result") && transfers.get(id.substring(id.indexOf(':') + 1)) != null)))
    {
      transferStep(stanza, type, id, id.substring(id.indexOf(':') + 1));
    }
    else if (name.equals("presence") && type.equals("subscribe") && contacts.get(from) != null)
    {
      send("<presence to='" + Utils.escapeXml(from) + "' type='subscribed'/>");
    }
    else if (name.equals("iq"))
    {
      XmlElement query = stanza.getChild("query");
      if (query.getAttribute("xmlns").equals("jabber:iq:roster"))
      {
        readRoster(query);
        if (stanza.getAttribute("type").equals("set"))
        {
          send("<iq type='result' id='" + Utils.escapeXml(stanza.getAttribute("id")) + "'/>");
        }
      }
    }
    else if (name.equals("presence") && contacts.get(from) != null)
    {
      Contact contact = (Contact) contacts.get(from);
      if (type.length() == 0 || type.equals("unavailable"))
      {
        String show = stanza.getChild("show").getText();
        contact.status = (byte) (type.length() > 0 ? 0 : (show.equals("dnd") ? 2 : (show.equals("away") ? 3 : (show.equals("xa") ? 5 : (show.equals("chat") ? 4 : 1)))));
        contact.statusMessage = stanza.getChild("status").getText();
        contact.fullJid = contact.status > 0 ? stanza.getAttribute("from") : "";
        if (isShown(contact))
        {
          Talk.contactList.updateContact(contact);
        }
        else
        {
          Talk.contactList.removeContact(contact);
        }
      }
    }
    else if (name.equals("message") && stanza.getChild("body").getName().length() > 0)
    {
      Contact contact = getContact(from);
      String text = stanza.getChild("body").getText();
      chat.addMessage(contact, contact.title, text, true);
      addChatTab(contact);
      boolean open = content == chat && chat.getContact() == contact;
      if (!open)
      {
        popups.addMessage(text, CMD_OPEN_POPUP, contact, true);
      }
      SoundSettingsForm.play(open);
    }
    repaint();
  }

  /**
   * Roster items become contacts (title: the roster name, or the JID); a removed item goes away.
   */
  private void readRoster(XmlElement query)
  {
    XmlElement item;
    while ((item = query.nextChild()) != null)
    {
      String jid = XmppEngine.toBareJid(item.getAttribute("jid"));
      Contact contact = getContact(jid);
      if (item.getAttribute("subscription").equals("remove"))
      {
        contacts.remove(jid);
        Talk.contactList.removeContact(contact);
        continue;
      }
      others.remove(jid);
      contact.title = item.getAttribute("name").length() > 0 ? item.getAttribute("name") : jid;
      contact.group = item.getChild("group").getText();
      contacts.put(jid, contact);
    }
    refresh();
  }

  /**
   * The roster's contact for a bare JID, or a new one (a Jabber contact) for someone not in it.
   */
  private Contact getContact(String jid)
  {
    Contact contact = (Contact) contacts.get(jid);
    if (contact == null)
    {
      contact = (Contact) others.get(jid);
    }
    if (contact == null)
    {
      contact = new Contact();
      contact.name = jid;
      contact.title = jid;
      contact.protocol = 6;
      others.put(jid, contact);
    }
    return contact;
  }

  private static boolean isShown(Contact contact)
  {
    return Settings.showOffline || contact.status != 0;
  }

  /**
   * The find field is open when the list gives it room below the contacts.
   */
  private boolean isFindOpen()
  {
    return Talk.contactList.clientHeight < Talk.contactList.getRowCount();
  }

  private void openChat(Contact contact)
  {
    if (contact == null)
    {
      return;
    }
    addChatTab(contact);
    popups.removeMessage(contact);
    tabs.setActiveTab(tabs.getTabIndex(contact.title, contact));
    showTab();
    show();
  }

  /**
   * Each contact in a conversation has a chat tab.
   */
  private void addChatTab(Contact contact)
  {
    if (tabs.getTabIndex(contact.title, contact) < 0)
    {
      // Settings.mixChatTabs sorts chats in among the group tabs, otherwise they follow them
      tabs.addTab(contact.title, null, contact, Settings.mixChatTabs ? 1 : 2);
    }
  }

  /**
   * Shows what the selected tab stands for: a chat, or the contacts of a group or all of them.
   */
  private void showTab()
  {
    TabItem tab = getTab();
    composing = false;
    if (tab != null && tab.getContact() != null)
    {
      content = chat;
      chat.setContact(tab.getContact());
      addCommand(CMD_SEND, 520, 2);
    }
    else
    {
      content = Talk.contactList;
      addCommand(CMD_STATUS, 256, 2);
      refresh();
    }
    setTitle(tab != null ? tab.getText() : Strings.get(141));
    updateLayout();
  }

  private TabItem getTab()
  {
    int i = tabs.getSelectedIndex();
    return (i >= 0 && i < tabs.items.size()) ? (TabItem) tabs.items.elementAt(i) : null;
  }

  /**
   * With Settings.showGroups each group of the roster has a tab; without it none has.
   */
  private void updateGroupTabs()
  {
    for (int i = tabs.items.size() - 1; i > 0; i--)
    {
      TabItem tab = (TabItem) tabs.items.elementAt(i);
      if (tab.getContact() == null && (!Settings.showGroups || !hasGroup(tab.getText())))
      {
        tabs.removeItem(i);
      }
    }
    for (Enumeration e = contacts.elements(); Settings.showGroups && e.hasMoreElements();)
    {
      String group = ((Contact) e.nextElement()).group;
      if (group != null && group.length() > 0 && tabs.getTabIndex(group, null) < 0)
      {
        tabs.addTab(group, null, null, 1);
      }
    }
  }

  private boolean hasGroup(String group)
  {
    for (Enumeration e = contacts.elements(); e.hasMoreElements();)
    {
      if (group.equals(((Contact) e.nextElement()).group))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Shows a command's reply: its data form, with Submit when the command goes on, or its note and
   * result fields when it is done.
   */
  private void showForm(String jid, XmlElement command)
  {
    XmlElement x = command.getChild("x");
    form = new BaseScreen(getDisplay());
    form.setHandler(this);
    form.setScrollable(true);
    form.setTitle(x.getChild("title").getText().length() > 0 ? x.getChild("title").getText() : Strings.get(523));
    formCommand = new String[] {jid, command.getAttribute("node"), command.getAttribute("sessionid")};
    formFields = new java.util.Vector();
    String note = command.getChild("note").getText() + x.getChild("instructions").getText();
    if (note.length() == 0 && command.getAttribute("status").equals("completed") && x.getName().length() == 0)
    {
      // A finished command that says nothing more is shown as done
      note = Strings.get(526);
    }
    if (note.length() > 0)
    {
      form.append(new Label(form, note));
    }
    XmlElement field;
    while ((field = x.nextChild()) != null)
    {
      if (field.getName().equals("field"))
      {
        DataFormField control = new DataFormField(form, field);
        formFields.addElement(control);
        form.append(control);
      }
    }
    if (command.getAttribute("status").equals("executing"))
    {
      form.addCommand(CMD_FORM_SUBMIT, 524, 1);
    }
    form.addCommand(CMD_FORM_CLOSE, 1, 2);
    form.setFocus(0);
    form.show(this);
  }

  /**
   * The contact of the open chat, or the one selected in the contact list.
   */
  private Contact getChatContact()
  {
    return content == chat ? chat.getContact() : Talk.contactList.getSelectedContact();
  }

  /**
   * Offers a file to the contact (XEP-0096 stream initiation, SOCKS5 bytestreams only).
   */
  private void offerFile(String path)
  {
    Contact contact = getChatContact();
    try
    {
      FileTransfer transfer = new FileTransfer(contact.fullJid, contact, path, "");
      String sid = Utils.randomAlphanumeric(12);
      transfers.put(sid, transfer);
      chat.addTransfer(transfer);
      addChatTab(contact);
      send("<iq type='set' id='si:" + sid + "' to='" + Utils.escapeXml(contact.fullJid) + "'><si xmlns='http://jabber.org/protocol/si' id='" + sid
        + "' mime-type='application/octet-stream' profile='http://jabber.org/protocol/si/profile/file-transfer'>"
        + "<file xmlns='http://jabber.org/protocol/si/profile/file-transfer' name='" + Utils.escapeXml(transfer.getFileName()) + "' size='" + transfer.getFileSize() + "'/>"
        + "<feature xmlns='http://jabber.org/protocol/feature-neg'><x xmlns='jabber:x:data' type='form'><field var='stream-method' type='list-single'>"
        + "<option><value>" + BYTESTREAMS + "</value></option></field></x></feature></si></iq>");
    }
    catch (Throwable t)
    {
      Utils.logError(t, "XmppCallback::offerFile");
    }
  }

  /**
   * The steps of a transfer. Sending: the offer is taken, the server's proxy is found (disco,
   * then its stream host), the stream host goes to the peer, the peer has connected, this side
   * connects and activates the stream, then writes the file. Receiving: an offer is shown; the
   * peer's stream host is connected to and the file is read from it.
   */
  private void transferStep(XmlElement stanza, String type, String id, String sid)
  {
    final FileTransfer transfer = (FileTransfer) transfers.get(sid);
    String from = stanza.getAttribute("from");
    if (type.equals("set") && stanza.getChild("si").getName().length() > 0)
    {
      XmlElement si = stanza.getChild("si");
      XmlElement file = si.getChild("file");
      offerIq = new String[] {from, id, si.getAttribute("id")};
      FileTransfer offered = new FileTransfer(from, getContact(XmppEngine.toBareJid(from)), file.getAttribute("name"), Integer.parseInt("0" + file.getAttribute("size")), file.getChild("desc").getText());
      offer = new FileSendForm(getDisplay(), offered, Settings.defaultDir, this, CMD_OFFER_DECLINE, CMD_OFFER_ACCEPT);
      offer.show(this);
    }
    else if (type.equals("set") && transfer != null)
    {
      // The peer's stream host: connect, say so, then read the file
      final XmlElement host = stanza.getChild("query").getChild("streamhost");
      final String[] reply = {from, id, host.getAttribute("jid"), sid};
      new Thread()
      {
        public void run()
        {
          Socks5Connection socks = new Socks5Connection();
          if (socks.connect(host.getAttribute("host"), host.getAttribute("port"), reply[3], reply[0], engine.getJid()) != 0)
          {
            endTransfer(reply[3], false);
            return;
          }
          send("<iq type='result' to='" + Utils.escapeXml(reply[0]) + "' id='" + Utils.escapeXml(reply[1]) + "'><query xmlns='" + BYTESTREAMS
            + "'><streamhost-used jid='" + Utils.escapeXml(reply[2]) + "'/></query></iq>");
          copy(reply[3], socks, transfer, false);
        }
      }.start();
    }
    else if (transfer == null || !type.equals("result"))
    {
      return;
    }
    else if (id.startsWith("si:"))
    {
      send("<iq type='get' id='disco:" + sid + "' to='chat.messaging.example'><query xmlns='http://jabber.org/protocol/disco#items'/></iq>");
    }
    else if (id.startsWith("disco:"))
    {
      XmlElement item;
      XmlElement query = stanza.getChild("query");
      while ((item = query.nextChild()) != null && !item.getAttribute("jid").startsWith("proxy."))
      {
      }
      send("<iq type='get' id='proxy:" + sid + "' to='" + Utils.escapeXml(item != null ? item.getAttribute("jid") : "proxy.chat.messaging.example") + "'><query xmlns='" + BYTESTREAMS + "'/></iq>");
    }
    else if (id.startsWith("proxy:"))
    {
      XmlElement host = stanza.getChild("query").getChild("streamhost");
      streamHosts.put(sid, new String[] {host.getAttribute("jid"), host.getAttribute("host"), host.getAttribute("port")});
      send("<iq type='set' id='bs:" + sid + "' to='" + Utils.escapeXml(transfer.getPeerJid()) + "'><query xmlns='" + BYTESTREAMS + "' sid='" + sid + "' mode='tcp'>"
        + "<streamhost jid='" + Utils.escapeXml(host.getAttribute("jid")) + "' host='" + Utils.escapeXml(host.getAttribute("host")) + "' port='" + Utils.escapeXml(host.getAttribute("port")) + "'/></query></iq>");
    }
    else if (id.startsWith("bs:"))
    {
      final String[] host = (String[]) streamHosts.get(sid);
      final String stream = sid;
      new Thread()
      {
        public void run()
        {
          Socks5Connection socks = new Socks5Connection();
          if (socks.connect(host[1], host[2], stream, engine.getJid(), transfer.getPeerJid()) != 0)
          {
            endTransfer(stream, false);
            return;
          }
          streams.put(stream, socks);
          send("<iq type='set' id='act:" + stream + "' to='" + Utils.escapeXml(host[0]) + "'><query xmlns='" + BYTESTREAMS + "' sid='" + stream + "'><activate>"
            + Utils.escapeXml(transfer.getPeerJid()) + "</activate></query></iq>");
        }
      }.start();
    }
    else if (id.startsWith("act:"))
    {
      final String stream = sid;
      new Thread()
      {
        public void run()
        {
          copy(stream, (Socks5Connection) streams.get(stream), transfer, true);
        }
      }.start();
    }
  }

  /**
   * Copies the file to the stream, or the stream into the file, showing the bytes done; the end
   * closes both.
   */
  private void copy(String sid, Socks5Connection socks, FileTransfer transfer, boolean sending)
  {
    boolean ok = false;
    try
    {
      java.io.InputStream in = sending ? transfer.openInput() : socks.getInput();
      java.io.OutputStream out = sending ? socks.getOutput() : transfer.openOutput();
      byte[] buffer = new byte[2048];
      int total = 0;
      int n;
      while (total < transfer.getFileSize() && (n = in.read(buffer)) > 0)
      {
        out.write(buffer, 0, n);
        total += n;
        transfer.setTransferred(total);
        transfer.setProgress(100 * total / Math.max(1, transfer.getFileSize()));
      }
      out.flush();
      ok = total == transfer.getFileSize();
    }
    catch (Throwable t)
    {
      Utils.logError(t, "XmppCallback::copy");
    }
    socks.disconnect();
    endTransfer(sid, ok);
  }

  private void endTransfer(String sid, boolean ok)
  {
    FileTransfer transfer = (FileTransfer) transfers.get(sid);
    transfers.remove(sid);
    streams.remove(sid);
    streamHosts.remove(sid);
    if (transfer != null)
    {
      transfer.closeStreams();
      transfer.markFlag(ok ? 0 : 1);
      chat.onTransferChanged();
    }
  }

  /**
   * Adds the contact of the add-contact form to the roster and asks for its presence. The JID
   * follows the service: the address typed for Google Talk/Jabber, the name on this server for
   * the program's own network, and the service's gateway on this server for the others.
   */
  private void addContact()
  {
    String service = addForm.getService();
    String name = addForm.getUsername();
    String jid;
    if (service.equals("Google Talk/Jabber"))
    {
      jid = name;
    }
    else if (service.equals("Gizmo Project"))
    {
      jid = Utils.localPart(name) + "@chat.messaging.example";
    }
    else if (service.equals("Phone number"))
    {
      jid = Utils.digitsOnly(addForm.getPhoneNumber()) + "@sms.chat.messaging.example";
    }
    else
    {
      String gateway = service.equals("AOL Instant Messenger") ? "aim" : (service.equals("MSN/Live Messenger") ? "msn" : (service.equals("Yahoo! Messenger") ? "yahoo" : "sip"));
      jid = Utils.replaceAll(name, "@", "%") + "@" + gateway + ".chat.messaging.example";
    }
    String group = addForm.getContactList();
    setRosterItem(jid, addForm.getNickname().length() > 0 ? addForm.getNickname() : jid, group);
    send("<presence to='" + Utils.escapeXml(jid) + "' type='subscribe'/>");
  }

  /**
   * Puts a roster item on the server; "Contacts" and "..." stand for no group.
   */
  private void setRosterItem(String jid, String title, String group)
  {
    group = (group.equals("Contacts") || group.equals("...")) ? "" : group;
    send("<iq type='set' id='roster'><query xmlns='jabber:iq:roster'><item jid='" + Utils.escapeXml(jid) + "' name='" + Utils.escapeXml(title) + "'>"
      + (group.length() > 0 ? "<group>" + Utils.escapeXml(group) + "</group>" : "") + "</item></query></iq>");
  }

  /**
   * The roster's groups, as the add-contact form and the group menu list them.
   */
  private Hashtable getGroups()
  {
    Hashtable groups = new Hashtable();
    for (Enumeration e = contacts.elements(); e.hasMoreElements();)
    {
      Contact contact = (Contact) e.nextElement();
      if (contact.group != null && contact.group.length() > 0)
      {
        groups.put(contact.group, contact.group);
      }
    }
    return groups;
  }

  private void addMenu()
  {
    optionsMenu.addItem(CMD_STATUS, 256);
    optionsMenu.addItem(CMD_SMILEY, 521);
    optionsMenu.addItem(CMD_CLOSE_CHAT, 522);
    optionsMenu.addItem(CMD_ADD, 11);
    optionsMenu.addItem(CMD_GROUP, 247);
    optionsMenu.addItem(CMD_PROFILE, 278);
    optionsMenu.addItem(CMD_MY_PROFILE, 525);
    optionsMenu.addItem(CMD_COMMANDS, 523);
    optionsMenu.addItem(CMD_SEND_FILE, 528);
    optionsMenu.addItem(CMD_SETTINGS, 44);
    optionsMenu.addItem(CMD_LANGUAGE, 357);
    optionsMenu.addItem(CMD_CONNECT, 64);
    optionsMenu.addItem(CMD_DISCONNECT, 502);
    optionsMenu.addItem(CMD_EXIT, 45);
  }

  private void send(String stanza)
  {
    if (engine != null)
    {
      engine.writeStanza(stanza);
    }
  }

  /**
   * Settings.autoReconnect "yes" always connects again after a while, "no" never does, and the
   * default only after a session that had logged in broke. Without a new attempt the user is
   * told why and gets the start menu.
   */
  private void failed(int message)
  {
    if (Settings.autoReconnect.equals("yes") || (Settings.autoReconnect.equals("default") && dropped))
    {
      Talk.showStatus(Strings.get(message), Strings.get(507), 255, 3);
      reconnectTimer = new Timer();
      reconnectTimer.schedule(new TimerCallbackTask(this, CMD_RECONNECT), 5000);
    }
    else
    {
      Alert alert = new Alert(Strings.get(110), Strings.get(message), null, AlertType.ERROR);
      alert.setTimeout(3000);
      getDisplay().setCurrent(alert, new StartMenu(getDisplay()));
    }
  }

  private void setStatusCaption(int id)
  {
    Talk.waitScreen.setTitle(Strings.get(id));
    Talk.waitScreen.repaint();
  }
}
