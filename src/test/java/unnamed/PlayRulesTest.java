package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules of the event script's arithmetic, comparisons and jumps; packed-file entries. */
public class PlayRulesTest {
   static GameDriver g;

   @BeforeClass
   public static void start() throws Exception {
      g = GameDriver.start();   // stays on the sound prompt: no script runs there
   }

   static int calc(int a, int op, int b) throws Exception {
      return ((Short) g.call("GameCanvas", "calc", new Object[]{new Integer(a), new Integer(op), new Integer(b)})).intValue();
   }

   static boolean compare(int a, int op, int b) throws Exception {
      return ((Boolean) g.call("GameCanvas", "compare", new Object[]{new Integer(a), new Integer(op), new Integer(b)})).booleanValue();
   }

   @Test
   public void arithmetic() throws Exception {
      // op 0 operators: = + - * / % + abs & | ^ ~ << >>, and an unknown one keeps the value
      int[] want = {3, 23, 17, 60, 6, 2, 23, 3, 0, 23, 23, -4, 160, 2, 20};
      for (int op = 0; op < want.length; op++) {
         assertEquals("operator " + op, want[op], calc(20, op, op == 7 ? -3 : 3));
      }
      assertEquals(-32768, calc(-32767, 2, 1));
      assertEquals(32767, calc(32766, 1, 1));
      try {
         calc(32767, 1, 1);
         fail("no overflow error");
      } catch (NumberFormatException e) {
         // results over 32767 throw
      }
      try {
         calc(5, 4, 0);
         fail("no division error");
      } catch (ArithmeticException e) {
         // dividing by zero throws
      }
   }

   @Test
   public void comparisons() throws Exception {
      // op 1 comparisons < <= > >= == !=, then an unknown one, each of 4, 5, 6 against 5
      String want = "TFF TTF FFT FTT FTF TFT FFF";
      StringBuffer got = new StringBuffer();
      for (int op = 0; op < 7; op++) {
         for (int a = 4; a < 7; a++) {
            got.append(compare(a, op, 5) ? 'T' : 'F');
         }
         got.append(op < 6 ? " " : "");
      }
      assertEquals(want, got.toString());
   }

   @Test
   public void scriptBranchesAndJumps() throws Exception {
      short[] vars = (short[]) g.get("GameCanvas", "scriptVars");
      for (int v = 20; v < 26; v++) {
         vars[v] = 0;
      }
      g.set("GameCanvas", "gold", new Integer(1234));
      short[][] event = {
            {0, 20, 0, 0, 7},          // 0: v20 = 7
            {0, 20, 3, 0, 6},          // 1: v20 *= 6
            {0, 21, 0, 0, 5},          // 2: v21 = 5
            {0, 20, 2, 1, 0, 21},      // 3: v20 -= v21 (37)
            {1, 20, 4, 0, 37, 6},      // 4: if v20 == 37 go on, else resume at 7
            {0, 22, 1, 0, 1},          // 5: v22 += 1
            {2, 8},                    // 6: jump: resume at 9
            {0, 22, 0, 0, 99},         // 7
            {0, 22, 0, 0, 98},         // 8
            {1, 20, 0, 1, 0, 21, 11},  // 9: if v20 < v21 go on, else resume at 12
            {0, 23, 0, 0, 1},          // 10
            {0, 23, 0, 0, 2},          // 11
            {1, 5, 4, 0, 1234, 13},    // 12: if gold (var 5, read live) == 1234
            {0, 24, 0, 0, 1},          // 13
            {0, 25, 0, 0, 1}};         // 14: the last instruction never runs
      g.set("GameCanvas", "scriptEvents", new short[][][]{event});
      g.call("GameCanvas", "startScript", new Object[]{new Integer(0), new Integer(0)});
      g.call("GameCanvas", "stepScript", new Object[0]);
      assertArrayEquals(new short[]{37, 5, 1, 0, 1, 0}, new short[]{vars[20], vars[21], vars[22], vars[23], vars[24], vars[25]});
      assertFalse(((Boolean) g.get("GameCanvas", "scriptRunning")).booleanValue());
   }

   @Test
   public void packedEntries() throws Exception {
      // u16 N, N x {s32 end, s16 share = -1}, then the entries back to back
      String[] files = {"c.bin", "p0.bin", "a.bin", "ai.bin"};
      for (int f = 0; f < files.length; f++) {
         byte[] all = Files.readAllBytes(new File("target/classes", files[f]).toPath());
         int n = (all[0] & 0xFF) << 8 | all[1] & 0xFF, base = 2 + 6 * n, start = 0;
         for (int k = 0; k < n; k++) {
            int end = ((Integer) g.call("GameCanvas", "readInt", new Object[]{all, new Integer(2 + 6 * k), new Integer(4)})).intValue();
            DataInputStream in = (DataInputStream) g.call("GameCanvas", "openPackedEntry", new Object[]{"/" + files[f], new Integer(k)});
            int size = ((Integer) g.call("GameCanvas", "entrySize", new Object[]{new Integer(k)})).intValue();
            assertEquals(files[f] + " " + k, end - start, size);
            byte[] got = new byte[size];
            in.readFully(got);
            in.close();
            byte[] want = new byte[size];
            System.arraycopy(all, base + start, want, 0, size);
            assertArrayEquals(files[f] + " " + k, want, got);
            start = end;
         }
      }
   }
}
