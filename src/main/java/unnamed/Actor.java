/*
 * The actor: hero, NPCs, enemies, triggers, followers and effects, pooled by GameCanvas.
 *
 * c.bin object record, read by reset at GameCanvas.byteTable[GameCanvas.objectOffsets[index]]:
 *   +0  u16 L        record length is 16+L
 *   +2  s16 id       actor id used by scripts (findActor)
 *   +4  s16 animId   a.bin animation
 *   +6  s16 x        world px (feet)
 *   +8  s16 y
 *   +10 s8  dir      DIR_UP 0, DIR_DOWN 1, DIR_LEFT 2, DIR_RIGHT 3
 *   +11 s8  kind     0 hero, 1 NPC (FIRE starts its event), 2 enemy, 3 touch trigger,
 *                    4 choice NPC, 5 merchant
 *   +12 u8  flags    initial state bits: 16 hidden, 8 hostile, 4 side
 *   +13 s8  enemy    Enemy.bin row, -1 none
 *   +14 s16 event    script event, -1 none; for the hero the scene's entry event
 *   +16..+31         8 s16 bounds, read by GameCanvas
 *   +32..            kind 4: s16 text, s8 count, count x { s16 option text, s16 target id }
 *                    kind 5: s8 count, count x s16 goods id
 * Texts are s.bin indices. Collision: map layer 1 holds 0 walkable, 1 blocked; getTile returns the
 * stored value minus 1, so tileAt gives -1 where the hero may walk.
 * Actions: 0 idle, 1 walk, 2 strike (one-shot), 3 die (one-shot).
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Actor {

	public static final int DIR_UP = 0;
	public static final int DIR_DOWN = 1;
	public static final int DIR_LEFT = 2;
	public static final int DIR_RIGHT = 3;
	private static final int[] DX = {0, 0, -1, 1};
	private static final int[] DY = {-1, 1, 0, 0};
	/** Sprite transforms turning up-pointing art to each direction: none, rot180, rot270, rot90. */
	private static final int[] TURN = {Sprite.TRANS_NONE, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270, Sprite.TRANS_ROT90};
	/** Keys 1, 3, 7, 9 cast disciples 0-3's skills; each cast gives its disciple stage code 7, 8, 9 or 11. */
	private static final int[] SKILL_KEYS = {GameCanvas.KEY_1, GameCanvas.KEY_3, GameCanvas.KEY_7, GameCanvas.KEY_9};
	private static final int[] SKILL_CODES = {7, 8, 9, 11};

	public static Actor player;
	/** Set while a dialogue line is up (startTalk), cleared when it closes. */
	public static boolean talking;
	/** Ticks the hero stays unhurt and blinking, set after a revival. */
	public static int invincibleTicks;

	/** Pool position, -1 when free. */
	public int index = -1;
	public int id = -1;
	public int animId;
	public int action;
	/** Flag bits: 64 remove, 16 hidden, 8 hostile, 4 side. */
	public int state;
	public int x;
	public int y;
	public int z;
	public int offsetX;
	public boolean alwaysUpdate;
	/** True on the tick the action completes (each wrap, or the end of a one-shot). */
	public boolean loopDone;
	public boolean finished;
	public Animation anim;
	public Image[] frames;
	public Actor parent;
	public Actor[] children = new Actor[2];
	public int childCount;
	public Actor emote;
	public byte level;
	public int hp;
	public int maxHp;
	public int life;
	public int maxLife;
	public int mp;
	public int speed;

	private int dir;
	private int step;
	private int tick;
	private int kind = -1;
	private int event = -1;
	private int enemy = -1;
	private int attack;
	private int defense;
	private int cooldown;
	private int hurt;
	private int hurtTicks;
	private boolean moving;
	/** Removes the actor once its current action completes (dying enemies, effects). */
	private boolean expire;

	public Actor init(int index, int animId, int action) {
		this.index = index;
		reset();
		bind(animId);
		this.action = action;
		return this;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	/**
	 * Clears the actor, keeping its animation and action. A scene object (index below objectCount)
	 * is then rebuilt from its record.
	 */
	public void reset() {
		state = 0;
		kind = event = enemy = id = -1;
		expire = false;
		emote = parent = null;
		hurtTicks = cooldown = 0;
		resetAnimation();
		if (index >= 0 && index < GameCanvas.objectCount) {
			byte[] b = GameCanvas.byteTable;
			int r = GameCanvas.objectOffsets[index];
			id = GameCanvas.readShort(b, r + 2);
			bind(GameCanvas.readShort(b, r + 4));
			x = GameCanvas.readShort(b, r + 6);
			y = GameCanvas.readShort(b, r + 8);
			dir = b[r + 10];
			kind = b[r + 11];
			state = b[r + 12] & 0xFF;
			enemy = b[r + 13];
			event = GameCanvas.readShort(b, r + 14);
			action = 0;
			if (kind == 0) {
				player = this;
				alwaysUpdate = true;
			}
			if (enemy >= 0) {
				short[] e = EnemyLoader.table[enemy];
				level = (byte) e[0];
				hp = maxHp = e[1];
				attack = e[2];
				defense = e[3];
				speed = e[4];
			}
		}
	}

	private void bind(int id) {
		animId = id;
		anim = GameCanvas.anims[id];
		frames = new Image[anim.frameIds.length];
		for (int j = 0; j < frames.length; j++) {
			frames[j] = GameCanvas.images[anim.frameIds[j]];
		}
	}

	/** Weapon look: the hero takes animation look (17 = unarmed), keeping action and direction. */
	public void setLook(int look) {
		bind(look);
		resetAnimation();
	}

	public void setAction(int action, boolean restart) {
		if (restart || action != this.action) {
			this.action = action;
			resetAnimation();
		}
	}

	public void setAction(int action) {
		setAction(action, false);
	}

	public void resetAnimation() {
		step = tick = 0;
		loopDone = finished = false;
	}

	/** The steps of the current action (action 0 when the animation has fewer), or null. */
	private byte[] steps() {
		byte[][] a = anim.actions;
		return a.length == 0 ? null : a[action < a.length ? action : 0];
	}

	public void update() {
		loopDone = false;
		byte[] s = steps();
		if (s != null && !finished && ++tick >= (s[2 + 2 * step] & 0xFF)) {
			tick = 0;
			if (++step * 2 + 1 >= s.length) {
				loopDone = true;
				if (s[0] != 0) {
					step = 0;
				} else {
					step--;
					finished = true;
				}
			}
		}
		moving = false;
		if (hurtTicks > 0) {
			hurtTicks--;
		}
		if (cooldown > 0) {
			cooldown--;
		}
		if (emote != null && emote.finished) {
			emote.remove();
			emote = null;
		}
		if (expire) {
			if (loopDone) {
				remove();
			}
			return;
		}
		if (finished && action == 2) {
			setAction(0);
		}
		if (this == player) {
			updateHero();
		} else if (parent != null) {
			// A follower trails 24 px behind its parent, facing the same way.
			dir = parent.dir;
			x += parent.x - DX[dir] * 24 - x >> 2;
			y += parent.y - DY[dir] * 24 - y >> 2;
		} else if (!hasFlag(16) && !busy()) {
			if (kind == 2) {
				updateEnemy();
			} else if (kind == 3 && isInRange(player, false)) {
				startEvent();
			}
		}
	}

	/** True while a script, a dialogue line or a dialog holds the map still. */
	private static boolean busy() {
		return GameCanvas.scriptRunning || talking || GameCanvas.dialogOpen || GameCanvas.timedDialogOn;
	}

	/** Starts the entry event once, steps a running script, else walks, talks or strikes. */
	private void updateHero() {
		if (invincibleTicks > 0) {
			invincibleTicks--;
		}
		for (int i = 0; i < 4; i++) {
			if (GameCanvas.skillCooldowns[i] > 0) {
				GameCanvas.skillCooldowns[i]--;
			}
		}
		if (event >= 0) {
			startEvent();
			event = -1;
		}
		if (GameCanvas.scriptRunning) {
			GameCanvas.stepScript();
			return;
		}
		int k = busy() || hp <= 0 || cooldown > 0 ? 0 : GameCanvas.keysDown;
		int dx = (k >> 1 & 1) - (k & 1);
		int dy = (k >> 3 & 1) - (k >> 2 & 1);
		for (int i = 0; i < 4; i++) {
			if ((k & GameCanvas.keysPressed & SKILL_KEYS[i]) != 0 && GameCanvas.skillCooldowns[i] == 0) {
				cast(i);
				return;
			}
		}
		if ((k & GameCanvas.keysPressed & GameCanvas.KEY_FIRE) != 0) {
			fire();
		} else if ((dx | dy) != 0) {
			walk(dx * speed, dy * speed);
		} else if (action == 1) {
			setAction(0);
		}
	}

	/** Talks to a faced NPC, otherwise strikes every foe in front. */
	private void fire() {
		Actor[] pool = GameCanvas.actorPool;
		for (int i = GameCanvas.actorCount; --i >= 0;) {
			Actor a = pool[i];
			if ((a.kind == 1 || a.kind > 3) && !a.hasFlag(80) && reaches(a)) {
				a.talk();
				return;
			}
		}
		strike(-1);
	}

	/** Disciple i's skill: a strike for getSkillDamage(i); the gauge empties and plays its effect. */
	private void cast(int i) {
		strike(i);
		GameCanvas.skillEffects[i].resetAnimation();
		GameCanvas.skillEffectActive[i] = true;
		GameCanvas.skillCooldowns[i] = GameCanvas.disciples[i].capacity;
		GameCanvas.tickSkillUse(SKILL_CODES[i]);
	}

	/** Strikes every foe in front: attack less its defense, or disciple skill's damage. */
	private void strike(int skill) {
		setAction(2, true);
		cooldown = 6;
		Actor[] pool = GameCanvas.actorPool;
		for (int i = GameCanvas.actorCount; --i >= 0;) {
			Actor a = pool[i];
			if (a.hostile() && reaches(a)) {
				GameCanvas.getInstance().lastHitEnemy = a;
				GameCanvas.incrementCombo();
				a.hit(skill < 0 ? attack - a.defense : GameCanvas.getSkillDamage(skill));
			}
		}
	}

	/** The NPC turns to the hero, then opens its choice dialog (kind 4), its shop (5) or its event. */
	private void talk() {
		dir = rotate(player.dir, 4);
		byte[] b = GameCanvas.byteTable;
		int r = GameCanvas.objectOffsets[index] + 32;
		if (kind == 4) {
			int n = b[r + 2];
			String[] options = new String[n];
			Actor[] targets = new Actor[n];
			for (int i = 0; i < n; i++) {
				options[i] = GameCanvas.readString(GameCanvas.readShort(b, r + 3 + 4 * i));
				targets[i] = GameCanvas.findActor(GameCanvas.readShort(b, r + 5 + 4 * i));
			}
			GameCanvas.showDialog(GameCanvas.readString(GameCanvas.readShort(b, r)), n, options, targets);
		} else if (kind == 5) {
			// The goods list is shown first (buy); left/right switches to the bag (sell).
			Inventory goods = GameCanvas.shopPanel = new Inventory();
			Image cells = GameCanvas.getImage(6);
			goods.init(1, 48, 8, 4, cells.getWidth() / 19, cells.getHeight());
			goods.menuId = 1;
			for (int i = 0; i < b[r]; i++) {
				goods.add(GameCanvas.itemTemplates[GameCanvas.readShort(b, r + 1 + 2 * i)]);
			}
			goods.active = GameCanvas.buyListShown = true;
			GameCanvas.menuOpen = true;
			GameCanvas.panelIndex = -1;
			GameCanvas.screenState = 43;
		} else {
			startEvent();
		}
	}

	private void startEvent() {
		if (event >= 0) {
			if (kind == 3) {
				setFlag(16, true);
			}
			player.setAction(0);
			GameCanvas.currentTile = this;
			GameCanvas.startScript(event, 0);
		}
	}

	/** Chases the hero within range (always in move mode 2) and strikes it on a cooldown. */
	private void updateEnemy() {
		Actor p = player;
		if (!hostile() || p.hp <= 0) {
			return;
		}
		int dx = p.x - x;
		int dy = p.y - y;
		short[] e = EnemyLoader.table[enemy];
		if (isInRange(p, false)) {
			face(dx, dy);
			if (cooldown == 0) {
				cooldown = e[8];
				setAction(2, true);
				if (invincibleTicks == 0) {
					p.hit(attack - p.defense);
				}
			}
		} else if (GameCanvas.moveMode == 2 || dx * dx + dy * dy <= e[7] * e[7]) {
			walk(Math.max(-speed, Math.min(speed, dx)), Math.max(-speed, Math.min(speed, dy)));
		} else if (action == 1) {
			setAction(0);
		}
	}

	/** A live, shown, hostile actor on the side opposite the hero. */
	private boolean hostile() {
		return hasFlag(8) && !hasFlag(80) && hasFlag(4) != player.hasFlag(4) && hp > 0 && !expire;
	}

	/** Whether a stands within the reach in front of this actor. */
	private boolean reaches(Actor a) {
		return a != this && Math.abs(x + DX[dir] * 20 - a.x) <= 20 && Math.abs(y + DY[dir] * 16 - a.y) <= 16;
	}

	private void hit(int damage) {
		hurt = Math.max(1, damage);
		hurtTicks = 16;
		if (this == player) {
			GameCanvas.startHitShake();
		}
		if ((hp -= hurt) <= 0) {
			die();
		}
	}

	private void walk(int dx, int dy) {
		face(dx, dy);
		setAction(1);
		moving = true;
		if (dx != 0) {
			step(dx, 0);
		}
		if (dy != 0) {
			step(0, dy);
		}
	}

	private void face(int dx, int dy) {
		dir = Math.abs(dx) > Math.abs(dy) ? (dx < 0 ? DIR_LEFT : DIR_RIGHT) : (dy < 0 ? DIR_UP : DIR_DOWN);
	}

	/**
	 * Moves along one axis unless the leading edge of the 12x8 foot box meets a blocked cell; then
	 * it takes findSnapOffset's nudge round the corner instead. Stays inside the map.
	 */
	private void step(int dx, int dy) {
		int nx = x + dx;
		int ny = y + dy;
		int ex = dx > 0 ? nx + 6 : nx - 6;
		int ey = dy > 0 ? ny : ny - 8;
		GameCanvas.snapDx = GameCanvas.snapDy = 0;
		if (isPassable(dx != 0 ? GameCanvas.findSnapOffset(ex, ny - 8, ex, ny, this)
				: GameCanvas.findSnapOffset(nx - 6, ey, nx + 6, ey, this))) {
			x = nx;
			y = ny;
		} else {
			x += GameCanvas.snapDx;
			y += GameCanvas.snapDy;
		}
		x = Math.max(6, Math.min(GameCanvas.limitX - 7, x));
		y = Math.max(8, Math.min(GameCanvas.limitY - 1, y));
	}

	/**
	 * The hero asks for revival. Others play the death action and go, leaving the enemy gauge,
	 * giving their exp and gold and starting their event (so a boss fight can end).
	 */
	public void die() {
		hp = 0;
		setAction(3, true);
		if (this == player) {
			GameCanvas.startPurchase(Offer.offers[1]);
		} else {
			expire = true;
			GameCanvas gc = GameCanvas.getInstance();
			if (gc.lastHitEnemy == this) {
				gc.lastHitEnemy = null;
			}
			if (enemy >= 0) {
				GameCanvas.addExp(EnemyLoader.table[enemy][5]);
				GameCanvas.gold += EnemyLoader.table[enemy][6];
			}
			startEvent();
		}
	}

	/** At its world position less the view; the hero blinks while invincibleTicks runs. */
	public void draw(Graphics g) {
		int sx = x - GameCanvas.getViewX();
		int sy = y - GameCanvas.getViewY();
		if ((invincibleTicks & 2) == 0 || this != player) {
			paint(g, sx, sy - z, false, false);
		}
		if (hurtTicks > 0) {
			TextRenderer.drawNumber(g, sx, sy - 56 + hurtTicks, 17, GameCanvas.getImage(this == player ? 23 : 24), String.valueOf(hurt));
		}
	}

	/**
	 * Draws the current frame at screen point (sx, sy): centred on it for turned art (anim flag 2),
	 * else with its bottom centre there, mirrored when facing left. Every caller passes false for
	 * both flags, which are unused.
	 */
	public void paint(Graphics g, int sx, int sy, boolean flipX, boolean flipY) {
		byte[] s = steps();
		if (s != null) {
			Image img = frames[s[1 + 2 * step] & 0xFF];
			boolean turned = (anim.flags & 2) != 0;
			g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), turned ? TURN[dir] : dir == DIR_LEFT ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE,
					sx, sy, turned ? Graphics.VCENTER | Graphics.HCENTER : Graphics.BOTTOM | Graphics.HCENTER);
		}
	}

	public boolean hasFlag(int mask) {
		return (state & mask) != 0;
	}

	public void setFlag(int mask, boolean on) {
		state = on ? state | mask : state & ~mask;
	}

	public int getDirection() {
		return dir;
	}

	/** The flag is unused; drawPointer passes true. */
	public void setDirection(int dir, boolean force) {
		this.dir = dir;
	}

	public void setDirection(int dir) {
		this.dir = dir;
	}

	/** n = 4, a half turn, reverses the direction; no other turn is used. */
	public static int rotate(int dir, int n) {
		return n == 4 ? dir ^ 1 : dir;
	}

	/** Shows the actor; a trigger also starts its event (how script exits and dialog choices branch). */
	public void activate() {
		setFlag(16, false);
		if (kind == 3) {
			startEvent();
		}
	}

	/** Releases the event that ended (script EXIT). */
	public void endTalk() {
		talking = false;
	}

	public void remove() {
		setFlag(64, true);
	}

	public boolean isEnabled() {
		return !hasFlag(64);
	}

	public boolean isOffScreen() {
		int sx = x - GameCanvas.getViewX();
		int sy = y - GameCanvas.getViewY();
		return sx < -40 || sx > 280 || sy < -20 || sy > 380;
	}

	public boolean isMoving() {
		return moving;
	}

	/** Within one screen of o, or within striking reach when screen is false. */
	public boolean isInRange(Actor o, boolean screen) {
		return Math.abs(o.x - x) <= (screen ? 120 : 24) && Math.abs(o.y - y) <= (screen ? 160 : 16);
	}

	public void setFollower(Actor f, int slot) {
		children[slot] = f;
		f.parent = this;
		childCount++;
	}

	/** The hero's stats from its level and the equipped weapon (type 4) and armour (5, 6). */
	public void recalculate() {
		maxHp = 80 + level * 20;
		maxLife = 40 + level * 10;
		speed = 4;
		attack = 8 + level * 2;
		defense = 2 + level;
		for (int i = 0; i < 3; i++) {
			Item it = GameCanvas.equipSlots[i];
			if (it.id != -1 && it.type >= 4) {
				if (it.type == 4) {
					attack += it.baseValue + it.bonusValue;
				} else {
					defense += it.baseValue + it.bonusValue;
				}
			}
		}
		hp = Math.min(hp, maxHp);
	}

	public int getAttack() {
		return attack;
	}

	public int getDefense() {
		return defense;
	}

	/** Base of the disciples' damage. */
	public int getPower() {
		return attack;
	}

	/** +1% recovery per enhancement level of the two armour pieces. */
	public int getRecoverBonus() {
		return GameCanvas.equipSlots[1].level + GameCanvas.equipSlots[2].level;
	}

	public void recover(int amount) {
		hp = Math.min(maxHp, hp + amount);
	}

	public static int tileAt(int x, int y) {
		return GameCanvas.getTile(x, y, 1, false, false);
	}

	public static boolean isPassable(int tile) {
		return tile < 0;
	}

	/** A pooled one-shot that removes itself when its action completes. */
	public static void playEffect(int animId, int x, int y) {
		Actor e = GameCanvas.obtainActor(animId, 0);
		if (e != null) {
			e.x = x;
			e.y = y;
			e.expire = true;
		}
	}

	/** At the start of a dialogue line: the hero stands idle. */
	public static void startTalk() {
		talking = true;
		player.setAction(0);
	}

	/** New game: the hero at full health, no dialogue, no protection. */
	public static void resetAll() {
		player.hp = player.maxHp;
		player.life = player.maxLife;
		talking = false;
		invincibleTicks = 0;
	}
}
