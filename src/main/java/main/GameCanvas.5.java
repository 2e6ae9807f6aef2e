package main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Camera;
import unnamed.GameUtils;
import unnamed.Input;
import unnamed.Renderer;

public final class GameCanvas extends Canvas implements Runnable {

	GameState state;
	Graphics graphics;
	private Camera imageSet = new Camera();
	Renderer imageDrawer = new Renderer();
	public int[] colors = {0, 6674541, 4044011, 11689977, 16359727, 15348043};
	private int[] palette = {15348043, 0, 255, 6674541};
	private boolean active;
	private Font font = Font.getFont(32, 0, 8);
	private int charWidth = 12;
	private int lineHeight = 12;
	short stepCount;
	byte[] settings = {1, 1, 1, 0, 1, 0};
	private byte dialogState = 0;
	private String message = null;
	private int[] counters = new int[3];
	public boolean locked = false;
	short lastKey = -1;
	private String[] cachedLines = null;
	private short[][] pageLayout = null;
	private short gold;
	private short charAdvance;
	private int[] colors2 = {0, 6674541, 3574074, 16711680, 2586878, 12132089, 16777215, 0};
	// 文本标记字符：0-7 为颜色，8 空格，9 换行，10 居中
	private char[] digits = {'0', '1', '2', '3', '4', '5', '\u767d', '\u9ed1', '\u7a7a', '\u56de', '\u4e2d'};
	private short[][] pageBuilder;
	byte lineCount;
	private int frame;
	private int pendingCount;
	boolean hidden = false;
	byte[] font2;

	/* dialog text rendering --------------------------------------------- */

	private void drawBlinkBox(int x, int y, int w, int h) {
		graphics.setColor(colors[2]);
		// Visible two ticks out of three, drawn as a double outline centred on x, y.
		if (state.tick % 3 < 2) {
			graphics.drawRect(x - w / 2, y - h / 2, w, h);
			graphics.drawRect(x - (w - 2) / 2, y - (h - 2) / 2, w - 2, h - 2);
		}
	}

	final void drawLayer(int index, int offX, int offY, boolean blackFill) {
		if (blackFill) {
			graphics.setColor(16709030);
			graphics.fillRect(200, 20, 240, 320);
		}
		// Each layout entry is four values: cell, transform, x, y.
		for (int i = 0; i < state.layouts[index].length / 4; ++i) {
			drawSpriteCell(imageSet,
					state.layouts[index][i << 2],
					state.layouts[index][(i << 2) + 1],
					offX, state.layouts[index][(i << 2) + 2],
					offY + state.layouts[index][(i << 2) + 3], true,
					state.spriteData, state.spriteImages);
		}
	}

	final void drawSpriteSet(Image[] sheets, short[] spriteData, short[][] layoutData,
			int index, int offX, int offY) {
		for (int i = 0; i < layoutData[index].length >> 2; ++i) {
			imageDrawer.drawTransformed(sheets[spriteData[layoutData[index][i << 2] * 5]],
					spriteData[layoutData[index][i << 2] * 5 + 1],
					spriteData[layoutData[index][i << 2] * 5 + 2],
					spriteData[layoutData[index][i << 2] * 5 + 3],
					spriteData[layoutData[index][i << 2] * 5 + 4],
					layoutData[index][(i << 2) + 1],
					offX + layoutData[index][(i << 2) + 2],
					layoutData[index][(i << 2) + 3] + offY);
		}
	}

	final void drawTitle() {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 640, 360);
		for (int i = 0; i < state.stage.layers[0].length / 4; ++i) {
			drawSpriteCell(imageSet,
					state.stage.layers[0][i << 2],
					state.stage.layers[0][(i << 2) + 1],
					314, state.stage.layers[0][(i << 2) + 2],
					173 + state.stage.layers[0][(i << 2) + 3], true,
					state.stage.spriteData, state.stage.spriteImages);
		}
		drawOverlay();
		// Starting from 0, the fade reaches 255 in five frames.
		if (state.fade < 255) state.fade += 51;
	}

	/**
	 * spriteData holds five shorts per cell: sheet index, sx, sy, w, h.
	 */
	private static void drawSpriteCell(Camera cam, int cell, int flip, int offX, int dstX,
			int dstY, boolean unused, short[] spriteData, Image[] sheets) {
		short img = spriteData[cell * 5];
		short sx = spriteData[cell * 5 + 1];
		short sy = spriteData[cell * 5 + 2];
		short w = spriteData[cell * 5 + 3];
		short h = spriteData[cell * 5 + 4];
		cam.renderer.drawTransformed(sheets[img], sx, sy, w, h, flip, offX + dstX, dstY);
	}

	final void startText(String text, byte mode) {
		message = text;
		// Wraps at 620 pixels and restarts the reveal from the first line.
		layoutText(message, 620);
		dialogState = mode;
		counters[0] = counters[1] = 0;
	}

	private void drawPrompt() {
		if (message == null) return;
		int y = 302;
		if (dialogState == -1 || dialogState == -2) {
			y = 153;
			if (dialogState != -2) {
				drawTileRow(0, 140);
				drawShadowedText("点击屏幕继续", 320, 133, 17, 0, 0xFFFFFF);
			}
			if (dialogState == -2) {
				drawShadowedText("点击屏幕继续", 320, 340, 0, 0xFFFFFF, 0);
			}
		} else {
			for (int i = 0; i < 11; ++i) {
				graphics.drawImage(state.tileImage, i * 60, 355, 36);
			}
			drawShadowedText("点击屏幕继续", 320, 280, 17, 0, 0xFFFFFF);
		}
		// Reveal the two lines left to right, one after the other.
		if (counters[0] == 0) {
			graphics.setClip(10, y, 10 + counters[1], lineHeight + 1);
		} else if (counters[0] == 1) {
			graphics.setClip(10, y, 620, lineHeight + 1);
			drawPages(10, y, 2, true);
			graphics.setClip(10, y + gold, 10 + counters[1], lineHeight + 1);
		}
		drawPages(10, y, 2, true);
		// The clip grows by charWidth per frame. After it passes 620 the next line starts.
		if (counters[1] >= 620) {
			++counters[0];
			counters[1] = 0;
		} else {
			counters[1] += charWidth;
		}
		graphics.setClip(0, 0, 640, 360);
	}

	final void advanceText() {
		if (message == null) return;
		// The first tap finishes the reveal. Later taps step lastKey by two lines until the last
		// page, then clear the dialog and release locked.
		if (counters[0] < 2) {
			counters[0] = 2;
			counters[1] = 0;
		} else if (lastKey < lineCount - 2) {
			counters[0] = 0;
			counters[1] = 0;
			lastKey += 2;
		} else {
			counters[0] = counters[1] = 0;
			lastKey = -1;
			message = null;
			lineCount = 0;
			if (locked) locked = false;
		}
	}

	private void drawPages(int x, int y, int pageCount, boolean doColor) {
		int n = pageLayout.length;
		// lastKey is the first line shown. Rows are spaced by gold and stop at the end of
		// pageLayout.
		for (int row = 0; row < pageCount && lastKey + row < n; ++row) {
			int base = lastKey + row;
			for (int i = 0; i < pageLayout[base].length; i += 2) {
				if (pageLayout[base][i] == -1) {
					if (doColor) graphics.setColor(colors2[pageLayout[base][i + 1]]);
				} else {
					drawText(cachedLines[pageLayout[base][i]],
							pageLayout[base][i + 1] + x, y + gold * row, 20, font2);
				}
			}
		}
	}

	/** Pre-tokenize the raw dialog string into colored glyph runs. */
	final void layoutText(String src, int areaWidth) {
		// Holds at most 40 lines and 80 glyph runs. Each line is a flat list of pairs: (-1, color
		// code) or (run index, x offset).
		pageBuilder = new short[40][];
		StringBuffer[] glyphs = new StringBuffer[80];
		short colorRun = 0;
		short x = 0;
		lineCount = 0;
		int glyphIdx = 0;
		short srcLen = (short) src.length();
		short curColor = 0;
		charAdvance = (short) charWidth;
		// Row pitch between the two dialog lines; with lineHeight 12 it is 12 + (68 - 36) / 2 = 28
		// pixels.
		gold = (short) (lineHeight + (68 - lineHeight * 3) / 2);
		appendLayoutEntry(-1, (short) 0, pageBuilder[lineCount]);
		int i = 0;
		while (i < srcLen) {
			if (src.charAt(i) == '<') {
				if (glyphIdx != 0) {
					appendLayoutEntry(colorRun, x, pageBuilder[lineCount]);
					++colorRun;
					for (int k = 0; k < glyphs[colorRun - 1].toString().length(); ++k) {
						// Run width is estimated as 6 px per ASCII char and 12 px otherwise, not
						// taken from the font.
						x = (short) (x + (glyphs[colorRun - 1].toString().charAt(k) < 128 ? 6 : 12));
					}
				}
				int next = src.indexOf('>', i);
				for (byte code = 0; code < digits.length; ++code) {
					if (digits[code] != src.charAt(i + 1)) continue;
					if (code >= 0 && code <= 7) {
						appendLayoutEntry(-1, code, pageBuilder[lineCount]);
						curColor = code;
					} else if (code == 8) {
						x = (short) (x + charAdvance);
						if (x > areaWidth) {
							x = charAdvance;
							++lineCount;
						}
					} else if (code == 9) {
						++lineCount;
						x = 0;
						appendLayoutEntry(-1, curColor, pageBuilder[lineCount]);
					} else if (code == 10) {
						// Expects a three-char tag such as "<中>" and centres the text up to the
						// next "<回" tag: x = (areaWidth - width) >> 1.
						x = (short) (areaWidth - font.stringWidth(src.substring(i + 3, src.indexOf("<回", i + 3))) >> 1);
					}
					break;
				}
				i = next;
				i += 1;
				glyphIdx = 0;
			} else {
				if (glyphs[colorRun] == null) glyphs[colorRun] = new StringBuffer();
				glyphs[colorRun].append(src.charAt(i));
				// On overflow the last char is removed and i is not advanced, so the same char is
				// retried at x = 0 on the next line.
				if (x + font.stringWidth(glyphs[colorRun].toString()) > areaWidth) {
					glyphs[colorRun].deleteCharAt(glyphs[colorRun].length() - 1);
					appendLayoutEntry(colorRun, x, pageBuilder[lineCount]);
					++colorRun;
					++lineCount;
					x = 0;
					appendLayoutEntry(-1, curColor, pageBuilder[lineCount]);
				} else {
					// The final char flushes the open run and counts its line; without this the
					// last line is not included in lineCount.
					if (i >= srcLen - 1) {
						appendLayoutEntry(colorRun, x, pageBuilder[lineCount]);
						++colorRun;
						++lineCount;
					}
					++i;
				}
				glyphIdx = 1;
			}
		}
		short[][] finalBuilder = new short[lineCount][];
		for (i = 0; i < lineCount; ++i) finalBuilder[i] = pageBuilder[i];
		String[] finalGlyphs = new String[colorRun];
		for (i = 0; i < colorRun; ++i) finalGlyphs[i] = glyphs[i].toString();
		pageBuilder = null;
		cachedLines = null;
		pageLayout = null;
		cachedLines = finalGlyphs;
		pageLayout = finalBuilder;
		lastKey = 0;
	}

	/** Append a (glyphIndex|-1, value) pair to the temp line. */
	private void appendLayoutEntry(int glyph, short color, short[] line) {
		short[] next;
		if (line == null) {
			next = new short[2];
			next[0] = (short) glyph;
			next[1] = color;
		} else {
			int n = line.length;
			next = new short[n + 2];
			System.arraycopy(line, 0, next, 0, n);
			next[n] = (short) glyph;
			next[n + 1] = color;
		}
		// Always writes into the line at lineCount. Every caller passes pageBuilder[lineCount], so
		// the line argument and the target stay the same row.
		pageBuilder[lineCount] = next;
	}

	// '#', '&', '*' switch to colorA/B/C; '|' jumps to the next line.
	private int drawColoredText(String src, int x, int y, int areaWidth,
			int colorA, int colorB, int colorC) {
		// Example: areaWidth 200 gives 16 cells per row and an indent of (200 % 12) / 2 = 4
		// pixels.
		int charsPerLine = areaWidth / charWidth;
		int indent = areaWidth % charWidth / 2;
		StringBuffer buf = new StringBuffer(src);
		int maxLine = 0;
		try {
			int skip = 0;
			graphics.setColor(colorA);
			for (int i = 0; i < buf.length(); ++i) {
				char ch = buf.charAt(i);
				if (ch == '#') {
					graphics.setColor(colorA);
					--skip;
				} else if (ch == '&') {
					graphics.setColor(colorB);
					--skip;
				} else if (ch == '*') {
					graphics.setColor(colorC);
					--skip;
				} else if (ch == '|') {
					// skip shifts the char index onto grid cells. Marker chars take no cell
					// (--skip). '|' pads to the end of the current row, or only removes itself at
					// column 0.
					if ((i + skip) % charsPerLine != 0) {
						skip += charsPerLine - (i + skip) % charsPerLine - 1;
					} else {
						--skip;
					}
				} else {
					maxLine = (i + skip) / charsPerLine;
					drawText(String.valueOf(ch),
							x + indent + (i + skip) % charsPerLine * charWidth,
							y + (lineHeight + 1) * ((i + skip) / charsPerLine),
							20, font2);
				}
			}
		} catch (Exception ignored) {}
		// Returns the number of rows used. An exception stops drawing, and the rows counted so far
		// are still returned.
		return maxLine + 1;
	}

	/* sprite animation -------------------------------------------------- */

	public final void updateSprites(int spriteGroup) {
		for (int i = 0; i < state.effectParams[spriteGroup].length; ++i) {
			switch (state.effectParams[spriteGroup][i][0]) {
				case 0:
					// sprites drawn only when inside the camera view
					short[][] grid = state.effectTargets[spriteGroup][i];
					for (int j = 0; j < grid.length; ++j) {
						if (GameUtils.rectsIntersect(grid[j][2], grid[j][3],
								grid[j][2] + choosePrimary(grid[j][1],
										state.frameRects[grid[j][0]][3],
										state.frameRects[grid[j][0]][4]),
								grid[j][3] + chooseSecondary(grid[j][1],
										state.frameRects[grid[j][0]][3],
										state.frameRects[grid[j][0]][4]),
								imageSet.cameraX, imageSet.cameraY,
								imageSet.cameraX + imageSet.viewWidth,
								imageSet.cameraY + imageSet.viewHeight)) {
							drawSprite(grid[j][0], grid[j][2], grid[j][3], grid[j][1]);
						}
					}
					break;
				case 1: {
					// animation: cycles through the entries, each held for its frame count
					byte[] p = state.effectParams[spriteGroup][i];
					short[][] s = state.effectTargets[spriteGroup][i];
					drawSprite(s[p[1]][0], s[p[1]][2], s[p[1]][3], s[p[1]][1]);
					// p[1] is the current entry and p[2] counts frames held. s[k][4] is how many
					// frames that entry is shown.
					if (++p[2] == s[p[1]][4]) {
						p[2] = 0;
						if (++p[1] > s.length - 1) p[1] = 0;
					}
					break;
				}
				case 2: {
					// repeating background tiles
					byte[] p = state.effectParams[spriteGroup][i];
					short[][] s = state.effectTargets[spriteGroup][i];
					for (int j = 0; j < s.length; ++j) {
						// frame and pendingCount are reused here as the tile width and height for
						// this target.
						frame = choosePrimary(s[j][1], state.frameRects[s[j][0]][3],
								state.frameRects[s[j][0]][4]);
						pendingCount = chooseSecondary(s[j][1], state.frameRects[s[j][0]][3],
								state.frameRects[s[j][0]][4]);
						// p[1] is the column count and p[2] the row count of the tiled block.
						for (int row = 0; row < p[2]; ++row) {
							for (int col = 0; col < p[1]; ++col) {
								drawSprite(s[j][0], s[j][2] + col * frame,
										s[j][3] + row * pendingCount, s[j][1]);
							}
						}
					}
					break;
				}
				case 3: {
					// horizontally scrolling tiles that wrap by one tile width
					byte[] p = state.effectParams[spriteGroup][i];
					short[][] s = state.effectTargets[spriteGroup][i];
					for (int j = 0; j < s.length; ++j) {
						frame = choosePrimary(s[j][1], state.frameRects[s[j][0]][3],
								state.frameRects[s[j][0]][4]);
						pendingCount = chooseSecondary(s[j][1], state.frameRects[s[j][0]][3],
								state.frameRects[s[j][0]][4]);
						// p[3] is the step per frame. Once a tile moves one tile width past anchor
						// s[j][4], it jumps back by one width so the strip loops.
						s[j][2] = (short) (s[j][2] + p[3]);
						if (p[3] < 0) {
							s[j][2] = (short) (s[j][2] <= s[j][4] - frame
									? s[j][2] + frame : s[j][2]);
						} else if (p[3] > 0) {
							s[j][2] = (short) (s[j][2] >= s[j][4] + frame
									? s[j][2] - frame : s[j][2]);
						}
						for (int row = 0; row < p[2]; ++row) {
							for (int col = 0; col < p[1]; ++col) {
								drawSprite(s[j][0], s[j][2] + col * frame,
										s[j][3] + row * pendingCount, s[j][1]);
							}
						}
					}
					break;
				}
			}
		}
	}

	/**
	 * Returns the on-screen width of a frame: height for transforms 4..7, width otherwise.
	 * chooseSecondary returns the matching height.
	 */
	private static short choosePrimary(int type, short a, short b) {
		switch (type) {
			case 4: case 5: case 6: case 7:
				a = b;
				return a;
			default:
				return a;
		}
	}

	private static short chooseSecondary(int type, short a, short b) {
		switch (type) {
			case 4: case 5: case 6: case 7:
				b = a;
				return b;
			default:
				return b;
		}
	}

	private void drawSprite(int id, int x, int y, int type) {
		Renderer renderer = state.canvas.imageDrawer;
		// frameRects rows are {image index, sx, sy, w, h}.
		Image image = state.images[state.frameRects[id][0]];
		short sx = state.frameRects[id][1];
		short sy = state.frameRects[id][2];
		short w = state.frameRects[id][3];
		short h = state.frameRects[id][4];
		boolean visible = false;
		// transforms 4..7 rotate by 90 degrees, so width and height swap
		if (type < 4) {
			if (GameUtils.rectsIntersect(x, y, x + w, y + h,
					renderer.camera.cameraX, renderer.camera.cameraY,
					renderer.camera.cameraX + renderer.camera.viewWidth,
					renderer.camera.cameraY + renderer.camera.viewHeight)) {
				visible = true;
			}
		} else if (GameUtils.rectsIntersect(x, y, x + h, y + w,
				renderer.camera.cameraX, renderer.camera.cameraY,
				renderer.camera.cameraX + renderer.camera.viewWidth,
				renderer.camera.cameraY + renderer.camera.viewHeight)) {
			visible = true;
		}
		if (visible) {
			renderer.graphics.drawRegion(image, sx, sy, w, h, type,
					renderer.camera.toScreenX(x), renderer.camera.toScreenY(y), 20);
		}
	}

	/* canvas rendering passes ------------------------------------------- */

	final void clearScreen() {
		graphics.setColor(state.backgroundColor);
		graphics.fillRect(0, 0, 640, 360);
	}

	// 以 fade 为透明度的黑色遮罩
	final void drawOverlay() {
		// One 640-pixel row is reused for all 360 rows. Its RGB is 0, and its alpha is the top
		// byte taken from fade.
		if (state.backBuffer == null) state.backBuffer = new int[640];
		for (int i = 0; i < state.backBuffer.length; ++i) {
			state.backBuffer[i] = 0;
			state.backBuffer[i] |= state.fade << 24;
		}
		for (int i = 0; i < 360; ++i) {
			graphics.drawRGB(state.backBuffer, 0, 640, 0, i, 640, 1, true);
		}
	}

	public static int countDigits(int value) {
		int count = 0;
		while (value != 0) {
			value /= 10;
			++count;
		}
		return count;
	}

	public final void drawNumber(int value, int digits, int x, int y,
			int w, int h, Image sheet, int slotCount, int pad, boolean restoreClip) {
		if (digits != 0) {
			for (int i = 0; i < digits; ++i) {
				// Digits go left to right. Example: 407 with 3 digits gives 407 % 1000 / 100 = 4,
				// 407 % 100 / 10 = 0, 7 % 10 / 1 = 7.
				value = value % pow10(10, digits - i);
				if (digits - 1 != 0) {
					graphics.setClip(x + (w + 1) * i + (slotCount - digits) / 2 * w,
							y, w, h);
					// The sheet holds glyphs 0-9 side by side, each w wide. Shifting it left by w
					// * digit shows that glyph inside the clip. Screen slots are w + 1 apart and
					// centred within slotCount.
					imageDrawer.drawImage(sheet,
							0 - w * (value / pow10(10, digits - i - 1)) + x + (w + 1) * i + (slotCount - digits) / 2 * w,
							y, 0, 20);
				} else {
					graphics.setClip(x + (w + 1) * i + slotCount / 2 * w, y, w, h);
					imageDrawer.drawImage(sheet,
							0 - w * (value / pow10(10, digits - i - 1)) + x + (w + 1) * i + slotCount / 2 * w,
							y, 0, 20);
				}
			}
		} else {
			// With zero digits the sheet is unshifted, so glyph 0 is shown. countDigits(0) returns
			// 0, so a value of 0 takes this path.
			graphics.setClip(x + (slotCount - digits) / 2 * w, y, w, h);
			imageDrawer.drawImage(sheet, x + 0 + (slotCount - digits) / 2 * w, y, 0, 20);
		}
		if (restoreClip) graphics.setClip(0, 0, 640, 360);
	}

	// 10 的 exp 次幂；base 未被使用。
	private static int pow10(int base, int exp) {
		int result = 1;
		if (exp == 0) return 1;
		if (exp > 0) {
			for (int i = 0; i < exp; ++i) result *= 10;
		}
		return result;
	}

	/* MIDP input ------------------------------------------------------- */

	protected final void keyPressed(int keyCode) {
		// Modes 0, 1 and 3 ignore keys. Otherwise a key registers only when input is enabled or a
		// dialog holds locked.
		if (state.mode == 0 || state.mode == 1 || state.mode == 3) return;
		if (state.keys.enabled || locked) Input.pressKey(keyCode);
		state.stage.menu.refresh();
	}

	protected final void keyReleased(int keyCode) {
		Input.releaseKey(keyCode);
	}

	// 切到后台时清空按键状态并暂停。
	public final void hideNotify() {
		if (state.mode == 3 || state.mode == 0 || state.mode == 1) return;
		// Held keys are dropped here because their release events may not arrive while the canvas
		// is hidden.
		Input.clearState();
		Input.releaseAll();
		hidden = true;
		state.midlet.pause();
	}
}
