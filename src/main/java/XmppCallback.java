import javax.microedition.lcdui.Display;

/**
 * The main screen, and the receiver of the connection's events.
 */
final class XmppCallback extends BaseScreen
{
  private int status;

  public XmppCallback(Display display)
  {
    super(display);
    setTitle(Strings.get(8));
  }

  public static void resume()
  {
  }

  public static void suspend()
  {
  }

  public static BaseScreen create(Display display, ActionHandler handler, int cancelId, int doneId)
  {
    return new CreateAccountScreen(display, "", true);
  }

  public final void close()
  {
  }

  public final void connect()
  {
  }

  public final void setStatus(int status)
  {
    this.status = status;
  }

  public final void resetLayout()
  {
    updateLayout();
  }

  public final void setShowTabs(boolean show)
  {
  }

  public final void refresh()
  {
    repaint();
  }

  public final void onScreenShown()
  {
  }

  public final void onScreenHidden()
  {
  }

  public final void onDisconnected()
  {
  }

  public final void onConnected()
  {
  }

  public final void onAuthenticated()
  {
  }

  public final void onLoggedIn()
  {
  }

  public final void onAuthFailed()
  {
  }

  public final void onSecurityError()
  {
  }

  public final void onConnectionFailed()
  {
  }
}
