/*
 * Plays the opening sequence as a five-phase state machine, where each `render` call draws one
 * frame and moves the state on. Phase 0 scrolls the wrapped title up from below the screen and
 * holds it. Phases 1 to 3 each slide two images for 16 frames while still copies stay at their
 * start points. Phase 4 fades to white and then hands over to the title menu. `load` must run
 * before `render` so that `titleLines` exists, and `init` resets the scroll and phase. `skipIntro`
 * can jump to the menu at any time.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class IntroScene {
   /**
    * Top y of the first title line; `init` starts it one font height below the 320 px screen.
    */
   private int scrollY;
   private String[] titleLines;
   private int titleHeight;
   /**
    * Each array holds {x, y}. The Pos arrays move each frame, and the Start arrays hold the
    * phase's first position, where the still copy is drawn 10 px higher.
    */
   private int[] imageAPos = new int[2];
   private int[] imageBPos = new int[2];
   private int[] imageAStart = new int[2];
   private int[] imageBStart = new int[2];
   private int frameCount;
   /**
    * Values 0 to 4; any other value draws nothing.
    */
   private int phase;
   /**
    * Overlay alpha from 0 to 255, used only in phase 4.
    */
   private int fadeAlpha;

   /**
    * Leaves positions and fadeAlpha alone because each phase transition sets them itself.
    */
   public final void init() {
      this.scrollY = 320 + GameCanvas.font.getHeight();
      this.phase = 0;
      this.frameCount = 0;
   }

   public final void load() {
      GameCanvas.loadPortraits();
      GameCanvas.getImage(36);
      GameCanvas.getImage(37);
      GameCanvas.getImage(35);
      GameCanvas.getImage(38);
      GameCanvas.getImage(40);
      GameCanvas.getImage(39);
      this.titleLines = TextRenderer.wrapText(GameCanvas.font, "Loạn Thế Tam Quốc", 216);
      // Height of the title block with no gap after the last line. For example, 2 lines at font
      // height 12 give 2 * 13 - 1 = 25.
      this.titleHeight = this.titleLines.length * (GameCanvas.font.getHeight() + 1) - 1;
      GameCanvas.preloadImages();
   }

   /**
    * Clears the same six image ids that `load` requests. It is static, so it can be called without
    * an instance.
    */
   public static void unloadResources() {
      GameCanvas.releasePortraits();
      GameCanvas.clearImage(36);
      GameCanvas.clearImage(37);
      GameCanvas.clearImage(35);
      GameCanvas.clearImage(38);
      GameCanvas.clearImage(40);
      GameCanvas.clearImage(39);
   }

   public final void render(Graphics graphics) {
      switch(this.phase) {
      case 0:
         graphics.setColor(0);
         graphics.fillRect(0, 0, 240, 320);
         graphics.setColor(16777215);

         for(int line = 0; line < this.titleLines.length; ++line) {
            graphics.drawString(this.titleLines[line], 12, this.scrollY + line * (GameCanvas.font.getHeight() + 1), 20);
         }

         // Scrolls 5 px per frame while the bottom of the block is at or below y 240. For example,
         // 332 + 25 = 357 needs 24 steps to drop under 240.
         if (this.scrollY + this.titleHeight >= 240) {
            this.scrollY -= 5;
         } else {
            // Post-increment, so it holds for 16 frames (counts 0 to 15) and switches on the 17th.
            if (this.frameCount++ <= 15) {
               return;
            }

            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 240, 320);
            this.imageAPos[0] = 140;
            this.imageAPos[1] = 150;
            this.imageBPos[0] = 100;
            this.imageBPos[1] = 298;
            // The start copies freeze the positions where the still images stay for the whole
            // phase.
            this.imageAStart[0] = this.imageAPos[0];
            this.imageAStart[1] = this.imageAPos[1];
            this.imageBStart[0] = this.imageBPos[0];
            this.imageBStart[1] = this.imageBPos[1];
            this.frameCount = 0;
            this.phase = 1;
         }
         break;
      case 1: {
         graphics.setColor(0);
         graphics.fillRect(0, 0, 240, 320);
         graphics.setColor(16777215);
         // Two white strips, 30 px tall, lie behind the two image rows.
         graphics.fillRect(0, 110, 240, 30);
         graphics.fillRect(0, 258, 240, 30);
         Image movingA = GameCanvas.getImage(43);
         Image movingB = GameCanvas.getImage(42);
         Image staticA = GameCanvas.getImage(36);
         Image staticB = GameCanvas.getImage(37);
         // Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT, so the still and moving images meet at
         // their start x.
         graphics.drawImage(staticA, this.imageAStart[0], this.imageAStart[1] - 10, 36);
         graphics.drawImage(staticB, this.imageBStart[0], this.imageBStart[1] - 10, 40);
         GameCanvas.drawImageRegion(graphics, movingA, 0, 0, movingA.getWidth(), movingA.getHeight(), Sprite.TRANS_MIRROR, this.imageAPos[0], this.imageAPos[1], 40);
         graphics.drawImage(movingB, this.imageBPos[0], this.imageBPos[1], 36);
         this.imageAPos[0] -= 2;
         this.imageBPos[0] += 2;
         ++this.frameCount;
         // Pre-increment, so each sliding phase draws 16 frames and switches at the end of the
         // 16th.
         if (this.frameCount <= 15) {
            return;
         }

         graphics.setColor(16777215);
         graphics.fillRect(0, 0, 240, 320);
         // Swaps the x values of the two images from phase 1 and reverses the direction of motion
         // in phase 2.
         this.imageAPos[0] = 100;
         this.imageAPos[1] = 150;
         this.imageBPos[0] = 140;
         this.imageBPos[1] = 298;
         this.imageAStart[0] = this.imageAPos[0];
         this.imageAStart[1] = this.imageAPos[1];
         this.imageBStart[0] = this.imageBPos[0];
         this.imageBStart[1] = this.imageBPos[1];
         this.frameCount = 0;
         this.phase = 2;
         break;
      }
      case 2: {
         graphics.setColor(0);
         graphics.fillRect(0, 0, 240, 320);
         graphics.setColor(16777215);
         graphics.fillRect(0, 110, 240, 30);
         graphics.fillRect(0, 258, 240, 30);
         Image movingA = GameCanvas.getImage(47);
         Image movingB = GameCanvas.getImage(45);
         Image staticA = GameCanvas.getImage(39);
         Image staticB = GameCanvas.getImage(38);
         graphics.drawImage(staticA, this.imageAStart[0], this.imageAStart[1] - 10, 40);
         graphics.drawImage(staticB, this.imageBStart[0], this.imageBStart[1] - 10, 36);
         graphics.drawImage(movingA, this.imageAPos[0], this.imageAPos[1], 36);
         GameCanvas.drawImageRegion(graphics, movingB, 0, 0, movingB.getWidth(), movingB.getHeight(), Sprite.TRANS_MIRROR, this.imageBPos[0], this.imageBPos[1], 40);
         this.imageAPos[0] += 2;
         this.imageBPos[0] -= 2;
         ++this.frameCount;
         if (this.frameCount <= 15) {
            return;
         }

         graphics.setColor(16777215);
         graphics.fillRect(0, 0, 240, 320);
         // Phase 3 moves the images vertically, so only y differs from here on, and the vertical
         // strips use these unchanged x values.
         this.imageAPos[0] = 140;
         this.imageAPos[1] = 170;
         this.imageBPos[0] = 100;
         this.imageBPos[1] = 278;
         this.imageAStart[0] = this.imageAPos[0];
         this.imageAStart[1] = this.imageAPos[1];
         this.imageBStart[0] = this.imageBPos[0];
         this.imageBStart[1] = this.imageBPos[1];
         this.frameCount = 0;
         this.phase = 3;
         break;
      }
      case 3: {
         graphics.setColor(0);
         graphics.fillRect(0, 0, 240, 320);
         graphics.setColor(16777215);
         // Vertical strips placed relative to each image's x: 60 to 90 for A at 140, and 140 to
         // 170 for B at 100.
         graphics.fillRect(this.imageAPos[0] - 80, 0, 30, 320);
         graphics.fillRect(this.imageBPos[0] + 40, 0, 30, 320);
         Image movingA = GameCanvas.getImage(41);
         Image movingB = GameCanvas.getImage(46);
         Image staticA = GameCanvas.getImage(35);
         Image staticB = GameCanvas.getImage(40);
         graphics.drawImage(staticA, this.imageAStart[0], this.imageAStart[1] - 10, 36);
         graphics.drawImage(staticB, this.imageBStart[0], this.imageBStart[1] - 10, 40);
         GameCanvas.drawImageRegion(graphics, movingA, 0, 0, movingA.getWidth(), movingA.getHeight(), Sprite.TRANS_MIRROR, this.imageAPos[0], this.imageAPos[1], 40);
         graphics.drawImage(movingB, this.imageBPos[0], this.imageBPos[1], 36);
         this.imageAPos[1] -= 2;
         this.imageBPos[1] += 2;
         ++this.frameCount;
         if (this.frameCount <= 15) {
            return;
         }

         graphics.setColor(16777215);
         graphics.fillRect(0, 0, 240, 320);
         // Positions are not reset, so phase 4 redraws the final phase-3 frame beneath the fade.
         this.frameCount = 0;
         this.fadeAlpha = 0;
         this.phase = 4;
         break;
      }
      case 4: {
         graphics.setColor(0);
         graphics.fillRect(0, 0, 240, 320);
         Image movingA = GameCanvas.getImage(41);
         Image movingB = GameCanvas.getImage(46);
         Image staticA = GameCanvas.getImage(35);
         Image staticB = GameCanvas.getImage(40);
         graphics.drawImage(staticA, this.imageAStart[0], this.imageAStart[1] - 10, 36);
         graphics.drawImage(staticB, this.imageBStart[0], this.imageBStart[1] - 10, 40);
         GameCanvas.drawImageRegion(graphics, movingA, 0, 0, movingA.getWidth(), movingA.getHeight(), Sprite.TRANS_MIRROR, this.imageAPos[0], this.imageAPos[1], 40);
         graphics.drawImage(movingB, this.imageBPos[0], this.imageBPos[1], 36);
         // fade the scene to white
         TextRenderer.fillAlphaRect(graphics, 0, 0, 240, 320, this.fadeAlpha << 24 | 16777215);
         // Alpha climbs 0, 30, ..., 240 and then clamps 270 to 255, so the phase ends on its 9th
         // frame.
         this.fadeAlpha += 30;
         if (this.fadeAlpha > 255) {
            this.fadeAlpha = 255;
         }

         ++this.frameCount;
         if (this.fadeAlpha != 255) {
            return;
         }

         graphics.setColor(16777215);
         graphics.fillRect(0, 0, 240, 320);
         this.frameCount = 0;
         // `phase` stays at 4 after the handover.
         GameCanvas.getInstance().fadeInTitleMenu(0);
         break;
      }
      default:
         break;
      }

   }

   /**
    * Jumps to the title menu on any key press without changing `phase` or other state.
    */
   public final void skipIntro() {
      if (GameCanvas.anyPressed()) {
         GameCanvas.getInstance().fadeInTitleMenu(0);
      }
   }
}
