import javax.microedition.lcdui.Display;

final class SoundSettingsForm extends BaseScreen
{
  public SoundSettingsForm(Display display)
  {
    super(display);
  }
}
