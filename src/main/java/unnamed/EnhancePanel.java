/*
 * Shows a dialog panel with a grid of menu slots under wrapped text; in mode 2 it also shows an
 * item upgrade or reset preview. showEnhance and showWash fill static strings that mode 2 painting
 * reads, so they are shared by all instances and must be set before such a panel is painted. A
 * panel is built with setupTextPanel or setupSimplePanel, both of which size the grid through
 * initGrid. fillSlot then fills the slots, paint draws them, and handleInput moves the cursor,
 * closes the panel or sends the selected slot value to GameCanvas.onMenuAction.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//净化&强化	
public final class EnhancePanel extends BaseWindow implements
		GameScreen {

	// 各格子对应的菜单项，-1 表示空
	public int[] slots;

	public int panelX;
	public int panelY;
	public int cellWidth;
	public int cellHeight;
	public int gridWidth;
	public int gridHeight;
	public int textHeight;
	public boolean closable = true;
	public String[] lines;

	// 面板类型：0 为窄面板，1、2 为宽面板，2 另外显示强化信息
	public int mode;
	public static String title;
	public static String description;
	public static String statLine;
	public static String previewValue;
	public static String effectText;
	public static String costText;
	public static String successText;
	public static Item sourceItem;
	public static Item previewItem;
	public static Item stoneItem;

	
	/**
	 * statLine shows baseValue plus bonusValue of the source item, and previewValue shows the same
	 * sum on the copy after enhance(stone). Type 4 gets attack text and every other type gets
	 * defence text. The success chance is the stone level read as a percent.
	 */
	public static void showEnhance(Item item,Item stone) {
		sourceItem = item;
		stoneItem = stone;
		previewItem = sourceItem.copy();
		title = item.name;
		description = "< Cường hóa hiệu quả >";
		switch (item.type) {
		case 4:
			statLine = "Công kích ："
					+ (sourceItem.baseValue + sourceItem.bonusValue);
			effectText = "Chính xác +2%, Bạo kích +2%";
			break;
		default:
			statLine = "Phòng ngự ："
					+ (sourceItem.baseValue + sourceItem.bonusValue);
			effectText = "Né tránh +1%, Hồi phục +1%";
			break;
		}
		previewItem.enhance(stone);
		previewValue = ""
				+ (previewItem.baseValue + previewItem.bonusValue);
		costText = "Tiêu hao ："+stone.name;
		successText = "Thành công :"+stoneItem.level+"%";
	}

	/**
	 * Works like showEnhance but previews resetEnhance, and the penalty grows with item level. At
	 * level 3, type 4 loses 6% and any other type loses 3%. Success is fixed at 100%.
	 */
	public static void showWash(Item item,Item stone) {
		sourceItem = item;
		stoneItem = stone;
		previewItem = sourceItem.copy();
		title = item.name;
		description = "< Tẩy điểm hiệu quả >";
		switch (item.type) {
		case 4:
			statLine = "Công kích ："
					+ (sourceItem.baseValue + sourceItem.bonusValue);
			effectText = "Chính xác -" + (sourceItem.level * 2)
					+ "%, Bạo kích -" + (sourceItem.level * 2) + "%";
			break;
		default:
			statLine = "Phòng ngự ："
					+ (sourceItem.baseValue + sourceItem.bonusValue);
			effectText = "Né tránh -" + sourceItem.level + "%, Hồi phục -"
							+ sourceItem.level + "%";
			break;
		}
		previewItem.resetEnhance(stone);
		previewValue = ""
				+ (previewItem.baseValue + previewItem.bonusValue);
		costText = "Tiêu hao ："+stone.name;
		successText = "Thành công :100%";
	}

	public final void setupTextPanel(String text, int mode, int numSlots,
			int columns, int rows) {
		int cellHeight = GameCanvas.font.getHeight() + 4;
		int textPanelWidth = 0;
		this.mode = mode;

		switch (mode) {
		case 0:
			textPanelWidth = 112;
			break;
		case 1:
		case 2:
			textPanelWidth = 162;
			break;
		}

		lines = TextRenderer.wrapText(GameCanvas.font, text,
				textPanelWidth - 10);
		// Null text takes no height. Three lines with font height 12 and spacing 2 give 14*3-2=40.
		textHeight = text == null ? 0
				: (GameCanvas.font.getHeight() + spacing)
						* lines.length - spacing;

		// textHeight must be set first, because initGrid adds it to gridHeight.
		initGrid(numSlots, columns, rows, textPanelWidth, cellHeight);
		// Centres on a 240 by 320 screen using the text width. Width 112 gives x=64.
		panelX = (240 - textPanelWidth) >> 1;
		panelY = (320 - gridHeight) >> 1;
	}

	public final void setupSimplePanel(String text, int numSlots, int columns,
			int rows) {
		int cellHeight = GameCanvas.font.getHeight() + 4;

		lines = TextRenderer.wrapText(GameCanvas.font, text, 152);
		mode = 2;

		// Reserves six extra rows for the title, description, stat and preview, effect, cost and
		// success lines that mode 2 draws.
		textHeight = (GameCanvas.font.getHeight() + spacing)
				* (lines.length + 6);
		initGrid(numSlots, columns, rows, 162, cellHeight);
		// Same as (240-162)>>1.
		panelX = 39;
		panelY = (320 - gridHeight) >> 1;
	}

	private void initGrid(int numSlots, int columns, int rows,
			int columnWidth, int rowHeight) {
		super.init(0, numSlots, columns, rows);

		// Every slot starts empty (-1), so fillSlot fills them in index order.
		slots = new int[numSlots];
		for (int i = 0; i < slots.length; ++i) {
			slots[i] = -1;
		}

		// One column of width 162 with spacing 2 gives 164.
		gridWidth = columns * (columnWidth + spacing);
		gridHeight = rows * (rowHeight + spacing)
				+ textHeight + 10;
		cellWidth = columnWidth;
		cellHeight = rowHeight;
	}

	/**
	 * Fills the first empty slot. When no slot is empty, the id is dropped.
	 */
	public final void fillSlot(int itemId) {
		for (int i = 0; i < slots.length; ++i) {
			if (slots[i] == -1) {
				slots[i] = itemId;
				return;
			}
		}
	}

	public final void paint(Graphics g) {
		paintPanel(g, panelX, panelY);
	}

	private void paintPanel(Graphics g, int x, int y) {
		GameCanvas.drawFrame(g, x, y, gridWidth, gridHeight);

		switch (mode) {
		// Anchors are Graphics constants: 17 is HCENTER|TOP, 20 is LEFT|TOP and 24 is RIGHT|TOP,
		// so the preview value sits right-aligned on the stat row.
		case 2:
			g.setColor(0);
			int textY = panelY + 5;
			g.drawString(title, panelX + (cellWidth >> 1), textY, 17);
			g.drawString(description, panelX + (cellWidth >> 1), textY += GameCanvas.font
					.getHeight() + spacing, 17);
			g.drawString(statLine, panelX + 5, textY += GameCanvas.font
					.getHeight() + spacing, 20);
			g.drawString(previewValue, panelX + cellWidth - 5, textY, 24);
			g.drawString(effectText, panelX + 5, textY += GameCanvas.font
					.getHeight() + spacing, 20);
			g.drawString(costText, panelX + 5, textY += GameCanvas.font
					.getHeight() + spacing, 20);
			g.drawString(successText, panelX + 5, textY += GameCanvas.font
					.getHeight() + spacing, 20);
			break;
		default:
			break;
		}

		g.setColor(0);

		// Lines are bottom-aligned inside the textHeight area, which leaves the six mode 2 rows
		// above them.
		for (int i = 0; i < lines.length; ++i) {
			TextRenderer.drawText(g, lines[i], x + (gridWidth >> 1), y + 5
					+ textHeight
					- lines.length * (GameCanvas.font.getHeight() + spacing)
					+ i * (GameCanvas.font.getHeight() + spacing), 17,
					5061168, 16777215);
		}

		for (int i = 0; i < visibleRows; ++i) {
			for (int j = 0; j < columnCount; ++j) {
				int slotX = x + j * (cellWidth + spacing);
				int slotY = y + i * (cellHeight + spacing) + textHeight
						+ 5;
				// Cell index is j+(i+scrollRow)*columnCount. With 2 columns, scrollRow 1, row 0
				// and column 1, the index is 3.
				boolean isSelected = j + (i + scrollRow) * columnCount == selectedIndex;

				if (isSelected) {
					g.setColor(10975288);
					g.fillRect(slotX + 20, slotY, cellWidth - 40,
							cellHeight);
				} else {
					g.setColor(15120485);
					g.fillRect(slotX + 20, slotY, cellWidth - 40,
							cellHeight);
					TextRenderer.drawRect(g, slotX + 20 + 1, slotY + 1,
							cellWidth - 40 - 1 - 2, cellHeight - 1 - 2,
							16767884);
				}

				// Empty slots pass -1 to drawLabel.
				GameCanvas.drawLabel(g, slots[j + (i + scrollRow) * columnCount], slotX
						+ (cellWidth >> 1), slotY
						+ (cellHeight - GameCanvas.font.getHeight() >> 1),
						isSelected, mode);
			}
		}

		// The scroll bar is drawn only when some rows are hidden.
		if (visibleRows < totalRows) {
			drawScrollBar(g, x + gridWidth - 7 - 10, y + 10
					+ textHeight, 7, gridHeight - 20 - textHeight);
		}

	}

	/**
	 * Only one key is handled per call, in this priority order.
	 */
	public final void handleInput() {
		if (GameCanvas.isPressed(GameCanvas.KEY_UP)) {
			moveCursor(GameCanvas.KEY_UP);
		} else if (GameCanvas.isPressed(GameCanvas.KEY_DOWN)) {
			moveCursor(GameCanvas.KEY_DOWN);
		} else if (GameCanvas.isPressed(GameCanvas.KEY_LEFT)) {
			moveCursor(GameCanvas.KEY_LEFT);
		} else if (GameCanvas.isPressed(GameCanvas.KEY_RIGHT)) {
			moveCursor(GameCanvas.KEY_RIGHT);
		} else if (closable
				&& GameCanvas.isPressed(GameCanvas.KEY_INVENTORY)) {
			GameCanvas.dialogStack.pop();
		} else if (GameCanvas.isPressed(GameCanvas.KEY_FIRE)
				|| GameCanvas.isPressed(GameCanvas.KEY_TALK)) {
			// The selected slot may hold -1 if it was never filled.
			GameCanvas.onMenuAction(slots[selectedIndex]);
		}
	}

	// 右侧滚动条
	private void drawScrollBar(Graphics g, int x, int y,
			int width, int height) {
		// 7 pixels are kept at each end for the arrows. A 100 pixel track with 3 of 6 rows visible
		// gives a 50 pixel thumb, and scrollRow 2 places it at offset 33.
		int trackHeight = height - 14;
		y += 7;
		long scrollOffset = scrollRow;
		long visibleCount = visibleRows;
		long totalCount = totalRows;
		long scrollThumbHeight = trackHeight * visibleCount / totalCount;
		long scrollThumbOffset = scrollOffset * trackHeight / totalCount;
		Image topArrow = GameCanvas.getImage(14);
		Image bottomArrow = GameCanvas.getImage(10);

		// Anchor 36 is BOTTOM|LEFT, which puts the top arrow just above the track; 20 puts the
		// bottom arrow just below it.
		g.drawImage(topArrow, x, y, 36);
		g.drawImage(bottomArrow, x, y + trackHeight, 20);
		g.setColor(7426864);
		g.fillRect(x, y, width, trackHeight);
		g.setColor(16506007);
		g.fillRect(x + 1, y + (int) scrollThumbOffset, width - 2,
				(int) scrollThumbHeight);
		g.setColor(1147737);
		g.fillRect(x + 2, y + (int) scrollThumbOffset + 1, width - 4,
				(int) scrollThumbHeight - 2);
	}
}
