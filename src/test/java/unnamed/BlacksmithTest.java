package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** From the bag, a stone enhances the equipped sword, a wash stone resets it. */
public class BlacksmithTest {
   @Test
   public void enhanceThenWashFromTheBag() throws Exception {
      GameDriver g = ItemPlay.newGame();
      ItemPlay.give(g, 19, 1);   // iron sword, attack 12
      ItemPlay.give(g, 12, 1);   // premium stone: success 100%, +12 per level
      ItemPlay.give(g, 13, 1);   // wash stone
      Object hero = g.get("Actor", "player");
      ItemPlay.openBag(g);
      g.press(GameDriver.FIRE);
      ItemPlay.waitDialog(g, "EnhancePanel", 3000);
      ItemPlay.choose(g, 7);     // equip
      Object sword = ((Object[]) g.get("GameCanvas", "equipSlots"))[0];
      assertEquals(19, g.getInt(sword, "id"));
      int attack = g.getInt(hero, "attack");

      g.press(GameDriver.RIGHT); // the stone: enhance -> the weapon slot -> yes
      g.press(GameDriver.FIRE);
      ItemPlay.waitDialog(g, "EnhancePanel", 3000);
      ItemPlay.choose(g, 3);
      ItemPlay.choose(g, 9);
      ItemPlay.choose(g, 12);
      ItemPlay.waitDialog(g, "MessageScreen", 3000);
      g.press(GameDriver.FIRE);
      assertEquals(1, g.getInt(sword, "level"));
      assertEquals(12, g.getInt(sword, "bonusValue"));
      assertEquals(attack + 12, g.getInt(hero, "attack"));
      assertEquals(0, ItemPlay.count(g, 12));

      g.press(GameDriver.RIGHT); // the wash stone: wash -> the weapon slot -> yes
      g.press(GameDriver.FIRE);
      ItemPlay.waitDialog(g, "EnhancePanel", 3000);
      ItemPlay.choose(g, 6);
      ItemPlay.choose(g, 9);
      ItemPlay.choose(g, 12);
      ItemPlay.waitDialog(g, "MessageScreen", 3000);
      g.press(GameDriver.FIRE);
      assertEquals(0, g.getInt(sword, "level"));
      assertEquals(0, g.getInt(sword, "bonusValue"));
      assertEquals(attack, g.getInt(hero, "attack"));
      assertEquals(0, ItemPlay.count(g, 13));
      assertEquals(0, ItemPlay.dialogs(g));
   }
}
