import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

final class TextInputField extends SelectableGrid implements EventTarget, Displayer, ActionHandler {

    private String[] labels = {"", "", "", "", "", "", "", "", "", ""};

    private Timer autoCommitTimer;
    private int selectionIndex;
    private int letterIndex;
    private int cursorPos;
    private int caretColor;
    private int mode;
    private boolean modeHintShown;
    private Timer modeHintTimer;
    private int horizontalScroll;

    private boolean starKeyPressed;
    private boolean hashKeyPressed;
    private boolean lskKeyPressed;

    private Image arrowIcon;
    private int modeCount;
    private int[] modeList = new int[10];
    private Label helpLabel;
    protected Label titleLabel;
    private int focusColor;
    private int focusedBg;
    protected int verticalGap;
    private int baseBorderWidth;
    private int focusedBorderWidth;
    private int borderColor;
    private int textColor;
    private int fieldColor;
    protected Font font;
    private Font boldFont;
    private String text;
    private int maxLen;
    private int flags;
    private static CommandTextBox textBox;
    protected int lineMode;
    private TextData lineText;
    private String layoutName;

    public TextInputField(FormHost screen, String caption, String defaultValue) {
        this(screen, caption, defaultValue, 0, 500, 1);
    }

    public TextInputField(FormHost screen, String caption, String defaultValue, int mask, int allowedLength) {
        this(screen, caption, defaultValue, mask, allowedLength, 1);
    }

    public TextInputField(FormHost screen, String caption, String defaultValue, int mask, int allowedLength, int lineMode) {
        super(screen);


        selectionIndex = -1;
        letterIndex = -1;
        cursorPos = -1;
        caretColor = 0x000000;
        focusColor = 0x306754;
        focusedBg = 0xd6d9e5;
        baseBorderWidth = 1;
        focusedBorderWidth = 2;
        lineMode = 1;
        layoutName = Settings.language.equals("ru") ? "ru" : "standart";
        maxLen = allowedLength;
        font = screen.getPlainFont();
        boldFont = screen.getBoldFont();
        borderColor = screen.getBorderColor();
        textColor = screen.getTextColor();
        fieldColor = screen.getFillColor();

        titleLabel = new Label(screen, caption, boldFont);

        this.lineMode = lineMode;

        helpLabel = new Label(screen, "", Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));

        setFlags(mask);
        setString(defaultValue);
    }

    public final int getFlags() {
        return flags;
    }

    public final void setFlags(int flags) {
        applyFlags(flags, Settings.inputMode);
    }

    private void applyFlags(int flags, int defaultMode) {
        this.flags = flags;
        modeCount = 0;
        if (defaultMode == 3 || defaultMode == 2) {
            if ((flags & TextField.CONSTRAINT_MASK) == TextField.NUMERIC || (flags & TextField.CONSTRAINT_MASK) == TextField.PHONENUMBER) {
                modeList[modeCount++] = 5;
            }
            modeList[modeCount++] = 2;
            modeList[modeCount++] = 3;
            modeList[modeCount++] = 4;
            if (modeList[0] != 5) {
                modeList[modeCount++] = 5;
            }
        }
        modeList[modeCount++] = 1;
        setInputMode(modeList[0]);
    }

    public final void setLayoutName(String layoutName) {
        this.layoutName = layoutName;
        setInputMode(mode);
    }

    public final void setInputMode(int mode) {
        this.mode = mode;
        boolean nokiaE61 = Talk.platform == 0 && Talk.platformName.indexOf("NokiaE61") != -1 && layoutName.equals("ru");
        if (Settings.inputMode == 2 && nokiaE61 && mode == 2) {
            labels = new String[]{
                        "___NOKIA_E61_KEY_LOWER_CASE_RUS0___",
                        "___NOKIA_E61_KEY_LOWER_CASE_RUS1___",
                        "___NOKIA_E61_KEY_LOWER_CASE_RUS2___",
                        "___NOKIA_E61_KEY_LOWER_CASE_RUS3___",
                        "___NOKIA_E61_KEY_LOWER_CASE_RUS4___",
                        "___NOKIA_E61_KEY_LOWER_CASE_RUS5___",
                        "___NOKIA_E61_KEY_LOWER_CASE_RUS6___",
                        "___NOKIA_E61_KEY_LOWER_CASE_RUS7___",
                        "",
                        ""
                    };
            return;
        }
        if (Settings.inputMode == 2 && nokiaE61 && mode == 4) {
            labels = new String[]{
                        "___NOKIA_E61_KEY_UPPER_CASE_RUS0___",
                        "___NOKIA_E61_KEY_UPPER_CASE_RUS1___",
                        "___NOKIA_E61_KEY_UPPER_CASE_RUS2___",
                        "___NOKIA_E61_KEY_UPPER_CASE_RUS3___",
                        "___NOKIA_E61_KEY_UPPER_CASE_RUS4___",
                        "___NOKIA_E61_KEY_UPPER_CASE_RUS5___",
                        "___NOKIA_E61_KEY_UPPER_CASE_RUS6___",
                        "___NOKIA_E61_KEY_UPPER_CASE_RUS7___",
                        "",
                        ""
                    };
            return;
        }
        if (Settings.inputMode == 2 && nokiaE61 && mode == 3) {
            labels = new String[]{
                        "___NOKIA_E61_KEY_MIX_CASE_RUS0___",
                        "___NOKIA_E61_KEY_MIX_CASE_RUS1___",
                        "___NOKIA_E61_KEY_MIX_CASE_RUS2___",
                        "___NOKIA_E61_KEY_MIX_CASE_RUS3___",
                        "___NOKIA_E61_KEY_MIX_CASE_RUS4___",
                        "___NOKIA_E61_KEY_MIX_CASE_RUS5___",
                        "___NOKIA_E61_KEY_MIX_CASE_RUS6___",
                        "___NOKIA_E61_KEY_MIX_CASE_RUS7___",
                        "",
                        ""
                    };
            return;
        }
        if (mode == 5) {
            labels = new String[]{
                        "0",
                        "1",
                        "2",
                        "3",
                        "4",
                        "5",
                        "6",
                        "7",
                        "8",
                        "9"
                    };
        } else if (mode == 2) {
            labels = new String[]{
                        KeyLayout.getKeys(layoutName, "LOWER_CASE", 0),
                        KeyLayout.getKeys(layoutName, "LOWER_CASE", 1),
                        KeyLayout.getKeys(layoutName, "LOWER_CASE", 2),
                        KeyLayout.getKeys(layoutName, "LOWER_CASE", 3),
                        KeyLayout.getKeys(layoutName, "LOWER_CASE", 4),
                        KeyLayout.getKeys(layoutName, "LOWER_CASE", 5),
                        KeyLayout.getKeys(layoutName, "LOWER_CASE", 6),
                        KeyLayout.getKeys(layoutName, "LOWER_CASE", 7),
                        KeyLayout.getKeys(layoutName, "LOWER_CASE", 8),
                        KeyLayout.getKeys(layoutName, "LOWER_CASE", 9)
                    };
            if (Settings.spaceKey == 48) {
                labels[0] = " " + labels[0];
            }
        } else if (mode == 3 || mode == 4) {
            labels = new String[]{
                        KeyLayout.getKeys(layoutName, "UPPER_CASE", 0),
                        KeyLayout.getKeys(layoutName, "UPPER_CASE", 1),
                        KeyLayout.getKeys(layoutName, "UPPER_CASE", 2),
                        KeyLayout.getKeys(layoutName, "UPPER_CASE", 3),
                        KeyLayout.getKeys(layoutName, "UPPER_CASE", 4),
                        KeyLayout.getKeys(layoutName, "UPPER_CASE", 5),
                        KeyLayout.getKeys(layoutName, "UPPER_CASE", 6),
                        KeyLayout.getKeys(layoutName, "UPPER_CASE", 7),
                        KeyLayout.getKeys(layoutName, "UPPER_CASE", 8),
                        KeyLayout.getKeys(layoutName, "UPPER_CASE", 9)
                    };
            if (Settings.spaceKey == 48) {
                labels[0] = " " + labels[0];
            }
        }
    }

    private void showModeHint() {
        modeHintShown = true;
        if (modeHintTimer != null) {
            try {
                modeHintTimer.cancel();
            } catch (Throwable th) {
            }
            modeHintTimer = null;
        }
        modeHintTimer = new Timer();
        modeHintTimer.schedule(new TimerCallbackTask(this, 102), 2000L);
    }

    private static String modeLabel(int mode) {
        String label = "";
        switch (mode) {
            case 1:
                label = "SYS";
                break;
            case 2:
                label = "ab 1";
                break;
            case 3:
                label = "Ab 1";
                break;
            case 4:
                label = "AB 1";
                break;
            case 5:
                label = "123";
                break;
        }
        return label;
    }

    public final int getInputMode() {
        return mode;
    }

    public final void setFont(Font font) {
        this.font = font;
        boldFont = Font.getFont(font.getFace(), Font.STYLE_BOLD, font.getSize());
        titleLabel.setFont(boldFont);
        resize(width, height);
    }

    public final String getString() {
        if (selectionIndex != -1) {
            commitSelection();
        }
        return text;
    }

    public final void setString(String text) {
        this.text = text;
        cursorPos = this.text.length();
        fireCommand(12);
        resize(width, height);
    }

    public final void setLabelText(String s) {
        titleLabel.setText(s);
    }

    public final String getLabelText() {
        return titleLabel.getText();
    }

    public final void paintCell(Graphics g, boolean focused) {
        int offset;
        if (focused) {
            g.setColor(focusedBg);
            g.fillRect(0, 0, width, getRowCount());
        }

        titleLabel.paintCell(g, false);
        offset = titleLabel.getRowCount();

        int contentHeight = Math.max(font.getHeight() * lineMode, arrowIcon != null ? arrowIcon.getHeight() + 2 : 0);

        g.setColor(fieldColor);
        g.fillRect(getBorderWidth(), offset + getBorderWidth(), width - 2 * getBorderWidth(), contentHeight);

        g.setStrokeStyle(Graphics.SOLID);
        g.setColor(focused ? focusColor : borderColor);
        int bw = focused ? focusedBorderWidth : baseBorderWidth;
        for (int i = bw - 1; i >= 0; i--) {
            g.drawRect(i, offset + i, width - i * 2 - 1, contentHeight + 2 * (getBorderWidth() - i) - 1);
        }

        int oldX = g.getClipX();
        int oldY = g.getClipY();
        int oldWidth = g.getClipWidth();
        int oldHeight = g.getClipHeight();
        g.setClip(Math.max(oldX, getBorderWidth() + 1),
                Math.max(oldY, offset + getBorderWidth()),
                Math.min(oldWidth, width - getBorderWidth() * 2 - 2),
                Math.min(Math.max(oldHeight - offset - 2 * getBorderWidth(), 0), contentHeight));

        int lineHeight = font.getHeight();
        int baseline = font.getBaselinePosition();
        int textY = offset + getBorderWidth() + Utils.paddingNeeded(lineHeight, baseline);
        int startX = getBorderWidth() + 1;
        if (arrowIcon != null) {
            g.drawImage(arrowIcon, startX, offset + getBorderWidth() + 1, Graphics.LEFT | Graphics.TOP);
            startX += arrowIcon.getWidth() + 1;
        }

        g.setColor(textColor);
        g.setFont(font);
        if (lineMode == 1) {
            String visible = text;
            // password fields show one asterisk per character
            if ((flags & TextField.PASSWORD) != 0 && text.length() > 0) {
                StringBuffer mask = new StringBuffer();
                for (int i = 0; i < text.length(); i++) {
                    mask.append("*");
                }
                visible = mask.toString();
            }

            // show the character that is still being cycled on a key
            boolean selectionActive = false;
            if (selectionIndex != -1) {
                char ch = getKeyChar(selectionIndex, letterIndex);
                if (ch != '\u0000' && cursorPos >= 0 && cursorPos <= visible.length()) {
                    selectionActive = true;
                    StringBuffer sb = new StringBuffer(visible);
                    sb.insert(cursorPos, ch);
                    visible = sb.toString();
                }
            }

            int availableWidth = width - (getBorderWidth() + 1) * 2 - 1 - (arrowIcon != null ? arrowIcon.getWidth() + 1 : 0);
            int workingPos = cursorPos >= 0 && cursorPos + (selectionActive ? 1 : 0) <= visible.length() ? cursorPos + (selectionActive ? 1 : 0) : 0;
            int caretOffset = font.stringWidth(visible.substring(0, workingPos));
            if (caretOffset > horizontalScroll) {
                horizontalScroll = caretOffset;
            }
            if (horizontalScroll - caretOffset > availableWidth) {
                horizontalScroll -= horizontalScroll - caretOffset - availableWidth;
            }
            if (horizontalScroll > availableWidth) {
                startX -= horizontalScroll - availableWidth;
            }

            g.drawString(visible, startX, textY, Graphics.LEFT | Graphics.TOP);

            if (mode != 1 && focused && (!Settings.cursorBlinking || getScreen().isVisible()) && selectionIndex == -1 && cursorPos >= 0 && cursorPos <= visible.length()) {
                int caretX = startX + font.substringWidth(visible, 0, cursorPos);
                g.setColor(caretColor);
                g.drawLine(caretX, offset + getBorderWidth() + 1, caretX, offset + getBorderWidth() + lineHeight - 2);
            }

            g.setClip(oldX, oldY, oldWidth, oldHeight);

            if (focused && modeHintShown) {
                String hint = modeLabel(mode);
                int hintWidth = Math.max(font.stringWidth("WWWW"), font.stringWidth(hint));
                int hintX = width - (getBorderWidth() + 1) - hintWidth;
                g.setColor(focusColor);
                g.fillRect(hintX, offset + getBorderWidth(), hintWidth + 1, lineHeight);

                g.setColor(0xffffff);
                g.drawString(hint, hintX + hintWidth / 2, textY, Graphics.HCENTER | Graphics.TOP);
            }
        } else {
            for (int line = 0; line < lineText.lines.length; line++) {
                TextSpan[] part = lineText.lines[line];
                int x = startX;
                for (int col = 0; col < part.length; col++) {
                    TextSpan span = part[col];
                    g.drawChars(lineText.chars, span.start, span.length, x, textY, Graphics.LEFT | Graphics.TOP);
                    x += font.charsWidth(lineText.chars, span.start, span.length);
                }
                textY += lineHeight;
            }
        }

        g.setClip(oldX, oldY, oldWidth, oldHeight);

        int oldTranslateX = g.getTranslateX();
        int oldTranslateY = g.getTranslateY();
        g.translate(0, offset + contentHeight + getBorderWidth() * 2);
        helpLabel.paintCell(g, false);
        g.translate(oldTranslateX - g.getTranslateX(), oldTranslateY - g.getTranslateY());
    }

    public final int getRowCount() {
        return titleLabel.getRowCount()
                + Math.max(font.getHeight() * lineMode, arrowIcon != null ? arrowIcon.getHeight() + 2 : 0)
                + getBorderWidth() * 2 + verticalGap + helpLabel.getRowCount();
    }

    public final void resize(int width, int height) {
        int oldRowCount = getRowCount();
        this.width = width;
        this.height = height;
        verticalGap = font.getHeight() / 4;
        titleLabel.resize(width, height);
        lineText = new TextData(text, font, textColor, textColor);
        lineText.wrap(this.width - 2 * (getBorderWidth() + 1) - (arrowIcon != null ? arrowIcon.getWidth() + 1 : 0), true);
        if (helpLabel != null) {
            helpLabel.resize(width, height);
        }
        if (getRowCount() - oldRowCount != 0) {
            getScreen().itemResized(this, getRowCount() - oldRowCount);
        }
    }

    public final void selectCell(int x, int y) {
        if (x < 0 || x >= width || y < 0 || y >= getRowCount() || y < titleLabel.getRowCount()) {
            selectedColumn = -1;
            selectedRow = -1;
            return;
        }
        selectedColumn = x;
        selectedRow = y;
        fireCommand(9);
    }

    public final void activateCell(int x, int y) {
        if (x < 0 || x >= width || y < 0 || y >= getRowCount() || y < titleLabel.getRowCount()) {
            return;
        }
        fireCommand(10);
    }

    public final void deselectCell(int x, int y) {
        if (x < 0 || x >= width || y < 0 || y >= getRowCount() || y < titleLabel.getRowCount()) {
            selectedColumn = -1;
            selectedRow = -1;
            return;
        }
        if (selectedRow >= 0) {
            fireCommand(11);
            if (getValue(1) != 0) {
                fireCommand(1);
            } else {
                openTextBox();
            }
        }
        selectedColumn = -1;
        selectedRow = -1;
    }

    private void openTextBox() {
        if (getValue(13) != 0) {
            fireCommand(13);
            return;
        }
        textBox = new CommandTextBox(this, getScreen().getDisplay(), titleLabel.getText(), text, flags, maxLen);
        textBox.addCommandByKey(254, 4, Command.CANCEL);
        textBox.addCommandByKey(255, 2, Command.OK);
        textBox.show(getScreen().getDisplayable());
    }

    public final void onKeyRelease(int code) {
        starKeyPressed = code == 42;
        hashKeyPressed = code == 35;
        if (lskKeyPressed && code == -50) {
            handleSoftKey(-50);
            lskKeyPressed = false;
        } else if (code == 35) {
            handleSoftKey(35);
            hashKeyPressed = false;
        } else if (code == 42) {
            handleSoftKey(42);
            starKeyPressed = false;
        }
    }

    public final void handleKeyCode(int code) {
        if (code == 35 && (Settings.switchCaseKey == -100035 || Settings.menuEditKey == -100035)) {
            handleSoftKey(-100035);
            return;
        }
        if (code == 42 && (Settings.switchCaseKey == -100042 || Settings.menuEditKey == -100042)) {
            handleSoftKey(-100042);
            return;
        }
        if (Settings.inputMode == 3) {
            if (code >= 48 && code <= 57 && selectionIndex >= 0) {
                int idx = labels[selectionIndex].indexOf((char) code);
                if (idx >= 0) {
                    letterIndex = idx;
                    commitSelection();
                }
            }
            return;
        }
        handleSoftKey(code);
    }

    public final void handleSoftKey(int code) {
        boolean wasLeftDown = lskKeyPressed && code == -50;
        lskKeyPressed = code == -50;
        boolean wasStarDown = starKeyPressed && code == 42;
        boolean wasHashDown = hashKeyPressed && code == 35;
        starKeyPressed = code == 42;
        hashKeyPressed = code == 35;

        if (getValue(1) != 0) {
            fireCommand(1);
            return;
        }

        if (autoCommitTimer != null) {
            try {
                autoCommitTimer.cancel();
            } catch (Throwable th) {
            }
            autoCommitTimer = null;
        }

        if (mode != 1 && code == -8) {
            if (selectionIndex != -1) {
                commitSelection();
            }
            if (cursorPos >= 1 && cursorPos <= text.length() && text.length() > 0) {
                text = new StringBuffer(text).deleteCharAt(cursorPos - 1).toString();
                cursorPos--;
                fireCommand(12);
                resize(width, height);
            }
            int availableWidth = width - (getBorderWidth() + 1) * 2 - 1 - (arrowIcon != null ? arrowIcon.getWidth() + 1 : 0);
            int caretOffset = font.stringWidth(text.substring(0, cursorPos >= 0 && cursorPos <= text.length() ? cursorPos : 0));
            if (caretOffset <= horizontalScroll - availableWidth) {
                horizontalScroll = caretOffset;
            }
        } else if (code == -13 && Settings.inputMode != 1) {
            if (getValue(5) != 0) {
                fireCommand(5);
            }
        } else if (code == Canvas.LEFT && Settings.inputMode != 1) {
            if (selectionIndex != -1) {
                commitSelection();
            }
            cursorPos--;
            if (cursorPos < 0) {
                cursorPos = 0;
            }
        } else if (code == Canvas.RIGHT && Settings.inputMode != 1) {
            if (selectionIndex != -1) {
                commitSelection();
            }
            cursorPos++;
            if (cursorPos > text.length()) {
                cursorPos = text.length();
            }
        } else if (Settings.inputMode != 2 && code == Settings.switchCaseKey && (code != 42 || wasStarDown) && (code != 35 || wasHashDown)) {
            if (selectionIndex != -1) {
                commitSelection();
            }
            for (int i = 0; i < modeCount; i++) {
                if (mode == modeList[i]) {
                    i++;
                    if (i >= modeCount) {
                        i = 0;
                    }
                    setInputMode(modeList[i]);
                    showModeHint();
                    return;
                }
            }
        } else if (Settings.inputMode != 1 && (code == Settings.menuEditKey || wasLeftDown) && (code != 42 || wasStarDown) && (code != 35 || wasHashDown)) {
            if (selectionIndex != -1) {
                commitSelection();
            }
            getScreen().openMenu();
        } else if (Settings.inputMode == 3 && code == Settings.spaceKey && code != 48 && (code != 42 || wasStarDown) && (code != 35 || wasHashDown)) {
            if (selectionIndex != -1) {
                commitSelection();
            }
            insertChar(' ');
        } else if (code == Canvas.FIRE || mode == 1 && code >= 48 && code <= 57) {
            if (selectionIndex != -1) {
                commitSelection();
            }
            openTextBox();
        } else if (Settings.inputMode == 2 && code >= 32) {
            if ((flags & TextField.CONSTRAINT_MASK) != TextField.NUMERIC && (flags & TextField.CONSTRAINT_MASK) != TextField.PHONENUMBER || code >= 48 && code <= 57) {
                handleCharInput(code);
            }
        } else if (mode == 1 && code >= 48 && code <= 57) {
            if (selectionIndex != -1) {
                commitSelection();
            }
            openTextBox();
        } else if (Settings.inputMode == 3 && mode == 5 && code >= 48 && code <= 57) {
            handleCharInput(code);
        } else if (code >= 48 && code <= 57) {
            cycleKey(code - 48);
        } else if (selectionIndex != -1) {
            commitSelection();
        }
    }

    public final void handleCommand(int returnCode) {
        if (returnCode == 255) {
            setString(textBox.getString());
            getScreen().getDisplay().setCurrent(getScreen().getDisplayable());
            fireCommand(12);
        } else if (returnCode == 254) {
            getScreen().getDisplay().setCurrent(getScreen().getDisplayable());
        }
    }

    public final void setHint(String hint) {
        helpLabel.setText(hint);
    }

    public final void setHintColor(int color) {
        helpLabel.setTextColor(color);
    }

    private void commitSelection() {
        if (selectionIndex == -1 || letterIndex == -1) {
            return;
        }
        char ch = getKeyChar(selectionIndex, letterIndex);
        if (ch == '\u0000') {
            return;
        }
        insertChar(ch);
    }

    private void insertChar(char ch) {
        selectionIndex = -1;
        if (cursorPos < 0 || cursorPos > text.length() || text.length() >= maxLen) {
            return;
        }
        text = new StringBuffer(text).insert(cursorPos, ch).toString();
        cursorPos++;
        if (Settings.inputMode != 2 && mode == 3) {
            setInputMode(2);
        }
        fireCommand(12);
        resize(width, height);
        getScreen().redraw();
    }

    public final void onTimer(int eventCode) {
        if (eventCode == 101) {
            commitSelection();
        } else if (eventCode == 102) {
            modeHintShown = false;
            if (modeHintTimer != null) {
                modeHintTimer.cancel();
            }
            modeHintTimer = null;
        }
    }

    public final int getCaretPosition() {
        return cursorPos;
    }

    private char getKeyChar(int index, int subIndex) {
        if (index < 0 || index >= labels.length) {
            return '\u0000';
        }
        String label = labels[index];
        int idx = subIndex;
        if (idx < 0 || idx >= label.length()) {
            return '\u0000';
        }
        return label.charAt(idx);
    }

    // Nokia E61 qwerty keyboard: maps characters between the Russian and ASCII key layouts
    private void handleCharInput(int code) {
        char ch = (char) code;
        if (Talk.platform == 0 && Talk.platformName.indexOf("NokiaE61") != -1 && layoutName.equals("standart") && Settings.language.equals("ru") && code >= 128) {
            int pos = "___NOKIA_E61_KEYS_RUS___".indexOf((char) code);
            if (pos != -1) {
                code = "___NOKIA_E61_KEYS_ASCII___".charAt(pos);
                ch = (char) code;
            }
        }
        if (Talk.platform == 0 && Talk.platformName.indexOf("NokiaE61") != -1 && layoutName.equals("ru") && code >= 32 && code < 128) {
            if (ch == '.') {
                cycleKey(0);
                return;
            }
            if (ch == ',') {
                cycleKey(1);
                return;
            }
            if (ch == '/') {
                cycleKey(2);
                return;
            }
            if (ch == '?') {
                cycleKey(3);
                return;
            }
            if (ch == '>') {
                cycleKey(4);
                return;
            }
            if (ch == '<') {
                cycleKey(5);
                return;
            }
            if (ch == ';') {
                cycleKey(6);
                return;
            }
            if (ch == ':') {
                cycleKey(7);
                return;
            }
            int pos = "___NOKIA_E61_KEYS_ASCII___".indexOf(ch);
            if (pos != -1) {
                ch = "___NOKIA_E61_KEYS_RUS___".charAt(pos);
            }
        }
        if (selectionIndex != -1) {
            commitSelection();
        }
        insertChar(ch);
    }

    private void cycleKey(int i) {
        if (text.length() >= maxLen) {
            return;
        }
        if (i != selectionIndex && selectionIndex != -1) {
            commitSelection();
            letterIndex = 0;
            selectionIndex = i;
        } else {
            if (selectionIndex == -1) {
                selectionIndex = i;
                letterIndex = 0;
            } else {
                letterIndex++;
            }
            if (selectionIndex >= 0 && selectionIndex < labels.length && letterIndex >= labels[selectionIndex].length()) {
                letterIndex = 0;
            }
        }
        autoCommitTimer = new Timer();
        autoCommitTimer.schedule(new TimerCallbackTask(this, 101), 800L);
    }

    private int getBorderWidth() {
        return Math.max(focusedBorderWidth, baseBorderWidth);
    }

    public final void setBackgroundColor(int c) {
        focusedBg = c;
    }

    public final void setFocusColor(int c) {
        focusColor = c;
    }

    public final void setFocusBorderWidth(int borderWidth) {
        focusedBorderWidth = borderWidth;
        resize(width, height);
    }

    public final void insert(String s, int offset) {
        if (offset < 0 || offset > text.length()) {
            return;
        }
        StringBuffer buf = new StringBuffer(text);
        buf.insert(offset, s);
        text = buf.toString();
        cursorPos = offset + s.length();
        fireCommand(12);
    }
}
