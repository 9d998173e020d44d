import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Represents an item with customizable background attributes.
 */
final class PopupMessageItem extends ListItem {
	private Contact contact;
	private int index;
	private String subtitle;
	private int cornerRadius;
	private boolean showSeparator;
	private int separatorColor;
	private int textColor;
	private int borderColor;

	/**
	 * Initializes a new PopupMessageItem instance.
	 */
	public PopupMessageItem(FormHost host, Contact contact, String subtitle, int index, boolean showDivider) {
		// Uses text color 0, border color 0xff and separator color 0xc0c0c0.
		this(host, contact, subtitle, index, 0, 0xff, 0xc0c0c0, showDivider);
	}

	/**
	 * Initializes a new PopupMessageItem instance.
	 */
	private PopupMessageItem(FormHost host, Contact contact, String subtitle, int index, int textColor, int borderColor, int separatorColor, boolean showDivider) {
		super(host, null, null, true, null);
		this.contact = contact;
		this.showSeparator = showDivider;
		this.textColor = textColor;
		this.borderColor = borderColor;
		this.separatorColor = separatorColor;
		this.subtitle = subtitle;
		this.index = index;
		// This item cannot receive selection.
		this.selectable = false;
		cornerRadius = 3;
		paddingX = 2;
		paddingY = 2;
		// The horizontal margins equal the corner radius of 3.
		marginLeft = marginRight = cornerRadius;
		wrapText = true;
		// Resizing here builds the text from the contact before the first paint.
		resize(width, height);
	}

	/**
	 * Renders the item.
	 * @param g The Graphics object to use to render the item.
	 * @param isFocused true, if the item is currently focused, false otherwise.
	 */
	public final void paintCell(Graphics g, boolean isFocused) {
		try {
			g.setColor(getTheme().getBackgroundColor());
			g.fillRect(0, 0, width, getRowCount());
			g.setColor(isFocused ? getTheme().getFocusColor() : getTheme().getBackgroundColor());
			int x = paddingX;
			int y = paddingY;
			int w = width - 2 * paddingX;
			// With width 100 and padding 2, the fill is 96 wide and the outline 95. The height
			// likewise loses one more for the separator row.
			int h = getRowCount() - 2 * paddingY - 1;
			Utils.fillRoundedRect(g, x, y, w, h, cornerRadius);
			g.setStrokeStyle(Graphics.SOLID);
			g.setColor(borderColor);
			Utils.drawRoundedRect(g, x, y, w - 1, h - 1, cornerRadius);
			super.paintCell(g, isFocused);
			if (showSeparator) {
				g.setStrokeStyle(Graphics.SOLID);
				g.setColor(separatorColor);
				// The separator takes the last row, which resize adds to contentHeight.
				g.drawLine(0, getRowCount() - 1, width - 1, getRowCount() - 1);
			}
		}
		catch (Throwable e) {
			Utils.logError(e, "PopupMessageItem::paint");
		}
	}

	/**
	 * Re-calculates the items width and height.
	 */
	public final void resize(int width, int height) {
		try {
			// With a null contact, the previous textData is kept.
			if (contact != null) {
				Vector initData = new Vector();
				// The contact title is set in the title font, followed by " - subtitle" in the
				// text font.
				initData.addElement(new TextSpan(contact.title, getTheme().getTitleFont(), textColor, textColor));
				initData.addElement(new TextSpan(" - " + subtitle, getTheme().getTextFont(), textColor, textColor));
				textData = new TextData(initData);
				textData.alignment = 2;
			}
			super.resize(width, height);
			if (showSeparator)
				itemHeight += 1;
		}
		catch (Throwable e) {
			Utils.logError(e, "PopupMessageItem::resize");
		}
	}

	/**
	 * Gets the index of selected option.
	 */
	public final int getIndex() {
		return index;
	}

	/**
	 * Gets the current contact instance.
	 */
	public final Contact getContact() {
		return contact;
	}

}
