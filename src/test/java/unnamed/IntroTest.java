/*
 * Answers the sound prompt with left soft, which turns music on and starts the intro's track. A
 * RIGHT press then skips the intro to the menu before its last phase, and the menu's track is
 * opened next.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class IntroTest {
   /** Left soft turns music on (the intro's track), any key skips the intro to the menu. */
   @Test
   public void leftSoftKeyMusicOnThenAnyKeySkipsIntro() throws Exception {
      // Records each resource the game opens, so that the order of the tracks can be compared.
      Vector opened = SoundPromptTest.traceResources();
      GameDriver g = GameDriver.start();
      g.press(GameDriver.SOFT_LEFT);
      g.waitState(50, 5000);
      assertTrue(SoundPromptTest.sound(g));
      MainMenuTest.expect("the intro's track", "[/music1.wav]", () -> opened.toString());
      // RIGHT serves as the "any key" that skips the intro.
      g.press(GameDriver.RIGHT);
      g.waitState(45, 5000);
      Object intro = g.get("GameCanvas", "introScene");
      assertTrue("left before the intro's last phase", g.getInt(intro, "phase") < 4);
      MainMenuTest.expect("the menu's track", "[/music1.wav, /music2.wav]", () -> opened.toString());
   }
}
