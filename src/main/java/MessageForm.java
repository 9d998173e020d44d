import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * The chat: the conversation with one contact at a time, and below it the field the reply is
 * typed in. Every contact's messages are kept, so switching chats shows each conversation again.
 * Smiley codes are drawn as their pictures when Settings.useSmiles is on.
 */
final class MessageForm extends ScrollList implements TransferListener
{
  private Hashtable conversations = new Hashtable();
  /** The conversation line of each file transfer, which shows its progress. */
  private Hashtable transfers = new Hashtable();
  private Contact contact;
  private TextInputField input;
  private boolean wordWrap = Settings.chatWordWrap;

  public MessageForm(FormHost host, int width, int height)
  {
    super(host, width, height);
    scrollbarVisible = true;
    input = new TextInputField(this, "", "");
  }

  public final Contact getContact()
  {
    return contact;
  }

  public final TextInputField getInput()
  {
    return input;
  }

  /**
   * Shows the conversation with this contact, the reply field focused.
   */
  public final void setContact(Contact contact)
  {
    this.contact = contact;
    clear();
    Vector lines = getLines(contact);
    for (int i = 0; i < lines.size(); i++)
    {
      add(createLine((String[]) lines.elementAt(i)));
    }
    add(input);
    setSelectedIndex(items.size() - 1);
  }

  /**
   * Keeps a message of the conversation with the contact, and shows it when that chat is open.
   */
  public final void addMessage(Contact contact, String sender, String text, boolean incoming)
  {
    String[] line = {sender, text, incoming ? "in" : "out"};
    getLines(contact).addElement(line);
    if (contact == this.contact)
    {
      insertItem(items.size() - 1, createLine(line));
      setSelectedIndex(items.size() - 1);
    }
  }

  /**
   * Forgets the conversation with the contact.
   */
  public final void removeConversation(Contact contact)
  {
    conversations.remove(contact.name);
  }

  public final void setWordWrap(boolean wrap)
  {
    wordWrap = wrap;
    if (contact != null)
    {
      setContact(contact);
    }
  }

  /**
   * Shows a file transfer in its contact's conversation, with its progress.
   */
  public final void addTransfer(FileTransfer transfer)
  {
    String[] line = {Strings.get(306), "", "in"};
    transfers.put(transfer, line);
    transfer.setHandler(this);
    transfer.setListener(this);
    getLines(transfer.getContact()).addElement(line);
    onTransferChanged();
  }

  /**
   * A transfer moved on: its line shows the bytes done, and whether it ended well or failed.
   */
  public final void onTransferChanged()
  {
    for (java.util.Enumeration e = transfers.keys(); e.hasMoreElements();)
    {
      FileTransfer transfer = (FileTransfer) e.nextElement();
      ((String[]) transfers.get(transfer))[1] = transfer.getFileName() + " " + Utils.formatKilobytes(transfer.getTransferred()) + "/"
        + Utils.formatKilobytes(transfer.getFileSize()) + " KB" + (transfer.isFlag(0) ? ", " + Strings.get(526) : "")
        + (transfer.isFlag(1) ? ", " + Strings.get(527) : "");
    }
    getDisplay().callSerially(new Runnable()
    {
      public void run()
      {
        if (contact != null)
        {
          setContact(contact);
        }
      }
    });
  }

  private Vector getLines(Contact contact)
  {
    Vector lines = (Vector) conversations.get(contact.name);
    if (lines == null)
    {
      lines = new Vector();
      conversations.put(contact.name, lines);
    }
    return lines;
  }

  private ListItem createLine(String[] line)
  {
    Vector spans = new Vector();
    spans.addElement(new TextSpan(line[0] + ": ", getBoldFont(), line[2].equals("in") ? Talk.colorDark : Talk.colorMid, 0));
    addText(spans, line[1], getPlainFont());
    ListItem item = new ListItem(this, new TextData(spans), null, false);
    item.wrapText = wordWrap;
    item.resize(getInnerWidth(), getInnerHeight());
    return item;
  }

  /**
   * Adds the text as runs, a smiley's code as a one-character run showing its picture.
   */
  private static void addText(Vector spans, String text, Font font)
  {
    Object[] smile = Settings.useSmiles ? SmileTable.findSmileIn(text) : null;
    if (smile == null)
    {
      spans.addElement(new TextSpan(text, font, 0, 0));
      return;
    }
    int at = ((Integer) smile[0]).intValue();
    String code = (String) smile[2];
    addText(spans, text.substring(0, at), font);
    TextSpan picture = new TextSpan(code.substring(0, 1), font, 0, 0);
    picture.image = SmileTable.getSmileImage(((Integer) smile[1]).intValue());
    spans.addElement(picture);
    addText(spans, text.substring(at + code.length()), font);
  }
}
