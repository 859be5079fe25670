package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Enhancing and washing in the running game: a failed roll keeps the item and uses the stone;
 * from an equipment slot the stone is taken by id, a missing stone is refused, washing resets,
 * and level 10 is refused.
 */
public class EnhanceRulesTest {
   static String message(GameDriver g) throws Exception {
      Object m = ItemPlay.waitDialog(g, "MessageScreen", 3000);
      String[] lines = (String[]) g.get(m, "lines");
      StringBuffer b = new StringBuffer();
      for (int i = 0; i < lines.length; i++) {
         b.append(lines[i]);
      }
      return b.toString();
   }

   @Test
   public void failureEquipmentPathWashAndCap() throws Exception {
      GameDriver g = ItemPlay.newGame();
      ItemPlay.give(g, 19, 1);   // iron sword
      ItemPlay.give(g, 2, 1);    // stone, 95%
      ItemPlay.give(g, 12, 1);   // premium stone, 100%, +12
      ItemPlay.give(g, 13, 1);   // wash stone
      g.set(((Object[]) g.get(g.get("GameCanvas", "bag"), "slots"))[1], "level", new Integer(0));   // this stone never succeeds
      ItemPlay.openBag(g);
      g.press(GameDriver.FIRE);
      ItemPlay.waitDialog(g, "EnhancePanel", 3000);
      ItemPlay.choose(g, 7);
      Object sword = ((Object[]) g.get("GameCanvas", "equipSlots"))[0];

      // failure: the sword is unchanged, the stone is gone
      g.press(GameDriver.RIGHT);
      g.press(GameDriver.FIRE);
      ItemPlay.waitDialog(g, "EnhancePanel", 3000);
      ItemPlay.choose(g, 3);
      ItemPlay.choose(g, 9);
      ItemPlay.choose(g, 12);
      assertEquals(0, message(g).indexOf("Cường hóa thất bại"));
      g.press(GameDriver.FIRE);
      assertEquals(0, g.getInt(sword, "level"));
      assertEquals(0, g.getInt(sword, "bonusValue"));
      assertEquals(0, ItemPlay.count(g, 2));
      assertEquals(0, ItemPlay.dialogs(g));

      // from the equipment slot: no stone 2 left is refused; the premium stone succeeds
      g.press(GameDriver.UP);    // leaves the bag for the equipment slots
      g.press(GameDriver.FIRE);
      ItemPlay.waitDialog(g, "EnhancePanel", 3000);
      ItemPlay.choose(g, 4);
      ItemPlay.choose(g, 18);
      assertEquals(0, message(g).indexOf("Đá cường hóa chưa đủ"));
      g.press(GameDriver.FIRE);
      g.press(GameDriver.UP);
      ItemPlay.choose(g, 27);
      ItemPlay.choose(g, 12);
      assertEquals(0, message(g).indexOf("Chúc mừng cường hóa thành công"));
      g.press(GameDriver.FIRE);
      assertEquals(1, g.getInt(sword, "level"));
      assertEquals(12, g.getInt(sword, "bonusValue"));
      assertEquals(0, ItemPlay.count(g, 12));
      assertEquals(1, ItemPlay.count(g, 13));

      // wash from the equipment slot
      g.press(GameDriver.FIRE);
      ItemPlay.waitDialog(g, "EnhancePanel", 3000);
      ItemPlay.choose(g, 5);
      ItemPlay.choose(g, 37);
      ItemPlay.choose(g, 12);
      assertEquals(0, message(g).indexOf("Chúc mừng tẩy điểm thành công"));
      g.press(GameDriver.FIRE);
      assertEquals(0, g.getInt(sword, "level"));
      assertEquals(0, g.getInt(sword, "bonusValue"));
      assertEquals(0, ItemPlay.count(g, 13));

      // level 10 is the cap: refused, the stone is kept
      g.set(sword, "level", new Integer(10));
      ItemPlay.give(g, 12, 1);
      g.press(GameDriver.FIRE);
      ItemPlay.waitDialog(g, "EnhancePanel", 3000);
      ItemPlay.choose(g, 4);
      ItemPlay.choose(g, 27);
      assertEquals(0, message(g).indexOf("Đã cường hóa tới cấp cao nhất"));
      g.press(GameDriver.FIRE);
      assertEquals(10, g.getInt(sword, "level"));
      assertEquals(1, ItemPlay.count(g, 12));
   }
}
