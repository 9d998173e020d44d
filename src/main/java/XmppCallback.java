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

  /** The screen that was current when the MIDlet was paused. */
  private static Displayable suspended;

  private XmppEngine engine;
  /** The user's own status: 0 offline, 1 available, 2 busy, 3 away, 6 invisible. */
  private int status = 1;
  private String statusText = "";
  /** Whether the session got as far as logging in, for the "default" reconnect rule. */
  private boolean loggedIn;
  private Timer reconnectTimer;
  /** The roster: TabGroup contacts by bare JID. */
  private Hashtable contacts = new Hashtable();
  /** Others who wrote to the user, by bare JID. */
  private Hashtable others = new Hashtable();
  private TabBar tabs;
  private Menu plainTitle;
  private PopupList popups;
  private MessageForm chat;
  private StatusForm statusForm;
  private ListForm smileys;

  public XmppCallback(Display display)
  {
    super(display);
    plainTitle = titleBar;
    tabs = new TabBar(this, getWidth(), titleBar.getHeight());
    Talk.contactList = new ContactList(this, getWidth(), Globals.getHeight(), CMD_OPEN_CHAT);
    Talk.contactList.getInputField().setValue(12, CMD_FIND);
    chat = new MessageForm(this, getWidth(), Globals.getHeight());
    Talk.chatScreen = chat;
    popups = new PopupList(this, getWidth(), Globals.getHeight());
    Globals = Talk.contactList;
    Commands.addItem(CMD_STATUS, 256);
    Commands.addItem(CMD_SMILEY, 521);
    Commands.addItem(CMD_CLOSE_CHAT, 522);
    Commands.addItem(CMD_SETTINGS, 44);
    Commands.addItem(CMD_CONNECT, 64);
    Commands.addItem(CMD_DISCONNECT, 502);
    Commands.addItem(CMD_EXIT, 45);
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
      // Invisible is sent as unavailable: contacts see the user offline while chats go on
      send(status == 6 ? "<presence type='unavailable'/>" : "<presence>" + show + text + "</presence>");
    }
    if (tabs.items.size() > 0)
    {
      tabs.removeItem(0);
    }
    tabs.addTab(Strings.get(141), ContactItem.getStatusIcon(status), null, 0);
    repaint();
  }

  public final void resetLayout()
  {
    updateLayout();
  }

  public final void setShowTabs(boolean show)
  {
    titleBar = show ? (Menu) tabs : plainTitle;
    updateLayout();
  }

  /**
   * Shows the contacts again as the contacts settings say: offline ones or not, sorted by status
   * or by name, the status messages, and the group of the tab.
   */
  public final void refresh()
  {
    ContactList list = Talk.contactList;
    TabGroup selected = list.getSelectedContact();
    list.clear();
    MenuItem2 tab = getTab();
    String group = (tab != null && tab.getAction() == null && tab.getItemId() == 1) ? tab.getText() : null;
    for (Enumeration e = contacts.elements(); e.hasMoreElements();)
    {
      TabGroup contact = (TabGroup) e.nextElement();
      if (isShown(contact) && (group == null || group.equals(contact.parentName)))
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
      statusForm.show((Displayable) this);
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
      new SettingsMenu(getDisplay()).show((Displayable) this);
    }
    else if (id == CMD_OPEN_CHAT)
    {
      openChat(Talk.contactList.getFocusedContact());
    }
    else if (id == CMD_OPEN_POPUP && popups.getSelectedIndex() >= 0)
    {
      openChat(((PopupMessageItem) popups.getItem(popups.getSelectedIndex())).getContact());
    }
    else if (id == CMD_SEND && Globals == chat)
    {
      String text = chat.getInput().getString();
      if (text.length() > 0 && engine != null && loggedIn)
      {
        send("<message to='" + Utils.escapeXml(chat.getContact().name) + "' type='chat'><body>" + Utils.escapeXml(text) + "</body></message>");
        chat.addMessage(chat.getContact(), Utils.localPart(Settings.username), text, false);
        chat.getInput().setString("");
      }
    }
    else if (id == CMD_SMILEY && Globals == chat)
    {
      smileys = new ListForm(getDisplay(), Strings.get(521), this, CMD_SMILEY_CHOSEN);
      smileys.show((Displayable) this);
    }
    else if (id == CMD_SMILEY_CHOSEN)
    {
      TextInputField input = chat.getInput();
      input.insert(smileys.getSelectedText(), input.getCaretPosition());
      show();
    }
    else if (id == CMD_CLOSE_CHAT && Globals == chat)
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
        && (Globals != chat || chat.getInput().getString().length() == 0))
    {
      tabs.handleSoftKey(key);
    }
    else if (Globals == Talk.contactList && type == 6)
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
    if (Globals.getHeight() != getHeight() - getContentTop() - menuBar.getHeight())
    {
      updateLayout();
    }
    super.paint(g);
    int y = titleBar.getHeight();
    for (int i = 0; Globals == Talk.contactList && i < popups.getItemCount(); i++)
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
    for (int i = 0; Globals == Talk.contactList && i < popups.getItemCount(); i++)
    {
      top += popups.getItem(i).getRowCount();
    }
    return top;
  }

  /**
   * An item changed its height: the tab bar is sized to its tabs.
   */
  public final void addItem(SelectableGrid item, int justify)
  {
    if (item == tabs)
    {
      tabs.resize(getWidth(), tabs.getContentSize());
      updateLayout();
    }
    else
    {
      super.addItem(item, justify);
    }
  }

  /**
   * The list and the chat are sized with the screen.
   */
  public final void updateLayout()
  {
    super.updateLayout();
    if (chat != null)
    {
      Talk.contactList.resize(getWidth(), Globals.getHeight());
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
    Talk.textInputForm.stopAnimation();
    if (getDisplay().getCurrent() == Talk.textInputForm)
    {
      show();
    }
  }

  /**
   * Every contact shows offline until the next login.
   */
  public final void onDisconnected()
  {
    loggedIn = false;
    for (Enumeration e = contacts.elements(); e.hasMoreElements();)
    {
      TabGroup contact = (TabGroup) e.nextElement();
      contact.kind = 0;
      contact.hint = "";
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
    Talk.textInputForm.stopAnimation();
    new CreateAccountScreen(getDisplay(), Strings.get(503), false).show((Displayable) this);
  }

  public final void onSecurityError()
  {
    failed(505);
  }

  public final void onConnectionFailed()
  {
    failed(loggedIn ? 506 : 504);
  }

  public final void onScreenShown()
  {
  }

  public final void onScreenHidden()
  {
  }

  private void process(XmlElement stanza)
  {
    String name = stanza.getName();
    String from = XmppEngine.toBareJid(stanza.getAttribute("from"));
    if (name.equals("iq"))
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
      TabGroup contact = (TabGroup) contacts.get(from);
      String type = stanza.getAttribute("type");
      if (type.length() == 0 || type.equals("unavailable"))
      {
        String show = stanza.getChild("show").getText();
        contact.kind = (byte) (type.length() > 0 ? 0 : (show.equals("dnd") ? 2 : (show.equals("away") ? 3 : (show.equals("xa") ? 5 : (show.equals("chat") ? 4 : 1)))));
        contact.hint = stanza.getChild("status").getText();
        contact.subtitle = contact.kind > 0 ? stanza.getAttribute("from") : "";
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
      TabGroup contact = getContact(from);
      String text = stanza.getChild("body").getText();
      chat.addMessage(contact, contact.title, text, true);
      if (tabs.getTabIndex(contact.title, contact) < 0)
      {
        tabs.addTab(contact.title, null, contact, 2);
      }
      if (Globals != chat || chat.getContact() != contact)
      {
        popups.addMessage(text, CMD_OPEN_POPUP, contact, true);
      }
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
      TabGroup contact = getContact(jid);
      if (item.getAttribute("subscription").equals("remove"))
      {
        contacts.remove(jid);
        Talk.contactList.removeContact(contact);
        continue;
      }
      others.remove(jid);
      contact.title = item.getAttribute("name").length() > 0 ? item.getAttribute("name") : jid;
      contact.parentName = item.getChild("group").getText();
      contacts.put(jid, contact);
    }
    refresh();
  }

  /**
   * The roster's contact for a bare JID, or a new one (a Jabber contact) for someone not in it.
   */
  private TabGroup getContact(String jid)
  {
    TabGroup contact = (TabGroup) contacts.get(jid);
    if (contact == null)
    {
      contact = (TabGroup) others.get(jid);
    }
    if (contact == null)
    {
      contact = new TabGroup();
      contact.name = jid;
      contact.title = jid;
      contact.level = 6;
      others.put(jid, contact);
    }
    return contact;
  }

  private static boolean isShown(TabGroup contact)
  {
    return Settings.showOffline || contact.kind != 0;
  }

  /**
   * The find field is open when the list gives it room below the contacts.
   */
  private boolean isFindOpen()
  {
    return Talk.contactList.clientHeight < Talk.contactList.getRowCount();
  }

  private void openChat(TabGroup contact)
  {
    if (contact == null)
    {
      return;
    }
    if (tabs.getTabIndex(contact.title, contact) < 0)
    {
      tabs.addTab(contact.title, null, contact, 2);
    }
    popups.removeMessage(contact);
    tabs.setActiveTab(tabs.getTabIndex(contact.title, contact));
    showTab();
    show();
  }

  /**
   * Shows what the selected tab stands for: a chat, or the contacts of a group or all of them.
   */
  private void showTab()
  {
    MenuItem2 tab = getTab();
    if (tab != null && tab.getAction() != null)
    {
      Globals = chat;
      chat.setContact(tab.getAction());
      addCommand(CMD_SEND, 520, 2);
    }
    else
    {
      Globals = Talk.contactList;
      addCommand(CMD_STATUS, 256, 2);
      refresh();
    }
    setTitle(tab != null ? tab.getText() : Strings.get(141));
    updateLayout();
  }

  private MenuItem2 getTab()
  {
    int i = tabs.getSelectedIndex();
    return (i >= 0 && i < tabs.items.size()) ? (MenuItem2) tabs.items.elementAt(i) : null;
  }

  /**
   * With Settings.showGroups each group of the roster has a tab; without it none has.
   */
  private void updateGroupTabs()
  {
    for (int i = tabs.items.size() - 1; i > 0; i--)
    {
      MenuItem2 tab = (MenuItem2) tabs.items.elementAt(i);
      if (tab.getAction() == null && (!Settings.showGroups || !hasGroup(tab.getText())))
      {
        tabs.removeItem(i);
      }
    }
    for (Enumeration e = contacts.elements(); Settings.showGroups && e.hasMoreElements();)
    {
      String group = ((TabGroup) e.nextElement()).parentName;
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
      if (group.equals(((TabGroup) e.nextElement()).parentName))
      {
        return true;
      }
    }
    return false;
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
    Talk.textInputForm.stopAnimation();
    if (Settings.autoReconnect.equals("yes") || (Settings.autoReconnect.equals("default") && loggedIn))
    {
      loggedIn = false;
      Talk.showStatus(Strings.get(message), Strings.get(507), 255, 3);
      reconnectTimer = new Timer();
      reconnectTimer.schedule(new TimerCallbackTask(this, CMD_RECONNECT), 5000);
    }
    else
    {
      Alert alert = new Alert(Strings.get(8), Strings.get(message), null, AlertType.ERROR);
      alert.setTimeout(3000);
      getDisplay().setCurrent(alert, new StartMenu(getDisplay()));
    }
  }

  private void setStatusCaption(int id)
  {
    Talk.textInputForm.setTitle(Strings.get(id));
    Talk.textInputForm.repaint();
  }
}
