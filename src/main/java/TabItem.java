/*
 * Draws one tab. Unselected tabs are shifted down by shadowOffset and edged in the border color,
 * while the selected tab reaches the top with a beveled outline. Its size comes from updateSize,
 * which measures the cut label plus icon and padding. Both resize and a changed contact icon run
 * updateSize again, so painting uses current measurements.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A grid cell with an optional icon and a label cut to fit. When it has a contact, the icon
 * follows that contact's icon.
 */
final class TabItem extends SelectableGrid {

	private String text, label;
	private String key = "";
	private int priority;
	private Image icon;
	private Contact contact;
	private int normalColor = 15329769;
	private final int paddingX;
	private final int textInset, iconInset;
	private int iconWidth;
	private final int shadowOffset;
	private int itemWidth, itemHeight;

	public TabItem(FormHost owner, String text, Image icon, Contact contact, int priority, String key) {
		super(owner);

		this.key = key;
		this.priority = priority;
		this.contact = contact;
		this.text = text;
		label = truncateLabel(text);
		// When a contact is given, the icon argument is ignored.
		this.icon = contact != null ? ContactItem.getContactIcon(contact) : icon;
		// Both spacing values are one eighth of the font height, with floors of 2 and 3. A
		// 20-pixel font gives 2 and 3, and a 32-pixel font gives 4 and 4.
		paddingX = (getScreen().getPlainFont().getHeight() / 8 > 2) ? getScreen().getPlainFont()
		  .getHeight()
		  / 8
		  : 2;
		textInset = 1;
		shadowOffset = (getScreen().getPlainFont().getHeight() / 8 > 3) ? getScreen().getPlainFont().getHeight()
		  / 8
		  : 3;
		iconInset = 1;
		// resize's first argument becomes height and its second becomes width. It then cuts the
		// label again and measures the item.
		resize(width, height);
	}

	public final void paintCell(Graphics g, boolean selected) {
		Font fnt = getScreen().getPlainFont();

		if (contact != null) {
			Image ic2 = ContactItem.getContactIcon(contact);

			// A contact's icon can change between paints, and measuring again keeps itemWidth in
			// step with it.
			if (ic2 != icon) {
				icon = ic2;
				updateSize();
			}
		}

		int px0 = 0;
		int px1 = itemWidth - (paddingX * 2);
		int px2 = 0 + paddingX;
		int px3 = px2 + px1;

		// Unselected tabs start shadowOffset lower, so the selected tab stands taller.
		int py0 = 0 + (selected ? 0 : shadowOffset);
		int py1 = height;
		int py2 = height;
		int py3 = height;

		g.setStrokeStyle(Graphics.SOLID);
		g.setColor(getScreen().getFillColor());
		g.fillRect(px0, 0, px1 + (paddingX * 2), height);
		g.setColor(selected ? getScreen().getFocusFillColor() : normalColor);
		g.fillRect(px2, py0, px3 - px2, py2 - py0);

		int shadowColor0 = getScreen().getBorderColor();
		int shadowColor1 = Utils.adjustColor(
		  getScreen().getBorderColor(),
		  96);
		int shadowColor2 = Utils.adjustColor(
		  getScreen().getBorderColor(),
		  -96);

		g.setColor(shadowColor0);
		g.drawLine(px0, py1, px2, py2);

		if (selected) {
			g.setColor(shadowColor1);
		}

		g.drawLine(px2, py2 - 1, px2, py0);
		g.drawLine(px2, py0, px3, py0);

		if (selected) {
			g.setColor(shadowColor2);
		}

		g.drawLine(px3, py0, px3, py2 - 1);
		g.setColor(shadowColor0);
		g.drawLine(px3, py2, px2 + (paddingX + px1 + paddingX) - px2, py3);
		g.setColor(selected ? getScreen().getFillColor() : getScreen().getBorderColor());
		g.drawLine(px2 + 1, py2, px3 - 1, py2);

		if (selected) {
			g.setColor(getScreen().getBorderColor());
			g.drawLine(
			  px0,
			  py1 - 1,
			  px2,
			  py2 - 1);
			g.drawLine(
			  px3 + 1,
			  py2 - 1,
			  px2 + (paddingX + px1 + paddingX) - px2,
			  py3 - 1);
			g.drawLine(
			  px2 + 1,
			  py2,
			  px2 + 1,
			  py0 + 1);
			g.drawLine(
			  px2 + 1,
			  py0 + 1,
			  px3 - 1,
			  py0 + 1);
			g.drawLine(
			  px3 - 1,
			  py0,
			  px3 - 1,
			  py2);
		} else {
			g.setColor(getScreen().getBorderColor());
			g.drawLine(
			  0,
			  py1 - 1,
			  px2 + (paddingX + px1 + paddingX) - px2,
			  py3 - 1);
		}

		int ix1 = px2 + 2;
		int iy1 = 1;

		if (icon != null) {
			ix1 += iconInset;

			g.drawImage(icon, ix1, height / 2 + iy1, Graphics.LEFT | Graphics.VCENTER);
			ix1 += iconWidth;
		}

		int tx0 = ix1 + textInset;
		int ty0 = 1;

		g.setFont(fnt);
		g.setColor(selected ? getScreen().getFocusTextColor() : getScreen().getTextColor());

		// Centers the font when the cell is taller than it. For example, height 30 with a 20-pixel
		// font adds 5.
		if (height > fnt.getHeight()) {
			ty0 += (height - fnt.getHeight()) / 2;
		}

		int labelheight = fnt.getHeight();
		int labelbaseline = fnt.getBaselinePosition();

		// When Talk.estimateBaseline is set, the baseline is taken as three quarters of the font
		// height instead of the value the font reports.
		if (Talk.estimateBaseline) {
			labelbaseline = (labelheight * 3 / 4);
		}

		ty0 += Utils.paddingNeeded(labelheight, labelbaseline);

		g.drawString(label, tx0, ty0, Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * Returns itemWidth, the width measured by updateSize.
	 */
	public final int getRowCount() {
		return itemWidth;
	}

	public final int getItemHeight() {
		return itemHeight;
	}

	private void updateSize() {
		iconWidth = (icon != null) ? icon.getWidth() : 0;

		// Example: paddingX 2, a 40-pixel label and no icon give 4 + 40 + 2 + 3 = 49.
		itemWidth = (paddingX * 2)
		  + getScreen().getPlainFont().stringWidth(label)
		  + (textInset * 2)
		  + ((icon != null) ? (iconWidth + iconInset) : 0) + 3;
		// With no icon, a 16-pixel height is assumed. A 20-pixel font with shadowOffset 3 gives
		// max(20, 18) + 3 + 2 = 25.
		itemHeight =
		  Math.max(getScreen().getPlainFont().getHeight(), ((icon != null) ? icon.getHeight() : 16) + (iconInset * 2))
		    + shadowOffset
		    + 2;
	}

	public final void resize(int crossSize, int length) {
		width = length;
		height = crossSize;
		label = truncateLabel(text);
		updateSize();
	}

	public final String getText() {
		return text;
	}

	public final Contact getContact() {
		return contact;
	}

	public final int getPriority() {
		return priority;
	}

	public final String getKey() {
		return key;
	}

	/**
	 * Returns the longest prefix no wider than a third of width, adding "..." when the label was
	 * shortened; the dots are not counted in that width. If even the empty prefix does not fit,
	 * the full label is returned.
	 */
	private String truncateLabel(String label) {
		for (int cutOff = label.length(); cutOff >= 0; cutOff--) {

			if (getScreen()
			  .getPlainFont()
			  .stringWidth(label.substring(0, cutOff)) <= (width * 1 / 3)) {
				return label.substring(0, cutOff) + (cutOff != label.length() ? "..." : "");
			}
		}
		return label;
	}
}
