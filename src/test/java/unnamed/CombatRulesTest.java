package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * What the enemies' strikes rest on: a hero whose defense passes the enemy's attack still loses
 * the floor of 1 hp a strike; after a revival (billing's paid answer, given here by the test
 * alone) invincibleTicks keeps the hero unhurt for its 80 ticks, and strikes land again after them.
 */
public class CombatRulesTest {
   @Test
   public void floorAndRevivalProtection() throws Exception {
      GameDriver g = GameDriver.start();
      CombatTest.newGame(g);
      Object hero = g.get("Actor", "player");
      g.set(hero, "level", new Byte((byte) 10));
      g.call(hero, "recalculate", new Object[0]);
      assertEquals("defense 12 against attack 9", 12, ((Number) g.call(hero, "getDefense", new Object[0])).intValue());
      CombatTest.walk(g, GameDriver.UP, "y", 112);
      CombatTest.walk(g, GameDriver.RIGHT, "x", 172);
      waitHp(g, hero, 100);
      assertEquals("damage floor", 99, g.getInt(hero, "hp"));

      Object paid = g.type("Billing").getConstructors()[0].newInstance(new Object[]{g.midlet, g.canvas, "", new Integer(0), new Integer(0)});
      g.set(paid, "state", new Integer(3));
      g.set(paid, "offerId", new Integer(2));
      g.call(g.canvas, "onStateChanged", new Object[]{paid});
      assertEquals(280, g.getInt(hero, "hp"));
      assertEquals(20, ((Number) g.call(g.get("GameCanvas", "bag"), "countById", new Object[]{new Integer(0)})).intValue());
      g.press(GameDriver.FIRE); // the success message
      long start = System.currentTimeMillis();
      while (g.getInt("Actor", "invincibleTicks") > 0) {
         assertEquals("unhurt while protected", 280, g.getInt(hero, "hp"));
         assertTrue(System.currentTimeMillis() - start < 15000);
         Thread.sleep(20);
      }
      waitHp(g, hero, 280);
      assertEquals(279, g.getInt(hero, "hp"));
   }

   static void waitHp(GameDriver g, Object hero, int hp) throws Exception {
      for (int i = 0; i < 100 && g.getInt(hero, "hp") == hp; i++) {
         Thread.sleep(50);
      }
   }
}
