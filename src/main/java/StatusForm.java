/*
 * Offers presence options as a menu, with focus starting on the option that matches the current
 * code and text. Choosing a fixed option stores its code and text and notifies the callback.
 * Choosing one of the two custom options first opens a text box; only a non-empty message
 * confirmed with command 255 completes the choice. Callers then read the three getters.
 */
import javax.microedition.lcdui.Display;

final class StatusForm extends BaseForm {
	private CommandTextBox messageForm;
	private String statusText = "";
	private String customMessage = "";
	/**
	 * Stays 0 until applyStatus assigns it.
	 */
	private int statusCode;

	/**
	 * Initializes a new StatusForm instance.
	 */
	public StatusForm(Display display, ActionHandler callback, int callbackID, int statusCode, String statusText, String customMessage) {
		super(display);
		setCallback(callback, callbackID);
		setTitle(Strings.get(256));
		this.statusText = statusText;
		this.customMessage = customMessage;
		addItem(new MenuItem("available", Strings.get(251), ContactItem.getStatusIcon(1)));
		addItem(new MenuItem("available_custom", Strings.get(96), ContactItem.getStatusIcon(1)));
		addItem(new MenuItem("away", Strings.get(254), ContactItem.getStatusIcon(3)));
		addItem(new MenuItem("away_custom", Strings.get(96), ContactItem.getStatusIcon(3)));
		addItem(new MenuItem("dnd", Strings.get(253), ContactItem.getStatusIcon(2)));
		addItem(new MenuItem("invisible", Strings.get(416), ContactItem.getStatusIcon(6)));
		// statusKeyFor maps, e.g., code 3 with text other than "" or string 254 to "away_custom".
		setFocus(indexOfKey(statusKeyFor(statusCode, statusText)));
	}

	/**
	 * Handles a client-side menu command.
	 */
	public final void handleCommand(int commandID) {
		// Command 225 confirms the focused option just as the callback ID does.
		if (commandID == callbackId || commandID == 225) {
			String optionName;
			if ((optionName = getSelectedKey()).equals("available_custom") || optionName.equals("away_custom")) {
				messageForm = new CommandTextBox(this, getDisplay(), Strings.get(96), statusText);
				// In the text box, 255 applies the message and 254 only shows this menu again.
				messageForm.addCommandByKey(255, 6, 4);
				messageForm.addCommandByKey(254, 4, 2);
				messageForm.show(this);
			}
			else {
				applyStatus();
				callback.handleCommand(callbackId);
			}
		}
		else if (commandID == 254) {
			getDisplay().setCurrent(this);
		}
		else if (commandID == 255) {
			// An empty message applies nothing and leaves the text box shown.
			if (messageForm.getString().length() > 0) {
				customMessage = messageForm.getString();
				applyStatus();
				callback.handleCommand(callbackId);
			}
		}
		else {
			super.handleCommand(commandID);
		}
	}

	/**
	 * Finds the matching option key for a given status.
	 */
	private static String statusKeyFor(int statusCode, String statusText) {
		// Codes 1 and 3 are split into plain and custom options: empty text or the option's own
		// default string means plain. Unknown codes give "".
		if (statusCode == 1 && (statusText.equals("") || statusText.equals(Strings.get(251))))
			return "available";
		else if (statusCode == 1)
			return "available_custom";
		else if (statusCode == 3 && (statusText.equals("") || statusText.equals(Strings.get(254))))
			return "away";
		else if (statusCode == 3)
			return "away_custom";
		else if (statusCode == 2)
			return "dnd";
		else if (statusCode == 6)
			return "invisible";
		return "";
	}

	/**
	 * Applies the new status to the member fields.
	 */
	private void applyStatus() {
		String optionName = getSelectedKey();
		hideMenu();
		if (optionName.equals("available")) {
			statusCode = 1;
			statusText = Strings.get(251);
		}
		else if (optionName.equals("available_custom")) {
			statusCode = 1;
			// Custom options take customMessage, which command 255 sets just before calling this
			// method.
			statusText = customMessage;
		}
		else if (optionName.equals("away")) {
			statusCode = 3;
			statusText = Strings.get(254);
		}
		else if (optionName.equals("away_custom")) {
			statusCode = 3;
			statusText = customMessage;
		}
		else if (optionName.equals("dnd")) {
			statusCode = 2;
			statusText = Strings.get(253);
		}
		else if (optionName.equals("invisible")) {
			statusCode = 6;
			statusText = Strings.get(416);
		}
	}

	/**
	 * Gets the status code for the selected option.
	 */
	public final int getStatusCode() {
		return statusCode;
	}

	/**
	 * Gets the status text for the selected option.
	 */
	public final String getStatusText() {
		return statusText;
	}

	/**
	 * Gets the custom message for an away or available status.
	 */
	public final String getCustomMessage() {
		return customMessage;
	}

}
