/*
 * Builds one roster row for a contact. The constructor picks a right icon from the contact's
 * protocol and a left icon from its status and flags. resize then lays out at most two text spans:
 * the title cut to one line, and an optional gray status text. paintCell draws a focus fill under
 * the base cell painting and a gray separator at the bottom. The static icon lookups take only a
 * contact or an int, so they can be used without a row.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class ContactItem extends ListItem {
    private Contact contact;

    public ContactItem(FormHost host, Contact contact) {
        super(host,
              new TextData(contact.title, host.getPlainFont(), 0),
              null, true, null);
        this.contact = contact;

        selectable = true;
        // Both icons are set before resize, because resize subtracts their widths from the space
        // left for text.
        rightIcon = getTypeIcon(this.contact.protocol);
        leftIcon = getContactIcon(this.contact);
        layoutMode = 1;
        resize(width, height);
    }

    public static Image getContactIcon(Contact contact) {
        if (null == contact)
            return null;
        // The first matching case in the chain replaces the status icon: the two status message
        // texts, then collapsed, hidden, protocol 11, and finally status 0 with a positive mode.
        Image icon = getStatusIcon(contact.status);
        if (contact.statusMessage.equals("On the Phone"))
            icon = ImageCache.getImage(61);
        else if (contact.statusMessage.equals("Idle"))
            icon = ImageCache.getImage(66);
        else if (contact.collapsed)
            icon = ImageCache.getImage(5);
        else if (contact.hidden)
            icon = ImageCache.getImage(4);
        else if (contact.protocol == 11)
            icon = ImageCache.getImage(67);
        else if (contact.status == 0 && contact.mode > 0)
            icon = ImageCache.getImage(70);
        return icon;
    }

    public static Image getStatusIcon(int kind) {
        // Statuses 4, 5 and 6 reuse the images of 1, 2 and 0; any other value returns null.
        switch (kind) {
            case 0: return ImageCache.getImage(0);
            case 1: return ImageCache.getImage(1);
            case 4: return ImageCache.getImage(1);
            case 2: return ImageCache.getImage(2);
            case 5: return ImageCache.getImage(2);
            case 3: return ImageCache.getImage(3);
            case 6: return ImageCache.getImage(0);
        }
        return null;
    }

    public static Image getTypeIcon(int level) {
        switch (level) {
            case 1: return ImageCache.getImage(38);
            case 2: return ImageCache.getImage(18);
            case 3: return ImageCache.getImage(19);
            case 4: return ImageCache.getImage(20);
            case 5: return ImageCache.getImage(21);
            case 6: return ImageCache.getImage(22);
            case 7: return ImageCache.getImage(23);
            case 8: return ImageCache.getImage(31);
            case 9: return ImageCache.getImage(25);
            case 10: return ImageCache.getImage(26);
            case 11: return ImageCache.getImage(67);
            case 12: return ImageCache.getImage(68);
        }
        // Values outside 1 to 12 fall back to image 62 rather than null.
        return ImageCache.getImage(62);
    }

    public final void paintCell(Graphics g, boolean focused) {
        // The fill goes first so that the base painting draws text and icons over it.
        if (focused) {
            g.setColor(getScreen().getFocusFillColor());
            g.fillRect(0, 0, width, itemHeight);
        }
        super.paintCell(g, focused);

        // Separator line
        g.setStrokeStyle(Graphics.SOLID);
        g.setColor(0xC0C0C0);
        // The line sits at y = getRowCount() - 1, the last row of the cell's height.
        g.drawLine(0, getRowCount() - 1, width - 1, getRowCount() - 1);
    }

    public final void resize(int w, int h) {
        try {
            // Without a contact only the size is stored; the constructor calls resize again once
            // contact and both icons are set.
            if (null == contact) {
                width = w;
                height = h;
                return;
            }
            // Width left for text. For example, w 176 with 16-pixel icons, a gap of 2 and paddings
            // of 2 each gives 176 - 18 - 18 - 4 = 136.
            int maxLen = w -
                         (leftIcon != null ? leftIcon.getWidth()+iconGap : 0) -
                         (rightIcon != null ? rightIcon.getWidth()+iconGap : 0) -
                         leftPadding - rightPadding;

            Font font = getScreen().getPlainFont();

            TextData data = new TextData(contact.title, font, 0);
            data.maxLines = 1;
            // Wrapping to one line keeps only the part of the title that fits in maxLen, and that
            // first line is copied out as its own span.
            data.wrap(maxLen, false);

            Vector lines = new Vector();
            if (null != data.lines && data.lines.length > 0 && data.lines[0].length > 0) {
                String s = new String(data.chars, data.lines[0][0].start, data.lines[0][0].length);
                lines.addElement(new TextSpan(s, font, 0, 0));
            }

            {
                /* separate the status with a dash if the title fits the line */
                String sep = font.stringWidth(contact.title + " - ") < maxLen ? " - " : "";
                // The dash is added only when the whole title plus the dash fits in maxLen;
                // otherwise the status span has no separator.
                String strStatus = Settings.showStatusMessages ? contact.statusMessage : "";
                // Hidden contacts show string 373 in place of the message, even when status
                // messages are turned off.
                if (contact.hidden)
                    strStatus = Strings.get(373);
                // An empty status adds no second span, so the row holds the title alone.
                if (strStatus.length() > 0)
                    lines.addElement(new TextSpan(sep+strStatus, font, 0x808080, 0x808080));
            }

            textData = new TextData(lines);
            textData.maxLines = 2;
            super.resize(w, h);
            itemHeight++;
        } catch (Throwable t) {
            Utils.logError(t, "ContactItem::resize");
        }
    }

    public final Contact getContact() {
        return contact;
    }
}
