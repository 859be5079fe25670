package unnamed;

import static org.junit.Assert.assertTrue;

/** Steps shared by the item, shop and menu tests: reach play, walk, fill the bag, wait. */
final class ItemPlay {
   /** A new game in play (10), talked through the entry event. */
   static GameDriver newGame() throws Exception {
      GameDriver g = Play.newGame();
      Play.free(g);
      return g;
   }

   /** Holds the arrow until the hero's coordinate passes the target (axis x or y) or stops. */
   static void walk(GameDriver g, int key, char axis, int target) throws Exception {
      Object p = g.get("Actor", "player");
      int sign = key == GameDriver.RIGHT || key == GameDriver.DOWN ? 1 : -1;
      g.call(g.canvas, "keyPressed", new Object[]{new Integer(key)});
      long end = System.currentTimeMillis() + 15000;
      int last = -1, still = 0;
      while ((g.getInt(p, "" + axis) - target) * sign < 0 && System.currentTimeMillis() < end && still < 40) {
         Thread.sleep(10);
         int v = g.getInt(p, "" + axis);
         still = v == last ? still + 1 : 0;
         last = v;
      }
      g.call(g.canvas, "keyReleased", new Object[]{new Integer(key)});
      Thread.sleep(200);
   }

   /** Walks to the old man (64,272) and talks his event through: quest 0, 3 potions, a jade,
    *  1000 gold. */
   static void talkToOldMan(GameDriver g) throws Exception {
      walk(g, GameDriver.LEFT, 'x', 64);
      walk(g, GameDriver.UP, 'y', 290);
      talk(g);
      assertTrue("the old man gave no gold", g.getInt("GameCanvas", "gold") == 1000);
   }

   /** FIRE on the faced NPC, then FIRE through its event's lines while play (10) lasts. */
   static void talk(GameDriver g) throws Exception {
      g.press(GameDriver.FIRE);
      for (int i = 0; i < 30 && Play.flag(g, "scriptRunning") && g.state() == 10; i++) {
         Thread.sleep(300);
         g.press(GameDriver.FIRE);
      }
   }

   /** Sells the selected bag item: its menu, "sell", "yes", and the message closed. */
   static void sell(GameDriver g) throws Exception {
      g.press(GameDriver.FIRE);
      waitDialog(g, "EnhancePanel", 3000);
      choose(g, 8);
      choose(g, 12);
      waitDialog(g, "MessageScreen", 3000);
      g.press(GameDriver.FIRE);
   }

   /** Character menu, equipment tab, the bag list active with the cursor on its first cell. */
   static void openBag(GameDriver g) throws Exception {
      g.press(GameDriver.SOFT_LEFT);
      g.waitState(41, 5000);
      g.press(GameDriver.RIGHT);
      g.press(GameDriver.DOWN);
      g.press(GameDriver.DOWN);
      assertTrue("bag not active", ((Boolean) g.get(g.get("GameCanvas", "bag"), "active")).booleanValue());
   }

   /** Adds count copies of goods template id to the bag. */
   static void give(GameDriver g, int id, int count) throws Exception {
      Object it = g.call(((Object[]) g.get("GameCanvas", "itemTemplates"))[id], "copy", new Object[0]);
      g.set(it, "count", new Integer(count));
      g.call(g.get("GameCanvas", "bag"), "add", new Object[]{it});
   }

   static int count(GameDriver g, int id) throws Exception {
      return ((Integer) g.call(g.get("GameCanvas", "bag"), "countById", new Object[]{new Integer(id)})).intValue();
   }

   static int dialogs(GameDriver g) throws Exception {
      return ((java.util.Vector) g.get("GameCanvas", "dialogStack")).size();
   }

   static Object topDialog(GameDriver g) throws Exception {
      java.util.Vector v = (java.util.Vector) g.get("GameCanvas", "dialogStack");
      return v.isEmpty() ? null : v.lastElement();
   }

   /** The slot id under the top panel's cursor. */
   static int cursorSlot(GameDriver g) throws Exception {
      Object p = topDialog(g);
      return ((int[]) g.get(p, "slots"))[g.getInt(p, "selectedIndex")];
   }

   /** Whether the top dialog is a panel that holds slot id. */
   static boolean holds(GameDriver g, int slotId) throws Exception {
      Object p = topDialog(g);
      if (p == null || !p.getClass().getName().equals("unnamed.EnhancePanel")) {
         return false;
      }
      int[] slots = (int[]) g.get(p, "slots");
      for (int i = 0; i < slots.length; i++) {
         if (slots[i] == slotId) {
            return true;
         }
      }
      return false;
   }

   /**
    * Waits for a top panel that holds slot id (the panel the key before opens may come a frame
    * late, and a cursor moved on the panel under it would miss), moves the cursor down to the slot
    * and presses FIRE on it.
    */
   static void choose(GameDriver g, int slotId) throws Exception {
      Play.waitFor("a panel with slot " + slotId, 5000, () -> holds(g, slotId));
      for (int i = 0; i < 12 && cursorSlot(g) != slotId; i++) {
         g.press(GameDriver.DOWN);
      }
      assertTrue("no slot " + slotId, cursorSlot(g) == slotId);
      g.press(GameDriver.FIRE);
   }

   /** Waits until the top dialog is of the named class (simple name) and returns it. */
   static Object waitDialog(GameDriver g, String name, int millis) throws Exception {
      long end = System.currentTimeMillis() + millis;
      while (System.currentTimeMillis() < end) {
         Object d = topDialog(g);
         if (d != null && d.getClass().getName().equals("unnamed." + name)) {
            return d;
         }
         Thread.sleep(50);
      }
      throw new AssertionError("no " + name + " on top, top is " + topDialog(g));
   }
}
