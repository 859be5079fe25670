package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A grid of item slots: the bag (mode 0) or the catalogue shop list (mode 1), whose items are
 * bought with gold. Empty slots hold an Item with id -1, never null.
 */
public final class Inventory extends BaseWindow {
	public Item[] slots;
	public int mode;
	public int cellWidth;
	public int cellHeight;
	/** Pixel width of the grid. */
	public int width;
	/** Draws the cursor even while the list is inactive. */
	public boolean highlight = true;
	/** Only an active list takes input. */
	public boolean active;
	/** Set to menuId when the cursor leaves the top row; -1 none, cleared by the caller. */
	public int action = -1;
	public int menuId;

	public void init(int mode, int capacity, int columns, int rows, int cellWidth, int cellHeight) {
		super.init(0, capacity, columns, rows);
		this.mode = mode;
		this.cellWidth = cellWidth;
		this.cellHeight = cellHeight;
		width = columns * cellWidth;
		slots = new Item[capacity];
		for (int i = 0; i < capacity; ++i) {
			slots[i] = new Item();
		}
	}

	public void handleInput() {
		// The arrow keys move the cursor; up from the top row reports menuId instead.
		for (int key = GameCanvas.KEY_LEFT; key <= GameCanvas.KEY_DOWN; key <<= 1) {
			if (GameCanvas.isPressed(key)) {
				if (key == GameCanvas.KEY_UP && selectedIndex < columnCount) {
					action = menuId;
				} else {
					moveCursor(key);
				}
				return;
			}
		}
		if ((GameCanvas.isPressed(GameCanvas.KEY_FIRE) || GameCanvas.isPressed(GameCanvas.KEY_TALK)) && getSelectedItem().id != -1) {
			Item item = getSelectedItem();
			if (mode == 1) {
				buy(item);
				return;
			}
			switch (item.type) {
			case 0:
				GameCanvas.pushConsumableDialog();
				break;
			case 1:
				GameCanvas.pushEnhanceStoneDialog();
				break;
			case 2:
				GameCanvas.pushWashStoneDialog();
				break;
			case 4:
			case 5:
			case 6:
				GameCanvas.pushEquipmentDialog();
				break;
			}
		}
	}

	private static void buy(Item item) {
		String text;
		if (GameCanvas.gold < item.price) {
			text = "Ngân lượng chưa đủ ！^ Còn thiếu một chút ";
		} else if (GameCanvas.bag.add(item)) {
			text = "Vật phẩm đã đầy . ";
		} else {
			GameCanvas.gold -= item.price;
			text = "Nhận ：" + item.name;
		}
		GameCanvas.dialogStack.push(new MessageScreen(text));
	}

	public void paint(Graphics g, int x, int y) {
		g.setColor(10975288);
		g.fillRect(x, y, width, visibleRows * cellHeight);
		for (int row = 0; row < visibleRows; ++row) {
			for (int col = 0; col < columnCount; ++col) {
				int i = (row + scrollRow) * columnCount + col;
				int cellX = x + col * cellWidth;
				int cellY = y + row * cellHeight;
				slots[i].paint(g, cellX, cellY, true, true);
				if (i == selectedIndex && (active || highlight)) {
					g.setColor(16506007);
					g.drawRect(cellX, cellY, cellWidth - 1, cellHeight - 1);
				}
			}
		}
	}

	/** Stacks onto a slot with the same id (equipment never stacks), else takes an empty slot. */
	private int findRoom(Item item) {
		int empty = -1;
		for (int i = 0; i < slots.length; ++i) {
			if (item.type < 4 && slots[i].id == item.id) {
				return i;
			}
			if (empty < 0 && slots[i].id == -1) {
				empty = i;
			}
		}
		return empty;
	}

	/** Stores a copy; null and empty items are ignored. Returns true when the bag is full. */
	public boolean add(Item item) {
		if (item == null || item.id == -1) {
			return false;
		}
		int i = findRoom(item);
		if (i < 0) {
			return true;
		}
		if (slots[i].id == -1) {
			slots[i] = item.copy();
		} else {
			slots[i].count += item.count;
		}
		return false;
	}

	public boolean hasRoomFor(Item item) {
		return findRoom(item) >= 0;
	}

	private int indexOf(int id) {
		for (int i = 0; i < slots.length; ++i) {
			if (slots[i].id == id) {
				return i;
			}
		}
		return -1;
	}

	public boolean contains(int id) {
		return indexOf(id) >= 0;
	}

	/** Total count of the items with this id. */
	public int countById(int id) {
		int n = 0;
		for (int i = 0; i < slots.length; ++i) {
			if (slots[i].id == id) {
				n += slots[i].count;
			}
		}
		return n;
	}

	private void removeAt(int i) {
		if (--slots[i].count <= 0) {
			slots[i] = new Item();
		}
	}

	/** Removes one item with this id, if there is one. */
	public void consume(int id) {
		int i = indexOf(id);
		if (i >= 0) {
			removeAt(i);
		}
	}

	/** Removes one of the selected item. */
	public void removeSelected() {
		removeAt(selectedIndex);
	}

	public Item getSelectedItem() {
		return slots[selectedIndex];
	}

	/** Takes the selected slot out of the bag and returns it. */
	public Item takeSelected() {
		Item item = slots[selectedIndex];
		slots[selectedIndex] = new Item();
		return item;
	}
}
