package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text box: wrapped lines drawn inside a fixed rectangle. Text taller than the box scrolls
 * through by itself, pausing at the top and the bottom, then starts over.
 */
public class TextPanel {
	/** Ticks the text rests at each end before it moves or starts over. */
	private static final int PAUSE = 20;

	public int x;
	public int width;
	int y;
	int height;
	int color = 0x4D3A30;
	Font font = Font.getDefaultFont();
	String[] lines = new String[0];
	/** Pixels the text is moved up. */
	int scroll;
	private int timer;

	/** Sets the text and its box; '^' and '\n' break lines, and the text starts at the top. */
	public void setText(String text, int x, int y, int w, int h, Font font) {
		this.x = x;
		this.y = y;
		this.width = w;
		this.height = h;
		this.font = font;
		this.lines = TextRenderer.wrapText(font, text, w);
		scroll = 0;
		timer = 0;
	}

	/** Draws the lines clipped to the box, then restores the caller's clip. */
	public void paint(Graphics g) {
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		g.clipRect(x, y, width, height);
		g.setFont(font);
		for (int i = 0; i < lines.length; i++) {
			TextRenderer.drawText(g, lines[i], x + 1, y + 1 + i * lineHeight() - scroll,
					Graphics.TOP | Graphics.LEFT, color, 0xFFFFFF);
		}
		g.setClip(cx, cy, cw, ch);
	}

	/** Called every frame: moves overflowing text up one pixel a tick. */
	public void update() {
		int over = overflow();
		if (over > 0 && ++timer > PAUSE) {
			if (scroll < over) {
				scroll++;
				timer = PAUSE;
			} else if (timer > 2 * PAUSE) {
				scroll = 0;
				timer = 0;
			}
		}
	}

	int lineHeight() {
		return font.getHeight() + 2;
	}

	/** Pixels of text below the box when it is not scrolled. */
	int overflow() {
		return lines.length * lineHeight() - height;
	}
}
