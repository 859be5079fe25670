/*
 * Holds two global static switches, for debug warnings and sound, both off by default.
 */
package unnamed;

public final class GameFlags {
   public static boolean debugWarnings = false;
   public static boolean soundEnabled = false;
}
