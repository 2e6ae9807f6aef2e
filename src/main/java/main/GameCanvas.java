/*
 * Runs the game loop and does all drawing and touch handling for a fixed 640x360 screen. A thread
 * started by the constructor calls state.updateInput and state.updateFrame, then repaints and
 * waits for that paint to finish, with each frame taking at least 80 ms; paint then draws the
 * screen that state.screenId selects. All text goes through drawText, which draws 1-bit glyph
 * bitmaps from font2 found through the sorted code tables that loadFont reads. Dialog text is laid
 * out once by startText and layoutText, revealed a little each frame by drawPrompt, and paged by
 * advanceText on each tap. Touches become key codes: updateZoneSet picks the live set of
 * Input.zones, pointerPressed hands each hit zone to applyZone, which forwards only the codes the
 * screen accepts or writes a cursor straight into GameState, and a press can also set up a drag
 * direction pad. Canvas and GameState read and write many of each other's fields, so the order of
 * writes in one method can change what another draws.
 */
package main;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Camera;
import unnamed.GameUtils;
import unnamed.ImageDrawer;
import unnamed.Input;
import unnamed.ObjectList;

/**
 * Fills the screen each frame from GameState: the per-screen switch on state.screenId runs first,
 * then the message overlays, the dialog and prompt, and the pause screen.
 */
public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Read at the top of each loop pass in run(); stop() sets it, so the loop ends only after the
     * frame in progress is done.
     */
    private boolean stopped;
    /**
     * run() calls its destroyApp(true) when the loop ends, and openUrl sends requests through it.
     */
    GameMIDlet midlet;
    /**
     * Shared game model. paint mostly reads it, but some draw helpers also advance counters in it
     * (alpha, cleanupStep, dismantleStage), and applyZone writes selection cursors into it.
     */
    GameState state;
    /**
     * Set from the argument of each paint call. Every draw helper draws through this field, so the
     * helpers rely on paint having run first.
     */
    Graphics graphics;
    /**
     * Camera handed to GameState at construction. Each paint links it and imageDrawer to each
     * other; drawSpriteCell and updateSprites read its renderer, camera position and view size.
     */
    private Camera imageSet = new Camera();
    /**
     * Drawer given this canvas's Graphics at each paint; drawSprite reaches it through
     * state.context, and drawNumber and the image calls use it directly.
     */
    ImageDrawer imageDrawer = new ImageDrawer();
    /**
     * Values are 0xRRGGBB with no alpha byte, the form Graphics.setColor(int) takes. colors[1] is
     * used for NPC dialog text.
     */
    public int[] colors = { 0x000000, 0x65d86d, 0x3db4eb, 0xb25ff9, 0xf9a12f, 0xea314b };
    /**
     * Text colours for quest entries on screen 23, indexed by the value state.getQuestState
     * returns for each entry.
     */
    private int[] highlightColors = { 0xea314b, 0x000000, 0x0000ff, 0x65d86d };
    /**
     * Place names; each task hint starts with mapNames[questGoal[2]] before its progress count.
     */
    String[] mapNames = { "青龙山", "金兜林", "花果山", "碧波潭", "平顶山", "魔   界",
            "火焰山", "狮驼岭", "通天河", "枯松涧", "黑水河", "七绝山", "麒麟山",
            "魔  界", "流沙河", "双叉岭", "黑松林", "两届山", "小村舍", "地灵县", "凤仙郡" };
    /**
     * Item names by item id (the items' moveMode). Ids 0 to 17 are equipment in three rows of six
     * grades, which the craft screens address as row * 6 + grade; id 18 is also drawn as the coin
     * sprite beside craft costs, and materials and bags follow.
     */
    String[] itemNames = { "生铁棍", "伏魔棒", "紫金圣棒", "混元擎天棍", "如意金箍棒",
            "齐天如意棒", "铁腰环", "封魔腰带", "紫金腰环", "混元圣带", "如意腰环", "齐天幌金带",
            "铁头环", "降魔冠", "紫金冠", "混元冲冠", "如意头环", "齐天玲珑冠", "元宝",
            "仙桃", "羊脂玉净露", "筋斗云", "生命金丹", "怒气金丹", "火龙果",
            "水蜜桃", "金木瓜", "鉴定神水", "布料", "丝料", "银线", "水", "清泉",
            "河水样本", "山楂", "桃子", "肉干", "鱼", "黑鱼", "干货", "野猪肉",
            "香料", "染料", "和田玉", "奇石", "珍珠", "黑珍珠", "千年灵芝", "", "",
            "", "", "乾坤袋", "混元袋", "幌金袋", "云 石", "玄铁石", "乾坤石", "紫金石", "混元石",
            "五彩石", "幌金石" };
    /**
     * Descriptions for items from id 19 on: drawItemDetail reads itemDescriptions[moveMode - 19],
     * so entry 0 belongs to item 19 and this list must stay aligned with itemNames.
     */
    private String[] itemDescriptions = {
            "仙桃：生命值恢复20%。又大又好吃的桃子。",
            "羊脂玉净露：生命值恢复50%。具有神奇作用的露水。",
            "筋斗云：返回大地图可瞬间远离战场。",
            "生命金丹：最大生命值加50。太上老君精心炼制。",
            "怒气金丹：最大怒气值加50。太上老君精心炼制。",
            "火龙果：一定时间内呈现火属性。神界的火龙果。",
            "水蜜桃：一定时间内呈现水属性。神界的水蜜桃。",
            "金木瓜：一定时间内呈现木属性。神界的金色木瓜。",
            "鉴定神水：神水可以鉴定绿色品质以上的装备，使其附加上神奇的效果。",
            "布料：粗制的布匹，任务物品。", "丝料：丝质的料子，任务物品。",
            "银线：含有银成分的料子，任务物品。", "水：富含矿物质的水，任务物品。",
            "清泉：泌人心肺的泉水，任务物品。", "河水样本：混浊的河水，任务物品。",
            "山楂：可以用来做糖葫芦的大山楂，任务物品。", "桃子：又大又肥的桃子，任务物品。",
            "肉干：风干了的肉块，任务物品。", "鱼：烤熟后必定是美味的鱼，任务物品。",
            "黑鱼：黑水河里特产的一种鱼，任务物品。", "干货：纸包里装了很多东西，任务物品。",
            "野猪肉：纸包里装了一块野猪肉，任务物品。", "香料：纸包里装了一些香料，任务物品。",
            "染料：纸包里装了一些染料，任务物品。", "和田玉：晶莹剔透的美玉，任务物品。",
            "奇石：看起来很像玉的奇怪石头，任务物品。", "珍珠：大颗的珍珠，任务物品。",
            "黑珍珠：微微发黑的珍惜珍珠，任务物品。", "千年灵芝：千年才能长成，任务物品。",
            "", "", "", "", "乾坤袋：包裹立刻扩充4格，普通的布袋，打酱油必备。",
            "混元袋：包裹立刻扩充8格，妖怪的法器，相传吸人魂魄，炼化成丹。",
            "幌金袋：包裹立刻扩充12格，上古的神器，可吞日月，能装天地。",
            "云 石：凡间一种非常普通的石头。常见的锻造材料。",
            "玄铁石：坚硬度极高的一种石头，可以做出非常坚固的装备。",
            "乾坤石：富含神力的黄色石头，做出的装备也蕴含神力。",
            "紫金石：世间罕见的金属，极品装备必用素材。",
            "混元石：女娲补天所用的天石，强大的神力散发出耀眼的光芒。",
            "五彩石：天界神石，散发五彩光芒。吸收日月精华，由天地孕育。",
            "幌金石：盘古开天辟地后凝结而成。汹涌的神力将天空染成金色。" };

    /**
     * HP recorded before a heal; message 27 shows the current energy[2] minus this value as the
     * amount restored.
     */
    int hpBefore;
    /**
     * Status texts picked by state.messageId. paint adds a second line for ids 18, 19 and 27, and
     * draws id 37 in red.
     */
    String[] messages = { "任务已接受", "任务未开启", "任务已完成", "任务完成,获得", "先放弃任务", "背包已满",
            "物品不存在", "物品已丢弃", "此场景不能使用", "装备鉴定成功", "人物属性更改为火", "人物属性更改为水",
            "人物属性更改为木", "未鉴定不能装备", "此处不能存储", "游戏已保存", "等级不足", "元宝不足",
            "购买成功", "卖出成功", "任务已放弃", "怒气不足", "怒气不足", "无属性技能", "无恢复道具",
            "７键使用恢复道具", "此物品已鉴定", "恢复生命", "材料不足", "合成成功", "条件不足",
            "生命上限+50", "怒气上限+50", "物品不能售出", "未开启", "已开启", "缺少红色装备", "获得红色装备",
            "此物品不能售出", "背包已扩充", "场景未开启", "暂时无法使用", "已满级", "属性相同，无法使用" };
    /**
     * Index into tips for the text shown on the loading screens.
     */
    byte tipIndex;
    /**
     * Loading-screen tips; changeState picks tipIndex below tips.length on entering screen 6.
     */
    String[] tips = { "点击屏幕可以让人物走到指定位置。", "７键使用恢复道具。", "在顺风镖局可以接受任务。",
            "背包已满时，可以到商店卖出物品。" };
    /**
     * Help page text. Each <回> tag ends a line when layoutText lays the text out for the help
     * screen.
     */
    String helpText = "方向键或2、4、6、8键移动。<回>5键确定或攻击。<回>左软键确定，右软键返回。<回>７键使用恢复道具。<回>点击屏幕可以移动人物。";
    /**
     * About page text, laid out the same way as helpText.
     */
    String aboutText = "动作角色扮演游戏。<回>版本：1.0";
    /**
     * Opening story, screen 19 stage 0: three pages of four lines, page storyPage line i at
     * i + 4 * storyPage.
     */
    private String[] storyTexts = { "很久以前，花果山上有一块仙石，", "仙石吸收日月精华，", "孕育出一只石猴。",
            "石猴在花果山称王。", "他拜师学艺，", "练成一身本领，", "自号齐天大圣。", "众妖都敬他三分。",
            "这一年，群妖作乱，", "百姓苦不堪言。", "大圣拿起铁棒，", "踏上了降妖之路。" };
    /**
     * Comic captions, screen 19 stage 1: page storyPage starts at pageOffsets[storyPage] and ends at
     * pageLastLines[storyPage].
     */
    private String[] captionTexts = { "石猴：俺老孙来也！", "妖怪：哪里来的猴子？", "村民：大圣救命啊！", "石猴：莫慌，有俺在。",
            "妖怪：看我的厉害！", "石猴：吃俺一棒！", "妖怪：饶命啊！", "村民：多谢大圣！", "石猴：前面还有更多妖怪。",
            "石猴：出发！" };
    /**
     * Screen 18, indexed by the hero's element minus 1 (fire, water, wood).
     */
    private String[] elementTexts = { "人物属性更改为火，可使用技能天火绝杀。", "人物属性更改为水，可使用技能冰河世纪。",
            "人物属性更改为木，可使用技能死亡缠绕。" };
    /**
     * Screen 35 offer and result for each billing point (GameState lastDirection); point 4 shows
     * its suit instead of a result.
     */
    private String[] payPrompts = { "开启正版验证,仅需4元。", "快速升级，仅需2元。", "原地复活，仅需2元。", "购买元宝，仅需2元。",
            "购买套装，仅需2元。" };
    /**
     * Result texts in the same order as payPrompts; the last entry is blank because billing point
     * 4 shows the suit name instead.
     */
    private String[] payResults = { "正版验证已开启。", "等级提升5级。", "复活成功。", "获得20000元宝。", "" };
    /**
     * Fighter draws enemyNames[spriteId - 2][variant] over monsters, for sprites 2 to 16. The
     * bosses (sprites 2 to 6, 14 and 15) raise variant to 1 and 2 as they weaken (Hero2.collideWith).
     */
    String[][] enemyNames = { { "妖怪", "妖怪", "妖怪" }, { "妖怪", "妖怪", "妖怪" }, { "妖怪", "妖怪", "妖怪" }, { "妖怪", "妖怪", "妖怪" }, { "妖怪", "妖怪", "妖怪" }, { "妖怪" }, { "妖怪" },
            { "妖怪" }, { "妖怪" }, { "妖怪" }, { "妖怪" }, { "妖怪" }, { "妖怪", "妖怪", "妖怪" }, { "妖怪", "妖怪", "妖怪" }, { "妖怪" } };
    /**
     * Billing result of the last GameState.evaluatePoint.
     */
    boolean saveLoaded;
    /**
     * Set by a script's level-up step (22) and cleared when the level-up ends; scripts wait
     * meanwhile.
     */
    boolean levelUpPending;
    /**
     * Set while the hero switches form (the switch effect runs); Hero2.switchActor clears it.
     */
    boolean switchingForm;
    /**
     * Script step 3 sets messageShown with the key mask dismissKeys and waits; screen 8 clears it
     * once that key is pressed.
     */
    boolean messageShown;
    int dismissKeys;
    /**
     * Set by the action key while the hero may act inside a script's trigger area; the script
     * runner consumes it.
     */
    boolean tapPending;
    /**
     * Names CityMap shows over the talk cue, by npc type (entries 18 to 21 name the quest hints).
     */
    String[] npcNames = { "村民", "镖局掌柜", "商人", "铁匠", "村民", "村民", "村民", "村民", "村民", "村民", "村民", "村民",
            "村民", "村民", "村民", "村民", "村民", "村民", "村民", "村民", "村民", "村民" };
    /**
     * Frame countdowns of the script runner's walk steps (10, 11) and wait step (13).
     */
    byte moveFrames;
    byte speed;
	
	/**
	 * Yes/no question texts, indexed by state.promptIndex while state.promptOpen is set.
	 */
	private String[] promptOptions = {"背包已满是否购买", "是否使用筋斗云"};
	
	/**
	 * Platform font. Visible text is drawn from font2 glyphs; this font is only used for
	 * stringWidth in layout and wrap checks, for getHeight in the story band, and as the Graphics
	 * font.
	 */
	private Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	/**
	 * Cell width for the fixed text grid of drawColoredText, for price columns placed after item
	 * names, and for the per-frame reveal step of drawPrompt.
	 */
	private int charWidth = 12;
	/**
	 * Row height for item detail lines, task hints and the dialog reveal clip; drawColoredText
	 * adds one pixel per row.
	 */
	private int lineHeight = 12;
	
	/**
	 * Startup images; screen 0 draws images[0] centred on white.
	 */
	Image[] images;
	
	/**
	 * Image revealed from left to right on screen 1 as state.loadStep rises.
	 */
	Image image;
	
	/**
	 * Seven 148x33 source rectangles {x, y, w, h} stacked down one sheet; screen 5 draws one of
	 * them under the main menu.
	 */
	private int[][] frameRegions = {{0, 0, 148, 33}, {0, 33, 148, 33}, {0, 66, 148, 33}, {0, 99, 148, 33}, {0, 132, 148, 33}, {0, 165, 148, 33}, {0, 198, 148, 33}};
	
	/**
	 * Skill labels: entry 0 is shown for every hero, and hero.comboCount 1 to 3 picks the element
	 * skill listed below it.
	 */
	private String[] skillNames = {"野蛮冲撞", "天火绝杀", "冰河世纪", "死亡缠绕"};
	
	/**
	 * Element labels indexed by element code: 0 for none, then fire, water and wood.
	 */
	private String[] elementNames = {"无", "火", "水", "木"};
	
	/**
	 * Status names for bits 0 to 4 of an item's resistMask, each with a trailing space so they can
	 * be joined directly.
	 */
	private String[] statusNames = {"乱 ", "震 ", "晕 ", "麻 ", "毒 "};
	
	/**
	 * Bonus names paired by index with bonusValues; bit i of an item's bonusMask turns on entry i
	 * in the detail box.
	 */
	private String[] upgradeNames = {"攻击力提升", "暴击率提升", "怒气积攒提升", "经验提升", "元宝提升"};
	
	/**
	 * Bonus amounts matching upgradeNames; drawItemDetail prints a percent sign after every one
	 * except index 2.
	 */
	private byte[] bonusValues = {10, 20, 1, 15, 15};
	
	/**
	 * Vertical scroll of the item detail text in pixels, kept between frames; drawItemDetail
	 * raises it by 2 per frame and wraps it back to -70.
	 */
	byte detailScroll;
	
	/**
	 * NPC dialog texts, indexed by state.energy on the first page of screen 14.
	 */
	String[] npcDialogs;
	
	/**
	 * Current page on screen 19: a block of four story lines in stage 0, or an index into
	 * pageOffsets and pageLastLines in stage 1.
	 */
	byte storyPage;
	/**
	 * Story part shown on screen 19: 0 draws the text pages, 1 the comic frames with captions.
	 */
	byte storyStage;
	
	/**
	 * Text of the open dialog, or null. drawPrompt draws nothing while it is null; a non-null
	 * value makes updateZoneSet pick zone set 1 on screens 7, 8 and 18, and stops pointerPressed
	 * from recording taps.
	 */
	private String message = null;
	
	/**
	 * Dialog reveal state: counters[0] is the line being revealed (0 or 1, and 2 or more once both
	 * lines show in full), counters[1] the revealed width in pixels.
	 */
	private int[] counters = new int[3];
	
	public boolean active1;
	
	public boolean animationOn;
	
	public short sceneTimer;
	
	/**
	 * A script's fade in (fadingIn) and fade out (fadingOut), run by GameState on screens 7 and 8,
	 * which draw the fade while either is set.
	 */
	public boolean fadingIn;
	
	public boolean fadingOut;
	
	/**
	 * Set while the hero stands in a script's trigger area and may still act.
	 */
	public boolean hasMount;

	/**
	 * Text runs produced by layoutText; entries in pageLayout refer to them by index.
	 */
	private String[] textRuns = null;
	
	// 文本标记字符：0-7 为颜色，8 空格，9 换行，10 居中
	private char[] tagChars = {'0', '1', '2', '3', '4', '5', '白', '黑', '空', '回', '中'};
	
	/**
	 * Scratch width of the current tile in updateSprites, already swapped for rotated transforms.
	 */
	private int tileWidth;
	
	/**
	 * Scratch tile height, set together with tileWidth.
	 */
	private int tileHeight;

	/**
	 * Set by hideNotify. While it is set, paint covers the frame with the pause screen,
	 * updateZoneSet picks set 34, and applyZone passes only code 131072.
	 */
	boolean hidden = false;

	private int scrollOffset;
	private int scrollLine;
	private int scrollLimit;

	private int[][] tileGrid;

	private int[] cachedValues = null;

	/**
	 * Glyph bitmap data for drawText: every narrow glyph first, then the wide ones, in the order
	 * of asciiCharCodes and wideCharCodes.
	 */
	byte[] font2;

	boolean pendingRedraw;

    /**
     * Quest text table indexed [board][group][quest]; element [0] of each entry is the title shown
     * in the quest list and on the reward panel.
     */
    String[][][][] mapData;
    /**
     * Line being revealed on screen 19; every line before it is drawn in full.
     */
    short storyLine;
    /**
     * Number of rows the current caption took, as returned by drawColoredText; it sets the height
     * of the caption's backdrop band.
     */
    private short captionRows;
    /**
     * First caption index of each comic page. With pageLastLines, page 3 starts at caption 6 and
     * holds only that line, while page 4 starts at 7 and holds two.
     */
    private byte[] pageOffsets = {0, 2, 4, 6, 7, 9};
    /**
     * Set once the current story line of screen 19 is fully shown; GameState then waits for a tap.
     */
    public boolean enabled = false;
	short stepCount;
	/**
	 * Index of the last line of each comic page of screen 19 (the pages of pageOffsets).
	 */
	byte[] pageLastLines = {1, 1, 1, 0, 1, 0};
	/**
	 * Mode passed to startText. -1 and -2 put the two dialog lines mid-screen at y 153, -1 with a
	 * dark band and its hint above, -2 with the hint at the bottom; any other value uses the
	 * bottom band at y 302.
	 */
	private byte dialogState = 0;
	/**
	 * While set, keyPressed forwards keys even when the script runner is not enabled, and several
	 * screens take only code 32 from touch zones; advanceText clears it when a dialog closes.
	 */
	public boolean locked = false;
	/**
	 * First laid-out line shown by drawPages: -1 when no dialog is laid out, 0 right after
	 * layoutText, then raised by 2 per page.
	 */
	short firstLine = -1;
	/**
	 * One short array per laid-out line, made of pairs: (-1, colour index) sets the colour, (run
	 * index, x) draws textRuns[run] at offset x.
	 */
	private short[][] pageLayout = null;
	/**
	 * Spacing between laid-out rows; with lineHeight 12, layoutText sets 12 + (68 - 36) / 2 = 28.
	 */
	private short rowPitch;
	/**
	 * Width a <空> space tag adds in layoutText; set from charWidth.
	 */
	private short charAdvance;
	/**
	 * RGB values picked by colour tags 0 to 7 in laid-out text.
	 */
	private int[] tagColors = {0, 6674541, 3574074, 16711680, 2586878, 12132089, 16777215, 0};
	/**
	 * Line buffer used only while layoutText runs, room for 40 lines; set back to null when layout
	 * ends.
	 */
	private short[][] pageBuilder;
	/**
	 * Number of laid-out lines; advanceText compares firstLine against it to decide whether
	 * another page remains.
	 */
	byte lineCount;
	/**
	 * Index into Input.zones for the current screen, set by updateZoneSet; -1 turns the touch
	 * zones off.
	 */
	private int zoneSet;
    private int padX;
    private int padY;
    int tapX;
    int tapY;
    /**
     * Set when a press is recorded as a tap at tapX, tapY; a pad drag or a release clears it.
     */
    boolean dirty;
    /**
     * True while a press has set up the drag direction pad; pointerDragged acts only then, and a
     * release or a hit zone clears it.
     */
    private boolean padActive;
    /**
     * The four pad zones from buildTouchZones, each {x, y, w, h, direction}.
     */
    private int[][] padZones;
    /**
     * Armor set names for the shop list; bit i of state.altIndex shows name i instead of the
     * placeholder.
     */
    String[] armorSetNames = {"生铁套", "伏魔套", "紫金套", "混元套", "如意套", "齐天套"};
    /**
     * Descriptions for the armor shop, indexed by state.cursorY when that set is owned.
     */
    private String[] armorSetLabels = {"生铁套装", "伏魔套装", "紫金套装", "混元套装", "如意套装", "齐天套装"};
    /**
     * Glyph height in pixels; narrow glyphs advance half of it and wide glyphs all of it, in both
     * drawText and measureText.
     */
    private int fontHeight = 12;
    /**
     * Sorted character codes of the narrow glyphs, filled by loadFont; findCharIndex
     * binary-searches it and the index found is the glyph's slot in font2.
     */
    private int[] asciiCharCodes = null;
    /**
     * Sorted codes of the wide glyphs, filled by loadFont; their glyphs follow the narrow ones in
     * font2.
     */
    private int[] wideCharCodes = null;
    /**
     * Bytes per narrow glyph in font2, set by loadFont before the tables are read.
     */
    private int asciiGlyphBytes;
    private int wideGlyphBytes;

    /**
     * Builds the game state on this canvas and its camera, then starts the thread that runs the
     * game loop.
     */
    GameCanvas(GameMIDlet midlet) {
        this.midlet = midlet;
        state = new GameState(this, imageSet);
        // The loop thread starts last, after state exists, because run() uses state on its very
        // first pass.
        new Thread(this).start();
    }

	/**
	 * Runs on the UI thread while run() waits in serviceRepaints, so it sees state as the last
	 * updateFrame left it. Some branches also advance counters in state, so painting a screen can
	 * move its animation forward.
	 */
	public final void paint(Graphics g) {
		// The helpers draw through the field copy, so it must be set before any of them runs.
		graphics = g;
		imageDrawer.graphics = graphics;
		graphics.setFont(font);
		graphics.setColor(0);
		// The screen is treated as a fixed 640x360 area here and in every helper.
		graphics.fillRect(0, 0, 640, 360);
		
		// Links camera and drawer each frame so drawSpriteCell and drawSprite reach the current
		// Graphics.
		imageSet.renderer = imageDrawer;
		imageDrawer.viewport = imageSet;
		
		// screen-specific drawing
		switch (state.screenId) {
			// Splash screen: a white fill with images[0] centred.
			case 0:
				imageDrawer.graphics.setColor(0x00ffffff);
				imageDrawer.graphics.fillRect(0, 0, 640, 360);
				imageDrawer.drawImage(images[0], 320, 180, 0, Graphics.HCENTER | Graphics.VCENTER);
				break;
			case 1:
				graphics.setColor(0);
				graphics.fillRect(0, 0, 640, 360);
				// The image is centred, and the clip width is loadStep * width / 10, so loadStep 5
				// reveals the left half and 10 the whole image.
				int imageWidth = image.getWidth();
				int imageHeight = image.getHeight();
				int x = (640 - imageWidth) >> 1;
				int y = (360 - imageHeight) >> 1;
				imageDrawer.graphics.setClip(x, y, (state.loadStep << 1) * imageWidth / 20,
						imageHeight);
				imageDrawer.drawImage(image, x, y, 0, Graphics.LEFT | Graphics.TOP);
				graphics.setClip(0, 0, 640, 360);
				break;
			// Music question on black; the yes and no labels sit in the bottom-left and
			// bottom-right corners.
			case 2:
				graphics.setColor(0);
				graphics.fillRect(0, 0, 640, 360);
				graphics.setColor(0xffffff);
				this.drawText("是否开启音乐？", 320, 140, Graphics.HCENTER | Graphics.TOP, this.font2);
				this.drawText("建议关闭音乐增加游戏速度", 320, 160, Graphics.HCENTER | Graphics.TOP, this.font2);
				this.drawText("是", 10, 350, Graphics.LEFT | Graphics.BOTTOM, this.font2);
				this.drawText("否", 630, 350, Graphics.RIGHT | Graphics.BOTTOM, this.font2);
				break;
			case 19:
				drawMenuPage();
				break;
			case 3:
				drawLoading(10);
				break;
			case 4:
				// Cities 8 and 10 get a white backdrop before their map tile is drawn.
				if (state.cityIndex == 8 || state.cityIndex == 10) {
					graphics.setColor(0xffffff);
					graphics.fillRect(0, 0, 640, 360);
				}
				// Draws menu tile menuTileIds[cityIndex] centred near the middle of the screen.
				state.player.drawSprite(state.menuImages, state.menuMap, state.itemRates, 320, 178, state.menuTileIds[state.cityIndex], true);
				// Cities 11 to 15 are dimmed by the overlay at the current alpha, and frame 5 is
				// drawn on top of the dim.
				if (state.cityIndex > 10 && state.cityIndex < 16) {
					drawOverlay();
					// The timer counts down once per paint while it is positive. It can end below
					// zero when alphaStep does not divide it evenly.
					if (state.alpha > 0) {
						state.alpha -= state.alphaStep;
					}
					state.player.drawSprite(state.menuImages, state.menuMap, state.itemRates, 320, 178, 5, true);
				}
				break;
			case 5:
				// Frames 27 and 28 swap every two frames: subState % 4 below 2 gives 27, otherwise
				// 28.
				state.player.drawSprite(state.menuImages, state.menuMap, state.itemRates, 320, 178, 27 + (state.subState % 4 < 2 ? 0 : 1), true);
				// frameRegions rows are 148x33 strips stacked at y = index*33. moveTable picks
				// which strip to show, drawn top-left at (247,305) with no transform.
				graphics.drawRegion(state.menuImages[2], frameRegions[state.moveTable[state.difficulty2][state.mainMenuCursor]][0], frameRegions[state.moveTable[state.difficulty2][state.mainMenuCursor]][1],
				frameRegions[state.moveTable[state.difficulty2][state.mainMenuCursor]][2], frameRegions[state.moveTable[state.difficulty2][state.mainMenuCursor]][3], 0, 247, 305, Graphics.LEFT | Graphics.TOP);
				// Clear-progress question drawn over the main menu.
				if (state.newGamePrompt) {
					drawLayer(13, 200, 160, false);
					drawText("是否清除当前进度", 320, 180, Graphics.HCENTER | Graphics.TOP, font2);
				}
				break;
			case 6:
				drawLoading(10);
				break;
			case 7:
				// Map screen: the map, the quest hints and any script fade, then the corner icon;
				// hero.flipped adds the HUD icons.
				state.cityMap.render();
				drawTaskHints();
				if (fadingOut || this.fadingIn) {
					drawOverlay();
				}
				graphics.drawImage(state.iconImages[0], 596, 15, Graphics.LEFT | Graphics.TOP);
				graphics.setColor(0);
				if (state.player.hero.flipped) {
					drawHudIcons();
				}
				break;
			case 8:
				// During tier-up phase 2 the fight scene is skipped, so the black clear from the
				// top of paint shows under the overlay and message.
				if (state.player.tierUpPhase != 2) {
					state.menu.drawFight();
					drawTaskHints();
					if (fadingOut || this.fadingIn) {
						drawOverlay();
					}
				}
				EventTable evt;
				// Any non-zero tierUpPhase draws the overlay; phase 2 adds the message, and phase
				// 3 blacks the screen, adds the title from tick 27 on, and draws hero frame
				// tierUpFrames[tierUpTick].
				if ((evt = state.player).tierUpPhase != 0) {
					evt.game.context.drawOverlay();
					if (evt.tierUpPhase == 2) {
						evt.game.context.graphics.setColor(0xffffff);
						evt.game.context.drawText("获得足够战魂，变身升级", 320, 170, Graphics.HCENTER | Graphics.TOP, evt.game.context.font2);
					} else if (evt.tierUpPhase == 3) {
						evt.game.context.graphics.setColor(0);
						evt.game.context.graphics.fillRect(0, 0, 640, 360);
						if (evt.tierUpTick >= 27) {
							evt.game.context.drawTitle();
						}
						evt.game.context.drawSpriteSet(evt.hero.frames, evt.hero.parts, evt.hero.frameData, 320, 230, evt.tierUpFrames[evt.tierUpTick]);
					}
				}
				graphics.drawImage(state.iconImages[0], 596, 15, Graphics.LEFT | Graphics.TOP);
				if (state.player.hero.flipped) {
					drawHudIcons();
				}
				break;
			case 10:
				// Save menu over the dimmed scene; state.saving adds a band with the saving text.
				prepareScreen();
				drawLayer(15, 200, 20, true);
				drawCoinCount(305, 320);
				if (state.saving) {
					graphics.setColor(0);
					drawTileRow(0, 165);
					drawText("保存中……", 320, 180, Graphics.HCENTER | Graphics.TOP, font2);
				}
				break;
			case 11:
				prepareScreen();
				// Status screen: columnIndex 0 shows attributes and 1 shows form and skills, and
				// the background layer follows the column.
				drawLayer(1 + state.columnIndex, 200, 20, true);
				drawCoinCount(305, 320);
				graphics.setColor(0);
				switch (state.columnIndex) {
				case 0:
					graphics.drawImage(state.cardImages[23], 243, 125, 0);
					drawText(elementNames[state.player.hero.comboCount], 263, 97, Graphics.LEFT | Graphics.BOTTOM, font2);
					// energy[2] is shown over maxHealth and energy[3] over attackPower; energy[0]
					// is the level, compared with 99 and passed to expForLevel, and energy[1] the
					// experience.
					drawText(state.player.hero.energy[2] + "/" + state.player.hero.maxHealth, 339, 117, Graphics.LEFT | Graphics.BOTTOM, font2);
					drawText(state.player.hero.energy[3] + "/" + state.player.hero.attackPower, 339, 137, Graphics.LEFT | Graphics.BOTTOM, font2);
					drawText("" + state.player.hero.defense, 339, 157, Graphics.LEFT | Graphics.BOTTOM, font2);
					drawText("" + state.player.hero.speed, 339, 177, Graphics.LEFT | Graphics.BOTTOM, font2);
					drawText("" + state.player.hero.attackRange, 339, 197, Graphics.LEFT | Graphics.BOTTOM, font2);
					drawText("" + state.player.hero.energy[0], 263, 218, Graphics.LEFT | Graphics.BOTTOM, font2);
					// Below level 99 the experience is shown against EventTable.expForLevel; at 99
					// the current value is replaced by 0.
					if (state.player.hero.energy[0] < 99) {
						drawText(state.player.hero.energy[1] + "/" + EventTable.expForLevel(state.player.hero.energy[0]), 339, 218, Graphics.LEFT | Graphics.BOTTOM, font2);
					} else {
						drawText("0/" + EventTable.expForLevel(state.player.hero.energy[0]), 339, 218, Graphics.LEFT | Graphics.BOTTOM, font2);
					}
					// The three equipment slots, one name per 24-pixel row.
					for (int i = 0; i < 3; i++) {
						Actor actor = (Actor) state.player.hero.equipment.get(i);
						drawItemName(actor.moveMode, actor.quality, 292, 229 + i * 24);
					}
					break;
				case 1:
					drawText((state.player.hero.tier + 1) + "", 309, 104, Graphics.LEFT | Graphics.BOTTOM, font2);
					// Form points (energy[4]) against EventTable.upgradeCost for the next tier.
					drawText(state.player.hero.energy[4] + "/" + EventTable.upgradeCost(state.player.hero.tier + 1), 309, 118, 0, font2);
					drawText(skillNames[0], 310, 155, Graphics.LEFT | Graphics.BOTTOM, font2);
					drawText(state.player.hero.comboCount != 0 ? skillNames[state.player.hero.comboCount] : "无", 310, 183, Graphics.LEFT | Graphics.BOTTOM, font2);
					drawText("攻击段数", 252, 232, Graphics.LEFT | Graphics.BOTTOM, font2);
					drawText(state.player.hero.maxAttacks + "", 342, 232, Graphics.LEFT | Graphics.BOTTOM, font2);
					drawText("伤害加成", 252, 256, Graphics.LEFT | Graphics.BOTTOM, font2);
					// The int addition happens before the string join, so tier 2 reads 140%.
					drawText(130 + state.player.hero.tier * 5 + "%", 342, 256, Graphics.LEFT | Graphics.BOTTOM, font2);
					break;
				default:
					break;
				}
				break;
			case 12:
				drawEquipmentPanel();
				break;
			case 13:
				// Bag screen over the fight or the map, whichever is active.
				if (state.inFight) {
					state.menu.drawFight();
				} else {
					state.cityMap.render();
				}
				drawLayer(7, 200, 20, true);
				drawCoinCount(305, 320);
				// The clip keeps the grid inside its 240x120 window while it scrolls.
				graphics.setClip(200, 88, 240, 120);
				// gridScroll moves the grid 41 pixels per row; -1 lifts the first row out of the
				// window.
				drawItemGrid(state.entries, 255, 124 + state.gridScroll * 41, 41, 43);
				graphics.setClip(0, 0, 640, 360);
				graphics.setColor(0);
				// Count and capacity sit either side of the slash at x 375, each shifted left 5
				// pixels per digit; drawNumber leaves the clip on its last digit, so the next
				// lines reset it.
				drawNumber(state.entries.size, countDigits(state.entries.size), 370 - countDigits(state.entries.size) * 5, 212, 5, 7, state.bannerImage2, countDigits(state.entries.size), 20, false);
				drawNumber(state.entries.objs.length, countDigits(state.entries.objs.length), 390 - countDigits(state.entries.objs.length) * 5, 212, 5, 7, state.bannerImage2, countDigits(state.entries.objs.length), 20, false);
				graphics.setClip(0, 0, 640, 360);
				drawText("/", 375, 210, Graphics.HCENTER | Graphics.TOP, font2);
				// Cell box at column gridColumn and visible row focusRow, on the same 43 by 41
				// pitch as the grid.
				drawBlinkBox(254 + 43 * state.gridColumn, 108 + 41 * state.focusRow, 44, 40);
				// Detail for the chosen cell, or a red notice when the cell is empty.
				if (GameState.itemAt(state.entries, state.cellIndex) != null) {
					drawItemDetail((Actor) GameState.itemAt(state.entries, state.cellIndex), 230, 240, 320, 55);
				} else {
					graphics.setColor(0xff0000);
					drawText("无物品", 320, 240, Graphics.HCENTER | Graphics.TOP, font2);
				}
				if (state.inspecting) {
					// Categories 4 and above, except 6, get a one-button popup from layer 30; the
					// rest get layer 8 with two buttons 76 pixels apart chosen by popupChoice.
					if (GameState.categoryOf(state.inspectedType) >= 4 && GameState.categoryOf(state.inspectedType) != 6) {
						drawLayer(30, 200, 160, false);
						drawBlinkBox(316, 194, 32, 32);
					} else {
						drawLayer(8, 200, 160, false);
						drawBlinkBox(275 + state.popupChoice * 76, 194, 32, 32);
					}
				}
				// The identify question and the sell count box are checked separately, so both can
				// be drawn in the same frame.
				if (state.identifyOpen) {
					drawBuyConfirm();
				}
				if (state.sellOpen) {
					drawLayer(9, 200, 160, false);
					graphics.setColor(0);
					drawText("卖出数量", 250, 180, 0, font2);
					graphics.fillTriangle(330, 185, 335, 180, 335, 190);
					drawText((state.extraUnits + 1) + "", 350, 180, Graphics.HCENTER | Graphics.TOP, font2);
					graphics.fillTriangle(365, 180, 365, 190, 370, 185);
					Actor actor = (Actor) state.entries.get(state.cellIndex);
					// extraUnits is zero-based: the shown count and the gold (hp per item) both use
					// extraUnits+1. For example, hp 30 and extraUnits 1 give 60.
					drawText("获得元宝" + actor.hp * (state.extraUnits + 1), 320, 200, Graphics.HCENTER | Graphics.TOP, font2);
				}
				break;
			case 14:
				prepareScreen();
				// Quest screen: column 0 shows NPC dialog, columns 1 and 2 the two quest boards.
				drawLayer(10 + state.columnIndex, 200, 20, true);
				drawCoinCount(305, 320);
				switch (state.columnIndex) {
				case 0:
					drawColoredText(npcDialogs[state.energy], 245, 110, 150, 0, colors[1], 0);
					break;
				case 1:
					// Board 0 is shown only while its quest is active; otherwise hitTarget 46
					// means every task on that board is done.
					if (state.questActive && state.questBoard == 0) {
						drawPages(235, 95, 8, true);
						imageDrawer.drawImage(state.bannerImage, 320, 90 + (state.subState % 2), 0, Graphics.HCENTER | Graphics.BOTTOM);
						imageDrawer.drawImage(state.bannerImage, 320, 315 + (state.subState % 2), 3, Graphics.HCENTER | Graphics.BOTTOM);
					} else if (state.hitTarget == 46) {
						drawColoredText("您已完成全部任务。", 240, 115, 160, 0, 0, 0);
					} else {
						drawColoredText("当前无任务。在顺风镖局可以接受任务。", 240, 115, 160, 0, 0, 0);
					}
					break;
				case 2:
					// Board 1 uses comboCount 36 as its all-done mark.
					if (state.questActive && state.questBoard == 1) {
						drawPages(235, 95, 8, true);
						imageDrawer.drawImage(state.bannerImage, 320, 90 + (state.subState % 2), 0, Graphics.HCENTER | Graphics.BOTTOM);
						imageDrawer.drawImage(state.bannerImage, 320, 315 + (state.subState % 2), 3, Graphics.HCENTER | Graphics.BOTTOM);
					} else if (state.comboCount == 36) {
						drawColoredText("您已完成全部任务。", 240, 115, 160, 0, 0, 0);
					} else {
						drawColoredText("当前无任务。在顺风镖局可以接受任务。", 240, 115, 160, 0, 0, 0);
					}
					break;
				}
				// Abandon question drawn over either board.
				if (state.abandonOpen) {
					drawAbandonDialog();
				}
				break;
			case 15:
				drawLayer(14, 0, 0, true);
				graphics.setColor(0);
				// Integer percentages truncate, e.g. hitTarget 23 gives 23*100/46 = 50%. The
				// divisors 58, 46 and 36 are the totals; screen 14 treats hitTarget 46 and
				// comboCount 36 as all tasks done. No counter for the first total survives.
				drawText(0 * 100 / 58 + "%", 105, 78, 0, font2);
				drawText(state.hitTarget * 100 / 46 + "%", 105, 118, 0, font2);
				drawText(state.comboCount * 100 / 36 + "%", 105, 158, 0, font2);
				break;
			case 16:
				// Identify screen: the same grid as the bag but over deckCards, without the count
				// line.
				prepareScreen();
				drawLayer(4, 200, 20, true);
				drawCoinCount(305, 320);
				graphics.setClip(200, 88, 240, 120);
				drawItemGrid(state.deckCards, 255, 124 + state.gridScroll * 41, 41, 43);
				graphics.setClip(0, 0, 640, 360);
				drawBlinkBox(254 + 43 * state.gridColumn, 108 + 41 * state.focusRow, 44, 40);
				if (GameState.itemAt(state.deckCards, state.cellIndex) != null) {
					drawItemDetail((Actor) GameState.itemAt(state.deckCards, state.cellIndex), 230, 240, 320, 55);
				} else {
					graphics.setColor(0xff0000);
					drawText("无物品", 320, 240, Graphics.HCENTER | Graphics.TOP, font2);
				}
				if (state.identifyOpen) {
					drawBuyConfirm();
				}
				break;
			case 17:
				drawItemInfo();
				break;
			case 18:
				prepareScreen();
				drawLayer(6, 200, 20, true);
				// Element change screen: four card images in a diamond, the element text and a
				// blinking title.
				graphics.drawImage(state.cardImages[0], 320, 145, Graphics.HCENTER | Graphics.VCENTER);
				graphics.drawImage(state.cardImages[1], 318, 99, Graphics.HCENTER | Graphics.VCENTER);
				graphics.drawImage(state.cardImages[2], 269, 162, Graphics.HCENTER | Graphics.VCENTER);
				graphics.drawImage(state.cardImages[3], 364, 162, Graphics.HCENTER | Graphics.VCENTER);
				// comboCount - 1 indexes both text arrays, so this screen needs an element of 1 to
				// 3.
				drawColoredText(elementTexts[state.player.hero.comboCount - 1], 230, 220, 180, 0, 0, 0);
				String[] nameText = {"火属性发动", "水属性发动", "木属性发动"};
				// The title shows for 7 of every 10 frames.
				if (state.subState % 10 < 7) {
					drawShadowedText(nameText[state.player.hero.comboCount - 1], 320, 50, Graphics.HCENTER | Graphics.TOP, 0xffffff, 0xff);
				}
				break;
			case 20:
				drawLayer(21, 200, 20, true);
				graphics.setColor(0);
				drawText("游戏设置", 320, 40, Graphics.HCENTER | Graphics.TOP, font2);
				drawText("音乐： ", 280, 170, Graphics.HCENTER | Graphics.TOP, font2);
				// soundOption 0 means music on.
				drawText(state.soundOption == 0 ? "开" : "关", 340, 170, Graphics.HCENTER | Graphics.TOP, font2);
				imageDrawer.drawImage(state.bannerImage, 370, 170, 5, Graphics.RIGHT | Graphics.TOP);
				imageDrawer.drawImage(state.bannerImage, 310, 170, 6, Graphics.LEFT | Graphics.TOP);
				break;
			case 21:
				drawLayer(21, 200, 20, true);
				imageDrawer.drawImage(state.bannerImage, 320, 88 + (state.subState % 2), 0, Graphics.HCENTER | Graphics.BOTTOM);
				imageDrawer.drawImage(state.bannerImage, 320, 315 + (state.subState % 2), 3, Graphics.HCENTER | Graphics.BOTTOM);
				graphics.setColor(0);
				drawText("游戏帮助", 320, 40, Graphics.HCENTER | Graphics.TOP, font2);
				// drawPages shows whatever layoutText laid out last, eight rows from y 90.
				drawPages(220, 90, 8, false);
				break;
			case 22:
				drawLayer(21, 200, 20, true);
				graphics.setColor(0);
				drawText("关于", 320, 40, Graphics.HCENTER | Graphics.TOP, font2);
				drawPages(220, 90, 8, false);
				break;
			case 23:
				prepareScreen();
				drawLayer(23 + state.columnIndex, 200, 20, true);
				// Quest list for board columnIndex, scrolled by listScroll.
				drawDetailLines(5, 115, 30, state.listScroll);
				drawCoinCount(305, 320);
				imageDrawer.drawImage(state.bannerImage, 320, 87 + (state.subState % 2), 0, Graphics.HCENTER | Graphics.BOTTOM);
				imageDrawer.drawImage(state.bannerImage, 320, 307 + (state.subState % 2), 3, Graphics.HCENTER | Graphics.BOTTOM);
				if (state.abandonOpen) {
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
				// Identify grid with a 100-coin confirm box; cursor 0 or 1 puts the box on the
				// button at x 266 or 370.
				prepareScreen();
				drawLayer(4, 200, 20, true);
				drawCoinCount(305, 320);
				graphics.setClip(200, 88, 240, 120);
				drawItemGrid(state.deckCards, 255, 124 + state.gridScroll * 41, 41, 43);
				graphics.setClip(0, 0, 640, 360);
				graphics.setColor(0);
				drawNumber(state.deckCards.size, countDigits(state.deckCards.size), 370 - countDigits(state.deckCards.size) * 5, 212, 5, 7, state.bannerImage2, countDigits(state.deckCards.size), 20, false);
				drawNumber(state.deckCards.objs.length, countDigits(state.deckCards.objs.length), 390 - countDigits(state.deckCards.objs.length) * 5, 212, 5, 7, state.bannerImage2, countDigits(state.deckCards.objs.length), 20, false);
				graphics.setClip(0, 0, 640, 360);
				drawText("/", 375, 210, Graphics.HCENTER | Graphics.TOP, font2);
				drawBlinkBox(254 + 43 * state.gridColumn, 108 + 41 * state.focusRow, 44, 40);
				if (GameState.itemAt(state.deckCards, state.cellIndex) != null) {
					drawItemDetail((Actor) GameState.itemAt(state.deckCards, state.cellIndex), 230, 240, 320, 55);
				} else {
					graphics.setColor(0xff0000);
					drawText("无物品", 320, 240, Graphics.HCENTER | Graphics.TOP, font2);
				}
				if (state.confirmOpen) {
					drawLayer(13, 200, 160, false);
					graphics.setColor(0);
					drawText("是否花费100元宝鉴定", 320, 180, Graphics.HCENTER | Graphics.TOP, font2);
					drawBlinkBox(266 + state.cursor * 104, 208, 20, 20);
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
				drawItemGrid(state.deckCards, 255, 124 + state.gridScroll * 41, 41, 43);
				graphics.setClip(0, 0, 640, 360);
				graphics.setColor(0);
				drawNumber(state.deckCards.size, countDigits(state.deckCards.size), 370 - countDigits(state.deckCards.size) * 5, 212, 5, 7, state.bannerImage2, countDigits(state.deckCards.size), 20, false);
				drawNumber(state.deckCards.objs.length, countDigits(state.deckCards.objs.length), 390 - countDigits(state.deckCards.objs.length) * 5, 212, 5, 7, state.bannerImage2, countDigits(state.deckCards.objs.length), 20, false);
				graphics.setClip(0, 0, 640, 360);
				drawText("/", 375, 210, Graphics.HCENTER | Graphics.TOP, font2);
				drawBlinkBox(254 + 43 * state.gridColumn, 108 + 41 * state.focusRow, 44, 40);
				if (GameState.itemAt(state.deckCards, state.cellIndex) != null) {
					drawItemDetail((Actor) GameState.itemAt(state.deckCards, state.cellIndex), 230, 240, 320, 55);
				} else {
					graphics.setColor(0xff0000);
					drawText("无物品", 320, 240, Graphics.HCENTER | Graphics.TOP, font2);
				}
				// Dismantle question drawn over the grid.
				if (state.dismantleOpen) {
					drawLayer(13, 200, 160, false);
					drawText("是否分解", 320, 180, Graphics.HCENTER | Graphics.TOP, font2);
				}
				break;
			case 29:
				drawCraftScreen();
				break;
			case 30:
				drawArtifactRefine();
				break;
			case 31:
				drawDismantle();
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
				// Billing screen: faceState 0 shows the offer, 1 sending, 2 the failure text, 3
				// the result.
				switch (state.faceState) {
				case 0:
					drawColoredText(payPrompts[state.lastDirection], 220, 60, 200, 0, 0, 0);
					break;
				case 1:
					drawText("短信发送中", 320, 180, Graphics.HCENTER | Graphics.BOTTOM, font2);
					break;
				case 2:
					drawText("短信发送失败", 320, 150, Graphics.HCENTER | Graphics.BOTTOM, font2);
					drawText("不产生任何费用", 320, 180, Graphics.HCENTER | Graphics.BOTTOM, font2);
					drawText("请重新发送短信.", 320, 210, Graphics.HCENTER | Graphics.BOTTOM, font2);
					break;
				case 3:
					// lastDirection 4 shows a suit name taken from fadeLevel (0..5). Other indices read
					// payResults.
					if (state.lastDirection == 4) {
						String[] setNames = {"生铁套装", "伏魔套装", "紫金套装", "混元套装", "如意套装", "齐天套装"};
						drawColoredText("获得" + setNames[state.fadeLevel] + "，请注意保存游戏进度。", 220, 140, 600, 0, 0, 0);
					} else {
						drawColoredText(payResults[state.lastDirection], 220, 140, 200, 0, 0, 0);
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
				drawText("确定返回主菜单", 320, 180, Graphics.HCENTER | Graphics.TOP, font2);
				break;
			case 43:
				// Only four suits are listed here, so fadeLevel must be 0..3 on this screen.
				String[] setNames = {"*【生铁套装】#", "*【伏魔套装】#", "*【紫金套装】#", "*【混元套装】#"};
				drawLayer(6, 200, 20, true);
				graphics.setColor(0);
				drawColoredText("获得" + setNames[state.fadeLevel] + "，剩余" + state.actorCount + "元宝", 220, 160, 600, 0, 0, 0xff0000);
				break;
			default:
				break;
		}
		// status message overlay
		if (state.messageActive) {
			// messageStyle picks the form: 0 a centred band, 1 a blinking line at the bottom on
			// screen 8 only, 2 an item reward with its sprite, 3 a list of missing items, 4 a
			// missing red item.
			switch (state.messageStyle) {
				case 0:
					graphics.setColor(0);
					drawTileRow(0, 165);
					// Some ids carry a value: 18 the bought count, 19 the coins left, 27 the HP
					// gained against hpBefore; 37 is drawn in red.
					if (state.messageId == 18) {
						drawText(messages[state.messageId], 320, 180, Graphics.HCENTER | Graphics.TOP, font2);
						drawText("获得" + (state.extraUnits + 1) + "个", 320, 200, Graphics.HCENTER | Graphics.TOP, font2);
					} else if (state.messageId == 19) {
						drawText(messages[state.messageId], 320, 180, Graphics.HCENTER | Graphics.TOP, font2);
						drawText("共有元宝" + state.actorCount, 320, 200, Graphics.HCENTER | Graphics.TOP, font2);
					} else if (state.messageId == 27) {
						drawText(messages[state.messageId] + (state.player.hero.energy[2] - this.hpBefore), 320, 180, Graphics.HCENTER | Graphics.TOP, font2);
						drawText("现有生命" + state.player.hero.energy[2], 320, 200, Graphics.HCENTER | Graphics.TOP, font2);
					} else if (state.messageId == 37) {
						graphics.setColor(0xff0000);
						drawText(messages[state.messageId], 320, 180, Graphics.HCENTER | Graphics.TOP, font2);
					} else {
						drawText(messages[state.messageId], 320, 180, Graphics.HCENTER | Graphics.TOP, font2);
					}
					break;
				case 1:
					// Shown for 3 of every 4 frames, and only on screen 8.
					if (state.subState % 4 < 3 && state.screenId == 8) {
						drawShadowedText(messages[state.messageId], 320, 360, Graphics.HCENTER | Graphics.BOTTOM, 0xffffff, 0xff0000);
					}
					break;
				case 2:
					graphics.setColor(0);
					drawTileRow(0, 165);
					drawText(messages[state.messageId], 220, 185, 0, font2);
					// Equipment (ids below 18) gets the element frame 0x30 + element under the
					// item; 0x172 and 0xb9 place the name at 370, 185.
					if (state.questReward.moveMode < 18) {
						drawSpriteSet(state.itemFrames, state.layoutA, state.layoutFrames, 340, 210, 0x30 + state.questReward.element);
					}
					drawSpriteSet(state.itemFrames, state.layoutA, state.layoutFrames, 340, 210, state.questReward.moveMode);
					drawItemName(state.questReward.moveMode, state.questReward.quality, 0x172, 0xb9);
					break;
				case 3:
					graphics.setColor(0);
					drawTileRow(0, 165);
					// Bits 0..4 of blockedMask each add one name from the bonusLevel's block of 6
					// entries; the sixth entry of a block is never used. For example, bonusLevel 2
					// and blockedMask 0x05 list itemNames[12] and itemNames[14].
					drawColoredText(messages[state.messageId] + " " + ((state.blockedMask & 0x01) != 0 ? itemNames[state.bonusLevel * 6] + " " : "") + ((state.blockedMask & 0x02) != 0 ? itemNames[1 + state.bonusLevel * 6] + " ": "") + ((state.blockedMask & 0x04) != 0 ? itemNames[2 + state.bonusLevel * 6] + " ": "") + ((state.blockedMask & 0x08) != 0 ? itemNames[3 + state.bonusLevel * 6] + " ": "") + ((state.blockedMask & 0x10) != 0 ? itemNames[4 + state.bonusLevel * 6] + " ": ""), 220, 180, 200, 0xff0000, 0, 0);
					break;
				case 4:
					graphics.setColor(0);
					drawTileRow(0, 165);
					drawText(messages[state.messageId], 220, 185, 0, font2);
					graphics.setColor(0xff0000);
					// The red part starts 4 cell widths, 48 pixels, right of where the message
					// starts.
					drawText("红色" + itemNames[state.missingSlot] + "未获得", 220 + 4 * this.charWidth, 185, 0, font2);
					break;
			}
		}
		// Order matters here: prompt, then dialog, then the pause dim, then the hidden screen, so
		// each later layer covers the earlier ones.
		if (state.promptOpen) {
			drawLayer(13, 200, 160, false);
			graphics.setColor(0);
			drawText(promptOptions[state.promptIndex], 320, 180, Graphics.HCENTER | Graphics.TOP, font2);
		}
		drawPrompt();
		// Dims with whatever state.alpha holds at this point, which prepareScreen may have set
		// earlier in this paint.
		if (this.state.paused) {
			this.drawOverlay();
		}
		// The hidden screen blacks out everything drawn this frame.
		if (hidden) {
			graphics.setClip(0, 0, 640, 360);
			graphics.setColor(0);
			graphics.fillRect(0, 0, 640, 360);
			graphics.setColor(0xffffff);
			drawText("游戏暂停", 320, 180, Graphics.HCENTER | Graphics.BOTTOM, font2);
			drawText("返回", 580, 330, Graphics.RIGHT | Graphics.BOTTOM, font2);
		}
	}

    /**
     * Draws the task hints again and two corner icons; paint calls it on screens 7 and 8 while
     * hero.flipped is set.
     */
    private void drawHudIcons() {
        drawTaskHints();
        graphics.drawImage(state.iconImages[1], 291, 10, Graphics.LEFT | Graphics.TOP);
        graphics.drawImage(state.iconImages[0], 596, 15, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Tiles selectorImage 11 times at 60-pixel steps from x 0 to 600, so the band spans the whole
     * width at height y.
     */
    private void drawTileRow(int row, int y) {
        for (int col = 0; col < 11; col++) {
            graphics.drawImage(state.selectorImage, 0 + col * 60, y, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Equipment screen: the highlight bar (layer 19) moves 40 pixels per equipRow, each of the
     * three slots shows its element frame, item and name, and the detail box shows the chosen
     * slot.
     */
    private void drawEquipmentPanel() {
        prepareScreen();
        drawLayer(3, 200, 20, true);
        drawLayer(19, 269, 118 + state.equipRow * 40, false);
        graphics.setColor(0);
        drawText(elementNames[state.player.hero.comboCount], 333, 85, 0, font2);
        for (int inventoryIdx = 0; inventoryIdx < 3; inventoryIdx++) {
            Actor equippedItem = (Actor) state.player.hero.equipment.get(inventoryIdx);
            drawSpriteSet(state.itemFrames, state.layoutA, state.layoutFrames, 246, 145 + inventoryIdx * 40, 48 + equippedItem.element);
            drawSpriteSet(state.itemFrames, state.layoutA, state.layoutFrames, 246, 145 + inventoryIdx * 40, equippedItem.moveMode);
            drawItemName(equippedItem.moveMode, equippedItem.quality, 285, 125 + inventoryIdx * 40);
        }
        drawItemDetail((Actor) GameState.itemAt(state.player.hero.equipment, state.equipRow), 230, 240, 320, 55);
    }

    /**
     * Question box shared by the bag and identify screens; its two buttons come from layer 13.
     */
    private void drawBuyConfirm() {
        drawLayer(13, 200, 160, false);
        graphics.setColor(0);
        drawText("\u662f\u5426\u9274\u5b9a\u6b64\u7269\u54c1", 320, 180, Graphics.HCENTER | Graphics.TOP, font2);
    }

    /**
     * Draws the text twice, shadowColor one pixel down and right, then color on top; both are
     * moved by the camera's screenOffsetX and screenOffsetY.
     */
    public final void drawShadowedText(String text, int x, int y, int align, int color, int shadowColor) {
        graphics.setColor(shadowColor);
        drawText(text, x + imageSet.screenOffsetX + 1, y + imageSet.screenOffsetY + 1, align, font2);
        graphics.setColor(color);
        drawText(text, x + imageSet.screenOffsetX, y + imageSet.screenOffsetY, align, font2);
    }

    /**
     * Stat comparison screen: the equipped item's name blinks, then each stat from statsBuffer is
     * shown against the hero's base value, then the active bonuses.
     */
    private void drawItemInfo() {
        prepareScreen();
        drawLayer(5, 200, 20, true);
        if (state.subState % 10 < 7) {
            drawShadowedText(new StringBuffer().append("\u88c5\u5907").append(itemNames[state.player.hero.moveType]).toString(), 320, 35, Graphics.HCENTER | Graphics.TOP, 16777215, 255);
        }
        // Index 0 of statsBuffer is skipped; 1 to 5 match maxHealth, attackPower, defense, speed
        // and attackRange, 25 pixels apart.
        for (int statIndex = 1; statIndex < state.player.hero.statsBuffer.length; statIndex++) {
            graphics.setColor(0);
            switch (statIndex) {
                case 1:
                    drawStatRow(statIndex, state.player.hero.maxHealth);
                    break;
                case 2:
                    drawStatRow(statIndex, state.player.hero.attackPower);
                    break;
                case 3:
                    drawStatRow(statIndex, state.player.hero.defense);
                    break;
                case 4:
                    drawStatRow(statIndex, state.player.hero.speed);
                    break;
                case 5:
                    drawStatRow(statIndex, state.player.hero.attackRange);
                    break;
                default:
                    break;
            }
        }
        graphics.setColor(0);
        byte lineOffset = 0;
        // Every non-zero bonus moves the next line down 20 pixels, but only indexes 2, 3 and 4
        // print a line, so a non-zero 0 or 1 leaves an empty row.
        for (int bonusIndex = 0; bonusIndex < state.player.hero.pendingBonuses.length; bonusIndex++) {
            if (state.player.hero.pendingBonuses[bonusIndex] != 0) {
                switch (bonusIndex) {
                    case 2:
                        drawText(new StringBuffer().append("\u6012\u6c14\u79ef\u6512\u52a0\u5feb").append(state.player.hero.pendingBonuses[bonusIndex]).toString(), 244, 208 + lineOffset * 20, 0, font2);
                        break;
                    case 3:
                        drawText(new StringBuffer().append("\u7ecf\u9a8c\u83b7\u53d6\u589e\u52a0").append(state.player.hero.pendingBonuses[bonusIndex]).append("%").toString(), 244, 208 + lineOffset * 20, 0, font2);
                        break;
                    case 4:
                        drawText(new StringBuffer().append("\u5143\u5b9d\u83b7\u53d6\u589e\u52a0").append(state.player.hero.pendingBonuses[bonusIndex]).append("%").toString(), 244, 208 + lineOffset * 20, 0, font2);
                        break;
                    default:
                        break;
                }
                lineOffset++;
            }
        }
    }

    /**
     * Shows the statsBuffer value against base: green with (+n) when higher, red with (-n) when
     * lower, black with no bracket when equal. For 120 against 100 it shows 120 (+20).
     */
    private void drawStatRow(int statIndex, short base) {
        int differenceColor = -1;
        if (state.player.hero.statsBuffer[statIndex] - base > 0) {
            graphics.setColor(colors[1]);
            differenceColor = 0;
        } else if (state.player.hero.statsBuffer[statIndex] - base < 0) {
            graphics.setColor(colors[5]);
        } else {
            graphics.setColor(0);
        }
        drawText(new StringBuffer().append("").append(state.player.hero.statsBuffer[statIndex]).toString(), 300, 55 + statIndex * 25, 0, font2);
        if (state.player.hero.statsBuffer[statIndex] != base) {
            drawText(new StringBuffer().append("(").append(differenceColor == 0 ? "+" : "").append(state.player.hero.statsBuffer[statIndex] - base).append(")").toString(), 345, 55 + statIndex * 25, 0, font2);
        }
    }

    /**
     * Four items per row: item i sits at column i % 4 and row i / 4, so with pitches 43 and 41
     * item 6 lands at startX + 86, startY + 41.
     */
    private void drawItemGrid(ObjectList items, int startX, int startY, int rowSpacing, int columnSpacing) {
        for (int itemIndex = 0; itemIndex < items.size; itemIndex++) {
            Actor currentItem;
            if ((currentItem = (Actor) items.get(itemIndex)).moveMode < 18) {
                // Items with moveMode below 18 get the 48 + element sprite drawn first, so it sits
                // underneath the item sprite.
                drawSpriteSet(state.itemFrames, state.layoutA, state.layoutFrames, startX + itemIndex % 4 * columnSpacing, startY + itemIndex / 4 * rowSpacing, 48 + currentItem.element);
            }
            drawSpriteSet(state.itemFrames, state.layoutA, state.layoutFrames, startX + itemIndex % 4 * columnSpacing, startY + itemIndex / 4 * rowSpacing, currentItem.moveMode);
            // Stack counts are only drawn for the three visible rows
            if (currentItem.speedX > 1 && itemIndex / 4 + state.gridScroll >= 0 && itemIndex / 4 + state.gridScroll <= 2) {
                drawNumber(currentItem.speedX, countDigits(currentItem.speedX), startX + itemIndex % 4 * columnSpacing + 15 - countDigits(currentItem.speedX) * 5, startY + itemIndex / 4 * rowSpacing - 7, 5, 7, state.bannerImage2, countDigits(currentItem.speedX), 20, false);
                // drawNumber leaves its own clip, so the grid window is restored before the next
                // item is drawn.
                graphics.setClip(200, 88, 240, 120);
            }
        }
    }

    private void drawCoinCount(int x, int y) {
        graphics.setColor(0);
        // state.actorCount is shown as the coin count at the given point.
        drawText(new StringBuffer().append(state.actorCount).append("").toString(), x, y, Graphics.LEFT | Graphics.TOP, font2);
    }

    /**
     * Joins the names of set bits 0 to 4 in order, so mask 0x05 gives entries 0 and 2; a mask with
     * none of them set gives the fallback label.
     */
    private String describeStatuses(byte mask) {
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

    /**
     * quality 0 to 5 indexes colors; the same index sets item colour on every screen.
     */
    private void drawItemName(byte itemId, byte quality, int x, int y) {
        graphics.setColor(colors[quality]);
        drawText(itemNames[itemId], x, y, 0, font2);
    }

    /**
     * Draws the detail box for an item. Identified items scroll inside a clipped band and keep
     * state in detailScroll between calls; unidentified items get only the name and a second line,
     * centred.
     */
    private void drawItemDetail(Actor item, int initialX, int initialY, int maxWidth, int bandHeight) {
        int contentRows = 0;
        if (item.identified) {
            graphics.setClip(0, initialY - 5, 640, bandHeight);
            graphics.setColor(colors[item.quality]);
            // Equipment puts its name and level on the first two rows, so its stats go on row 2;
            // other items start at row 0.
            if (item.moveMode < 18) {
                drawColoredText(new StringBuffer().append("&").append(itemNames[item.moveMode]).toString(), 230, initialY - detailScroll, 580, 0, colors[item.quality], 0);
                graphics.setColor(0);
                drawText(new StringBuffer().append("\u5c5e\u6027\uff1a").append(elementNames[item.element]).toString(), 320, initialY - detailScroll, 0, font2);
                // alive items show a level of 0; others show what state.encodeCard returns for the
                // id and quality.
                if (item.alive) {
                    drawText("\u9700\u8981\u7b49\u7ea7\uff1a0", 230, initialY + 1 * lineHeight - detailScroll, 0, font2);
                } else {
                    drawText(new StringBuffer().append("\u9700\u8981\u7b49\u7ea7\uff1a").append(state.encodeCard(item.moveMode, item.quality)).toString(), 230, initialY + 1 * lineHeight - detailScroll, 0, font2);
                }
                contentRows = 2;
            }
            // Category 0 shows attack and critical, 1 defense and rage, 2 health and resisted
            // statuses; 3 to 7 show a coloured description starting on the top row.
            switch (GameState.categoryOf(item.moveMode)) {
                case 0:
                    drawText(new StringBuffer().append("\u653b\u51fb  ").append(item.attack).toString(), 230, initialY + lineHeight * contentRows - detailScroll, 0, font2);
                    drawText(new StringBuffer().append("\u66b4\u51fb  ").append(item.critical).toString(), 320, initialY + lineHeight * contentRows - detailScroll, 0, font2);
                    break;
                case 1:
                    drawText(new StringBuffer().append("\u9632\u5fa1  ").append(item.defense).toString(), 230, initialY + lineHeight * contentRows - detailScroll, 0, font2);
                    drawText(new StringBuffer().append("\u6012\u6c14  ").append(item.rage).toString(), 320, initialY + lineHeight * contentRows - detailScroll, 0, font2);
                    break;
                case 2:
                    drawText(new StringBuffer().append("\u751f\u547d  ").append(item.health).toString(), 230, initialY + lineHeight * contentRows - detailScroll, 0, font2);
                    drawText(new StringBuffer().append("\u9632\u5f02\u5e38  ").append(describeStatuses(item.resistMask)).toString(), 320, initialY + lineHeight * contentRows - detailScroll, 0, font2);
                    break;
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    drawColoredText(itemDescriptions[item.moveMode - 19], 230, initialY - detailScroll, 180, 0, 65280, 0);
                    break;
                default:
                    break;
            }
            // Bonus lines start one row below the stats.
            byte descriptionRow = (byte) (contentRows + 1);
            if (item.quality > 0) {
                for (int descriptionIndex = 0; descriptionIndex < upgradeNames.length; descriptionIndex++) {
                    // Bit i of bonusMask turns on upgradeNames[i] with bonusValues[i]. Index 2 is
                    // shown without a percent sign. Each line moves the scroll limit down one row.
                    if ((item.bonusMask & (1 << descriptionIndex)) != 0) {
                        drawText(new StringBuffer().append(upgradeNames[descriptionIndex]).append(bonusValues[descriptionIndex]).append(descriptionIndex == 2 ? "" : "%").toString(), 230, initialY + descriptionRow * lineHeight - detailScroll, 0, font2);
                        descriptionRow++;
                    }
                }
            }
            graphics.setClip(0, 0, 640, 360);
            // Scroll the detail text upwards and wrap around once it has passed
            if (detailScroll < descriptionRow * lineHeight + 70) {
                // Example: equipment with one bonus ends at descriptionRow 4, so the scroll climbs
                // from -70 to 4 * 12 + 70 = 118 before wrapping.
                detailScroll += 2;
                return;
            }
            detailScroll = -70;
            return;
        }
        // Unidentified items: the coloured name centred, then a red second line, with no clip and
        // no scroll.
        graphics.setColor(colors[item.quality]);
        drawText(itemNames[item.moveMode], 320, initialY, Graphics.HCENTER | Graphics.TOP, font2);
        graphics.setColor(16711680);
        drawText("\u7269\u54c1\u672a\u9274\u5b9a", 320, initialY + 20, Graphics.HCENTER | Graphics.TOP, font2);
    }

    /**
     * abandonCursor 0 or 1 puts the box on the left or right button, at x 266 or 370.
     */
    private void drawAbandonDialog() {
        drawLayer(13, 200, 160, false);
        graphics.setColor(0);
        drawText("\u662f\u5426\u653e\u5f03\u5f53\u524d\u4efb\u52a1", 320, 180, Graphics.HCENTER | Graphics.TOP, font2);
        drawBlinkBox(266 + state.abandonCursor * 104, 208, 20, 20);
    }

    /**
     * Quest detail: title from mapData, then dialogLine 0 shows the laid-out text with arrows and
     * dialogLine 1 shows the rewards.
     */
    private void drawRewardPanel() {
        prepareScreen();
        drawLayer(21, 200, 20, true);
        graphics.setColor(0);
        drawText(mapData[state.questBoard][state.prevCol][state.questIndex][0], 320, 45, Graphics.HCENTER | Graphics.TOP, font2);
        switch (state.dialogLine) {
            case 0:
                drawPages(235, 95, 8, true);
                // subState % 2 shifts these images by 1 px on alternate frames.
                imageDrawer.drawImage(state.bannerImage, 640 - state.subState % 2 - 210, 180, 5, Graphics.HCENTER | Graphics.BOTTOM);
                imageDrawer.drawImage(state.bannerImage, 320, 90 + state.subState % 2, 0, Graphics.HCENTER | Graphics.BOTTOM);
                imageDrawer.drawImage(state.bannerImage, 320, 317 + state.subState % 2, 3, Graphics.HCENTER | Graphics.BOTTOM);
                return;
            case 1:
                String[] rewardLabels = {"\u7ecf\u9a8c\u5956\u52b1\uff1a", "\u6218\u9b42\u5956\u52b1\uff1a", "\u7269\u54c1\u5956\u52b1\uff1a"};
                for (int labelIndex = 0; labelIndex < rewardLabels.length; labelIndex++) {
                    drawText(rewardLabels[labelIndex], 235, labelIndex * 40 + 110, 0, font2);
                }
                // questAwards entries [0] and [1] are drawn beside the first two labels, 40 pixels
                // apart and 5 cells (60 pixels) to the right; the third label gets the item sprite
                // below.
                for (int amountIndex = 0; amountIndex < 2; amountIndex++) {
                    drawText(new StringBuffer().append(state.questAwards[state.questBoard][state.prevCol][state.questIndex][amountIndex]).append("").toString(), 235 + 5 * charWidth, amountIndex * 40 + 110, 0, font2);
                }
                // Equipment rewards get the element frame under the item sprite.
                if (state.questReward.moveMode < 18) {
                    drawSpriteSet(state.itemFrames, state.layoutA, state.layoutFrames, 235 + 5 * charWidth, 252, 48 + state.questReward.element);
                }
                drawSpriteSet(state.itemFrames, state.layoutA, state.layoutFrames, 235 + 5 * charWidth, 252, state.questReward.moveMode);
                drawItemName(state.questReward.moveMode, state.questReward.quality, 275 + 5 * charWidth, 226);
                imageDrawer.drawImage(state.bannerImage, state.subState % 2 + 200, 180, 6, Graphics.LEFT | Graphics.VCENTER);
                break;
            default:
                break;
        }
    }

    /**
     * Draws nothing unless a quest goal exists and the quest is active.
     */
    private void drawTaskHints() {
        if (state.questGoal != null && state.questActive) {
            int baseY;
            // Hints start lower while screenId is 8.
            if (state.screenId == 8) {
                baseY = 100;
            } else {
                baseY = 50;
            }
            // The shadow colour shows progress: 255 while running, 65280 once questDone for kill
            // and item goals, 16711680 for place goals.
            switch (state.questGoal[0]) {
                case 0:
                    // questGoal[0] selects the task kind, and the entries from index 1 come in
                    // groups of three, with the target count at slot + 2. Slot 1 draws on row 0
                    // and slot 4 on row 1.
                    for (int slot = 1; slot < state.questGoal.length; slot += 3) {
                        if (!state.questDone) {
                            drawShadowedText(new StringBuffer().append(mapNames[state.questGoal[2]]).append("\u730e\u6740\u76ee\u6807:").append(state.questProgress[slot + 2]).append("/").append(state.questGoal[slot + 2]).toString(), 10, baseY + (slot - 1) / 3 * lineHeight, Graphics.LEFT | Graphics.TOP, 16777215, 255);
                        } else {
                            drawShadowedText(new StringBuffer().append(mapNames[state.questGoal[2]]).append("\u730e\u6740\u76ee\u6807:").append(state.questProgress[slot + 2]).append("/").append(state.questGoal[slot + 2]).toString(), 10, baseY + (slot - 1) / 3 * lineHeight, Graphics.LEFT | Graphics.TOP, 16777215, 65280);
                        }
                    }
                    return;
                case 1:
                    for (int slot = 1; slot < state.questGoal.length; slot += 3) {
                        if (!state.questDone) {
                            drawShadowedText(new StringBuffer().append(mapNames[state.questGoal[2]]).append("\u4efb\u52a1\u7269\u54c1\uff1a").append(state.questProgress[slot + 2]).append("/").append(state.questGoal[slot + 2]).toString(), 10, baseY + (slot - 1) / 3 * lineHeight, Graphics.LEFT | Graphics.TOP, 16777215, 255);
                        } else {
                            drawShadowedText(new StringBuffer().append(mapNames[state.questGoal[2]]).append("\u4efb\u52a1\u7269\u54c1\uff1a").append(state.questProgress[slot + 2]).append("/").append(state.questGoal[slot + 2]).toString(), 10, baseY + (slot - 1) / 3 * lineHeight, Graphics.LEFT | Graphics.TOP, 16777215, 65280);
                        }
                    }
                    return;
                case 2:
                    // Place goals with a positive hold time show progress / 10, so progress 35
                    // shows 3; rows here are spaced by (slot - 1) / 2.
                    for (int slot = 1; slot < state.questGoal.length; slot += 3) {
                        if (state.questGoal[slot + 2] > 0) {
                            if (!state.questDone) {
                                drawShadowedText(new StringBuffer().append("\u5230\u8fbe\u6307\u5b9a\u5730\u70b9\u575a\u6301").append(state.questProgress[slot + 2] / 10).append("\u79d2").toString(), 10, baseY + (slot - 1) / 2 * lineHeight, Graphics.LEFT | Graphics.TOP, 16777215, 255);
                            } else {
                                drawShadowedText("\u76ee\u7684\u8fbe\u6210", 10, baseY + (slot - 1) / 2 * lineHeight, Graphics.LEFT | Graphics.TOP, 16777215, 16711680);
                            }
                        } else if (!state.questDone) {
                            drawShadowedText("\u5230\u8fbe\u76ee\u6807\u5730\u70b9", 10, baseY + (slot - 1) / 2 * lineHeight, Graphics.LEFT | Graphics.TOP, 16777215, 255);
                        } else {
                            drawShadowedText("\u6210\u529f\u5230\u8fbe\u76ee\u6807\u5730\u70b9", 10, baseY + (slot - 1) / 2 * lineHeight, Graphics.LEFT | Graphics.TOP, 16777215, 16711680);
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
     * state.alpha and drawn line by line with alpha processing, so what is beneath shows
     * through. Each row ends at the screen's right edge (drawRGB is not clipped on every host).
     */
    private void fillBackdrop(int x, int y, int width, int height) {
        // The buffer is shared with drawOverlay and refilled on every call, so its alpha follows
        // state.alpha at call time.
        if (state.colorBuffer == null) {
            state.colorBuffer = new int[640];
        }
        for (int pixel = 0; pixel < state.colorBuffer.length; pixel++) {
            state.colorBuffer[pixel] = (0 | (state.alpha << 24));
        }
        for (int row = 0; row < height; row++) {
            graphics.drawRGB(state.colorBuffer, 0, 640, x, y + row, 640 - x, 1, true);
        }
    }

    /**
     * Story screen 19, drawn in white on black.
     */
    private void drawMenuPage() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 640, 360);
        graphics.setColor(16777215);
        switch (storyStage) {
            case 0:
                for (int lineIndex = 0; lineIndex < storyLine; lineIndex++) {
                    // Four lines per page: page storyPage line i reads storyTexts[i + 4 * storyPage], e.g.
                    // page 2 line 1 reads entry 9.
                    drawText(storyTexts[lineIndex + 4 * storyPage], 320, 60 + lineIndex * 30, Graphics.HCENTER | Graphics.TOP, font2);
                }
                // Draws line storyLine, the one being revealed; with storyLine 2 on page 1 it
                // reads entry 6 at y 120.
                drawText(storyTexts[storyLine + 4 * storyPage], 320, 60 + storyLine * 30, Graphics.HCENTER | Graphics.TOP, font2);
                // Lines before storyLine are drawn plainly; the current line is drawn and then
                // covered by the translucent band.
                fillBackdrop(0, 60 + storyLine * 30, 640, font.getHeight());
                break;
            case 1:
                // Comic frame cartoonOrder[storyStep] drawn at 200, 20.
                state.player.drawSprite(state.cartoonImages, state.cartoonParts, state.cartoonFrames, 200, 20, state.cartoonOrder[state.storyStep], true);
                // Only these steps carry captions; any other step shows just the frame and the tap
                // hint.
                switch (state.storyStep) {
                    case 4:
                    case 12:
                    case 14:
                    case 28:
                    case 29:
                    case 38:
                        for (int lineIndex = 0; lineIndex < storyLine; lineIndex++) {
                            drawColoredText(captionTexts[lineIndex + pageOffsets[storyPage]], 216, 242 + lineIndex * 30, 608, 16777215, 0, 0);
                        }
                        // Captions wrap at 608 pixels, so one caption can take several rows; the
                        // band height covers all of them.
                        captionRows = (short) drawColoredText(captionTexts[storyLine + pageOffsets[storyPage]], 216, 242 + storyLine * 30, 608, 16777215, 16711680, 0);
                        fillBackdrop(200, 242 + storyLine * 30, 640, font.getHeight() * captionRows);
                        drawShadowedText("\u70b9\u51fb\u5c4f\u5e55\u7ee7\u7eed", 320, 340, 0, 16777215, 0);
                        return;
                    default:
                        drawShadowedText("\u70b9\u51fb\u5c4f\u5e55\u7ee7\u7eed", 320, 340, 0, 16777215, 0);
                        return;
                }
            default:
                break;
        }
        // Stage 0 ends up here; any stage other than 0 and 1 shows only the tap hint.
        drawShadowedText("\u70b9\u51fb\u5c4f\u5e55\u7ee7\u7eed", 320, 340, 0, 16777215, 0);
    }

    /**
     * Shop: columnIndex 0 lists the stock (cityMap.objects) with prices, 1 lists the bag with sale
     * values; the confirm box adds the count and the total.
     */
    private void drawTradeDialog() {
        prepareScreen();
        drawLayer(16 + state.columnIndex, 200, 20, true);
        switch (state.columnIndex) {
            case 0:
                drawItemList(state.cityMap.objects, 4, 238, 118, 37, 292, 92, 37, state.listScroll, true);
                break;
            case 1:
                drawItemList(state.entries, 4, 238, 118, 37, 292, 92, 37, state.listScroll, false);
                break;
            default:
                break;
        }
        drawCoinCount(305, 320);
        if (state.tradeConfirmOpen) {
            drawLayer(9, 200, 160, false);
            graphics.setColor(0);
            drawText((new String[]{"\u8d2d\u4e70\u6570\u91cf", "\u5356\u51fa\u6570\u91cf"})[state.columnIndex], 250, 180, 0, font2);
            graphics.fillTriangle(330, 185, 335, 180, 335, 190);
            // extraUnits is zero-based, so it is shown and charged as extraUnits + 1.
            drawText(new StringBuffer().append(state.extraUnits + 1).append("").toString(), 350, 180, Graphics.HCENTER | Graphics.TOP, font2);
            graphics.fillTriangle(365, 180, 365, 190, 370, 185);
            if (state.columnIndex == 0) {
                // Totals use the stock item at state.cursor, not the boxed row.
                Actor shopItem = (Actor) state.cityMap.objects.get(state.cursor);
                if (state.screenId != 40) {
                    drawText(new StringBuffer().append("\u5171\u9700\u5143\u5b9d").append(shopItem.price * (state.extraUnits + 1)).toString(), 320, 200, Graphics.HCENTER | Graphics.TOP, font2);
                    return;
                }
                // Multiplication binds tighter than the shift, so the whole total is doubled in
                // menu 40. A price of 15 with extraUnits 2 shows 45, or 90 here.
                drawText(new StringBuffer().append("\u5171\u9700\u5143\u5b9d").append(shopItem.price * (state.extraUnits + 1) << 1).toString(), 320, 200, Graphics.HCENTER | Graphics.TOP, font2);
            } else {
                Actor bagItem = (Actor) state.entries.get(state.cursor);
                // Selling pays the item's hp value per unit instead of its price.
                drawText(new StringBuffer().append("\u83b7\u5f97\u5143\u5b9d").append(bagItem.hp * (state.extraUnits + 1)).toString(), 320, 200, Graphics.HCENTER | Graphics.TOP, font2);
            }
        }
    }

    /**
     * Crafting menu: four entries 44 pixels apart with the highlight (layer 18) at state.cursor.
     */
    private void drawCraftMenu() {
        prepareScreen();
        drawLayer(31, 200, 20, true);
        drawCoinCount(305, 320);
        drawLayer(18, 243, 89 + 44 * state.cursor, false);
        String[] menuNames = {"鉴    定", "分解装备", "炼制装备", "神器炼制"};
        graphics.setColor(0);
        for (int i = 0; i < menuNames.length; i++) {
            drawText(menuNames[i], 320, 96 + i * 44, Graphics.HCENTER | Graphics.TOP, font2);
        }
    }

    /**
     * Recipe browser: three item rows for grade columnIndex, a sliding page animation while
     * moveLocked, the description of the chosen item, and arrows when more than one column exists.
     */
    private void drawCraftScreen() {
        prepareScreen();
        drawLayer(35, 200, 20, true);
        drawCoinCount(305, 320);
        graphics.setColor(0);
        drawText("炼制装备", 320, 40, Graphics.HCENTER | Graphics.TOP, font2);
        // The clip is the 100-pixel slot column, so sliding pages are cut at its edges.
        graphics.setClip(218, 20, 100, 360);
        if (state.moveLocked) {
            if (state.movedLeft) {
                drawSlots(state.animSpeed * 80 / 4 - 80, state.columnIndex);
                // A page slides 80 pixels over four steps; at animSpeed 2 the current page
                // sits at -40 and the next at +40. Adding recipeColumns before the modulo keeps the
                // neighbour index in range when stepping back from page 0.
                drawSlots(state.animSpeed * 80 / 4, (state.columnIndex + 1 + state.recipeColumns) % state.recipeColumns);
            } else {
                // The other direction mirrors the first: the current page leaves to the right and
                // the previous one enters from the left.
                drawSlots(-state.animSpeed * 80 / 4 + 80, state.columnIndex);
                drawSlots(-state.animSpeed * 80 / 4, (state.columnIndex - 1 + state.recipeColumns) % state.recipeColumns);
            }
        } else {
            // At rest the names are drawn outside the slot column, so the clip is widened first.
            drawSlots(0, state.columnIndex);
            graphics.setClip(0, 0, 640, 360);
            for (int i = 0; i < 3; i++) {
                drawItemName((byte) (i * 6 + state.columnIndex), (byte) 0, 300, 115 + i * 38);
            }
            drawBlinkBox(267, 122 + state.recipeRow * 38, 40, 36);
        }
        graphics.setClip(0, 0, 640, 360);
        // recipeRow picks the row of six descriptions and columnIndex the grade inside it, so
        // recipeRow must be 0 to 2 and columnIndex 0 to 5.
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
        })[state.recipeRow * 6 + state.columnIndex], 240, 235, 160, 0, 0, 0);
        if (state.recipeColumns > 1) {
            // Arrows on both sides bob 1 pixel on alternate frames.
            drawLayer(34, 208 + state.subState % 2, 163, false);
            drawLayer(33, 417 - state.subState % 2, 163, false);
        }
    }

    /**
     * Three rows 38 pixels apart: frame 48 as the base, then item i * 6 + page; page 5 is the top
     * grade.
     */
    private void drawSlots(int offsetX, int page) {
        for (int i = 0; i < 3; i++) {
            drawSpriteSet(state.itemFrames, state.layoutA, state.layoutFrames, offsetX + 268, 138 + i * 38, 48);
            drawSpriteSet(state.itemFrames, state.layoutA, state.layoutFrames, offsetX + 268, 138 + i * 38, i * 6 + page);
        }
    }

    /**
     * Recipe detail for item recipeIndex: rolling quality and element labels, materials with owned
     * and needed counts, and the coin cost.
     */
    private void drawRefineDetail() {
        prepareScreen();
        drawLayer(32, 200, 20, true);
        drawCoinCount(305, 320);
        graphics.setColor(0);
        drawText(new StringBuffer().append("炼制").append(itemNames[state.recipeIndex]).toString(), 320, 48, Graphics.HCENTER | Graphics.TOP, font2);
        drawText("品质：", 276, 91, 0, font2);
        drawText("属性：", 276, 117, 0, font2);
        drawText("需求材料：", 320, 156, Graphics.HCENTER | Graphics.TOP, font2);
        // Quality and element labels cycle with subState % 11 and % 7; each value after the first
        // appears twice in its list.
        drawShadowedText((new String[]{"黑", "绿", "绿", "蓝", "蓝", "紫", "紫", "橙", "橙", "红", "红"})[state.subState % 11], 320, 91, 0, 0xFFFFFF, 0xFF);
        drawShadowedText((new String[]{"无", "火", "火", "水", "水", "木", "木"})[state.subState % 7], 320, 117, 0, 0xFFFFFF, 0xFF);
        // recipe holds item id / count pairs followed by two more values; the loop stops before
        // those two, and the last one is the coin cost in hundreds. For example, {3, 2, 7, 1, x,
        // 5} gives two material rows and 500 coins.
        for (int i = 0; i < state.recipe.length - 2; i += 2) {
            // Material rows are 30 pixels apart, sprite at y 205 + 30k and text at y 180 + 30k.
            drawSpriteSet(state.itemFrames, state.layoutA, state.layoutFrames, 248, 205 + 30 * (i >> 1), state.recipe[i]);
            // '&' switches to the count colour and '#' back: red (colors[5]) when getEntryValue is
            // below the need, green (colors[1]) otherwise.
            drawColoredText(new StringBuffer().append(itemNames[state.recipe[i]]).append("& ").append(state.getEntryValue(state.recipe[i])).append("#/").append(state.recipe[i + 1]).toString(), 280, 180 + (i >> 1) * 30, 160, 0, state.getEntryValue(state.recipe[i]) < state.recipe[i + 1] ? colors[5] : colors[1], 0);
        }
        // Coin sprite 18 goes on the row after the materials, row 2 when there are two.
        drawSpriteSet(state.itemFrames, state.layoutA, state.layoutFrames, 248, 205 + (state.recipe.length - 2 >> 1) * 30, 18);
        drawText(new StringBuffer().append(state.recipe[state.recipe.length - 1] * 100).append("元宝").toString(), 280, 185 + (state.recipe.length - 2 >> 1) * 30, 0, font2);
    }

    /**
     * Artifact recipe: the same layout as drawRefineDetail for item 6 * recipeRow + 5, the top
     * grade of that row, with a fixed quality label.
     */
    private void drawRefineResult() {
        prepareScreen();
        drawLayer(32, 200, 20, true);
        drawCoinCount(305, 320);
        graphics.setColor(0);
        drawText(new StringBuffer().append("炼制").append(itemNames[6 * state.recipeRow + 5]).toString(), 320, 48, Graphics.HCENTER | Graphics.TOP, font2);
        drawText("品质：", 276, 91, 0, font2);
        drawText("属性：", 276, 117, 0, font2);
        drawText("需求材料：", 320, 156, Graphics.HCENTER | Graphics.TOP, font2);
        drawShadowedText("红", 320, 91, 0, 0xFFFFFF, 0xFF);
        drawShadowedText((new String[]{"无", "火", "火", "水", "水", "木", "木"})[state.subState % 7], 320, 117, 0, 0xFFFFFF, 0xFF);
        for (int i = 0; i < state.recipe.length - 2; i += 2) {
            drawSpriteSet(state.itemFrames, state.layoutA, state.layoutFrames, 248, 205 + 30 * (i >> 1), state.recipe[i]);
            drawColoredText(new StringBuffer().append(itemNames[state.recipe[i]]).append("& ").append(state.getEntryValue(state.recipe[i])).append("#/").append(state.recipe[i + 1]).toString(), 280, 180 + (i >> 1) * 30, 160, 0, state.getEntryValue(state.recipe[i]) < state.recipe[i + 1] ? colors[5] : colors[1], 0);
        }
        drawSpriteSet(state.itemFrames, state.layoutA, state.layoutFrames, 248, 205 + (state.recipe.length - 2 >> 1) * 30, 18);
        drawText(new StringBuffer().append(state.recipe[state.recipe.length - 1] * 100).append("元宝").toString(), 280, 185 + (state.recipe.length - 2 >> 1) * 30, 0, font2);
    }

    /**
     * Shows state.currentEntry with its element frame; an exception from the frame draw is
     * printed, and the item sprite and name are still drawn.
     */
    private void drawObtainedItem() {
        prepareScreen();
        drawLayer(21, 200, 20, true);
        graphics.setColor(0);
        drawText("获得装备", 320, 40, Graphics.HCENTER | Graphics.TOP, font2);
        try {
            drawSpriteSet(state.itemFrames, state.layoutA, state.layoutFrames, 268, 205, 48 + state.currentEntry.element);
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("Canvas refineItem = ").append(state.currentEntry).toString());
        }
        drawSpriteSet(state.itemFrames, state.layoutA, state.layoutFrames, 268, 205, state.currentEntry.moveMode);
        drawItemName(state.currentEntry.moveMode, state.currentEntry.quality, 305, 180);
    }

    /**
     * Artifact list: the three top-grade items in quality-5 colour, the box at recipeRow and its
     * description.
     */
    private void drawArtifactRefine() {
        prepareScreen();
        drawLayer(35, 200, 20, true);
        graphics.setColor(0);
        drawText("炼制神器", 320, 40, Graphics.HCENTER | Graphics.TOP, font2);
        drawSlots(0, 5);
        graphics.setClip(0, 0, 640, 360);
        for (int i = 0; i < 3; i++) {
            drawItemName((byte) (i * 6 + 5), (byte) 5, 300, 115 + i * 38);
        }
        drawBlinkBox(267, 122 + state.recipeRow * 38, 40, 36);
        drawColoredText((new String[]{
                "齐天如意棒：创世元灵用过的武器，轻松消灭一切敌人。",
                "齐天幌金带：创世元灵用过的腰带，轻松防御一切攻击。",
                "齐天玲珑冠：创世元灵用过的头冠，使人拥有无尽生命。"
        })[state.recipeRow], 240, 235, 160, 0, 0, 0);
        drawCoinCount(305, 320);
    }

    /**
     * Dismantle sequence, one stage per call: 0 shows the item for four frames, 1 plays the
     * breakdown frames, 2 lists the materials. Stages 0 and 1 move on by themselves, so the screen
     * advances simply by being painted.
     */
    private void drawDismantle() {
        switch (state.dismantleStage) {
            case 0:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 640, 360);
                Actor item = (Actor) GameState.itemAt(state.deckCards, state.cellIndex);
                drawSpriteSet(state.itemFrames, state.layoutA, state.layoutFrames, 320, 180, 48 + item.element);
                drawSpriteSet(state.itemFrames, state.layoutA, state.layoutFrames, 320, 180, item.moveMode);
                // The item stays on screen for four frames (cleanupStep 0 to 3) before the breakdown
                // animation starts.
                if (state.cleanupStep < 3) {
                    state.cleanupStep++;
                } else {
                    state.cleanupStep = 0;
                    state.dismantleStage = 1;
                }
                break;
            case 1:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 640, 360);
                // Runs until the cell count for this frame is reached.
                for (int i = 0; ; ++i) {
                    // count the material slots in use (100 marks an empty slot)
                    byte materialKinds = 0;
                    // priceList entries equal to 100 are empty slots; the count is taken again on
                    // each pass.
                    for (int j = 0; j < state.priceList.length; j++) {
                        if (state.priceList[j] != 100) {
                            materialKinds++;
                        }
                    }
                    // The frame gives length / 12 cells per material kind; a 108-short frame with
                    // two kinds draws 18 cells.
                    if (i >= this.state.layoutBFrames[state.stepIndices[state.cleanupStep]].length / 12 * materialKinds) {
                        break;
                    }
                    // Cells whose first value is above 2 show the material: sheet cell 3 +
                    // (priceList[i / 9] - 55), so cell i belongs to slot i / 9 and a material id
                    // of 57 gives cell 5.
                    drawSpriteCell(imageSet, this.state.layoutBFrames[state.stepIndices[state.cleanupStep]][i << 2] > 2 ? 3 + (byte) (this.state.priceList[i / 9] - 55) : this.state.layoutBFrames[state.stepIndices[state.cleanupStep]][i << 2], this.state.layoutBFrames[state.stepIndices[state.cleanupStep]][(i << 2) + 1], 320, this.state.layoutBFrames[state.stepIndices[state.cleanupStep]][(i << 2) + 2], 180 + this.state.layoutBFrames[state.stepIndices[state.cleanupStep]][(i << 2) + 3], true, this.state.layoutB, this.state.itemFrames);
                }
                // One step of stepIndices is drawn per frame; after the last step the sequence
                // restarts at step 0 and the result screen (phase 2) follows.
                if (state.cleanupStep < state.stepIndices.length - 1) {
                    state.cleanupStep++;
                } else {
                    state.cleanupStep = 0;
                    state.dismantleStage = 0;
                    state.dismantleStage = 2;
                }
                break;
            case 2:
                prepareScreen();
                drawLayer(21, 200, 20, true);
                graphics.setColor(0);
                drawText("获得材料", 320, 40, Graphics.HCENTER | Graphics.TOP, font2);
                // Materials 50 pixels apart with their counts from rewardList; empty slots leave
                // their row blank.
                for (int i = 0; i < state.priceList.length; i++) {
                    if (state.priceList[i] != 100) {
                        drawSpriteSet(state.itemFrames, state.layoutA, state.layoutFrames, 260, 150 + i * 50, state.priceList[i]);
                        drawItemName(state.priceList[i], (byte) 0, 290, 130 + i * 50);
                        drawText(new StringBuffer().append("  X  ").append(state.rewardList[i]).toString(), 340, 130 + i * 50, Graphics.LEFT | Graphics.TOP, font2);
                    }
                }
            default:
        }
    }

    /**
     * Rows 37 pixels apart from y 118, shifted by offset rows; only rows strictly between 81 and
     * 231 are drawn, which is four rows. detailed shows prices, otherwise sale values.
     */
    private void drawItemList(ObjectList list, int x, int y, int w, int h, int extraA, int extraB, int extraC, int offset, boolean detailed) {
        for (int i = 0; i < list.size; i++) {
            Actor item = (Actor) list.get(i);
            if (118 + i * 37 + offset * 37 > 81 && 118 + i * 37 + offset * 37 < 231) {
                if (item.moveMode < 18) {
                    drawSpriteSet(state.itemFrames, state.layoutA, state.layoutFrames, 238, 118 + i * 37 + offset * 37, 48 + item.element);
                }
                drawSpriteSet(state.itemFrames, state.layoutA, state.layoutFrames, 238, 118 + i * 37 + offset * 37, item.moveMode);
                graphics.setColor(colors[item.quality]);
                // The name sits 26 pixels above the row centre, and the price starts one cell
                // width per name character past x 292.
                drawText(new StringBuffer().append(itemNames[item.moveMode]).append("   ").toString(), 284, i * 37 + 92 + offset * 37, 0, font2);
                graphics.setColor(0);
                if (detailed) {
                    if (state.screenId == 40) {
                        // On screen 40 the detailed price is twice item.price.
                        drawText(new StringBuffer().append(item.price << 1).append("  元宝").toString(), 292 + charWidth * itemNames[item.moveMode].length(), i * 37 + 92 + offset * 37, 0, font2);
                    } else {
                        drawText(new StringBuffer().append(item.price).append("  元宝").toString(), 292 + charWidth * itemNames[item.moveMode].length(), i * 37 + 92 + offset * 37, 0, font2);
                    }
                } else {
                    drawText(new StringBuffer().append(item.hp).append("  元宝").toString(), 292 + charWidth * itemNames[item.moveMode].length(), i * 37 + 92 + offset * 37, 0, font2);
                }
                // Stack counts show only on the sell column.
                if (item.speedX > 1 && state.columnIndex != 0) {
                    drawShadowedText(new StringBuffer().append("").append(item.speedX).toString(), 253, 118 + i * 37 + offset * 37, Graphics.RIGHT | Graphics.BOTTOM, 0xFFFFFF, 0xFF);
                }
            }
        }
        graphics.setClip(0, 0, 640, 360);
        // The box follows state.cellIndex with no scroll offset, while the detail below uses
        // state.cursor.
        drawBlinkBox(238, 118 + state.cellIndex * 37 - 17, 40, 36);
        if (GameState.itemAt(list, state.cursor) != null) {
            drawItemDetail((Actor) GameState.itemAt(list, state.cursor), 230, 270, 320, 40);
        } else {
            graphics.setColor(0xFF0000);
            drawText("无物品", 320, 260, Graphics.HCENTER | Graphics.TOP, font2);
        }
    }

    /**
     * Loading screen: the bar image slides in from the left as loadStep goes from 0 to 10, with
     * the percentage and a tip.
     */
    private void drawLoading(int frame) {
        // loadStep counts tenths, so 7 gives 70 percent.
        int percent = state.loadStep * 100 / 10;
        // Anchor 40 is RIGHT | BOTTOM, so the image's right edge sits at loadStep * 64 and the
        // bar grows in from the left.
        graphics.drawImage(state.backgroundImage, state.loadStep * 640 / 10, 320, Graphics.RIGHT | Graphics.BOTTOM);
        graphics.setColor(0xFFB208);
        drawText(new StringBuffer().append("数据读取").append(percent).append("%").toString(), 320, 340, Graphics.HCENTER | Graphics.BOTTOM, font2);
        drawColoredText(tips[tipIndex], 40, 50, 560, 0xFFFFFF, 0, 0);
    }

    /**
     * Quest entries 30 pixels apart in a five-row window, coloured by their quest state, with the
     * highlight bar at cellIndex.
     */
    private void drawDetailLines(int first, int second, int third, int scroll) {
        drawTitleBar(246, 111 + state.cellIndex * 30);
        // The clip holds five rows of 30 pixels; scroll moves the rows inside it.
        graphics.setClip(200, 115, 240, 150);
        // This parses as (lastKey - 5) >> 2, so each group of four lastKey values from 5 upward
        // picks one entry; lastKey 13 picks entry 2.
        for (int i = 0; i < mapData[state.columnIndex][state.lastKey - 5 >> 2].length; i++) {
            graphics.setColor(highlightColors[state.getQuestState(state.columnIndex, (byte) ((state.lastKey - 5) >> 2), (byte) i)]);
            drawText(mapData[state.columnIndex][state.lastKey - 5 >> 2][i][0], 320, 115 + i * 30 + scroll * 30, Graphics.HCENTER | Graphics.TOP, font2);
        }
        graphics.setClip(0, 0, 640, 360);
    }

    /**
     * Highlight bar: interface layer 19 at the given point.
     */
    private void drawTitleBar(int x, int y) {
        drawLayer(19, x, y, false);
    }

	/* dialog text rendering --------------------------------------------- */

	private void drawBlinkBox(int x, int y, int w, int h) {
		// Blinks on a three-frame cycle, shown while subState % 3 is 0 or 1; the two nested
		// rectangles centred on x, y make a 2-pixel border.
		graphics.setColor(colors[2]);
		if (state.subState % 3 < 2) {
			graphics.drawRect(x - w / 2, y - h / 2, w, h);
			graphics.drawRect(x - (w - 2) / 2, y - (h - 2) / 2, w - 2, h - 2);
		}
	}

	/**
	 * Draws interface layer index: groups of four {cell, transform, x, y} from interfaceFrames,
	 * placed at offX, offY. blackFill first paints the 240x320 centre panel in one solid colour.
	 */
	final void drawLayer(int index, int offX, int offY, boolean blackFill) {
		if (blackFill) {
			graphics.setColor(16709030);
			graphics.fillRect(200, 20, 240, 320);
		}
		for (int i = 0; i < state.interfaceFrames[index].length / 4; ++i) {
			drawSpriteCell(imageSet,
					state.interfaceFrames[index][i << 2],
					state.interfaceFrames[index][(i << 2) + 1],
					offX, state.interfaceFrames[index][(i << 2) + 2],
					offY + state.interfaceFrames[index][(i << 2) + 3], true,
					state.interfaceSpriteData, state.bgImages);
		}
	}

	/**
	 * layoutData[index] holds groups of four {part, transform, dx, dy}; each part names a
	 * five-short record {sheet, sx, sy, w, h} in spriteData, so part 3 reads spriteData[15] to
	 * [19].
	 */
	final void drawSpriteSet(Image[] sheets, short[] spriteData, short[][] layoutData,
			int offX, int offY, int index) {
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

	/**
	 * Draws the player's icon set centred, then the overlay, and raises alpha by 51 while below
	 * 255, so from 0 it takes five calls to reach 255.
	 */
	final void drawTitle() {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 640, 360);
		for (int i = 0; i < state.player.iconFrames[0].length / 4; ++i) {
			drawSpriteCell(imageSet,
					state.player.iconFrames[0][i << 2],
					state.player.iconFrames[0][(i << 2) + 1],
					314, state.player.iconFrames[0][(i << 2) + 2],
					173 + state.player.iconFrames[0][(i << 2) + 3], true,
					state.player.iconRects, state.player.iconImages);
		}
		drawOverlay();
		if (state.alpha < 255) state.alpha += 51;
	}

	/**
	 * Reads the five-short record of cell and draws that region through the camera's renderer at
	 * offX + dstX, dstY.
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

	/**
	 * Opens a dialog: lays out the text 620 pixels wide and restarts the reveal; mode decides
	 * where drawPrompt puts it.
	 */
	final void startText(String text, byte mode) {
		message = text;
		layoutText(message, 620);
		dialogState = mode;
		counters[0] = counters[1] = 0;
	}

	/**
	 * Draws the open dialog each frame and widens its reveal by one cell.
	 */
	private void drawPrompt() {
		if (message == null) return;
		int y = 302;
		// Modes -1 and -2 draw mid-screen; any other mode uses the bottom band.
		if (dialogState == -1 || dialogState == -2) {
			y = 153;
			if (dialogState != -2) {
				drawTileRow(0, 140);
				drawShadowedText("点击屏幕继续", 320, 133, Graphics.HCENTER | Graphics.TOP, 0, 0xFFFFFF);
			}
			if (dialogState == -2) {
				drawShadowedText("点击屏幕继续", 320, 340, 0, 0xFFFFFF, 0);
			}
		} else {
			for (int i = 0; i < 11; ++i) {
				graphics.drawImage(state.selectorImage, i * 60, 355, Graphics.LEFT | Graphics.BOTTOM);
			}
			drawShadowedText("点击屏幕继续", 320, 280, Graphics.HCENTER | Graphics.TOP, 0, 0xFFFFFF);
		}
		// Reveal the two lines left to right, one after the other.
		if (counters[0] == 0) {
			// At 12 pixels per frame a line reaches 620 after 53 frames, then the next line
			// starts; from 2 on no reveal clip is applied.
			graphics.setClip(10, y, 10 + counters[1], lineHeight + 1);
		} else if (counters[0] == 1) {
			graphics.setClip(10, y, 620, lineHeight + 1);
			drawPages(10, y, 2, true);
			graphics.setClip(10, y + rowPitch, 10 + counters[1], lineHeight + 1);
		}
		drawPages(10, y, 2, true);
		// counters[0] keeps rising past 2 each time counters[1] wraps, which still counts as fully
		// shown.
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
		// The first tap finishes the reveal. Later taps step firstLine by two lines until the last
		// page, then clear the dialog and release locked.
		if (counters[0] < 2) {
			counters[0] = 2;
			counters[1] = 0;
		} else if (firstLine < lineCount - 2) {
			counters[0] = 0;
			counters[1] = 0;
			firstLine += 2;
		} else {
			// Closing clears message, so drawPrompt stops and taps are recorded again.
			counters[0] = counters[1] = 0;
			firstLine = -1;
			message = null;
			lineCount = 0;
			if (locked) locked = false;
		}
	}

	/**
	 * Draws pageCount laid-out rows from firstLine at x, y; with doColor false the caller's colour
	 * stays and colour entries are ignored.
	 */
	private void drawPages(int x, int y, int pageCount, boolean doColor) {
		int n = pageLayout.length;
		// firstLine is the first line shown. Rows are spaced by rowPitch and stop at the end of
		// pageLayout.
		for (int row = 0; row < pageCount && firstLine + row < n; ++row) {
			int base = firstLine + row;
			for (int i = 0; i < pageLayout[base].length; i += 2) {
				// A -1 entry carries a colour index, any other entry a run index with its x
				// offset.
				if (pageLayout[base][i] == -1) {
					if (doColor) graphics.setColor(tagColors[pageLayout[base][i + 1]]);
				} else {
					drawText(textRuns[pageLayout[base][i]],
							pageLayout[base][i + 1] + x, y + rowPitch * row, Graphics.LEFT | Graphics.TOP, font2);
				}
			}
		}
	}

	/** Pre-tokenize the raw dialog string into colored glyph runs. */
	final void layoutText(String src, int areaWidth) {
		// The text must fit in 40 lines and 80 runs.
		pageBuilder = new short[40][];
		StringBuffer[] glyphs = new StringBuffer[80];
		short colorRun = 0;
		short x = 0;
		lineCount = 0;
		int glyphIdx = 0;
		short srcLen = (short) src.length();
		short curColor = 0;
		charAdvance = (short) charWidth;
		rowPitch = (short) (lineHeight + (68 - lineHeight * 3) / 2);
		// Each line opens with a colour entry; the first line starts with colour 0.
		appendLayoutEntry(-1, (short) 0, pageBuilder[lineCount]);
		int i = 0;
		while (i < srcLen) {
			// A tag closes the current run first: it is stored at x, and x moves 6 pixels per
			// ASCII character and 12 per other character.
			if (src.charAt(i) == '<') {
				if (glyphIdx != 0) {
					appendLayoutEntry(colorRun, x, pageBuilder[lineCount]);
					++colorRun;
					for (int k = 0; k < glyphs[colorRun - 1].toString().length(); ++k) {
						x = (short) (x + (glyphs[colorRun - 1].toString().charAt(k) < 128 ? 6 : 12));
					}
				}
				// next is the closing '>'; the tag's code is the character right after '<'.
				int next = src.indexOf('>', i);
				for (byte code = 0; code < tagChars.length; ++code) {
					if (tagChars[code] != src.charAt(i + 1)) continue;
					// Codes 0 to 7 set the colour for the rest of the text and for lines opened
					// later.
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
						x = (short) (areaWidth - font.stringWidth(src.substring(i + 3, src.indexOf("<回", i + 3))) >> 1);
					}
					break;
				}
				i = next;
				i += 1;
				glyphIdx = 0;
			} else {
				// Plain character: added to the current run, then the run is measured from x.
				if (glyphs[colorRun] == null) glyphs[colorRun] = new StringBuffer();
				glyphs[colorRun].append(src.charAt(i));
				// If it would pass areaWidth, the character is taken back, the run closed and a
				// new line opened; i is not advanced, so the same character starts the next line.
				if (x + font.stringWidth(glyphs[colorRun].toString()) > areaWidth) {
					glyphs[colorRun].deleteCharAt(glyphs[colorRun].length() - 1);
					appendLayoutEntry(colorRun, x, pageBuilder[lineCount]);
					++colorRun;
					++lineCount;
					x = 0;
					appendLayoutEntry(-1, curColor, pageBuilder[lineCount]);
				} else {
					// The last character closes its run and the line.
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
		// A text that ends with a tag after its last words leaves that line open; count it too.
		if (x > 0 && pageBuilder[lineCount] != null) ++lineCount;
		// Copies only the used lines and runs into arrays of exact size.
		short[][] finalBuilder = new short[lineCount][];
		for (i = 0; i < lineCount; ++i) finalBuilder[i] = pageBuilder[i];
		String[] finalGlyphs = new String[colorRun];
		for (i = 0; i < colorRun; ++i) finalGlyphs[i] = glyphs[i].toString();
		pageBuilder = null;
		textRuns = null;
		pageLayout = null;
		textRuns = finalGlyphs;
		pageLayout = finalBuilder;
		firstLine = 0;
	}

	/** Append a (glyph|-1, value) pair to the temp line. */
	private void appendLayoutEntry(int glyph, short color, short[] line) {
		// Grows the line by one pair by copying it; the result is stored in
		// pageBuilder[lineCount], so callers pass that same line.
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
		pageBuilder[lineCount] = next;
	}

	// '#', '&', '*' switch to colorA/B/C; '|' jumps to the next line.
	private int drawColoredText(String src, int x, int y, int areaWidth,
			int colorA, int colorB, int colorC) {
		// Fixed grid: 160 pixels give 13 cells of 12 and an indent of 2 that centres the grid.
		int charsPerLine = areaWidth / charWidth;
		int indent = areaWidth % charWidth / 2;
		StringBuffer buf = new StringBuffer(src);
		int maxLine = 0;
		try {
			// skip shifts the grid position of later characters: each colour marker subtracts one
			// so it takes no cell.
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
					// A '|' jumps to the start of the next row: at position 5 with 13 cells per
					// row, skip grows by 7 and the next character lands on position 13, row 1
					// column 0; at a row start it takes no cell.
					if ((i + skip) % charsPerLine != 0) {
						skip += charsPerLine - (i + skip) % charsPerLine - 1;
					} else {
						--skip;
					}
				} else {
					// Every character takes one cell whatever its width, and rows are lineHeight +
					// 1 apart.
					maxLine = (i + skip) / charsPerLine;
					drawText(String.valueOf(ch),
							x + indent + (i + skip) % charsPerLine * charWidth,
							y + (lineHeight + 1) * ((i + skip) / charsPerLine),
							Graphics.LEFT | Graphics.TOP, font2);
				}
			}
		} catch (Exception ignored) {}
		// Returns the rows used, 1 for a one-row text; any exception while drawing is swallowed
		// and the rows reached so far are returned.
		return maxLine + 1;
	}

	/* sprite animation -------------------------------------------------- */

	public final void updateSprites(int spriteGroup) {
		// Byte 0 of each script picks how its table is drawn: 0 still sprites, 1 a looping
		// animation, 2 a tiled block, 3 a tiled block that scrolls sideways.
		for (int i = 0; i < state.scripts[spriteGroup].length; ++i) {
			switch (state.scripts[spriteGroup][i][0]) {
				case 0:
					// sprites drawn only when inside the camera view
					short[][] grid = state.actionTables[spriteGroup][i];
					for (int j = 0; j < grid.length; ++j) {
						// Culls by the shown size first; drawSprite then tests again before
						// drawing.
						if (GameUtils.rectsIntersect(grid[j][2], grid[j][3],
								grid[j][2] + shownWidth(grid[j][1],
										state.spawnData[grid[j][0]][3],
										state.spawnData[grid[j][0]][4]),
								grid[j][3] + shownHeight(grid[j][1],
										state.spawnData[grid[j][0]][3],
										state.spawnData[grid[j][0]][4]),
								imageSet.cameraX, imageSet.cameraY,
								imageSet.cameraX + imageSet.viewWidth,
								imageSet.cameraY + imageSet.viewHeight)) {
							drawSprite(grid[j][0], grid[j][2], grid[j][3], grid[j][1]);
						}
					}
					break;
				case 1: {
					// animation: cycles through the entries, each held for its frame count
					byte[] script = state.scripts[spriteGroup][i];
					short[][] sprites = state.actionTables[spriteGroup][i];
					// Draws the current entry, then counts frames toward its hold time.
					drawSprite(sprites[script[1]][0], sprites[script[1]][2], sprites[script[1]][3], sprites[script[1]][1]);
					// script[1] is the current entry and script[2] counts frames held. sprites[k][4] is how many
					// frames that entry is shown.
					if (++script[2] == sprites[script[1]][4]) {
						script[2] = 0;
						// Wraps to the first entry after the last one.
						if (++script[1] > sprites.length - 1) script[1] = 0;
					}
					break;
				}
				case 2: {
					// repeating background tiles
					byte[] script = state.scripts[spriteGroup][i];
					short[][] sprites = state.actionTables[spriteGroup][i];
					for (int j = 0; j < sprites.length; ++j) {
						// tileWidth and tileHeight hold the tile width and height for
						// this target.
						tileWidth = shownWidth(sprites[j][1], state.spawnData[sprites[j][0]][3],
								state.spawnData[sprites[j][0]][4]);
						tileHeight = shownHeight(sprites[j][1], state.spawnData[sprites[j][0]][3],
								state.spawnData[sprites[j][0]][4]);
						// script[1] is the column count and script[2] the row count of the tiled block.
						for (int row = 0; row < script[2]; ++row) {
							for (int col = 0; col < script[1]; ++col) {
								drawSprite(sprites[j][0], sprites[j][2] + col * tileWidth,
										sprites[j][3] + row * tileHeight, sprites[j][1]);
							}
						}
					}
					break;
				}
				case 3: {
					// horizontally scrolling tiles that wrap by one tile width
					byte[] script = state.scripts[spriteGroup][i];
					short[][] sprites = state.actionTables[spriteGroup][i];
					for (int j = 0; j < sprites.length; ++j) {
						tileWidth = shownWidth(sprites[j][1], state.spawnData[sprites[j][0]][3],
								state.spawnData[sprites[j][0]][4]);
						tileHeight = shownHeight(sprites[j][1], state.spawnData[sprites[j][0]][3],
								state.spawnData[sprites[j][0]][4]);
						// script[3] is the step per frame. Once a tile moves one tile width past anchor
						// sprites[j][4], it jumps back by one width so the strip loops.
						sprites[j][2] = (short) (sprites[j][2] + script[3]);
						// Example: tile width 32, anchor 0, step -2: x runs 0, -2, ... -32, which
						// is at or below -32, so it jumps back to 0.
						if (script[3] < 0) {
							sprites[j][2] = (short) (sprites[j][2] <= sprites[j][4] - tileWidth
									? sprites[j][2] + tileWidth : sprites[j][2]);
						} else if (script[3] > 0) {
							sprites[j][2] = (short) (sprites[j][2] >= sprites[j][4] + tileWidth
									? sprites[j][2] - tileWidth : sprites[j][2]);
						}
						for (int row = 0; row < script[2]; ++row) {
							for (int col = 0; col < script[1]; ++col) {
								drawSprite(sprites[j][0], sprites[j][2] + col * tileWidth,
										sprites[j][3] + row * tileHeight, sprites[j][1]);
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
	 * shownHeight returns the matching height.
	 */
	private static short shownWidth(int type, short a, short b) {
		switch (type) {
			case 4: case 5: case 6: case 7:
				a = b;
				return a;
			default:
				return a;
		}
	}

	private static short shownHeight(int type, short a, short b) {
		switch (type) {
			case 4: case 5: case 6: case 7:
				b = a;
				return b;
			default:
				return b;
		}
	}

	/**
	 * Draws sprite id from spawnData at world position x, y with transform type if its box meets
	 * the camera view; toScreenX and toScreenY turn world into screen coordinates.
	 */
	private void drawSprite(int id, int x, int y, int type) {
		// Uses the drawer reached through state.context.
		ImageDrawer renderer = state.context.imageDrawer;
		// spawnData rows are {image index, sx, sy, w, h}.
		Image image = state.spriteImages[state.spawnData[id][0]];
		short sx = state.spawnData[id][1];
		short sy = state.spawnData[id][2];
		short w = state.spawnData[id][3];
		short h = state.spawnData[id][4];
		boolean visible = false;
		// transforms 4..7 rotate by 90 degrees, so width and height swap
		if (type < 4) {
			if (GameUtils.rectsIntersect(x, y, x + w, y + h,
					renderer.viewport.cameraX, renderer.viewport.cameraY,
					renderer.viewport.cameraX + renderer.viewport.viewWidth,
					renderer.viewport.cameraY + renderer.viewport.viewHeight)) {
				visible = true;
			}
		} else if (GameUtils.rectsIntersect(x, y, x + h, y + w,
				renderer.viewport.cameraX, renderer.viewport.cameraY,
				renderer.viewport.cameraX + renderer.viewport.viewWidth,
				renderer.viewport.cameraY + renderer.viewport.viewHeight)) {
			visible = true;
		}
		if (visible) {
			renderer.graphics.drawRegion(image, sx, sy, w, h, type,
					renderer.viewport.toScreenX(x), renderer.viewport.toScreenY(y), Graphics.LEFT | Graphics.TOP);
		}
	}

	/* canvas rendering passes ------------------------------------------- */

	final void clearScreen() {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 640, 360);
	}

	// 以 state.alpha 为透明度的黑色遮罩
	final void drawOverlay() {
		// One 640-pixel row is reused for all 360 rows. Its RGB is 0, and its alpha is the top
		// byte taken from state.alpha.
		if (state.colorBuffer == null) state.colorBuffer = new int[640];
		for (int i = 0; i < state.colorBuffer.length; ++i) {
			state.colorBuffer[i] = 0;
			state.colorBuffer[i] |= state.alpha << 24;
		}
		for (int i = 0; i < 360; ++i) {
			graphics.drawRGB(state.colorBuffer, 0, 640, 0, i, 640, 1, true);
		}
	}

	/**
	 * Counts decimal digits: 0 gives 0 and 47 gives 2; a negative value counts its magnitude
	 * because Java division truncates toward zero.
	 */
	public static int countDigits(int value) {
		int count = 0;
		while (value != 0) {
			value /= 10;
			++count;
		}
		return count;
	}

	/**
	 * Draws value from a strip of digit glyphs w pixels wide: each digit is shown by clipping one
	 * w by h cell and shifting the strip left by w * digit. Cells sit w + 1 apart.
	 */
	public final void drawNumber(int value, int digits, int x, int y,
			int w, int h, Image sheet, int slotCount, int pad, boolean restoreClip) {
		if (digits != 0) {
			for (int i = 0; i < digits; ++i) {
				// Drops the digits already drawn; value / 10^(remaining - 1) is then the next
				// digit, so 47 gives 4 and then 7.
				value = value % pow10(10, digits - i);
				if (digits - 1 != 0) {
					// (slotCount - digits) / 2 * w centres the number within slotCount cells;
					// callers here pass slotCount equal to digits, so it is 0.
					graphics.setClip(x + (w + 1) * i + (slotCount - digits) / 2 * w,
							y, w, h);
					imageDrawer.drawImage(sheet,
							0 - w * (value / pow10(10, digits - i - 1)) + x + (w + 1) * i + (slotCount - digits) / 2 * w,
							y, 0, Graphics.LEFT | Graphics.TOP);
				} else {
					graphics.setClip(x + (w + 1) * i + slotCount / 2 * w, y, w, h);
					imageDrawer.drawImage(sheet,
							0 - w * (value / pow10(10, digits - i - 1)) + x + (w + 1) * i + slotCount / 2 * w,
							y, 0, Graphics.LEFT | Graphics.TOP);
				}
			}
		} else {
			// Zero has no digits, so the unshifted strip shows its first cell, the glyph for 0.
			graphics.setClip(x + (slotCount - digits) / 2 * w, y, w, h);
			imageDrawer.drawImage(sheet, x + 0 + (slotCount - digits) / 2 * w, y, 0, Graphics.LEFT | Graphics.TOP);
		}
		// Without restoreClip the clip stays on the last cell drawn.
		if (restoreClip) graphics.setClip(0, 0, 640, 360);
	}

	// 10 的 exp 次幂；base 未被使用。
	private static int pow10(int base, int exp) {
		int result = 1;
		if (exp == 0) return 1;
		// A negative exp also returns 1.
		if (exp > 0) {
			for (int i = 0; i < exp; ++i) result *= 10;
		}
		return result;
	}

	/* MIDP input ------------------------------------------------------- */

	protected final void keyPressed(int keyCode) {
		// Keys are ignored on screens 0, 1 and 3, and otherwise reach Input only while the script
		// runner is enabled or the canvas is locked.
		if (state.screenId == 0 || state.screenId == 1 || state.screenId == 3) return;
		if (state.scriptRunner.enabled || locked) Input.pressKey(keyCode);
	}

	/**
	 * Releases are forwarded on every screen and in every state, so a key pressed before a lock or
	 * screen change is still released.
	 */
	protected final void keyReleased(int keyCode) {
		Input.releaseKey(keyCode);
	}

	// 切到后台时清空按键状态并暂停。
	public final void hideNotify() {
		// Screens 0, 1 and 3 do not pause.
		if (state.screenId == 3 || state.screenId == 0 || state.screenId == 1) return;
		Input.reset();
		Input.release();
		// hidden makes paint show the pause screen and updateZoneSet switch to set 34.
		hidden = true;
		state.musicPlayer.stop();
	}

	// Forwards the key bound to the touched item, but only the keys the current screen mode accepts;
	// choosing the already selected option presses 327712 instead (65536 on mode 10)
	private void applyZone(int index){
		// Each zone is {x, y, w, h, code}; element 4 is the code forwarded or stored.
		if(hidden){
			// While hidden only code 131072 gets through.
			if(Input.zones[zoneSet][index][4] == 131072)
				Input.press(Input.zones[zoneSet][index][4]);
		} else {
			switch(state.screenId){
			// Screens that take only 65536 and 131072.
			case 2:
			case 15:
			case 17:
			case 22:
			case 31:
			case 35:
			case 43:
				if((Input.zones[zoneSet][index][4] == 65536) | (Input.zones[zoneSet][index][4] == 131072))
					Input.press(Input.zones[zoneSet][index][4]);
				break;
			case 5:
				if((Input.zones[zoneSet][index][4] == 65536) | (Input.zones[zoneSet][index][4] == 131072) | (Input.zones[zoneSet][index][4] == 16400)
				 | (Input.zones[zoneSet][index][4] == 32832) | (Input.zones[zoneSet][index][4] == 327712) | (Input.zones[zoneSet][index][4] == 131072))
					Input.press(Input.zones[zoneSet][index][4]);
				break;
			case 7:
				if(state.player.hero.flipped){
					// In modes 7 and 8 the hero.flipped flag bypasses the key filter entirely. The code
					// is stored as actionMenuCursor, and any non-negative value is forwarded as is. A
					// negative code is replaced by a 327712 press, so actionMenuCursor keeps the
					// negative value.
					state.actionMenuCursor = Input.zones[zoneSet][index][4];
					if(state.actionMenuCursor >= 0){
						Input.press(Input.zones[zoneSet][index][4]);
						break;
					}
					Input.press(327712);
					break;
				}
				// Map screen without hero.flipped: only 65536, 131072 and 32 get through.
				if((Input.zones[zoneSet][index][4] == 65536) | (Input.zones[zoneSet][index][4] == 131072) | (Input.zones[zoneSet][index][4] == 32)){
					Input.press(Input.zones[zoneSet][index][4]);
					break;
				}
				break;
			case 8:
				if(state.player.hero.flipped){
					state.actionMenuCursor = Input.zones[zoneSet][index][4];
					if(state.actionMenuCursor >= 0){
						Input.press(Input.zones[zoneSet][index][4]);
						break;
					}
					Input.press(327712);
					break;
				}
				// Without hero.flipped, mode 8 forwards a wider set of codes than mode 7. Any other code
				// is silently dropped, and no selection is stored.
				if((Input.zones[zoneSet][index][4] == 65536) | (Input.zones[zoneSet][index][4] == 131072) | (Input.zones[zoneSet][index][4] == 1) | (Input.zones[zoneSet][index][4] == 2) | (Input.zones[zoneSet][index][4] == 8) | (Input.zones[zoneSet][index][4] == 32) | (Input.zones[zoneSet][index][4] == 128) | (Input.zones[zoneSet][index][4] == 512) | (Input.zones[zoneSet][index][4] == 16400) | (Input.zones[zoneSet][index][4] == 32832) | (Input.zones[zoneSet][index][4] == 4100) | (Input.zones[zoneSet][index][4] == 8448)){
					Input.press(Input.zones[zoneSet][index][4]);
					break;
				}
				break;
			case 10:
				// System menu: codes other than 65536 and 131072 are menu rows stored in
				// systemMenuCursor.
				if((Input.zones[zoneSet][index][4] == 65536) | (Input.zones[zoneSet][index][4] == 131072)){
					Input.press(Input.zones[zoneSet][index][4]);
					break;
				}
				// Unlike the other selection modes, a repeat choice here presses 65536 rather than
				// 327712. The comparison runs against the previous systemMenuCursor, before the assignment
				// below overwrites it.
				if(state.systemMenuCursor == Input.zones[zoneSet][index][4])
					Input.press(65536);
				state.systemMenuCursor = (byte) Input.zones[zoneSet][index][4];
				break;
			case 11:
				// Status screen: codes other than these three are page numbers stored in
				// columnIndex.
				if((Input.zones[zoneSet][index][4] == 131072) | (Input.zones[zoneSet][index][4] == 16400) | (Input.zones[zoneSet][index][4] == 32832)){
					Input.press(Input.zones[zoneSet][index][4]);
					break;
				}
				// The repeat choice is detected against the old columnIndex value and still falls
				// through to the store, which rewrites the same value.
				if(state.columnIndex == Input.zones[zoneSet][index][4])
					Input.press(327712);
				state.columnIndex = (byte) Input.zones[zoneSet][index][4];
				break;
			case 12:
				// Equipment screen: other codes select equipRow.
				if((Input.zones[zoneSet][index][4] == 65536) | (Input.zones[zoneSet][index][4] == 131072)){
					Input.press(Input.zones[zoneSet][index][4]);
					break;
				}
				if(state.equipRow == Input.zones[zoneSet][index][4])
					Input.press(327712);
				state.equipRow = (byte) Input.zones[zoneSet][index][4];
				break;
			case 13:
				// With the canvas locked, only 32 passes.
				if(locked){
					if(Input.zones[zoneSet][index][4] == 32)
						Input.press(Input.zones[zoneSet][index][4]);
					break;
				}
				// Mode 13 has three layers. With no prompt open, the slot grid is used. With
				// inspecting or identifyOpen but not sellOpen, the code picks popupChoice. With sellOpen, only
				// navigation codes pass.
				if(!state.inspecting && !state.sellOpen && !state.identifyOpen){
					if((Input.zones[zoneSet][index][4] == 65536) | (Input.zones[zoneSet][index][4] == 131072) | (Input.zones[zoneSet][index][4] == 16400) | (Input.zones[zoneSet][index][4] == 32832) | (Input.zones[zoneSet][index][4] == 4100) | (Input.zones[zoneSet][index][4] == 8448)){
						Input.press(Input.zones[zoneSet][index][4]);
						break;
					}
					// Cell = code + 4 * |gridScroll|: with gridScroll -1 and code 5 it is cell 9,
					// with focusRow 1, gridRow 2 and gridColumn 1.
					if(state.cellIndex == (byte) (Input.zones[zoneSet][index][4] + (Math.abs(state.gridScroll) << 2)))
						Input.press(327712);
					switch(Input.zones[zoneSet][index][4]){
					case 0:
					case 1:
					case 2:
					case 3:
						state.focusRow = 0;
						state.cellIndex = (byte) (Input.zones[zoneSet][index][4] + (Math.abs(state.gridScroll) << 2));
						state.gridRow = (byte) (state.focusRow + Math.abs(state.gridScroll));
						state.gridColumn = (byte) (state.cellIndex - (state.gridRow << 2));
						break;
					case 4:
					case 5:
					case 6:
					case 7:
						state.focusRow = 1;
						state.cellIndex = (byte) (Input.zones[zoneSet][index][4] + (Math.abs(state.gridScroll) << 2));
						state.gridRow = (byte) (state.focusRow + Math.abs(state.gridScroll));
						state.gridColumn = (byte) (state.cellIndex - (state.gridRow << 2));
						break;
					case 8:
					case 9:
					case 10:
					case 11:
						state.focusRow = 2;
						state.cellIndex = (byte) (Input.zones[zoneSet][index][4] + (Math.abs(state.gridScroll) << 2));
						state.gridRow = (byte) (state.focusRow + Math.abs(state.gridScroll));
						state.gridColumn = (byte) (state.cellIndex - (state.gridRow << 2));
						break;
					}
					break;
				}
				// With the inspect or identify popup open, other codes pick popupChoice.
				if(!state.sellOpen){
					if((Input.zones[zoneSet][index][4] == 16400) | (Input.zones[zoneSet][index][4] == 32832) | (Input.zones[zoneSet][index][4] == 65536) | (Input.zones[zoneSet][index][4] == 131072)){
						Input.press(Input.zones[zoneSet][index][4]);
						break;
					}
					if(state.popupChoice == Input.zones[zoneSet][index][4])
						Input.press(327712);
					state.popupChoice = (byte) Input.zones[zoneSet][index][4];
					break;
				}
				// With sellOpen, nothing is stored, so item codes are dropped.
				if((Input.zones[zoneSet][index][4] == 65536) | (Input.zones[zoneSet][index][4] == 131072) | (Input.zones[zoneSet][index][4] == 16400) | (Input.zones[zoneSet][index][4] == 32832)){
					Input.press(Input.zones[zoneSet][index][4]);
					break;
				}
				break;
			case 14:
				// abandonOpen switches mode 14 from choosing columnIndex to choosing abandonCursor. The
				// abandonCursor branch forwards only 65536 and 131072.
				if(!state.abandonOpen){
					if((Input.zones[zoneSet][index][4] == 131072) | (Input.zones[zoneSet][index][4] == 16400) | (Input.zones[zoneSet][index][4] == 32832) | (Input.zones[zoneSet][index][4] == 65536) | (Input.zones[zoneSet][index][4] == 4100) | (Input.zones[zoneSet][index][4] == 8448)){
						Input.press(Input.zones[zoneSet][index][4]);
						break;
					}
					if(state.columnIndex == Input.zones[zoneSet][index][4])
						Input.press(327712);
					state.columnIndex = (byte) Input.zones[zoneSet][index][4];
					break;
				}
				if((Input.zones[zoneSet][index][4] == 65536) | (Input.zones[zoneSet][index][4] == 131072)){
					Input.press(Input.zones[zoneSet][index][4]);
					break;
				}
				if(state.abandonCursor == Input.zones[zoneSet][index][4])
					Input.press(327712);
				state.abandonCursor = (byte) Input.zones[zoneSet][index][4];
				break;
			case 16:
				// Identify screen: the same grid handling as the bag screen.
				if((Input.zones[zoneSet][index][4] == 65536) | (Input.zones[zoneSet][index][4] == 131072) | (Input.zones[zoneSet][index][4] == 16400) | (Input.zones[zoneSet][index][4] == 32832) | (Input.zones[zoneSet][index][4] == 4100) | (Input.zones[zoneSet][index][4] == 8448)){
					Input.press(Input.zones[zoneSet][index][4]);
					break;
				}
				if(state.cellIndex == (byte) (Input.zones[zoneSet][index][4] + (Math.abs(state.gridScroll) << 2)))
					Input.press(327712);
				switch(Input.zones[zoneSet][index][4]){
				case 0:
				case 1:
				case 2:
				case 3:
					state.focusRow = 0;
					state.cellIndex = (byte) (Input.zones[zoneSet][index][4] + (Math.abs(state.gridScroll) << 2));
					state.gridRow = (byte) (state.focusRow + Math.abs(state.gridScroll));
					state.gridColumn = (byte) (state.cellIndex - (state.gridRow << 2));
					break;
				case 4:
				case 5:
				case 6:
				case 7:
					state.focusRow = 1;
					state.cellIndex = (byte) (Input.zones[zoneSet][index][4] + (Math.abs(state.gridScroll) << 2));
					state.gridRow = (byte) (state.focusRow + Math.abs(state.gridScroll));
					state.gridColumn = (byte) (state.cellIndex - (state.gridRow << 2));
					break;
				case 8:
				case 9:
				case 10:
				case 11:
					state.focusRow = 2;
					state.cellIndex = (byte) (Input.zones[zoneSet][index][4] + (Math.abs(state.gridScroll) << 2));
					state.gridRow = (byte) (state.focusRow + Math.abs(state.gridScroll));
					state.gridColumn = (byte) (state.cellIndex - (state.gridRow << 2));
					break;
				}
				break;
			case 18:
				// While a dialog is open only 32 passes.
				if(message != null){
					if(Input.zones[zoneSet][index][4] == 32)
						Input.press(Input.zones[zoneSet][index][4]);
					break;
				}
				if((Input.zones[zoneSet][index][4] == 65536) | (Input.zones[zoneSet][index][4] == 131072))
					Input.press(Input.zones[zoneSet][index][4]);
				break;
			case 19:
				// The story screen takes only 32.
				if(Input.zones[zoneSet][index][4] == 32)
					Input.press(Input.zones[zoneSet][index][4]);
				break;
			case 20:
				if((Input.zones[zoneSet][index][4] == 65536) | (Input.zones[zoneSet][index][4] == 131072) | (Input.zones[zoneSet][index][4] == 16400) | (Input.zones[zoneSet][index][4] == 32832))
					Input.press(Input.zones[zoneSet][index][4]);
				break;
			case 21:
				if((Input.zones[zoneSet][index][4] == 65536) | (Input.zones[zoneSet][index][4] == 131072) | (Input.zones[zoneSet][index][4] == 4100) | (Input.zones[zoneSet][index][4] == 8448))
					Input.press(Input.zones[zoneSet][index][4]);
				break;
			case 23:
				// Without abandonOpen, mode 23 picks a slot (0..4) and derives count. With abandonOpen it
				// picks abandonCursor, the same as mode 14.
				if(!state.abandonOpen){
					if((Input.zones[zoneSet][index][4] == 65536) | (Input.zones[zoneSet][index][4] == 131072) | (Input.zones[zoneSet][index][4] == 16400) | (Input.zones[zoneSet][index][4] == 32832) | (Input.zones[zoneSet][index][4] == 4100) | (Input.zones[zoneSet][index][4] == 8448)){
						Input.press(Input.zones[zoneSet][index][4]);
						break;
					}
					if(state.cellIndex == Input.zones[zoneSet][index][4])
						Input.press(327712);
					// Rows 0 to 4 set cellIndex, and cursor = |listScroll| + cellIndex gives the
					// list entry: listScroll -2 and row 1 give entry 3.
					switch(Input.zones[zoneSet][index][4]){
					case 0:
						state.cellIndex = 0;
						state.cursor = Math.abs(state.listScroll) + state.cellIndex;
						break;
					case 1:
						state.cellIndex = 1;
						state.cursor = Math.abs(state.listScroll) + state.cellIndex;
						break;
					case 2:
						state.cellIndex = 2;
						state.cursor = Math.abs(state.listScroll) + state.cellIndex;
						break;
					case 3:
						state.cellIndex = 3;
						state.cursor = Math.abs(state.listScroll) + state.cellIndex;
						break;
					case 4:
						state.cellIndex = 4;
						state.cursor = Math.abs(state.listScroll) + state.cellIndex;
						break;
					}
					break;
				}
				if((Input.zones[zoneSet][index][4] == 65536) | (Input.zones[zoneSet][index][4] == 131072)){
					Input.press(Input.zones[zoneSet][index][4]);
					break;
				}
				if(state.abandonCursor == Input.zones[zoneSet][index][4])
					Input.press(327712);
				state.abandonCursor = (byte) Input.zones[zoneSet][index][4];
				break;
			case 24:
				if((Input.zones[zoneSet][index][4] == 65536) | (Input.zones[zoneSet][index][4] == 131072) | (Input.zones[zoneSet][index][4] == 16400) | (Input.zones[zoneSet][index][4] == 32832) | (Input.zones[zoneSet][index][4] == 4100) | (Input.zones[zoneSet][index][4] == 8448))
					Input.press(Input.zones[zoneSet][index][4]);
				break;
			case 25:
			case 40:
				if((Input.zones[zoneSet][index][4] == 65536) | (Input.zones[zoneSet][index][4] == 131072) | (Input.zones[zoneSet][index][4] == 16400) | (Input.zones[zoneSet][index][4] == 32832) | (Input.zones[zoneSet][index][4] == 4100) | (Input.zones[zoneSet][index][4] == 8448)){
					Input.press(Input.zones[zoneSet][index][4]);
					break;
				}
				if(state.cellIndex == Input.zones[zoneSet][index][4])
					Input.press(327712);
				// Shop rows 0 to 3 set cellIndex and the cursor into the list the same way.
				switch(Input.zones[zoneSet][index][4]){
				case 0:
					state.cellIndex = 0;
					state.cursor = Math.abs(state.listScroll) + state.cellIndex;
					break;
				case 1:
					state.cellIndex = 1;
					state.cursor = Math.abs(state.listScroll) + state.cellIndex;
					break;
				case 2:
					state.cellIndex = 2;
					state.cursor = Math.abs(state.listScroll) + state.cellIndex;
					break;
				case 3:
					state.cellIndex = 3;
					state.cursor = Math.abs(state.listScroll) + state.cellIndex;
					break;
				}
				break;
			case 26:
				if(!state.confirmOpen){
					if((Input.zones[zoneSet][index][4] == 65536) | (Input.zones[zoneSet][index][4] == 131072) | (Input.zones[zoneSet][index][4] == 16400) | (Input.zones[zoneSet][index][4] == 32832) | (Input.zones[zoneSet][index][4] == 4100) | (Input.zones[zoneSet][index][4] == 8448)){
						Input.press(Input.zones[zoneSet][index][4]);
						break;
					}
					if(state.cellIndex == (byte) (Input.zones[zoneSet][index][4] + (Math.abs(state.gridScroll) << 2)))
						Input.press(327712);
					switch(Input.zones[zoneSet][index][4]){
					case 0:
					case 1:
					case 2:
					case 3:
						state.focusRow = 0;
						state.cellIndex = (byte) (Input.zones[zoneSet][index][4] + (Math.abs(state.gridScroll) << 2));
						state.gridRow = (byte) (state.focusRow + Math.abs(state.gridScroll));
						state.gridColumn = (byte) (state.cellIndex - (state.gridRow << 2));
						break;
					case 4:
					case 5:
					case 6:
					case 7:
						state.focusRow = 1;
						state.cellIndex = (byte) (Input.zones[zoneSet][index][4] + (Math.abs(state.gridScroll) << 2));
						state.gridRow = (byte) (state.focusRow + Math.abs(state.gridScroll));
						state.gridColumn = (byte) (state.cellIndex - (state.gridRow << 2));
						break;
					case 8:
					case 9:
					case 10:
					case 11:
						state.focusRow = 2;
						state.cellIndex = (byte) (Input.zones[zoneSet][index][4] + (Math.abs(state.gridScroll) << 2));
						state.gridRow = (byte) (state.focusRow + Math.abs(state.gridScroll));
						state.gridColumn = (byte) (state.cellIndex - (state.gridRow << 2));
						break;
					}
					break;
				}
				if((Input.zones[zoneSet][index][4] == 65536) | (Input.zones[zoneSet][index][4] == 131072)){
					Input.press(Input.zones[zoneSet][index][4]);
					break;
				}
				// With the confirm box open, other codes pick its button into cursor.
				if(state.cursor == Input.zones[zoneSet][index][4])
					Input.press(327712);
				state.cursor = (byte) Input.zones[zoneSet][index][4];
				break;
			case 27:
				if(locked){
					if(Input.zones[zoneSet][index][4] == 32)
						Input.press(Input.zones[zoneSet][index][4]);
					break;
				}
				if(!ScriptRunner.scriptActive){
					if((Input.zones[zoneSet][index][4] == 65536) | (Input.zones[zoneSet][index][4] == 131072)){
						Input.press(Input.zones[zoneSet][index][4]);
						break;
					}
					if(state.cursor == Input.zones[zoneSet][index][4])
						Input.press(327712);
					state.cursor = (byte) Input.zones[zoneSet][index][4];
					break;
				}
				if((Input.zones[zoneSet][index][4] == 65536) | (Input.zones[zoneSet][index][4] == 131072)){
					Input.press(Input.zones[zoneSet][index][4]);
					break;
				}
				if(state.cursor == Input.zones[zoneSet][index][4])
					Input.press(327712);
				state.cursor = (byte) Input.zones[zoneSet][index][4];
				break;
			case 28:
				// Dismantle screen: zone set 13 is the grid, set 8 the question box.
				if(zoneSet == 13){
					if((Input.zones[zoneSet][index][4] == 65536) | (Input.zones[zoneSet][index][4] == 131072) | (Input.zones[zoneSet][index][4] == 16400) | (Input.zones[zoneSet][index][4] == 32832) | (Input.zones[zoneSet][index][4] == 4100) | (Input.zones[zoneSet][index][4] == 8448)){
						Input.press(Input.zones[zoneSet][index][4]);
						break;
					}
					if(state.cellIndex == (byte) (Input.zones[zoneSet][index][4] + (Math.abs(state.gridScroll) << 2)))
						Input.press(327712);
					switch(Input.zones[zoneSet][index][4]){
					case 0:
					case 1:
					case 2:
					case 3:
						state.focusRow = 0;
						state.cellIndex = (byte) (Input.zones[zoneSet][index][4] + (Math.abs(state.gridScroll) << 2));
						state.gridRow = (byte) (state.focusRow + Math.abs(state.gridScroll));
						state.gridColumn = (byte) (state.cellIndex - (state.gridRow << 2));
						break;
					case 4:
					case 5:
					case 6:
					case 7:
						state.focusRow = 1;
						state.cellIndex = (byte) (Input.zones[zoneSet][index][4] + (Math.abs(state.gridScroll) << 2));
						state.gridRow = (byte) (state.focusRow + Math.abs(state.gridScroll));
						state.gridColumn = (byte) (state.cellIndex - (state.gridRow << 2));
						break;
					case 8:
					case 9:
					case 10:
					case 11:
						state.focusRow = 2;
						state.cellIndex = (byte) (Input.zones[zoneSet][index][4] + (Math.abs(state.gridScroll) << 2));
						state.gridRow = (byte) (state.focusRow + Math.abs(state.gridScroll));
						state.gridColumn = (byte) (state.cellIndex - (state.gridRow << 2));
						break;
					}
					break;
				}
				if(zoneSet == 8 && ((Input.zones[zoneSet][index][4] == 65536) | (Input.zones[zoneSet][index][4] == 131072)))
					Input.press(Input.zones[zoneSet][index][4]);
				break;
			case 29:
				// Locked again limits input to 32, ahead of the ScriptRunner.scriptActive check.
				if(locked){
					if(Input.zones[zoneSet][index][4] == 32)
						Input.press(Input.zones[zoneSet][index][4]);
					break;
				}
				if(!ScriptRunner.scriptActive){
					if((Input.zones[zoneSet][index][4] == 65536) | (Input.zones[zoneSet][index][4] == 131072) | (Input.zones[zoneSet][index][4] == 16400) | (Input.zones[zoneSet][index][4] == 32832)){
						Input.press(Input.zones[zoneSet][index][4]);
						break;
					}
					if(state.recipeRow == Input.zones[zoneSet][index][4])
						Input.press(327712);
					state.recipeRow = (byte) Input.zones[zoneSet][index][4];
					break;
				}
				if((Input.zones[zoneSet][index][4] == 65536) | (Input.zones[zoneSet][index][4] == 131072) | (Input.zones[zoneSet][index][4] == 16400) | (Input.zones[zoneSet][index][4] == 32832)){
					Input.press(Input.zones[zoneSet][index][4]);
					break;
				}
				if(state.recipeRow == Input.zones[zoneSet][index][4])
					Input.press(327712);
				state.recipeRow = (byte) Input.zones[zoneSet][index][4];
				break;
			case 30:
				if((Input.zones[zoneSet][index][4] == 65536) | (Input.zones[zoneSet][index][4] == 131072)){
					Input.press(Input.zones[zoneSet][index][4]);
					break;
				}
				if(state.recipeRow == Input.zones[zoneSet][index][4])
					Input.press(327712);
				state.recipeRow = (byte) Input.zones[zoneSet][index][4];
				break;
			case 32:
			case 33:
			case 34:
				if(locked){
					if(Input.zones[zoneSet][index][4] == 32)
						Input.press(Input.zones[zoneSet][index][4]);
					break;
				}
				if(!ScriptRunner.scriptActive){
					if((Input.zones[zoneSet][index][4] == 65536) | (Input.zones[zoneSet][index][4] == 131072))
						Input.press(Input.zones[zoneSet][index][4]);
					break;
				}
				if((Input.zones[zoneSet][index][4] == 65536) | (Input.zones[zoneSet][index][4] == 131072))
					Input.press(Input.zones[zoneSet][index][4]);
				break;
			case 36:
				if((Input.zones[zoneSet][index][4] == 65536) | (Input.zones[zoneSet][index][4] == 131072)){
					Input.press(Input.zones[zoneSet][index][4]);
					break;
				}
				// Upgrade shop rows go to cursorX.
				if(state.cursorX == Input.zones[zoneSet][index][4])
					Input.press(327712);
				state.cursorX = (byte) Input.zones[zoneSet][index][4];
				break;
			case 37:
				if((Input.zones[zoneSet][index][4] == 65536) | (Input.zones[zoneSet][index][4] == 131072)){
					Input.press(Input.zones[zoneSet][index][4]);
					break;
				}
				// Game shop rows go to optionIndex.
				if(state.optionIndex == Input.zones[zoneSet][index][4])
					Input.press(327712);
				state.optionIndex = (byte) Input.zones[zoneSet][index][4];
				break;
			case 38:
				if((Input.zones[zoneSet][index][4] == 65536) | (Input.zones[zoneSet][index][4] == 131072) | (Input.zones[zoneSet][index][4] == 4100) | (Input.zones[zoneSet][index][4] == 8448)) {
					Input.press(Input.zones[zoneSet][index][4]);
					break;
				} else {
					// Armor shop: the code selects visible row moveFlag, and cursorY = moveFlag +
					// moveTargetZ is the set index. Then moveTargetZ becomes 1 if it was non-zero
					// and 0 otherwise, so moveTargetZ 2 with code 1 gives cursorY 3 and leaves
					// moveTargetZ at 1.
					if(state.moveFlag == Input.zones[zoneSet][index][4]) {
						Input.press(327712);
					}
					switch (Input.zones[zoneSet][index][4]) {
					case 0:
						state.moveFlag = 0;
						state.cursorY = (byte) (state.moveFlag + state.moveTargetZ);
						if(state.cursorY - state.moveFlag != 0){
							state.moveTargetZ = 1;
							break;
						}
						state.moveTargetZ = 0;
						break;
					case 1:
						state.moveFlag = 1;
						state.cursorY = (byte) (state.moveFlag + state.moveTargetZ);
						if(state.cursorY - state.moveFlag != 0){
							state.moveTargetZ = 1;
							break;
						}
						state.moveTargetZ = 0;
						break;
					case 2:
						state.moveFlag = 2;
						state.cursorY = (byte) (state.moveFlag + state.moveTargetZ);
						if(state.cursorY - state.moveFlag != 0){
							state.moveTargetZ = 1;
							break;
						}
						state.moveTargetZ = 0;
						break;
					case 3:
						state.moveFlag = 3;
						state.cursorY = (byte) (state.moveFlag + state.moveTargetZ);
						if(state.cursorY - state.moveFlag != 0){
							state.moveTargetZ = 1;
							break;
						}
						state.moveTargetZ = 0;
						break;
					case 4:
						state.moveFlag = 4;
						state.cursorY = (byte) (state.moveFlag + state.moveTargetZ);
						if(state.cursorY - state.moveFlag != 0){
							state.moveTargetZ = 1;
							break;
						}
						state.moveTargetZ = 0;
						break;
					}
				}
				break;
			case 39:
				if((Input.zones[zoneSet][index][4] == 65536) | (Input.zones[zoneSet][index][4] == 131072)){
					Input.press(Input.zones[zoneSet][index][4]);
					break;
				}
				// Forge: the code picks the artifact row bonusLevel.
				if(state.bonusLevel == Input.zones[zoneSet][index][4])
					Input.press(327712);
				state.bonusLevel = (byte) Input.zones[zoneSet][index][4];
				break;
			case 42:
				if((Input.zones[zoneSet][index][4] == 65536) | (Input.zones[zoneSet][index][4] == 131072)) {
					Input.press(Input.zones[zoneSet][index][4]);
					break;
				}
				break;
			}
		}
	}

    /**
     * Handles a press on every screen but 0, 1 and 3: may set up the pad, hands each hit zone to
     * applyZone, and may record a tap.
     */
    protected final void pointerPressed(int x, int y) {
        if (!(state.screenId == 0 || state.screenId == 1 || state.screenId == 3)) {
            if (state.menu.lookingAround && !this.locked && !state.scriptRunner.running) {
                // padX and padY hold the pad anchor's x and y. The pad is set up only when
                // menu.lookingAround is set, the canvas is not locked and no script is running.
                this.padX = x;
                this.padY = y;
                buildTouchZones(this.padX, this.padY);
                this.padActive = true;
            }
            // A zoneSet of -1 means no zone set exists for this mode. Every zone containing the
            // point calls applyZone with its index, so overlapping zones each fire.
            if ((state.scriptRunner.enabled || this.locked) && zoneSet != -1) {
                for (int i = 0; i < Input.zones[zoneSet].length; i++) {
                    int[] z = Input.zones[zoneSet][i];
                    // Zone bounds are inclusive on all four sides.
                    if (x >= z[0] && x <= z[0] + z[2] && y >= z[1] && y <= z[1] + z[3]) {
                        applyZone(i);
                        // A hit zone cancels the pad this press set up, so touching a button does
                        // not also start a drag.
                        this.padActive = false;
                    }
                }
                // The tap is recorded only when no dialog is open and either no script is active
                // or hasMount is set.
                if (this.message == null && (!ScriptRunner.scriptActive || this.hasMount)) {
                    // tapX and tapY record the press x and y.
                    this.tapX = x;
                    this.tapY = y;
                    this.dirty = true;
                }
            }
        }
    }

    public final void pointerDragged(int x, int y) {
        // padActive is set only by a press that set up the direction pad, so drags do nothing
        // otherwise.
        if (this.padActive) {
            // The anchor follows a finger that goes more than 64 pixels away: anchor x 100 with
            // the finger at x 200 moves it to 136, and the zones are rebuilt around it.
            int dx = x - this.padX;
            int dy = y - this.padY;
            int absDx = Math.abs(x - this.padX);
            int absDy = Math.abs(y - this.padY);
            if (absDx > 64) {
                if (dx > 0) {
                    this.padX = x - 64;
                } else if (dx < 0) {
                    this.padX = x + 64;
                }
                buildTouchZones(this.padX, this.padY);
            }
            if (absDy > 64) {
                if (dy > 0) {
                    this.padY = y - 64;
                } else if (dy < 0) {
                    this.padY = y + 64;
                }
                buildTouchZones(this.padX, this.padY);
            }
            // A direction key is pressed while the finger is inside its zone and released once it
            // is outside. The isHeld checks keep each press and release from repeating on every
            // drag event. Directions 0 to 3 map to the four key codes in this order.
            for (int i = 0; i < this.padZones.length; i++) {
                if (Input.contains(this.padZones[i], x, y)) {
                    if (this.padZones[i][4] == 0) {
                        if (!Input.isHeld(4100)) {
                            Input.press(4100);
                        }
                    } else if (this.padZones[i][4] == 1) {
                        if (!Input.isHeld(8448)) {
                            Input.press(8448);
                        }
                    } else if (this.padZones[i][4] == 2) {
                        if (!Input.isHeld(16400)) {
                            Input.press(16400);
                        }
                    } else if (this.padZones[i][4] == 3 && !Input.isHeld(32832)) {
                        Input.press(32832);
                    }
                } else if (this.padZones[i][4] == 0) {
                    if (Input.isHeld(4100)) {
                        Input.release(4100);
                    }
                } else if (this.padZones[i][4] == 1) {
                    if (Input.isHeld(8448)) {
                        Input.release(8448);
                    }
                } else if (this.padZones[i][4] == 2) {
                    if (Input.isHeld(16400)) {
                        Input.release(16400);
                    }
                } else if (this.padZones[i][4] == 3 && Input.isHeld(32832)) {
                    Input.release(32832);
                }
            }
            // A drag on the pad is not a tap.
            this.dirty = false;
        }
    }

    // Four zones around the touch anchor (up, down, left, right); the last entry is the direction.
    private int[][] buildTouchZones(int x, int y) {
        // Around anchor 320, 180 the zones are up {220, 0, 200, 150}, down {220, 210, 200, 150},
        // left {0, 80, 290, 200} and right {350, 80, 290, 200}, leaving a 60-pixel dead square at
        // the anchor.
        this.padZones = new int[][]{new int[]{x - 100, 0, 200, y - 30, 0}, new int[]{x - 100, y + 30, 200, (360 - y) - 30, 1}, new int[]{0, y - 100, x - 30, 200, 2}, new int[]{x + 30, y - 100, (640 - x) - 30, 200, 3}};
        return this.padZones;
    }

    /**
     * Input.touch gets the release point and the current zone set before the tap flag and the pad
     * are cleared.
     */
    protected final void pointerReleased(int x, int y) {
        if (this.zoneSet != -1) {
            Input.touch(x, y, this.zoneSet);
        }
        this.dirty = false;
        // Clearing padActive and the anchor ends the pad, so later drags are ignored until a fresh
        // press sets it up again.
        this.padActive = false;
        this.padX = 0;
        this.padY = 0;
    }

    /**
     * Maps the screen and its open boxes to a zone set; applyZone reads the same index, so this
     * mapping must match what paint draws on each screen.
     */
    public final void updateZoneSet() {
        // The hidden state uses set 34 whatever the screen.
        if (this.hidden) {
            this.zoneSet = 34;
        } else {
            switch (state.screenId) {
                case 2:
                    this.zoneSet = 0;
                    break;
                case 5:
                    this.zoneSet = 7;
                    if (state.newGamePrompt) {
                        this.zoneSet = 8;
                        break;
                    }
                    break;
                case 7:
                    // An open dialog takes precedence over every other state on the map screen.
                    if (this.message != null) {
                        this.zoneSet = 1;
                        break;
                    } else if (state.player.hero.flipped) {
                        this.zoneSet = 6;
                        break;
                    } else {
                        this.zoneSet = 11;
                        break;
                    }
                case 8:
                    // Fight screen order: dialog, look-around, prompt, hero.flipped, then the
                    // plain set 10.
                    if (this.message != null) {
                        this.zoneSet = 1;
                        break;
                    } else if (state.menu.lookingAround) {
                        this.zoneSet = 24;
                        break;
                    } else if (state.promptOpen) {
                        this.zoneSet = 33;
                        break;
                    } else if (state.player.hero.flipped) {
                        this.zoneSet = 37;
                        break;
                    } else {
                        this.zoneSet = 10;
                        break;
                    }
                case 10:
                    this.zoneSet = 4;
                    break;
                case 11:
                    this.zoneSet = 16;
                    break;
                case 12:
                    this.zoneSet = 17;
                    break;
                case 13:
                    // Bag: locked dialog set 1, then sell box 15, identify box 8, inspect popup
                    // 18, else the grid 13.
                    if (this.locked) {
                        this.zoneSet = 1;
                        break;
                    } else if (state.inspecting || state.identifyOpen || state.sellOpen) {
                        if (!state.sellOpen) {
                            if (!state.identifyOpen) {
                                this.zoneSet = 18;
                                break;
                            }
                            this.zoneSet = 8;
                            break;
                        }
                        this.zoneSet = 15;
                        break;
                    } else {
                        this.zoneSet = 13;
                        break;
                    }
                case 14:
                    if (!state.abandonOpen) {
                        this.zoneSet = 19;
                        break;
                    } else {
                        this.zoneSet = 29;
                        break;
                    }
                case 15:
                case 17:
                case 22:
                case 31:
                case 35:
                case 43:
                    this.zoneSet = 30;
                    break;
                case 16:
                    if (!state.identifyOpen) {
                        this.zoneSet = 13;
                        break;
                    } else {
                        this.zoneSet = 8;
                        break;
                    }
                case 18:
                    if (this.message != null) {
                        this.zoneSet = 1;
                        break;
                    } else {
                        this.zoneSet = 30;
                        break;
                    }
                case 19:
                    this.zoneSet = 1;
                    break;
                case 20:
                    this.zoneSet = 27;
                    break;
                case 21:
                    this.zoneSet = 38;
                    break;
                case 23:
                    if (this.locked) {
                        this.zoneSet = 1;
                        break;
                    }
                    // Quest list: locked set 1 first, list 25 without abandonOpen, else prompt 33
                    // or abandon box 29.
                    if (!state.abandonOpen) {
                        this.zoneSet = 25;
                        break;
                    } else if (state.promptOpen) {
                        this.zoneSet = 33;
                        break;
                    } else {
                        this.zoneSet = 29;
                        break;
                    }
                case 24:
                    this.zoneSet = 26;
                    break;
                case 25:
                case 40:
                    // Shop: count box 15 while tradeConfirmOpen, else the list 9.
                    if (state.tradeConfirmOpen) {
                        this.zoneSet = 15;
                        break;
                    } else {
                        this.zoneSet = 9;
                        break;
                    }
                case 26:
                    if (!state.confirmOpen) {
                        this.zoneSet = 13;
                        break;
                    } else {
                        this.zoneSet = 35;
                        break;
                    }
                case 27:
                    if (this.locked) {
                        this.zoneSet = 1;
                        break;
                    } else if (!ScriptRunner.scriptActive) {
                        this.zoneSet = 12;
                        break;
                    } else {
                        this.zoneSet = 12;
                        break;
                    }
                case 28:
                    if (state.dismantleOpen) {
                        this.zoneSet = 8;
                        break;
                    } else {
                        this.zoneSet = 13;
                        break;
                    }
                case 29:
                    if (this.locked) {
                        this.zoneSet = 1;
                        break;
                    } else if (!ScriptRunner.scriptActive) {
                        this.zoneSet = 14;
                        break;
                    } else {
                        this.zoneSet = 14;
                        break;
                    }
                case 30:
                    this.zoneSet = 28;
                    break;
                case 32:
                case 33:
                case 34:
                    if (this.locked) {
                        this.zoneSet = 1;
                        break;
                    } else if (!ScriptRunner.scriptActive) {
                        this.zoneSet = 30;
                        break;
                    } else {
                        this.zoneSet = 30;
                        break;
                    }
                case 36:
                    this.zoneSet = 20;
                    break;
                case 37:
                    this.zoneSet = 22;
                    break;
                case 38:
                    if (state.promptOpen) {
                        this.zoneSet = 33;
                        break;
                    } else if (state.tradeConfirmOpen) {
                        this.zoneSet = 30;
                        break;
                    } else {
                        this.zoneSet = 21;
                        break;
                    }
                case 39:
                    this.zoneSet = 23;
                    break;
                case 42:
                    this.zoneSet = 8;
                    break;
                default:
                    this.zoneSet = -1;
                    break;
            }
        }
        // promptOpen overrides every choice above, hidden included.
        if (state.promptOpen) {
            this.zoneSet = 33;
        }
    }

    /**
     * Runs until stop() sets stopped or an exception escapes. Both paths end in destroyApp(true).
     */
    public final void run() {
        // Frame order: input, update, then repaint and serviceRepaints, which waits for paint, so
        // paint never runs in the middle of an update.
        try {
            while (!this.stopped) {
                long start = System.currentTimeMillis();
                state.updateInput();
                state.updateFrame();
                repaint();
                serviceRepaints();
                long end;
                // Paces frames to at least 80 ms: a 30 ms frame sleeps 50; a frame over 80 ms does
                // not sleep at all.
                if ((end = System.currentTimeMillis()) - start < 80) {
                    Thread.sleep(80 - (end - start));
                }
            }
        } catch (Exception ex) {
            // An exception also ends the loop, after its trace is printed.
            ex.printStackTrace();
        }
        midlet.destroyApp(true);
    }

    public final void stop() {
        // Takes effect at the next check in run(), after the current frame.
        this.stopped = true;
    }

    /**
     * Upgrade shop: three options 40 pixels apart with the bar at cursorX and its hint below.
     */
    private void drawUpgradeShop() {
        prepareScreen();
        drawLayer(35, 200, 20, true);
        String[] options = {"快速升级", "购买元宝", "购买套装"};
        String[] hints = {"立刻连升5级！", "一次购买，即刻享受万元在手的奢华生活。", "极品套装，红色品质。让你开心欺负小怪兽。"};
        this.graphics.setColor(0);
        drawText("超级商店", 320, 40, Graphics.HCENTER | Graphics.TOP, this.font2);
        drawTitleBar(245, 95 + (state.cursorX * 40));
        for (int i = 0; i < options.length; i++) {
            if (i == 0) {
                // Once energy[0] reaches 99, the first option is replaced by a max-level
                // label.
                if (state.player.hero.energy[0] < 99) {
                    drawText(options[i], 320, 100, Graphics.HCENTER | Graphics.TOP, this.font2);
                } else {
                    this.graphics.setColor(0xFF00);
                    drawText("已满级", 320, 100, Graphics.HCENTER | Graphics.TOP, this.font2);
                    this.graphics.setColor(0);
                }
            } else {
                drawText(options[i], 320, 100 + (i * 40), Graphics.HCENTER | Graphics.TOP, this.font2);
            }
        }
        drawColoredText(hints[state.cursorX], 240, 235, 160, 0, 0, 0);
        drawCoinCount(305, 320);
    }

    /**
     * Armor shop list over the dimmed scene, with arrows that bob above and below.
     */
    private void drawArmorShop() {
        prepareScreen();
        drawLayer(35, 200, 20, true);
        this.imageDrawer.drawImage(state.bannerImage, 320, 82 + (state.subState % 2), 0, Graphics.HCENTER | Graphics.BOTTOM);
        this.imageDrawer.drawImage(state.bannerImage, 320, 252 + (state.subState % 2), 3, Graphics.HCENTER | Graphics.BOTTOM);
        this.graphics.setColor(0);
        drawText("套装商店", 320, 40, Graphics.HCENTER | Graphics.TOP, this.font2);
        // The bar sits 5 px above each row, which is drawn at 90 + 30·(i - moveTargetZ).
        drawTitleBar(245, 85 + (state.moveFlag * 30));
        // Clipping to the list window hides rows scrolled out of the band from y 85 to 230. With
        // moveTargetZ 2, row 2 draws at y 90. The full-screen clip is restored after the loop.
        this.graphics.setClip(200, 85, 640, 145);
        for (int i = 0; i < this.armorSetNames.length; i++) {
            // Bit i of altIndex marks set i as owned. Unowned names show as "????".
            if ((state.altIndex & (1 << i)) != 0) {
                this.graphics.setColor(15348043);
                drawText(this.armorSetNames[i], 320, 90 + ((i - state.moveTargetZ) * 30), Graphics.HCENTER | Graphics.TOP, this.font2);
            } else {
                this.graphics.setColor(0);
                drawText("????", 320, 90 + ((i - state.moveTargetZ) * 30), Graphics.HCENTER | Graphics.TOP, this.font2);
            }
        }
        this.graphics.setClip(0, 0, 640, 360);
        // Description for set cursorY if owned, else a red locked label.
        if ((state.altIndex & (1 << state.cursorY)) != 0) {
            drawColoredText(this.armorSetLabels[state.cursorY], 240, 245, 160, 0, 0, 0);
        } else {
            this.graphics.setColor(0xFF0000);
            drawText("未开启", 240, 245, Graphics.LEFT | Graphics.TOP, this.font2);
        }
        drawCoinCount(305, 320);
        // The purchase box lists only four sets, priced 3000 to 12000 coins, so cursorY must be 0
        // to 3 while it is open.
        if (state.tradeConfirmOpen) {
            drawTileRow(0, 140);
            this.graphics.setColor(0);
            String[] ss = new String[]{"*【生铁套装】#", "*【伏魔套装】#", "*【紫金套装】#", "*【混元套装】#"};
            String[] ss1 = new String[]{"3000", "6000", "9000", "12000"};
            drawColoredText(new StringBuffer().append("是否购买").append(ss[state.cursorY]).toString(), 250, 160, 600, 0, 0, 0xFF0000);
            drawText(new StringBuffer().append("共需元宝").append(ss1[state.cursorY]).toString(), 320, 180, Graphics.HCENTER | Graphics.TOP, font2);
        }
    }

    /**
     * Game shop: two options 40 pixels apart, bar at optionIndex, and the hint for it.
     */
    private void drawGameShop() {
        prepareScreen();
        drawLayer(35, 200, 20, true);
        this.graphics.setColor(0);
        drawText("游戏商店", 320, 40, Graphics.HCENTER | Graphics.TOP, this.font2);
        drawTitleBar(245, 115 + (state.optionIndex * 40));
        String[] options = {"买卖道具", "重铸神器"};
        for (int i = 0; i < options.length; i++) {
            drawText(options[i], 320, 120 + (i * 40), Graphics.HCENTER | Graphics.TOP, this.font2);
        }
        String[] hints = {"随意购买，及时回复，方便快捷，冒险必备。", "将全部红色品质装备重新熔铸，孕育出最强上古神器。"};
        drawColoredText(hints[state.optionIndex], 240, 235, 160, 0, 0, 0);
        drawCoinCount(305, 320);
    }

    /**
     * Forge: the three top-grade items, with the box and the hint at bonusLevel.
     */
    private void drawForgeShop() {
        prepareScreen();
        drawLayer(35, 200, 20, true);
        drawCoinCount(305, 320);
        this.graphics.setColor(0);
        drawText("神器炼制", 320, 40, Graphics.HCENTER | Graphics.TOP, this.font2);
        drawSlots(0, 5);
        for (int i = 0; i < 3; i++) {
            drawItemName((byte) ((i * 6) + 5), (byte) 5, 300, 115 + (i * 38));
        }
        drawBlinkBox(267, 122 + (state.bonusLevel * 38), 40, 36);
        String[] hints = {"齐天如意棒：创世元灵用过的武器，轻松消灭一切敌人。", "齐天幌金带：创世元灵用过的腰带，轻松防御一切攻击。", "齐天玲珑冠：创世元灵用过的头冠，使人拥有无尽生命。"};
        drawColoredText(hints[state.bonusLevel], 240, 235, 160, 0, 0, 0);
    }

    /**
     * Passes url to the MIDlet's platformRequest and ignores any exception; the boolean result is
     * dropped.
     */
    public final void openUrl(String url) {
        try {
            this.midlet.platformRequest(url);
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Draws the fight or the map as backdrop and dims it at alpha 127; this overwrites
     * state.alpha, which later overlays in the same paint then use.
     */
    private void prepareScreen() {
        if (state.inFight) {
            state.menu.drawFight();
        } else {
            state.cityMap.render();
        }
        state.alpha = 127;
        drawOverlay();
    }

    /**
     * Reads the code tables: an int count then that many int codes for narrow glyphs, then the
     * same for wide glyphs. Only IOException is caught.
     */
    public final void loadFont(String path, int mode) {
        // Per-glyph byte strides that drawGlyph uses: 12 for a narrow glyph and 24 for a wide one.
        this.asciiGlyphBytes = 12;
        this.wideGlyphBytes = 24;
        try {
            DataInputStream stream = new DataInputStream(GameCanvas.class.getResourceAsStream(path));
            this.asciiCharCodes = new int[stream.readInt()];
            for (int i = 0; i < this.asciiCharCodes.length; i++) {
                this.asciiCharCodes[i] = stream.readInt();
            }
            this.wideCharCodes = new int[stream.readInt()];
            for (int i = 0; i < this.wideCharCodes.length; i++) {
                this.wideCharCodes[i] = stream.readInt();
            }
            stream.close();
            return;
        } catch (IOException ex) {
            ex.printStackTrace();
            return;
        }
    }

    /**
     * Reads a whole resource into an array sized by available(). An IOException is printed; the
     * array, if already made, is returned as is, otherwise null.
     */
    public static byte[] readResource(String path) {
        byte[] data = null;
        try {
            InputStream in;
            // The buffer length comes from available() right after opening, and GameUtils.readAll
            // fills it.
            data = new byte[(in = GameCanvas.class.getResourceAsStream(path)).available()];
            GameUtils.readAll(in, data);
            in.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return data;
    }

    /**
     * Draws text from glyph bitmaps in the current colour; anchor picks the corner as Graphics
     * anchors do.
     */
    public final void drawText(String text, int x, int y, int anchor, byte[] font) {
        int length = text.length();
        int left = x;
        int top = y;
        // Anchor bits follow the Graphics anchor values: 8 right, 1 horizontal centre, 0x20 bottom,
        // 2 vertical centre. Anything else is treated as left and top. For "已满级" with anchor 17 at x
        // 320, the width is 36, so drawing starts at x 302.
        if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
            left = x - measureText(text);
        } else if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
            left = x - (measureText(text) >> 1);
        }
        if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
            top = y - fontHeight;
        } else if ((anchor & Graphics.VCENTER) == Graphics.VCENTER) {
            top = y - (fontHeight >> 1);
        }
        int offset = 0;
        for (int i = 0; i < length; i++) {
            // ASCII goes to the narrow table and advances 6 pixels, anything else to the wide
            // table and 12; a character missing from its table draws nothing and does not advance,
            // though measureText still counts it.
            if (text.charAt(i) < 128) {
                int index;
                if ((index = findCharIndex(text.charAt(i), this.asciiCharCodes)) != -1) {
                    drawGlyph(font, index, fontHeight, left + offset, top, 0);
                    offset += fontHeight >> 1;
                }
            } else {
                int index;
                if ((index = findCharIndex(text.charAt(i), this.wideCharCodes)) != -1) {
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
        if (kind == 0) {
            base = index * this.asciiGlyphBytes;
            // Narrow rows are (6 + 7) >> 3 = 1 byte, 12 bytes per glyph; wide rows are 2 bytes, 24
            // per glyph, matching the strides set in loadFont.
            bytesPerRow = (((size >> 1) + 7) >> 3);
        } else {
            // Wide glyphs start after every narrow glyph: base = narrow count * 12 + index * 24.
            base = (this.asciiCharCodes.length * this.asciiGlyphBytes) + (index * this.wideGlyphBytes);
            bytesPerRow = (size + 7) >> 3;
        }
        for (int row = 0; row < size; row++) {
            for (int col = 0; col < bytesPerRow; col++) {
                // Each stored byte is read with 128 added, and bit 7 is the leftmost pixel; a
                // stored 0 lights only the leftmost of the eight.
                char bits = (char) (font[base + (row * bytesPerRow) + col] + 128);
                for (int bit = 0; bit < 8; bit++) {
                    if ((bits & (128 >> bit)) != 0) {
                        // Pixels are drawn as one-point lines, one call per set bit.
                        this.graphics.drawLine(x + (col << 3) + bit, y + row, x + (col << 3) + bit, y + row);
                    }
                }
            }
        }
    }

    /**
     * Binary search over a code table. The table must be sorted ascending and non-empty. A code
     * below the first one takes mid to -1, which ends the search with -1. A match returns the
     * table index, which is also the glyph's position in the font data.
     */
    private static int findCharIndex(char c, int[] codes) {
        // Example: in {32, 48, 65}, searching 65 starts at mid 1, moves lo to 2, and finds it at
        // index 2.
        int lo = 0;
        int hi = codes.length - 1;
        int mid;
        for (mid = (hi + 0) >> 1; mid >= 0 && codes[mid] != c && lo < hi; mid = (lo + hi) >> 1) {
            if (c < codes[mid]) {
                hi = mid - 1;
            } else if (c > codes[mid]) {
                lo = mid + 1;
            }
        }
        if (mid < 0 || codes[mid] != c) {
            return -1;
        }
        return mid;
    }

    /**
     * Width as drawText lays it out: 6 per ASCII character and 12 for any other, counting every
     * character.
     */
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
