/*
 * Builds a form for adding a contact. It has a service choice, one input field that is swapped
 * according to the chosen service, a nickname field, an optional group choice and a hint label.
 * Command 251 rebuilds the item at index 1, and command 252 looks up the area prefix of the typed
 * phone number. Commands 255 and 254 check the entry against the rules of the current service and,
 * only when it passes, send targetIndex to the callback. The entered values are then exposed
 * through the getters. Commands 249, 248 and 247 run a text box that names a new group.
 */
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextField;

final class AccountAddForm extends BaseScreen {
	/**
	 * Service list; its selected text drives nearly every branch of handleCommand and is returned
	 * by getService.
	 */
	private ChoiceItem accountChoice;
	/**
	 * Phone input; it sits at item index 1 only while the "Phone number" service is chosen.
	 */
	private TextInputField idField;
	/**
	 * Shared input for every service except "Phone number"; command 251 rewrites its label and
	 * hint on each service change instead of keeping one field per service.
	 */
	private TextInputField usernameField;
	private TextInputField nicknameField;
	private Label hintItem;
	private ChoiceItem contactsChoice;
	/**
	 * Receives targetIndex as its command once an entry validates.
	 */
	private ActionHandler callback;
	private int targetIndex;
	/**
	 * Created by command 249 and read by commands 248 and 247, so those two only work after 249
	 * has run.
	 */
	private CommandTextBox groupName;

	/**
	 * Initializes a new AccountAddForm instance.
	 */
	public AccountAddForm(Display display, ActionHandler callback, int targetIndex, Hashtable contactListNames) {
		super(display);
		setScrollable(true);
		this.callback = callback;
		this.targetIndex = targetIndex;
		setTitle(Strings.get(11));
		// Command 253 leaves the form through goBack.
		addCommand(253, 4, 2);
		accountChoice = new ChoiceItem(this, Strings.get(12));
		accountChoice.addOption("Gizmo Project", ImageCache.getImage(32));
		accountChoice.addOption("Google Talk/Jabber", ImageCache.getImage(32));
		accountChoice.addOption("SIP phone", ImageCache.getImage(32));
		accountChoice.addOption("Phone number", ImageCache.getImage(32));
		accountChoice.addOption("AOL Instant Messenger", ImageCache.getImage(32));
		accountChoice.addOption("MSN/Live Messenger", ImageCache.getImage(32));
		accountChoice.addOption("Yahoo! Messenger", ImageCache.getImage(32));
		accountChoice.setValue(12, 251);
		accountChoice.setSelected("Gizmo Project");
		append((SelectableGrid)accountChoice);
		// Created without a label and not appended here; command 251 labels it and inserts it when
		// a service other than "Phone number" is selected.
		usernameField = new TextInputField(this, "", "");
		idField = new TextInputField(this, Strings.get(13), "", TextField.PHONENUMBER, 100);
		idField.setValue(12, 252);
		// idField is appended only to hold index 1; the handleCommand(251) call at the end of the
		// constructor removes it and inserts the field for the selected service.
		append((SelectableGrid)idField);
		nicknameField = new TextInputField(this, Strings.get(14), "", TextField.ANY, 200);
		append((SelectableGrid)nicknameField);
		contactsChoice = new ChoiceItem(this, Strings.get(249));
		// The group choice is only shown when a name table is given, but the object exists either
		// way, so getContactList never reads a null field.
		if (contactListNames != null) {
			Enumeration enumeration = contactListNames.keys();
			while (enumeration.hasMoreElements()) {
				String key;
				// Empty keys are skipped, so a blank group name never becomes an option.
				if ((key = (String)enumeration.nextElement()).length() > 0)
					contactsChoice.addOption(key, ImageCache.getImage(32));
			}
			// Adds "Contacts" when the table lacks it, so the default selection below can find it.
			if (!contactListNames.containsKey("Contacts"))
				contactsChoice.addLabeledOption("Contacts", Strings.get(141), ImageCache.getImage(32));
			// "..." is added last; command 248 inserts new names at size() - 1, so it stays at the
			// end.
			contactsChoice.addLabeledOption("...", Strings.get(248), ImageCache.getImage(32));
			contactsChoice.setValue(12, 249);
			append((SelectableGrid)contactsChoice);
		}
		contactsChoice.setSelected("Contacts");
		hintItem = new Label(this, "", getPlainFont());
		append(hintItem);
		// Runs the service-change handler once, so index 1, its label and the hint match the
		// service that is selected at first.
		handleCommand(251);
		setFocus(0);
	}

	/**
	 * Handles an FormCommand that occured.
	 */
	public final void handleCommand(int commandID) {
		// Both submit commands end in the callback only when the entry is valid; on failure they
		// set a red (0xff0000) hint and stay on this form.
		if (commandID == 255 || commandID == 254) {
			// A phone entry must be non-empty and normalize to a number whose prefix AreaCodes
			// recognizes; an empty match means the prefix is unknown.
			if (getService().equals("Phone number")) {
				if (idField.getString().length() == 0) {
					idField.setHint(Strings.get(15));
					idField.setHintColor(0xff0000);
					return;
				}
				String phoneNumber = Utils.toPhoneNumber(idField.getString());
				String areaCode;
				if ((areaCode = AreaCodes.matchPrefix(phoneNumber)).length() <= 0) {
					idField.setHint(Strings.get(16));
					idField.setHintColor(0xff0000);
					return;
				}
				callback.handleCommand(targetIndex);
			}
			else if (getService().equals("AOL Instant Messenger")) {
				if (usernameField.getString().length() > 0)
					callback.handleCommand(targetIndex);
				else {
					usernameField.setHintColor(0xff0000);
					usernameField.setHint(Strings.get(17));
				}
			}
			else if (getService().equals("ICQ")) {
				if (usernameField.getString().length() > 0)
					callback.handleCommand(targetIndex);
				else {
					usernameField.setHintColor(0xff0000);
					usernameField.setHint(Strings.get(18));
				}
			}
			else if (getService().equals("MSN/Live Messenger")) {
				// This service also requires an e-mail form; empty input and malformed input get
				// different hints.
				if (usernameField.getString().length() > 0) {
					if (Utils.isValidEmail(usernameField.getString()))
						callback.handleCommand(targetIndex);
					else {
						usernameField.setHintColor(0xff0000);
						usernameField.setHint(Strings.get(19));
					}
				}
				else {
					usernameField.setHintColor(0xff0000);
					usernameField.setHint(Strings.get(20));
				}
			}
			else if (getService().equals("Yahoo! Messenger")) {
				if (usernameField.getString().length() > 0)
					callback.handleCommand(targetIndex);
				else {
					usernameField.setHintColor(0xff0000);
					usernameField.setHint(Strings.get(21));
				}
			}
			else if (getService().equals("Gizmo Project")) {
				if (usernameField.getString().length() > 0)
					callback.handleCommand(targetIndex);
				else {
					usernameField.setHintColor(0xff0000);
					usernameField.setHint(Strings.get(22));
				}
			}
			else if (Utils.isValidEmail(usernameField.getString()))
				callback.handleCommand(targetIndex);
			else if (Utils.isValidEmail(usernameField.getString() + "@gmail.com") && getService().equals("Google Talk/Jabber")) {
				usernameField.setString(usernameField.getString() + "@gmail.com");
				callback.handleCommand(targetIndex);
			}
			else {
				// For the two remaining options, the hints tell empty input apart from input that
				// is present but malformed.
				usernameField.setHintColor(0xff0000);
				if (getService().equals("Google Talk/Jabber") && usernameField.getString().length() == 0)
					usernameField.setHint(Strings.get(23));
				else if (getService().equals("SIP phone") && usernameField.getString().length() == 0)
					usernameField.setHint(Strings.get(24));
				else if (getService().equals("Google Talk/Jabber") && usernameField.getString().length() > 0)
					usernameField.setHint(Strings.get(25));
				else if (getService().equals("SIP phone") && usernameField.getString().length() > 0)
					usernameField.setHint(Strings.get(26));
			}
		}
		else if (commandID == 253)
			goBack();
		else if (commandID == 251) {
			// swap the input field below the service choice for the selected service
			removeItem(1);
			// Clears old hints on both fields so an error from the previous service does not carry
			// over.
			usernameField.setHint("");
			idField.setHint("");
			if (getService().equals("Phone number")) {
				// idField returns to the slot that removeItem(1) just emptied.
				insert(1, idField);
				hintItem.setText(Strings.get(28));
				// Re-runs the area lookup for a number typed earlier, so its hint reappears after
				// the clear above.
				if (idField.getString().length() > 0)
					handleCommand(252);
				// Each service branch registers command 254, which submits through the validation
				// above.
				addCommand(254, 6, 1);
			}
			else if (getService().equals("Google Talk/Jabber")) {
				usernameField.setLabelText(Strings.get(29));
				insert(1, usernameField);
				hintItem.setText(Strings.get(30));
				addCommand(254, 6, 1);
			}
			else if (getService().equals("AOL Instant Messenger")) {
				usernameField.setLabelText(Strings.get(31));
				insert(1, usernameField);
				hintItem.setText(Strings.get(32));
				addCommand(254, 6, 1);
			}
			else if (getService().equals("ICQ")) {
				usernameField.setLabelText(Strings.get(33));
				insert(1, usernameField);
				hintItem.setText(Strings.get(34));
				addCommand(254, 6, 1);
			}
			else if (getService().equals("MSN/Live Messenger")) {
				usernameField.setLabelText(Strings.get(35));
				insert(1, usernameField);
				hintItem.setText(Strings.get(36));
				addCommand(254, 6, 1);
			}
			else if (getService().equals("Yahoo! Messenger")) {
				usernameField.setLabelText(Strings.get(37));
				insert(1, usernameField);
				hintItem.setText(Strings.get(38));
				addCommand(254, 6, 1);
			}
			else if (getService().equals("Gizmo Project")) {
				usernameField.setLabelText(Strings.get(39));
				insert(1, usernameField);
				hintItem.setText(Strings.get(40));
				addCommand(254, 6, 1);
			}
			else if (getService().equals("SIP phone")) {
				usernameField.setLabelText(Strings.get(41));
				insert(1, usernameField);
				hintItem.setText(Strings.get(42));
				addCommand(254, 6, 1);
			}
			// Moves focus to the field that was just inserted.
			setFocus(1);
		}
		else if (commandID == 252) {
			// An empty number leaves no hint. A recognized prefix shows in black (0) as string 27
			// + " (" + prefix + ") " + the looked-up place; an unknown prefix gets the red hint.
			idField.setHint("");
			if (idField.getString().length() > 0) {
				String phoneNumber = Utils.toPhoneNumber(idField.getString());
				String areaCode;
				if ((areaCode = AreaCodes.matchPrefix(phoneNumber)).length() > 0) {
					String cityState = AreaCodes.lookupCountry(areaCode);
					idField.setHint(Strings.get(27) + " (" + areaCode + ") " + cityState);
					idField.setHintColor(0);
				}
				else {
					idField.setHint(Strings.get(16));
					idField.setHintColor(0xff0000);
				}
			}
		}
		else if (commandID == 249 && getContactList().equals("...")) {
			// "New group..." asks for the group's name, which then stands among the groups, chosen
			groupName = new CommandTextBox(this, getDisplay(), Strings.get(248), "");
			// 248 accepts the typed name and 247 cancels; both are handled in the branch below.
			groupName.addCommandByKey(248, 2, 4);
			groupName.addCommandByKey(247, 4, 3);
			groupName.show(this);
		}
		else if (commandID == 248 || commandID == 247) {
			// A non-empty name goes at size() - 1, just before "...", and is selected. Cancel or
			// an empty name selects "Contacts", so "..." is never left chosen.
			if (commandID == 248 && groupName.getString().length() > 0)
				contactsChoice.addOption(contactsChoice.items.size() - 1, groupName.getString(), groupName.getString());
			contactsChoice.setSelected(commandID == 248 && groupName.getString().length() > 0 ? groupName.getString() : "Contacts");
			// Shows this form again in place of the text box.
			show();
		}
		else
			super.handleCommand(commandID);
	}

	/**
	 * Gets the currently selected service.
	 */
	public final String getService() {
		return accountChoice.getSelectedText();
	}

	/**
	 * Gets the typed username.
	 */
	public final String getUsername() {
		// Lower-cased, so the same name typed with different case gives the same username.
		return usernameField.getString().toLowerCase();
	}

	/**
	 * Gets the phone number.
	 */
	public final String getPhoneNumber() {
		// Uses the same Utils.toPhoneNumber normalization that validation applies.
		return Utils.toPhoneNumber(idField.getString());
	}

	/**
	 * Gets the custom nickname.
	 */
	public final String getNickname() {
		return nicknameField.getString();
	}

	/**
	 * Gets the contact list id.
	 */
	public final String getContactList() {
		// handleCommand compares this trimmed text with "..." to detect the new-group option.
		return contactsChoice.getSelectedText().trim();
	}

}
