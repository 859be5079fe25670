package unnamed;

/**
 * Both start off until something sets them.
 */
public final class GameFlags {
   public static boolean musicEnabled = false;
   public static boolean soundEnabled = false;
}
