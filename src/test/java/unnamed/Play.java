package unnamed;

/** Steps the play tests share: a new game up to screen 10, the hero, walking with held arrows, events. */
final class Play {
   interface Cond {
      boolean ok() throws Exception;
   }

   /** Starts the game and goes on to play (screen 10), the entry event still to run. */
   static GameDriver newGame() throws Exception {
      GameDriver g = GameDriver.start();
      toPlay(g);
      return g;
   }

   /** From the sound prompt: sound on, intro skipped, Start, slot 1, New game, up to play (10). */
   static void toPlay(GameDriver g) throws Exception {
      g.press(GameDriver.SOFT_LEFT);
      g.waitState(50, 10000);
      g.press(GameDriver.FIRE);
      g.waitState(45, 10000);
      fromMainMenu(g);
   }

   /** From the main menu (45): Start, slot 1, New game (or Continue), up to play (10). */
   static void fromMainMenu(GameDriver g) throws Exception {
      for (int i = 0; i < 20 && g.state() != 10; i++) {
         g.press(GameDriver.FIRE);
         Thread.sleep(400);
      }
      g.waitState(10, 30000);
   }

   /** Presses FIRE through dialogue until no script, line or dialog holds the map. */
   static void free(GameDriver g) throws Exception {
      for (int i = 0; i < 60 && busy(g); i++) {
         g.press(GameDriver.FIRE);
         Thread.sleep(200);
      }
      if (busy(g)) {
         throw new AssertionError("still busy");
      }
   }

   static boolean busy(GameDriver g) throws Exception {
      String[] f = {"scriptRunning", "dialogOpen", "timedDialogOn", "noticeOn", "inLoading"};
      for (int i = 0; i < f.length; i++) {
         if (flag(g, f[i])) {
            return true;
         }
      }
      return ((Boolean) g.get("Actor", "talking")).booleanValue();
   }

   static void waitFor(String what, int millis, Cond c) throws Exception {
      long end = System.currentTimeMillis() + millis;
      while (!c.ok()) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError(what + " not seen");
         }
         Thread.sleep(50);
      }
   }

   static Object hero(GameDriver g) throws Exception {
      return g.get("Actor", "player");
   }

   static boolean flag(GameDriver g, String name) throws Exception {
      return ((Boolean) g.get("GameCanvas", name)).booleanValue();
   }

   /** Holds an arrow until the hero's x or y passes target, or stops moving (blocked). */
   static int walk(GameDriver g, int key, String axis, int target) throws Exception {
      int sign = key == GameDriver.LEFT || key == GameDriver.UP ? -1 : 1;
      g.call(g.canvas, "keyPressed", new Object[]{new Integer(key)});
      int last = g.getInt(hero(g), axis);
      long still = System.currentTimeMillis();
      while ((target - last) * sign > 0 && System.currentTimeMillis() - still < 1500) {
         Thread.sleep(20);
         int v = g.getInt(hero(g), axis);
         if (v != last) {
            last = v;
            still = System.currentTimeMillis();
         }
      }
      g.call(g.canvas, "keyReleased", new Object[]{new Integer(key)});
      Thread.sleep(200);
      return g.getInt(hero(g), axis);
   }

   /** Waits for the running event to end, paging dialogue lines and paged notices with FIRE. */
   static void finishEvent(GameDriver g) throws Exception {
      long end = System.currentTimeMillis() + 30000;
      while (flag(g, "scriptRunning")) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("event did not end");
         }
         if (flag(g, "dialogOpen") || flag(g, "noticeOn")) {
            g.press(GameDriver.FIRE);
         } else {
            Thread.sleep(100);
         }
      }
   }

   /**
    * Pages the open dialogue line until a new one (or none) is up, letting go of FIRE as soon as
    * the line goes: a FIRE still held would also page on through a paged notice that follows.
    */
   static void nextLine(GameDriver g) throws Exception {
      Object text = g.get("GameCanvas", "dialogText");
      for (int i = 0; i < 10 && flag(g, "dialogOpen") && text == g.get("GameCanvas", "dialogText"); i++) {
         g.call(g.canvas, "keyPressed", new Object[]{new Integer(GameDriver.FIRE)});
         for (int t = 0; t < 30 && flag(g, "dialogOpen") && text == g.get("GameCanvas", "dialogText"); t++) {
            Thread.sleep(10);
         }
         g.call(g.canvas, "keyReleased", new Object[]{new Integer(GameDriver.FIRE)});
         Thread.sleep(150);
      }
   }

   /** RGB of the current frame at a world point, through the camera. */
   static int worldPixel(GameDriver g, int wx, int wy) throws Exception {
      int vx = ((Integer) g.call("GameCanvas", "getViewX", new Object[0])).intValue();
      int vy = ((Integer) g.call("GameCanvas", "getViewY", new Object[0])).intValue();
      return g.frame()[(wy - vy) * 240 + wx - vx] & 0xFFFFFF;
   }
}
