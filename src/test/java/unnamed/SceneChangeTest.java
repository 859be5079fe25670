package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The gate's op 22 loads the cave at its spawn point (quest 1 starts, marker on the boss);
 * the slain boss's event ends the quest and gives a sword; the way back lands below the gate.
 */
public class SceneChangeTest {
   static final int CAVE_FLOOR = 0x907050, CAVE_WALL = 0x403028;

   /** Waits for the map to be loaded and live: each load makes a new hero. */
   static Object enter(final GameDriver g, int map, final Object oldHero) throws Exception {
      Play.waitFor("map " + map, 20000, () -> Play.hero(g) != oldHero && g.getInt("GameCanvas", "mapIndex") == map
            && g.state() == 10 && !Play.flag(g, "inLoading"));
      return Play.hero(g);
   }

   @Test
   public void gateToCaveAndBack() throws Exception {
      final GameDriver g = Play.newGame();
      Play.waitFor("entry event", 20000, () -> Play.flag(g, "dialogOpen"));
      Play.finishEvent(g);
      // placed below the gate (trigger at (160, 28)); walking up touches it
      Object hero = Play.hero(g);
      g.set(hero, "y", new Integer(80));
      Play.walk(g, GameDriver.UP, "y", 0);
      hero = enter(g, 1, hero);
      assertEquals(160, g.getInt(hero, "x"));
      assertEquals(344, g.getInt(hero, "y"));
      Play.waitFor("cave entry event", 20000, () -> Play.flag(g, "dialogOpen"));
      Play.finishEvent(g);
      // the cave map is drawn: its wall row 12 and the floor below it
      assertEquals(CAVE_WALL, Play.worldPixel(g, 88, 200));
      assertEquals(CAVE_FLOOR, Play.worldPixel(g, 88, 232));
      Object quest = g.get("GameCanvas", "currentMission");
      assertEquals(1, g.getInt(quest, "id"));
      assertTrue(((Boolean) g.get(quest, "active")).booleanValue());
      Object boss = g.call("GameCanvas", "findActor", new Object[]{new Integer(20)});
      assertTrue(g.get("GameCanvas", "pointerArrow") != null);
      assertSame(boss, g.get("GameCanvas", "pointerTarget"));

      // the boss (160, 64) slain by one blow from below: its event ends the quest, gives sword 19
      g.set(boss, "hp", new Integer(1));
      g.set(hero, "y", new Integer(88));
      g.press(GameDriver.UP);
      g.press(GameDriver.FIRE);
      Play.waitFor("boss's last words", 5000, () -> Play.flag(g, "dialogOpen"));
      assertEquals("Hắc Vương", g.get("GameCanvas", "dialogTitle"));
      Play.finishEvent(g);
      quest = g.get("GameCanvas", "currentMission");
      assertTrue(((Boolean) g.get(quest, "finished")).booleanValue());
      assertFalse(((Boolean) g.get(quest, "active")).booleanValue());
      Object bag = g.get("GameCanvas", "bag");
      assertEquals(1, ((Integer) g.call(bag, "countById", new Object[]{new Integer(19)})).intValue());

      // the way back (trigger at (24, 376)) puts the hero at (160, 80), not scene 0's (160, 352)
      Object text = g.get("GameCanvas", "dialogText");
      g.set(hero, "x", new Integer(40));
      g.set(hero, "y", new Integer(340));
      Play.walk(g, GameDriver.DOWN, "y", 400);
      hero = enter(g, 0, hero);
      assertEquals(160, g.getInt(hero, "x"));
      assertEquals(80, g.getInt(hero, "y"));
      // var 11 came through both changes: the entry event skips its first-visit lines
      final Object back = hero;
      Play.waitFor("village entry event run", 10000, () -> g.getInt(back, "event") == -1 && !Play.flag(g, "scriptRunning"));
      assertSame(text, g.get("GameCanvas", "dialogText"));
      assertEquals(1, ((Integer) g.call(g.get("GameCanvas", "bag"), "countById", new Object[]{new Integer(19)})).intValue());
   }
}
