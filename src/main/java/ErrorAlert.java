/*
 * Shows an XMPP error element as text in a single label on a modal screen; command 255 goes back,
 * and any other command goes to the base screen.
 */
import javax.microedition.lcdui.Display;

// Класс ErrorAlert — это экран с сообщением об ошибке
final class ErrorAlert extends BaseScreen {	
	// Конструктор ErrorAlert создаёт новое оповещение
	public ErrorAlert(final Display display, final String title, final XmlElement error) {
		super(display);
		content.modalScreen = true;
		setLayout(1);
		setTitle(title);
		addCommand(255, 1, 2);
		// отображаем ошибку
		String errorText = Strings.get(339) + "\n";
		// The code is bracketed and added only when the attribute is present.
		if (error.getAttribute("code").length() > 0) {
			errorText += "[" + error.getAttribute("code") + "] ";
		}
		XmlElement errorDetails = null;
		// Only the first child in the stanza-errors namespace counts, and its element name, not
		// its text, is shown in brackets.
		while ((errorDetails = error.nextChild()) != null) {
			if (errorDetails.getAttribute("xmlns").equals("urn:ietf:params:xml:ns:xmpp-stanzas")) {
				errorText += "[" + errorDetails.getName() + "]\n";
				break;
			}
		}
		if (error.getText().length() > 0) {
			errorText += error.getText() + "\n";
		}
		errorText += error.getChild("text").getText();
		append(new Label(this, errorText, 1, false));
		setFocus(0);
	}

	// Метод handleCommand обрабатывает команду
	public final void handleCommand(final int command) {
		if (command == 255) {
			goBack();
		} else {
			super.handleCommand(command);
		}
	}
}
