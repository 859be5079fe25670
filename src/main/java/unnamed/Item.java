package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * An item: a goods.bin template (GameCanvas.itemTemplates) or a copy of one in the bag or an
 * equipment slot. A new Item is the empty slot, id -1.
 */
public final class Item {
	/** Template index, -1 when empty. */
	public int id = -1;
	/** Empty slots draw their name, so it is never null. */
	public String name = "";
	public String description;
	public int price;
	/** 0 consumable, 1 enhancement stone, 2 wash stone, 4 weapon, 5 and 6 armour. */
	public int type;
	/** Equipment: enhancement level, at most 10. Stones: success rate in percent. */
	public int level;
	/** Attack (type 4) or defence (types 5, 6); a stone's bonus per enhancement. */
	public int baseValue;
	/** Added by enhancing. */
	public int bonusValue;
	/** Weapon look; 17 is unarmed. */
	public int spriteId = 17;
	/** HP a consumable restores. */
	public int useValue;
	/** 0 means it can be sold. */
	public int bindState;
	/** 0 means the catalogue shop lists it. */
	public int shopHidden;
	/** Cell of ui_goods.png. */
	public int icon;
	public int count = 1;

	public Item copy() {
		Item item = new Item();
		item.set(this);
		return item;
	}

	/** Makes this the empty item. */
	public void clear() {
		set(new Item());
	}

	private void set(Item o) {
		id = o.id;
		name = o.name;
		description = o.description;
		price = o.price;
		type = o.type;
		level = o.level;
		baseValue = o.baseValue;
		bonusValue = o.bonusValue;
		spriteId = o.spriteId;
		useValue = o.useValue;
		bindState = o.bindState;
		shopHidden = o.shopHidden;
		icon = o.icon;
		count = o.count;
	}

	/** One successful enhancement with the stone. */
	public void enhance(Item stone) {
		if (level < 10) {
			++level;
			bonusValue += stone.baseValue;
		}
	}

	/** A failed enhancement leaves the item as it was; only the stone is lost. */
	public void onEnhanceFailure(Item stone) {
	}

	/** Washing undoes every enhancement. */
	public void resetEnhance(Item stone) {
		level = 0;
		bonusValue = 0;
	}

	/** Draws the icon with its top-left at x, y, then "+level" for equipment and the stack size. */
	public void paint(Graphics g, int x, int y, boolean showLevel, boolean showCount) {
		if (id == -1) {
			return;
		}
		Image image = GameCanvas.getImage(6);
		int w = iconWidth();
		int h = image.getHeight();
		g.drawRegion(image, icon * w, 0, w, h, Sprite.TRANS_NONE, x, y, 20);
		if (showLevel && type >= 4 && level > 0) {
			TextRenderer.drawText(g, "+" + level, x + w, y, 24, 16777215, 0);
		}
		if (showCount && count > 1) {
			TextRenderer.drawText(g, "" + count, x + w, y + h, 40, 16777215, 0);
		}
	}

	public static int iconWidth() {
		return GameCanvas.getImage(6).getWidth() / 19;
	}

	public static int iconHeight() {
		return GameCanvas.getImage(6).getHeight();
	}
}
