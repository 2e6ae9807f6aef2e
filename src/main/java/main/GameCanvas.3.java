package main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import unnamed.Camera;
import unnamed.ImageDrawer;
import unnamed.ObjectList;

public final class GameCanvas extends Canvas implements Runnable {
    GameState state;
    Graphics graphics;
    private Camera camera = new Camera();
    ImageDrawer imageDrawer = new ImageDrawer();
    public int[] colors = {0, 6674541, 4044011, 11689977, 16359727, 15348043};
    private int[] textColors = {15348043, 0, 255, 6674541};
    private String[] promptTexts = {"\u80cc\u5305\u5df2\u6ee1\u662f\u5426\u8d2d\u4e70",
            "\u662f\u5426\u4f7f\u7528\u7b4b\u6597\u4e91"};
    private boolean active;
    /**
     * Monospace face, plain style, small size.
     */
    private Font font = Font.getFont(32, 0, 8);
    private int charWidth = 12;
    private int lineHeight = 12;
    private String[] elementNames = {"\u65e0", "\u706b", "\u6c34", "\u6728"};
    private String[] statusNames = {"\u4e71 ", "\u9707 ", "\u6655 ", "\u9ebb ", "\u6bd2 "};
    private String[] upgradeNames = {"\u653b\u51fb\u529b\u63d0\u5347", "\u66b4\u51fb\u7387\u63d0\u5347",
            "\u6012\u6c14\u79ef\u6512\u63d0\u5347", "\u7ecf\u9a8c\u63d0\u5347", "\u5143\u5b9d\u63d0\u5347"};
    private byte[] bonusValues = {10, 20, 1, 15, 15};
    byte equipTab;
    String[][][][] mapData;
    byte dirX;
    byte dirY;
    short cursorX;
    private short cursorY;
    /**
     * First message index of each page for the portrait dialogue; pages hold 2, 2, 2, 1 and 2
     * lines.
     */
    private byte[] pageOffsets = {0, 2, 4, 6, 7, 9};
    public boolean enabled = false;
    private String[] textLines = null;
    byte[] font2;

    private void drawHudIcons() {
        // Task hints go down first, so the icons are drawn over them.
        drawTaskHints();
        graphics.drawImage(state.hudIcons[1], 291, 10, 20);
        graphics.drawImage(state.hudIcons[0], 596, 15, 20);
    }

    private void drawTileRow(int row, int y) {
        // Eleven 60 px tiles span 660 px, enough to cover the 640 px width.
        for (int col = 0; col < 11; col++) {
            graphics.drawImage(state.tileImage, 0 + col * 60, y, 20);
        }
    }

    private void drawEquipmentPanel() {
        prepareScreen();
        drawLayer(3, 200, 20, true);
        // The highlight moves 40 px per selected row, matching the slot spacing below.
        drawLayer(19, 269, 118 + state.selectedIndex * 40, false);
        graphics.setColor(0);
        drawText(elementNames[state.player.profile.element], 333, 85, 0, font2);
        for (int inventoryIdx = 0; inventoryIdx < 3; inventoryIdx++) {
            // Reads inventory slots 0 to 2, so the inventory must hold at least three entries.
            Actor equippedItem = (Actor) state.player.profile.inventory.get(inventoryIdx);
            drawSpriteSet(state.spriteImages, state.spriteSizes, state.spriteOffsets, 246, 145 + inventoryIdx * 40, 48 + equippedItem.animId);
            drawSpriteSet(state.spriteImages, state.spriteSizes, state.spriteOffsets, 246, 145 + inventoryIdx * 40, equippedItem.moveMode);
            drawElement(equippedItem.moveMode, equippedItem.animSpeed, 285, 125 + inventoryIdx * 40);
        }
        drawItemDetail((Actor) GameState.pickItem(state.player.profile.inventory, state.selectedIndex), 230, 240, 320, 55);
    }

    private void drawBuyConfirm() {
        drawLayer(13, 200, 160, false);
        graphics.setColor(0);
        drawText("\u662f\u5426\u9274\u5b9a\u6b64\u7269\u54c1", 320, 180, 17, font2);
    }

    public final void drawShadowedText(String text, int x, int y, int align, int color, int shadowColor) {
        graphics.setColor(shadowColor);
        // The shadow is drawn first, 1 px down and right, so the text lands on top. Both are
        // shifted by the camera's screen offset.
        drawText(text, x + camera.screenOffsetX + 1, y + camera.screenOffsetY + 1, align, font2);
        graphics.setColor(color);
        drawText(text, x + camera.screenOffsetX, y + camera.screenOffsetY, align, font2);
    }

    private void drawItemInfo() {
        prepareScreen();
        drawLayer(5, 200, 20, true);
        // Blinks: the line shows on 7 frames out of every 10.
        if (state.frameCounter % 10 < 7) {
            drawShadowedText(new StringBuffer().append("\u88c5\u5907").append(itemNames[state.player.profile.equippedIndex]).toString(), 320, 35, 17, 16777215, 255);
        }
        // Stat 0 is skipped; stats 1 to 5 are compared against their base values.
        for (int statIndex = 1; statIndex < state.player.profile.statValues.length; statIndex++) {
            graphics.setColor(0);
            switch (statIndex) {
                case 1:
                    drawStatRow(statIndex, state.player.profile.attackStat);
                    break;
                case 2:
                    drawStatRow(statIndex, state.player.profile.critStat);
                    break;
                case 3:
                    drawStatRow(statIndex, state.player.profile.rageStat);
                    break;
                case 4:
                    drawStatRow(statIndex, state.player.profile.expStat);
                    break;
                case 5:
                    drawStatRow(statIndex, state.player.profile.goldStat);
                    break;
                default:
                    break;
            }
        }
        graphics.setColor(0);
        byte lineOffset = 0;
        for (int bonusIndex = 0; bonusIndex < state.player.profile.bonusAmounts.length; bonusIndex++) {
            if (state.player.profile.bonusAmounts[bonusIndex] != 0) {
                switch (bonusIndex) {
                    case 2:
                        drawText(new StringBuffer().append("\u6012\u6c14\u79ef\u6512\u52a0\u5feb").append(state.player.profile.bonusAmounts[bonusIndex]).toString(), 244, 208 + lineOffset * 20, 0, font2);
                        break;
                    case 3:
                        drawText(new StringBuffer().append("\u7ecf\u9a8c\u83b7\u53d6\u589e\u52a0").append(state.player.profile.bonusAmounts[bonusIndex]).append("%").toString(), 244, 208 + lineOffset * 20, 0, font2);
                        break;
                    case 4:
                        drawText(new StringBuffer().append("\u5143\u5b9d\u83b7\u53d6\u589e\u52a0").append(state.player.profile.bonusAmounts[bonusIndex]).append("%").toString(), 244, 208 + lineOffset * 20, 0, font2);
                        break;
                    default:
                        break;
                }
                lineOffset++;
            }
        }
    }

    private void drawStatRow(int statIndex, short base) {
        int differenceColor = -1;
        if (state.player.profile.statValues[statIndex] - base > 0) {
            graphics.setColor(colors[1]);
            differenceColor = 0;
        } else if (state.player.profile.statValues[statIndex] - base < 0) {
            graphics.setColor(colors[5]);
        } else {
            graphics.setColor(0);
        }
        drawText(new StringBuffer().append("").append(state.player.profile.statValues[statIndex]).toString(), 300, 55 + statIndex * 25, 0, font2);
        if (state.player.profile.statValues[statIndex] != base) {
            // Only a positive difference gets a "+"; a negative one already carries its minus
            // sign. A value of 12 against base 10 shows "(+2)", and 8 shows "(-2)".
            drawText(new StringBuffer().append("(").append(differenceColor == 0 ? "+" : "").append(state.player.profile.statValues[statIndex] - base).append(")").toString(), 345, 55 + statIndex * 25, 0, font2);
        }
    }

    /**
     * Lays items out four per row, 43 px apart across and 41 px down. Item 5 lands at x 298, y
     * startY + 41.
     */
    private void drawItemGrid(ObjectList items, int startX, int startY, int itemSpacingX, int itemSpacingY) {
        for (int itemIndex = 0; itemIndex < items.size; itemIndex++) {
            Actor currentItem;
            if ((currentItem = (Actor) items.get(itemIndex)).moveMode < 18) {
                // Items with moveMode below 18 get the 48 + animId sprite drawn first, so it sits
                // underneath the item sprite.
                drawSpriteSet(state.spriteImages, state.spriteSizes, state.spriteOffsets, 255 + itemIndex % 4 * 43, startY + itemIndex / 4 * 41, 48 + currentItem.animId);
            }
            drawSpriteSet(state.spriteImages, state.spriteSizes, state.spriteOffsets, 255 + itemIndex % 4 * 43, startY + itemIndex / 4 * 41, currentItem.moveMode);
            // Stack counts are only drawn for the three visible rows
            if (currentItem.speedX > 1 && itemIndex / 4 + state.listOffset >= 0 && itemIndex / 4 + state.listOffset <= 2) {
                drawNumber(currentItem.speedX, countDigits(currentItem.speedX), 255 + itemIndex % 4 * 43 + 15 - countDigits(currentItem.speedX) * 5, startY + itemIndex / 4 * 41 - 7, 5, 7, state.elementImage, countDigits(currentItem.speedX), 20, false);
                // Put the clip back to the list area after each count is drawn.
                graphics.setClip(200, 88, 240, 120);
            }
        }
    }

    private void drawCoinCount(int x, int y) {
        graphics.setColor(0);
        drawText(new StringBuffer().append(state.coins).append("").toString(), 305, 320, 20, font2);
    }

    /**
     * Bits 0 to 4 of mask choose statusNames entries in bit order, so mask 5 gives entries 0 and
     * 2. A zero-width result falls back to the single fixed name.
     */
    private String describeElements(byte mask) {
        String result = "";
        for (int bit = 0; bit < 5; bit++) {
            if ((mask & (1 << bit)) != 0) {
                result = new StringBuffer().append(result).append(statusNames[bit]).toString();
            }
        }
        if (font.stringWidth(result) == 0) {
            result = "\u65e0";
        }
        return result;
    }

    private void drawElement(byte element, byte quality, int x, int y) {
        // quality indexes colors, so it must lie between 0 and 5.
        graphics.setColor(colors[quality]);
        drawText(itemNames[element], x, y, 0, font2);
    }

    /**
     * Draws the detail box for an item. Identified items scroll inside a clipped band and keep
     * state in equipTab between calls; unidentified items get only the name and a second line,
     * centred.
     */
    private void drawItemDetail(Actor item, int initialX, int initialY, int maxWidth, int extraHeight) {
        int contentRows = 0;
        if (item.flipped) {
            // Limit drawing to a band starting 5 px above initialY, so scrolled lines are cut off
            // at its edges. The clip is set back to the full 640x360 screen before this branch
            // returns.
            graphics.setClip(0, initialY - 5, 640, extraHeight);
            graphics.setColor(colors[item.animSpeed]);
            if (item.moveMode < 18) {
                drawColoredText(new StringBuffer().append("&").append(itemNames[item.moveMode]).toString(), 230, initialY - equipTab, 580, 0, colors[item.animSpeed], 0);
                graphics.setColor(0);
                drawText(new StringBuffer().append("\u5c5e\u6027\uff1a").append(elementNames[item.animId]).toString(), 320, initialY - equipTab, 0, font2);
                if (item.alive) {
                    drawText("\u9700\u8981\u7b49\u7ea7\uff1a0", 230, initialY + 1 * lineHeight - equipTab, 0, font2);
                } else {
                    drawText(new StringBuffer().append("\u9700\u8981\u7b49\u7ea7\uff1a").append(state.requiredLevel(item.moveMode, item.animSpeed)).toString(), 230, initialY + 1 * lineHeight - equipTab, 0, font2);
                }
                // The name and required-level lines take rows 0 and 1, so stats start on row 2.
                // Items with moveMode 18 or more skip both and start on row 0.
                contentRows = 2;
            }
            switch (GameState.categoryOf(item.moveMode)) {
                case 0:
                    drawText(new StringBuffer().append("\u653b\u51fb  ").append(item.offsetY).toString(), 230, initialY + lineHeight * contentRows - equipTab, 0, font2);
                    drawText(new StringBuffer().append("\u66b4\u51fb  ").append(item.team).toString(), 320, initialY + lineHeight * contentRows - equipTab, 0, font2);
                    break;
                case 1:
                    drawText(new StringBuffer().append("\u9632\u5fa1  ").append(item.radius).toString(), 230, initialY + lineHeight * contentRows - equipTab, 0, font2);
                    drawText(new StringBuffer().append("\u6012\u6c14  ").append(item.range).toString(), 320, initialY + lineHeight * contentRows - equipTab, 0, font2);
                    break;
                case 2:
                    drawText(new StringBuffer().append("\u751f\u547d  ").append(item.damage).toString(), 230, initialY + lineHeight * contentRows - equipTab, 0, font2);
                    drawText(new StringBuffer().append("\u9632\u5f02\u5e38  ").append(describeElements(item.phase)).toString(), 320, initialY + lineHeight * contentRows - equipTab, 0, font2);
                    break;
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    // These categories index itemDescriptions from moveMode 19, so they rely on
                    // moveMode being at least 19.
                    drawColoredText(itemDescriptions[item.moveMode - 19], 230, initialY - equipTab, 180, 0, 65280, 0);
                    break;
                default:
                    break;
            }
            byte descriptionRow = (byte) (contentRows + 1);
            if (item.animSpeed > 0) {
                for (int descriptionIndex = 0; descriptionIndex < upgradeNames.length; descriptionIndex++) {
                    // Bit i of animIndex turns on upgradeNames[i] with bonusValues[i]. Index 2 is
                    // shown without a percent sign. Each line moves the scroll limit down one row.
                    if ((item.animIndex & (1 << descriptionIndex)) != 0) {
                        drawText(new StringBuffer().append(upgradeNames[descriptionIndex]).append(bonusValues[descriptionIndex]).append(descriptionIndex == 2 ? "" : "%").toString(), 230, initialY + descriptionRow * lineHeight - equipTab, 0, font2);
                        descriptionRow++;
                    }
                }
            }
            graphics.setClip(0, 0, 640, 360);
            // Scroll the detail text upwards and wrap around once it has passed
            if (equipTab < descriptionRow * lineHeight + 70) {
                equipTab += 2;
                return;
            }
            equipTab = -70;
            return;
        }
        graphics.setColor(colors[item.animSpeed]);
        drawText(itemNames[item.moveMode], 320, initialY, 17, font2);
        graphics.setColor(16711680);
        drawText("\u7269\u54c1\u672a\u9274\u5b9a", 320, initialY + 20, 17, font2);
    }

    private void drawAbandonDialog() {
        drawLayer(13, 200, 160, false);
        graphics.setColor(0);
        drawText("\u662f\u5426\u653e\u5f03\u5f53\u524d\u4efb\u52a1", 320, 180, 17, font2);
        drawBlinkBox(266 + state.boxIndex * 104, 208, 20, 20);
    }

    private void drawRewardPanel() {
        prepareScreen();
        drawLayer(21, 200, 20, true);
        graphics.setColor(0);
        drawText(mapData[state.chapter][state.section][state.entry][0], 320, 45, 17, font2);
        switch (state.rewardType) {
            case 0:
                drawPages(235, 95, 8, true);
                // frameCounter % 2 shifts these images by 1 px on alternate frames.
                imageDrawer.drawImage(state.rewardImage, 640 - state.frameCounter % 2 - 210, 180, 5, 33);
                imageDrawer.drawImage(state.rewardImage, 320, 90 + state.frameCounter % 2, 0, 33);
                imageDrawer.drawImage(state.rewardImage, 320, 317 + state.frameCounter % 2, 3, 33);
                return;
            case 1:
                String[] rewardLabels = {"\u7ecf\u9a8c\u5956\u52b1\uff1a", "\u6218\u9b42\u5956\u52b1\uff1a", "\u7269\u54c1\u5956\u52b1\uff1a"};
                for (int labelIndex = 0; labelIndex < rewardLabels.length; labelIndex++) {
                    drawText(rewardLabels[labelIndex], 235, labelIndex * 40 + 110, 0, font2);
                }
                // Only the first two labels have amounts; the third row shows the drop's sprite
                // and name.
                for (int amountIndex = 0; amountIndex < 2; amountIndex++) {
                    // The amounts start 5 * charWidth (60 px) right of the labels' x.
                    drawText(new StringBuffer().append(state.rewardAmounts[state.chapter][state.section][state.entry][amountIndex]).append("").toString(), 235 + 5 * charWidth, amountIndex * 40 + 110, 0, font2);
                }
                if (state.rewardDrop.moveMode < 18) {
                    drawSpriteSet(state.spriteImages, state.spriteSizes, state.spriteOffsets, 235 + 5 * charWidth, 252, 48 + state.rewardDrop.animId);
                }
                drawSpriteSet(state.spriteImages, state.spriteSizes, state.spriteOffsets, 235 + 5 * charWidth, 252, state.rewardDrop.moveMode);
                drawElement(state.rewardDrop.moveMode, state.rewardDrop.animSpeed, 275 + 5 * charWidth, 226);
                imageDrawer.drawImage(state.rewardImage, state.frameCounter % 2 + 200, 180, 6, 6);
                break;
            default:
                break;
        }
    }

    private void drawTaskHints() {
        if (state.taskList != null && state.taskShown) {
            int baseY;
            // Hints start lower while menuId is 8.
            if (state.menuId == 8) {
                baseY = 100;
            } else {
                baseY = 50;
            }
            switch (state.taskList[0]) {
                case 0:
                    // taskList[0] selects the task kind, and the entries from index 1 come in
                    // groups of three, with the target count at slot + 2. Slot 1 draws on row 0
                    // and slot 4 on row 1.
                    for (int slot = 1; slot < state.taskList.length; slot += 3) {
                        if (!state.taskDone) {
                            // Only the shadow colour changes once the task is done.
                            drawShadowedText(new StringBuffer().append(mapNames[state.taskList[2]]).append("\u730e\u6740\u76ee\u6807:").append(state.taskProgress[slot + 2]).append("/").append(state.taskList[slot + 2]).toString(), 10, baseY + (slot - 1) / 3 * lineHeight, 20, 16777215, 255);
                        } else {
                            drawShadowedText(new StringBuffer().append(mapNames[state.taskList[2]]).append("\u730e\u6740\u76ee\u6807:").append(state.taskProgress[slot + 2]).append("/").append(state.taskList[slot + 2]).toString(), 10, baseY + (slot - 1) / 3 * lineHeight, 20, 16777215, 65280);
                        }
                    }
                    return;
                case 1:
                    for (int slot = 1; slot < state.taskList.length; slot += 3) {
                        if (!state.taskDone) {
                            drawShadowedText(new StringBuffer().append(mapNames[state.taskList[2]]).append("\u4efb\u52a1\u7269\u54c1\uff1a").append(state.taskProgress[slot + 2]).append("/").append(state.taskList[slot + 2]).toString(), 10, baseY + (slot - 1) / 3 * lineHeight, 20, 16777215, 255);
                        } else {
                            drawShadowedText(new StringBuffer().append(mapNames[state.taskList[2]]).append("\u4efb\u52a1\u7269\u54c1\uff1a").append(state.taskProgress[slot + 2]).append("/").append(state.taskList[slot + 2]).toString(), 10, baseY + (slot - 1) / 3 * lineHeight, 20, 16777215, 65280);
                        }
                    }
                    return;
                case 2:
                    for (int slot = 1; slot < state.taskList.length; slot += 3) {
                        if (state.taskList[slot + 2] > 0) {
                            if (!state.taskDone) {
                                // Progress is shown divided by 10 with a seconds suffix, so 45
                                // shows as 4.
                                drawShadowedText(new StringBuffer().append("\u5230\u8fbe\u6307\u5b9a\u5730\u70b9\u575a\u6301").append(state.taskProgress[slot + 2] / 10).append("\u79d2").toString(), 10, baseY + (slot - 1) / 2 * lineHeight, 20, 16777215, 255);
                            } else {
                                drawShadowedText("\u76ee\u7684\u8fbe\u6210", 10, baseY + (slot - 1) / 2 * lineHeight, 20, 16777215, 16711680);
                            }
                        } else if (!state.taskDone) {
                            drawShadowedText("\u5230\u8fbe\u76ee\u6807\u5730\u70b9", 10, baseY + (slot - 1) / 2 * lineHeight, 20, 16777215, 255);
                        } else {
                            drawShadowedText("\u6210\u529f\u5230\u8fbe\u76ee\u6807\u5730\u70b9", 10, baseY + (slot - 1) / 2 * lineHeight, 20, 16777215, 16711680);
                        }
                    }
                    break;
                default:
                    break;
            }
            return;
        }
    }

    /**
     * Darkens a band of the given height with one reused 640-pixel ARGB row. It is black at
     * backdropAlpha and drawn line by line with alpha processing, so what is beneath shows
     * through.
     */
    private void fillBackdrop(int x, int y, int width, int height) {
        // The row buffer is allocated once and kept in state for later calls.
        if (state.backBuffer == null) {
            state.backBuffer = new int[640];
        }
        for (int pixel = 0; pixel < state.backBuffer.length; pixel++) {
            state.backBuffer[pixel] = (0 | (state.backdropAlpha << 24));
        }
        for (int row = 0; row < height; row++) {
            graphics.drawRGB(state.backBuffer, 0, 640, x, y + row, 640, 1, true);
        }
    }

    private void drawMenuPage() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 640, 360);
        graphics.setColor(16777215);
        switch (dirY) {
            case 0:
                for (int lineIndex = 0; lineIndex < cursorX; lineIndex++) {
                    // Four lines per page: page dirX line i reads peachTexts[i + 4 * dirX], e.g.
                    // page 2 line 1 reads entry 9.
                    drawText(peachTexts[lineIndex + 4 * dirX], 320, 60 + lineIndex * 30, 17, font2);
                }
                drawText(peachTexts[cursorX + 4 * dirX], 320, 60 + cursorX * 30, 17, font2);
                // Lines before cursorX are drawn plainly; the current line is drawn and then
                // covered by the translucent band.
                fillBackdrop(0, 60 + cursorX * 30, 640, font.getHeight());
                break;
            case 1:
                state.player.drawPortrait(state.portraitId, state.portraitFlip, state.portraitDir, 200, 20, state.portraitFrames[state.portraitIndex], true);
                switch (state.portraitIndex) {
                    case 4:
                    case 12:
                    case 14:
                    case 28:
                    case 29:
                    case 38:
                        for (int lineIndex = 0; lineIndex < cursorX; lineIndex++) {
                            drawColoredText(messages2[lineIndex + pageOffsets[dirX]], 216, 242 + lineIndex * 30, 608, 16777215, 0, 0);
                        }
                        // The return value is kept as the number of rows the current message used,
                        // so the band below covers all of them.
                        cursorY = (short) drawColoredText(messages2[cursorX + pageOffsets[dirX]], 216, 242 + cursorX * 30, 608, 16777215, 16711680, 0);
                        fillBackdrop(200, 242 + cursorX * 30, 640, font.getHeight() * cursorY);
                        drawShadowedText("\u70b9\u51fb\u5c4f\u5e55\u7ee7\u7eed", 320, 340, 0, 16777215, 0);
                        return;
                    default:
                        drawShadowedText("\u70b9\u51fb\u5c4f\u5e55\u7ee7\u7eed", 320, 340, 0, 16777215, 0);
                        return;
                }
            default:
                break;
        }
        drawShadowedText("\u70b9\u51fb\u5c4f\u5e55\u7ee7\u7eed", 320, 340, 0, 16777215, 0);
    }

    private void drawTradeDialog() {
        prepareScreen();
        drawLayer(16 + state.tabIndex, 200, 20, true);
        switch (state.tabIndex) {
            case 0:
                drawItemList(state.shop.stock, 4, 238, 118, 37, 292, 92, 37, state.stockOffset, true);
                break;
            case 1:
                drawItemList(state.bag, 4, 238, 118, 37, 292, 92, 37, state.stockOffset, false);
                break;
            default:
                break;
        }
        drawCoinCount(305, 320);
        if (state.showDialog) {
            drawLayer(9, 200, 160, false);
            graphics.setColor(0);
            drawText((new String[]{"\u8d2d\u4e70\u6570\u91cf", "\u5356\u51fa\u6570\u91cf"})[state.tabIndex], 250, 180, 0, font2);
            graphics.fillTriangle(330, 185, 335, 180, 335, 190);
            // buyCount is zero-based, so it is shown and charged as buyCount + 1.
            drawText(new StringBuffer().append(state.buyCount + 1).append("").toString(), 350, 180, 17, font2);
            graphics.fillTriangle(365, 180, 365, 190, 370, 185);
            if (state.tabIndex == 0) {
                Actor shopItem = (Actor) state.shop.stock.get(state.itemIndex);
                if (state.menuId != 40) {
                    drawText(new StringBuffer().append("\u5171\u9700\u5143\u5b9d").append(shopItem.maxHp * (state.buyCount + 1)).toString(), 320, 200, 17, font2);
                    return;
                }
                // Multiplication binds tighter than the shift, so the whole total is doubled in
                // menu 40. A price of 15 with buyCount 2 shows 45, or 90 here.
                drawText(new StringBuffer().append("\u5171\u9700\u5143\u5b9d").append(shopItem.maxHp * (state.buyCount + 1) << 1).toString(), 320, 200, 17, font2);
            } else {
                Actor bagItem = (Actor) state.bag.get(state.itemIndex);
                // Selling pays the item's hp value per unit instead of its maxHp price.
                drawText(new StringBuffer().append("\u83b7\u5f97\u5143\u5b9d").append(bagItem.hp * (state.buyCount + 1)).toString(), 320, 200, 17, font2);
            }
        }
    }

}
