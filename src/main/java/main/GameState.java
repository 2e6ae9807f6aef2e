/*
 * Holds the game's shared state and moves it between game states, loading and freeing the art and
 * scene data each state needs. The constructor sets up an SMS sender and the loading-screen
 * assets. changeState stores the new state code in screenId and resets timers, then applyState picks
 * the music for that state. Loaders copy results out of the static holders in GameUtils and
 * SceneLoader into the objects that own them. Release methods null the image arrays and tables and
 * then call collectGarbage, so memory is reclaimed before the next load.
 */
package main;

import javax.microedition.lcdui.Image;

import unnamed.Camera;
import unnamed.Dialogs;
import unnamed.GameUtils;
import unnamed.Input;
import unnamed.MidiPlayer;
import unnamed.ObjectList;
import unnamed.SceneLoader;
import unnamed.SendCallback;
import unnamed.SmsSender;
import unnamed.Sprite;
import unnamed.StateStack;

public final class GameState implements SendCallback {
    /**
     * Music player: playMusic reads its resourcePath and volume and calls play, and applyState
     * calls release on entering state 6 unless loadPhase is 3.
     * Music player driven through its volume field: 2 plays and 0 mutes, followed by applyVolume,
     * applyState or stop; replay is called when the hidden state ends.
     * updateFrame stops this while the canvas is hidden and starts it looping on every visible
     * frame.
     */
    MidiPlayer musicPlayer = new MidiPlayer();
    /**
     * Canvas whose flags (hidden, locked, hasMount, dirty, messageShown, enabled) decide which
     * branch handles input, and which lays out and scrolls the help, about and stage texts.
     */
    GameCanvas context;
    Camera screen;
    /**
     * Stack of screen numbers; a branch pushes screenId before opening a sub-screen, and the
     * sub-screen returns with changeState((byte) screenStack.pop()).
     * Used as a stack of return values: screenId is pushed before each changeState, cancel pops it
     * back, and item type 21 empties it by setting top to -1.
     * Holds the state to come back to: callers save screenId with push before changing state and
     * later pass pop to changeState.
     */
    StateStack screenStack;
    /**
     * Its list holds the shop items that panel column 0 and buySelected index with cursor;
     * nextBagUpgrade receives the upgrade purchases.
     * Created in phase 0, step 1, together with player, menu and scriptRunner; each of them gets this
     * instance in its constructor.
     */
    CityMap cityMap;
    Menu menu;
    EventTable player;
    ScriptRunner scriptRunner;
    /**
     * Compared with 7 to unlock screen 36 and with stepTable entries in screen 24; a negative
     * spawnRates value replaces it when a tile is placed.
     * Compared with fixed thresholds to enable updateActionMenu entries and with table values in setFlag
     * and clearFlag; copyEnergy copies it into energyCopy.
     */
    byte energy;
    /**
     * Compared against 6, 10 and 15 to derive boardGroup during loading, and against 0 to decide
     * whether to save the game and show message 15.
     */
    byte lastKey;
    byte chapter;
    /**
     * Its sign picks how the hero is placed: zero or more uses the ScriptRunner flags table, and a
     * negative value uses chapterStarts[chapter] and then resets wave to 0. Phase 3 also passes
     * it to spawnActors and updateQuest.
     */
    byte wave;
    /**
     * Selects which loading script runLoadStep follows; values 0 to 8 have imageMap.
     */
    byte loadPhase;
    /**
     * Loading step counter for runLoadStep, incremented once per call; once it reaches 10 the phase
     * hands off to changeState.
     */
    byte loadStep;
    /**
     * Holds the current state code rather than a count; changeState writes it and applyState
     * switches on it.
     * The screen number the switch in updateInput selects on; it starts at 0, a screen that takes no
     * input here.
     * Current state id; updateFrame branches on it every frame, and it is the value saved as the
     * return state.
     * Passed to screenStack.push when a prompt is confirmed, except when it is 40 or 25.
     */
    byte screenId = 0;
    byte subState;
    boolean messageActive;
    byte messageStyle;
    /**
     * Counts frames while a message shows; the message ends at 15 frames on messageStyle 0 and at 30
     * otherwise.
     */
    private byte messageTimer;
    byte messageId;
    /**
     * In the panel screens, cellIndex, cursor and listScroll hold the visible row, entry index
     * and scroll of a four-row list. In the deck screens, cellIndex holds the grid cell number
     * instead.
     */
    int cellIndex;
    int listScroll;
    int cursor;
    /**
     * Deck grid position: gridRow is the row (0..11) and gridColumn the column (0..3); focusRow
     * and gridScroll hold the visible row and scroll for the row list.
     */
    byte gridRow;
    byte gridColumn;
    /**
     * Three-slot result of moveUp or moveDown, unpacked into cursor, cellIndex
     * and listScroll in that order.
     * Scratch result of moveUp/moveDown as {index, row, scroll}; each call replaces
     * the array rather than filling it.
     */
    private int[] cameraOffset = new int[3];
    byte columnIndex;
    private boolean active;
    boolean promptOpen;
    byte promptIndex;
    /**
     * Holds the state number that updatePrompt passes to changeState on confirmation; openPrompt
     * sets it to 40, and it is cleared to 0 on dismissal.
     */
    private byte inputTimer;
    /**
     * Capacity of 20; filterEntries scans this list by moveMode.
     * Inventory list read as a grid of four columns; cellIndex indexes it.
     * Inventory list, starting with room for 20; buySelected grows it with resize when an
     * upgrade is bought.
	 * Inventory list; addToInventory and isAvailable rely on its tryAdd and freeSlots to refuse
	 * items when it is full.
     * Searched linearly by moveMode in findEntrySlot and getEntryValue, where each element is cast
     * to Actor.
     * Starts with room for 20; loadGame replaces it with a list sized from record 33.
     */
    ObjectList entries = new ObjectList(20);
    /**
     * Card list read as a grid of four columns and twelve rows in screen 16; screen 12 gathers
     * sprites from slices of its first 18 slots.
     * Card list holding up to 48 entries, which matches the largest grid cell 11 * 4 + 3 = 47.
     */
    ObjectList deckCards = new ObjectList(48);
    Image backgroundImage;
    private StateStack frameStack;
    Image[] bgImages;
    short[] interfaceSpriteData;
    short[][] interfaceFrames;
    short abilityTable;
    short level;
    int missionId;
    byte[][][] scripts;
    short[][][][] actionTables;
    short[][] spawnData;
    byte[][] attrData;
    Image[] spriteImages;
    short[] menuMap;
    short[][] itemRates;
    byte[] menuTileIds;
    byte cityIndex;
    Image[] menuImages;
    short[] cartoonParts;
    short[][] cartoonFrames;
    byte[] cartoonOrder;
    byte storyStep;
    Image[] cartoonImages;
    short[] dialogMap;
    short[][] dialogMapData;
    byte[][] dialogTiles;
    Image[] dialogImages;
    Image dialogImage;
    Image iconImage;
    Image bannerImage;
    Image[] iconImages;
    Image[] fontImages;
    short[] mouData;
    short[][] frmData;
    byte[][] actorFrames;
    Image[] coinIcons;
    Image[] cardImages;
    Image[] buttonImages;
    Image[] arrowImages;
    /**
     * Used as money: recipes cost their last recipe byte times 100 of it.
     */
    int actorCount;
    /**
     * Running total of costs spent unlocking tiles in screen 24; requirement type 4 compares it
     * against a threshold times 1000.
     */
    private int totalSpent;
    boolean gameOver;
    int phizCount;
    boolean victory;
    int maxScroll = 100;
    private SmsSender smsSender = null;
    byte faceState = 0;
    byte lastDirection = -1;
    byte flags;
    byte fadeLevel;
    boolean inFight;
    /**
     * Set true whenever the state being left is 7, and false whenever it is 8; both changeState
     * variants do this before overwriting screenId.
     */
    private boolean fromTown;
    boolean saving;
    private byte endingTick;
    /**
     * Number of the last track actually started; playMusic compares against it, and states 10 and
     * 20 request it again.
     */
    private int currentMusic;
    byte mainMenuCursor;
    boolean newGamePrompt;
    byte difficulty2;
    /**
     * Only the row lengths are used here: the main menu has 6 entries when difficulty2 is 0 and 7
     * when it is 1, so option 6 is reachable only in the second case.
     */
    byte[][] moveTable = {{0, 1, 2, 3, 4, 5}, {0, 1, 2, 3, 4, 5, 6}};
    /**
     * Cursor of the action menu in updateActionMenu, kept in 0..5.
     */
    int actionMenuCursor;
    byte systemMenuCursor;
    byte equipRow;
    boolean identifyOpen;
    private byte identifySlot;
    byte soundOption;
    private byte chosenSlot;
    private boolean pickedFromDeck;
    boolean inspecting;
    byte focusRow;
    byte gridScroll;
    byte inspectedType;
    byte popupChoice;
    boolean sellOpen;
    Actor questReward;
    byte dialogLine;
    byte abandonCursor;
    private byte prevQuestIndex;
    private byte prevQuestBoard;
    /**
     * Per-group unlock flags: 0 means locked and 1 unlocked; getQuestState reads them as table 0
     * (enemyTable) and table 1 (built).
     */
    byte[][] enemyTable;
    private byte[][] built;
    private byte[][] spawnRates = { {8,11,15,-16,18,18,18,18,18}, {20,22,22,22,22,-26,28,28,28,28,28,28,28,28,28,28}, {35,36,36,36,38,38,41,41,41,48,48,51,51,51,51,53,59,59,59,59,59} };
    private byte[][] dropTable = { {0,10,3,6,2,4,2,8,5,5}, {0,20,0,30,0,40,3,20,4,10,2,12,2,20,7,30,7,40,5,10,5,15,5,20,6,10,1,9}, {0,50,0,60,0,70,4,50,2,30,2,50,7,70,7,80,5,30,5,46,6,20,6,35,1,31,1,39,1,42,1,54,1,55} };
    private byte[][] stepTable = { {7,0,10,0,7,0,10,0,10,0}, {17,0,21,0,45,0,50,0,28,0,21,0,17,0,21,0,10,0,10,0,28,0,17,0,17,0,0,0}, {50,0,40,0,57,0,40,0,35,0,52,0,52,0,57,0,45,0,45,0,52,0,57,0,0,0,0,0,0,0,0,0,0,0} };
    byte energyCopy;
    byte hitTarget;
    byte comboCount;
    private boolean isTouching;
    boolean tradeConfirmOpen;
    /**
     * Quantity minus one for buying or selling, so 0 means a single unit.
     */
    short extraUnits;
    boolean confirmOpen;
    boolean dismantleOpen;
    /**
     * Cursor of the two-option drop menu, kept at 0 or 1.
     */
    private byte hitFlash;
    private byte[][] priceTable = { {55,4,56,2,18,1}, {55,10,56,6,57,2,18,5}, {56,10,57,8,58,3,18,10}, {57,15,58,10,59,3,18,20}, {58,15,59,10,60,4,18,30}, {59,18,60,10,61,5,18,50}, {55,5,56,1,18,1}, {55,12,56,8,18,5}, {56,15,57,5,18,10}, {57,20,58,12,18,20}, {58,20,59,12,18,30}, {59,25,60,10,18,50}, {55,4,56,2,18,1}, {55,6,56,10,57,1,18,5}, {56,6,57,10,58,1,18,10}, {57,10,58,15,59,1,18,20}, {58,10,59,25,60,2,18,30}, {59,10,60,20,61,2,18,50} };
    /**
     * updateCraftMenu turns the index of the last non-zero entry into recipeColumns.
     * Eighteen slots, three rows of six; a row can be refined only when its first five slots all
     * hold 3.
	 * One bit set per gear type 0..17 picked up: bit 0 for any grade, bits 0 and 1 for grade 5.
     * One byte per tile id, so every tile id given to addTile must be below 18; addTile sets the
     * two low bits.
     */
    private byte[] buttonStates = new byte[18];
    /**
     * Recipe layout: pairs of (item moveMode, count needed), then a cost byte at the end that is
     * multiplied by 100.
     */
    byte[] recipe;
    byte recipeColumns;
    boolean movedLeft;
    boolean moveLocked;
    /**
     * Cooldown after a horizontal move: it is set to -1 and counts up each frame, and input stays
     * locked until it reaches 4.
     */
    byte animSpeed = 4;
    /**
     * Row of the recipe grid, wrapped into 0..2.
     */
    byte recipeRow;
    byte recipeIndex;
    byte missingSlot;
    /**
     * Item ids of up to three drops; 100 marks an empty slot.
     */
    byte[] priceList = {100, 100, 100};
    byte[] rewardList = new byte[3];
    /**
     * Indexed by attack-1, gives the end of a three-id window of drop ids; for example attack 3
     * gives 4, so ids 1..3 are tried.
     */
    private byte[] poolSizes = {3, 3, 4, 5, 6, 7, 7};
    /**
     * Speed weights that add up to 1000, so a roll below 1000 always lands in one of them.
     */
    private short[] speedWeights = {400, 300, 180, 60, 36, 24};
    /**
     * Bit mask of card categories that have already received their one guaranteed card.
     */
    private byte menuSelection;
    /**
     * In each row, the first four values are grade weights that add up to 100; the values from
     * index 4 on are the level numbers that select that row.
     */
    private short[][] gradeWeights = { {15,55,15,15,0,1,2,7}, {15,15,15,55,3,8,10}, {15,15,55,15,4,5,6,9,11,12,13}, {25,25,25,25,14} };
    Actor currentEntry;
    boolean finished;
    /**
     * Set to 0 while a tutorial highlight is showing and back to 255 when it is dismissed in
     * screen 19.
     * Overlay opacity shared by every fade; 255 is fully opaque.
     */
    int alpha = 255;
    int alphaStep = 51;
    int fadeCounter = 0;
    boolean paused;
    int[] colorBuffer;
    short[][] cardStats;
    private short[][][] animFrames;
    /**
     * Cards taken off the player's actor list by clearDrops.
	 * Pool of item slots, indexed by the hero's touchedItemIndex; a slot is in use while its inUse flag
	 * is true, and every slot must be non-null before spawnItems reads it.
	 */
    private Actor[] activeCards = new Actor[40];
    Image[] itemFrames; // 图片
    Image bannerImage2; // 图片
    short[] layoutA;
    short[][] layoutFrames;
    short[] layoutB;
    short[][] layoutBFrames;
    byte[] stepIndices = {0,1,2,3,4,5,6,7,8,9,8,10,11,11};
    byte dismantleStage;
    byte cleanupStep;
	/**
	 * Weight table for the current chapter: row category*2 holds (type, weight) pairs and row
	 * category*2+1 holds grade weights at 0..3, element weights at 4..7 and bit weights at 8..12.
	 */
    private short[][] currentTable;
    byte[] frameCounts = {2,2,2,2,2,1,1,1,1,1,1,1,2,2};
    short[] frameDelays = {45,25,32,20,100,2,4,6,3,5,5,5,55,40};
    private byte buyState;
    Image selectorImage;
    private short[][] chapterStarts = { {252,108,2},{180,180,2},{60,228,3},{132,372,2},{108,540,0}, {396,60,3},{252,396,1},{204,468,0},{444,396,2},{420,228,1}, {300,420,0},{444,480,2},{0,0},{396,60,3},{60,108,1}, {36,420,0},{180,252,0},{348,516,2} };
    private byte[][][][] imageMap;
    /**
     * Table of the tile last opened in screen 23 (0 enemyTable, 1 built); it stays -1 until a tile
     * is opened.
     * questBoard and questIndex start at -1, and updateActionMenu entry 3 and updateAbandonDialog use them as array
     * indexes, so they need valid values before those paths run.
     */
    byte questBoard = -1;
    byte boardGroup;
    byte prevCol;
    /**
     * Row of imageMap for the unlocked tile; element 0 is its kind and the rest are read in groups
     * of three.
	 * Read as a flag at 0, then repeated triples from index 1 whose first value is an item type;
	 * index 2 is compared with chapter.
     * Element 0 selects the objective type that updateQuest accepts. From index 1 on, it is
     * read in groups of three, with each group's third value used as the target count.
     */
    byte[] questGoal;
    /**
     * Copy of questGoal made in screen 24, with every third value adjusted according to the kind
     * in element 0.
     * Uses the same triple layout as questGoal from index 1: two key values followed by a running
     * count that is clamped to the matching target in questGoal.
     */
    int[] questProgress;
    /**
     * Cursor of the tile last opened in screen 23; cancelling screen 24 restores the previous
     * value from prevQuestIndex.
     */
    byte questIndex = -1;
    boolean questActive;
    /**
     * Set by updateQuest to true when its pass counts no pending objective, otherwise false.
     * While it is true, types 0 and 2 skip their update loops.
     */
    boolean questDone;
    boolean abandonOpen;
    short[][][][] questAwards;
    /**
     * Each row is a prompt string followed by four short numeric strings; the five rows line up by
     * index with the five entries of pointCosts.
     */
    private String[][] promptTable = {{"开启正版验证,仅需4元。","86","161","01","01"},{"快速升级，仅需2元。","86","161","02","01"},{"原地复活，仅需2元。","86","161","03","01"},{"购买元宝，仅需2元。","86","161","04","01"},{"购买套装，仅需2元。","86","161","05","01"}};
    /**
     * Indexed by the billing point id, so evaluatePoint accepts only ids 0 to 4.
     */
    private int[] pointCosts = {40, 20, 20, 20, 20};
    private boolean debugMode = false;
    byte cursorX;
    byte cursorY;
    byte moveTargetZ;
    byte moveFlag;
    byte altIndex;
    /**
     * Indexed by cursorY in purchase, so a purchase needs cursorY in 0 to 3; the price is taken
     * from actorCount.
     */
    private int[] coinPrices = {3000, 6000, 9000, 12000};
    byte optionIndex;
    byte cycleCount;
    byte bonusLevel;
    byte blockedMask;


    /**
     * If SmsSender cannot be built, the constructor returns before context and screen are
     * assigned, so both stay null and no loading art is read.
     */
    public GameState(GameCanvas context, Camera screen) {
        try {
            smsSender = new SmsSender(this);
            smsSender.setPrefix("sms://");

        } catch (ClassNotFoundException e) {
            return;
        }
        this.context = context;
        this.screen = screen;

        // The loading image and logo images are read up front, so they can be drawn before any
        // scene data exists.
        backgroundImage = GameUtils.loadImage("/loading.png");
        context.images = GameUtils.loadImages("/logo", 1);
        context.image = GameUtils.loadImage("/logo/cwa.png");

        // A 640 by 360 view focused on the origin with no vertical offset gives the loading screen
        // a fixed frame.
        this.screen.setViewSize(640, 360);
        this.screen.focusOn(0, 0);
        this.screen.setScreenOffset(0, 0);
        // The 12-pixel font index is loaded first, then its glyph data goes into context.font2.
        context.loadFont("/ziku/hzk12index.data", 12);
        context.font2 = GameCanvas.readResource("/ziku/hzk12.data");
    }

    /**
     * Reads the city file named by the current scene id, so id 3 reads "/city/re3.data".
     * SceneLoader leaves its results in static fields; these are copied into scriptRunner and then
     * nulled, so SceneLoader keeps no reference once the load ends. scriptData is cleared without
     * being copied. cityMap.loadCity runs before the hero loads its resources and cityMap.loadNpcs
     * after.
     */
    private void loadCityData() {
        ScriptRunner view = this.scriptRunner;
        SceneLoader.load("/city/re" + view.scene.lastKey + ".data");
        view.texts = SceneLoader.texts;
        view.npcSpawns = SceneLoader.tiles;
        view.flags = SceneLoader.flags;
        view.altScripts = SceneLoader.altScripts;
        SceneLoader.texts = null;
        SceneLoader.tiles = null;
        SceneLoader.scriptData = null;
        SceneLoader.flags = null;
        SceneLoader.altScripts = null;
        this.cityMap.loadCity();

        this.player.hero.loadResources();
        this.cityMap.loadNpcs();
    }

    /**
     * The view's text, tile and flag fields are cleared only when altScripts is set, so a view
     * whose altScripts was never filled keeps them. Hero images are released either way.
     */
    private void releaseCityData() {
        Hero2 hero = this.player.hero;
        hero.releaseImages();

        ScriptRunner view = this.scriptRunner;
        if (view.altScripts != null) {
            view.texts = null;
            view.npcSpawns = null;
            view.flags = null;
            view.altScripts = null;
        }
        GameUtils.collectGarbage();
    }

    /**
     * GameUtils.loadTables fills static tables that the next loadTables call replaces, so
     * nestedTable, primaryTable and secondaryTable are read right after each call. clearTables
     * runs only after the war tables have been copied. Actors are spawned using wave, the AI's
     * hero is pointed at the player's hero, and the menu is shown last.
     */
    private void loadBattleArt() {
        inFight = true;
        clearDrops();
        scriptRunner.mode = 0;
        menu.reset();

        EventTable events = this.player;
        events.iconImages = GameUtils.loadImages("/level", 1);
        events.iconRects = GameUtils.loadShortTable("/level/0.mou");
        GameUtils.loadTables("/level/0.frm");
        events.iconFrames = GameUtils.nestedTable;

        player.hero.initialize();
        this.player.loadActors();

        scriptRunner.loadScene();

        events = this.player;
        events.pickups = new Sprite[10];
        events.numberImages = GameUtils.loadImages("/war", 1);
        events.numberRects = GameUtils.loadShortTable("/war/0.mou");
        GameUtils.loadTables("/war/0.frm");
        events.numberFrames = GameUtils.nestedTable;
        events.numberOffsetsX = GameUtils.primaryTable;
        events.numberOffsetsY = GameUtils.secondaryTable;
        GameUtils.clearTables();
        player.spawnActors(wave);
        this.player.ai.hero = this.player.hero;

        menu.loadStage();
    }

    /**
     * Undoes loadBattleArt: inFight goes false and the hero gets a fresh five-slot statusActive array.
     * Each block checks for null first, so parts already freed are skipped on a later call.
     * buyState is reset to 0 so the next load starts with no purchase in progress.
     */
    private void loadUiArt() {
        player.hero.statusActive = new boolean[5];
        inFight = false;

        EventTable events = this.player;
        if (events.actorImages != null) {
            for (int i = 0; i < events.actorImages.length; i++) {
                events.actorImages[i] = null;
            }
            events.actorImages = null;
        }
        events.releaseActors();

        Menu menu2 = this.menu;
        if (menu2.stageImages != null) {
            for (int i = 0; i < menu2.stageImages.length; i++) {
                menu2.stageImages[i] = null;
            }
            menu2.stageImages = null;
            menu2.stageLoader.release();
            menu2.stageLoader = null;
            GameUtils.collectGarbage();
        }

        player.hero.unloadResources();

        if (menu2.game.scripts != null) {
            menu2.game.scripts = null;
            menu2.game.actionTables = null;
            menu2.game.spawnData = null;
            menu2.game.attrData = null;
            menu2.stageHeader = null;
            menu2.tileSize = 0;
            GameUtils.collectGarbage();
        }

        ScriptRunner view = this.scriptRunner;
        view.texts = null;
        view.sceneData = null;
        view.exits = null;
        view.scripts = null;

        buyState = 0;
        GameUtils.collectGarbage();
    }

    /**
     * The checks on the state being left run before screenId is overwritten. For example, going from
     * state 7 to 6 sets fromTown true, stores 6, picks a random tip index below context.tips.length
     * and clears loadStep. applyState then releases the music unless loadPhase is 3. Setting
     * frameStack.top to -1 makes writeSelectedFrame do nothing until a frame is chosen again.
     */
    public final void changeState(byte newState) {
        if (this.screenId == 7) {
            this.fromTown = true;
        } else if (this.screenId == 8) {
            this.fromTown = false;
        }

        this.screenId = newState;

        if (this.screenId == 6) {
            this.context.tipIndex = (byte)GameUtils.randomBelow(this.context.tips.length);
        }

        this.loadStep = 0;

        this.frameStack.top = -1;
        applyState();
        context.dirty = false;
        GameUtils.collectGarbage();
    }

    /**
     * Same steps as changeState, except that frameStack.top and context.dirty are left untouched.
     */
    private void changeStateQuiet(byte newState) {
        if (this.screenId == 7) {
            this.fromTown = true;
        } else if (this.screenId == 8) {
            this.fromTown = false;
        }

        this.screenId = newState;

        if (this.screenId == 6) {
            this.context.tipIndex = (byte)GameUtils.randomBelow(this.context.tips.length);
        }

        this.loadStep = 0;

        applyState();
        GameUtils.collectGarbage();
    }

    /**
     * States 4 and 5 play track 0, and state 7 plays track 1 when lastKey is 0, otherwise track 7.
     * State 8 adds 2 to the menu's stateTable entry, so an entry of 3 plays "/datas/5.mid". States
     * 10 and 20 ask for currentMusic again, which only restarts it if nothing is loaded. Any other
     * state leaves the music as it is.
     */
    private void applyState() {
        switch(this.screenId) {
            case 4:
            case 5:
                this.playMusic(0);
                break;
            case 6:
                if (loadPhase != 3) {
                    this.musicPlayer.release();
                }
                break;
            case 7:
                if (this.lastKey == 0) {
                    this.playMusic(1);
                } else {
                    this.playMusic(7);
                }
                break;
            case 8:
                this.playMusic(this.menu.stateTable[this.chapter] + 2);
                break;
            case 10:
            case 20:
                this.playMusic(this.currentMusic);
        }

    }

    // 播放音乐
    private void playMusic(int music) {
        // Plays when the track differs, or when it is the same track but nothing is loaded. With
        // volume at 0 nothing plays and currentMusic is not updated, so the same number still
        // counts as a change later; for example, asking for 1 at volume 0 and then at volume 5
        // plays track 1 the second time.
        if (music != this.currentMusic || music == this.currentMusic && this.musicPlayer.resourcePath == null) {
            if (this.musicPlayer.volume > 0) {
                this.currentMusic = music;
                this.musicPlayer.play("/datas/" + music + ".mid");
            }

        }
    }

    // 修改当前帧的首个数据
    private void writeSelectedFrame(int row, int value) {
        // A value of -1 means no frame is selected yet, which changeState sets.
        if (this.frameStack.top == -1) {
            return;
        }
        // Frames take four shorts each, so frame 2 writes index 8 of the row. The value is cut to
        // 16 bits.
        this.interfaceFrames[row][this.frameStack.peek() << 2] = (short) value;
    }

    // 设置帧并修改其首个数据
    private void selectAndWriteFrame(int row, int frame, int value) {
        // The frame is set first so that later writeSelectedFrame calls on the same row target this
        // frame; frame 3 writes index 12.
        this.frameStack.push(frame);
        this.interfaceFrames[row][frame << 2] = (short) value;
    }

    // 按 moveMode 区间筛选实体，并记下其下标
    private ObjectList filterEntries(ObjectList list, int min, int max) {
        // The caller's list is emptied and refilled, so its earlier contents are lost.
        list.clear();

        for (int i = 0; i < this.entries.size; ++i) {
            final Actor actor;
            // The range includes min and excludes max: min 2 and max 4 select moveMode 2 and 3.
            // The stored index is cast to a byte, which holds for the 20-slot list.
            if ((actor = (Actor)this.entries.get(i)).moveMode >= min && actor.moveMode < max) {
                actor.entryIndex = (byte)i;
                list.add(actor);
            }
        }

        return list;
    }

    /**
     * menuImages acts as the loaded marker, so the tables are nulled and garbage collected only
     * after loadMenuData has run.
     */
    private void releaseMenuArt() {
        if (menuImages != null) {
            menuMap = null;
            itemRates = null;
            menuTileIds = null;
            menuImages = null;
            GameUtils.collectGarbage();
        }
    }

    private void loadMenuData() {
        menuMap = GameUtils.loadShortTable("/menu/0.mou");
        GameUtils.loadTables("/menu/0.frm");
        // nestedTable must be taken before clearTables empties it.
        itemRates = GameUtils.nestedTable;
        // Fixed table of 38 tile ids with repeats, so several positions share the same tile.
        menuTileIds = new byte[]{30, 0, 1, 2, 3, 4, 5, 29, 5, 29, 5, 31, 32, 33, 34, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 15, 17, 18, 19, 20, 21, 20, 23, 24, 25, 26, 35};
        GameUtils.clearTables();
        menuImages = GameUtils.loadImages("/menu", 3);
    }


    /**
     * Handles one input step. Nothing runs after the outer switch, so every return and break in a
     * branch ends the method.
     */
    public final void updateInput() {
        // Input is refreshed before any isPressed test of this step; touch mode calls release
        // instead of poll.
        if (Input.touchMode) {
            Input.release();
        } else {
            Input.poll();
        }

        // While the canvas is hidden, only the 0x20000 mask is tested; it clears hidden and
        // replays the music, and no screen branch runs in that step.
        if (context.hidden) {
            if (Input.isPressed(0x20000)) {
                context.hidden = false;
                musicPlayer.replay();
            }
        } else {

            // Screen handling is skipped while paused or promptOpen, and while messageActive is set with
            // messageStyle 0; those steps fall to the else branch at the end.
            if ((!messageActive || messageStyle != 0) && !paused && !promptOpen) {
                switch (screenId) {
                    // Screens 0, 1, 3 and 6 take no input in this method.
                    case 0:
                        break;
                    case 1:
                        break;
                    // Screen 15 only waits for the 0x70020 mask and then returns to the screen
                    // under it on the stack.
                    case 15:
                        if (Input.isPressed(0x70020)) {
                            changeState((byte) screenStack.pop());
                        }

                        break;
                    // Screen 2 sets the sound choice: 0x50020 plays at volume 2, while 0x20000
                    // mutes and stores soundOption 1, the same value screen 20 treats as muted.
                    // Both paths go on to screen 4.
                    case 2:

                        if (Input.isPressed(0x50020)) {
                            musicPlayer.volume = 2;
                            musicPlayer.applyVolume();
                            changeState((byte) 4);
                        } else if (Input.isPressed(0x20000)) {
                            musicPlayer.volume = 0;
                            musicPlayer.applyVolume();
                            soundOption = 1;
                            changeState((byte) 4);
                        }
                        break;
                    case 3:
                    case 6:

                        break;

                    case 4:

                        // A mask of -1 has every bit set, so this test is the broadest one in the
                        // method; it leads to screen 5.
                        if (Input.isPressed(-1)) {
                            changeState((byte) 5);
                        }
                        break;

                    case 5:

                        // newGamePrompt marks a confirmation raised by menu option 0 when
                        // difficulty2 is nonzero; 0x10000 accepts it with loadPhase 1 and screen 6,
                        // and 0x20000 only dismisses it.
                        if (newGamePrompt) {
                            if (Input.isPressed(0x10000)) {
                                loadPhase = 1;
                                newGamePrompt = false;
                                changeState((byte) 6);
                            } else if (Input.isPressed(0x20000)) {
                                newGamePrompt = false;
                            }
                        } else {
                            // mainMenuCursor is the main menu cursor here; both masks are tested in
                            // one step, and the wrap below keeps the result in range.
                            if ((Input.isPressed(0x4010))) {
                                mainMenuCursor--;
                            }

                            if ((Input.isPressed(0x8040))) {
                                mainMenuCursor++;
                            }

                            if (Input.isPressed(0x50020)) {
                                // Options 1 to 3 push this screen before opening 20, 21 or 22, so
                                // those screens return here. Options 2 and 3 lay out their text at
                                // width 200 first. Option 4 stops the canvas, and options 0 and 6
                                // start screen 6 with loadPhase 1 or 2.
                                switch (mainMenuCursor) {

                                    case 0:
                                        if (difficulty2 == 0) {
                                            loadPhase = 1;
                                            changeState((byte) 6);
                                        } else {
                                            newGamePrompt = true;
                                        }
                                        break;

                                    case 1:

                                        screenStack.push(screenId);
                                        changeState((byte) 20);
                                        break;

                                    case 2:

                                        context.layoutText(context.helpText, 200);
                                        screenStack.push(screenId);
                                        changeState((byte) 21);
                                        break;
                                    case 3:
                                        context.layoutText(context.aboutText, 200);
                                        screenStack.push(screenId);
                                        changeState((byte) 22);
                                        break;

                                    case 4:
                                        context.stop();
                                        break;
                                    case 5:
                                        System.out.println("我是大狼狗 ");
                                        // Option 5 writes a line to standard output and asks the
                                        // canvas to open a web address; the screen does not
                                        // change.
                                        context.openUrl("http://games.example");
                                        break;
                                    case 6:
                                        loadPhase = 2;
                                        changeState((byte) 6);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }

                        // Adding the row length before the modulo keeps a decrement from going
                        // negative. With difficulty2 1 the length is 7, so -1 becomes (−1+7)%7 = 6
                        // and 7 becomes 0. The wrap runs every step, even when no key was pressed.
                        mainMenuCursor = (byte) ((mainMenuCursor + moveTable[difficulty2].length) % moveTable[difficulty2].length);
                        break;
                    case 7:

                        // Screen 7 input is frozen when a script is active without a mount, or
                        // when paused; && binds tighter than ||, so paused alone is enough. Only
                        // updateBoard runs then.
                        if (ScriptRunner.scriptActive && !context.hasMount || paused) { //操作冻结
                            updateBoard();

                        } else {
                            CityMap hud = cityMap;
                            // A negative actionMenuCursor on a flipped hero is turned positive once: −5
                            // becomes |−5|−1 = 4, updateActionMenu runs entry 4, and the hero takes no input
                            // in that step.
                            if (hud.game.player.hero.flipped && hud.game.actionMenuCursor < 0) {
                                hud.game.actionMenuCursor = Math.abs(hud.game.actionMenuCursor) - 1;
                                hud.game.updateActionMenu();
                            } else {
                                hud.game.player.hero.handleInput();

                                // While the hero bumps an npc or the canvas has a mount, 0x40020
                                // raises tapPending and clears dirty, which also keeps the route
                                // block below from running in this step.
                                if ((hud.hasHit || hud.game.context.hasMount) && Input.isPressed(0x40020)) {
                                    hud.game.context.tapPending = true;
                                    hud.game.context.dirty = false;
                                }
                            }
                        }


                        // When context.dirty is set, the hero is sent to a point. The target is
                        // context.tapX and context.tapY plus the spawn offset, and the
                        // path finder's cells become pixels by cell*tileSize+12 for x and
                        // cell*tileSize+18 for y. With tileSize 24, cell (2, 3) becomes (60, 90).
                        if (context.dirty) {

                            Hero2 hero = player.hero;
                            int baseX = context.tapX;
                            int baseY = context.tapY;
                            hero.targetX = baseX + hero.game.screen.cameraX;
                            hero.targetY = baseY + hero.game.screen.cameraY;
                            hero.route =
                                    hero.game.cityMap.pathFinder.findPath(hero.posX, hero.baseY, hero.targetX, hero.targetY);
                            hero.routeIndex = 0;
                            hero.following = true;
                            // An empty route is replaced by null; a null result from findPath stays
                            // null, and following is still set in both cases.
                            if (hero.route != null) {
                                if (hero.route.length == 0) {
                                    hero.route = null;
                                    break;
                                }
                                for (int n2 = 0; n2 < hero.route.length; n2++) {
                                    hero.route[n2][0] = hero.route[n2][0] * hero.game.cityMap.tileSize + 12;
                                    hero.route[n2][1] = hero.route[n2][1] * hero.game.cityMap.tileSize + 18;
                                }
                            }
                            return;
                        }
                        break;
                    // Screen 8 checks in priority order. A pending negative actionMenuCursor is
                    // converted first. Next, the hero takes controls if no script runs, the game
                    // is not paused and the battle has no pending events. Otherwise a shown
                    // message waits for dismissKeys. Failing all of those, the board updates.
                    case 8:
                        if (player.hero.flipped && actionMenuCursor < 0) {
                            actionMenuCursor = Math.abs(actionMenuCursor) - 1;
                            updateActionMenu();
                            return;
                        }
                        if (!scriptRunner.running && !paused && player.tierUpPhase == 0) {
                            player.hero.handleControls();
                            return;
                        }
                        if (context.messageShown) {
                            if (Input.isPressed(context.dismissKeys)) {
                                context.messageShown = false;
                            }
                            return;
                        }
                        updateBoard();

                        break;
                    case 9:
                        updateActionMenu();
                        break;
                    // Screen 10 is a five-entry menu on systemMenuCursor; once saving is set, it ignores all
                    // input.
                    case 10:
                        if (saving) {
                            break;
                        }
                        if (Input.isPressed(0x1004)) {
                            systemMenuCursor--;
                        } else if (Input.isPressed(0x2100)) {
                            systemMenuCursor++;
                        } else if (Input.isPressed(0x50020)) {
                            switch (systemMenuCursor) {
                                case 0:
                                    // Entry 0 pushes this screen and opens 36 only when energy is
                                    // at least 7 and bit 0 of flags is set; otherwise it calls
                                    // showMessage(34, 0).
                                    if (energy >= 7 && (flags & 0x1) == 1) {
                                        screenStack.push(screenId);
                                        changeState((byte) 36);
                                    } else {
                                        showMessage(34, 0);
                                    }
                                    break;
                                case 1:
                                    // Entry 1 sets saving when fromTown and stops the music if it
                                    // is audible; if not fromTown, it calls showMessage(14, 0).
                                    if (fromTown) {
                                        saving = true;
                                        if (musicPlayer.volume > 0) {
                                            musicPlayer.stop();
                                        }
                                    } else {
                                        showMessage(14, 0);
                                    }
                                    break;
                                case 2:

                                    //显示键盘帮助的方法
                                    context.layoutText(context.helpText, 200);
                                    screenStack.push(screenId);
                                    changeState((byte) 21);
                                    break;
                                case 3:
                                    screenStack.push(screenId);
                                    changeState((byte) 20);
                                    break;
                                case 4:
                                    screenStack.push(screenId);
                                    changeState((byte) 42);
                                    break;
                                default:
                                    break;
                            }
                        } else if (Input.isPressed(0x20000)) {
                            // systemMenuCursor is reset before returning, so the menu reopens on entry 0.
                            systemMenuCursor = 0;
                            changeState((byte) screenStack.pop());
                        }

                        // Wraps over five entries; adding 5 before the modulo maps −1 to 4.
                        systemMenuCursor = (byte) ((systemMenuCursor + 5) % 5);

                        // The drawn layer follows the selected entry: systemMenuCursor 2 draws layer 29.
                        writeSelectedFrame(15, 16);
                        selectAndWriteFrame(15, 27 + systemMenuCursor, 17);
                        break;
                    case 11:

                        // Screen 11 toggles columnIndex between 0 and 1. Leaving restores the
                        // hero's animation, set 0 with its level for spriteId 0 and set 1 with
                        // clampTo3(tier) for spriteId 1, then clears state with resetAll before
                        // popping.
                        if (Input.isPressed(0x4010)) {
                            columnIndex--;
                        } else if (Input.isPressed(0x8040)) {
                            columnIndex++;
                        } else if (Input.isPressed(0x20000)) {
                            if (player.hero.spriteId == 0) {
                                player.hero.setAttackTable((byte) 0, player.hero.level);
                            } else if (player.hero.spriteId == 1) {
                                player.hero.setAttackTable((byte) 1, Hero2.clampTo3(player.hero.tier));
                            }
                            resetAll();
                            changeState((byte) screenStack.pop());

                        }
                        columnIndex = (byte) ((columnIndex + 2) % 2);
                        break;
                    case 12:

                        // Vertical keys move equipRow and reset context.detailScroll, so the scroll
                        // starts from 0 after every row change.
                        if (Input.isPressed(0x1004)) {
                            equipRow--;
                            context.detailScroll = 0;
                        } else if (Input.isPressed(0x2100)) {
                            equipRow++;
                            context.detailScroll = 0;
                        } else if (Input.isPressed(0x50020)) {
                            // Each row selects a block of six deckCards slots: row 0 covers 0 to
                            // 6, row 1 covers 6 to 12 and row 2 covers 12 to 18. Screen 16 is
                            // pushed and opened with that selection.
                            switch (equipRow) {
                                case 0:
                                    filterEntries(deckCards, 0, 6);
                                    break;
                                case 1:
                                    filterEntries(deckCards, 6, 12);
                                    break;
                                case 2:
                                    filterEntries(deckCards, 12, 18);
                                    break;
                                default:
                                    break;
                            }
                            screenStack.push(screenId);
                            changeState((byte) 16);
                        } else if (Input.isPressed(0x20000)) {
                            changeState((byte) screenStack.pop());
                        }


                        // Wraps over three rows; the layer drawn below counts down from 65, so row
                        // 2 draws layer 63.
                        equipRow = (byte) ((equipRow + 3) % 3);


                        writeSelectedFrame(4, 65);

                        selectAndWriteFrame(4, 53, 65 - equipRow);


                        break;
                    // Screen 13 works on the entries grid. A locked canvas only updates the board.
                    // Otherwise the quantity prompt (sellOpen), the identify prompt (identifyOpen) and the
                    // inspect popup (inspecting) take input before plain grid navigation.
                    case 13:

                        if (context.locked) {
                            updateBoard();
                        } else if (inspecting || identifyOpen || sellOpen) {
                            if (sellOpen) {

                                // In the quantity prompt, left and right change extraUnits on a
                                // press or on a repeat with argument 5, so holding the key keeps
                                // counting.
                                if (!Input.isPressed(0x4010) && !Input.isRepeated(0x4010, 5)) {
                                    if (!Input.isPressed(0x8040) && !Input.isRepeated(0x8040, 5)) {
                                        if (Input.isPressed(0x50020)) {

                                            // Confirming sells extraUnits+1 units: with hp 30 and
                                            // extraUnits 2, actorCount rises by 30*3 = 90 and
                                            // consumeItem takes 3. The prompt then closes and
                                            // showMessage(19, 0) is called.
                                            Actor actor = (Actor) entries.get(cellIndex);

                                            actorCount += actor.hp * (extraUnits + 1);

                                            consumeItem(entries, actor, cellIndex, extraUnits + 1);


                                            extraUnits = 0;
                                            sellOpen = false;
                                            showMessage(19, 0);
                                        } else if (Input.isPressed(0x20000)) {
                                            extraUnits = 0;
                                            sellOpen = false;
                                        }
                                    } else {
                                        extraUnits++;
                                    }
                                } else {
                                    extraUnits--;
                                }



                                // After any key, extraUnits is wrapped by the actor's speedX when
                                // its category is above 2, and forced to 0 otherwise. With speedX
                                // 5, −1 becomes (−1+5)%5 = 4 and 5 becomes 0. The return skips the
                                // grid recompute below.
                                if (itemAt(entries, cellIndex) != null) {
                                    Actor actor = (Actor) entries.get(cellIndex);
                                    if (categoryOf(actor.moveMode) > 2) {
                                        extraUnits = (short) ((extraUnits + actor.speedX) % actor.speedX);//确认时的价格控制
                                    } else {
                                        extraUnits = 0;
                                    }
                                }
                                return;

                            }
                            // While identifyOpen is set, updateIdentifyPrompt owns the input for the entries
                            // grid.
                            if (identifyOpen) {


                                updateIdentifyPrompt(entries, cellIndex);

                                break;
                            }

                            // Categories 4, 5 and 7 and above show a popup with only confirm and
                            // cancel. Category 5 calls showMessage(33, 0), and the others open the
                            // quantity prompt.
                            if (categoryOf(inspectedType) >= 4 && categoryOf(inspectedType) != 6) {
                                if (Input.isPressed(0x50020)) {
                                    inspecting = false;

                                    if (categoryOf(inspectedType) == 5) {
                                        showMessage(33, 0);
                                    } else {
                                        sellOpen = true;
                                    }
                                } else if (Input.isPressed(0x20000)) {
                                    inspecting = false;
                                }

                                break;
                            }

                            // Other categories show a two-choice popup on popupChoice. Choice 0 on
                            // an unidentified actor needs a free slot from findEntrySlot(27); -1
                            // means there is none, so showMessage(13, 0) is called. Choice 0 on an
                            // identified actor spawns it as a unit, and choice 1 either sells or, for
                            // category 6, calls showMessage(33, 0).
                            if (Input.isPressed(0x4010)) {
                                popupChoice--;

                            } else if (Input.isPressed(0x8040)) {
                                popupChoice++;
                            } else if (Input.isPressed(0x50020)) {
                                inspecting = false;

                                if (popupChoice == 0) {
                                    Actor actor = (Actor) itemAt(entries, cellIndex);
                                    if (!actor.identified) {
                                        if (findEntrySlot((byte) 27) != -1) {
                                            identifyOpen = true;
                                            identifySlot = findEntrySlot((byte) 27);
                                        } else {
                                            showMessage(13, 0);//背包满了
                                        }
                                    } else {
                                        spawnUnit((Actor) itemAt(entries, cellIndex), cellIndex);
                                    }
                                } else {
                                    if (categoryOf(inspectedType) == 6) {
                                        showMessage(33, 0);
                                    } else {
                                        sellOpen = true;
                                    }

                                }

                            } else if (Input.isPressed(0x20000)) {
                                identifyOpen = false;
                                inspecting = false;
                            }

                            // Wraps the popup choice over 0 and 1.
                            popupChoice = (byte) ((popupChoice + 2) % 2);

                            break;
                        }
                        // Vertical movement passes the row count objs.length >> 2, which is four
                        // cells per row, to moveGridUp and moveGridDown; those helpers
                        // handle the row and scrolling state.
                        if (Input.isPressed(0x1004)) {
                            moveGridUp(gridRow, entries.objs.length >> 2, focusRow, 3, gridScroll);

                            context.detailScroll = 0;
                        } else if (Input.isPressed(0x2100)) {
                            moveGridDown(gridRow, entries.objs.length >> 2, focusRow, 3, gridScroll);
                            context.detailScroll = 0;
                        } else if (Input.isPressed(0x4010)) {
                            gridColumn--;

                            context.detailScroll = 0;
                        } else if (Input.isPressed(0x8040)) {
                            gridColumn++;
                            context.detailScroll = 0;
                        } else if (Input.isPressed(0x50020)) {
                            // Confirming a filled cell opens the inspect popup on choice 0 and
                            // stores the actor's moveMode in inspectedType, which categoryOf
                            // classifies in the branches above; an empty cell calls showMessage(6,
                            // 0).
                            if (itemAt(entries, cellIndex) != null) {
                                Actor actor = (Actor) itemAt(entries, cellIndex);

                                inspecting = true;
                                popupChoice = 0;
                                inspectedType = actor.moveMode;
                            } else {
                                showMessage(6, 0);
                            }
                        } else if (Input.isPressed(0x20000)) {
                            resetAll();
                            changeState((byte) screenStack.pop());
                        }

                        // Wraps the column over four cells; −1 becomes 3.
                        gridColumn = (byte) ((gridColumn + 4) % 4);

                        // Cell index is row*4+column: row 2, column 3 gives 11.
                        cellIndex = (byte) ((gridRow << 2) + gridColumn);
                        // Category below 3 draws layer 77, categories 3, 4 and 6 draw layer 62,
                        // and categories 5 and 7 and above draw nothing here.
                        if (inspecting) {
                            if (categoryOf(inspectedType) < 3) {
                                writeSelectedFrame(8, 62);
                                selectAndWriteFrame(8, 6, 77);


                            } else {

                                if (categoryOf(inspectedType) >= 5 && categoryOf(inspectedType) != 6) {
                                    break;
                                }

                                writeSelectedFrame(8, 62);
                                selectAndWriteFrame(8, 6, 62);
                            }
                        }

                        break;
                    case 14:

                        // Screen 14 gives all input to updateAbandonDialog(1) once abandonOpen is
                        // set.
                        if (abandonOpen) {
                            updateAbandonDialog(1);
                            break;
                        }

                        if (Input.isPressed(0x4010)) {
                            columnIndex--;

                        } else if (Input.isPressed(0x8040)) {
                            columnIndex++;
                        } else if (Input.isPressed(0x1004)) {
                            // Scrolling keeps context.firstLine between 0 and lineCount−8; with 20
                            // lines it stops at 12.
                            if (context.firstLine > 0) {
                                context.firstLine--;
                            }
                        } else if (Input.isPressed(0x2100)) {
                            if (context.firstLine < context.lineCount - 8) {
                                context.firstLine++;
                            }
                        } else if (Input.isPressed(0x50020)) {
                            // The abandon dialog opens only when questActive is set and the column matches
                            // the tab: tab 0 needs column 1 and tab 1 needs column 2.
                            if (questActive && columnIndex != 0 && questBoard == 0 && columnIndex == 1) {
                                abandonOpen = true;
                            }

                            if (questActive && columnIndex != 0 && questBoard == 1 && columnIndex == 2) {
                                abandonOpen = true;
                            }
                        } else if (Input.isPressed(0x20000)) {
                            resetAll();
                            changeState((byte) screenStack.pop());
                        }
                        // Wraps the column over three values.
                        columnIndex = (byte) ((columnIndex + 3) % 3);

                        break;
                    case 16:


                        // Screen 16 works like the grid of screen 13 over deckCards, with a fixed
                        // 12 rows, and hands input to updateIdentifyPrompt while identifyOpen is set.
                        if (identifyOpen) {

                            updateIdentifyPrompt(deckCards, cellIndex);

                            break;

                        }
                        if (Input.isPressed(0x1004)) {
                            moveGridUp(gridRow, 12, focusRow, 3, gridScroll);
                            context.detailScroll = 0;
                        } else if (Input.isPressed(0x2100)) {
                            moveGridDown(gridRow, 12, focusRow, 3, gridScroll);
                            context.detailScroll = 0;
                        } else if (Input.isPressed(0x4010)) {
                            gridColumn--;
                            context.detailScroll = 0;
                        } else if (Input.isPressed(0x8040)) {
                            gridColumn++;
                            context.detailScroll = 0;
                        } else if (Input.isPressed(0x50020)) {
                            if (itemAt(deckCards, cellIndex) == null) {
                                showMessage(6, 0);
                            } else {

                                Actor actor = (Actor) itemAt(deckCards, cellIndex);

                                if (actor.identified) {

                                    // An identified card is refused only when its cost exceeds
                                    // energy[0] and it is not alive. Otherwise equipRow is saved as
                                    // the target equipment slot, pickedFromDeck marks the card as coming
                                    // from the deck, previewStats previews it, and screen 17 opens.
                                    if (encodeCard(actor.moveMode, actor.quality) > player.hero.energy[0] && !actor.alive) {
                                        showMessage(16, 0);
                                    } else {
                                        chosenSlot = equipRow;
                                        pickedFromDeck = true;
                                        player.hero.previewStats(equipRow, actor);
                                        changeState((byte) 17);
                                    }

                                } else {
                                    // An unidentified card needs a free slot from findEntrySlot(27)
                                    // to start a move; -1 means there is no room.
                                    if (findEntrySlot((byte) 27) != -1) {
                                        identifyOpen = true;
                                        identifySlot = findEntrySlot((byte) 27);
                                    } else {
                                        showMessage(13, 0);//背包满了
                                    }


                                }
                            }
                        } else if (Input.isPressed(0x20000)) {

                            resetAll();
                            changeState((byte) screenStack.pop());
                        }

                        gridColumn = (byte) ((gridColumn + 4) % 4);

                        cellIndex = (byte) ((gridRow << 2) + gridColumn);

                        break;
                    case 17:



                        // Screen 17 confirms the swap prepared by screen 16, using the slot, index
                        // and source saved there.
                        if (Input.isPressed(0x50020)) {

                            byte slot = chosenSlot;
                            int index = cellIndex;
                            boolean fromDeck = pickedFromDeck;
                            Actor temp;
                            Actor equip2;

                            temp = (Actor) player.hero.equipment.get(slot);

                            // From the deck, the chosen card goes into the equipment slot and the old
                            // item takes the card's deckCards index. The old item is also
                            // written into entries at the card's entryIndex, which serves as its entries
                            // index. From entries, the two are swapped directly.
                            if (fromDeck) {

                                equip2 = (Actor) deckCards.get(index);

                                player.hero.equipment.set(equip2, slot);
                                deckCards.set(temp, index);
                                entries.set(temp, equip2.entryIndex);
                            } else {

                                equip2 = (Actor) entries.get(index);
                                player.hero.equipment.set(equip2, slot);
                                entries.set(temp, index);
                            }

                            // energy[2] and energy[3] are capped at maxHealth and maxTime before
                            // applyEquipment, and energy[2] is capped again afterwards.
                            if (player.hero.energy[2] >= player.hero.maxHealth) {
                                player.hero.energy[2] = player.hero.maxHealth;
                            }

                            if (player.hero.energy[3] >= player.hero.maxTime) {
                                player.hero.energy[3] = player.hero.maxTime;
                            }

                            player.hero.applyEquipment();


                            if (player.hero.energy[2] > player.hero.maxHealth) {
                                player.hero.energy[2] = player.hero.maxHealth;
                            }

                            // The animation is chosen again for the new equipment in the same way
                            // as screen 11, and the images are rebuilt before the result screen is
                            // chosen.
                            if (player.hero.spriteId == 0) {
                                player.hero.setAttackTable((byte) 0, player.hero.level);
                            } else {
                                player.hero.setAttackTable((byte) 1, Hero2.clampTo3(player.hero.tier));
                            }

                            player.hero.refreshImages();

                            // With comboCount 0 the screen returns to the stack's previous screen;
                            // otherwise screen 18 shows first.
                            if (player.hero.comboCount == 0) {


                                resetAll();
                                changeState((byte) screenStack.pop());

                            } else {

                                changeState((byte) 18);
                            }



                            break;
                        } else if (Input.isPressed(0x20000)) {

                            resetAll();
                            changeState((byte) screenStack.pop());
                        }
                        break;

                    case 18:

                        // Screen 18 only updates the board while a script runs without a mount;
                        // after that, either key clears state and returns.
                        if (scriptRunner.running && !context.hasMount) { //操作冻结
                            updateBoard();
                        } else if (Input.isPressed(0x50020)) {
                            resetAll();
                            changeState((byte) screenStack.pop());
                            break;
                        } else if (Input.isPressed(0x20000)) {

                            resetAll();
                            changeState((byte) screenStack.pop());
                        }
                        break;
                    // Screen 19 steps the tutorial on 0x40020, using context.storyStage as the stage and
                    // context.storyPage as the step within it.
                    case 19:


                        if (Input.isPressed(0x40020)) {
                            if (context.enabled) {
                                // With the highlight on, stage 0 dismisses it, counts storyPage through
                                // 0, 1 and 2, and then moves to stage 1 at storyPage 0. Stage 1 takes
                                // two presses per step. The first shows the highlight at
                                // pageLastLines[storyPage], and the second advances storyPage, or, at
                                // storyStep 38, starts screen 6 with loadPhase 4.
                                switch (context.storyStage) {
                                    case 0:
                                        alpha = 255;
                                        context.enabled = false;
                                        context.storyLine = 0;
                                        if (context.storyPage < 2) {
                                            context.storyPage++;
                                        } else {
                                            context.storyStage++;
                                            context.storyPage = 0;
                                        }
                                        break;
                                    case 1:
                                        if (isTouching) {
                                            if (storyStep != 38) {
                                                context.storyLine = 0;
                                                alpha = 255;
                                                context.storyPage++;
                                            } else {
                                                loadPhase = 4;
                                                changeState((byte) 6);
                                            }
                                            context.enabled = false;
                                            isTouching = false;
                                        } else {
                                            isTouching = true;
                                            context.storyLine = (short) context.pageLastLines[context.storyPage];
                                            alpha = 0;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            } else {
                                // Turning the highlight on in stage 1 also raises storyStep to the
                                // next of 4, 12, 14, 28, 29 and 38; storyStep 13 becomes 14, and
                                // 38 stays 38.
                                if (context.storyStage == 0) {
                                    context.storyLine = 3;

                                    alpha = 0;
                                    context.enabled = true;
                                } else {
                                    context.enabled = true;

                                    alpha = 0;
                                    context.storyLine = (short) context.pageLastLines[context.storyPage];
                                    if (storyStep < 4) {
                                        storyStep = 4;
                                    } else if (storyStep < 12) {
                                        storyStep = 12;
                                    } else if (storyStep < 14) {
                                        storyStep = 14;
                                    } else if (storyStep < 28) {
                                        storyStep = 28;
                                    } else if (storyStep < 29) {
                                        storyStep = 29;
                                    } else if (storyStep < 38) {
                                        storyStep = 38;
                                    }
                                }
                            }
                        }
                        break;
                    case 20:

                        // Screen 20 toggles soundOption between 0 and 1. The volume is set to
                        // match on every step, not only when a key is pressed.
                        if (Input.isPressed(0x4010)) {
                            soundOption--;
                        } else if (Input.isPressed(0x8040)) {
                            soundOption++;
                        } else if (Input.isPressed(0x70020)) {
                            changeState((byte) screenStack.pop());
                        }

                        soundOption = (byte) ((soundOption + 2) % 2);

                        if (soundOption == 0) {
                            musicPlayer.volume = 2;
                            applyState();
                        } else {
                            musicPlayer.volume = 0;
                            musicPlayer.stop();
                        }
                        break;


                    case 21:

                        // Screen 21 scrolls the laid-out text, keeping firstLine between 0 and
                        // lineCount−8.
                        if (Input.isPressed(0x1004)) {
                            if (context.firstLine > 0) {
                                context.firstLine--;
                            }
                        } else if (Input.isPressed(0x2100)) {
                            if (context.firstLine < context.lineCount - 8) {
                                context.firstLine++;
                            }
                        } else if (Input.isPressed(0x70020)) {
                            changeState((byte) screenStack.pop());

                        }
                        break;

                    case 22:

                        if (Input.isPressed(0x70020)) {
                            changeState((byte) screenStack.pop());
                        }
                        break;

                    case 23:
                        // Screen 23 gives all input to updateAbandonDialog(0) once abandonOpen is
                        // set.
                        if (abandonOpen) {
                            updateAbandonDialog(0);
                            break;
                        }

                        // Left and right switch between two tables, 0 for enemyTable and 1 for
                        // built. The wrap runs before resetSelection so the table passed matches
                        // the new column.
                        if (Input.isPressed(0x4010)) {

                            columnIndex--;


                            columnIndex = (byte) ((columnIndex + 2) % 2);

                            resetSelection(columnIndex == 0 ? enemyTable : built, 5);
                        } else if (Input.isPressed(0x8040)) {

                            columnIndex++;


                            columnIndex = (byte) ((columnIndex + 2) % 2);

                            resetSelection(columnIndex == 0 ? enemyTable : built, 5);
                        } else if (Input.isPressed(0x1004)) {

                            // The list length comes from imageMap for the column and group
                            // (missionId−5)>>2, so missionId 13 uses group 2. The helper returns
                            // the new cursor, cellIndex and listScroll in that order.
                            cameraOffset = moveUp(cursor, imageMap[columnIndex][(lastKey - 5) >> 2].length, cellIndex, 5, listScroll);
                            cursor = cameraOffset[0];
                            cellIndex = cameraOffset[1];
                            listScroll = cameraOffset[2];
                        } else if (Input.isPressed(0x2100)) {
                            cameraOffset = moveDown(cursor, imageMap[columnIndex][(lastKey - 5) >> 2].length, cellIndex, 5, listScroll);
                            cursor = cameraOffset[0];
                            cellIndex = cameraOffset[1];
                            listScroll = cameraOffset[2];
                        } else if (Input.isPressed(0x50020)) {

                            // Tile state 0 calls showMessage(1, 0) in table 0 and opens the detail
                            // screen in table 1. State 3 calls showMessage(2, 0). Any other state
                            // depends on whether a tile is already unlocked and waiting
                            // (questActive).
                            switch (getQuestState(columnIndex, boardGroup, (byte) cursor)) {

                                case 0:
                                    if (columnIndex == 0) {
                                        showMessage(1, 0);
                                    } else {

                                        // The previous tab and cursor are saved in prevQuestBoard and
                                        // prevQuestIndex before being replaced, so cancelling
                                        // screen 24 can restore them. The tile's text entry 1 is
                                        // laid out at width 170, and a fresh questReward is created
                                        // before the detail screen is pushed.
                                        dialogLine = 0;
                                        prevCol = boardGroup;
                                        prevQuestIndex = questIndex;
                                        questIndex = (byte) cursor;
                                        prevQuestBoard = questBoard;
                                        questBoard = columnIndex;
                                        context.layoutText(context.mapData[questBoard][prevCol][questIndex][1], 170);
                                        questReward = createQuestReward();
                                        screenStack.push(screenId);
                                        changeState((byte) 24);
                                    }
                                    break;

                                case 3:
                                    showMessage(2, 0);
                                    break;
                                default:

                                    if (questActive) {

                                        // While questDone, choosing a different tile checks it
                                        // again and may open the abandon dialog; choosing the same tile
                                        // places questReward.
                                        if (questDone) {
                                            if (prevCol != boardGroup || questIndex != cursor || questBoard != columnIndex) {

                                                switch (getQuestState(columnIndex, boardGroup, (byte) cursor)) {
                                                    case 0:

                                                        showMessage(1, 0);
                                                        break;
                                                    case 3:
                                                        showMessage(2, 0);
                                                        break;
                                                    default:

                                                        abandonCursor = 1;
                                                        abandonOpen = true;
                                                        break;
                                                }
                                            } else {
                                                byte activeTeam = questBoard;
                                                byte teamIndex = prevCol;
                                                byte idx = questIndex;
                                                questReward.identified = true;

                                                // The placed tile's hp comes from its cost: a cost
                                                // of 4 gives 4*5+6 = 26.
                                                questReward.hp = (short) (encodeCard(questReward.moveMode, questReward.quality) * 5 + 6);

                                                boolean canPlace;
                                                // Placement fails when addToInventory refuses the
                                                // tile. Otherwise table 0 adds the two questAwards
                                                // values to energy[1] and energy[4], and table 1
                                                // adds nothing. Either table consumes one entry when
                                                // the action kind is 1 and marks the cell with state
                                                // 3.
                                                if (!addToInventory(questReward, 1)) {
                                                    canPlace = false;
                                                } else {
                                                    switch (activeTeam) {
                                                        case 0:
                                                            player.hero.energy[1] += questAwards[activeTeam][teamIndex][idx][0];
                                                            player.hero.energy[4] += questAwards[activeTeam][teamIndex][idx][1];

                                                            if (questGoal[0] == 1) {
                                                                entries.removeAt(indexOfEntry(questGoal[1]));
                                                            }
                                                            enemyTable[teamIndex][idx] = 3;

                                                            // A negative spawn rate sets energy to its
                                                            // magnitude, so −3 gives 3.
                                                            if (spawnRates[teamIndex][idx] < 0) {
                                                                energy = (byte) Math.abs(spawnRates[teamIndex][idx]);
                                                            }

                                                            break;
                                                        case 1:

                                                            if (questGoal[0] == 1) {
                                                                entries.removeAt(indexOfEntry(questGoal[1]));
                                                            }
                                                            built[teamIndex][idx] = 3;
                                                            break;
                                                        default:
                                                            break;
                                                    }

                                                    canPlace = true;
                                                }

                                                // After a placement, hitTarget and comboCount are
                                                // recounted as the number of state-3 cells in
                                                // enemyTable and built; screen 24 requirements 5 to
                                                // 7 read these counts.
                                                if (canPlace) {
                                                    resetBattle();
                                                    showMessage(3, 2);

                                                    hitTarget = 0;
                                                    for (int i2 = 0; i2 < enemyTable.length; ++i2) {
                                                        for (int i3 = 0; i3 < enemyTable[i2].length; ++i3) {
                                                            if (enemyTable[i2][i3] == 3) {
                                                                hitTarget++;
                                                            }
                                                        }
                                                    }

                                                    comboCount = 0;
                                                    for (int i2 = 0; i2 < built.length; ++i2) {
                                                        for (int i3 = 0; i3 < built[i2].length; ++i3) {
                                                            if (built[i2][i3] == 3) {
                                                                comboCount++;
                                                            }
                                                        }
                                                    }

                                                } else if (cycleCount == 3) {
                                                    showMessage(5, 0);
                                                } else {
                                                    openPrompt(0, (byte) 40);
                                                }

                                            }

                                        } else {
                                            // A ready tile that is not yet done opens the abandon
                                            // dialog with abandonCursor 1.
                                            abandonCursor = 1;
                                            abandonOpen = true;
                                        }

                                    } else {
                                        dialogLine = 0;
                                        prevCol = boardGroup;
                                        prevQuestIndex = questIndex;
                                        questIndex = (byte) cursor;
                                        prevQuestBoard = questBoard;
                                        questBoard = columnIndex;
                                        context.layoutText(context.mapData[questBoard][prevCol][questIndex][1], 170);
                                        questReward = createQuestReward();
                                        screenStack.push(screenId);
                                        changeState((byte) 24);
                                    }
                                    break;

                            }
                        } else if (Input.isPressed(0x20000)) {
                            resetAll();
                            changeState((byte) screenStack.pop());
                        }
                        break;
                    case 24:


                        if (Input.isPressed(0x4010)) {
                            dialogLine = 0;
                        } else if (Input.isPressed(0x8040)) {
                            dialogLine = 1;
                        } else if (Input.isPressed(0x1004)) {
                            if (context.firstLine > 0) {
                                context.firstLine--;
                            }
                        } else if (Input.isPressed(0x2100)) {
                            if (context.firstLine < context.lineCount - 8) {
                                context.firstLine++;
                            }
                        } else if (Input.isPressed(0x50020)) {
                            if (dialogLine == 0) {
                                dialogLine = 1;

                            } else if (questBoard != 0 && (questBoard != 1 || getQuestState(questBoard, prevCol, questIndex) == 0)) {
                                switch (dropTable[prevCol][questIndex << 1]) {
                                    case 0:
                                        if (player.hero.energy[0] < dropTable[prevCol][(questIndex << 1) + 1]) {
                                            showMessage(1, 0);
                                        } else if (energy < stepTable[prevCol][questIndex << 1]) {
                                            showMessage(40, 0);
                                        }
                                        break;
                                    case 1:
                                        if (energy < dropTable[prevCol][(questIndex << 1) + 1]) {
                                            showMessage(1, 0);
                                        }
                                        break;

                                    case 2:
                                        if (player.maxCombo < dropTable[prevCol][(questIndex << 1) + 1] * 10) {
                                            showMessage(1, 0);
                                        } else if (energy < stepTable[prevCol][questIndex << 1]) {
                                            showMessage(40, 0);
                                        }
                                        break;
                                    case 3:
                                        if (actorCount < dropTable[prevCol][(questIndex << 1) + 1] * 1000) {
                                            showMessage(1, 0);
                                        } else if (energy < stepTable[prevCol][questIndex << 1]) {
                                            showMessage(40, 0);
                                        }
                                        break;
                                    case 4:
                                        if (totalSpent < dropTable[prevCol][(questIndex << 1) + 1] * 1000) {
                                            showMessage(1, 0);
                                        } else if (energy < stepTable[prevCol][questIndex << 1]) {
                                            showMessage(40, 0);
                                        }
                                        break;
                                    case 5:
                                        if (hitTarget < dropTable[prevCol][(questIndex << 1) + 1]) {
                                            showMessage(1, 0);
                                        } else if (energy < stepTable[prevCol][questIndex << 1]) {
                                            showMessage(40, 0);
                                        }
                                        break;
                                    case 6:
                                        if (comboCount < dropTable[prevCol][(questIndex << 1) + 1]) {
                                            showMessage(1, 0);
                                        } else if (energy < stepTable[prevCol][questIndex << 1]) {
                                            showMessage(40, 0);
                                        }
                                        break;
                                    case 7:
                                        // Type 7 sums two percentages with integer division:
                                        // hitTarget 23 and comboCount 18 give 23*100/46 +
                                        // 18*100/36 = 50+50 = 100.
                                        if (hitTarget * 100 / 46 + comboCount * 100 / 36 < dropTable[prevCol][(questIndex << 1) + 1]) {
                                            showMessage(1, 0);
                                        } else if (energy < stepTable[prevCol][questIndex << 1]) {
                                            showMessage(40, 0);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            } else if (actorCount >= questAwards[questBoard][prevCol][questIndex][questAwards[questBoard][prevCol][questIndex].length - 1]) {

                                if (questBoard == 0) {
                                    enemyTable[prevCol][questIndex] = 2;
                                } else {
                                    built[prevCol][questIndex] = 2;
                                }
                                questActive = true;
                                questDone = false;
                                questGoal = null;
                                questGoal = imageMap[questBoard][boardGroup][questIndex];


                                // questProgress copies the row with element 0 as the kind. For kinds
                                // 0 and 1, every third value from index 3 becomes 0; kind 2
                                // multiplies it by 100, so a 7 becomes 700. Any other kind leaves
                                // everything after element 0 at 0.
                                questProgress = null;
                                questProgress = new int[questGoal.length];
                                questProgress[0] = questGoal[0];

                                for (int i2 = 1; i2 < questProgress.length; ++i2) {
                                    switch (questGoal[0]) {
                                        case 0:
                                            if (i2 % 3 == 0) {
                                                questProgress[i2] = 0;
                                            } else {
                                                questProgress[i2] = questGoal[i2];
                                            }
                                            break;
                                        case 1:
                                            if (i2 % 3 == 0) {
                                                questProgress[i2] = 0;
                                            } else {
                                                questProgress[i2] = questGoal[i2];
                                            }
                                            break;
                                        case 2:
                                            if (i2 % 3 == 0) {
                                                questProgress[i2] = (short) (questGoal[i2] * 100);
                                            } else {
                                                questProgress[i2] = questGoal[i2];
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }



                                // The cost moves from actorCount into totalSpent, so totalSpent
                                // keeps the total spent for requirement type 4.
                                actorCount -= questAwards[questBoard][prevCol][questIndex][questAwards[questBoard][prevCol][questIndex].length - 1];

                                totalSpent += questAwards[questBoard][prevCol][questIndex][questAwards[questBoard][prevCol][questIndex].length - 1];

                                showMessage(0, 0);

                                // For kind 1, the first value of each triple becomes a new entry,
                                // paired with its getEntryValue.
                                if (questGoal[0] == 1) {
                                    for (int i2 = 1; i2 < questGoal.length; i2 += 3) {
                                        updateQuest((byte) 1, new short[] {(short) questGoal[i2], getEntryValue(questGoal[i2])});
                                    }
                                }

                                resetAll();
                                // The loop runs lastPop+1 times, here once, clearing the top stack
                                // slot and dropping it before the pop. With a stack ending in X
                                // and 23, it discards 23 and returns to X, past screen 23.
                                int lastPop = 0;

                                StateStack stack = screenStack;

                                // 丢弃状态栈顶
                                for (int i3 = 0; i3 <= lastPop; ++i3) {
                                    stack.buffer[stack.top] = 0;
                                    --stack.top;
                                }


                                changeState((byte) screenStack.pop());

                            } else {
                                showMessage(17, 0);
                            }

                        } else if (Input.isPressed(0x20000)) {
                            // Cancelling restores the tab and cursor saved when the tile was
                            // opened, then returns.
                            questIndex = prevQuestIndex;
                            questBoard = prevQuestBoard;
                            changeState((byte) screenStack.pop());
                        }

                        break;
                    case 25:


                        // tradeConfirmOpen switches screen 25, and screen 40 below, from list input to
                        // confirmation input.
                        if (!tradeConfirmOpen) {
                            updatePanelInput();
                        } else {
                            updateQuantity();
                        }

                        break;
                    case 26:


                        // Screen 26's confirmation toggles cursor over 0 and 1. Yes (0) with at
                        // least 100 actorCount flips the selected card and spends 100; below that,
                        // showMessage(17, 0) is called. The cursor is reset to 0 after any answer.
                        if (confirmOpen) {

                            if (Input.isPressed(0x4010)) {
                                cursor--;
                            } else if (Input.isPressed(0x8040)) {
                                cursor++;
                            } else if (Input.isPressed(0x50020)) {
                                confirmOpen = false;
                                if (cursor == 0) {
                                    if (actorCount >= 100) {
                                        Actor actor = (Actor) itemAt(deckCards, cellIndex);
                                        actor.identified = true;
                                        actorCount -= 100;
                                        showMessage(9, 0);
                                    } else {
                                        showMessage(17, 0);
                                    }
                                }
                                cursor = 0;
                            } else if (Input.isPressed(0x20000)) {
                                confirmOpen = false;
                                cursor = 0;
                            }

                            cursor = (cursor + 2) % 2;

                        } else {
                            updateIdentifyInput();
                        }
                        break;

                    case 27:

                        // Screens 27, 29, 32 and 34 only update the board while the canvas is
                        // locked.
                        if (context.locked) { //操作冻结
                            updateBoard();
                        } else {
                            updateCraftMenu();
                        }
                        break;
                    case 28:


                        // Screen 28 sends input to the dismantle prompt while dismantleOpen is set,
                        // and to the grid otherwise.
                        if (dismantleOpen) {
                            updateMenuSelection();
                        } else {

                            updateDeckBrowse();
                        }
                        break;
                    case 29:

                        if (context.locked) { //操作冻结
                            updateBoard();
                        } else {
                            updateRefineMenu();
                        }
                        break;
                    case 30:
                        // Screen 30 takes no input while messageActive is set.
                        if (messageActive) {
                            return;

                        }
                        updateRefineConfirm();
                        break;

                    case 31:

                        finishCraft();
                        break;
                    case 32:
                        if (context.locked) { //操作冻结
                            updateBoard();
                        } else {

                            updateCraftConfirm();
                        }
                        break;

                    case 33:
                        updateHandInput();
                        break;
                    case 34:

                        if (context.locked) { //操作冻结
                            updateBoard();
                        } else if (Input.isPressed(0x70020)) {
                            changeState((byte) screenStack.pop());
                        }
                        break;
                    case 35:
                        handleAction();
                        break;
                    case 36:
                        handleMainMenu();
                        break;
                    case 37:

                        moveOption();
                        break;
                    case 38:
                        if (tradeConfirmOpen) {
                            purchase();
                        } else {

                            moveSelection();
                        }
                        break;
                    case 39:
                        toggleTile();
                        break;
                    case 40:

                        if (tradeConfirmOpen) {
                            updateQuantity();
                        } else {
                            updatePanelInput();
                        }
                        break;

                    case 43:
                        // Screen 43 returns on either of the two masks.
                        if (Input.isPressed(0x10000) || Input.isPressed(0x20000)) {
                            changeState((byte) screenStack.pop());
                        }
                        break;

                    case 42:


                        // Screen 42 accepts with loadPhase 6 and screen 6, resetting systemMenuCursor first, or
                        // returns on 0x20000.
                        if (Input.isPressed(0x10000)) {
                            systemMenuCursor = 0;

                            loadPhase = 6;
                            changeState((byte) 6);
                        } else if (Input.isPressed(0x20000)) {
                            changeState((byte) screenStack.pop());
                        }
                        break;
                    default:
                        break;
                }
            } else {


                // Paused or message-blocked steps do nothing; a step with promptOpen calls updatePrompt.
                if (promptOpen) {
                    updatePrompt();
                }
            }
        }
    }

    
    /**
     * Runs the six-entry action menu, with actionMenuCursor as the cursor. Entries 0-3 open states
     * 11-14 and need energy above 3. Entry 4 opens state 37 and needs energy of at least 7 plus
     * bit 0 of flags. Entry 5 always opens state 10. A refused entry shows message 34 and leaves
     * the history unchanged.
     */
    public final void updateActionMenu() {
        if (Input.isPressed(16400)) {
            --this.actionMenuCursor;
        }
        else if (Input.isPressed(32832)) {
            ++this.actionMenuCursor;
        }
        else if (Input.isPressed(262176)) {
            switch (this.actionMenuCursor) {
                case 0: {
                    if (this.energy > 3) {
                        this.screenStack.push(this.screenId);
                        this.changeState((byte)11);
                        break;
                    }
                    this.showMessage(34, 0);
                    break;
                }
                case 1: {
                    if (this.energy > 3) {
                        this.screenStack.push(this.screenId);
                        this.changeState((byte)12);
                        break;
                    }
                    this.showMessage(34, 0);
                    break;
                }
                case 2: {
                    if (this.energy > 3) {
                        this.screenStack.push(this.screenId);
                        this.changeState((byte)13);
                        break;
                    }
                    this.showMessage(34, 0);
                    break;
                }
                case 3: {
                    if (this.energy > 3) {
                        // When questActive, the second element of the selected mapData cell is
                        // loaded with 170 before the switch; this indexes with questBoard, prevCol
                        // and questIndex.
                        if (this.questActive) {
                            this.context.layoutText(this.context.mapData[this.questBoard][this.prevCol][this.questIndex][1], 170);
                        }
                        this.screenStack.push(this.screenId);
                        this.changeState((byte)14);
                        break;
                    }
                    this.showMessage(34, 0);
                    break;
                }
                case 4: {
                    if (this.energy >= 7 && (this.flags & 0x1) == 0x1) {
                        this.screenStack.push(this.screenId);
                        this.changeState((byte)37);
                        break;
                    }
                    this.showMessage(34, 0);
                    break;
                }
                case 5: {
                    // Writes 17 and then 16 at every fourth index from 108 to 124 of frame 15, so
                    // interfaceFrames[15] needs at least 125 entries.
                    this.interfaceFrames[15][108] = 17;
                    this.interfaceFrames[15][112] = 16;
                    this.interfaceFrames[15][116] = 16;
                    this.interfaceFrames[15][120] = 16;
                    this.interfaceFrames[15][124] = 16;
                    this.screenStack.push(this.screenId);
                    this.changeState((byte)10);
                    break;
                }
            }
        }
        else if (Input.isPressed(131072)) {
            // Cancel resets the cursor so the menu reopens on entry 0.
            this.actionMenuCursor = 0;
            this.changeState((byte)this.screenStack.pop());
        }
        // Adding 6 before the modulo keeps wrap-around positive, because Java's % takes the sign
        // of the dividend: -1 becomes 5 and 6 becomes 0.
        this.actionMenuCursor = (this.actionMenuCursor + 6) % 6;
    }
    
    /**
     * Yes/no prompt where cursor 0 means yes. On yes, the item at index in list is marked
     * equipped, and one unit of the inventory entry at identifySlot is consumed. Confirm and cancel
     * both clear identifyOpen and reset the cursor.
     */
    private void updateIdentifyPrompt(final ObjectList list, final int index) {
        if (Input.isPressed(16400)) {
            --this.cursor;
        }
        else if (Input.isPressed(32832)) {
            ++this.cursor;
        }
        else if (Input.isPressed(327712)) {
            this.identifyOpen = false;
            if (this.cursor == 0) {
                ((Actor)itemAt(list, index)).identified = true;
                consumeItem(this.entries, (Actor)itemAt(this.entries, this.identifySlot), this.identifySlot, 1);
                this.showMessage(9, 0);
            }
            this.cursor = 0;
        }
        else if (Input.isPressed(131072)) {
            this.identifyOpen = false;
            this.cursor = 0;
        }
        // Wraps the two choices, so -1 becomes 1 and 2 becomes 0.
        this.cursor = (this.cursor + 2) % 2;
    }
    
    /**
     * Items in categories below 3 are equipped and open state 17. An item whose requirement
     * exceeds hero.energy[0] is refused with message 16, unless it is locked. Category 3
     * items are used up by moveMode; other categories do nothing here.
     */
    final void spawnUnit(final Actor item, final int slot) {
        if (categoryOf(item.moveMode) < 3) {
            if (this.encodeCard(item.moveMode, item.quality) > this.player.hero.energy[0] && !item.alive) {
                this.showMessage(16, 0);
                return;
            }
            this.chosenSlot = categoryOf(item.moveMode);
            this.pickedFromDeck = false;
            this.player.hero.previewStats(this.chosenSlot, item);
            this.screenStack.push(this.screenId);
            this.changeState((byte)17);
        }
        else if (categoryOf(item.moveMode) < 4) {
            switch (item.moveMode) {
                // Type 19 heals a fifth of maxHealth and type 20 half, after saving the old value in
                // hpBefore. For example, with maxHealth 100 and hp 90, type 19 gives 110, which is
                // clamped to 100. An item is consumed only when hp was below max; at full hp the
                // clamp leaves it unchanged.
                case 19: {
                    if (this.player.hero.energy[2] != this.player.hero.maxHealth) {
                        consumeItem(this.entries, item, slot, 1);
                    }
                    this.context.hpBefore = this.player.hero.energy[2];
                    this.player.hero.energy[2] += (short)(this.player.hero.maxHealth / 5);
                    if (this.player.hero.energy[2] >= this.player.hero.maxHealth) {
                        this.player.hero.energy[2] = this.player.hero.maxHealth;
                    }
                    // Message 27 is skipped when screenId is 8.
                    if (this.screenId != 8) {
                        this.showMessage(27, 0);
                        break;
                    }
                    break;
                }
                case 20: {
                    if (this.player.hero.energy[2] != this.player.hero.maxHealth) {
                        consumeItem(this.entries, item, slot, 1);
                    }
                    this.context.hpBefore = this.player.hero.energy[2];
                    this.player.hero.energy[2] += (short)(this.player.hero.maxHealth / 2);
                    if (this.player.hero.energy[2] >= this.player.hero.maxHealth) {
                        this.player.hero.energy[2] = this.player.hero.maxHealth;
                    }
                    if (this.screenId != 8) {
                        this.showMessage(27, 0);
                        break;
                    }
                    break;
                }
                case 21: {
                    // Type 21 needs inFight and an unlocked scriptRunner. It resets the listed
                    // fields and calls resetAll, then empties the screenStack history by setting
                    // top to -1, so no cancel can return to an earlier screen. Only this success
                    // path consumes the item.
                    if (this.inFight && !this.scriptRunner.blocked) {
                        this.paused = true;
                        this.finished = true;
                        this.alpha = 0;
                        this.scriptRunner.mode = 0;
                        this.loadPhase = 5;
                        this.lastKey = 0;
                        this.wave = -1;
                        this.player.hero.isDead = false;
                        this.resetAll();
                        this.screenStack.top = -1;
                        consumeItem(this.entries, item, slot, 1);
                        break;
                    }
                    if (this.scriptRunner.blocked) {
                        this.showMessage(41, 0);
                        break;
                    }
                    this.showMessage(8, 0);
                    break;
                }
                case 22: {
                    // Types 22 and 23 add 50 to baseStats[0] or baseStats[1], and computeStats runs after
                    // each change before the message is shown.
                    this.player.hero.baseStats[0] += 50;
                    this.player.hero.computeStats();
                    this.showMessage(31, 0);
                    consumeItem(this.entries, item, slot, 1);
                    break;
                }
                case 23: {
                    this.player.hero.baseStats[1] += 50;
                    this.player.hero.computeStats();
                    this.showMessage(32, 0);
                    consumeItem(this.entries, item, slot, 1);
                    break;
                }
                case 24:
                case 25:
                case 26: {
                    this.player.hero.elementLocked = true;
                    this.player.hero.elementLockTicks = 0;
                    // Types 24-26 choose style 1-3 (moveMode - 23) and message 10-12 (moveMode -
                    // 14). If that style is already active, message 43 is shown and nothing is
                    // consumed, but elementLocked and elementLockTicks are still set.
                    if (this.player.hero.comboCount != item.moveMode - 23) {
                        this.player.hero.comboCount = (byte)(item.moveMode - 23);
                        this.player.loadEffectFrame(this.player.hero.comboCount);
                        this.showMessage(item.moveMode - 14, 0);
                        consumeItem(this.entries, item, slot, 1);
                        break;
                    }
                    this.showMessage(43, 0);
                    break;
                }
            }
        }
    }
    
    // Moves the selection up one entry, scrolling the view or wrapping to the last entry.
    private static int[] moveUp(int index, final int count, int row, final int visibleRows, int scroll) {
        // Starting values are overwritten before return. The update keeps index + scroll == row,
        // so scroll is zero or negative. Example with count 10 and visibleRows 4 at index 0: the
        // wrap gives index 9, row 3 and scroll 3 - 9 = -6.
        final int[] array = { index, row, scroll };
        if (index > 0) {
            --index;
            if (row > 0) {
                --row;
            }
            else {
                ++scroll;
            }
        }
        else {
            // With an empty list, count - 1 is -1 and is clamped to 0; since 0 is not above
            // visibleRows, row and scroll also become 0.
            index = count - 1;
            if (index < 0) {
                index = 0;
            }
            if (count > visibleRows) {
                row = visibleRows - 1;
                scroll = row - index;
            }
            else {
                row = index;
                scroll = 0;
            }
        }
        array[0] = index;
        array[1] = row;
        array[2] = scroll;
        return array;
    }
    
    // Moves the selection down one entry, scrolling the view or wrapping to the first entry.
    private static int[] moveDown(int index, final int count, int row, final int visibleRows, int scroll) {
        // Moving past the last visible row lowers scroll instead of row, which keeps index +
        // scroll == row. The last entry, or an empty list where count - 1 is -1, wraps everything
        // to 0.
        final int[] array = { index, row, scroll };
        if (index < count - 1) {
            ++index;
            if (row < visibleRows - 1) {
                ++row;
            }
            else {
                --scroll;
            }
        }
        else {
            index = 0;
            row = 0;
            scroll = 0;
        }
        array[0] = index;
        array[1] = row;
        array[2] = scroll;
        return array;
    }
    
    /**
     * Always passes 3 as the visible-row count whatever visibleRows holds, then copies the result
     * into the deck row fields; moveGridDown does the same for moving down.
     */
    private void moveGridUp(final int index, final int count, final int row, final int visibleRows, final int scroll) {
        this.cameraOffset = moveUp(index, count, row, 3, scroll);
        this.gridRow = (byte)this.cameraOffset[0];
        this.focusRow = (byte)this.cameraOffset[1];
        this.gridScroll = (byte)this.cameraOffset[2];
    }
    
    private void moveGridDown(final int index, final int count, final int row, final int visibleRows, final int scroll) {
        this.cameraOffset = moveDown(index, count, row, 3, scroll);
        this.gridRow = (byte)this.cameraOffset[0];
        this.focusRow = (byte)this.cameraOffset[1];
        this.gridScroll = (byte)this.cameraOffset[2];
    }
    
    /**
     * Returns the first index on row boardGroup holding 2, or failing that the first holding 1, or
     * 0 when neither exists. For example, row {0, 1, 2} gives 2 and row {1, 1} gives 0.
     */
    private int findAvailableSlot(final byte[][] array) {
        for (int i = 0; i < array[this.boardGroup].length; ++i) {
            if (array[this.boardGroup][i] == 2) {
                return i;
            }
        }
        for (int j = 0; j < array[this.boardGroup].length; ++j) {
            if (array[this.boardGroup][j] == 1) {
                return j;
            }
        }
        return 0;
    }
    
    /**
     * Puts the cursor on the preferred slot and replays one downward move per entry above it.
     * cellIndex climbs to 4 and listScroll then falls by one per step; for slot 6 this gives
     * cellIndex 4 and listScroll -2. findAvailableSlot runs again on every loop test but returns
     * the same value, since nothing changes it.
     */
    final void resetSelection(final byte[][] array, final int mode) {
        this.cursor = 0;
        this.cellIndex = 0;
        this.listScroll = 0;
        this.cursor = this.findAvailableSlot(array);
        for (int i = 0; i < this.findAvailableSlot(array); ++i) {
            if (this.cellIndex < 4) {
                ++this.cellIndex;
            }
            else {
                --this.listScroll;
            }
        }
    }
    
    /**
     * Yes/no prompt with abandonCursor as cursor. In mode 0, yes unlocks the current slot in
     * enemyTable (questBoard 0) or built (questBoard 1). In other modes, yes works only when
     * questActive and questBoard equals columnIndex - 1; columnIndex 1 or 2 then picks the table and
     * shows message 20. No and cancel only end abandonOpen.
     */
    private void updateAbandonDialog(final int mode) {
        if (Input.isPressed(16400)) {
            --this.abandonCursor;
        }
        else if (Input.isPressed(32832)) {
            ++this.abandonCursor;
        }
        else if (Input.isPressed(327712)) {
            if (mode == 0) {
                switch (this.abandonCursor) {
                    case 0: {
                        switch (this.questBoard) {
                            case 0: {
                                this.enemyTable[this.prevCol][this.questIndex] = 1;
                                break;
                            }
                            case 1: {
                                this.built[this.prevCol][this.questIndex] = 1;
                                break;
                            }
                        }
                        this.resetBattle();
                        this.abandonOpen = false;
                        break;
                    }
                    case 1: {
                        this.abandonOpen = false;
                        break;
                    }
                }
            }
            else if (this.questActive && this.questBoard == this.columnIndex - 1) {
                switch (this.abandonCursor) {
                    case 0: {
                        switch (this.columnIndex) {
                            case 1: {
                                this.enemyTable[this.prevCol][this.questIndex] = 1;
                                this.resetBattle();
                                this.abandonOpen = false;
                                this.showMessage(20, 0);
                                break;
                            }
                            case 2: {
                                this.built[this.prevCol][this.questIndex] = 1;
                                this.resetBattle();
                                this.abandonOpen = false;
                                this.showMessage(20, 0);
                                break;
                            }
                        }
                        break;
                    }
                    case 1: {
                        this.abandonOpen = false;
                        break;
                    }
                }
            }
        }
        else if (Input.isPressed(131072)) {
            this.abandonOpen = false;
        }
        // Two-choice wrap, as in updateIdentifyPrompt.
        this.abandonCursor = (byte)((this.abandonCursor + 2) % 2);
    }
    
    /**
     * Unlocks every still-locked entry whose threshold fits energy: the threshold is
     * abs(spawnRates value) - 1, so a rate of -5 or 5 needs energy 4. Entries already set to 1 are
     * not touched.
     */
    final void setFlag(final byte group) {
        for (int i = 0; i < spawnRates[group].length; ++i) {
            if (this.enemyTable[group][i] == 0 && this.energy >= Math.abs(spawnRates[group][i]) - 1) {
                this.enemyTable[group][i] = 1;
            }
        }
    }
    
    /**
     * Each dropTable row holds (kind, amount) pairs, and pair i maps to built entry i / 2. Most
     * kinds also need energy of at least stepTable[group][i], indexed by the even position i.
     * Amounts scale as amount * 10 for maxCombo (kind 2) and amount * 1000 for actorCount and
     * totalSpent (kinds 3 and 4). Kind 1 checks energy alone, and unknown kinds never unlock.
     */
    final void clearFlag(final byte group) {
        for (int i = 0; i < dropTable[group].length; i += 2) {
            if (this.built[group][i / 2] == 0) {
                boolean unlocked = false;
                switch (dropTable[group][i]) {
                    case 0: {
                        if (this.player.hero.energy[0] >= dropTable[group][i + 1] && this.energy >= stepTable[group][i]) {
                            unlocked = true;
                            break;
                        }
                        break;
                    }
                    case 1: {
                        if (this.energy >= dropTable[group][i + 1]) {
                            unlocked = true;
                            break;
                        }
                        break;
                    }
                    case 2: {
                        if (this.player.maxCombo >= dropTable[group][i + 1] * 10 && this.energy >= stepTable[group][i]) {
                            unlocked = true;
                            break;
                        }
                        break;
                    }
                    case 3: {
                        if (this.actorCount >= dropTable[group][i + 1] * 1000 && this.energy >= stepTable[group][i]) {
                            unlocked = true;
                            break;
                        }
                        break;
                    }
                    case 4: {
                        if (this.totalSpent >= dropTable[group][i + 1] * 1000 && this.energy >= stepTable[group][i]) {
                            unlocked = true;
                            break;
                        }
                        break;
                    }
                    case 5: {
                        if (this.hitTarget >= dropTable[group][i + 1] && this.energy >= stepTable[group][i]) {
                            unlocked = true;
                            break;
                        }
                        break;
                    }
                    case 6: {
                        if (this.comboCount >= dropTable[group][i + 1] && this.energy >= stepTable[group][i]) {
                            unlocked = true;
                            break;
                        }
                        break;
                    }
                    case 7: {
                        // Integer division is applied to each term: hitTarget 23 and comboCount 18
                        // give 2300 / 46 + 1800 / 36 = 50 + 50 = 100.
                        if (this.hitTarget * 100 / 46 + this.comboCount * 100 / 36 >= dropTable[group][i + 1] && this.energy >= stepTable[group][i]) {
                            unlocked = true;
                            break;
                        }
                        break;
                    }
                }
                if (unlocked) {
                    this.built[group][i / 2] = 1;
                }
            }
        }
    }
    
    /**
     * Returns -1 for any table other than 0 or 1; row and column are used unchecked.
     */
    public final byte getQuestState(final byte table, final byte row, final byte column) {
        switch (table) {
            case 0: {
                return this.enemyTable[row][column];
            }
            case 1: {
                return this.built[row][column];
            }
            default: {
                return -1;
            }
        }
    }
    
    /**
     * Has the side effect of overwriting energyCopy with energy before returning it.
     */
    final byte copyEnergy() {
        this.energyCopy = this.energy;
        return this.energyCopy;
    }
    
    private void updateBoard() {
        if (Input.isPressed(262176)) {
            this.context.advanceText();
        }
    }
    
    /**
     * Two columns share one list cursor: column 0 is the shop (cityMap.objects) and column 1 the
     * inventory (entries). Switching columns calls clearTargets, which puts cursor, cellIndex
     * and listScroll back to 0. Confirm buys an upgrade at once, shows a refusal message, or sets
     * tradeConfirmOpen; updateQuantity clears tradeConfirmOpen after a sale or cancel.
     */
    private void updatePanelInput() {
        if (Input.isPressed(4100)) {
            if (this.columnIndex == 0) {
                this.cameraOffset = moveUp(this.cursor, this.cityMap.objects.size, this.cellIndex, 4, this.listScroll);
            }
            else {
                this.cameraOffset = moveUp(this.cursor, this.entries.size, this.cellIndex, 4, this.listScroll);
            }
            this.cursor = this.cameraOffset[0];
            this.cellIndex = this.cameraOffset[1];
            this.listScroll = this.cameraOffset[2];
            this.context.detailScroll = 0;
        }
        else if (Input.isPressed(8448)) {
            if (this.columnIndex == 0) {
                this.cameraOffset = moveDown(this.cursor, this.cityMap.objects.size, this.cellIndex, 4, this.listScroll);
            }
            else {
                this.cameraOffset = moveDown(this.cursor, this.entries.size, this.cellIndex, 4, this.listScroll);
            }
            this.cursor = (byte)this.cameraOffset[0];
            this.cellIndex = (byte)this.cameraOffset[1];
            this.listScroll = (byte)this.cameraOffset[2];
            this.context.detailScroll = 0;
        }
        else if (Input.isPressed(16400)) {
            this.clearTargets();
            --this.columnIndex;
        }
        else if (Input.isPressed(32832)) {
            this.clearTargets();
            ++this.columnIndex;
        }
        else if (Input.isPressed(327712)) {
            switch (this.columnIndex) {
                case 0: {
                    if (categoryOf(((Actor)this.cityMap.objects.get(this.cursor)).moveMode) == 6) {
                        this.buySelected();
                        break;
                    }
                    this.tradeConfirmOpen = true;
                    break;
                }
                case 1: {
                    if (itemAt(this.entries, this.cursor) != null) {
                        if (categoryOf(((Actor)this.entries.get(this.cursor)).moveMode) == 5) {
                            this.showMessage(33, 0);
                            break;
                        }
                        if (categoryOf(((Actor)this.entries.get(this.cursor)).moveMode) == 6) {
                            this.showMessage(38, 0);
                            break;
                        }
                        this.tradeConfirmOpen = true;
                        break;
                    }
                    else {
                        this.showMessage(6, 0);
                        break;
                    }
                }
            }
        }
        else if (Input.isPressed(131072)) {
            this.resetAll();
            this.changeState((byte)this.screenStack.pop());
        }
        // Two-column wrap: -1 becomes 1 and 2 becomes 0.
        this.columnIndex = (byte)((this.columnIndex + 2) % 2);
    }
    
    /**
     * Adjusts the quantity (extraUnits + 1), repeating while a key is held. Confirm buys in column
     * 0, or in column 1 sells the item at cursor: it adds amount * quantity to actorCount and
     * consumes that many. Afterwards column 0 wraps the quantity within 1..99. A stackable
     * inventory item (category above 2) wraps by speedX, so with speedX 5 a value of -1
     * becomes 4, meaning 5 units; any other item is held at 0.
     */
    private void updateQuantity() {
        if (Input.isPressed(16400) || Input.isRepeated(16400, 5)) {
            --this.extraUnits;
        }
        else if (Input.isPressed(32832) || Input.isRepeated(32832, 5)) {
            ++this.extraUnits;
        }
        else if (Input.isPressed(327712)) {
            switch (this.columnIndex) {
                case 0: {
                    this.buySelected();
                    break;
                }
                case 1: {
                    final Actor item = (Actor)this.entries.get(this.cursor);
                    this.actorCount += item.hp * (this.extraUnits + 1);
                    consumeItem(this.entries, item, this.cursor, this.extraUnits + 1);
                    this.extraUnits = 0;
                    this.tradeConfirmOpen = false;
                    this.showMessage(19, 0);
                    break;
                }
            }
        }
        else if (Input.isPressed(131072)) {
            this.extraUnits = 0;
            this.tradeConfirmOpen = false;
        }
        if (this.columnIndex == 0) {
            this.extraUnits = (short)((this.extraUnits + 99) % 99);
        }
        else if (itemAt(this.entries, this.cursor) != null) {
            final Actor item = (Actor)this.entries.get(this.cursor);
            if (categoryOf(item.moveMode) > 2) {
                this.extraUnits = (short)((this.extraUnits + item.speedX) % item.speedX);
            }
            else {
                this.extraUnits = 0;
            }
        }
    }
    
    /**
     * Price is cost * quantity, doubled with << 1 when screenId is 40, because * binds tighter than
     * <<. For example, cost 30 and quantity 2 give 60, or 120 when doubled. The same price is
     * taken from actorCount and added to totalSpent, which clearFlag kind 4 reads.
     */
    private void buySelected() {
        final Actor item = (Actor)this.cityMap.objects.get(this.cursor);
        if ((this.screenId == 40 && this.actorCount >= item.price * (this.extraUnits + 1) << 1) || (this.screenId != 40 && this.actorCount >= item.price * (this.extraUnits + 1))) {
            if (this.isAvailable(item)) {
                this.actorCount -= ((this.screenId == 40) ? (item.price * (this.extraUnits + 1) << 1) : (item.price * (this.extraUnits + 1)));
                this.totalSpent += ((this.screenId == 40) ? (item.price * (this.extraUnits + 1) << 1) : (item.price * (this.extraUnits + 1)));
                this.tradeConfirmOpen = false;
                if (categoryOf(item.moveMode) == 6) {
                    // An upgrade adds 4 * (moveMode - 51) slots to entries and passes moveMode -
                    // 52 to nextBagUpgrade; type 52 gives 4 slots and index 0.
                    this.entries.resize(this.entries.objs.length + 4 * (item.moveMode - 51));
                    this.showMessage(39, 0);
                    ++this.cycleCount;
                    this.cityMap.nextBagUpgrade((byte)(item.moveMode - 52));
                }
                else {
                    this.addToInventory(item, this.extraUnits + 1);
                    this.showMessage(18, 0);
                }
            }
            else if (this.cycleCount == 3) {
                this.showMessage(5, 0);
            }
            else {
                this.openPrompt(0, (byte)40);
            }
        }
        else {
            this.showMessage(17, 0);
        }
    }
    
    /**
     * Card grid of 12 rows by 4 columns with 3 visible rows. Up and down move the row through
     * moveGridUp and moveGridDown, and left and right move gridColumn. Confirm on an equipped
     * card shows message 26, on an empty cell message 6, and otherwise sets confirmOpen.
     * writeSelectedFrame and selectAndWriteFrame run on every call, after the cell is computed.
     */
    private void updateIdentifyInput() {
        if (Input.isPressed(4100)) {
            this.moveGridUp(this.gridRow, 12, this.focusRow, 3, this.gridScroll);
            this.context.detailScroll = 0;
        }
        else if (Input.isPressed(8448)) {
            this.moveGridDown(this.gridRow, 12, this.focusRow, 3, this.gridScroll);
            this.context.detailScroll = 0;
        }
        else if (Input.isPressed(16400)) {
            --this.gridColumn;
            this.context.detailScroll = 0;
        }
        else if (Input.isPressed(32832)) {
            ++this.gridColumn;
            this.context.detailScroll = 0;
        }
        else if (Input.isPressed(327712)) {
            if (itemAt(this.deckCards, this.cellIndex) != null) {
                if (((Actor)itemAt(this.deckCards, this.cellIndex)).identified) {
                    this.showMessage(26, 0);
                }
                else {
                    this.confirmOpen = true;
                }
            }
            else {
                this.showMessage(6, 0);
            }
        }
        else if (Input.isPressed(131072)) {
            this.resetAll();
            this.changeState((byte)this.screenStack.pop());
        }
        this.gridColumn = (byte)((this.gridColumn + 4) % 4);
        // Cell number is row * 4 + column: row 5, column 2 gives 22, and the largest, 47, fits a
        // byte.
        this.cellIndex = (byte)((this.gridRow << 2) + this.gridColumn);
        this.writeSelectedFrame(4, 65);
        this.selectAndWriteFrame(4, 53, 77);
    }
    
    /**
     * Four-entry menu. screenId is pushed before the switch, so every confirmed entry can be left by
     * cancel. Entries 0 and 1 first call filterEntries on deckCards with 0 and 18.
     */
    private void updateCraftMenu() {
        if (Input.isPressed(4100)) {
            --this.cursor;
        }
        else if (Input.isPressed(8448)) {
            ++this.cursor;
        }
        else if (Input.isPressed(327712)) {
            this.screenStack.push(this.screenId);
            switch (this.cursor) {
                case 0: {
                    this.filterEntries(this.deckCards, 0, 18);
                    this.changeState((byte)26);
                    break;
                }
                case 1: {
                    this.filterEntries(this.deckCards, 0, 18);
                    this.changeState((byte)28);
                    break;
                }
                case 2: {
                    // Index of the last non-zero button state.
                    byte lastSet = 0;
                    for (int i = 0; i < this.buttonStates.length; ++i) {
                        if (this.buttonStates[i] != 0) {
                            lastSet = (byte)i;
                        }
                    }
                    // For example, a last non-zero state at index 7 gives 7 / 3 + 1 = 3; with all
                    // states zero, lastSet stays 0 and the result is 1.
                    this.recipeColumns = (byte)(lastSet / 3 + 1);
                    this.changeState((byte)29);
                    break;
                }
                case 3: {
                    this.changeState((byte)30);
                    break;
                }
            }
        }
        else if (Input.isPressed(131072)) {
            this.resetAll();
            this.changeState((byte)this.screenStack.pop());
        }
        this.cursor = (this.cursor + 4) % 4;
    }
    
    /**
     * Same grid movement as updateIdentifyInput, but confirm only sets dismantleOpen for a non-empty cell,
     * and the camera calls are absent.
     */
    private void updateDeckBrowse() {
        if (Input.isPressed(4100)) {
            this.moveGridUp(this.gridRow, 12, this.focusRow, 3, this.gridScroll);
            this.context.detailScroll = 0;
        }
        else if (Input.isPressed(8448)) {
            this.moveGridDown(this.gridRow, 12, this.focusRow, 3, this.gridScroll);
            this.context.detailScroll = 0;
        }
        else if (Input.isPressed(16400)) {
            --this.gridColumn;
            this.context.detailScroll = 0;
        }
        else if (Input.isPressed(32832)) {
            ++this.gridColumn;
            this.context.detailScroll = 0;
        }
        else if (Input.isPressed(327712)) {
            if (itemAt(this.deckCards, this.cellIndex) != null) {
                this.dismantleOpen = true;
            }
            else {
                this.showMessage(6, 0);
            }
        }
        else if (Input.isPressed(131072)) {
            // gridRow is kept, so the recompute at the end makes cellIndex gridRow * 4 again
            // rather than 0.
            this.cellIndex = 0;
            this.gridColumn = 0;
            this.changeState((byte)this.screenStack.pop());
        }
        this.gridColumn = (byte)((this.gridColumn + 4) % 4);
        this.cellIndex = (byte)((this.gridRow << 2) + this.gridColumn);
    }

    
    /**
     * Called each frame while the drop menu is open. The cursor moves and then wraps, and on
     * confirm either rolls the drops or returns to the saved state.
     */
    private void updateMenuSelection()
    {
        if (Input.isPressed(16400))
        {
            this.hitFlash--;
        }
        else if (Input.isPressed(32832))
        {
            this.hitFlash++;
        }
        else
        {
            if (Input.isPressed(327712))
            {
                this.dismantleOpen = false;
                switch (this.hitFlash)
                {
                    case 0:
		            {
		            	int i;
		                // For example, moveMode 2 and quality 2 give attack 3 and ids 1..3. Id 1
		                // yields 2*2=4 plus 1 or 2 plus a bonus. Id 2 yields 2 plus the same. Id 3
		                // yields 0 or 1, so id 3 can be dropped as 100.
		                Actor actor = (Actor)itemAt(this.deckCards, this.cellIndex);
		                byte attack = (byte)(actor.moveMode%6 +1);
		                byte defense = actor.quality;
		                byte battle = actor.element;
		                byte rare = defense;
		                // The slot index is i minus the window start, so it always falls in 0..2.
		                for(i= (byte)(0+poolSizes[attack - 1]-3); i< (byte)(0+poolSizes[attack - 1]);i++){
		                    byte not_rare = (byte)(rare*(attack-i));
		                    if( not_rare > 0 ){
		                    	// Skips ids at least two below attack-1. Their slot keeps whatever
		                    	// value it held before.
		                    	if(i +2<=attack-1)
		                    	{
		                    		continue;
		                    	}
		                        priceList[i-(poolSizes[attack - 1]-3)]=(byte)(55 + i);
			    				rewardList[i-(poolSizes[attack - 1]-3)] = (byte)((byte)(rare*(attack-i))+(GameUtils.randomBelow(100)<50?1:2)+(battle>0?1:0));
		                    }else if(not_rare == 0){
		                		if((attack-i)>0)
		                    	{
		                    		rewardList[i-(poolSizes[attack - 1]-3)] = (byte)((rare*(attack-i))+(GameUtils.randomBelow(100)<50? 1:2)+(battle>0?1:0));
		                    	}else if((attack-i)==0){
		                    		rewardList[i-(poolSizes[attack - 1]-3)] = (byte)((GameUtils.randomBelow(100)<50?1:0)+rare / 3 *(GameUtils.randomBelow(100)<50?1:2));
		                    	}
		                    	priceList[i-(poolSizes[attack - 1]-3)] = (byte) (rewardList[i-(poolSizes[attack - 1]-3)] >0? (i + 55):100);
		                    }
		                }
		                // keep the drops ordered by item id, empty slots (100) last
		                for (i = 0; i < this.priceList.length; i++)
						{
							for(int j = 0; j < this.priceList.length -1; j++) {
								if (this.priceList[j] > this.priceList[j+1])
								{
									byte t1 = this.priceList[j+1];
									byte t2 = this.rewardList[j+1];
									this.priceList[j+1] = this.priceList[j];
									this.rewardList[j+1] = this.rewardList[j];
									this.priceList[j] = t1;
									this.rewardList[j] = t2;
								}
							}
						}
		                // Saves this state as the return target before entering state 31.
		                this.screenStack.push(this.screenId);
		                this.changeState((byte)31);
		                break;
		            }
                    case 1:
		                changeState((byte)this.screenStack.pop());
		                break;
                    default:
                        break;
                }
            }
            else
            {
                if (Input.isPressed(131072))
                {
                    this.hitFlash = 0;
                    this.dismantleOpen = false;
                }
            }
        }
        // Wraps the cursor into 0..1: -1 becomes 1 and 2 becomes 0.
        this.hitFlash = (byte)((this.hitFlash + 2)%2);
    }
    
    /**
     * Spends a made recipe. For each (id, count) pair it consumes count from the first inventory
     * entry with that moveMode, then takes off the cost; for example a cost byte of 3 removes 300.
     */
    private void applyRecipeBonus()
    {
        // Stopping at length-2 skips the trailing cost byte, so only the pairs are read.
        for (int i = 0; i < this.recipe.length - 2; i += 2)
        {
            for (int j = 0; j < this.entries.size; j++)
            {
                Actor actor;
                if (((actor = (Actor)itemAt(
                    this.entries, j)).moveMode == this.recipe[i]))
                {
                    consumeItem(this.entries, actor, j, this.recipe[i+1]);
                    break;
                }
            }
        }
	    this.actorCount -= this.recipe[this.recipe.length - 1]*100;
    }
    
    /**
     * Called each frame on the recipe grid. It moves the row and column, locks input during the
     * move cooldown, and on confirm loads the chosen priceTable row into recipe.
     */
    private void updateRefineMenu()
    {
        if (Input.isPressed(4100)&&!this.moveLocked)
        {
            this.recipeRow--;
        }
        else if (Input.isPressed(8448)&&!this.moveLocked)
        {
            this.recipeRow++;
        }
        else
        {
        // Columns move only when there is more than one, and movedLeft records the direction: true
        // for left, false for right.
        if (Input.isPressed(16400)&&!this.moveLocked&&this.recipeColumns>1)
        {
            this.columnIndex--;
            this.animSpeed = -1;
            this.movedLeft = true;
        }
        else if (Input.isPressed(32832)&&!this.moveLocked&&this.recipeColumns>1)
		{
			this.columnIndex++;
			this.animSpeed = -1;
			this.movedLeft = false;
		}
        }
        // After a move the cooldown runs -1 to 4, so input stays locked for five calls, counting
        // the call that made the move.
        if(this.animSpeed < 4){
        	this.animSpeed++;
        	this.moveLocked=true;
        }else{
        	this.moveLocked=false;
        }
        if (Input.isPressed(327712)&&!this.moveLocked)
        {
			this.recipe = priceTable[recipeIndex];
			this.screenStack.push(this.screenId);
            this.changeState((byte)32);
		}else if(Input.isPressed(131072)&&!this.moveLocked){
			this.recipeRow = 0;
			this.changeState((byte)this.screenStack.pop());
		}
		this.recipeRow = (byte)((this.recipeRow + 3)%3);
        // Adding recipeColumns before the modulo makes -1 wrap to the last column; for example, with
        // 4 columns, -1 becomes 3.
        this.columnIndex = (byte)((this.columnIndex + this.recipeColumns)%this.recipeColumns);
        // Recipes are laid out six to a row, so row 2, column 3 gives recipeIndex 15.
        recipeIndex = (byte)(recipeRow*6+columnIndex);
    }
    /**
     * Confirms refining a whole row. It checks that slots row*6 to row*6+4 are all at 3, then
     * loads recipe row*6+5; otherwise it records the first slot that failed in missingSlot.
     */
    private void updateRefineConfirm()
    {
        int i;
        if (Input.isPressed(4100))
        {
        	this.recipeRow--;
		}
        else if (Input.isPressed(8448))
        {
        	this.recipeRow++;
		}
        else if (Input.isPressed(327712))
		{
			// For example, row 1 gives range 11: slots 6..10 are checked and recipe 11 is used.
			byte range = (byte)(recipeRow*6+5);
			int flag = 1;
			// every note of the row must be at level 3 before refining
			for(i = range-5; i < range; i++) {
				flag &= buttonStates[i] == 3 ? 1 : 0;
				if(flag == 0) {
					System.out.println(new StringBuffer().append("refineNote[i] = ").append(buttonStates[i]).toString());
					missingSlot=(byte)i;
					break;
				}
			}
			if(flag != 0)
			{
				recipe = this.priceTable[6*recipeRow+5];
				this.screenStack.push(this.screenId);
				this.changeState((byte)33);
			}else{
				this.showMessage(30, 4);
			}
		}else if(Input.isPressed(131072)){
			this.recipeRow = 0;
			this.changeState((byte)this.screenStack.pop());
		}
		this.recipeRow = (byte)((this.recipeRow + 3)%3);
	}
    
    /**
     * Completes a drop while dismantleStage is 2. It spends the chosen deck card, turns every non-empty
     * drop slot into a new inventory item with its reward count, then resets the drops and returns
     * to the saved state.
     */
    private void finishCraft()
    {
        if(this.dismantleStage == 2)
		{
			if(Input.isPressed(458784))
			{
				Actor card = (Actor)itemAt(this.deckCards, this.cellIndex);
				consumeItem(this.deckCards, card, this.cellIndex, 1);
			    this.entries.remove(card);
				for(int i = 0; i < this.priceList.length; i++)
				{
					if(this.priceList[i]!=100)
					{
						Actor extra = new Actor();
						extra.moveMode = this.priceList[i];
						extra.identified = true;
						extra.hp = 5;
						this.addToInventory(extra,this.rewardList[i]);
					}
				}
			    // Fresh arrays put all slots back to empty (100) and zero counts for the next
			    // roll.
			    this.priceList = new byte[]{100,100,100};
			    this.rewardList = new byte[3];
			    this.dismantleStage = 0;
			    this.changeState((byte)this.screenStack.pop());
			}
		}
    }
    
    /**
     * Adds values[0] through values[end] inclusive; end must be below values.length.
     */
    private static short sumPrefix(int end, short[] values)
    {
	    short sum = 0;
	    for(int i = 0; i < end+1; i++)
	    {
		    sum += values[i];
	    }
	return sum;
    }
    
    /**
     * Rolls a new card. Speed comes from speedWeights when rare is 0, is fixed at 5 when rare is 1
     * and at 3 otherwise. Grade comes from the gradeWeights row chosen by level, and the
     * per-category stats come from cardStats.
     */
    private Actor createCard(byte moveMode, int rare)
    {
        Actor card = new Actor();
        card.moveMode = moveMode;
        int d1000 = GameUtils.randomBelow(1000);
		if(rare == 0)
		{
		    // The running sums are 400, 700, 880, 940, 976, 1000, so a roll of 750 gives speed 2.
		    for (int speed = 0;speed <= this.speedWeights.length; speed++)
			{
				if(d1000<sumPrefix(speed, this.speedWeights))
				{
				    card.quality = (byte)speed;
				    break;
				}
			}
		}else if(rare == 1){
		    card.quality = 5;
		}else{
		    card.quality = 3;
		}
       	int d100 = GameUtils.randomBelow(100);
		for (int grade = 0; grade < 4; grade++)
		{
		    // pick the weight row whose level list holds the current level
		    byte levelID = 0;
		    for (int row = 0; row < this.gradeWeights.length; row++)
			{
			    for (int col = 4; col < this.gradeWeights[row].length; col++)
				{
				    // The level is the index of the first levelLimits entry at or above energy. If
				    // no row lists level-1, levelID stays 0.
				    byte energy = this.energy;
				    byte level = 0;
				    for (int i = 0; i < this.scriptRunner.levelLimits.length; i++) {
				    	if (energy <= this.scriptRunner.levelLimits[i]){
				    		level = (byte)i;
				    		break;
				    	}
				    }
				    if ((byte)(level-1) == this.gradeWeights[row][col])
					{
					    levelID = (byte)row;
					}
				}
			}
		    // sumPrefix only reads the first four weights here; for example, row 0 with d100=60
		    // gives sums 15 and 70, so the grade is 1.
		    if (d100 <sumPrefix(grade, this.gradeWeights[levelID]))
			{
			    card.element = (byte)grade;
			    break;
			}
		}
		card.identified = true;
		if (card.quality > 0)
		{
		    card.bonusMask = buildMask(card.quality);
		}
		switch (categoryOf(card.moveMode))
		{
			case 0:
				// Stats are stored as pairs for each speed, at columns 2*speed and 2*speed+1.
				card.attack = this.cardStats[card.moveMode][2 * card.quality];
				card.critical = (byte)this.cardStats[card.moveMode][2 * card.quality + 1];
	            break;
	        case 1:
				card.defense = this.cardStats[card.moveMode][2 * card.quality];
				card.rage = this.cardStats[card.moveMode][2 * card.quality + 1];
	            break;
	        case 2:
		        {
        	        int d2 = GameUtils.randomBelow(100);
					card.health = this.cardStats[card.moveMode][2 * card.quality];
					// Sets exactly one of the bits 1, 2, 4 or 8, each with a 25% chance; a roll of
					// 60 gives resistMask 4.
					for (int bit = 0; bit < 4; bit++)
					{
						if (d2 < sumPrefix(bit, new short[]{25, 25, 25, 25}))
						{
						    card.resistMask = (byte)(1 << bit);
						    break;
						}
					}
	        	}
			    break;     
			default:
				break;
		}
		// For example, an encodeCard result of 7 gives hp 41.
		card.hp = (short)(encodeCard(card.moveMode, card.quality) 
			           * 5 
			           + 6);
		return card;
	}
	
	/**
	 * Confirms crafting from the grid recipe at recipeIndex once checkRecipeStatus allows it. A full
	 * inventory shows a message or prompt that depends on cycleCount.
	 */
	private void updateCraftConfirm()
    {
        if (Input.isPressed(327712))
		{
			switch(checkRecipeStatus())
			{
			  	case -1:
	                if(this.entries.freeSlots() > 0)
                    {
                    	// the first card of each category crafted this way is a guaranteed grade-3 card
                    	if(this.recipeIndex % 6 == 0 && ((this.menuSelection >> categoryOf(this.recipeIndex) &1 )== 0))
                    	{
                    		// Setting the category bit limits the guaranteed card to once per
                    		// category.
                    		this.menuSelection |= 1 << categoryOf(this.recipeIndex);
                    		this.currentEntry = createCard(this.recipeIndex, 2);
                    	}else{
                    		this.currentEntry = createCard(this.recipeIndex, 0);
                    	}
                    	 addToInventory(this.currentEntry, 1);
                    	 this.applyRecipeBonus();
                         changeState((byte)34);
			         }else{
			         	if(this.cycleCount == 3)
                        {
                        	this.showMessage(5, 0);
                        }
                        else
                        {
                        	this.openPrompt(0, (byte)40);
                        }
                     }
	                break;
	            case 0:
	                this.showMessage(17, 0);
	                break;
	            case 1:
	                this.showMessage(28, 0);
	                break;
	            default:
	                break;
	        }
		}
		else if (Input.isPressed(131072))
		{
			changeState((byte)this.screenStack.pop());
		}
	}
	
	/**
	 * Crafts row recipeRow's refined recipe at index row*6+5 with rare 1, which fixes the speed
	 * at 5; otherwise it works like updateCraftConfirm.
	 */
	private void updateHandInput()
    {
        if (Input.isPressed(327712))
		{
			switch(checkRecipeStatus())
			{
	  	        case -1:
	                if (this.entries.freeSlots() > 0)
			        {
			        	System.out.println("sdfsadgwerwetyyrwersda");
			        	this.currentEntry = createCard((byte)(6 * recipeRow+5), 1);
			        	addToInventory(this.currentEntry,1);
			            this.applyRecipeBonus();
			            changeState((byte)34);
			            // Leaves the switch so the full-inventory phases are not started.
			            break;
			        }
			        if (this.cycleCount == 3)
			        {
			            this.showMessage(5, 0);
			        }
			        else
			        {
			            this.openPrompt(0, (byte)40);
			        }
	                break;
	            case 0:
	                this.showMessage(17, 0);
	                break;
	            case 1:
	                this.showMessage(28, 0);
	                break;
	            default:
	                break;
	        }
		}
		else if (Input.isPressed(131072))
		{
			changeState((byte)this.screenStack.pop());
		}
	}
	
	// 1: an ingredient is missing, 0: not enough money, -1: recipe can be made
	private byte checkRecipeStatus()
    {
        // Counts are checked before money, so a recipe that lacks both returns 1.
        for (int i = 0; i < this.recipe.length - 2; i += 2)
		{
		    if (getEntryValue(this.recipe[i])<this.recipe[i + 1])
			{
			    return 1;
			}
		}
		if(this.actorCount < this.recipe[this.recipe.length - 1] * 100)
		{
			return 0;
		}
		return -1;
	}
	private void clearTargets()
	{
		this.cellIndex = 0;
		this.listScroll = 0;
		this.cursor = 0;
	}
	/**
	 * Zeroes the cursors and scroll positions used by the menus.
	 */
	private void resetAll()
	{
		this.extraUnits = 0;
		this.gridRow = 0;
		this.gridColumn = 0;
		this.cellIndex = 0;
		this.columnIndex = 0;
		this.listScroll = 0;
		this.cursor = 0;
		this.focusRow = 0;
		this.gridScroll = 0;
	}
	
    /**
     * Returns null for any index outside 0..size-1, negative indexes included.
     */
    static Object itemAt(ObjectList list, int index)
    {
        if ((index < list.size) && (index >= 0))
        {
            return list.get(index);
        }
        return null;
    }
    
    /**
     * Per-frame update. It syncs the canvas menu index and the timer first; all other work is
     * skipped while the canvas is hidden.
     */
    public final void updateFrame()
    {
        this.context.updateZoneSet();
        if(this.context.hidden)
        {
            musicPlayer.stop();
        }
        else
        {
            musicPlayer.startLoop();
        }
        if(!this.context.hidden)
        {
            switch (this.screenId)
            {
		        case 0:
		            // Counts 43 frames before moving on to state 1.
		            if(this.loadStep >= 43)
		            {
		            	changeStateQuiet((byte)1);
		            }
		            this.loadStep++;
		            break;

				case 1:
					this.loadStep++;
					// After 20 frames, drops the canvas images and asks for garbage collection
					// before moving to state 3.
					if (this.loadStep >= 20)
					{
						if (this.context.images != null)
						{
							for (int i = 0; i < this.context.images.length; i++)
							{
								this.context.images[i] = null;
							}
							this.context.images = null;
						}
						if (this.context.image != null)
						{
							this.context.image = null;
						}
						GameUtils.collectGarbage();
						changeStateQuiet((byte)3);
					}
					break;
				case 3:
				    this.runLoadStep();
				    break;
				case 4:
				    // Steps through one city per frame, then resets to full alpha and moves to
				    // state 5.
				    if(this.cityIndex < this.menuTileIds.length - 1)
				    {
				        this.cityIndex++;
				    } else {
				        this.cityIndex = 0;
				        this.alpha = 0xFF;
				        changeState((byte)5);
				    }
				    break;
				case 6:
				    this.runLoadStep();
				    break;
				case 7:
				    if((!this.paused))
				    {
					    this.cityMap.update();
					    this.updateMeter();
					    this.decayMeter();
				    }
				    break;
				case 8:
				    if(((!this.paused)&&(this.player.tierUpPhase == 0))&&!this.promptOpen&&!this.menu.lookingAround)
				    {
				        this.menu.updateFight();
					    this.updateMeter();
					    this.decayMeter();
				    }
				    EventTable player;
				    // Level-up runs in four phases: fade in, a 10-frame hold, the animation table,
				    // then fade out. Phase 0 means idle.
				    if (this.player.tierUpPhase != 0)
					{
						if ((player = this.player).tierUpPhase == 1)
						{
							if (player.game.alpha < 255)
							{
								// Steps of 0x33 reach 255 exactly in five frames starting from 0.
								player.game.alpha += 0x33;
							}
							else
							{
								player.tierUpPhase = 2;
								if (player.hero.spriteId == 0)
								{
								    player.hero.switchActor((byte)1);
								}
							}
						}
						else if (player.tierUpPhase == 2)
						{
							if (player.tierUpTick < 10)
							{
							    player.tierUpTick++;
							}
							else
							{
							    player.tierUpPhase = 3;
							    player.tierUpTick = 0;
							    player.game.alpha = 0;
							}
						}
						else if (player.tierUpPhase == 3)
						{
							if (player.tierUpTick < player.tierUpFrames.length - 1)
							{
								// Frame 23 of the animation is where the hero's tier rises and
								// energy[3] is refilled.
								if (player.tierUpTick == 23)
								{
									player.hero.tier++;
									player.hero.energy[3] = player.hero.maxTime;
									player.hero.setAttackTable((byte)1, Hero2.clampTo3(
										player.hero.tier));
									player.hero.refreshImages();
								}
								player.tierUpTick++;
							}
							else
							{
								player.tierUpPhase = 4;
								player.tierUpTick = 0;
							}
						}
						else if (player.tierUpPhase == 4)
						{
							if (player.game.alpha > 0)
							{
							    player.game.alpha -= 0x33;
							}
							else
							{
							    if (player.game.context.levelUpPending)
							    {
							        player.game.context.levelUpPending = false;
							    }
							    player.tierUpPhase = 0;
							}
						}
					}
				    break;
				case 10:
				    if(this.saving)
				    {
				        // The save runs 10 ticks, calls saveGame at tick 5, then shows message
				        // 15.
				        if(this.endingTick < 10)
				        {
				            if(this.endingTick == 5)
				            {
				                this.saveGame();
				            }
				            this.endingTick++;
				        } else {
				        	 this.endingTick = 0;
	                         this.saving = false;
	                         if (this.musicPlayer.volume > 0)
	                         {
	                         	this.applyState();
	                         }
	                         this.showMessage(15, 0);
				        }
				    }
				    break;
				case 13:
				case 27:
				case 29:
				case 32:
				case 34:
					// These states run the alternate scripts, but only when the canvas is not
					// locked or animating.
					if ((!this.context.locked) && (!this.context.animationOn) && (this.scriptRunner.altScripts != null))
					{
						this.scriptRunner.updateAlt(this.player.hero);
					}
					break;
				case 18:
					if ((!this.context.locked) && (!this.context.animationOn) && (!this.context.levelUpPending) && (this.scriptRunner.scripts != null))
					{
						this.scriptRunner.update(this.player.hero);
					}
					break;
				case 19:
				    switch (this.context.storyStage)
				    {
				        case 0:
						    if(!this.context.enabled)
						    {
							    // Dropping by 8 and clamping at 0 takes 32 frames from 255, since
							    // 255-31*8 is 7.
							    if(this.alpha > 0)
							    {
								    this.alpha -= 8;
								    if(this.alpha < 0)
								    {
									    this.alpha = 0;
								    }
							    } else {
								    if(this.context.storyLine < 3)
								    {
									    this.alpha = 255;
									    this.context.storyLine++;
								    } else {
									    this.context.enabled = true;
								    }
							    }
						    }
						    break;
						case 1:
						    if(!this.context.enabled)
							{
							    // Advances the text position one per frame, stopping at the listed
							    // positions by setting enabled.
							    if(this.storyStep < this.cartoonOrder.length - 1)
								{
							        this.storyStep++;
								    if((((((this.storyStep==4)||(this.storyStep==12))||(this.storyStep==14))||(this.storyStep==28))||(this.storyStep==29))||(this.storyStep==38))
									{
								        this.context.enabled = true;
								    }
							    } else {
								    this.context.enabled = true;
							    }
							} else
							{
							    if(this.alpha > 0)
								{
							        this.alpha -= 8;
								    if(this.alpha < 0)
									{
								        this.alpha = 0;
								    }
							    } else {
								    if(this.context.storyLine < this.context.pageLastLines[this.context.storyPage])
									{
								        this.alpha = 255;
								        this.context.storyLine++;
								    } else {
								        this.isTouching = true;
								    }
							    }
							}
							break;
						default:
							break;
				    }
				    break;
				default:
					break;
			}
		    // With both flags set, the fade goes up and then enters state 6; with paused alone it
		    // goes down, clears paused and collects garbage.
		    if(paused&&finished)
		    {
		    	 if(this.alpha < 0xFF)
		    	 {
		             this.alpha += this.alphaStep;
		    	 } else {
		              this.paused = false;
		    	     changeState((byte)6);
		         }
		    } else
		    if(this.paused)
		    {
		         if(this.alpha > 0)
		         {
		        	 this.alpha -= this.alphaStep;
		         } else {
		        	 this.paused = false;
		        	 GameUtils.collectGarbage();
		         }
		    }
		    if(this.messageActive)
			{
		         if(this.messageTimer < ((this.messageStyle == (byte)0)?0xF:30))
				 {
		             this.messageTimer++;
				 } else {
		        	 	this.messageTimer = (byte)0;
		        	 	this.extraUnits = (short)0;
		        	 	this.messageActive = false;
				        // When the combo ends, these conditions together with bit 0 of flags save
				        // this state and enter state 35.
				        if((this.messageId == (byte)17)&&(this.energy >= (byte)7))
				        {
					        if((this.flags&1) == 1)
					        {
	                        	this.lastDirection = (byte)3;
	                        	this.faceState = (byte)0;
	                        	this.screenStack.push(this.screenId);
	                        	changeState((byte)35);
				            }
				        }
		        	}
		         }
		    // Cycles through 0..60, that is 61 values.
		    if(this.subState < 60)
		    {
		        this.subState++;
		    } else {
		        this.subState = 0;
		    }
		    this.context.dirty = false;
        }
    }
    
    // raises the overlay alpha while the canvas is fading in
    private void updateMeter()
    {
        if (this.context.fadingIn && this.alpha < 255)
        {
            this.alpha += this.alphaStep;
        }
    }
    
    // lowers the overlay alpha while the canvas is fading out, then ends the fade
    private void decayMeter()
    {
        if (this.context.fadingOut)
        {
            if (this.alpha > 0)
            {
                this.alpha -= this.alphaStep;
                return;
            }
            // fadingOut is cleared only on a call that finds alpha already at 0 or below.
            this.context.fadingOut = false;
        }
    }
    
    /**
     * Builds a card code from the type's offset within its category and twice the rarity. An
     * offset of 0 with rarity 3 gives 0+6+1=7 on the branch where cardType%6 is 0.
     */
    final byte encodeCard(byte cardType, byte rarity)
	{
	    if(cardType % 6 == 0)
		{
	        return (byte) ((((cardType - categoryOf(cardType)*6)*10) + (rarity<<1) + 1));
	    }
	    return (byte) (((cardType - categoryOf(cardType)*6)*10) + (rarity<<1) - 2) ;
	}
    
    /**
     * Takes every active card off the player's actor list and clears its inUse flag. The array slots
     * keep their references.
     */
    private void clearDrops()
    {
        for (int i = 0; i < this.activeCards.length; i++)
        {
            if (this.activeCards[i] != null) {
            	this.player.actorList.remove(this.activeCards[i]);
            	this.activeCards[i].inUse = false;
            }
        }

    }


	/**
	 * The first free slot gets a coin (moveMode 18) worth offsetX with no sideways drift. Each of
	 * count rolls then takes the next free slot and gets drift group i+1, so the first four items
	 * spread left, right, up and down. A roll that matches no weight leaves a fresh unused Actor
	 * in the slot. The fighter is always flagged removed at the end.
	 */
	final void spawnItems(Fighter fighter, int offsetX, byte count, byte category, int width, int height, int attackPower) {
		int i;
		for (i = 0; i < activeCards.length; i++) {
			Actor item;
			if (activeCards[i].inUse) { continue; }
			item = (activeCards[i] = new Actor());
			item.moveMode = 18;
			item.coinValue = (short)offsetX;
			item.lifetime = 120;
			item.posX = (short)width;
			item.offsetY = (short)height;
			item.baseY = (short)attackPower;
			item.riseSpeed = 20;
			item.driftGroup = 0;
			item.inUse = true;
			item.landed = false;
			player.actorList.add(item);
			break;
		}
		for (i = 0; i < count; i++) {
			int n;
			for (n = 0; n < activeCards.length; n++) {
				if (!activeCards[n].inUse) {
					Actor actor = (activeCards[n] = new Actor());
					// pick the item type from the cumulative weights in this category's row
					int roll = GameUtils.randomBelow(100);
					byte type = -1;
					for (int entry = 0; entry < currentTable[category * 2].length / 2; entry++) {
						short sum = 0;
						for (int k = 0; k < entry + 1; k++) {
							sum += currentTable[category * 2][k * 2 + 1];
						}
						if (roll < sum) {
							type = (byte)currentTable[category * 2][entry * 2];
							break;
						}
					}
					actor.moveMode = type;
					// Type -1 means the roll fell past the total weight; such an actor is never
					// added, and its slot stays free because inUse is false.
					if (actor.moveMode != -1) {
						actor.quality = rollIndex(0, 4, category);
						actor.element = (byte)(rollIndex(4, 8, category) - 4);
						if (actor.quality > 0) {
							actor.identified = false;
							actor.bonusMask = buildMask(actor.quality);
						} else {
							actor.identified = true;
						}
						switch (categoryOf(actor.moveMode)) {
						case 0:
							actor.attack = cardStats[actor.moveMode][2 * actor.quality];
							actor.critical = (byte)cardStats[actor.moveMode][2 * actor.quality + 1];
							break;
						case 1:
							actor.defense = cardStats[actor.moveMode][2 * actor.quality];
							actor.rage = cardStats[actor.moveMode][2 * actor.quality + 1];
							break;
						case 2:
							actor.health = cardStats[actor.moveMode][2 * actor.quality];
							// Turns a bit index 0..4 from weights 8..12 into a single-bit value,
							// for example roll result 10 gives 1 << 2 = 4.
							actor.resistMask = (byte)(1 << rollIndex(8, 13, category) - 8);
							break;
						default:
							break;
						}
						if (categoryOf(actor.moveMode) < 3) {
							// Items in categories 0..2 get an hp derived from their type and
							// grade; every other category gets 20.
							actor.hp = (short)(encodeCard(actor.moveMode, actor.quality) * 5 + 6);
						} else {
							actor.hp = 20;
						}
						actor.lifetime = 120;
						actor.posX = (short)width;
						actor.offsetY = (short)height;
						actor.baseY = (short)attackPower;
						actor.driftSpeedX = 20;
						actor.riseSpeed = 20;
						actor.driftSpeedY = 15;
						actor.driftGroup = (byte)(i + 1);
						actor.inUse = true;
						actor.landed = false;
						actor.speedX = 1;
						player.actorList.add(actor);
					}
					break;
				}
			}
		}
		if (!questActive) {
			fighter.isRemoved = true;
			return;
		}
		// Scripted bonus drop: only with questActive, a flag of 1 and a matching chapter, and
		// then on a roll below 40 out of 100.
		if (questGoal[0] == 1 && chapter == questGoal[2] && GameUtils.randomBelow(100) < 40) {
			int i2;
			for (i2 = 0; i2 < activeCards.length; i2++) {
				if (!activeCards[i2].inUse) {
					Actor actor;
					(actor = (activeCards[i2] = new Actor())).moveMode = questGoal[1];
					actor.lifetime = 120;
					actor.posX = (short)width;
					actor.offsetY = (short)height;
					actor.baseY = (short)attackPower;
					actor.driftSpeedX = 20;
					actor.riseSpeed = 20;
					actor.driftSpeedY = 15;
					actor.driftGroup = 3;
					actor.inUse = true;
					actor.landed = false;
					actor.identified = true;
					actor.speedX = 1;
					player.actorList.add(actor);
					break;
				}
			}
		}
		fighter.isRemoved = true;
	}

	/**
	 * Walks the cumulative weights at indices from..to-1 of the grade row and returns the first
	 * index whose running sum exceeds the roll. Example: weights 50,30,15,5 at 0..3 and roll 60
	 * give sums 50 and then 80, so 1 is returned. It returns -1 when the weights total no more
	 * than the roll.
	 */
	private byte rollIndex(int from, int to, byte category) {
		int roll = GameUtils.randomBelow(100);
		for (int step = from; step < to; step++) {
			short sum = 0;
			for (int j = from; j < (byte)step + 1; j++) {
				sum += currentTable[category * 2 + 1][j];
			}
			if (roll < sum) {
				return (byte)step;
			}
		}
		return -1;
	}

	/**
	 * Returns a bit mask with one bit per distinct value. After a duplicate is rerolled, setting k
	 * to -1 restarts the scan so the new value is checked against every earlier entry. Example
	 * with count 2: the entries start as 0,0; the second is rerolled until it differs, say to 3,
	 * giving mask 1 | 8 = 9.
	 */
	private byte buildMask(byte count) {
		int i;
		byte n = 0;
		byte[] colors = new byte[count];
		for (i = 0; i < colors.length; i++) {
			int j;
			int k;
			for (j = 0; j < colors.length; j++) {
				if (colors.length == 1) {
					colors[j] = (byte)GameUtils.randomRange(0, 4);
				}
				for (k = 0; k < j; k++) {
					if (colors[j] == colors[k]) {
						colors[j] = (byte)GameUtils.randomRange(0, 4);
						k = -1;
					}
				}
			}
			n |= 1 << colors[i];
		}
		return n;
	}

	/**
	 * Must run again whenever chapter changes, or the rolls keep using the previous table.
	 */
	private void refreshActors() { currentTable = animFrames[chapter]; }

	/**
	 * Maps item types to ranges: 0..5 give 0, 6..11 give 1, 12..17 give 2, 18 (the coin) gives -1,
	 * 19..26 give 3, 27 gives 4, 28..51 give 5, 52..54 give 6, and anything larger gives 7. For
	 * example, type 20 gives 3.
	 */
	static byte categoryOf(byte moveType) {
		return (byte)(moveType < 6 ? 0 :
		       (moveType < 12 ? 1 :
		        (moveType < 18 ? 2 :
		         (moveType < 19 ? -1 :
		          (moveType < 27 ? 3 :
		           (moveType < 28 ? 4 :
		            (moveType < 52 ? 5 :
		             (moveType < 55 ? 6 :
		              7))))))));
	}

	/**
	 * Returns false for -1, so a cleared touchedItemIndex never counts as touching; otherwise it tests
	 * the hero box against the item box built at the end of each updateItems pass, with a depth of
	 * baseY plus or minus pickupDepth.
	 */
	private boolean collidesWithPlayer(int index) {
		return index >= 0 && activeCards[index].inUse &&
			GameUtils.boxesIntersect(player.hero.bodyLeft,
			                          player.hero.bodyTop,
			                          player.hero.bodyRight,
			                          player.hero.bodyBottom,
			                          player.hero.baseY - player.hero.bodyDuration,
			                          player.hero.baseY + player.hero.bodyDuration,
			                          activeCards[index].pickupLeft,
			                          activeCards[index].pickupTop,
			                          activeCards[index].pickupRight,
			                          activeCards[index].pickupBottom,
			                          activeCards[index].baseY - activeCards[index].pickupDepth,
			                          activeCards[index].baseY + activeCards[index].pickupDepth);
	}

	/**
	 * Runs once per frame. Airborne items follow their arc, landed items count lifetime down from 120
	 * and vanish at 0, and only one target is held at a time. Once the hero is in state 0 or 1
	 * with a target, the target is either banked as coins or offered to the inventory.
	 */
	final void updateItems() {
		int i;
		for (i = 0; i < activeCards.length; i++) {
			if (activeCards[i] != null) {
				if (activeCards[i].inUse) {
					if (activeCards[i].landed) {
						activeCards[i].lifetime--;
						if (!player.hero.touchingItem) {
							if (collidesWithPlayer(i)) {
								player.hero.touchingItem = true;
								player.hero.touchedItemIndex = (byte)i;
							}
						} else if (!collidesWithPlayer(player.hero.touchedItemIndex)) {
							player.hero.touchingItem = false;
							player.hero.touchedItemIndex = -1;
						}
						if (activeCards[i].lifetime <= 0) {
							activeCards[i].inUse = false;
							player.actorList.remove(activeCards[i]);
						}
					} else {
						// offsetY is negative while the item is in the air. Example starting at 0
						// with riseSpeed 20: offsetY goes -20, -30, -30, -20, then 0, which is not
						// below 0, so the item lands on the fifth frame.
						activeCards[i].offsetY -= activeCards[i].riseSpeed;
						if (activeCards[i].offsetY < 0) {
							activeCards[i].riseSpeed -= 10;
							switch (activeCards[i].driftGroup) {
							case 1:
								activeCards[i].posX -= activeCards[i].driftSpeedX;
								if (activeCards[i].driftSpeedX > 0) {
									activeCards[i].driftSpeedX -= 5;
								}
								break;
							case 2:
								activeCards[i].posX += activeCards[i].driftSpeedX;
								if (activeCards[i].driftSpeedX > 0) {
									activeCards[i].driftSpeedX -= 5;
								}
								break;
							case 3:
								activeCards[i].baseY -= activeCards[i].driftSpeedY;
								if (activeCards[i].driftSpeedY > 0) {
									activeCards[i].driftSpeedY -= 4;
								}
								break;
							case 4:
								activeCards[i].baseY += activeCards[i].driftSpeedY;
								if (activeCards[i].driftSpeedY > 0) {
									activeCards[i].driftSpeedY -= 4;
								}
								break;
							default:
								break;
							}
							// menu.bounds is read as x, y, width and height; drift never carries
							// an item outside that rectangle.
							if (activeCards[i].posX < menu.bounds[0]) {
								activeCards[i].posX = menu.bounds[0];
							} else if (activeCards[i].posX > menu.bounds[0] +
							                                  menu.bounds[2]) {
								activeCards[i].posX = (short)(menu.bounds[0] +
								                               menu.bounds[2]);
							}
							if (activeCards[i].baseY < menu.bounds[1]) {
								activeCards[i].baseY = menu.bounds[1];
							} else if (activeCards[i].baseY >
							           menu.bounds[1] + menu.bounds[3]) {
								activeCards[i].baseY =
									(short)(menu.bounds[1] + menu.bounds[3]);
							}
						} else {
							activeCards[i].landed = true;
						}
					}
					// pickup box around the item
					activeCards[i].pickupLeft = activeCards[i].posX - 18;
					activeCards[i].pickupRight = activeCards[i].posX + 17;
					activeCards[i].pickupTop =
						-32 + (activeCards[i].baseY + activeCards[i].offsetY);
					activeCards[i].pickupBottom =
						activeCards[i].baseY + activeCards[i].offsetY;
					activeCards[i].pickupDepth = 10;
				} else if (!collidesWithPlayer(player.hero.touchedItemIndex)) {
					player.hero.touchingItem = false;
					player.hero.touchedItemIndex = -1;
					if (active) {
						active = false;
					}
				}
			}
		}
		if (player.hero.touchingItem &&
		    (player.hero.state == 0 || player.hero.state == 1)) {
			// Coins add their value to actorCount and are removed without going through the
			// inventory.
			if (activeCards[player.hero.touchedItemIndex].moveMode == 18) {
				actorCount += activeCards[player.hero.touchedItemIndex].coinValue;
				activeCards[player.hero.touchedItemIndex].inUse = false;
				player.actorList.remove(activeCards[player.hero.touchedItemIndex]);
				player.addNotice(activeCards[player.hero.touchedItemIndex].coinValue,
				                     player.hero.posX,
				                     player.hero.baseY,
				                     false,
				                     (byte)18,
				                     (byte)0);
				player.hero.touchingItem = false;
				return;
			}
			if (isAvailable(activeCards[player.hero.touchedItemIndex])) {
				activeCards[player.hero.touchedItemIndex].inUse = false;
				if (addToInventory(activeCards[player.hero.touchedItemIndex], 1)) {
					player.actorList.remove(activeCards[player.hero.touchedItemIndex]);
					player.addNotice(1,
					                     player.hero.posX,
					                     player.hero.baseY,
					                     false,
					                     activeCards[player.hero.touchedItemIndex].moveMode,
					                     activeCards[player.hero.touchedItemIndex].quality);
				} else {
					// A refused item leaves the stage too, as its slot is already freed.
					player.actorList.remove(activeCards[player.hero.touchedItemIndex]);
					player.addNotice(1, player.hero.posX, player.hero.baseY, false, (byte)-1, (byte)-1);
				}
				player.hero.touchingItem = false;
				if (!questActive || questGoal[0] != 1) {
					return;
				}
				// For each triple in questGoal, one spawn request is queued with the type and its
				// current entry value.
				i = 1;
				while (i < questGoal.length) {
					updateQuest((byte)1,
					           new short[] { (short)questGoal[i],
					                         getEntryValue(questGoal[i]) });
					i += 3;
				}
			} else if (cycleCount != 3 && buyState == 0) {
				openPrompt(0, (byte)40);
				active = true;
				if (buyState == 0) {
					buyState++;
				}
			} else {
				showMessage(5, 1);
			}
		}
	}

	/**
	 * Room exists while the inventory has free slots or the item is category 6; when the inventory
	 * is full, a stackable type (above 18) still fits if a stack of it is already held.
	 */
	private boolean isAvailable(Actor item) {
		if (entries.freeSlots() <= 0 && categoryOf(item.moveMode) != 6) {
			if (item.moveMode > 18) {
				for (int i = 0; i < entries.size; i++) {
					Actor slot = (Actor)entries.get(i);
					if (item.moveMode == slot.moveMode) {
						return true;
					}
				}
			}
			return false;
		}
		return true;
	}

	/**
	 * Stackable types (above 18) add qty to an existing stack's speedX, or start a new entry with
	 * speedX = qty. Gear types (below 18) always take their own entry and set their buttonStates
	 * bits. Type 18 is never accepted. On failure, cycleCount 3 selects the notice; otherwise the
	 * alert is shown.
	 */
	final boolean addToInventory(Actor item, int qty) {
		int i;
		if (item.moveMode > 18) {
			for (i = 0; i < entries.size; i++) {
				Actor slot;
				if ((slot = (Actor)entries.get(i)).moveMode == item.moveMode) {
					slot.speedX += qty;
					entries.set(slot, i);
					return true;
				}
			}
			if (entries.tryAdd(item)) {
				item.speedX = (short)qty;
				return true;
			}
			if (cycleCount == 3) {
				showMessage(5, 0);
			} else {
				openPrompt(0, (byte)40);
			}
			return false;
		}
		if (item.moveMode < 18) {
			if (entries.tryAdd(item)) {
				if (item.quality == 5) {
					buttonStates[item.moveMode] |= 3;
					// Marks the gear's slot within its group of six; for example, type 13 sets bit
					// 1.
					if ((altIndex & 1 << item.moveMode % 6) == 0) {
						altIndex |= 1 << item.moveMode % 6;
					}
				} else {
					buttonStates[item.moveMode] |= 1;
				}
				return true;
			}
			if (cycleCount == 3) {
				showMessage(5, 0);
			} else {
				openPrompt(0, (byte)40);
			}
			return false;
		}
		return false;
	}

	/**
	 * Removes qty from a stack and drops the entry once nothing is left; for example, a count of 3
	 * with qty 3 removes it. A gear item is always removed, and type 18 is left alone.
	 */
	private static void consumeItem(ObjectList list, Actor item, int index, int qty) {
		if (item.moveMode > 18) {
			if (item.speedX - qty > 0) {
				item.speedX -= qty;
				return;
			}
			list.removeAt(index);
			return;
		}
		if (item.moveMode < 18) {
			list.removeAt(index);
		}
	}

	private void drawBackdrop() {
		int i;
		bannerImage2 = GameUtils.loadImage("/item/2.png");
		itemFrames = GameUtils.loadImages("/item", 2);
		layoutA = GameUtils.loadShortTable("/item/0.mou");
		// nestedTable is read right after each loadTables and before clearTables, so the two frame
		// tables never overwrite each other.
		GameUtils.loadTables("/item/0.frm");
		layoutFrames = GameUtils.nestedTable;
		GameUtils.clearTables();
		layoutB = GameUtils.loadShortTable("/item/1.mou");
		GameUtils.loadTables("/item/1.frm");
		layoutBFrames = GameUtils.nestedTable;
		GameUtils.clearTables();
		for (i = 0; i < activeCards.length; i++) {
			activeCards[i] = new Actor();
		}
		refreshActors();
	}

	/**
	 * Sorts the list in place by drawing depth using size/2 bubble passes; each pass carries the
	 * largest remaining key to the end. The key is baseY for Fighter and Sprite, depth for
	 * TileInfo and baseY for Actor, and an object of any other type reuses the previous key.
	 * Equal keys are never swapped.
	 */
	static ObjectList sortByDepth(ObjectList entries) {
		int valueA;
		int i;
		int valueB;
		int i2;
		Object a;
		Object b;
		i = 0;
		valueB = 0;
		for (i2 = 0; i2 < entries.size >> 1; i2++) {
			for (valueA = 0; valueA < entries.size - i2 - 1; valueA++) {
				a = entries.get(valueA);
				b = entries.get(valueA + 1);
				if (a instanceof Fighter) {
					i = ((Fighter)entries.get(valueA)).baseY;
				} else if (a instanceof TileInfo) {
					i = ((TileInfo)entries.get(valueA)).depth;
				} else if (a instanceof Actor) {
					i = ((Actor)entries.get(valueA)).baseY;
				} else if (a instanceof Sprite) {
					i = ((Sprite)entries.get(valueA)).baseY;
				}
				if (b instanceof Fighter) {
					valueB = ((Fighter)entries.get(valueA + 1)).baseY;
				} else if (b instanceof TileInfo) {
					valueB = ((TileInfo)entries.get(valueA + 1)).depth;
				} else if (b instanceof Actor) {
					valueB = ((Actor)entries.get(valueA + 1)).baseY;
				} else if (b instanceof Sprite) {
					valueB = ((Sprite)entries.get(valueA + 1)).baseY;
				}
				if (valueB < i) {
					entries.set(a, valueA + 1);
					entries.set(b, valueA);
				}
			}
		}
		return entries;
	}

	private void initStartItems() {
		// One starting action for each of types 0, 6 and 12, the first type of categories 0, 1 and
		// 2.
		player.hero.equipItem(0, 1, 0, 0);
		player.hero.equipItem(6, 1, 0, 0);
		player.hero.equipItem(12, 1, 0, 0);
		player.hero.baseStats = new int[] { 500, 100, 20, 10, 10 };
		player.hero.energy = new int[] { 1, 0, 550, 150, 0 };
		player.hero.tier = 0;
		// The inventory is cleared first, so the two starting stacks of 10 each become new
		// entries.
		entries.clear();
		Actor slot;
		(slot = new Actor()).moveMode = 19;
		slot.identified = true;
		slot.hp = 25;
		addToInventory(slot, 10);
		Actor second;
		(second = new Actor()).moveMode = 21;
		second.hp = 20;
		second.identified = true;
		addToInventory(second, 10);
		// Resets every pickup bit; the stacks added above never set these bits anyway.
		buttonStates = new byte[18];
	}


    // Runs one loading step of the current phase per call; after ten steps switches state.
    private void runLoadStep() {
        // Every case has the same shape. Steps 0 to 9 each run their branch (if any) and then
        // increment loadStep, so a phase takes eleven calls before changeState runs. Steps with
        // no branch, such as 0, pass as idle calls.
        switch (loadPhase) {
            case 0:
                if (loadStep < 10) {
                    if (loadStep == 1) {
                        // Step 1 builds the core objects in this order because player must exist
                        // before its ai is assigned, and later steps write into player and
                        // player.hero.
                        screenStack = new StateStack(20);
                        frameStack = new StateStack(1);
                        cityMap = new CityMap(this);
                        player = new EventTable(this);
                        player.ai = new UnitAi(this);
                        menu = new Menu(this);
                        scriptRunner = new ScriptRunner(this);
                    } else if(loadStep == 2) {
                        // Steps 2 to 7 each load only a few data files, and most of them are
                        // stored on player or its hero, which step 1 created.
                        player.hero.hitboxes = GameUtils.loadShortArray4("/datas/abilitys.thumb");
                        player.attackTables = GameUtils.loadShortArray3("/datas/abilitys_e.thumb");
                    } else if(loadStep == 3) {
                        player.moveTables = GameUtils.loadByteArray3("/datas/off_actions.thumb");
                        player.actionFrames = GameUtils.loadByteArray4("/datas/actions.thumb");
                        player.animationTable = GameUtils.loadByteArray3("/datas/nextActions.thumb");
                    } else if(loadStep == 4) {
                        player.hurtTables = GameUtils.loadByteArray3("/datas/aiDatas.thumb");
                        player.bodyTables = GameUtils.loadShortArray3("/datas/att_bounds.thumb");
                    } else if(loadStep == 5) {
                        animFrames = GameUtils.loadShortArray3("/datas/odds.thumb");
                        cardStats = GameUtils.loadShortArray2("/datas/itemInfo.thumb");
                    } else if(loadStep == 6) {
                        player.levelData = GameUtils.loadShortArray3("/datas/enemyInfos.thumb");
                        player.stageWaves = GameUtils.loadByteArray4("/datas/arisenEnemyInfo.thumb");
                    } else if(loadStep == 7) {
                        imageMap = GameUtils.loadByteArray4("/datas/missionData.thumb");
                        questAwards = GameUtils.loadShortArray4("/datas/missionAward.thumb");
                        // The mission text arrays are stored on context, not on this object.
                        context.mapData = GameUtils.loadStringArray4("/datas/missionInfo.thumb");
                        context.npcDialogs = GameUtils.loadStringArray("/datas/missionIntro.thumb");
                    } else if (loadStep == 8) {
                        EventTable actorTable;
                        actorTable = player;
                        actorTable.attackPowers = new short[14][];
                        actorTable.defenseValues = new short[14][];
                        actorTable.speedTable = new short[14][];
                        actorTable.hitAreas = new short[14][][];

                        // Loads the fourteen numbered actor folders. For each one, loadTables
                        // fills the static primaryTable, secondaryTable and nestedTable of
                        // GameUtils, the references are copied into slot actorIndex, and
                        // clearTables runs before the next actor so each slot gets its own load.
                        for(int actorIndex = 0; actorIndex < actorTable.attackPowers.length; ++actorIndex) {
                            actorTable.attackPowers[actorIndex] = GameUtils.loadShortTable(new StringBuffer().append("/actor/").append(actorIndex).append("/0.mou").toString());
                            GameUtils.loadTables(new StringBuffer().append("/actor/").append(actorIndex).append("/0.frm").toString());
                            actorTable.defenseValues[actorIndex] = GameUtils.primaryTable;
                            actorTable.speedTable[actorIndex] = GameUtils.secondaryTable;
                            actorTable.hitAreas[actorIndex] = GameUtils.nestedTable;
                            GameUtils.clearTables();
                        }

                        // Actors 15 and 16 get image sets (4 and 2 images) plus their own table
                        // set, following the same load, copy, clear sequence.
                        actorTable.actorImages = GameUtils.loadImages("/actor/15", 4);
                        actorTable.actorRects = GameUtils.loadShortTable("/actor/15/0.mou");
                        GameUtils.loadTables("/actor/15/0.frm");
                        actorTable.actorOffsetsX = GameUtils.primaryTable;
                        actorTable.actorOffsetsY = GameUtils.secondaryTable;
                        actorTable.actorFrames = GameUtils.nestedTable;
                        GameUtils.clearTables();
                        actorTable.propImages = GameUtils.loadImages("/actor/16", 2);
                        actorTable.propRects = GameUtils.loadShortTable("/actor/16/0.mou");
                        GameUtils.loadTables("/actor/16/0.frm");
                        actorTable.propOffsetsX = GameUtils.primaryTable;
                        actorTable.propOffsetsY = GameUtils.secondaryTable;
                        actorTable.propFrames = GameUtils.nestedTable;
                        GameUtils.clearTables();

                        player.loadEffects();
                        // The hero's action queues are created as capacity-3 lists after
                        // loadEffects runs.
                        Hero2 hero;
                        (hero = player.hero).equipment = new ObjectList(3);
                        hero.pendingEquipment = new ObjectList(3);

                        // Allocates a 5 by 6 int grid and loads the images and tables under the
                        // /phiz folder.
                        EventTable phizTable;
                        (phizTable = player).bubbles = new int[5][6];
                        phizTable.bubbleImages = GameUtils.loadImages("/phiz", 1);
                        phizTable.bubbleParts = GameUtils.loadShortTable("/phiz/0.mou");
                        GameUtils.loadTables("/phiz/0.frm");
                        phizTable.bubbleFrames = GameUtils.nestedTable;
                        GameUtils.clearTables();

                        // Menu data, the dialog image and the interface tables are loaded in this
                        // same step, so all of phase 0's art is ready before the state change.
                        loadMenuData();
                        selectorImage = GameUtils.loadImage("/dialog.png");
                        interfaceSpriteData = GameUtils.loadShortTable("/interface/0.mou");
                        GameUtils.loadTables("/interface/0.frm");
                        interfaceFrames = GameUtils.nestedTable;
                        GameUtils.clearTables();
                        bgImages = GameUtils.loadImages("/interface", 2);
                        bannerImage = GameUtils.loadImage("/interface/2.png");
                        iconImages = GameUtils.loadImages("/rpg", 4);
                        cardImages = GameUtils.loadImages("/state", 24);
                        coinIcons = GameUtils.loadImages("/fight", 15);
                        arrowImages = GameUtils.loadImages("/damage", 4);
                        buttonImages = GameUtils.loadImages("/hit", 3);
                        fontImages = GameUtils.loadImages("/xingzou", 1);
                        mouData = GameUtils.loadShortTable("/xingzou/0.mou");
                        GameUtils.loadTables("/xingzou/0.frm");
                        frmData = GameUtils.nestedTable;
                        actorFrames = new byte[][]{
                                        {0, 0, 0, 0, 0, 0}, 
                                        {3, 1, 2, 8, 9, 10}};
                        drawBackdrop();
                        dialogImages = GameUtils.loadImages("/key", 1);
                        dialogMap = GameUtils.loadShortTable("/key/0.mou");
                        GameUtils.loadTables("/key/0.frm");
                        dialogMapData = GameUtils.nestedTable;
                        GameUtils.clearTables();
                        dialogTiles = new byte[][]{
                                        {0, 1, 1}, 
                                        {0, 0, 0, 0, 1, 1, 1, 1}};

                        // Allocates zero-filled rows of 9, 16 and 21 bytes, and built gets rows of
                        // 5, 14 and 17. No values are read into them here.
                        enemyTable = new byte[3][];
                        enemyTable[0] = new byte[9];
                        enemyTable[1] = new byte[16];
                        enemyTable[2] = new byte[21];
                        built = new byte[3][];
                        built[0] = new byte[5];
                        built[1] = new byte[14];
                        built[2] = new byte[17];

                        initGameConstants();
                        // The stored byte at key 1 chooses mainMenuCursor: a value of 1 gives 6 and
                        // anything else gives 0. Phase 6 repeats the same rule.
                        difficulty2 = GameUtils.readByte(1);
                        if(difficulty2 == 1) {
                            mainMenuCursor = 6;
                        } else {
                            mainMenuCursor = 0;
                        }
                        // Closes the record store after the stored byte has been read.
                        GameUtils.closeRecordStore();
                    }

                    ++loadStep;
                } else {
                    // Phase 0 always continues in state 2.
                    changeState((byte)2);
                }
                break;
            case 1:
                if (loadStep < 10) {
                    if (loadStep == 1) {
                        // Loads the menu art and the /menucartoon tables, copying nestedTable
                        // before clearTables, the same order used in phase 0.
                        releaseMenuArt();
                        cartoonParts = GameUtils.loadShortTable("/menucartoon/0.mou");
                        GameUtils.loadTables("/menucartoon/0.frm");
                        cartoonFrames = GameUtils.nestedTable;
                        cartoonOrder = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 12, 12, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 25, 25, 26, 27, 28, 29, 30, 31, 30, 31, 31};
                        GameUtils.clearTables();
                        cartoonImages = GameUtils.loadImages("/menucartoon", 4);
                    } else if (loadStep == 5) {
                        // Step 5 clears the context's enabled flag and the story page, line and stage
                        // values, and resets storyStep, alpha and finished. Step 6 then calls
                        // startNewGame.
                        context.enabled = false;
                        context.storyPage = 0;
                        context.storyLine = 0;
                        context.storyStage = 0;
                        storyStep = 0;
                        alpha = 255;
                        finished = false;
                    } else if (loadStep == 6) {
                        startNewGame();
                    }

                    ++loadStep;
                } else {
                    changeState((byte)19);
                }
                break;
            case 2:
                if (loadStep < 10) {
                    if (loadStep == 1) {
                        releaseMenuArt();
                        // Discards the previous ScriptRunner and builds a fresh one before loadGame()
                        // runs.
                        scriptRunner = null;
                        scriptRunner = new ScriptRunner(this);
                        loadGame();
                        if (lastKey == 6 || lastKey == 10 || lastKey == 15) {
                            // In Java the subtraction binds before the shift, so the value is
                            // (lastKey - 5) >> 2. 6 gives 1 >> 2 = 0, 10 gives 5 >> 2 = 1, and 15
                            // gives 10 >> 2 = 2.
                            boardGroup = (byte)(lastKey - 5 >> 2);
                        }
                    } else if (loadStep == 3) {
                        loadCityData();
                    } else if (loadStep == 5) {
                        // Start items are set up only when energy is 4. After that, the static
                        // ScriptRunner.scriptActive flag is cleared for every energy value.
                        if (energy == 4) {
                            initStartItems();
                        }
                        ScriptRunner.scriptActive = false;
                    } else if (loadStep == 6) {
                        // Calls setPosition with the hero's own x and y and a height of 0. The
                        // camera is then offset by 320 and 180, which is half of the 640 by 360
                        // view that phase 6 sets.
                        player.hero.setPosition(player.hero.posX, 0, player.hero.baseY);
                        screen.focusOn(player.hero.posX - 320, player.hero.baseY - 180);
                    } else if (loadStep == 9) {
                        scriptRunner.updateAlt(player.hero);
                    }

                    ++loadStep;
                } else {
                    changeState((byte)7);
                }
                break;
            case 3: 
                if (loadStep < 10) {
                    if (loadStep == 1) {
                        // Clears input, loads the scene and places the hero at its entry point
                        // before the actors are spawned in step 3.
                        unnamed.Input.reset();
                        scriptRunner.loadScene();
                        focusHero();
                        menu.reset();
                    } else if (loadStep == 2) {
                        // The flag is true when randomBelow(100) returns a value under 10.
                        player.fullWaves = GameUtils.randomBelow(100) < 10;
                    } else if (loadStep == 3) {
                        // Old cards, effects and actors are released before spawnActors(wave)
                        // creates the new set.
                        clearDrops();
                        player.clearEffects();
                        player.releaseActors();
                        player.spawnActors(wave);
                    } else if (loadStep == 4) {
                        player.hero.resetCaught();
                    } else if (loadStep == 5) {
                        // Passes the chapter and wave as the two keys of a type 2 objective, but
                        // only when questActive is set and questGoal selects type 2.
                        if (questActive && questGoal[0] == 2) {
                            updateQuest((byte) 2, new short[]{(short)chapter, (short)wave});
                        }
                    } else if (loadStep == 9) {
                        scriptRunner.update(player.hero);
                    }

                    ++loadStep;
                } else {
                    // Before the switch to state 8, the scene is paused and the fade is reset to
                    // full alpha.
                    paused = true;
                    finished = false;
                    alpha = 255;
                    changeState((byte)8);
                }
                break;
            case 4:
                if (loadStep < 10) {

                    if (loadStep == 1) {
                        unnamed.Input.reset();
                        // The menu cartoon tables and images are dropped and garbage is collected
                        // before the battle art loads. The null check on cartoonImages skips this
                        // when they were never loaded or were already freed.
                        if (cartoonImages != null) {
                            cartoonParts = null;
                            cartoonFrames = null;
                            cartoonOrder = null;
                            cartoonImages = null;
                            GameUtils.collectGarbage();
                        }
                        releaseCityData();
                        loadUiArt();
                    } else if (loadStep == 3) {
                        loadBattleArt();
                    } else if (loadStep == 4) {
                        focusHero();
                        refreshActors();
                    } else if (loadStep == 9) {
                        scriptRunner.update(player.hero);
                    }

                    ++loadStep;
                } else {
                    changeState((byte)8);
                }
                break;
            case 5:
                if (loadStep < 10) {
                    if (loadStep == 1) {
                        unnamed.Input.reset();
                        loadUiArt();
                    } else if (loadStep == 2) {
                        if (lastKey == 6 || lastKey == 10 || lastKey == 15) {
                            boardGroup = (byte)(lastKey - 5 >> 2);
                        }
                    } else if (loadStep == 3) {
                            // Phases 5 and 8 share the same first steps: reset input, load the UI
                            // art, derive boardGroup, reset the hero's route, and set up start
                            // items when energy is 4.
                            player.hero.resetRoute();
                    } else if (loadStep == 4) {
                        if (energy == 4) {
                            initStartItems();
                        }
                    } else if (loadStep == 6) {
                        loadCityData();
                        placeHero();
                    } else if (loadStep == 8) {
                        // When lastKey is 0 and the runner is not stopped, the game is saved and
                        // message 15 shows. A stopped runner only has its flag cleared, so
                        // the next load follows the normal path.
                        if(lastKey == 0 && !scriptRunner.stopped) {
                            saveGame();
                            showMessage(0x0f, 0);
                        }
                        if(scriptRunner.stopped) {
                            scriptRunner.stopped = false;
                        }
                    } else if (loadStep == 9) {
                        // The runner update is skipped only when energy is 4 and bit 0 of flags is
                        // clear.
                        if(energy != (byte)4 || (flags & 0x01) != 0) {
                            scriptRunner.updateAlt(player.hero);
                        }
                    }

                    ++loadStep;
                } else {
                    changeState((byte)7);
                }
                break;
            case 6:
                if (loadStep < 10) {
                    if (loadStep == 1) {
                        // Recomputes mainMenuCursor from difficulty2 with the same rule as phase 0.
                        if(difficulty2 == 1) {
                            mainMenuCursor = 6;
                        } else {
                            mainMenuCursor = 0;
                        }
                    } else if (loadStep == 3) {
                        loadUiArt();
                        releaseCityData();
                    } else if (loadStep == 5) {
                        loadMenuData();
                        player.hero.flipped = false;
                    } else if (loadStep == 9) {
                        // Draws attrData into a 640 by 360 area, then sets the screen's bounds and
                        // view to that size with the camera and offsets at 0.
                        cityMap.pathFinder.setGrid(attrData, 640, 360);
                        screen.setBounds(0, 0, 640, 360);
                        screen.setViewSize(640, 360);
                        screen.focusOn(0, 0);
                        screen.setScreenOffset(0, 0);
                    }
                    ++loadStep;
                } else {
                    changeState((byte)5);
                }
                break;
            case 7:
                if(loadStep < 10) {
                    if (loadStep == 1) {
                        unnamed.Input.reset();
                        loadUiArt();
                    } else if (loadStep == 6) {
                        loadCityData();
                        placeHero();
                    } else if (loadStep == 9) {
                        scriptRunner.updateAlt(player.hero);
                    }
                    ++loadStep;
                } else {
                    changeState((byte)7);
                }
                break;
            case 8:
                if (loadStep < 10) {
                    if (loadStep == 1) {
                        unnamed.Input.reset();
                        loadUiArt();
                    } else if (loadStep == 2) {
                        if (lastKey == 6 || lastKey == 10 || lastKey == 15) {
                            boardGroup = (byte)(lastKey - 5 >> 2);
                        }
                    } else if (loadStep == 3) {
                        player.hero.resetRoute();
                    } else if (loadStep == 4) {
                        if(energy == 4) {
                            initStartItems();
                        }
                    } else if (loadStep == 6){
                        loadCityData();
                        if (wave >= 0) {
                            // Works like placeHero, except that with a non-negative wave the
                            // hero keeps its current x and y instead of taking a position from the
                            // flags table.
                            switch(scriptRunner.flags[scriptRunner.mode][5]) {
                                case 0:
                                    player.hero.comboStep = (byte)1;
                                    break;
                                case 1:
                                    player.hero.comboStep = (byte)0;
                                    break;
                                case 2:
                                    player.hero.comboStep = (byte)2;
                                    break;
                                case 3:
                                    player.hero.comboStep = (byte)3;
                            }

                            player.hero.setPosition(player.hero.posX, 0, player.hero.baseY);
                        } else {
                            player.hero.comboStep = (byte)chapterStarts[chapter][2];
                            player.hero.setPosition(chapterStarts[chapter][0], 0, chapterStarts[chapter][1]);
                            wave = 0;
                        }
                        EventTable.updateStateByType(player.hero);
                        screen.focusOn(player.hero.posX - 320, player.hero.baseY - 180);
                    } else if(loadStep == 8) {
                        if(lastKey == 0 && !scriptRunner.stopped) {
                            saveGame();
                            showMessage(15, 0);
                        }
                        if(scriptRunner.stopped) {
                            scriptRunner.stopped = false;
                        }
                    } else if (loadStep == 9) {
                        if(energy != (byte)4 || (flags & 0x01) != 0) {
                            scriptRunner.updateAlt(player.hero);
                        }
                    }
                    ++loadStep;
                } else {
                    changeState((byte)7);
                }
        }
    }

    /**
     * Places the hero by row [5] of exits for the current mode. When [5] is 0, x is [1]
     * plus half of [6] and y is [2]; otherwise x is [1] and y is [2] plus half of [6]. The hero is
     * mirrored only when [5] is 3. The camera then puts the hero one third of the view width from
     * the left, or two thirds when mirrored; with a 640 wide view the x offset is 213 or 427, and
     * y is offset by 240.
     */
    private void focusHero() {
        if(scriptRunner.exits[scriptRunner.mode][5] == 0) {
            player.hero.setPosition(scriptRunner.exits[scriptRunner.mode][1] + scriptRunner.exits[scriptRunner.mode][6] / 2, 0, scriptRunner.exits[scriptRunner.mode][2]);
        } else {
            player.hero.setPosition(scriptRunner.exits[scriptRunner.mode][1], 0, scriptRunner.exits[scriptRunner.mode][2] + scriptRunner.exits[scriptRunner.mode][6] / 2);
        }
        player.hero.mirrored = scriptRunner.exits[scriptRunner.mode][5] == 3;
        player.hero.setState((byte)0, false, true);
        screen.focusOn(player.hero.mirrored ? player.hero.posX - (screen.viewWidth - screen.viewWidth / 3) : player.hero.posX - screen.viewWidth / 3, player.hero.baseY - 240);
    }

    /**
     * Maps the direction code in flags[mode][5] to a pose: 0 gives 1, 1 gives 0, and 2 and 3 stay
     * the same. Any other code leaves the pose unchanged.
     */
    private void placeHero() {
        if (wave >= 0) {
            switch(scriptRunner.flags[scriptRunner.mode][5]) {
                case 0:
                    player.hero.comboStep = (byte)1;
                    break;
                case 1:
                    player.hero.comboStep = (byte)0;
                    break;
                case 2:
                    player.hero.comboStep = (byte)2;
                    break;
                case 3:
                    player.hero.comboStep = (byte)3;
            }

            // Table values are scaled by 24 and the position is centred on the span. For example,
            // column 2, span 3 and row 4 give x = 48 + 72 / 2 = 84 and y = (4 + 1) * 24 = 120.
            player.hero.setPosition(scriptRunner.flags[scriptRunner.mode][1] * 24 + scriptRunner.flags[scriptRunner.mode][6] * 24 / 2, 0, (scriptRunner.flags[scriptRunner.mode][2] + 1) * 24);
        } else {
            // A negative wave reads position and pose from chapterStarts[chapter] and then
            // resets wave to 0, so the next placement uses the flags table.
            player.hero.comboStep = (byte)chapterStarts[chapter][2];
            player.hero.setPosition(chapterStarts[chapter][0], 0, chapterStarts[chapter][1]);
            wave = 0;
        }
        EventTable.updateStateByType(player.hero);
        screen.focusOn(player.hero.posX - 320, player.hero.baseY - 180);
    }

    /**
     * Stores type in messageId and param in messageStyle, and restarts messageTimer from 0.
     */
    final void showMessage(int type, int param) {
        messageActive = true;
        messageId = (byte)type;
        messageTimer = 0;
        messageStyle = (byte)param;
    }

    final void openPrompt(int index, byte flag) {
        // The call has no effect while active is set. Otherwise it opens the prompt for the given
        // promptIndex and stores 40 as the state to enter on confirmation.
        if(!active) {
            tradeConfirmOpen = false;
            promptOpen = true;
            promptIndex = (byte)index;
            inputTimer = 40;
        }
    }

    private void updatePrompt() {
        // Only promptIndex values 0 and 1 react to input. On input 65536 the prompt closes, targets
        // are cleared, the sound is played and the stored state is entered; on input 131072 the
        // prompt closes and the stored state is dropped.
        switch(promptIndex) {
            case 0:
                if(unnamed.Input.isPressed(65536)) {
                    promptOpen = false;
                    promptIndex = 0;
                    clearTargets();
                    // Screens 40 and 25 are never pushed from this prompt.
                    if(screenId != 40 && screenId != 25) {
                        screenStack.push(screenId);
                    }
                    changeState(inputTimer);
                } else if(unnamed.Input.isPressed(131072)) {
                    promptOpen = false;
                    promptIndex = 0;
                    inputTimer = 0;
                }
                return;
            case 1:
                if(unnamed.Input.isPressed(65536)) {
                    // For prompt 1, confirmation first looks for an entry with moveMode 21. If one
                    // exists, it is spawned with its slot and only promptOpen is cleared, so promptIndex
                    // stays 1. If none exists, the prompt behaves like prompt 0.
                    if(findEntrySlot((byte)21) != (byte)-1) {
                        spawnUnit((Actor)itemAt(entries, findEntrySlot((byte)21)), findEntrySlot((byte)21));
                        promptOpen = false;
                    } else {
                        promptOpen = false;
                        promptIndex = 0;
                        clearTargets();
                        if(screenId != 40 && screenId != 25) {
                            screenStack.push(screenId);
                        }
                        changeState(inputTimer);
                    }
                } else if(unnamed.Input.isPressed(131072)) {
                    promptOpen = false;
                    promptIndex = 0;
                    inputTimer = 0;
                }
        }
    }

    /**
     * Returns the list position of the first entry whose moveMode equals mode, or -1 when none
     * matches or the list is empty.
     */
    final byte findEntrySlot(byte mode) {
        for(int index = 0; index < entries.size; ++index) {
            Actor actor;
            if((actor = (Actor)entries.get(index)).moveMode == mode) {
                actor.entryIndex = (byte)index;
                return actor.entryIndex;
            }
        }

        return -1;
    }

    /**
     * Returns speedX of the first entry with the given moveMode. It returns 0 when none matches,
     * so callers cannot tell a missing entry from a stored 0.
     */
    final short getEntryValue(byte mode) {
        for(int index = 0; index < entries.size; ++index) {
            Actor actor;
            if((actor = (Actor)entries.get(index)).moveMode == mode) {
                return actor.speedX;
            }
        }

        return 0;
    }

    private void resetBattle() {
        // With a type 1 objective, the entry found by indexOfEntry for questGoal[1] is removed if
        // present. All selection state is then reset to -1 or false.
        if(questGoal[0] == 1 && indexOfEntry(questGoal[1]) != (byte)-1) {
            entries.removeAt(indexOfEntry(questGoal[1]));
        }
        prevCol = -1;
        questBoard = -1;
        questActive = false;
        questDone = false;
        questIndex = -1;
    }

    final void updateQuest(byte type, short[] values) {
        // Null or empty questGoal, or a type that differs from questGoal[0], leaves every
        // counter and questDone unchanged.
        if(questGoal != null && questGoal.length != 0) {
            if(type == questGoal[0]) {
                byte pending = 0;

                switch(type) {
                    case 0:
                        if(!questDone) {
                            // Type 0 adds values[2] to each triple whose two keys equal values[0]
                            // and values[1]. For example, with a target of 3, a count of 2 and an
                            // added 2, the count becomes 4 and is clamped back to 3, so that
                            // triple no longer counts as pending.
                            for(int i = 1; i < questProgress.length; i += 3) {
                                if(questProgress[i] == values[0] && questProgress[i + 1] == values[1]) {
                                    questProgress[i + 2] += values[2];
                                }

                                if(questProgress[i + 2] < questGoal[i + 2]) {
                                    ++pending;
                                } else if(questProgress[i + 2] > questGoal[i + 2]) {
                                    questProgress[i + 2] = questGoal[i + 2];
                                }
                            }
                        }
                        break;
                    case 1:
                        // Type 1 matches on the first key only and overwrites the count with
                        // values[1]. Any count at or above its target is set to exactly the
                        // target.
                        for(int i = 1; i < questProgress.length; i += 3) {
                            if(questProgress[i] == values[0]) {
                                questProgress[i + 2] = values[1];
                            }

                            if(questProgress[i + 2] < questGoal[i + 2]) {
                                ++pending;
                            } else if(questProgress[i + 2] >= questGoal[i + 2]) {
                                questProgress[i + 2] = questGoal[i + 2];
                            }
                        }
                        break;
                    case 2:
                        // Type 2 lowers the count of each triple whose keys match, but does not go
                        // below 0. The pending variable is reassigned for every triple, so its
                        // final value comes from the last triple visited.
                        if(!questDone) {
                            for(int i = 1; i < questProgress.length; i += 3) {
                                if(questProgress[i] == values[0] && questProgress[i + 1] == values[1]) {
                                    if(questProgress[i + 2] <= 0) {
                                        pending = 0;
                                        continue;
                                    }

                                    --questProgress[i + 2];
                                }

                                pending = 1;
                            }
                        }
                        break;
                }

                // questDone becomes true exactly when this pass ended with no pending objective.
                if(pending == 0) {
                    questDone = true;
                } else {
                    questDone = false;
                }
            }
        }
    }


    /**
     * Scans entries in order and returns the index of the first one whose moveMode equals
     * tileType, or -1 when none does or the list is empty; the index is narrowed to a byte.
     */
    private byte indexOfEntry(byte tileType) {
        byte ret = -1;

        for (int i = 0; i < entries.size; i++) {
            final Actor entry = (Actor) entries.get(i);
            if (entry.moveMode == tileType) {
                ret = (byte) i;
                break;
            }
        }

        return ret;

    }

    /**
     * Builds an entry from the questAwards row picked by questBoard, prevCol and questIndex, so all
     * three must be set first; loadGame sets them before calling this.
     */
    private Actor createQuestReward() {
        final Actor entry = new Actor();
        entry.moveMode = (byte) questAwards[questBoard][prevCol][questIndex][2];
        // Only ids below 18 get animation fields from the row, matching the 18 slots of
        // buttonStates.
        if (entry.moveMode < 18) {
            entry.quality = (byte) questAwards[questBoard][prevCol][questIndex][3];
            entry.element = (byte) questAwards[questBoard][prevCol][questIndex][4];
            entry.bonusMask = buildMask(entry.quality);
        }

        // cardStats holds a pair of values per quality for each id, at index quality*2 and
        // quality*2+1; an id with quality 3 uses columns 6 and 7.
        switch (categoryOf(entry.moveMode)) {
        case 0:
            entry.attack = cardStats[entry.moveMode][entry.quality * 2];
            entry.critical = (byte) cardStats[entry.moveMode][entry.quality
                    * 2 + 1];
            break;
        case 1:
            entry.defense = cardStats[entry.moveMode][entry.quality * 2];
            entry.rage = cardStats[entry.moveMode][entry.quality
                    * 2 + 1];
            break;
        case 2:
            entry.health = cardStats[entry.moveMode][entry.quality * 2];
            entry.resistMask = (byte) questAwards[questBoard][prevCol][questIndex][5];
            break;
        default:
            break;
        }

        return entry;
    }

    // Starts a new game and writes the starting values to the record store.
    private void startNewGame() {
        // Every value set here is written to its record number as soon as it is set, so the record
        // store matches memory once the store is closed.
        player.hero.health = player.hero.maxHealth;
        initGameConstants();
        difficulty2 = 0;
        GameUtils.writeByte(difficulty2, 1);
        // The fourth stat is 3000 + 7000, so a new game starts at 10000.
        player.hero.baseStats = new int[] { 900, 100, 2600, 3000 + 7000, 20 };
        GameUtils.writeInts(player.hero.baseStats, 2, player.hero.baseStats.length);

        player.hero.energy = new int[] { 1, 0, 1550, 350, 0 };
        GameUtils.writeInts(player.hero.energy, 3, player.hero.energy.length);
        player.hero.tier = 2;
        GameUtils.writeByte(player.hero.tier, 4);
        GameUtils.writeEntities(entries, 5);

        // Three starting items are equipped before the equipment list is saved as record 6.
        player.hero.equipItem(5, 0, 0, 0);
        player.hero.equipItem(11, 0, 0, 0);
        player.hero.equipItem(17, 0, 0, 31);

        GameUtils.writeEntities(player.hero.equipment, 6);

        // actorCount is the balance that purchase spends, and a new game starts it at 100.
        actorCount = 100;
        GameUtils.writeInt(100, 7);
        energy = 0;
        GameUtils.writeByte((byte) 0, 8);
        lastKey = 0;
        GameUtils.writeByte((byte) 0, 9);
        GameUtils.writeInt(player.hero.gold, 10);
        GameUtils.writeInt(player.hero.experience, 11);
        GameUtils.writeByte(player.hero.stage, 12);
        for (int i = 13; i < 16; i++) {
            GameUtils.writeBytes(new byte[enemyTable[i - 13].length], i);
        }
        for (int i = 16; i < 19; i++) {
            GameUtils.writeBytes(new byte[built[i - 16].length], i);
        }

        GameUtils.writeBytes(buttonStates = new byte[18], 19);

        questActive = false;
        GameUtils.writeBoolean(false, 20);

        energyCopy = 0;
        GameUtils.writeByte((byte) 0, 26);

        hitTarget = 0;
        GameUtils.writeByte((byte) 0, 27);

        comboCount = 0;
        GameUtils.writeByte((byte) 0, 28);

        menuSelection = 0;
        GameUtils.writeByte((byte) 0, 30);

        totalSpent = 0;
        GameUtils.writeInt(0, 34);

        // only the lowest flag survives a new game
        flags = GameUtils.readByte(29);
        flags &= 1;
        GameUtils.writeByte(flags, 29);

        altIndex = 1;
        GameUtils.writeByte((byte) 1, 31);

        cycleCount = 0;
        GameUtils.writeByte((byte) 0, 32);

        // The capacity of entries is saved so that loadGame can size the list before it reads record
        // 5.
        GameUtils.writeInt(entries.objs.length, 33);

        questDone = false;
        GameUtils.writeBoolean(false, 35);

        GameUtils.closeRecordStore();

        // Records 13 to 18 got zeroed rows of the same lengths; the in-memory tables are replaced
        // after the store is closed.
        scriptRunner.altDoneMask = new int[18];
        scriptRunner.doneMask = new int[18][11];

        // Fixed row lengths: 9, 16 and 21 for enemyTable and 5, 14 and 17 for built.
        enemyTable = new byte[3][];
        enemyTable[0] = new byte[9];
        enemyTable[1] = new byte[16];
        enemyTable[2] = new byte[21];
        built = new byte[3][];
        built[0] = new byte[5];
        built[1] = new byte[14];
        built[2] = new byte[17];

        chapter = 13;
        wave = 9;
    }

    // Writes the whole game state to the record store.
    private void saveGame() {
        initGameConstants();
        // A saved game never stores difficulty 0, which initGameConstants writes only into a newly
        // created store.
        if (difficulty2 == 0) {
            difficulty2 = 1;
        }
        GameUtils.writeByte(difficulty2, 1);
        GameUtils.writeInts(player.hero.baseStats, 2, player.hero.baseStats.length);
        GameUtils.writeInts(player.hero.energy, 3, player.hero.energy.length);
        GameUtils.writeByte(player.hero.tier, 4);
        GameUtils.writeEntities(entries, 5);
        GameUtils.writeEntities(player.hero.equipment, 6);
        GameUtils.writeInt(actorCount, 7);
        GameUtils.writeByte(energy, 8);
        GameUtils.writeByte(lastKey, 9);
        GameUtils.writeInt(player.hero.gold, 10);
        GameUtils.writeInt(player.hero.experience, 11);
        GameUtils.writeByte(player.hero.stage, 12);
        for (int i = 13; i < 16; i++) {
            GameUtils.writeBytes(enemyTable[i - 13], i);
        }
        for (int i = 16; i < 19; i++) {
            GameUtils.writeBytes(built[i - 16], i);
        }
        GameUtils.writeBytes(buttonStates, 19);

        GameUtils.writeBoolean(questActive, 20);
        // Records 21 to 25 are written only while a tile is being placed; loadGame reads them only
        // when record 20 is true.
        if (questActive) {
            GameUtils.writeByte(questBoard, 21);
            GameUtils.writeByte(questIndex, 22);
            GameUtils.writeByte(prevCol, 23);
            GameUtils.writeBytes(questGoal, 24);
            GameUtils.writeInts(questProgress, 25, questProgress.length);
        }
        GameUtils.writeByte(energyCopy, 26);

        GameUtils.writeByte(hitTarget, 27);

        GameUtils.writeByte(comboCount, 28);

        GameUtils.writeByte(menuSelection, 30);

        GameUtils.writeInt(totalSpent, 34);

        GameUtils.writeByte(flags, 29);

        GameUtils.writeByte(altIndex, 31);
        GameUtils.writeByte(cycleCount, 32);

        GameUtils.writeInt(entries.objs.length, 33);

        GameUtils.writeBoolean(questDone, 35);

        GameUtils.closeRecordStore();
    }

    // Reads the whole game state back from the record store.
    private void loadGame() {

        initGameConstants();

        // The stat and energy arrays are read back with their current lengths, so they must
        // already exist with the lengths that were saved.
        player.hero.baseStats = GameUtils.readInts(2, player.hero.baseStats.length);
        player.hero.energy = GameUtils.readInts(3, player.hero.energy.length);
        player.hero.tier = GameUtils.readByte(4);
        // Record 33 is read before record 5, so the new list has the capacity the saved list had.
        entries = new ObjectList(GameUtils.readInt(33));
        GameUtils.readEntities(entries, 5);
        GameUtils.readEntities(player.hero.equipment, 6);
        actorCount = GameUtils.readInt(7);
        energy = GameUtils.readByte(8);
        lastKey = GameUtils.readByte(9);
        player.hero.gold = GameUtils.readInt(10);
        player.hero.experience = GameUtils.readInt(11);
        player.hero.stage = GameUtils.readByte(12);
        for (int i = 13; i < 16; i++) {
            enemyTable[i - 13] = GameUtils.readBytes(i);
        }
        for (int i = 16; i < 19; i++) {
            built[i - 16] = GameUtils.readBytes(i);
        }
        buttonStates = GameUtils.readBytes(19);
        questActive = GameUtils.readBoolean(20);
        // questBoard, questIndex and prevCol are restored before createQuestReward, which indexes
        // questAwards with them.
        if (questActive) {
            questBoard = GameUtils.readByte(21);
            questIndex = GameUtils.readByte(22);
            prevCol = GameUtils.readByte(23);
            questGoal = GameUtils.readBytes(24);
            // questProgress is read with the length of questGoal, while saveGame writes it with
            // the length of questProgress.
            questProgress = GameUtils.readInts(25, questGoal.length);
            questReward = createQuestReward();
            // When the first byte is 1, the bytes that follow form groups of three, and only the
            // first byte of each group is used. With a length of 7, indices 1 and 4 are read.
            if (questGoal[0] == 1) {
                for (int i = 1; i < questGoal.length; i += 3) {
                    updateQuest((byte) 1, new short[] {
                            (short) questGoal[i], getEntryValue(questGoal[i]) });
                }
            }
        }
        energyCopy = GameUtils.readByte(26);
        hitTarget = GameUtils.readByte(27);
        comboCount = GameUtils.readByte(28);
        menuSelection = GameUtils.readByte(30);
        totalSpent = GameUtils.readInt(34);
        flags = GameUtils.readByte(29);
        altIndex = GameUtils.readByte(31);
        cycleCount = GameUtils.readByte(32);

        questDone = GameUtils.readBoolean(35);
        GameUtils.closeRecordStore();

        // The hero's health comes from the saved energy[2], which is also where onResult case 2
        // puts maxHealth.
        player.hero.health = (short) player.hero.energy[2];
    }

    // Opens the record store; a newly created store gets a zero difficulty.
    private static void initGameConstants() {
        // A result of 1 stands for a newly created store; it alone gets record 1 set to 0, so a
        // zero difficulty marks a store that has never held a game.
        int ret = GameUtils.openRecordStore("WKZ2", 38);
        if (ret == 1) {
            GameUtils.writeByte((byte) 0, 1);
        }
    }

    /**
     * Shows a pay dialog built from promptTable row transportID at the price in pointCosts, and
     * returns whether it succeeded. The result is also kept in context.saveLoaded.
     */
    private boolean evaluatePoint(int transportID) {
        // faceState 1 marks a dialog in progress; handleAction ignores both keys while it is set.
        faceState = 1;
        this.context.saveLoaded = Dialogs
                .showPayDialog(this.context.midlet, this.context,
                        this.promptTable[transportID][0],
                        this.promptTable[transportID][2],
                        this.promptTable[transportID][1],
                        this.promptTable[transportID][3],
                        this.promptTable[transportID][4],
                        this.pointCosts[transportID]);
        // Ids 0 to 7 show a follow-up message from the same row, but pointCosts limits the ids
        // that reach this point to 0 to 4.
        if (this.context.saveLoaded) {
            switch (transportID) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                Dialogs.showMessage(
                        this.promptTable[transportID][3], 0);
                break;
            default:
                break;
            }
        }
        return this.context.saveLoaded;
    }

    /**
     * A fire press, when no dialog is open or finished, starts the billing point chosen by
     * lastDirection and passes the result to onResult. A back press, or a fire press once faceState
     * is 3, leaves the screen.
     */
    private void handleAction() {
        if (Input.isPressed(65536)
                && this.faceState != 1
                && this.faceState != 3) {
            // lastDirection is set by the menus before they enter state 35: 1 and 3 from
            // handleMainMenu, and 4 from moveSelection.
            switch (this.lastDirection) {
            case 0:
                this.debugMode = evaluatePoint(0);
                System.out.println("这个计费点是 " + this.debugMode);
                onResult(this.debugMode);
                break;
            case 1:
                this.debugMode = evaluatePoint(1);
                System.out.println("这个计费点是 " + this.debugMode);
                onResult(this.debugMode);
                break;
            case 2:
                this.debugMode = evaluatePoint(2);
                System.out.println("这个计费点是 " + this.debugMode);
                onResult(this.debugMode);
                break;
            case 3:
                this.debugMode = evaluatePoint(3);
                System.out.println("这个计费点是 " + this.debugMode);
                onResult(this.debugMode);
                break;
            case 4:
                this.debugMode = evaluatePoint(4);
                System.out.println("这个计费点是 " + this.debugMode);
                onResult(this.debugMode);
            }
        } else if ((Input.isPressed(131072)
                && this.faceState != 1) ||
                (Input.isPressed(65536) && this.faceState == 3)) {
            // faceState 0 or 2 means nothing was granted; 3 means onResult applied a reward.
            switch (this.lastDirection) {
            case 0:
                if ((this.faceState == 0) || (this.faceState == 2)) {
                    this.loadPhase = 8;
                    changeState((byte) 6);
                } else {

                    scriptRunner.updateAlt(player.hero);
                    changeState((byte) 7);
                }
                break;
            default:
                // Java matches case 2 below even though the default label comes before it.
                changeState((byte) this.screenStack.pop());
                break;
            case 2:
                if((this.faceState != 0) && (this.faceState != 2)) {
                    changeState((byte) this.screenStack.pop());
                    break;
                }
                
                // Leaving billing point 2 without a reward resets the run: the fade starts from
                // alpha 0, and the hero's energy slots 2 and 3 are set to 1.
                this.finished = true;
                this.paused = true;
                this.alpha = 0;
                scriptRunner.mode = 0;
                this.wave = -1;
                this.loadPhase = 7;
                this.lastKey = 0;
                player.hero.energy[2] = 1;
                player.hero.energy[3] = 1;
            }
        }
    }

    /**
     * Three items. Item 0 leads to billing point 1, item 1 to billing point 3, and item 2 goes to
     * state 38.
     */
    private void handleMainMenu() {
        if (Input.isPressed(4100)) {
            this.cursorX -= 1;
        } else if (Input.isPressed(8448)) {
            this.cursorX += 1;
        } else if (Input.isPressed(327712)) {
            switch (this.cursorX) {
            case 0:
                // Item 0 stays offered only below 99, the same value at which onResult case 1 caps
                // energy[0].
                if (player.hero.energy[0] < 99) {
                    this.lastDirection = 1;
                    this.faceState = 0;
                    this.screenStack.push(this.screenId);
                    changeState((byte) 35);
                } else {
                    showMessage(42, 0);
                }
                break;
            case 1:
                this.lastDirection = 3;
                this.faceState = 0;
                this.screenStack.push(this.screenId);
                changeState((byte) 35);
                break;
            case 2:
                changeState((byte) 38);
            }
        } else if (Input.isPressed(131072)) {
            changeState((byte) this.screenStack.pop());
        }
        // Adding 3 before the modulo turns -1 into 2 and 3 into 0, so the cursor wraps both ways.
        this.cursorX = ((byte) ((this.cursorX + 3) % 3));
    }

    /**
     * Buys set cursorY with actorCount as the balance. If the balance is too small it shows dialog
     * 17 and leaves everything unchanged.
     */
    private void purchase() {
        if (Input.isPressed(65536)) {
            if (this.actorCount >= this.coinPrices[this.cursorY]) {
                this.fadeLevel = this.cursorY;
                // The + binds tighter than <<, so set 2 sets bit 3 (value 8), the bit
                // moveSelection tests for row 3.
                this.altIndex = ((byte) (this.altIndex | 1 << this.fadeLevel + 1));
                // Each set adds three tiles whose ids are 6 apart; set 2 adds tiles 2, 8 and 14.
                addTile(this.fadeLevel);
                addTile((byte) (this.fadeLevel + 6));
                addTile((byte) (this.fadeLevel + 12));
                this.actorCount -= this.coinPrices[this.cursorY];
                this.screenStack.push(this.screenId);
                changeState((byte) 43);
                this.tradeConfirmOpen = false;
            } else {
                showMessage(17, 0);
            }
        } else if (Input.isPressed(131072)) {
            this.tradeConfirmOpen = false;
        }
    }

    /**
     * cursorY is the selected row, moveTargetZ the first visible row and moveFlag the position
     * within a window of five, so cursorY stays equal to moveTargetZ + moveFlag.
     */
    private void moveSelection() {
        if (Input.isPressed(4100)) {
            if (this.moveFlag > 0) {
                this.moveFlag -= 1;
            } else {
                this.moveTargetZ -= 1;
            }
            this.cursorY -= 1;
            // Wrapping up from the top shows the last five rows. With 8 rows this gives
            // moveTargetZ 3 and moveFlag 4, and the final modulo turns -1 into 7.
            if (this.cursorY < 0) {
                this.moveFlag = 4;
                this.moveTargetZ = ((byte) (this.context.armorSetNames.length
                        - this.moveFlag - 1));
            }
        } else if (Input.isPressed(8448)) {
            if (this.moveFlag < 4) {
                this.moveFlag += 1;
            } else {
                this.moveTargetZ += 1;
            }
            this.cursorY += 1;
            // Wrapping down past the last row resets the window, and the modulo below turns
            // cursorY from the row count back to 0.
            if (this.cursorY > this.context.armorSetNames.length - 1) {
                this.moveFlag = 0;
                this.moveTargetZ = 0;
            }
        } else if (Input.isPressed(327712)) {
            // Row n can be picked only when bit n of altIndex is set; purchase and onResult case 4
            // set bit fadeLevel + 1.
            if ((this.altIndex & 1 << this.cursorY) != 0) {
                // Three free slots are required because each set adds three tiles at once.
                if (this.entries.freeSlots() >= 3) {
                    // Rows 0 to 3 are bought with actorCount through purchase; later rows go
                    // through billing point 4, with fadeLevel holding the row.
                    if (this.cursorY <= 3) {
                        this.tradeConfirmOpen = true;
                    } else {
                        this.lastDirection = 4;
                        this.fadeLevel = this.cursorY;
                        this.faceState = 0;
                        this.screenStack.push(this.screenId);
                        changeState((byte) 35);
                    }
                } else if (this.cycleCount == 3) {
                    showMessage(5, 0);
                } else {
                    openPrompt(0, (byte) 40);
                }
            } else {
                showMessage(34, 0);
            }
        } else if (Input.isPressed(131072)) {
            this.cursorY = this.moveFlag = this.moveTargetZ = 0;
            changeState((byte) this.screenStack.pop());
        }
        // Adding the row count before the modulo wraps -1 to the last row.
        this.cursorY = ((byte) ((this.cursorY + this.context.armorSetNames.length)
                % this.context.armorSetNames.length));
    }

    /**
     * Two options: 0 goes to state 40 and 1 to state 39; the modulo keeps optionIndex at 0 or 1.
     */
    private void moveOption() {
        if (Input.isPressed(4100)) {
            this.optionIndex -= 1;
        } else if (Input.isPressed(8448)) {
            this.optionIndex += 1;
        } else if (Input.isPressed(327712)) {
            this.screenStack.push(this.screenId);
            if (this.optionIndex == 0) {
                changeState((byte) 40);
            } else {
                changeState((byte) 39);
            }
        } else if (Input.isPressed(131072)) {
            this.optionIndex = 0;
            changeState((byte) this.screenStack.pop());
        }
        this.optionIndex = ((byte) ((this.optionIndex + 2) % 2));
    }

    /**
     * Picks one of three groups with bonusLevel. Group c needs tiles c*6 to c*6+4 at quality 5;
     * with all five it trades them for card c*6+5, so group 2 trades tiles 12 to 16 for card 17.
     */
    private void toggleTile() {
        if (Input.isPressed(4100)) {
            this.bonusLevel -= 1;
        } else if (Input.isPressed(8448)) {
            this.bonusLevel += 1;
        } else if (Input.isPressed(327712)) {
            byte c = this.bonusLevel;
            GameState comohago = this;
            boolean encontrett = true;
            // Each tile that is missing sets its bit in blockedMask; this method adds bits and
            // never clears them.
            for (int i = 0; i < 5; i++) {
                encontrett &= comohago.findTile(
                        (byte) (i + c * 6), false);
                if (!comohago.findTile((byte) (i + c * 6),
                        false)) {
                    comohago.blockedMask = ((byte) (comohago.blockedMask | 1 << i));
                }
            }
            // The card is added before the five tiles are removed, so one free slot is enough.
            if (encontrett) {
                if (this.entries.freeSlots() > 0) {
                    addToInventory(createCard((byte) (this.bonusLevel * 6 + 5), 1), 1);
                    c = this.bonusLevel;
                    comohago = this;
                    // Each pass removes only the first matching tile, so duplicates beyond the
                    // first stay in the list.
                    for (int i = 0; i < 5; i++) {
                        comohago.findTile((byte) (i + c * 6), true);
                    }
                    showMessage(37, 0);
                } else if (this.cycleCount == 3) {
                    showMessage(5, 0);
                } else {
                    openPrompt(0, (byte) 40);
                }
            } else {
                showMessage(36, 3);
            }
        } else if (Input.isPressed(131072)) {
            changeState((byte) this.screenStack.pop());
        }
        // Adding 3 before the modulo keeps bonusLevel in 0 to 2 in both directions.
        this.bonusLevel = ((byte) ((this.bonusLevel + 3) % 3));
    }

    /**
     * Only entries with quality 5, the value addTile gives, count as tiles. The method returns
     * at the first match, so at most one entry is removed, and the index shift caused by the
     * removal is never used.
     */
    private boolean findTile(byte tileID, boolean remove) {
        boolean ret = false;
        for (int i = 0; i < this.entries.size; i++) {
            final Actor a = (Actor) this.entries.get(i);
            if ((a.moveMode == tileID) && (a.quality == 5)) {
                ret = true;
                if (remove) {
                    this.entries.removeAt(i);
                }
                return ret;
            }
        }
        return ret;
    }

    /**
     * Called with the billing result. On success it grants the reward chosen by lastDirection and
     * sets faceState 3; on failure it sets faceState 2. Rewards that must last are written
     * straight to their records.
     */
    public final void onResult(boolean continueGame) {
        if (continueGame) {
            GameState comohago = this;
            switch (this.lastDirection) {
            case 0:
                // Bit 0 of flags is the one bit that startNewGame keeps across a new game.
                comohago.flags |= 1;
                GameState oficina = comohago;
                initGameConstants();
                if (oficina.difficulty2 == 0) {
                    oficina.difficulty2 = 1;
                }
                GameUtils.writeByte(oficina.energy, 8);
                GameUtils.writeByte(oficina.difficulty2, 1);
                GameUtils.writeByte(oficina.lastKey, 9);
                GameUtils.closeRecordStore();
                break;
            case 1:
                // The value is capped at 99: 97 + 5 gives 102, which is stored as 99.
                comohago.player.hero.energy[0] += 5;
                if (comohago.player.hero.energy[0] >= 99) {
                    comohago.player.hero.energy[0] = 99;
                }
                // The loop bounds always give three passes, running from the new value minus 2 up
                // to the new value, and each pass calls onLevelUp with the capped value.
                for (int i = comohago.player.hero.energy[0] - 2; i < comohago.player.hero.energy[0] + 1; i++) {
                    comohago.player.onLevelUp(comohago.player.hero.energy[0]);
                }
                oficina = comohago;
                initGameConstants();
                GameUtils.writeInts(oficina.player.hero.energy,
                        3, oficina.player.hero.energy.length);
                GameUtils.closeRecordStore();
                break;
            case 2:
                // This reward changes only memory and writes no record.
                for (int i = 0; i < comohago.player.monsters.length; i++) {
                    comohago.player.monsters[i].health /= 2;
                }
                comohago.player.hero.energy[2] = comohago.player.hero.maxHealth;
                comohago.player.hero.energy[3] = comohago.player.hero.maxTime;
                comohago.player.hero.shielded = true;
                comohago.player.hero.setState((byte) 0, false, true);
                comohago.player.hero.wasHit = true;
                break;
            case 3:
                // Adds 20000 to the balance that purchase spends and writes it to record 7.
                comohago.actorCount = (comohago.actorCount + 20000);
                oficina = comohago;
                initGameConstants();
                GameUtils.writeInt(oficina.actorCount, 7);
                GameUtils.closeRecordStore();
                break;
            case 4:
                // This sets the same bit as purchase does, for the row saved in fadeLevel by
                // moveSelection, and also marks it in flags.
                comohago.flags = ((byte) (comohago.flags | 1 << comohago.fadeLevel + 1));
                comohago.altIndex = ((byte) (comohago.altIndex | 1 << comohago.fadeLevel + 1));
                comohago.addTile(comohago.fadeLevel);
                comohago.addTile((byte) (comohago.fadeLevel + 6));
                comohago.addTile((byte) (comohago.fadeLevel + 12));
                oficina = comohago;
                initGameConstants();
                GameUtils.writeEntities(oficina.entries, 5);
                GameUtils.writeByte(oficina.flags, 29);
                GameUtils.writeByte(oficina.altIndex, 31);
                GameUtils.writeByte(oficina.cycleCount, 32);
                GameUtils.closeRecordStore();
            }
            // A faceState of 3 lets a later fire press leave through the back branch of
            // handleAction.
            this.faceState = 3;
        } else {
            this.faceState = 2;
        }
    }

    /**
     * Adds a tile with the given id at quality 5, the value findTile looks for. The id must be
     * below 18, since it indexes buttonStates.
     */
    private void addTile(byte tileID) {
        final Actor entry = new Actor();
        entry.moveMode = tileID;
        entry.alive = true;
        entry.quality = 5;
        entry.bonusMask = buildMask(entry.quality);
        entry.identified = true;
        switch (categoryOf(entry.moveMode)) {
        case 0:
            entry.attack = cardStats[entry.moveMode][entry.quality * 2];
            entry.critical = (byte) cardStats[entry.moveMode][entry.quality
                    * 2 + 1];
            break;
        case 1:
            entry.defense = cardStats[entry.moveMode][entry.quality * 2];
            entry.rage = cardStats[entry.moveMode][entry.quality
                    * 2 + 1];
            break;
        case 2:
            entry.health = cardStats[entry.moveMode][entry.quality * 2];
            entry.resistMask = 0;
            break;
        default:
            break;
        }
        // Categories 0 to 2 get their hp from encodeCard: a code of 2 gives 2*5+6 = 16. All other
        // categories get a fixed 20.
        if (categoryOf(entry.moveMode) < 3) {
            entry.hp = (short) (encodeCard(entry.moveMode, entry.quality)
                    * 5 + 6);
        } else {
            entry.hp = 20;
        }
        // Setting the two low bits marks this tile id in the button states that are saved as
        // record 19.
        this.buttonStates[entry.moveMode] |= 3;
        this.entries.add(entry);
    }
}
