/*
 * Exercises the main menu in the emulator: wrap-around, the Start save-slot panel, the sound
 * toggle in Options, the Help and About pages and the more-games list. MIDletBridge's emulator is
 * swapped for a proxy that records platformRequest calls. expect, panels, portal, back and
 * pageText are shared with the exit and intro tests.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

public class MainMenuTest {
   /** Waits (up to 10 s) until the value read equals want, then asserts it. */
   static void expect(String what, Object want, Callable<Object> read) throws Exception {
      // Reads once, then again every 50 ms up to 200 times, so assertEquals reports the last value
      // read.
      Object v = read.call();
      for (int i = 0; i < 200 && !want.equals(v); i++) {
         Thread.sleep(50);
         v = read.call();
      }
      assertEquals(what, want, v);
   }

   /** Sound off, intro skipped: the main menu (45). */
   static GameDriver toMenu() throws Exception {
      GameDriver g = GameDriver.start();
      // Right soft answers the sound prompt with sound off (screen 50), and FIRE then skips the
      // intro to the menu.
      g.press(GameDriver.SOFT_RIGHT);
      g.waitState(50, 5000);
      g.press(GameDriver.FIRE);
      g.waitState(45, 5000);
      return g;
   }

   static Vector panels(GameDriver g) throws Exception {
      return (Vector) g.get("GameCanvas", "dialogStack");
   }

   static Displayable current(GameDriver g) {
      return Display.getDisplay((MIDlet) g.midlet).getCurrent();
   }

   /** Waits for the more-games list (the MenuScreen stand-in shows a List) and the end of loading. */
   static List portal(GameDriver g) throws Exception {
      // Both conditions are needed: the list must be the current Displayable and the canvas must
      // have finished loading.
      expect("the more-games list", Boolean.TRUE, () -> current(g) instanceof List && !((Boolean) g.get("GameCanvas", "inLoading")).booleanValue());
      return (List) current(g);
   }

   /** Presses the list's Back command, as the player does. */
   static void back(GameDriver g, List list) throws Exception {
      // Displayable's private listener field holds the screen that receives the list's commands.
      // Its back command is handed to commandAction as a key press would.
      Field f = Displayable.class.getDeclaredField("listener");
      f.setAccessible(true);
      Object screen = f.get(list);
      g.call(screen, "commandAction", new Object[]{g.get(screen, "back"), list});
   }

   static String pageText(GameDriver g) throws Exception {
      Field f = g.type("TextPanel").getDeclaredField("lines");
      f.setAccessible(true);
      String[] lines = (String[]) f.get(g.get(g.canvas, "textPage"));
      StringBuffer b = new StringBuffer();
      for (int i = 0; i < lines.length; i++) {
         b.append(lines[i]);
      }
      return b.toString();
   }

   /** The items cycle; Start, Options, Help, About and More games; right soft opens the list. */
   @Test
   public void menuItems() throws Exception {
      GameDriver g = toMenu();
      final Vector requests = new Vector();
      // Wraps the bridge's static emulator in a proxy that records the first argument of each
      // platformRequest call. Every call is still forwarded to the real emulator.
      Field emu = MIDletBridge.class.getDeclaredField("emulator");
      emu.setAccessible(true);
      final Object real = emu.get(null);
      emu.set(null, Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{MicroEmulator.class}, new InvocationHandler() {
         public Object invoke(Object p, Method m, Object[] a) throws Throwable {
            if (m.getName().equals("platformRequest")) {
               requests.addElement(a[0]);
            }
            return m.invoke(real, a);
         }
      }));
      Callable<Object> index = () -> g.getInt(g.canvas, "menuIndex");
      g.press(GameDriver.UP);
      // Menu indices run 0 to 5, so UP from 0 wraps to 5.
      expect("up from the first item wraps to the last", 5, index);
      g.press(GameDriver.DOWN);
      expect("down from the last wraps to the first", 0, index);

      g.press(GameDriver.FIRE);
      expect("Start: the save-slot panel", "104,105", () -> {
         // Until a panel is open, new int[2] yields "0,0", so expect keeps polling.
         int[] s = panels(g).isEmpty() ? new int[2] : (int[]) g.get(panels(g).lastElement(), "slots");
         return s[0] + "," + s[1];
      });
      g.press(GameDriver.SOFT_RIGHT);
      expect("closed", 0, () -> panels(g).size());

      // Item 1 opens the options screen (46), where each FIRE toggles soundOn.
      g.press(GameDriver.DOWN);
      g.press(GameDriver.FIRE);
      g.waitState(46, 5000);
      g.press(GameDriver.FIRE);
      expect("sound on", Boolean.TRUE, () -> g.get("GameCanvas", "soundOn"));
      g.press(GameDriver.FIRE);
      expect("sound off", Boolean.FALSE, () -> g.get("GameCanvas", "soundOn"));
      g.press(GameDriver.SOFT_RIGHT);
      g.waitState(45, 5000);

      // Items 2 and 3 open screens 6 and 5. The page's joined lines must equal help text i with
      // every '^' removed.
      int[] pages = {6, 5};
      for (int i = 0; i < 2; i++) {
         g.press(GameDriver.DOWN);
         g.press(GameDriver.FIRE);
         g.waitState(pages[i], 5000);
         String text = ((String[]) g.call("HelpTexts", "getHelpTexts", new Object[0]))[i];
         assertEquals("help, then about", text.replace("^", ""), pageText(g));
         g.press(GameDriver.SOFT_RIGHT);
         g.waitState(45, 5000);
      }

      // Two DOWNs move from item 3 to item 5, whose FIRE makes a platformRequest to the
      // descriptor's GameCenterUrl.
      g.press(GameDriver.DOWN);
      g.press(GameDriver.DOWN);
      g.press(GameDriver.FIRE);
      expect("More games: the descriptor's GameCenterUrl", "[http://localhost/]", () -> requests.toString());

      g.press(GameDriver.SOFT_RIGHT);
      List list = portal(g);
      // Outside exit mode the list shows three titles; in exit mode it shows one.
      assertEquals(3, list.size());
      back(g, list);
      g.waitState(45, 5000);
      // After Back the menu screen (45) returns and the canvas is current again.
      expect("back returns to the game", g.canvas, () -> current(g));
   }
}
