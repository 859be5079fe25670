package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Scene 0's entry event, then walking, blocking cells, the camera and the scrolled map. */
public class PlayWalkTest {
   static final int GRASS = 0x60A050, WALL = 0x707070;

   @Test
   public void entryEventThenWalk() throws Exception {
      final GameDriver g = Play.newGame();
      // op 9 (fade-in) holds the event until the transition ends; the caption comes after it
      Play.waitFor("caption", 15000, () -> Play.flag(g, "timedDialogOn")
            && "Làng Thanh Thủy".equals(g.get("GameCanvas", "dialogText")));
      Play.waitFor("first line", 15000, () -> Play.flag(g, "dialogOpen"));
      assertEquals("Hiệp khách", g.get("GameCanvas", "dialogTitle"));
      assertEquals(41, g.getInt("GameCanvas", "dialogIcon"));
      assertTrue(((String) g.get("GameCanvas", "dialogText")).startsWith("Đây là làng"));
      // the portrait is drawn with its bottom right at (240, 280)
      Image portrait = (Image) g.call("GameCanvas", "getImage", new Object[]{new Integer(41)});
      int[] px = new int[1];
      portrait.getRGB(px, 0, 1, 32, 48, 1, 1);
      assertEquals(px[0] & 0xFFFFFF, g.frame()[232 * 240 + 208] & 0xFFFFFF);
      Play.nextLine(g);
      assertTrue(((String) g.get("GameCanvas", "dialogText")).startsWith("Trước hết"));
      Play.nextLine(g);
      Play.waitFor("notice", 5000, () -> Play.flag(g, "noticeOn"));
      assertTrue(((String[]) g.get("GameCanvas", "noticeLines"))[0].startsWith("Phím mũi tên"));
      Play.finishEvent(g);
      assertEquals(1, ((short[]) g.get("GameCanvas", "scriptVars"))[11]);

      Object hero = Play.hero(g);
      assertEquals(160, g.getInt(hero, "x"));
      assertEquals(352, g.getInt(hero, "y"));
      assertEquals(40, g.getInt("GameCanvas", "cameraX"));
      // pillar cell (14, 9) and the grass beside it, as drawn through the camera
      assertEquals(WALL, Play.worldPixel(g, 232, 152));
      assertEquals(GRASS, Play.worldPixel(g, 200, 152));

      // the camera eases towards the hero (centred, clamped 20 px inside the map) to within a pixel
      assertTrue(Play.walk(g, GameDriver.LEFT, "x", 120) <= 120);
      Play.waitFor("camera at the left", 5000, () -> g.getInt("GameCanvas", "cameraX") <= 21);
      // the right wall (column 19 from x 304) stops the 12 px foot box at x 296, short of the map edge
      assertEquals(296, Play.walk(g, GameDriver.RIGHT, "x", 400));
      final int y = Play.walk(g, GameDriver.UP, "y", 200);
      assertTrue(y <= 200);
      Play.waitFor("camera on the hero", 5000, () -> g.getInt("GameCanvas", "cameraX") >= 58
            && Math.abs(y - 160 - g.getInt("GameCanvas", "cameraY")) <= 1);
      assertEquals(WALL, Play.worldPixel(g, 232, 152));
      assertEquals(GRASS, Play.worldPixel(g, 200, 152));
      // the bottom wall (row 24 from y 384) stops it at y 380
      assertEquals(380, Play.walk(g, GameDriver.DOWN, "y", 500));
      Play.waitFor("camera at the bottom", 5000, () -> g.getInt("GameCanvas", "cameraY") >= 58);
   }
}
