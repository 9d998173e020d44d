/*
 * Shows contact-list display options as four check boxes and a two-way sort choice, each filled
 * from the matching Settings field. Command 255 writes every control back into Settings, saves,
 * refreshes the contact list and returns. Command 254 returns without saving.
 */
import javax.microedition.lcdui.Display;

/**
 * Displays a screen to change various aspects for the instant messenger client.
 */
final class ContactsSettingsForm extends BaseScreen {
	private CheckBoxItem firstOptionItem;
	private ChoiceItem modeChoice;
	private CheckBoxItem secondOptionItem;
	private CheckBoxItem thirdOptionItem;
	private CheckBoxItem fourthOptionItem;

	/**
	 * Initializes a new ContactsSettingsForm instance.
	 */
	public ContactsSettingsForm(Display display) {
		super(display);
		setTitle(Strings.get(141));
		addCommand(255, 6, 1);
		addCommand(254, 4, 2);
		firstOptionItem = new CheckBoxItem(this, Strings.get(152), Settings.showOffline);
		append(firstOptionItem);
		modeChoice = new ChoiceItem(this, Strings.get(346));
		modeChoice.addOption(Strings.get(154), ImageCache.getImage(32));
		modeChoice.addOption(Strings.get(155), ImageCache.getImage(32));
		// sortStatus true selects string 154 and false selects string 155; saving reverses this by
		// comparing the selected text with string 154.
		modeChoice.setSelected(Strings.get(Settings.sortStatus ? 154 : 155));
		append((SelectableGrid)modeChoice);
		secondOptionItem = new CheckBoxItem(this, Strings.get(183), Settings.mixChatTabs);
		append(secondOptionItem);
		thirdOptionItem = new CheckBoxItem(this, Strings.get(243), Settings.showGroups);
		append(thirdOptionItem);
		fourthOptionItem = new CheckBoxItem(this, Strings.get(411), Settings.showStatusMessages);
		append(fourthOptionItem);
		setFocus(0);
	}

	/**
	 * Handles an FormCommand that occured.
	 */
	public final void handleCommand(int commandID) {
		if (commandID == 255) {
			Settings.showOffline = firstOptionItem.isChecked();
			Settings.sortStatus = modeChoice.getSelectedText().equals(Strings.get(154)) ? true : false;
			Settings.mixChatTabs = secondOptionItem.isChecked();
			Settings.showGroups = thirdOptionItem.isChecked();
			Settings.showStatusMessages = fourthOptionItem.isChecked();
			// Save runs only after all five fields are assigned, and the contact list is refreshed
			// afterward so it shows them.
			Settings.save();
			Talk.contactList.refresh();
			goBack();
		}
		else if (commandID == 254)
			goBack();
		else
			super.handleCommand(commandID);
	}

}
