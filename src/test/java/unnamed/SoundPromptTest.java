package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

public class SoundPromptTest {
   /**
    * Records the resources the game's classes open, such as the music tracks /music&lt;n&gt;.wav that
    * MusicPlayer.open plays (there is no sound device here, so a track shows only as opened).
    */
   static Vector traceResources() {
      final Vector opened = new Vector();
      MIDletResourceLoader.traceResourceLoading = true;
      Logger.addAppender(new LoggerAppender() {
         public void append(LoggingEvent e) {
            if ("Loading MIDlet resource".equals(e.getMessage())) {
               opened.addElement(e.getData());
            }
         }
      });
      return opened;
   }

   static boolean sound(GameDriver g) throws Exception {
      return ((Boolean) g.get("GameCanvas", "soundOn")).booleanValue();
   }

   /** Right soft turns music off; no track plays until sound is switched on (options). */
   @Test
   public void rightSoftKeyTurnsMusicOff() throws Exception {
      Vector opened = traceResources();
      GameDriver g = GameDriver.start();
      g.press(GameDriver.SOFT_RIGHT);
      g.waitState(50, 5000);
      assertFalse(sound(g));
      g.press(GameDriver.FIRE);
      g.waitState(45, 5000);
      Thread.sleep(1000);
      assertEquals("no track with sound off", "[]", opened.toString());
      g.press(GameDriver.DOWN);
      g.press(GameDriver.FIRE);
      g.waitState(46, 5000);
      g.press(GameDriver.FIRE);
      MainMenuTest.expect("sound on: the menu's track", "[/music2.wav]", () -> opened.toString());
      assertTrue(sound(g));
   }
}
