package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the game music. Track n is the resource /music&lt;n&gt;.wav; a track with no
 * file, or a machine with no sound device, stays silent.
 */
public final class MusicPlayer {
   /**
    * True while open sets up a player; GameCanvas leaves music requests pending meanwhile.
    */
   public static boolean active;
   private static Player player;

   /**
    * Stops the current track and plays the given one; loops -1 repeats it forever.
    */
   public static synchronized void open(int track, int loops) {
      stopAll();
      InputStream in = MusicPlayer.class.getResourceAsStream("/music" + track + ".wav");
      if (in == null) {
         return;
      }
      active = true;
      try {
         player = Manager.createPlayer(in, "audio/x-wav");
         player.setLoopCount(loops);
         player.start();
      } catch (Throwable e) {
         // No sound device: stay silent.
         stopAll();
      }
      active = false;
   }

   /**
    * No track (or sound off): silence.
    */
   public static void openDefault() {
      stopAll();
   }

   /**
    * Stops and releases the current track, if any.
    */
   public static synchronized void stopAll() {
      if (player != null) {
         try {
            player.close();
         } catch (Throwable e) {
         }
         player = null;
      }
   }
}
