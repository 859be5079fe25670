/*
 * Exits from the main menu in the running game. Declining the confirmation panel leaves the menu
 * open, and accepting it shows the more-games list, which lists one title in exit mode. The list's
 * Back command then stops the canvas and destroys the MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

public class ExitTest {
   /** Exit: "no" keeps the menu; "yes" shows the more-games list in exit mode, whose back ends the program. */
   @Test
   public void exitConfirmThenListThenEnd() throws Exception {
      GameDriver g = MainMenuTest.toMenu();
      // Two UPs from item 0 wrap past the last item (5) to item 4, the one whose FIRE opens the
      // confirmation panel.
      g.press(GameDriver.UP);
      g.press(GameDriver.UP);
      g.press(GameDriver.FIRE);
      MainMenuTest.expect("confirm", 1, () -> MainMenuTest.panels(g).size());
      // DOWN moves the panel's cursor to "no"; FIRE on it closes the panel and leaves the menu
      // cursor on item 4.
      g.press(GameDriver.DOWN);
      g.press(GameDriver.FIRE);
      MainMenuTest.expect("no", 0, () -> MainMenuTest.panels(g).size());
      // The menu cursor is still on item 4, so FIRE reopens the confirmation. Its FIRE then
      // accepts without a cursor move.
      g.press(GameDriver.FIRE);
      MainMenuTest.expect("confirm", 1, () -> MainMenuTest.panels(g).size());
      g.press(GameDriver.FIRE);
      List list = MainMenuTest.portal(g);
      assertEquals("exit mode lists one title", 1, list.size());
      MainMenuTest.back(g, list);
      assertEquals(Boolean.TRUE, g.get("GameCanvas", "stopped"));
      // Reads the MIDlet class's private destroyed flag by reflection. expect polls it, because
      // the program may end after the Back command has returned.
      Field destroyed = MIDlet.class.getDeclaredField("destroyed");
      destroyed.setAccessible(true);
      MainMenuTest.expect("the MIDlet is destroyed", Boolean.TRUE, () -> destroyed.get(g.midlet));
   }
}
