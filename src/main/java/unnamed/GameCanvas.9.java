/*
 * Holds most of the game's shared state in static fields and runs several subsystems on one
 * canvas. Text paging goes from startTextPaging to paginateText, which wraps one page into
 * wrappedLines; updateTextScroll then reveals the lines over time and drawTextPage draws them. A
 * combo counter counts down and blinks before it expires. Purchases go through getPurchaseError,
 * which checks the offer and stages pendingItems or goldReward, then startPurchase, which submits
 * to billing, then onStateChanged, which applies the reward when billing reports a result. Menu
 * images, texts and URLs are loaded into per-instance arrays, handed to MenuScreen in menuOrder
 * order, and released later.
 */
package unnamed;

import game.Main;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
   public static Font defaultFont = Font.getFont(0, 0, 8);
   public static Font font = defaultFont;
   /**
    * Computed once at class initialisation from the initial font, so it does not follow later
    * changes to font.
    */
   public static final int chineseCharWidth = font.charWidth('中');
   public static final int fontHeight;
   public static Main game;
   public static boolean running;
   public static boolean cancelRequested;
   public static int gameOverTimer;
   public static int mapX;
   public static int frameCounter2;
   public static int menuSelection;
   public static int mapOffsetY;
   public static MapTile currentHero;
   public static int screenState;
   public boolean dirty;
   public static boolean inLoading;
   public boolean hasFocus;
   public int loadProgress = 0;
   public int stage = 1;
   public static boolean eventPending;
   /**
    * Prototype items; the purchase code in this file always calls copy() before changing a count,
    * so the templates keep their own counts.
    */
   public static Item[] itemTemplates;
   public static short[] damageTable;
   public static int altWidth;
   public static int layer1TileW;
   public static int layer1TileH;
   public static int layer1Cells;
   public static String[] textTable;
   public static byte[] byteTable;
   public static int byteIndex;
   public static byte[] byteTableB2;
   public static int objectCount;
   public static int offsetY;
   public static short[] animIndices;
   public static int[] intTable;
   public static MapTile[] drawList;
   public static int drawCount;
   public static boolean inBattle;
   public static boolean textPageActive;
   public static int textPageState;
   /**
    * getPurchaseError compares this against a ceiling before the gold offer can add goldReward.
    */
   public static int gold;
   public static int curMaxMp;
   public static Inventory bag;
   /**
    * Confirmation panels, shop panels and purchase messages are pushed here, and the newest entry
    * sits on top.
    */
   public static Stack dialogStack;
   public static boolean expBoostActive;
   /**
    * Set to 1 after offer 5 succeeds; getPurchaseError refuses offer 5 from then on.
    */
   public static int purchaseDone;
   public static int cursorX;
   public static int cursorY;
   public static int cursorTarget;
   public static boolean dialogPending;
   /**
    * Lines of the current page, rebuilt by paginateText from lineBuffer.
    */
   private static String[] wrappedLines;
   /**
    * Index of the next unread character in textBody, carried from one page to the next.
    */
   private static int textPos2;
   public static Vector lineBuffer;
   private static String textBody;
   private static int textWidth;
   private static int linesLeft;
   private static int linesPerPage2;
   /**
    * Index of the last visible line; -1 right after a new page, so no line shows until the first
    * reveal step.
    */
   private static int revealedLines;
   private static int revealTimer;
   public static int iconId;
   public static int comboCount;
   public static String comboText;
   public static int comboTimer;
   public static IntroScene soundManager;
   public static Billing billing;
   /**
    * closeOnActivate and cancelPending are always written together through setCloseFlag.
    */
   public static boolean closeOnActivate;
   public static boolean cancelPending;
   /**
    * Staged by getPurchaseError and added to the bag by onStateChanged when offers 2 to 5 succeed.
    */
   public static Item[] pendingItems;
   public static int goldReward;
   /**
    * Four entries indexed the same way as descriptions, urls and fallbackTitles.
    */
   private Image[] icons = new Image[4];
   private String[] descriptions;
   private String[] urls = new String[4];
   private String[] fallbackTitles;
   /**
    * Indices into the menu arrays, giving the entries and their order for menu mode 0.
    */
   private int[] menuOrder;
   private int menuMode;
   public static final String[] menuTitles;
   public static final int[] iconIds;

   /**
    * Types 0 to 5 select the frame of the same number, and any other type falls back to frame 0.
    * Highlighting adds 6, so sheet image 29 holds 12 frames in a row. x is moved left by half a
    * frame width: a 240-pixel sheet gives 20-pixel frames and a 10-pixel shift.
    */
   private static void drawIconFrame(Graphics g, int type, int x, int y, boolean highlighted) {
      int frame;
      switch(type) {
      case 0:
         frame = 0;
         break;
      case 1:
         frame = 1;
         break;
      case 2:
         frame = 2;
         break;
      case 3:
         frame = 3;
         break;
      case 4:
         frame = 4;
         break;
      case 5:
         frame = 5;
         break;
      default:
         frame = 0;
      }

      Image image = getImage(29);
      Painter.drawFrame(g, x - image.getWidth() / 24, y, 20, image, frame + (highlighted?6:0), 12, 0, false);
   }

   /**
    * Builds a two-option panel from slots 106 and 107 and pushes it; the caller's screen stays
    * underneath on dialogStack.
    */
   private static void showSaveConfirm() {
      EnhancePanel panel = new EnhancePanel();
      panel.setupTextPanel("Xác nhận lưu trò chơi", 1, 2, 1, 2);
      panel.fillSlot(106);
      panel.fillSlot(107);
      dialogStack.push(panel);
   }

   /**
    * Same layout as the save confirmation, filled from slots 108 and 109.
    */
   private static void showReturnMenuConfirm() {
      EnhancePanel panel = new EnhancePanel();
      panel.setupTextPanel("Xác nhận trở về menu chính", 1, 2, 1, 2);
      panel.fillSlot(108);
      panel.fillSlot(109);
      dialogStack.push(panel);
   }

   /**
    * Same layout again, filled from slots 110 and 111.
    */
   private static void showExitConfirm() {
      EnhancePanel panel = new EnhancePanel();
      panel.setupTextPanel("Xác nhận thoát trò chơi", 1, 2, 1, 2);
      panel.fillSlot(110);
      panel.fillSlot(111);
      dialogStack.push(panel);
   }

   /**
    * Does nothing while SaveManager is active, and handles dialogPending only once because it
    * clears the flag first. The screenState picks a cursor position, but outside battle the cursor
    * is ignored and openDefault always runs.
    */
   private static void handleDialogResult() {
      if(!SaveManager.active) {
         if(dialogPending) {
            dialogPending = false;
            switch(screenState) {
            case 5:
            case 6:
            case 46:
               break;
            case 10:
            case 41:
            case 42:
            case 48:
               cursorX = cursorTarget;
               cursorY = -1;
               break;
            case 45:
               cursorX = 2;
               cursorY = -1;
               break;
            case 50:
               cursorX = 1;
               cursorY = -1;
               break;
            default:
               cursorX = -1;
               cursorY = -1;
            }

            if(inBattle) {
               if(cursorX != -1) {
                  SaveManager.open(cursorX, cursorY);
               } else {
                  SaveManager.openDefault();
               }
            } else {
               SaveManager.openDefault();
            }

         }
      }
   }

   /**
    * Modes 1, 2 and 3 map to images 30, 32 and 31. Any other mode gives null, which tells
    * drawTextPage to skip the icon and start the text higher.
    */
   private static Image getModeIcon(int mode) {
      switch(mode) {
      case 1:
         return getImage(30);
      case 2:
         return getImage(32);
      case 3:
         return getImage(31);
      default:
         return null;
      }
   }

   /**
    * Lines per page are the height divided by the row pitch (font height plus 1). For example, a
    * height of 200 with 15-pixel text gives 200 / 16 = 12 lines. The first page is wrapped at once
    * so there is something to draw on the next frame.
    */
   private static void startTextPaging(String text, int width, int height, int icon) {
      textPageActive = true;
      textPageState = 1;
      textPos2 = 0;
      textBody = text;
      textWidth = width;
      linesLeft = height / (font.getHeight() + 1);
      linesPerPage2 = linesLeft;
      iconId = icon;
      paginateText();
   }

   // Wraps the next page of textBody into wrappedLines; returns true once the text is used up.
   private static boolean paginateText() {
      if(textBody == null) {
         return true;
      } else {
         boolean done = false;
         lineBuffer.removeAllElements();
         String line = "";
         // The end check runs before wrapping: a call that starts at or past the last character
         // reports done, so the page shown before it is the final one.
         if(textPos2 >= textBody.length() - 1) {
            done = true;
         }

         linesLeft = linesPerPage2;

         // Characters are added one at a time until the page holds linesPerPage2 lines or the text
         // runs out.
         for(int i = textPos2; i < textBody.length() && linesLeft > 0; ++i) {
            line = new StringBuffer().append(line).append(textBody.substring(i, i + 1)).toString();
            // A line closes on either break code (10 or 94), once it is wider than textWidth minus
            // one wide character, or at the last character.
            if(textBody.charAt(i) == 94 || textBody.charAt(i) == 10 || font.stringWidth(line) > textWidth - font.charWidth('汉') || i == textBody.length() - 1) {
               if(textBody.charAt(i) == 10 || textBody.charAt(i) == 94) {
                  // The break character itself is dropped so it is not drawn.
                  line = line.substring(0, line.length() - 1);
               }

               lineBuffer.addElement(line);
               line = "";
               --linesLeft;
               if(linesLeft == 0) {
                  break;
               }
            }

            // Not reached for the character that filled the page, because the loop breaks first;
            // the increment after the loop steps past that character.
            ++textPos2;
         }

         // Skips the character that ended the page. When the loop ran to the end of the text, this
         // leaves textPos2 past the length, so the next call reports done.
         ++textPos2;
         wrappedLines = null;
         wrappedLines = new String[lineBuffer.size()];

         for(int j = 0; j < wrappedLines.length; ++j) {
            wrappedLines[j] = (String)lineBuffer.elementAt(j);
         }

         // Starting at -1 makes the reveal timer bring in the lines one by one on each new page.
         revealedLines = -1;
         revealTimer = 0;
         return done;
      }
   }

   /**
    * Each line gets its own clip row at the same pitch used by startTextPaging, so a hidden line
    * gets a zero-sized clip and is not drawn. The clip is not reset after the loop.
    */
   private static void drawTextLines(Graphics g, int x, int y) {
      g.setColor(16777215);

      for(int i = 0; i < wrappedLines.length; ++i) {
         // Lines not yet revealed are clipped away entirely.
         if(revealedLines >= i) {
            g.setClip(x, y + i * (font.getHeight() + 1), textWidth, g.getFont().getHeight() + 1);
         } else {
            g.setClip(0, 0, 0, 0);
         }

         g.setColor(8273245);
         g.drawString(wrappedLines[i], x, y + i * (font.getHeight() + 1), 20);
      }

   }

   /**
    * Anchor 17 is HCENTER|TOP, so the icon is centred on x = 120. The text starts 10 pixels below
    * the icon, or at y = 44 when there is no icon.
    */
   private static void drawTextPage(Graphics g) {
      Image icon = getModeIcon(iconId);
      drawBackground(g);
      if(icon != null) {
         g.drawImage(icon, 120, 34, 17);
      }

      drawTextLines(g, 25, 34 + (icon != null?icon.getHeight():0) + 10);
   }

   /**
    * One more line is revealed every 6 ticks until index linesPerPage2 - 1 is reached. Key 16
    * first jumps to a fully revealed page; pressing it again loads the next page, and paging ends
    * when paginateText reports the text is used up.
    */
   private static void updateTextScroll() {
      if(revealedLines < linesPerPage2 - 1) {
         ++revealTimer;
         if(revealTimer == 6) {
            ++revealedLines;
            revealTimer = 0;
         }
      }

      if(isPressed(16) || isHeld(16)) {
         if(revealedLines == linesPerPage2 - 1) {
            if(paginateText()) {
               textPageActive = false;
               return;
            }
         } else {
            revealedLines = linesPerPage2 - 1;
         }
      }

   }

   private static void resetCombo() {
      comboCount = 0;
   }

   /**
    * The count is turned into text here so drawCombo does not build a string every frame; the
    * combo then lives for 100 ticks.
    */
   public static void incrementCombo() {
      ++comboCount;
      comboText = new StringBuffer().append("").append(comboCount).toString();
      comboTimer = 100;
   }

   /**
    * Drawn only for two or more hits. With fewer than 40 ticks left it is hidden in 2 of every 4
    * frames, which makes it blink; both images are anchored TOP|RIGHT at x = 230.
    */
   private static void drawCombo(Graphics g) {
      if(comboCount > 1) {
         // Blinks while the combo is about to expire.
         if(comboTimer < 40 && frameCounter2 % 4 < 2) {
            return;
         }

         Image label = getImage(34);
         Image digits = getImage(33);
         g.drawImage(label, 230, 35, 24);
         Painter.drawNumber(g, 230, 74, 24, digits, comboText);
      }

   }

   /**
    * The count is cleared one tick after the timer reaches zero, not when it reaches zero.
    */
   private static void tickCombo() {
      if(comboTimer > 0) {
         --comboTimer;
      } else {
         comboCount = 0;
      }

   }

   private static void closeSoundAndShowMenu() {
      soundManager.stop();
      getInstance().setScreen(50, 7, (Object[])null);
   }

   /**
    * Availability is checked only with the first offer. Visible rows are 320 / (font height + 4) -
    * 2, capped at 8: 15-pixel text gives 16 - 2 = 14, which is capped to 8, while 36-pixel text
    * gives 8 - 2 = 6.
    */
   private static void showShopMenu() {
      Offer offer = Offer.offers[0];
      if(!billing.isAvailable(offer.id + 1, offer.messageCount)) {
         dialogStack.push(new MessageScreen("Siêu cấp cửa hàng tạm thời chưa mở"));
      } else {
         EnhancePanel panel = new EnhancePanel();
         int visibleRows;
         if((visibleRows = 320 / (font.getHeight() + 4) - 2) > 8) {
            visibleRows = 8;
         }

         panel.setupTextPanel("Cửa hàng đạo cụ", 1, 8, 1, visibleRows);
         panel.fillSlot(52);
         panel.fillSlot(53);
         panel.fillSlot(54);
         panel.fillSlot(55);
         panel.fillSlot(56);
         panel.fillSlot(57);
         panel.fillSlot(58);
         panel.fillSlot(59);
         dialogStack.push(panel);
      }
   }

   // Returns the reason an offer cannot be bought, or null; prepares pendingItems / goldReward.
   private static String getPurchaseError(int offerId) {
      String bagFull = "Vật phẩm đã đầy . ";
      switch(offerId) {
      case 0:
         return null;
      case 1:
         return null;
      case 2:
         // The count is set before the room check, so hasRoomFor tests the whole stack of 5.
         Item item2 = itemTemplates[12].copy();
         item2.count = 5;
         pendingItems = new Item[]{item2};
         if(!bag.hasRoomFor(item2)) {
            return bagFull;
         }

         return null;
      case 3:
         Item item3 = itemTemplates[16].copy();
         item3.count = 3;
         pendingItems = new Item[]{item3};
         if(!bag.hasRoomFor(item3)) {
            return bagFull;
         }

         return null;
      case 4:
         int owned;
         // Offer 4 is refused once the bag already holds 4 or more of item 17.
         if((owned = bag.countOf(17)) >= 4) {
            return "Đã mua quá chiết khấu , chúc bạn chơi vui vẻ . ";
         } else {
            Item item4 = itemTemplates[17].copy();
            item4.count = 5;
            pendingItems = new Item[]{item4};
            if(!bag.hasRoomFor(item4)) {
               return bagFull;
            }

            return null;
         }
      case 5:
         if(purchaseDone == 1) {
            return "Đã mua quá , chúc bạn chơi vui vẻ . ";
         } else {
            // Both items must fit; each is checked on its own against the current bag.
            Item first = itemTemplates[27].copy();
            Item second = itemTemplates[31].copy();
            pendingItems = new Item[]{first, second};
            if(bag.hasRoomFor(first) && bag.hasRoomFor(second)) {
               return null;
            } else {
               return bagFull;
            }
         }
      case 6:
      case 7:
      case 8:
      case 9:
         // Offers 6 to 9 only check room for one item 20 and stage nothing. On failure
         // setCloseFlag(false) runs before the error is returned.
         Item item = itemTemplates[20].copy();
         if(!bag.hasRoomFor(item)) {
            setCloseFlag(false);
            return bagFull;
         }

         return null;
      case 10:
         // 999979999 plus the 20000 reward is exactly 999999999, so accepting the offer never
         // takes gold past that value.
         if(gold <= 999979999) {
            goldReward = 20000;
            return null;
         } else {
            return "Đã quá nhiều tiền . ";
         }
      case 11:
         if(expBoostActive) {
            return "Chức năng đã mở .";
         }

         return null;
      case 12:
         // Level 99 is treated as the cap; at 99 or above the offer is refused.
         if(MapTile.player.level < 99) {
            return null;
         }

         return "Cấp bậc đã đạt cao nhất .";
      case 13:
         return null;
      default:
         return null;
      }
   }

   private static void setCloseFlag(boolean close) {
      closeOnActivate = close;
      cancelPending = true;
   }

   /**
    * Only offers that pass getPurchaseError reach billing; any other offer shows its error as a
    * message. Offers 0 and 6 to 9 continue the script: if billing turns the request down,
    * advanceScript still runs so play is not blocked.
    */
   public static void startPurchase(Offer offer) {
      String error;
      if((error = getPurchaseError(offer.id)) == null) {
         boolean continueScript = false;
         switch(offer.id) {
         case 0:
         case 6:
         case 7:
         case 8:
         case 9:
            continueScript = true;
            break;
         default:
            continueScript = false;
         }

         int category;
         int position;
         // The category and position reported with the request depend on ItemCatalog.getVersion().
         // Version 0 uses a distinct position for most offers, while other versions share
         // positions by category.
         if(ItemCatalog.getVersion() == 0) {
            switch(offer.id) {
            case 0:
               category = 1;
               position = 1;
               break;
            case 1:
               category = 2;
               position = 3;
               break;
            case 2:
               category = 3;
               position = 10;
               break;
            case 3:
               category = 3;
               position = 11;
               break;
            case 4:
               category = 3;
               position = 5;
               break;
            case 5:
               category = 4;
               position = 6;
               break;
            case 6:
            case 7:
            case 8:
            case 9:
               category = 4;
               position = 7;
               break;
            case 10:
               category = 6;
               position = 2;
               break;
            case 11:
               category = 13;
               position = 4;
               break;
            case 12:
               category = 15;
               position = 9;
               break;
            case 13:
               category = 16;
               position = 8;
               break;
            default:
               category = -1;
               position = -1;
            }
         } else {
            switch(offer.id) {
            case 0:
               category = 1;
               position = 1;
               break;
            case 1:
               category = 2;
               position = 3;
               break;
            case 2:
            case 3:
            case 4:
               category = 3;
               position = 3;
               break;
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
               category = 4;
               position = 3;
               break;
            case 10:
               category = 6;
               position = 4;
               break;
            case 11:
               category = 13;
               position = 2;
               break;
            case 12:
               category = 15;
               position = 2;
               break;
            case 13:
               category = 16;
               position = 3;
               break;
            default:
               category = -1;
               position = -1;
            }
         }

         // The total price is messageCount times pricePerMessage, so 2 messages at 2 each are
         // shown as 4. The offer id is sent one-based. When the request is accepted, input is
         // reset and billing is started.
         if(billing.request(offer.id + 1, new StringBuffer().append(offer.description).append("Chỉ cần trả phí ").append(offer.messageCount * offer.pricePerMessage).append("nguyên , cần gửi ").append(offer.messageCount).append(" tin nhắn , ").append(offer.pricePerMessage).append("nguyên / tin ( không ngậm thông tin phí ) .").toString(), offer.messageCount, 0, -1, offer.confirmType == 1, !continueScript, category, position)) {
            resetInput();
            billing.start(billing);
         } else if(continueScript) {
            advanceScript();
         }
      } else {
         dialogStack.push(new MessageScreen(error));
      }

   }

   /**
    * Billing ids are one-based, so each switch subtracts 1 to get back the offer index. The
    * printed labels mark states 4, 5 and 3 as cancel, activation and success.
    */
   public final void onStateChanged(Billing request) {
      if(request.state == 4) {
         System.err.println("STATE_CANCEL");
         switch(request.offerId - 1) {
         case 0:
         case 6:
         case 7:
         case 8:
         case 9:
            setCloseFlag(false);
            return;
         case 1:
            // Cancelling offer 1 sets cancelRequested and then falls into the empty default.
            cancelRequested = true;
         default:
         }
      } else if(request.state == 5) {
         System.err.println("STATE_ACTIVATION");
         switch(request.offerId - 1) {
         case 0:
         case 6:
         case 7:
         case 8:
         case 9:
            setCloseFlag(true);
         default:
         }
      } else if(request.state == 3) {
         System.err.println("STATE_SUCCESS");
         // The success message is pushed before any reward is applied.
         dialogStack.push(new MessageScreen(Offer.offers[request.offerId - 1].successText));
         switch(request.offerId - 1) {
         case 0:
            setCloseFlag(true);
            return;
         case 1:
            // Offer 1 restores full HP, resets the player's action, adds 20 copies of template 0
            // and starts an 80-tick effect.
            MapTile.player.hp = MapTile.player.maxHp;
            MapTile.player.setAction(0);

            for(int i = 0; i < 20; ++i) {
               bag.add(itemTemplates[0].copy());
            }

            MapTile.effectTimer = 80;
            return;
         case 2:
            // Offers 2 to 5 add whatever getPurchaseError staged, so it must have run for this
            // same offer beforehand.
            for(int i = 0; i < pendingItems.length; ++i) {
               bag.add(pendingItems[i]);
            }
            break;
         case 3:
            for(int i = 0; i < pendingItems.length; ++i) {
               bag.add(pendingItems[i]);
            }
            break;
         case 4:
            for(int i = 0; i < pendingItems.length; ++i) {
               bag.add(pendingItems[i]);
            }
            break;
         case 5:
            for(int i = 0; i < pendingItems.length; ++i) {
               bag.add(pendingItems[i]);
            }

            purchaseDone = 1;
            return;
         case 6:
         case 7:
         case 8:
         case 9:
            setCloseFlag(true);
            // Offers 6 to 9 set the close flag and restore the four linked offers as a group.
            sendStartupPurchases();
            return;
         case 10:
            gold += goldReward;
            return;
         case 11:
            setExpBoost(true);
            return;
         case 12:
            for(int i = 0; i < 5; ++i) {
               // Offer 12 adds curMaxMp experience five times, then pops the top of dialogStack
               // and pushes the success message again.
               addExp(curMaxMp);
            }

            dialogStack.pop();
            dialogStack.push(new MessageScreen(Offer.offers[request.offerId - 1].successText));
            return;
         case 13:
            // Walks drawList backwards and kills every other tile whose flag 4 differs from the
            // player's, has flag 8 and is in range; the player then gets 4000 gold.
            for(int i = drawCount - 1; i >= 0; --i) {
               MapTile tile;
               if((tile = drawList[i]) != MapTile.player && MapTile.player.hasFlag(4) != tile.hasFlag(4) && tile.hasFlag(8) && tile.isInRange(MapTile.player, true)) {
                  tile.die();
               }
            }

            addGold(4000);
         default:
            return;
         }
      }

   }

   /**
    * Restores offers 6, 7, 9 and 8 in that order.
    */
   private static void sendStartupPurchases() {
      requestOffer(6);
      requestOffer(7);
      requestOffer(9);
      requestOffer(8);
   }

   /**
    * Adds 1 to the offer id to match the one-based ids used by request.
    */
   private static void requestOffer(int index) {
      billing.restore(Offer.offers[index].id + 1, Offer.offers[index].messageCount);
   }

   /**
    * All four arrays must be filled before openMenuScreen reads them through menuOrder; the menu
    * is opened in the mode last stored by showMenuMode.
    */
   private void loadMenuResources() {
      for(int i = 0; i < this.icons.length; ++i) {
         this.icons[i] = getImage(iconIds[i]);
      }

      this.descriptions = new String[]{"Bóng bàn 3D. （ miễn phí ） ", "24小时全天候反恐作战，多种高破坏力武器粉墨等场。暗杀、突击、公路追杀、密码破译、炸弹拆除等系列行动紧急展开！（免费下载，不含通信费）", "年度高端巨作,征途带你走入神的境界。（免费下载，不含通信费）", "年度反恐战争火爆大戏，顶级投资带来震撼享受，在丰富曲折的剧情中，握起手中的操作杆，开火击破敌军吧。（免费下载，不含通信费）"};
      this.urls[0] = buildDownloadUrl(0);
      this.urls[1] = buildDownloadUrl(1);
      this.urls[2] = buildDownloadUrl(2);
      this.urls[3] = buildDownloadUrl(3);
      this.fallbackTitles = menuTitles;
      this.menuOrder = new int[]{0, 1, 2};
      this.openMenuScreen(this.menuMode);
   }

   /**
    * Empties the entries but keeps the arrays, then clears the cached images. Opening the menu
    * again needs loadMenuResources first, or MenuScreen receives nulls.
    */
   public final void releaseMenuResources() {
      for(int i = 0; i < this.icons.length; ++i) {
         this.icons[i] = null;
      }

      for(int i = 0; i < this.descriptions.length; ++i) {
         this.descriptions[i] = null;
      }

      for(int i = 0; i < this.urls.length; ++i) {
         this.urls[i] = null;
      }

      for(int i = 0; i < iconIds.length; ++i) {
         clearImage(iconIds[i]);
      }

   }

   /**
    * Builds a fixed base address, then adds a resource id chosen by index (0 to 3), the charge
    * parameters, a brand value and the application property "Term" as the series. Any other index
    * leaves the resource id empty. game must be a MIDlet for the cast to work.
    */
   private static String buildDownloadUrl(int index) {
      StringBuffer buffer = new StringBuffer();
      Object unused = null;
      String brand = "Nokia";
      buffer.append("http://store.example/g/s?cid=gamejx&aid=g_downApp&downType=bySeries&resId=");
      switch(index) {
      case 0:
         buffer.append("YOUR_RES_ID_0");
         break;
      case 1:
         buffer.append("YOUR_RES_ID_1");
         break;
      case 2:
         buffer.append("YOUR_RES_ID_2");
         break;
      case 3:
         buffer.append("YOUR_RES_ID_3");
      }

      buffer.append("&chargeMethod=S&feeType=F&brand=");
      buffer.append(brand);
      buffer.append(new StringBuffer().append("&series=").append(((MIDlet)game).getAppProperty("Term")).toString());
      String url;
      return url = buffer.toString();
   }

   /**
    * Mode 0 shows the entries listed in menuOrder; any other mode shows only entry 3. In mode 0
    * icons are used only if the first one is non-null, and otherwise text titles are used.
    */
   private void openMenuScreen(int mode) {
      if(mode == 0) {
         String[] texts = new String[this.menuOrder.length];
         String[] links = new String[this.menuOrder.length];
         Image[] images = new Image[this.menuOrder.length];
         String[] titles = new String[this.menuOrder.length];

         for(int i = 0; i < this.menuOrder.length; ++i) {
            texts[i] = this.descriptions[this.menuOrder[i]];
            links[i] = this.urls[this.menuOrder[i]];
            images[i] = this.icons[this.menuOrder[i]];
            titles[i] = this.fallbackTitles[this.menuOrder[i]];
         }

         MenuScreen.setDescriptions(texts);
         MenuScreen.setUrls(links);
         // Falls back to text titles when the icons could not be loaded.
         if(images[0] != null) {
            MenuScreen.setIcons(images);
         } else {
            MenuScreen.setTitles(titles);
         }
      } else {
         MenuScreen.setDescriptions(new String[]{this.descriptions[3]});
         MenuScreen.setUrls(new String[]{this.urls[3]});
         if(this.icons != null && this.icons[3] != null) {
            MenuScreen.setIcons(new Image[]{this.icons[3]});
         } else {
            MenuScreen.setTitles(new String[]{this.fallbackTitles[3]});
         }
      }

      // The screen is built for 240 by 320 pixels, with a listener that holds this canvas and the
      // mode.
      new MenuScreen(Display.getDisplay(game), this, 240, 320, mode, false, false, new MenuScreenListener(this, mode));
   }

   /**
    * Stores the mode for the next menu opening, switches to screen 99 with argument 5, and clears
    * pending input.
    */
   private void showMenuMode(int mode) {
      this.menuMode = mode;
      this.setScreen(99, 5, (Object[])null);
      resetInput();
   }

   /**
    * Returns the instance's own array, so writes through it change the URLs this canvas passes to
    * MenuScreen.
    */
   public static String[] getUrls(GameCanvas canvas) {
      return canvas.urls;
   }
}
