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

	/** Keys 1 left, 2 right, 4 up, 8 down; the cursor stays in the grid and its row in view. */
	public void moveCursor(int key) {
		int i = selectedIndex;
		switch (key) {
		case 1:
			--i;
			break;
		case 2:
			++i;
			break;
		case 4:
			i -= columnCount;
			break;
		case 8:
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
