package unnamed;

import org.microemu.app.classloader.MIDletClassLoader;

/**
 * Test-only billing: the shop gate (offer 0) counts as bought, so the game shows its SMS offers;
 * every purchase still ends cancelled, as the stand-in does.
 */
public class PaidGateBilling extends Billing {
   public PaidGateBilling(GameCanvas canvas) {
      super(null, canvas, null, 0, 0);
   }

   public boolean isAvailable(int feeId, int count) {
      return feeId == 1;
   }

   public boolean requestPurchase(int feeId, int count) {
      return feeId == 1;
   }

   /** Puts one into the running game (its class loaded by the emulator's loader). */
   static void install(GameDriver g) throws Exception {
      ((MIDletClassLoader) g.midlet.getClass().getClassLoader()).addClassURL("unnamed.PaidGateBilling");
      Class c = g.type("PaidGateBilling");
      g.set("GameCanvas", "billing", c.getConstructors()[0].newInstance(new Object[]{g.canvas}));
   }
}
