package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * Right soft on the main menu shows the more-games list (99): three titles with their
 * icons; choosing one hands its URL to platformRequest; back returns to the main menu. From Exit,
 * the list in exit mode shows one title, and back ends the program.
 */
public class MoreGamesTest {
   static final StringBuffer requests = new StringBuffer();

   static List shown(GameDriver g) throws Exception {
      Display d = Display.getDisplay((MIDlet) g.midlet);
      for (int i = 0; i < 100 && !(d.getCurrent() instanceof List); i++) {
         Thread.sleep(100);
      }
      return (List) d.getCurrent();
   }

   /**
    * Gives the list's listener (MenuScreen) its back command, or the select command, as a soft key
    * or FIRE would; the headless emulator keeps no commands on screen.
    */
   static void command(GameDriver g, List list, boolean back) throws Exception {
      Method m = Displayable.class.getDeclaredMethod("getCommandListener");
      m.setAccessible(true);
      Object menu = m.invoke(list);
      ((CommandListener) menu).commandAction(back ? (Command) g.get(menu, "back") : List.SELECT_COMMAND, list);
   }

   @Test
   public void listOpenBackExit() throws Exception {
      Message.addListener(new MessageListener() {
         public void showMessage(int level, String title, String text, Throwable t) {
            requests.append(text).append('\n');
         }
      });
      GameDriver g = GameDriver.start();
      g.press(GameDriver.SOFT_LEFT);
      g.waitState(50, 10000);
      g.press(GameDriver.FIRE);
      g.waitState(45, 10000);
      g.press(GameDriver.SOFT_RIGHT);
      List list = shown(g);
      assertNotNull("the list is shown", list);
      // The list shows as screen 99 starts loading; backing out before that load ends (about a
      // second) would let it end on the blank screen 99. A player reading the list waits that long.
      g.waitState(99, 10000);
      assertEquals(3, list.size());
      for (int i = 0; i < 3; i++) {
         assertNotNull("icon " + i, list.getImage(i));
      }
      list.setSelectedIndex(1, true);
      command(g, list, false);
      for (int i = 0; i < 50 && requests.indexOf("resId=YOUR_RES_ID_1&") < 0; i++) {
         Thread.sleep(100);
      }
      assertTrue("URL of entry 1 requested", requests.indexOf("resId=YOUR_RES_ID_1&") >= 0);
      command(g, list, true);
      g.waitState(45, 10000);
      Display d = Display.getDisplay((MIDlet) g.midlet);
      for (int i = 0; i < 50 && d.getCurrent() != g.canvas; i++) {
         Thread.sleep(100);
      }
      assertTrue("the game is shown again", d.getCurrent() == g.canvas);

      for (int i = 0; i < 4; i++) {
         g.press(GameDriver.DOWN);
      }
      g.press(GameDriver.FIRE);
      g.press(GameDriver.FIRE);
      list = shown(g);
      assertEquals("exit mode: one title", 1, list.size());
      command(g, list, true);
      for (int i = 0; i < 50 && MIDletBridge.getCurrentMIDlet() == g.midlet; i++) {
         Thread.sleep(100);
      }
      assertTrue("the loop ended", ((Boolean) g.get("GameCanvas", "stopped")).booleanValue());
      assertTrue("the program ended", MIDletBridge.getCurrentMIDlet() != g.midlet);
   }
}
