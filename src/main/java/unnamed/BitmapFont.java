package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Bitmap font cut from one image strip: the glyphs stand side by side in the order of a style
 * string, each image width / glyph count pixels wide.
 */
public final class BitmapFont {
	/** Glyph orders: [0] stat strips, which also show "a/b"; [1] plain digit strips. */
	public static final String[] styles = { "0123456789/", "0123456789" };

	private final Image image;
	private final String glyphs;

	/** image is a ResourcePaths index, loaded through GameCanvas.getImage. */
	public BitmapFont(int image, String style) {
		this.image = GameCanvas.getImage(image);
		this.glyphs = style;
	}

	/**
	 * Draws text with spacing extra pixels between glyphs. The anchor applies to the whole text;
	 * HCENTER and VCENTER are allowed, so 3 centres it on (x, y).
	 */
	public void drawString(Graphics g, String text, int x, int y, int spacing, int anchor) {
		drawGlyphs(g, image, glyphs, text, x, y, spacing, anchor);
	}

	/** Lays out the glyphs of text from strip; characters not in glyphs leave a blank cell. */
	static void drawGlyphs(Graphics g, Image strip, String glyphs, String text, int x, int y,
			int spacing, int anchor) {
		int w = strip.getWidth() / glyphs.length();
		int h = strip.getHeight();
		int total = text.length() * (w + spacing) - spacing;
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= total / 2;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= total;
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= h / 2;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= h;
		}
		for (int i = 0; i < text.length(); i++, x += w + spacing) {
			int k = glyphs.indexOf(text.charAt(i));
			if (k >= 0) {
				g.drawRegion(strip, k * w, 0, w, h, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
			}
		}
	}
}
