/*
 * Sizes a box to the wrapped text, centres it on a 240 by 320 screen, and closes by popping the
 * dialog stack.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A framed message centred on the screen; '^' breaks a line. FIRE or either soft key closes it.
 */
public class MessageScreen implements GameScreen {
	protected int x;
	protected int y;
	protected int width = 180;
	protected int height;
	private String[] lines;

	public MessageScreen(String text) {
		lines = TextRenderer.wrapText(GameCanvas.font, text, width - 16);
		// Lines are font height plus one apart, less the last gap, plus 10 padding: two 12-pixel
		// lines give 35, so y is (320 - 35) >> 1 = 142.
		height = lines.length * (GameCanvas.font.getHeight() + 1) - 1 + 10;
		x = 240 - width >> 1;
		y = 320 - height >> 1;
	}

	public void paint(Graphics g) {
		GameCanvas.drawFrame(g, x, y, width, height);
		for (int i = 0; i < lines.length; ++i) {
			TextRenderer.drawText(g, lines[i], x + width / 2, y + 5 + (GameCanvas.font.getHeight() + 1) * i, 17, 7426864, 16777215);
		}
	}

	public void update() {
		if (GameCanvas.isPressed(GameCanvas.KEY_FIRE) || GameCanvas.isPressed(GameCanvas.KEY_TALK) || GameCanvas.isPressed(GameCanvas.KEY_INVENTORY)) {
			GameCanvas.dialogStack.pop();
		}
	}
}
