package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The system menu (48): resume, SMS shop, save, sound, help, back to the main menu. */
public class SystemMenuTest {
   static int item(GameDriver g) throws Exception {
      return ((int[]) g.get(g.canvas, "menuItems"))[g.getInt(g.canvas, "menuIndex")];
   }

   /** Right soft in play, then down to the item with id it (5 resume ... 4 main menu). */
   static void open(GameDriver g, int it) throws Exception {
      if (g.state() != 48) {
         g.press(GameDriver.SOFT_RIGHT);
         g.waitState(48, 5000);
      }
      for (int i = 0; i < 6 && item(g) != it; i++) {
         g.press(GameDriver.DOWN);
      }
      assertEquals(it, item(g));
      g.press(GameDriver.FIRE);
   }

   static int[] saved(GameDriver g) throws Exception {
      Object store = g.type("SaveStore").getConstructor(new Class[]{String.class}).newInstance(new Object[]{"ARPG1"});
      g.call(store, "load", new Object[0]);
      return (int[]) g.call(store, "getData", new Object[0]);
   }

   @Test
   public void everyItem() throws Exception {
      GameDriver g = ItemPlay.newGame();
      open(g, 5);   // resume
      g.waitState(10, 3000);

      // SMS shop: the stand-in billing has not opened it; once open, a purchase ends unpaid
      open(g, 0);
      ItemPlay.waitDialog(g, "MessageScreen", 3000);
      g.press(GameDriver.FIRE);
      PaidGateBilling.install(g);
      g.press(GameDriver.FIRE);
      ItemPlay.waitDialog(g, "EnhancePanel", 3000);
      ItemPlay.choose(g, 52);   // 20000 gold
      assertEquals(11, g.getInt(g.get("GameCanvas", "billing"), "offerId"));
      assertEquals(0, g.getInt("GameCanvas", "gold"));
      g.press(GameDriver.SOFT_RIGHT);
      assertEquals(0, ItemPlay.dialogs(g));

      // save: refused in a boss fight, else written to the slot's record store
      g.set("GameCanvas", "gold", new Integer(1234));
      g.set("GameCanvas", "moveMode", new Integer(2));
      open(g, 1);
      ItemPlay.waitDialog(g, "MessageScreen", 3000);
      g.press(GameDriver.FIRE);
      assertEquals(null, saved(g));
      g.set("GameCanvas", "moveMode", new Integer(0));
      g.press(GameDriver.FIRE);
      ItemPlay.waitDialog(g, "EnhancePanel", 3000);
      ItemPlay.choose(g, 106);
      ItemPlay.waitDialog(g, "MessageScreen", 3000);
      g.press(GameDriver.FIRE);
      int[] data = saved(g);
      assertTrue(data != null && data[12] == 1234);

      // sound (46): a key toggles it, back returns
      boolean sound = ((Boolean) g.get("GameCanvas", "soundOn")).booleanValue();
      open(g, 2);
      g.waitState(46, 3000);
      g.press(GameDriver.FIRE);
      assertEquals(!sound, ((Boolean) g.get("GameCanvas", "soundOn")).booleanValue());
      g.press(GameDriver.SOFT_RIGHT);
      g.waitState(48, 3000);

      // help (6), back returns to the menu over the world (not a black screen)
      open(g, 3);
      g.waitState(6, 5000);
      g.press(GameDriver.SOFT_RIGHT);
      g.waitState(48, 3000);
      int px = 0;
      for (int i = 0; i < 40 && px == 0; i++) {
         Thread.sleep(100);
         px = g.frame()[160 * 240 + 5] & 0xFFFFFF;
      }
      assertTrue("black after help", px != 0);

      // main menu, after a confirmation
      open(g, 4);
      ItemPlay.waitDialog(g, "EnhancePanel", 3000);
      ItemPlay.choose(g, 108);
      g.waitState(45, 10000);
   }
}
