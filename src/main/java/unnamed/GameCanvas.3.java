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
package unnamed;

import game.Main;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Almost all state is static, so every instance and every call shares one camera, one map and one
 * transition at a time.
 */
public final class GameCanvas extends Canvas implements Runnable {

    // ── Font metrics ─────────────────────────────────────────
    public static Font smallFont  = Font.getFont(0, 0, 8);
    public static Font font       = smallFont;
    /**
     * Width of one CJK ideograph in the small font, measured once when the class loads.
     */
    public static final int chineseCharWidth = font.charWidth('\u4E2D');
    public static final int fontHeight;

    public static Main game;

    // ── UI / Game flags ─────────────────────────────────────────
    public static boolean cancelRequested;
    public static boolean paused2;
    public static boolean dialogOpen2;
    public static boolean initialized2;
    public static int mapIndex;            // row of MapResources.sheetIds used by the current map
    /**
     * Counts frames; the loading screen uses its value modulo 4 to bob the icon.
     */
    public static int frameTick;

    // ── Entity (MapTile) system ──────────────────────────────────────────────
    public static MapTile[] sprites;
    public static boolean dialogActive;
    public static int followTarget;
    public static int followCounter;
    public static MapTile currentTile;
    public static MapTile currentHero;
    public static Vector eventQueue;
    public int previousScreen;
    public static int screenState;
    public static int screenState2;
    public boolean hasFocus;

    // ── Loading / progress ───────────────────────────────────
    public int loadProgress = 0;           // [0..265]

    // ── Screen transition ────────────────────────────────────
    public static boolean eventPending;    // transition running
    public static boolean hpMax;           // transition finished
    public static int keysHeld;            // transition type, -1 = none
    public static int expValue;            // fade step 0..10
    public static int frameLimit;          // curtain bar width 0..120
    /**
     * Stays true after a fade-in or curtain-open is set up, and is false after a reset, fade-out
     * or curtain-close. drawTransition paints the whole screen black whenever this is false and no
     * transition type is stored.
     */
    public static boolean inputHeld;
    /**
     * Its parity chooses the flash colour, and drawFlash increments it on each call.
     */
    public static int flashCount;

    // ── Animation ────────────────────────────────────────────
    public static byte animFrame;
    public static byte animType;
    public static byte animRepeat;
    /**
     * Becomes true only when a counted animation uses up its repeats. startAnim needs it (or a
     * forced override) before it replaces the running animation.
     */
    public static boolean animDone;
    /**
     * Offset added to the camera by getViewX/getViewY. It is zeroed at the end of every cycle, so
     * the view returns to rest.
     */
    public static int animDx;
    public static int animDy;
    public static final byte[] packedSprites;
    public static final byte[] paletteData;

    // ── Player data ──────────────────────────────────────────
    public static Item[] itemTemplates;
    public static Mission[] missions;

    // ── World bounds / camera ────────────────────────────────
    public static boolean hasBounds;
    /**
     * When hasBounds is set, entries 0..3 are the minimum left, minimum top, maximum left and
     * maximum top that updateCamera allows for the view.
     */
    public static short[] damageTable;
    public static int cameraX;
    public static int cameraY;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static int pageCount;           // remaining vertical shake steps
    public static MapTile cameraTarget;
    /**
     * Set when the eased camera is within 1px of its clamped goal on both axes.
     */
    public static boolean cameraSettled;
    /**
     * Shifts that stand in for division and multiplication by the tile size: 4 corresponds to 16
     * pixels, and 3 to 8 pixels for half-height tiles.
     */
    public static int tileShiftX;
    public static int tileShiftY;
    /**
     * Chooses between drawing tiles straight to the screen and going through the wrapping
     * backBuffer cache.
     */
    public static boolean useImageCache;

    // ── Map layers ───────────────────────────────────────────
    public static short[][][] mapLayers;
    public static Image[] iconImages;
    public static byte[] mapData;  // per-sheet tiles-per-row
    /**
     * Forces drawMap to repaint the whole visible tile range into the cache on its next call,
     * instead of only the newly exposed strips.
     */
    public static boolean fullRedraw;
    public static boolean halfHeightTiles;
    public static int layerCount;
    public static short[] layerDepths;  // rows per layer
    public static short[] layerRows;  // cols per layer
    public static byte[] byteTableA;  // tile pixel width per layer
    public static byte[] byteTableB;  // tile pixel height per layer
    /**
     * Per-layer flag byte read from the map file. A value of 1 on the last layer selects
     * halfHeightTiles.
     */
    public static byte[] byteTableC;

    // ── Render cache ─────────────────────────────────────────
    public static Image backBuffer;
    public static Graphics backGraphics;
    public static int cacheWidth;
    public static int cacheHeight;
    public static int mapHeight;  // rows in first layer
    public static int mapCols;  // cols in first layer
    public static int tileStepX;  // tile pixel width (layer 0)
    public static int tileH;  // tile pixel height (layer 0)
    public static int limitX;  // mapCols * tileStepX
    public static int limitY;  // mapHeight * tileH
    /**
     * Cache size in tiles, used to wrap map cells into cache slots.
     */
    public static int cacheRowTiles;
    public static int cacheColTiles;
    /**
     * Column range and row range of map cells currently painted in the cache, compared each frame
     * to find the strips that scrolled in.
     */
    public static int drawX1;
    public static int drawX2;
    public static int drawY1;
    public static int drawY2;

    // ── Layer 1 props ────────────────────────────────────────────────────────
    public static int altHeight;  // rows in second layer
    public static int altWidth;  // cols in second layer
    public static int layer1TileW;  // tile width  in second layer
    public static int layer1TileH;  // tile height in second layer
    public static int layer1Cells;  // altHeight * layer1TileW

    public static byte[][][] groupData;

    // ════════════════════════════════════════════════════════════
    // Loading screen
    // Shows a progress bar while game resources are being loaded.
    // ════════════════════════════════════════════════════════════
    private void drawLoadingScreen(Graphics g) {
        // Without focus nothing is drawn at all, not even the black background.
        if (!hasFocus) return;
        // Black background
        fillScreen(g, 0x000000);
        // WHY: box height = 2 text lines + padding
        int boxH = g.getFont().getHeight() * 2 + 28;
        // Icon image, if available
        Image spinnerImg = getImage(4);
        // WHY: compute bar pixel width from remaining space inside the box
        int barW = 186
                - (spinnerImg != null ? spinnerImg.getWidth() : 0) - 20 - 5;
        // With a 24px-wide icon the bar is 186 - 24 - 25 = 137px wide and starts at 27 + 24 + 10 =
        // 61, just right of the icon.
        int barH = g.getFont().getHeight() + 4;   // WHY: bar height = text height + 4px padding
        int barX = 27
                + (spinnerImg != null ? spinnerImg.getWidth() : 0)
                + 10;
        int barY = 200 + boxH / 2 - barH;
        // Panel spans x 27..213, which centres it on the 240px-wide screen.
        drawPanel(g, 27, 200, 186, boxH);
        // WHY: the icon drops by 2px on one frame out of four
        if (spinnerImg != null)
            g.drawImage(spinnerImg, 32, 207
                    + (frameTick % 4 > 2 ? 2 : 0), 0x14);

        // Bar background
        g.setColor(0xA77838);
        g.fillRect(barX, barY, barW, barH);
        // WHY: fill inner with progress (loadProgress/265 = fraction)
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
        TextRenderer.drawOutlinedString(g, "Đang đọc ... ", 120, barY + barH + 5, 0x11, 0x715330, 0xFFFFFF);
    }

    // ════════════════════════════════════════════════════════════
    // Screen transition effects
    // ════════════════════════════════════════════════════════════
    private static void resetTransition() {
        // After a reset drawTransition sees keysHeld -1 with inputHeld false and keeps painting
        // the screen black until applyAction starts an effect.
        keysHeld = -1;
        expValue = 0;
        eventPending = true;
        hpMax = false;
        inputHeld = false;
    }

    /**
     * Sets up one of four transitions; any other type leaves the defaults (step 10, inputHeld
     * true) with nothing to animate. Each type then runs in updateTransition until hpMax becomes
     * true.
     */
    public static void applyAction(int type)
    {
        keysHeld = type;
        // Defaults suit a fade in, which counts down from a fully covered screen.
        expValue = 10;
        inputHeld = true;
        eventPending = true;
        hpMax = false;
        switch (keysHeld) {
            case 0:                   // fade in: black cells shrink
                return;

            case 1:                   // fade out: black cells grow
                expValue = 0;
                inputHeld = false;
                return;

            case 2:                   // curtain open: bars start at 120px
                frameLimit = 120;
                return;

            case 3:                   // curtain close
                expValue = 0;
                frameLimit = 0;
                inputHeld = false;
                break;
        }
    }

    // Advance the running transition by one step.
    private static void updateTransition() {
        // Each call is one frame. Fade in runs 10..0 and finishes on the 11th call, fade out runs
        // 0..10 in 10 calls, and each curtain takes 12 steps of 10px.
        if (!eventPending) return;
        switch (keysHeld) {
            case 0:                   // fade in
            case 1:                   // fade out
                // Cases 0 and 1 share the body, and odd type means fade out.
                if (keysHeld % 2 == 1) {
                    expValue++;
                    if (expValue >= 10) {    // WHY: screen fully covered
                        hpMax = true;
                        eventPending = false;
                        expValue = 10;
                        return;
                    }
                } else {
                    expValue--;
                    if (expValue < 0) {   // WHY: screen fully uncovered
                        hpMax = true;
                        eventPending = false;
                        expValue = 0;
                        return;
                    }
                }
                break;
            case 2:                   // curtain open: shrink from 120px each side
                frameLimit -= 10;
                if (frameLimit <= 0) {   // fully open
                    hpMax = true;
                    eventPending = false;
                    // expValue ends at 10 after an open and at 0 after a close, matching the fade
                    // end states.
                    expValue = 10;
                    return;
                }
                break;
            case 3:                   // curtain close: grow to 120px each side
                frameLimit += 10;
                if (frameLimit >= 120) {  // fully closed
                    hpMax = true;
                    eventPending = false;
                    expValue = 0;
                }
                break;
        }
    }

    // Render the current transition frame.
    private static void drawTransition(Graphics g) {
        // WHY: if not mid-transition and no effect stored, paint full black screen
        if (!inputHeld && keysHeld == -1) {
            g.setColor(0x000000);
            g.fillRect(0, 0, 240, 320);
        }
        if (keysHeld == -1) return; // WHY: -1 = no pending effect, nothing to draw
        switch (keysHeld) {

            case 0:                   // fade in
            case 1: {                 // fade out
                g.setColor(0x000000);
                // WHY: scale factor 0..65536 (65536 = FULL) from current frame/10
                // Math.min clamps for the hold phase after animation ends
                int scale = Math.min(expValue * 65536 / 10, 65536);
                // After a fade in finishes nothing is painted, and after a fade out the whole
                // screen stays black.
                if (!hpMax) {
                    // WHY: draw a 20-col × 15-row grid of cells, each filled
                    // proportionally to its position
                    for (int row = 0; row < 15; row++) {
                        for (int col = 0; col < 20; col++) {
                            // Cells are 12px wide. Heights come from integer division of 320/15,
                            // so they vary between 21 and 22px with no gaps.
                            int srcX = col * 240 / 20;      // WHY: source cell bounds
                            int srcY = row * 320 / 15;
                            int srcW = (col + 1) * 240 / 20 - srcX;
                            int srcH = (row + 1) * 320 / 15 - srcY;
                            // WHY: cells with a larger row*col product fill faster
                            int scaleInner = Math.min(scale + 2 * scale * (row * col) / 64, 65536);
                            int x = srcX + 0; // WHY: no scroll offset during transition
                            int y = srcY + 0;
                            // Each cell fills from its own top-left corner, so partly filled cells
                            // leave a grid of uncovered strips to their right and below.
                            g.fillRect(x, y,
                                    srcW * scaleInner / 65536,
                                    srcH * scaleInner / 65536);
                        }
                    }
                } else if (keysHeld % 2 == 1) {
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
                g.fillRect(0, 0, frameLimit, 320);         // left bar
                g.fillRect(240 - frameLimit, 0, frameLimit, 320); // right bar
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
    // type: 0=packedSprites, 1=paletteData, 3=[1,-1,-1,0,0,0],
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
        if (animDone || (force && animType != 0)) {   // WHY: only start if previous anim is done OR force-override
            animType = (byte) type;
            animRepeat = (byte) repeat;
            animFrame = 0; // restart from beginning
            animDone = false;
        }
    }

    public static void startIdleAnim()
    {
        // Type 0 played once, overriding any running non-zero type.
        startAnim(0, 1, true); // type=0, play once, force override
    }

    // Step the current animation by one frame.
    private static void updateAnim() {
        // A finished counted animation also lands here, because animRepeat reaches 0 when animDone
        // is set.
        if (animRepeat == 0) return; // WHY: disabled — repeat=0 means no animation playing
        byte offsetX = 0;
        byte offsetY = 0;
        byte[] tbl = null;
        switch (animType) {
            case 0:
                tbl = packedSprites;
                // The same table entry drives both axes, so the view moves diagonally.
                offsetX = tbl[animFrame];
                offsetY = tbl[animFrame];
                break;

            case 1:
                tbl = paletteData;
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
        if (animFrame++ > tbl.length - 2) {   // WHY: tbl.length-2 = last valid frame index
            animFrame = 0; // WHY: end of animation cycle reached, either repeat or finish
            if (animRepeat == -1) animDone = false; // WHY: infinite animation keeps running
            else {
                // WHY: count down; when it hits 0 mark animation as finished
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
                item.kind = dis.readByte();
                item.level = dis.readByte();
                item.rank = dis.readByte();
                item.slot = dis.readByte();
                item.flags = dis.readByte();
                item.attack = dis.readShort();
                item.defense = dis.readShort();
                item.weight = dis.readShort();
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

    public static void setCameraTarget(MapTile target, boolean snap) {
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
        short minX = hasBounds ? damageTable[0] : (short) 20;
        // Without a bounds table the view stays 20px inside the map. Example with a 1000px-wide
        // map: left edge 20..739.
        int maxX = hasBounds ? (int) damageTable[2] : limitX - 240 - 20;
        if (viewLeft < minX) {
            viewLeft = minX;
        } else if (viewLeft >= maxX) {
            viewLeft = maxX - 1;
        }
        int viewTop = cameraTargetY - 160;
        short minY = hasBounds ? damageTable[1] : (short) 20;
        int maxY = hasBounds ? (int) damageTable[3] : limitY - 320 - 20;
        if (viewTop < minY) {
            viewTop = minY;
        } else if (viewTop >= maxY) {
            viewTop = maxY - 1;
        }
        // WHY: vertical shake alternates +4 / -4 each step
        if (pageCount > 0) {
            // Shake with pageCount 3 moves the camera +4, -4, +4 over three updates. A snap update
            // then overwrites cameraY, while easing pulls it back.
            cameraY += pageCount % 2 == 1 ? 4 : -4;
            pageCount--;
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
            // WHY: limit the larger axis to 30px, scaling the other in 8.8 fixed point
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
        // iconImages and backBuffer are kept here, so loadTileImages will reuse the old sheet
        // images unless releaseMap also ran.
        mapData = null;
        layerDepths = null;
        layerRows = null;
        byteTableA = null;
        byteTableB = null;
        mapLayers = (short[][][]) null;
    }

    private static void loadMapLayers(int mapId, int entry) {
        DataInputStream dis = null;
        try {
            // Per-layer header: byte flag, short columns, short rows, byte tile width, byte tile
            // height. Then come rows × columns cells, row by row.
            dis = openResourceEntry(new StringBuffer().append("/p").append(mapId).append(".bin").toString(), entry);
            layerCount = dis.readUnsignedByte();
            byteTableC = new byte[layerCount];
            layerDepths = new short[layerCount];
            layerRows = new short[layerCount];
            byteTableA = new byte[layerCount];
            byteTableB = new byte[layerCount];
            // The layer array is indexed [row][column]. Columns are read first into layerRows,
            // rows second into layerDepths.
            mapLayers = new short[layerCount][][];
            for (int layer = 0; layer < layerCount; layer++) {
                byteTableC[layer] = dis.readByte();
                layerRows[layer] = dis.readShort();
                layerDepths[layer] = dis.readShort();
                byteTableA[layer] = dis.readByte();
                byteTableB[layer] = dis.readByte();
                mapLayers[layer] = new short[layerDepths[layer]][layerRows[layer]];
                // WHY: the last layer is stored as bytes, the others as shorts
                if (layer + 1 == layerCount) {
                    for (int row = 0; row < layerDepths[layer]; row++) {
                        for (int col = 0; col < layerRows[layer]; col++) {
                            // Bytes are sign-extended, so stored values above 127 come out
                            // negative.
                            mapLayers[layer][row][col] = (short) dis.readByte();
                        }
                    }
                } else {
                    for (int row = 0; row < layerDepths[layer]; row++) {
                        for (int col = 0; col < layerRows[layer]; col++) {
                            mapLayers[layer][row][col] = dis.readShort();
                        }
                    }
                }
            }
        } catch (Exception e) {
            debugPrint("plfd");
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
        // Images load only once per map. iconImages has to be cleared, for example by releaseMap,
        // before a new map's sheets are read.
        if (iconImages == null) {
            iconImages = new Image[MapResources.sheetIds[mapIndex].length];
            mapData = new byte[iconImages.length];
            for (int i = 0; i < iconImages.length; i++) {
                try {
                    int imageId = MapResources.sheetIds[mapIndex][i];
                    // WHY: consecutive identical ids share one image
                    if (i > 0 && MapResources.sheetIds[mapIndex][i - 1] == imageId) {
                        iconImages[i] = iconImages[i - 1];
                    } else if (packed) {
                        DataInputStream dis = null;
                        try {
                            // In the packed form each entry starts with an unsigned short length,
                            // followed by encoded image bytes for Image.createImage.
                            dis = openResourceEntry("/bi.bin", imageId);
                            int size = dis.readUnsignedShort();
                            byte[] data = new byte[size];
                            dis.read(data);
                            iconImages[i] = Image.createImage(data, 0, size);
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
                        iconImages[i] = Image.createImage(new StringBuffer().append("/").append(MapResources.imageNames[imageId]).toString());
                    }
                } catch (IOException e) {
                    debugPrint(new StringBuffer().append("!!! /").append(MapResources.imageNames[MapResources.sheetIds[mapIndex][i]]).toString());
                }
                // Tiles per sheet row, used by drawTiles to locate a tile. Example: a 256px-wide
                // sheet with 16px tiles gives 16.
                mapData[i] = (byte) (iconImages[i].getWidth() / byteTableA[i]);
            }
        }
    }

    /**
     * Needs at least two layers from loadMapLayers, since it reads index 1 of every per-layer
     * table.
     */
    private static void initMapMetrics() {
        // The flag is taken from the last layer only.
        halfHeightTiles = byteTableC[layerCount - 1] == 1;
        mapHeight = layerDepths[0];
        mapCols = layerRows[0];
        tileStepX = byteTableA[0];
        tileH = byteTableB[0];
        limitX = mapCols * tileStepX;
        limitY = mapHeight * tileH;
        altHeight = layerDepths[1];
        altWidth = layerRows[1];
        layer1TileW = byteTableA[1];
        layer1TileH = byteTableB[1];
        layer1Cells = altHeight * layer1TileW;
        // WHY: cache covers the screen plus one extra tile in each direction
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
        mapLayers = (short[][][]) null;
        iconImages = null;
        layerDepths = null;
        layerRows = null;
        byteTableA = null;
        byteTableB = null;
        backBuffer = null;
        backGraphics = null;
    }

    // ════════════════════════════════════════════════════════════
    // Map rendering
    // ════════════════════════════════════════════════════════════
    private static void drawMap(Graphics g) {
        if (iconImages == null) {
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
                drawX1 = firstCol;
                drawX2 = lastCol;
                drawY1 = firstRow;
                drawY2 = lastRow;
                drawTiles(backGraphics, drawX1, drawY1, drawX2, drawY2, true, 0, 0);
                fullRedraw = false;
            } else {
                // WHY: only draw the columns/rows that scrolled into view
                if (firstCol != drawX1 || lastCol != drawX2) {
                    // Only one side is filled in per axis, so this relies on each frame's scroll
                    // being less than a cache width. The new strip covers the full visible range
                    // of the other axis.
                    if (lastCol > drawX2) {
                        drawTiles(backGraphics, drawX2 + 1, firstRow, lastCol, lastRow, true, 0, 0);
                    } else {
                        drawTiles(backGraphics, firstCol, firstRow, drawX1 - 1, lastRow, true, 0, 0);
                    }
                    drawX1 = firstCol;
                    drawX2 = lastCol;
                }
                if (firstRow != drawY1 || lastRow != drawY2) {
                    if (lastRow > drawY2) {
                        drawTiles(backGraphics, firstCol, drawY2 + 1, lastCol, lastRow, true, 0, 0);
                    } else {
                        drawTiles(backGraphics, firstCol, firstRow, lastCol, drawY1 - 1, true, 0, 0);
                    }
                    drawY1 = firstRow;
                    drawY2 = lastRow;
                }
            }
            // WHY: the cache wraps around, so the view may need up to four pieces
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
                    int srcX = tileIndex % mapData[0] << tileShiftX;
                    int srcY = tileIndex / mapData[0] << tileShiftY;
                    if (tileIndex >= 0) {
                        drawImageRegion(g, iconImages[0], srcX, srcY, tileStepX, tileH, transform, destX, destY, 0);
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
                    int srcX = tileIndex % mapData[0] << tileShiftX;
                    int srcY = tileIndex / mapData[0] << tileShiftY;
                    if (tileIndex >= 0) {
                        drawImageRegion(g, iconImages[0], srcX, srcY, tileStepX, tileH, transform, destX, destY, 0);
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
    private static int toTileCell(int px, int py) {
        // Example with 16×16 tiles: (50,35) gives column 3, row 2, packed as 0x30002.
        return px / tileStepX << 16 | py / tileH;
    }
}
