package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** FIRE on the old man runs his event: a quest with its marker arrow, items and gold. */
public class NpcTalkTest {
   @Test
   public void oldManGivesQuestItemsAndGold() throws Exception {
      final GameDriver g = Play.newGame();
      Play.waitFor("entry event", 20000, () -> Play.flag(g, "dialogOpen"));
      Play.finishEvent(g);
      // the old man stands at (64, 272): walk left, then up until he is within reach in front
      Play.walk(g, GameDriver.LEFT, "x", 72);
      Play.walk(g, GameDriver.UP, "y", 300);
      assertFalse(Play.flag(g, "scriptRunning"));
      Object bag = g.get("GameCanvas", "bag");
      assertEquals(0, g.getInt("GameCanvas", "gold"));
      assertEquals(null, g.get("GameCanvas", "currentMission"));

      g.press(GameDriver.FIRE);
      Play.waitFor("his line", 5000, () -> Play.flag(g, "dialogOpen"));
      assertEquals("Lão nhân", g.get("GameCanvas", "dialogTitle"));
      assertEquals(46, g.getInt("GameCanvas", "dialogIcon"));
      Play.nextLine(g);
      // a paged notice (op 7, icon type 1), closed with FIRE
      Play.waitFor("notice", 5000, () -> Play.flag(g, "noticeOn"));
      assertTrue(((String) g.get("GameCanvas", "textBody")).startsWith("Nhiệm vụ mới"));
      Play.finishEvent(g);

      Object quest = g.get("GameCanvas", "currentMission");
      assertEquals(0, g.getInt(quest, "id"));
      assertTrue(((Boolean) g.get(quest, "active")).booleanValue());
      // the marker points at the gate (actor 9), off screen above: the arrow is drawn at the top edge
      assertTrue(g.get("GameCanvas", "pointerArrow") != null);
      assertSame(g.call("GameCanvas", "findActor", new Object[]{new Integer(9)}), g.get("GameCanvas", "pointerTarget"));
      int[] frame = g.frame();
      int yellow = 0;
      for (int i = 0; i < 240 * 30; i++) {
         yellow += (frame[i] & 0xFFFFFF) == 0xFFFF00 ? 1 : 0;
      }
      assertTrue(yellow > 20);
      // three potions (0), a jade (11) and 1000 gold (35 is gold, not a bag item)
      assertEquals(3, ((Integer) g.call(bag, "countById", new Object[]{new Integer(0)})).intValue());
      assertEquals(1, ((Integer) g.call(bag, "countById", new Object[]{new Integer(11)})).intValue());
      assertEquals(0, ((Integer) g.call(bag, "countById", new Object[]{new Integer(35)})).intValue());
      assertEquals(1000, g.getInt("GameCanvas", "gold"));

      // a second talk takes the branch for var 10 set: one other line and no more gifts
      g.press(GameDriver.FIRE);
      Play.waitFor("second talk", 5000, () -> Play.flag(g, "dialogOpen"));
      assertEquals("Cổng ở phía bắc, sau bọn yêu quái.", g.get("GameCanvas", "dialogText"));
      Play.finishEvent(g);
      assertEquals(1000, g.getInt("GameCanvas", "gold"));
      assertEquals(3, ((Integer) g.call(bag, "countById", new Object[]{new Integer(0)})).intValue());
   }
}
