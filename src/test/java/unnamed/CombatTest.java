package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * In scene 0, the Enemy.bin row 1 enemy (hp 40, attack 9, exp 9, gold 20, reach 80) chases
 * and strikes the hero, FIRE strikes back (damage numbers, combo counter, enemy gauge), the slain
 * enemy gives its exp and gold; then the hero dies, the revival offer is answered unpaid and the
 * game over screen leads back to the main menu.
 */
public class CombatTest {
   /** Play (10) with the entry event done. */
   static void newGame(GameDriver g) throws Exception {
      Play.toPlay(g);
      Play.free(g);
   }

   /** Holds an arrow until the hero's x (or y) has passed the target value. */
   static void walk(GameDriver g, int key, String axis, int target) throws Exception {
      Object p = g.get("Actor", "player");
      int sign = key == GameDriver.UP || key == GameDriver.LEFT ? -1 : 1;
      g.call(g.canvas, "keyPressed", new Object[]{new Integer(key)});
      for (int i = 0; i < 300 && (target - g.getInt(p, axis)) * sign > 0 && !Play.busy(g); i++) {
         Thread.sleep(20);
      }
      g.call(g.canvas, "keyReleased", new Object[]{new Integer(key)});
      Thread.sleep(200);
   }

   static Object actor(GameDriver g, int id) throws Exception {
      return g.call("GameCanvas", "findActor", new Object[]{new Integer(id)});
   }

   /** Taps FIRE until the foe loses hp (a tap during the strike's cooldown does nothing). */
   static void strike(GameDriver g, Object foe) throws Exception {
      int hp = g.getInt(foe, "hp");
      for (int i = 0; i < 20 && g.getInt(foe, "hp") == hp && hp > 0; i++) {
         g.call(g.canvas, "keyPressed", new Object[]{new Integer(GameDriver.FIRE)});
         g.call(g.canvas, "keyReleased", new Object[]{new Integer(GameDriver.FIRE)});
         Thread.sleep(120);
      }
   }

   /**
    * Turns the hero to the foe with one-tick taps of the arrows (4 px each), once its strike is
    * over: a foe within striking range gets a step away and one back, so that a longer step cannot
    * carry the hero past it; a foe farther off gets a step toward it.
    */
   static void face(GameDriver g, Object foe) throws Exception {
      Object p = g.get("Actor", "player");
      for (int i = 0; i < 50 && g.getInt(p, "cooldown") > 0; i++) {
         Thread.sleep(20);
      }
      int dx = g.getInt(foe, "x") - g.getInt(p, "x"), dy = g.getInt(foe, "y") - g.getInt(p, "y");
      boolean across = Math.abs(dx) > Math.abs(dy);
      int key = across ? (dx < 0 ? GameDriver.LEFT : GameDriver.RIGHT) : (dy < 0 ? GameDriver.UP : GameDriver.DOWN);
      int back = across ? (dx < 0 ? GameDriver.RIGHT : GameDriver.LEFT) : (dy < 0 ? GameDriver.DOWN : GameDriver.UP);
      int[] taps = ((Boolean) g.call(p, "isInRange", new Object[]{foe, Boolean.FALSE})).booleanValue() ? new int[]{back, key} : new int[]{key};
      for (int i = 0; i < taps.length; i++) {
         g.call(g.canvas, "keyPressed", new Object[]{new Integer(taps[i])});
         g.call(g.canvas, "keyReleased", new Object[]{new Integer(taps[i])});
      }
      Thread.sleep(150);
   }

   /** Taps FIRE until the foe has no hp left, first turning toward it, as a player would. */
   static void kill(GameDriver g, Object foe) throws Exception {
      for (int i = 0; i < 200 && g.getInt(foe, "hp") > 0; i++) {
         face(g, foe);
         strike(g, foe);
      }
      assertEquals(0, g.getInt(foe, "hp"));
   }

   static int rgb(int[] px, int x, int y) {
      return px[y * 240 + x] & 0xFFFFFF;
   }

   @Test
   public void fightKillDieGameOver() throws Exception {
      GameDriver g = GameDriver.start();
      newGame(g);
      Object hero = g.get("Actor", "player");
      Object foe = actor(g, 7);
      int hp = g.getInt(hero, "hp");
      // To (172,112): 68 px left of the enemy at (240,128), inside its 80 px reach.
      walk(g, GameDriver.UP, "y", 112);
      walk(g, GameDriver.RIGHT, "x", 172);
      for (int i = 0; i < 100 && g.getInt(hero, "hp") == hp; i++) {
         Thread.sleep(100);
      }
      assertTrue("the enemy came", g.getInt(foe, "x") < 240);
      assertTrue("the enemy struck", g.getInt(hero, "hp") < hp);

      strike(g, foe);
      assertEquals("hero attack 10 less defense 2", 32, g.getInt(foe, "hp"));
      assertEquals(foe, g.get(g.canvas, "lastHitEnemy"));
      int[] px = g.frame();
      assertEquals("enemy gauge", 14883601, rgb(px, 240 - 66 - 10 + 12, 24));
      int sx = g.getInt(foe, "x") - ((Number) g.call("GameCanvas", "getViewX", new Object[0])).intValue();
      int sy = g.getInt(foe, "y") - ((Number) g.call("GameCanvas", "getViewY", new Object[0])).intValue();
      boolean number = false;
      for (int y = sy - 56; y < sy - 20; y++) {
         for (int x = sx - 8; x < sx + 8; x++) {
            number |= rgb(px, x, y) == 0xFFFFFF;
         }
      }
      assertTrue("damage number over the enemy", number);
      strike(g, foe);
      assertEquals(2, g.getInt("GameCanvas", "comboCount"));
      assertEquals("combo label", 0xFFE040, rgb(g.frame(), 220, 40));
      kill(g, foe);
      assertEquals("exp", 9, g.getInt("GameCanvas", "curExp"));
      assertEquals("gold", 20, g.getInt("GameCanvas", "gold"));
      assertEquals("level", 1, g.getInt(hero, "level"));
      assertNull("gauge released", g.get(g.canvas, "lastHitEnemy"));
      Thread.sleep(2000);
      assertTrue("the slain enemy is hidden", (g.getInt(foe, "state") & 16) != 0);

      // Death: the other enemy (attack 6 less defense 3) finishes a hero left with 1 hp.
      g.set(hero, "hp", new Integer(1));
      walk(g, GameDriver.LEFT, "x", 140);
      for (int i = 0; i < 100 && !((Boolean) g.get("GameCanvas", "gameOver")).booleanValue(); i++) {
         Thread.sleep(100);
      }
      assertTrue("revival refused: game over", ((Boolean) g.get("GameCanvas", "gameOver")).booleanValue());
      assertEquals(0, g.getInt(hero, "hp"));
      assertEquals("game over screen", 0xD2AFB7, rgb(g.frame(), 120, 200));
      assertEquals("no revival potions", 0, ((Number) g.call(g.get("GameCanvas", "bag"), "countById", new Object[]{new Integer(0)})).intValue());
      g.waitState(45, 15000);
   }
}
