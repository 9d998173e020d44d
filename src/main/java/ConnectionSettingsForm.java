/*
 * Builds four choice items from the current Settings values, each option keyed by the string that
 * is written back on save, and lets the user change them. Command 255 copies the chosen keys into
 * Settings, saves and returns to the previous screen; 254 returns without writing; any other
 * command goes on to BaseScreen.
 */
import javax.microedition.lcdui.Display;

/**
 * Connection settings: the connection type XmppEngine.open compares, the keepalive kind and
 * interval of XmppEngine.onTimer, and when a failed connection is tried again. Command 255 saves
 * them, 254 leaves without saving.
 */
final class ConnectionSettingsForm extends BaseScreen
{
  private static final String[] PING_SECONDS = {"30", "60", "100", "300"};

  private ChoiceItem typeChoice;
  private ChoiceItem pingChoice;
  private ChoiceItem intervalChoice;
  private ChoiceItem reconnectChoice;

  public ConnectionSettingsForm(Display display)
  {
    super(display);
    setTitle(Strings.get(110));
    addCommand(255, 6, 1);
    addCommand(254, 4, 2);
    typeChoice = new ChoiceItem(this, Strings.get(510));
    // addOption chooses the first option added, so Auto is shown until setSelected finds a
    // matching stored type.
    typeChoice.addOption("Auto", ImageCache.getImage(32));
    typeChoice.addOption("SSL socket", ImageCache.getImage(32));
    typeChoice.addOption("HTTP binding", ImageCache.getImage(32));
    typeChoice.setSelected(Settings.connectionType);
    append(typeChoice);
    pingChoice = new ChoiceItem(this, Strings.get(511));
    pingChoice.addLabeledOption("1", Strings.get(517), ImageCache.getImage(32));
    pingChoice.addLabeledOption("2", Strings.get(518), ImageCache.getImage(32));
    pingChoice.setSelected("" + Settings.pingType);
    append(pingChoice);
    intervalChoice = new ChoiceItem(this, Strings.get(512));
    for (int i = 0; i < PING_SECONDS.length; i++)
    {
      intervalChoice.addLabeledOption(PING_SECONDS[i], PING_SECONDS[i] + " s", ImageCache.getImage(32));
    }
    // Integer division turns the stored milliseconds into the option key, for example 60000 into
    // "60"; a value not in PING_SECONDS leaves nothing chosen.
    intervalChoice.setSelected("" + Settings.pingTimeout / 1000);
    append(intervalChoice);
    reconnectChoice = new ChoiceItem(this, Strings.get(513));
    reconnectChoice.addLabeledOption("default", Strings.get(514), ImageCache.getImage(32));
    reconnectChoice.addLabeledOption("yes", Strings.get(515), ImageCache.getImage(32));
    reconnectChoice.addLabeledOption("no", Strings.get(516), ImageCache.getImage(32));
    reconnectChoice.setSelected(Settings.autoReconnect);
    append(reconnectChoice);
    setFocus(0);
  }

  public final void handleCommand(int id)
  {
    if (id == 255)
    {
      Settings.connectionType = typeChoice.getSelectedText();
      Settings.pingType = Integer.parseInt(pingChoice.getSelectedText());
      // An empty key means no interval was chosen, so the previous timeout is kept; choosing "300"
      // stores 300000.
      if (intervalChoice.getSelectedText().length() > 0)
      {
        Settings.pingTimeout = Integer.parseInt(intervalChoice.getSelectedText()) * 1000;
      }
      Settings.autoReconnect = reconnectChoice.getSelectedText();
      Settings.save();
      goBack();
    }
    else if (id == 254)
    {
      goBack();
    }
    else
    {
      // Commands such as the options menu's choice are handled by BaseScreen.
      super.handleCommand(id);
    }
  }
}
