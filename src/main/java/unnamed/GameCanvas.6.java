/*
 * Runs the in-game pause menu: five tabs (status, equipment, party, quest, bag) drawn over one
 * panel and driven once per frame by updateMenu and paintMenu. enterMainMenu must run first,
 * because it rebuilds the bag menu, the shared dialogBox, the number renderer and the quest text,
 * and it clears the dialog stack. All state lives in static fields shared by every method, so the
 * tab code, the item info box and the stacked pop-up dialogs all read and write the same cursor,
 * selection and text fields. Any pop-up on dialogStack takes all input until it is gone, and the
 * tab logic runs only when the stack is empty. The file also holds gold, experience and levelling,
 * and the swapping of equipment into the three equipment slots.
 */
package unnamed;

import game.Main;
import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Game canvas + engine
public final class GameCanvas extends Canvas implements Runnable {
	/**
	 * Font.getFont(0, 0, 8) asks for the system face in the plain style at the small size.
	 */
	public static Font systemFont = Font.getFont(0, 0, 8);
	public static Font font = GameCanvas.systemFont;
	/**
	 * Measures a full-width CJK glyph, so the value is a per-character width for wide text.
	 */
	public static final int charWidth = GameCanvas.font.charWidth('\u4e2d');
	public static final int charHeight;
	public static Main midlet;
	public static boolean running;
	public static boolean paused;
	public static boolean ready;
	/**
	 * Key state is read through isPressed and isRepeating, which test single-bit masks such as 1,
	 * 2, 4, 8, 16, 32 and 64.
	 */
	public static int pressedKeys;
	public static int heldKeys;
	public static final short[] lookupTable;
	public static int cameraX;
	public static int cameraY;
	public static short[][][] mapLayers;
	public static short[] mapData;
	public static boolean mapLoaded;
	public static MapTile target;
	public static int screenState;
	public static byte gameMode;
	public static boolean soundOn;
	public static int volume;
	public static final byte[] offsetsX;
	public static final byte[] offsetsY;
	public static Item[] itemTemplates;
	public static short[] eventFlags;
	public static int mapWidth;
	public static int mapHeight;
	public static int originX;
	public static int originY;
	public static boolean scrolling;
	public static Image[] images;
	public static byte[] imageFlags;
	public static boolean imagesLoaded;
	public static Mission currentMission;
	public static int menuTab;
	public static boolean inSubMenu;
	public static int panelWidth;
	public static int panelHeight;
	public static int panelX;
	public static int panelY;
	public static final String[] tabNames;
	public static int hudX;
	public static int hudY;
	public static Button textDrawer;
	public static Button labelDrawer;
	public static int curHp;
	public static int curMaxHp;
	public static int gold;
	public static int curMp;
	public static int curMaxMp;
	/**
	 * The shown* fields cache the last value drawn, so paintStatus and paintBag rebuild their
	 * strings only when a value changes, not on every frame.
	 */
	public static int shownLevel;
	public static int shownRank;
	public static int shownSubRank;
	public static int shownExp;
	public static int shownExpLimit;
	public static int shownGold;
	public static int shownAttack;
	public static int shownDefense;
	public static int shownHp;
	public static int shownMp;
	public static int shownSpeed;
	public static String levelText;
	public static String rankText;
	public static String expText;
	public static String goldText;
	public static String attackText;
	public static String defenseText;
	public static String hpText;
	public static String mpText;
	public static String speedText;
	/**
	 * Set lazily by paintFrame to one eighth of the width of image 11, and stays 0 until the first
	 * status row is drawn.
	 */
	public static int charSpriteWidth;
	public static Inventory bag;
	public static Dialog dialogBox;
	public static int selectedHero;
	public static Item[] equipSlots;
	/**
	 * Filled in again by every paintEquipSlots call, with one x/y pair for each of the three
	 * equipment slots.
	 */
	public static int[][] slotPositions;
	public static int equipCursor;
	public static boolean equipFocused;
	private static int partyIndex;
	private static Button numberRenderer;
	public static TextPanel questPanel;
	public static Inventory bagMenu;
	/**
	 * Holds GameScreen pop-ups: all of them are painted, but only the top one is updated.
	 */
	public static Stack dialogStack;
	public static boolean expBoostActive;
	public static boolean inChooseMenu;
	public static boolean equipHintShown;
	public static Disciple[] disciples;
	public static int[] discipleLevels;
	public static int[] discipleExp;

	private static void resetTabMenu() {
		// Shows the current tab's name in the text box and returns input to tab switching.
		showTabText(tabNames[menuTab]);
		inSubMenu = false;
	}

	private static void enterMainMenu() {
		// Every rebuild below comes before showTabText, because initBagMenu and initDialog each
		// replace dialogBox and the new box needs its text. questPanel must already exist for
		// updateQuestText.
		screenState = 41;
		inSubMenu = false;
		recalcStats();
		updateQuestText();
		initBagMenu();
		initDialog();
		dialogStack.removeAllElements();
		if (dialogBox == null) {
			dialogBox = new Dialog();
		}
		showTabText(tabNames[menuTab]);
	}

	private static void paintMenu(final Graphics g) {
		drawPanel(g, panelX, panelY, panelWidth, panelHeight);
		paintTabBar(g, hudX, hudY);

		switch (menuTab) {
			case 0 -> paintStatus(g);
			case 1 -> paintEquip(g);
			case 2 -> paintPartyList(g);
			case 3 -> paintQuest(g);
			case 4 -> paintBag(g);
			default -> {
			}
		}

		paintDialogs(g);
	}

	private static void updateMenu() {
		// An open pop-up takes the frame, so tab keys are ignored until the dialog stack is empty.
		if (updateDialogs()) {
			return;
		}

		// The quest panel is updated even outside the sub-menu, so tab 3 can react without first
		// entering a sub-menu.
		switch (menuTab) {
			case 3 -> updateQuestPanel();
			default -> {
			}
		}

		if (!inSubMenu) {
			if (isPressed(1) || isRepeating(1)) {
				// Tabs wrap at both ends: left from tab 0 goes to tab 4, and right from tab 4 goes
				// to tab 0.
				menuTab = menuTab - 1;
				if (menuTab < 0) {
					menuTab = 4;
				}
				showTabText(tabNames[menuTab]);
			} else if (isPressed(2) || isRepeating(2)) {
				menuTab = menuTab + 1;
				if (menuTab > 4) {
					menuTab = 0;
				}
				showTabText(tabNames[menuTab]);
			} else if (isPressed(8)) {
				// Only tabs 1, 2 and 4 have a sub-menu, and tabs 0 and 3 ignore key 8 at this
				// level.
				switch (menuTab) {
					case 1 -> {
						inSubMenu = true;
						openEquipDetail();
					}
					case 2 -> {
						inSubMenu = true;
						showExpDetail();
					}
					case 4 -> {
						inSubMenu = true;
						activateBagMenu();
					}
					default -> {
					}
				}
			} else if (isPressed(64)) {
				screenState = 10;
			}
			dialogBox.update();
			return;
		}

		switch (menuTab) {
			case 0 -> {
			}
			case 1 -> updateEquip();
			case 2 -> updateParty();
			case 3 -> updateQuestPanel();
			case 4 -> updateBag();
			default -> {
			}
		}
	}

	private static void paintTabBar(final Graphics g, final int x, final int y) {
		final Image tabImg = getImage(15);
		// The tab sheet holds 10 equal frames: frames 0 to 4 are the normal icons and frames 5 to
		// 9 the active ones.
		final int tabW = tabImg.getWidth() / 10;

		g.setColor(10975288);
		g.fillRect(x, y, panelWidth - 6, tabImg.getHeight());

		// Icons sit (tabW - 5) pixels apart, so they overlap by 5 pixels. The active tab is
		// skipped here and drawn last so that it lies on top of its neighbours.
		for (int i = 0; i < 5; i++) {
			if (i != menuTab) {
				paintTabIcon(g, x + (tabW - 5) * i, y, tabImg, i, i == menuTab);
			}
		}
		paintTabIcon(g, x + (tabW - 5) * menuTab, y, tabImg, menuTab, menuTab == menuTab);
	}

	private static void paintTabIcon(final Graphics g, final int x, final int y, final Image img, final int id, final boolean active) {
		TextRenderer.drawFrame(g, x, y, 20, img, id + (active ? 5 : 0), 10, 0, false);
	}

	private static void recalcStats() {
		MapTile.player.recalculate();
	}

	private static void updateExpNeeded() {
		String lvlStr;
		// Builds the threshold text by putting the current level into the expression 5*Lv*(Lv+3)/2
		// and evaluating it. For level 2 the expression becomes 5*2*(2+3)/2, which gives 25. The
		// result goes into curMaxMp, which addExp uses as the experience limit.
		curMaxMp = SettingsStore.evaluate(lvlStr = TextRenderer.replace("Lv", "" + MapTile.player.level, "5*Lv*(Lv+3)/2"));
	}

	private static void addGold(final int amount) {
		gold += amount;
		// Gold is capped at 99999999, so large rewards saturate at that value.
		if (gold > 99999999) {
			gold = 99999999;
		}
	}

	/**
	 * Doubles the gain while the boost is on and ignores all gains once the level reaches 99. It
	 * returns true only when a level-up happened. The counter is reset to 0, so any surplus is
	 * dropped: with curMp 20, a limit of 25 and a boosted gain of 3, the counter reaches 26, then
	 * becomes 0, and the extra 1 is lost. At most one level is gained per call.
	 */
	public static boolean addExp(final int amount) {
		int gained = amount;
		if (expBoostActive) {
			gained *= 2;
		}
		if (MapTile.player.level >= 99) {
			return false;
		}
		curMp += gained;
		if (curMp >= curMaxMp) {
			curMp = 0;
			MapTile.player.level++;
			MapTile.player.recalculate();
			updateExpNeeded();
			// On level-up the player's life is refilled, curHp is set to 100, an effect plays at
			// the player and a message dialog is started.
			MapTile.player.life = MapTile.player.maxLife;
			curHp = 100;
			MapTile.playEffect(5, MapTile.player.x, MapTile.player.y);
			startDialog("Cấp bậc tăng lên", 210, 1, 2, false);
			return true;
		}
		return false;
	}

	private static void paintStatus(final Graphics g) {
		final int px = panelX + 18;
		final int py = panelY + 36;
		final int pw = panelWidth - 30;
		// Each stat string is rebuilt only when its value differs from the cached shown* value,
		// which avoids building strings on every frame.
		if (shownLevel != MapTile.player.level) {
			shownLevel = MapTile.player.level;
			levelText = "" + shownLevel;
		}
		if (shownRank != MapTile.player.life || shownSubRank != MapTile.player.maxLife) {
			shownRank = MapTile.player.life;
			shownSubRank = MapTile.player.maxLife;
			rankText = "" + shownRank + "/" + shownSubRank;
		}
		if (shownExp != curHp || shownExpLimit != curMaxHp) {
			shownExp = curHp;
			shownExpLimit = curMaxHp;
			expText = "" + shownExp + "/" + shownExpLimit;
		}
		if (shownAttack != MapTile.player.getAttack()) {
			shownAttack = MapTile.player.getAttack();
			attackText = "" + shownAttack;
		}
		if (shownDefense != MapTile.player.getDefense()) {
			shownDefense = MapTile.player.getDefense();
			defenseText = "" + shownDefense;
		}
		if (shownHp != MapTile.player.hp) {
			shownHp = MapTile.player.hp;
			hpText = "" + shownHp;
		}
		if (shownMp != MapTile.player.mp) {
			shownMp = MapTile.player.mp;
			mpText = "" + shownMp;
		}
		if (shownSpeed != MapTile.player.speed) {
			shownSpeed = MapTile.player.speed;
			speedText = "" + shownSpeed;
		}
		if (shownGold != gold) {
			shownGold = gold;
			goldText = "" + shownGold;
		}
		int iconW = 0;
		final Image headImg = getImage(4);
		if (headImg != null) {
			iconW = headImg.getWidth();
			g.drawImage(headImg, px, py, 20);
		}
		// Rows are spaced 1 + rowH apart, and rowH is the stat icon height plus 3. The first three
		// rows are indented past the head image, the gold row is placed 55 pixels from the right
		// edge, and the last five rows use the full width.
		final int rowH = getImage(11).getHeight() + 3;
		paintStatRow(g, px + iconW + 4, py, pw - (iconW + 4), 0, levelText, 9473334);
		paintStatRow(g, px + iconW + 4, py + 1 + rowH, pw - (iconW + 4), 1, rankText, 9473334);
		paintStatRow(g, px + iconW + 4, py + (1 + rowH) * 2, pw - (iconW + 4), 2, expText, 9473334);
		paintGoldRow(g, px + pw - 55, py + (1 + rowH) * 3, goldText);
		paintStatRow(g, px, py + (1 + rowH) * 4, pw, 3, attackText, 10975288);
		paintStatRow(g, px, py + (1 + rowH) * 5, pw, 4, defenseText, 10975288);
		paintStatRow(g, px, py + (1 + rowH) * 6, pw, 5, hpText, 10975288);
		paintStatRow(g, px, py + (1 + rowH) * 7, pw, 6, mpText, 10975288);
		paintStatRow(g, px, py + (1 + rowH) * 8, pw, 7, speedText, 10975288);
	}

	private static void paintFrame(final Graphics g, final int frame, final int x, final int y, final int anchor) {
		final Image img = getImage(11);
		// Image 11 is taken as 8 equal frames side by side, and a frame is cut out at frame *
		// charSpriteWidth.
		if (charSpriteWidth == 0) {
			charSpriteWidth = img.getWidth() / 8;
		}
		drawImageRegion(g, img, 0 + frame * charSpriteWidth, 0, charSpriteWidth, img.getHeight(), 0, x, y, anchor);
	}

	private static void paintStatRow(final Graphics g, final int x, final int y, final int w, final int frame, final String text, final int bgColor) {
		final int h = getImage(11).getHeight();
		g.setColor(bgColor);
		g.fillRect(x, y, w, h + 3);
		paintFrame(g, frame, x + 3, y + 1, 20);
		// The anchor 24 is TOP|RIGHT, so the value text is right-aligned 3 pixels inside the row.
		textDrawer.drawString(g, text, x + w - 3, y + 1, 0, 24);
	}

	private static void paintGoldRow(final Graphics g, final int x, final int y, final String text) {
		g.drawImage(getImage(1), x, y, 20);
		// The anchor 3 centres the amount on the point 32 pixels right of and 5 pixels below the
		// gold icon's origin.
		labelDrawer.drawString(g, text, x + 5 + 27, y + 5, 0, 3);
	}

	private static void initHeroMenu() {
		final Image tabImg = getImage(6);
		bag = new Inventory();
		// The cell width is one nineteenth of the width of image 6, and the cell height is that
		// image's full height.
		bag.init(0, 48, 8, 4, tabImg.getWidth() / 19, tabImg.getHeight());
		bag.menuId = 1;
		dialogBox = new Dialog();
	}

	private static void activateHeroMenu() {
		bag.active = true;
		// -1 never matches a real selection, so the first update after activation always refreshes
		// the item info.
		selectedHero = -1;
	}

	private static void deactivateHeroMenu() {
		bag.active = false;
	}

	private static void showTabText(final String text) {
		dialogBox.setText(text, panelX + 27, panelY + panelHeight - 45, -37 + panelWidth, 36, font);
	}

	private static void showItemInfo(final Item item) {
		final StringBuffer buf = new StringBuffer();
		// A null slot or an item whose id is -1 counts as empty and produces empty text.
		if (item != null && item.id != -1) {
			buf.append(item.name);
			// Type 4 shows the attack line, types 5 and 6 show the defense line, and every other
			// type shows its description after a '^' separator.
			switch (item.type) {
				case 4:
					buf.append(" +" + item.plusLevel + " Công kích " + item.baseValue + " +（" + item.bonusValue + "）");
					break;
				case 5:
				case 6:
					buf.append(" +" + item.plusLevel + " Phòng ngự " + item.baseValue + " +（" + item.bonusValue + "）");
					break;
				default:
					buf.append('^');
					buf.append(item.description);
					break;
			}
		} else {
			buf.append("");
		}
		dialogBox.setText(buf.toString(), panelX + 27, panelY + panelHeight - 45, -37 + panelWidth, 36, font);
	}

	private static void paintEquip(final Graphics g) {
		final int cx = panelX + (panelWidth - bag.width >> 1);
		final int cy = panelY + 82;
		bag.paint(g, cx, cy);
		dialogBox.paint(g);
		final Image arrowImg = getImage(5);
		// The clip is reset to the full 240x320 area, because paintEquipSlots narrows it to the
		// slot box.
		g.setClip(0, 0, 240, 320);
		TextRenderer.drawFrame(g, panelX + (panelWidth - 25 >> 1), panelY + 27, 20, arrowImg, 0, 2, 1, false);
		TextRenderer.drawFrame(g, panelX + (panelWidth - 25 >> 1), panelY + 67, 20, arrowImg, 1, 2, 1, false);
		paintEquipSlots(g, panelX + (panelWidth - 99 >> 1), panelY + 42, 99, 23);
	}

	private static void updateEquip() {
		if (bag.active) {
			bag.update();
			switch (bag.action) {
				case 1 -> {
					deactivateHeroMenu();
					openEquipDetail();
				}
				default -> {
				}
			}
			// The action is cleared after every update, so a given action is handled once only.
			bag.action = -1;
			// When the bag selection changes, the info box switches to the newly selected item.
			if (selectedHero != bag.selected) {
				selectedHero = bag.selected;
				showItemInfo(bag.items[selectedHero]);
			}
		} else if (equipFocused) {
			handleEquipInput();
		}

		// Key 64 leaves the equipment tab from either state: the bag list or the slot cursor.
		if (isPressed(64)) {
			deactivateHeroMenu();
			closeEquipDetail();
			resetTabMenu();
		}
		dialogBox.update();
	}

	private static void setEquipSlot(final int slot, final Item item) {
		equipSlots[slot] = item;
		// Player stats are recalculated only when a player exists, so slots can be filled before
		// one is created.
		if (MapTile.player != null) {
			MapTile.player.recalculate();
		}
	}

	private static Item equipItem(final Item item) {
		Item old = null;
		// Item type chooses the slot: type 4 goes to slot 0 and also equips its weaponId, type 5
		// goes to slot 1 and type 6 to slot 2. A copy is stored, never the bag's own object. For
		// any other type nothing is equipped and old stays null, and that null is still passed to
		// bag.add.
		switch (item.type) {
			case 4 -> {
				old = equipSlots[0];
				setEquipSlot(0, item.copy());
				MapTile.player.equipWeapon(equipSlots[0].weaponId);
			}
			case 5 -> {
				old = equipSlots[1];
				setEquipSlot(1, item.copy());
			}
			case 6 -> {
				old = equipSlots[2];
				setEquipSlot(2, item.copy());
			}
			default -> {
			}
		}
		// The item that was replaced goes back into the bag and is returned to the caller.
		bag.add(old);
		return old;
	}

	private static void openEquipDetail() {
		equipFocused = true;
		showItemInfo(equipSlots[equipCursor]);
	}

	private static void closeEquipDetail() {
		equipFocused = false;
	}

	private static void paintEquipSlots(final Graphics g, final int x, final int y, final int w, final int h) {
		g.setClip(x, y, w, h);
		g.setColor(10975288);
		g.fillRect(x, y, w, h);
		// The three slots are laid out left, centre and right inside the box, each centred
		// vertically. The left and right slots are 3 pixels in from the edges.
		slotPositions[0][0] = x + 3;
		slotPositions[0][1] = y + (h - Item.iconHeight() >> 1);
		slotPositions[1][0] = x + (w - Item.iconWidth() >> 1);
		slotPositions[1][1] = y + (h - Item.iconHeight() >> 1);
		slotPositions[2][0] = x + w - Item.iconWidth() - 3;
		slotPositions[2][1] = y + (h - Item.iconHeight() >> 1);
		final Image arrowImg = getImage(13);
		for (int i = 0; i < equipSlots.length; i++) {
			equipSlots[i].paint(g, slotPositions[i][0], slotPositions[i][1], true, false);
			if (equipFocused && equipCursor == i) {
				// The anchor 3 centres the cursor image on the focused slot's icon.
				g.drawImage(arrowImg, slotPositions[i][0] + (Item.iconWidth() >> 1), slotPositions[i][1] + (Item.iconHeight() >> 1), 3);
			}
		}
	}

	private static void handleEquipInput() {
		if (isPressed(1)) {
			--equipCursor;
			// The cursor wraps over 0..2. From 0, the value -1 % 3 stays -1, and (-1 + 3) % 3
			// gives 2. Moving right from 2 gives 3 % 3, which is 0.
			equipCursor %= 3;
			equipCursor = (equipCursor + 3) % 3;
			showItemInfo(equipSlots[equipCursor]);
		} else if (isPressed(2)) {
			++equipCursor;
			equipCursor %= 3;
			equipCursor = Math.abs(equipCursor);
			showItemInfo(equipSlots[equipCursor]);
		} else if (isPressed(8)) {
			// Key 8 moves focus from the slot cursor to the bag list.
			activateHeroMenu();
			closeEquipDetail();
		} else if (isPressed(4)) {
			closeEquipDetail();
			resetTabMenu();
		} else if ((isPressed(16) || isPressed(32)) && equipSlots[equipCursor] != null && equipSlots[equipCursor].id != -1) {
			pushChooseDialog();
		}
	}

	private static void initDialog() {
		dialogBox = new Dialog();
		// numberRenderer is created only here, so paintPartyRow depends on initDialog having run.
		numberRenderer = new Button(17, Button.styles[1]);
	}

	private static void showExpDetail() {
		// Entering the party list always starts at the first disciple.
		partyIndex = 0;
		dialogBox.setText("" + disciples[partyIndex].name + "^" + "Kinh nghiệm ：" + discipleExp[partyIndex] + "/" + (discipleLevels[partyIndex] * 10 + 10) + "^" + disciples[partyIndex].description, panelX + 27, panelY + panelHeight - 45, -37 + panelWidth, 36, font);
	}

	private static void paintPartyList(final Graphics g) {
		final int regionX = panelX + (panelWidth - 143 >> 1);
		final int regionY = panelY + (panelHeight - 122 >> 1) - 10;
		g.setColor(10975288);
		g.fillRect(regionX, regionY, 143, 122);
		final int startX = regionX + 3;
		final int startY = regionY + 2;
		for (int i = 0; i < 4; i++) {
			// Four rows, each 29 pixels high, fit the 122-pixel box with a top margin of 2.
			paintPartyRow(g, startX, startY + i * 29, i, discipleLevels[i], discipleExp[i], i == partyIndex);
		}
		dialogBox.paint(g);
	}

	private static void paintPartyRow(final Graphics g, final int x, final int y, final int idx, final int level, final int exp, final boolean selected) {
		// The highlight is drawn only inside the sub-menu, so browsing the tabs shows no cursor.
		if (inSubMenu && selected) {
			g.setColor(5061168);
			g.fillRect(x, y, 136, 29);
		}
		TextRenderer.drawFrame(g, x + 10, y + 6, 20, getImage(16), idx, 4, 0, false);
		g.drawImage(getImage(18), x + 10 + 16 + 4, y + 29 - 5, 36);
		numberRenderer.drawString(g, "" + level, x + 46, y + 10, 0, 20);
		// The experience limit is level * 10 + 10, and the bar is exp * 90 / maxExp pixels wide.
		// At level 2 the limit is 30, so 15 experience draws a 45-pixel bar. The bar is 3 pixels
		// tall with a 1-pixel line under it.
		final int maxExp = discipleLevels[idx] * 10 + 10;
		final int barX = x + 32;
		final int barY = y + 19;
		g.setColor(16777215);
		g.fillRect(barX, barY, exp * 90 / maxExp, 3);
		g.setColor(12238520);
		g.fillRect(barX, barY + 3, exp * 90 / maxExp, 1);
		paintPartyIcon(g, idx, x + 90 + 32, y + 18, 40);
	}

	private static void paintPartyIcon(final Graphics g, final int idx, final int x, final int y, final int anchor) {
		final Image partyImg = getImage(44);
		// Sheet frames do not follow row order: rows 2 and 3 use frames 3 and 2.
		switch (idx) {
			case 0:
				TextRenderer.drawFrame(g, x, y, anchor, partyImg, 0, 4, 1, false);
				break;
			case 1:
				TextRenderer.drawFrame(g, x, y, anchor, partyImg, 1, 4, 1, false);
				break;
			case 2:
				TextRenderer.drawFrame(g, x, y, anchor, partyImg, 3, 4, 1, false);
				break;
			case 3:
				TextRenderer.drawFrame(g, x, y, anchor, partyImg, 2, 4, 1, false);
				break;
			default:
				break;
		}
	}

	private static void updateParty() {
		dialogBox.update();
		// Key 4 moves up the list. Moving up past the first row sets the index to 3 and leaves the
		// sub-menu without refreshing the text.
		if (isPressed(4)) {
			--partyIndex;
			if (partyIndex < 0) {
				partyIndex = 3;
				resetTabMenu();
				return;
			}
			dialogBox.setText("" + disciples[partyIndex].name + "^" + "Kinh nghiệm ：" + discipleExp[partyIndex] + "/" + (discipleLevels[partyIndex] * 10 + 10) + "^" + disciples[partyIndex].description, panelX + 27, panelY + panelHeight - 45, -37 + panelWidth, 36, font);
		} else if (isPressed(8)) {
			// Key 8 moves down the list and wraps from the last row back to the first.
			++partyIndex;
			if (partyIndex > 3) {
				partyIndex = 0;
			}
			dialogBox.setText("" + disciples[partyIndex].name + "^" + "Kinh nghiệm ：" + discipleExp[partyIndex] + "/" + (discipleLevels[partyIndex] * 10 + 10) + "^" + disciples[partyIndex].description, panelX + 27, panelY + panelHeight - 45, -37 + panelWidth, 36, font);
		} else if (isPressed(64)) {
			resetTabMenu();
		}
	}

	private static void updateQuestText() {
		// With no mission, or a mission with no description, the panel is given empty text, so no
		// old text remains.
		if (currentMission != null && currentMission.description != null) {
			questPanel.setText(currentMission.description, panelX + 11, panelY + 66, panelWidth - 22, 100, font);
		} else {
			questPanel.setText("", panelX + 11, panelY + 66, panelWidth - 22, 100, font);
		}
	}

	private static void paintQuest(final Graphics g) {
		String title;
		if (currentMission == null) {
			title = "Không có nhiệm vụ ";
		} else {
			title = currentMission.title;
		}

		g.setColor(5061168);
		int x = questPanel.x;
		int w = questPanel.width;
		g.fillRect(x, panelY + 26, w, 37);
		g.setColor(16777215);
		// The title is centred in the 37-pixel band; the anchor 17 is HCENTER|TOP.
		g.drawString(title, x + (w >> 1), panelY + 26 + (37 - font.getHeight() >> 1), 17);
		questPanel.paint(g);
	}

	private static void updateQuestPanel() {
		questPanel.update();
	}

	private static void initBagMenu() {
		final Image tabImg = getImage(6);
		bagMenu = new Inventory();
		// Same cell size as the equipment bag, but with 6 rows and highlighting off.
		bagMenu.init(1, 48, 8, 6, tabImg.getWidth() / 19, tabImg.getHeight());
		bagMenu.highlight = false;
		bagMenu.menuId = 2;
		dialogBox = new Dialog();
		// Only templates whose holder is 0 go into this bag.
		for (int i = 0; i < itemTemplates.length; i++) {
			if (itemTemplates[i] != null && itemTemplates[i].holder == 0) {
				bagMenu.add(itemTemplates[i]);
			}
		}
	}

	private static void activateBagMenu() {
		bagMenu.active = true;
		selectedHero = -1;
	}

	private static void deactivateBagMenu() {
		bagMenu.active = false;
	}

	private static void paintBag(final Graphics g) {
		final int px = panelX + (panelWidth - bagMenu.width >> 1);
		final int py = panelY + 35;
		bagMenu.paint(g, px, py);
		dialogBox.paint(g);
		if (shownGold != gold) {
			shownGold = gold;
			goldText = "" + shownGold;
		}
		g.setClip(0, 0, 240, 320);
		paintGoldRow(g, panelX + panelWidth - 55 - 6, panelY + 22, goldText);
	}

	private static void updateBag() {
		if (bagMenu.active) {
			bagMenu.update();
			// Action 2 closes the bag and returns to tab switching.
			switch (bagMenu.action) {
				case 2 -> {
					deactivateBagMenu();
					resetTabMenu();
				}
				default -> {
				}
			}
			bagMenu.action = -1;
			if (selectedHero != bagMenu.selected) {
				selectedHero = bagMenu.selected;
				showItemInfo(bagMenu.items[selectedHero]);
			}
			if (isPressed(64)) {
				deactivateBagMenu();
				resetTabMenu();
			}
		}
		dialogBox.update();
	}

	/**
	 * Dialogs are painted from the bottom of the stack up, so the newest one appears above the
	 * rest. Returns true if anything was painted.
	 */
	private static boolean paintDialogs(final Graphics g) {
		if (dialogStack.isEmpty()) {
			return false;
		}
		for (int i = 0; i < dialogStack.size(); i++) {
			final GameScreen screen = (GameScreen) dialogStack.elementAt(i);
			screen.paint(g);
		}
		return true;
	}

	private static boolean updateDialogs() {
		if (dialogStack.isEmpty()) {
			return false;
		}
		// Only the top dialog receives updates. Returns true when a dialog took the frame.
		final GameScreen screen = (GameScreen) dialogStack.peek();
		screen.update();
		return true;
	}

	private static void setExpBoost(final boolean expBoostActive) {
		GameCanvas.expBoostActive = expBoostActive;
	}

	public static void pushStatsDialog() {
		final EnhancePanel dialog = new EnhancePanel();
		// When the selected bag item's state is 0, one more option (8) is added and the size
		// arguments grow from 3 to 4 to fit it.
		final boolean isChineseCharSize = bag.getSelected().state == 0;
		dialog.init("", 0, isChineseCharSize ? 4 : 3, 1, isChineseCharSize ? 4 : 3);
		dialog.addOption(0);
		if (isChineseCharSize) dialog.addOption(8);
		dialog.addOption(1);
		dialog.addOption(2);
		dialogStack.push(dialog);
	}

	public static void pushItemDialog() {
		final EnhancePanel dialog = new EnhancePanel();
		final boolean isChineseCharSize = bag.getSelected().state == 0;
		dialog.init("", 0, isChineseCharSize ? 4 : 3, 1, isChineseCharSize ? 4 : 3);
		dialog.addOption(3);
		if (isChineseCharSize) dialog.addOption(8);
		dialog.addOption(1);
		dialog.addOption(2);
		dialogStack.push(dialog);
	}

	public static void pushSkillDialog() {
		final EnhancePanel dialog = new EnhancePanel();
		final boolean isChineseCharSize = bag.getSelected().state == 0;
		dialog.init("", 0, isChineseCharSize ? 4 : 3, 1, isChineseCharSize ? 4 : 3);
		dialog.addOption(6);
		if (isChineseCharSize) dialog.addOption(8);
		dialog.addOption(1);
		dialog.addOption(2);

		dialogStack.push(dialog);
	}

	public static void pushMenuDialog() {
		// Clears inChooseMenu so that later handling can tell this menu apart from the one opened
		// by pushChooseDialog.
		inChooseMenu = false;
		final EnhancePanel dialog = new EnhancePanel();
		dialog.init("", 0, 5, 1, 5);
		dialog.addOption(7);
		dialog.addOption(4);
		dialog.addOption(5);
		dialog.addOption(8);
		dialog.addOption(2);
		dialogStack.push(dialog);
	}

	private static void pushChooseDialog() {
		// Marks that the choice pop-up came from the equipment slots.
		inChooseMenu = true;
		final EnhancePanel dialog = new EnhancePanel();
		dialog.init("", 0, 3, 1, 3);
		dialog.addOption(4);
		dialog.addOption(5);
		dialog.addOption(2);
		dialogStack.push(dialog);
	}

	private static void pushEquipHintDialog() {
		// Records that the hint was shown before it is pushed onto the stack.
		equipHintShown = true;
		final EnhancePanel panel = new EnhancePanel();
		panel.init("Xin mời lựa chọn trang bị cường hóa", 1, 3, 1, 3);
		panel.addOption(9);
		panel.addOption(10);
		panel.addOption(11);
		dialogStack.push(panel);
	}
}
