/*
 * Holds the game's shared state and moves it between game states, loading and freeing the art and
 * scene data each state needs. The constructor sets up an SMS sender and the loading-screen
 * assets. changeState stores the new state code in lives and resets timers, then applyState picks
 * the music for that state. Loaders copy results out of the static holders in GameUtils and
 * SceneLoader into the objects that own them. Release methods null the image arrays and tables and
 * then call collectGarbage, so memory is reclaimed before the next load.
 */
package main;

import javax.microedition.lcdui.Image;

import unnamed.Animator;
import unnamed.Camera;
import unnamed.GameUtils;
import unnamed.MidiPlayer;
import unnamed.ObjectList;
import unnamed.SceneLoader;
import unnamed.SendCallback;
import unnamed.SmsSender;
import unnamed.Sprite;

public final class GameState implements SendCallback {
    /**
     * Music player: playMusic reads its resourcePath and volume and calls play, and applyState
     * calls release on entering state 6 unless phase is 3.
     */
    MidiPlayer frameTimer = new MidiPlayer();
    GameCanvas context;
    Camera screen;
    Animator soundPlayer;
    Hud battle;
    Menu menu;
    EventTable player;
    ScriptRunner actorView;
    byte energy;
    byte lastKey;
    byte cursorIndex;
    byte density;
    byte phase;
    byte flashTimer;
    /**
     * Holds the current state code rather than a count; changeState writes it and applyState
     * switches on it.
     */
    byte lives = 0;
    byte subState;
    boolean comboActive;
    byte difficulty;
    private byte comboTimer;
    byte angle;
    int frameCounter;
    int mapWidth;
    int cursor;
    byte cursorY2;
    byte cursorFlag;
    private int[] cameraOffset = new int[3];
    byte columnIndex;
    private boolean active;
    boolean fading;
    byte charIndex;
    private byte inputTimer;
    /**
     * Capacity of 20; collectSprites scans this list by moveMode.
     */
    ObjectList entries = new ObjectList(20);
    ObjectList deckCards = new ObjectList(48);
    Image backgroundImage;
    private Animator animator;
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
    short[] cityMap;
    short[][] cityMapData;
    byte[] cartoonOrder;
    byte hanziPos;
    Image[] cityImages;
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
    int actorCount;
    private int dirtyFlags;
    boolean gameOver;
    int phizCount;
    boolean victory;
    int maxScroll = 100;
    private SmsSender smsSender = null;
    byte faceState = 0;
    byte lastDirection = -1;
    byte flags;
    private byte fadeLevel;
    boolean canExpand;
    /**
     * Set true whenever the state being left is 7, and false whenever it is 8; both changeState
     * variants do this before overwriting lives.
     */
    private boolean loaded;
    boolean closing;
    private byte endingTick;
    /**
     * Number of the last track actually started; playMusic compares against it, and states 10 and
     * 20 request it again.
     */
    private int currentMusic;
    byte sceneTimer;
    boolean inputLocked;
    byte difficulty2;
    byte[][] moveTable = {{0, 1, 2, 3, 4, 5}, {0, 1, 2, 3, 4, 5, 6}};
    int damageTotal;
    byte gridX;
    byte gridY;
    boolean hasItem;
    private byte itemIndex;
    byte jumpVelocity;
    private byte chosenSlot;
    private boolean animPaused;
    boolean inspecting;
    byte focusRow;
    byte attackFrame;
    byte hurtFrame;
    byte deathFrame;
    boolean isDead;
    Actor activeTile;
    byte dialogLine;
    byte battleRound;
    private byte shakeOffset;
    private byte shakeTimer;
    byte[][] enemyTable;
    private byte[][] built;
    private byte[][] spawnRates = {
        {8,11,15,-16,18,18,18,18,18},
        {20,22,22,22,22,-26,28,28,28,28,28,28,28,28,28,28},
        {35,36,36,36,38,38,41,41,41,48,48,51,51,51,51,53,59,59,59,59,59}
    };
    private byte[][] dropTable = {
        {0,10,3,6,2,4,2,8,5,5},
        {0,20,0,30,0,40,3,20,4,10,2,12,2,20,7,30,7,40,5,10,5,15,5,20,6,10,1,9},
        {0,50,0,60,0,70,4,50,2,30,2,50,7,70,7,80,5,30,5,46,6,20,6,35,1,31,1,39,1,42,1,54,1,55}
    };
    private byte[][] stepTable = {
        {7,0,10,0,7,0,10,0,10,0},
        {17,0,21,0,45,0,50,0,28,0,21,0,17,0,21,0,10,0,10,0,28,0,17,0,17,0,0,0},
        {50,0,40,0,57,0,40,0,35,0,52,0,52,0,57,0,45,0,45,0,52,0,57,0,0,0,0,0,0,0,0,0,0,0}
    };
    byte hitCount;
    byte hitTarget;
    byte comboCount;
    private boolean isTouching;
    boolean hasSaved;
    short bonusValue;
    boolean confirmOpen;
    boolean deckDirty;
    private byte hitFlash;
    private byte[][] priceTable = {
        {55,4,56,2,18,1},
        {55,10,56,6,57,2,18,5},
        {56,10,57,8,58,3,18,10},
        {57,15,58,10,59,3,18,20},
        {58,15,59,10,60,4,18,30},
        {59,18,60,10,61,5,18,50},
        {55,5,56,1,18,1},
        {55,12,56,8,18,5},
        {56,15,57,5,18,10},
        {57,20,58,12,18,20},
        {58,20,59,12,18,30},
        {59,25,60,10,18,50},
        {55,4,56,2,18,1},
        {55,6,56,10,57,1,18,5},
        {56,6,57,10,58,1,18,10},
        {57,10,58,15,59,1,18,20},
        {58,10,59,25,60,2,18,30},
        {59,10,60,20,61,2,18,50}
    };
    private byte[] buttonStates = new byte[18];
    byte[] choiceBuffer;
    byte choiceIndex;
    boolean buyMode;
    boolean moveLocked;
    byte animSpeed = 4;
    byte animSpeed2;
    byte animStep;
    byte animPhase;
    byte[] priceList = {100, 100, 100};
    byte[] rewardList = new byte[3];
    private byte[] poolSizes = {3, 3, 4, 5, 6, 7, 7};
    private short[] delayTable = {400, 300, 180, 60, 36, 24};
    private byte menuSelection;
    private short[][] layoutTable = {
        {15,55,15,15,0,1,2,7},
        {15,15,15,55,3,8,10},
        {15,15,55,15,4,5,6,9,11,12,13},
        {25,25,25,25,14}
    };
    Actor currentEntry;

    boolean finished;

    int alpha = 255;
    int alphaStep = 51;
    int fadeCounter = 0;

    boolean paused;
    int[] colorBuffer;
    short[][] cardStats;
    private short[][][] animFrames;
    private Actor[] activeCards = new Actor[40];
    Image[] itemFrames; // 图片
    Image bannerImage2; // 图片
    short[] layoutA;
    short[][] layoutFrames;
    short[] layoutB;
    short[][] layoutBFrames;
    byte[] stepIndices = {0,1,2,3,4,5,6,7,8,9,8,10,11,11};
    byte fieldRow;
    byte cleanupStep;
    private short[][] currentTable;
    byte[] frameCounts = {2,2,2,2,2,1,1,1,1,1,1,1,2,2};
    short[] frameDelays = {45,25,32,20,100,2,4,6,3,5,5,5,55,40};
    private byte buyState;
    Image selectorImage;
    private short[][] rowTable = {
        {252,108,2},{180,180,2},{60,228,3},{132,372,2},{108,540,0},
        {396,60,3},{252,396,1},{204,468,0},{444,396,2},{420,228,1},
        {300,420,0},{444,480,2},{0,0},{396,60,3},{60,108,1},
        {36,420,0},{180,252,0},{348,516,2}
    };
    private byte[][][][] imageMap;
    byte cityIndexCounter = -1;
    byte pageIndex;
    byte colIndex;
    byte[] actionData;
    int[] actionTimes;
    byte recordIndex = -1;
    boolean handReady;
    boolean attacking;
    boolean dragging;
    short[][][][] costTable;
    /**
     * Each row is a prompt string followed by four short numeric strings; the five rows line up by
     * index with the five entries of pointCosts.
     */
    private String[][] promptTable = {{"开启正版验证,仅需4元。","86","161","01","01"},{"快速升级，仅需2元。","86","161","02","01"},{"原地复活，仅需2元。","86","161","03","01"},{"购买元宝，仅需2元。","86","161","04","01"},{"购买套装，仅需2元。","86","161","05","01"}};
    private int[] pointCosts = {40, 20, 20, 20, 20};
    private boolean debugMode = false;
    byte cursorX;
    byte cursorY;
    byte moveTargetZ;
    byte moveFlag;
    byte rechargeIndex;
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
        this.screen.setScreenOffsetY(0, 0);
        // The 12-pixel font index is loaded first, then its glyph data goes into context.font2.
        context.loadFont("/ziku/hzk12index.data", 12);
        context.font2 = GameCanvas.readResource("/ziku/hzk12.data");
    }

    /**
     * Reads the city file named by the current scene id, so id 3 reads "/city/re3.data".
     * SceneLoader leaves its results in static fields; these are copied into actorView and then
     * nulled, so SceneLoader keeps no reference once the load ends. scriptData is cleared without
     * being copied. battle.prepare runs before the hero loads its resources and battle.refresh
     * after.
     */
    private void loadCityData() {
        ScriptRunner view = this.actorView;
        SceneLoader.load("/city/re" + view.scene.id + ".data");
        view.texts = SceneLoader.texts;
        view.tiles = SceneLoader.tiles;
        view.flags = SceneLoader.flags;
        view.altScripts = SceneLoader.altScripts;
        SceneLoader.texts = null;
        SceneLoader.tiles = null;
        SceneLoader.scriptData = null;
        SceneLoader.flags = null;
        SceneLoader.altScripts = null;
        this.battle.prepare();

        this.player.hero.loadResources();
        this.battle.refresh();
    }

    /**
     * The view's text, tile and flag fields are cleared only when altScripts is set, so a view
     * whose altScripts was never filled keeps them. Hero images are released either way.
     */
    private void releaseCityData() {
        Hero2 hero = this.player.hero;
        hero.releaseImages();

        ScriptRunner view = this.actorView;
        if (view.altScripts != null) {
            view.texts = null;
            view.tiles = null;
            view.flags = null;
            view.altScripts = null;
        }
        GameUtils.collectGarbage();
    }

    /**
     * GameUtils.loadTables fills static tables that the next loadTables call replaces, so
     * nestedTable, primaryTable and secondaryTable are read right after each call. clearTables
     * runs only after the war tables have been copied. Actors are spawned using density, the HUD's
     * hero is pointed at the player's hero, and the menu is shown last.
     */
    private void loadBattleArt() {
        canExpand = true;
        clearActiveCards();
        actorView.mode = 0;
        menu.reset();

        EventTable events = this.player;
        events.levelImages = GameUtils.loadImages("/level", 1);
        events.levelMap = GameUtils.loadShortTable("/level/0.mou");
        GameUtils.loadTables("/level/0.frm");
        events.levelFrames = GameUtils.nestedTable;

        player.hero.initialize();
        this.player.loadActors();

        actorView.loadScene();

        events = this.player;
        events.items = new Sprite[10];
        events.warImages = GameUtils.loadImages("/war", 1);
        events.warMap = GameUtils.loadShortTable("/war/0.mou");
        GameUtils.loadTables("/war/0.frm");
        events.warFrames = GameUtils.nestedTable;
        events.warData = GameUtils.primaryTable;
        events.warSecondary = GameUtils.secondaryTable;
        GameUtils.clearTables();
        player.spawnActors(density);
        UnitAi ai = this.player.hud;
        Hero2 hero = this.player.hero;
        UnitAi impl = ai;
        impl.hero = hero;

        menu.show();
    }

    /**
     * Undoes loadBattleArt: canExpand goes false and the hero gets a fresh five-slot key array.
     * Each block checks for null first, so parts already freed are skipped on a later call.
     * buyState is reset to 0 so the next load starts with no purchase in progress.
     */
    private void loadUiArt() {
        player.hero.keys = new boolean[5];
        canExpand = false;

        EventTable events = this.player;
        if (events.actorImages != null) {
            for (int i = 0; i < events.actorImages.length; i++) {
                events.actorImages[i] = null;
            }
            events.actorImages = null;
        }
        events.releaseActors();

        Menu menu2 = this.menu;
        if (menu2.labels != null) {
            for (int i = 0; i < menu2.labels.length; i++) {
                menu2.labels[i] = null;
            }
            menu2.labels = null;
            menu2.pageData.release();
            menu2.pageData = null;
            GameUtils.collectGarbage();
        }

        player.hero.unloadResources();

        if (menu2.game.sprites != null) {
            menu2.game.sprites = null;
            menu2.game.actions = null;
            menu2.game.script = null;
            menu2.game.spawns = null;
            menu2.options = null;
            menu2.selectedIndex = 0;
            GameUtils.collectGarbage();
        }

        ScriptRunner view = this.actorView;
        view.texts = null;
        view.sceneData = null;
        view.enabledTable = null;
        view.scripts = null;

        buyState = 0;
        GameUtils.collectGarbage();
    }

    /**
     * The checks on the state being left run before lives is overwritten. For example, going from
     * state 7 to 6 sets loaded true, stores 6, picks a random tip index below context.tips.length
     * and clears flashTimer. applyState then releases the music unless phase is 3. Setting
     * animator.frame to -1 makes setCameraCenter do nothing until a frame is chosen again.
     */
    public final void changeState(byte newState) {
        if (this.lives == 7) {
            this.loaded = true;
        } else if (this.lives == 8) {
            this.loaded = false;
        }

        this.lives = newState;

        if (this.lives == 6) {
            this.context.selectedIndex = (byte)GameUtils.randomBelow(this.context.tips.length);
        }

        this.flashTimer = 0;

        this.animator.frame = -1;
        applyState();
        context.dirty = false;
        GameUtils.collectGarbage();
    }

    /**
     * Same steps as changeState, except that animator.frame and context.dirty are left untouched.
     */
    private void changeStateQuiet(byte newState) {
        if (this.lives == 7) {
            this.loaded = true;
        } else if (this.lives == 8) {
            this.loaded = false;
        }

        this.lives = newState;

        if (this.lives == 6) {
            this.context.selectedIndex = (byte)GameUtils.randomBelow(this.context.tips.length);
        }

        this.flashTimer = 0;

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
        switch(this.lives) {
            case 4:
            case 5:
                this.playMusic(0);
                break;
            case 6:
                if (phase != 3) {
                    this.frameTimer.release();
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
                this.playMusic(this.menu.stateTable[this.cursorIndex] + 2);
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
        if (music != this.currentMusic || music == this.currentMusic && this.frameTimer.resourcePath == null) {
            if (this.frameTimer.volume > 0) {
                this.currentMusic = music;
                this.frameTimer.play("/datas/" + music + ".mid");
            }

        }
    }

    // 修改当前帧的首个数据
    private void setCameraCenter(int row, int value) {
        // A value of -1 means no frame is selected yet, which changeState sets.
        if (this.animator.frame == -1) {
            return;
        }
        // Frames take four shorts each, so frame 2 writes index 8 of the row. The value is cut to
        // 16 bits.
        this.interfaceFrames[row][this.animator.getFrame() << 2] = (short) value;
    }

    // 设置帧并修改其首个数据
    private void addEffect(int row, int frame, int value) {
        // The frame is set first so that later setCameraCenter calls on the same row target this
        // frame; frame 3 writes index 12.
        this.animator.setFrame(frame);
        this.interfaceFrames[row][frame << 2] = (short) value;
    }

    // 按 moveMode 区间筛选实体，并记下其下标
    private ObjectList collectSprites(ObjectList list, int min, int max) {
        // The caller's list is emptied and refilled, so its earlier contents are lost.
        list.clear();

        for (int i = 0; i < this.entries.size; ++i) {
            final Actor actor;
            // The range includes min and excludes max: min 2 and max 4 select moveMode 2 and 3.
            // The stored index is cast to a byte, which holds for the 20-slot list.
            if ((actor = (Actor)this.entries.get(i)).moveMode >= min && actor.moveMode < max) {
                actor.x = (byte)i;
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
}
