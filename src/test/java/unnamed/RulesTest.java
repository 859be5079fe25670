package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules of the start and of saves, on the test's own copy of the classes (one game for the Font and the record store). */
public class RulesTest {
   static GameDriver g;

   @BeforeClass
   public static void startGame() throws Exception {
      g = GameDriver.start();
   }

   /** Formula.evaluate: precedence, left to right, parentheses, the exp curve as the game builds it. */
   @Test
   public void evaluate() {
      assertEquals(14, Formula.evaluate("2+3*4"));
      assertEquals(17, Formula.evaluate("20-6/2"));
      assertEquals(10, Formula.evaluate("20-6-4"));
      assertEquals(2, Formula.evaluate("100/10/5"));
      assertEquals(6, Formula.evaluate("7/2*2"));
      assertEquals(20, Formula.evaluate("(2+3)*4"));
      assertEquals(120, Formula.evaluate("12*(3+(8-1))"));
      int[] need = {10, 25, 45, 70, 100};
      for (int lv = 1; lv <= 5; lv++) {
         assertEquals(need[lv - 1], Formula.evaluate(TextRenderer.replace("Lv", "" + lv, "5*Lv*(Lv+3)/2")));
      }
   }

   /** TextRenderer.wrapText: '^' and '\n' break and are dropped, lines end past the width less one wide character, null. */
   @Test
   public void wrapText() throws Exception {
      Font f = (Font) g.get("GameCanvas", "font");
      assertEquals(0, TextRenderer.wrapText(f, null, 100).length);
      assertEquals(0, TextRenderer.wrapText(f, "", 100).length);
      assertArrayEquals(new String[]{"ab", "cd", "", "ef"}, TextRenderer.wrapText(f, "ab^cd\n^ef^", 200));
      String text = "xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx";
      int room = 60 - f.charWidth('\u6c49');
      String[] lines = TextRenderer.wrapText(f, text, 60);
      StringBuffer all = new StringBuffer();
      for (int i = 0; i < lines.length; i++) {
         all.append(lines[i]);
         if (i < lines.length - 1) {
            String l = lines[i];
            assertTrue(l, f.stringWidth(l) > room && f.stringWidth(l.substring(1)) <= room);
         }
      }
      assertTrue(lines.length > 2);
      assertEquals(text, all.toString());
   }

   /** SaveStore: memory until save, the record's round trip, overwrite, delete, no store. */
   @Test
   public void saveStoreRoundTrip() {
      SaveStore s = new SaveStore("RT");
      assertNull(s.getData());
      s.setData(new int[]{0, -1, Integer.MAX_VALUE, Integer.MIN_VALUE, 123456});
      assertNull("setData writes nothing", load("RT"));
      s.save();
      assertArrayEquals(new int[]{0, -1, Integer.MAX_VALUE, Integer.MIN_VALUE, 123456}, load("RT"));
      s.setData(new int[]{7});
      s.save();
      assertArrayEquals(new int[]{7}, load("RT"));
      assertNull("another slot", load("RT2"));
      s.delete();
      assertNull(s.getData());
      assertNull(load("RT"));
   }

   static int[] load(String name) {
      SaveStore s = new SaveStore(name);
      s.load();
      return s.getData();
   }
}
