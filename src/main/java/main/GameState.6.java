/*
 * Holds the game's shared objects and loaded data, and moves them through staged loading. runStage
 * picks a script by phase and uses flashTimer as its step counter: each call runs at most one
 * group of loads and then calls changeState with a fixed next state. Placement helpers put the
 * hero and camera at spots read from ScriptRunner tables. startFade opens a two-choice prompt that
 * handleInput resolves. applyCardEffect keeps per-objective counters in actionTimes against the
 * targets in actionData and sets attacking when none is still pending.
 */
package main;

import javax.microedition.lcdui.Image;
import unnamed.SoundPlayer;

// Central game state: loads resources in steps per scene phase and handles
// confirmation input, entry lookups and mission progress.
public final class GameState implements unnamed.SendCallback {
    GameContext context;
    unnamed.Screen screen;
    SoundPlayer soundPlayer;
    /**
     * Created in phase 0, step 1, together with player, menu and actorView; each of them gets this
     * instance in its constructor.
     */
    Hud battle;
    Menu menu;
    EventTable player;
    ScriptRunner actorView;
    byte energy;
    /**
     * Compared against 6, 10 and 15 to derive pageIndex during loading, and against 0 to decide
     * whether to end the cartoon and start a combo.
     */
    byte lastKey;
    byte cursorIndex;
    /**
     * Its sign picks how the hero is placed: zero or more uses the ScriptRunner flags table, and a
     * negative value uses rowTable[cursorIndex] and then resets density to 0. Phase 3 also passes
     * it to spawnActors and applyCardEffect.
     */
    byte density;
    /**
     * Selects which loading script runStage follows; values 0 to 8 have scripts.
     */
    byte phase;
    /**
     * Loading step counter for runStage, incremented once per call; once it reaches 10 the phase
     * hands off to changeState.
     */
    byte flashTimer;
    /**
     * Passed to soundPlayer.play when a prompt is confirmed, except when it is 40 or 25.
     */
    byte lives = 0;
    boolean comboActive;
    byte difficulty;
    private byte comboTimer;
    byte angle;
    int frameCount;
    int tickCount;
    byte subPhase;
    private int[] slotValues = new int[3];
    private boolean active;
    boolean fading;
    byte charIndex;
    /**
     * Holds the state number that handleInput passes to changeState on confirmation; startFade
     * sets it to 40, and it is cleared to 0 on dismissal.
     */
    private byte inputTimer;
    /**
     * Searched linearly by moveMode in findEntrySlot and getEntryValue, where each element is cast
     * to Actor.
     */
    unnamed.ObjectList entries = new unnamed.ObjectList(20);
    unnamed.ObjectList effectList = new unnamed.ObjectList(48);
    private SoundPlayer animator;
    Image[] bgImages;
    short[] interfaceSpriteData;
    short[][] interfaceFrames;
    short selectedId;
    int score;
    byte[][][] layerData;
    short[][][][] spriteData;
    byte[][] attrData;
    short[] cityMap;
    short[][] cityMapData;
    byte[] cartoonOrder;
    byte hanziPos;
    Image[] cityImages;
    short[] dialogMap;
    short[][] dialogMapData;
    byte[][] dialogTiles;
    Image[] dialogImages;
    Image backImage;
    Image frontImage;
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
    int gold;
    private int elapsed;
    int experience;
    int maxScroll = 100;
    byte faceState = 0;
    byte lastDirection = -1;
    byte flags;
    byte sceneTimer;
    byte difficulty2;
    private boolean dirty;
    byte stepIndex;
    byte stepCount;
    byte[][] enemyTable;
    private byte[][] built;
    byte rowIndex;
    byte columnIndex;
    byte itemIndex;
    boolean hasSaved;
    byte[] choiceBuffer;
    byte choiceIndex;
    byte animSpeed = 4;
    byte animSpeed2;
    byte animStep;
    byte animPhase;
    Actor selectedActor;
    boolean finished;
    int alpha = 255;
    boolean paused;
    short[][] cardStats;
    private short[][][] abilityTable;
    byte fieldRow;
    byte cleanupStep;
    Image selectorImage;
    private byte[][][][] scripts;
    byte activeTab = -1;
    byte pageIndex;
    byte colIndex;
    /**
     * Element 0 selects the objective type that applyCardEffect accepts. From index 1 on, it is
     * read in groups of three, with each group's third value used as the target count.
     */
    byte[] actionData;
    /**
     * Uses the same triple layout as actionData from index 1: two key values followed by a running
     * count that is clamped to the matching target in actionData.
     */
    int[] actionTimes;
    byte lastSelection = -1;
    boolean handReady;
    /**
     * Set by applyCardEffect to true when its pass counts no pending objective, otherwise false.
     * While it is true, types 0 and 2 skip their update loops.
     */
    boolean attacking;
    short[][][][] costTable;

    // Runs one loading step of the current phase per call; after ten steps switches state.
    private void runStage() {
        // Every case has the same shape. Steps 0 to 9 each run their branch (if any) and then
        // increment flashTimer, so a phase takes eleven calls before changeState runs. Steps with
        // no branch, such as 0, pass as idle calls.
        switch (phase) {
            case 0:
                if (flashTimer < 10) {
                    if (flashTimer == 1) {
                        // Step 1 builds the core objects in this order because player must exist
                        // before its unitAi is assigned, and later steps write into player and
                        // player.hero.
                        soundPlayer = new SoundPlayer(20);
                        animator = new SoundPlayer(1);
                        battle = new Hud(this);
                        player = new EventTable(this);
                        player.unitAi = new UnitAi(this);
                        menu = new Menu(this);
                        actorView = new ScriptRunner(this);
                    } else if(flashTimer == 2) {
                        // Steps 2 to 7 each load only a few data files, and most of them are
                        // stored on player or its hero, which step 1 created.
                        player.hero.hitboxes = unnamed.GameUtils.loadShortArray4("/datas/abilitys.thumb");
                        player.frameTable = unnamed.GameUtils.loadShortArray3("/datas/abilitys_e.thumb");
                    } else if(flashTimer == 3) {
                        player.stageMap = unnamed.GameUtils.loadByteArray3("/datas/off_actions.thumb");
                        player.actionTable = unnamed.GameUtils.loadByteArray4("/datas/actions.thumb");
                        player.nextActions = unnamed.GameUtils.loadByteArray3("/datas/nextActions.thumb");
                    } else if(flashTimer == 4) {
                        player.tileFlags = unnamed.GameUtils.loadByteArray3("/datas/aiDatas.thumb");
                        player.attBounds = unnamed.GameUtils.loadShortArray3("/datas/att_bounds.thumb");
                    } else if(flashTimer == 5) {
                        abilityTable = unnamed.GameUtils.loadShortArray3("/datas/odds.thumb");
                        cardStats = unnamed.GameUtils.loadShortArray2("/datas/itemInfo.thumb");
                    } else if(flashTimer == 6) {
                        player.enemyInfos = unnamed.GameUtils.loadShortArray3("/datas/enemyInfos.thumb");
                        player.arisenEnemyInfo = unnamed.GameUtils.loadByteArray4("/datas/arisenEnemyInfo.thumb");
                    } else if(flashTimer == 7) {
                        scripts = unnamed.GameUtils.loadByteArray4("/datas/missionData.thumb");
                        costTable = unnamed.GameUtils.loadShortArray4("/datas/missionAward.thumb");
                        // The mission text arrays are stored on context, not on this object.
                        context.missionInfo = unnamed.GameUtils.loadStringArray4("/datas/missionInfo.thumb");
                        context.missionIntro = unnamed.GameUtils.loadStringArray("/datas/missionIntro.thumb");
                    } else if (flashTimer == 8) {
                        EventTable actorTable;
                        actorTable = player;
                        actorTable.actorMou = new short[14][];
                        actorTable.actorPrimary = new short[14][];
                        actorTable.actorSecondary = new short[14][];
                        actorTable.actorNested = new short[14][][];

                        // Loads the fourteen numbered actor folders. For each one, loadTables
                        // fills the static primaryTable, secondaryTable and nestedTable of
                        // GameUtils, the references are copied into slot actorIndex, and
                        // clearTables runs before the next actor so each slot gets its own load.
                        for(int actorIndex = 0; actorIndex < actorTable.actorMou.length; ++actorIndex) {
                            actorTable.actorMou[actorIndex] = unnamed.GameUtils.loadShortTable(new StringBuffer().append("/actor/").append(actorIndex).append("/0.mou").toString());
                            unnamed.GameUtils.loadTables(new StringBuffer().append("/actor/").append(actorIndex).append("/0.frm").toString());
                            actorTable.actorPrimary[actorIndex] = unnamed.GameUtils.primaryTable;
                            actorTable.actorSecondary[actorIndex] = unnamed.GameUtils.secondaryTable;
                            actorTable.actorNested[actorIndex] = unnamed.GameUtils.nestedTable;
                            unnamed.GameUtils.clearTables();
                        }

                        // Actors 15 and 16 get image sets (4 and 2 images) plus their own table
                        // set, following the same load, copy, clear sequence.
                        actorTable.actor15Count = unnamed.GameUtils.loadImages("/actor/15", 4);
                        actorTable.actor15Mou = unnamed.GameUtils.loadShortTable("/actor/15/0.mou");
                        unnamed.GameUtils.loadTables("/actor/15/0.frm");
                        actorTable.actor15Primary = unnamed.GameUtils.primaryTable;
                        actorTable.actor15Secondary = unnamed.GameUtils.secondaryTable;
                        actorTable.actor15Nested = unnamed.GameUtils.nestedTable;
                        unnamed.GameUtils.clearTables();
                        actorTable.actor16Count = unnamed.GameUtils.loadImages("/actor/16", 2);
                        actorTable.actor16Mou = unnamed.GameUtils.loadShortTable("/actor/16/0.mou");
                        unnamed.GameUtils.loadTables("/actor/16/0.frm");
                        actorTable.actor16Primary = unnamed.GameUtils.primaryTable;
                        actorTable.actor16Secondary = unnamed.GameUtils.secondaryTable;
                        actorTable.actor16Nested = unnamed.GameUtils.nestedTable;
                        unnamed.GameUtils.clearTables();

                        player.loadEffects();
                        // The hero's action queues are created as capacity-3 lists after
                        // loadEffects runs.
                        Hero2 hero;
                        (hero = player.hero).actions = new unnamed.ObjectList(3);
                        hero.pendingActions = new unnamed.ObjectList(3);

                        // Allocates a 5 by 6 int grid and loads the images and tables under the
                        // /phiz folder.
                        EventTable phizTable;
                        (phizTable = player).phizGrid = new int[5][6];
                        phizTable.spawnImages = unnamed.GameUtils.loadImages("/phiz", 1);
                        phizTable.spawnPoints = unnamed.GameUtils.loadShortTable("/phiz/0.mou");
                        unnamed.GameUtils.loadTables("/phiz/0.frm");
                        phizTable.spawnFrames = unnamed.GameUtils.nestedTable;
                        unnamed.GameUtils.clearTables();

                        // Menu data, the dialog image and the interface tables are loaded in this
                        // same step, so all of phase 0's art is ready before the state change.
                        loadMenuData();
                        selectorImage = unnamed.GameUtils.loadImage("/dialog.png");
                        interfaceSpriteData = unnamed.GameUtils.loadShortTable("/interface/0.mou");
                        unnamed.GameUtils.loadTables("/interface/0.frm");
                        interfaceFrames = unnamed.GameUtils.nestedTable;
                        unnamed.GameUtils.clearTables();
                        bgImages = unnamed.GameUtils.loadImages("/interface", 2);
                        bannerImage = unnamed.GameUtils.loadImage("/interface/2.png");
                        iconImages = unnamed.GameUtils.loadImages("/rpg", 4);
                        cardImages = unnamed.GameUtils.loadImages("/state", 24);
                        coinIcons = unnamed.GameUtils.loadImages("/fight", 15);
                        arrowImages = unnamed.GameUtils.loadImages("/damage", 4);
                        buttonImages = unnamed.GameUtils.loadImages("/hit", 3);
                        fontImages = unnamed.GameUtils.loadImages("/xingzou", 1);
                        mouData = unnamed.GameUtils.loadShortTable("/xingzou/0.mou");
                        unnamed.GameUtils.loadTables("/xingzou/0.frm");
                        frmData = unnamed.GameUtils.nestedTable;
                        actorFrames = new byte[][]{
                                        {0, 0, 0, 0, 0, 0}, 
                                        {3, 1, 2, 8, 9, 10}};
                        drawBackdrop();
                        dialogImages = unnamed.GameUtils.loadImages("/key", 1);
                        dialogMap = unnamed.GameUtils.loadShortTable("/key/0.mou");
                        unnamed.GameUtils.loadTables("/key/0.frm");
                        dialogMapData = unnamed.GameUtils.nestedTable;
                        unnamed.GameUtils.clearTables();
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
                        // The stored byte at key 1 chooses sceneTimer: a value of 1 gives 6 and
                        // anything else gives 0. Phase 6 repeats the same rule.
                        difficulty2 = unnamed.GameUtils.readByte2(1);
                        if(difficulty2 == 1) {
                            sceneTimer = 6;
                        } else {
                            sceneTimer = 0;
                        }
                        // Closes the record store after the stored byte has been read.
                        unnamed.GameUtils.closeRecordStore();
                    }

                    ++flashTimer;
                } else {
                    // Phase 0 always continues in state 2.
                    changeState((byte)2);
                }
                break;
            case 1:
                if (flashTimer < 10) {
                    if (flashTimer == 1) {
                        // Loads the menu art and the /menucartoon tables, copying nestedTable
                        // before clearTables, the same order used in phase 0.
                        loadMenuArt();
                        cityMap = unnamed.GameUtils.loadShortTable("/menucartoon/0.mou");
                        unnamed.GameUtils.loadTables("/menucartoon/0.frm");
                        cityMapData = unnamed.GameUtils.nestedTable;
                        cartoonOrder = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 12, 12, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 25, 25, 26, 27, 28, 29, 30, 31, 30, 31, 31};
                        unnamed.GameUtils.clearTables();
                        cityImages = unnamed.GameUtils.loadImages("/menucartoon", 4);
                    } else if (flashTimer == 5) {
                        // Step 5 clears the context's sound flag and the direction and cursor
                        // values, and resets hanziPos, alpha and finished. Step 6 then calls
                        // initialize.
                        context.soundOn = false;
                        context.dirX = 0;
                        context.cursorX = 0;
                        context.dirY = 0;
                        hanziPos = 0;
                        alpha = 255;
                        finished = false;
                    } else if (flashTimer == 6) {
                        initialize();
                    }

                    ++flashTimer;
                } else {
                    changeState((byte)19);
                }
                break;
            case 2:
                if (flashTimer < 10) {
                    if (flashTimer == 1) {
                        loadMenuArt();
                        // Discards the previous ScriptRunner and builds a fresh one before load()
                        // runs.
                        actorView = null;
                        actorView = new ScriptRunner(this);
                        load();
                        if (lastKey == 6 || lastKey == 10 || lastKey == 15) {
                            // In Java the subtraction binds before the shift, so the value is
                            // (lastKey - 5) >> 2. 6 gives 1 >> 2 = 0, 10 gives 5 >> 2 = 1, and 15
                            // gives 10 >> 2 = 2.
                            pageIndex = (byte)(lastKey - 5 >> 2);
                        }
                    } else if (flashTimer == 3) {
                        applyPending();
                    } else if (flashTimer == 5) {
                        // Start items are set up only when energy is 4. After that, the static
                        // ScriptRunner.scriptActive flag is cleared for every energy value.
                        if (energy == 4) {
                            initStartItems();
                        }
                        ScriptRunner.scriptActive = false;
                    } else if (flashTimer == 6) {
                        // Calls setPosition with the hero's own x and y and a height of 0. The
                        // camera is then offset by 320 and 180, which is half of the 640 by 360
                        // view that phase 6 sets.
                        player.hero.setPosition(player.hero.x, 0, player.hero.y);
                        screen.focusOn(player.hero.x - 320, player.hero.y - 180);
                    } else if (flashTimer == 10) {
                        actorView.updateAlt(player.hero);
                    }

                    ++flashTimer;
                } else {
                    changeState((byte)7);
                }
                break;
            case 3: 
                if (flashTimer < 10) {
                    if (flashTimer == 1) {
                        // Clears input, loads the scene and places the hero at its entry point
                        // before the actors are spawned in step 3.
                        unnamed.Input.reset();
                        actorView.loadScene();
                        focusHero();
                        menu.reset();
                    } else if (flashTimer == 2) {
                        // The flag is true when randomBelow(100) returns a value under 10.
                        player.rolled = unnamed.GameUtils.randomBelow(100) < 10;
                    } else if (flashTimer == 3) {
                        // Old cards, effects and actors are released before spawnActors(density)
                        // creates the new set.
                        clearActiveCards();
                        player.clearEffects();
                        player.releaseActors();
                        player.spawnActors(density);
                    } else if (flashTimer == 4) {
                        player.hero.resetCombo();
                    } else if (flashTimer == 5) {
                        // Passes the cursor and density as the two keys of a type 2 objective, but
                        // only when handReady is set and actionData selects type 2.
                        if (handReady && actionData[0] == 2) {
                            applyCardEffect((byte) 2, new short[]{(short)cursorIndex, (short)density});
                        }
                    } else if (flashTimer == 9) {
                        actorView.update(player.hero);
                    }

                    ++flashTimer;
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
                if (flashTimer < 10) {

                    if (flashTimer == 1) {
                        unnamed.Input.reset();
                        // The menu cartoon tables and images are dropped and garbage is collected
                        // before the battle art loads. The null check on cityImages skips this
                        // when they were never loaded or were already freed.
                        if (cityImages != null) {
                            cityMap = null;
                            cityMapData = null;
                            cartoonOrder = null;
                            cityImages = null;
                            unnamed.GameUtils.collectGarbage();
                        }
                        clearLayers();
                        loadUiArt();
                    } else if (flashTimer == 3) {
                        loadBattleArt();
                    } else if (flashTimer == 4) {
                        focusHero();
                        refreshActors();
                    } else if (flashTimer == 9) {
                        actorView.update(player.hero);
                    }

                    ++flashTimer;
                } else {
                    changeState((byte)8);
                }
                break;
            case 5:
                if (flashTimer < 10) {
                    if (flashTimer == 1) {
                        unnamed.Input.reset();
                        loadUiArt();
                    } else if (flashTimer == 2) {
                        if (lastKey == 6 || lastKey == 10 || lastKey == 15) {
                            pageIndex = (byte)(lastKey - 5 >> 2);
                        }
                    } else if (flashTimer == 3) {
                            // Phases 5 and 8 share the same first steps: reset input, load the UI
                            // art, derive pageIndex, reset the hero's route, and set up start
                            // items when energy is 4.
                            player.hero.resetRoute();
                    } else if (flashTimer == 4) {
                        if (energy == 4) {
                            initStartItems();
                        }
                    } else if (flashTimer == 6) {
                        applyPending();
                        placeActor();
                    } else if (flashTimer == 8) {
                        // When lastKey is 0 and the runner is not stopped, the cartoon ends and a
                        // combo of type 15 starts. A stopped runner only has its flag cleared, so
                        // the next load follows the normal path.
                        if(lastKey == 0 && !actorView.stopped) {
                            endCartoon();
                            beginCombo(0x0f, 0);
                        }
                        if(actorView.stopped) {
                            actorView.stopped = false;
                        }
                    } else if (flashTimer == 9) {
                        // The runner update is skipped only when energy is 4 and bit 0 of flags is
                        // clear.
                        if(energy != (byte)4 || (flags & 0x01) != 0) {
                            actorView.updateAlt(player.hero);
                        }
                    }

                    ++flashTimer;
                } else {
                    changeState((byte)7);
                }
                break;
            case 6:
                if (flashTimer < 10) {
                    if (flashTimer == 1) {
                        // Recomputes sceneTimer from difficulty2 with the same rule as phase 0.
                        if(difficulty2 == 1) {
                            sceneTimer = 6;
                        } else {
                            sceneTimer = 0;
                        }
                    } else if (flashTimer == 3) {
                        loadUiArt();
                        clearLayers();
                    } else if (flashTimer == 5) {
                        loadMenuData();
                        player.hero.flipped = false;
                    } else if (flashTimer == 9) {
                        // Draws attrData into a 640 by 360 area, then sets the screen's bounds and
                        // view to that size with the camera and offsets at 0.
                        battle.renderer.draw(attrData, 640, 360);
                        screen.setBounds(0, 0, 640, 360);
                        screen.setViewSize(640, 360);
                        screen.focusOn(0, 0);
                        screen.setScreenOffsetY(0, 0);
                    }
                    ++flashTimer;
                } else {
                    changeState((byte)5);
                }
                break;
            case 7:
                if(flashTimer < 10) {
                    if (flashTimer == 1) {
                        unnamed.Input.reset();
                        loadUiArt();
                    } else if (flashTimer == 6) {
                        applyPending();
                        placeActor();
                    } else if (flashTimer == 9) {
                        actorView.updateAlt(player.hero);
                    }
                    ++flashTimer;
                } else {
                    changeState((byte)7);
                }
                break;
            case 8:
                if (flashTimer < 10) {
                    if (flashTimer == 1) {
                        unnamed.Input.reset();
                        loadUiArt();
                    } else if (flashTimer == 2) {
                        if (lastKey == 6 || lastKey == 10 || lastKey == 15) {
                            pageIndex = (byte)(lastKey - 5 >> 2);
                        }
                    } else if (flashTimer == 3) {
                        player.hero.resetRoute();
                    } else if (flashTimer == 4) {
                        if(energy == 4) {
                            initStartItems();
                        }
                    } else if (flashTimer == 6){
                        applyPending();
                        if (density >= 0) {
                            // Works like placeActor, except that with a non-negative density the
                            // hero keeps its current x and y instead of taking a position from the
                            // flags table.
                            switch(actorView.flags[actorView.mode][5]) {
                                case 0:
                                    player.hero.pose = (byte)1;
                                    break;
                                case 1:
                                    player.hero.pose = (byte)0;
                                    break;
                                case 2:
                                    player.hero.pose = (byte)2;
                                    break;
                                case 3:
                                    player.hero.pose = (byte)3;
                            }

                            player.hero.setPosition(player.hero.x, 0, player.hero.y);
                        } else {
                            player.hero.pose = (byte)rowTable[cursorIndex][2];
                            player.hero.setPosition(rowTable[cursorIndex][0], 0, rowTable[cursorIndex][1]);
                            density = 0;
                        }
                        EventTable.centerOn(player.hero);
                        screen.focusOn(player.hero.x - 320, player.hero.y - 180);
                    } else if(flashTimer == 8) {
                        if(lastKey == 0 && !actorView.stopped) {
                            endCartoon();
                            beginCombo(15, 0);
                        }
                        if(actorView.stopped) {
                            actorView.stopped = false;
                        }
                    } else if (flashTimer == 9) {
                        if(energy != (byte)4 || (flags & 0x01) != 0) {
                            actorView.updateAlt(player.hero);
                        }
                    }
                    ++flashTimer;
                } else {
                    changeState((byte)7);
                }
        }
    }

    /**
     * Places the hero by row [5] of enabledTable for the current mode. When [5] is 0, x is [1]
     * plus half of [6] and y is [2]; otherwise x is [1] and y is [2] plus half of [6]. The hero is
     * mirrored only when [5] is 3. The camera then puts the hero one third of the view width from
     * the left, or two thirds when mirrored; with a 640 wide view the x offset is 213 or 427, and
     * y is offset by 240.
     */
    private void focusHero() {
        if(actorView.enabledTable[actorView.mode][5] == 0) {
            player.hero.setPosition(actorView.enabledTable[actorView.mode][1] + actorView.enabledTable[actorView.mode][6] / 2, 0, actorView.enabledTable[actorView.mode][2]);
        } else {
            player.hero.setPosition(actorView.enabledTable[actorView.mode][1], 0, actorView.enabledTable[actorView.mode][2] + actorView.enabledTable[actorView.mode][6] / 2);
        }
        player.hero.mirrored = actorView.enabledTable[actorView.mode][5] == 3;
        player.hero.setState((byte)0, false, true);
        screen.focusOn(player.hero.mirrored ? player.hero.x - (screen.viewWidth - screen.viewWidth / 3) : player.hero.x - screen.viewWidth / 3, player.hero.y - 240);
    }

    /**
     * Maps the direction code in flags[mode][5] to a pose: 0 gives 1, 1 gives 0, and 2 and 3 stay
     * the same. Any other code leaves the pose unchanged.
     */
    private void placeActor() {
        if (density >= 0) {
            switch(actorView.flags[actorView.mode][5]) {
                case 0:
                    player.hero.pose = (byte)1;
                    break;
                case 1:
                    player.hero.pose = (byte)0;
                    break;
                case 2:
                    player.hero.pose = (byte)2;
                    break;
                case 3:
                    player.hero.pose = (byte)3;
            }

            // Table values are scaled by 24 and the position is centred on the span. For example,
            // column 2, span 3 and row 4 give x = 48 + 72 / 2 = 84 and y = (4 + 1) * 24 = 120.
            player.hero.setPosition(actorView.flags[actorView.mode][1] * 24 + actorView.flags[actorView.mode][6] * 24 / 2, 0, (actorView.flags[actorView.mode][2] + 1) * 24);
        } else {
            // A negative density reads position and pose from rowTable[cursorIndex] and then
            // resets density to 0, so the next placement uses the flags table.
            player.hero.pose = (byte)rowTable[cursorIndex][2];
            player.hero.setPosition(rowTable[cursorIndex][0], 0, rowTable[cursorIndex][1]);
            density = 0;
        }
        EventTable.centerOn(player.hero);
        screen.focusOn(player.hero.x - 320, player.hero.y - 180);
    }

    /**
     * Stores type in angle and param in difficulty, and restarts comboTimer from 0.
     */
    final void beginCombo(int type, int param) {
        comboActive = true;
        angle = (byte)type;
        comboTimer = 0;
        difficulty = (byte)param;
    }

    final void startFade(int index, byte flag) {
        // The call has no effect while active is set. Otherwise it opens the prompt for the given
        // charIndex and stores 40 as the state to enter on confirmation.
        if(!active) {
            hasSaved = false;
            fading = true;
            charIndex = (byte)index;
            inputTimer = 40;
        }
    }

    private void handleInput() {
        // Only charIndex values 0 and 1 react to input. On input 65536 the prompt closes, targets
        // are cleared, the sound is played and the stored state is entered; on input 131072 the
        // prompt closes and the stored state is dropped.
        switch(charIndex) {
            case 0:
                if(unnamed.Input.isPressed(65536)) {
                    fading = false;
                    charIndex = 0;
                    clearTargets();
                    // Sound ids 40 and 25 are never played from this prompt.
                    if(lives != 40 && lives != 25) {
                        soundPlayer.play(lives);
                    }
                    changeState(inputTimer);
                } else if(unnamed.Input.isPressed(131072)) {
                    fading = false;
                    charIndex = 0;
                    inputTimer = 0;
                }
                return;
            case 1:
                if(unnamed.Input.isPressed(65536)) {
                    // For prompt 1, confirmation first looks for an entry with moveMode 21. If one
                    // exists, it is spawned with its slot and only fading is cleared, so charIndex
                    // stays 1. If none exists, the prompt behaves like prompt 0.
                    if(findEntrySlot((byte)21) != (byte)-1) {
                        spawnUnit((Actor)itemAt(entries, findEntrySlot((byte)21)), findEntrySlot((byte)21));
                        fading = false;
                    } else {
                        fading = false;
                        charIndex = 0;
                        clearTargets();
                        if(lives != 40 && lives != 25) {
                            soundPlayer.play(lives);
                        }
                        changeState(inputTimer);
                    }
                } else if(unnamed.Input.isPressed(131072)) {
                    fading = false;
                    charIndex = 0;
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
                actor.x = (byte)index;
                return actor.x;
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
        // With a type 1 objective, the entry found by indexOfTile for actionData[1] is removed if
        // present. All selection state is then reset to -1 or false.
        if(actionData[0] == 1 && indexOfTile(actionData[1]) != (byte)-1) {
            entries.removeAt(indexOfTile(actionData[1]));
        }
        colIndex = -1;
        activeTab = -1;
        handReady = false;
        attacking = false;
        lastSelection = -1;
    }

    final void applyCardEffect(byte type, short[] values) {
        // Null or empty actionData, or a type that differs from actionData[0], leaves every
        // counter and attacking unchanged.
        if(actionData != null && actionData.length != 0) {
            if(type == actionData[0]) {
                byte pending = 0;

                switch(type) {
                    case 0:
                        if(!attacking) {
                            // Type 0 adds values[2] to each triple whose two keys equal values[0]
                            // and values[1]. For example, with a target of 3, a count of 2 and an
                            // added 2, the count becomes 4 and is clamped back to 3, so that
                            // triple no longer counts as pending.
                            for(int i = 1; i < actionTimes.length; i += 3) {
                                if(actionTimes[i] == values[0] && actionTimes[i + 1] == values[1]) {
                                    actionTimes[i + 2] += values[2];
                                }

                                if(actionTimes[i + 2] < actionData[i + 2]) {
                                    ++pending;
                                } else if(actionTimes[i + 2] > actionData[i + 2]) {
                                    actionTimes[i + 2] = actionData[i + 2];
                                }
                            }
                        }
                        break;
                    case 1:
                        // Type 1 matches on the first key only and overwrites the count with
                        // values[1]. Any count at or above its target is set to exactly the
                        // target.
                        for(int i = 1; i < actionTimes.length; i += 3) {
                            if(actionTimes[i] == values[0]) {
                                actionTimes[i + 2] = values[1];
                            }

                            if(actionTimes[i + 2] < actionData[i + 2]) {
                                ++pending;
                            } else if(actionTimes[i + 2] >= actionData[i + 2]) {
                                actionTimes[i + 2] = actionData[i + 2];
                            }
                        }
                        break;
                    case 2:
                        // Type 2 lowers the count of each triple whose keys match, but does not go
                        // below 0. The pending variable is reassigned for every triple, so its
                        // final value comes from the last triple visited.
                        if(!attacking) {
                            for(int i = 1; i < actionTimes.length; i += 3) {
                                if(actionTimes[i] == values[0] && actionTimes[i + 1] == values[1]) {
                                    if(actionTimes[i + 2] <= 0) {
                                        pending = 0;
                                        continue;
                                    }

                                    --actionTimes[i + 2];
                                }

                                pending = 1;
                            }
                        }
                        break;
                }

                // attacking becomes true exactly when this pass ended with no pending objective.
                if(pending == 0) {
                    attacking = true;
                } else {
                    attacking = false;
                }
            }
        }
    }
}
