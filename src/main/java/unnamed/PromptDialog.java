package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Asks whether to buy an offer: FIRE or the left soft key buys, the right soft key declines.
 */
public final class PromptDialog extends MessageScreen {
	private int offerIndex;

	public PromptDialog(int offerIndex) {
		// The blank last line leaves room for the soft-key labels.
		super(Offer.offers[offerIndex].name + " ?^ ");
		this.offerIndex = offerIndex;
	}

	public void paint(Graphics g) {
		super.paint(g);
		TextRenderer.drawText(g, "ok", x + 8, y + height - 5, 36, 7426864, 16777215);
		TextRenderer.drawText(g, "ko", x + width - 8, y + height - 5, 40, 7426864, 16777215);
	}

	public void update() {
		if (GameCanvas.isPressed(GameCanvas.KEY_INVENTORY)) {
			GameCanvas.dialogStack.pop();
		} else if (GameCanvas.isPressed(GameCanvas.KEY_FIRE) || GameCanvas.isPressed(GameCanvas.KEY_TALK)) {
			GameCanvas.dialogStack.pop();
			GameCanvas.startPurchase(Offer.offers[offerIndex]);
		}
	}
}
