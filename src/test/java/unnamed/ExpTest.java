/*
 * Checks the experience curve through GameCanvas.addExp in a live game. The required exp
 * 5*Lv*(Lv+3)/2 is checked at levels 1, 2 and 11. A level-up resets curExp to 0 even with surplus,
 * raises maxHp and refills life, and addExp returns false once level 99 is reached.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * GameCanvas.addExp: a level takes 5*Lv*(Lv+3)/2 exp (evaluated from that text), a level-up
 * drops the surplus, raises the stats and refills life; level 99 takes no more.
 */
public class ExpTest {
   /**
    * addExp's boolean is true when the call gained a level, as the assertions below check.
    */
   static boolean add(GameDriver g, int exp) throws Exception {
      return ((Boolean) g.call("GameCanvas", "addExp", new Object[]{new Integer(exp)})).booleanValue();
   }

   @Test
   public void levelsFollowTheCurve() throws Exception {
      GameDriver g = GameDriver.start();
      CombatTest.newGame(g);
      Object hero = g.get("Actor", "player");
      // At level 1, 5*1*4/2 gives 10.
      assertEquals(10, g.getInt("GameCanvas", "expNeeded"));
      assertFalse(add(g, 9));
      assertEquals(9, g.getInt("GameCanvas", "curExp"));
      // Life is lowered to 1 so that the refill on level-up can be seen.
      g.set(hero, "life", new Integer(1));
      assertTrue(add(g, 1));
      assertEquals(2, g.getInt(hero, "level"));
      assertEquals("5*2*5/2", 25, g.getInt("GameCanvas", "expNeeded"));
      assertEquals(0, g.getInt("GameCanvas", "curExp"));
      assertEquals("stats follow the level", 120, g.getInt(hero, "maxHp"));
      assertEquals("life refilled", g.getInt(hero, "maxLife"), g.getInt(hero, "life"));
      // At level 2, 100 exp against 25 needed still gains only one level, and the 75 surplus is
      // dropped.
      assertTrue("one level at most, surplus dropped", add(g, 100));
      assertEquals(3, g.getInt(hero, "level"));
      assertEquals(0, g.getInt("GameCanvas", "curExp"));
      // The hero's level field is a byte, so a Byte is set.
      g.set(hero, "level", new Byte((byte) 10));
      assertTrue(add(g, 9999));
      assertEquals("5*11*14/2", 385, g.getInt("GameCanvas", "expNeeded"));
      // From 98 one call reaches 99. The next returns false and leaves curExp at 0.
      g.set(hero, "level", new Byte((byte) 98));
      assertTrue(add(g, 99999));
      assertFalse("99 is the cap", add(g, 99999));
      assertEquals(99, g.getInt(hero, "level"));
      assertEquals(0, g.getInt("GameCanvas", "curExp"));
   }
}
