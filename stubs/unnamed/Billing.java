package unnamed;

import game.Main;

/**
 * Stand-in for the outside SMS billing SDK. It always answers "not paid": nothing is ever
 * granted, and every purchase ends cancelled (state 4).
 */
public class Billing {
   /**
    * Result reported to GameCanvas.onStateChanged: 3 success, 4 cancel, 5 activation.
    */
   public int state;
   /**
    * The one-based fee id of the last request.
    */
   public int offerId;
   private final GameCanvas canvas;

   public Billing(Main midlet, GameCanvas canvas, String id, int width, int height) {
      this.canvas = canvas;
   }

   public boolean isPurchased(int feeId, int count) {
      return false;
   }

   public boolean isAvailable(int feeId, int count) {
      return false;
   }

   public boolean requestPurchase(int feeId, int count) {
      return false;
   }

   /**
    * Records the fee and accepts the request; start then reports its outcome.
    */
   public boolean request(int feeId, String text, int messageCount, int a, int b, boolean confirm,
         boolean c, int category, int position) {
      this.offerId = feeId;
      return true;
   }

   /**
    * Reports the requested purchase as cancelled.
    */
   public void start(Billing billing) {
      this.state = 4;
      this.canvas.onStateChanged(this);
   }

   public void restore(int feeId, int count) {
   }
}
