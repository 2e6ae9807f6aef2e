package main;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import unnamed.Camera;
import unnamed.ImageDrawer;
import unnamed.Input;

public final class GameCanvas extends Canvas implements Runnable {
    GameMIDlet midlet;
    GameState state;
    Graphics graphics;
    private Camera imageSet = new Camera();
    ImageDrawer imageDrawer = new ImageDrawer();
    public int[] colors = {0, 6674541, 4044011, 11689977, 16359727, 15348043};
    private int[] highlightColors = {15348043, 0, 255, 6674541};
    private boolean active2;
    private int charWidth = 12;
    private int lineHeight = 12;
    private String message = null;
    public boolean locked;
    boolean hidden;
    private int hoverIndex;
    private int onsetX;
    private int offsetX;
    int offsetY;
    int pageIndex;
    boolean dirty;
    private boolean loaded;
    private int[][] attributes;
    String[] armorSetNames = {"生铁套", "伏魔套", "紫金套", "混元套", "如意套", "齐天套"};
    private String[] armorSetLabels = {"生铁套装", "伏魔套装", "紫金套装", "混元套装", "如意套装", "齐天套装"};
    private int fontHeight = 12;
    private int[] asciiCharCodes = null;
    private int[] sounds = null;
    private int asciiGlyphBytes;
    private int animOffset;
    byte[] font2;

    protected final void pointerPressed(int x, int y) {
        // Touches are ignored entirely in modes 0, 1 and 3.
        if (!(state.mode == 0 || state.mode == 1 || state.mode == 3)) {
            if (state.menu.open && !this.locked && !state.popup.visible) {
                // onsetX and offsetX hold the pad anchor's x and y. The pad is set up only when
                // the menu is open, the canvas is not locked and no popup is visible.
                this.onsetX = x;
                this.offsetX = y;
                buildTouchZones(this.onsetX, this.offsetX);
                this.loaded = true;
            }
            // A hoverIndex of -1 means no zone set exists for this mode. Every zone containing the
            // point calls applyMove with its index, so overlapping zones each fire.
            if ((state.popup.enabled || this.locked) && hoverIndex != -1) {
                for (int i = 0; i < Input.zones[hoverIndex].length; i++) {
                    int py = y;
                    int px = x;
                    int[] z = Input.zones[hoverIndex][i];
                    // Zone edges are inclusive on all four sides.
                    if (px >= z[0] && px <= z[0] + z[2] && py >= z[1] && py <= z[1] + z[3]) {
                        applyMove(i);
                        this.loaded = false;
                    }
                }
                if (this.message == null && (!ScriptRunner.scriptActive || state.popup.closable)) {
                    // offsetY and pageIndex record the press x and y.
                    this.offsetY = x;
                    this.pageIndex = y;
                    this.dirty = true;
                }
            }
        }
    }

    public final void pointerDragged(int x, int y) {
        // loaded is set only by a press that set up the direction pad, so drags do nothing
        // otherwise.
        if (this.loaded) {
            int dx = x - this.onsetX;
            int dy = y - this.offsetX;
            int absDx = Math.abs(x - this.onsetX);
            int absDy = Math.abs(y - this.offsetX);
            // A drag of more than 64 px from the anchor pulls the anchor along so it stays 64 px
            // behind the finger. For example, anchor x 300 with the finger at 400 gives anchor
            // 336. The zones are then rebuilt around the new anchor.
            if (absDx > 64) {
                if (dx > 0) {
                    this.onsetX = x - 64;
                } else if (dx < 0) {
                    this.onsetX = x + 64;
                }
                buildTouchZones(this.onsetX, this.offsetX);
            }
            if (absDy > 64) {
                if (dy > 0) {
                    this.offsetX = y - 64;
                } else if (dy < 0) {
                    this.offsetX = y + 64;
                }
                buildTouchZones(this.onsetX, this.offsetX);
            }
            // A direction key is pressed while the finger is inside its zone and released once it
            // is outside. The isDown checks keep each press and release from repeating on every
            // drag event. Directions 0 to 3 map to the four key codes in this order.
            for (int i = 0; i < this.attributes.length; i++) {
                if (Input.contains(this.attributes[i], x, y)) {
                    if (this.attributes[i][4] == 0) {
                        if (!Input.isDown(4100)) {
                            Input.press(4100);
                        }
                    } else if (this.attributes[i][4] == 1) {
                        if (!Input.isDown(8448)) {
                            Input.press(8448);
                        }
                    } else if (this.attributes[i][4] == 2) {
                        if (!Input.isDown(16400)) {
                            Input.press(16400);
                        }
                    } else if (this.attributes[i][4] == 3 && !Input.isDown(32832)) {
                        Input.press(32832);
                    }
                } else if (this.attributes[i][4] == 0) {
                    if (Input.isDown(4100)) {
                        Input.release(4100);
                    }
                } else if (this.attributes[i][4] == 1) {
                    if (Input.isDown(8448)) {
                        Input.release(8448);
                    }
                } else if (this.attributes[i][4] == 2) {
                    if (Input.isDown(16400)) {
                        Input.release(16400);
                    }
                } else if (this.attributes[i][4] == 3 && Input.isDown(32832)) {
                    Input.release(32832);
                }
            }
            this.dirty = false;
        }
    }

    // Four zones around the touch anchor (up, down, left, right); the last entry is the direction.
    private int[][] buildTouchZones(int x, int y) {
        // Each entry is {left, top, width, height, direction} on a 640x360 screen. The zones leave
        // a 60x60 dead square around the anchor. Anchor (320,180) gives up {220,0,200,150,0} and
        // right {350,80,290,200,3}.
        this.attributes = new int[][]{new int[]{x - 100, 0, 200, y - 30, 0}, new int[]{x - 100, y + 30, 200, (360 - y) - 30, 1}, new int[]{0, y - 100, x - 30, 200, 2}, new int[]{x + 30, y - 100, (640 - x) - 30, 200, 3}};
        return this.attributes;
    }

    protected final void pointerReleased(int x, int y) {
        if (this.hoverIndex != -1) {
            Input.touch(x, y, this.hoverIndex);
        }
        this.dirty = false;
        // Clearing loaded and the anchor ends the pad, so later drags are ignored until a fresh
        // press sets it up again.
        this.loaded = false;
        this.onsetX = 0;
        this.offsetX = 0;
    }

    /**
     * Chooses which Input.zones set touch handling uses in the current mode; -1 disables zone
     * hits. hidden forces set 34.
     */
    public final void updateMenuIndex() {
        if (this.hidden) {
            this.hoverIndex = 34;
        } else {
            switch (state.mode) {
                case 2:
                    this.hoverIndex = 0;
                    break;
                case 5:
                    this.hoverIndex = 7;
                    if (state.pending) {
                        this.hoverIndex = 8;
                        break;
                    }
                    break;
                case 7:
                    if (this.message != null) {
                        this.hoverIndex = 1;
                        break;
                    } else if (state.player.stats.ready) {
                        this.hoverIndex = 6;
                        break;
                    } else {
                        this.hoverIndex = 11;
                        break;
                    }
                case 8:
                    if (this.message != null) {
                        this.hoverIndex = 1;
                        break;
                    } else if (state.menu.open) {
                        this.hoverIndex = 24;
                        break;
                    } else if (state.busy) {
                        this.hoverIndex = 33;
                        break;
                    } else if (state.player.stats.ready) {
                        this.hoverIndex = 37;
                        break;
                    } else {
                        this.hoverIndex = 10;
                        break;
                    }
                case 10:
                    this.hoverIndex = 4;
                    break;
                case 11:
                    this.hoverIndex = 16;
                    break;
                case 12:
                    this.hoverIndex = 17;
                    break;
                case 13:
                    if (this.locked) {
                        this.hoverIndex = 1;
                        break;
                    } else if (state.hasSword || state.hasShield || state.hasRing) {
                        if (!state.hasRing) {
                            if (!state.hasShield) {
                                this.hoverIndex = 18;
                                break;
                            }
                            this.hoverIndex = 8;
                            break;
                        }
                        this.hoverIndex = 15;
                        break;
                    } else {
                        this.hoverIndex = 13;
                        break;
                    }
                case 14:
                    if (!state.unlocked) {
                        this.hoverIndex = 19;
                        break;
                    } else {
                        this.hoverIndex = 29;
                        break;
                    }
                case 15:
                case 17:
                case 22:
                case 31:
                case 35:
                case 43:
                    this.hoverIndex = 30;
                    break;
                case 16:
                    if (!state.hasShield) {
                        this.hoverIndex = 13;
                        break;
                    } else {
                        this.hoverIndex = 8;
                        break;
                    }
                case 18:
                    if (this.message != null) {
                        this.hoverIndex = 1;
                        break;
                    } else {
                        this.hoverIndex = 30;
                        break;
                    }
                case 19:
                    this.hoverIndex = 1;
                    break;
                case 20:
                    this.hoverIndex = 27;
                    break;
                case 21:
                    this.hoverIndex = 38;
                    break;
                case 23:
                    if (this.locked) {
                        this.hoverIndex = 1;
                    }
                    if (!state.unlocked) {
                        this.hoverIndex = 25;
                        break;
                    } else if (state.busy) {
                        this.hoverIndex = 33;
                        break;
                    } else {
                        this.hoverIndex = 29;
                        break;
                    }
                case 24:
                    this.hoverIndex = 26;
                    break;
                case 25:
                case 40:
                    if (state.selected) {
                        this.hoverIndex = 15;
                        break;
                    } else {
                        this.hoverIndex = 9;
                        break;
                    }
                case 26:
                    if (!state.hasReward) {
                        this.hoverIndex = 13;
                        break;
                    } else {
                        this.hoverIndex = 35;
                        break;
                    }
                case 27:
                    if (this.locked) {
                        this.hoverIndex = 1;
                        break;
                    } else if (!ScriptRunner.scriptActive) {
                        this.hoverIndex = 12;
                        break;
                    } else {
                        this.hoverIndex = 12;
                        break;
                    }
                case 28:
                    if (state.saveLoaded) {
                        this.hoverIndex = 8;
                        break;
                    } else {
                        this.hoverIndex = 13;
                        break;
                    }
                case 29:
                    if (this.locked) {
                        this.hoverIndex = 1;
                        break;
                    } else if (!ScriptRunner.scriptActive) {
                        this.hoverIndex = 14;
                        break;
                    } else {
                        this.hoverIndex = 14;
                        break;
                    }
                case 30:
                    this.hoverIndex = 28;
                    break;
                case 32:
                case 33:
                case 34:
                    if (this.locked) {
                        this.hoverIndex = 1;
                        break;
                    } else if (!ScriptRunner.scriptActive) {
                        this.hoverIndex = 30;
                        break;
                    } else {
                        this.hoverIndex = 30;
                        break;
                    }
                case 36:
                    this.hoverIndex = 20;
                    break;
                case 37:
                    this.hoverIndex = 22;
                    break;
                case 38:
                    if (state.busy) {
                        this.hoverIndex = 33;
                        break;
                    } else if (state.selected) {
                        this.hoverIndex = 30;
                        break;
                    } else {
                        this.hoverIndex = 21;
                        break;
                    }
                case 39:
                    this.hoverIndex = 23;
                    break;
                case 42:
                    this.hoverIndex = 8;
                    break;
                default:
                    this.hoverIndex = -1;
                    break;
            }
        }
        // busy overrides every choice above, hidden included.
        if (state.busy) {
            this.hoverIndex = 33;
        }
    }

    /**
     * Runs until stop() sets active2 or an exception escapes. Both paths end in destroyApp(true).
     */
    public final void run() {
        try {
            while (!this.active2) {
                long start = System.currentTimeMillis();
                state.update();
                state.advance();
                repaint();
                serviceRepaints();
                long end;
                // Frames are paced to at least 80 ms. A 30 ms frame sleeps 50 ms, and a frame over
                // 80 ms starts the next one at once.
                if ((end = System.currentTimeMillis()) - start < 80) {
                    Thread.sleep(80 - (end - start));
                }
            }
        } catch (Exception ex) {
            Exception err = ex;
            ex.printStackTrace();
        }
        midlet.destroyApp(true);
    }

    public final void stop() {
        this.active2 = true;
    }

    private void drawUpgradeShop() {
        prepareScreen();
        drawLayer(35, 200, 20, true);
        String[] options = {"快速升级", "购买元宝", "购买套装"};
        String[] hints = {"立刻连升5级！", "一次购买，即刻享受万元在手的奢华生活。", "极品套装，红色品质。让你开心欺负小怪兽。"};
        this.graphics.setColor(0);
        drawText("超级商店", 320, 40, 17, this.font2);
        // The bar sits 5 px above each option row, which is drawn at 100 + 40·i.
        drawTitleBar(245, 95 + (state.upgradeIndex * 40));
        for (int i = 0; i < options.length; i++) {
            if (i == 0) {
                // Once upgradeLevels[0] reaches 99, the first option is replaced by a max-level
                // label.
                if (state.player.stats.upgradeLevels[0] < 99) {
                    drawText(options[i], 320, 100, 17, this.font2);
                } else {
                    this.graphics.setColor(0xFF00);
                    drawText("已满级", 320, 100, 17, this.font2);
                    this.graphics.setColor(0);
                }
            } else {
                drawText(options[i], 320, 100 + (i * 40), 17, this.font2);
            }
        }
        drawColoredText(hints[state.upgradeIndex], 240, 235, 160, 0, 0, 0);
        drawCoinCount(305, 320);
    }

    private void drawArmorShop() {
        prepareScreen();
        drawLayer(35, 200, 20, true);
        // blink % 2 shifts the two arrows by one pixel on alternate frames.
        this.imageDrawer.drawImage(state.sprites, 320, 82 + (state.blink % 2), 0, 33);
        this.imageDrawer.drawImage(state.sprites, 320, 252 + (state.blink % 2), 3, 33);
        this.graphics.setColor(0);
        drawText("套装商店", 320, 40, 17, this.font2);
        // The bar sits 5 px above each row, which is drawn at 90 + 30·(i - armorScroll).
        drawTitleBar(245, 85 + (state.armorIndex * 30));
        // Clipping to the list window hides rows scrolled out of the band from y 85 to 230. With
        // armorScroll 2, row 2 draws at y 90. The full-screen clip is restored after the loop.
        this.graphics.setClip(200, 85, 640, 145);
        for (int i = 0; i < this.armorSetNames.length; i++) {
            // Bit i of armorOwned marks set i as owned. Unowned names show as "????".
            if ((state.armorOwned & (1 << i)) != 0) {
                this.graphics.setColor(15348043);
                drawText(this.armorSetNames[i], 320, 90 + ((i - state.armorScroll) * 30), 17, this.font2);
            } else {
                this.graphics.setColor(0);
                drawText("????", 320, 90 + ((i - state.armorScroll) * 30), 17, this.font2);
            }
        }
        this.graphics.setClip(0, 0, 640, 360);
        if ((state.armorOwned & (1 << state.armorSlot)) != 0) {
            drawColoredText(this.armorSetLabels[state.armorSlot], 240, 245, 160, 0, 0, 0);
        } else {
            this.graphics.setColor(0xFF0000);
            drawText("未开启", 240, 245, 20, this.font2);
        }
        drawCoinCount(305, 320);
        if (state.selected) {
            drawTileRow(0, 140);
            this.graphics.setColor(0);
            String[] ss = new String[]{"*【生铁套装】#", "*【伏魔套装】#", "*【紫金套装】#", "*【混元套装】#"};
            String[] ss1 = new String[]{"3000", "6000", "9000", "12000"};
            drawColoredText(new StringBuffer().append("是否购买").append(ss[state.armorSlot]).toString(), 250, 160, 600, 0, 0, 0xFF0000);
            drawText(new StringBuffer().append("共需元宝").append(ss1[state.armorSlot]).toString(), 320, 180, 17, font2);
        }
    }

    private void drawGameShop() {
        prepareScreen();
        drawLayer(35, 200, 20, true);
        this.graphics.setColor(0);
        drawText("游戏商店", 320, 40, 17, this.font2);
        // The bar sits 5 px above each option row at 120 + 40·i.
        drawTitleBar(245, 115 + (state.gameIndex * 40));
        String[] options = {"买卖道具", "重铸神器"};
        for (int i = 0; i < options.length; i++) {
            drawText(options[i], 320, 120 + (i * 40), 17, this.font2);
        }
        String[] hints = {"随意购买，及时回复，方便快捷，冒险必备。", "将全部红色品质装备重新熔铸，孕育出最强上古神器。"};
        drawColoredText(hints[state.gameIndex], 240, 235, 160, 0, 0, 0);
        drawCoinCount(305, 320);
    }

    private void drawForgeShop() {
        prepareScreen();
        drawLayer(35, 200, 20, true);
        drawCoinCount(305, 320);
        this.graphics.setColor(0);
        drawText("神器炼制", 320, 40, 17, this.font2);
        drawSlots(0, 5);
        for (int i = 0; i < 3; i++) {
            // Element ids run 5, 11, 17, one row every 38 px.
            drawElement((byte) ((i * 6) + 5), (byte) 5, 300, 115 + (i * 38));
        }
        // The box top is 7 px below each element row at 115 + 38·i.
        drawBlinkBox(267, 122 + (state.forgeIndex * 38), 40, 36);
        String[] hints = {"齐天如意棒：创世元灵用过的武器，轻松消灭一切敌人。", "齐天幌金带：创世元灵用过的腰带，轻松防御一切攻击。", "齐天玲珑冠：创世元灵用过的头冠，使人拥有无尽生命。"};
        drawColoredText(hints[state.forgeIndex], 240, 235, 160, 0, 0, 0);
    }

    public final void openUrl(String url) {
        // Any exception from platformRequest is swallowed, and the caller gets no signal.
        try {
            this.midlet.platformRequest(url);
            return;
        } catch (Exception ex) {
            return;
        }
    }

    private void prepareScreen() {
        if (state.inShop) {
            state.menu.close();
        } else {
            state.panel.reset();
        }
        state.overlayAlpha = 127;
        drawOverlay();
    }

    public final void loadFont(String path, int mode) {
        // These 12 and 24 equal the per-glyph byte strides that drawGlyph uses.
        this.asciiGlyphBytes = 12;
        this.animOffset = 24;
        try {
            DataInputStream stream = new DataInputStream(new Object().getClass().getResourceAsStream(path));
            // Resource layout is an int count followed by that many ASCII codes, then a count
            // followed by the wide codes. Both lists must be ascending for findCharIndex, and in
            // the same order as the glyphs in the font bytes.
            this.asciiCharCodes = new int[stream.readInt()];
            for (int i = 0; i < this.asciiCharCodes.length; i++) {
                this.asciiCharCodes[i] = stream.readInt();
            }
            this.sounds = new int[stream.readInt()];
            for (int i = 0; i < this.sounds.length; i++) {
                this.sounds[i] = stream.readInt();
            }
            stream.close();
            return;
        } catch (IOException ex) {
            IOException err = ex;
            ex.printStackTrace();
            return;
        }
    }

    public static byte[] readResource(String path) {
        byte[] data = null;
        try {
            InputStream in;
            // The buffer length comes from available() right after opening, and one read call
            // fills it.
            data = new byte[(in = new Object().getClass().getResourceAsStream(path)).available()];
            in.read(data, 0, data.length);
            in.close();
        } catch (IOException ex) {
            IOException err = ex;
            ex.printStackTrace();
        }
        return data;
    }

    public final void drawText(String text, int x, int y, int flags, byte[] font) {
        int length = text.length();
        int left = x;
        int top = y;
        // Flag bits follow the Graphics anchor values: 8 right, 1 horizontal centre, 0x20 bottom,
        // 2 vertical centre. Anything else is treated as left and top. For "已满级" with flag 17 at x
        // 320, the width is 36, so drawing starts at x 302.
        if ((flags & 8) == 8) {
            left = x - measureText(text);
        } else if ((flags & 1) == 1) {
            left = x - (measureText(text) >> 1);
        }
        if ((flags & 0x20) == 32) {
            GameCanvas self = this;
            top = y - fontHeight;
        } else if ((flags & 2) == 2) {
            GameCanvas self = this;
            top = y - (fontHeight >> 1);
        }
        int offset = 0;
        // Characters below 128 use the narrow table and advance half the font height (6 px).
        // Others use the wide table and advance the full 12 px. A character absent from its table
        // draws nothing and does not advance.
        for (int i = 0; i < length; i++) {
            if (text.charAt(i) < 128) {
                int index;
                if ((index = findCharIndex(text.charAt(i), this.asciiCharCodes)) != -1) {
                    drawGlyph(font, index, fontHeight, left + offset, top, 0);
                    offset += fontHeight >> 1;
                }
            } else {
                int index;
                if ((index = findCharIndex(text.charAt(i), this.sounds)) != -1) {
                    drawGlyph(font, index, fontHeight, left + offset, top, 1);
                    offset += fontHeight;
                }
            }
        }
    }

    // Draws one 1-bit glyph pixel by pixel; narrow glyphs come first in the font data, wide ones after.
    private void drawGlyph(byte[] font, int index, int size, int x, int y, int kind) {
        int base;
        int bytesPerRow;
        // For size 12, narrow glyphs get 1 byte per row (12 bytes per glyph) and wide glyphs get 2
        // bytes per row (24 bytes). These match the fixed strides of 12 and 24, so any other size
        // misaddresses the data.
        if (kind == 0) {
            base = index * 12;
            bytesPerRow = (((size >> 1) + 7) >> 3);
        } else {
            // Wide glyphs start after the whole narrow block. With 95 narrow codes, the first wide
            // glyph starts at byte 1140.
            base = (this.asciiCharCodes.length * 12) + (index * 24);
            bytesPerRow = (size + 7) >> 3;
        }
        for (int row = 0; row < size; row++) {
            for (int col = 0; col < bytesPerRow; col++) {
                // Adding 128 maps the signed byte into 0..255, so a stored -128 draws no pixels
                // and 127 draws all eight. The font data is therefore kept offset by 128.
                char bits = (char) (font[base + (row * bytesPerRow) + col] + 128);
                for (int bit = 0; bit < 8; bit++) {
                    // Bits are read most significant first, so bit 7 is the leftmost pixel of each
                    // 8-pixel column group. Each set bit is drawn as a one-pixel line.
                    if ((bits & (128 >> bit)) != 0) {
                        this.graphics.drawLine(x + (col << 3) + bit, y + row, x + (col << 3) + bit, y + row);
                    }
                }
            }
        }
    }

    /**
     * Binary search over a code table. The table must be sorted ascending and non-empty, because
     * codes[mid] is read before any bounds check. A match returns the table index, which is also
     * the glyph's position in the font data.
     */
    private static int findCharIndex(char c, int[] codes) {
        int lo = 0;
        int hi = codes.length - 1;
        int mid;
        for (mid = (hi + 0) >> 1; codes[mid] != c && lo < hi; mid = (lo + hi) >> 1) {
            if (c < codes[mid]) {
                hi = mid - 1;
            } else if (c > codes[mid]) {
                lo = mid + 1;
            }
        }
        if (codes[mid] != c) {
            return -1;
        }
        return mid;
    }

    private int measureText(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) < 128) {
                width += this.fontHeight >> 1;
            } else {
                width += this.fontHeight;
            }
        }
        return width;
    }
}
