import java.util.Hashtable;

// Класс Contact хранит данные контакта
final class Contact {
	// Поля класса Contact
	public String name = "";
	public byte priority = 0;
	public String title = "";
	public String subtitle = "";
	/**
	 * Plain public data read and written directly; level starts at -1 while the other byte fields
	 * start at 0.
	 */
	public byte level = -1;
	public String tooltip = "";
	public byte kind = 0;
	public String hint = "";
	public boolean visible = true;
	public byte alignment = 0;
	public byte anchor = 0;
	public String parentName = null;
	public boolean collapsed = false;
	public boolean hidden = false;
	public AccountInfo action;
	public Hashtable properties;
	public byte mode = 0;
}
