/*
 * Draws game UI onto a fixed 240x320 screen, all through static methods and static state. Framed
 * boxes, corner panels, buttons and tile sheets all go through drawImageRegion, which converts a
 * MIDP anchor and transform into a top-left position. Message boxes and timed dialogs share one
 * text pipeline: setupMessage or startDialog store the text, layoutText wraps it into lines with
 * per-character colors, and the draw methods reveal it 20 pixels per frame through a clip.
 * Notices, color cycles and fades are each turned on by a start method, advanced by an update
 * method each tick, and painted by a draw method.
 */
package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Drawing helpers for frames, panels, message and dialog text, notices, and color cycling.
public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Font.getFont(0, 0, 8) asks for the system face, plain style, small size.
     */
    public static Font defaultFont = Font.getFont(0, 0, 8);
    public static Font font = GameCanvas.defaultFont;
    /**
     * Fixed advance used for every character by layoutText, drawColoredLine and drawDialog, so
     * text is laid out as a monospaced grid; it is read from font once at class initialisation and
     * does not follow later changes to font.
     */
    public static final int chineseCharWidth = GameCanvas.font.charWidth('\u4e2d');
    public static boolean paused2;
    public static boolean initialized2;
    public static boolean dialogOpen2;
    public static boolean cancelRequested;
    public static int gameOverTimer;
    public static int frameCounter;
    public static int mapX;
    public static int mapY;
    public static int[] pendingIds;
    public static int frameCounter2;
    public static MapTile[] sprites;
    public static int actorCount2;
    public static int followCounter;
    public static MapTile currentTile;
    public static int expValue;
    public static int frameLimit;
    public static boolean inputHeld;
    public static boolean inputReleased;
    public static int flashCount;
    public static Mission[] missions;
    public static int tileStepX;
    public static int tileH;
    public static int snapDx;
    public static int snapDy;
    public static int centerX;
    public static int centerY;
    public static int fadeFrames;
    public static boolean colorCycleOn;
    public static int colorIndex;
    public static int colorCycleCount;
    public static int colorCycleLimit;
    /**
     * Palette stepped through by advanceColorCycle; an entry of 0xff00ff makes
     * drawColorCycleBackground skip its fill for that frame.
     */
    public static int[] colorCycle;
    public static final int screenHeight;
    public static final int titleY;
    private static String[] lines;
    public static boolean dialogOpen;
    private static String dialogText;
    private static int textX;
    private static int textY;
    public static Vector wrapLines;
    private static int lineWidth;
    private static int textPos;
    private static int linesPerPage;
    private static int firstLine;
    private static int lineCount;
    public static String dialogTitle;
    public static int dialogIcon;
    /**
     * Pixel budget of the typewriter reveal; line i shows revealCount - i * lineWidth pixels, so
     * lines appear one after another.
     */
    public static int revealCount;
    public static int revealMax;
    /**
     * One color per character of each wrapped line, 0 by default and 0xff0000 inside a marked
     * range, indexed in step with lines.
     */
    public static int[][] lineColors;
    public static boolean inColorTag;
    public static Vector colorRanges;
    public static boolean rangeOpen;
    public static int rangeLine;
    /**
     * Each row is {line index, pixel x, start index, end index} of a red range within one wrapped
     * line.
     */
    public static int[][] rangeTable;
    public static StringBuffer wrapBuffer;
    public static int rangeStart;
    public static int rangeEnd;
    public static int rangeX;
    public static int textBlockHeight;
    public static int lineSpacing;
    public static int noticeY;
    public static int noticeAlign;
    public static String[] noticeLines;
    public static int noticeTicks;
    public static boolean noticeOn;
    public static int noticeDelay;
    public static Mission currentMission;
    public static boolean dialogActive2;
    public static int dialogStyle;
    public static int dialogAlign;
    public static int dialogTicks;
    public static boolean dialogCentered;
    public static short dialogDuration;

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
        // Anchor bit 64 is BASELINE, which has no meaning for an image region and is rejected.
        if ((anchor & 64) != 0)
            throw new IllegalArgumentException();
        if ((anchor & 1) != 0)
            offX = w >> 1;
        else if ((anchor & 8) != 0)
            offX = w;
        if ((anchor & 2) != 0)
            offY = h >> 1;
        else if ((anchor & 32) != 0)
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
        Painter.drawOutlinedString(graphics,  "B\u1EA1n mu\u1ED1n m\u1EDF nh\u1EA1c ?",
            240 / 2, 160, 33, 16777215, 0);
        graphics.setColor(0xff0000);
        graphics
        .drawString(
            "\uff08 T\u1EAFt nh\u1EA1c tr\u00F2 ch\u01A1i s\u1EBD l\u01B0u lo\u00E1t h\u01A1n \uff09",
            240 / 2, 160 + graphics.getFont().getHeight() + 1,
            33);
    }

    /**
     * Converts a value by subtracting getFrameCount(); the two Y variants below are identical and
     * both subtract getViewY().
     */
    public static int offsetFromScrollX(int value) {
        return value - getFrameCount();
    }

    public static int offsetFromScrollY(int value) {
        return value - getViewY();
    }

    public static int offsetFromScrollYAlt(int value) {
        return value - getViewY();
    }

    /**
     * Walks a vertical segment (x1 == x2) or otherwise a horizontal one, sampling MapTile.tileAt
     * every tileH or tileStepX pixels, and returns the largest sample; the end point is always
     * sampled even when the step overshoots it.
     */
    public static int findSnapOffset(int x1, int y1, int x2, int y2,
        MapTile actor) {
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
                sample = MapTile.tileAt(x1, pos);
                if (sample > best) {
                    best = sample;
                }
                // When an actor is given, snapDx and snapDy are also set: a blocked start with a
                // free cell 15 pixels inward gives a +3 nudge, a blocked end with a free cell 15
                // pixels back gives -3, and both ends free gives 0; any other case leaves the
                // previous nudge in place.
                if (last) {
                    if (actor != null) {
                        if (!MapTile.isPassable(MapTile.tileAt(x1, y1))) {
                            if (MapTile.isPassable(MapTile.tileAt(x1, y1 + 15))) {
                                snapDx = 0;
                                snapDy = 3;
                            }
                        } else if (!MapTile.isPassable(MapTile.tileAt(x1, y2))) {
                            if (MapTile.isPassable(MapTile.tileAt(x1, y2 - 15))) {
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
                sample = MapTile.tileAt(pos, y1);
                if (sample > best) {
                    best = sample;
                }
                if (last) {
                    if (actor != null) {
                        if (!MapTile.isPassable(MapTile.tileAt(x1, y1))) {
                            if (MapTile.isPassable(MapTile.tileAt(x1 + 15, y1))) {
                                snapDx = 3;
                                snapDy = 0;
                            }
                        } else if (!MapTile.isPassable(MapTile.tileAt(x2, y1))) {
                            if (MapTile.isPassable(MapTile.tileAt(x2 - 15, y1))) {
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
    private static void sortTilesByX(MapTile[] tiles, int lo, int hi) {
        int i;
        int j;
        MapTile tmp;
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
     * top-left, top-right, bottom-left and bottom-right anchors, once per call while fadeFrames
     * lasts.
     */
    private static void drawFadeOverlay(Graphics graphics) {
        if (fadeFrames > 0) {
            Image image = getImage(54);
            graphics.drawImage(image, 0, 0, 20);
            drawImageRegion(graphics, image, 0, 0, image.getWidth(), image
                .getHeight(), 2, 240, 0, 24);
            drawImageRegion(graphics, image, 0, 0, image.getWidth(), image
                .getHeight(), 1, 0, 320, 36);
            drawImageRegion(graphics, image, 0, 0, image.getWidth(), image
                .getHeight(), 3, 240, 320, 40);
            // Each drawn frame uses up one of the remaining fadeFrames, so the overlay stays for
            // exactly that many calls.
            fadeFrames--;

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
        // The four corners use the same 10x11 piece, mirrored by transforms 2, 1 and 3 and
        // anchored to each corner, which is why the straight edges start 10 pixels in horizontally
        // and 11 pixels vertically.
        drawImageRegion(graphics, image, 0, 0, 10, 11, 0, x, y, 20);
        drawImageRegion(graphics, image, 0, 0, 10, 11, 2, x + w, y, 24);
        drawImageRegion(graphics, image, 0, 0, 10, 11, 1, x, y + h, 36);
        drawImageRegion(graphics, image, 0, 0, 10, 11, 3, x + w, y + h, 40);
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
        drawFadeOverlay(graphics);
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
        setupMessage(title, text, icon, 11, titleY + 5, 218, screenHeight - 10);
        return;

    }

    private static void setupMessage(String title, String text, int icon,
        int x, int y, int width, int height) {
        textX = x;
        textY = y;
        dialogOpen = true;
        dialogActive2 = false;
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
            rangeTable = (int[][]) null;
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
        drawFrame(graphics, 0, titleY, 240, screenHeight);

        int stringWidth = font.stringWidth(dialogTitle);
        // The title tab sits just above the main frame and is 26 pixels wider than the title,
        // which is drawn centered in it with anchor 17 (TOP | HCENTER).
        drawFrame(graphics, 0, titleY - font.getHeight() - 10, stringWidth + 26,
            font.getHeight() + 10);
        graphics.setColor(0);
        graphics.drawString(dialogTitle, 0 + (stringWidth + 26) / 2, titleY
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
        // Acts only when isPressed(16) is true.
        if (isPressed(16)) {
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
        Object obj;
        int i;
        String line;

        obj = null;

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
        noticeDelay = 0;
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
        // Style 2 does not set dialogActive2, and updateDialog never times it out.
        if (style != 2) {
            dialogActive2 = true;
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
                    dialogActive2 = false;
                    return;
                }
                break;

            case 1:
                if (dialogTicks > dialogDuration) {
                    dialogActive2 = false;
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

}
