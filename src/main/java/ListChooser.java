import javax.microedition.lcdui.Display;

final class ListChooser extends BaseScreen
{
  public ListChooser(Display display)
  {
    super(display);
  }
}
