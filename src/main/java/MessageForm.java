import javax.microedition.lcdui.Display;

/**
 * The chat screen.
 */
final class MessageForm extends BaseScreen
{
  private boolean wordWrap = Settings.chatWordWrap;

  public MessageForm(Display display)
  {
    super(display);
  }

  public final void setWordWrap(boolean wrap)
  {
    wordWrap = wrap;
  }
}
