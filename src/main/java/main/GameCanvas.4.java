package main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import unnamed.Camera;
import unnamed.ObjectList;

public final class GameCanvas extends Canvas implements Runnable {
    GameState state;
    Graphics graphics;
    private Camera imageSet = new Camera();
    public int[] colors = {0x000000, 0x65D86D, 0x3DB4EB, 0xB25FF9, 0xF9A12F, 0xEA314B};
    private int[] highlightColors = {0xEA314B, 0x000000, 0x0000FF, 0x65D86D};
    byte selectedIndex;
    private boolean active2;
    private int charWidth = 12;
    private int lineHeight = 12;
    String[][][][] mapData;
    private String[] cachedLines = null;
    private String[] armorSetLabels = {"生铁套装", "伏魔套装", "紫金套装", "混元套装", "如意套装", "齐天套装"};
    byte[] font2;

    private void drawCraftMenu() {
        prepareScreen();
        drawLayer(31, 200, 20, true);
        drawCoinCount(305, 320);
        // The highlight steps 44 pixels per row, matching the labels at 96 + i * 44.
        drawLayer(18, 243, 89 + 44 * state.selected, false);
        String[] menuNames = {"鉴    定", "分解装备", "炼制装备", "神器炼制"};
        graphics.setColor(0);
        for (int i = 0; i < menuNames.length; i++) {
            drawText(menuNames[i], 320, 96 + i * 44, 17, font2);
        }
    }

    private void drawCraftScreen() {
        prepareScreen();
        drawLayer(35, 200, 20, true);
        drawCoinCount(305, 320);
        graphics.setColor(0);
        drawText("炼制装备", 320, 40, 17, font2);
        // Only the slot column is visible while pages slide, so slots moving out are hidden.
        graphics.setClip(218, 20, 100, 360);
        if (state.scrolling) {
            if (state.scrollRight) {
                drawSlots(state.slideProgress * 80 / 4 - 80, state.pageIndex);
                // A page slides 80 pixels over four steps; at slideProgress 2 the current page
                // sits at -40 and the next at +40. Adding pageCount before the modulo keeps the
                // neighbour index in range when stepping back from page 0.
                drawSlots(state.slideProgress * 80 / 4, (state.pageIndex + 1 + state.pageCount) % state.pageCount);
            } else {
                drawSlots(-state.slideProgress * 80 / 4 + 80, state.pageIndex);
                drawSlots(-state.slideProgress * 80 / 4, (state.pageIndex - 1 + state.pageCount) % state.pageCount);
            }
        } else {
            drawSlots(0, state.pageIndex);
            // The clip is reset so the element icons right of the slot column are not cut off.
            graphics.setClip(0, 0, 640, 360);
            for (int i = 0; i < 3; i++) {
                drawElement((byte) (i * 6 + state.pageIndex), (byte) 0, 300, 115 + i * 38);
            }
            drawBlinkBox(267, 122 + state.tier * 38, 40, 36);
        }
        graphics.setClip(0, 0, 640, 360);
        // tier picks the row of six descriptions and pageIndex the grade inside it, so tier must
        // be 0 to 2 and pageIndex 0 to 5.
        drawColoredText((new String[]{
                "生铁棍：生铁做的棍子，不知时候就会断掉。", "伏魔棒：具有魔力的铁棒，手感不错。",
                "紫金圣棒：紫金制成的棒子，浑身散发神圣之力。", "混元破天棍：混元时期就存在的棒子，可轻松把天捅破。",
                "如意金箍棒：由定海神针铁变化而成，手感极佳。", "齐天如意棒：创世元灵用过的武器，轻松消灭一切敌人。",
                "铁腰环：铁做的腰环，很容易连裤子一同掉下去。", "封魔腰带：具有魔力的皮革所制，可以防御一些攻击。",
                "紫金腰环：紫金制成腰带，具有很高的神力。", "混元圣带：混元时期就存在的腰带，具有很高的防御力。",
                "如意腰环：可随意改变大小，悟空最合适的腰带。", "齐天幌金带：创世元灵用过的腰带，轻松防御一切攻击。",
                "铁头环：铁做的头箍，左宽右窄，前重后轻。", "降魔冠：未知材质制作的具有魔力的头冠。",
                "紫金冠：用具有很强神力的紫金制作的金冠。", "混元冲冠：混元时期就存在的头冠，神力喷涌而出。",
                "如意头环：悟空最合适的头环，可随意改变大小。", "齐天玲珑冠：创世元灵用过的头冠，使人拥有无尽生命。"
        })[state.tier * 6 + state.pageIndex], 240, 235, 160, 0, 0, 0);
        if (state.pageCount > 1) {
            // The arrows shift one pixel each tick and appear only when there is another page to
            // switch to.
            drawLayer(34, 208 + state.tick % 2, 163, false);
            drawLayer(33, 417 - state.tick % 2, 163, false);
        }
    }

    private void drawSlots(int offsetX, int page) {
        for (int i = 0; i < 3; i++) {
            // The frame sprite 48 is drawn first so the item sprite lands on top of it.
            drawSpriteSet(state.images, state.spriteFrames, state.spriteData, offsetX + 268, 138 + i * 38, 48);
            drawSpriteSet(state.images, state.spriteFrames, state.spriteData, offsetX + 268, 138 + i * 38, i * 6 + page);
        }
    }

    private void drawRefineDetail() {
        prepareScreen();
        drawLayer(32, 200, 20, true);
        drawCoinCount(305, 320);
        graphics.setColor(0);
        drawText(new StringBuffer().append("炼制").append(itemNames[state.recipeIndex]).toString(), 320, 48, 17, font2);
        drawText("品质：", 276, 91, 0, font2);
        drawText("属性：", 276, 117, 0, font2);
        drawText("需求材料：", 320, 156, 17, font2);
        drawShadowedText((new String[]{"黑", "绿", "绿", "蓝", "蓝", "紫", "紫", "橙", "橙", "红", "红"})[state.tick % 11], 320, 91, 0, 0xFFFFFF, 0xFF);
        drawShadowedText((new String[]{"无", "火", "火", "水", "水", "木", "木"})[state.tick % 7], 320, 117, 0, 0xFFFFFF, 0xFF);
        // costs holds item id / count pairs followed by two more values; the loop stops before
        // those two, and the last one is the coin cost in hundreds. For example, {3, 2, 7, 1, x,
        // 5} gives two material rows and 500 coins.
        for (int i = 0; i < state.costs.length - 2; i += 2) {
            drawSpriteSet(state.images, state.spriteFrames, state.spriteData, 248, 205 + 30 * (i >> 1), state.costs[i]);
            // The count turns red (colors[5]) when fewer are owned than required, otherwise green
            // (colors[1]).
            drawColoredText(new StringBuffer().append(itemNames[state.costs[i]]).append("& ").append(state.ownedCount(state.costs[i])).append("#/").append(state.costs[i + 1]).toString(), 280, 180 + (i >> 1) * 30, 160, 0, state.ownedCount(state.costs[i]) < state.costs[i + 1] ? colors[5] : colors[1], 0);
        }
        // The coin icon takes the row after the last material row.
        drawSpriteSet(state.images, state.spriteFrames, state.spriteData, 248, 205 + (state.costs.length - 2 >> 1) * 30, 18);
        drawText(new StringBuffer().append(state.costs[state.costs.length - 1] * 100).append("元宝").toString(), 280, 185 + (state.costs.length - 2 >> 1) * 30, 0, font2);
    }

    private void drawRefineResult() {
        prepareScreen();
        drawLayer(32, 200, 20, true);
        drawCoinCount(305, 320);
        graphics.setColor(0);
        drawText(new StringBuffer().append("炼制").append(itemNames[5 * (state.tier + 1)]).toString(), 320, 48, 17, font2);
        drawText("品质：", 276, 91, 0, font2);
        drawText("属性：", 276, 117, 0, font2);
        drawText("需求材料：", 320, 156, 17, font2);
        drawShadowedText("红", 320, 91, 0, 0xFFFFFF, 0xFF);
        drawShadowedText((new String[]{"无", "火", "火", "水", "水", "木", "木"})[state.tick % 7], 320, 117, 0, 0xFFFFFF, 0xFF);
        for (int i = 0; i < state.costs.length - 2; i += 2) {
            drawSpriteSet(state.images, state.spriteFrames, state.spriteData, 248, 205 + 30 * (i >> 1), state.costs[i]);
            drawColoredText(new StringBuffer().append(itemNames[state.costs[i]]).append("& ").append(state.ownedCount(state.costs[i])).append("#/").append(state.costs[i + 1]).toString(), 280, 180 + (i >> 1) * 30, 160, 0, state.ownedCount(state.costs[i]) < state.costs[i + 1] ? colors[5] : colors[1], 0);
        }
        drawSpriteSet(state.images, state.spriteFrames, state.spriteData, 248, 205 + (state.costs.length - 2 >> 1) * 30, 18);
        drawText(new StringBuffer().append(state.costs[state.costs.length - 1] * 100).append("元宝").toString(), 280, 185 + (state.costs.length - 2 >> 1) * 30, 0, font2);
    }

    private void drawObtainedItem() {
        prepareScreen();
        drawLayer(21, 200, 20, true);
        graphics.setColor(0);
        drawText("获得装备", 320, 40, 17, font2);
        // A failed frame sprite is logged and the item sprite is still drawn.
        try {
            drawSpriteSet(state.images, state.spriteFrames, state.spriteData, 268, 205, 48 + state.refineItem.animId);
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("Canvas refineItem = ").append(state.refineItem).toString());
        }
        drawSpriteSet(state.images, state.spriteFrames, state.spriteData, 268, 205, state.refineItem.moveMode);
        fillBackdrop(state.refineItem.moveMode, state.refineItem.animSpeed, 305, 180);
    }

    private void drawArtifactRefine() {
        prepareScreen();
        drawLayer(35, 200, 20, true);
        graphics.setColor(0);
        drawText("炼制神器", 320, 40, 17, font2);
        // This screen always shows page 5, the last grade.
        drawSlots(0, 5);
        graphics.setClip(0, 0, 640, 360);
        for (int i = 0; i < 3; i++) {
            drawElement((byte) (i * 6 + 5), (byte) 5, 300, 115 + i * 38);
        }
        drawBlinkBox(267, 122 + state.tier * 38, 40, 36);
        drawColoredText((new String[]{
                "齐天如意棒：创世元灵用过的武器，轻松消灭一切敌人。",
                "齐天幌金带：创世元灵用过的腰带，轻松防御一切攻击。",
                "齐天玲珑冠：创世元灵用过的头冠，使人拥有无尽生命。"
        })[state.tier], 240, 235, 160, 0, 0, 0);
        drawCoinCount(305, 320);
    }

    private void drawState() {
        switch (state.phase) {
            case 0:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 640, 360);
                Actor item = (Actor) GameState.itemAt(state.equipList, state.slot);
                drawSpriteSet(state.images, state.spriteFrames, state.spriteData, 320, 180, 48 + item.animId);
                drawSpriteSet(state.images, state.spriteFrames, state.spriteData, 320, 180, item.moveMode);
                // The item stays on screen for four frames (phaseStep 0 to 3) before the breakdown
                // animation starts.
                if (state.phaseStep < 3) {
                    state.phaseStep++;
                } else {
                    state.phaseStep = 0;
                    state.phase = 1;
                }
                break;
            case 1:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 640, 360);
                for (int i = 0; ; ++i) {
                    // count the material slots in use (100 marks an empty slot)
                    byte materialKinds = 0;
                    for (int j = 0; j < state.materialCounts.length; j++) {
                        if (state.materialCounts[j] != 100) {
                            materialKinds++;
                        }
                    }
                    // The bound is records per material (length / 12) times the material slots in
                    // use; each record is four values read at i << 2, so with three slots in use
                    // every record is drawn, and with fewer the later records are skipped.
                    if (i >= this.state.sceneData[state.sceneOrder[state.phaseStep]].length / 12 * materialKinds) {
                        break;
                    }
                    // Records whose first value is above 2 take their cell from the material in
                    // slot i / 9, shifted by 55 onto cell 3 upward; material 57 gives cell 5.
                    // Other records use their first value as the cell directly.
                    drawSpriteCell(imageSet, this.state.sceneData[state.sceneOrder[state.phaseStep]][i << 2] > 2 ? 3 + (byte) (this.state.materialCounts[i / 9] - 55) : (int) this.state.sceneData[state.sceneOrder[state.phaseStep]][i << 2], this.state.sceneData[state.sceneOrder[state.phaseStep]][(i << 2) + 1], 320, this.state.sceneData[state.sceneOrder[state.phaseStep]][(i << 2) + 2], 180 + this.state.sceneData[state.sceneOrder[state.phaseStep]][(i << 2) + 3], true, this.state.cellData, this.state.images);
                }
                // One step of sceneOrder is drawn per frame; after the last step the sequence
                // restarts at step 0 and the result screen (phase 2) follows.
                if (state.phaseStep < state.sceneOrder.length - 1) {
                    state.phaseStep++;
                } else {
                    state.phaseStep = 0;
                    state.phase = 0;
                    state.phase = 2;
                }
                break;
            case 2:
                prepareScreen();
                drawLayer(21, 200, 20, true);
                graphics.setColor(0);
                drawText("获得材料", 320, 40, 17, font2);
                for (int i = 0; i < state.materialCounts.length; i++) {
                    if (state.materialCounts[i] != 100) {
                        drawSpriteSet(state.images, state.spriteFrames, state.spriteData, 260, 150 + i * 50, state.materialCounts[i]);
                        drawElement(state.materialCounts[i], (byte) 0, 290, 130 + i * 50);
                        drawText(new StringBuffer().append("  X  ").append(state.materialAmounts[i]).toString(), 340, 130 + i * 50, 20, font2);
                    }
                }
            default:
        }
    }

    private void drawItemList(ObjectList list, int x, int y, int w, int h, int extraA, int extraB, int extraC, int offset, boolean detailed) {
        for (int i = 0; i < list.size; i++) {
            Actor item = (Actor) list.get(i);
            // Rows move by 37 pixels per offset step, and only rows whose y lies strictly between
            // 81 and 231 are drawn, which is four rows (118 to 229 when offset is 0).
            if (118 + i * 37 + offset * 37 > 81 && 118 + i * 37 + offset * 37 < 231) {
                if (item.moveMode < 18) {
                    drawSpriteSet(state.images, state.spriteFrames, state.spriteData, 238, 118 + i * 37 + offset * 37, 48 + item.animId);
                }
                drawSpriteSet(state.images, state.spriteFrames, state.spriteData, 238, 118 + i * 37 + offset * 37, item.moveMode);
                graphics.setColor(colors[item.animSpeed]);
                drawText(new StringBuffer().append(itemNames[item.moveMode]).append("   ").toString(), 284, i * 37 + 92 + offset * 37, 0, font2);
                graphics.setColor(0);
                if (detailed) {
                    if (state.screenId == 40) {
                        // On screen 40 the detailed price is twice maxHp.
                        drawText(new StringBuffer().append(item.maxHp << 1).append("  元宝").toString(), 292 + charWidth * itemNames[item.moveMode].length(), i * 37 + 92 + offset * 37, 0, font2);
                    } else {
                        drawText(new StringBuffer().append(item.maxHp).append("  元宝").toString(), 292 + charWidth * itemNames[item.moveMode].length(), i * 37 + 92 + offset * 37, 0, font2);
                    }
                } else {
                    drawText(new StringBuffer().append(item.hp).append("  元宝").toString(), 292 + charWidth * itemNames[item.moveMode].length(), i * 37 + 92 + offset * 37, 0, font2);
                }
                if (item.speedX > 1 && state.pageIndex != 0) {
                    drawShadowedText(new StringBuffer().append("").append(item.speedX).toString(), 253, 118 + i * 37 + offset * 37, 40, 0xFFFFFF, 0xFF);
                }
            }
        }
        graphics.setClip(0, 0, 640, 360);
        // The box follows state.slot with no scroll offset, while the detail below uses
        // state.selected.
        drawBlinkBox(238, 118 + state.slot * 37 - 17, 40, 36);
        if (GameState.itemAt(list, state.selected) != null) {
            drawItemDetail((Actor) GameState.itemAt(list, state.selected), 230, 270, 320, 40);
        } else {
            graphics.setColor(0xFF0000);
            drawText("无物品", 320, 260, 17, font2);
        }
    }

    private void drawLoading(int frame) {
        // loadProgress counts tenths, so 7 gives 70 percent.
        int percent = state.loadProgress * 100 / 10;
        // Anchor 40 is RIGHT | BOTTOM, so the image's right edge sits at loadProgress * 64 and the
        // bar grows in from the left.
        graphics.drawImage(state.progressImage, state.loadProgress * 640 / 10, 320, 40);
        graphics.setColor(0xFFB208);
        drawText(new StringBuffer().append("数据读取").append(percent).append("%").toString(), 320, 340, 33, font2);
        drawColoredText(tips[selectedIndex], 40, 50, 560, 0xFFFFFF, 0, 0);
    }

    private void drawDetailLines(int first, int second, int third, int spacing) {
        drawTitleBar(246, 111 + state.slot * 30);
        // The clip holds five rows of 30 pixels; spacing scrolls the rows inside it.
        graphics.setClip(200, 115, 240, 150);
        // This parses as (cursor - 5) >> 2, so each group of four cursor positions from 5 upward
        // picks one entry; cursor 13 picks entry 2.
        for (int i = 0; i < mapData[state.pageIndex][state.cursor - 5 >> 2].length; i++) {
            graphics.setColor(highlightColors[state.cellColor(state.pageIndex, (byte) ((state.cursor - 5) >> 2), (byte) i)]);
            drawText(mapData[state.pageIndex][state.cursor - 5 >> 2][i][0], 320, 115 + i * 30 + spacing * 30, 17, font2);
        }
        graphics.setClip(0, 0, 640, 360);
    }

    private void drawTitleBar(int x, int y) {
        drawLayer(19, x, y, false);
    }
}
