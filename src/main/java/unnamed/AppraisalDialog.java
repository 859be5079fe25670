/*
 * Runs an appraisal as a dialog with a progress bar. The constructor wraps the text to fit inside
 * the box and sizes the box around the text, the bar and one tip row. Each `paint` draws the box,
 * the bar filled to `progress` percent and a tip that changes on every frame. Each `update` adds 5
 * to `progress`. When it is exactly 100, `update` clears the dialog stack, tries to add the result
 * item to the bag and pushes a message based on what `add` returned.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class AppraisalDialog implements GameScreen {
   public int frame;
   private int x;
   private int y;
   private String[] lines;
   private int width;
   private int height;
   /**
    * Static, so the most recently constructed dialog sets it for every instance.
    */
   public static int barHeight;
   private int progress;
   private String[] tips;

   public AppraisalDialog(String text, String[] tips, int x, int width) {
      this.x = x;
      this.width = width;
      this.lines = TextRenderer.wrapText(GameCanvas.font, text, this.width - 16);
      this.tips = tips;
      barHeight = GameCanvas.font.getHeight() + 4;
      // Adds a 5 px top margin, (lines + 1) rows of font height + 1, two 5 px gaps, 20 px for the
      // tip and the bar. For example, with font height 12 and 2 lines: 5 + 39 - 1 + 5 + 20 + 16 =
      // 84, so y = (320 - 84) >> 1 = 118, because `-` binds tighter than `>>`.
      this.height = 5 + (this.lines.length + 1) * (GameCanvas.font.getHeight() + 1) - 1 + 5 + 20 + barHeight;
      // centre vertically on the 320-pixel screen
      this.y = 320 - this.height >> 1;
   }

   public final void paint(Graphics graphics) {
      ++this.frame;
      GameCanvas.drawFrame(graphics, this.x, this.y, this.width, this.height);
      int textY = this.y + 5;

      for(int i = 0; i < this.lines.length; ++i) {
         TextRenderer.drawText(graphics, this.lines[i], this.x + this.width / 2, textY + (GameCanvas.font.getHeight() + 1) * i, 17, 7426864, 16777215);
      }

      int barY = 5 + textY + this.lines.length * (GameCanvas.font.getHeight() + 1);
      int barWidth = this.width - 10;
      graphics.setColor(10975288);
      graphics.fillRect(this.x + 5, barY, barWidth, barHeight);
      graphics.setColor(14135397);
      // Inner fill inset 1 px. Example: width 200 gives barWidth 190, and progress 50 fills 188 *
      // 50 / 100 = 94 px.
      graphics.fillRect(this.x + 6, barY + 1, (barWidth - 2) * this.progress / 100, barHeight - 2);
      int tipY = 5 + barHeight + barY + 5;
      graphics.setColor(5061168);
      graphics.fillRect(this.x + 11, tipY - 3, this.width - 22, GameCanvas.font.getHeight() + 1 * this.tips.length - 1 + 6);
      graphics.setColor(14858345);
      // `frame` rises on every paint, so the tip changes each frame; `tips` must be non-empty or
      // the modulo throws.
      graphics.drawString(this.tips[this.frame % this.tips.length], this.x + this.width / 2, tipY, 17);
   }

   public final void update() {
      if (this.progress == 100) {
         GameCanvas.dialogStack.removeAllElements();
         // When `add` returns false, the completion message naming the item is shown and
         // `consume(11)` runs. Otherwise a different message is pushed.
         if (!GameCanvas.bag.add(GameCanvas.itemTemplates[GameCanvas.appraisalResult].copy())) {
            MessageScreen message = new MessageScreen(new StringBuffer().append("Giám định hoàn thành , đạt được ").append(GameCanvas.itemTemplates[GameCanvas.appraisalResult].name).toString());
            GameCanvas.bag.consume(11);
            GameCanvas.dialogStack.push(message);
            return;
         }

         MessageScreen message = new MessageScreen("Vật phẩm đã đầy .");
         GameCanvas.dialogStack.push(message);
      }

      this.progress += 5;
   }
}
