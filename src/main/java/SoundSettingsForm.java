import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;

/**
 * Volume and vibration for a message that pops up and for one that arrives in the open chat.
 * Command 255 saves them, 254 leaves without saving.
 */
final class SoundSettingsForm extends BaseScreen
{
  private Slider popupVolume;
  private CheckBoxItem popupVibrate;
  private Slider chatVolume;
  private CheckBoxItem chatVibrate;

  public SoundSettingsForm(Display display)
  {
    super(display);
    setTitle(Strings.get(89));
    addCommand(255, 6, 1);
    addCommand(254, 4, 2);
    popupVolume = new Slider(this, Strings.get(537), Settings.volumePopup);
    append(popupVolume);
    popupVibrate = new CheckBoxItem(this, Strings.get(538), Settings.vibratePopup);
    append(popupVibrate);
    chatVolume = new Slider(this, Strings.get(539), Settings.volumeChat);
    append(chatVolume);
    chatVibrate = new CheckBoxItem(this, Strings.get(540), Settings.vibrateChat);
    append(chatVibrate);
    setFocus(0);
  }

  public final void handleCommand(int id)
  {
    if (id == 255)
    {
      Settings.volumePopup = popupVolume.getPercent();
      Settings.vibratePopup = popupVibrate.isChecked();
      Settings.volumeChat = chatVolume.getPercent();
      Settings.vibrateChat = chatVibrate.isChecked();
      Settings.save();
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

  /**
   * Signals an incoming message with a tone and a vibration as the settings say, for a message
   * into the open chat or for one that pops up.
   */
  public static void play(boolean chat)
  {
    int volume = chat ? Settings.volumeChat : Settings.volumePopup;
    try
    {
      if (volume > 0)
      {
        Manager.playTone(76, 150, volume);
      }
      if (chat ? Settings.vibrateChat : Settings.vibratePopup)
      {
        Talk.display.vibrate(300);
      }
    }
    catch (Throwable t)
    {
      Utils.logError(t, "SoundSettingsForm::play");
    }
  }
}
