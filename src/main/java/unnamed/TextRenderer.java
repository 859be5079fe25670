package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Static drawing and text helpers shared by the screens. Anchors are the MIDP Graphics anchors.
 */
public final class TextRenderer {
	private static final Random random = new Random();
	// fillAlphaRect keeps the last overlay, so a steady dimming layer is built only once.
	private static Image alphaImage;
	private static int alphaColor, alphaWidth, alphaHeight;

	/**
	 * Wraps like GameCanvas's own wrapText: characters are added one at a time and a line ends
	 * at '^' or '\n' (both dropped), when it gets wider than maxWidth less one wide character,
	 * or at the last character. Null or empty text gives no lines.
	 */
	public static String[] wrapText(Font font, String text, int maxWidth) {
		Vector out = new Vector();
		String line = "";
		for (int i = 0; text != null && i < text.length(); i++) {
			char c = text.charAt(i);
			line += c;
			boolean brk = c == '^' || c == '\n';
			if (brk || font.stringWidth(line) > maxWidth - font.charWidth('\u6c49')
					|| i == text.length() - 1) {
				out.addElement(brk ? line.substring(0, line.length() - 1) : line);
				line = "";
			}
		}
		String[] result = new String[out.size()];
		out.copyInto(result);
		return result;
	}

	/** Draws text in textColor over a one-pixel outline in outlineColor. */
	public static void drawText(Graphics g, String s, int x, int y, int anchor, int textColor,
			int outlineColor) {
		g.setColor(outlineColor);
		g.drawString(s, x - 1, y, anchor);
		g.drawString(s, x + 1, y, anchor);
		g.drawString(s, x, y - 1, anchor);
		g.drawString(s, x, y + 1, anchor);
		g.setColor(textColor);
		g.drawString(s, x, y, anchor);
	}

	/**
	 * Draws cell frame of a strip of count equal cells, side by side when axis is 0 and stacked
	 * when axis is 1; flip mirrors the cell.
	 */
	public static void drawFrame(Graphics g, int x, int y, int anchor, Image sheet, int frame,
			int count, int axis, boolean flip) {
		int w = axis == 0 ? sheet.getWidth() / count : sheet.getWidth();
		int h = axis == 0 ? sheet.getHeight() : sheet.getHeight() / count;
		drawFrameRegion(g, x, y, 0, 0, w, h, anchor, sheet, frame, count, axis, flip);
	}

	/** Draws the part (subX, subY, w, h) of a cell, measured from the cell's top-left corner. */
	public static void drawFrameRegion(Graphics g, int x, int y, int subX, int subY, int w, int h,
			int anchor, Image sheet, int frame, int count, int axis, boolean flip) {
		// An empty region (a full gauge has no overlay) draws nothing.
		if (w <= 0 || h <= 0) {
			return;
		}
		if (axis == 0) {
			subX += frame * (sheet.getWidth() / count);
		} else {
			subY += frame * (sheet.getHeight() / count);
		}
		g.drawRegion(sheet, subX, subY, w, h, flip ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x, y,
				anchor);
	}

	/** Draws a string of digits from a ten-cell digit strip. */
	public static void drawNumber(Graphics g, int x, int y, int anchor, Image digits, String s) {
		BitmapFont.drawGlyphs(g, digits, BitmapFont.styles[1], s, x, y, 0, anchor);
	}

	/**
	 * Fills a rectangle with a translucent ARGB colour. It draws an alpha image, because
	 * MicroEmulator's drawRGB drops the alpha channel.
	 */
	public static void fillAlphaRect(Graphics g, int x, int y, int w, int h, int argb) {
		if (alphaImage == null || argb != alphaColor || w != alphaWidth || h != alphaHeight) {
			int[] px = new int[w * h];
			for (int i = 0; i < px.length; i++) {
				px[i] = argb;
			}
			alphaImage = Image.createRGBImage(px, w, h, true);
			alphaColor = argb;
			alphaWidth = w;
			alphaHeight = h;
		}
		g.drawImage(alphaImage, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/** A random number from min to max, both included. */
	public static int randomInt(int min, int max) {
		return min + random.nextInt(max - min + 1);
	}

	/** Replaces every occurrence of target in source; note the argument order. */
	public static String replace(String target, String replacement, String source) {
		StringBuffer out = new StringBuffer();
		int from = 0;
		for (int at; (at = source.indexOf(target, from)) >= 0; from = at + target.length()) {
			out.append(source.substring(from, at)).append(replacement);
		}
		return out.append(source.substring(from)).toString();
	}

	/** Outlines a rectangle in the given colour. */
	public static void drawRect(Graphics g, int x, int y, int w, int h, int color) {
		g.setColor(color);
		g.drawRect(x, y, w, h);
	}
}
