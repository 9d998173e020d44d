/*
 * Shows four check boxes seeded from Settings flags. Command 255 writes their states back, saves
 * Settings and passes the new word-wrap value to the chat screen before going back, while command
 * 254 goes back leaving Settings unchanged.
 */
import javax.microedition.lcdui.Display;

// Класс SettingsScreen — это экран с настройками
final class SettingsScreen extends BaseScreen {
	// Поля класса SettingsScreen
	private CheckBoxItem firstChoice; // первый выбор
	private CheckBoxItem secondChoice; // второй выбор
	private CheckBoxItem thirdChoice; // третий выбор
	private CheckBoxItem fourthChoice; // четвёртый выбор
	
	// Конструктор SettingsScreen создаёт новый экран с настройками
	public SettingsScreen(final Display display) {
		super(display);
		setScrollable(true);
		setTitle(Strings.get(143));
		addCommand(255, 6, 1);
		addCommand(254, 4, 2);
		// Each box starts from the current Settings value, so the screen opens showing what is
		// stored.
		firstChoice = new CheckBoxItem(this, Strings.get(347), Settings.chatWordWrap);
		append(firstChoice);
		secondChoice = new CheckBoxItem(this, Strings.get(371), Settings.useSmiles);
		append(secondChoice);
		thirdChoice = new CheckBoxItem(this, Strings.get(383), Settings.sendTyping);
		append(thirdChoice);
		fourthChoice = new CheckBoxItem(this, Strings.get(384), Settings.pageScroll);
		append(fourthChoice);
		setFocus(0);
	}

	// Метод handleCommand обрабатывает команду
	public final void handleCommand(final int command) {
		if (command == 255) {
			Settings.chatWordWrap = firstChoice.isChecked();
			Settings.useSmiles = secondChoice.isChecked();
			Settings.sendTyping = thirdChoice.isChecked();
			Settings.pageScroll = fourthChoice.isChecked();
			// Save runs only after all four flags are copied, and the chat screen then gets word
			// wrap directly.
			Settings.save();
			Talk.chatScreen.setWordWrap(Settings.chatWordWrap);
			goBack();
		} else if (command == 254) {
			goBack();
		} else {
			super.handleCommand(command);
		}
	}
}
