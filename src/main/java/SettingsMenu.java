/*
 * Lists the settings categories as keyed menu items and opens the matching settings screen when
 * one is picked. This menu is passed to show() as the screen to return to. setCallback routes a
 * selection to this menu's own command 255, which dispatches on the selected key; other commands
 * go to the base class.
 */
import javax.microedition.lcdui.Display;

final class SettingsMenu extends BaseForm {
	public SettingsMenu(Display display) {
		super(display);
		// Creating this menu sets content.settingsShown.
		content.settingsShown = true;
		// A selection raises command 255 on this menu itself.
		setCallback(this, 255);
		setTitle(Strings.get(44));
		addItem(new MenuItem("account", Strings.get(344), ImageCache.getImage(32)));
		addItem(new MenuItem("connection", Strings.get(345), ImageCache.getImage(32)));
		addItem(new MenuItem("fonts", Strings.get(84), ImageCache.getImage(32)));
		addItem(new MenuItem("sounds", Strings.get(89), ImageCache.getImage(32)));
		addItem(new MenuItem("contacts", Strings.get(141), ImageCache.getImage(32)));
		addItem(new MenuItem("chat", Strings.get(143), ImageCache.getImage(32)));
		addItem(new MenuItem("input", Strings.get(377), ImageCache.getImage(32)));
		setFocus(0);
	}

	/**
	 * Handles a client-side menu command.
	 */
	public final void handleCommand(int commandID) {
		if (commandID == 255) {
			String optionName;
			// Dispatch uses item keys, not display text, so the translated labels do not affect
			// it.
			if ((optionName = getSelectedKey()).equals("account"))
				new CreateAccountScreen(getDisplay(), "", true).show(this);
			else if (optionName.equals("connection"))
				new ConnectionSettingsForm(getDisplay()).show(this);
			else if (optionName.equals("fonts"))
				new FontSettingsForm(getDisplay()).show(this);
			else if (optionName.equals("sounds"))
				new SoundSettingsForm(getDisplay()).show(this);
			else if (optionName.equals("contacts"))
				new ContactsSettingsForm(getDisplay()).show(this);
			else if (optionName.equals("chat"))
				new SettingsScreen(getDisplay()).show(this);
			else if (optionName.equals("input"))
				new SettingsForm(getDisplay()).show(this);
		}
		else
			super.handleCommand(commandID);
	}

}
