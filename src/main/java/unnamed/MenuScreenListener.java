package unnamed;

import javax.microedition.lcdui.Display;

/**
 * Called back by MenuScreen when its list is left. Mode 0 returns to the main menu; mode 1 (the
 * exit list) ends the program.
 */
public final class MenuScreenListener {
   private final GameCanvas canvas;
   private final int mode;

   public MenuScreenListener(GameCanvas canvas, int mode) {
      this.canvas = canvas;
      this.mode = mode;
   }

   /**
    * Frees the menu images and texts, then either stops the game loop, which calls Main.quit, or
    * shows the canvas again on screen 45.
    */
   public void menuClosed() {
      this.canvas.releaseMenuResources();
      if (this.mode == 1) {
         GameCanvas.stopped = true;
         return;
      }
      Display.getDisplay(GameCanvas.game).setCurrent(this.canvas);
      this.canvas.fadeInTitleMenu(0);
   }
}
