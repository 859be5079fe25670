package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

/**
 * The MIDlet: creates the one GameCanvas on the first start and shows it.
 */
public class Main extends MIDlet {
   public static GameCanvas canvas;

   protected void startApp() {
      if (canvas == null) {
         canvas = new GameCanvas(this);
      }
      Display.getDisplay(this).setCurrent(canvas);
   }

   protected void pauseApp() {
   }

   protected void destroyApp(boolean unconditional) {
   }

   /**
    * Called by GameCanvas when its loop ends.
    */
   public void quit() {
      destroyApp(true);
      notifyDestroyed();
   }
}
