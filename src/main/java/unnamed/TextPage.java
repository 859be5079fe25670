package unnamed;

import javax.microedition.lcdui.Font;

/**
 * The Help (screen 6) and About (screen 5) text pages: a text box scrolled a line at a time with
 * up and down; the back key (64) returns to the screen openInfoScreen stored in returnScreen.
 */
public final class TextPage extends TextPanel {
	/** Both callers pass true for the last two flags; the page always scrolls and closes. */
	public void setup(int x, int y, int w, int h, Font font, String text, int color,
			boolean scrollable, boolean closable) {
		setText(text, x, y, w, h, font);
		this.color = color;
	}

	public void update() {
		if (GameCanvas.isPressed(GameCanvas.KEY_UP)) {
			scroll = Math.max(0, scroll - lineHeight());
		} else if (GameCanvas.isPressed(GameCanvas.KEY_DOWN)) {
			scroll = Math.max(0, Math.min(scroll + lineHeight(), overflow()));
		} else if (GameCanvas.isPressed(GameCanvas.KEY_INVENTORY)) {
			GameCanvas.screenState = GameCanvas.getInstance().returnScreen;
			// Entering this page reset the transition to black; fade the world back in.
			GameCanvas.startTransition(0);
			GameCanvas.resetInput();
		}
	}
}
