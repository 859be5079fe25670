/*
 * Takes one save slot through its whole life in the emulator: a new game on an empty slot, a save
 * of hand-set progress, Continue after the session's fields are cleared, then Delete. Each helper
 * presses keys through GameDriver and then waits on the count of open panels, the menu index or
 * the game state, so every step starts only once the last screen has settled. state() packs map,
 * position, level, exp, gold, first bag slot, weapon, quest and two script vars into one string,
 * so each check is a single assertEquals.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SaveSlotTest {
   static Object item(GameDriver g, int id) throws Exception {
      // Gives the item built by calling copy on entry id of itemTemplates, as the test's own bag
      // or equipment item.
      return g.call(((Object[]) g.get("GameCanvas", "itemTemplates"))[id], "copy", new Object[0]);
   }

   /** Presses FIRE until the running event (entry dialog, notices) is over. */
   static void settle(GameDriver g) throws Exception {
      // At most 40 presses 200 ms apart, about 8 seconds; it stops early once scriptRunning is
      // false and does not fail if the event is still running.
      for (int i = 0; i < 40 && ((Boolean) g.get("GameCanvas", "scriptRunning")).booleanValue(); i++) {
         g.press(GameDriver.FIRE);
         Thread.sleep(200);
      }
   }

   /** From play, system menu (48) item n, then "yes" on its confirmation. */
   static void systemMenu(GameDriver g, int n) throws Exception {
      g.press(GameDriver.SOFT_RIGHT);
      g.waitState(48, 5000);
      for (int i = 0; i < n; i++) {
         g.press(GameDriver.DOWN);
      }
      // FIRE is pressed only once menuIndex reads n, so the item picked is item n.
      MainMenuTest.expect("system menu item", n, () -> g.getInt(g.canvas, "menuIndex"));
      g.press(GameDriver.FIRE);
      // The confirmation is one open panel; the second FIRE answers yes.
      panels(g, 1);
      g.press(GameDriver.FIRE);
   }

   /** Presses FIRE and waits for the number of open panels. */
   static void fire(GameDriver g, int open) throws Exception {
      g.press(GameDriver.FIRE);
      panels(g, open);
   }

   static void panels(GameDriver g, int open) throws Exception {
      MainMenuTest.expect("open panels", open, () -> MainMenuTest.panels(g).size());
   }

   static String label(GameDriver g, int id) throws Exception {
      return (String) g.call("GameCanvas", "getMenuLabel", new Object[]{new Integer(id)});
   }

   static String state(GameDriver g) throws Exception {
      Object hero = g.get("Actor", "player");
      Object equip = ((Object[]) g.get("GameCanvas", "equipSlots"))[0];
      Object bagItem = ((Object[]) g.get(g.get("GameCanvas", "bag"), "slots"))[0];
      Object quest = g.get("GameCanvas", "currentMission");
      short[] vars = (short[]) g.get("GameCanvas", "scriptVars");
      return "map " + g.getInt("GameCanvas", "mapIndex") + " at " + g.getInt(hero, "x") + "," + g.getInt(hero, "y")
            + " level " + g.getInt(hero, "level") + " exp " + g.getInt("GameCanvas", "curExp") + " gold " + g.getInt("GameCanvas", "gold")
            + " bag " + g.getInt(bagItem, "id") + "x" + g.getInt(bagItem, "count")
            + " weapon " + g.getInt(equip, "id") + "+" + g.getInt(equip, "level")
            + " quest " + (quest == null ? "none" : g.getInt(quest, "id") + " " + g.get(quest, "active"))
            + " vars " + vars[10] + vars[12];
   }

   /** New game on an empty slot, save from play, Continue brings the game back, Delete. */
   @Test
   public void newSaveContinueDelete() throws Exception {
      GameDriver g = MainMenuTest.toMenu();
      fire(g, 1);
      // Label 104 reads "Không " for an empty slot and "Cấp bậc 5" once a level-5 save is there.
      assertEquals("Không ", label(g, 104));
      fire(g, 2);
      g.press(GameDriver.FIRE);
      g.waitState(10, 20000);
      // The baseline of a fresh game, against which the restored state at the end must differ in
      // every part.
      assertEquals("map 0 at 160,352 level 1 exp 0 gold 0 bag -1x1 weapon -1+0 quest none vars 00", state(g));
      settle(g);

      // What playing would have brought; the next map (1) with its first visit done (var 12).
      g.set("GameCanvas", "gold", new Integer(1234));
      g.set(g.get("Actor", "player"), "level", new Byte((byte) 5));
      g.set("GameCanvas", "curExp", new Integer(77));
      Object stones = item(g, 2);
      g.set(stones, "count", new Short((short) 3));
      ((Object[]) g.get(g.get("GameCanvas", "bag"), "slots"))[0] = stones;
      Object sword = item(g, 19);
      g.set(sword, "level", new Short((short) 2));
      g.call("GameCanvas", "setEquipSlot", new Object[]{new Integer(0), sword});
      Object quest = g.call(((Object[]) g.get("GameCanvas", "missions"))[0], "copy", new Object[0]);
      g.set(quest, "active", Boolean.TRUE);
      g.set("GameCanvas", "currentMission", quest);
      short[] vars = (short[]) g.get("GameCanvas", "scriptVars");
      // With vars 10 and 12 set to 1, state() writes them side by side as "vars 11".
      vars[10] = 1;
      vars[12] = 1;
      g.set("GameCanvas", "mapIndex", new Integer(1));

      systemMenu(g, 2);
      // Waits for record ARPG1 to hold the gold, 1234, at index 12; 0 stands for no record yet.
      MainMenuTest.expect("saved", 1234, () -> loaded("ARPG1") == null ? 0 : loaded("ARPG1")[12]);
      fire(g, 0);
      g.press(GameDriver.SOFT_RIGHT);
      g.waitState(10, 5000);
      // Item 5 leaves play for the main menu (45).
      systemMenu(g, 5);
      g.waitState(45, 20000);
      // As after a restart: nothing of the session left in the game's fields.
      g.set("GameCanvas", "gold", new Integer(0));
      g.set("GameCanvas", "curExp", new Integer(0));
      g.set("GameCanvas", "currentMission", null);

      fire(g, 1);
      assertEquals("Cấp bậc 5", label(g, 104));
      fire(g, 2);
      g.press(GameDriver.FIRE);
      g.waitState(10, 20000);
      // Map 1 puts the hero at 160,344, not map 0's start at 160,352.
      assertEquals("map 1 at 160,344 level 5 exp 77 gold 1234 bag 2x3 weapon 19+2 quest 0 true vars 11", state(g));

      settle(g);
      systemMenu(g, 5);
      g.waitState(45, 20000);
      fire(g, 1);
      fire(g, 2);
      // DOWN moves from Continue to Delete, which opens a third panel; the next FIRE confirms it.
      g.press(GameDriver.DOWN);
      fire(g, 3);
      g.press(GameDriver.FIRE);
      MainMenuTest.expect("deleted", "Không ", () -> label(g, 104));
      assertNull(loaded("ARPG1"));
      assertEquals("the slot panel again", 1, MainMenuTest.panels(g).size());
   }

   /**
    * Reads a record through a new SaveStore; getData gives null when the record is missing.
    */
   static int[] loaded(String name) {
      SaveStore s = new SaveStore(name);
      s.load();
      return s.getData();
   }
}
