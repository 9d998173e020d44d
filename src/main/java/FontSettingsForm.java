import javax.microedition.lcdui.Display;

final class FontSettingsForm extends BaseScreen
{
  public FontSettingsForm(Display display)
  {
    super(display);
  }
}
