package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The boss fight: through the gate to scene 1; the cave's two enemies slain first (exp 5 + 5:
 * level 2), the trigger in the wall's gap runs op 15 mode 2 on the boss (Enemy.bin row 2: hp 120,
 * exp 60, gold 500), which chases the hero under the boss bar; slain, its event ends the fight
 * (mode 0) and gives the sword (item 19). A hero slain in the fight leaves it: the game over
 * screen leads to the main menu, and the next game starts out of the fight.
 */
public class BossFightTest {
   /** From a new game in play up to the boss fight's start; gives the boss. */
   static Object toBoss(GameDriver g) throws Exception {
      CombatTest.walk(g, GameDriver.UP, "y", 30);
      for (int i = 0; i < 100 && g.getInt("GameCanvas", "mapIndex") != 1; i++) {
         Thread.sleep(100);
      }
      g.waitState(10, 20000);
      Play.free(g);
      // Enemies at (64,256) and (256,256), reach 64 and 80: met one at a time.
      CombatTest.walk(g, GameDriver.UP, "y", 256);
      CombatTest.walk(g, GameDriver.LEFT, "x", 120);
      CombatTest.kill(g, CombatTest.actor(g, 22));
      CombatTest.walk(g, GameDriver.RIGHT, "x", 190);
      CombatTest.kill(g, CombatTest.actor(g, 23));
      assertEquals(2, g.getInt(Play.hero(g), "level"));
      Play.free(g);
      CombatTest.walk(g, GameDriver.LEFT, "x", 160);
      CombatTest.walk(g, GameDriver.UP, "y", 200);
      Play.free(g);
      Object boss = CombatTest.actor(g, 20);
      assertEquals(2, g.getInt("GameCanvas", "moveMode"));
      assertEquals(boss, g.get("GameCanvas", "bossActor"));
      return boss;
   }

   @Test
   public void bossFight() throws Exception {
      GameDriver g = GameDriver.start();
      CombatTest.newGame(g);
      // Slain by the boss: game over, main menu; the next game is out of the fight and may save.
      toBoss(g);
      g.set(Play.hero(g), "hp", new Integer(1));
      g.waitState(45, 30000);
      Play.fromMainMenu(g);
      Play.free(g);
      assertEquals("no fight after the game over", 0, g.getInt("GameCanvas", "moveMode"));
      SystemMenuTest.open(g, 1);
      ItemPlay.waitDialog(g, "EnhancePanel", 3000);
      ItemPlay.choose(g, 106);
      ItemPlay.waitDialog(g, "MessageScreen", 3000);
      assertTrue("saved", SystemMenuTest.saved(g) != null);
      g.press(GameDriver.FIRE);
      g.press(GameDriver.UP);
      g.press(GameDriver.UP);
      SystemMenuTest.open(g, 5);   // resume
      g.waitState(10, 3000);

      Object boss = toBoss(g);
      assertEquals("full boss bar", 14883601, CombatTest.rgb(g.frame(), 55 + 145, 284));
      CombatTest.kill(g, boss);
      Play.free(g);
      assertEquals("fight over", 0, g.getInt("GameCanvas", "moveMode"));
      assertEquals("sword", 1, ((Number) g.call(g.get("GameCanvas", "bag"), "countById", new Object[]{new Integer(19)})).intValue());
      assertEquals("gold", 10 + 10 + 500, g.getInt("GameCanvas", "gold"));
      assertEquals("exp 60 crosses 25: level 3", 3, g.getInt(Play.hero(g), "level"));
   }
}
