package unnamed;

/**
 * A grid of cells with a cursor that scrolls by rows: the base of EnhancePanel and Inventory.
 */
public abstract class BaseWindow {
	/** Gap between cells in pixels; subclasses read it before init. */
	public int spacing = 2;
	public int size;
	public int columnCount;
	public int visibleRows;
	public int totalRows;
	/** First visible row. */
	public int scrollRow;
	public int selectedIndex;

	public void init(int selected, int size, int columns, int rows) {
		this.size = size;
		columnCount = columns;
		visibleRows = rows;
		totalRows = (size + columns - 1) / columns;
		scrollRow = 0;
		selectedIndex = selected;
	}

	/** KEY_LEFT, KEY_RIGHT, KEY_UP or KEY_DOWN; the cursor stays in the grid and its row in view. */
	public void moveCursor(int key) {
		int i = selectedIndex;
		switch (key) {
		case GameCanvas.KEY_LEFT:
			--i;
			break;
		case GameCanvas.KEY_RIGHT:
			++i;
			break;
		case GameCanvas.KEY_UP:
			i -= columnCount;
			break;
		case GameCanvas.KEY_DOWN:
			i += columnCount;
			break;
		}
		if (i >= 0 && i < size) {
			selectedIndex = i;
		}
		int row = selectedIndex / columnCount;
		if (row < scrollRow) {
			scrollRow = row;
		} else if (row >= scrollRow + visibleRows) {
			scrollRow = row - visibleRows + 1;
		}
	}

	public void update() {
		handleInput();
	}

	public abstract void handleInput();
}
