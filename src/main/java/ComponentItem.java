import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Graphics;

// Класс ComponentItem — это обёртка, встраивающая экран в форму
final class ComponentItem extends CustomItem {
	// Поля класса ComponentItem
	BaseScreen screen; // обёрнутое контент-окно
	int width; // ширина
	int height; // высота
	
	// Конструктор ComponentItem создаёт новый обёрнутый объект
	public ComponentItem(final BaseScreen screen, final int width, final int height) {
		super(null);
		this.width = width;
		this.height = height;
		this.screen = screen;
	}

	// Метод setSize меняет размеры объекта
	public final void setSize(final int width, final int height) {
		// Relayout and invalidate run only on a real size change; invalidate makes the form ask
		// for the sizes again.
		if ((this.width != width) || (this.height != height)) {
			this.width = width;
			this.height = height;
			screen.updateLayout();
			invalidate();
		}
	}
	
	// Метод refresh обновляет изображение
	public final void refresh() {
		repaint();
	}
	
	// Метод getMinContentHeight возвращает минимальную высоту контента формы
	protected final int getMinContentHeight() {
		return height;
	}
	
	// Метод getMinContentWidth возвращает минимальную ширину контента формы
	protected final int getMinContentWidth() {
		return width;
	}
	
	// Метод getPrefContentHeight возвращает предпочтительную высоту контента формы
	protected final int getPrefContentHeight(final int width) {
		return height;
	}

	// Метод getPrefContentWidth возвращает предпочтительную ширину контента формы
	protected final int getPrefContentWidth(final int height) {
		return width;
	}
	
	// Метод paint отображает объект
	protected final void paint(final Graphics g, final int width, final int height) {
		screen.paint(g);
	}

	// Метод keyPressed обрабатывает нажатие клавиши
	protected final void keyPressed(final int keyCode) {
		screen.keyPressed(keyCode);
	}
	
	// Метод keyRepeated обрабатывает повторное нажатие клавиши
	protected final void keyRepeated(final int keyCode) {
		screen.keyRepeated(keyCode);
	}
	
	// Метод keyReleased обрабатывает отпускание клавиши
	protected final void keyReleased(final int keyCode) {
		screen.keyReleased(keyCode);
	}
	
	// Метод pointerPressed вызывается при нажатии пальцем на экран сенсорного устройства
	protected final void pointerPressed(final int x, final int y) {
		screen.pointerPressed(x, y);
	}
	
	// Метод pointerDragged вызывается при прокрутке пальцем по экрану сенсорного устройства
	protected final void pointerDragged(final int x, final int y) {
		screen.pointerDragged(x, y);
	}
	
	// Метод pointerReleased вызывается при отпускании пальца с экрана сенсорного устройства
	protected final void pointerReleased(final int x, final int y) {
		screen.pointerReleased(x, y);
	}
	
	// Метод traverse вызывается при передвижении фокуса
	protected final boolean traverse(final int direction, final int viewportWidth, final int viewportHeight, final int[] viewportVisibleBounds) {
		// When keyTraverse is set, arrow directions become a key press and release on the screen,
		// with the Canvas direction constant passed as key code.
		if (Settings.keyTraverse && ((direction == Canvas.RIGHT) || (direction == Canvas.UP) || (direction == Canvas.DOWN) || (direction == Canvas.LEFT))) {
			keyPressed(direction);
			keyReleased(direction);
		}
		// Always returning true tells the form the traversal was handled inside, so focus stays on
		// this item.
		return true;
	}
}
