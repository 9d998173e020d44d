/*
 * A MIDP text box that turns soft-key commands into integer ids. Each added Command is stored in a
 * table with its id, and when the platform reports a command, the mapped id goes to the
 * ActionHandler.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

final class CommandTextBox extends TextBox implements CommandListener, Displayer {

	private Hashtable commands = new Hashtable();
	private Display display;
	private ActionHandler handler;

	public CommandTextBox(ActionHandler handler, Display display, String title, String text) {

		// Defaults to constraints 0 (TextField.ANY) and a 500-character limit.
		this(handler, display, title, text, 0, 500);
	}

	public CommandTextBox(ActionHandler handler, Display display, String title, String text, int constraints, int maxSize) {

		// TextBox takes the size limit before the constraints, the reverse of this constructor's
		// parameter order.
		super(title, text, maxSize, constraints);

		this.handler = handler;
		this.display = display;
		setCommandListener(this);
	}

	public final void show(Displayable nextDisplayable) {

		display.setCurrent(this);
	}

	public final void commandAction(Command cmd, Displayable target) {

		// Commands not added through this class have no table entry and are ignored.
		if (commands.containsKey(cmd)) {
			handler.handleCommand(((Integer) commands.get(cmd)).intValue());
		}
	}

	public final void addCommandByKey(int command, int titleKey, int type) {

		addCommandWithLabel(command, Strings.get(titleKey), type);
	}

	public final void addCommandWithLabel(int command, String title, int type) {
		// A new Command is made on each call, so adding the same id twice gives two soft keys
		// mapped to it.
		Command cmd = new Command(title, type, 0);
		commands.put(cmd, new Integer(command));
		super.addCommand(cmd);
	}
}
