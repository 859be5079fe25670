/*
 * Drives a new game past the entry event to the trainer, opens the choice dialog (screen 44),
 * picks the second option, then checks the trainer's reply and that no stones reached the bag.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The trainer's choice dialog (44) activates the chosen option's target. */
public class ChoiceDialogTest {
   @Test
   public void secondOptionRunsItsTarget() throws Exception {
      final GameDriver g = Play.newGame();
      Play.waitFor("entry event", 20000, () -> Play.flag(g, "dialogOpen"));
      Play.finishEvent(g);
      // the trainer stands at (128, 272)
      Play.walk(g, GameDriver.LEFT, "x", 140);
      Play.walk(g, GameDriver.UP, "y", 300);
      g.press(GameDriver.FIRE);
      g.waitState(44, 5000);
      assertArrayEquals(new String[]{"Có", "Không"}, (String[]) g.get("GameCanvas", "dialogOptions"));
      // "Không" activates hidden trigger 11 (event 3), not 10 (event 2, which gives stones)
      g.press(GameDriver.DOWN);
      g.press(GameDriver.FIRE);
      // Choosing returns to play (screen 10) before the chosen target's event opens its own
      // dialog.
      g.waitState(10, 5000);
      Play.waitFor("trainer's line", 5000, () -> Play.flag(g, "dialogOpen"));
      assertEquals("Võ sư", g.get("GameCanvas", "dialogTitle"));
      assertEquals("Khi nào muốn thì quay lại.", g.get("GameCanvas", "dialogText"));
      Play.finishEvent(g);
      Object bag = g.get("GameCanvas", "bag");
      // Zero of item 2 shows the stone-giving event never ran.
      assertEquals(0, ((Integer) g.call(bag, "countById", new Object[]{new Integer(2)})).intValue());
   }
}
