import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Displays a message with a progress animation.
 */
final class WaitScreen extends AnimationScreen {
	private Label messageItem;
	private ActionHandler callback;
	private int commandId;
	private XmppCallback lifecycleListener;

	/**
	 * Initializes a new WaitScreen instance.
	 */
	public WaitScreen(Display display, String title, String message, ActionHandler callback, int okCommandId) {
		super(display);
		// Construction sets the progress flag and calls DigestAuth.setMode(0).
		content.progressShown = true;
		this.callback = callback;
		setTitle(title);
		DigestAuth.setMode(0);
		this.commandId = okCommandId;
		// A command id of 0 means no command is added.
		if (this.commandId != 0)
			addCommand(this.commandId, 4, 2);
		messageItem = new Label(this, message, 1, false);
		append(messageItem);
		setFocus(0);
	}

	/**
	 * Sets the dialog message.
	 */
	public final void setMessage(String message) {
		messageItem.setText(message);
	}

	/**
	 * Sets the current callback handler.
	 */
	public final void setCallback(ActionHandler callback, int okCommandId) {
		setCallbackWithLabel(callback, okCommandId, 4);
	}

	/**
	 * Sets the current callback handler.
	 */
	public final void setCallbackWithLabel(ActionHandler callback, int okCommandId, int labelId) {
		this.callback = callback;
		this.commandId = okCommandId;
		// Adds the command for the new id. The callback and id replace the previous ones.
		addCommand(this.commandId, labelId, 2);
	}

	/**
	 * Handles a client-side menu command.
	 */
	public final void handleCommand(int commandID) {
		if (commandID == commandId) {
			// The animation stops before the callback runs.
			stopAnimation();
			if (callback != null)
				callback.handleCommand(commandID);
		}
		else
			super.handleCommand(commandID);
	}

	/**
	 * Shows the screen and starts the progress animation.
	 */
	public final void show(Displayable selectedDisp) {
		super.show(selectedDisp);
		// Frames 40, 41 and 42 cycle with an interval of 200, starting from frame 40.
		Vector frames = new Vector();
		frames.addElement(ImageCache.getImage(40));
		frames.addElement(ImageCache.getImage(41));
		frames.addElement(ImageCache.getImage(42));
		setFrame(ImageCache.getImage(40));
		startAnimation(frames, 200);
	}

	/**
	 * Notifies the lifecycle listener that the screen is shown.
	 */
	protected final void showNotify() {
		// The listener is notified before the superclass handling.
		if (lifecycleListener != null)
			lifecycleListener.onScreenShown();
		super.showNotify();
	}

	/**
	 * Notifies the lifecycle listener that the screen is hidden.
	 */
	protected final void hideNotify() {
		if (lifecycleListener != null)
			lifecycleListener.onScreenHidden();
		super.hideNotify();
	}

	/**
	 * Sets an object which will be notified about screen lifecycle events.
	 */
	public final void setLifecycleListener(XmppCallback observer) {
		lifecycleListener = observer;
	}

}
