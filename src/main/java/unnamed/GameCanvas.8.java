/*
 * Runs the shown part of a 240x320 game screen: the heads-up display (player level and health,
 * enemy health bar, an arrow toward a tracked actor), the pause, option and sound menus, the four
 * disciple level counters, and the two save slots. The code talks through shared static state
 * rather than return values. Menu handlers write screenState, or call setScreen, to pick the next
 * screen. Panels are pushed onto dialogStack and popped from it. writeSave, readSave and
 * loadSaveLabels exchange the record through saveData and saveStore. Call order matters:
 * loadSaveLabels must run before slot labels are shown, and the 104/105 entries must set
 * selectedSlot before the 100–102 entries act on a slot.
 */
package unnamed;

import game.Main;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Almost all state is static, so the static save, menu and disciple helpers and the instance
 * drawing methods all read the same fields.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static Font smallFont = Font.getFont(0, 0, 8);
    public static Font font = GameCanvas.smallFont;
    /**
     * Width of one wide CJK glyph in the shared small font, kept as a fixed per-character measure
     * for wide text.
     */
    public static final int chineseCharWidth = GameCanvas.font.charWidth('\u4e2d');
    public static final int fontHeight;
    public static Main game;
    public static boolean continueGame;
    public static boolean loadPending;
    public static boolean newGame;
    public static boolean cancelRequested;
    public static int frameCounter;
    public static int mapX;
    public static int mapY;
    public static int frameCounter2;
    /**
     * Saved word for word as the last block of the save record, and written back from it by
     * readSave.
     */
    public static final short[] lookup;
    public static boolean hasInventoryChange;
    public static Vector messageQueue;
    public int previousScreen;
    public static int screenState;
    public static int screenState2;
    public int pointer;
    public boolean dirty;
    public static boolean doneAll;
    public boolean hasFocus;
    public int loadProgress = 0;
    public static boolean eventPending;
    public static boolean eventActive;
    public static int eventValue;
    public static Item[] itemTemplates;
    public static Mission[] missions;
    public static short[] damageTable;
    public static int cameraX;
    public static int cameraY;
    public static Image[] iconImages;
    public static int mapCols;
    public static int tileStepX;
    public static int tileH;
    public static int limitX;
    public static int limitY;
    public static int cacheRowTiles;
    public static int cacheColTiles;
    public static int drawX1;
    public static int drawX2;
    public static int drawY1;
    public static int drawY2;
    public static int altHeight;
    public static int altWidth;
    public static int layer1TileW;
    public static int layer1TileH;
    public static int offsetY;
    public static boolean soundOn;
    public static Mission currentMission;
    public static int moveMode;
    public static Actor moveTarget;
    public static int curHp;
    public static int gold;
    public static int curMp;
    public static Inventory bag;
    /**
     * Each slot takes four ints in the save record (id, amount, grade, bonus), starting at
     * equipDataOffset + slot * 4.
     */
    public static Item[] equipSlots;
    public static Stack dialogStack;
    public Actor player;
    public static int goldCounter;
    /**
     * applyStageSets replaces the first four entries with SkillLoader.table rows chosen by the
     * matching discipleLevels value.
     */
    public static SkillLoader[] disciples;
    /**
     * Levels run from 1 to 9. tickLevelUp never raises one past 9, and applyStageSets needs them
     * inside that range.
     */
    public static int[] discipleLevels;
    public static int[] discipleExp;
    public static int[] gemOffsets;
    public static Actor[] gemEffects;
    public static boolean[] gemEffectActive;
    public static Actor pointerTarget;
    public static Actor pointerArrow;
    public int menuIndex;
    public int[] menuItems;
    public int fadeAlpha;
    public int shakeTimer;
    private String[] helpLines;
    public Renderer renderer;
    public int returnScreen;
    /**
     * Save record layout: scalar values at indexes 0–21, equipment from equipDataOffset, the bag
     * 12 ints after that, then the lookup array.
     */
    public static int[] saveData;
    /**
     * The bag block always starts 12 ints after this offset, so equipment must fit in 12 ints
     * (three slots). The offset must also be at least 22 so it clears the scalar values.
     */
    public static int equipDataOffset;
    public static SaveStore saveStore;
    public static int purchaseDone;
    /**
     * A null entry means that slot holds no save; getMenuLabel then shows its fallback text
     * instead.
     */
    public static String[] slotLabels;
    /**
     * 0 or 1, set by menu entries 104/105. It picks store "ARPG1" or "ARPG2" for the load,
     * new-game and delete actions.
     */
    public static int selectedSlot;
    /**
     * Text for menu ids 100–103, returned by getMenuLabel.
     */
    public static final String[] menuLabels;
    public int listHeight;
    public static boolean musicPending;

    private void drawPlayerLevel(Graphics graphics) {
        // Hidden while the player has flag 64 or has zero hp.
        if (this.player != null && !this.player.hasFlag(64) && this.player.hp != 0) {
            Image image = getImage(22);
            // Right-aligned on the 240-wide screen with a 10-pixel margin.
            int x = (240 - image.getWidth()) - 10;
            graphics.drawImage(image, x, 20, 20);
            // The gauge is 50 pixels wide at full health and scales linearly. For example, hp 30
            // of maxHp 60 gives (30*50)/60 = 25 pixels.
            drawGauge(graphics, x + 11, 23, (this.player.hp * 50) / this.player.maxHp, 3, 14883601, 12063756);
            TextRenderer.drawNumber(graphics, x + 3, 23, 20, getImage(27), new StringBuffer().append("").append((int) this.player.level).toString());
        }
    }

    /**
     * The boss-style bar shows only in moveMode 2, and only while moveTarget still has positive
     * hp.
     */
    private void drawEnemyBar(Graphics graphics) {
        if (moveMode != 2) {
            return;
        }
        int hp = moveTarget.hp;
        int maxHp = moveTarget.maxHp;
        if (hp <= 0) {
            return;
        }
        Image image = getImage(21);
        // Centres the frame horizontally, e.g. a 200-wide image gives x = 40/2 = 20.
        int x = (240 - image.getWidth()) >> 1;
        graphics.drawImage(image, x, 280, 20);
        // A 147-pixel gauge. For example, hp 50 of 100 gives 7350/100 = 73 pixels, since integer
        // division truncates.
        drawGauge(graphics, x + 21, 283, (hp * 147) / maxHp, 3, 14883601, 12063756);
    }

    /**
     * Loops over discipleLevels.length, so discipleExp, gemOffsets, gemEffectActive and gemEffects
     * must be at least that long. Each entry gets a fresh actor from createActor(16, 6, false).
     */
    private static void resetDiscipleStages() {
        for (int i = 0; i < discipleLevels.length; i++) {
            discipleLevels[i] = 1;
            discipleExp[i] = 0;
            gemOffsets[i] = 0;
            gemEffectActive[i] = false;
            gemEffects[i] = createActor(16, 6, false);
        }
    }

    public static int getStageScale(int index) {
        // The hero's power scaled by the disciple's percent, truncated. For example, power 250 at
        // 40 percent gives 100.
        return (Actor.hero.getPower() * disciples[index].percent) / 100;
    }

    /**
     * Maps stage codes 7–15 onto one of four disciple counters; any other code changes nothing.
     * The disciple table is rebuilt only when a tick actually raised a level.
     */
    public static void tickStageCounter(int stage) {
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
            applyStageSets(discipleLevels);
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
    private static void applyStageSets(int[] levels) {
        for (int i = 0; i < 4; i++) {
            disciples[i] = SkillLoader.table[((i * 9) + levels[i]) - 1];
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
        int heroDir = directionTo(actorX, actorY, Actor.hero.x, Actor.hero.y);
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
            side = 1;
        }
        switch (side) {
            case 0:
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
                pointerArrow.draw(graphics, 120 + offset, 15, false, false);
                return;
            case 1:
                if (onScreen) {
                    pointerArrow.setDirection(1, true);
                    // Drawn 35 pixels above the target, moving one pixel up or down every two
                    // frames.
                    pointerArrow.draw(graphics, toScreenX(actorX), (toScreenY(actorY) - 35) + (frameCounter2 % 4 < 2 ? 1 : -1), false, false);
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
                pointerArrow.draw(graphics, 120 + offset, 305, false, false);
                return;
            case 2:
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
                pointerArrow.draw(graphics, 15, 160 - offset, false, false);
                return;
            case 3:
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
                pointerArrow.draw(graphics, 225, 160 - offset, false, false);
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
     * fadeAlpha -1 means no white fade-in. startTransition uses 255 instead, and also sets
     * screenState directly and asks for music.
     */
    private void enterScreen(int screen) {
        this.fadeAlpha = -1;
        this.shakeTimer = 0;
        this.menuIndex = screen;
        // Identity order, so menuIndex and the item id match on this screen.
        this.menuItems = new int[]{0, 1, 2, 3, 4, 5};
        setScreen(45, 7, null);
    }

    public final void startTransition(int screen) {
        this.fadeAlpha = 255;
        this.shakeTimer = 0;
        this.menuIndex = screen;
        this.menuItems = new int[]{0, 1, 2, 3, 4, 5};
        screenState = 45;
        musicPending = true;
    }

    /**
     * Images 25 and 26 are the pause background and the icon strip drawn by drawFade and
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
    private void drawFade(Graphics graphics) {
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
        TextRenderer.drawSpriteFrame(graphics, x + (image.getWidth() >> 1), y, 24, image, frame, 6, 1, false);
    }

    /**
     * Called once per tick. It moves the fade forward, then handles one key group: keys 4/1 step
     * back, with index 0 wrapping to the last item (5 of 6), and keys 8/2 step forward, with the
     * last item wrapping to 0. Keys 16/32/128 run the selected item, and key 64 leaves through
     * showMenuMode(0).
     */
    private void handleMenuInput() {
        if (this.fadeAlpha > 0) {
            this.fadeAlpha -= 30;
        }
        if (isPressed(4) || isPressed(1)) {
            if (this.menuIndex >= 1) {
                this.menuIndex--;
                return;
            } else {
                this.menuIndex = this.menuItems.length - 1;
                return;
            }
        }
        if (isPressed(8) || isPressed(2)) {
            if (this.menuIndex <= this.menuItems.length - 2) {
                this.menuIndex++;
                return;
            } else {
                this.menuIndex = 0;
                return;
            }
        }
        if (isPressed(16) || isPressed(32) || isPressed(128)) {
            switch (this.menuItems[this.menuIndex]) {
                case 0:
                    openSaveMenu();
                    return;
                case 1:
                    openOptions();
                    return;
                case 2:
                    openDialog(0, screenState);
                    return;
                case 3:
                    openDialog(1, screenState);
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
                                if (((MIDlet) GameCanvas.game).platformRequest(((MIDlet) GameCanvas.game).getAppProperty("GameCenterUrl"))) {
                                    ((MIDlet) GameCanvas.game).notifyDestroyed();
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
        } else if (isPressed(64)) {
            showMenuMode(0);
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
        // Key 64 goes back to whatever screen was stored in previousScreen.
        if (isPressed(64)) {
            screenState = this.previousScreen;
        }
    }

    /**
     * Op 0 opens screen 6 and any other op opens screen 5. Input is cleared first so the
     * confirming key press does not carry over, and the calling screen is kept in returnScreen.
     */
    private void openDialog(int op, int prev) {
        resetInput();
        this.returnScreen = prev;
        if (op != 0) {
            setScreen(5, 4, null);
        } else {
            setScreen(6, 4, null);
        }
    }

    private void drawSaveScreen(Graphics graphics) {
        drawBackground(graphics);
        // The clip is set to the full screen both before and after the renderer paints, so the
        // renderer and the play button each start from the full-screen clip.
        graphics.setClip(0, 0, 240, 320);
        this.renderer.paint(graphics);
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(16777215);
        drawPlayButton(graphics);
    }

    private void openOptions() {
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
        if (isPressed(32) || isPressed(16) || isPressed(4) || isPressed(2) || isPressed(8)) {
            soundOn = !soundOn;
            if (soundOn) {
                musicPending = true;
            } else {
                SoundPlayer.stopSound();
            }
            resetInput();
        }
        if (isPressed(64)) {
            screenState = this.returnScreen;
            resetInput();
        }
    }

    // Packs progress, quest, equipment, bag and flags into the save array.
    private static void writeSave(boolean commit) {
        saveData = null;
        // With equipDataOffset 30, a 20-slot bag and 100 lookup entries, the size is
        // 29+12+80+100+51 = 272. The last lookup index is 30+12+80+99 = 221, so the layout always
        // leaves 50 unused ints at the end.
        saveData = new int[equipDataOffset - 1 + 12 + (bag.slots.length * 4) + lookup.length + 51];
        saveData[0] = Actor.hero.level;
        saveData[1] = curMp;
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
        saveData[13] = Actor.hero.hp;
        saveData[14] = curHp;
        saveData[15] = gemOffsets[4];
        saveData[16] = frameCounter;
        saveData[17] = goldCounter;
        saveData[21] = purchaseDone;
        // -1 marks "no mission". Indexes 19 and 20 are then left at 0.
        if (currentMission == null) {
            saveData[18] = -1;
        } else {
            saveData[18] = currentMission.id;
            saveData[19] = currentMission.started ? 1 : 0;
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
                saveData[equipDataOffset + 1 + (i * 4)] = equipSlots[i].amount;
                saveData[equipDataOffset + 2 + (i * 4)] = equipSlots[i].grade;
                saveData[equipDataOffset + 3 + (i * 4)] = equipSlots[i].bonus;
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
                saveData[equipDataOffset + 12 + 1 + (i2 * 4)] = bag.slots[i2].amount;
                saveData[equipDataOffset + 12 + 2 + (i2 * 4)] = bag.slots[i2].grade;
                saveData[equipDataOffset + 12 + 3 + (i2 * 4)] = bag.slots[i2].bonus;
            }
        }
        for (int i3 = 0; i3 < lookup.length; i3++) {
            saveData[i3 + equipDataOffset + 12 + (bag.slots.length * 4)] = lookup[i3];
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
            Actor.hero.level = (byte) saveData[0];
            curMp = saveData[1];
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
            Actor.hero.hp = saveData[13];
            curHp = saveData[14];
            gemOffsets[4] = saveData[15];
            frameCounter = saveData[16];
            goldCounter = saveData[17];
            purchaseDone = saveData[21];
            int missionId = saveData[18];
            // A saved -1 leaves currentMission as it was. Otherwise the mission starts from a
            // copy() of the template, with the two saved flags set.
            if (missionId != -1) {
                currentMission = missions[missionId].copy();
                currentMission.started = saveData[19] == 1;
                currentMission.finished = saveData[20] == 1;
            }
            for (int i = 0; i < equipSlots.length; i++) {
                // An equipment slot saved as -1 is skipped and keeps its current item.
                if (saveData[equipDataOffset + 0 + (i * 4)] != -1) {
                    int itemId = saveData[equipDataOffset + 0 + (i * 4)];
                    setEquipSlot(i, itemTemplates[itemId].copy());
                    equipSlots[i].amount = (short) saveData[equipDataOffset + 1 + (i * 4)];
                    equipSlots[i].grade = (short) saveData[equipDataOffset + 2 + (i * 4)];
                    equipSlots[i].bonus = (short) saveData[equipDataOffset + 3 + (i * 4)];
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
                    bag.slots[i2].amount = (short) saveData[equipDataOffset + 12 + 1 + (i2 * 4)];
                    bag.slots[i2].grade = (short) saveData[equipDataOffset + 12 + 2 + (i2 * 4)];
                    bag.slots[i2].bonus = (short) saveData[equipDataOffset + 12 + 3 + (i2 * 4)];
                }
            }
            for (int i3 = 0; i3 < lookup.length; i3++) {
                lookup[i3] = (short) saveData[i3 + equipDataOffset + 12 + (bag.slots.length * 4)];
            }
        }
    }

    /**
     * Reads both slots without applying them and labels each with its saved level; a slot whose
     * store returns no data stays null. Afterwards saveStore points at "ARPG2" and saveData holds
     * that slot's record.
     */
    private static void loadSaveLabels() {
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
    private static void openSaveMenu() {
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
    private static void openConfirmMenu() {
        EnhancePanel enhancePanel;
        (enhancePanel = new EnhancePanel()).setupTextPanel("Xác nhận thủ tiêu lưu trữ", 1, 2, 1, 2);
        enhancePanel.fillSlot(102);
        enhancePanel.fillSlot(103);
        dialogStack.push(enhancePanel);
    }

    private static boolean drawDialogs(Graphics graphics) {
        // The full-screen overlay is drawn only while at least one panel is open.
        if (!dialogStack.isEmpty()) {
            TextRenderer.fillAlphaRect(graphics, 0, 0, 240, 320, -2013265920);
        }
        if (paintDialogs(graphics)) {
            return true;
        }
        return false;
    }

    private static boolean hasPendingInput() {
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
                // A slot with a label has saved data. It is loaded into a fresh store, the load
                // flags are set, all panels are closed and screen 10 opens. Otherwise the same
                // steps run as a new game on that slot's store without loading.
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
                openConfirmMenu();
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
                loadSaveLabels();
                openSaveMenu();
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

    private void enterTechMenu(int screen) {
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

    private void handleOptionsInput() {
        // Unlike handleMenuInput, the selection stops at both ends instead of wrapping.
        if (isPressed(4)) {
            if (this.menuIndex >= 1) {
                this.menuIndex--;
                return;
            }
            return;
        }
        if (isPressed(8)) {
            if (this.menuIndex <= this.menuItems.length - 2) {
                this.menuIndex++;
                return;
            }
            return;
        }
        if (isPressed(16) || isPressed(32) || isPressed(128)) {
            if (this.menuItems[this.menuIndex] == 5) {
                screenState = 10;
            } else if (this.menuItems[this.menuIndex] == 3) {
                openDialog(0, screenState);
            } else if (this.menuItems[this.menuIndex] == 2) {
                openOptions();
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
        if (isPressed(64)) {
            screenState = 10;
        }
    }

}
