package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * Billing answers unpaid: every offer sent through GameCanvas.startPurchase ends cancelled and
 * grants nothing (stones, charms, the divine set, gold, levels, double exp, the kill-all). The
 * revival offer's way to game over is CombatTest's.
 */
public class BillingTest {
   @Test
   public void purchasesGrantNothing() throws Exception {
      GameDriver g = GameDriver.start();
      CombatTest.newGame(g);
      Object hero = g.get("Actor", "player");
      CombatTest.walk(g, GameDriver.UP, "y", 260); // the enemies within the kill-all's reach
      Object bag = g.get("GameCanvas", "bag");
      Object[] offers = (Object[]) g.get("Offer", "offers");
      int[] ids = {2, 3, 4, 5, 10, 11, 12, 13};
      for (int i = 0; i < ids.length; i++) {
         g.call("GameCanvas", "startPurchase", new Object[]{offers[ids[i]]});
      }
      int[] items = {12, 16, 17, 27, 31};
      for (int i = 0; i < items.length; i++) {
         assertEquals("item " + items[i], 0, ((Number) g.call(bag, "countById", new Object[]{new Integer(items[i])})).intValue());
      }
      assertEquals("gold", 0, g.getInt("GameCanvas", "gold"));
      assertEquals("level", 1, g.getInt(hero, "level"));
      assertFalse("double exp", ((Boolean) g.get("GameCanvas", "expBoostActive")).booleanValue());
      assertEquals("enemy spared", 20, g.getInt(CombatTest.actor(g, 6), "hp"));
      assertFalse("no game over", ((Boolean) g.get("GameCanvas", "gameOver")).booleanValue());
   }
}
