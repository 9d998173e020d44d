import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Класс TabBar — это панель с табуляторами
final class TabBar extends Menu {
	// Поля класса TabBar
	private int arrowWidth; // ширина стрелок
	private final Image leftArrow; // левая стрелка
	private final Image rightArrow; // правая стрелка
	
	// Конструктор TabBar создаёт новую панель
	public TabBar(final FormHost host, final int width, final int height) {
		super(host, width, height, 1);
		// The bottom margin is one eighth of the font height but at least 2, e.g. 2 for a 16-pixel
		// font and 3 for a 24-pixel one.
		setMargins(0, 0, (getPlainFont().getHeight() / 8 > 2) ? getPlainFont().getHeight() / 8 : 2, 1);
		setBackgroundColor(0xFFFFFF);
		setItemBackgroundColor(0xFFFFFF);
		setTextColor(0);
		setSelectedTextColor(0);
		leftArrow = ImageCache.getImage(28);
		rightArrow = ImageCache.getImage(27);
		resize(width, height);
		horizontal = true;
		selectedIndex = 0;
	}
	
	// Метод paint отображает табуляторы
	public final void paintCell(final Graphics g, final boolean focused) {
		try {
			// Показываем меню
			g.setColor(backgroundColor);
			// The inherited width covers only the menu; an arrow strip of arrowWidth sits on each
			// side, so the whole bar is width + 2 * arrowWidth wide.
			g.fillRect(0, 0, width + 2 * arrowWidth, height);
			int tempX = g.getTranslateX();
			int tempY = g.getTranslateY();
			// The menu is painted shifted right past the left strip; the next translate undoes
			// exactly this shift.
			g.translate(arrowWidth, 0);
			// A negative selection is reset to 0 so one tab is always drawn as selected.
			if (selectedIndex < 0) { // нет выбранного элемента
				selectedIndex = 0;
			}
			super.paintCell(g, focused);
			g.translate(tempX - g.getTranslateX(), tempY - g.getTranslateY());
			int menuY = height - bottomPadding;
			int leftEdgeX = arrowWidth;
			int rightEdgeX = width + 2 * arrowWidth - arrowWidth;
			int rightEndX = width + 2 * arrowWidth - 1;
			int menuStartX = arrowWidth;
			int menuFinishX = arrowWidth + selectedLeft;
			// The line under the tabs breaks below the selected tab; the gap's right end is
			// clipped to the visible menu, width minus selectedLeft minus rightPadding.
			int groupStartX = arrowWidth + selectedLeft + Math.min(selectedWidth, width - selectedLeft - rightMargin);
			int groupFinishX = width + 2 * arrowWidth - arrowWidth - 1;
			g.setStrokeStyle(Graphics.SOLID);
			// рисуем линию под табуляторами, с разрывом под выбранным
			g.setColor(getScreen().getBorderColor());
			g.drawLine(menuStartX, menuY, menuFinishX, menuY);
			g.drawLine(menuStartX, menuY - 1, menuFinishX, menuY - 1);
			g.drawLine(groupStartX, menuY, groupFinishX, menuY);
			g.drawLine(groupStartX, menuY - 1, groupFinishX, menuY - 1);
			// рисуем левую стрелку
			g.setColor(0xE9E9E9);
			g.fillRect(0, 0, arrowWidth, height - bottomPadding);
			if (leftArrow != null) {
				g.drawImage(leftArrow, 0 + arrowWidth / 2, height / 2, Graphics.VCENTER | Graphics.HCENTER);
			}
			// Raised frame: lighter top and left edges, darker bottom and right edges, 0x60 off
			// the base colour.
			g.setColor(Utils.adjustColor(getScreen().getBorderColor(), +0x60));
			g.drawLine(0, menuY, 0, 0);
			g.drawLine(0, 0, leftEdgeX, 0);
			g.setColor(Utils.adjustColor(getScreen().getBorderColor(), -0x60));
			g.drawLine(leftEdgeX, 0, leftEdgeX, menuY);
			g.drawLine(leftEdgeX, menuY, 0, menuY);
			// рисуем правую стрелку
			g.setColor(0xE9E9E9);
			g.fillRect(rightEdgeX, 0, arrowWidth, height - bottomPadding);
			if (rightArrow != null) {
				g.drawImage(rightArrow, rightEdgeX + arrowWidth / 2, height / 2, Graphics.VCENTER | Graphics.HCENTER);
			}
			g.setColor(Utils.adjustColor(getScreen().getBorderColor(), +0x60));
			g.drawLine(rightEdgeX, menuY, rightEdgeX, 0);
			g.drawLine(rightEdgeX, 0, rightEndX, 0);
			g.setColor(Utils.adjustColor(getScreen().getBorderColor(), -0x60));
			g.drawLine(rightEndX, 0, rightEndX, menuY);
			g.drawLine(rightEndX, menuY, rightEdgeX, menuY);
		} catch (Throwable exception) {
			Utils.logError(exception, "TabBar::paint");
		}
	}
	
	// Метод resize меняет размеры панели
	public final void resize(final int width, final int height) {
		try {
			if (leftArrow != null) {
				// Each strip is as wide as the scroll bar or the arrow image, whichever is wider;
				// without the image arrowWidth keeps its previous value.
				arrowWidth = Math.max(scrollBar.getWidth(), leftArrow.getWidth());
			}
			// The menu gets what is left after both strips, e.g. 240 wide with 16-pixel strips
			// gives 208.
			super.resize(width - 2 * arrowWidth, height);
		} catch (Throwable exception) {
			Utils.logError(exception, "TabBar::resize");
		}
	}

	// Метод getTabIndex возвращает индекс табулятора по его значению и группе
	public final int getTabIndex(final String value, final Contact group) {
		try {
			String name = tabKey(value, group);
			// Scans from the end, so among tabs of one group the last one is found; -1 if none
			// matches or on error.
			for (int index = items.size() - 1; index >= 0; index--) {
				TabItem menuItem = (TabItem) items.elementAt(index);
				if (menuItem != null) {
					if (menuItem.getKey().equals(name)) {
						return index;
					}
				}
			}
			return -1;
		} catch (Throwable exception) {
			Utils.logError(exception, "TabBar::getTabIndex");
			return -1;
		}
	}

	// Метод findInsertIndex возвращает индекс табулятора для вставки
	private int findInsertIndex(final String value, final int priority) {
		// Tabs stay sorted by priority ascending, then by text. A new tab goes after the last tab
		// with lower priority, or equal priority and smaller text; e.g. priorities 1 and 3 with a
		// new 2 give index 1. An empty bar gives 0.
		for (int index = items.size() - 1; index >= 0; index--) {
			TabItem menuItem = (TabItem) items.elementAt(index);
			if (menuItem != null) {
				if (menuItem.getPriority() <= priority) {
					if ((menuItem.getPriority() != priority) || (menuItem.getText().compareTo(value) < 0)) {
						return index + 1;
					}
				}
			}
		}
		// No tab comes before the new one, so it goes first
		return 0;
	}
	
	// Метод addTab добавляет табулятор в указанное место
	public final int addTab(final String value, final Image icon, final Contact group, final int priority) {
		try {
			int previousSize = getContentSize();
			int insertIndex = findInsertIndex(value, priority);
			insertItem(insertIndex, new TabItem(this, value, icon, group, priority, tabKey(value, group)));
			int newSize = getContentSize();
			// The owner is told only when the height changes.
			if (newSize != previousSize) {
				getScreen().itemResized(this, newSize - previousSize);
			}
			return insertIndex;
		} catch (Throwable exception) {
			Utils.logError(exception, "TabBar::addTab");
			return -1;
		}
	}

	// Метод tabKey генерирует ключ элемента
	private static String tabKey(final String value, final Contact group) {
		// A tab without a group gets the key "group:" plus its value; all tabs of one group share
		// the group name as key.
		if (group == null) {
			return "group:" + value;
		} else {
			return group.name;
		}
	}

	// Метод getContentSize возвращает необходимое количество пикселей для отрисовки всех меню
	public final int getContentSize() {
		// Height of the tallest tab plus top and bottom padding; an empty bar is just the padding.
		int maxHeight = 0;
		for (int index = 0; index < items.size(); index++) {
			TabItem menuItem = (TabItem) items.elementAt(index);
			if (menuItem != null) {
				maxHeight = Math.max(maxHeight, menuItem.getItemHeight());
			}
		}
		return maxHeight + topPadding + bottomPadding;
	}

	// Метод pointerPressed вызывается при нажатии пальцем на экран сенсорного устройства
	public final void selectCell(final int x, final int y) {
		// Touches on the left strip select the previous tab and on the right strip the next; other
		// points are shifted into menu coordinates.
		if ((x >= 0) && (x < arrowWidth) && (y >= 0) && (y < height)) { // нажатие на левую стрелку
			selectPrevious();
		} else if ((x >= arrowWidth + width) && (x < width + 2 * arrowWidth) && (y >= 0) && (y < height)) { // нажатие на правую стрелку
			selectNext();
		} else {
			super.selectCell(x - arrowWidth, y);
		}
	}
	
	// Метод pointerDragged вызывается при прокрутке пальцем по экрану сенсорного устройства
	public final void activateCell(final int x, final int y) {
		// Drags over either arrow strip are not passed to the menu.
		if ((x >= 0) && (x < arrowWidth) && (y >= 0) && (y < height)) { // над левой стрелкой
			return;
		} else if ((x >= arrowWidth + width) && (x < width + 2 * arrowWidth) && (y >= 0) && (y < height)) {
			return;
		} else {
			super.activateCell(x - arrowWidth, y);
		}
	}
	
	// Метод pointerReleased вызывается при отпускании пальца с экрана сенсорного устройства
	public final void deselectCell(final int x, final int y) {
		// Releases over either arrow strip are not passed to the menu.
		if ((x >= 0) && (x < arrowWidth) && (y >= 0) && (y < height)) { // над левой стрелкой
			return;
		} else if ((x >= arrowWidth + width) && (x < width + 2 * arrowWidth) && (y >= 0) && (y < height)) {
			return;
		} else {
			super.deselectCell(x - arrowWidth, y);
		}
	}

	// Метод setActiveTab устанавливает активный таб по указанному индексу
	public final void setActiveTab(final int index) {
		super.setActiveTab(index);
	}
}
