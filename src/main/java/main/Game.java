/*
 * Manages screen changes and the resources each screen needs. The constructor fills the fixed
 * tables, opens an SMS connection and loads the loading and logo images. setState records the new
 * actionCode, resets the per-state counters and lets applyState choose the music.
 * loadCity/unloadCity, enterLevel/clearScene and loadMenu/unloadMenu come in pairs: the first of
 * each fills fields on the Hud, CityMap, Effects and EntityList objects from MapLoader and Util,
 * and the second nulls those fields and calls Util.releaseAll. Fields that read Util's last*
 * results must be read right after the matching load call, before a later load replaces them.
 */
package main;

import javax.microedition.lcdui.Image;

import unnamed.CardList;
import unnamed.InputHandler;
import unnamed.MapLoader;
import unnamed.Mover;
import unnamed.SmsHandler;
import unnamed.TextRenderer;
import unnamed.Tickable;
import unnamed.Timer;
import unnamed.Util;

/*
 * Game controller: holds the game state and loads or releases the resources
 * of the menu, city and level screens.
 */
public final class Game implements Tickable {
	/**
	 * Holds the music player and the volume used by playMusic; applyState calls stopAll on it when
	 * entering state 6.
	 */
	Timer audio = new Timer();

	GameCanvas gameState;
	TextRenderer renderer;
	InputHandler soundPlayer;
	CityMap animator;
	EntityList screen;
	Effects controller;
	Hud board;
	byte cursor;
	byte phase;
	byte cursorIndex;
	byte cameraX;
	byte cameraY;
	byte frameCount;
	byte actionCode = 0;
	byte cursorRow;
	boolean isConfirmed;
	byte cursorCol;
	private byte waitCounter;
	byte currentAction;
	int cellIndex;
	int scrollY;
	int colIndex2;
	private byte gridRow;
	byte gridColumn;
	private int[] columnCounts = new int[3];
	byte choiceIndex;
	private boolean paused;
	boolean confirmActive;
	byte difficulty2;
	private byte gridIndex;
	CardList hand = new CardList(20);
	CardList battleList = new CardList(48);
	Image background;
	private InputHandler input;
	Image[] bgImages;
	short[] stateTable;
	short[][] flagTable;
	short animFrame;
	short bonusPoints;
	int menuLength;
	byte[][][] mapLayers;
	short[][][][] tileSets;
	short[][] blockTiles;
	byte[][] spawnTable;
	Image[] uiImages;
	short[] menuMap;
	short[][] collisionMap;
	byte[] animTable;
	byte waveIndex;
	Image[] menuImages;
	short[] triggerMap;
	short[][] cellScores;
	byte[] pathTable;
	byte currentPath;
	Image[] iconImages;
	short[] rowOffsets;
	short[][] stepTables;
	byte[][] laneTable;
	Image[] enemyImages;
	Image[] cellType;
	Image cursorImage;
	Image background2;
	Image paletteImage;
	Image[] bulletImages;
	Image[] cardImages;
	Image logoImage;
	Image fontImage;
	Image[] effectImages;
	Image[] effectImages2;
	int coins;
	private int lastSlot;
	boolean checked;
	int pauseTicks;
	boolean isWaiting;
	int maxCounter = 100;
	private SmsHandler smsHandler = null;
	byte selectedIndex = (byte) 0;
	byte pendingIndex = (byte) -1;
	byte chainCount;
	private byte selected;
	boolean canStart;
	private boolean dirty2;
	boolean animating;
	private byte animStep;
	private int musicId;
	byte menuIndex;
	boolean isSubMenuOpen;
	byte menuMode;
	boolean isMovingUp;
	boolean isRepeating;
	int frameDelay;
	byte levelIndex;
	private byte shopIndex;
	byte lastRow;
	boolean identifyOpen;
	private byte identifySlot;
	byte optionIndex;
	private byte selectedCard;
	private boolean active;
	boolean actionMenuOpen;
	byte gridViewRow;
	byte gridScroll;
	byte cellKind;
	byte actionIndex;
	boolean sellOpen;
	Card currentTile;
	byte menuFocus;
	byte abandonCursor;
	private byte prevCol;
	private byte prevRow;
	byte[][] cellStates;
	private byte[][] cellStatesSecond;
	private byte[][] stageTable = new byte[][]{{8, 11, 15, -16, 18, 18, 18, 18, 18}, {20, 22, 22, 22, 22, -26, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28}, {35, 36, 36, 36, 38, 38, 41, 41, 41, 48, 48, 51, 51, 51, 51, 53, 59, 59, 59, 59, 59}};
	/**
	 * Every row has an even length (10, 28 and 34), so the entries can be read as pairs.
	 */
	private byte[][] rewardTable = new byte[][]{{0, 10, 3, 6, 2, 4, 2, 8, 5, 5}, {0, 20, 0, 30, 0, 40, 3, 20, 4, 10, 2, 12, 2, 20, 7, 30, 7, 40, 5, 10, 5, 15, 5, 20, 6, 10, 1, 9}, {0, 50, 0, 60, 0, 70, 4, 50, 2, 30, 2, 50, 7, 70, 7, 80, 5, 30, 5, 46, 6, 20, 6, 35, 1, 31, 1, 39, 1, 42, 1, 54, 1, 55}};
	/**
	 * Rows are 10, 28 and 34 long, the same as rewardTable, so entries match up by index; every
	 * odd-indexed entry is 0.
	 */
	private byte[][] costLevels = new byte[][]{{7, 0, 10, 0, 7, 0, 10, 0, 10, 0}, {17, 0, 21, 0, 45, 0, 50, 0, 28, 0, 21, 0, 17, 0, 21, 0, 10, 0, 10, 0, 28, 0, 17, 0, 17, 0, 0, 0}, {50, 0, 40, 0, 57, 0, 40, 0, 35, 0, 52, 0, 52, 0, 57, 0, 45, 0, 45, 0, 52, 0, 57, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};
	byte rowCount;
	byte cellCount;
	byte pageCount;
	private boolean finished;
	boolean cardPlaced;
	short chargeCount;
	boolean isHolding;
	boolean isEquipping;
	private byte equipIndex;
	/**
	 * There are 18 rows, the same count as ruleFlags and positionTable; each row has 6 or 8
	 * values.
	 */
	private byte[][] slotConfigs = new byte[][]{{55, 4, 56, 2, 18, 1}, {55, 10, 56, 6, 57, 2, 18, 5}, {56, 10, 57, 8, 58, 3, 18, 10}, {57, 15, 58, 10, 59, 3, 18, 20}, {58, 15, 59, 10, 60, 4, 18, 30}, {59, 18, 60, 10, 61, 5, 18, 50}, {55, 5, 56, 1, 18, 1}, {55, 12, 56, 8, 18, 5}, {56, 15, 57, 5, 18, 10}, {57, 20, 58, 12, 18, 20}, {58, 20, 59, 12, 18, 30}, {59, 25, 60, 10, 18, 50}, {55, 4, 56, 2, 18, 1}, {55, 6, 56, 10, 57, 1, 18, 5}, {56, 6, 57, 10, 58, 1, 18, 10}, {57, 10, 58, 15, 59, 1, 18, 20}, {58, 10, 59, 25, 60, 2, 18, 30}, {59, 10, 60, 20, 61, 2, 18, 50}};
	private byte[] ruleFlags = new byte[18];
	byte[] pathCells;
	byte pathLength;
	boolean isMovingLeft;
	boolean isMovingRight;
	byte difficulty = 4;
	byte laneIndex;
	byte cellIndexLinear;
	byte freeSlot;
	byte[] cardValues = new byte[]{(byte) 100, (byte) 100, (byte) 100};
	byte[] cardSuits = new byte[3];
	private byte[] rowSizes = new byte[]{(byte) 3, (byte) 3, (byte) 4, (byte) 5, (byte) 6, (byte) 7, (byte) 7};
	/**
	 * Thresholds fall from 400 down to 24 across six entries.
	 */
	private short[] scoreThresholds = new short[]{(short) 400, (short) 300, (short) 180, (short) 60, (short) 36, (short) 24};
	private byte usedMask;
	/**
	 * In every row the first four weights sum to 100 (15+55+15+15, or 25×4); rows then carry one
	 * to seven more entries.
	 */
	private short[][] spawnWeights = new short[][]{{(short) 15, (short) 55, (short) 15, (short) 15, (short) 0, (short) 1, (short) 2, (short) 7}, {(short) 15, (short) 15, (short) 15, (short) 55, (short) 3, (short) 8, (short) 10}, {(short) 15, (short) 15, (short) 55, (short) 15, (short) 4, (short) 5, (short) 6, (short) 9, (short) 11, (short) 12, (short) 13}, {(short) 25, (short) 25, (short) 25, (short) 25, (short) 14}};
	Card activeCard;
	boolean isLocked;
	boolean buildMode;
	int alpha;
	int alphaStep;
	int alphaValue;
	boolean canSave;
	int[] tileOffsets;
	short[][] cardTable;
	private short[][][] mapTables;
	/**
	 * A fixed pool of 40 slots.
	 */
	private Card[] bullets = new Card[40];
	Image[] iconImages2;
	Image backgroundImage;
	short[] firstTable;
	short[][] firstFrames;
	short[] secondTable;
	short[][] secondFrames;
	byte[] cellLookup;
	byte hpValue;
	byte mpValue;
	private short[][] currentTable;
	byte[] pathFlags;
	short[] baseCosts;
	private byte retryCount;
	Image cityImage;
	Image menuImage;
	private short[][] positionTable;
	private byte[][][][] cellLayers;
	byte activeLayer;
	byte cellX;
	byte focusCol;
	byte[] currentScript;
	int[] indexes;
	byte colIndex;
	boolean hasTarget;
	boolean applyFlag;
	boolean abandonOpen;
	short[][][][] costTable;
	private String[][] messageTable;
	private int[] costs;
	private boolean pointAvailable;
	byte slotOffset;
	byte slotWidth;
	byte slotHeight;
	byte gridCols;
	byte gridRows;
	private int[] priceTable;
	byte spareA;
	byte spareB;
	byte spareC;
	byte spareD;

	public Game(GameCanvas gameState, TextRenderer renderer) {
		frameDelay = 10;
		activeLayer = -1;
		colIndex = -1;
		// Five rows of five strings each, aligned by index with costs.
		messageTable = new String[][]{{"开启正版验证,仅需4元。", "86", "161", "01", "01"}, {"快速升级，仅需2元。", "86", "161", "02", "01"}, {"原地复活，仅需2元。", "86", "161", "03", "01"}, {"购买元宝，仅需2元。", "86", "161", "04", "01"}, {"购买套装，仅需2元。", "86", "161", "05", "01"}};
		costs = new int[]{40, 20, 20, 20, 20};
		pointAvailable = false;
		// alpha starts at 255 and alphaStep is 51, so stepping it down by alphaStep reaches
		// exactly 0 after five steps.
		alpha = 255;
		alphaStep = 51;
		alphaValue = 0;
		// Maps 14 indices onto 0..11: indices 8 and 10 both give 8, and 12 and 13 both give 11.
		// pathFlags and baseCosts also have 14 entries and line up with it.
		cellLookup = new byte[]{(byte) 0, (byte) 1, (byte) 2, (byte) 3, (byte) 4, (byte) 5, (byte) 6, (byte) 7, (byte) 8, (byte) 9, (byte) 8, (byte) 10, (byte) 11, (byte) 11};
		pathFlags = new byte[]{(byte) 2, (byte) 2, (byte) 2, (byte) 2, (byte) 2, (byte) 1, (byte) 1, (byte) 1, (byte) 1, (byte) 1, (byte) 1, (byte) 1, (byte) 2, (byte) 2};
		baseCosts = new short[]{(short) 45, (short) 25, (short) 32, (short) 20, (short) 100, (short) 2, (short) 4, (short) 6, (short) 3, (short) 5, (short) 5, (short) 5, (short) 55, (short) 40};
		// 18 rows of x, y and a third value, except index 12, which holds only two values.
		positionTable = new short[][]{{(short) 252, (short) 108, (short) 2}, {(short) 180, (short) 180, (short) 2}, {(short) 60, (short) 228, (short) 3}, {(short) 132, (short) 372, (short) 2}, {(short) 108, (short) 540, (short) 0}, {(short) 396, (short) 60, (short) 3}, {(short) 252, (short) 396, (short) 1}, {(short) 204, (short) 468, (short) 0}, {(short) 444, (short) 396, (short) 2}, {(short) 420, (short) 228, (short) 1}, {(short) 300, (short) 420, (short) 0}, {(short) 444, (short) 480, (short) 2}, new short[]{(short) 0, (short) 0}, {(short) 396, (short) 60, (short) 3}, {(short) 60, (short) 108, (short) 1}, {(short) 36, (short) 420, (short) 0}, {(short) 180, (short) 252, (short) 0}, {(short) 348, (short) 516, (short) 2}};
		// never read
		int[] sequence = {1, 3, 5, 2, 4};
		priceTable = new int[]{3000, 6000, 9000, 12000};
		try {
			// The SMS handler is created before any other constructor work. Only
			// ClassNotFoundException is caught here, so any other exception from open leaves the
			// constructor.
			smsHandler = new SmsHandler(this);
			smsHandler.open("sms://");
		} catch (ClassNotFoundException e) {
			// no SMS support: the rest of the game stays uninitialised
			return;
		}
		// These fields are set only when the SMS setup succeeded. After the early return,
		// gameState and renderer stay null.
		this.gameState = gameState;
		this.renderer = renderer;
		this.background = Util.loadImage("/loading.png");
		gameState.overlayImages = Util.loadImages("/logo", 1);
		gameState.progressImage = Util.loadImage("/logo/cwa.png");
		// Fixes the renderer to a 240×320 area with its origin and clip start at 0,0.
		renderer.setSize(240, 320);
		renderer.setOrigin(0, 0);
		renderer.setClip(0, 0);
	}

	/**
	 * Builds the file name from the city id (id 3 gives "/city/re3.data"). It copies MapLoader's
	 * static results onto board and then nulls them, so MapLoader keeps no references.
	 * MapLoader.cells is cleared without being copied. The animator loads the city before the
	 * hero's assets, and NPCs load last.
	 */
	private void loadCity() {
		MapLoader.load("/city/re" + this.board.cityInfo.id + ".data");
		this.board.tiles = MapLoader.tiles;
		this.board.blocks = MapLoader.blocks;
		this.board.lanes = MapLoader.lanes;
		this.board.layers = MapLoader.layers;
		MapLoader.tiles = null;
		MapLoader.blocks = null;
		MapLoader.cells = null;
		MapLoader.lanes = null;
		MapLoader.layers = null;
		this.animator.loadCity();
		this.controller.hero.loadAssets();
		this.animator.loadNpcs();
	}

	/**
	 * Releases the hero's images first. The board fields are cleared only if layers is set, but
	 * Util.releaseAll always runs.
	 */
	private void unloadCity() {
		this.controller.hero.releaseImages();
		if (this.board.layers != null) {
			this.board.tiles = null;
			this.board.blocks = null;
			this.board.lanes = null;
			this.board.layers = null;
		}
		Util.releaseAll();
	}

	/**
	 * Sets canStart, drops the old sprites and zeroes the score, then loads the level resources
	 * before the war resources. Each loadFrames call is followed at once by a read of
	 * Util.lastFrames. The hero is attached to the scene only after loadLevel and setLevelIndex
	 * (chosen by cameraX) have run. The screen opens last.
	 */
	private void enterLevel() {
		this.canStart = true;
		releaseSprites();
		this.board.score = 0;
		this.screen.clear();
		this.controller.levelImages = Util.loadImages("/level", 1);
		this.controller.levelMap = Util.loadMap("/level/0.mou");
		Util.loadFrames("/level/0.frm");
		this.controller.levelFrames = Util.lastFrames;
		this.controller.hero.initAssets();
		this.controller.loadLevel();
		this.board.init();
		this.controller.movers = new Mover[10];
		this.controller.warImages = Util.loadImages("/war", 1);
		this.controller.warMap = Util.loadMap("/war/0.mou");
		Util.loadFrames("/war/0.frm");
		this.controller.warFrames = Util.lastFrames;
		// lastMap and lastBytes are read after the war frames load, so they hold whatever that
		// most recent Util load left behind.
		this.controller.warLastMap = Util.lastMap;
		this.controller.warBytes = Util.lastBytes;
		Util.clearCache();
		this.controller.setLevelIndex(this.cameraX);
		this.controller.scene.hero = this.controller.hero;
		this.screen.open();
	}

	/**
	 * Undoes enterLevel: it clears canStart, nulls each array element and then the array, and
	 * calls Util.releaseAll after each block it empties. It also gives the hero a fresh five-entry
	 * flipped array.
	 */
	private void clearScene() {
		this.controller.hero.flipped = new boolean[5];
		this.canStart = false;
		if (this.controller.levelSprites != null) {
			for (int i = 0; i < this.controller.levelSprites.length; i++) {
				this.controller.levelSprites[i] = null;
			}
			this.controller.levelSprites = null;
		}
		this.controller.unloadLevel();
		// The loader is released only when entries is set, and code here expects loader to be
		// non-null in that case.
		if (this.screen.entries != null) {
			for (int i = 0; i < this.screen.entries.length; i++) {
				this.screen.entries[i] = null;
			}
			this.screen.entries = null;
			this.screen.loader.release();
			this.screen.loader = null;
			Util.releaseAll();
		}
		this.controller.hero.reset();
		// The screen state is torn down only when tiles is set. Doing so also zeroes loadCount and
		// detaches the owner.
		if (this.screen.state.tiles != null) {
			this.screen.state.tiles = null;
			this.screen.state.spriteLayers = null;
			this.screen.state.mapLayers = null;
			this.screen.state.collisions = null;
			this.screen.owner = null;
			this.screen.loadCount = 0;
			Util.releaseAll();
		}
		this.board.tiles = null;
		this.board.sprites = null;
		this.board.cells = null;
		this.board.objects = null;
		this.retryCount = 0;
		Util.releaseAll();
	}

	/**
	 * Leaving state 7 sets dirty2 and leaving state 8 clears it; any other old state leaves it
	 * unchanged. Entering state 6 picks a random tip index. Setting lastKey to -1 makes setCell
	 * ignore input until a new key is recorded.
	 */
	public final void setState(byte newState) {
		if (this.actionCode == 7) {
			this.dirty2 = true;
		} else if (this.actionCode == 8) {
			this.dirty2 = false;
		}
		this.actionCode = newState;
		if (this.actionCode == 6) {
			this.gameState.tipIndex = (byte) Util.random(this.gameState.tips.length);
		}
		this.frameCount = 0;
		this.input.lastKey = -1;
		applyState();
		Util.releaseAll();
	}

	/**
	 * Works like setState but keeps input.lastKey, so a key read before the change still counts
	 * for setCell.
	 */
	private void setStateQuiet(byte newState) {
		if (this.actionCode == 7) {
			this.dirty2 = true;
		} else if (this.actionCode == 8) {
			this.dirty2 = false;
		}
		this.actionCode = newState;
		if (this.actionCode == 6) {
			this.gameState.tipIndex = (byte) Util.random(this.gameState.tips.length);
		}
		this.frameCount = 0;
		applyState();
		Util.releaseAll();
	}

	/**
	 * Music by state: 4 and 5 play track 0. State 6 stops all audio unless cameraY is 3. State 7
	 * plays 1 when phase is 0 and 7 otherwise. State 8 plays frameTable[cursorIndex]+2, so an
	 * entry of 1 gives "/datas/3.mid". States 10 and 20 replay the current musicId.
	 */
	private void applyState() {
		switch (this.actionCode) {
			case 4:
			case 5:
				playMusic(0);
				return;
			case 6:
				if (this.cameraY != 3) {
					this.audio.stopAll();
					return;
				}
				return;
			case 7:
				if (this.phase == 0) {
					playMusic(1);
					return;
				} else {
					playMusic(7);
					return;
				}
			case 8:
				playMusic(this.screen.frameTable[this.cursorIndex] + 2);
				return;
			case 10:
			case 20:
				playMusic(this.musicId);
				return;
			default:
				return;
		}
	}

	/**
	 * Starts a track when the id differs from the current one, or when it is the same id but no
	 * player exists, and then only if the volume is above zero. With zero volume nothing plays and
	 * musicId keeps its old value.
	 */
	private void playMusic(int musicId) {
		if ((musicId != this.musicId || (musicId == this.musicId && this.audio.player == null)) && this.audio.volume > 0) {
			this.musicId = musicId;
			this.audio.play("/datas/" + musicId + ".mid");
		}
	}

	/**
	 * Writes to column current()<<2 of the row (current 3 gives column 12). It does nothing while
	 * lastKey is -1.
	 */
	private void setCell(int index, int value) {
		if (this.input.lastKey != -1) {
			this.flagTable[index][this.input.current() << 2] = (short) value;
		}
	}

	/**
	 * Selects the cell on the input first, then writes at column cell<<2 whatever lastKey holds.
	 */
	private void setCellIndexed(int index, int cell, int value) {
		this.input.select(cell);
		this.flagTable[index][cell << 2] = (short) value;
	}

	/**
	 * Reuses the given list: it clears it and adds every hand card whose cellType lies in the
	 * half-open range [from, to). Each added card's index is set to its position in hand, which
	 * fits in a byte because hand holds up to 20 cards.
	 */
	private CardList fillRange(CardList list, int from, int to) {
		list.clear();
		for (int i = 0; i < this.hand.size; i++) {
			Card card = (Card) this.hand.get(i);
			if (card.cellType >= from && card.cellType < to) {
				card.index = (byte) i;
				list.add(card);
			}
		}
		return list;
	}

	/**
	 * Uses menuImages as the only sign that the menu is loaded.
	 */
	private void unloadMenu() {
		if (this.menuImages != null) {
			this.menuMap = null;
			this.collisionMap = null;
			this.animTable = null;
			this.menuImages = null;
			Util.releaseAll();
		}
	}

	/**
	 * Frames are read from Util.lastFrames right after loadFrames. The cache is cleared before the
	 * images load, and menuImages is assigned last. Since unloadMenu checks only menuImages, the
	 * menu counts as loaded only once that final assignment completes.
	 */
	private void loadMenu() {
		this.menuMap = Util.loadMap("/menu/0.mou");
		Util.loadFrames("/menu/0.frm");
		this.collisionMap = Util.lastFrames;
		this.animTable = new byte[]{(byte) 30, (byte) 0, (byte) 1, (byte) 2, (byte) 3, (byte) 4, (byte) 5, (byte) 29, (byte) 5, (byte) 29, (byte) 5, (byte) 31, (byte) 32, (byte) 33, (byte) 34, (byte) 6, (byte) 7, (byte) 8, (byte) 9, (byte) 10, (byte) 11, (byte) 12, (byte) 13, (byte) 14, (byte) 15, (byte) 16, (byte) 15, (byte) 17, (byte) 18, (byte) 19, (byte) 20, (byte) 21, (byte) 20, (byte) 23, (byte) 24, (byte) 25, (byte) 26, (byte) 35};
		Util.clearCache();
		this.menuImages = Util.loadImages("/menu", 2);
	}
}
