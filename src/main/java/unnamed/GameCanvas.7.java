/*
 * Runs the game's menu and dialog layer on a MIDP canvas, and paints the hero panel and the status
 * HUD. Choice panels are pushed onto the shared dialogStack and filled with numeric slot ids.
 * drawLabel turns each id into text, and onMenuAction turns the same id into an effect: opening a
 * follow-up panel, setting confirmAction, or, on confirmation, applying enhancement, point
 * washing, selling, discarding or appraisal to the shared bag, gold and equipSlots. A confirmation
 * panel must set confirmAction before its yes slot 12 reaches onMenuAction, and a paid appraisal
 * needs rollAppraisal to have filled appraisalChoices first.
 */
package unnamed;
import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Nearly all state is static, so the static panel builders and onMenuAction can read and change it
 * without holding the canvas instance.
 */
public final class GameCanvas extends Canvas implements Runnable {

    public static Font smallFont;
    public static Font font;
    public static final int chineseCharWidth;
    public static final int fontHeight;

    static {
        // MIDP constants 0, 0, 8 select the system face, plain style and small size; font then
        // refers to the same Font object.
        smallFont = Font.getFont(0, 0, 8);
        font = GameCanvas.smallFont;
        // Measures the width of one CJK ideograph in the shared font.
        chineseCharWidth = GameCanvas.font.charWidth('\u4e2d');
    }

    public static boolean paused2;
    public static boolean initialized2;
    public static boolean cancelRequested;
    public static int frameCounter;
    public static int[] pendingIds;
    public static int frameCounter2;
    public static MapTile[] sprites;
    public static boolean hasInventoryChange;
    public static boolean initialized;
    public static int followTarget;
    public static int followCounter;
    public static MapTile currentTile;
    public static MapTile currentHero;
    public static int screenState;
    public static int screenState2;
    public static boolean hpMax;
    public static int keysHeld;
    public static int expValue;
    public static Item[] itemTemplates;
    public static short[] damageTable;
    public static Image[] iconImages;
    public static boolean dialogActive;
    public static boolean inShop;
    public static int layerCount;
    public static short[] layerDepths;
    public static short[] layerRows;
    public static byte[] byteTableA;
    public static byte[] byteTableB;
    public static byte[] byteTableC;
    public static Image backBuffer;
    public static Graphics backGraphics;
    public static int cacheWidth;
    public static int cacheHeight;
    public static int mapHeight;
    public static int panelWidth;
    public static int panelHeight;
    public static int panelX;
    public static int panelY;
    public static int curHp;
    public static int curMaxHp;
    public static int gold;
    public static int curMp;
    public static int curMaxMp;
    public static Inventory bag;
    /**
     * Painted last in paintHeroPanel, over the item list, and updated at the end of every
     * updateHeroPanel call.
     */
    public static Dialog dialogBox;
    public static int selectedHero;
    /**
     * Indexed by slot id minus 9 for ids 9 to 11; an entry whose id is -1 counts as empty and
     * ignores selection.
     */
    public static Item[] equipSlots;
    public static int equipCursor;
    /**
     * The topmost panel is the one being shown; confirmation handlers pop exactly as many panels
     * as the flow pushed before pushing a result message.
     */
    public static Stack dialogStack;
    public static final String[] uiTexts;
    /**
     * Maps upgrade slot ids 18 to 26 (index id minus 18) to itemTemplates indices; slot 27 uses
     * template 12 directly.
     */
    public static final int[] upgradeSlotMap;
    /**
     * Maps wash-stone slot ids 37 to 46 (index id minus 37) to itemTemplates indices.
     */
    public static final int[] appraisalSlotMap;
    /**
     * When true, enhance and wash act on equipSlots[equipCursor] rather than the bag selection,
     * and the item info is refreshed after the result.
     */
    public static boolean inChooseMenu;
    /**
     * Routes equipped-slot choices 9 to 11: true leads to enhancement, false to point washing.
     */
    public static boolean equipHintShown;
    // pending confirmation: 0 discard, 1 enhance, 2 wash points, 3 sell, 4 appraise
    public static int confirmAction;

    public static int appraisalTier;
    // 0: 500 kim ngan loai 1
    // 1: 1000 kim ngan loai 2
    // 2: 2000 kim ngan loai 3

    public static int appraisalResult;
    /**
     * Four itemTemplates indices for the current appraisal tier; rollAppraisal fills it and
     * confirmation case 4 reads all four names.
     */
    public static int[] appraisalChoices;
    public static boolean menuOpen;
    /**
     * Selects which list the hero panel paints and updates: secondaryPanel when true, bag when
     * false.
     */
    public static boolean switchedHero;
    public static Inventory secondaryPanel;
    /**
     * Reassigned at the start of every updateHeroPanel, so it only holds a meaningful value after
     * that call.
     */
    public static Inventory activePanel;
    public static final String[] panelLabels;
    /**
     * Texts for slot ids 14 to 17, indexed id minus 14; set together with dialogTargets by
     * showDialog.
     */
    public static String[] dialogOptions;
    public static MapTile[] dialogTargets;
    /**
     * Cache of the last drawn player level, so the level string is rebuilt only when the level
     * changes, not every frame.
     */
    public int lastShownValue;
    public String lastShownText;
    public static MapTile effectSprite;
    /**
     * Maps on-screen gem slot 0 to 4 to an index shared by disciples, gemOffsets, gemEffects and
     * gemEffectActive.
     */
    public static final int[] slotOrder;
    public static short[] gemCounts;
    public static SkillLoader[] disciples;
    public static int[] gemOffsets;
    public static MapTile[] gemEffects;
    public static boolean[] gemEffectActive;
    public static Billing billing;


    /**
     * Opens the enhancement-stone chooser: setting equipHintShown makes a later equipped-slot pick
     * go to enhancement. It offers slot 27 and then 18 to 26, ten ids matching the count 10 passed
     * to setupTextPanel.
     */
    private static void showUpgradeMenu() {
        equipHintShown = true;
        EnhancePanel panel;
        (panel = new EnhancePanel()).setupTextPanel("Xin mời lựa chọn đá cường hóa", 1, 10, 1, 4);
        panel.fillSlot(27);
        panel.fillSlot(18);
        panel.fillSlot(19);
        panel.fillSlot(20);
        panel.fillSlot(21);
        panel.fillSlot(22);
        panel.fillSlot(23);
        panel.fillSlot(24);
        panel.fillSlot(25);
        panel.fillSlot(26);
        dialogStack.push(panel);
    }

    /**
     * Stacks a yes/no panel with confirmAction 1, so that yes (slot 12) runs the enhancement roll
     * and no (slot 13) pops only this panel.
     */
    private static void showUpgradeConfirm() {
        EnhancePanel panel = new EnhancePanel();
        confirmAction = 1;
        panel.setupSimplePanel("Xác nhận tiếp tục cường hóa ?", 2, 1, 2);
        panel.fillSlot(12);
        panel.fillSlot(13);
        dialogStack.push(panel);
    }

    /**
     * Clearing equipHintShown makes a pick among the three equipped slots 9 to 11 go to
     * showDismantle and the wash confirmation instead of enhancement.
     */
    private static void showAppraisalIntro() {
        equipHintShown = false;
        EnhancePanel panel;
        (panel = new EnhancePanel()).setupTextPanel("Xin mời lựa chọn trang bị tẩy điểm", 1, 3, 1, 3);
        panel.fillSlot(9);
        panel.fillSlot(10);
        panel.fillSlot(11);
        dialogStack.push(panel);
    }

    /**
     * Offers wash stones 37 to 40, the first four entries of appraisalSlotMap, and clears
     * equipHintShown so equipped-slot picks lead to washing.
     */
    private static void showUpgradeSlots() {
        equipHintShown = false;
        EnhancePanel panel;
        (panel = new EnhancePanel()).setupTextPanel("Xin mời lựa chọn đá tẩy điểm ", 1, 4, 1, 4);
        panel.fillSlot(37);
        panel.fillSlot(38);
        panel.fillSlot(39);
        panel.fillSlot(40);
        dialogStack.push(panel);
    }

    /**
     * Stacks a yes/no panel with confirmAction 2, so that yes applies the wash.
     */
    private static void showAppraisalConfirm() {
        EnhancePanel panel = new EnhancePanel();
        confirmAction = 2;
        panel.setupSimplePanel("Xác nhận tiếp tục tẩy điểm ?", 2, 1, 2);
        panel.fillSlot(12);
        panel.fillSlot(13);
        dialogStack.push(panel);
    }

    /**
     * Generic yes/no prompt: action is stored in confirmAction for case 12 of onMenuAction to
     * dispatch on, and slots 12 and 13 give the yes and no labels.
     */
    private static void showYesNo(String text, int action) {
        GameCanvas.confirmAction = action;
        EnhancePanel panel;
        (panel = new EnhancePanel()).setupTextPanel(text, 0, 2, 1, 2);
        panel.fillSlot(12);
        panel.fillSlot(13);
        dialogStack.push(panel);
    }

    /**
     * colorMode 0 draws in the plain color; modes 1 and 2 switch to the highlight color when
     * highlighted; any other mode keeps the current color. The label id picks the text, for
     * example id 20 reads itemTemplates[upgradeSlotMap[2]].name and id 51 reads uiTexts[11].
     * Unknown ids draw an empty string.
     */
    public static void drawLabel(Graphics graphics, int labelId, int x, int y, boolean highlighted, int colorMode) {
        switch (colorMode) {
            case 0: {
                graphics.setColor(0);
                break;
            }
            case 2:
            case 1: {
                if (highlighted) {
                    graphics.setColor(16711680);
                    break;
                }
                graphics.setColor(0);
                break;
            }
        }
        // Several ids share one text: 3 and 4 both show uiTexts[3], 5 and 6 show uiTexts[4], and
        // 108/110 and 109/111 reuse the yes and no words.
        Object placeholder = null;
        String s;
        switch (labelId) {
            case 0: {
                s = GameCanvas.uiTexts[0];
                break;
            }
            case 1: {
                s = GameCanvas.uiTexts[1];
                break;
            }
            case 2: {
                s = GameCanvas.uiTexts[2];
                break;
            }
            case 3:
            case 4: {
                s = GameCanvas.uiTexts[3];
                break;
            }
            case 5:
            case 6: {
                s = GameCanvas.uiTexts[4];
                break;
            }
            case 7: {
                s = GameCanvas.uiTexts[5];
                break;
            }
            case 8: {
                s = GameCanvas.uiTexts[6];
                break;
            }
            case 9:
            case 10:
            case 11: {
                s = GameCanvas.equipSlots[labelId - 9].name;
                break;
            }
            case 12: {
                s = GameCanvas.uiTexts[7];
                break;
            }
            case 13: {
                s = GameCanvas.uiTexts[8];
                break;
            }
            case 14:
            case 15:
            case 16:
            case 17: {
                s = GameCanvas.dialogOptions[labelId - 14];
                break;
            }
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26: {
                s = GameCanvas.itemTemplates[GameCanvas.upgradeSlotMap[labelId - 18]].name;
                break;
            }
            case 27: {
                s = GameCanvas.itemTemplates[12].name;
                break;
            }
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46: {
                s = GameCanvas.itemTemplates[GameCanvas.appraisalSlotMap[labelId - 37]].name;
                break;
            }
            case 49:
            case 50:
            case 51: {
                s = GameCanvas.uiTexts[labelId - 49 + 9];
                break;
            }
            case 52: {
                s = Offer.offers[10].name;
                break;
            }
            case 53: {
                s = Offer.offers[2].name;
                break;
            }
            case 54: {
                s = Offer.offers[3].name;
                break;
            }
            case 55: {
                s = Offer.offers[4].name;
                break;
            }
            case 56: {
                s = Offer.offers[5].name;
                break;
            }
            case 57: {
                s = Offer.offers[11].name;
                break;
            }
            case 58: {
                s = Offer.offers[12].name;
                break;
            }
            case 59: {
                s = Offer.offers[13].name;
                break;
            }
            case 100:
            case 101:
            case 102:
            case 103:
            case 104:
            case 105: {
                s = getMenuLabel(labelId);
                break;
            }
            case 106: {
                s = "ok";
                break;
            }
            case 107: {
                s = "ko";
                break;
            }
            case 108:
            case 110: {
                s = "ok";
                break;
            }
            case 109:
            case 111: {
                s = "ko";
                break;
            }
            default: {
                s = "";
                break;
            }
        }
        // The clip is reset to the full 240x320 screen because a panel may leave a narrower clip
        // set; anchor 17 (HCENTER|TOP) centres the text on x with its top at y.
        graphics.setClip(0, 0, 240, 320);
        graphics.drawString(s, x, y, 17);
    }

    /**
     * Executes the slot id chosen in a panel; ids mirror drawLabel, so a label and its action
     * always share a number. Follow-up panels are pushed on dialogStack, and confirmations come
     * back through case 12 with confirmAction deciding what is applied.
     */
    public static void onMenuAction(final int action) {
        Item item;
        switch (action) {
            case 0: {
                item = GameCanvas.bag.getSelectedItem();
                // Healing is useValue scaled by the player's recover bonus in percent with integer
                // division; useValue 200 and bonus 25 give 200 * 125 / 100 = 250.
                MapTile.player.recover(item.useValue * (100 + MapTile.player.getRecoverBonus()) / 100);
                GameCanvas.bag.removeSelected();
                GameCanvas.dialogStack.pop();
                break;
            }
            case 1: {
                showYesNo("Xác nhận loại bỏ ? ", 0);
                break;
            }
            case 2: {
                dialogStack.pop();
                break;
            }
            case 3: {
                pushEquipHintDialog();
                break;
            }
            case 4: {
                showUpgradeMenu();
                break;
            }
            case 5: {
                showUpgradeSlots();
                break;
            }
            case 6: {
                showAppraisalIntro();
                break;
            }
            case 7: {
                equipItem(bag.getSelection());
                dialogStack.pop();
                break;
            }
            case 8: {
                // Only items with bindState 0 can be sold; any other value shows a refusal
                // message.
                if (GameCanvas.bag.getSelectedItem().bindState == 0) {
                    showYesNo("Xác nhận bán ? ", 3);
                    break;
                }
                GameCanvas.dialogStack.push(new MessageScreen("Không thể bán"));
                break;
            }
            case 9:
            case 10:
            case 11: {
                // An empty or id -1 equipped slot is ignored, so nothing is pushed and the chooser
                // stays open.
                if ((item = GameCanvas.equipSlots[action - 9]) != null) {
                    if (item.id == -1) {
                        break;
                    }
                    if (GameCanvas.equipHintShown) {
                        // Level 10 is the enhancement cap: the chooser is replaced by a message
                        // telling the player to wash points first.
                        if (item.level >= 10) {
                            GameCanvas.dialogStack.pop();
                            GameCanvas.dialogStack.push(new MessageScreen("Đã cường hóa tới cấp cao nhất  , tẩy điểm để tiếp tục cường hóa "));
                            break;
                        }
                        // In this path the selected bag item is the stone and the chosen equipped
                        // item is the target.
                        EnhancePanel.showEnhance(item, GameCanvas.bag.getSelectedItem());
                        showUpgradeConfirm();
                        break;
                    }
                    EnhancePanel.showDismantle(GameCanvas.equipSlots[action - 9], GameCanvas.bag.getSelectedItem());
                    showAppraisalConfirm();
                    break;
                }
                break;
            }
            case 12: {
                switch (GameCanvas.confirmAction) {
                    case 0: {
                        GameCanvas.bag.removeSelected();
                        GameCanvas.dialogStack.pop();
                        // Discard was reached from the item menu plus the yes/no prompt, so two
                        // pops remove both.
                        GameCanvas.dialogStack.pop();
                        break;
                    }
                    case 1: {
                        dialogStack.pop();
                        dialogStack.pop();
                        // Three pops clear the item menu, the stone or equipment chooser and the
                        // confirmation before the result is shown.
                        dialogStack.pop();
                        // Success occurs when the roll falls below targetItem.level, so a value of
                        // 30 succeeds on rolls 0 through 29.
                        if (TextRenderer.randomInt(0, 99) < EnhancePanel.targetItem.level) {
                            dialogStack.push(new MessageScreen("Chúc mừng cường hóa thành công "));
                            EnhancePanel.sourceItem.onEnhanceSuccess(EnhancePanel.targetItem);
                            MapTile.player.refreshStats();
                        } else {
                            dialogStack.push(new MessageScreen("Cường hóa thất bại"));
                            EnhancePanel.sourceItem.onEnhanceFailure(EnhancePanel.targetItem);
                            MapTile.player.refreshStats();
                        }
                        // The stone is used up either by removing the selected bag entry, when the
                        // selection itself is an enhancement stone (type 1), or by consuming one
                        // of that template id from the bag.
                        if (bag.active && bag.getSelectedItem().type == 1) {
                            bag.removeSelected();
                        } else {
                            bag.consume(EnhancePanel.targetItem.id);
                        }
                        if (inChooseMenu) {
                            showItemInfo(equipSlots[equipCursor]);
                        }
                        break;
                    }
                    case 2: {
                        dialogStack.pop();
                        dialogStack.pop();
                        dialogStack.pop();
                        dialogStack.push(new MessageScreen("Chúc mừng tẩy điểm thành công "));
                        EnhancePanel.sourceItem.onWash(EnhancePanel.targetItem);
                        // Washing has no roll; type 2 marks a selected wash stone, otherwise one
                        // is consumed by id.
                        if (bag.active && bag.getSelectedItem().type == 2) {
                            bag.removeSelected();
                        } else {
                            bag.consume(EnhancePanel.targetItem.id);
                        }
                        if (inChooseMenu) {
                            showItemInfo(equipSlots[equipCursor]);
                        }
                        MapTile.player.refreshStats();
                        break;
                    }
                    case 4: {
                        dialogStack.pop();
                        // All four candidate names are passed to the appraisal dialog, which
                        // receives appraisalResult only through shared state.
                        String[] names = new String[4];
                        for (int index = 0; index < names.length; ++index) {
                            names[index] = GameCanvas.itemTemplates[GameCanvas.appraisalChoices[index]].name;
                        }
                        // The charge matches the cost rollAppraisal showed for the same tier; a
                        // tier outside 0 to 2 charges nothing.
                        switch (GameCanvas.appraisalTier) {
                            case 0: {
                                GameCanvas.gold -= 500;
                                break;
                            }
                            case 1: {
                                GameCanvas.gold -= 1000;
                                break;
                            }
                            case 2: {
                                GameCanvas.gold -= 2000;
                                break;
                            }
                        }
                        GameCanvas.dialogStack.push(new AppraisalDialog("Đang giám định", names, 40, 160));
                        break;
                    }
                    case 3: {
                        GameCanvas.dialogStack.pop();
                        GameCanvas.dialogStack.pop();
                        // Sale price is a tenth of the item price with integer division; price 255
                        // yields 25.
                        int price = GameCanvas.bag.getSelectedItem().price / 10;
                        GameCanvas.gold += price;
                        GameCanvas.bag.removeSelected();
                        GameCanvas.dialogStack.push(new MessageScreen(new StringBuffer().append("Bán nhận được ").append(price).append(" lượng").toString()));
                        break;
                    }
                }
                break;
            }
            case 13: {
                GameCanvas.dialogStack.pop();
                break;
            }
            case 14:
            case 15:
            case 16:
            case 17: {
                MapTile target;
                // A null target means the option only closes the dialog; either way the whole
                // stack is cleared and the screen returns to state 10.
                if ((target = GameCanvas.dialogTargets[action - 14]) != null) {
                    target.activate();
                }
                GameCanvas.dialogStack.removeAllElements();
                GameCanvas.screenState = 10;
                break;
            }
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27: {
                Item held;
                // The target is the equipped item when browsing equipment, otherwise the selected
                // bag item.
                if (GameCanvas.inChooseMenu) {
                    held = GameCanvas.equipSlots[GameCanvas.equipCursor];
                } else {
                    held = GameCanvas.bag.getSelectedItem();
                }
                int slotIndex = GameCanvas.upgradeSlotMap[action - 18];
                // Slot 27 is the extra stone; it overrides the mapped index with template 12.
                if (action == 27) {
                    slotIndex = 12;
                }
                // The bag must hold that stone template; the panel receives a fresh copy of the
                // template, while the bag entry is consumed only after confirmation.
                if (GameCanvas.bag.contains(slotIndex)) {
                    if (held.level >= 10) {
                        GameCanvas.dialogStack.pop();
                        GameCanvas.dialogStack.push(new MessageScreen("Đã cường hóa tới cấp cao nhất  , tẩy điểm để tiếp tục cường hóa "));
                        break;
                    }
                    EnhancePanel.showEnhance(held, GameCanvas.itemTemplates[slotIndex].copy());
                    showUpgradeConfirm();
                    break;
                }
                GameCanvas.dialogStack.push(new MessageScreen("Đá cường hóa chưa đủ , xin mời mua "));
                break;
            }
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46: {
                Item held;
                if (GameCanvas.inChooseMenu) {
                    held = GameCanvas.equipSlots[GameCanvas.equipCursor];
                } else {
                    held = GameCanvas.bag.getSelectedItem();
                }
                int slotIndex = GameCanvas.appraisalSlotMap[action - 37];
                // Unlike enhancement, washing has no level check.
                if (GameCanvas.bag.contains(slotIndex)) {
                    EnhancePanel.showDismantle(held, GameCanvas.itemTemplates[slotIndex].copy());
                    showAppraisalConfirm();
                    break;
                }
                GameCanvas.dialogStack.push(new MessageScreen("Đá tẩy điểm chưa đủ , xin mời mua "));
                break;
            }
            case 49: {
                // The gold needed equals the tier's appraisal cost; when short, a purchase of
                // offer 0 is requested with its id plus 1 and its price, and the shortage message
                // is pushed afterwards.
                if (GameCanvas.gold < 500) {
                    Offer offer = Offer.offers[0];
                    if (GameCanvas.billing.requestPurchase(offer.id + 1, offer.price)) {
                        GameCanvas.dialogStack.push(new PromptDialog(10));
                    }
                    GameCanvas.dialogStack.push(new MessageScreen("Ngân lượng chưa đủ ！^ Còn thiếu một chút "));
                    break;
                }
                // The tier must be set before rollAppraisal, which selects the choice set and cost
                // from it.
                GameCanvas.appraisalTier = 0;
                rollAppraisal();
                break;
            }
            case 50: {
                if (GameCanvas.gold < 1000) {
                    Offer offer = Offer.offers[0];
                    if (GameCanvas.billing.requestPurchase(offer.id + 1, offer.price)) {
                        GameCanvas.dialogStack.push(new PromptDialog(10));
                    }
                    GameCanvas.dialogStack.push(new MessageScreen("Ngân lượng chưa đủ ！^ Còn thiếu một chút "));
                    break;
                }
                GameCanvas.appraisalTier = 1;
                rollAppraisal();
                break;
            }
            case 51: {
                if (GameCanvas.gold < 2000) {
                    Offer offer = Offer.offers[0];
                    if (GameCanvas.billing.requestPurchase(offer.id + 1, offer.price)) {
                        GameCanvas.dialogStack.push(new PromptDialog(10));
                    }
                    GameCanvas.dialogStack.push(new MessageScreen("Ngân lượng chưa đủ ！^ Còn thiếu một chút "));
                    break;
                }
                GameCanvas.appraisalTier = 2;
                rollAppraisal();
                break;
            }
            // Slot ids 52 to 59 map to the same offers drawLabel names for them.
            case 52: {
                startPurchase(Offer.offers[10]);
                break;
            }
            case 53: {
                startPurchase(Offer.offers[2]);
                break;
            }
            case 54: {
                startPurchase(Offer.offers[3]);
                break;
            }
            case 55: {
                startPurchase(Offer.offers[4]);
                break;
            }
            case 56: {
                startPurchase(Offer.offers[5]);
                break;
            }
            case 57: {
                startPurchase(Offer.offers[11]);
                break;
            }
            case 58: {
                startPurchase(Offer.offers[12]);
                break;
            }
            case 59: {
                startPurchase(Offer.offers[13]);
                break;
            }
            case 100: {
                onMenuSelect(100);
                break;
            }
            case 101: {
                onMenuSelect(101);
                break;
            }
            case 102: {
                onMenuSelect(102);
                break;
            }
            case 103: {
                onMenuSelect(103);
                break;
            }
            case 104: {
                onMenuSelect(104);
                break;
            }
            case 105: {
                onMenuSelect(105);
                break;
            }
            case 106: {
                // Yes on this prompt calls setMusicOn(true) and replaces the prompt with the saved
                // message.
                setMusicOn(true);
                dialogStack.pop();
                dialogStack.push(new MessageScreen("Lưu trữ thành công . "));
                break;
            }
            case 107: {
                dialogStack.pop();
                break;
            }
            case 108: {
                GameCanvas.dialogStack.removeAllElements();
                // Clears every panel before resetting so no dialog survives into screen 0.
                resetGame();
                getInstance().enterScreen(0);
                break;
            }
            case 109: {
                GameCanvas.dialogStack.pop();
                break;
            }
            case 110: {
                getInstance().showMenuMode(1);
                break;
            }
            case 111: {
                GameCanvas.dialogStack.pop();
                break;
            }
        }
    }

    /**
     * Sets screenState 42 and stacks the tier chooser; confirmAction 4 makes a later yes apply the
     * appraisal charge.
     */
    private static void startAppraisal() {
        GameCanvas.screenState = 42;
        showAppraisalGems();
        GameCanvas.confirmAction = 4;
    }

    private static void paintPanel(Graphics graphics) {
        paintDialogs(graphics);
    }

    /**
     * Returns to screen state 10 once updateDialogs reports false.
     */
    private static void checkBackToTown() {
        if (!updateDialogs()) {
            GameCanvas.screenState = 10;
        }
    }

    /**
     * Offers the three appraisal tiers as slots 49 to 51, whose actions check gold against 500,
     * 1000 and 2000.
     */
    private static void showAppraisalGems() {
        EnhancePanel panel;
        (panel = new EnhancePanel()).setupTextPanel("Xin mời lựa chọn bảo ngọc giám định", 1, 3, 1, 3);
        panel.fillSlot(49);
        panel.fillSlot(50);
        panel.fillSlot(51);
        dialogStack.push(panel);
    }

    /**
     * Draws the result index before the player confirms, so appraisalResult is already fixed when
     * the confirmation panel shows the four possible outcomes and the cost. The index must stay
     * within 0 to 3, the length of each choice set.
     */
    private static void rollAppraisal() {
        int index = TextRenderer.randomInt(0, 3);
        int cost = 0;
        switch (GameCanvas.appraisalTier) {
            case 0: {
                GameCanvas.appraisalChoices = new int[]{2, 3, 4, 13};
                cost = 500;
                break;
            }
            case 1: {
                GameCanvas.appraisalChoices = new int[]{5, 6, 7, 14};
                cost = 1000;
                break;
            }
            case 2: {
                GameCanvas.appraisalChoices = new int[]{8, 9, 10, 15};
                cost = 2000;
                break;
            }
            default: {
                GameCanvas.appraisalChoices = null;
                break;
            }
        }
        GameCanvas.appraisalResult = GameCanvas.appraisalChoices[index];
        EnhancePanel panel;
        (panel = new EnhancePanel()).setupTextPanel(new StringBuffer().append("Thần bí bảo ngọc ^ Giám định sẽ có kết quả ^ ").append(itemTemplates[appraisalChoices[0]].name).append("^").append(itemTemplates[appraisalChoices[1]].name).append("^").append(itemTemplates[appraisalChoices[2]].name).append("^").append(itemTemplates[appraisalChoices[3]].name).append("^消耗神秘宝玉X1^消耗金钱：").append(cost).append("^是否继续鉴定").toString(), 1, 2, 1, 2);
        panel.fillSlot(12);
        panel.fillSlot(13);
        dialogStack.push(panel);
    }

    /**
     * The list is centred by panelX + ((panelWidth - bag.width) >> 1), since shift binds looser
     * than minus; panelWidth 200 and bag width 160 give an offset of 20. A 100-pixel title row
     * sits 42 pixels above the list, its text centred vertically within font height + 6.
     */
    private static void paintHeroPanel(Graphics graphics) {
        drawPanel(graphics, GameCanvas.panelX, GameCanvas.panelY, GameCanvas.panelWidth, GameCanvas.panelHeight);
        int heroX = GameCanvas.panelX + (GameCanvas.panelWidth - GameCanvas.bag.width >> 1);
        int heroY = GameCanvas.panelY + 82;
        if (GameCanvas.switchedHero) {
            GameCanvas.secondaryPanel.paint(graphics, heroX, heroY);
        } else {
            GameCanvas.bag.paint(graphics, heroX, heroY);
        }
        graphics.setColor(10909495);
        int rowHeight = graphics.getFont().getHeight() + 6;
        int x = GameCanvas.panelX + (GameCanvas.panelWidth - 100 >> 1);
        int y = GameCanvas.panelY + 82 - 42;
        graphics.fillRoundRect(x, y, 100, rowHeight, 4, 4);

        if (menuOpen) {
            drawPanel(graphics, x, y, 100, rowHeight);
        }
        if (GameCanvas.switchedHero) {
            TextRenderer.drawOutlinedString(graphics, GameCanvas.panelLabels[0], x + 50, y + (rowHeight - graphics.getFont().getHeight() >> 1), 17, 4995375, 16777215);
        } else {
            TextRenderer.drawOutlinedString(graphics, GameCanvas.panelLabels[1], x + 50, y + (rowHeight - graphics.getFont().getHeight() >> 1), 17, 4995375, 16777215);
        }
        dialogBox.paint(graphics);
    }

    /**
     * When the list is active it handles input: action 1 deactivates it, and action is reset to -1
     * so the same result is not handled again next frame. Item info is re-shown only when the
     * cursor moves off the remembered selectedHero. Key 64 leaves for state 10 whatever the panel
     * state.
     */
    private static void updateHeroPanel() {
        if (GameCanvas.switchedHero) {
            GameCanvas.activePanel = GameCanvas.secondaryPanel;
        } else {
            GameCanvas.activePanel = GameCanvas.bag;
        }
        if (GameCanvas.activePanel.active) {
            GameCanvas.activePanel.update();
            switch (GameCanvas.activePanel.action) {
                case 1: {
                    GameCanvas.activePanel.active = false;
                    break;
                }
            }
            GameCanvas.activePanel.action = -1;
            if (GameCanvas.selectedHero != GameCanvas.activePanel.cursor) {
                GameCanvas.selectedHero = GameCanvas.activePanel.cursor;
                showItemInfo(GameCanvas.activePanel.items[GameCanvas.selectedHero]);
            }
        } else if (menuOpen) {
            handleMenuKeys();
        }
        if (isPressed(64)) {
            GameCanvas.screenState = 10;
        }
        dialogBox.update();
    }

    /**
     * Keys 1 and 2 both toggle between the two lists, and each return means only one key is
     * handled per frame. Key 8 deactivates the list and sets menuOpen.
     */
    private static void handleMenuKeys() {
        if (isPressed(1)) {
            switchedHero = !switchedHero;
            return;
        }
        if (isPressed(2)) {
            switchedHero = !switchedHero;
            return;
        }
        if (isPressed(8)) {
            GameCanvas.activePanel.active = false;
            menuOpen = true;
        }
    }

    /**
     * Stores options and targets for slots 14 to 17, so count must not exceed four or the label
     * and action lookups go past those ids. The panel is made non-closable, leaving only an option
     * choice to dismiss it.
     */
    public static void showDialog(String text, int count, String[] options, MapTile[] targets) {
        GameCanvas.screenState = 44;
        GameCanvas.dialogOptions = options;
        GameCanvas.dialogTargets = targets;
        EnhancePanel panel;
        (panel = new EnhancePanel()).closable = false;
        panel.setupTextPanel(text, 1, count, 1, count);
        for (int index = 0; index < count; ++index) {
            panel.fillSlot(14 + index);
        }
        dialogStack.push(panel);
    }

    private static void paintOverlay(Graphics graphics) {
        paintDialogs(graphics);
    }

    /**
     * Leaves for screen state 10 once updateDialogs returns false.
     */
    private static void checkReturnToMap() {
        if (!updateDialogs()) {
            GameCanvas.screenState = 10;
        }
    }

    /**
     * Does nothing until a player exists. Each bar is full at 49 pixels and scaled by integer
     * division; the first uses player.hp over player.maxHp, so 30 of 60 draws 24 pixels.
     */
    private void paintStatusBars(Graphics graphics) {
        if (MapTile.player == null) {
            return;
        }
        graphics.drawImage(getImage(20), 0, 0, 20);
        if (GameCanvas.gemCounts[4] > 0) {
            GameCanvas.effectSprite.paint(graphics, 30, 30, false, false);
            GameCanvas.effectSprite.update();
        }
        int heroHpMax = MapTile.player.hp;
        int heroMpMax = MapTile.player.maxHp;
        int hp = GameCanvas.curHp;
        int maxHp = GameCanvas.curMaxHp;
        int mp = GameCanvas.curMp;
        int maxMp = GameCanvas.curMaxMp;
        drawDualBar(graphics, 56, 19, heroHpMax * 49 / heroMpMax, 3, 14883601, 12063756);
        drawDualBar(graphics, 56, 26, hp * 49 / maxHp, 3, 4113141, 5140912);
        drawDualBar(graphics, 56, 33, mp * 49 / maxMp, 3, 16777215, 12238520);
        paintGemSlots(graphics);
        Image image = getImage(17);
        // The level string is rebuilt only on change, avoiding a new string every frame.
        if (lastShownValue != MapTile.player.level) {
            lastShownValue = MapTile.player.level;
            lastShownText = new StringBuffer().append("").append(lastShownValue).toString();
        }
        TextRenderer.drawIconText(graphics, 14, 33, 20, image, lastShownText);
    }

    /**
     * Fills height - 1 rows in colorTop and one bottom row in colorBottom; height 3 gives two rows
     * plus one.
     */
    private static void drawDualBar(final Graphics graphics, final int x, final int y, final int width, final int height, final int colorTop, final int colorBottom) {
        graphics.setColor(colorTop);
        graphics.fillRect(x, y, width, height - 1);
        graphics.setColor(colorBottom);
        graphics.fillRect(x, y + height - 1, width, 1);
    }

    /**
     * The gauge image holds ten frames side by side; five slots of frame width with 5-pixel gaps
     * are centred on the 240-pixel screen. A 200-pixel image gives slotWidth 20, total width 5 *
     * 25 - 5 = 120, and startX (240 - 120) >> 1 = 60.
     */
    private void paintGemSlots(final Graphics graphics) {
        Image image;
        int slotWidth = (image = getImage(2)).getWidth() / 10;
        int startX = 240 - ((image.getWidth() / 10 + 5) * 5 - 5) >> 1;
        int col = 0;
        for (int slot = 0; slot < 5; ++slot) {
            int offsetY;
            if (slot == 2) {
                offsetY = -2;
            } else {
                offsetY = 0;
            }
            short value;
            // Slot 2 is raised 2 pixels and takes a fixed value of 100, so it ignores disciples
            // and gemOffsets.
            if (slot == 2) {
                value = 100;
            } else {
                value = GameCanvas.disciples[GameCanvas.slotOrder[slot]].capacity;
            }
            // A capacity of 0 is drawn as 100 of 100, which also avoids dividing by zero in
            // drawStatBar.
            if (value == 0) {
                drawStatBar(graphics, slot, startX + (slotWidth + 5) * col, 290 + offsetY, 100, 100);
            } else {
                drawStatBar(graphics, slot, startX + (slotWidth + 5) * col, 290 + offsetY, value - GameCanvas.gemOffsets[GameCanvas.slotOrder[slot]], value);
            }
            ++col;
        }
    }

    /**
     * Frame slot is the gauge background and frame slot + 5 the overlay. fillHeight = (height - 5)
     * * value / maxValue, and the overlay covers the rows below that point. With height 30: value
     * equal to maxValue gives fillHeight 25 and no overlay, and value 0 gives a 25-row overlay.
     */
    private static void drawStatBar(final Graphics graphics, final int slot, final int x, final int y, final int value, final int maxValue) {
        Image image;
        int slotWidth = (image = getImage(2)).getWidth() / 10;
        int height = image.getHeight();
        TextRenderer.drawFrame(graphics, x, y, 20, image, slot, 10, 0, false);
        int fillHeight = (height - 5) * value / maxValue;
        TextRenderer.drawFrameRegion(graphics, x, y + 2 + fillHeight, 0, 2 + fillHeight, slotWidth, height - fillHeight - 5, 20, image, slot + 5, 10, 0, false);
        // Each active gem effect is painted at the gauge's bottom centre, advanced one frame, and
        // its flag is cleared once it reports finished, so it plays once.
        if (GameCanvas.gemEffectActive[GameCanvas.slotOrder[slot]]) {
            GameCanvas.gemEffects[GameCanvas.slotOrder[slot]].paint(graphics, x + (slotWidth >> 1), y + height, false, false);
            GameCanvas.gemEffects[GameCanvas.slotOrder[slot]].update();
            if (GameCanvas.gemEffects[GameCanvas.slotOrder[slot]].finished) {
                GameCanvas.gemEffectActive[GameCanvas.slotOrder[slot]] = false;
            }
        }
    }
}
