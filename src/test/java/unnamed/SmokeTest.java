package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SmokeTest {
   @Test
   public void startsToMenu() throws Exception {
      GameDriver g = GameDriver.start();
      g.press(GameDriver.SOFT_LEFT);
      g.waitState(50, 5000);
      g.press(GameDriver.FIRE);
      g.waitState(45, 8000);
      assertEquals(45, g.state());
   }
}
