/*
 * Runs one game, started once in start, for both tests, so hp, gauges and points left by the first
 * carry into the second. Skill state is read through the canvas arrays skillCooldowns and
 * discipleExp, indexed by disciple. The first test puts the hero beside actor 7, casts with key 1
 * and checks damage, gauge, points and the refusal while the gauge refills. The second calls
 * tickSkillUse directly to reach the twenty-point level-up.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Key 1 casts disciple 0's skill on the enemy in front (getSkillDamage(0), not attack less
 * defense), empties its gauge, which refills, and gives the disciple a point; the level-up rule.
 */
public class SkillTest {
   static GameDriver g;

   @BeforeClass
   public static void start() throws Exception {
      g = GameDriver.start();
      CombatTest.newGame(g);
   }

   /**
    * A gauge of 0 means ready; right after a cast it is above 80 and counts back down to 0.
    */
   static int gauge(int i) throws Exception {
      return Array.getInt(g.get("GameCanvas", "skillCooldowns"), i);
   }

   static int exp(int i) throws Exception {
      return Array.getInt(g.get("GameCanvas", "discipleExp"), i);
   }

   /**
    * Key code 49 is the character '1'.
    */
   static void key1() throws Exception {
      g.press(49);
   }

   @Test
   public void keyOneCastsDiscipleZero() throws Exception {
      Object hero = Play.hero(g);
      Object foe = CombatTest.actor(g, 7);
      int hp = g.getInt(hero, "hp");
      CombatTest.walk(g, GameDriver.UP, "y", 112);
      CombatTest.walk(g, GameDriver.RIGHT, "x", 172);
      // The hero's hp dropping shows the enemy has closed in, so it stands in front once the hero
      // faces it.
      Play.waitFor("the enemy's strike", 10000, () -> g.getInt(hero, "hp") < hp);
      CombatTest.face(g, foe);
      int damage = ((Number) g.call("GameCanvas", "getSkillDamage", new Object[]{new Integer(0)})).intValue();
      assertEquals("hero power 10 at 100 percent", 10, damage);
      assertEquals(0, gauge(0));
      key1();
      // The enemy starts at 40 hp here, so a skill dealing 10 leaves it at 30.
      assertEquals(40 - damage, g.getInt(foe, "hp"));
      assertTrue("gauge 0 emptied", gauge(0) > 80);
      assertEquals(1, exp(0));
      assertEquals("the other disciples", 0, exp(1) + gauge(1));
      Thread.sleep(300);
      key1();
      assertEquals("no cast while the gauge refills", 40 - damage, g.getInt(foe, "hp"));
      assertEquals(1, exp(0));
      Play.waitFor("gauge 0 full again", 15000, () -> gauge(0) == 0);
   }

   @Test
   public void twentyPointsRaiseALevel() throws Exception {
      Object table = g.get("Skill", "table");
      Object disciples = g.get("GameCanvas", "disciples");
      // Nineteen calls leave disciple 1 at level 1 with table entry 9; the twentieth raises it to
      // level 2, entry 10, and resets its points to 0.
      for (int i = 0; i < 19; i++) {
         g.call("GameCanvas", "tickSkillUse", new Object[]{new Integer(i % 2 == 0 ? 8 : 15)});
      }
      assertEquals(1, Array.getInt(g.get("GameCanvas", "discipleLevels"), 1));
      assertSame(Array.get(table, 9), Array.get(disciples, 1));
      g.call("GameCanvas", "tickSkillUse", new Object[]{new Integer(8)});
      assertEquals(2, Array.getInt(g.get("GameCanvas", "discipleLevels"), 1));
      assertEquals("points start again", 0, exp(1));
      assertSame("Skill.bin row 1*9 + 2 - 1", Array.get(table, 10), Array.get(disciples, 1));
      Play.waitFor("level-up message gone", 10000, () -> !Play.busy(g));
   }
}
