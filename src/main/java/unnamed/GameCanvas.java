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
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Stack;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameCanvas extends Canvas implements Runnable {


	/**
	 * Each key constant is a separate bit, so several keys can be OR-ed into one mask such as
	 * keysDown.
	 */
	public static final int KEY_NORMAL = 0;
	public static final int KEY_LEFT = 1;
	public static final int KEY_RIGHT = 2;
	public static final int KEY_UP = 4;
	public static final int KEY_DOWN = 8;
	public static final int KEY_FIRE = 16;
	public static final int KEY_TALK = 32;
	public static final int KEY_INVENTORY = 64;

	public static final int KEY_W = 65536;
	public static final int KEY_D = 524288;
	public static final int KEY_P = 1048576;

	public static final int KEY_1 = 4096;
	public static final int KEY_3 = 8192;
	public static final int KEY_7 = 16384;
	public static final int KEY_9 = 32768;

	/**
	 * The ring queue keeps one slot empty to tell full from empty, so it holds at most 31 pending
	 * snapshots.
	 */
	private static final int KEY_QUEUE_SIZE = 32;
	public static final int REPEAT_DELAY = 4;
	public static final int REPEAT_COOLDOWN = 2;
	/**
	 * keysDown is the mask taken by the latest updateInput; keysPressed and keysReleased are the
	 * bits that turned on or off in that update.
	 */
	public static int keysDown;
	public static int keysReleased;

	/**
	 * Face 0, style 0 and size 8 are the MIDP constants for the system face, plain style and small
	 * size.
	 */
	public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static Font font = GameCanvas.smallFont;
	/**
	 * Field initializers run in textual order, so font is already assigned when this width is
	 * measured on a CJK ideograph.
	 */
	public static final int chineseCharWidth = GameCanvas.font.charWidth('\u4e2d');
	/**
	 * Assigned in the static block below, after font is set.
	 */
	public static final int fontHeight;
	public static Main game;
	public boolean paused;
	public static boolean stopped;
	public static boolean continueGame;
	public static boolean loadPending;
	public static boolean newGame;
	public static boolean gameOver;
	public static int gameOverTimer;
	public static int mapIndex;
	public static int mapX;
	public static int mapY;
	public static int mapZ;
	public static int[] actorStartX;
	public static int[] actorStartY;
	public static int frameTick;
	public static Formula formula;
	public static Actor[] sprites;
	public static int spriteCount;
	/**
	 * 200 shorts; resetScriptVars sets entries 0 and 1 to 1 and all others to 0.
	 */
	public static final short[] scriptVars;
	public static int eventCount;
	public static int currentEvent;
	public static int scriptLine;
	public static short[][][] scriptEvents;
	public static short[] drawOrder;
	public static boolean scriptRunning;
	public static boolean firstVisit;
	public static int loopTarget;
	public static int loopCount;
	public static Actor currentTile;
	public static Actor lockedActor;
	public static Vector messageQueue;
	public int previousScreen;
	public static int screenState;
	private int leavingScreen;
	private int pendingScreen;
	public static int screenTicks;
	public int loadFlags;
	public volatile boolean screenSwitched;
	public static boolean inLoading;
	public boolean preloading;
	public volatile int loadProgress = 0;
	public int progressStep = 1;
	public static boolean transitionPending;
	public static boolean transitionDone;
	public static int transitionType;
	public static int fadeLevel;
	public static int curtainWidth;
	public static boolean revealing;
	public static boolean inputReleased;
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
	public static short[] cameraBounds;
	public static int cameraX;
	public static int cameraY;
	public static int cameraTargetX;
	public static int cameraTargetY;
	public static int shakeCount;
	public static Actor cameraTarget;
	public static boolean cameraSettled;
	public static int tileShiftX;
	public static int tileShiftY;
	public static boolean useImageCache;
	public static short[][][] mapLayers;
	public static Image[] tileImages;
	public static byte[] sheetCols;
	public static boolean fullRedraw;
	public static boolean halfHeightTiles;
	public static int layerCount;
	public static short[] layerHeights;
	public static short[] layerWidths;
	public static byte[] layerTileW;
	public static byte[] layerTileH;
	public static byte[] layerFlags;
	public static Image backBuffer;
	public static Graphics backGraphics;
	public static int cacheWidth;
	public static int cacheHeight;
	public static int mapHeight;
	public static int mapCols;
	public static int tileStepX;
	public static int tileH;
	public static int limitX;
	public static int limitY;
	public static int cacheRowTiles;
	public static int cacheColTiles;
	public static int cachedFirstCol;
	public static int cachedLastCol;
	public static int cachedFirstRow;
	public static int cachedLastRow;
	public static int layer1Rows;
	public static int layer1Cols;
	public static int layer1TileW;
	public static int layer1TileH;
	public static int layer1Cells;
	public static String[] stringTable;
	public static byte[] byteTable;
	public static int sceneLeadByteCount;
	public static byte[] sceneLeadBytes;
	public static int objectCount;
	public static int animIndexCount;
	public static short[] animIndices;
	public static int[] actorStartActions;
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
	public static Actor[] actorPool;
	public static Actor[] drawList;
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
	public static boolean soundOn;
	public static int keysPressed;
	public static int doublePressKeys;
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
	public static int speedLineFrames;
	public static int fadeStep;
	public static int fadeColor;
	public static boolean colorCycleOn;
	public static int colorIndex;
	public static int colorCycleCount;
	public static int colorCycleLimit;
	public static int[] colorCycle;
	/**
	 * Two text lines plus one pixel each, plus 10; with a 16-pixel font this is 17 * 2 + 10 = 44,
	 * which makes messageBoxY 320 - 44 = 276.
	 */
	public static final int messageBoxHeight;
	public static final int messageBoxY;
	private static String[] lines;
	public static boolean dialogOpen;
	private static String dialogText;
	private static int textX;
	private static int textY;
	private static int lineWidth;
	private static int textPos;
	private static int linesPerPage;
	private static int firstLine;
	private static int lineCount;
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
	public static int rangeX;
	public static int rangeLine;
	public static boolean inColorTag;
	public static boolean rangeOpen;
	public static int[][] rangeTable;
	public static int[][] lineColors;
	public static int textBlockHeight;
	public static int lineSpacing;
	public static int noticeY;
	public static int noticeAlign;
	public static String[] noticeLines;
	public static int noticeTicks;
	public static boolean noticeOn;
	public static int textPageState;
	public static Mission currentMission;
	public static boolean timedDialogOn;
	public static int dialogStyle;
	public static int dialogAlign;
	public static int dialogTicks;
	public static boolean dialogCentered;
	public static short dialogDuration;
	public static int moveMode;
	public static Actor bossActor;
	public static int menuTab;
	public static boolean inSubMenu;
	public static int panelWidth;
	public static int panelHeight;
	public static int panelX;
	public static int panelY;
	public static final String[] tabNames;
	public static int tabBarX;
	public static int tabBarY;
	public static BitmapFont statFont;
	public static BitmapFont goldFont;
	public static int curHp;
	public static int curMaxHp;
	public static int gold;
	public static int turnStep;
	public static int curExp;
	public static int expNeeded;
	public static int shownLevel;
	public static int shownLife;
	public static int shownMaxLife;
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
	public static String lifeText;
	public static int statLabelWidth;
	public static Inventory bag;
	public static TextPanel dialogBox;
	public static int panelIndex;
	public static Item[] equipSlots;
	public static int[][] slotPositions;
	public static int equipCursor;
	public static boolean equipFocused;
	private static int partyIndex;
	private static BitmapFont numberRenderer;
	public static TextPanel questPanel;
	public static Inventory catalogShop;
	public static Stack dialogStack;
	public static boolean expBoostActive;
	public static final String[] uiTexts;
	public static final int[] upgradeSlotMap;
	public static final int[] washSlotMap;
	public static boolean targetIsEquipped;
	public static boolean enhanceMode;
	public static int confirmAction;
	public static int appraisalTier;
	public static int appraisalResult;
	public static int[] appraisalChoices;
	public static boolean menuOpen;
	public static boolean buyListShown;
	public static Inventory shopPanel;
	public static Inventory activePanel;
	public static final String[] tradeLabels;
	public static String[] dialogOptions;
	public static Actor[] dialogTargets;
	public int hudLevel;
	public String hudLevelText;
	public static Actor effectSprite;
	public Actor lastHitEnemy;
	public static int goldCounter;
	public static final int[] slotOrder;
	public static short[] gemCounts;
	public static Skill[] disciples;
	public static int[] discipleLevels;
	public static int[] discipleExp;
	public static int[] skillCooldowns;
	public static Actor[] skillEffects;
	public static boolean[] skillEffectActive;
	public static Mission pointerMission;
	public static Actor pointerTarget;
	public static Actor pointerArrow;
	public int menuIndex;
	public int[] menuItems;
	public int fadeAlpha;
	public int shakeTimer;
	private String[] helpLines;
	public TextPage textPage;
	public String[] helpTexts;
	public int returnScreen;
	public static int[] saveData;
	public static int equipDataOffset;
	public static SaveStore saveStore;
	public static int purchaseDone;
	public static String[] slotLabels;
	public static int selectedSlot;
	public static final String[] menuLabels;
	public int listHeight;
	public static int musicTrack;
	public static int musicLoops;
	public static int sceneTrack;
	public static boolean musicPending;
	private static String[] wrappedLines;
	private static int pagedTextPos;
	public static Vector lineBuffer;
	private static String textBody;
	private static int textWidth;
	private static int linesLeft;
	private static int pagedLines;
	private static int revealedLines;
	private static int revealTimer;
	public static int iconId;
	public static int comboCount;
	public static String comboText;
	public static int comboTimer;
	public static IntroScene introScene;
	public static Billing billing;
	public static boolean purchaseOk;
	public static boolean purchaseEnded;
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
		newGame = true;
		mapX = -1;
		mapY = -1;
		mapZ = -1;
		formula = new Formula();
		sprites = new Actor[300];
		scriptVars = new short[200];
		currentEvent = -1;
		scriptLine = -1;
		scriptRunning = false;
		messageQueue = new Vector();
		transitionDone = true;
		transitionType = -1;
		animType = -1;
		animRepeat = 0;
		shakeOffsets = new byte[]{10, -8, 5, -5, 2, -2};
		smallShakeOffsets = new byte[]{4, -3, 2, -1};
		hasBounds = false;
		cameraBounds = new short[4];
		useImageCache = true;
		// Sized from ResourcePaths.paths, so that class must be loadable before this canvas class
		// finishes initializing.
		imageCache = new Object[ResourcePaths.paths.length];
		maxActors = 240;
		keyQueue = new int[KEY_QUEUE_SIZE];
		int[] sineTable = {0, 71, 142, 214, 285, 357, 428, 499, 570, 641, 711, 781, 851, 921, 990, 1060, 1128, 1197,
			1265, 1333, 1400, 1468, 1534, 1600, 1665, 1730, 1795, 1859, 1922, 1985, 2048, 2109, 2170, 2230, 2290, 2349,
			2407, 2464, 2521, 2577, 2632, 2686, 2740, 2793, 2845, 2896, 2946, 2995, 3043, 3091, 3137, 3183, 3227, 3271,
			3313, 3355, 3395, 3434, 3473, 3510, 3547, 3582, 3616, 3649, 3681, 3712, 3741, 3770, 3797, 3823, 3849, 3872,
			3895, 3917, 3937, 3956, 3974, 3991, 4006, 4020, 4033, 4045, 4056, 4065, 4073, 4080, 4086, 4090, 4093, 4095,
			4096};
		// Measured with the same font as fontHeight, so both values stay consistent if the font
		// changes.
		messageBoxHeight = (GameCanvas.font.getHeight() + 1) * 2 + 10;
		messageBoxY = 320 - GameCanvas.messageBoxHeight;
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
		// Three-pixel inset inside the panel: tabBarX = 40 and tabBarY = 64 with the values above.
		tabBarX = panelX + 3;
		tabBarY = panelY + 3;
		curHp = 100;
		curMaxHp = 100;
		gold = 0;
		// Every shown value starts at -1 so it differs from any real stat.
		shownLevel = -1;
		shownLife = -1;
		shownMaxLife = -1;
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
		slotPositions = new int[3][2];
		questPanel = new TextPanel();
		dialogStack = new Stack();
		uiTexts = new String[]{"Sử dụng", "Loại bỏ", "Hủy bỏ", "Cường hóa ", "Tẩy điểm ",
			"Trang bị", "Bán ", "ok", "ko",
			"Sơ cấp (500 lượng )", "Trung cấp (1000 lượng )", "Cao cấp (2000 lượng ) "
		};
		// The two maps hold consecutive, non-overlapping ids: 2 to 12 and 13 to 16.
		upgradeSlotMap = new int[]{2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
		washSlotMap = new int[]{13, 14, 15, 16};
		appraisalChoices = new int[4];
		tradeLabels = new String[]{"Mua ", "Bán "};
		// A permutation of 0 to 4 that swaps the middle positions: 0, 1, 4, 2, 3.
		slotOrder = new int[]{0, 1, 4, 2, 3};
		// Five parallel per-slot arrays that share one index; loadGame treats gemCounts[3] and
		// gemCounts[4] above zero as enabling followers.
		gemCounts = new short[5];
		disciples = new Skill[5];
		discipleLevels = new int[5];
		discipleExp = new int[5];
		skillCooldowns = new int[5];
		skillEffects = new Actor[5];
		skillEffectActive = new boolean[5];
		equipDataOffset = 22;
		menuLabels = new String[]{"Tiến vào trò chơi ", "Thủ tiêu lưu trữ", "ok", "ko"};
		lineBuffer = new Vector();
		introScene = new IntroScene();
		// Four entries, parallel with iconIds, icons and urls, which are also length 4.
		menuTitles = new String[]{"Vui vẻ MM tụ hội", "\u53cd\u605024\u5c0f\u65f6", "Chinh đồ - thiên tử truyền kỳ", "Phản chỉ tinh anh - trang giáp trọng yếu "};
		String[] blanks = {"", "", ""};
		iconIds = new int[]{61, 62, 63, 64};
	}

	/**
	 * Shown on every frame while gameOver is set, in place of the world screen. It returns
	 * true so the caller skips its own drawing. Anchor 33 is HCENTER plus BOTTOM, so the text is
	 * centred horizontally with its bottom edge at y 160.
	 */
	private static boolean drawGameOver(Graphics g) {
		if (GameCanvas.gameOver) {
			GameCanvas.drawBackground(g);
			g.setColor(8273245);
			g.drawString("Trò chơi kết thúc", 120, 160, 33);
			// The comparison uses the value before the increment. Starting from 0, the reset runs
			// on the 42nd frame. The timer is not cleared here.
			if (GameCanvas.gameOverTimer++ > 40) {
				GameCanvas.gameOver = false;
				// Pending dialogs are dropped before the session is torn down and screen 0 is
				// entered.
				dialogStack.removeAllElements();
				resetGame();
				GameCanvas.getInstance().openTitleMenu(0);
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
		this.setFullScreenMode(true);
		resetScriptVars();
		GameCanvas.billing = new Billing(g, this, "ARPGSMS", 240, 320);
		new Thread(this).start();
	}

	/**
	 * Resets the script variables. Index 2 is set explicitly, so the loop starts at 3. Called by the
	 * constructor and by every loadGame, so each session starts from the same weights.
	 */
	private static void resetScriptVars() {
		GameCanvas.scriptVars[0] = 1;
		GameCanvas.scriptVars[1] = 1;
		GameCanvas.scriptVars[2] = 0;
		for (int i = 3; i < GameCanvas.scriptVars.length; ++i) {
			GameCanvas.scriptVars[i] = 0;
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
				helpTexts = HelpTexts.getHelpTexts();
				this.textPage = new TextPage();
				// The height rounds 275 down to a whole number of text rows and adds 4. For a
				// 16-pixel font, a row is 18 pixels: 275 / 18 = 15, then 15 * 18 + 4 = 274. Screen
				// 5 shows text entry 1 and screen 6 shows entry 0.
				this.textPage.setup(8, 20, 224, 275 / (GameCanvas.font.getHeight() + 2) * (GameCanvas.font.getHeight() + 2) + 4, GameCanvas.font, helpTexts[1], 8273245, true, true);
				break;
			}
			case 6: {
				helpTexts = HelpTexts.getHelpTexts();
				this.textPage = new TextPage();
				this.textPage.setup(8, 20, 224, 275 / (GameCanvas.font.getHeight() + 2) * (GameCanvas.font.getHeight() + 2) + 4, GameCanvas.font, helpTexts[0], 8273245, true, true);
				break;
			}
			case 25: {
				break;
			}
			case 99: {
				this.loadMenuResources();
				break;
			}
			case 47: {
				this.loadSlotLabels();
				break;
			}
			case 45: {
				// The image 60 loaded here is drawn by paint in screen 45, anchored at the
				// bottom-right corner.
				this.preloadImages();
				this.loadSlotLabels();
				GameCanvas.getImage(60);
				break;
			}
			case 50: {
				introScene.load();
				this.loadSlotLabels();
				break;
			}
			case 49: {
				GameCanvas.getImage(55);
				GameCanvas.getImage(56);
				GameCanvas.getImage(19);
				// Both dialog boxes are created before the optional preload, so they exist
				// whichever way Config.preloadAll is set.
				statFont = new BitmapFont(7, BitmapFont.styles[0]);
				goldFont = new BitmapFont(3, BitmapFont.styles[1]);
				// When everything is preloaded here, loadGame skips its own per-scene animation,
				// item and panel loading. The return acts the same as break, because nothing
				// follows the switch.
				if (Config.preloadAll) {
					GameCanvas.preloadPlayImages();
					this.loadAnimTable();
					this.buildAnimFrames(anims);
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
	 * The order matters: loadScene uses mapIndex, which the new-game or save branch sets just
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
		// in loadGame(reload, apply).
		setEquipSlot(0, new Item());
		setEquipSlot(1, new Item());
		setEquipSlot(2, new Item());
		EnemyLoader.load("/Enemy.bin");
		Skill.load("/Skill.bin");
		Offer.load("/Fee.bin");
		// Offer.offers is read right after Offer.load fills it. If offer 11 is already purchased,
		// the experience boost is switched on for the session.
		Offer offer = Offer.offers[11];
		if (GameCanvas.billing.isPurchased(offer.id + 1, offer.messageCount)) {
			setExpBoost(true);
		}
		GameCanvas.gameOver = false;
		resetScriptVars();
		for (int i = 0; i < gemCounts.length; ++i) {
			gemCounts[i] = 0;
		}
		int objectsEnd = 0;
		int level = 0;
		// newGame is true when the class first loads and is cleared at the end of this method,
		// so it marks a new game. A new game zeroes progress, gold and gems. It also sets the
		// saved position to -1 so the player is not moved later.
		if (newGame) {
			turnStep = 1;
			GameCanvas.mapIndex = 0;
			GameCanvas.mapX = (GameCanvas.mapY = -1);
			turnStep = 0;
			curExp = (expNeeded = 0);
			GameCanvas.goldCounter = 0;
			GameCanvas.purchaseDone = 0;
			GameCanvas.gold = 0;
			GameCanvas.curHp = 100;
			for (int i2 = 0; i2 < gemCounts.length; ++i2) {
				gemCounts[i2] = 0;
			}
			this.resetDisciples();
		} else {
			this.resetDisciples();
			// In a saved game, slot 16 of the save record gives the scene index passed to
			// loadScene and loadMapLayers.
			GameCanvas.mapIndex = GameCanvas.saveStore.getData()[16];
		}
		// When a save is being continued, the backup is restored first if requested. The gold
		// counter is then taken from slot 17 of the fresh read.
		if (GameCanvas.continueGame) {
			if (GameCanvas.loadPending) {
				GameCanvas.saveStore.load();
			}
			final int[] array2 = GameCanvas.saveStore.getData();
			GameCanvas.goldCounter = array2[17];
		}
		initActors();
		loadScene(GameCanvas.mapIndex);
		objectsEnd = readObjects();
		level = readGroups(objectsEnd);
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
		GameCanvas.loadMapLayers(0, GameCanvas.mapIndex);
		initMapMetrics();
		GameCanvas.drawCount = 0;
		GameCanvas.actorCount = 0;
		// Per-object tables are reallocated each load to match the new objectCount. The action
		// table starts at -1 and the tile table at 0.
		GameCanvas.actorStartActions = new int[GameCanvas.objectCount];
		actorTiles = new int[objectCount];
		for (int i2 = 0; i2 < objectCount; ++i2) {
			GameCanvas.actorStartActions[i2] = -1;
			GameCanvas.actorTiles[i2] = 0;
		}
		// Every one of the first objectCount pool actors is renumbered, reset, passed to
		// collectVisible and counted. As a result, actorCount ends equal to objectCount.
		for (int i2 = 0; i2 < objectCount; ++i2) {
			GameCanvas.actorPool[i2].setIndex(i2);
			GameCanvas.actorPool[i2].reset();
			if (GameCanvas.actorStartActions[i2] != -1) {
				if (GameCanvas.actorPool[i2].state != 2) {
					GameCanvas.actorPool[i2].action = GameCanvas.actorStartActions[i2];
					GameCanvas.actorPool[i2].x = GameCanvas.actorStartX[i2];
					GameCanvas.actorPool[i2].y = GameCanvas.actorStartY[i2];
					GameCanvas.actorPool[i2].z = 0;
				}
			}
			collectVisible(i2);
			++GameCanvas.actorCount;
		}
		// Both saved coordinates must be set. A new game leaves them at -1, so the player keeps
		// the position the scene gave it.
		if (GameCanvas.mapX != -1 && GameCanvas.mapY != -1) {
			Actor.player.x = GameCanvas.mapX;
			Actor.player.y = GameCanvas.mapY;
			Actor.player.z = 0;
		}
		// The camera is attached to the player only after the player's final position is known.
		follow(Actor.player, true);
		if (GameCanvas.continueGame) {
			this.loadGame(GameCanvas.loadPending, true);
		}
		// A new game forces the player to level 1 and zeroes the gem counts again, after stats,
		// disciple levels and experience needs are recomputed. A saved game keeps its restored
		// level and only recomputes.
		if (GameCanvas.newGame) {
			Actor.player.level = 1;
			Actor.player.recalculate();
			applyDiscipleLevels(GameCanvas.discipleLevels);
			updateExpNeeded();
			Actor.resetAll();
			final short[] gems = GameCanvas.gemCounts;
			for (int n3 = 0; n3 < GameCanvas.gemCounts.length; ++n3) {
				gems[n3] = 0;
			}
		} else {
			Actor.player.recalculate();
			applyDiscipleLevels(GameCanvas.discipleLevels);
			updateExpNeeded();
		}
		// The player's look comes from the sprite of the item in equipment slot 0. If that slot is
		// empty (id -1), look 17 is used.
		Actor.player.setLook((GameCanvas.equipSlots[0].id != -1) ? GameCanvas.equipSlots[0].spriteId : 17);
		if (!Config.preloadAll) {
			GameCanvas.preloadPlayImages();
			GameCanvas.preloadActorAnims();
		}
		GameCanvas.effectSprite = GameCanvas.createActor(16, 8, false);
		// Followers are attached only when the matching gem count is positive and the slot is
		// still empty. If obtainActor returns null, the follower is skipped without error. Slot 0
		// uses actor 6 and slot 1 uses actor 20.
		boolean weaponMagicEnabled = GameCanvas.gemCounts[4] > 0;
		boolean secondMagicEnabled = GameCanvas.gemCounts[3] > 0;
		if (secondMagicEnabled) {
			if (Actor.player.children[1] == null) {
				final Actor h1 = obtainActor(20, 0);
				if (h1 != null) {
					h1.reset();
					Actor.player.setFollower(h1, 1);
				}
			}
		}
		if (weaponMagicEnabled) {
			if (Actor.player.children[0] == null) {
				final Actor h2 = obtainActor(6, 0);
				if (h2 != null) {
					h2.reset();
					Actor.player.setFollower(h2, 0);
				}
			}
		}
		// Clearing the cached display value and text means the next comparison against them cannot
		// match.
		this.hudLevel = -1;
		this.hudLevelText = null;
		// Both flags are cleared, so the next call takes the saved-game path unless a caller sets
		// them again.
		GameCanvas.newGame = false;
		GameCanvas.continueGame = false;
	}

	/**
	 * Creates one actor for each fixed id and discards the result. It is called only from loadGame
	 * when nothing was preloaded.
	 */
	private static void preloadActorAnims() {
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
	 * includes the six ids that releasePortraits and loadPortraits handle.
	 */
	private static void preloadPlayImages() {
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
	 * Releases six cached images; loadPortraits reloads exactly the same ids, so the two are meant
	 * to be called as a pair.
	 */
	public static void releasePortraits() {
		GameCanvas.clearImage(41);
		GameCanvas.clearImage(43);
		GameCanvas.clearImage(42);
		GameCanvas.clearImage(45);
		GameCanvas.clearImage(46);
		GameCanvas.clearImage(47);
	}

	public static void loadPortraits() {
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
		GameCanvas.getInstance().lastHitEnemy = null;
		GameCanvas.resetCamera();
		GameCanvas.clearObjects();
		GameCanvas.clearGroups();
		if (!Config.preloadAll) {
			GameCanvas.clearAnims();
		}
		GameCanvas.resetActorPool();
		GameCanvas.clearMapData();
		GameCanvas.releaseMap();
		GameCanvas.stopScript();
		GameCanvas.hasBounds = false;
		slotLabels = null;
		// Gem effect actors are dropped so that none survive into the next session.
		final Actor[] e = skillEffects;
		for (int i = 0; i < skillEffects.length; ++i) {
			e[i] = null;
		}
	}

	/**
	 * Music requests are handled before anything is drawn, and frameTick counts every paint,
	 * including loading and paused frames. The loading and paused views stop the frame early.
	 * Every world screen (10 and 41 to 44) first gives drawGameOver the chance to take over the
	 * frame.
	 */
	public final void paint(Graphics g) {
		this.updateMusic();
		++GameCanvas.frameTick;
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
				this.paintDimmedDialogs(g);
				this.updateMenuDialogs();
				break;
			}
			case 46: {
				this.drawSoundMenu(g);
				this.updateSoundMenu();
				break;
			}
			case 6: {
				this.drawInfoScreen(g);
				this.textPage.update();
				break;
			}
			case 5: {
				this.drawInfoScreen(g);
				this.textPage.update();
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
				this.drawLastHitEnemyBar(g);
				this.drawCombo(g);
				this.drawPointer(g);
				this.drawPrevButton(g);
				this.drawNextButton(g);
				// Menu keys are ignored during a transition or an open dialog, and also while the
				// player has state 8. KEY_TALK opens the main menu and KEY_INVENTORY opens the
				// technique menu.
				if (!GameCanvas.isTransition && !GameCanvas.dialogOpen) {
					if (this.isPressed(KEY_TALK)) {
						if (!Actor.player.hasFlag(8)) {
							this.enterMainMenu();
						}
					} else if (this.isPressed(KEY_INVENTORY) && !Actor.player.hasFlag(8)) {
						this.enterSystemMenu(0);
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
				this.paintPanel(g);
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
				this.paintTradePanel(g);
				this.updateTradePanel();
				this.paintScreen(g);
				break;
			}
			case 44: {
				if (GameCanvas.drawGameOver(g)) {
					return;
				}
				this.drawWorld(g);
				this.paintOverlay(g);
				this.checkReturnToMap();
				this.paintScreen(g);
				break;
			}
			case 2: {
				this.fillScreen(g, 0);
				GameCanvas.drawMusicPrompt(g);
				this.drawHomeButton(g);
				this.drawStopButton(g);
				// Both answers close the prompt and open the menu. KEY_TALK turns sound on and
				// KEY_INVENTORY turns it off.
				if (this.isPressed(KEY_TALK)) {
					GameCanvas.startIntro();
					soundOn = true;
				} else if (this.isPressed(KEY_INVENTORY)) {
					GameCanvas.startIntro();
					soundOn = false;
				}
				break;
			}
			case 45: {
				this.drawTitleMenu(g);
				// Anchor 40 is RIGHT plus BOTTOM, so the image's bottom-right corner sits at the
				// screen corner.
				g.drawImage(GameCanvas.getImage(60), 240, 320, 40);
				this.paintDimmedDialogs(g);
				// Menu input is handled only when nothing is pending. This keeps a pending action
				// from being overridden in the same frame.
				if (!this.updateMenuDialogs()) {
					this.handleMenuInput();
				}
				break;
			}
			case 50: {
				introScene.render(g);
				introScene.skipIntro();
				break;
			}
			case 13: {
				break;
			}
			case 48: {
				this.drawWorld(g);
				this.drawMenuList(g);
				this.paintDimmedDialogs(g);
				if (!this.updateMenuDialogs()) {
					this.handleSystemMenuInput();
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
				this.restoreMenu();
				break;
			}
			case 51: {
				this.drawPaused(g);
				this.resumeFromPause();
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

	// ---- Paint, the event script, pause and screen loading ----
	/*
	 * Runs a canvas game on one main thread that takes turns doing loading work and drawing frames;
	 * nearly all game state lives in static fields that every method shares. Screen changes go through
	 * setScreen, which records the current and pending screens and starts the loader. updateLoading
	 * then exits the old state, enters the new one and makes the new screen current. Event scripts are
	 * decoded from a byte table into arrays of short instructions per event, and stepScript,
	 * execScript and advanceScript walk them one instruction at a time. Each frame, the live part of
	 * the actor pool is updated, culled, filtered and sorted before drawing.
	 */
   /**
    * Draws the overlays in a fixed order: the transition first, then at most one of dialog,
    * message box or notice, then the flash while inputReleased holds. The priority is
    * timedDialogOn, then dialogOpen, then noticeOn.
    */
   private void paintScreen(Graphics g) {
    if (transitionPending) {
        updateTransition();
    }

    // The transition is drawn every frame, but it advances only while a transition is pending.
    drawTransition(g);

    if (timedDialogOn) {
        drawDialog(g);
        updateDialog();
    } else if (dialogOpen) {            // hội thoại thường
        if (!dialogClosing) {
            drawMessageBox(g);
            handleScrollInput();
        }
    } else if (noticeOn) {
        // textPageState picks the notice style. With 0 the notice is updated and then drawn; with 1
        // the paged text is drawn and then updated; any other value shows nothing.
        switch (textPageState) {
            case 0:
                updateNotice();
                drawNotice(g);
                break;
            case 1:
                drawTextPage(g);
                updateTextScroll();
                break;
        }
    }

    if (inputReleased) {
        drawFlash(g);
    }
}
   
   /**
    * Rebuilds drawList from scratch using this frame's updated actors. An actor is kept only if
    * its index is not negative, hasFlag(80) is false, it has an animation and bit 0 of that
    * animation's flags is clear.
    */
   private static void collectDrawable() {
	    drawCount = 0;
	    for (int i = 0; i < spriteCount; i++) {
	    	Actor a;
	        if ((a=sprites[i]).index > -1 && !a.hasFlag(80) && a.anim != null
	        		&& (a.anim.flags & 1) == 0)
	            drawList[drawCount++] = a;
	    }
	}

/**
 * Runs one actor frame: it admits pending actors, updates the live ones, removes those marked 64,
 * then builds, sorts and prepares the draw list. Example admission: with actorCount 5, freeStart
 * 20 and freeCount 2, slot 20 swaps with 5 and slot 21 with 6. Their index fields become 5 and 6,
 * the entries swapped out to 20 and 21 are reset, freeStart ends at 22 and actorCount at 7.
 */
private static void updateActors() {
    spriteCount = 0;

    // Đưa actor mới tạo từ freeStart vào vùng sống
    if (freeCount > 0) {
        for (int k = 0; k < freeCount; k++) {
            int ai = actorCount + k;
            swapActors(actorPool, ai, freeStart);
            actorPool[ai].index = ai;
            actorPool[freeStart].reset();
            freeStart++;
        }
        actorCount += freeCount;
        freeCount = 0;
    }

    // Move mode 2 makes every live actor update, even off screen and not moving.
    boolean forceInit = moveMode == 2;

    // Cập nhật logic + thu thập actor cần vẽ
    for (int i = 0; i < actorCount; i++) {
    	Actor a = actorPool[i];
        // An actor passing this filter always enters sprites, but only enabled actors update.
        // Actors with a parent are skipped here; they update through their parent's children loop,
        // which scans the whole array and skips null slots.
        if (forceInit || a.alwaysUpdate || !a.isOffScreen() || a.isMoving()) {
            if (a.isEnabled()) {
                if (a.parent == null) a.update();
                if (a.childCount > 0) {
                    for (int k = 0; k < a.children.length; k++)
                        if (a.children[k] != null) a.children[k].update();
                }
            }
            sprites[spriteCount++] = a;
        }
    }

    // Xoá actor có cờ 64 khỏi pool
    for (int i = 0; i < actorCount; i++) {
    	Actor a;
        if ((a=actorPool[i]).hasFlag(64)) removeActor(a.index);
    }

    collectDrawable();

    // Sắp xếp danh sách vẽ
    if (drawCount > 0)
        sortTilesByX(drawList, 0, drawCount - 1);

    // Camera, animation and colour cycle update after all actor positions for the frame are final.
    updateCamera(false);
    updateAnim();
    updateColorCycle();
}

  /**
   * Draws the map, then actors in sorted order so later entries overlap earlier ones. Image 0 then
   * goes over them at the origin, and the colour-cycle layer is drawn last.
   */
  private static void drawWorld(Graphics g) {
    drawMap(g);
    for (int i = 0; i < drawCount; i++) {
    	Actor a =  drawList[i];
        a.draw(g);
    }
    g.drawImage(getImage(0), 0, 0, Graphics.TOP|Graphics.LEFT);
    drawColorCycleOverlay(g);
  }

    /**
     * Splash screen that counts frames in screenTicks, which setScreen resets to 0. Frames 1 to
     * 29 show image 59, frames 30 to 60 show image 65, and frame 61 requests screen 2 with flags 6
     * (exit and enter, no preload). With the 50 ms frame wait this lasts at least about three
     * seconds.
     */
    private void drawIntro(Graphics g) {
        
        screenTicks++;
        if (screenTicks > 60) {
            setScreen(2, 6, null);
            return;
        }
        // vẽ nền trắng / hình logo
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 240, 320);
        if (screenTicks < 30) {
            fillScreen(g, 0xFF9100);  // nền cam
            g.fillRect(0,0,240,320);
            // Both images are centred at 120,160, the middle of the 240 by 320 area.
            g.drawImage(getImage(59), 120, 160, Graphics.HCENTER|Graphics.VCENTER);
            return;
        }
        fillScreen(g, 0xFFFFFF);
        g.drawImage(getImage(65), 120, 160, Graphics.HCENTER|Graphics.VCENTER);        // logo chính
    }
 
	/**
	 * Main loop. While inLoading is set, this thread neither repaints nor waits; it spins on
	 * updateInput and updateLoading until loading clears. Once stopped is set, the loop ends and
	 * game.quit runs.
	 */
	public final void run() {
		for (;;) {
			if (stopped)
				break;
			updateInput();
			System.currentTimeMillis();
			if (inLoading) {
				updateLoading();
				continue;
			}
	         repaint();
	         // serviceRepaints blocks until the pending paint finishes, so each frame is fully
	         // drawn before the wait starts.
	         this.serviceRepaints();
			// Sleep one frame
			waitMillis(50);
		}
		game.quit();
	}
   
    /**
     * Waits by yielding in a loop rather than sleeping, and returns once the system clock shows at
     * least millis elapsed. The do-while yields at least once, even when millis is 0 or negative.
     */
    private static void waitMillis(int millis) {
      long frameStart = System.currentTimeMillis();

      do {
        Thread.yield();
      } while (System.currentTimeMillis() - frameStart < millis);
    }
   
   /**
    * Handles every opcode outside -1 to 4. A return keeps scriptLine where it is, so the same
    * instruction runs again on the next stepScript. A break falls through to the advanceScript at
    * the end. Waiting commands do their setup when firstVisit is true, clear it, then poll a
    * completion flag on later visits.
    */
   private static void runScriptCommand(short[] S) {
       switch (S[0]) {
      // Shows dialog string S[1] with style S[2] on the first visit, then advances once
      // timedDialogOn clears.
      case 6:
         if (firstVisit) {
         	firstVisit=false;
            startDialog(readString(S[1]), 210, 0, S[2], false);
            return;
         }else if(!timedDialogOn) 
            advanceScript();
           return;
         
      case 9:
    	  // Applies action S[1] once, then holds until transitionDone becomes true and falls through to
    	  // advance.
    	  if (firstVisit) {
        	  startTransition(S[1]);
    		  firstVisit=false;
    		  return;
    	  }else if(transitionDone){
    		 break;
    	  }
    	  return;
         
         // Resets the game, stores map coordinates S[2] to S[4] and loads screen 10 with flags 7
         // (preload, exit, enter); the script does not advance here.
         case 22:
        	 mapIndex= S[1];
			writeSave(false);
			resetGame();
			newGame=false;
			continueGame=true;
        	loadPending=false;
			mapX =S[2];
			mapY =S[3];
			mapZ =S[4];
			getInstance().setScreen(10, 7,null);
			return;
			
         // Sets the cursor only when S[2] is 0, but advances either way.
         case 16:
        	MusicPlayer.stopAll();
            int targetX = S[1];
            if (S[2] == 0) {
                musicTrack = targetX;
                musicLoops = -1;
                sceneTrack = targetX;
                musicPending = true;
            }
            advanceScript();
            return;
       // When S[2] is 0, equips a copy of template S[3] into slot S[1]; the previous item goes to
       // the bag if its id is not -1. Otherwise it moves slot S[1] into the bag and clears it. The
       // weapon sprite then comes from slot 0 after equipping, or becomes 17 after unequipping.
       case 30:
    	   short slot = S[2];
    	   if (slot==0){
    		   Item newItem = itemTemplates[S[3]].copy();
               if (equipSlots[S[1]].id!=-1)//da trang bi
            	   bag.add(equipSlots[S[1]]);
               setEquipSlot(S[1], newItem);
               Actor.player.setLook(equipSlots[0].spriteId);
    	   }else    {
   			bag.add(equipSlots[S[1]]);
   			equipSlots[S[1]].clear();
   			Actor.player.setLook(17);
        	   
           }
           
    	   advanceScript();
    	   return;
           
      case 33:
    	    slot = S[1];
    	   // On the first visit, only offer slots 0, 6, 7, 8 and 9 start a purchase; any other
    	   // value does nothing. Later visits wait for purchaseEnded, then advance if
    	   // purchaseOk is set and stop the script if it is not.
    	   if (firstVisit) {
    	       firstVisit=false;
    	       purchaseEnded=false;
    	       switch (slot) {
    	           case 6:startPurchase(Offer.offers[6]);return;
    	           case 9:startPurchase(Offer.offers[9]);return;
    	           case 8:startPurchase(Offer.offers[8]);return;
    	           case 7:startPurchase(Offer.offers[7]);return;
    	           case 0:startPurchase(Offer.offers[0]);return;
    	       }
    	       return;
    	   }else if(purchaseEnded){ // cancel
    		   if (purchaseOk) break;
    	       stopScript();
    	       return;
    	   }
    	   return;
		case 13:
			// Mission S[1] and actor S[2] become the hover pair only when the mission is in the
			// current mission's group. A type-47 marker is created when the hover pair is set,
			// matches the group and the current mission is active; otherwise the marker is
			// cleared. This command always advances.
			Mission mission = missions[S[1]];
  			if (currentMission!=null
              &&mission.id == currentMission.id) {
				pointerMission = mission;
				pointerTarget=GameCanvas.getActor(S[2]);
			}
           if (pointerMission != null
           	&&currentMission!=null
           	&& pointerMission.id == currentMission.id
           	&& currentMission.active
           	&& pointerTarget!=null) 
        	   pointerArrow = GameCanvas.createActor(47, 0, false);
           else
        	pointerArrow = null;
           break;
        
         case 23:
        	 // The first visit plays action S[2] on actor S[1] and turns it by rotate(direction,
        	 // 4) for the listed actions. Later visits count polls where loopDone is true and
        	 // advance once loopCount exceeds S[3]. Example: with S[3] = 2, it advances on the
        	 // poll after the counter reaches 3. A null lockedActor advances at once.
        	 if (firstVisit) {
        		 lockedActor=GameCanvas.findActor(S[1]);
            	 loopTarget=S[3];
            	 loopCount=0;
            	 lockedActor.setAction(S[2], true);
            	 switch (lockedActor.action) {
                 case 4 :
                 case 13:
                 case 9 :
                 case 10:
                 case 14:
                 case 15:
                 case 7 :
                 case 29:
                 case 22:
                 case 8 :lockedActor.setDirection(Actor.rotate(
            			 lockedActor.getDirection(),4));
            	 }
                firstVisit=false;
                return;
   			 }else if(lockedActor!=null){
   				if(loopCount>loopTarget ) break;
   				if(lockedActor.loopDone)
   				loopCount++;
   				
   			 }else break;
   			 return;
         case 21:
        	 // Moves actor S[1] and every non-null child to S[2],S[3], then advances.
        	 Actor actor = GameCanvas.findActor(S[1]);
            actor.x =S[2];
            actor.y = S[3];
            for (int k = 0; k < actor.children.length; k++) {
                if (actor.children[k] != null) {
                    actor.children[k].x =actor.x;
                    actor.children[k].y =actor.y;
                }
            }
            advanceScript();
            return;
         case 24:
        	 // An id of -1 means no actor, so the camera moves to zone S[2],S[3]; otherwise it
        	 // follows the actor. S[4] becomes the boolean argument (non-zero means true). Later
        	 // visits wait for cameraSettled.
        	 Actor followActor=null;
           int followTargetID = S[1];
           if (followTargetID == -1) {
               followActor = null;
           } else {
        	   followActor = getActor(followTargetID);
           }
           int zoneX = S[2];
           int zoneY = S[3];
           int multiplier = S[4];
           if (firstVisit) {
               if (followActor != null) {
                   follow(followActor, multiplier != 0);
               } else {
                   setCameraPosition(zoneX, zoneY, multiplier != 0);
               }
               firstVisit=false;
               return;
           } else if(!cameraSettled)
               return;
           break;
        
     // Sets flags 8 and 16 when S[2] and S[3] are 0, and flag 128 when S[4] is 1, then advances.
     case 8:
    	 Actor actorByID = getActor(S[1]);
    	 actorByID.setFlag(8, S[2]==0);
    	 actorByID.setFlag(16, S[3]==0);
    	 actorByID.setFlag(128, S[4]==1);
         
         break;
     case 10:
    	 // Subtype 1 starts a two-colour cycle and advances once colorCycleOn clears. Subtype 0
    	 // starts animation S[2] and advances once animDone is set. The inner breaks leave only
    	 // the inner switch, so the return after it stops a second advance.
    	 switch (S[1]) {
		case 1:
			if (firstVisit) {
				startColorCycle(S[2], new int[]{0xFFFFFF, 0xFF00FF});
				firstVisit = false;
	            return;
			}
			if (colorCycleOn==false) {
				advanceScript();
			}
			break;
		case 0:
			if (firstVisit) {
				startAnim(0, S[2], true);
	            firstVisit = false;
	            return;
			}
			if (animDone) {
				advanceScript();
				return;
			}
			break;

		default:
			break;
		}
          return;
      case 5:
    	  // Dialogue line. S[3] values 1 to 6 choose a portrait image id, and any other value
    	  // leaves it at -1. S[6] = 0 only raises dialogOpen without showing text. Later visits
    	  // advance once dialogOpen clears.
    	  if (firstVisit) {
    		  comboCount=0;
    		  Actor.startTalk();
    		  firstVisit=false;
    		  dialogClosing=false;
    		  short portraitId = -1;
              switch (S[3]) {
                  case 1: portraitId = 46; break;
                  case 2: portraitId = 43; break;
                  case 3: portraitId = 41; break;
                  case 4: portraitId = 47; break;
                  case 5: portraitId = 45; break;
                  case 6: portraitId = 42; break;
              }
              // When S[4] is not -1, a type-44 emote replaces any existing one on actor S[5] and
              // sits 45 pixels above it. S[4] = 0 maps to action 10, and each value n from 1 to 10
              // maps to action n-1.
              if(S[4]!=-1){
                  dialogClosing = (S[6] == 0);
                  Actor icon = getActor(S[5]);
                  if (icon.emote != null) icon.emote.remove();
                  icon.emote = obtainActor(44, 0);
                  if (icon.emote != null) {
                      icon.emote.activate();
                      icon.emote.resetAnimation();
                      icon.emote.x = icon.x;
                      icon.emote.y = icon.y - 25 - 20;
                      switch (S[4]) {
                          case 0: icon.emote.setAction(10, true); break;
                          case 1: icon.emote.setAction(0, true); break;
                          case 2: icon.emote.setAction(1, true); break;
                          case 3: icon.emote.setAction(2, true); break;
                          case 4: icon.emote.setAction(3, true); break;
                          case 5: icon.emote.setAction(4, true); break;
                          case 6: icon.emote.setAction(5, true); break;
                          case 7: icon.emote.setAction(6, true); break;
                          case 8: icon.emote.setAction(7, true); break;
                          case 9: icon.emote.setAction(8, true); break;
                          case 10: icon.emote.setAction(9, true); break;
                      }
                  }
              }
              if (dialogClosing) {
                  dialogOpen = true;
                  return;
              } else {
                  String name = readString(S[1]);
                  String text = readString(S[2]);
                  showTitledMessage(name, text, portraitId);
              }
              return;
    	  }else if(!dialogOpen){
    		  advanceScript();
    		  Actor.talking=false;
    	  }
    	  return;
   
     case 15:
         // Values 0 to 3 set moveMode, and mode 2 also sets bossActor to actor S[2]. Other values
         // leave moveMode unchanged; the script advances in every case.
         switch (S[1]) {
         case 0:moveMode=0;	break;
         case 1:moveMode=1;	break;
         case 2:moveMode=2;	
        	 bossActor=getActor(S[2]);
        	     	 break;
         case 3:moveMode=3;	break;
         default:break;
         }advanceScript();	return;
      case 19:
         // Item command for template S[1]. Subtype 0 advances at once, 1 grants S[3] of the item
         // and 2 removes it from the bag.
         int itemID = S[1];
         switch (S[2]) {
            case 0:
               advanceScript();
               return;
            case 1:
               if (firstVisit) {
                	firstVisit=false;
                  Item itemObject = itemTemplates[itemID].copy();
                  // Template id 35 adds S[3] to gold instead of going into the bag.
                  if (itemObject.id == 35) {//is gold
                     gold += S[3];
                     startDialog(new StringBuffer().append("Nh\u1eadn : Ti\u1ec1n x").append(S[3]).toString(), 210, 0, 2, true);
                     return;
                  }
                  itemObject.count=S[3];
                  // Item type 17 is added only while the bag holds fewer than 9 of that type.
                  // Otherwise no dialog opens, and the next visit advances as soon as
                  // timedDialogOn is false.
                  if (itemObject.id==17) {
                  if(bag.countById(17)<9){
                	  if (bag.add(itemObject))
                      startDialog("V\u1eadt ph\u1ea9m \u0111\u00e3 \u0111\u1ea7y . " , 210, 0, 2, true); //full
                     else
                      startDialog(new StringBuffer().append("Nh\u1eadn \uff1a").append(itemObject.name).append("x").append(S[3]).toString(), 210, 0, 2, true);
                     }
                  return;
                  }
                  // A true result from bag.add selects the first message, which the existing
                  // comment marks as the full-bag case.
                  if (bag.add(itemObject))
                      startDialog("V\u1eadt ph\u1ea9m \u0111\u00e3 \u0111\u1ea7y . " , 210, 0, 2, true); //full
                     else
                      startDialog(new StringBuffer().append("Nh\u1eadn \uff1a").append(itemObject.name).append("x").append(S[3]).toString(), 210, 0, 2, true);
                  return;
               }else if(!timedDialogOn) {
               	advanceScript();
               }return;
            case 2:
            	bag.consume(itemID);
            	advanceScript();
            	return;
         }return;
      // Commands 25 and 20 break, so they advance in the same call.
      case 25:
    	  startAppraisal();
    	  break;
      case 20:
          goldCounter+=S[1];
      break;
      case 28:
    	  // Sets level S[2] and quality S[3] on the first equipped slot whose id equals S[1], then
    	  // advances.
    	  short itemKey = S[1];
    	  for (int k = 0; k < equipSlots.length; k++) {
    		  if (equipSlots[k].id == itemKey) {
    			  equipSlots[k].level = S[2];
    			  equipSlots[k].bonusValue = S[3];
    			  break;
    		  }
    	  }
    	  advanceScript();
    	  return;
      // Returns without advancing, so the script stays on this instruction at every later step.
      case 29:
    	  return;
         case 7:
        	 // Icon types 0 and -1 show a notice with parameter S[3]. Any other type pages the
        	 // text 190 wide and 250 minus the icon's height tall; for example, a 40 pixel icon
        	 // leaves 210. The script advances once noticeOn clears.
        	 if (firstVisit) {
             firstVisit=false;
             comboCount=0;
            	 short iconType = S[1];
            	 if(iconType == 0 || iconType == -1) {
                     startNotice(S[3], readString(S[2]));
            	 }else {
            		 Image image = getModeIcon(S[1]);
            		 startTextPaging(readString(S[2]), 190,
            			 250 - (image == null ? 0 : image.getHeight()), S[1]);
            	}
            	 return;
            } else if(!noticeOn) {
             advanceScript();
            }
             return;
      // Ends the current mission and advances immediately.
      case 12:
    	  endMission();
    	 advanceScript();
          return; 
      case 11:
          // Starts mission S[1], and the break advances in the same call; the return below is
          // reached only if firstVisit was already false.
          if (firstVisit) {
        	 firstVisit=false;
          		startMission(S[1]);
             break;
          }
          return;
       
		}advanceScript();
    }
	
  /**
   * Decodes byteTable from pos. It reads a byte count of events, then for each event a short draw
   * order and a short instruction count. Each instruction is an opcode byte, an operand-count byte
   * and that many shorts. Example: bytes 2, 1, then a short of 5, decode to {2, 5} and use 4
   * bytes. It returns the position after the last instruction; position 0 clears the queue and
   * returns 1, leaving scriptEvents as it was.
   */
  private static int loadScript(int pos) {
      messageQueue.removeAllElements();
      if (pos == 0) {
          return pos+1;
      }else {
    	  eventCount = readByte(byteTable, pos);
          pos++;
          scriptEvents = new short[eventCount][][];
          drawOrder = new short[eventCount];
      }
      for ( int S = 0; S < scriptEvents.length; S++) {
          drawOrder[S] = readShort(byteTable, pos);
          pos += 2;
          short length = readShort(byteTable, pos);
          pos += 2;
          scriptEvents[S] = new short[length][];
          for ( int k = 0; k < length; k++) {
              byte opcode = readByte(byteTable, pos);
              pos++;
              // size adds one for the opcode, which is stored in element 0 ahead of the operands.
              int size = readByte(byteTable, pos) + 1;
              pos++;
              scriptEvents[S][k]=new short[size];
              scriptEvents[S][k][0] = opcode;
              for ( int t = 1; t < size; t++) {
                  scriptEvents[S][k][t] = readShort(byteTable, pos);
                  pos += 2;
              }
          }
    	  
      }
      return pos;
  }

   public static void startScript( int scriptID, int param)
  {
      scriptRunning=true;
      currentEvent = scriptID;
      scriptLine = 0;
      firstVisit=true;
  }

private static void stopScript() {
    scriptRunning=false;
    scriptLine =-1;
    currentEvent =-1;
    firstVisit=false;
}

  /**
   * Runs the current instruction once. It does nothing while no script is running; execScript may
   * chain further instructions through advanceScript.
   */
  public static void stepScript( ) {
      if(!scriptRunning)return;
      execScript(scriptEvents[currentEvent][scriptLine]);
  }

  /**
   * Opcodes -1 and 3 just advance, 0 assigns, 1 branches, 2 jumps and 4 exits; every other opcode
   * goes to runScriptCommand.
   */
  private static void execScript(short[] args) {
      switch (args[0]) {
          case -1:
              advanceScript();
              break;

          case 0:     // ghi biến
              int dstIdx = args[1];
              int op = args[2];
              switch (args[3]) {
                  case 0:     // toán hạng là hằng số
                      // Example: with scriptVars value 10 and operator 1, the constant 5 stores 15.
                      scriptVars[dstIdx] = calc(scriptVars[dstIdx],
                              op, args[4]);
                      break;
                  case 1:     // toán hạng là biến
                      scriptVars[dstIdx] = calc(scriptVars[dstIdx],
                              op, scriptVars[args[5]] );
                      break;
                  default:
                      break;
              }advanceScript();
              break;
              
          case 1:     // conditional (jump)
              boolean match=false;
              int varID = args[1];
              short compareOperator = args[2];
              // Variables 4, 5 and 65 are copied from player hp, gold and the count of item 11
              // before the comparison, so scripts always see live values.
              switch (varID) {
                  case 4:
                      scriptVars[varID]=(short) Actor.player.hp;
                      break;
                  case 5:
                      scriptVars[varID]=(short) gold;
                      break;
                  case 65:
                      scriptVars[varID]=(short) bag.countById(11);
                      break;
                  default:
                      break;
              }
              switch (args[3]) {
                  case 0: //compare value
                      match = compare(scriptVars[varID],compareOperator, args[4]);
                      break;
                  case 1: //compare var
                      match = compare(scriptVars[varID],compareOperator,scriptVars[args[5]]);
                      break;
                  default:
                      break;
              }
              // On failure, scriptLine takes the last operand and advanceScript then adds one. A
              // stored 7 therefore resumes at instruction 8; the jump below uses the same offset.
              if(match)
                  advanceScript();
              else{
                  scriptLine = args[args.length-1];
                  advanceScript();
              }
              break;
          case 2:     // JMP
              scriptLine = args[1];
              advanceScript();
              break;

          case 3:
              advanceScript();
              break;

          // Stops the script, ends currentTile's talk and clears lockedActor if a tile is set, then
          // activates actor args[1] and restarts its animation.
          case 4:     // EVT_EXITTHISEVENT
              stopScript();
              if (currentTile!=null) {
            	  currentTile.endTalk();
                  lockedActor=null;
              }
              Actor actor = GameCanvas.findActor(args[1]);
              actor.activate();
              actor.resetAnimation();
              break;

          default:    // mọi event ≠ {-1,0,1,2,3,4}
              runScriptCommand( args);
              break;
      }
  }
  /**
   * Marks the next instruction as fresh and runs it within the same call, so instructions that do
   * not wait chain through recursion in one frame. Reaching the final entry of an event stops the
   * script without executing that entry.
   */
  private static void advanceScript(){
  	firstVisit = true;
  	scriptLine++;
      if(scriptLine < scriptEvents[currentEvent].length-1){
      	execScript(scriptEvents[currentEvent][scriptLine]);
      }else
      	stopScript();
  }
  
  /**
   * Operators 0 to 5 are <, <=, >, >=, == and !=; any other operator yields false.
   */
  private static boolean compare(int varID, int compareOperator, int operand) {
      switch (compareOperator) {
          case 0: // <
              if (varID < operand) return true;
              return false;
          case 1: // ≤
              if (varID <= operand) return true;
              return false;
          case 2: // >
              if (varID > operand) return true;
              return false;
          case 3: // ≥
              if (varID >= operand) return true;
              return false;
          case 4: // =
              if (varID == operand) return true;
              return false;
          case 5: // ≠
              if (varID != operand) return true;
              return false;
      }
      return false;
  }
 /**
  * Applies operator mathOperator and returns a short. An unknown operator returns the first
  * argument unchanged. Results above 32767 throw NumberFormatException, and operators 4 and 5 with
  * a zero operand throw ArithmeticException. Example: operator 12 with 1 and 3 gives 8.
  */
 private static short calc(int varID, int mathOperator, int operand) {
     int result = varID;
     switch (mathOperator) {
         case 0: // =
             result = operand;
             break;
         case 1: // +
            result = varID + operand;
            break;
         case 6: // +
             result = varID + operand;
              break;
         case 2: // -
         result = varID - operand;
          break;  
      case 3: // *
         result = varID * operand;
          break;
      case 4: // /
         result = varID / operand;
          break;
      case 5: // %
         result = varID % operand;
          break;
      case 7: // abs
         result = Math.abs(operand);
          break;
      case 8: // &
          result = varID & operand;
          break;
      case 9: // |
          result = varID | operand;
          break;
      case 10:// ^
          result = varID ^ operand;
          break;
      case 11: // ~
          result = ~operand;
          break;
      case 12:   // <<
          result = varID <<operand;
          break;
      case 13:   // >>
          result = varID >>operand;
          break;
      }
         if (result > Short.MAX_VALUE)
             throw new NumberFormatException("S\u1ed1 li\u1ec7u tr\u00e0n ra ");
     
     // Values below -32768 pass the check and wrap when cast to short.
     return (short) result ;
 }

  /**
   * Called when the canvas is hidden. It stops the music (MusicPlayer.stopAll) and switches to
   * pause screen 51 through saveState.
   */
  public final void hideNotify() {
        MusicPlayer.stopAll();
        saveState();
    }
	
    public final void showNotify() {
        // Resetting input means keys held while the app was hidden do not register on return.
        musicPending = true;
        resetInput();
    }
    
    /**
     * Screens 51 and 48 are not saved, so a second hide cannot overwrite previousScreen with the
     * pause screen itself.
     */
    private void saveState() {
        if (screenState == 51 || screenState == 48) {
            return;
        }
        previousScreen = screenState;
        screenState = 51;
    }
    
    private void drawPaused(Graphics g) {
        // Xóa màn hình
        g.setClip(0, 0, 240, 320);
        g.setColor(0x000000);
        g.fillRect(0, 0, 240, 320);
        // draw text "PAUSE"
        TextRenderer.drawText(g, "T\u1ea1m ng\u1eebng",
        		120, 160,
            33, 0xFFFFFF, 0);

        drawStopButton(g);
    }

    // === Xử lý input ===
    private void resumeFromPause() {

        // KEY_INVENTORY returns to the saved screen and requests an event refresh.
        if (isPressed(KEY_INVENTORY)) {
            screenState = previousScreen; // quay về màn hình trước
            previousScreen = -1;
            musicPending = true;
        }
    }
        
    /**
     * Records the pending and current screens, resets the screen frame counter and input, then
     * starts the loader. Example: drawIntro passes flags 6, which means no preload, exit the old
     * state and enter the new one.
     */
    public final void setScreen(int target, int flags, Object[] args) {        
    	resetInput();
    	loadFlags = flags;
        screenTicks = 0;    // reset screen animation counter        
        pendingScreen = target;    // pending destination screen
        leavingScreen = screenState;    // current screen becomes previous
        preloading = (flags & 1) != 0;// bit0 = background preload mode
        MusicPlayer.stopAll();
        
        startLoader();
    }
    
    /**
     * With preloading, a thread adds progressStep to loadProgress about every 30 ms. Once integer
     * progress passes 80% of 265 (from 215 at step 1), it yields until screenSwitched is set. After that
     * the step jumps to its cap of 10, so progress goes 215 to 265 in five ticks.
     */
    private void startLoader() {
        screenSwitched = false;
        inLoading = true;
        loadProgress = 0;
        progressStep = 1;
        
        if (preloading) {
                        
            new Thread() {
            	private final GameCanvas canvas;
            	{
                	canvas = GameCanvas.this;
                }
                public final void run() {
                    while (canvas.loadProgress != 265) {
                        canvas.loadProgress += canvas.progressStep;
                        if (canvas.screenSwitched) {
                            if (canvas.preloading) {
                                canvas.progressStep += 10;
                                if (canvas.progressStep > 10) {
                                    canvas.progressStep = 10;
                                }
                            } else {
                                canvas.loadProgress = 265;
                            }
                        }
                        while ((canvas.loadProgress * 100) / 265 > 80 && !canvas.screenSwitched) {
                            Thread.yield();
                        }
                        // Clamping to exactly 265 lets the loop condition end the thread.
                        if (canvas.loadProgress > 265) {
                            canvas.loadProgress = 265;
                        }                        
                        canvas.repaint();
                        canvas.serviceRepaints();
                                                
                        try {
                        	  Thread.sleep(30);
                        } catch (InterruptedException e) {  
                            e.printStackTrace();
                        }
                    }
                }
            }.start();
            
            Thread.yield();
        }
    }
	
    /**
     * The first call does the exit and enter work on the main thread, followed by System.gc. The
     * finish condition groups as (screenSwitched && loadProgress >= 265) or not preloading. Without
     * preloading, loading therefore completes in that same call; with it, completion waits for the
     * thread to reach 265.
     */
    private void updateLoading() {

        // --- giai phong tai nguyen cu ---
        if (!screenSwitched) {    
            if ((loadFlags & 0x02) != 0) {
              exitState(leavingScreen);
            }
            System.gc();     
            // --- khoi tao trang thai moi ---
            if ((loadFlags & 0x04) != 0) {
              enterState(pendingScreen);
            }

            if (!preloading) {
                loadProgress = 263;
            }    
            screenSwitched=true;
        }

        // --- hoan tat loading ---
        if (screenSwitched && loadProgress >= 265|| !preloading) {            
            resetInput();
            // Input and cursor are reset as the new screen goes live, so presses made during
            // loading do not carry over.
            screenState = pendingScreen;
            musicTrack = -1;
            musicLoops = -1;
            musicPending = true;
            loadProgress = 265;
            resetTransition();
            // Cleared last: a paint from the loader thread may run the new screen (and its entry
            // event's fade) as soon as this is false, so the reset above must come first.
            inLoading = false;
        }
    }
    
    /**
     * Fills the screen, then tiles image 55 across the width twice: once at the top and once
     * through drawImageRegion with transform value 1, anchored to the bottom. Image 56 goes in the
     * bottom-right corner.
     */
    private static void drawBackground(Graphics g) {

        Image backTile = getImage(55);

        g.setColor(0xD2AFB7);
        g.fillRect(0, 0, 240, 320);

        // Adding one tile covers the remainder when 240 is not a multiple of the width; for
        // example, 64 pixels gives 4 tiles spanning 256.
        int count = 240 / backTile.getWidth() + 1;

        for (int k = 0; k < count; k++) {
            int x = backTile.getWidth() * k;
            g.drawImage(backTile, x, 0, Graphics.TOP | Graphics.LEFT);
            drawImageRegion(g, backTile, 0, 0, backTile.getWidth(),
                    backTile.getHeight(), Sprite.TRANS_MIRROR_ROT180, x, 320,
                    Graphics.BOTTOM | Graphics.LEFT);
        }
        g.drawImage(getImage(56), 240, 320,
                Graphics.BOTTOM | Graphics.RIGHT);
    }

	// ---- Transitions, animation, goods and quests, camera and map ----
	/*
	 * Runs a 240×320 game screen built on a tile map. It loads item and task tables and map layers
	 * from binary resources, and keeps a camera that eases toward a sprite or a fixed point inside the
	 * map or a bounds table. The base tile layer is drawn either directly or through a wrapping
	 * off-screen cache that is redrawn only where the view scrolled. Transitions, flashes and
	 * view-offset animations are stepped once per frame by update methods and painted by matching draw
	 * methods, all sharing static fields. Map setup runs in order: loadMapLayers fills the per-layer
	 * tables, then initMapMetrics derives sizes, the cache and shifts and loads the sheet images, then
	 * releaseMap drops them before the next map.
	 */
	/*
	 * Almost all state is static, so every instance and every call shares one camera, one map and one
	 * transition at a time.
	 */
    // ════════════════════════════════════════════════════════════
    // Loading screen
    // Shows a progress bar while game resources are being loaded.
    // ════════════════════════════════════════════════════════════
    private void drawLoadingScreen(Graphics g) {
        // Without focus nothing is drawn at all, not even the black background.
        if (!preloading) return;
        // Black background
        fillScreen(g, 0x000000);
        // Box height = 2 text lines + padding
        int boxH = g.getFont().getHeight() * 2 + 28;
        // Icon image, if available
        Image spinnerImg = getImage(4);
        // Compute bar pixel width from remaining space inside the box
        int barW = 186
                - (spinnerImg != null ? spinnerImg.getWidth() : 0) - 20 - 5;
        // With a 24px-wide icon the bar is 186 - 24 - 25 = 137px wide and starts at 27 + 24 + 10 =
        // 61, just right of the icon.
        int barH = g.getFont().getHeight() + 4;   // Bar height = text height + 4px padding
        int barX = 27
                + (spinnerImg != null ? spinnerImg.getWidth() : 0)
                + 10;
        int barY = 200 + boxH / 2 - barH;
        // Panel spans x 27..213, which centres it on the 240px-wide screen.
        drawPanel(g, 27, 200, 186, boxH);
        // The icon drops by 2px on one frame out of four
        if (spinnerImg != null)
            g.drawImage(spinnerImg, 32, 207
                    + (frameTick % 4 > 2 ? 2 : 0), 0x14);

        // Bar background
        g.setColor(0xA77838);
        g.fillRect(barX, barY, barW, barH);
        // Fill inner with progress (loadProgress/265 = fraction)
        g.setColor(0xD7B065);
        // Progress 132 of 265 fills (137 - 2) * 132 / 265 = 67px. The 1px inset leaves the darker
        // colour as a border.
        g.fillRect(barX + 1, barY + 1, (barW - 2) * loadProgress / 265, barH - 2);
        // Percentage text centred in the bar
        String pct = new StringBuffer()
                .append("").append(100 * loadProgress / 265).append("%")
                .toString();
        g.setColor(0xFFFFFF);

        // Anchor 1|16 is HCENTER|TOP, so the percentage sits centred on the bar. 132 gives 100 *
        // 132 / 265 = 49%.
        g.drawString(pct, barX + barW / 2, barY + 2, 1 | 16);
        // Loading label
        TextRenderer.drawText(g, "Đang đọc ... ", 120, barY + barH + 5, 0x11, 0x715330, 0xFFFFFF);
    }

    // ════════════════════════════════════════════════════════════
    // Screen transition effects
    // ════════════════════════════════════════════════════════════
    private static void resetTransition() {
        // After a reset drawTransition sees transitionType -1 with revealing false and keeps painting
        // the screen black until startTransition starts an effect.
        transitionType = -1;
        fadeLevel = 0;
        transitionPending = true;
        transitionDone = false;
        revealing = false;
    }

    /**
     * Sets up one of four transitions; any other type leaves the defaults (step 10, revealing
     * true) with nothing to animate. Each type then runs in updateTransition until transitionDone becomes
     * true.
     */
    public static void startTransition(int type)
    {
        transitionType = type;
        // Defaults suit a fade in, which counts down from a fully covered screen.
        fadeLevel = 10;
        revealing = true;
        transitionPending = true;
        transitionDone = false;
        switch (transitionType) {
            case 0:                   // fade in: black cells shrink
                return;

            case 1:                   // fade out: black cells grow
                fadeLevel = 0;
                revealing = false;
                return;

            case 2:                   // curtain open: bars start at 120px
                curtainWidth = 120;
                return;

            case 3:                   // curtain close
                fadeLevel = 0;
                curtainWidth = 0;
                revealing = false;
                break;
        }
    }

    // Advance the running transition by one step.
    private static void updateTransition() {
        // Each call is one frame. Fade in runs 10..0 and finishes on the 11th call, fade out runs
        // 0..10 in 10 calls, and each curtain takes 12 steps of 10px.
        if (!transitionPending) return;
        switch (transitionType) {
            case 0:                   // fade in
            case 1:                   // fade out
                // Cases 0 and 1 share the body, and odd type means fade out.
                if (transitionType % 2 == 1) {
                    fadeLevel++;
                    if (fadeLevel >= 10) {    // Screen fully covered
                        transitionDone = true;
                        transitionPending = false;
                        fadeLevel = 10;
                        return;
                    }
                } else {
                    fadeLevel--;
                    if (fadeLevel < 0) {   // Screen fully uncovered
                        transitionDone = true;
                        transitionPending = false;
                        fadeLevel = 0;
                        return;
                    }
                }
                break;
            case 2:                   // curtain open: shrink from 120px each side
                curtainWidth -= 10;
                if (curtainWidth <= 0) {   // fully open
                    transitionDone = true;
                    transitionPending = false;
                    // fadeLevel ends at 10 after an open and at 0 after a close, matching the fade
                    // end states.
                    fadeLevel = 10;
                    return;
                }
                break;
            case 3:                   // curtain close: grow to 120px each side
                curtainWidth += 10;
                if (curtainWidth >= 120) {  // fully closed
                    transitionDone = true;
                    transitionPending = false;
                    fadeLevel = 0;
                }
                break;
        }
    }

    // Render the current transition frame.
    private static void drawTransition(Graphics g) {
        // If not mid-transition and no effect stored, paint full black screen
        if (!revealing && transitionType == -1) {
            g.setColor(0x000000);
            g.fillRect(0, 0, 240, 320);
        }
        if (transitionType == -1) return; // -1 = no pending effect, nothing to draw
        switch (transitionType) {

            case 0:                   // fade in
            case 1: {                 // fade out
                g.setColor(0x000000);
                // Scale factor 0..65536 (65536 = FULL) from current frame/10
                // Math.min clamps for the hold phase after animation ends
                int scale = Math.min(fadeLevel * 65536 / 10, 65536);
                // After a fade in finishes nothing is painted, and after a fade out the whole
                // screen stays black.
                if (!transitionDone) {
                    // Draw a 20-col × 15-row grid of cells, each filled
                    // proportionally to its position
                    for (int row = 0; row < 15; row++) {
                        for (int col = 0; col < 20; col++) {
                            // Cells are 12px wide. Heights come from integer division of 320/15,
                            // so they vary between 21 and 22px with no gaps.
                            int srcX = col * 240 / 20;      // Source cell bounds
                            int srcY = row * 320 / 15;
                            int srcW = (col + 1) * 240 / 20 - srcX;
                            int srcH = (row + 1) * 320 / 15 - srcY;
                            // Cells with a larger row*col product fill faster
                            int scaleInner = Math.min(scale + 2 * scale * (row * col) / 64, 65536);
                            int x = srcX + 0; // No scroll offset during transition
                            int y = srcY + 0;
                            // Each cell fills from its own top-left corner, so partly filled cells
                            // leave a grid of uncovered strips to their right and below.
                            g.fillRect(x, y,
                                    srcW * scaleInner / 65536,
                                    srcH * scaleInner / 65536);
                        }
                    }
                } else if (transitionType % 2 == 1) {
                    // Finished fade out: keep the screen black
                    g.fillRect(0, 0, 240, 320);
                    return;
                }
                break;
            }

            case 2:                   // curtain open: draw left + right black bars
            case 3: {                 // curtain close: same but animating inward
                g.setColor(0x000000);
                // Bar widths run 0..120, so at 120 the two bars meet in the middle of the 240px
                // screen.
                g.fillRect(0, 0, curtainWidth, 320);         // left bar
                g.fillRect(240 - curtainWidth, 0, curtainWidth, 320); // right bar
                break;
            }
        }
    }

    // Flash effect: alternately fills the screen black and white.
    private static void drawFlash(Graphics g) {
        // Each call toggles the colour, so calling it every frame alternates black and white
        // frames.
        if (flashCount % 2 == 0) g.setColor(0x000000); // black
        else g.setColor(0xFFFFFF);           // white
        g.fillRect(0, 0, 240, 320);
        flashCount++;
    }

    // ════════════════════════════════════════════════════════════
    // Animation system
    // type: 0=shakeOffsets, 1=smallShakeOffsets, 3=[1,-1,-1,0,0,0],
    //       4=[1,-1], 5=[1,0]; the table entry becomes the view offset
    // repeat: -1=infinite, 0=disabled, N=play N times then done
    // ════════════════════════════════════════════════════════════

    public static void startAnim(int type, int repeat, boolean force) {
        // -1 means loop forever, 0 leaves the animation disabled, and positive values count whole
        // cycles.
        if (repeat < -1) return; // invalid repeat value — do nothing
        // Without force, a new animation replaces the current one only after it finished. With
        // force it also replaces any current type other than 0, so a running type-0 animation is
        // never interrupted by a new one.
        if (animDone || (force && animType != 0)) {   // Only start if previous anim is done OR force-override
            animType = (byte) type;
            animRepeat = (byte) repeat;
            animFrame = 0; // restart from beginning
            animDone = false;
        }
    }

    public static void startHitShake()
    {
        // Type 0 played once, overriding any running non-zero type.
        startAnim(0, 1, true); // type=0, play once, force override
    }

    // Step the current animation by one frame.
    private static void updateAnim() {
        // A finished counted animation also lands here, because animRepeat reaches 0 when animDone
        // is set.
        if (animRepeat == 0) return; // Disabled — repeat=0 means no animation playing
        byte offsetX = 0;
        byte offsetY = 0;
        byte[] tbl = null;
        switch (animType) {
            case 0:
                tbl = shakeOffsets;
                // The same table entry drives both axes, so the view moves diagonally.
                offsetX = tbl[animFrame];
                offsetY = tbl[animFrame];
                break;

            case 1:
                tbl = smallShakeOffsets;
                offsetX = tbl[animFrame];
                offsetY = tbl[animFrame];
                break;

            case 3:
                tbl = new byte[]{1, -1, -1, 0, 0, 0};
                offsetX = tbl[animFrame];
                offsetY = tbl[animFrame];
                break;

            // These tables only set the cycle length; the offsets stay 0.
            case 4:
                tbl = new byte[]{1, -1};
                break;

            case 5:
                tbl = new byte[]{1, 0};
                break;
        }
        animDx = offsetX;
        animDy = offsetY;
        // The post-increment compares the frame just used, so the cycle ends on the call that
        // reads the table's final entry. Type 3 has 6 entries, so a cycle takes 6 calls, and
        // repeat 2 finishes after 12.
        if (animFrame++ > tbl.length - 2) {   // Tbl.length-2 = last valid frame index
            animFrame = 0; // End of animation cycle reached, either repeat or finish
            if (animRepeat == -1) animDone = false; // Infinite animation keeps running
            else {
                // Count down; when it hits 0 mark animation as finished
                animRepeat--;
                animDone = false;
                if (animRepeat == 0) {
                    animRepeat = 0;
                    animDone = true;
                }
            }
            // Clearing the offset at the end of every cycle returns the view to the camera's true
            // position.
            animDx = 0;
            animDy = 0;
        }
    }

    private static void loadGoods() {
        // Record layout is UTF name, UTF description, short price, five bytes (kind, level, rank,
        // slot, flags), then shorts for attack, defense and weight. Ids are the record positions.
        DataInputStream dis = openResource("/goods.bin");
        try {
            // The first byte gives how many header bytes follow, and they are skipped.
            int skip = dis.readUnsignedByte(); // header bytes to skip
            for (int i = 0; i < skip; i++) dis.readByte();
            int n = dis.readUnsignedShort(); // number of item templates
            itemTemplates = new Item[n];
            for (int i = 0; i < n; i++) {
                Item item = new Item();
                item.id = (short) i;
                item.name = dis.readUTF();
                item.description = dis.readUTF();
                item.price = dis.readShort();
                item.type = dis.readByte();
                item.level = dis.readByte();
                item.icon = dis.readByte();
                item.spriteId = dis.readByte();
                int flags = dis.readByte();
                item.bindState = flags & 1;
                item.shopHidden = flags >> 1 & 1;
                item.baseValue = dis.readShort() + dis.readShort();
                item.useValue = dis.readShort();
                itemTemplates[i] = item;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException e) {
                }
            }
        }
    }

    // Load all task/quest titles and descriptions from /task.bin.
    private static void loadTasks() {
        // Same header convention as goods.bin: a skip count, skipped bytes, then an unsigned short
        // record count. Each record is a title and a description in UTF.
        DataInputStream dis = openResource("/task.bin");
        try {
            int skip = dis.readUnsignedByte();
            for (int i = 0; i < skip; i++) dis.readByte();
            int n = dis.readUnsignedShort();
            missions = new Mission[n];
            for (int i = 0; i < n; i++) {
                Mission ts = new Mission();
                ts.title = dis.readUTF();
                ts.description = dis.readUTF();
                ts.id = (short) i;
                missions[i] = ts;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException e) {
                }
            }
        }
    }

    // ════════════════════════════════════════════════════════════
    // Camera
    // ════════════════════════════════════════════════════════════
    public static int getViewX() {
        // View origin equals the camera position plus the current animation offset. Both drawMap
        // and the tile cache follow this sum.
        return cameraX + animDx;
    }

    public static int getViewY() {
        return cameraY + animDy;
    }

    private static void resetCamera() {
        cameraX = 0;
        cameraY = 0;
        cameraTarget = null;
    }

    public static void follow(Actor target, boolean snap) {
        cameraTarget = target;
        // snap jumps the camera at once and forces a full cache redraw. Otherwise the camera eases
        // toward the target over later updateCamera calls.
        fullRedraw = snap;
        cameraSettled = snap;
        updateCamera(snap);
    }

    private static void setCameraPosition(int x, int y, boolean snap) {
        if (cameraTarget != null) {
            // Following a sprite stops once a fixed position is set, so updateCamera keeps the
            // given coordinates.
            cameraTarget = null;
        }
        cameraTargetX = x;
        cameraTargetY = y;
        fullRedraw = snap;
        cameraSettled = snap;
        updateCamera(snap);
    }

    // Move the camera towards its target, clamped to the map (or the bounds table).
    private static void updateCamera(boolean snap) {
        // A followed sprite's position is re-read on every update, so the camera keeps tracking
        // its movement.
        if (cameraTarget != null) {
            cameraTargetX = cameraTarget.x;
            cameraTargetY = cameraTarget.y;
        }
        // The target sits at the screen centre, 120px from the left edge and 160px from the top.
        int viewLeft = cameraTargetX - 120;
        short minX = hasBounds ? cameraBounds[0] : (short) 20;
        // Without a bounds table the view stays 20px inside the map. Example with a 1000px-wide
        // map: left edge 20..739.
        int maxX = hasBounds ? (int) cameraBounds[2] : limitX - 240 - 20;
        if (viewLeft < minX) {
            viewLeft = minX;
        } else if (viewLeft >= maxX) {
            viewLeft = maxX - 1;
        }
        int viewTop = cameraTargetY - 160;
        short minY = hasBounds ? cameraBounds[1] : (short) 20;
        int maxY = hasBounds ? (int) cameraBounds[3] : limitY - 320 - 20;
        if (viewTop < minY) {
            viewTop = minY;
        } else if (viewTop >= maxY) {
            viewTop = maxY - 1;
        }
        // Vertical shake alternates +4 / -4 each step
        if (shakeCount > 0) {
            // Shake with shakeCount 3 moves the camera +4, -4, +4 over three updates. A snap update
            // then overwrites cameraY, while easing pulls it back.
            cameraY += shakeCount % 2 == 1 ? 4 : -4;
            shakeCount--;
        }
        if (snap) {
            cameraX = viewLeft;
            cameraY = viewTop;
            // Stores the target again as the clamped centre, so a later easing step starts from a
            // reachable point.
            cameraTargetX = viewLeft + 120;
            cameraTargetY = viewTop + 160;
        } else {
            int dx = viewLeft - cameraX;
            int dy = viewTop - cameraY;
            int absX = Math.abs(dx);
            int absY = Math.abs(dy);
            // Limit the larger axis to 30px, scaling the other in 8.8 fixed point
            if (absX > absY) {
                if (absX > 30) {
                    // Example: the camera moves from (0,0) toward a view at (180,240). Y is the
                    // larger axis, so the slope is (180 << 8) / 240 = 192, dy becomes 30 and dx
                    // becomes 30 * 192 >> 8 = 22. The camera then moves 11,15 after halving.
                    int slope = (dy << 8) / dx;
                    dy = (dx = dx > 0 ? 30 : -30) * slope >> 8;
                }
            } else if (absX < absY && absY > 30) {
                int slope = (dx << 8) / dy;
                dx = (dy = dy > 0 ? 30 : -30) * slope >> 8;
            }
            // Halving makes each step cover half of the remaining distance, capped at 15px per
            // axis. Near the goal, a remaining distance of 1 yields no movement, which the settle
            // test below tolerates.
            cameraX += dx / 2;
            cameraY += dy / 2;
        }
        cameraSettled = Math.abs(viewLeft - cameraX) <= 1 && Math.abs(viewTop - cameraY) <= 1;
    }

    // ════════════════════════════════════════════════════════════
    // Map loading
    // ════════════════════════════════════════════════════════════
    private static void clearMapData() {
        // tileImages and backBuffer are kept here, so loadTileImages will reuse the old sheet
        // images unless releaseMap also ran.
        sheetCols = null;
        layerHeights = null;
        layerWidths = null;
        layerTileW = null;
        layerTileH = null;
        mapLayers = null;
    }

    private static void loadMapLayers(int mapId, int entry) {
        DataInputStream dis = null;
        try {
            // Per-layer header: byte flag, short columns, short rows, byte tile width, byte tile
            // height. Then come rows × columns cells, row by row.
            dis = openPackedEntry(new StringBuffer().append("/p").append(mapId).append(".bin").toString(), entry);
            layerCount = dis.readUnsignedByte();
            layerFlags = new byte[layerCount];
            layerHeights = new short[layerCount];
            layerWidths = new short[layerCount];
            layerTileW = new byte[layerCount];
            layerTileH = new byte[layerCount];
            // The layer array is indexed [row][column]. Columns are read first into layerWidths,
            // rows second into layerHeights.
            mapLayers = new short[layerCount][][];
            for (int layer = 0; layer < layerCount; layer++) {
                layerFlags[layer] = dis.readByte();
                layerWidths[layer] = dis.readShort();
                layerHeights[layer] = dis.readShort();
                layerTileW[layer] = dis.readByte();
                layerTileH[layer] = dis.readByte();
                mapLayers[layer] = new short[layerHeights[layer]][layerWidths[layer]];
                // The last layer is stored as bytes, the others as shorts
                if (layer + 1 == layerCount) {
                    for (int row = 0; row < layerHeights[layer]; row++) {
                        for (int col = 0; col < layerWidths[layer]; col++) {
                            // Bytes are sign-extended, so stored values above 127 come out
                            // negative.
                            mapLayers[layer][row][col] = (short) dis.readByte();
                        }
                    }
                } else {
                    for (int row = 0; row < layerHeights[layer]; row++) {
                        for (int col = 0; col < layerWidths[layer]; col++) {
                            mapLayers[layer][row][col] = dis.readShort();
                        }
                    }
                }
            }
        } catch (Exception e) {
            log("plfd");
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private static void loadTileImages(boolean packed) {
        // Images load only once per map. tileImages has to be cleared, for example by releaseMap,
        // before a new map's sheets are read.
        if (tileImages == null) {
            tileImages = new Image[MapResources.sheetIds[mapIndex].length];
            sheetCols = new byte[tileImages.length];
            for (int i = 0; i < tileImages.length; i++) {
                try {
                    int imageId = MapResources.sheetIds[mapIndex][i];
                    // Consecutive identical ids share one image
                    if (i > 0 && MapResources.sheetIds[mapIndex][i - 1] == imageId) {
                        tileImages[i] = tileImages[i - 1];
                    } else if (packed) {
                        DataInputStream dis = null;
                        try {
                            // In the packed form each entry starts with an unsigned short length,
                            // followed by encoded image bytes for Image.createImage.
                            dis = openPackedEntry("/bi.bin", imageId);
                            int size = dis.readUnsignedShort();
                            byte[] data = new byte[size];
                            dis.readFully(data);
                            tileImages[i] = Image.createImage(data, 0, size);
                        } catch (Exception e) {
                        } finally {
                            if (dis != null) {
                                try {
                                    dis.close();
                                } catch (IOException e) {
                                }
                            }
                        }
                    } else {
                        tileImages[i] = Image.createImage(new StringBuffer().append("/").append(MapResources.imageNames[imageId]).toString());
                    }
                } catch (IOException e) {
                    log(new StringBuffer().append("!!! /").append(MapResources.imageNames[MapResources.sheetIds[mapIndex][i]]).toString());
                }
                // Tiles per sheet row, used by drawTiles to locate a tile. Example: a 256px-wide
                // sheet with 16px tiles gives 16.
                sheetCols[i] = (byte) (tileImages[i].getWidth() / layerTileW[i]);
            }
        }
    }

    /**
     * Needs at least two layers from loadMapLayers, since it reads index 1 of every per-layer
     * table.
     */
    private static void initMapMetrics() {
        // The flag is taken from the last layer only.
        halfHeightTiles = layerFlags[layerCount - 1] == 1;
        mapHeight = layerHeights[0];
        mapCols = layerWidths[0];
        tileStepX = layerTileW[0];
        tileH = layerTileH[0];
        limitX = mapCols * tileStepX;
        limitY = mapHeight * tileH;
        layer1Rows = layerHeights[1];
        layer1Cols = layerWidths[1];
        layer1TileW = layerTileW[1];
        layer1TileH = layerTileH[1];
        layer1Cells = layer1Rows * layer1TileW;
        // Cache covers the screen plus one extra tile in each direction
        cacheWidth = (240 + 240 % tileStepX) / tileStepX * tileStepX + tileStepX;
        cacheHeight = (320 + 320 % tileH) / tileH * tileH + tileH;
        cacheRowTiles = cacheHeight / tileH;
        cacheColTiles = cacheWidth / tileStepX;
        if (useImageCache) {
            backBuffer = Image.createImage(cacheWidth, cacheHeight);
            backGraphics = backBuffer.getGraphics();
        }
        // Sheets always load from individual image resources here, not from the packed file.
        loadTileImages(false);
        if (halfHeightTiles) {
            tileShiftX = 4;
            tileShiftY = 3;
        } else {
            tileShiftX = 4;
            tileShiftY = 4;
        }
        // The fresh cache is empty, so the first drawMap repaints everything.
        fullRedraw = true;
    }

    private static void releaseMap() {
        // Also drops the cache, so initMapMetrics must run again before drawMap uses the cached
        // path.
        mapLayers = null;
        tileImages = null;
        layerHeights = null;
        layerWidths = null;
        layerTileW = null;
        layerTileH = null;
        backBuffer = null;
        backGraphics = null;
    }

    // ════════════════════════════════════════════════════════════
    // Map rendering
    // ════════════════════════════════════════════════════════════
    private static void drawMap(Graphics g) {
        if (tileImages == null) {
            return;
        }
        // The clip size is saved before tile drawing and restored at origin 0,0 at the end, so
        // later drawing is not limited by a clip left behind.
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int viewX = getViewX();
        int viewY = getViewY();
        // Visible cell range. Shifts divide by the tile size, and the results are clamped to the
        // map.
        int firstCol = viewX >> tileShiftX;
        int lastCol = viewX + 240 >> tileShiftX;
        int firstRow = viewY / tileH;
        int lastRow = viewY + 320 >> tileShiftY;
        if (firstRow < 0) {
            firstRow = 0;
        }
        if (lastRow >= mapHeight) {
            lastRow = mapHeight - 1;
        }
        if (firstCol < 0) {
            firstCol = 0;
        }
        if (lastCol >= mapCols) {
            lastCol = mapCols - 1;
        }
        if (useImageCache) {
            if (fullRedraw) {
                cachedFirstCol = firstCol;
                cachedLastCol = lastCol;
                cachedFirstRow = firstRow;
                cachedLastRow = lastRow;
                drawTiles(backGraphics, cachedFirstCol, cachedFirstRow, cachedLastCol, cachedLastRow, true, 0, 0);
                fullRedraw = false;
            } else {
                // Only draw the columns/rows that scrolled into view
                if (firstCol != cachedFirstCol || lastCol != cachedLastCol) {
                    // Only one side is filled in per axis, so this relies on each frame's scroll
                    // being less than a cache width. The new strip covers the full visible range
                    // of the other axis.
                    if (lastCol > cachedLastCol) {
                        drawTiles(backGraphics, cachedLastCol + 1, firstRow, lastCol, lastRow, true, 0, 0);
                    } else {
                        drawTiles(backGraphics, firstCol, firstRow, cachedFirstCol - 1, lastRow, true, 0, 0);
                    }
                    cachedFirstCol = firstCol;
                    cachedLastCol = lastCol;
                }
                if (firstRow != cachedFirstRow || lastRow != cachedLastRow) {
                    if (lastRow > cachedLastRow) {
                        drawTiles(backGraphics, firstCol, cachedLastRow + 1, lastCol, lastRow, true, 0, 0);
                    } else {
                        drawTiles(backGraphics, firstCol, firstRow, lastCol, cachedFirstRow - 1, true, 0, 0);
                    }
                    cachedFirstRow = firstRow;
                    cachedLastRow = lastRow;
                }
            }
            // The cache wraps around, so the view may need up to four pieces
            int srcX = viewX % cacheWidth;
            int srcY = viewY % cacheHeight;
            int endX = (viewX + 240) % cacheWidth;
            int endY = (viewY + 320) % cacheHeight;
            if (endX > srcX) {
                if (endY > srcY) {
                    // drawRegion arguments are source x, y, width, height, transform 0, then
                    // destination x, y and anchor 0 (top-left).
                    g.drawRegion(backBuffer, srcX, srcY, 240, 320, 0, 0, 0, 0);
                } else {
                    g.drawRegion(backBuffer, srcX, srcY, 240, 320 - endY, 0, 0, 0, 0);
                    g.drawRegion(backBuffer, srcX, 0, 240, endY, 0, 0, 320 - endY, 0);
                }
            } else if (endY > srcY) {
                g.drawRegion(backBuffer, srcX, srcY, 240 - endX, 320, 0, 0, 0, 0);
                g.drawRegion(backBuffer, 0, srcY, endX, 320, 0, 240 - endX, 0, 0);
            } else {
                g.drawRegion(backBuffer, srcX, srcY, 240 - endX, 320 - endY, 0, 0, 0, 0);
                g.drawRegion(backBuffer, srcX, 0, 240 - endX, endY, 0, 0, 320 - endY, 0);
                g.drawRegion(backBuffer, 0, srcY, endX, 320 - endY, 0, 240 - endX, 0, 0);
                g.drawRegion(backBuffer, 0, 0, endX, endY, 0, 240 - endX, 320 - endY, 0);
            }
        } else {
            // Without the cache, every visible tile is redrawn each frame, shifted by the view
            // origin.
            drawTiles(g, firstCol, firstRow, lastCol, lastRow, false, viewX, viewY);
        }
        g.setClip(0, 0, clipWidth, clipHeight);
    }

    // Each cell holds the tile index + 1 in its low 12 bits and the transform in the top 4.
    private static void drawTiles(Graphics g, int col1, int row1, int col2, int row2, boolean cached, int offsetX, int offsetY) {
        g.setColor(0);
        if (cached) {
            for (int row = row1; row <= row2; row++) {
                for (int col = col1; col <= col2; col++) {
                    short cell = mapLayers[0][row][col];
                    int tileIndex = (cell & 0xfff) - 1;
                    int transform = (cell & 0xf000) >> 12;
                    // Cached destinations wrap by cache size, so a newly exposed column overwrites
                    // the slot of the column that scrolled off.
                    int destX = col % cacheColTiles << tileShiftX;
                    int destY = row % cacheRowTiles << tileShiftY;
                    int srcX = tileIndex % sheetCols[0] << tileShiftX;
                    int srcY = tileIndex / sheetCols[0] << tileShiftY;
                    if (tileIndex >= 0) {
                        drawImageRegion(g, tileImages[0], srcX, srcY, tileStepX, tileH, transform, destX, destY, 0);
                    }
                }
            }
        } else {
            for (int row = row1; row <= row2; row++) {
                for (int col = col1; col <= col2; col++) {
                    short cell = mapLayers[0][row][col];
                    int tileIndex = (cell & 0xfff) - 1;
                    int transform = (cell & 0xf000) >> 12;
                    // Direct drawing places tiles at map pixel position minus the view origin.
                    int destX = col * tileStepX - offsetX;
                    int destY = row * tileH - offsetY;
                    int srcX = tileIndex % sheetCols[0] << tileShiftX;
                    int srcY = tileIndex / sheetCols[0] << tileShiftY;
                    if (tileIndex >= 0) {
                        drawImageRegion(g, tileImages[0], srcX, srcY, tileStepX, tileH, transform, destX, destY, 0);
                    }
                }
            }
        }
    }

    // Pixel position to diamond cell on layer 1, packed as col << 16 | row.
    private static int toDiamondCell(int px, int py) {
        // Centre of the rectangular tile cell that holds the point.
        int centerX = px / layer1TileW * layer1TileW + layer1TileW / 2;
        int centerY = py / layer1TileH * layer1TileH + layer1TileH / 2;
        // Each offset is scaled by the other axis's size, so the test below is |x|/(W/2) +
        // |y|/(H/2) <= 1, which is the inscribed diamond.
        int dx = (px - centerX) * layer1TileH / 2;
        int dy = (py - centerY) * layer1TileW / 2;
        int col;
        int row;
        // Example with 32×16 tiles at (40,20): the centre is (48,24) and dx = dy = -64, giving a
        // sum of 128. That equals the limit 32 * 16 / 4, so the point is inside, giving column 1,
        // row 2.
        if (Math.abs(dx) + Math.abs(dy) <= layer1TileW * layer1TileH / 4) {
            col = px / layer1TileW;
            row = py / layer1TileH * 2;
        } else {
            // Points outside the diamond belong to the odd row of diamonds, offset by half a tile
            // on each axis.
            int shiftedX = px - layer1TileW / 2;
            int shiftedY = py - layer1TileH / 2;
            col = shiftedX / layer1TileW;
            row = shiftedY / layer1TileH * 2 + 1;
        }
        // Row lives in the low 16 bits, so callers split the result with >> 16 and & 0xFFFF.
        return col << 16 | row;
    }

    // Pixel position to layer 0 cell, packed as col << 16 | row.
    private static int toGridCell(int px, int py) {
        // Example with 16×16 tiles: (50,35) gives column 3, row 2, packed as 0x30002.
        return px / tileStepX << 16 | py / tileH;
    }

	// ---- Scene data, animations and images, the actor pool, packed files and keys ----
	/*
	 * Holds the shared static state of a MIDP game canvas: map tile lookup, parsing of packed binary
	 * resources, animation and image caches, a pool of actors, and keyboard input. Packed
	 * files start with a table of 6-byte entries that openPackedEntry reads into indexData before
	 * seeking to one entry; entrySize depends on that same table, so it must run after the open and
	 * before the close. loadScene fills byteTable, which readObjects and readGroups then parse in
	 * order, each returning the byte offset where it stopped. Animation records load one at a time
	 * through getAnim or all at once through loadAnimTable, and their frame images are attached to
	 * pooled actors. Key events from the platform push key-mask snapshots into a ring queue, and
	 * updateInput takes one snapshot per tick to compute press and release edges.
	 */
	/**
	 * Returns the stored tile value minus one, so a stored 0 comes back as -1, the same value
	 * returned for any out-of-range cell. In absolute mode x and y index the layer directly;
	 * otherwise they are converted to a packed cell first.
	 */
	public static int getTile(int x, int y, int layerIndex, boolean airborne, boolean absolute) {
		
		if (absolute) {
			if (x < 0 || y < 0 || x >= mapCols || y >= mapHeight) {
				return -1;
			}
			return mapLayers[layerIndex][y][x] - 1;
		}

		if (x < 0 || y < 0 || x > limitX || y > limitY) {
			return -1;
		}

		// Cell coordinates come packed as (column << 16) | row
		if (layerIndex == 1) {
			int data = toGridCell(x, y);
			if (airborne) {
				data = toDiamondCell(x, y);
			}
			// The shift is signed, so a negative packed column stays negative and is caught by the
			// bounds test. Example: 0x00030005 gives column 3, row 5.
			int i = (data & 0xFFFF0000) >> 16, j = (data & 0xFFFF);
			
			// Layer 1 has its own size, layer1Cols by layer1Rows; the other layers use mapCols by
			// mapHeight.
			if (i < 0 || j < 0 || i >= layer1Cols || j >= layer1Rows) {
				return -1;
			}

			return mapLayers[layerIndex][j][i] - 1;
		}
		
		int data = toGridCell(x, y);
		int i = (data & 0xFFFF0000) >> 16, j = (data & 0xFFFF);
		
		if (i < 0 || j < 0 || i >= mapCols || j >= mapHeight) {
			return -1;
		}

		return mapLayers[layerIndex][j][i] - 1;
	}

	/**
	 * Uses the cached stringTable when there is one. Otherwise it scans s.bin from the start,
	 * reading index + 1 UTF strings to reach the wanted one. Any read error logs and returns an
	 * empty string.
	 */
	public static String readString(int index) {
		if (stringTable != null) {
			return stringTable[index];
		}

		String out = "";
		DataInputStream dis = new DataInputStream("".getClass().getResourceAsStream("/s.bin"));

		try {
			/* Skip the header */
			dis.readUnsignedShort();

			for (int i = 0; i < index; i++) {
				dis.readUTF();
			}

			out = dis.readUTF();
		} catch (Exception ex) {
			log("s");
		} finally {
			try {
				dis.close();
				indexData = null;
			} catch (IOException e) {
			}
		}

		return out;
	}

	private static void loadScene(int sceneIndex) {
		DataInputStream stream = null;

		try {

			// entrySize must come after this open, because it reads the index table that the open
			// loads into indexData.
			stream = openPackedEntry("/c.bin", sceneIndex);
			byteTable = new byte[entrySize(sceneIndex)];
			stream.readFully(byteTable, 0, byteTable.length);

		} catch (Exception e) {
			GameCanvas.log("scene");
		} finally {
			try {
				if (stream != null) {
					stream.close();
					stream = null;
					GameCanvas.indexData = null;
				}
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Parses byteTable from offset 0 as follows: a 1-byte count and that many bytes; a 2-byte
	 * count and that many 2-byte animation indices; then a 2-byte object count and the object
	 * records. It returns the offset just past the last record.
	 */
	private static int readObjects() {
		int r = 0;
		// The count is a signed byte, so only counts from 0 to 127 give a usable array size.
		sceneLeadByteCount = readByte(byteTable, r++);
		sceneLeadBytes = new byte[sceneLeadByteCount];
		for (int i = 0; i < sceneLeadByteCount; i++) {
			sceneLeadBytes[i] = readByte(byteTable, r++);
		}

		animIndexCount = readInt(byteTable, r, 2);
		r += 2;
		animIndices = new short[animIndexCount];

		for (int i = 0; i < animIndexCount; i++, r += 2) {
			animIndices[i] = (short) readInt(byteTable, r, 2);

		}

		objectCount = readInt(byteTable, r, 2);
		r += 2;

		objectOffsets = new int[objectCount];

		boundsMin = new short[4 * objectCount];
		boundsMax = new short[4 * objectCount];

		for (int i = 0; i < objectCount; i++) {
			// Each record starts with a 2-byte length. The eight bounds shorts sit at record
			// offsets 16 through 30, since 12 + 3 + 1 = 16.
			objectOffsets[i] = r;
			boundsMin[i * 4] = (short) readInt(byteTable, r + 12 + 3 + 1, 2);
			boundsMin[i * 4 + 1] = (short) readInt(byteTable, r + 14 + 3 + 1, 2);
			boundsMin[i * 4 + 2] = (short) readInt(byteTable, r + 16 + 3 + 1, 2);
			boundsMin[i * 4 + 3] = (short) readInt(byteTable, r + 18 + 3 + 1, 2);

			boundsMax[i * 4] = (short) readInt(byteTable, r + 20 + 3 + 1, 2);
			boundsMax[i * 4 + 1] = (short) readInt(byteTable, r + 22 + 3 + 1, 2);
			boundsMax[i * 4 + 2] = (short) readInt(byteTable, r + 24 + 3 + 1, 2);
			boundsMax[i * 4 + 3] = (short) readInt(byteTable, r + 26 + 3 + 1, 2);

			// The next record starts 16 bytes plus the stored length further on. Example: a stored
			// length of 40 moves r forward by 56.
			r += 16 + readInt(byteTable, r, 2);
		}

		actorCount = objectCount;
		return r;
	}

	private static void clearObjects() {
		sceneLeadByteCount = 0;
		sceneLeadBytes = null;
		objectCount = 0;
		animIndexCount = 0;
		animIndices = null;
		objectOffsets = null;
		boundsMin = null;
	}

	private static void clearGroups() {
		groupCount = 0;
		groupIds = null;
		groupSizes = null;
		groupItems = null;
		groupData = null;
	}

	/**
	 * Each group is a 2-byte id and a 1-byte item count. Each item is a 2-byte id, a 1-byte
	 * length, and length × 10 data bytes, so a length of 3 copies 30 bytes. A zero group count
	 * consumes one byte and leaves the group arrays as they were.
	 */
	private static int readGroups(int pos) {
		groupCount = readByte(byteTable, pos);
		if (groupCount == 0) {
			return pos + 1;
		} else {
			pos++;
		}

		groupIds = new short[groupCount];
		groupSizes = new short[groupCount];
		groupItems = new short[groupCount][];
		groupData = new byte[groupCount][][];

		for (int i = 0; i < groupCount; i++) {
			groupIds[i] = readShort(byteTable, pos);
			pos += 2;

			byte size = readByte(byteTable, pos);
			pos++;
			groupSizes[i] = (short) size;
			groupItems[i] = new short[size];
			groupData[i] = new byte[size][];

			for (int j = 0; j < size; j++) {
				groupItems[i][j] = readShort(byteTable, pos);
				pos += 2;

				byte len = readByte(byteTable, pos);
				pos++;

				groupData[i][j] = new byte[(len) * 10];
				copyBytes(byteTable, pos, groupData[i][j]);
				pos += groupData[i][j].length;
			}
		}

		return pos;
	}

	private static void clearAnims() {
		images = null;
		anims = null;
		animCount = 0;
		animFlags = null;
	}

	/**
	 * If the table is not allocated yet, the entry count is read from the file header; a failure
	 * there is silently ignored. It then opens entry 0 and reads every record in sequence, so the
	 * records must be stored one after another from entry 0.
	 */
	private static void loadAnimTable() {
		DataInputStream stream = null;

		if (anims == null) {
			try {
				stream = openResource("/a.bin");
				animCount = stream.readShort();
				anims = new Animation[animCount];
				animFlags = new int[animCount];
			} catch (Exception e2) {
			} finally {
				if (stream != null) {
					try {
						stream.close();
						stream = null;
						indexData = null;
					} catch (IOException e) {
					}
				}
			}
		}

		try {

			stream = openPackedEntry("/a.bin", 0);

			for (int i = 0; i < animCount; i++) {
				// Every record is preceded by a 2-byte value that is read and discarded.
				stream.readUnsignedShort();
				Animation a = new Animation();
				a.read(stream);
				anims[i] = a;
				animFlags[i] = a.flags;
			}

		} catch (Exception ex) {
			log("all anim");
		} finally {
			try {
				if (stream != null) {
					stream.close();
					indexData = null;
				}
			} catch (IOException e) {
			}
		}

	}

	/**
	 * Loads and caches a single animation record on its first request. If the load fails, the slot
	 * stays null and null is returned.
	 */
	private static Animation getAnim(int index) {
		DataInputStream stream = null;

		if (anims == null) {
			try {
				stream = openResource("/a.bin");
				animCount = stream.readShort();
				anims = new Animation[animCount];
				animFlags = new int[animCount];
			} catch (Exception e2) {
			} finally {
				if (stream != null) {
					try {
						stream.close();
						stream = null;
						indexData = null;
					} catch (IOException e) {
					}
				}
			}
		}

		try {

			if (anims[index] == null) {

				// Only prints a warning for a load outside the loading phase; the load still
				// happens.
				if (GameFlags.debugWarnings && !inLoading) {
					System.err.println("anim should be load in loading: " + index);

				}

				stream = openPackedEntry("/a.bin", index);

				stream.readUnsignedShort();
				Animation a = new Animation();

				a.read(stream);
				anims[index] = a;
				animFlags[index] = a.flags;

			}

		} catch (Exception ex) {
			log("anim");
		} finally {
			try {
				if (stream != null) {
					stream.close();
					indexData = null;
				}
			} catch (IOException e) {
			}
		}

		return anims[index];
	}

	/**
	 * Replaces animIndices with 0..n-1 and loads the frame images of every animation in the list.
	 */
	private static void buildAnimFrames(Animation[] animList) {
		animIndices = new short[animList.length];
		for (int i = 0; i < animList.length; i++) {
			animIndices[i] = (short) i;
		}

		buildFrameIndex(animIndices);
		loadAnimImages(frameIndices);
	}

	/**
	 * Makes two passes: the first sizes the array and the second fills it. Animations with flag
	 * bit 1 set contribute no frames.
	 */
	private static void buildFrameIndex(short[] indices) {

		int frameCount = 0;

		for (int i = 0; i < indices.length; i++) {
			Animation anim = anims[indices[i]];
			if ((anim.flags & 1) == 0) {
				frameCount += anim.frameIds.length;
			}
		}

		frameIndices = new short[frameCount];

		int idx = -1;
		for (int i = 0; i < indices.length; i++) {
			Animation anim = anims[indices[i]];
			if ((anim.flags & 1) == 0) {
				for (int j = 0; j < anim.frameIds.length; j++) {
					idx++;
					frameIndices[idx] = (short) anim.frameIds[j];
				}
			}
		}

	}

	/**
	 * Sorts the wanted image indices in place, which also reorders the array the caller passed in.
	 * It then reads the needed images from ai.bin in a single forward pass. The array must not be
	 * empty, because deltas[0] is set before the try.
	 */
	private static void loadAnimImages(short[] indices) {
		if (images == null) {
			images = new Image[ImageNames.names.length];
		}
		
		int last = indices.length - 1;

		// Sort indices
		for (int i = 0; i < indices.length - 1; i++) {
			for (int j = 0; j < last - i; j++) {
				if (indices[j] > indices[j + 1]) {
					short temp = indices[j];
					indices[j] = indices[j + 1];
					indices[j + 1] = (short) temp;
				}
			}
		}

		// Number of entries to skip before each wanted image in the file
		int[] deltas = new int[indices.length];
		// Example: indices [2, 5, 6] give deltas [2, 2, 0], meaning skip 2 entries and read one,
		// skip 2 and read one, then read the next. A repeated index gives -1 and is passed over,
		// because that image was just read.
		deltas[0] = indices[0];
		for (int i = 0; i < deltas.length - 1; i++) {
			deltas[i + 1] = indices[i + 1] - indices[i] - 1;
		}

		DataInputStream stream = null;
		try {

			// After the index table, the stream sits at entry 0. Each entry is a 2-byte length
			// followed by that many bytes of image data.
			stream = openResource("/ai.bin");
			indexCount = stream.readUnsignedShort();
			indexData = new byte[indexCount * 6];
			stream.readFully(indexData, 0, indexCount * 6);

			for (int i = 0; i < deltas.length; i++) {

				if (deltas[i] == 0) {
					if (images[indices[i]] == null) {
						byte[] data = new byte[stream.readUnsignedShort()];
						stream.readFully(data);
						Image image = Image.createImage(data, 0, data.length);
						images[indices[i]] = image;
					} else {
						// An image cached before is still passed over, so the next delta counts from here.
						stream.skip(stream.readUnsignedShort());
					}
				} else if (deltas[i] > 0) {
					for (int j = 0; j < deltas[i]; j++) {
						// Reads each skipped entry's length so that the skip jumps over its data.
						stream.skip(stream.readUnsignedShort());
					}
					byte[] data = new byte[stream.readUnsignedShort()];
					stream.readFully(data);
					Image image = Image.createImage(data, 0, data.length);
					images[indices[i]] = image;
				}

			}

		} catch (Exception ex) {
			log("   error animation image");
		} finally {
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (IOException e) {
			}
		}

	}

	/**
	 * When packed is true, images come from entries of the packed ai.bin file. Otherwise they
	 * load from separate files named by ImageNames. Animations with flag bit 1 set are skipped
	 * entirely.
	 */
	private static void loadFrameImages(int animIndex, boolean packed) {
		if (images == null) {
			images = new Image[ImageNames.names.length];
		}

		Animation anim = anims[animIndex];

		if ((anim.flags & 1) == 0) {

			for (int i = 0; i < anim.frameIds.length; i++) {
				int imgIdx = anim.frameIds[i];
				if (images[imgIdx] == null) {
					if (packed) {
						DataInputStream stream = null;
						try {

							stream = openPackedEntry("/ai.bin", imgIdx);
							byte[] data = new byte[stream.readUnsignedShort()];
							stream.readFully(data);
							Image image = Image.createImage(data, 0, data.length);
							images[imgIdx] = image;

						} catch (Exception ex) {
						} finally {
							try {
								if (stream != null) {
									stream.close();
									indexData = null;
								}
							} catch (IOException e) {
							}
						}
					} else {
						try {
							images[imgIdx] = Image.createImage("/" + ImageNames.names[imgIdx]);
						} catch (Exception ex) {
							log("   error animation image");
						}
					}
				}
			}

			// Gives every pooled actor that uses this animation and has an anim its own fresh
			// array of the loaded frame images.
			for (int i = 0; i < actorCount; i++) {
				if (actorPool[i] != null && actorPool[i].anim != null && actorPool[i].animId == animIndex) {

					actorPool[i].frames = new Image[anim.frameIds.length];

					for (int j = 0; j < anim.frameIds.length; j++) {
						actorPool[i].frames[j] = images[anim.frameIds[j]];
					}
				}
			}
		}
	}

	/**
	 * Lazy cache keyed by ResourcePaths index. On failure the path is logged, null is returned,
	 * and the load is tried again on the next call.
	 */
	public static Image getImage(int i) {
		if (imageCache[i] == null) {

			if (GameFlags.debugWarnings && !inLoading) {
				System.err.println("Image should be load in loading: " + ResourcePaths.paths[i]);
			}

			try {
				imageCache[i] = Image.createImage(ResourcePaths.paths[i]);
			} catch (IOException e) {
				GameCanvas.log("!!! " + ResourcePaths.paths[i]);
			}
		}

		return (Image) imageCache[i];
	}

	public static void clearImage(int i) {
		imageCache[i] = null;
	}

	private static void resetActorPool() {
		drawCount = 0;
		actorCount = 0;

		for (int i = 0; i < maxActors; i++) {
			actorPool[i].reset();
			actorPool[i].frames = null;
			actorPool[i].index = -1;
		}
	}

	/**
	 * Pooled actors are handed out downward from the top of the pool, so freeStart begins one past
	 * the last slot.
	 */
	private static void initActors() {
		GameCanvas.drawCount = 0;
		GameCanvas.actorCount = 0;
		actorPool = new Actor[maxActors];
		drawList = new Actor[maxActors];
		for (int i = 0; i < maxActors; i++) {
			actorPool[i] = new Actor();
			actorPool[i].index = -1;
		}

		freeStart = maxActors;
		freeCount = 0;
	}

	/**
	 * Both branches load the animation and its frames first. A pooled request returns null once
	 * the pool is nearly full. A non-pooled request builds an Actor that is not stored in the
	 * pool.
	 */
	private static Actor createActor(int animId, int pos, boolean pooled) {
		getAnim(animId);
		loadFrameImages(animId, true);

		Actor result;

		if (pooled) {
			// Pooled actors are taken from the end of the pool
			if (actorCount + freeCount >= maxActors - 2) {
				result = null;
			} else {
				freeStart--;
				Actor a = actorPool[freeStart].init(freeStart, animId, pos);
				a.activate();
				freeCount++;
				result = a;
			}
		} else {
			Actor a = new Actor();
			a.init(freeStart, animId, pos);
			result = a;
		}

		return result;
	}

	public static Actor obtainActor(int animId, int pos) {
		return createActor(animId, pos, true);
	}

	private static void swapActors(Actor[] list, int idx1, int idx2) {
		Actor temp = list[idx2];
		list[idx2] = list[idx1];
		list[idx1] = temp;
	}

	public static Actor getActor(int id) {
		return findActor(id);
	}

	/**
	 * Linear search of the whole pool that returns the first actor with a matching id, or null.
	 * actorPool must already be built.
	 */
	public static Actor findActor(int id) {
		for (int i = 0; i < actorPool.length; i++) {
			if (id == actorPool[i].id) {
				return actorPool[i];
			}
		}

		return null;
	}

	/**
	 * An index below objectCount belongs to a scene object: its slot is kept, reset, re-tagged
	 * with its index and given state 28. Any higher index is cleared and shuffled toward the end,
	 * and actorCount shrinks by one.
	 */
	private static void removeActor(int idx) {
		if (idx < objectCount) {
			int tag = idx;
			actorPool[idx].reset();
			actorPool[idx].index = tag;
			actorPool[idx].setFlag(28, true);
		} else {
			actorPool[idx].index = -1;
			actorPool[idx].reset();
			// The cleared entry is swapped up to the end of the live range; each live entry above
			// it moves down one position and its slot drops by one.
			for (int i = idx; i < actorCount - 1; i++) {
				actorPool[i + 1].index--;
				swapActors(actorPool, i, i + 1);
			}

			actorCount--;
		}
	}

	/**
	 * Appends the actor to drawList only if it has a slot, lacks state 80, has an anim, and that
	 * anim's flag bit 1 is clear.
	 */
	private static void collectVisible(int idx) {
		Actor actor = actorPool[idx];
		if (actor.index > -1 && !actor.hasFlag(80)) {
			if (actor.anim != null && (actor.anim.flags & 1) == 0) {
				drawList[drawCount] = actor;
				drawCount++;
			}
		}
	}

	private static void log(String msg) {
		System.out.println(msg);
	}

	/**
	 * path.getClass() is String.class, so the path resolves from the JAR root. A missing resource
	 * gives a stream that fails on its first read.
	 */
	public static final DataInputStream openResource(String path) {
		return new DataInputStream(path.getClass().getResourceAsStream(path));
	}

	// Each index entry has 6 bytes: a 4-byte end offset and a 2-byte index of the entry whose data
	// is shared (-1 if none). The returned stream is positioned at the start of the entry's data.
	private static DataInputStream openPackedEntry(String path, int idx) throws Exception {
		DataInputStream dis = new DataInputStream(path.getClass().getResourceAsStream(path));
		indexCount = dis.readUnsignedShort();
		indexData = new byte[indexCount * 6];
		dis.readFully(indexData, 0, indexCount * 6);

		int offset = 0;

		// A 2-byte share value of 0xFFFF becomes -1 through the short cast.
		short i = (short) readInt(indexData, idx * 6 + 4, 2);

		int tempIndex = idx;
		// Data starts where the previous entry ends. An end offset of -1 marks an entry with no
		// data of its own, so the search walks further back. Example: entry 0 ends at 100 and
		// entry 1 ends at -1, so entry 2 starts at 100. Index 0 starts at offset 0.
		if (i == -1) {
			if (idx > 0) {
				offset = readInt(indexData, (tempIndex - 1) * 6, 4);
			}

			tempIndex--;
			while (offset == -1) {
				tempIndex--;
				offset = readInt(indexData, tempIndex * 6, 4);
			}

		} else {

			// A shared entry reads from the start of entry i, which is the end of entry i - 1.
			if (i > 0) {
				offset = readInt(indexData, (i - 1) * 6, 4);
			}
			tempIndex = i;

			tempIndex--;
			while (offset == -1) {
				tempIndex--;
				offset = readInt(indexData, tempIndex * 6, 4);
			}
		}

		// The offset is measured from the end of the index table, where the stream now sits.
		dis.skip(offset);

		return dis;
	}

	/**
	 * Length of an entry, computed as its end offset minus the previous entry's end offset. It is
	 * valid only while indexData holds the table of the file just opened.
	 */
	private static int entrySize(int index) {
		int prevOffset = 0;
		if (index > 0) {
			prevOffset = readInt(indexData, (index - 1) * 6, 4);
		}

		int result = readInt(indexData, index * 6, 4) - prevOffset;

		return result;

	}

	/**
	 * Big-endian and unsigned for sizes below 4. Example: bytes 0x01 0x2C with size 2 give 300.
	 * Size 4 yields the full signed int.
	 */
	public static final int readInt(byte[] data, int offset, int size) {
		int result = 0;

		for (int i = 0; i < size; i++) {
			result <<= 8;
			result |= (data[offset + i] & 0xFF);
		}

		return result;
	}

	/**
	 * Signed big-endian 16-bit value. Example: bytes 0xFF 0xFE give -2.
	 */
	public static short readShort(byte[] data, int offset) {
		return (short) ((data[offset] << 8) + (data[offset + 1] & 0xFF));
	}

	public static byte readByte(byte[] data, int offset) {
		return data[offset];
	}

	private static byte[] copyBytes(byte[] src, int srcPos, byte[] dest) {
		System.arraycopy(src, srcPos, dest, 0, dest.length);
		return dest;
	}

	public static void resetInput() {
		// Keys pressed in the last update are reported as released, then the key state and queue
		// are emptied.
		keysReleased |= keysPressed;
		lastPressed = 0;
		doublePressKeys = 0;
		keysPressed = 0;
		keysDown = 0;
		pressTicks = 0;
		keyMask = 0;

		for (int i = 0; i < KEY_QUEUE_SIZE; i++) {
			keyQueue[i] = 0;
		}

		queueHead = 0;
		queueTail = 0;
	}

	/**
	 * When the queue is full, the snapshot is dropped and false is returned.
	 */
	private static boolean pushKey(int key) {
		if ((queueTail + 1) % KEY_QUEUE_SIZE == queueHead) {
			return false;
		}

		keyQueue[queueTail] = key;
		queueTail = ((queueTail + 1) % KEY_QUEUE_SIZE);

		return true;
	}

	private static int popKey() {
		// An empty queue returns the live keyMask, so held keys stay down across ticks with no new
		// events.
		if (queueTail == queueHead) {
			return keyMask;
		}

		int key = keyQueue[queueHead];

		queueHead = ((queueHead + 1) % KEY_QUEUE_SIZE);

		return key;
	}

	private static void updateInput() {
		// A key press sets the timer to 10. Each update lowers it by one, and at 0 the next update
		// resets it to REPEAT_COOLDOWN. After the first wait, isRepeating is therefore true on one
		// update in three.
		if (repeatTimer <= 0) {
			repeatTimer = REPEAT_COOLDOWN;
		} else if (repeatTimer > 0) {
			repeatTimer--;
		}

		int current = popKey();
		// Example: with keysDown LEFT (1) and current LEFT|FIRE (17), pressed is 16 and released
		// is 0.
		keysPressed = ~keysDown & current;
		keysReleased = keysDown & ~current;
		keysDown = current;
		pressTicks++;

		// The same keys pressed again within REPEAT_DELAY ticks are reported in doublePressKeys
		if (keysPressed != 0) {
			if (lastPressed == 0 || pressTicks >= REPEAT_DELAY || lastPressed != keysPressed) {
				pressTicks = 0;
				doublePressKeys = 0;
				lastPressed = keysPressed;
			} else {
				// Clearing lastPressed makes a third quick press start a new sequence rather than
				// report another repeat.
				doublePressKeys = keysPressed;
				lastPressed = 0;
			}
		} else if (doublePressKeys != 0) {
			doublePressKeys = 0;
		}
	}

	private static boolean isRepeating(int key) {
		return ((keysDown & key) != 0 && repeatTimer <= 0);
	}

	public static boolean isHeld(int key) {
		return ((keysDown & key) != 0);
	}

	public static boolean anyPressed() {
		return (keysPressed != 0);
	}

	public static boolean isPressed(int key) {
		return ((keysPressed & key) != 0);
	}

	/**
	 * Platform callback. Each press or release pushes the whole resulting mask, not just the
	 * changed key, so updateInput can compute edges by comparing masks.
	 */
	public final void keyPressed(int keyCode) {
		repeatTimer = 10;
		pressKey(mapKeyCode(keyCode));
	}

	public final void keyReleased(int keyCode) {
		releaseKey(mapKeyCode(keyCode));
	}

	private static void pressKey(int key) {
		keyMask |= key;
		pushKey(keyMask);
	}

	private static void releaseKey(int key) {
		keyMask &= ~key;
		pushKey(keyMask);
	}

	private int mapKeyCode(int keyCode) {
		switch (keyCode) {
		// The MIDP codes for *, 0, 1, 3, 7, 9 and # are checked before getGameAction so that no
		// game action claims them.
		case KEY_STAR: {
			return KEY_D;
		}

		case KEY_NUM0: {
			return KEY_W;
		}

		case KEY_NUM1: {
			return KEY_1;
		}

		case KEY_NUM3: {
			return KEY_3;
		}

		case KEY_NUM7: {
			return KEY_7;
		}

		case KEY_NUM9: {
			return KEY_9;
		}

		case KEY_POUND: {
			return KEY_P;
		}

		default:
			break;
		}

		try {
			// getGameAction may throw for a code the device does not know; the throw falls through
			// to the raw-code checks.
			switch (this.getGameAction(keyCode)) {
			case Canvas.RIGHT: {
				return KEY_RIGHT;
			}

			case Canvas.LEFT: {
				return KEY_LEFT;
			}

			case Canvas.UP: {
				return KEY_UP;
			}

			case Canvas.DOWN: {
				return KEY_DOWN;
			}

			case Canvas.FIRE: {
				return KEY_FIRE;
			}
			}
		} catch (Exception ex) {
		}

		// Device-specific soft and select key codes
		switch (Math.abs(keyCode)) {
		case 6:
		case 22: {
			return KEY_TALK;
		}

		case 7:
		case 21: {
			return KEY_INVENTORY;
		}

		case 5:
		case 20: {
			return KEY_FIRE;
		}

		default:
			// An unknown key maps to 0, which leaves keyMask unchanged, though a snapshot is still
			// queued.
			return KEY_NORMAL;
		}
	}

	// ---- Drawing helpers, messages, text, notices and dialogs ----
	/*
	 * Draws game UI onto a fixed 240x320 screen, all through static methods and static state. Framed
	 * boxes, corner panels, buttons and tile sheets all go through drawImageRegion, which converts a
	 * MIDP anchor and transform into a top-left position. Message boxes and timed dialogs share one
	 * text pipeline: setupMessage or startDialog store the text, layoutText wraps it into lines with
	 * per-character colors, and the draw methods reveal it 20 pixels per frame through a clip.
	 * Notices, color cycles and fades are each turned on by a start method, advanced by an update
	 * method each tick, and painted by a draw method.
	 */
    public static void drawImageRegion(Graphics graphics, Image image,
        int srcX, int srcY, int width, int height, int transform, int x,
        int y, int anchor) {
        // The offset packs the x shift in the high 16 bits and the y shift in the low 16 bits, so
        // both are unpacked here and subtracted before drawing with anchor 20 (TOP | LEFT).
        int offset = computeRegionOffset(anchor, transform, width, height);
        graphics.drawRegion(image, srcX, srcY, width, height, transform,
            x - (offset >> 16 & '\uffff'), y - (short) (offset & '\uffff'), 20);
    }

    /**
     * Draws cell tile of a sheet laid out in rows of tileW x tileH cells; a tile of -1 draws
     * nothing.
     */
    private static void drawTiledFrame(Graphics graphics, int tile, Image image,
        int x, int y, int transform, int anchor, int tileW, int tileH) {
        if (tile == -1) {
            return;
        } else {
            int columns;
            // Cells are numbered left to right, then top to bottom; for example an image 90 wide
            // with tileW 18 has 5 columns, so tile 7 is read from x 36, y 18.
            columns = image.getWidth() / tileW;

            drawImageRegion(graphics, image, tile % columns * tileW, tile
                / columns * tileH, tileW, tileH, transform, x, y, anchor);
            return;
        }
    }

    private static void fillScreen(Graphics graphics, int color) {
        graphics.setColor(color);
        // The screen size is hard-coded as 240x320 here and throughout the class.
        graphics.fillRect(0, 0, 240, 320);
    }

    /**
     * Returns how far the anchor point lies from the top-left corner of the drawn region, as (x <<
     * 16) | y; for anchor 40 (BOTTOM | RIGHT) with a 10x11 region this is (10 << 16) | 11.
     */
    private static int computeRegionOffset(int anchor, int transform, int w,
        int h) {
        int offX;
        int offY;
        offY = 0;
        offX = 0;
        // Transforms with the 4 bit set turn the region by 90 degrees, so its on-screen width and
        // height swap before the anchor is applied.
        if ((transform & 4) != 0) {
            int tmp = w;
            w = h;
            h = tmp;
        }
        // BASELINE has no meaning for an image region and is rejected.
        if ((anchor & Graphics.BASELINE) != 0)
            throw new IllegalArgumentException();
        if ((anchor & Graphics.HCENTER) != 0)
            offX = w >> 1;
        else if ((anchor & Graphics.RIGHT) != 0)
            offX = w;
        if ((anchor & Graphics.VCENTER) != 0)
            offY = h >> 1;
        else if ((anchor & Graphics.BOTTOM) != 0)
            offY = h;
        return offX << 16 | offY;
    }

    /**
     * The five buttons are 18x18 cells of one sheet, drawn in the bottom-left (x 0) or
     * bottom-right (x 222 = 240 - 18) corner at y 302 = 320 - 18; prev and home share the left
     * slot, next, play and stop the right.
     */
    private static void drawNextButton(Graphics graphics) {
        drawTiledFrame(graphics, 1, getImage(28), 222, 302,
            0, 20, 18, 18);
    }

    private static void drawPrevButton(Graphics graphics) {
        drawTiledFrame(graphics, 0, getImage(28), 0, 302, 0, 20,
            18, 18);
    }

    private static void drawHomeButton(Graphics graphics) {
        drawTiledFrame(graphics, 3, getImage(28), 0, 302, 0, 20,
            18, 18);
    }

    private static void drawPlayButton(Graphics graphics) {
        drawTiledFrame(graphics, 2, getImage(28), 222, 302,
            0, 20, 18, 18);
    }

    private static void drawStopButton(Graphics graphics) {
        drawTiledFrame(graphics, 4, getImage(28), 222, 302,
            0, 20, 18, 18);
    }

    private static void drawMusicPrompt(Graphics graphics) {
        // Centered horizontally with anchor 33 (HCENTER | BOTTOM) so the text ends at y 160; the
        // red second line sits one font height plus one pixel lower.
        TextRenderer.drawText(graphics,  "B\u1EA1n mu\u1ED1n m\u1EDF nh\u1EA1c ?",
            240 / 2, 160, 33, 16777215, 0);
        graphics.setColor(0xff0000);
        graphics
        .drawString(
            "\uff08 T\u1EAFt nh\u1EA1c tr\u00F2 ch\u01A1i s\u1EBD l\u01B0u lo\u00E1t h\u01A1n \uff09",
            240 / 2, 160 + graphics.getFont().getHeight() + 1,
            33);
    }

    /**
     * Converts a value by subtracting getViewX(); the two Y variants below are identical and
     * both subtract getViewY().
     */
    public static int toScreenX(int value) {
        return value - getViewX();
    }

    public static int toScreenY(int value) {
        return value - getViewY();
    }

    public static int offsetFromScrollYAlt(int value) {
        return value - getViewY();
    }

    /**
     * Walks a vertical segment (x1 == x2) or otherwise a horizontal one, sampling Actor.tileAt
     * every tileH or tileStepX pixels, and returns the largest sample; the end point is always
     * sampled even when the step overshoots it.
     */
    public static int findSnapOffset(int x1, int y1, int x2, int y2,
        Actor actor) {
        int best;
        boolean last;
        best = -1;
        // Endpoints are swapped so the walk always runs upward in coordinate; for y1 40, y2 0 and
        // tileH 16 it samples y 0, 16, 32 and then 40, as 48 is clamped.
        if (x1 == x2) {
            if (y1 > y2) {
                int tmp = y1;
                y1 = y2;
                y2 = tmp;
            }
            int pos = y1;
            while (true) {
                last = false;
                if (pos >= y2) {
                    pos = y2;
                    last = true;
                }
                int sample;
                sample = Actor.tileAt(x1, pos);
                if (sample > best) {
                    best = sample;
                }
                // When an actor is given, snapDx and snapDy are also set: a blocked start with a
                // free cell 15 pixels inward gives a +3 nudge, a blocked end with a free cell 15
                // pixels back gives -3, and both ends free gives 0; any other case leaves the
                // previous nudge in place.
                if (last) {
                    if (actor != null) {
                        if (!Actor.isPassable(Actor.tileAt(x1, y1))) {
                            if (Actor.isPassable(Actor.tileAt(x1, y1 + 15))) {
                                snapDx = 0;
                                snapDy = 3;
                            }
                        } else if (!Actor.isPassable(Actor.tileAt(x1, y2))) {
                            if (Actor.isPassable(Actor.tileAt(x1, y2 - 15))) {
                                snapDx = 0;
                                snapDy = -3;
                            }
                        } else {
                            snapDx = 0;
                            snapDy = 0;
                        }
                    }
                    return best;
                } else {
                    // tileH must be positive, otherwise pos never reaches y2 and the loop does not
                    // end.
                    pos += tileH;
                }
            }
        } else {
            if (x1 > x2) {
                int tmp = x1;
                x1 = x2;
                x2 = tmp;
            }
            int pos = x1;
            while (true) {
                last = false;
                if (pos >= x2) {
                    pos = x2;
                    last = true;
                }
                int sample;
                sample = Actor.tileAt(pos, y1);
                if (sample > best) {
                    best = sample;
                }
                if (last) {
                    if (actor != null) {
                        if (!Actor.isPassable(Actor.tileAt(x1, y1))) {
                            if (Actor.isPassable(Actor.tileAt(x1 + 15, y1))) {
                                snapDx = 3;
                                snapDy = 0;
                            }
                        } else if (!Actor.isPassable(Actor.tileAt(x2, y1))) {
                            if (Actor.isPassable(Actor.tileAt(x2 - 15, y1))) {
                                snapDx = -3;
                                snapDy = 0;
                            }
                        } else {
                            snapDx = 0;
                            snapDy = 0;
                        }
                    }
                    return best;
                } else {
                    // The horizontal walk steps by tileStepX, which likewise has to be positive.
                    pos += tileStepX;
                }
            }
        }
    }

    /**
     * Sorts tiles[lo..hi] in place, both bounds inclusive, in ascending order of x + offsetX by
     * partition exchange around the middle element's value.
     */
    private static void sortTilesByX(Actor[] tiles, int lo, int hi) {
        int i;
        int j;
        Actor tmp;
        i = lo;
        j = hi;
        tmp = null;
        int pivot = tiles[(lo + hi) / 2].x + tiles[(lo + hi) / 2].offsetX;
        while (true) {
            while (tiles[i].x + tiles[i].offsetX < pivot && i < hi)
                i++;
            while (tiles[j].x + tiles[j].offsetX > pivot && j > lo)
                j--;
            // After the swap both indices move past the pair, so equal keys on either side cannot
            // stall the scan.
            if (i <= j) {
                tmp = tiles[i];
                tiles[i] = tiles[j];
                tiles[j] = tmp;

                i++;
                j--;
            }
            // Once the indices cross, each side that still holds more than one element is sorted
            // recursively.
            if (i > j) {
                if (lo < j) {
                    sortTilesByX(tiles, lo, j);
                }
                if (hi > i) {
                    sortTilesByX(tiles, i, hi);
                }
                break;
            }
        }
    }

    /**
     * Intersects the rectangle given by left, top, right, bottom with the clip rectangle and
     * stores the middle of the overlap; for a clip of 0..240 and a left/right of 200..300, x runs
     * over 200..240 and centerX is 220.
     */
    public static void setCenterPoint(int clipLeft, int clipTop, int clipRight,
        int clipBottom, int left, int top, int right, int bottom) {
        int x0 = (left > clipLeft) ? left : clipLeft;
        int y0 = (top > clipTop) ? top : clipTop;
        int x1 = (right < clipRight) ? right : clipRight;
        int y1 = (bottom < clipBottom) ? bottom : clipBottom;

        // If the rectangles do not overlap, x1 is below x0 and the centre lands outside both of
        // them.
        centerX = x0 + ((x1 - x0) >> 1);
        centerY = y0 + ((y1 - y0) >> 1);
    }

    /**
     * Draws one image into all four screen corners, mirrored through transforms 0, 2, 1 and 3 with
     * top-left, top-right, bottom-left and bottom-right anchors, once per call while speedLineFrames
     * lasts.
     */
    private static void drawSpeedLines(Graphics graphics) {
        if (speedLineFrames > 0) {
            Image image = getImage(54);
            graphics.drawImage(image, 0, 0, 20);
            drawImageRegion(graphics, image, 0, 0, image.getWidth(), image
                .getHeight(), Sprite.TRANS_MIRROR, 240, 0, 24);
            drawImageRegion(graphics, image, 0, 0, image.getWidth(), image
                .getHeight(), Sprite.TRANS_MIRROR_ROT180, 0, 320, 36);
            drawImageRegion(graphics, image, 0, 0, image.getWidth(), image
                .getHeight(), Sprite.TRANS_ROT180, 240, 320, 40);
            // Each drawn frame uses up one of the remaining speedLineFrames, so the overlay stays for
            // exactly that many calls.
            speedLineFrames--;

            return;
        }
    }

    /**
     * Starting at index -1 makes the first advanceColorCycle call select entry 0;
     * drawColorCycleBackground must not run before that call, as index -1 is out of range.
     */
    public static void startColorCycle(int limit, int[] colors) {
        colorCycleCount = 0;
        colorCycleLimit = limit;
        colorIndex = -1;
        colorCycleOn = true;
        colorCycle = colors;
    }

    private static void drawColorCycleBackground(Graphics graphics) {
        int color;
        if ((color = colorCycle[colorIndex]) != 0xff00ff) {
            graphics.setColor(color);
            graphics.fillRect(0, 0, 240, 320);
        }
    }

    public static void drawFrame(Graphics graphics, int x, int y, int w, int h) {
        graphics.setClip(0, 0, 240, 320);
        Image image;
        image = getImage(19);
        // The interior fill is inset by 2 pixels so the border lines drawn afterwards cover its
        // edge.
        graphics.setColor(16767884);
        graphics.fillRect(x + 2, y + 2, w - 4, h - 4);
        // The four corners use the same 10x11 piece, mirrored by the three transforms and
        // anchored to each corner, which is why the straight edges start 10 pixels in horizontally
        // and 11 pixels vertically.
        drawImageRegion(graphics, image, 0, 0, 10, 11, 0, x, y, 20);
        drawImageRegion(graphics, image, 0, 0, 10, 11, Sprite.TRANS_MIRROR, x + w, y, 24);
        drawImageRegion(graphics, image, 0, 0, 10, 11, Sprite.TRANS_MIRROR_ROT180, x, y + h, 36);
        drawImageRegion(graphics, image, 0, 0, 10, 11, Sprite.TRANS_ROT180, x + w, y + h, 40);
        graphics.setColor(0);
        graphics.drawLine(x + 10, y, x + w - 10, y);
        graphics.drawLine(x + 10, y + 2, x + w - 10, y + 2);
        graphics.drawLine(x + 10, y + h - 1, x + w - 10, y + h - 1);
        graphics.drawLine(x + 10, y + h - 1 - 2, x + w - 10, y + h - 1 - 2);
        graphics.drawLine(x, y + 11, x, y + h - 11);
        graphics.drawLine(x + 3, y + 11, x + 3, y + h - 11);
        graphics.drawLine(x + w - 1, y + 11, x + w - 1, y + h - 11);
        graphics.drawLine(x + w - 1 - 3, y + 11, x + w - 1 - 3, y + h - 11);
        graphics.setColor(16445705);
        graphics.fillRect(x + 10, y + 1, w - 20, 1);
        graphics.fillRect(x + 10, y + h - 2, w - 20, 1);
        graphics.fillRect(x + 1, y + 11, 2, h - 22);
        graphics.fillRect(x - 2 - 1 + w, y + 11, 2, h - 22);
        return;
    }

    private static void drawColorCycleOverlay(Graphics graphics) {
        if (colorCycleOn) {
            drawColorCycleBackground(graphics);
        }
        // The fade overlay is painted whether or not the color cycle is on.
        drawSpeedLines(graphics);
    }

    private static void advanceColorCycle() {
        // A full pass through the palette raises colorCycleCount; with colorCycleLimit 0 the cycle
        // runs one pass, counts to 1 on wrapping, and the next call turns it off.
        if (colorCycleCount > colorCycleLimit) {
            colorCycleOn = false;
            return;
        } else {
            colorIndex++;
            if (colorIndex >= colorCycle.length) {
                colorIndex = 0;
                colorCycleCount++;
            }

            return;
        }
    }

    private static void updateColorCycle() {
        if (colorCycleOn) {
            advanceColorCycle();
        }
    }

    private static void showTitledMessage(String title, String text, int icon) {
        // Lays the text into the standard full-screen box, 11 pixels in and 218 wide, starting
        // just below the title tab.
        setupMessage(title, text, icon, 11, messageBoxY + 5, 218, messageBoxHeight - 10);
        return;

    }

    private static void setupMessage(String title, String text, int icon,
        int x, int y, int width, int height) {
        textX = x;
        textY = y;
        dialogOpen = true;
        timedDialogOn = false;
        dialogTitle = title;
        dialogText = text;
        textPos = 0;
        // Whole lines that fit in height, each line taking one font height plus one pixel; a
        // height of 300 with a 15 pixel font gives 18 lines per page.
        linesPerPage = height / (font.getHeight() + 1);
        dialogIcon = icon;

        firstLine = 0;
        layoutText(width);
    }

    // Wraps dialogText from textPos into lines; text between '\u2227' and '\u2228' is drawn red, '^' breaks a line.
    private static boolean layoutText(int width) {
        char chr;
        if (dialogText == null) {
            return true;
        } else {
            boolean done;
            done = false;
            lineWidth = width;

            // The shared wrap buffers are cleared first, since the same Vector and StringBuffer
            // are reused by every layout and wrapText also fills wrapLines.
            wrapLines.removeAllElements();
            colorRanges.removeAllElements();
            inColorTag = false;
            rangeOpen = false;
            wrapBuffer.delete(0, wrapBuffer.length());
            // done is true only when textPos had already reached the last character before this
            // call, i.e. there was nothing left to lay out.
            if (textPos >= dialogText.length() - 1) {
                done = true;
            }
            int i = textPos;
            while (i < dialogText.length()) {
                chr = dialogText.charAt(i);
                if ((chr == 8743)
                    && (!inColorTag)) {
                    inColorTag = true;
                    rangeLine = wrapLines.size();
                    // A range records the line it opens on, the pixel x and the character index
                    // where it starts in that line.
                    rangeX = font.stringWidth(wrapBuffer.toString());
                    rangeStart = wrapBuffer.length();
                } else if ((chr == 8744)
                    && (inColorTag)) {
                    inColorTag = false;
                    if (rangeOpen) {
                    }

                    rangeEnd = wrapBuffer.length();
                    colorRanges.addElement(new int[] { rangeLine, rangeX,
                        rangeStart, rangeEnd });
                    if ((i >= dialogText.length() - 1)
                        && (((wrapBuffer.length() * chineseCharWidth) > width
                        - font.charWidth('\u6c49'))
                            || ((i == dialogText.length() - 1) || (chr == '^')))) {
                        wrapLines.addElement(wrapBuffer.toString());
                        if (inColorTag) {
                            rangeOpen = true;

                            rangeEnd = wrapBuffer.length();
                            colorRanges.addElement(new int[] { rangeLine,
                                rangeX, rangeStart, rangeEnd });
                            rangeLine = wrapLines.size();

                            rangeX = 0;
                            rangeStart = 0;
                        }
                        wrapBuffer.delete(0, wrapBuffer.length());
                    }
                } else {
                    if (chr != '\u005e') {
                        wrapBuffer.append(chr);
                    }
                    // Lines break by character count times chineseCharWidth, not by measured
                    // width, keeping one wide character of margin; with an advance of 12 and width
                    // 218 a line is flushed once it holds 18 characters (216 > 206).
                    if (((wrapBuffer.length() * chineseCharWidth) > (width - font
                        .charWidth('\u6c49')))
                        || ((i == (dialogText.length() - 1)) || (chr == '^'))) {
                        wrapLines.addElement(wrapBuffer.toString());
                        // A range still open at a line break is closed at the end of this line and
                        // reopened at index 0 of the next line, so every rangeTable row covers one
                        // line only.
                        if (inColorTag) {
                            rangeOpen = true;

                            rangeEnd = wrapBuffer.length();
                            colorRanges.addElement(new int[] { rangeLine,
                                rangeX, rangeStart, rangeEnd });
                            rangeLine = wrapLines.size();

                            rangeX = 0;
                            rangeStart = 0;
                        }
                        wrapBuffer.delete(0, wrapBuffer.length());
                    }
                }
                i++;
                textPos++;
            }
            // The loop consumes the whole remaining text, so textPos ends one past its length and
            // a later call returns done.
            textPos++;

            lines = null;
            lines = new String[wrapLines.size()];
            i = 0;
            while (i < lines.length) {
                lines[i] = (String) wrapLines.elementAt(i);
                i++;
            }
            rangeTable = null;
            rangeTable = new int[colorRanges.size()][];
            i = 0;
            while (i < rangeTable.length) {
                rangeTable[i] = (int[]) colorRanges.elementAt(i);
                i++;
            }
            lineCount = lines.length;

            // Starting at -20 means the first draw, which adds 20, clips the first line to zero
            // width.
            revealCount = -20;
            // revealMax is the pixel length of all lines laid end to end, the point at which every
            // line is fully shown.
            revealMax = wrapLines.size() * GameCanvas.lineWidth;

            lineColors = new int[lines.length][];
            i = 0;
            while (i < lineColors.length) {
                lineColors[i] = new int[lines[i].length()];
                i++;
            }
            i = 0;
            while (i < rangeTable.length) {
                int start = rangeTable[i][2];
                int end = rangeTable[i][3];
                int j = start;
                while (j < end) {
                    // Characters outside any range keep the default 0 color, so ordinary text is
                    // drawn black.
                    lineColors[rangeTable[i][0]][j] = 0xff0000;
                    j++;
                }
                i++;
            }
            return done;
        }
    }

    private static void drawMessageBox(Graphics graphics) {
        int x = textX;
        int y = textY;
        // Each frame reveals 20 more pixels until the whole text is shown.
        if (revealCount <= revealMax) {
            revealCount += 20;
        }
        if (dialogIcon != -1) {
            // Anchor 40 (BOTTOM | RIGHT) puts the icon's bottom-right corner at (240, 280).
            graphics.drawImage(getImage(dialogIcon), 240, 280, 40);
        }
        drawFrame(graphics, 0, messageBoxY, 240, messageBoxHeight);

        int stringWidth = font.stringWidth(dialogTitle);
        // The title tab sits just above the main frame and is 26 pixels wider than the title,
        // which is drawn centered in it with anchor 17 (TOP | HCENTER).
        drawFrame(graphics, 0, messageBoxY - font.getHeight() - 10, stringWidth + 26,
            font.getHeight() + 10);
        graphics.setColor(0);
        graphics.drawString(dialogTitle, 0 + (stringWidth + 26) / 2, messageBoxY
            - font.getHeight() - 5, 17);
        int i;
        for (i = firstLine; i < firstLine + linesPerPage; i++) {
            if ((i) >= lines.length) {
                break;
            }
            // Rows are placed by i % linesPerPage, so each page reuses the same row positions; the
            // clip width revealCount - i * lineWidth hides characters not yet revealed.
            graphics.setClip(x, y + i % linesPerPage
                * (font.getHeight() + 1), revealCount - i * lineWidth, font
                .getHeight() + 1);
            drawColoredLine(graphics, lines[i], lineColors[i], x, y + i
                % linesPerPage * (font.getHeight() + 1));
        }
    }

    /**
     * Draws one character at a time at a fixed chineseCharWidth advance, so colors may change at
     * any character; colors must be at least as long as line.
     */
    private static void drawColoredLine(Graphics graphics, String line,
        int[] colors,
        int x, int y) {
        int lastColor;

        lastColor = -1;
        int i = 0;
        while (i < line.length()) {
            // The -1 start value forces setColor before the first character, and later calls
            // happen only when the color changes.
            if (lastColor != colors[i]) {
                lastColor = colors[i];

                graphics.setColor(lastColor);
            }
            graphics.drawChar(line.charAt(i), x + i * chineseCharWidth, y,
                20);
            i++;
        }
    }

    private static void handleScrollInput() {
        if (isPressed(KEY_FIRE)) {
            scrollPage();

        }
    }

    private static void scrollPage() {
        // The first press finishes the reveal; later presses turn pages, and since the reveal is
        // complete by then, later pages appear in full at once.
        if (revealCount <= revealMax) {
            revealCount = revealMax + 1;
            return;
        } else {
            firstLine += linesPerPage;
            // Turning past the last line closes the message box.
            if (firstLine >= lineCount) {
                dialogOpen = false;
            }

            return;
        }
    }

    /**
     * Unlike layoutText this wraps by measured string width, keeping one wide character of margin;
     * '^' and '\n' force a break and are dropped from the line.
     */
    private static String[] wrapText(Font font, String text, int maxWidth) {
        int i;
        String line;

        wrapLines.removeAllElements();
        line = "";
        i = 0;
        while (i < text.length()) {
            line = line + text.substring(i, i + 1);
            if ((text.charAt(i) == '\u005e') || (text.charAt(i) == '\n')
                || (font.stringWidth(line) > maxWidth
                        - font.charWidth('\u6c49'))
                        || (i == text.length() - 1)) {
                if ((text.charAt(i) == '\n') || (text.charAt(i) == '^')) {
                    line = line.substring(0, line.length() - 1);
                }
                wrapLines.addElement(line);
                line = "";
            }
            i++;
        }
        String[] result = new String[wrapLines.size()];
        for (i = 0; i < result.length; i++) {
            result[i] = (String) wrapLines.elementAt(i);
        }
        // Total block height with lineSpacing only between lines; three 15 pixel lines with
        // spacing 2 give 49, and empty text gives -lineSpacing.
        textBlockHeight = (font.getHeight() + lineSpacing) * result.length
            - lineSpacing;
        return result;
    }

    private static void drawLines(Graphics graphics, int x, int y) {
        int i;
        i = 0;
        while (i < noticeLines.length) {
            // Lines are drawn top-left anchored, each one font height plus lineSpacing below the
            // previous.
            graphics.drawString(noticeLines[i], x, y + i
                * (font.getHeight() + lineSpacing), 20);
            i++;
        }

        return;
    }

    private static void startNotice(int align, String text) {
        noticeOn = true;
        textPageState = 0;
        // Wraps to 220 pixels, leaving a 10 pixel margin on each side to match the x of 10 used by
        // drawNotice.
        noticeLines = wrapText(font, text, 240 - 20);
        noticeAlign = align;
        noticeTicks = 0;

        switch (align) {
            case 0:
                // Shift binds looser than minus, so this is (320 - textBlockHeight) / 2; a 49
                // pixel block gets y 135 and shows vertically centered at once.
                noticeY = 320 - textBlockHeight >> 1;
                return;
            case 1:
                // Align 1 starts just below the screen and slides in through updateNotice; other
                // align values keep the old noticeY and are never switched off by updateNotice.
                noticeY = font.getHeight() + 320;
                break;
            default:
                break;
        }
    }

    private static void drawNotice(Graphics graphics) {
        drawBackground(graphics);
        graphics.setColor(0x7e3d5d);
        drawLines(graphics, 10, noticeY);
    }

    private static void updateNotice() {
        switch (noticeAlign) {
            case 0:
                // The post-increment lets ticks 0 to 30 pass, so the notice is cleared on the 32nd
                // call.
                if (noticeTicks++ > 30) {
                    noticeOn = false;
                    return;
                } else {
                    return;
                }
            case 1:
                // Slides up 10 pixels per tick until centered, then snaps to the centre and holds
                // for the same 31 ticks as align 0.
                if (noticeY > 320 - textBlockHeight >> 1) {
                    noticeY -= 10;

                    return;
                } else {
                    noticeY = 320 - textBlockHeight >> 1;
                    if (noticeTicks++ > 30) {
                        noticeOn = false;
                    }

                    return;
                }
            default:
                break;
        }
    }

    private static void startMission(int index) {
        System.err.println("M\u1edf nhi\u1ec7m v\u1ee5 \uff1a " + index);
        // The mission is built from what missions[index].copy() returns, so flags set here are not
        // set on the array entry; an index outside missions throws.
        currentMission = missions[index].copy();
        currentMission.active = true;
    }

    private static void endMission() {
        // Ending with no mission started does nothing.
        if (currentMission == null) {
            return;
        }
        currentMission.finished = true;
        currentMission.active = false;
        return;
    }

    public static void startDialog(String text, int extra, int style,
        int align, boolean centered) {
        int j;
        dialogCentered = centered;
        textX = 20;
        dialogStyle = style;
        // Style 2 does not set timedDialogOn, and updateDialog never times it out.
        if (style != 2) {
            timedDialogOn = true;
        }
        dialogAlign = align;
        dialogText = text;
        textPos = 0;
        dialogTicks = 0;
        // Dialog text always wraps at 200 pixels starting at x 20, so the frame in drawDialog
        // spans x 9 to 231.
        layoutText(200);

        // Display time is 8/5 of a tick per laid-out character, at least 24; 30 characters give 48
        // ticks, 10 characters give 16, raised to 24.
        dialogDuration = 0;
        j = 0;
        while (j < lines.length) {
            int i = 0;
            while (i < lines[j].length()) {
                dialogDuration++;
                i++;
            }
            j++;
        }
        dialogDuration = (short) (dialogDuration * 8 / 5);
        if (dialogDuration < 24) {
            dialogDuration = 24;
        }
    }

    public static void drawDialog(Graphics graphics) {
        int i;
        int x = textX;
        int y = 50;
        int height = lines.length * (font.getHeight() + 1);
        // Align 0 centers the block vertically, 1 puts it at y 40, 2 ends it at y 280, and any
        // other value leaves it at y 50.
        switch (dialogAlign) {
            case 0:
                y = 320 - height >> 1;
                break;
            case 1:
                y = 40;
                break;
            case 2:
                y = 280 - height;
                break;
            default:
                break;
        }
        if (revealCount <= revealMax) {
            revealCount += 20;
        }
        drawFrame(graphics, textX - 11, y - 5, lineWidth + 22, height + 10);
        i = 0;
        while (i < lines.length) {
            // A single line, or a centered dialog, has each line centered by its character count;
            // otherwise every line starts at textX.
            if ((lines.length == 1) || (dialogCentered)) {
                x = 240 - (chineseCharWidth * lines[i].length()) >> 1;
            }

            graphics.setClip(x, y + i * (font.getHeight() + 1), revealCount -
                i * lineWidth, font.getHeight() + 1);
            drawColoredLine(graphics, lines[i], lineColors[i], x, y + i
                * (font.getHeight() + 1));
            i++;
        }
    }

    private static void updateDialog() {
        dialogTicks++;
        switch (dialogStyle) {
            case 0:
                // Style 0 returns here on timeout, skipping the forced reveal below for that tick.
                if (dialogTicks > dialogDuration) {
                    timedDialogOn = false;
                    return;
                }
                break;

            case 1:
                if (dialogTicks > dialogDuration) {
                    timedDialogOn = false;
                }
                break;

            default:
                break;
        }
        // Every tick that reaches this point completes the reveal, so a dialog shows its full text
        // after its first update.
        revealCount = revealMax + 1;
    }

    private static void drawPanel(Graphics graphics, int x, int y, int w, int h) {
        graphics.setClip(0, 0, 240, 320);
        Image image;
        // The panel image holds four corner pieces side by side, each a quarter of its width:
        // top-left, top-right, bottom-left, bottom-right in that order.
        int width = (image = getImage(8)).getWidth();
        int height = image.getHeight();
        int cornerW = width >> 2;
        int mid;
        int light;
        // A panel shorter than two corner heights is not drawn at all, since its side strips would
        // have a negative length.
        if (h < image.getHeight() * 2) {
            return;
        } else {
            int dark = 0x4d3a30;
            mid = 0xa87837;
            light = 0xffefb6;
            graphics.setColor(16767884);
            graphics.fillRect(x + 3, y + 3, w - 6, h - 6);
            // Each edge is three bands going inward, dark at 0 to 3 pixels, mid at 3 to 5 and
            // light at 5 to 7, with corners drawn last over their ends.
            graphics.setColor(dark);
            graphics.fillRect(x + cornerW, y, w - cornerW * 2, 3);
            graphics.fillRect(x + cornerW, y + h - 3, w - cornerW * 2, 3);
            graphics.fillRect(x, y + height, 3, h - height * 2);
            graphics.fillRect(x + w - 3, y + height, 3, h - height * 2);
            graphics.setColor(mid);
            graphics.fillRect(x + cornerW, y + 3, w - cornerW * 2, 2);
            graphics
            .fillRect(x + cornerW, y + h - 2 - 3, w - cornerW * 2, 2);
            graphics.fillRect(x + 3, y + height, 2, h - height * 2);
            graphics
            .fillRect(x + w - 2 - 3, y + height, 2, h - height * 2);
            graphics.setColor(light);
            graphics.fillRect(x + cornerW, y + 5, w - cornerW * 2, 2);
            graphics.fillRect(x + cornerW, y + h - 2 - 5, w - cornerW * 2,
                2);
            graphics.fillRect(x + 5, y + height, 2, h - height * 2);
            graphics.fillRect(x + w - 2 - 5, y + height, 2, h - height * 2);
            drawImageRegion(graphics, image, 0, 0, cornerW, height, 0, x, y,
                20);
            drawImageRegion(graphics, image, 0 + cornerW, 0, cornerW, height, 0,
                x + w, y, 24);
            drawImageRegion(graphics, image, 0 + cornerW * 2, 0, cornerW,
                height, 0, x, y + h, 36);
            drawImageRegion(graphics, image, 0 + cornerW * 3, 0, cornerW,
                height, 0, x + w, y + h, 40);
            return;
        }
    }

	// ---- The character menu: status, equipment, party, quests and bag ----
	/*
	 * Runs the in-game pause menu: five tabs (status, equipment, party, quest, bag) drawn over one
	 * panel and driven once per frame by updateMenu and paintMenu. enterMainMenu must run first,
	 * because it rebuilds the bag menu, the shared dialogBox, the number renderer and the quest text,
	 * and it clears the dialog stack. All state lives in static fields shared by every method, so the
	 * tab code, the item info box and the stacked pop-up dialogs all read and write the same cursor,
	 * selection and text fields. Any pop-up on dialogStack takes all input until it is gone, and the
	 * tab logic runs only when the stack is empty. This section also holds gold, experience and levelling,
	 * and the swapping of equipment into the three equipment slots.
	 */
	private static void resetTabMenu() {
		// Shows the current tab's name in the text box and returns input to tab switching.
		showTabText(tabNames[menuTab]);
		inSubMenu = false;
	}

	private static void enterMainMenu() {
		// Every rebuild below comes before showTabText, because initCatalogShop and initDialog each
		// replace dialogBox and the new box needs its text. questPanel must already exist for
		// updateQuestText.
		screenState = 41;
		inSubMenu = false;
		recalcStats();
		updateQuestText();
		initCatalogShop();
		initDialog();
		dialogStack.removeAllElements();
		if (dialogBox == null) {
			dialogBox = new TextPanel();
		}
		showTabText(tabNames[menuTab]);
	}

	private static void paintMenu(final Graphics g) {
		drawPanel(g, panelX, panelY, panelWidth, panelHeight);
		paintTabBar(g, tabBarX, tabBarY);

		switch (menuTab) {
			case 0: paintStatus(g); break;
			case 1: paintEquip(g); break;
			case 2: paintPartyList(g); break;
			case 3: paintQuest(g); break;
			case 4: paintCatalogShop(g); break;
			default: {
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
			case 3: updateQuestPanel(); break;
			default: {
			}
		}

		if (!inSubMenu) {
			if (isPressed(KEY_LEFT) || isRepeating(KEY_LEFT)) {
				// Tabs wrap at both ends: left from tab 0 goes to tab 4, and right from tab 4 goes
				// to tab 0.
				menuTab = menuTab - 1;
				if (menuTab < 0) {
					menuTab = 4;
				}
				showTabText(tabNames[menuTab]);
			} else if (isPressed(KEY_RIGHT) || isRepeating(KEY_RIGHT)) {
				menuTab = menuTab + 1;
				if (menuTab > 4) {
					menuTab = 0;
				}
				showTabText(tabNames[menuTab]);
			} else if (isPressed(KEY_DOWN)) {
				// Only tabs 1, 2 and 4 have a sub-menu, and tabs 0 and 3 ignore KEY_DOWN at this
				// level.
				switch (menuTab) {
					case 1: {
						inSubMenu = true;
						openEquipDetail();
					}
					break;
					case 2: {
						inSubMenu = true;
						showExpDetail();
					}
					break;
					case 4: {
						inSubMenu = true;
						activateCatalogShop();
					}
					break;
					default: {
					}
				}
			} else if (isPressed(KEY_INVENTORY)) {
				screenState = 10;
			}
			dialogBox.update();
			return;
		}

		switch (menuTab) {
			case 0: {
			}
			break;
			case 1: updateEquip(); break;
			case 2: updateParty(); break;
			case 3: updateQuestPanel(); break;
			case 4: updateCatalogShop(); break;
			default: {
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
		paintTabIcon(g, x + (tabW - 5) * menuTab, y, tabImg, menuTab, true);
	}

	private static void paintTabIcon(final Graphics g, final int x, final int y, final Image img, final int id, final boolean active) {
		TextRenderer.drawFrame(g, x, y, 20, img, id + (active ? 5 : 0), 10, 0, false);
	}

	private static void recalcStats() {
		Actor.player.recalculate();
	}

	private static void updateExpNeeded() {
		// Builds the threshold text by putting the current level into the expression 5*Lv*(Lv+3)/2
		// and evaluating it. For level 2 the expression becomes 5*2*(2+3)/2, which gives 25. The
		// result goes into expNeeded, which addExp uses as the experience limit.
		expNeeded = Formula.evaluate(TextRenderer.replace("Lv", "" + Actor.player.level, "5*Lv*(Lv+3)/2"));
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
	 * dropped: with curExp 20, a limit of 25 and a boosted gain of 3, the counter reaches 26, then
	 * becomes 0, and the extra 1 is lost. At most one level is gained per call.
	 */
	public static boolean addExp(final int amount) {
		int gained = amount;
		if (expBoostActive) {
			gained *= 2;
		}
		if (Actor.player.level >= 99) {
			return false;
		}
		curExp += gained;
		if (curExp >= expNeeded) {
			curExp = 0;
			Actor.player.level++;
			Actor.player.recalculate();
			updateExpNeeded();
			// On level-up the player's life is refilled, curHp is set to 100, an effect plays at
			// the player and a message dialog is started.
			Actor.player.life = Actor.player.maxLife;
			curHp = 100;
			Actor.playEffect(5, Actor.player.x, Actor.player.y);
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
		if (shownLevel != Actor.player.level) {
			shownLevel = Actor.player.level;
			levelText = "" + shownLevel;
		}
		if (shownLife != Actor.player.life || shownMaxLife != Actor.player.maxLife) {
			shownLife = Actor.player.life;
			shownMaxLife = Actor.player.maxLife;
			lifeText = "" + shownLife + "/" + shownMaxLife;
		}
		if (shownExp != curHp || shownExpLimit != curMaxHp) {
			shownExp = curHp;
			shownExpLimit = curMaxHp;
			expText = "" + shownExp + "/" + shownExpLimit;
		}
		if (shownAttack != Actor.player.getAttack()) {
			shownAttack = Actor.player.getAttack();
			attackText = "" + shownAttack;
		}
		if (shownDefense != Actor.player.getDefense()) {
			shownDefense = Actor.player.getDefense();
			defenseText = "" + shownDefense;
		}
		if (shownHp != Actor.player.hp) {
			shownHp = Actor.player.hp;
			hpText = "" + shownHp;
		}
		if (shownMp != Actor.player.mp) {
			shownMp = Actor.player.mp;
			mpText = "" + shownMp;
		}
		if (shownSpeed != Actor.player.speed) {
			shownSpeed = Actor.player.speed;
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
		paintStatRow(g, px + iconW + 4, py + 1 + rowH, pw - (iconW + 4), 1, lifeText, 9473334);
		paintStatRow(g, px + iconW + 4, py + (1 + rowH) * 2, pw - (iconW + 4), 2, expText, 9473334);
		paintGoldRow(g, px + pw - 55, py + (1 + rowH) * 3, goldText);
		paintStatRow(g, px, py + (1 + rowH) * 4, pw, 3, attackText, 10975288);
		paintStatRow(g, px, py + (1 + rowH) * 5, pw, 4, defenseText, 10975288);
		paintStatRow(g, px, py + (1 + rowH) * 6, pw, 5, hpText, 10975288);
		paintStatRow(g, px, py + (1 + rowH) * 7, pw, 6, mpText, 10975288);
		paintStatRow(g, px, py + (1 + rowH) * 8, pw, 7, speedText, 10975288);
	}

	private static void paintStatLabel(final Graphics g, final int frame, final int x, final int y, final int anchor) {
		final Image img = getImage(11);
		// Image 11 is taken as 8 equal frames side by side, and a frame is cut out at frame *
		// statLabelWidth.
		if (statLabelWidth == 0) {
			statLabelWidth = img.getWidth() / 8;
		}
		drawImageRegion(g, img, 0 + frame * statLabelWidth, 0, statLabelWidth, img.getHeight(), 0, x, y, anchor);
	}

	private static void paintStatRow(final Graphics g, final int x, final int y, final int w, final int frame, final String text, final int bgColor) {
		final int h = getImage(11).getHeight();
		g.setColor(bgColor);
		g.fillRect(x, y, w, h + 3);
		paintStatLabel(g, frame, x + 3, y + 1, 20);
		// The anchor 24 is TOP|RIGHT, so the value text is right-aligned 3 pixels inside the row.
		statFont.drawString(g, text, x + w - 3, y + 1, 0, 24);
	}

	private static void paintGoldRow(final Graphics g, final int x, final int y, final String text) {
		g.drawImage(getImage(1), x, y, 20);
		// The anchor 3 centres the amount on the point 32 pixels right of and 5 pixels below the
		// gold icon's origin.
		goldFont.drawString(g, text, x + 5 + 27, y + 5, 0, 3);
	}

	private static void initHeroMenu() {
		final Image tabImg = getImage(6);
		bag = new Inventory();
		// The cell width is one nineteenth of the width of image 6, and the cell height is that
		// image's full height.
		bag.init(0, 48, 8, 4, tabImg.getWidth() / 19, tabImg.getHeight());
		bag.menuId = 1;
		dialogBox = new TextPanel();
	}

	private static void activateHeroMenu() {
		bag.active = true;
		// -1 never matches a real selection, so the first update after activation always refreshes
		// the item info.
		panelIndex = -1;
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
					buf.append(" +" + item.level + " Công kích " + item.baseValue + " +（" + item.bonusValue + "）");
					break;
				case 5:
				case 6:
					buf.append(" +" + item.level + " Phòng ngự " + item.baseValue + " +（" + item.bonusValue + "）");
					break;
				default:
					buf.append('^');
					buf.append(item.description);
					break;
			}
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
				case 1: {
					deactivateHeroMenu();
					openEquipDetail();
				}
				break;
				default: {
				}
			}
			// The action is cleared after every update, so a given action is handled once only.
			bag.action = -1;
			// When the bag selection changes, the info box switches to the newly selected item.
			if (panelIndex != bag.selectedIndex) {
				panelIndex = bag.selectedIndex;
				showItemInfo(bag.slots[panelIndex]);
			}
		} else if (equipFocused) {
			handleEquipInput();
		}

		// KEY_INVENTORY leaves the equipment tab from either state: the bag list or the slot cursor.
		if (isPressed(KEY_INVENTORY)) {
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
		if (Actor.player != null) {
			Actor.player.recalculate();
		}
	}

	private static Item equipItem(final Item item) {
		Item old = null;
		// Item type chooses the slot: type 4 goes to slot 0 and also gives the player its spriteId look, type 5
		// goes to slot 1 and type 6 to slot 2. A copy is stored, never the bag's own object. For
		// any other type nothing is equipped and old stays null, and that null is still passed to
		// bag.add.
		switch (item.type) {
			case 4: {
				old = equipSlots[0];
				setEquipSlot(0, item.copy());
				Actor.player.setLook(equipSlots[0].spriteId);
			}
			break;
			case 5: {
				old = equipSlots[1];
				setEquipSlot(1, item.copy());
			}
			break;
			case 6: {
				old = equipSlots[2];
				setEquipSlot(2, item.copy());
			}
			break;
			default: {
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
		if (isPressed(KEY_LEFT)) {
			--equipCursor;
			// The cursor wraps over 0..2. From 0, the value -1 % 3 stays -1, and (-1 + 3) % 3
			// gives 2. Moving right from 2 gives 3 % 3, which is 0.
			equipCursor %= 3;
			equipCursor = (equipCursor + 3) % 3;
			showItemInfo(equipSlots[equipCursor]);
		} else if (isPressed(KEY_RIGHT)) {
			++equipCursor;
			equipCursor %= 3;
			equipCursor = Math.abs(equipCursor);
			showItemInfo(equipSlots[equipCursor]);
		} else if (isPressed(KEY_DOWN)) {
			// KEY_DOWN moves focus from the slot cursor to the bag list.
			activateHeroMenu();
			closeEquipDetail();
		} else if (isPressed(KEY_UP)) {
			closeEquipDetail();
			resetTabMenu();
		} else if ((isPressed(KEY_FIRE) || isPressed(KEY_TALK)) && equipSlots[equipCursor] != null && equipSlots[equipCursor].id != -1) {
			pushChooseDialog();
		}
	}

	private static void initDialog() {
		dialogBox = new TextPanel();
		// numberRenderer is created only here, so paintPartyRow depends on initDialog having run.
		numberRenderer = new BitmapFont(17, BitmapFont.styles[1]);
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
		// KEY_UP moves up the list. Moving up past the first row sets the index to 3 and leaves the
		// sub-menu without refreshing the text.
		if (isPressed(KEY_UP)) {
			--partyIndex;
			if (partyIndex < 0) {
				partyIndex = 3;
				resetTabMenu();
				return;
			}
			dialogBox.setText("" + disciples[partyIndex].name + "^" + "Kinh nghiệm ：" + discipleExp[partyIndex] + "/" + (discipleLevels[partyIndex] * 10 + 10) + "^" + disciples[partyIndex].description, panelX + 27, panelY + panelHeight - 45, -37 + panelWidth, 36, font);
		} else if (isPressed(KEY_DOWN)) {
			// KEY_DOWN moves down the list and wraps from the last row back to the first.
			++partyIndex;
			if (partyIndex > 3) {
				partyIndex = 0;
			}
			dialogBox.setText("" + disciples[partyIndex].name + "^" + "Kinh nghiệm ：" + discipleExp[partyIndex] + "/" + (discipleLevels[partyIndex] * 10 + 10) + "^" + disciples[partyIndex].description, panelX + 27, panelY + panelHeight - 45, -37 + panelWidth, 36, font);
		} else if (isPressed(KEY_INVENTORY)) {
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

	private static void initCatalogShop() {
		final Image tabImg = getImage(6);
		catalogShop = new Inventory();
		// Same cell size as the equipment bag, but with 6 rows and highlighting off.
		catalogShop.init(1, 48, 8, 6, tabImg.getWidth() / 19, tabImg.getHeight());
		catalogShop.highlight = false;
		catalogShop.menuId = 2;
		dialogBox = new TextPanel();
		// Only templates whose shopHidden is 0 go into this bag.
		for (int i = 0; i < itemTemplates.length; i++) {
			if (itemTemplates[i] != null && itemTemplates[i].shopHidden == 0) {
				catalogShop.add(itemTemplates[i]);
			}
		}
	}

	private static void activateCatalogShop() {
		catalogShop.active = true;
		panelIndex = -1;
	}

	private static void deactivateCatalogShop() {
		catalogShop.active = false;
	}

	private static void paintCatalogShop(final Graphics g) {
		final int px = panelX + (panelWidth - catalogShop.width >> 1);
		final int py = panelY + 35;
		catalogShop.paint(g, px, py);
		dialogBox.paint(g);
		if (shownGold != gold) {
			shownGold = gold;
			goldText = "" + shownGold;
		}
		g.setClip(0, 0, 240, 320);
		paintGoldRow(g, panelX + panelWidth - 55 - 6, panelY + 22, goldText);
	}

	private static void updateCatalogShop() {
		if (catalogShop.active) {
			catalogShop.update();
			// Action 2 closes the bag and returns to tab switching.
			switch (catalogShop.action) {
				case 2: {
					deactivateCatalogShop();
					resetTabMenu();
				}
				break;
				default: {
				}
			}
			catalogShop.action = -1;
			if (panelIndex != catalogShop.selectedIndex) {
				panelIndex = catalogShop.selectedIndex;
				showItemInfo(catalogShop.slots[panelIndex]);
			}
			if (isPressed(KEY_INVENTORY)) {
				deactivateCatalogShop();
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

	public static void pushConsumableDialog() {
		final EnhancePanel dialog = new EnhancePanel();
		// When the selected bag item's state is 0, one more option (8) is added and the size
		// arguments grow from 3 to 4 to fit it.
		final boolean sellable = bag.getSelectedItem().bindState == 0;
		dialog.setupTextPanel("", 0, sellable ? 4 : 3, 1, sellable ? 4 : 3);
		dialog.fillSlot(0);
		if (sellable) dialog.fillSlot(8);
		dialog.fillSlot(1);
		dialog.fillSlot(2);
		dialogStack.push(dialog);
	}

	public static void pushEnhanceStoneDialog() {
		final EnhancePanel dialog = new EnhancePanel();
		final boolean sellable = bag.getSelectedItem().bindState == 0;
		dialog.setupTextPanel("", 0, sellable ? 4 : 3, 1, sellable ? 4 : 3);
		dialog.fillSlot(3);
		if (sellable) dialog.fillSlot(8);
		dialog.fillSlot(1);
		dialog.fillSlot(2);
		dialogStack.push(dialog);
	}

	public static void pushWashStoneDialog() {
		final EnhancePanel dialog = new EnhancePanel();
		final boolean sellable = bag.getSelectedItem().bindState == 0;
		dialog.setupTextPanel("", 0, sellable ? 4 : 3, 1, sellable ? 4 : 3);
		dialog.fillSlot(6);
		if (sellable) dialog.fillSlot(8);
		dialog.fillSlot(1);
		dialog.fillSlot(2);

		dialogStack.push(dialog);
	}

	public static void pushEquipmentDialog() {
		// Clears targetIsEquipped so that later handling can tell this menu apart from the one opened
		// by pushChooseDialog.
		targetIsEquipped = false;
		final EnhancePanel dialog = new EnhancePanel();
		dialog.setupTextPanel("", 0, 5, 1, 5);
		dialog.fillSlot(7);
		dialog.fillSlot(4);
		dialog.fillSlot(5);
		dialog.fillSlot(8);
		dialog.fillSlot(2);
		dialogStack.push(dialog);
	}

	private static void pushChooseDialog() {
		// Marks that the choice pop-up came from the equipment slots.
		targetIsEquipped = true;
		final EnhancePanel dialog = new EnhancePanel();
		dialog.setupTextPanel("", 0, 3, 1, 3);
		dialog.fillSlot(4);
		dialog.fillSlot(5);
		dialog.fillSlot(2);
		dialogStack.push(dialog);
	}

	private static void showEnhanceTargetMenu() {
		// The equipped-slot pick from this chooser goes to enhancement.
		enhanceMode = true;
		final EnhancePanel panel = new EnhancePanel();
		panel.setupTextPanel("Xin mời lựa chọn trang bị cường hóa", 1, 3, 1, 3);
		panel.fillSlot(9);
		panel.fillSlot(10);
		panel.fillSlot(11);
		dialogStack.push(panel);
	}

	// ---- Blacksmith, appraisal and shop panels, the HUD bars ----
	/*
	 * Runs the game's menu and dialog layer on a MIDP canvas, and paints the hero panel and the status
	 * HUD. Choice panels are pushed onto the shared dialogStack and filled with numeric slot ids.
	 * drawLabel turns each id into text, and onMenuAction turns the same id into an effect: opening a
	 * follow-up panel, setting confirmAction, or, on confirmation, applying enhancement, point
	 * washing, selling, discarding or appraisal to the shared bag, gold and equipSlots. A confirmation
	 * panel must set confirmAction before its yes slot 12 reaches onMenuAction, and a paid appraisal
	 * needs rollAppraisal to have filled appraisalChoices first.
	 */
	/*
	 * Nearly all state is static, so the static panel builders and onMenuAction can read and change it
	 * without holding the canvas instance.
	 */
    /**
     * Opens the enhancement-stone chooser: setting enhanceMode makes a later equipped-slot pick
     * go to enhancement. It offers slot 27 and then 18 to 26, ten ids matching the count 10 passed
     * to setupTextPanel.
     */
    private static void showUpgradeMenu() {
        enhanceMode = true;
        EnhancePanel panel;
        (panel = new EnhancePanel()).setupTextPanel("Xin mời lựa chọn đá cường hóa", 1, 10, 1, 4);
        panel.fillSlot(27);
        panel.fillSlot(18);
        panel.fillSlot(19);
        panel.fillSlot(20);
        panel.fillSlot(21);
        panel.fillSlot(22);
        panel.fillSlot(23);
        panel.fillSlot(24);
        panel.fillSlot(25);
        panel.fillSlot(26);
        dialogStack.push(panel);
    }

    /**
     * Stacks a yes/no panel with confirmAction 1, so that yes (slot 12) runs the enhancement roll
     * and no (slot 13) pops only this panel.
     */
    private static void showUpgradeConfirm() {
        EnhancePanel panel = new EnhancePanel();
        confirmAction = 1;
        panel.setupSimplePanel("Xác nhận tiếp tục cường hóa ?", 2, 1, 2);
        panel.fillSlot(12);
        panel.fillSlot(13);
        dialogStack.push(panel);
    }

    /**
     * Clearing enhanceMode makes a pick among the three equipped slots 9 to 11 go to
     * showWash and the wash confirmation instead of enhancement.
     */
    private static void showWashTargetMenu() {
        enhanceMode = false;
        EnhancePanel panel;
        (panel = new EnhancePanel()).setupTextPanel("Xin mời lựa chọn trang bị tẩy điểm", 1, 3, 1, 3);
        panel.fillSlot(9);
        panel.fillSlot(10);
        panel.fillSlot(11);
        dialogStack.push(panel);
    }

    /**
     * Offers wash stones 37 to 40, the first four entries of washSlotMap, and clears
     * enhanceMode so equipped-slot picks lead to washing.
     */
    private static void showWashStoneMenu() {
        enhanceMode = false;
        EnhancePanel panel;
        (panel = new EnhancePanel()).setupTextPanel("Xin mời lựa chọn đá tẩy điểm ", 1, 4, 1, 4);
        panel.fillSlot(37);
        panel.fillSlot(38);
        panel.fillSlot(39);
        panel.fillSlot(40);
        dialogStack.push(panel);
    }

    /**
     * Stacks a yes/no panel with confirmAction 2, so that yes applies the wash.
     */
    private static void showWashConfirm() {
        EnhancePanel panel = new EnhancePanel();
        confirmAction = 2;
        panel.setupSimplePanel("Xác nhận tiếp tục tẩy điểm ?", 2, 1, 2);
        panel.fillSlot(12);
        panel.fillSlot(13);
        dialogStack.push(panel);
    }

    /**
     * Generic yes/no prompt: action is stored in confirmAction for case 12 of onMenuAction to
     * dispatch on, and slots 12 and 13 give the yes and no labels.
     */
    private static void showYesNo(String text, int action) {
        GameCanvas.confirmAction = action;
        EnhancePanel panel;
        (panel = new EnhancePanel()).setupTextPanel(text, 0, 2, 1, 2);
        panel.fillSlot(12);
        panel.fillSlot(13);
        dialogStack.push(panel);
    }

    /**
     * colorMode 0 draws in the plain color; modes 1 and 2 switch to the highlight color when
     * highlighted; any other mode keeps the current color. The label id picks the text, for
     * example id 20 reads itemTemplates[upgradeSlotMap[2]].name and id 51 reads uiTexts[11].
     * Unknown ids draw an empty string.
     */
    public static void drawLabel(Graphics graphics, int labelId, int x, int y, boolean highlighted, int colorMode) {
        switch (colorMode) {
            case 0: {
                graphics.setColor(0);
                break;
            }
            case 2:
            case 1: {
                if (highlighted) {
                    graphics.setColor(16711680);
                    break;
                }
                graphics.setColor(0);
                break;
            }
        }
        // Several ids share one text: 3 and 4 both show uiTexts[3], 5 and 6 show uiTexts[4], and
        // 108/110 and 109/111 reuse the yes and no words.
        String s;
        switch (labelId) {
            case 0: {
                s = GameCanvas.uiTexts[0];
                break;
            }
            case 1: {
                s = GameCanvas.uiTexts[1];
                break;
            }
            case 2: {
                s = GameCanvas.uiTexts[2];
                break;
            }
            case 3:
            case 4: {
                s = GameCanvas.uiTexts[3];
                break;
            }
            case 5:
            case 6: {
                s = GameCanvas.uiTexts[4];
                break;
            }
            case 7: {
                s = GameCanvas.uiTexts[5];
                break;
            }
            case 8: {
                s = GameCanvas.uiTexts[6];
                break;
            }
            case 9:
            case 10:
            case 11: {
                s = GameCanvas.equipSlots[labelId - 9].name;
                break;
            }
            case 12: {
                s = GameCanvas.uiTexts[7];
                break;
            }
            case 13: {
                s = GameCanvas.uiTexts[8];
                break;
            }
            case 14:
            case 15:
            case 16:
            case 17: {
                s = GameCanvas.dialogOptions[labelId - 14];
                break;
            }
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26: {
                s = GameCanvas.itemTemplates[GameCanvas.upgradeSlotMap[labelId - 18]].name;
                break;
            }
            case 27: {
                s = GameCanvas.itemTemplates[12].name;
                break;
            }
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46: {
                s = GameCanvas.itemTemplates[GameCanvas.washSlotMap[labelId - 37]].name;
                break;
            }
            case 49:
            case 50:
            case 51: {
                s = GameCanvas.uiTexts[labelId - 49 + 9];
                break;
            }
            case 52: {
                s = Offer.offers[10].name;
                break;
            }
            case 53: {
                s = Offer.offers[2].name;
                break;
            }
            case 54: {
                s = Offer.offers[3].name;
                break;
            }
            case 55: {
                s = Offer.offers[4].name;
                break;
            }
            case 56: {
                s = Offer.offers[5].name;
                break;
            }
            case 57: {
                s = Offer.offers[11].name;
                break;
            }
            case 58: {
                s = Offer.offers[12].name;
                break;
            }
            case 59: {
                s = Offer.offers[13].name;
                break;
            }
            case 100:
            case 101:
            case 102:
            case 103:
            case 104:
            case 105: {
                s = getMenuLabel(labelId);
                break;
            }
            case 106: {
                s = "ok";
                break;
            }
            case 107: {
                s = "ko";
                break;
            }
            case 108:
            case 110: {
                s = "ok";
                break;
            }
            case 109:
            case 111: {
                s = "ko";
                break;
            }
            default: {
                s = "";
                break;
            }
        }
        // The clip is reset to the full 240x320 screen because a panel may leave a narrower clip
        // set; anchor 17 (HCENTER|TOP) centres the text on x with its top at y.
        graphics.setClip(0, 0, 240, 320);
        graphics.drawString(s, x, y, 17);
    }

    /**
     * Executes the slot id chosen in a panel; ids mirror drawLabel, so a label and its action
     * always share a number. Follow-up panels are pushed on dialogStack, and confirmations come
     * back through case 12 with confirmAction deciding what is applied.
     */
    public static void onMenuAction(final int action) {
        Item item;
        switch (action) {
            case 0: {
                item = GameCanvas.bag.getSelectedItem();
                // Healing is useValue scaled by the player's recover bonus in percent with integer
                // division; useValue 200 and bonus 25 give 200 * 125 / 100 = 250.
                Actor.player.recover(item.useValue * (100 + Actor.player.getRecoverBonus()) / 100);
                GameCanvas.bag.removeSelected();
                GameCanvas.dialogStack.pop();
                break;
            }
            case 1: {
                showYesNo("Xác nhận loại bỏ ? ", 0);
                break;
            }
            case 2: {
                dialogStack.pop();
                break;
            }
            case 3: {
                showEnhanceTargetMenu();
                break;
            }
            case 4: {
                showUpgradeMenu();
                break;
            }
            case 5: {
                showWashStoneMenu();
                break;
            }
            case 6: {
                showWashTargetMenu();
                break;
            }
            case 7: {
                equipItem(bag.takeSelected());
                dialogStack.pop();
                break;
            }
            case 8: {
                // Only items with bindState 0 can be sold; any other value shows a refusal
                // message.
                if (GameCanvas.bag.getSelectedItem().bindState == 0) {
                    showYesNo("Xác nhận bán ? ", 3);
                    break;
                }
                GameCanvas.dialogStack.push(new MessageScreen("Không thể bán"));
                break;
            }
            case 9:
            case 10:
            case 11: {
                // An empty or id -1 equipped slot is ignored, so nothing is pushed and the chooser
                // stays open.
                if ((item = GameCanvas.equipSlots[action - 9]) != null) {
                    if (item.id == -1) {
                        break;
                    }
                    if (GameCanvas.enhanceMode) {
                        // Level 10 is the enhancement cap: the chooser is replaced by a message
                        // telling the player to wash points first.
                        if (item.level >= 10) {
                            GameCanvas.dialogStack.pop();
                            GameCanvas.dialogStack.push(new MessageScreen("Đã cường hóa tới cấp cao nhất  , tẩy điểm để tiếp tục cường hóa "));
                            break;
                        }
                        // In this path the selected bag item is the stone and the chosen equipped
                        // item is the target.
                        EnhancePanel.showEnhance(item, GameCanvas.bag.getSelectedItem());
                        showUpgradeConfirm();
                        break;
                    }
                    EnhancePanel.showWash(GameCanvas.equipSlots[action - 9], GameCanvas.bag.getSelectedItem());
                    showWashConfirm();
                    break;
                }
                break;
            }
            case 12: {
                switch (GameCanvas.confirmAction) {
                    case 0: {
                        GameCanvas.bag.removeSelected();
                        GameCanvas.dialogStack.pop();
                        // Discard was reached from the item menu plus the yes/no prompt, so two
                        // pops remove both.
                        GameCanvas.dialogStack.pop();
                        break;
                    }
                    case 1: {
                        dialogStack.pop();
                        dialogStack.pop();
                        // Three pops clear the item menu, the stone or equipment chooser and the
                        // confirmation before the result is shown.
                        dialogStack.pop();
                        // Success occurs when the roll falls below stoneItem.level, so a value of
                        // 30 succeeds on rolls 0 through 29.
                        if (TextRenderer.randomInt(0, 99) < EnhancePanel.stoneItem.level) {
                            dialogStack.push(new MessageScreen("Chúc mừng cường hóa thành công "));
                            EnhancePanel.sourceItem.enhance(EnhancePanel.stoneItem);
                            Actor.player.recalculate();
                        } else {
                            dialogStack.push(new MessageScreen("Cường hóa thất bại"));
                            EnhancePanel.sourceItem.onEnhanceFailure(EnhancePanel.stoneItem);
                            Actor.player.recalculate();
                        }
                        // The stone is used up either by removing the selected bag entry, when the
                        // selection itself is an enhancement stone (type 1), or by consuming one
                        // of that template id from the bag.
                        if (bag.active && bag.getSelectedItem().type == 1) {
                            bag.removeSelected();
                        } else {
                            bag.consume(EnhancePanel.stoneItem.id);
                        }
                        if (targetIsEquipped) {
                            showItemInfo(equipSlots[equipCursor]);
                        }
                        break;
                    }
                    case 2: {
                        dialogStack.pop();
                        dialogStack.pop();
                        dialogStack.pop();
                        dialogStack.push(new MessageScreen("Chúc mừng tẩy điểm thành công "));
                        EnhancePanel.sourceItem.resetEnhance(EnhancePanel.stoneItem);
                        // Washing has no roll; type 2 marks a selected wash stone, otherwise one
                        // is consumed by id.
                        if (bag.active && bag.getSelectedItem().type == 2) {
                            bag.removeSelected();
                        } else {
                            bag.consume(EnhancePanel.stoneItem.id);
                        }
                        if (targetIsEquipped) {
                            showItemInfo(equipSlots[equipCursor]);
                        }
                        Actor.player.recalculate();
                        break;
                    }
                    case 4: {
                        dialogStack.pop();
                        // All four candidate names are passed to the appraisal dialog, which
                        // receives appraisalResult only through shared state.
                        String[] names = new String[4];
                        for (int index = 0; index < names.length; ++index) {
                            names[index] = GameCanvas.itemTemplates[GameCanvas.appraisalChoices[index]].name;
                        }
                        // The charge matches the cost rollAppraisal showed for the same tier; a
                        // tier outside 0 to 2 charges nothing.
                        switch (GameCanvas.appraisalTier) {
                            case 0: {
                                GameCanvas.gold -= 500;
                                break;
                            }
                            case 1: {
                                GameCanvas.gold -= 1000;
                                break;
                            }
                            case 2: {
                                GameCanvas.gold -= 2000;
                                break;
                            }
                        }
                        GameCanvas.dialogStack.push(new AppraisalDialog("Đang giám định", names, 40, 160));
                        break;
                    }
                    case 3: {
                        GameCanvas.dialogStack.pop();
                        GameCanvas.dialogStack.pop();
                        // Sale price is a tenth of the item price with integer division; price 255
                        // yields 25.
                        int price = GameCanvas.bag.getSelectedItem().price / 10;
                        GameCanvas.gold += price;
                        GameCanvas.bag.removeSelected();
                        GameCanvas.dialogStack.push(new MessageScreen(new StringBuffer().append("Bán nhận được ").append(price).append(" lượng").toString()));
                        break;
                    }
                }
                break;
            }
            case 13: {
                GameCanvas.dialogStack.pop();
                break;
            }
            case 14:
            case 15:
            case 16:
            case 17: {
                Actor target;
                // A null target means the option only closes the dialog; either way the whole
                // stack is cleared and the screen returns to state 10.
                if ((target = GameCanvas.dialogTargets[action - 14]) != null) {
                    target.activate();
                }
                GameCanvas.dialogStack.removeAllElements();
                GameCanvas.screenState = 10;
                break;
            }
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27: {
                Item held;
                // The target is the equipped item when browsing equipment, otherwise the selected
                // bag item.
                if (GameCanvas.targetIsEquipped) {
                    held = GameCanvas.equipSlots[GameCanvas.equipCursor];
                } else {
                    held = GameCanvas.bag.getSelectedItem();
                }
                int slotIndex = GameCanvas.upgradeSlotMap[action - 18];
                // Slot 27 is the extra stone; it overrides the mapped index with template 12.
                if (action == 27) {
                    slotIndex = 12;
                }
                // The bag must hold that stone template; the panel receives a fresh copy of the
                // template, while the bag entry is consumed only after confirmation.
                if (GameCanvas.bag.contains(slotIndex)) {
                    if (held.level >= 10) {
                        GameCanvas.dialogStack.pop();
                        GameCanvas.dialogStack.push(new MessageScreen("Đã cường hóa tới cấp cao nhất  , tẩy điểm để tiếp tục cường hóa "));
                        break;
                    }
                    EnhancePanel.showEnhance(held, GameCanvas.itemTemplates[slotIndex].copy());
                    showUpgradeConfirm();
                    break;
                }
                GameCanvas.dialogStack.push(new MessageScreen("Đá cường hóa chưa đủ , xin mời mua "));
                break;
            }
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46: {
                Item held;
                if (GameCanvas.targetIsEquipped) {
                    held = GameCanvas.equipSlots[GameCanvas.equipCursor];
                } else {
                    held = GameCanvas.bag.getSelectedItem();
                }
                int slotIndex = GameCanvas.washSlotMap[action - 37];
                // Unlike enhancement, washing has no level check.
                if (GameCanvas.bag.contains(slotIndex)) {
                    EnhancePanel.showWash(held, GameCanvas.itemTemplates[slotIndex].copy());
                    showWashConfirm();
                    break;
                }
                GameCanvas.dialogStack.push(new MessageScreen("Đá tẩy điểm chưa đủ , xin mời mua "));
                break;
            }
            case 49: {
                // The gold needed equals the tier's appraisal cost; when short, a purchase of
                // offer 0 is requested with its id plus 1 and its price, and the shortage message
                // is pushed afterwards.
                if (GameCanvas.gold < 500) {
                    Offer offer = Offer.offers[0];
                    if (GameCanvas.billing.requestPurchase(offer.id + 1, offer.messageCount)) {
                        GameCanvas.dialogStack.push(new PromptDialog(10));
                    }
                    GameCanvas.dialogStack.push(new MessageScreen("Ngân lượng chưa đủ ！^ Còn thiếu một chút "));
                    break;
                }
                // The tier must be set before rollAppraisal, which selects the choice set and cost
                // from it.
                GameCanvas.appraisalTier = 0;
                rollAppraisal();
                break;
            }
            case 50: {
                if (GameCanvas.gold < 1000) {
                    Offer offer = Offer.offers[0];
                    if (GameCanvas.billing.requestPurchase(offer.id + 1, offer.messageCount)) {
                        GameCanvas.dialogStack.push(new PromptDialog(10));
                    }
                    GameCanvas.dialogStack.push(new MessageScreen("Ngân lượng chưa đủ ！^ Còn thiếu một chút "));
                    break;
                }
                GameCanvas.appraisalTier = 1;
                rollAppraisal();
                break;
            }
            case 51: {
                if (GameCanvas.gold < 2000) {
                    Offer offer = Offer.offers[0];
                    if (GameCanvas.billing.requestPurchase(offer.id + 1, offer.messageCount)) {
                        GameCanvas.dialogStack.push(new PromptDialog(10));
                    }
                    GameCanvas.dialogStack.push(new MessageScreen("Ngân lượng chưa đủ ！^ Còn thiếu một chút "));
                    break;
                }
                GameCanvas.appraisalTier = 2;
                rollAppraisal();
                break;
            }
            // Slot ids 52 to 59 map to the same offers drawLabel names for them.
            case 52: {
                startPurchase(Offer.offers[10]);
                break;
            }
            case 53: {
                startPurchase(Offer.offers[2]);
                break;
            }
            case 54: {
                startPurchase(Offer.offers[3]);
                break;
            }
            case 55: {
                startPurchase(Offer.offers[4]);
                break;
            }
            case 56: {
                startPurchase(Offer.offers[5]);
                break;
            }
            case 57: {
                startPurchase(Offer.offers[11]);
                break;
            }
            case 58: {
                startPurchase(Offer.offers[12]);
                break;
            }
            case 59: {
                startPurchase(Offer.offers[13]);
                break;
            }
            case 100: {
                onMenuSelect(100);
                break;
            }
            case 101: {
                onMenuSelect(101);
                break;
            }
            case 102: {
                onMenuSelect(102);
                break;
            }
            case 103: {
                onMenuSelect(103);
                break;
            }
            case 104: {
                onMenuSelect(104);
                break;
            }
            case 105: {
                onMenuSelect(105);
                break;
            }
            case 106: {
                // Yes on this prompt calls writeSave(true) and replaces the prompt with the saved
                // message.
                writeSave(true);
                dialogStack.pop();
                dialogStack.push(new MessageScreen("Lưu trữ thành công . "));
                break;
            }
            case 107: {
                dialogStack.pop();
                break;
            }
            case 108: {
                GameCanvas.dialogStack.removeAllElements();
                // Clears every panel before resetting so no dialog survives into screen 0.
                resetGame();
                getInstance().openTitleMenu(0);
                break;
            }
            case 109: {
                GameCanvas.dialogStack.pop();
                break;
            }
            case 110: {
                getInstance().openMoreGames(1);
                break;
            }
            case 111: {
                GameCanvas.dialogStack.pop();
                break;
            }
        }
    }

    /**
     * Sets screenState 42 and stacks the tier chooser; confirmAction 4 makes a later yes apply the
     * appraisal charge.
     */
    private static void startAppraisal() {
        GameCanvas.screenState = 42;
        showAppraisalGems();
        GameCanvas.confirmAction = 4;
    }

    private static void paintPanel(Graphics graphics) {
        paintDialogs(graphics);
    }

    /**
     * Returns to screen state 10 once updateDialogs reports false.
     */
    private static void checkBackToTown() {
        if (!updateDialogs()) {
            GameCanvas.screenState = 10;
        }
    }

    /**
     * Offers the three appraisal tiers as slots 49 to 51, whose actions check gold against 500,
     * 1000 and 2000.
     */
    private static void showAppraisalGems() {
        EnhancePanel panel;
        (panel = new EnhancePanel()).setupTextPanel("Xin mời lựa chọn bảo ngọc giám định", 1, 3, 1, 3);
        panel.fillSlot(49);
        panel.fillSlot(50);
        panel.fillSlot(51);
        dialogStack.push(panel);
    }

    /**
     * Draws the result index before the player confirms, so appraisalResult is already fixed when
     * the confirmation panel shows the four possible outcomes and the cost. The index must stay
     * within 0 to 3, the length of each choice set.
     */
    private static void rollAppraisal() {
        int index = TextRenderer.randomInt(0, 3);
        int cost = 0;
        switch (GameCanvas.appraisalTier) {
            case 0: {
                GameCanvas.appraisalChoices = new int[]{2, 3, 4, 13};
                cost = 500;
                break;
            }
            case 1: {
                GameCanvas.appraisalChoices = new int[]{5, 6, 7, 14};
                cost = 1000;
                break;
            }
            case 2: {
                GameCanvas.appraisalChoices = new int[]{8, 9, 10, 15};
                cost = 2000;
                break;
            }
            default: {
                GameCanvas.appraisalChoices = null;
                break;
            }
        }
        GameCanvas.appraisalResult = GameCanvas.appraisalChoices[index];
        EnhancePanel panel;
        (panel = new EnhancePanel()).setupTextPanel(new StringBuffer().append("Thần bí bảo ngọc ^ Giám định sẽ có kết quả ^ ").append(itemTemplates[appraisalChoices[0]].name).append("^").append(itemTemplates[appraisalChoices[1]].name).append("^").append(itemTemplates[appraisalChoices[2]].name).append("^").append(itemTemplates[appraisalChoices[3]].name).append("^消耗神秘宝玉X1^消耗金钱：").append(cost).append("^是否继续鉴定").toString(), 1, 2, 1, 2);
        panel.fillSlot(12);
        panel.fillSlot(13);
        dialogStack.push(panel);
    }

    /**
     * The list is centred by panelX + ((panelWidth - bag.width) >> 1), since shift binds looser
     * than minus; panelWidth 200 and bag width 160 give an offset of 20. A 100-pixel title row
     * sits 42 pixels above the list, its text centred vertically within font height + 6.
     */
    private static void paintTradePanel(Graphics graphics) {
        drawPanel(graphics, GameCanvas.panelX, GameCanvas.panelY, GameCanvas.panelWidth, GameCanvas.panelHeight);
        int heroX = GameCanvas.panelX + (GameCanvas.panelWidth - GameCanvas.bag.width >> 1);
        int heroY = GameCanvas.panelY + 82;
        if (GameCanvas.buyListShown) {
            GameCanvas.shopPanel.paint(graphics, heroX, heroY);
        } else {
            GameCanvas.bag.paint(graphics, heroX, heroY);
        }
        graphics.setColor(10909495);
        int rowHeight = graphics.getFont().getHeight() + 6;
        int x = GameCanvas.panelX + (GameCanvas.panelWidth - 100 >> 1);
        int y = GameCanvas.panelY + 82 - 42;
        graphics.fillRoundRect(x, y, 100, rowHeight, 4, 4);

        if (menuOpen) {
            drawPanel(graphics, x, y, 100, rowHeight);
        }
        if (GameCanvas.buyListShown) {
            TextRenderer.drawText(graphics, GameCanvas.tradeLabels[0], x + 50, y + (rowHeight - graphics.getFont().getHeight() >> 1), 17, 4995375, 16777215);
        } else {
            TextRenderer.drawText(graphics, GameCanvas.tradeLabels[1], x + 50, y + (rowHeight - graphics.getFont().getHeight() >> 1), 17, 4995375, 16777215);
        }
        dialogBox.paint(graphics);
        paintDialogs(graphics);
    }

    /**
     * When the list is active it handles input: action 1 deactivates it, and action is reset to -1
     * so the same result is not handled again next frame. Item info is re-shown only when the
     * cursor moves off the remembered panelIndex. KEY_INVENTORY leaves for state 10 whatever the panel
     * state.
     */
    private static void updateTradePanel() {
        if (updateDialogs()) {
            return;
        }
        if (GameCanvas.buyListShown) {
            GameCanvas.activePanel = GameCanvas.shopPanel;
        } else {
            GameCanvas.activePanel = GameCanvas.bag;
        }
        if (GameCanvas.activePanel.active) {
            GameCanvas.activePanel.update();
            switch (GameCanvas.activePanel.action) {
                case 1: {
                    GameCanvas.activePanel.active = false;
                    break;
                }
            }
            GameCanvas.activePanel.action = -1;
            if (GameCanvas.panelIndex != GameCanvas.activePanel.selectedIndex) {
                GameCanvas.panelIndex = GameCanvas.activePanel.selectedIndex;
                showItemInfo(GameCanvas.activePanel.slots[GameCanvas.panelIndex]);
            }
        } else if (menuOpen) {
            handleMenuKeys();
        }
        if (isPressed(KEY_INVENTORY)) {
            GameCanvas.screenState = 10;
        }
        dialogBox.update();
    }

    /**
     * Keys 1 and 2 both toggle between the two lists, and each return means only one key is
     * handled per frame. KEY_DOWN activates the list again.
     */
    private static void handleMenuKeys() {
        if (isPressed(KEY_LEFT)) {
            buyListShown = !buyListShown;
            return;
        }
        if (isPressed(KEY_RIGHT)) {
            buyListShown = !buyListShown;
            return;
        }
        if (isPressed(KEY_DOWN)) {
            GameCanvas.activePanel.active = true;
            menuOpen = true;
        }
    }

    /**
     * Stores options and targets for slots 14 to 17, so count must not exceed four or the label
     * and action lookups go past those ids. The panel is made non-closable, leaving only an option
     * choice to dismiss it.
     */
    public static void showDialog(String text, int count, String[] options, Actor[] targets) {
        GameCanvas.screenState = 44;
        GameCanvas.dialogOptions = options;
        GameCanvas.dialogTargets = targets;
        EnhancePanel panel;
        (panel = new EnhancePanel()).closable = false;
        panel.setupTextPanel(text, 1, count, 1, count);
        for (int index = 0; index < count; ++index) {
            panel.fillSlot(14 + index);
        }
        dialogStack.push(panel);
    }

    private static void paintOverlay(Graphics graphics) {
        paintDialogs(graphics);
    }

    /**
     * Leaves for screen state 10 once updateDialogs returns false.
     */
    private static void checkReturnToMap() {
        if (!updateDialogs()) {
            GameCanvas.screenState = 10;
        }
    }

    /**
     * Does nothing until a player exists. Each bar is full at 49 pixels and scaled by integer
     * division; the first uses player.hp over player.maxHp, so 30 of 60 draws 24 pixels.
     */
    private void paintStatusBars(Graphics graphics) {
        if (Actor.player == null) {
            return;
        }
        graphics.drawImage(getImage(20), 0, 0, 20);
        if (GameCanvas.gemCounts[4] > 0) {
            GameCanvas.effectSprite.paint(graphics, 30, 30, false, false);
            GameCanvas.effectSprite.update();
        }
        int playerHp = Actor.player.hp;
        int playerMaxHp = Actor.player.maxHp;
        int hp = GameCanvas.curHp;
        int maxHp = GameCanvas.curMaxHp;
        int mp = GameCanvas.curExp;
        int maxMp = GameCanvas.expNeeded;
        drawDualBar(graphics, 56, 19, playerHp * 49 / playerMaxHp, 3, 14883601, 12063756);
        drawDualBar(graphics, 56, 26, hp * 49 / maxHp, 3, 4113141, 5140912);
        drawDualBar(graphics, 56, 33, mp * 49 / maxMp, 3, 16777215, 12238520);
        paintSkillGauges(graphics);
        Image image = getImage(17);
        // The level string is rebuilt only on change, avoiding a new string every frame.
        if (hudLevel != Actor.player.level) {
            hudLevel = Actor.player.level;
            hudLevelText = new StringBuffer().append("").append(hudLevel).toString();
        }
        TextRenderer.drawNumber(graphics, 14, 33, 20, image, hudLevelText);
    }

    /**
     * Fills height - 1 rows in colorTop and one bottom row in colorBottom; height 3 gives two rows
     * plus one.
     */
    private static void drawDualBar(final Graphics graphics, final int x, final int y, final int width, final int height, final int colorTop, final int colorBottom) {
        graphics.setColor(colorTop);
        graphics.fillRect(x, y, width, height - 1);
        graphics.setColor(colorBottom);
        graphics.fillRect(x, y + height - 1, width, 1);
    }

    /**
     * The gauge image holds ten frames side by side; five slots of frame width with 5-pixel gaps
     * are centred on the 240-pixel screen. A 200-pixel image gives slotWidth 20, total width 5 *
     * 25 - 5 = 120, and startX (240 - 120) >> 1 = 60.
     */
    private void paintSkillGauges(final Graphics graphics) {
        Image image;
        int slotWidth = (image = getImage(2)).getWidth() / 10;
        int startX = 240 - ((image.getWidth() / 10 + 5) * 5 - 5) >> 1;
        int col = 0;
        for (int slot = 0; slot < 5; ++slot) {
            int offsetY;
            if (slot == 2) {
                offsetY = -2;
            } else {
                offsetY = 0;
            }
            short value;
            // Slot 2 is raised 2 pixels and takes a fixed value of 100, so it ignores disciples
            // and skillCooldowns.
            if (slot == 2) {
                value = 100;
            } else {
                value = GameCanvas.disciples[GameCanvas.slotOrder[slot]].capacity;
            }
            // A capacity of 0 is drawn as 100 of 100, which also avoids dividing by zero in
            // drawSkillGauge.
            if (value == 0) {
                drawSkillGauge(graphics, slot, startX + (slotWidth + 5) * col, 290 + offsetY, 100, 100);
            } else {
                drawSkillGauge(graphics, slot, startX + (slotWidth + 5) * col, 290 + offsetY, value - GameCanvas.skillCooldowns[GameCanvas.slotOrder[slot]], value);
            }
            ++col;
        }
    }

    /**
     * Frame slot is the gauge background and frame slot + 5 the overlay. fillHeight = (height - 5)
     * * value / maxValue, and the overlay covers the rows below that point. With height 30: value
     * equal to maxValue gives fillHeight 25 and no overlay, and value 0 gives a 25-row overlay.
     */
    private static void drawSkillGauge(final Graphics graphics, final int slot, final int x, final int y, final int value, final int maxValue) {
        Image image;
        int slotWidth = (image = getImage(2)).getWidth() / 10;
        int height = image.getHeight();
        TextRenderer.drawFrame(graphics, x, y, 20, image, slot, 10, 0, false);
        int fillHeight = (height - 5) * value / maxValue;
        TextRenderer.drawFrameRegion(graphics, x, y + 2 + fillHeight, 0, 2 + fillHeight, slotWidth, height - fillHeight - 5, 20, image, slot + 5, 10, 0, false);
        // Each active gem effect is painted at the gauge's bottom centre, advanced one frame, and
        // its flag is cleared once it reports finished, so it plays once.
        if (GameCanvas.skillEffectActive[GameCanvas.slotOrder[slot]]) {
            GameCanvas.skillEffects[GameCanvas.slotOrder[slot]].paint(graphics, x + (slotWidth >> 1), y + height, false, false);
            GameCanvas.skillEffects[GameCanvas.slotOrder[slot]].update();
            if (GameCanvas.skillEffects[GameCanvas.slotOrder[slot]].finished) {
                GameCanvas.skillEffectActive[GameCanvas.slotOrder[slot]] = false;
            }
        }
    }

	// ---- Disciple stages, screens, menus, options and saves ----
	/*
	 * Runs the shown part of a 240x320 game screen: the heads-up display (player level and health,
	 * enemy health bar, an arrow toward a tracked actor), the pause, option and sound menus, the four
	 * disciple level counters, and the two save slots. The code talks through shared static state
	 * rather than return values. Menu handlers write screenState, or call setScreen, to pick the next
	 * screen. Panels are pushed onto dialogStack and popped from it. writeSave, readSave and
	 * loadSlotLabels exchange the record through saveData and saveStore. Call order matters:
	 * loadSlotLabels must run before slot labels are shown, and the 104/105 entries must set
	 * selectedSlot before the 100–102 entries act on a slot.
	 */
	/*
	 * Almost all state is static, so the static save, menu and disciple helpers and the instance
	 * drawing methods all read the same fields.
	 */
    private void drawLastHitEnemyBar(Graphics graphics) {
        // Hidden while the last foe struck has flag 64 or has zero hp.
        if (this.lastHitEnemy != null && !this.lastHitEnemy.hasFlag(64) && this.lastHitEnemy.hp != 0) {
            Image image = getImage(22);
            // Right-aligned on the 240-wide screen with a 10-pixel margin.
            int x = (240 - image.getWidth()) - 10;
            graphics.drawImage(image, x, 20, 20);
            // The gauge is 50 pixels wide at full health and scales linearly. For example, hp 30
            // of maxHp 60 gives (30*50)/60 = 25 pixels.
            drawDualBar(graphics, x + 11, 23, (this.lastHitEnemy.hp * 50) / this.lastHitEnemy.maxHp, 3, 14883601, 12063756);
            TextRenderer.drawNumber(graphics, x + 3, 23, 20, getImage(27), new StringBuffer().append("").append(this.lastHitEnemy.level).toString());
        }
    }

    /**
     * The boss-style bar shows only in moveMode 2, and only while bossActor still has positive
     * hp.
     */
    private void drawEnemyBar(Graphics graphics) {
        if (moveMode != 2) {
            return;
        }
        int hp = bossActor.hp;
        int maxHp = bossActor.maxHp;
        if (hp <= 0) {
            return;
        }
        Image image = getImage(21);
        // Centres the frame horizontally, e.g. a 200-wide image gives x = 40/2 = 20.
        int x = (240 - image.getWidth()) >> 1;
        graphics.drawImage(image, x, 280, 20);
        // A 147-pixel gauge. For example, hp 50 of 100 gives 7350/100 = 73 pixels, since integer
        // division truncates.
        drawDualBar(graphics, x + 21, 283, (hp * 147) / maxHp, 3, 14883601, 12063756);
    }

    /**
     * Loops over discipleLevels.length, so discipleExp, skillCooldowns, skillEffectActive and skillEffects
     * must be at least that long. Each entry gets a fresh actor from createActor(16, 6, false).
     */
    private static void resetDisciples() {
        for (int i = 0; i < discipleLevels.length; i++) {
            discipleLevels[i] = 1;
            discipleExp[i] = 0;
            skillCooldowns[i] = 0;
            skillEffectActive[i] = false;
            skillEffects[i] = createActor(16, 6, false);
        }
    }

    public static int getSkillDamage(int index) {
        // The hero's power scaled by the disciple's percent, truncated. For example, power 250 at
        // 40 percent gives 100.
        return (Actor.player.getPower() * disciples[index].percent) / 100;
    }

    /**
     * Maps stage codes 7–15 onto one of four disciple counters; any other code changes nothing.
     * The disciple table is rebuilt only when a tick actually raised a level.
     */
    public static void tickSkillUse(int stage) {
        boolean leveled = false;
        switch (stage) {
            case 7:
            case 10:
            case 13:
                leveled = tickLevelUp(0);
                break;
            case 8:
            case 15:
                leveled = tickLevelUp(1);
                break;
            case 9:
            case 14:
                leveled = tickLevelUp(2);
                break;
            case 11:
            case 12:
                leveled = tickLevelUp(3);
                break;
            default:
                break;
        }
        if (leveled) {
            applyDiscipleLevels(discipleLevels);
        }
    }

    /**
     * Each call adds one point. The level-up threshold is level*10 + 10, so level 3 needs 40
     * points. Below level 9 the level rises, the points reset and a dialog shows the first two
     * characters of the disciple's name, so that name must have at least two characters. At level
     * 9 the points are pinned at the threshold (100) and stop growing.
     */
    private static boolean tickLevelUp(int index) {
        boolean leveled = false;
        discipleExp[index]++;
        if (discipleExp[index] >= (discipleLevels[index] * 10) + 10) {
            if (discipleLevels[index] < 9) {
                discipleLevels[index]++;
                discipleExp[index] = 0;
                leveled = true;
                startDialog(new StringBuffer().append(disciples[index].name.substring(0, 2)).append("C\u1ea5p b\u1eadc t\u0103ng l\u00ean").toString(), 210, 1, 2, false);
            } else {
                discipleExp[index] = (discipleLevels[index] * 10) + 10;
            }
        }
        return leveled;
    }

    /**
     * The table holds nine rows per disciple, one per level. The index is i*9 + level - 1, so
     * disciple 2 at level 4 uses row 21. A level outside 1–9 would read a row from the next
     * disciple's block. Only the first four disciples are rebuilt.
     */
    private static void applyDiscipleLevels(int[] levels) {
        for (int i = 0; i < 4; i++) {
            disciples[i] = Skill.table[((i * 9) + levels[i]) - 1];
        }
    }

    // Draws an arrow above the target when it is on screen, otherwise at the screen edge facing it.
    private static void drawPointer(Graphics graphics) {
        // With no arrow there is nothing to draw. When an arrow exists, pointerTarget must be set
        // too.
        if (pointerArrow == null) {
            return;
        }
        int actorX = pointerTarget.x;
        int actorY = pointerTarget.y;
        // The arrow faces from the target toward the hero. setDirection is called only when that
        // facing changes.
        int heroDir = directionTo(actorX, actorY, Actor.player.x, Actor.player.y);
        boolean onScreen = false;
        int offset = 0;
        // Camera position plus half the screen (120, 160) gives the world coordinate of the screen
        // centre.
        int centerX = Math.abs(cameraX + 120);
        int centerY = Math.abs(cameraY + 160);
        if (pointerArrow.getDirection() != heroDir) {
            pointerArrow.setDirection(heroDir, true);
        }
        // side says past which edge the target lies, seen from the screen centre. An on-screen
        // target overrides it with 1 and the flag, so it takes the bobbing branch.
        int side = directionTo(actorX, actorY, centerX, centerY);
        // The on-screen window leaves a 10-pixel margin left and right, and 15 at the top and 10
        // at the bottom, so an arrow drawn at the target does not go past the screen.
        if (toScreenX(actorX) > 10 && toScreenX(actorX) < 230 && toScreenY(actorY) > 15 && toScreenY(actorY) < 310) {
            onScreen = true;
            side = Actor.DIR_DOWN;
        }
        switch (side) {
            case Actor.DIR_UP:
                if (actorX - centerX != 0) {
                    // Projects the target onto the top edge: horizontal offset = 160 * dx / dy,
                    // clamped to the half-width of ±120. For example, dx 60 and a vertical gap of
                    // 240 give 40, so the arrow is drawn at x 160, y 15.
                    offset = (160 * (actorX - centerX)) / (centerY - actorY);
                }
                if (offset < -120) {
                    offset = -120;
                }
                if (offset > 120) {
                    offset = 120;
                }
                pointerArrow.paint(graphics, 120 + offset, 15, false, false);
                return;
            case Actor.DIR_DOWN:
                if (onScreen) {
                    pointerArrow.setDirection(Actor.DIR_DOWN, true);
                    // Drawn 35 pixels above the target, moving one pixel up or down every two
                    // frames.
                    pointerArrow.paint(graphics, toScreenX(actorX), (toScreenY(actorY) - 35) + (frameTick % 4 < 2 ? 1 : -1), false, false);
                    return;
                }
                if (actorX - centerX != 0) {
                    // The bottom-edge case uses the same projection with the sign flipped and
                    // draws at y 305.
                    offset = (-160 * (actorX - centerX)) / (centerY - actorY);
                }
                if (offset < -120) {
                    offset = -120;
                }
                if (offset > 120) {
                    offset = 120;
                }
                pointerArrow.paint(graphics, 120 + offset, 305, false, false);
                return;
            case Actor.DIR_LEFT:
                if (actorX - centerX != 0) {
                    // Left-edge case: vertical offset = 120 * dy / dx, clamped to the half-height
                    // of ±160, drawn at x 15.
                    offset = (-120 * (centerY - actorY)) / (actorX - centerX);
                }
                if (offset > 160) {
                    offset = 160;
                }
                if (offset < -160) {
                    offset = -160;
                }
                pointerArrow.paint(graphics, 15, 160 - offset, false, false);
                return;
            case Actor.DIR_RIGHT:
                if (actorX - centerX != 0) {
                    // Right-edge case: the same projection mirrored, drawn at x 225.
                    offset = (120 * (centerY - actorY)) / (actorX - centerX);
                }
                if (offset > 160) {
                    offset = 160;
                }
                if (offset < -160) {
                    offset = -160;
                }
                pointerArrow.paint(graphics, 225, 160 - offset, false, false);
                return;
            default:
                return;
        }
    }

    /**
     * Chooses the quadrant of the "from" point relative to the "to" point, then the axis with the
     * larger gap. Ties go to the horizontal result because the comparison is strict. Identical
     * points give DIR_RIGHT. The four branches cover every sign combination, so -1 is never
     * returned.
     */
    private static int directionTo(int fromX, int fromY, int toX, int toY) {
        int dir = -1;
        if (fromY >= toY && fromX >= toX) {
            if (fromY - toY > fromX - toX) {
                dir = Actor.DIR_DOWN;
            } else {
                dir = Actor.DIR_RIGHT;
            }
        } else if (fromY <= toY && fromX <= toX) {
            if (toY - fromY > toX - fromX) {
                dir = Actor.DIR_UP;
            } else {
                dir = Actor.DIR_LEFT;
            }
        } else if (fromY <= toY && fromX >= toX) {
            if (toY - fromY > fromX - toX) {
                dir = Actor.DIR_UP;
            } else {
                dir = Actor.DIR_RIGHT;
            }
        } else if (fromY >= toY && fromX <= toX) {
            if (fromY - toY > toX - fromX) {
                dir = Actor.DIR_DOWN;
            } else {
                dir = Actor.DIR_LEFT;
            }
        }
        return dir;
    }

    /**
     * fadeAlpha -1 means no white fade-in. fadeInTitleMenu uses 255 instead, and also sets
     * screenState directly and asks for music.
     */
    private void openTitleMenu(int screen) {
        this.fadeAlpha = -1;
        this.shakeTimer = 0;
        this.menuIndex = screen;
        // Identity order, so menuIndex and the item id match on this screen.
        this.menuItems = new int[]{0, 1, 2, 3, 4, 5};
        setScreen(45, 7, null);
    }

    public final void fadeInTitleMenu(int screen) {
        this.fadeAlpha = 255;
        this.shakeTimer = 0;
        this.menuIndex = screen;
        this.menuItems = new int[]{0, 1, 2, 3, 4, 5};
        screenState = 45;
        musicPending = true;
    }

    /**
     * Images 25 and 26 are the pause background and the icon strip drawn by drawTitleMenu and
     * drawMenuIcon. releaseImages frees the same three ids.
     */
    public static void preloadImages() {
        getImage(25);
        getImage(26);
        getImage(60);
    }

    private static void releaseImages() {
        clearImage(25);
        clearImage(26);
        clearImage(60);
    }

    /**
     * Once the fade is over, shakeTimer counts down each frame. While it stays positive, the
     * screen is cleared to black and the origin is shifted two pixels diagonally, in the opposite
     * direction on alternate frames.
     */
    private void drawTitleMenu(Graphics graphics) {
        if (this.fadeAlpha <= 0) {
            this.shakeTimer--;
            if (this.shakeTimer > 0) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                if (this.shakeTimer % 2 == 0) {
                    graphics.translate(2, -2);
                } else {
                    graphics.translate(-2, 2);
                }
            }
        }
        graphics.drawImage(getImage(25), 0, 0, 20);
        drawMenuIcon(graphics, this.menuItems[this.menuIndex], 120, 264);
        if (this.fadeAlpha > 0) {
            // fadeAlpha goes in the top byte over white. Falling by 30 per input tick, 255 reaches
            // -15 after nine ticks, and the overlay then stops.
            TextRenderer.fillAlphaRect(graphics, 0, 0, 240, 320, 0xffffff | (this.fadeAlpha << 24));
        }
    }

    /**
     * The strip holds six frames side by side. Items 1, 2 and 3 map to frames 3, 1 and 2; the
     * other ids keep their own number.
     */
    private static void drawMenuIcon(Graphics graphics, int iconId, int x, int y) {
        Image image = getImage(26);
        int frame = iconId;
        switch (iconId) {
            case 0:
                frame = 0;
                break;
            case 1:
                frame = 3;
                break;
            case 2:
                frame = 1;
                break;
            case 3:
                frame = 2;
                break;
            case 4:
                frame = 4;
                break;
            case 5:
                frame = 5;
                break;
            default:
                break;
        }
        TextRenderer.drawFrame(graphics, x + (image.getWidth() >> 1), y, 24, image, frame, 6, 1, false);
    }

    /**
     * Called once per tick. It moves the fade forward, then handles one key group: keys 4/1 step
     * back, with index 0 wrapping to the last item (5 of 6), and keys 8/2 step forward, with the
     * last item wrapping to 0. Keys 16/32/128 run the selected item, and key 64 leaves through
     * openMoreGames(0).
     */
    private void handleMenuInput() {
        if (this.fadeAlpha > 0) {
            this.fadeAlpha -= 30;
        }
        if (isPressed(KEY_UP) || isPressed(KEY_LEFT)) {
            if (this.menuIndex >= 1) {
                this.menuIndex--;
                return;
            } else {
                this.menuIndex = this.menuItems.length - 1;
                return;
            }
        }
        if (isPressed(KEY_DOWN) || isPressed(KEY_RIGHT)) {
            if (this.menuIndex <= this.menuItems.length - 2) {
                this.menuIndex++;
                return;
            } else {
                this.menuIndex = 0;
                return;
            }
        }
        if (isPressed(KEY_FIRE) || isPressed(KEY_TALK) || isPressed(128)) {
            switch (this.menuItems[this.menuIndex]) {
                case 0:
                    openSlotMenu();
                    return;
                case 1:
                    openSoundMenu();
                    return;
                case 2:
                    openInfoScreen(0, screenState);
                    return;
                case 3:
                    openInfoScreen(1, screenState);
                    return;
                case 4:
                    showExitConfirm();
                    return;
                case 5:
                    // Runs on its own thread so the caller is not held while the platform handles
                    // the request. MIDP's platformRequest returns true when the MIDlet must exit
                    // before the request can be carried out, so the MIDlet is destroyed only in
                    // that case. Exceptions are just printed.
                    final Thread th = new Thread() {
                        public final void run() {
                            try {
                                if (GameCanvas.game.platformRequest(GameCanvas.game.getAppProperty("GameCenterUrl"))) {
                                    GameCanvas.game.notifyDestroyed();
                                }
                                return;
                            } catch (Exception e) {
                                e.printStackTrace();
                                return;
                            }
                        }
                    };
                    th.start();
                    return;
                default:
                    return;
            }
        } else if (isPressed(KEY_INVENTORY)) {
            openMoreGames(0);
        }
    }

    private void drawHelp(Graphics graphics) {
        // Each help line is centred on x 120 and stacked one font height apart from y 50.
        // helpLines must be filled before this screen is drawn.
        fillScreen(graphics, 0);
        graphics.setColor(16777215);
        for (int i = 0; i < this.helpLines.length; i++) {
            graphics.drawString(this.helpLines[i], 120 - (font.stringWidth(this.helpLines[i]) >> 1), 50 + (i * font.getHeight()), 0);
        }
        drawPlayButton(graphics);
    }

    private void restoreMenu() {
        // KEY_INVENTORY goes back to whatever screen was stored in previousScreen.
        if (isPressed(KEY_INVENTORY)) {
            screenState = this.previousScreen;
        }
    }

    /**
     * Op 0 opens screen 6 and any other op opens screen 5. Input is cleared first so the
     * confirming key press does not carry over, and the calling screen is kept in returnScreen.
     */
    private void openInfoScreen(int op, int prev) {
        resetInput();
        this.returnScreen = prev;
        if (op != 0) {
            setScreen(5, 4, null);
        } else {
            setScreen(6, 4, null);
        }
    }

    private void drawInfoScreen(Graphics graphics) {
        drawBackground(graphics);
        // The clip is set to the full screen both before and after the textPage paints, so the
        // textPage and the play button each start from the full-screen clip.
        graphics.setClip(0, 0, 240, 320);
        this.textPage.paint(graphics);
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(16777215);
        drawPlayButton(graphics);
    }

    private void openSoundMenu() {
        // Screen 46 is entered with the current screen saved, so the back key in updateSoundMenu
        // can return there.
        this.returnScreen = screenState;
        screenState = 46;
    }

    private void drawSoundMenu(Graphics graphics) {
        drawBackground(graphics);
        TextRenderer.drawText(graphics, "Âm thanh : ", 100, 160, 40, 0, 16777215);
        TextRenderer.drawText(graphics, soundOn ? "Mở" : "Đóng", 140, 160, 36, 0, 16777215);
        drawHomeButton(graphics);
        drawPlayButton(graphics);
    }

    private void updateSoundMenu() {
        // Any of the five keys toggles sound. Turning it on only sets musicPending; turning it off
        // stops playback at once. resetInput consumes the press so the next tick does not toggle
        // it again.
        if (isPressed(KEY_TALK) || isPressed(KEY_FIRE) || isPressed(KEY_UP) || isPressed(KEY_RIGHT) || isPressed(KEY_DOWN)) {
            soundOn = !soundOn;
            if (soundOn) {
                musicPending = true;
            } else {
                MusicPlayer.stopAll();
            }
            resetInput();
        }
        if (isPressed(KEY_INVENTORY)) {
            screenState = this.returnScreen;
            resetInput();
        }
    }

    // Packs progress, quest, equipment, bag and flags into the save array.
    private static void writeSave(boolean commit) {
        saveData = null;
        // With equipDataOffset 22, a 20-slot bag and 200 scriptVars entries, the size is
        // 21+12+80+200+51 = 364. The last scriptVars index is 22+12+80+199 = 313, so the layout always
        // leaves 50 unused ints at the end.
        saveData = new int[equipDataOffset - 1 + 12 + (bag.slots.length * 4) + scriptVars.length + 51];
        saveData[0] = Actor.player.level;
        saveData[1] = curExp;
        saveData[2] = discipleLevels[0];
        saveData[3] = discipleExp[0];
        saveData[4] = discipleLevels[1];
        saveData[5] = discipleExp[1];
        saveData[6] = discipleLevels[2];
        saveData[7] = discipleExp[2];
        saveData[8] = discipleLevels[3];
        saveData[9] = discipleExp[3];
        saveData[10] = discipleLevels[4];
        saveData[11] = discipleExp[4];
        saveData[12] = gold;
        saveData[13] = Actor.player.hp;
        saveData[14] = curHp;
        saveData[15] = skillCooldowns[4];
        saveData[16] = mapIndex;
        saveData[17] = goldCounter;
        saveData[21] = purchaseDone;
        // -1 marks "no mission". Indexes 19 and 20 are then left at 0.
        if (currentMission == null) {
            saveData[18] = -1;
        } else {
            saveData[18] = currentMission.id;
            saveData[19] = currentMission.active ? 1 : 0;
            saveData[20] = currentMission.finished ? 1 : 0;
        }
        for (int i = 0; i < equipSlots.length; i++) {
            // An empty equipment slot stores -1 for id, amount and grade, and 0 for bonus; an
            // empty bag slot stores -1 in all four fields. readSave looks only at the id to detect
            // empty slots.
            if (equipSlots[i] == null) {
                saveData[equipDataOffset + 0 + (i * 4)] = -1;
                saveData[equipDataOffset + 1 + (i * 4)] = -1;
                saveData[equipDataOffset + 2 + (i * 4)] = -1;
                saveData[equipDataOffset + 3 + (i * 4)] = 0;
            } else {
                saveData[equipDataOffset + 0 + (i * 4)] = equipSlots[i].id;
                saveData[equipDataOffset + 1 + (i * 4)] = equipSlots[i].count;
                saveData[equipDataOffset + 2 + (i * 4)] = equipSlots[i].level;
                saveData[equipDataOffset + 3 + (i * 4)] = equipSlots[i].bonusValue;
            }
        }
        for (int i2 = 0; i2 < bag.slots.length; i2++) {
            if (bag.slots[i2] == null) {
                saveData[equipDataOffset + 12 + 0 + (i2 * 4)] = -1;
                saveData[equipDataOffset + 12 + 1 + (i2 * 4)] = -1;
                saveData[equipDataOffset + 12 + 2 + (i2 * 4)] = -1;
                saveData[equipDataOffset + 12 + 3 + (i2 * 4)] = -1;
            } else {
                saveData[equipDataOffset + 12 + 0 + (i2 * 4)] = bag.slots[i2].id;
                saveData[equipDataOffset + 12 + 1 + (i2 * 4)] = bag.slots[i2].count;
                saveData[equipDataOffset + 12 + 2 + (i2 * 4)] = bag.slots[i2].level;
                saveData[equipDataOffset + 12 + 3 + (i2 * 4)] = bag.slots[i2].bonusValue;
            }
        }
        for (int i3 = 0; i3 < scriptVars.length; i3++) {
            saveData[i3 + equipDataOffset + 12 + (bag.slots.length * 4)] = scriptVars[i3];
        }
        // The record is always handed to the store. It is written to storage only when commit is
        // true.
        saveStore.setData(saveData);
        if (commit) {
            saveStore.save();
        }
    }

    /**
     * Reads through whichever store saveStore currently holds, so callers must set saveStore
     * first.
     */
    private static void loadGame(boolean reload, boolean apply) {
        readSave(saveStore, reload, apply);
    }

    /**
     * reload reads persistent storage before getData. With apply false only saveData is filled,
     * which is how the slot labels are built. Level is narrowed to a byte and item fields to
     * shorts.
     */
    private static void readSave(SaveStore store, boolean reload, boolean apply) {
        if (reload) {
            store.load();
        }
        saveData = store.getData();
        if (apply) {
            Actor.player.level = (byte) saveData[0];
            curExp = saveData[1];
            discipleLevels[0] = saveData[2];
            discipleExp[0] = saveData[3];
            discipleLevels[1] = saveData[4];
            discipleExp[1] = saveData[5];
            discipleLevels[2] = saveData[6];
            discipleExp[2] = saveData[7];
            discipleLevels[3] = saveData[8];
            discipleExp[3] = saveData[9];
            discipleLevels[4] = saveData[10];
            discipleExp[4] = saveData[11];
            gold = saveData[12];
            Actor.player.hp = saveData[13];
            curHp = saveData[14];
            skillCooldowns[4] = saveData[15];
            mapIndex = saveData[16];
            goldCounter = saveData[17];
            purchaseDone = saveData[21];
            int missionId = saveData[18];
            // A saved -1 leaves currentMission as it was. Otherwise the mission starts from a
            // copy() of the template, with the two saved flags set.
            if (missionId != -1) {
                currentMission = missions[missionId].copy();
                currentMission.active = saveData[19] == 1;
                currentMission.finished = saveData[20] == 1;
            }
            for (int i = 0; i < equipSlots.length; i++) {
                // An equipment slot saved as -1 is skipped and keeps its current item.
                if (saveData[equipDataOffset + 0 + (i * 4)] != -1) {
                    int itemId = saveData[equipDataOffset + 0 + (i * 4)];
                    setEquipSlot(i, itemTemplates[itemId].copy());
                    equipSlots[i].count = (short) saveData[equipDataOffset + 1 + (i * 4)];
                    equipSlots[i].level = (short) saveData[equipDataOffset + 2 + (i * 4)];
                    equipSlots[i].bonusValue = (short) saveData[equipDataOffset + 3 + (i * 4)];
                }
            }
            for (int i2 = 0; i2 < bag.slots.length; i2++) {
                // Only bag positions that already hold an item are restored. A saved id of -1
                // becomes a new blank Item, which then still receives the stored fields.
                if (bag.slots[i2] != null) {
                    int itemId = saveData[equipDataOffset + 12 + 0 + (i2 * 4)];
                    if (itemId == -1) {
                        bag.slots[i2] = new Item();
                    } else {
                        bag.slots[i2] = itemTemplates[itemId].copy();
                    }
                    bag.slots[i2].count = (short) saveData[equipDataOffset + 12 + 1 + (i2 * 4)];
                    bag.slots[i2].level = (short) saveData[equipDataOffset + 12 + 2 + (i2 * 4)];
                    bag.slots[i2].bonusValue = (short) saveData[equipDataOffset + 12 + 3 + (i2 * 4)];
                }
            }
            for (int i3 = 0; i3 < scriptVars.length; i3++) {
                scriptVars[i3] = (short) saveData[i3 + equipDataOffset + 12 + (bag.slots.length * 4)];
            }
        }
    }

    /**
     * Reads both slots without applying them and labels each with its saved level; a slot whose
     * store returns no data stays null. Afterwards saveStore points at "ARPG2" and saveData holds
     * that slot's record.
     */
    private static void loadSlotLabels() {
        slotLabels = new String[2];
        saveStore = new SaveStore("ARPG1");
        loadGame(true, false);
        if (saveData != null) {
            slotLabels[0] = new StringBuffer().append("Cấp bậc ").append(saveData[0]).toString();
        }
        saveData = null;
        saveStore = new SaveStore("ARPG2");
        loadGame(true, false);
        if (saveData != null) {
            slotLabels[1] = new StringBuffer().append("Cấp bậc ").append(saveData[0]).toString();
        }
    }

    /**
     * Pushes a two-row panel whose ids 104/105 are the slot entries that getMenuLabel labels and
     * onMenuSelect handles.
     */
    private static void openSlotMenu() {
        EnhancePanel enhancePanel;
        (enhancePanel = new EnhancePanel()).setupTextPanel("", 1, 2, 1, 2);
        enhancePanel.fillSlot(104);
        enhancePanel.fillSlot(105);
        dialogStack.push(enhancePanel);
    }

    /**
     * Ids 100 (start or continue) and 101 (ask to erase) act on the slot chosen through 104/105.
     */
    private static void openLoadMenu() {
        EnhancePanel enhancePanel;
        (enhancePanel = new EnhancePanel()).setupTextPanel("", 1, 2, 1, 2);
        enhancePanel.fillSlot(100);
        enhancePanel.fillSlot(101);
        dialogStack.push(enhancePanel);
    }

    /**
     * Id 102 deletes the selected slot; id 103 pops only this confirm panel.
     */
    private static void openEraseConfirm() {
        EnhancePanel enhancePanel;
        (enhancePanel = new EnhancePanel()).setupTextPanel("Xác nhận thủ tiêu lưu trữ", 1, 2, 1, 2);
        enhancePanel.fillSlot(102);
        enhancePanel.fillSlot(103);
        dialogStack.push(enhancePanel);
    }

    private static boolean paintDimmedDialogs(Graphics graphics) {
        // The full-screen overlay is drawn only while at least one panel is open.
        if (!dialogStack.isEmpty()) {
            TextRenderer.fillAlphaRect(graphics, 0, 0, 240, 320, -2013265920);
        }
        if (paintDialogs(graphics)) {
            return true;
        }
        return false;
    }

    private static boolean updateMenuDialogs() {
        return updateDialogs();
    }

    /**
     * Ids 104/105 fall back to fixed text when their slot label is null. Any unknown id gives
     * null.
     */
    private static String getMenuLabel(int id) {
        switch (id) {
            case 100:
                return menuLabels[0];
            case 101:
                return menuLabels[1];
            case 102:
                return menuLabels[2];
            case 103:
                return menuLabels[3];
            case 104:
                if (slotLabels[0] != null) {
                    return slotLabels[0];
                }
                return "Không ";
            case 105:
                if (slotLabels[1] != null) {
                    return slotLabels[1];
                }
                return "Không ";
            default:
                return null;
        }
    }

    private static void onMenuSelect(int id) {
        switch (id) {
            case 100:
                // Either way the game starts outside any fight, even after a death in one.
                // A slot with a label has saved data. It is loaded into a fresh store, the load
                // flags are set, all panels are closed and screen 10 opens. Otherwise the same
                // steps run as a new game on that slot's store without loading.
                moveMode = 0;
                if (slotLabels[selectedSlot] != null) {
                    newGame = false;
                    continueGame = true;
                    loadPending = true;
                    switch (selectedSlot) {
                        case 0:
                            saveStore = new SaveStore("ARPG1");
                            saveStore.load();
                            break;
                        case 1:
                            saveStore = new SaveStore("ARPG2");
                            saveStore.load();
                            break;
                        default:
                            break;
                    }
                    dialogStack.removeAllElements();
                    getInstance().setScreen(10, 7, null);
                    return;
                }
                newGame = true;
                continueGame = false;
                loadPending = false;
                switch (selectedSlot) {
                    case 0:
                        saveStore = new SaveStore("ARPG1");
                        break;
                    case 1:
                        saveStore = new SaveStore("ARPG2");
                        break;
                    default:
                        break;
                }
                dialogStack.removeAllElements();
                getInstance().setScreen(10, 7, null);
                return;
            case 101:
                openEraseConfirm();
                return;
            case 102:
                // After the delete, the labels are rebuilt and the slot panel reopened, so the
                // erased slot shows its empty text.
                switch (selectedSlot) {
                    case 0:
                        saveStore = new SaveStore("ARPG1");
                        saveStore.delete();
                        break;
                    case 1:
                        saveStore = new SaveStore("ARPG2");
                        saveStore.delete();
                        break;
                    default:
                        break;
                }
                dialogStack.removeAllElements();
                loadSlotLabels();
                openSlotMenu();
                return;
            case 103:
                dialogStack.pop();
                return;
            case 104:
                selectedSlot = 0;
                openLoadMenu();
                return;
            case 105:
                selectedSlot = 1;
                openLoadMenu();
                return;
            default:
                return;
        }
    }

    private void enterSystemMenu(int screen) {
        // dialogStack is cleared so no leftover panel stays over the list.
        this.menuIndex = screen;
        dialogStack.removeAllElements();
        // Item 5 is listed first, so menuIndex no longer equals the item id here.
        this.menuItems = new int[]{5, 0, 1, 2, 3, 4};
        Image image = getImage(29);
        // Each row is the icon height plus a 5-pixel gap, minus the gap after the last row. For
        // example, height 30 gives 35*6 - 5 = 205.
        this.listHeight = (image.getHeight() + 5) * this.menuItems.length;
        this.listHeight -= 5;
        screenState = 48;
    }

    private void drawMenuList(Graphics graphics) {
        // Centres the list vertically: (320 - 205) >> 1 = 57. The panel reaches 10 pixels past the
        // list on each side.
        int curY = (320 - this.listHeight) >> 1;
        Image image = getImage(29);
        drawPanel(graphics, 60, curY - 10, 120, this.listHeight + 20);
        for (int i = 0; i < this.menuItems.length; i++) {
            if (i == this.menuIndex) {
                // Image 29 is read as a strip of 12 frames. The highlight is one frame wide plus
                // 10 pixels on each side, centred, and starts 3 pixels above the row.
                drawFrame(graphics, ((240 - (image.getWidth() / 12)) - 20) >> 1, (curY + (i * (image.getHeight() + 5))) - 3, (image.getWidth() / 12) + 20, image.getHeight() + 6);
            }
            drawIconFrame(graphics, this.menuItems[i], 120, curY + (i * (image.getHeight() + 5)), i == this.menuIndex);
        }
    }

    private void handleSystemMenuInput() {
        // Unlike handleMenuInput, the selection stops at both ends instead of wrapping.
        if (isPressed(KEY_UP)) {
            if (this.menuIndex >= 1) {
                this.menuIndex--;
                return;
            }
            return;
        }
        if (isPressed(KEY_DOWN)) {
            if (this.menuIndex <= this.menuItems.length - 2) {
                this.menuIndex++;
                return;
            }
            return;
        }
        if (isPressed(KEY_FIRE) || isPressed(KEY_TALK) || isPressed(128)) {
            if (this.menuItems[this.menuIndex] == 5) {
                screenState = 10;
            } else if (this.menuItems[this.menuIndex] == 3) {
                openInfoScreen(0, screenState);
            } else if (this.menuItems[this.menuIndex] == 2) {
                openSoundMenu();
            } else if (this.menuItems[this.menuIndex] == 4) {
                showReturnMenuConfirm();
            } else if (this.menuItems[this.menuIndex] == 1) {
                // Saving is refused in moveMode 2 with a message panel; otherwise a save
                // confirmation is shown.
                if (moveMode == 2) {
                    dialogStack.push(new MessageScreen("Chiến đấu không thể lưu trữ . "));
                } else {
                    showSaveConfirm();
                }
            } else if (this.menuItems[this.menuIndex] == 0) {
                showShopMenu();
            }
            // The confirming press is consumed so the newly opened screen or panel does not see
            // it.
            resetInput();
            return;
        }
        if (isPressed(KEY_INVENTORY)) {
            screenState = 10;
        }
    }

	// ---- Confirmations, music, text pages, combos, the SMS shop and more games ----
	/*
	 * Holds most of the game's shared state in static fields and runs several subsystems on one
	 * canvas. Text paging goes from startTextPaging to paginateText, which wraps one page into
	 * wrappedLines; updateTextScroll then reveals the lines over time and drawTextPage draws them. A
	 * combo counter counts down and blinks before it expires. Purchases go through getPurchaseError,
	 * which checks the offer and stages pendingItems or goldReward, then startPurchase, which submits
	 * to billing, then onStateChanged, which applies the reward when billing reports a result. Menu
	 * images, texts and URLs are loaded into per-instance arrays, handed to MenuScreen in menuOrder
	 * order, and released later.
	 */
   /**
    * Types 0 to 5 select the frame of the same number, and any other type falls back to frame 0.
    * Highlighting adds 6, so sheet image 29 holds 12 frames in a row. x is moved left by half a
    * frame width: a 240-pixel sheet gives 20-pixel frames and a 10-pixel shift.
    */
   private static void drawIconFrame(Graphics g, int type, int x, int y, boolean highlighted) {
      int frame;
      switch(type) {
      case 0:
         frame = 0;
         break;
      case 1:
         frame = 1;
         break;
      case 2:
         frame = 2;
         break;
      case 3:
         frame = 3;
         break;
      case 4:
         frame = 4;
         break;
      case 5:
         frame = 5;
         break;
      default:
         frame = 0;
      }

      Image image = getImage(29);
      TextRenderer.drawFrame(g, x - image.getWidth() / 24, y, 20, image, frame + (highlighted?6:0), 12, 0, false);
   }

   /**
    * Builds a two-option panel from slots 106 and 107 and pushes it; the caller's screen stays
    * underneath on dialogStack.
    */
   private static void showSaveConfirm() {
      EnhancePanel panel = new EnhancePanel();
      panel.setupTextPanel("Xác nhận lưu trò chơi", 1, 2, 1, 2);
      panel.fillSlot(106);
      panel.fillSlot(107);
      dialogStack.push(panel);
   }

   /**
    * Same layout as the save confirmation, filled from slots 108 and 109.
    */
   private static void showReturnMenuConfirm() {
      EnhancePanel panel = new EnhancePanel();
      panel.setupTextPanel("Xác nhận trở về menu chính", 1, 2, 1, 2);
      panel.fillSlot(108);
      panel.fillSlot(109);
      dialogStack.push(panel);
   }

   /**
    * Same layout again, filled from slots 110 and 111.
    */
   private static void showExitConfirm() {
      EnhancePanel panel = new EnhancePanel();
      panel.setupTextPanel("Xác nhận thoát trò chơi", 1, 2, 1, 2);
      panel.fillSlot(110);
      panel.fillSlot(111);
      dialogStack.push(panel);
   }

   /**
    * Does nothing while MusicPlayer is active, and handles musicPending only once because it
    * clears the flag first. The screenState picks the track; with sound off, or track -1,
    * openDefault stops the music.
    */
   private static void updateMusic() {
      if(!MusicPlayer.active) {
         if(musicPending) {
            musicPending = false;
            switch(screenState) {
            case 5:
            case 6:
            case 46:
               break;
            case 10:
            case 41:
            case 42:
            case 48:
               musicTrack = sceneTrack;
               musicLoops = -1;
               break;
            case 45:
               musicTrack = 2;
               musicLoops = -1;
               break;
            case 50:
               musicTrack = 1;
               musicLoops = -1;
               break;
            default:
               musicTrack = -1;
               musicLoops = -1;
            }

            if(soundOn) {
               if(musicTrack != -1) {
                  MusicPlayer.open(musicTrack, musicLoops);
               } else {
                  MusicPlayer.openDefault();
               }
            } else {
               MusicPlayer.openDefault();
            }

         }
      }
   }

   /**
    * Modes 1, 2 and 3 map to images 30, 32 and 31. Any other mode gives null, which tells
    * drawTextPage to skip the icon and start the text higher.
    */
   private static Image getModeIcon(int mode) {
      switch(mode) {
      case 1:
         return getImage(30);
      case 2:
         return getImage(32);
      case 3:
         return getImage(31);
      default:
         return null;
      }
   }

   /**
    * Lines per page are the height divided by the row pitch (font height plus 1). For example, a
    * height of 200 with 15-pixel text gives 200 / 16 = 12 lines. The first page is wrapped at once
    * so there is something to draw on the next frame.
    */
   private static void startTextPaging(String text, int width, int height, int icon) {
      noticeOn = true;
      textPageState = 1;
      pagedTextPos = 0;
      textBody = text;
      textWidth = width;
      linesLeft = height / (font.getHeight() + 1);
      pagedLines = linesLeft;
      iconId = icon;
      paginateText();
   }

   // Wraps the next page of textBody into wrappedLines; returns true once the text is used up.
   private static boolean paginateText() {
      if(textBody == null) {
         return true;
      } else {
         boolean done = false;
         lineBuffer.removeAllElements();
         String line = "";
         // The end check runs before wrapping: a call that starts at or past the last character
         // reports done, so the page shown before it is the final one.
         if(pagedTextPos >= textBody.length() - 1) {
            done = true;
         }

         linesLeft = pagedLines;

         // Characters are added one at a time until the page holds pagedLines lines or the text
         // runs out.
         for(int i = pagedTextPos; i < textBody.length() && linesLeft > 0; ++i) {
            line = new StringBuffer().append(line).append(textBody.substring(i, i + 1)).toString();
            // A line closes on either break code (10 or 94), once it is wider than textWidth minus
            // one wide character, or at the last character.
            if(textBody.charAt(i) == 94 || textBody.charAt(i) == 10 || font.stringWidth(line) > textWidth - font.charWidth('汉') || i == textBody.length() - 1) {
               if(textBody.charAt(i) == 10 || textBody.charAt(i) == 94) {
                  // The break character itself is dropped so it is not drawn.
                  line = line.substring(0, line.length() - 1);
               }

               lineBuffer.addElement(line);
               line = "";
               --linesLeft;
               if(linesLeft == 0) {
                  break;
               }
            }

            // Not reached for the character that filled the page, because the loop breaks first;
            // the increment after the loop steps past that character.
            ++pagedTextPos;
         }

         // Skips the character that ended the page. When the loop ran to the end of the text, this
         // leaves pagedTextPos past the length, so the next call reports done.
         ++pagedTextPos;
         wrappedLines = null;
         wrappedLines = new String[lineBuffer.size()];

         for(int j = 0; j < wrappedLines.length; ++j) {
            wrappedLines[j] = (String)lineBuffer.elementAt(j);
         }

         // Starting at -1 makes the reveal timer bring in the lines one by one on each new page.
         revealedLines = -1;
         revealTimer = 0;
         return done;
      }
   }

   /**
    * Each line gets its own clip row at the same pitch used by startTextPaging, so a hidden line
    * gets a zero-sized clip and is not drawn. The clip is not reset after the loop.
    */
   private static void drawTextLines(Graphics g, int x, int y) {
      g.setColor(16777215);

      for(int i = 0; i < wrappedLines.length; ++i) {
         // Lines not yet revealed are clipped away entirely.
         if(revealedLines >= i) {
            g.setClip(x, y + i * (font.getHeight() + 1), textWidth, g.getFont().getHeight() + 1);
         } else {
            g.setClip(0, 0, 0, 0);
         }

         g.setColor(8273245);
         g.drawString(wrappedLines[i], x, y + i * (font.getHeight() + 1), 20);
      }

   }

   /**
    * Anchor 17 is HCENTER|TOP, so the icon is centred on x = 120. The text starts 10 pixels below
    * the icon, or at y = 44 when there is no icon.
    */
   private static void drawTextPage(Graphics g) {
      Image icon = getModeIcon(iconId);
      drawBackground(g);
      if(icon != null) {
         g.drawImage(icon, 120, 34, 17);
      }

      drawTextLines(g, 25, 34 + (icon != null?icon.getHeight():0) + 10);
   }

   /**
    * One more line is revealed every 6 ticks until index pagedLines - 1 is reached. Key 16
    * first jumps to a fully revealed page; pressing it again loads the next page, and paging ends
    * when paginateText reports the text is used up.
    */
   private static void updateTextScroll() {
      if(revealedLines < pagedLines - 1) {
         ++revealTimer;
         if(revealTimer == 6) {
            ++revealedLines;
            revealTimer = 0;
         }
      }

      if(isPressed(KEY_FIRE) || isHeld(KEY_FIRE)) {
         if(revealedLines == pagedLines - 1) {
            if(paginateText()) {
               noticeOn = false;
               return;
            }
         } else {
            revealedLines = pagedLines - 1;
         }
      }

   }

   private static void resetCombo() {
      comboCount = 0;
   }

   /**
    * The count is turned into text here so drawCombo does not build a string every frame; the
    * combo then lives for 100 ticks.
    */
   public static void incrementCombo() {
      ++comboCount;
      comboText = new StringBuffer().append("").append(comboCount).toString();
      comboTimer = 100;
   }

   /**
    * Drawn only for two or more hits. With fewer than 40 ticks left it is hidden in 2 of every 4
    * frames, which makes it blink; both images are anchored TOP|RIGHT at x = 230.
    */
   private static void drawCombo(Graphics g) {
      if(comboCount > 1) {
         // Blinks while the combo is about to expire.
         if(comboTimer < 40 && frameTick % 4 < 2) {
            return;
         }

         Image label = getImage(34);
         Image digits = getImage(33);
         g.drawImage(label, 230, 35, 24);
         TextRenderer.drawNumber(g, 230, 74, 24, digits, comboText);
      }

   }

   /**
    * The count is cleared one tick after the timer reaches zero, not when it reaches zero.
    */
   private static void tickCombo() {
      if(comboTimer > 0) {
         --comboTimer;
      } else {
         comboCount = 0;
      }

   }

   private static void startIntro() {
      introScene.init();
      getInstance().setScreen(50, 7, null);
   }

   /**
    * Availability is checked only with the first offer. Visible rows are 320 / (font height + 4) -
    * 2, capped at 8: 15-pixel text gives 16 - 2 = 14, which is capped to 8, while 36-pixel text
    * gives 8 - 2 = 6.
    */
   private static void showShopMenu() {
      Offer offer = Offer.offers[0];
      if(!billing.isAvailable(offer.id + 1, offer.messageCount)) {
         dialogStack.push(new MessageScreen("Siêu cấp cửa hàng tạm thời chưa mở"));
      } else {
         EnhancePanel panel = new EnhancePanel();
         int visibleRows;
         if((visibleRows = 320 / (font.getHeight() + 4) - 2) > 8) {
            visibleRows = 8;
         }

         panel.setupTextPanel("Cửa hàng đạo cụ", 1, 8, 1, visibleRows);
         panel.fillSlot(52);
         panel.fillSlot(53);
         panel.fillSlot(54);
         panel.fillSlot(55);
         panel.fillSlot(56);
         panel.fillSlot(57);
         panel.fillSlot(58);
         panel.fillSlot(59);
         dialogStack.push(panel);
      }
   }

   // Returns the reason an offer cannot be bought, or null; prepares pendingItems / goldReward.
   private static String getPurchaseError(int offerId) {
      String bagFull = "Vật phẩm đã đầy . ";
      switch(offerId) {
      case 0:
         return null;
      case 1:
         return null;
      case 2:
         // The count is set before the room check, so hasRoomFor tests the whole stack of 5.
         Item item2 = itemTemplates[12].copy();
         item2.count = 5;
         pendingItems = new Item[]{item2};
         if(!bag.hasRoomFor(item2)) {
            return bagFull;
         }

         return null;
      case 3:
         Item item3 = itemTemplates[16].copy();
         item3.count = 3;
         pendingItems = new Item[]{item3};
         if(!bag.hasRoomFor(item3)) {
            return bagFull;
         }

         return null;
      case 4:
         // Offer 4 is refused once the bag already holds 4 or more of item 17.
         if(bag.countById(17) >= 4) {
            return "Đã mua quá chiết khấu , chúc bạn chơi vui vẻ . ";
         } else {
            Item item4 = itemTemplates[17].copy();
            item4.count = 5;
            pendingItems = new Item[]{item4};
            if(!bag.hasRoomFor(item4)) {
               return bagFull;
            }

            return null;
         }
      case 5:
         if(purchaseDone == 1) {
            return "Đã mua quá , chúc bạn chơi vui vẻ . ";
         } else {
            // Both items must fit; each is checked on its own against the current bag.
            Item first = itemTemplates[27].copy();
            Item second = itemTemplates[31].copy();
            pendingItems = new Item[]{first, second};
            if(bag.hasRoomFor(first) && bag.hasRoomFor(second)) {
               return null;
            } else {
               return bagFull;
            }
         }
      case 6:
      case 7:
      case 8:
      case 9:
         // Offers 6 to 9 only check room for one item 20 and stage nothing. On failure
         // setPurchaseResult(false) runs before the error is returned.
         Item item = itemTemplates[20].copy();
         if(!bag.hasRoomFor(item)) {
            setPurchaseResult(false);
            return bagFull;
         }

         return null;
      case 10:
         // 999979999 plus the 20000 reward is exactly 999999999, so accepting the offer never
         // takes gold past that value.
         if(gold <= 999979999) {
            goldReward = 20000;
            return null;
         } else {
            return "Đã quá nhiều tiền . ";
         }
      case 11:
         if(expBoostActive) {
            return "Chức năng đã mở .";
         }

         return null;
      case 12:
         // Level 99 is treated as the cap; at 99 or above the offer is refused.
         if(Actor.player.level < 99) {
            return null;
         }

         return "Cấp bậc đã đạt cao nhất .";
      case 13:
         return null;
      default:
         return null;
      }
   }

   private static void setPurchaseResult(boolean close) {
      purchaseOk = close;
      purchaseEnded = true;
   }

   /**
    * Only offers that pass getPurchaseError reach billing; any other offer shows its error as a
    * message. Offers 0 and 6 to 9 continue the script: if billing turns the request down,
    * advanceScript still runs so play is not blocked.
    */
   public static void startPurchase(Offer offer) {
      String error;
      if((error = getPurchaseError(offer.id)) == null) {
         boolean continueScript = false;
         switch(offer.id) {
         case 0:
         case 6:
         case 7:
         case 8:
         case 9:
            continueScript = true;
            break;
         default:
            continueScript = false;
         }

         int category;
         int position;
         // The category and position reported with the request depend on ItemCatalog.getVersion().
         // Version 0 uses a distinct position for most offers, while other versions share
         // positions by category.
         if(ItemCatalog.getVersion() == 0) {
            switch(offer.id) {
            case 0:
               category = 1;
               position = 1;
               break;
            case 1:
               category = 2;
               position = 3;
               break;
            case 2:
               category = 3;
               position = 10;
               break;
            case 3:
               category = 3;
               position = 11;
               break;
            case 4:
               category = 3;
               position = 5;
               break;
            case 5:
               category = 4;
               position = 6;
               break;
            case 6:
            case 7:
            case 8:
            case 9:
               category = 4;
               position = 7;
               break;
            case 10:
               category = 6;
               position = 2;
               break;
            case 11:
               category = 13;
               position = 4;
               break;
            case 12:
               category = 15;
               position = 9;
               break;
            case 13:
               category = 16;
               position = 8;
               break;
            default:
               category = -1;
               position = -1;
            }
         } else {
            switch(offer.id) {
            case 0:
               category = 1;
               position = 1;
               break;
            case 1:
               category = 2;
               position = 3;
               break;
            case 2:
            case 3:
            case 4:
               category = 3;
               position = 3;
               break;
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
               category = 4;
               position = 3;
               break;
            case 10:
               category = 6;
               position = 4;
               break;
            case 11:
               category = 13;
               position = 2;
               break;
            case 12:
               category = 15;
               position = 2;
               break;
            case 13:
               category = 16;
               position = 3;
               break;
            default:
               category = -1;
               position = -1;
            }
         }

         // The total price is messageCount times pricePerMessage, so 2 messages at 2 each are
         // shown as 4. The offer id is sent one-based. When the request is accepted, input is
         // reset and billing is started.
         if(billing.request(offer.id + 1, new StringBuffer().append(offer.description).append("Chỉ cần trả phí ").append(offer.messageCount * offer.pricePerMessage).append("nguyên , cần gửi ").append(offer.messageCount).append(" tin nhắn , ").append(offer.pricePerMessage).append("nguyên / tin ( không ngậm thông tin phí ) .").toString(), offer.messageCount, 0, -1, offer.confirmType == 1, !continueScript, category, position)) {
            resetInput();
            billing.start(billing);
         } else if(continueScript) {
            advanceScript();
         }
      } else {
         dialogStack.push(new MessageScreen(error));
      }

   }

   /**
    * Billing ids are one-based, so each switch subtracts 1 to get back the offer index. The
    * printed labels mark states 4, 5 and 3 as cancel, activation and success.
    */
   public final void onStateChanged(Billing request) {
      if(request.state == 4) {
         System.err.println("STATE_CANCEL");
         switch(request.offerId - 1) {
         case 0:
         case 6:
         case 7:
         case 8:
         case 9:
            setPurchaseResult(false);
            return;
         case 1:
            // Cancelling offer 1 sets gameOver and then falls into the empty default.
            gameOver = true;
         default:
         }
      } else if(request.state == 5) {
         System.err.println("STATE_ACTIVATION");
         switch(request.offerId - 1) {
         case 0:
         case 6:
         case 7:
         case 8:
         case 9:
            setPurchaseResult(true);
         default:
         }
      } else if(request.state == 3) {
         System.err.println("STATE_SUCCESS");
         // The success message is pushed before any reward is applied.
         dialogStack.push(new MessageScreen(Offer.offers[request.offerId - 1].successText));
         switch(request.offerId - 1) {
         case 0:
            setPurchaseResult(true);
            return;
         case 1:
            // Offer 1 restores full HP, resets the player's action, adds 20 copies of template 0
            // and starts an 80-tick effect.
            Actor.player.hp = Actor.player.maxHp;
            Actor.player.setAction(0);

            for(int i = 0; i < 20; ++i) {
               bag.add(itemTemplates[0].copy());
            }

            Actor.invincibleTicks = 80;
            return;
         case 2:
            // Offers 2 to 5 add whatever getPurchaseError staged, so it must have run for this
            // same offer beforehand.
            for(int i = 0; i < pendingItems.length; ++i) {
               bag.add(pendingItems[i]);
            }
            break;
         case 3:
            for(int i = 0; i < pendingItems.length; ++i) {
               bag.add(pendingItems[i]);
            }
            break;
         case 4:
            for(int i = 0; i < pendingItems.length; ++i) {
               bag.add(pendingItems[i]);
            }
            break;
         case 5:
            for(int i = 0; i < pendingItems.length; ++i) {
               bag.add(pendingItems[i]);
            }

            purchaseDone = 1;
            return;
         case 6:
         case 7:
         case 8:
         case 9:
            setPurchaseResult(true);
            // Offers 6 to 9 set the close flag and restore the four linked offers as a group.
            restoreLinkedOffers();
            return;
         case 10:
            gold += goldReward;
            return;
         case 11:
            setExpBoost(true);
            return;
         case 12:
            for(int i = 0; i < 5; ++i) {
               // Offer 12 adds expNeeded experience five times, then pops the top of dialogStack
               // and pushes the success message again.
               addExp(expNeeded);
            }

            dialogStack.pop();
            dialogStack.push(new MessageScreen(Offer.offers[request.offerId - 1].successText));
            return;
         case 13:
            // Walks drawList backwards and kills every other tile whose flag 4 differs from the
            // player's, has flag 8 and is in range; the player then gets 4000 gold.
            for(int i = drawCount - 1; i >= 0; --i) {
               Actor tile;
               if((tile = drawList[i]) != Actor.player && Actor.player.hasFlag(4) != tile.hasFlag(4) && tile.hasFlag(8) && tile.isInRange(Actor.player, true)) {
                  tile.die();
               }
            }

            addGold(4000);
         default:
            return;
         }
      }

   }

   /**
    * Restores offers 6, 7, 9 and 8 in that order.
    */
   private static void restoreLinkedOffers() {
      restoreOffer(6);
      restoreOffer(7);
      restoreOffer(9);
      restoreOffer(8);
   }

   /**
    * Adds 1 to the offer id to match the one-based ids used by request.
    */
   private static void restoreOffer(int index) {
      billing.restore(Offer.offers[index].id + 1, Offer.offers[index].messageCount);
   }

   /**
    * All four arrays must be filled before openMenuScreen reads them through menuOrder; the menu
    * is opened in the mode last stored by openMoreGames.
    */
   private void loadMenuResources() {
      for(int i = 0; i < this.icons.length; ++i) {
         this.icons[i] = getImage(iconIds[i]);
      }

      this.descriptions = new String[]{"Bóng bàn 3D. （ miễn phí ） ", "24小时全天候反恐作战，多种高破坏力武器粉墨等场。暗杀、突击、公路追杀、密码破译、炸弹拆除等系列行动紧急展开！（免费下载，不含通信费）", "年度高端巨作,征途带你走入神的境界。（免费下载，不含通信费）", "年度反恐战争火爆大戏，顶级投资带来震撼享受，在丰富曲折的剧情中，握起手中的操作杆，开火击破敌军吧。（免费下载，不含通信费）"};
      this.urls[0] = buildDownloadUrl(0);
      this.urls[1] = buildDownloadUrl(1);
      this.urls[2] = buildDownloadUrl(2);
      this.urls[3] = buildDownloadUrl(3);
      this.fallbackTitles = menuTitles;
      this.menuOrder = new int[]{0, 1, 2};
      this.openMenuScreen(this.menuMode);
   }

   /**
    * Empties the entries but keeps the arrays, then clears the cached images. Opening the menu
    * again needs loadMenuResources first, or MenuScreen receives nulls.
    */
   public final void releaseMenuResources() {
      for(int i = 0; i < this.icons.length; ++i) {
         this.icons[i] = null;
      }

      for(int i = 0; i < this.descriptions.length; ++i) {
         this.descriptions[i] = null;
      }

      for(int i = 0; i < this.urls.length; ++i) {
         this.urls[i] = null;
      }

      for(int i = 0; i < iconIds.length; ++i) {
         clearImage(iconIds[i]);
      }

   }

   /**
    * Builds a fixed base address, then adds a resource id chosen by index (0 to 3), the charge
    * parameters, a brand value and the application property "Term" as the series. Any other index
    * leaves the resource id empty.
    */
   private static String buildDownloadUrl(int index) {
      StringBuffer buffer = new StringBuffer();
      String brand = "Nokia";
      buffer.append("http://store.example/g/s?cid=gamejx&aid=g_downApp&downType=bySeries&resId=");
      switch(index) {
      case 0:
         buffer.append("YOUR_RES_ID_0");
         break;
      case 1:
         buffer.append("YOUR_RES_ID_1");
         break;
      case 2:
         buffer.append("YOUR_RES_ID_2");
         break;
      case 3:
         buffer.append("YOUR_RES_ID_3");
      }

      buffer.append("&chargeMethod=S&feeType=F&brand=");
      buffer.append(brand);
      buffer.append(new StringBuffer().append("&series=").append(game.getAppProperty("Term")).toString());
      return buffer.toString();
   }

   /**
    * Mode 0 shows the entries listed in menuOrder; any other mode shows only entry 3. In mode 0
    * icons are used only if the first one is non-null, and otherwise text titles are used.
    */
   private void openMenuScreen(int mode) {
      if(mode == 0) {
         String[] texts = new String[this.menuOrder.length];
         String[] links = new String[this.menuOrder.length];
         Image[] images = new Image[this.menuOrder.length];
         String[] titles = new String[this.menuOrder.length];

         for(int i = 0; i < this.menuOrder.length; ++i) {
            texts[i] = this.descriptions[this.menuOrder[i]];
            links[i] = this.urls[this.menuOrder[i]];
            images[i] = this.icons[this.menuOrder[i]];
            titles[i] = this.fallbackTitles[this.menuOrder[i]];
         }

         MenuScreen.setDescriptions(texts);
         MenuScreen.setUrls(links);
         // Falls back to text titles when the icons could not be loaded.
         if(images[0] != null) {
            MenuScreen.setIcons(images);
         } else {
            MenuScreen.setTitles(titles);
         }
      } else {
         MenuScreen.setDescriptions(new String[]{this.descriptions[3]});
         MenuScreen.setUrls(new String[]{this.urls[3]});
         if(this.icons != null && this.icons[3] != null) {
            MenuScreen.setIcons(new Image[]{this.icons[3]});
         } else {
            MenuScreen.setTitles(new String[]{this.fallbackTitles[3]});
         }
      }

      // The screen is built for 240 by 320 pixels, with a listener that holds this canvas and the
      // mode.
      new MenuScreen(Display.getDisplay(game), this, 240, 320, mode, false, false, new MenuScreenListener(this, mode));
   }

   /**
    * Stores the mode for the next menu opening, switches to screen 99 with argument 5, and clears
    * pending input.
    */
   private void openMoreGames(int mode) {
      this.menuMode = mode;
      this.setScreen(99, 5, null);
      resetInput();
   }

   /**
    * Returns the instance's own array, so writes through it change the URLs this canvas passes to
    * MenuScreen.
    */
   public static String[] getUrls(GameCanvas canvas) {
      return canvas.urls;
   }
}
