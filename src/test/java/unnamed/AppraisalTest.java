package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The appraiser's event (script op 25) opens appraisal (42); gold buys an item. */
public class AppraisalTest {
   @Test
   public void payGoldGetAnItemOrFallShort() throws Exception {
      GameDriver g = ItemPlay.newGame();
      ItemPlay.talkToOldMan(g);   // 1000 gold and a jade
      ItemPlay.walk(g, GameDriver.DOWN, 'y', 330);
      ItemPlay.walk(g, GameDriver.RIGHT, 'x', 256);
      ItemPlay.walk(g, GameDriver.UP, 'y', 290);
      ItemPlay.talk(g);
      g.waitState(42, 5000);
      ItemPlay.waitDialog(g, "EnhancePanel", 3000);

      // 500 gold: the confirmation shows the outcomes, yes -> progress -> the item
      ItemPlay.choose(g, 49);
      ItemPlay.choose(g, 12);
      ItemPlay.waitDialog(g, "AppraisalDialog", 3000);
      assertEquals(500, g.getInt("GameCanvas", "gold"));
      ItemPlay.waitDialog(g, "MessageScreen", 10000);
      int result = g.getInt("GameCanvas", "appraisalResult");
      assertTrue(result == 2 || result == 3 || result == 4 || result == 13);
      assertEquals(1, ItemPlay.count(g, result));
      assertEquals(0, ItemPlay.count(g, 11));
      g.press(GameDriver.FIRE);
      g.waitState(10, 3000);

      // 1000 gold with 500: refused; the stand-in billing answers unpaid, so no SMS offer
      ItemPlay.talk(g);
      g.waitState(42, 5000);
      ItemPlay.waitDialog(g, "EnhancePanel", 3000);
      ItemPlay.choose(g, 50);
      ItemPlay.waitDialog(g, "MessageScreen", 3000);
      assertEquals(2, ItemPlay.dialogs(g));
      g.press(GameDriver.FIRE);
      ItemPlay.waitDialog(g, "EnhancePanel", 3000);

      // with the shop gate bought, the refusal also offers gold by SMS, which ends unpaid
      PaidGateBilling.install(g);
      ItemPlay.choose(g, 50);
      ItemPlay.waitDialog(g, "MessageScreen", 3000);
      g.press(GameDriver.FIRE);
      ItemPlay.waitDialog(g, "PromptDialog", 3000);
      g.press(GameDriver.FIRE);
      ItemPlay.waitDialog(g, "EnhancePanel", 3000);
      assertEquals(11, g.getInt(g.get("GameCanvas", "billing"), "offerId"));
      assertEquals(500, g.getInt("GameCanvas", "gold"));
      assertEquals(1, ItemPlay.count(g, result));
      g.press(GameDriver.SOFT_RIGHT);
      g.waitState(10, 3000);
   }
}
