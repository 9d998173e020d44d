import javax.microedition.lcdui.Image;

// Класс MenuItem — это описание меню
final class MenuItem {
	// Поля класса MenuItem
	public String title; // заголовок
	public String key; // ключ
	public Image icon; // картинка иконки
	public boolean checked; // отмечен ли пункт
	public boolean checkable; // можно ли отметить пункт
	
	// Конструктор MenuItem создаёт новое меню
	public MenuItem(final String title, final Image icon) {
		this.title = title;
		// Without a separate key the title doubles as the key.
		this.key = title;
		this.icon = icon;
	}
	
	// Конструктор MenuItem создаёт новое меню
	public MenuItem(final String title, final String key) {
		this.title = title;
		this.key = key;
	}

	// Конструктор MenuItem создаёт новое меню
	public MenuItem(final String title, final String key, final boolean checked) {
		this.title = title;
		this.key = key;
		// Only this constructor makes an item checkable.
		this.checkable = true;
		this.checked = checked;
	}

	// Конструктор MenuItem создаёт новое меню
	public MenuItem(final String title, final String key, final Image icon) {
		this.title = title;
		this.key = key;
		this.icon = icon;
	}
}
