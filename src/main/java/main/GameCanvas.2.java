package main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import unnamed.Camera;
import unnamed.ImageDrawer;

/**
 * Fills the screen each frame from GameState: the per-screen switch on state.screen runs first,
 * then the message overlays, the dialog and prompt, and the pause screen.
 */
public final class GameCanvas extends Canvas implements Runnable {

	GameMIDlet midlet;
	GameState state;
	
	Graphics graphics;
	
	private Camera camera = new Camera();
	
	ImageDrawer imageDrawer = new ImageDrawer();
	
	/**
	 * colors[1] is used for NPC dialog text.
	 */
	public int[] colors = {0, 6674541, 4044011, 11689977, 16359727, 15348043};
	
	private int[] highlightColors =  {15348043, 0, 255, 6674541};

	int hpBefore;
	
	byte selectedIndex;
	
	private String[] promptOptions = {"背包已满是否购买", "是否使用筋斗云"};
	
	private boolean active2;
	
	private Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	/**
	 * Used as a fixed 12 px character width when placing text next to other text.
	 */
	private int charWidth = 12;
	private int lineHeight = 12;
	
	Image[] images;
	
	Image image;
	
	/**
	 * Seven 148x33 strips, each 33 px below the previous one.
	 */
	private int[][] frameRegions = {{0, 0, 148, 33}, {0, 33, 148, 33}, {0, 66, 148, 33}, {0, 99, 148, 33}, {0, 132, 148, 33}, {0, 165, 148, 33}, {0, 198, 148, 33}};
	
	private String[] skillNames = {"野蛮冲撞", "天火绝杀", "冰河世纪", "死亡缠绕"};
	
	private String[] elementNames = {"无", "火", "水", "木"};
	
	private String[] statusNames = {"乱 ", "震 ", "晕 ", "麻 ", "毒 "};
	
	private String[] upgradeNames = {"攻击力提升", "暴击率提升", "怒气积攒提升", "经验提升", "元宝提升"};
	
	/**
	 * Has as many entries as upgradeNames.
	 */
	private byte[] bonusValues = {10, 20, 1, 15, 15};
	
	byte equipTab;
	
	String[] npcDialogs;
	
	byte dirX;
	byte dirY;
	
	private String message = null;
	
	private int[] counters = new int[3];
	
	public boolean active1;
	
	public boolean animationOn;
	
	public short sceneTimer;
	
	public boolean hasWeapon;
	
	public boolean hasArmor;
	
	public boolean hasMount;

	private String[] cachedLines = null;
	
	private char[] digits = {'0', '1', '2', '3', '4', '5', '白', '黑', '空', '回', '中'};
	
	private int frame;
	
	private int pendingCount;

	boolean hidden = false;

	private int scrollOffset;
	private int scrollLine;
	private int scrollLimit;

	private int[][] tileGrid;

	String[] suitShortNames = {"生铁套", "伏魔套", "紫金套", "混元套", "如意套", "齐天套"};

	private String[] suitNames = {"生铁套装", "伏魔套装", "紫金套装", "混元套装", "如意套装", "齐天套装"};

	private int[] cachedValues = null;

	private int lineCount;

	byte[] font2;

	boolean pendingRedraw;

	/**
	 * The Graphics passed to paint is valid only for this call, so it is stored again and handed
	 * to imageDrawer every frame instead of once. Everything is laid out for a fixed 640x360
	 * screen, cleared to black first.
	 */
	public final void paint(Graphics g) {
		graphics = g;
		imageDrawer.graphics = graphics;
		graphics.setFont(font);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 640, 360);
		
		camera.renderer = imageDrawer;
		imageDrawer.viewport = camera;
		
		// screen-specific drawing
		switch (state.screen) {
			case 0:
				imageDrawer.graphics.setColor(0x00ffffff);
				imageDrawer.graphics.fillRect(0, 0, 640, 360);
				imageDrawer.drawImage(images[0], 320, 180, 0, 3);
				break;
			case 1:
				graphics.setColor(0);
				graphics.fillRect(0, 0, 640, 360);
				int imageWidth = image.getWidth();
				int imageHeight = image.getHeight();
				// Centres the image, e.g. a width of 200 gives x = (640-200)>>1 = 220.
				int x = (640 - imageWidth) >> 1;
				int y = (360 - imageHeight) >> 1;
				// The reveal width grows by a tenth of the image per reveal step, and the whole
				// image shows at reveal 10. For example, reveal 5 and width 200 give (5<<1)*200/20
				// = 100 pixels.
				imageDrawer.graphics.setClip(x, y, (state.reveal << 1) * imageWidth / 20,
						imageHeight);
				imageDrawer.drawImage(image, x, y, 0, 20);
				graphics.setClip(0, 0, 640, 360);
				break;
			case 2:
				graphics.setColor(0);
				graphics.fillRect(0, 0, 640, 360);
				graphics.setColor(0xffffff);
				this.drawText("是否开启音乐？", 320, 140, 17, this.font2);
				this.drawText("建议关闭音乐增加游戏速度", 320, 160, 17, this.font2);
				this.drawText("是", 10, 350, 36, this.font2);
				this.drawText("否", 630, 350, 40, this.font2);
				break;
			case 19:
				drawMenuPage();
				break;
			case 3:
				drawLoading(10);
				break;
			case 4:
				if (state.charIndex == 8 || state.charIndex == 10) {
					graphics.setColor(0xffffff);
					graphics.fillRect(0, 0, 640, 360);
				}
				state.events.drawPortrait(state.portrait, state.portraitFrames, state.portraitName, 320, 178, state.charSet[state.charIndex], true);
				if (state.charIndex > 10 && state.charIndex < 16) {
					drawOverlay();
					// The timer counts down once per paint while it is positive. It can end below
					// zero when shakeStep does not divide it evenly.
					if (state.shakeTimer > 0) {
						state.shakeTimer -= state.shakeStep;
					}
					state.events.drawPortrait(state.portrait, state.portraitFrames, state.portraitName, 320, 178, 5, true);
				}
				break;
			case 5:
				// tick%4<2 switches between frames 27 and 28 every two ticks.
				state.events.drawPortrait(state.portrait, state.portraitFrames, state.portraitName, 320, 178, 27 + (state.tick % 4 < 2 ? 0 : 1), true);
				// frameRegions rows are 148x33 strips stacked at y = index*33. frameOrder picks
				// which strip to show, drawn top-left at (247,305) with no transform.
				graphics.drawRegion(state.portrait[2], frameRegions[state.frameOrder[state.frameRow][state.frameCol]][0], frameRegions[state.frameOrder[state.frameRow][state.frameCol]][1],
				frameRegions[state.frameOrder[state.frameRow][state.frameCol]][2], frameRegions[state.frameOrder[state.frameRow][state.frameCol]][3], 0, 247, 305, 20);
				if (state.confirmClear) {
					drawLayer(13, 200, 160, false);
					drawText("是否清除当前进度", 320, 180, 17, font2);
				}
				break;
			case 6:
				drawLoading(10);
				break;
			case 7:
				// Fighter state advances inside paint, so it moves once per repaint rather than on
				// a timer.
				state.playerFighter.update();
				drawTaskHints();
				if (hasArmor || this.hasWeapon) {
					drawOverlay();
				}
				graphics.drawImage(state.cornerIcons[0], 596, 15, 20);
				graphics.setColor(0);
				if (state.events.hero.flipped) {
					drawHudIcons();
				}
				break;
			case 8:
				// At stage 2 the enemy frame is held while the upgrade notice shows.
				if (state.events.stage != 2) {
					state.enemyFighter.advanceFrame();
					drawTaskHints();
					if (hasArmor || this.hasWeapon) {
						drawOverlay();
					}
				}
				EventTable evt;
				if ((evt = state.events).stage != 0) {
					evt.canvas.state.drawOverlay();
					if (evt.stage == 2) {
						evt.canvas.state.graphics.setColor(0xffffff);
						evt.canvas.state.drawText("获得足够战魂，变身升级", 320, 170, 17, evt.canvas.state.font2);
					} else if (evt.stage == 3) {
						// Stage 3 blanks the screen, so the fighter and hint drawing done earlier
						// in this case does not stay visible.
						evt.canvas.state.graphics.setColor(0);
						evt.canvas.state.graphics.fillRect(0, 0, 640, 360);
						if (evt.lastIndex >= 27) {
							evt.canvas.state.drawTitle();
						}
						evt.canvas.state.drawSpriteSet(evt.hero.spriteImages, evt.hero.spriteIds, evt.hero.spriteFrames, 320, 230, evt.levelRanges[evt.lastIndex]);
					}
				}
				graphics.drawImage(state.cornerIcons[0], 596, 15, 20);
				if (state.events.hero.flipped) {
					drawHudIcons();
				}
				break;
			case 10:
				prepareScreen();
				drawLayer(15, 200, 20, true);
				drawCoinCount(305, 320);
				if (state.saving) {
					graphics.setColor(0);
					drawTileRow(0, 165);
					drawText("保存中……", 320, 180, 17, font2);
				}
				break;
			case 11:
				prepareScreen();
				drawLayer(1 + state.subPage, 200, 20, true);
				drawCoinCount(305, 320);
				graphics.setColor(0);
				switch (state.subPage) {
				case 0:
					graphics.drawImage(state.menuImages[23], 243, 125, 0);
					drawText(elementNames[state.events.hero.comboCount], 263, 97, 36, font2);
					drawText(state.events.hero.energy[2] + "/" + state.events.hero.maxHealth, 339, 117, 36, font2);
					drawText(state.events.hero.energy[3] + "/" + state.events.hero.maxEnergy, 339, 137, 36, font2);
					drawText("" + state.events.hero.defense, 339, 157, 36, font2);
					drawText("" + state.events.hero.speed, 339, 177, 36, font2);
					drawText("" + state.events.hero.attackRange, 339, 197, 36, font2);
					drawText("" + state.events.hero.energy[0], 263, 218, 36, font2);
					// At energy[0] 99 the current progress is shown as 0 rather than energy[1].
					if (state.events.hero.energy[0] < 99) {
						drawText(state.events.hero.energy[1] + "/" + EventTable.rankName(state.events.hero.energy[0]), 339, 218, 36, font2);
					} else {
						drawText("0/" + EventTable.rankName(state.events.hero.energy[0]), 339, 218, 36, font2);
					}
					for (int i = 0; i < 3; i++) {
						Actor actor = (Actor) state.events.hero.actions.get(i);
						drawIcon(actor.iconId, actor.iconAlt, 292, 229 + i * 24);
					}
					break;
				case 1:
					// tier is zero-based, so it is shown as tier+1.
					drawText((state.events.hero.tier + 1) + "", 309, 104, 36, font2);
					drawText(state.events.hero.energy[4] + "/" + EventTable.nextRankName(state.events.hero.tier + 1), 309, 118, 0, font2);
					drawText(skillNames[0], 310, 155, 36, font2);
					drawText(state.events.hero.comboCount != 0 ? skillNames[state.events.hero.comboCount] : "无", 310, 183, 36, font2);
					drawText("攻击段数", 252, 232, 36, font2);
					drawText(state.events.hero.maxAttacks + "", 342, 232, 36, font2);
					drawText("伤害加成", 252, 256, 36, font2);
					// The bonus is 130% plus 5 per tier, e.g. tier 2 gives 140%.
					drawText(130 + state.events.hero.tier * 5 + "%", 342, 256, 36, font2);
					break;
				default:
					break;
				}
				break;
			case 12:
				drawEquipmentPanel();
				break;
			case 13:
				if (state.inBattle) {
					state.enemyFighter.advanceFrame();
				} else {
					state.playerFighter.update();
				}
				drawLayer(7, 200, 20, true);
				drawCoinCount(305, 320);
				graphics.setClip(200, 88, 240, 120);
				// Rows are 41 px and columns 43 px apart. The clip keeps the shifted grid inside
				// the panel, and it is reset right after so later drawing is not cut off.
				drawItemGrid(state.items, 255, 124 + state.listRow * 41, 41, 43);
				graphics.setClip(0, 0, 640, 360);
				graphics.setColor(0);
				// The x position moves 5 px left per digit so counts of any length line up before
				// the "/". For example, 12 items start at 370-2*5 = 360.
				drawNumber(state.items.size, countDigits(state.items.size), 370 - countDigits(state.items.size) * 5, 212, 5, 7, state.digitImage, countDigits(state.items.size), 20, false);
				drawNumber(state.items.elements.length, countDigits(state.items.elements.length), 390 - countDigits(state.items.elements.length) * 5, 212, 5, 7, state.digitImage, countDigits(state.items.elements.length), 20, false);
				graphics.setClip(0, 0, 640, 360);
				drawText("/", 375, 210, 17, font2);
				// The highlight uses the same 43x41 cell pitch as the grid.
				fillBackdrop(254 + 43 * state.cursorCol, 108 + 41 * state.cursorRow, 44, 40);
				if (GameState.itemAt(state.items, state.itemSlot) != null) {
					drawItemDetail((Actor) GameState.itemAt(state.items, state.itemSlot), 230, 240, 320, 55);
				} else {
					graphics.setColor(0xff0000);
					drawText("无物品", 320, 240, 17, font2);
				}
				if (state.showSlots) {
					// Slot kinds 4 and above, except 6, use the single-slot layer. Other kinds use
					// a row of slots 76 px apart.
					if (GameState.slotKind(state.equipSlot) >= 4 && GameState.slotKind(state.equipSlot) != 6) {
						drawLayer(30, 200, 160, false);
						fillBackdrop(316, 194, 32, 32);
					} else {
						drawLayer(8, 200, 160, false);
						fillBackdrop(275 + state.equipPos * 76, 194, 32, 32);
					}
				}
				if (state.showHover) {
					drawBuyConfirm();
				}
				if (state.sellMode) {
					drawLayer(9, 200, 160, false);
					graphics.setColor(0);
					drawText("卖出数量", 250, 180, 0, font2);
					graphics.fillTriangle(330, 185, 335, 180, 335, 190);
					drawText((state.sellCount + 1) + "", 350, 180, 17, font2);
					graphics.fillTriangle(365, 180, 365, 190, 370, 185);
					Actor actor = (Actor) state.items.get(state.itemSlot);
					// sellCount is zero-based: the shown count and the gold (hp per item) both use
					// sellCount+1. For example, hp 30 and sellCount 1 give 60.
					drawText("获得元宝" + actor.hp * (state.sellCount + 1), 320, 200, 17, font2);
				}
				break;
			case 14:
				prepareScreen();
				drawLayer(10 + state.subPage, 200, 20, true);
				drawCoinCount(305, 320);
				switch (state.subPage) {
				case 0:
					drawColoredText(npcDialogs[state.npcIndex], 245, 110, 150, 0, colors[1], 0);
					break;
				case 1:
					if (state.questReady && state.questIndex == 0) {
						drawPages(235, 95, 8, true);
						// tick%2 bobs the arrows by one pixel.
						imageDrawer.drawImage(state.arrowImage, 320, 90 + (state.tick % 2), 0, 33);
						imageDrawer.drawImage(state.arrowImage, 320, 315 + (state.tick % 2), 3, 33);
					} else if (state.progress2 == 46) {
						drawColoredText("您已完成全部任务。", 240, 115, 160, 0, 0, 0);
					} else {
						drawColoredText("当前无任务。在顺风镖局可以接受任务。", 240, 115, 160, 0, 0, 0);
					}
					break;
				case 2:
					if (state.questReady && state.questIndex == 1) {
						drawPages(235, 95, 8, true);
						imageDrawer.drawImage(state.arrowImage, 320, 90 + (state.tick % 2), 0, 33);
						imageDrawer.drawImage(state.arrowImage, 320, 315 + (state.tick % 2), 3, 33);
					} else if (state.progress3 == 36) {
						drawColoredText("您已完成全部任务。", 240, 115, 160, 0, 0, 0);
					} else {
						drawColoredText("当前无任务。在顺风镖局可以接受任务。", 240, 115, 160, 0, 0, 0);
					}
					break;
				}
				if (state.dialogOpen) {
					drawAbandonDialog();
				}
				break;
			case 15:
				drawLayer(14, 0, 0, true);
				graphics.setColor(0);
				// Integer percentages truncate, e.g. progress1 29 gives 29*100/58 = 50%. The
				// divisors 58, 46 and 36 are the totals; screen 14 treats progress2 46 and
				// progress3 36 as all tasks done.
				drawText(state.progress1 * 100 / 58 + "%", 105, 78, 0, font2);
				drawText(state.progress2 * 100 / 46 + "%", 105, 118, 0, font2);
				drawText(state.progress3 * 100 / 36 + "%", 105, 158, 0, font2);
				break;
			case 16:
				prepareScreen();
				drawLayer(4, 200, 20, true);
				drawCoinCount(305, 320);
				graphics.setClip(200, 88, 240, 120);
				drawItemGrid(state.equipList, 255, 124 + state.listRow * 41, 41, 43);
				graphics.setClip(0, 0, 640, 360);
				fillBackdrop(254 + 43 * state.cursorCol, 108 + 41 * state.cursorRow, 44, 40);
				if (GameState.itemAt(state.equipList, state.itemSlot) != null) {
					drawItemDetail((Actor) GameState.itemAt(state.equipList, state.itemSlot), 230, 240, 320, 55);
				} else {
					graphics.setColor(0xff0000);
					drawText("无物品", 320, 240, 17, font2);
				}
				if (state.showHover) {
					drawBuyConfirm();
				}
				break;
			case 17:
				drawItemInfo();
				break;
			case 18:
				prepareScreen();
				drawLayer(6, 200, 20, true);
				graphics.drawImage(state.menuImages[0], 320, 145, 3);
				graphics.drawImage(state.menuImages[1], 318, 99, 3);
				graphics.drawImage(state.menuImages[2], 269, 162, 3);
				graphics.drawImage(state.menuImages[3], 364, 162, 3);
				// comboCount must be 1..3 here, because both arrays are indexed with comboCount-1.
				// In case 11, 0 is valid and shows "无".
				drawColoredText(elementTexts[state.events.hero.comboCount - 1], 230, 220, 180, 0, 0, 0);
				String[] nameText = {"火属性发动", "水属性发动", "木属性发动"};
				// The title shows on 7 of every 10 ticks, so it blinks.
				if (state.tick % 10 < 7) {
					drawShadowedText(nameText[state.events.hero.comboCount - 1], 320, 50, 17, 0xffffff, 0xff);
				}
				break;
			case 20:
				drawLayer(21, 200, 20, true);
				graphics.setColor(0);
				drawText("游戏设置", 320, 40, 17, font2);
				drawText("音乐： ", 280, 170, 17, font2);
				drawText(state.soundOff == 0 ? "开" : "关", 340, 170, 17, font2);
				imageDrawer.drawImage(state.arrowImage, 370, 170, 5, 24);
				imageDrawer.drawImage(state.arrowImage, 310, 170, 6, 20);
				break;
			case 21:
				drawLayer(21, 200, 20, true);
				imageDrawer.drawImage(state.arrowImage, 320, 88 + (state.tick % 2), 0, 33);
				imageDrawer.drawImage(state.arrowImage, 320, 315 + (state.tick % 2), 3, 33);
				graphics.setColor(0);
				drawText("游戏帮助", 320, 40, 17, font2);
				drawPages(220, 90, 8, false);
				break;
			case 22:
				drawLayer(21, 200, 20, true);
				graphics.setColor(0);
				drawText("关于", 320, 40, 17, font2);
				drawPages(220, 90, 8, false);
				break;
			case 23:
				prepareScreen();
				drawLayer(23 + state.subPage, 200, 20, true);
				drawPages(5, 115, 30, state.showPages);
				drawCoinCount(305, 320);
				imageDrawer.drawImage(state.arrowImage, 320, 87 + (state.tick % 2), 0, 33);
				imageDrawer.drawImage(state.arrowImage, 320, 307 + (state.tick % 2), 3, 33);
				if (state.dialogOpen) {
					drawAbandonDialog();
				}
				break;
			case 24:
				drawRewardPanel();
				break;
			case 25:
				drawTradeDialog();
				break;
			case 26:
				prepareScreen();
				drawLayer(4, 200, 20, true);
				drawCoinCount(305, 320);
				graphics.setClip(200, 88, 240, 120);
				drawItemGrid(state.equipList, 255, 124 + state.listRow * 41, 41, 43);
				graphics.setClip(0, 0, 640, 360);
				graphics.setColor(0);
				drawNumber(state.equipList.size, countDigits(state.equipList.size), 370 - countDigits(state.equipList.size) * 5, 212, 5, 7, state.digitImage, countDigits(state.equipList.size), 20, false);
				drawNumber(state.equipList.elements.length, countDigits(state.equipList.elements.length), 390 - countDigits(state.equipList.elements.length) * 5, 212, 5, 7, state.digitImage, countDigits(state.equipList.elements.length), 20, false);
				graphics.setClip(0, 0, 640, 360);
				drawText("/", 375, 210, 17, font2);
				fillBackdrop(254 + 43 * state.cursorCol, 108 + 41 * state.cursorRow, 44, 40);
				if (GameState.itemAt(state.equipList, state.itemSlot) != null) {
					drawItemDetail((Actor) GameState.itemAt(state.equipList, state.itemSlot), 230, 240, 320, 55);
				} else {
					graphics.setColor(0xff0000);
					drawText("无物品", 320, 240, 17, font2);
				}
				if (state.confirmBuy) {
					drawLayer(13, 200, 160, false);
					graphics.setColor(0);
					drawText("是否花费100元宝鉴定", 320, 180, 17, font2);
					// The two choices are 104 px apart, starting at x 266.
					fillBackdrop(266 + state.buyIndex * 104, 208, 20, 20);
				}
				break;
			case 27:
				drawCraftMenu();
				break;
			case 28:
				prepareScreen();
				drawLayer(4, 200, 20, true);
				drawCoinCount(305, 320);
				graphics.setClip(200, 88, 240, 120);
				drawItemGrid(state.equipList, 255, 124 + state.listRow * 41, 41, 43);
				graphics.setClip(0, 0, 640, 360);
				graphics.setColor(0);
				drawNumber(state.equipList.size, countDigits(state.equipList.size), 370 - countDigits(state.equipList.size) * 5, 212, 5, 7, state.digitImage, countDigits(state.equipList.size), 20, false);
				drawNumber(state.equipList.elements.length, countDigits(state.equipList.elements.length), 390 - countDigits(state.equipList.elements.length) * 5, 212, 5, 7, state.digitImage, countDigits(state.equipList.elements.length), 20, false);
				graphics.setClip(0, 0, 640, 360);
				drawText("/", 375, 210, 17, font2);
				fillBackdrop(254 + 43 * state.cursorCol, 108 + 41 * state.cursorRow, 44, 40);
				if (GameState.itemAt(state.equipList, state.itemSlot) != null) {
					drawItemDetail((Actor) GameState.itemAt(state.equipList, state.itemSlot), 230, 240, 320, 55);
				} else {
					graphics.setColor(0xff0000);
					drawText("无物品", 320, 240, 17, font2);
				}
				if (state.confirmSplit) {
					drawLayer(13, 200, 160, false);
					drawText("是否分解", 320, 180, 17, font2);
				}
				break;
			case 29:
				drawCraftScreen();
				break;
			case 30:
				drawArtifactRefine();
				break;
			case 31:
				drawState();
				break;
			case 32:
				drawRefineDetail();
				break;
			case 33:
				drawRefineResult();
				break;
			case 34:
				drawObtainedItem();
				break;
			case 35:
				drawLayer(6, 200, 20, true);
				graphics.setColor(0);
				switch (state.msgState) {
				case 0:
					drawColoredText(payPrompts[state.msgIndex], 220, 60, 200, 0, 0, 0);
					break;
				case 1:
					drawText("短信发送中", 320, 180, 33, font2);
					break;
				case 2:
					drawText("短信发送失败", 320, 150, 33, font2);
					drawText("不产生任何费用", 320, 180, 33, font2);
					drawText("请重新发送短信.", 320, 210, 33, font2);
					break;
				case 3:
					// msgIndex 4 shows a suit name taken from armorSet (0..5). Other indices read
					// payResults.
					if (state.msgIndex == 4) {
						String[] setNames = {"生铁套装", "伏魔套装", "紫金套装", "混元套装", "如意套装", "齐天套装"};
						drawColoredText("获得" + setNames[state.armorSet] + "，请注意保存游戏进度。", 220, 140, 600, 0, 0, 0);
					} else {
						drawColoredText(payResults[state.msgIndex], 220, 140, 200, 0, 0, 0);
					}
					break;
				}
				break;
			case 36:
				drawUpgradeShop();
				break;
			case 37:
				drawGameShop();
				break;
			case 38:
				drawArmorShop();
				break;
			case 39:
				drawForgeShop();
				break;
			case 40:
				drawTradeDialog();
				break;
			case 42:
				drawLayer(13, 200, 160, false);
				drawText("确定返回主菜单", 320, 180, 17, font2);
				break;
			case 43:
				// Only four suits are listed here, so armorSet must be 0..3 on this screen.
				String[] setNames = {"*【生铁套装】#", "*【伏魔套装】#", "*【紫金套装】#", "*【混元套装】#"};
				drawLayer(6, 200, 20, true);
				graphics.setColor(0);
				drawColoredText("获得" + setNames[state.armorSet] + "，剩余" + state.goldLeft + "元宝", 220, 160, 600, 0, 0, 0xff0000);
				break;
			default:
				break;
		}
		// status message overlay
		if (state.showOverlay) {
			switch (state.overlayKind) {
				case 0:
					graphics.setColor(0);
					drawTileRow(0, 165);
					if (state.overlayId == 18) {
						drawText(messages[state.overlayId], 320, 180, 17, font2);
						drawText("获得" + (state.sellCount + 1) + "个", 320, 200, 17, font2);
					} else if (state.overlayId == 19) {
						drawText(messages[state.overlayId], 320, 180, 17, font2);
						drawText("共有元宝" + state.goldLeft, 320, 200, 17, font2);
					} else if (state.overlayId == 27) {
						// Shows the health gained since hpBefore was recorded, so hpBefore must be
						// set before energy[2] changes.
						drawText(messages[state.overlayId] + (state.events.hero.energy[2] - this.hpBefore), 320, 180, 17, font2);
						drawText("现有生命" + state.events.hero.energy[2], 320, 200, 17, font2);
					} else if (state.overlayId == 37) {
						graphics.setColor(0xff0000);
						drawText(messages[state.overlayId], 320, 180, 17, font2);
					} else {
						drawText(messages[state.overlayId], 320, 180, 17, font2);
					}
					break;
				case 1:
					// Only on screen 8, and on 3 of every 4 ticks, so the message blinks.
					if (state.tick % 4 < 3 && state.screen == 8) {
						drawShadowedText(messages[state.overlayId], 320, 360, 33, 0xffffff, 0xff0000);
					}
					break;
				case 2:
					graphics.setColor(0);
					drawTileRow(0, 165);
					drawText(messages[state.overlayId], 220, 185, 0, font2);
					// The extra sprite under the icon is drawn only for icon ids below 18.
					if (state.weaponInfo.iconId < 18) {
						drawSpriteSet(state.iconSet, state.iconCol, state.iconRow, 340, 210, 0x30 + state.weaponInfo.iconOffset);
					}
					drawSpriteSet(state.iconSet, state.iconCol, state.iconRow, 340, 210, state.weaponInfo.iconId);
					drawIcon(state.weaponInfo.iconId, state.weaponInfo.iconAlt, 0x172, 0xb9);
					break;
				case 3:
					graphics.setColor(0);
					drawTileRow(0, 165);
					// Bits 0..4 of flagBits each add one name from the itemGroup's block of 6
					// entries; the sixth entry of a block is never used. For example, itemGroup 2
					// and flagBits 0x05 list itemNames[12] and itemNames[14].
					drawColoredText(messages[state.overlayId] + " " + ((state.flagBits & 0x01) != 0 ? itemNames[state.itemGroup * 6] + " " : "") + ((state.flagBits & 0x02) != 0 ? itemNames[1 + state.itemGroup * 6] + " ": "") + ((state.flagBits & 0x04) != 0 ? itemNames[2 + state.itemGroup * 6] + " ": "") + ((state.flagBits & 0x08) != 0 ? itemNames[3 + state.itemGroup * 6] + " ": "") + ((state.flagBits & 0x10) != 0 ? itemNames[4 + state.itemGroup * 6] + " ": ""), 220, 180, 200, 0xff0000, 0, 0);
					break;
				case 4:
					graphics.setColor(0);
					drawTileRow(0, 165);
					drawText(messages[state.overlayId], 220, 185, 0, font2);
					graphics.setColor(0xff0000);
					// Starts 4 character widths (48 px) to the right of the message start.
					drawText("红色" + itemNames[state.missingIndex] + "未获得", 220 + 4 * this.charWidth, 185, 0, font2);
					break;
			}
		}
		// Overlays and dialogs come after the screen switch so they draw on top of it. Their order
		// here sets which one covers which.
		if (state.showDialog) {
			drawLayer(13, 200, 160, false);
			graphics.setColor(0);
			drawText(promptOptions[state.messageIndex], 320, 180, 17, font2);
		}
		drawPrompt();
		if (this.state.showPrompt) {
			this.drawOverlay();
		}
		// The pause screen is drawn last so it covers the screen and every overlay. The clip is
		// reset first because earlier branches may leave a narrower clip.
		if (hidden) {
			graphics.setClip(0, 0, 640, 360);
			graphics.setColor(0);
			graphics.fillRect(0, 0, 640, 360);
			graphics.setColor(0xffffff);
			drawText("游戏暂停", 320, 180, 33, font2);
			drawText("返回", 580, 330, 40, font2);
		}
	}

}
