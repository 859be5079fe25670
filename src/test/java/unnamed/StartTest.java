/*
 * Launches the game and follows its state from boot through the splash to the sound prompt. The
 * splash is sampled every 60 ms at the screen centre, and each sample is compared with the centre
 * colours of the two logo images.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;

public class StartTest {
   /** Fill colour of a placeholder logo: its centre pixel. */
   static int centre(String png) throws Exception {
      java.awt.image.BufferedImage i = ImageIO.read(new File("target/classes/" + png));
      // Masking off alpha lets these colours compare equal to frame pixels, which are masked the
      // same way.
      return i.getRGB(i.getWidth() / 2, i.getHeight() / 2) & 0xFFFFFF;
   }

   /** Boot (49), the splash (1) drawing its two logos one after the other, the sound prompt (2). */
   @Test
   public void bootSplashThenSoundPrompt() throws Exception {
      GameDriver g = GameDriver.launch();
      long end = System.currentTimeMillis() + 20000;
      while (g.state() != 1 && System.currentTimeMillis() < end) {
         Thread.sleep(5);
      }
      assertEquals(1, g.state());
      assertEquals("the splash is entered from boot", 49, g.getInt(g.canvas, "leavingScreen"));
      int first = centre("qq_logo.png"), second = centre("g9.png");
      int seen = 0;
      while (g.state() == 1) {
         // Index 160 * 240 + 120 is row 160, column 120 of a 240-wide frame; seen advances only on
         // the first logo's colour and then the second's, so a reversed order counts as 1.
         int c = g.frame()[160 * 240 + 120] & 0xFFFFFF;
         if (c == first && seen == 0 || c == second && seen == 1) {
            seen++;
         }
         Thread.sleep(60);
      }
      assertEquals("both logos, in order", 2, seen);
      g.waitState(2, 10000);
      assertEquals(1, g.getInt(g.canvas, "leavingScreen"));
      Thread.sleep(1000);
      assertEquals("the prompt waits for an answer", 2, g.state());
   }
}
