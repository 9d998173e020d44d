import java.util.Hashtable;

// Класс Contact хранит данные контакта
final class Contact {
	// Поля класса Contact
	public String name = "";
	public byte priority = 0;
	public String title = "";
	public String fullJid = "";
	/**
	 * Plain public data read and written directly; protocol starts at -1 while the other byte fields
	 * start at 0.
	 */
	public byte protocol = -1;
	public String tooltip = "";
	public byte status = 0;
	public String statusMessage = "";
	public boolean visible = true;
	public byte alignment = 0;
	public byte anchor = 0;
	public String group = null;
	public boolean collapsed = false;
	public boolean hidden = false;
	public AccountInfo action;
	public Hashtable properties;
	public byte mode = 0;
}
