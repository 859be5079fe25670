package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The boss fight: through the gate to scene 1; the cave's two enemies slain first (exp 5 + 5:
 * level 2), the trigger in the wall's gap runs op 15 mode 2 on the boss (Enemy.bin row 2: hp 120,
 * exp 60, gold 500), which chases the hero under the boss bar; slain, its event ends the fight
 * (mode 0) and gives the sword (item 19).
 */
public class BossFightTest {
   @Test
   public void bossFight() throws Exception {
      GameDriver g = GameDriver.start();
      CombatTest.newGame(g);
      CombatTest.walk(g, GameDriver.UP, "y", 30);
      for (int i = 0; i < 100 && g.getInt("GameCanvas", "mapIndex") != 1; i++) {
         Thread.sleep(100);
      }
      g.waitState(10, 20000);
      Play.free(g);
      Object hero = g.get("Actor", "player");
      // Enemies at (64,256) and (256,256), reach 64 and 80: met one at a time.
      CombatTest.walk(g, GameDriver.UP, "y", 256);
      CombatTest.walk(g, GameDriver.LEFT, "x", 120);
      CombatTest.kill(g, CombatTest.actor(g, 22));
      CombatTest.walk(g, GameDriver.RIGHT, "x", 190);
      CombatTest.kill(g, CombatTest.actor(g, 23));
      assertEquals(2, g.getInt(hero, "level"));
      Play.free(g);
      CombatTest.walk(g, GameDriver.LEFT, "x", 160);
      CombatTest.walk(g, GameDriver.UP, "y", 200);
      Play.free(g);
      Object boss = CombatTest.actor(g, 20);
      assertEquals(2, g.getInt("GameCanvas", "moveMode"));
      assertEquals(boss, g.get("GameCanvas", "bossActor"));
      assertEquals("full boss bar", 14883601, CombatTest.rgb(g.frame(), 55 + 145, 284));
      CombatTest.kill(g, boss);
      Play.free(g);
      assertEquals("fight over", 0, g.getInt("GameCanvas", "moveMode"));
      assertEquals("sword", 1, ((Number) g.call(g.get("GameCanvas", "bag"), "countById", new Object[]{new Integer(19)})).intValue());
      assertEquals("gold", 10 + 10 + 500, g.getInt("GameCanvas", "gold"));
      assertEquals("exp 60 crosses 25: level 3", 3, g.getInt(hero, "level"));
   }
}
