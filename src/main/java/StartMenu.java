/*
 * Modal start screen with one label. Command 255 calls Talk.reconnect and 254 starts a session;
 * the options menu adds 252, which shows Talk.baseScreen, 253, which opens account creation with
 * an empty string, and 251, which ends the MIDlet.
 */
import javax.microedition.lcdui.Display;

final class StartMenu extends BaseScreen
{
  public StartMenu(Display display)
  {
    super(display);
    content.modalScreen = true;
    setLayout(1);
    setTitle(Strings.get(65));
    addCommand(255, 64, 3);
    addCommand(254, 43, 1);
    optionsMenu.addItem(252, 8);
    optionsMenu.addItem(253, 44);
    optionsMenu.addItem(251, 45);
    append(new Label(this, Strings.get(66), 1, false));
    setFocus(0);
  }

  public final void handleCommand(int id)
  {
    CreateAccountScreen       form;

    if (id == 255)
    {
      Talk.reconnect();
    }
    else if (id == 254)
    {
      startSession(true, 0);
    }
    else if (id == 253)
    {
      form = new CreateAccountScreen(getDisplay(), "", false);
      form.show(this);
    }
    else if (id == 252)
    {
      Talk.baseScreen.show(this);
    }
    else if (id == 251)
    {
      // Any error from notifyDestroyed is ignored.
      try
      {
        Talk.instance.notifyDestroyed();
      }
      catch (Throwable t)
      {
      }
    }
    else
    {
      super.handleCommand(id);
    }
  }

  public final void onHide()
  {
  }
}
