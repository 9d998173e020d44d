/*
 * Builds one choice per font setting (default, contact list, chat, menu), each offering small,
 * medium and large, where an option's value is the decimal text of the Font size constant. Saving
 * parses the chosen texts back into Settings, persists them and asks the main screen's callback,
 * if there is one, to reapply its theme.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;

/**
 * The font sizes of the screens, the contact list, the chat and the menus. Command 255 saves them
 * and applies them to the main screen at once, 254 leaves without saving.
 */
final class FontSettingsForm extends BaseScreen
{
  private ChoiceItem[] choices = new ChoiceItem[4];

  public FontSettingsForm(Display display)
  {
    super(display);
    setTitle(Strings.get(84));
    addCommand(255, 6, 1);
    addCommand(254, 4, 2);
    // Kept in the same order as choices and as strings 530 to 533, so index i pairs a label with
    // its setting.
    int[] sizes = {Settings.defaultFontSize, Settings.rosterFontSize, Settings.chatFontSize, Settings.menuFontSize};
    for (int i = 0; i < choices.length; i++)
    {
      choices[i] = new ChoiceItem(this, Strings.get(530 + i));
      choices[i].addLabeledOption("" + Font.SIZE_SMALL, Strings.get(534), ImageCache.getImage(32));
      choices[i].addLabeledOption("" + Font.SIZE_MEDIUM, Strings.get(535), ImageCache.getImage(32));
      choices[i].addLabeledOption("" + Font.SIZE_LARGE, Strings.get(536), ImageCache.getImage(32));
      // Matches because the options were added as the same decimal text, e.g. "" +
      // Font.SIZE_MEDIUM.
      choices[i].setSelected("" + sizes[i]);
      append(choices[i]);
    }
    setFocus(0);
  }

  public final void handleCommand(int id)
  {
    if (id == 255)
    {
      // parseInt cannot fail here, since every option value is an int written as decimal text.
      Settings.defaultFontSize = Integer.parseInt(choices[0].getSelectedText());
      Settings.rosterFontSize = Integer.parseInt(choices[1].getSelectedText());
      Settings.chatFontSize = Integer.parseInt(choices[2].getSelectedText());
      Settings.menuFontSize = Integer.parseInt(choices[3].getSelectedText());
      Settings.save();
      if (Talk.xmppCallback != null)
      {
        Talk.xmppCallback.applyTheme();
      }
      goBack();
    }
    else if (id == 254)
    {
      goBack();
    }
    else
    {
      super.handleCommand(id);
    }
  }
}
