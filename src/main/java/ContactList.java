/*
 * Keeps a scrolling roster of ContactItem rows in sorted order and can open a text input panel
 * below the list. addContact and updateContact find a slot by binary search with compareContacts,
 * which ranks by compareStatus and then by lowercase title. Insertion and removal shift the
 * selected index so that the same row stays selected, and updateContact reselects the earlier
 * contact by name. setExpanded toggles the panel. setSize, paintCell and handleEvent share
 * expanded, height and inputHeight to give the bottom strip to the field, and the key handlers
 * route input to the field while it is open.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class ContactList extends ScrollList {
    public ContactList(FormHost tabbedView,
                       int width, int height, int itemCommand) {
        super(tabbedView, width, height);

        Font.getFont(Font.FACE_SYSTEM,
                     Font.STYLE_BOLD, Font.SIZE_LARGE);
        wrapSelection = true;
        this.height = height;
        setFont(Talk.getFont(Settings.rosterFontSize));
        // Kept for the ContactItem rows that insertContact and updateContact build later.
        this.itemCommand = itemCommand;

        setBackgroundColor(0xFFFFFF);
        setTextColor(0x000000);
        setSelectionColor(0xD6D9E5);
        setSeparatorColor(0x000000);
        scrollbarVisible = true;

        new ImageItem(this, null);

        titleLabel = new Label(this, "", Talk.getFont(8), 1);
        titleLabel.setTextColor(0x999999);
    }

    public final void paintCell(Graphics g, boolean focused) {
        try {
            // The whole client area is cleared, and image 55 is centered when the background
            // setting is on, before the rows are painted over it.
            g.setColor(backgroundColor);
            g.fillRect(0, 0, clientWidth, clientHeight);

            if (Settings.showBackground &&
                ImageCache.getImage(55) != null)
                g.drawImage(ImageCache.getImage(55), clientWidth/2, clientHeight/2,
                            Graphics.HCENTER|Graphics.VCENTER);

            super.paintCell(g, focused);

            if (expanded) {
                // The panel is drawn from clientHeight down for inputHeight, the part that setSize
                // kept off the list by passing h - inputHeight.
                g.setColor(getPanelColor());
                g.fillRect(0, clientHeight, clientWidth, inputHeight);

                g.setColor(separatorColor);
                g.setStrokeStyle(Graphics.SOLID);
                g.drawLine(0, clientHeight, clientWidth - 1, clientHeight);

                int dx = g.getTranslateX();
                int dy = g.getTranslateY();

                // With inputHeight = row count + 1, the centering term is 1/2 = 0, so the field
                // starts just below the separator at clientHeight + 1.
                g.translate(leftMargin,
                            clientHeight + 1 + (inputHeight - inputField.getRowCount())/2);

                inputField.paintCell(g, true);

                // translate is relative, so translating by the difference restores the origin
                // saved in dx and dy.
                g.translate(dx - g.getTranslateX(),
                            dy - g.getTranslateY());
            }
        } catch (Throwable t) {
            Utils.logError(t, "ContactList::paint");
        }
    }

    /* while the input field is open, all but these keys go to it */
    public final void handleSoftKey(int key) {
        // The raw codes -0x0D, -0x6 and -0x07 are excluded together with the Canvas constants. The
        // same list appears in onKeyRelease and handleKeyCode, so all three must stay in step.
        if (expanded &&
            key != Canvas.UP &&
            key != Canvas.DOWN  && key != Canvas.FIRE  && key != -0x0D &&
            key != -0x6  && key != -0x07  )
            inputField.handleSoftKey(key);
        else
            super.handleSoftKey(key);
    }
    public final void onKeyRelease(int key) {
        if (expanded &&
            key != Canvas.UP &&
            key != Canvas.DOWN  && key != Canvas.FIRE  && key != -0x0D &&
            key != -0x6  && key != -0x07  )
            inputField.onKeyRelease(key);
        else
            super.onKeyRelease(key);
    }
    public final void handleKeyCode(int keyCode) {
        if (expanded &&
            keyCode != Canvas.UP &&
            keyCode != Canvas.DOWN  && keyCode != Canvas.FIRE  && keyCode != -0x0D &&
            keyCode != -0x6  && keyCode != -0x07  )
            inputField.handleKeyCode(keyCode);
        else
            super.handleKeyCode(keyCode);
    }

    /**
     * A linear scan returns the first row whose lowercased title contains input, which is used
     * exactly as passed. Non-contact rows are skipped, and -1 means no match or an error.
     */
    public final int findContact(String input) {
        try {
            int n = items.size();
            for (int i = 0; i < n; i++) {
                Contact contact = getContact(i);
                if (null == contact)
                    continue;

                if (contact.title.toLowerCase().indexOf(input) != -1)
                    return i;
            }
        } catch (Throwable t) {
            Utils.logError(t, "ContactList::findContact");
        }
        return -1;
    }

    /**
     * Matches on name, not title, so rows with equal titles stay distinct. Returns -1 when the
     * name is absent or when the scan throws, such as on a null name.
     */
    public final int getContactIndex(String name) {
        try {
            int n = items.size();
            for (int i = 0; i < n; i++) {
                Contact contact = getContact(i);
                if (null == contact)
                    continue;

                if (name.equals(contact.name))
                    return i;
            }
        } catch (Throwable t) {
            Utils.logError(t, "ContactList::getContactIndex");
        }
        return -1;
    }

    public final int getContactIndex(Contact contact) {
        return getContactIndex(contact.name);
    }

    public final Contact getContact(int index) {
        // Rows of any other type give null; an index out of range throws from elementAt.
        SelectableGrid item = (SelectableGrid) items.elementAt(index);
        if (item instanceof ContactItem)
            return ((ContactItem) item).getContact();
        return null;
    }

    public final Contact getSelectedContact() {
        int idx = getSelectedIndex();
        if (idx >= 0)
            return getContact(idx);
        return null;
    }

    /**
     * Unlike getSelectedContact, this also returns the contact of a PopupMessageItem row.
     */
    public final Contact getFocusedContact() {
        int idx = getSelectedIndex();
        if (idx >= 0) {
            SelectableGrid item = (SelectableGrid) items.elementAt(idx);
            if (item instanceof ContactItem)
                return ((ContactItem) item).getContact();
            else if (item instanceof PopupMessageItem)
                return ((PopupMessageItem) item).getContact();
        }
        return null;
    }

    /**
     *  Compares two chat contacts according to the value
     *   of their status.
        @param contact1 The first contact.
        @param contact2 The second contact.
     *  @return Positive if contact1 sorts before contact2,
        negative if it sorts after, 0 if both rank the same
        by status.
     */
    private static int compareStatus(Contact contact1,
                                     Contact contact2) {
        int status1 = contact1.status;
        int status2 = contact2.status;

        // Status 4 ranks as 1 and status 5 as 3, and an Idle message forces rank 3 whatever the
        // status.
        if (   contact1.status == 4)
            status1 = 1;
        else if (contact1.status == 5)
            status1 = 3;

        if (   contact2.status == 4)
            status2 = 1;
        else if (contact2.status == 5)
            status2 = 3;

        if (contact1.statusMessage.equals("Idle"))
            status1 = 3;
        if (contact2.statusMessage.equals("Idle"))
            status2 = 3;

        // With status sorting off, every pair ties here, and compareContacts falls back to titles
        // alone.
        if (!Settings.sortStatus) return 0;

        // Hidden contacts come first, then collapsed ones; two hidden or two collapsed contacts
        // tie and are ordered by title.
        if (contact1.hidden  && !contact2.hidden) return  1;
        if (!contact1.hidden &&  contact2.hidden) return -1;
        if (contact1.hidden  &&  contact2.hidden) return  0;

        if (contact1.collapsed  && !contact2.collapsed) return  1;
        if (!contact1.collapsed &&  contact2.collapsed) return -1;
        if (contact1.collapsed  &&  contact2.collapsed) return  0;

        // When both are at rank 0, the larger mode sorts first: modes 3 and 1 give 2, which puts
        // contact1 ahead.
        if (status1 == 0 && status1 == status2) {
            int m1 = contact1.mode;
            int m2 = contact2.mode;

            return m1 - m2;
        }

        // Rank 0 sorts after every other rank. Otherwise the lower rank goes first: ranks 1 and 3
        // give 3 - 1 = 2, so rank 1 precedes rank 3.
        if (status1 == 0) return -1;
        if (status2 == 0) return 1;

        return status2 - status1;
    }

    private int compareContacts(Contact contact1,
                                Contact contact2) {
        int result = compareStatus(contact1, contact2);

        if (contact1.name.equals("promo_bot@chat.example") ||
            contact2.name.equals("promo_bot@chat.example"))
            {}

        // Ties are settled by lowercase title, and equal titles count as sorting before, so a new
        // contact lands ahead of an equal one.
        if (result > 0) return 1;
        if (result == 0 &&
            contact1.title.toLowerCase().compareTo(
            contact2.title.toLowerCase()) <= 0) return 1;
        return -1;
    }

    private int findInsertIndex(Contact contact) {
        int min = 0;
        int max = items.size();

        // An empty list takes the contact at 0.
        if (max == 0)
            return 0;

        // Binary search that relies on rows already being in compareContacts order; a non-contact
        // pivot moves min up. Example with sorting off, titles a, b, c and new title bb: pivot 1
        // (b) sets min to 1, pivot 2 (c) sets max to 2, and the loop stops.
        while (Math.abs(min - max) > 1) {
            int pivot = (max + min) / 2;
            Contact pivotContact = getContact(pivot);

            if (null != pivotContact &&
                compareContacts(contact, pivotContact) > 0)
                max = pivot;
            else
                min = pivot;
        }

        // The loop leaves min and max adjacent, and only min is tested. In the bb example, bb
        // sorts after b, so 2 is returned; a one-row list tests row 0 directly.
        Contact pivotContact = getContact(min);
        if (null != pivotContact &&
            compareContacts(contact, pivotContact) > 0)
            return min;
        else
            return min + 1;
    }

    private void insertContact(int index, Contact contact) {
        // The selection is read before inserting. A row inserted at or above it pushes the
        // selected row down, so the index is bumped to keep the same row selected.
        int selIndex = getSelectedIndex();

        ContactItem item = new ContactItem(this, contact);
        // The same itemCommand is stored under keys 1, 4 and 5; updateContact repeats these three
        // calls.
        item.setValue(1, itemCommand);
        item.setValue(4, itemCommand);
        item.setValue(5, itemCommand);
        insertItem(index, item);

        if (index <= selIndex && selIndex >= 0)
            setSelectedIndex(selIndex + 1);
    }

    public final void addContact(Contact contact) {
        try {
            int index = findInsertIndex(contact);
            insertContact(index, contact);
        } catch (Throwable t) {
            Utils.logError(t, "ContactList::addContact");
        }
    }

    public final void removeContact(Contact contact) {
        try {
            int selIndex = getSelectedIndex();
            int index = getContactIndex(contact);
            if (index >= 0) {
                removeItem(index);
                // For example, with row 3 selected, removing row 1 selects 2. Removing the
                // selected row itself selects the one above, and selection 0 is left as it is.
                if (index <= selIndex && selIndex > 0)
                    setSelectedIndex(selIndex - 1);
            }
        } catch (Throwable t) {
            Utils.logError(t, "ContactList::removeContact");
        }
    }

    public final void updateContact(Contact contact) {
        try {
            int idx;
            Contact prevSelected = getSelectedContact();

            // The stale row is removed before findInsertIndex, so it takes no part in the search.
            // An unknown contact is simply inserted.
            idx = getContactIndex(contact);
            if (idx >= 0)
                removeItem(idx);

            int toIdx = findInsertIndex(contact);

            ContactItem item = new ContactItem(this, contact);
            item.setValue(1, itemCommand);
            item.setValue(4, itemCommand);
            item.setValue(5, itemCommand);
            insertItem(toIdx, item);

            // The earlier selection is found again by name wherever it moved; if no contact row
            // was selected, nothing is reselected.
            if (null != prevSelected) {
                idx = getContactIndex(prevSelected);
                if (idx >= 0)
                    select (idx, false);
            }
        } catch (Throwable t) {
            Utils.logError(t, "ContactList::updateContact");
        }
    }

    public final void setSize(int w, int h) {
        // height keeps the full height. When expanded, the list gets h - inputHeight and the rest
        // holds the panel, whose height is the field's row count plus one for the separator.
        height = h;
        if (inputField != null) {
            inputField.resize(getInnerWidth(), getInnerHeight());
            inputHeight = inputField.getRowCount() + 1;
        }

        super.setSize(w, h - (expanded ? inputHeight : 0));
    }

    public final void setExpanded(boolean expanded) {
        // expanded is set before setSize, because setSize reads it to decide whether to subtract
        // inputHeight. Commands 15 and 16 fire only on a real change; a call with the current
        // state only makes sure the field exists.
        boolean prevExpanded = this.expanded;

        if (null == inputField)
            createInputField();

        this.expanded = expanded;

        if (!prevExpanded && expanded) {
            // Passing the stored full height, rather than the current client height, lets the list
            // shrink from its full size or grow back to it.
            setSize(clientWidth, height);
            inputField.fireCommand(15);
            refresh();
        } else if (prevExpanded && !expanded) {
            setSize(clientWidth, height);
            inputField.setString("");
            inputField.fireCommand(16);
            refresh();

        }
    }

    public final void handleEvent(int eventType, int x, int y) {
        if (expanded) {
            // Only touches below the list reach the field, with y made relative to the panel. A
            // press there stays off the list; every other event still reaches it in its own y.
            if ( y > clientHeight ) {
                int fieldY = y - clientHeight;

                if      (eventType == 9) inputField.selectCell(x, fieldY);
                else if (eventType == 10) inputField.activateCell(x, fieldY);
                else if (eventType == 11) inputField.deselectCell(x, fieldY);

                if (eventType == 9)
                    return;
            }
        }

        super.handleEvent(eventType, x, y);
    }

    public final TextInputField getInputField() {
        // The field is created on first use, so callers can reach it before the panel has ever
        // opened.
        if (null == inputField)
            createInputField();
        return inputField;
    }

    private void createInputField() {
        inputField = new TextInputField(getScreen(), "", "");

        inputField.setFocusBorderWidth(0);
        inputField.setFocusColor(getFocusColor());
        inputField.setBackgroundColor(getPanelColor());
        inputField.setInputMode(2);
        // Uses the same formula as setSize, so the first expand has a panel height before any
        // resize.
        inputHeight = 1 + inputField.getRowCount();
    }

    public final void addEntry(String text, int color, Contact contact) {
        super.addEntry(text, color, contact, true);
    }

    /**
     * Null until createInputField runs, which happens on first need from setExpanded or
     * getInputField.
     */
    private TextInputField inputField;
    private int inputHeight;
    /**
     * True while the panel is open; the key, touch, paint and sizing paths all check it.
     */
    private boolean expanded;
    private Label titleLabel;
    private int itemCommand;
    /**
     * Full height last given to the constructor or setSize, panel included; setExpanded resizes
     * from it.
     */
    private int height;
}
