/*
 * A framed menu whose items take titles from the string table and all fire the one command id
 * given to the constructor. It paints each cell with a bevel and sizes itself to its widest item.
 * The keypad keys 0-9, * and # jump to and trigger the item with that hotkey.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class MenuBar extends Menu {

	private int itemCommand;

	public MenuBar(FormHost owner, int width, int height, int itemCommand) {

		super(owner, width, height);
		setMargins(2, 2, 2, 2);
		framed = true;

		this.itemCommand = itemCommand;

		resize(width, height);

		setBackgroundColor(14080485);
		setBorderColor(0);
		setTextColor(0);
	}

	public final void paintCell(Graphics g, boolean isActive) {
		super.paintCell(g, isActive);

		int w = width;
		int h = height;

		g.setStrokeStyle(Graphics.SOLID);
		g.setColor(textColor);
		// Top and left edges use the background adjusted by +64, and bottom and right edges use it
		// adjusted by -64.
		g.setColor(Utils.adjustColor(backgroundColor, 64));
		g.drawLine(0, 0, 0, h - 1);
		g.drawLine(0, 0, w - 1, 0);

		g.setColor(Utils.adjustColor(backgroundColor, -64));
		g.drawLine(w - 1, 0, w - 1, h - 1);
		g.drawLine(w - 1, h - 1, 0, h - 1);
	}

	/**
	 * These helpers look up the title by string id and differ only in the checked flag, the hotkey
	 * slot and resetList they pass. addItemIndexed puts iconId into the hotkey slot.
	 */
	public final void addItem(int cmdId, int titleId) {

		addItemFull(cmdId, Strings.get(titleId), false, 0, false, null);
	}

	public final void addItemWithKey(int cmdId, int titleId, int key) {

		addItemFull(cmdId, Strings.get(titleId), false, key, false, null);
	}

	public final void addItemStyled(int cmdId, int titleId, boolean checked, int hotkey) {

		addItemFull(cmdId, Strings.get(titleId), checked, hotkey, false, null);
	}

	public final void addItemIndexed(int cmdId, int titleId, int iconId, boolean resetList) {

		addItemFull(cmdId, Strings.get(titleId), false, iconId, resetList, null);
	}

	public final void addItemFull(int cmdId, String title, boolean checked, int hotkey, boolean resetList, Image preCalcIcon) {
		MenuItemEntry newItem = new MenuItemEntry(this, cmdId, title, checked, hotkey, resetList, preCalcIcon);

		// Item command slots 1, 4 and 5 all take the bar's item command.
		newItem.setValue(1, itemCommand);
		newItem.setValue(4, itemCommand);
		newItem.setValue(5, itemCommand);

		// Items are appended at the end, so they keep the order in which they were added.
		insertItem(items.size(), newItem);
	}

	public final int getPreferredWidth() {
		int w = 0;

		for (int i = items.size() - 1; i >= 0; i--) {
			w = Math.max(w, ((MenuItemEntry) items.elementAt(i)).getItemWidth());
		}

		// The widest item plus both margins and the scroll bar width.
		return w + leftMargin + rightMargin + scrollBar.getWidth();
	}

	public final void handleKeyCode(int keyCode) {

		try {
			// Keypad characters are matched against hotkeys. The first matching item is selected
			// and fires its slot 4 command, and no match does nothing. Any other key goes to the
			// normal Menu handling.
			if (((keyCode >= '0') && (keyCode <= '9')) || (keyCode == '*') || (keyCode == '#')) {
				for (int i = 0; i < items.size(); i++) {
					MenuItemEntry mie = (MenuItemEntry) items.elementAt(i);
					if ((mie != null) && (mie.getHotkey() == keyCode)) {
						setSelectedIndex(i);
						mie.fireCommand(4);
						break;
					}
				}
			} else {
				super.handleKeyCode(keyCode);
			}
		} catch (Throwable x) {
			Utils.logError(x, "MenuBar::keyPressed");
		}
	}
}
