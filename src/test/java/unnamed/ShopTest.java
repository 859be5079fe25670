package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The merchant (kind 5) opens the shop (43): buy from his goods, sell from the bag. */
public class ShopTest {
   @Test
   public void buyThenSwitchToTheBagAndSell() throws Exception {
      GameDriver g = ItemPlay.newGame();
      ItemPlay.talkToOldMan(g);   // 1000 gold, 3 potions
      ItemPlay.walk(g, GameDriver.DOWN, 'y', 330);
      ItemPlay.walk(g, GameDriver.RIGHT, 'x', 192);
      ItemPlay.walk(g, GameDriver.UP, 'y', 290);
      g.press(GameDriver.FIRE);
      g.waitState(43, 5000);
      assertTrue(((Boolean) g.get("GameCanvas", "buyListShown")).booleanValue());

      // buy the first of his goods, a potion (50)
      g.press(GameDriver.FIRE);
      ItemPlay.waitDialog(g, "MessageScreen", 3000);
      g.press(GameDriver.FIRE);
      assertEquals(950, g.getInt("GameCanvas", "gold"));
      assertEquals(4, ItemPlay.count(g, 0));

      // up leaves the list, right switches to the bag, down enters it; sell a potion for 5
      g.press(GameDriver.UP);
      g.press(GameDriver.RIGHT);
      assertTrue(!((Boolean) g.get("GameCanvas", "buyListShown")).booleanValue());
      g.press(GameDriver.DOWN);
      assertTrue(((Boolean) g.get(g.get("GameCanvas", "bag"), "active")).booleanValue());
      ItemPlay.sell(g);
      assertEquals(955, g.getInt("GameCanvas", "gold"));
      assertEquals(3, ItemPlay.count(g, 0));

      // and back to the goods
      g.press(GameDriver.UP);
      g.press(GameDriver.LEFT);
      assertTrue(((Boolean) g.get("GameCanvas", "buyListShown")).booleanValue());
      g.press(GameDriver.SOFT_RIGHT);
      g.waitState(10, 3000);
   }
}
