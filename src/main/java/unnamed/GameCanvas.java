/*
 * Full-screen MIDP canvas that holds nearly all game state in static fields and draws one screen
 * per paint call, chosen by screenState. The constructor requests screen 49 and then starts a
 * thread running this Runnable. enterState and exitState load and release the images and objects
 * each screen needs. loadGame builds a play session in a fixed order: tables, scene, objects,
 * groups, script, animations, map, actor pool, save restore and player stats. drawGameOver and
 * resetGame tear the session down again and return to screen 0.
 */
package unnamed;

import game.Main;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	/**
	 * Face 0, style 0 and size 8 are the MIDP constants for the system face, plain style and small
	 * size.
	 */
	public static Font defaultFont = Font.getFont(0, 0, 8);
	public static Font font = GameCanvas.defaultFont;
	/**
	 * Field initializers run in textual order, so font is already assigned when this width is
	 * measured on a CJK ideograph.
	 */
	public static final int cjkCharWidth = GameCanvas.font.charWidth('\u4e2d');
	/**
	 * Assigned in the static block below, after font is set.
	 */
	public static final int fontHeight;
	public static Main game;
	public boolean paused;
	public static boolean gameStarted;
	public static boolean initialized2;
	public static boolean restoreBackup;
	public static boolean dialogOpen2;
	public static boolean cancelRequested;
	public static int gameOverTimer;
	public static int frameCounter;
	public static int mapX2;
	public static int mapY2;
	public static int mapZ;
	public static int[] pageIds;
	public static int[] pendingIds;
	public static int frameCounter2;
	public static SettingsStore settingsStore;
	public static MapTile[] actorSlots;
	public static int actorSlotCount;
	/**
	 * 200 shorts; initWeights sets entries 0 and 1 to 1 and all others to 0.
	 */
	public static final short[] lookup;
	public static int sceneIndex;
	public static int targetSceneId;
	public static int targetEntry;
	public static short[][][] layers;
	public static short[] drawOrder;
	public static boolean layersLoaded;
	public static boolean layersDirty;
	public static int layerWidth;
	public static int layerHeight;
	public static MapTile focusActor;
	public static MapTile lockedActor;
	public static Vector messageQueue;
	public int previousScreen;
	public static int screenState;
	private int hpCache;
	private int mpCache;
	public static int screenState2;
	public int pointer;
	public boolean dirty;
	public static boolean inLoading;
	public boolean hasFocus;
	public int loadProgress = 0;
	public int stepSize = 1;
	public static boolean needsLayout;
	public static boolean hpMax;
	public static int keysHeld;
	public static int expValue;
	public static int expTarget;
	public static boolean inputHeld;
	public static boolean animEnd;
	public static int flashCount;
	public static byte animFrame;
	public static byte animType;
	public static byte animRepeat;
	public static boolean animDone;
	public static int animDx;
	public static int animDy;
	/**
	 * Offsets alternate in sign and shrink in size, so stepping through them gives a shake that
	 * dies out; the small table does the same over four steps.
	 */
	public static final byte[] shakeOffsets;
	public static final byte[] smallShakeOffsets;
	public static Item[] itemTemplates;
	public static Mission[] missions;
	public static boolean hasBounds;
	public static short[] damageTable;
	public static int cameraX;
	public static int cameraY;
	public static int cameraPageX;
	public static int cameraPageY;
	public static int cameraSpeed;
	public static MapTile cameraTarget;
	public static boolean cameraSettled;
	public static int layerCount;
	public static int tileSize;
	public static boolean tilesVisible;
	public static short[][][] tileMaps;
	public static Image[] tileImages;
	public static byte[] tileFlags;
	public static boolean mapWrapX;
	public static boolean mapWrapY;
	public static int tileCount;
	public static short[] layerDepths;
	public static short[] layerRows;
	public static byte[] byteTableA;
	public static byte[] byteTableB;
	public static byte[] byteTableC;
	public static Image backBuffer;
	public static Graphics backGraphics;
	public static int scrollX;
	public static int scrollY;
	public static int targetX;
	public static int curBlockRow;
	public static int curBlockCol;
	public static int blockWidth;
	public static int blockHeight;
	public static int blockStartX;
	public static int blockStartY;
	public static int blockEndX;
	public static int blockEndY;
	public static int prevX;
	public static int prevY;
	public static int blockRight;
	public static int blockBottom;
	public static int poolPos;
	public static int poolSize;
	public static int viewWidth;
	public static int viewHeight;
	public static String[] stringTable;
	public static byte[] byteTable;
	public static int byteTableLength;
	public static byte[] byteTableB2;
	public static int objectCount;
	public static int offsetY;
	public static short[] animIndices;
	public static int[] intTable;
	public static int[] actorTiles;
	public static int[] objectOffsets;
	public static short[] boundsMin;
	public static short[] boundsMax;
	public static int groupCount;
	public static short[] groupIds;
	public static short[] groupSizes;
	public static short[][] groupItems;
	public static byte[][][] groupData;
	public static int scriptPos;
	public static int scriptLen;
	public static boolean isTransition;
	public static boolean isReady;
	public static boolean isScriptRunning;
	public static Image[] images;
	public static Animation[] anims;
	public static int animCount;
	public static int[] animFlags;
	public static short[] frameIndices;
	/**
	 * One slot for each entry of ResourcePaths.paths.
	 */
	public static final Object[] imageCache;
	public static MapTile[] actorPool;
	public static MapTile[] drawList;
	public static int drawCount;
	public static int actorCount;
	/**
	 * The actorSlots array holds 300 entries, but this limit is 240.
	 */
	public static int maxActors;
	public static int freeStart;
	public static int freeCount;
	public static byte[] indexData;
	public static int indexCount;
	public static boolean soundEnabled;
	public static int keysPressed;
	public static int repeatKeys;
	public static int lastPressed;
	public static int pressTicks;
	public static int keyMask;
	public static int queueTail;
	public static int queueHead;
	/**
	 * Ring buffer of 32 key codes, indexed by queueHead and queueTail.
	 */
	public static int[] keyQueue;
	public static int repeatTimer;
	public static int snapDx;
	public static int snapDy;
	public static int centerX;
	public static int centerY;
	public static int fadeFrames;
	public static int fadeStep;
	public static int fadeColor;
	public static boolean colorCycleOn;
	public static int colorIndex;
	public static int colorCycleCount;
	public static int colorCycleLimit;
	public static int[] colorTable;
	/**
	 * Two text lines plus one pixel each, plus 10; with a 16-pixel font this is 17 * 2 + 10 = 44,
	 * which makes titleY 320 - 44 = 276.
	 */
	public static final int screenHeight;
	public static final int titleY;
	private static String[] splitLines;
	public static boolean dialogActive;
	private static String pendingText;
	private static int textX;
	private static int textY;
	private static int textWidth;
	private static int textHeight;
	private static int textColor;
	private static int textOffset;
	private static int textLength;
	public static Vector wrapLines;
	public static String dialogTitle;
	public static int dialogIcon;
	public static int revealMax;
	public static int revealCount;
	public static boolean dialogClosing;
	public static StringBuffer wrapBuffer;
	public static Vector colorRanges;
	public static int rangeStart;
	public static int rangeEnd;
	public static int rangeColor;
	public static int rangeCount;
	public static boolean inColorTag;
	public static boolean rangeOpen;
	public static int[][] rangeTable;
	public static int[][] lineColors;
	public static int lineCount;
	public static int lineSpacing;
	public static int scrollLine;
	public static int visibleLines;
	public static String[] noticeLines;
	public static int noticeTicks;
	public static boolean noticeOn;
	public static int noticeDelay;
	public static Mission currentMission;
	public static boolean missionShown;
	public static int dialogStyle;
	public static int dialogAlign;
	public static int dialogTicks;
	public static boolean dialogTimed;
	public static short dialogDuration;
	public static int moveMode;
	public static MapTile moveTarget;
	public static int menuTab;
	public static boolean inSubMenu;
	public static int panelWidth;
	public static int panelHeight;
	public static int panelX;
	public static int panelY;
	public static final String[] tabNames;
	public static int hudX;
	public static int hudY;
	public static Dialog dialogBox;
	public static Dialog hintBox;
	public static int curHp;
	public static int maxHp;
	public static int gold;
	public static int turnStep;
	public static int curMp;
	public static int curMaxMp;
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
	public static String expText;
	public static String attackText;
	public static String defenseText;
	public static String hpText;
	public static String mpText;
	public static String speedText;
	public static String goldText;
	public static String rankText;
	public static int charSpriteWidth;
	public static TextRenderer2 questPanel;
	public static Inventory secondaryPanel;
	public static int panelIndex;
	public static Item[] equipSlots;
	public static int[][] equipOffsets;
	public static int equipCursor;
	public static boolean equipFocused;
	private static int equipBlink;
	private static Dialog popupDialog;
	public static Panel panel;
	public static TextRenderer2 infoPanel;
	public static Stack dialogStack;
	public static boolean expBoostActive;
	public static final String[] uiTexts;
	public static final int[] upgradeSlotMap;
	public static final int[] appraisalSlotMap;
	public static boolean upgradeOpen;
	public static boolean appraisalOpen;
	public static int confirmAction;
	public static int appraisalTier;
	public static int appraisalCursor;
	public static int[] appraisalChoices;
	public static boolean menuOpen;
	public static boolean shopOpen;
	public static TextRenderer2 shopPanel;
	public static TextRenderer2 tradePanel;
	public static final String[] tradeLabels;
	public static String[] dialogOptions;
	public static MapTile[] dialogTargets;
	public int lastShownValue;
	public String lastShownText;
	public static MapTile effectSprite;
	public MapTile player;
	public static int goldCounter;
	public static final int[] slotOrder;
	public static short[] gemCounts;
	public static SkillLoader[] gemSkills;
	public static int[] discipleLevels;
	public static int[] gemLevels;
	public static int[] gemTimers;
	public static MapTile[] gemEffects;
	public static boolean[] gemEffectActive;
	public static Mission hoverRegion;
	public static MapTile hoverActor;
	public static MapTile selectedActor;
	public int menuIndex;
	public int[] menuItems;
	public int fadeAlpha;
	public int ownedMax;
	private String[] menuTexts;
	public Renderer renderer;
	public String[] cHelpInfo;
	public int optionIndex;
	public static int[] resultIds;
	public static int rowHeight;
	public static SaveStore saveStore;
	public static int purchaseDone;
	public static String[] eventLines;
	public static int listHeight;
	public static final String[] startMenuTexts;
	public int startMenuIndex;
	public static int cursorX;
	public static int cursorY;
	public static int cursorTarget;
	public static boolean dialogPending;
	private static String[] pendingOptions;
	private static int textBodyHeight;
	public static Vector lineBuffer;
	private static String bodyText;
	private static int bodyColor;
	private static int bodyX;
	private static int bodyY;
	private static int bodyWidth;
	private static int bodyScroll;
	public static int iconId;
	public static int comboCount;
	public static String comboText;
	public static int comboTimer;
	public static IntroScene soundManager;
	public static Billing billing;
	public static boolean closeOnActivate;
	public static boolean cancelPending;
	public static Item[] pendingItems;
	public static int goldReward;
	private Image[] icons = new Image[4];
	private String[] descriptions;
	private String[] urls = new String[4];
	private String[] fallbackTitles;
	private int[] menuOrder;
	private int menuMode;
	public static final String[] menuTitles;
	public static final int[] iconIds;

	static {
		font.charWidth('A');
		fontHeight = font.getHeight();
		dialogOpen2 = true;
		mapX2 = -1;
		mapY2 = -1;
		mapZ = -1;
		settingsStore = new SettingsStore();
		actorSlots = new MapTile[300];
		lookup = new short[200];
		targetSceneId = -1;
		targetEntry = -1;
		layersLoaded = false;
		messageQueue = new Vector();
		hpMax = true;
		keysHeld = -1;
		animType = -1;
		animRepeat = 0;
		shakeOffsets = new byte[]{10, -8, 5, -5, 2, -2};
		smallShakeOffsets = new byte[]{4, -3, 2, -1};
		hasBounds = false;
		damageTable = new short[4];
		tilesVisible = true;
		// Sized from ResourcePaths.paths, so that class must be loadable before this canvas class
		// finishes initializing.
		imageCache = new Object[ResourcePaths.paths.length];
		maxActors = 240;
		keyQueue = new int[32];
		int[] sineTable = {0, 71, 142, 214, 285, 357, 428, 499, 570, 641, 711, 781, 851, 921, 990, 1060, 1128, 1197,
			1265, 1333, 1400, 1468, 1534, 1600, 1665, 1730, 1795, 1859, 1922, 1985, 2048, 2109, 2170, 2230, 2290, 2349,
			2407, 2464, 2521, 2577, 2632, 2686, 2740, 2793, 2845, 2896, 2946, 2995, 3043, 3091, 3137, 3183, 3227, 3271,
			3313, 3355, 3395, 3434, 3473, 3510, 3547, 3582, 3616, 3649, 3681, 3712, 3741, 3770, 3797, 3823, 3849, 3872,
			3895, 3917, 3937, 3956, 3974, 3991, 4006, 4020, 4033, 4045, 4056, 4065, 4073, 4080, 4086, 4090, 4093, 4095,
			4096};
		// Measured with the same font as fontHeight, so both values stay consistent if the font
		// changes.
		screenHeight = (GameCanvas.font.getHeight() + 1) * 2 + 10;
		titleY = 320 - GameCanvas.screenHeight;
		wrapLines = new Vector();
		wrapBuffer = new StringBuffer();
		colorRanges = new Vector();
		lineSpacing = 1;
		panelWidth = 166;
		panelHeight = 198;
		// Shift binds more loosely than minus, so this is (240 - 166) >> 1 = 37 and panelY is (320
		// - 198) >> 1 = 61; the panel is centred on the 240x320 screen.
		panelX = 240 - panelWidth >> 1;
		panelY = 320 - panelHeight >> 1;
		tabNames = new String[]{
			"",
			"Sửa sang lại trang bị và vật phẩm .",
			"Tra xét thông tin kỹ năng .",
			"",
			"Cửa hàng mua vật phẩm . ",
		};
		// Three-pixel inset inside the panel: hudX = 40 and hudY = 64 with the values above.
		hudX = panelX + 3;
		hudY = panelY + 3;
		curHp = 100;
		maxHp = 100;
		gold = 0;
		// Every shown value starts at -1 so it differs from any real stat.
		shownLevel = -1;
		shownRank = -1;
		shownSubRank = -1;
		shownExp = -1;
		shownExpLimit = -1;
		shownGold = -1;
		shownAttack = -1;
		shownDefense = -1;
		shownHp = -1;
		shownMp = -1;
		shownSpeed = -1;
		// All three equipment slots start as fresh Item objects, so code that reads
		// equipSlots[i].id never meets a null slot.
		equipSlots = new Item[3];
		equipSlots[0] = new Item();
		equipSlots[1] = new Item();
		equipSlots[2] = new Item();
		equipOffsets = new int[3][2];
		panel = new Panel();
		dialogStack = new Stack();
		uiTexts = new String[]{"Sử dụng", "Loại bỏ", "Hủy bỏ", "Cường hóa ", "Tẩy điểm ",
			"Trang bị", "Bán ", "ok", "ko",
			"Sơ cấp (500 lượng )", "Trung cấp (1000 lượng )", "Cao cấp (2000 lượng ) "
		};
		// The two maps hold consecutive, non-overlapping ids: 2 to 12 and 13 to 16.
		upgradeSlotMap = new int[]{2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
		appraisalSlotMap = new int[]{13, 14, 15, 16};
		appraisalChoices = new int[4];
		tradeLabels = new String[]{"Mua ", "Bán "};
		// A permutation of 0 to 4 that swaps the middle positions: 0, 1, 4, 2, 3.
		slotOrder = new int[]{0, 1, 4, 2, 3};
		// Five parallel per-slot arrays that share one index; loadGame treats gemCounts[3] and
		// gemCounts[4] above zero as enabling followers.
		gemCounts = new short[5];
		gemSkills = new SkillLoader[5];
		discipleLevels = new int[5];
		gemLevels = new int[5];
		gemTimers = new int[5];
		gemEffects = new MapTile[5];
		gemEffectActive = new boolean[5];
		rowHeight = 22;
		startMenuTexts = new String[]{"Tiến vào trò chơi ", "Thủ tiêu lưu trữ", "ok", "ko"};
		lineBuffer = new Vector();
		soundManager = new IntroScene();
		// Four entries, parallel with iconIds, icons and urls, which are also length 4.
		menuTitles = new String[]{"Vui vẻ MM tụ hội", "\u53cd\u605024\u5c0f\u65f6", "Chinh đồ - thiên tử truyền kỳ", "Phản chỉ tinh anh - trang giáp trọng yếu "};
		String[] blanks = {"", "", ""};
		iconIds = new int[]{61, 62, 63, 64};
	}

	/**
	 * Shown on every frame while cancelRequested is set, in place of the world screen. It returns
	 * true so the caller skips its own drawing. Anchor 33 is HCENTER plus BOTTOM, so the text is
	 * centred horizontally with its bottom edge at y 160.
	 */
	private static boolean drawGameOver(Graphics g) {
		if (GameCanvas.cancelRequested) {
			GameCanvas.drawBackground(g);
			g.setColor(8273245);
			g.drawString("Trò chơi kết thúc", 120, 160, 33);
			// The comparison uses the value before the increment. Starting from 0, the reset runs
			// on the 42nd frame. The timer is not cleared here.
			if (GameCanvas.gameOverTimer++ > 40) {
				GameCanvas.cancelRequested = false;
				// Pending dialogs are dropped before the session is torn down and screen 0 is
				// entered.
				dialogStack.removeAllElements();
				resetGame();
				GameCanvas.getInstance().enterScreen(0);
			}
			return true;
		}
		return false;
	}

	/**
	 * Returns the instance stored in Main.canvas; the constructor does not set that field.
	 */
	public static GameCanvas getInstance() {
		return Main.canvas;
	}

	/**
	 * The static game reference is stored first, and the thread is started last, so by the time it
	 * runs the screen request, full-screen mode, weights and billing are already set. Billing is
	 * given the fixed 240x320 size that all layout code in this class assumes.
	 */
	public GameCanvas(Main g) {
		GameCanvas.game = g;
		this.setScreen(49, 7, null);
		((Canvas) this).setFullScreenMode(true);
		initWeights();
		GameCanvas.billing = new Billing(g, this, "ARPGSMS", 240, 320);
		new Thread(this).start();
	}

	/**
	 * Resets the lookup weights. Index 2 is set explicitly, so the loop starts at 3. Called by the
	 * constructor and by every loadGame, so each session starts from the same weights.
	 */
	private static void initWeights() {
		GameCanvas.lookup[0] = 1;
		GameCanvas.lookup[1] = 1;
		GameCanvas.lookup[2] = 0;
		for (int i = 3; i < GameCanvas.lookup.length; ++i) {
			GameCanvas.lookup[i] = 0;
		}
	}

	/**
	 * Per-screen acquisition hook, paired with exitState, which releases what cases 1, 45 and 10
	 * create here.
	 */
	private void enterState(int screen) {
		switch (screen) {
			case 1: {
				GameCanvas.getImage(59);
				GameCanvas.getImage(65);
				break;
			}
			case 5: {
				cHelpInfo = TextUtil.getHelpTexts();
				cHelpInfo = new String[]{"", ""};
				this.renderer = new Renderer();
				// The height rounds 275 down to a whole number of text rows and adds 4. For a
				// 16-pixel font, a row is 18 pixels: 275 / 18 = 15, then 15 * 18 + 4 = 274. Screen
				// 5 shows text entry 1 and screen 6 shows entry 0.
				this.renderer.setup(8, 20, 224, 275 / (GameCanvas.font.getHeight() + 2) * (GameCanvas.font.getHeight() + 2) + 4, GameCanvas.font, cHelpInfo[1], 8273245, true, true);
				break;
			}
			case 6: {
				cHelpInfo = TextUtil.getHelpTexts();
				this.renderer = new Renderer();
				this.renderer.setup(8, 20, 224, 275 / (GameCanvas.font.getHeight() + 2) * (GameCanvas.font.getHeight() + 2) + 4, GameCanvas.font, cHelpInfo[0], 8273245, true, true);
				break;
			}
			case 25: {
				break;
			}
			case 99: {
				this.enterSpecialScreen();
				break;
			}
			case 47: {
				this.resetMenuState();
				break;
			}
			case 45: {
				// The image 60 loaded here is drawn by paint in screen 45, anchored at the
				// bottom-right corner.
				this.preloadImages();
				this.resetMenuState();
				GameCanvas.getImage(60);
				break;
			}
			case 50: {
				soundManager.load();
				this.resetMenuState();
				break;
			}
			case 49: {
				GameCanvas.getImage(55);
				GameCanvas.getImage(56);
				GameCanvas.getImage(19);
				// Both dialog boxes are created before the optional preload, so they exist
				// whichever way Config.preloadAll is set.
				dialogBox = new Dialog(7, Dialog.styles[0]);
				hintBox = new Dialog(3, Dialog.styles[1]);
				// When everything is preloaded here, loadGame skips its own per-scene animation,
				// item and panel loading. The return acts the same as break, because nothing
				// follows the switch.
				if (Config.preloadAll) {
					GameCanvas.registerItems();
					this.preloadAnimations();
					this.prepareAnims(anims);
					return;
				}
				break;
			}
			case 13: {
				break;
			}
			case 14: {
				break;
			}
			case 10: {
				// Screen 10 is the play screen; its exitState counterpart calls resetGame.
				this.loadGame();
				break;
			}
		}
	}

	/**
	 * Releases what enterState acquired for the same screen ids. Screen 1 drops images 59 and 65,
	 * which its enter case loaded.
	 */
	private void exitState(int screen) {
		switch (screen) {
			case 1: {
				GameCanvas.clearImage(59);
				GameCanvas.clearImage(65);
				break;
			}
			case 45: {
				this.releaseImages();
				IntroScene.unloadResources();
				break;
			}
			case 10: {
				GameCanvas.resetGame();
				break;
			}
			case 13: {
				break;
			}
			case 14: {
				break;
			}
		}
	}

	/**
	 * The order matters: loadScene uses frameCounter, which the new-game or save branch sets just
	 * above it. readObjects returns the value that readGroups needs, and readGroups returns the
	 * value loadScript needs. The actor loop depends on the pool and on objectCount, which are set
	 * up before it runs.
	 */
	private void loadGame() {
		loadTasks();
		loadGoods();
		GameCanvas.initHeroMenu();
		resetCombo();
		// Every session starts with three empty equipment slots; a saved game refills them later
		// in restoreSave.
		setEquipSlot(0, new Item());
		setEquipSlot(1, new Item());
		setEquipSlot(2, new Item());
		EnemyLoader.load("/Enemy.bin");
		SkillLoader.load("/Skill.bin");
		Offer.load("/Fee.bin");
		// Offer.offers is read right after Offer.load fills it. If offer 11 is already purchased,
		// the experience boost is switched on for the session.
		Offer offer = Offer.offers[11];
		if (GameCanvas.billing.isPurchased(offer.index + 1, offer.price)) {
			setExpBoost(true);
		}
		GameCanvas.cancelRequested = false;
		initWeights();
		for (int i = 0; i < gemCounts.length; ++i) {
			gemCounts[i] = 0;
		}
		int nPrevMapID = 0;
		int level = 0;
		// dialogOpen2 is true when the class first loads and is cleared at the end of this method,
		// so it marks a new game. A new game zeroes progress, gold and gems. It also sets the
		// saved position to -1 so the player is not moved later.
		if (dialogOpen2) {
			turnStep = 1;
			GameCanvas.frameCounter = 0;
			GameCanvas.mapX2 = (GameCanvas.mapY2 = -1);
			turnStep = 0;
			curMp = (curMaxMp = 0);
			GameCanvas.goldCounter = 0;
			GameCanvas.purchaseDone = 0;
			GameCanvas.gold = 0;
			GameCanvas.curHp = 100;
			for (int i2 = 0; i2 < gemCounts.length; ++i2) {
				gemCounts[i2] = 0;
			}
			this.resetStages();
		} else {
			this.resetStages();
			// In a saved game, slot 16 of the save record gives the scene index passed to
			// loadScene and loadMap.
			GameCanvas.frameCounter = GameCanvas.saveStore.read()[16];
		}
		// When a save is being continued, the backup is restored first if requested. The gold
		// counter is then taken from slot 17 of the fresh read.
		if (GameCanvas.initialized2) {
			if (GameCanvas.restoreBackup) {
				GameCanvas.saveStore.restore();
			}
			final int[] array2 = GameCanvas.saveStore.read();
			GameCanvas.goldCounter = array2[17];
		}
		initActors();
		loadScene(GameCanvas.frameCounter);
		nPrevMapID = readObjects();
		level = readGroups(nPrevMapID);
		loadScript(level);
		// Without a global preload, only the animations listed for this scene are loaded, followed
		// by their frame index and the images those frames use.
		if (!Config.preloadAll) {
			for (int index = 0; index < GameCanvas.animIndices.length; ++index) {
				final short n2 = GameCanvas.animIndices[index];
				getAnim(n2);
			}
			GameCanvas.buildFrameIndex(GameCanvas.animIndices);
			loadAnimImages(GameCanvas.frameIndices);
		}
		GameCanvas.loadMap(0, GameCanvas.frameCounter);
		initMapState();
		GameCanvas.drawCount = 0;
		GameCanvas.actorCount = 0;
		// Per-object tables are reallocated each load to match the new objectCount. The action
		// table starts at -1 and the tile table at 0.
		GameCanvas.intTable = new int[GameCanvas.objectCount];
		actorTiles = new int[objectCount];
		for (int i2 = 0; i2 < objectCount; ++i2) {
			GameCanvas.intTable[i2] = -1;
			GameCanvas.actorTiles[i2] = 0;
		}
		// Every one of the first objectCount pool actors is renumbered, reset, passed to
		// collectVisible and counted. As a result, actorCount ends equal to objectCount.
		for (int i2 = 0; i2 < objectCount; ++i2) {
			GameCanvas.actorPool[i2].setIndex(i2);
			GameCanvas.actorPool[i2].reset();
			if (GameCanvas.intTable[i2] != -1) {
				if (GameCanvas.actorPool[i2].state != 2) {
					GameCanvas.actorPool[i2].action = GameCanvas.intTable[i2];
					GameCanvas.actorPool[i2].x = GameCanvas.pageIds[i2];
					GameCanvas.actorPool[i2].y = GameCanvas.pendingIds[i2];
					GameCanvas.actorPool[i2].z = 0;
				}
			}
			collectVisible(i2);
			++GameCanvas.actorCount;
		}
		// Both saved coordinates must be set. A new game leaves them at -1, so the player keeps
		// the position the scene gave it.
		if (GameCanvas.mapX2 != -1 && GameCanvas.mapY2 != -1) {
			MapTile.player.x = GameCanvas.mapX2;
			MapTile.player.y = GameCanvas.mapY2;
			MapTile.player.z = 0;
		}
		// The camera is attached to the player only after the player's final position is known.
		follow(MapTile.player, true);
		if (GameCanvas.initialized2) {
			this.restoreSave(GameCanvas.restoreBackup, true);
		}
		// A new game forces the player to level 1 and zeroes the gem counts again, after stats,
		// disciple levels and experience needs are recomputed. A saved game keeps its restored
		// level and only recomputes.
		if (GameCanvas.dialogOpen2) {
			MapTile.player.level = 1;
			MapTile.player.updateStats();
			applyLevels(GameCanvas.discipleLevels);
			updateExpNeeded();
			MapTile.resetAll();
			final short[] gems = GameCanvas.gemCounts;
			for (int n3 = 0; n3 < GameCanvas.gemCounts.length; ++n3) {
				gems[n3] = 0;
			}
		} else {
			MapTile.player.updateStats();
			applyLevels(GameCanvas.discipleLevels);
			updateExpNeeded();
		}
		// The player's look comes from the sprite of the item in equipment slot 0. If that slot is
		// empty (id -1), look 17 is used.
		MapTile.player.setLook((GameCanvas.equipSlots[0].id != -1) ? (int) GameCanvas.equipSlots[0].spriteId : 17);
		if (!Config.preloadAll) {
			GameCanvas.registerItems();
			GameCanvas.registerPanels();
		}
		GameCanvas.effectSprite = GameCanvas.createActor(16, 8, false);
		// Followers are attached only when the matching gem count is positive and the slot is
		// still empty. If obtainActor returns null, the follower is skipped without error. Slot 0
		// uses actor 6 and slot 1 uses actor 20.
		boolean weaponMagicEnabled = GameCanvas.gemCounts[4] > 0;
		boolean secondMagicEnabled = GameCanvas.gemCounts[3] > 0;
		if (secondMagicEnabled) {
			if (MapTile.player.followers[1] == null) {
				final MapTile h1 = obtainActor(20, 0);
				if (h1 != null) {
					h1.reset();
					MapTile.player.setFollower(h1, 1);
				}
			}
		}
		if (weaponMagicEnabled) {
			if (MapTile.player.followers[0] == null) {
				final MapTile h2 = obtainActor(6, 0);
				if (h2 != null) {
					h2.reset();
					MapTile.player.setFollower(h2, 0);
				}
			}
		}
		// Clearing the cached display value and text means the next comparison against them cannot
		// match.
		this.lastShownValue = -1;
		this.lastShownText = null;
		// Both flags are cleared, so the next call takes the saved-game path unless a caller sets
		// them again.
		GameCanvas.dialogOpen2 = false;
		GameCanvas.initialized2 = false;
	}

	/**
	 * Creates one actor for each fixed id and discards the result. It is called only from loadGame
	 * when nothing was preloaded.
	 */
	private static void registerPanels() {
		createActor(44, 0, false);
		createActor(47, 0, false);
		createActor(65, 0, false);
		createActor(64, 0, false);
		createActor(45, 0, false);
		createActor(17, 0, false);
		createActor(18, 0, false);
		createActor(19, 0, false);
		createActor(20, 0, false);
		createActor(24, 0, false);
		createActor(6, 0, false);
		createActor(5, 0, false);
		createActor(48, 0, false);
		createActor(49, 0, false);
	}

	/**
	 * Warms the image cache by requesting each id and ignoring the returned image. The same set
	 * includes the six ids that rebuildSlotsA and rebuildSlotsB handle.
	 */
	private static void registerItems() {
		GameCanvas.getImage(20);
		GameCanvas.getImage(54);
		GameCanvas.getImage(0);
		GameCanvas.getImage(2);
		GameCanvas.getImage(30);
		GameCanvas.getImage(32);
		GameCanvas.getImage(41);
		GameCanvas.getImage(43);
		GameCanvas.getImage(42);
		GameCanvas.getImage(45);
		GameCanvas.getImage(46);
		GameCanvas.getImage(47);
		GameCanvas.getImage(24);
		GameCanvas.getImage(23);
		GameCanvas.getImage(22);
		GameCanvas.getImage(27);
		GameCanvas.getImage(34);
		GameCanvas.getImage(33);
		GameCanvas.getImage(29);
		GameCanvas.getImage(8);
		GameCanvas.getImage(17);
		GameCanvas.getImage(15);
		GameCanvas.getImage(11);
		GameCanvas.getImage(1);
		GameCanvas.getImage(12);
		GameCanvas.getImage(10);
		GameCanvas.getImage(14);
		GameCanvas.getImage(5);
		GameCanvas.getImage(13);
		GameCanvas.getImage(16);
		GameCanvas.getImage(18);
		GameCanvas.getImage(44);
		GameCanvas.getImage(9);
		GameCanvas.getImage(4);
		GameCanvas.getImage(28);
		GameCanvas.getImage(21);
	}

	/**
	 * Releases six cached images; rebuildSlotsB reloads exactly the same ids, so the two are meant
	 * to be called as a pair.
	 */
	public static void rebuildSlotsA() {
		GameCanvas.clearImage(41);
		GameCanvas.clearImage(43);
		GameCanvas.clearImage(42);
		GameCanvas.clearImage(45);
		GameCanvas.clearImage(46);
		GameCanvas.clearImage(47);
	}

	public static void rebuildSlotsB() {
		GameCanvas.getImage(41);
		GameCanvas.getImage(43);
		GameCanvas.getImage(42);
		GameCanvas.getImage(45);
		GameCanvas.getImage(46);
		GameCanvas.getImage(47);
	}

	/**
	 * Tears down the play session built by loadGame; it is called from exitState for screen 10 and
	 * from drawGameOver. Animations are cleared only when they were loaded per scene, which
	 * matches the condition loadGame uses to load them.
	 */
	private static void resetGame() {
		isTransition = false;
		effectSprite = null;
		GameCanvas.getInstance().player = null;
		GameCanvas.resetCamera();
		GameCanvas.clearObjects();
		GameCanvas.clearGroups();
		if (!Config.preloadAll) {
			GameCanvas.clearAnims();
		}
		GameCanvas.resetLayout();
		GameCanvas.clearMapData();
		GameCanvas.releaseMapState();
		GameCanvas.stopScript();
		GameCanvas.hasBounds = false;
		eventLines = null;
		// Gem effect actors are dropped so that none survive into the next session.
		final MapTile[] e = gemEffects;
		for (int i = 0; i < gemEffects.length; ++i) {
			e[i] = null;
		}
	}

	/**
	 * Dialog results are handled before anything is drawn, and frameCounter2 counts every paint,
	 * including loading and paused frames. The loading and paused views stop the frame early.
	 * Every world screen (10 and 41 to 44) first gives drawGameOver the chance to take over the
	 * frame.
	 */
	public final void paint(Graphics g) {
		this.handleDialogResult();
		++GameCanvas.frameCounter2;
		g.setFont(GameCanvas.font);
		if (GameCanvas.inLoading) {
			this.drawLoadingScreen(g);
			return;
		}
		if (this.paused) {
			this.fillScreen(g, 0);
			g.setColor(16777215);
			// Centres the text horizontally: (240 - width) >> 1. Anchor 20 is TOP plus LEFT.
			g.drawString("Tạm ngừng", 240 - g.getFont().stringWidth("Tạm ngừng") >> 1, 160, 20);
			this.drawStopButton(g);
			return;
		}
		switch (screenState) {
			case 47: {
				this.drawMenuButtons(g);
				this.hasPendingInput();
				break;
			}
			case 46: {
				this.baseControl(g);
				this.tick();
				break;
			}
			case 6: {
				this.drawSaveScreen(g);
				this.renderer.update();
				break;
			}
			case 5: {
				this.drawSaveScreen(g);
				this.renderer.update();
				break;
			}
			case 10: {
				if (GameCanvas.drawGameOver(g)) {
					return;
				}
				// While updateDialogs returns true, actors and combos are frozen, but the world is
				// still drawn behind the dialog.
				if (!this.updateDialogs()) {
					this.updateActors();
					this.tickCombo();
				}
				this.drawWorld(g);
				this.paintStatusBars(g);
				this.drawEnemyBar(g);
				this.drawPlayerLevel(g);
				this.drawCombo(g);
				this.drawPointer(g);
				this.drawPrevButton(g);
				this.drawNextButton(g);
				// Menu keys are ignored during a transition or an open dialog, and also while the
				// player has state 8. Key bit 32 opens the main menu and key bit 64 opens the
				// technique menu.
				if (!GameCanvas.isTransition && !GameCanvas.dialogActive) {
					if (this.isPressed(32)) {
						if (!MapTile.player.hasState(8)) {
							this.enterMainMenu();
						}
					} else if (this.isPressed(64) && !MapTile.player.hasState(8)) {
						this.enterTechMenu(0);
					}
				}
				this.paintScreen(g);
				this.paintDialogs(g);
				break;
			}
			case 41: {
				if (GameCanvas.drawGameOver(g)) {
					return;
				}
				this.drawWorld(g);
				this.updateMenu();
				this.paintMenu(g);
				// The clip is reset to the full screen after the menu, because the panel drawing
				// may narrow it and the buttons must draw anywhere.
				g.setClip(0, 0, 240, 320);
				this.drawHomeButton(g);
				this.drawPlayButton(g);
				this.paintScreen(g);
				break;
			}
			case 42: {
				if (GameCanvas.drawGameOver(g)) {
					return;
				}
				this.drawWorld(g);
				this.paintUpgrade(g);
				this.checkBackToTown();
				g.setClip(0, 0, 240, 320);
				this.drawHomeButton(g);
				this.drawPlayButton(g);
				this.paintScreen(g);
				break;
			}
			case 43: {
				if (GameCanvas.drawGameOver(g)) {
					return;
				}
				this.drawWorld(g);
				this.paintAppraisal(g);
				this.updateHeroPanel();
				this.paintScreen(g);
				break;
			}
			case 44: {
				if (GameCanvas.drawGameOver(g)) {
					return;
				}
				this.drawWorld(g);
				this.paintShop(g);
				this.checkReturnToMap();
				this.paintScreen(g);
				break;
			}
			case 2: {
				this.fillScreen(g, 0);
				GameCanvas.drawMusicPrompt(g);
				this.drawHomeButton(g);
				this.drawStopButton(g);
				// Both answers close the prompt and open the menu. Key 32 turns sound on and key
				// 64 turns it off.
				if (this.isPressed(32)) {
					GameCanvas.closeSoundAndShowMenu();
					soundEnabled = true;
				} else if (this.isPressed(64)) {
					GameCanvas.closeSoundAndShowMenu();
					soundEnabled = false;
				}
				break;
			}
			case 45: {
				this.drawFade(g);
				// Anchor 40 is RIGHT plus BOTTOM, so the image's bottom-right corner sits at the
				// screen corner.
				g.drawImage(GameCanvas.getImage(60), 240, 320, 40);
				this.drawMenuButtons(g);
				// Menu input is handled only when nothing is pending. This keeps a pending action
				// from being overridden in the same frame.
				if (!this.hasPendingInput()) {
					this.handleMenuInput();
				}
				break;
			}
			case 50: {
				soundManager.render(g);
				soundManager.skipIntro();
				break;
			}
			case 13: {
				break;
			}
			case 48: {
				this.drawWorld(g);
				this.drawMenuList(g);
				this.drawMenuButtons(g);
				if (!this.hasPendingInput()) {
					this.handleOptionsInput();
				}
				g.setClip(0, 0, 240, 320);
				this.drawHomeButton(g);
				this.drawPlayButton(g);
				this.paintScreen(g);
				break;
			}
			case 1: {
				this.drawIntro(g);
				break;
			}
			case 52: {
				this.drawHelp(g);
				this.updateHelp();
				break;
			}
			case 51: {
				this.drawPaused(g);
				this.updatePaused();
				break;
			}
			case 14: {
				break;
			}

			// Screen 49, which the constructor requests, never draws anything. Its first paint
			// moves straight on to screen 1.
			case 49: {
				this.setScreen(1, 6, null);
				break;
			}
		}
	}
}
