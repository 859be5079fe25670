package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The character menu (41): its five tabs, the bag actions and the catalogue shop. */
public class CharacterMenuTest {
   @Test
   public void tabsBagActionsAndCatalogueShop() throws Exception {
      GameDriver g = ItemPlay.newGame();
      ItemPlay.talkToOldMan(g);      // quest 0, 3 potions (price 50, heal 50), a jade, 1000 gold
      ItemPlay.give(g, 19, 1);       // iron sword, after them in the bag
      Object hero = g.get("Actor", "player");
      g.set(hero, "hp", new Integer(10));

      g.press(GameDriver.SOFT_LEFT);
      g.waitState(41, 5000);
      assertEquals(0, g.getInt("GameCanvas", "menuTab"));
      g.press(GameDriver.RIGHT);
      assertEquals(1, g.getInt("GameCanvas", "menuTab"));
      g.press(GameDriver.DOWN);   // the equipment slots
      assertTrue(((Boolean) g.get("GameCanvas", "equipFocused")).booleanValue());
      g.press(GameDriver.DOWN);   // the bag
      assertTrue(((Boolean) g.get(g.get("GameCanvas", "bag"), "active")).booleanValue());

      // use: a potion heals 50
      g.press(GameDriver.FIRE);
      ItemPlay.waitDialog(g, "EnhancePanel", 3000);
      ItemPlay.choose(g, 0);
      assertEquals(60, g.getInt(hero, "hp"));
      assertEquals(2, ItemPlay.count(g, 0));
      assertEquals(0, ItemPlay.dialogs(g));

      // sell: price / 10 in gold
      ItemPlay.sell(g);
      assertEquals(1005, g.getInt("GameCanvas", "gold"));
      assertEquals(1, ItemPlay.count(g, 0));

      // discard the last potion
      g.press(GameDriver.FIRE);
      ItemPlay.waitDialog(g, "EnhancePanel", 3000);
      ItemPlay.choose(g, 1);
      ItemPlay.choose(g, 12);
      assertEquals(0, ItemPlay.count(g, 0));
      assertEquals(0, ItemPlay.dialogs(g));

      // equip the sword: it leaves the bag for slot 0 and the hero takes its look
      g.press(GameDriver.RIGHT);
      g.press(GameDriver.RIGHT);
      g.press(GameDriver.FIRE);
      ItemPlay.waitDialog(g, "EnhancePanel", 3000);
      ItemPlay.choose(g, 7);
      Object[] equip = (Object[]) g.get("GameCanvas", "equipSlots");
      assertEquals(19, g.getInt(equip[0], "id"));
      assertEquals(0, ItemPlay.count(g, 19));
      assertEquals(19, g.getInt(hero, "animId"));

      // skills tab: the disciple list takes the cursor
      g.press(GameDriver.SOFT_RIGHT);
      g.press(GameDriver.RIGHT);
      assertEquals(2, g.getInt("GameCanvas", "menuTab"));
      g.press(GameDriver.DOWN);
      g.press(GameDriver.DOWN);
      assertEquals(1, g.getInt("GameCanvas", "partyIndex"));
      g.press(GameDriver.SOFT_RIGHT);

      // quests tab: the quest the old man gave, its text in the panel
      g.press(GameDriver.RIGHT);
      assertEquals(3, g.getInt("GameCanvas", "menuTab"));
      assertTrue(((String[]) g.get(g.get("GameCanvas", "questPanel"), "lines")).length > 0);

      // catalogue shop: buying the first entry (a potion) takes its price in gold
      g.press(GameDriver.RIGHT);
      assertEquals(4, g.getInt("GameCanvas", "menuTab"));
      g.press(GameDriver.DOWN);
      g.press(GameDriver.FIRE);
      ItemPlay.waitDialog(g, "MessageScreen", 3000);
      g.press(GameDriver.FIRE);
      assertEquals(955, g.getInt("GameCanvas", "gold"));
      assertEquals(1, ItemPlay.count(g, 0));

      g.press(GameDriver.SOFT_RIGHT);
      g.press(GameDriver.SOFT_RIGHT);
      g.waitState(10, 3000);
   }
}
