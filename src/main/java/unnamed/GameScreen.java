package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * An entry of GameCanvas.dialogStack: every entry is painted, only the top one is updated.
 */
public interface GameScreen {
	void paint(Graphics g);

	void update();
}
