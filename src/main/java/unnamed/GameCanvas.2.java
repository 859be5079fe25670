/*
 * Runs a canvas game on one main thread that takes turns doing loading work and drawing frames;
 * nearly all game state lives in static fields that every method shares. Screen changes go through
 * setScreen, which records the current and pending screens and starts the loader. updateLoading
 * then exits the old state, enters the new one and makes the new screen current. Event scripts are
 * decoded from a byte table into arrays of short instructions per event, and stepScript,
 * execScript and advanceScript walk them one instruction at a time. Each frame, the live part of
 * the actor pool is updated, culled, filtered and sorted before drawing.
 */
package unnamed;

import game.Main;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

   public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   public static Font font = GameCanvas.smallFont;
   /**
    * Measured once when the class is initialized, so reassigning font later does not change this
    * width.
    */
   public static final int chineseCharWidth = GameCanvas.font.charWidth('\u4e2d');
   public static final int fontHeight;
   public static Main game;
   public static boolean stopped;
   public static boolean paused2;
   public static boolean initialized2;
   public static boolean dialogOpen2;
   public static boolean cancelRequested;
   /**
    * Assigned only from script command 22, just before the game is reset and screen 10 is loaded.
    */
   public static int frameCounter;
   public static int mapX;     // biến bản đồ X
   public static int mapY;     // biến bản đồ Y
   public static int mapZ;     // biến bản đồ Z
   public static int[] intTable;
   public static int framesWithoutKey;
   /**
    * Rebuilt by updateActors each frame with the actors that passed the update filter; actorCount2
    * is its live length.
    */
   public static MapTile[] sprites;
   public static int actorCount2;
   // Script vars
   public static final short[] lookup;
   /**
    * Number of events decoded by loadScript, which equals the length of layers.
    */
   public static int mapOffsetX;
   /**
    * Index of the running event in layers, or -1 after stopScript.
    */
   public static int mapOffsetY;
   /**
    * Index of the current instruction inside the running event; -1 after stopScript.
    */
   public static int scriptLine;
   /**
    * Decoded scripts indexed as [event][instruction]. Element 0 of each instruction is its opcode
    * and the remaining elements are its operands.
    */
   public static short[][][] layers;
   /**
    * One short per event, read from the byte stream just before that event's instruction count.
    */
   public static short[] drawOrder;
   public static boolean scriptRunning;
   /**
    * True on the first visit to an instruction. startScript and advanceScript set it, and
    * multi-frame commands clear it after their one-time setup so later visits only poll.
    */
   public static boolean initialized;
   public static int followTarget;
   public static int followCounter;
   public static MapTile currentTile;
   public static MapTile currentHero;
   public static Vector messageQueue;
   /**
    * Screen saved by saveState when the app is hidden, restored by resumeFromPause, then set back
    * to -1.
    */
   public int previousScreen;
   public static int screenState;
   /**
    * Screen that was current when setScreen was called; updateLoading passes it to exitState.
    */
   private int hpCache;
   /**
    * Pending destination screen; updateLoading copies it into screenState when loading completes.
    */
   private int mpCache;
   public static int screenState2;
   /**
    * Flags given to setScreen: bit 0 selects background preloading, bit 1 exits the old state and
    * bit 2 enters the new one.
    */
   public int pointer;
   /**
    * Becomes true once updateLoading has done the exit and enter work; the preload thread watches
    * it to speed up and finish.
    */
   public boolean dirty;
   public static boolean inLoading;
   public boolean preloading;
   /**
    * Runs from 0 to 265, where 265 means the load is complete; the preload thread clamps it there.
    */
   public int loadProgress = 0;
   public int progressStep = 1;
   public static boolean transitionPending;
   public static boolean hpMax;
   // Input
   public static int keysDown;
   public static int keysUp;
   public static boolean inputHeld;
   public static boolean inputReleased;
   public static int keysHeld;
   public static byte animRepeat;
   public static boolean animDone;
   public static final byte[] paletteData;
   public static Item[] itemTemplates;
   public static Mission[] missions;
   public static boolean cameraSettled;
   public static byte[] byteTableB;
   public static byte[] byteTable;
   /**
    * Slots from 0 up to actorCount are live. freeCount newly created actors wait from freeStart on
    * until updateActors swaps them into the live range.
    */
   public static MapTile[] actorPool;
   public static MapTile[] drawList;
   public static int drawCount;
   public static int actorCount;
   public static int freeStart;
   public static int freeCount;
   public static boolean colorCycleOn;
   public static boolean dialogOpen;
   public static boolean dialogClosing;
   public static boolean noticeOn;
   public static int noticeDelay;
   public static Mission currentMission;
   public static boolean dialogActive2;
   public static int moveMode;               // kiểu di chuyển cơ bản
   public static MapTile moveTarget;         // đối tượng được chỉ định di chuyển tới
   public static int gold;
   public static Inventory bag;
   public static Item[] equipSlots;
   public static int goldCounter;
   public static Mission hoverMISSION_BP;
   public static MapTile hoverMISSION_AP;
   public static MapTile clickMISSON_AP;
   public static int cursorX;
   public static int cursorY;
   public static int cursorTarget;
   public static boolean eventPending;
   public static int comboCount;
   public static boolean closeOnActivate;
   public static boolean cancelPending;

   /**
    * Draws the overlays in a fixed order: the transition first, then at most one of dialog,
    * message box or notice, then the flash while inputReleased holds. The priority is
    * dialogActive2, then dialogOpen, then noticeOn.
    */
   private void paintScreen(Graphics g) {
    if (transitionPending) {
        updateTransition();
    }

    // The transition is drawn every frame, but it advances only while a transition is pending.
    drawTransition(g);

    if (dialogActive2) {
        drawDialog(g);
        updateDialog();
    } else if (dialogOpen) {            // hội thoại thường
        if (!dialogClosing) {
            drawMessageBox(g);
            handleScrollInput();
        }
    } else if (noticeOn) {
        // noticeDelay picks the notice style. With 0 the notice is updated and then drawn; with 1
        // the paged text is drawn and then updated; any other value shows nothing.
        switch (noticeDelay) {
            case 0:
                updateNotice();
                drawNotice(g);
                break;
            case 1:
                drawTextScroll(g);
                updateTextScroll();
                break;
        }
    }

    if (inputReleased) {
        drawFlash(g);
    }
}
   
   /**
    * Rebuilds drawList from scratch using this frame's updated actors. An actor is kept only if
    * its index is not negative, hasFlag(80) is false, it has an animation and bit 0 of that
    * animation's flags is clear.
    */
   private static void collectDrawable() {
	    drawCount = 0;
	    for (int i = 0; i < actorCount2; i++) {
	    	MapTile a;
	        if ((a=sprites[i]).index > -1 && !a.hasFlag(80) && a.animation != null
	        		&& (a.animation.flags & 1) == 0)
	            drawList[drawCount++] = a;
	    }
	}

/**
 * Runs one actor frame: it admits pending actors, updates the live ones, removes those marked 64,
 * then builds, sorts and prepares the draw list. Example admission: with actorCount 5, freeStart
 * 20 and freeCount 2, slot 20 swaps with 5 and slot 21 with 6. Their index fields become 5 and 6,
 * the entries swapped out to 20 and 21 are reset, freeStart ends at 22 and actorCount at 7.
 */
private static void updateActors() {
    actorCount2 = 0;

    // Đưa actor mới tạo từ freeStart vào vùng sống
    if (freeCount > 0) {
        for (int k = 0; k < freeCount; k++) {
            int ai = actorCount + k;
            swapActors(actorPool, ai, freeStart);
            actorPool[ai].index = ai;
            actorPool[freeStart].reset();
            freeStart++;
        }
        actorCount += freeCount;
        freeCount = 0;
    }

    // Move mode 2 makes every live actor update, even off screen and not moving.
    boolean forceInit = moveMode == 2;

    // Cập nhật logic + thu thập actor cần vẽ
    for (int i = 0; i < actorCount; i++) {
    	MapTile a = actorPool[i];
        // An actor passing this filter always enters sprites, but only enabled actors update.
        // Actors with a parent are skipped here; they update through their parent's children loop,
        // which scans the whole array and skips null slots.
        if (forceInit || a.alwaysUpdate || !a.isOffScreen() || a.isMoving()) {
            if (a.isEnabled()) {
                if (a.parent == null) a.update();
                if (a.childCount > 0) {
                    for (int k = 0; k < a.children.length; k++)
                        if (a.children[k] != null) a.children[k].update();
                }
            }
            sprites[actorCount2++] = a;
        }
    }

    // Xoá actor có cờ 64 khỏi pool
    for (int i = 0; i < actorCount; i++) {
    	MapTile a;
        if ((a=actorPool[i]).hasFlag(64)) removeActor(a.index);
    }

    collectDrawable();

    // Sắp xếp danh sách vẽ
    if (drawCount > 0)
        sortTilesByX(drawList, 0, drawCount - 1);

    // Camera, animation and colour cycle update after all actor positions for the frame are final.
    updateCamera(false);
    updateAnim();
    updateColorCycle();
}

  /**
   * Draws the map, then actors in sorted order so later entries overlap earlier ones. Image 0 then
   * goes over them at the origin, and the colour-cycle layer is drawn last.
   */
  private static void drawWorld(Graphics g) {
    drawMap(g);
    for (int i = 0; i < drawCount; i++) {
    	MapTile a =  drawList[i];
        a.draw(g);
    }
    g.drawImage(getImage(0), 0, 0, Graphics.TOP|Graphics.LEFT);
    drawCycleLayer(g);
  }

    /**
     * Splash screen that counts frames in screenState2, which setScreen resets to 0. Frames 1 to
     * 29 show image 59, frames 30 to 60 show image 65, and frame 61 requests screen 2 with flags 6
     * (exit and enter, no preload). With the 50 ms frame wait this lasts at least about three
     * seconds.
     */
    private void drawIntro(Graphics g) {
        
        screenState2++;
        if (screenState2 > 60) {
            setScreen(2, 6, null);
            return;
        }
        // vẽ nền trắng / hình logo
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 240, 320);
        if (screenState2 < 30) {
            fillScreen(g, 0xFF9100);  // nền cam
            g.fillRect(0,0,240,320);
            // Both images are centred at 120,160, the middle of the 240 by 320 area.
            g.drawImage(getImage(59), 120, 160, Graphics.HCENTER|Graphics.VCENTER);
            return;
        }
        fillScreen(g, 0xFFFFFF);
        g.drawImage(getImage(65), 120, 160, Graphics.HCENTER|Graphics.VCENTER);        // logo chính
    }
 
	/**
	 * Main loop. While inLoading is set, this thread neither repaints nor waits; it spins on
	 * updateInput and updateLoading until loading clears. Once stopped is set, the loop ends and
	 * game.quit runs.
	 */
	public final void run() {
		for (;;) {
			if (stopped)
				break;
			updateInput();
			System.currentTimeMillis();
			if (inLoading) {
				updateLoading();
				continue;
			}
	         repaint();
	         // serviceRepaints blocks until the pending paint finishes, so each frame is fully
	         // drawn before the wait starts.
	         this.serviceRepaints();
			/** Sleep one frame */
			waitMillis(50);
		}
		game.quit();
	}
   
    /**
     * Waits by yielding in a loop rather than sleeping, and returns once the system clock shows at
     * least millis elapsed. The do-while yields at least once, even when millis is 0 or negative.
     */
    private static void waitMillis(int millis) {
      long frameStart = System.currentTimeMillis();

      do {
        Thread.yield();
      } while (System.currentTimeMillis() - frameStart < millis);
    }
   
   /**
    * Handles every opcode outside -1 to 4. A return keeps scriptLine where it is, so the same
    * instruction runs again on the next stepScript. A break falls through to the advanceScript at
    * the end. Waiting commands do their setup when initialized is true, clear it, then poll a
    * completion flag on later visits.
    */
   private static void runScriptCommand(short[] S) {
       switch (S[0]) {
      // Shows dialog string S[1] with style S[2] on the first visit, then advances once
      // dialogActive2 clears.
      case 6:
         if (initialized) {
         	initialized=false;
            startDialog(readString(S[1]), 210, 0, S[2], false);
            return;
         }else if(!dialogActive2) 
            advanceScript();
           return;
         
      case 9:
    	  // Applies action S[1] once, then holds until hpMax becomes true and falls through to
    	  // advance.
    	  if (initialized) {
        	  applyAction(S[1]);
    		  initialized=false;
    		  return;
    	  }else if(hpMax){
    		 break;
    	  }
    	  return;
         
         // Resets the game, stores map coordinates S[2] to S[4] and loads screen 10 with flags 7
         // (preload, exit, enter); the script does not advance here.
         case 22:
        	 frameCounter= S[1];
			setMusicOn(false);
			resetGame();
			dialogOpen2=false;
			paused2=true;
        	initialized2=false;
			mapX =S[2];
			mapY =S[3];
			mapZ =S[4];
			getInstance().setScreen(10, 7,null);
			return;
			
         // Sets the cursor only when S[2] is 0, but advances either way.
         case 16:
        	SceneController.stopAll();
            int targetX = (short) S[1];
            if (S[2] == 0) {
                cursorX = targetX;
                cursorY = -1;
                cursorTarget = targetX;
                eventPending = true;
            }
            advanceScript();
            return;
       // When S[2] is 0, equips a copy of template S[3] into slot S[1]; the previous item goes to
       // the bag if its id is not -1. Otherwise it moves slot S[1] into the bag and clears it. The
       // weapon sprite then comes from slot 0 after equipping, or becomes 17 after unequipping.
       case 30:
    	   short slot = S[2];
    	   if (slot==0){
    		   Item GUOFEN_BP = itemTemplates[S[3]].copy();
               if (equipSlots[S[1]].id!=-1)//da trang bi
            	   bag.add(equipSlots[S[1]]);
               setEquipSlot(S[1], GUOFEN_BP);
               MapTile.player.setWeaponSprite(equipSlots[0].spriteId);
    	   }else    {
   			bag.add(equipSlots[S[1]]);
   			equipSlots[S[1]].clear();
   			MapTile.player.setWeaponSprite(17);
        	   
           }
           
    	   advanceScript();
    	   return;
           
      case 33:
    	    slot = S[1];
    	   // On the first visit, only offer slots 0, 6, 7, 8 and 9 start a purchase; any other
    	   // value does nothing. Later visits wait for cancelPending, then advance if
    	   // closeOnActivate is set and stop the script if it is not.
    	   if (initialized) {
    	       initialized=false;
    	       cancelPending=false;
    	       switch (slot) {
    	           case 6:startPurchase(Offer.offers[6]);return;
    	           case 9:startPurchase(Offer.offers[9]);return;
    	           case 8:startPurchase(Offer.offers[8]);return;
    	           case 7:startPurchase(Offer.offers[7]);return;
    	           case 0:startPurchase(Offer.offers[0]);return;
    	       }
    	       return;
    	   }else if(cancelPending){ // cancel
    		   if (closeOnActivate) break;
    	       stopScript();
    	       return;
    	   }
    	   return;
		case 13:
			// Mission S[1] and actor S[2] become the hover pair only when the mission is in the
			// current mission's group. A type-47 marker is created when the hover pair is set,
			// matches the group and the current mission is active; otherwise the marker is
			// cleared. This command always advances.
			Mission MISSION = missions[S[1]];
  			if (currentMission!=null
              &&MISSION.group == currentMission.group) {
				hoverMISSION_BP = MISSION;
				hoverMISSION_AP=GameCanvas.getActor(S[2]);
			}
           if (hoverMISSION_BP != null
           	&&currentMission!=null
           	&& hoverMISSION_BP.group == currentMission.group
           	&& currentMission.active
           	&& hoverMISSION_AP!=null) 
        	   clickMISSON_AP = GameCanvas.createActor(47, 0, false);
           else
        	clickMISSON_AP = null;
           break;
        
         case 23:
        	 // The first visit plays action S[2] on actor S[1] and turns it by rotate(direction,
        	 // 4) for the listed actions. Later visits count polls where loopDone is true and
        	 // advance once followCounter exceeds S[3]. Example: with S[3] = 2, it advances on the
        	 // poll after the counter reaches 3. A null currentHero advances at once.
        	 if (initialized) {
        		 currentHero=GameCanvas.findActor(S[1]);
            	 followTarget=S[3];
            	 followCounter=0;
            	 currentHero.setAction(S[2], true);
            	 switch (currentHero.action) {
                 case 4 :
                 case 13:
                 case 9 :
                 case 10:
                 case 14:
                 case 15:
                 case 7 :
                 case 29:
                 case 22:
                 case 8 :currentHero.setDirection(MapTile.rotate(
            			 currentHero.getDirection(),4));
            	 }
                initialized=false;
                return;
   			 }else if(currentHero!=null){
   				if(followCounter>followTarget ) break;
   				if(currentHero.loopDone)
   				followCounter++;
   				
   			 }else break;
   			 return;
         case 21:
        	 // Moves actor S[1] and every non-null child to S[2],S[3], then advances.
        	 MapTile actor = GameCanvas.findActor(S[1]);
            actor.x =S[2];
            actor.y = S[3];
            for (int k = 0; k < actor.children.length; k++) {
                if (actor.children[k] != null) {
                    actor.children[k].x =actor.x;
                    actor.children[k].y =actor.y;
                }
            }
            advanceScript();
            return;
         case 24:
        	 // An id of -1 means no actor, so the camera moves to zone S[2],S[3]; otherwise it
        	 // follows the actor. S[4] becomes the boolean argument (non-zero means true). Later
        	 // visits wait for cameraSettled.
        	 MapTile followActor=null;
           int followTargetID = S[1];
           if (followTargetID == -1) {
               followActor = null;
           } else {
        	   followActor = getActor(followTargetID);
           }
           int zoneX = S[2];
           int zoneY = S[3];
           int multiplier = S[4];
           if (initialized) {
               if (followActor != null) {
                   follow(followActor, multiplier != 0);
               } else {
                   moveCameraTo(zoneX, zoneY, multiplier != 0);
               }
               initialized=false;
               return;
           } else if(!cameraSettled)
               return;
           break;
        
     // Sets flags 8 and 16 when S[2] and S[3] are 0, and flag 128 when S[4] is 1, then advances.
     case 8:
    	 MapTile actorByID = getActor(S[1]);
    	 actorByID.setFlag(8, S[2]==0);
    	 actorByID.setFlag(16, S[3]==0);
    	 actorByID.setFlag(128, S[4]==1);
         
         break;
     case 10:
    	 // Subtype 1 starts a two-colour cycle and advances once colorCycleOn clears. Subtype 0
    	 // starts animation S[2] and advances once animDone is set. The inner breaks leave only
    	 // the inner switch, so the return after it stops a second advance.
    	 switch (S[1]) {
		case 1:
			if (initialized) {
				startColorCycle(S[2], new int[]{0xFFFFFF, 0xFF00FF});
				initialized = false;
	            return;
			}
			if (colorCycleOn==false) {
				advanceScript();
			}
			break;
		case 0:
			if (initialized) {
				startAnim(0, S[2], true);
	            initialized = false;
	            return;
			}
			if (animDone) {
				advanceScript();
				return;
			}
			break;

		default:
			break;
		}
          return;
      case 5:
    	  // Dialogue line. S[3] values 1 to 6 choose a portrait image id, and any other value
    	  // leaves it at -1. S[6] = 0 only raises dialogOpen without showing text. Later visits
    	  // advance once dialogOpen clears.
    	  if (initialized) {
    		  comboCount=0;
    		  MapTile.resetState();
    		  initialized=false;
    		  dialogClosing=false;
    		  short imageID2 = -1;
              switch (S[3]) {
                  case 1: imageID2 = 46; break;
                  case 2: imageID2 = 43; break;
                  case 3: imageID2 = 41; break;
                  case 4: imageID2 = 47; break;
                  case 5: imageID2 = 45; break;
                  case 6: imageID2 = 42; break;
              }
              // When S[4] is not -1, a type-44 emote replaces any existing one on actor S[5] and
              // sits 45 pixels above it. S[4] = 0 maps to action 10, and each value n from 1 to 10
              // maps to action n-1.
              if(S[4]!=-1){
                  dialogClosing = (S[6] == 0);
                  MapTile icon = getActor(S[5]);
                  if (icon.emote != null) icon.emote.remove();
                  icon.emote = obtainActor(44, 0);
                  if (icon.emote != null) {
                      icon.emote.activate();
                      icon.emote.resetAnimation();
                      icon.emote.x = icon.x;
                      icon.emote.y = icon.y - 25 - 20;
                      switch (S[4]) {
                          case 0: icon.emote.setAction(10, true); break;
                          case 1: icon.emote.setAction(0, true); break;
                          case 2: icon.emote.setAction(1, true); break;
                          case 3: icon.emote.setAction(2, true); break;
                          case 4: icon.emote.setAction(3, true); break;
                          case 5: icon.emote.setAction(4, true); break;
                          case 6: icon.emote.setAction(5, true); break;
                          case 7: icon.emote.setAction(6, true); break;
                          case 8: icon.emote.setAction(7, true); break;
                          case 9: icon.emote.setAction(8, true); break;
                          case 10: icon.emote.setAction(9, true); break;
                      }
                  }
              }
              if (dialogClosing) {
                  dialogOpen = true;
                  return;
              } else {
                  String name = readString(S[1]);
                  String text = readString(S[2]);
                  showTitledMessage(name, text, imageID2);
              }
              return;
    	  }else if(!dialogOpen){
    		  advanceScript();
    		  MapTile.talking=false;
    	  }
    	  return;
   
     case 15:
         // Values 0 to 3 set moveMode, and mode 2 also sets moveTarget to actor S[2]. Other values
         // leave moveMode unchanged; the script advances in every case.
         switch (S[1]) {
         case 0:moveMode=0;	break;
         case 1:moveMode=1;	break;
         case 2:moveMode=2;	
        	 moveTarget=getActor(S[2]);
        	     	 break;
         case 3:moveMode=3;	break;
         default:break;
         }advanceScript();	return;
      case 19:
         // Item command for template S[1]. Subtype 0 advances at once, 1 grants S[3] of the item
         // and 2 removes it from the bag.
         int itemID = S[1];
         switch (S[2]) {
            case 0:
               advanceScript();
               return;
            case 1:
               if (initialized) {
                	initialized=false;
                  Item itemObject = itemTemplates[itemID].copy();
                  // Template id 35 adds S[3] to gold instead of going into the bag.
                  if (itemObject.id == 35) {//is gold
                     gold += S[3];
                     startDialog(new StringBuffer().append("Nh\u1eadn : Ti\u1ec1n x").append(S[3]).toString(), 210, 0, 2, true);
                     return;
                  }
                  itemObject.count=S[3];
                  // Item type 17 is added only while the bag holds fewer than 9 of that type.
                  // Otherwise no dialog opens, and the next visit advances as soon as
                  // dialogActive2 is false.
                  if (itemObject.id==17) {
                  if(bag.countByType(17)<9){
                	  if (bag.add(itemObject))
                      startDialog("V\u1eadt ph\u1ea9m \u0111\u00e3 \u0111\u1ea7y . " , 210, 0, 2, true); //full
                     else
                      startDialog(new StringBuffer().append("Nh\u1eadn \uff1a").append(itemObject.name).append("x").append(S[3]).toString(), 210, 0, 2, true);
                     }
                  return;
                  }
                  // A true result from bag.add selects the first message, which the existing
                  // comment marks as the full-bag case.
                  if (bag.add(itemObject))
                      startDialog("V\u1eadt ph\u1ea9m \u0111\u00e3 \u0111\u1ea7y . " , 210, 0, 2, true); //full
                     else
                      startDialog(new StringBuffer().append("Nh\u1eadn \uff1a").append(itemObject.name).append("x").append(S[3]).toString(), 210, 0, 2, true);
                  return;
               }else if(!dialogActive2) {
               	advanceScript();
               }return;
            case 2:
            	bag.remove(itemID);
            	advanceScript();
            	return;
         }return;
      // Commands 25 and 20 break, so they advance in the same call.
      case 25:
    	  startAppraisal();
    	  break;
      case 20:
          goldCounter+=S[1];
      break;
      case 28:
    	  // Sets level S[2] and quality S[3] on the first equipped slot whose id equals S[1], then
    	  // advances.
    	  short itemKey = S[1];
    	  for (int k = 0; k < equipSlots.length; k++) {
    		  if (equipSlots[k].id == itemKey) {
    			  equipSlots[k].level = S[2];
    			  equipSlots[k].quality = S[3];
    			  break;
    		  }
    	  }
    	  advanceScript();
    	  return;
      // Returns without advancing, so the script stays on this instruction at every later step.
      case 29:
    	  return;
         case 7:
        	 // Icon types 0 and -1 show a notice with parameter S[3]. Any other type pages the
        	 // text 190 wide and 250 minus the icon's height tall; for example, a 40 pixel icon
        	 // leaves 210. The script advances once noticeOn clears.
        	 if (initialized) {
             initialized=false;
             comboCount=0;
            	 short iconType = S[1];
            	 if(iconType == 0 || iconType == -1) {
                     startNotice(S[3], readString(S[2]));
            	 }else {
            		 Image image = getModeIcon(S[1]);
            		 startTextPaging(readString(S[2]), 190,
            			 250 - (image == null ? 0 : image.getHeight()), S[1]);
            	}
            	 return;
            } else if(!noticeOn) {
             advanceScript();
            }
             return;
      // Ends the current mission and advances immediately.
      case 12:
    	  endMission();
    	 advanceScript();
          return; 
      case 11:
          // Starts mission S[1], and the break advances in the same call; the return below is
          // reached only if initialized was already false.
          if (initialized) {
        	 initialized=false;
          		startMission(S[1]);
             break;
          }
          return;
       
		}advanceScript();
    }
	
  /**
   * Decodes byteTable from pos. It reads a byte count of events, then for each event a short draw
   * order and a short instruction count. Each instruction is an opcode byte, an operand-count byte
   * and that many shorts. Example: bytes 2, 1, then a short of 5, decode to {2, 5} and use 4
   * bytes. It returns the position after the last instruction; position 0 clears the queue and
   * returns 1, leaving layers as it was.
   */
  private static int loadScript(int pos) {
      messageQueue.removeAllElements();
      if (pos == 0) {
          return pos+1;
      }else {
    	  mapOffsetX = readByte(byteTable, pos);
          pos++;
          layers = new short[mapOffsetX][][];
          drawOrder = new short[mapOffsetX];
      }
      for ( int S = 0; S < layers.length; S++) {
          drawOrder[S] = readShort2(byteTable, pos);
          pos += 2;
          short length = readShort2(byteTable, pos);
          pos += 2;
          layers[S] = new short[length][];
          for ( int k = 0; k < length; k++) {
              byte opcode = readByte(byteTable, pos);
              pos++;
              // size adds one for the opcode, which is stored in element 0 ahead of the operands.
              int size = readByte(byteTable, pos) + 1;
              pos++;
              layers[S][k]=new short[size];
              layers[S][k][0] = opcode;
              for ( int t = 1; t < size; t++) {
                  layers[S][k][t] = readShort2(byteTable, pos);
                  pos += 2;
              }
          }
    	  
      }
      return pos;
  }

   public static void startScript( int scriptID, int param)
  {
      scriptRunning=true;
      mapOffsetY = scriptID;
      scriptLine = 0;
      initialized=true;
  }

private static void stopScript() {
    scriptRunning=false;
    scriptLine =-1;
    mapOffsetY =-1;
    initialized=false;
}

  /**
   * Runs the current instruction once. It does nothing while no script is running; execScript may
   * chain further instructions through advanceScript.
   */
  public static void stepScript( ) {
      if(!scriptRunning)return;
      execScript(layers[mapOffsetY][scriptLine]);
  }

  /**
   * Opcodes -1 and 3 just advance, 0 assigns, 1 branches, 2 jumps and 4 exits; every other opcode
   * goes to runScriptCommand.
   */
  private static void execScript(short[] args) {
      switch (args[0]) {
          case -1:
              advanceScript();
              break;

          case 0:     // ghi biến
              int dstIdx = args[1];
              int op = args[2];
              switch (args[3]) {
                  case 0:     // toán hạng là hằng số
                      // Example: with lookup value 10 and operator 1, the constant 5 stores 15.
                      lookup[dstIdx] = calc(lookup[dstIdx],
                              op, args[4]);
                      break;
                  case 1:     // toán hạng là biến
                      lookup[dstIdx] = calc(lookup[dstIdx],
                              op, lookup[args[5]] );
                      break;
                  default:
                      break;
              }advanceScript();
              break;
              
          case 1:     // conditional (jump)
              boolean match=false;
              int varID = args[1];
              short compareOperator = args[2];
              // Variables 4, 5 and 65 are copied from player hp, gold and the count of item 11
              // before the comparison, so scripts always see live values.
              switch (varID) {
                  case 4:
                      lookup[varID]=(short) MapTile.player.hp;
                      break;
                  case 5:
                      lookup[varID]=(short) gold;
                      break;
                  case 65:
                      lookup[varID]=(short) bag.countById(11);
                      break;
                  default:
                      break;
              }
              switch (args[3]) {
                  case 0: //compare value
                      match = compare(lookup[varID],compareOperator, args[4]);
                      break;
                  case 1: //compare var
                      match = compare(lookup[varID],compareOperator,lookup[args[5]]);
                      break;
                  default:
                      break;
              }
              // On failure, scriptLine takes the last operand and advanceScript then adds one. A
              // stored 7 therefore resumes at instruction 8; the jump below uses the same offset.
              if(match)
                  advanceScript();
              else{
                  scriptLine = args[args.length-1];
                  advanceScript();
              }
              break;
          case 2:     // JMP
              scriptLine = args[1];
              advanceScript();
              break;

          case 3:
              advanceScript();
              break;

          // Stops the script, detaches currentTile and clears currentHero if a tile is set, then
          // activates actor args[1] and restarts its animation.
          case 4:     // EVT_EXITTHISEVENT
              stopScript();
              if (currentTile!=null) {
            	  currentTile.detach();
                  currentHero=null;
              }
              MapTile actor = GameCanvas.findActor(args[1]);
              actor.activate();
              actor.resetAnimation();
              break;

          default:    // mọi event ≠ {-1,0,1,2,3,4}
              runScriptCommand( args);
              break;
      }
  }
  /**
   * Marks the next instruction as fresh and runs it within the same call, so instructions that do
   * not wait chain through recursion in one frame. Reaching the final entry of an event stops the
   * script without executing that entry.
   */
  private static void advanceScript(){
  	initialized = true;
  	scriptLine++;
      if(scriptLine < layers[mapOffsetY].length-1){
      	execScript(layers[mapOffsetY][scriptLine]);
      }else
      	stopScript();
  }
  
  /**
   * Operators 0 to 5 are <, <=, >, >=, == and !=; any other operator yields false.
   */
  private static boolean compare(int varID, int compareOperator, int operand) {
      switch (compareOperator) {
          case 0: // <
              if (varID < operand) return true;
              return false;
          case 1: // ≤
              if (varID <= operand) return true;
              return false;
          case 2: // >
              if (varID > operand) return true;
              return false;
          case 3: // ≥
              if (varID >= operand) return true;
              return false;
          case 4: // =
              if (varID == operand) return true;
              return false;
          case 5: // ≠
              if (varID != operand) return true;
              return false;
      }
      return false;
  }
 /**
  * Applies operator mathOperator and returns a short. An unknown operator returns the first
  * argument unchanged. Results above 32767 throw NumberFormatException, and operators 4 and 5 with
  * a zero operand throw ArithmeticException. Example: operator 12 with 1 and 3 gives 8.
  */
 private static short calc(int varID, int mathOperator, int operand) {
     int result = varID;
     switch (mathOperator) {
         case 0: // =
             result = operand;
             break;
         case 1: // +
            result = varID + operand;
            break;
         case 6: // +
             result = varID + operand;
              break;
         case 2: // -
         result = varID - operand;
          break;  
      case 3: // *
         result = varID * operand;
          break;
      case 4: // /
         result = varID / operand;
          break;
      case 5: // %
         result = varID % operand;
          break;
      case 7: // abs
         result = Math.abs(operand);
          break;
      case 8: // &
          result = varID & operand;
          break;
      case 9: // |
          result = varID | operand;
          break;
      case 10:// ^
          result = varID ^ operand;
          break;
      case 11: // ~
          result = ~operand;
          break;
      case 12:   // <<
          result = varID <<operand;
          break;
      case 13:   // >>
          result = varID >>operand;
          break;
      }
         if (result > (1<<15)-1)//32767
             throw new NumberFormatException("S\u1ed1 li\u1ec7u tr\u00e0n ra ");
     
     // Values below -32768 pass the check and wrap when cast to short.
     return (short) result ;
 }

  /**
   * Called when the canvas is hidden. It stops everything SceneController runs and switches to
   * pause screen 51 through saveState.
   */
  public final void hideNotify() {
        SceneController.stopAll();
        saveState();
    }
	
    public final void showNotify() {
        // Resetting input means keys held while the app was hidden do not register on return.
        eventPending = true;
        resetInput();
    }
    
    /**
     * Screens 51 and 48 are not saved, so a second hide cannot overwrite previousScreen with the
     * pause screen itself.
     */
    private void saveState() {
        if (screenState == 51 || screenState == 48) {
            return;
        }
        previousScreen = screenState;
        screenState = 51;
    }
    
    private void drawPaused(Graphics g) {
        // Xóa màn hình
        g.setClip(0, 0, 240, 320);
        g.setColor(0x000000);
        g.fillRect(0, 0, 240, 320);
        // draw text "PAUSE"
        int texPausecolor = 0xFFFFFF;
        TextRenderer.drawText(g, "T\u1ea1m ng\u1eebng",
        		120, 160,
            33, texPausecolor, 0);

        drawStopButton(g);
    }

    // === Xử lý input ===
    private void resumeFromPause() {

        // Key mask 0x40 returns to the saved screen and requests an event refresh.
        if (isPressed(0x40)) {
            screenState = previousScreen; // quay về màn hình trước
            previousScreen = -1;
            eventPending = true;
        }
    }
        
    /**
     * Records the pending and current screens, resets the screen frame counter and input, then
     * starts the loader. Example: drawIntro passes flags 6, which means no preload, exit the old
     * state and enter the new one.
     */
    public final void setScreen(int target, int flags, Object[] args) {        
    	resetInput();
    	pointer = flags;
        screenState2 = 0;    // reset screen animation counter        
        mpCache = target;    // pending destination screen
        hpCache = screenState;    // current screen becomes previous
        preloading = (flags & 1) != 0;// bit0 = background preload mode
        SceneController.stopAll();
        
        startLoader();
    }
    
    /**
     * With preloading, a thread adds progressStep to loadProgress about every 30 ms. Once integer
     * progress passes 80% of 265 (from 215 at step 1), it yields until dirty is set. After that
     * the step jumps to its cap of 10, so progress goes 215 to 265 in five ticks.
     */
    private void startLoader() {
        dirty = false;
        inLoading = true;
        loadProgress = 0;
        progressStep = 1;
        
        if (preloading) {
                        
            new Thread() {
            	private final GameCanvas canvas;
            	{
                	canvas = GameCanvas.this;
                }
                public final void run() {
                    while (canvas.loadProgress != 265) {
                        canvas.loadProgress += canvas.progressStep;
                        if (canvas.dirty) {
                            if (canvas.preloading) {
                                canvas.progressStep += 10;
                                if (canvas.progressStep > 10) {
                                    canvas.progressStep = 10;
                                }
                            } else {
                                canvas.loadProgress = 265;
                            }
                        }
                        while ((canvas.loadProgress * 100) / 265 > 80 && !canvas.dirty) {
                            Thread.yield();
                        }
                        // Clamping to exactly 265 lets the loop condition end the thread.
                        if (canvas.loadProgress > 265) {
                            canvas.loadProgress = 265;
                        }                        
                        canvas.repaint();
                        canvas.serviceRepaints();
                                                
                        try {
                        	  Thread.sleep(30);
                        } catch (InterruptedException e) {  
                            e.printStackTrace();
                        }
                    }
                }
            }.start();
            
            Thread.yield();
        }
    }
	
    /**
     * The first call does the exit and enter work on the main thread, followed by System.gc. The
     * finish condition groups as (dirty && loadProgress >= 265) or not preloading. Without
     * preloading, loading therefore completes in that same call; with it, completion waits for the
     * thread to reach 265.
     */
    private void updateLoading() {

        // --- giai phong tai nguyen cu ---
        if (!dirty) {    
            if ((pointer & 0x02) != 0) {
              exitState(hpCache);
            }
            System.gc();     
            // --- khoi tao trang thai moi ---
            if ((pointer & 0x04) != 0) {
              enterState(mpCache);
            }

            if (!preloading) {
                loadProgress = 263;
            }    
            dirty=true;
        }

        // --- hoan tat loading ---
        if (dirty && loadProgress >= 265|| !preloading) {            
            inLoading = false;
            resetInput();
            // Input and cursor are reset as the new screen goes live, so presses made during
            // loading do not carry over.
            screenState = mpCache;
            cursorX = -1;
            cursorY = -1;
            eventPending = true;
            loadProgress = 265;
            resetTransition();
        }
    }
    
    /**
     * Fills the screen, then tiles image 55 across the width twice: once at the top and once
     * through drawImageRegion with transform value 1, anchored to the bottom. Image 56 goes in the
     * bottom-right corner.
     */
    private static void drawBackground(Graphics g) {

        Image miniMap = getImage(55);

        g.setColor(0xD2AFB7);
        g.fillRect(0, 0, 240, 320);

        // Adding one tile covers the remainder when 240 is not a multiple of the width; for
        // example, 64 pixels gives 4 tiles spanning 256.
        int count = 240 / miniMap.getWidth() + 1;

        for (int k = 0; k < count; k++) {
            int x = 0 + miniMap.getWidth() * k;
            g.drawImage(miniMap, x, 0, Graphics.TOP | Graphics.LEFT);
            drawImageRegion(g, miniMap, 0, 0, miniMap.getWidth(),
                    miniMap.getHeight(), 0x01, x, 320,
                    Graphics.BOTTOM | Graphics.LEFT);
        }
        g.drawImage(getImage(56), 240, 320,
                Graphics.BOTTOM | Graphics.RIGHT);
    }
    
}
