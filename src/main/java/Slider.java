/*
 * Draws a label above a horizontal track whose thumb position stands for a percent from 0 to 100,
 * changed by keys, taps and drags. resize derives the track geometry from the width and the
 * owner's plain font and sets thumbOffset. selectedColumn and selectedRow hold the last pointer
 * point, or -1 when there is none, and link selectCell, activateCell and deselectCell: a drag
 * moves the thumb only while that point lies on it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class Slider extends SelectableGrid {
	// Поля класса Slider
	private Label label; // заголовок
	private int percent; // процент от выбранного
	protected int padding; // отступ между заголовком и слайдером
	private int trackHeight; // высота слайдера
	private int thumbWidth; // ширина ползунка
	private int trackWidth; // ширина слайдера
	private int thumbOffset; // сдвиг ползунка от начала слайдера
	private int focusColor = 0x306754;
	private int borderColor;
	private int backgroundColor = 0xD6D9E5;
	private int trackColor = 0xA3A5AD;
	private int barColor;
	private int thumbColor;
	
	// Конструктор Slider создаёт новый слайдер
	public Slider(final FormHost owner, final String value, final int percent) {
		super(owner);
		this.percent = percent;
		// Colours come from the owner's getBorderColor, getSliderThumbColor and getSliderColor values.
		borderColor = owner.getBorderColor();
		thumbColor = owner.getSliderThumbColor();
		barColor = owner.getSliderColor();
		label = new Label(owner, value, owner.getBoldFont());
		resize(width, height);
	}

	// Метод paint отображает содержимое строки
	public final void paintCell(final Graphics g, final boolean focused) {
		// background
		if (focused) {
			g.setColor(backgroundColor);
			g.fillRect(0, 0, width, getRowCount());
		}
		// label
		label.paintCell(g, false);
		int y = label.getRowCount();
		// bar
		int x = trackHeight;
		g.setColor(barColor);
		g.fillRect(1, y + 1, trackWidth + 1, x + 1);
		// border
		g.setStrokeStyle(Graphics.SOLID);
		g.setColor(focused ? focusColor : borderColor);
		g.drawRect(1, y + 1, trackWidth + 1, x + 1);
		if (focused) {
			// The focus ring sits one pixel outside the border, which is why getRowCount reserves
			// 4 extra pixels of height.
			g.drawRect(0, y, trackWidth + 3, x + 3);
		}
		// track
		g.setColor(trackColor);
		// The part of the track left of the thumb is filled in track colour, so it grows with the
		// percent.
		g.fillRect(2, y + 2, thumbOffset, x);
		// thumb
		g.setColor(thumbColor);
		g.fillRect(2 + thumbOffset, y + 2, thumbWidth, x);
		g.setColor(Utils.adjustColor(thumbColor, +0x60));
		g.drawLine(2 + thumbOffset, y + 2, 2 + thumbOffset, y + 2 + x - 1);
		g.drawLine(2 + thumbOffset, y + 2, 2 + thumbOffset + thumbWidth - 1, y + 2);
		g.setColor(Utils.adjustColor(thumbColor, -0x60));
		g.drawLine(2 + thumbOffset + thumbWidth - 1, y + 2, 2 + thumbOffset + thumbWidth - 1, y + 2 + x - 1);
		g.drawLine(2 + thumbOffset + 1, y + 2 + x - 1, 2 + thumbOffset + thumbWidth - 1, y + 2 + x - 1);
		g.setColor(0x000000);
		g.drawLine(2 + thumbOffset + thumbWidth / 2 - 2, y + 2 + x / 4, 2 + thumbOffset + thumbWidth / 2 - 2, y + 2 + 3 * x / 4 - 1);
		g.drawLine(2 + thumbOffset + thumbWidth / 2, y + 2 + x / 4, 2 + thumbOffset + thumbWidth / 2, y + 2 + 3 * x / 4 - 1);
		g.drawLine(2 + thumbOffset + thumbWidth / 2 + 2, y + 2 + x / 4, 2 + thumbOffset + thumbWidth / 2 + 2, y + 2 + 3 * x / 4 - 1);
	}
	
	// Метод setPercent устанавливает процент выбора
	private void setPercent(final int value) {
		// Clamps to 0..100, then maps to pixels: with width 104, thumbWidth is 10 and trackWidth
		// 100, so 37 percent gives (100 - 10) * 37 / 100 = 33.
		this.percent = (value < 0) ? 0 : ((value > 100) ? 100 : value);
		this.thumbOffset = (trackWidth - thumbWidth) * this.percent / 100;
	}
	
	// Метод getRowHeight возвращает высоту строки
	public final int getRowCount() {
		return label.getRowCount() + trackHeight + 4 /*rect*/ + padding;
	}

	// Метод getPercent возвращает процент выбора
	public final int getPercent() {
		return percent;
	}

	// Метод resize меняет размеры строки
	public final void resize(final int width, final int height) {
		this.width = width;
		this.height = height;
		final FormHost owner = getScreen();
		padding = owner.getPlainFont().getHeight() / 4;
		trackHeight = owner.getPlainFont().getHeight();
		// Four pixels go to the border, and trackWidth is a whole multiple of thumbWidth, so width
		// 107 also yields 10 and 100, leaving 3 pixels unused.
		thumbWidth = (this.width - 4) / 10;
		trackWidth = 10 * thumbWidth;
		label.resize(width, height);
		setPercent(percent);
	}

	// Метод handleSoftKey при нажатии клавиш влево/вправо меняет значение
	public final void handleSoftKey(final int key) {
		if (key == Canvas.LEFT) {
			 // percent is stepped before clamping, so 5 minus 10 gives -5 and ends as 0.
			 setPercent(((percent -= 10) < 0) ? 0 : percent);
		} else if (key == Canvas.RIGHT) {
			 setPercent(((percent += 10) > 100) ? 100 : percent);
		}
	}
	
	// Метод pointerPressed сдвигает ползунок на шаг в сторону нажатия
	public final void selectCell(final int x, final int y) {
		final int left = 2;
		final int right = 2 + trackWidth;
		final int top = 2 + label.getRowCount();
		final int bottom = top + trackHeight;
		if ((x >= left) && (x < right) && (y >= top) && (y < bottom)) {
			// The thumb jumps one thumb width toward the tap, or stays if the tap is on it: offset
			// 33, width 10, tap at x 80 gives 45, offset 43 and percent 100 * 43 / 90 = 47.
			int tempX = 2 + thumbOffset + thumbWidth * ((x >= (2 + thumbOffset + thumbWidth)) ? 1 : ((x < (2 + thumbOffset)) ? -1 : 0));
			if (tempX < left) {
				tempX = left;
			} else if (tempX > (right - thumbWidth)) {
				tempX = right - thumbWidth;
			}
			thumbOffset = tempX - left;
			percent = 100 * thumbOffset / (trackWidth - thumbWidth);
			// The press point is kept so a following drag can check that it lies on the thumb at
			// its new place.
			selectedColumn = x;
			selectedRow = y;
		} else {
			selectedColumn = -1;
			selectedRow = -1;
		}
	}
	
	// Метод pointerReleased сбрасывает точку нажатия
	public final void deselectCell(final int x, final int y) {
		selectedColumn = -1;
		selectedRow = -1;
	}
	
	// Метод pointerDragged перетаскивает ползунок
	public final void activateCell(final int x, final int y) {
		final int left = 2;
		final int right = 2 + trackWidth;
		final int top = 2 + label.getRowCount();
		final int bottom = top + trackHeight;
		if ((x >= left) && (x < right) && (y >= top) && (y < bottom)) {
			if (selectedColumn >= (2 + thumbOffset) && (selectedColumn < (2 + thumbOffset + thumbWidth)) && (selectedRow >= top) && (selectedRow < bottom)) {
				// The thumb moves by the distance since the last recorded point, which is then
				// updated, so each drag step is relative.
				int tempX = 2 + thumbOffset + (x - selectedColumn);
				if (tempX < left) {
					tempX = left;
				} else if (tempX > (right - thumbWidth)) {
					tempX = right - thumbWidth;
				}
				thumbOffset = tempX - left;
				percent = 100 * thumbOffset / (trackWidth - thumbWidth);
				selectedColumn = x;
				selectedRow = y;
			} else {
				// Once the pointer is off the thumb, the point is cleared and further drags do
				// nothing until the next press.
				selectedColumn = -1;
				selectedRow = -1;
			}
		} else {
			selectedColumn = -1;
			selectedRow = -1;
		}
	}
}
