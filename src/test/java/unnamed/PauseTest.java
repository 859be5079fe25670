package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/**
 * Another screen taking the display (as an incoming call does) hides the canvas: play
 * pauses (51) and stays paused, keys aside, until the back key (right soft) returns to play.
 */
public class PauseTest {
   @Test
   public void hideAndResume() throws Exception {
      GameDriver g = GameDriver.start();
      CombatTest.newGame(g);
      Object hero = g.get("Actor", "player");
      Display d = Display.getDisplay((MIDlet) g.midlet);
      d.setCurrent(new Form("call"));
      g.waitState(51, 5000);
      d.setCurrent((javax.microedition.lcdui.Displayable) g.canvas);
      int y = g.getInt(hero, "y");
      g.hold(GameDriver.DOWN, 500);
      g.press(GameDriver.FIRE);
      assertEquals(51, g.state());
      assertEquals("the world stood still", y, g.getInt(hero, "y"));
      g.press(GameDriver.SOFT_RIGHT);
      g.waitState(10, 5000);
      g.hold(GameDriver.DOWN, 500);
      assertEquals("play goes on", true, g.getInt(hero, "y") > y);
   }
}
