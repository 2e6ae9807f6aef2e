/*
 * Drives the game's staged loading and a few in-game services that share one object: updateLoading
 * runs one step per call, with loadType choosing the sequence and loadStep counting calls, and
 * after ten steps it hands off to setState with a fixed next state. Sequence 0 must run first,
 * because it builds the ScriptEngine, ActorManager, EffectManager and GameMap (each given this
 * Game) and fills their tables, which later sequences reuse. The player is placed at a spawn zone,
 * a door or a scene entrance, and the camera is scrolled to match. Popups and yes/no confirms are
 * raised by showPopup and showConfirm and answered in updateConfirm, which may push the current
 * state on stateStack. The items list is searched by id, and mission progress is kept in
 * missionProgress against the targets in missionGoal.
 */
package main;

import javax.microedition.lcdui.Image;

import unnamed.ByteStack;
import unnamed.Camera;
import unnamed.KeyInput;
import unnamed.ObjectList;
import unnamed.Resources;
import unnamed.Tickable;

/**
 * Holds the shared game state that the subsystems built during loading read and write through the
 * reference they receive.
 */
public final class Game implements Tickable {
    GameCanvas canvas;
    Camera camera;
    /**
     * States saved by updateConfirm before it switches to the confirm's target state.
     */
    ByteStack stateStack;
    ScriptEngine script;
    EffectManager effects;
    ActorManager actors;
    GameMap map;
    byte gameMode;
    byte sceneId;
    byte entranceIndex;
    byte exitIndex;
    byte loadType;
    byte loadStep;
    byte state = 0;
    byte subState;
    boolean popupActive;
    byte popupParam;
    private byte popupTick;
    byte popupId;
    int frameCounter;
    int menuIndex;
    int scrollOffset;
    /**
     * Created with three slots; no method shown here reads or writes it.
     */
    private int[] savedValues = new int[3];
    byte menuCursor;
    private boolean confirmBlocked;
    /**
     * Set by showConfirm and cleared by updateConfirm once an answer key is handled.
     */
    boolean confirmActive;
    byte confirmType;
    /**
     * State entered when a confirm is accepted; showConfirm always sets it to 40, and a cancel
     * resets it to 0.
     */
    private byte confirmAction;
    /**
     * Items held by the player; findItemSlot, getItemCount, indexOfItem and clearMission search it
     * by Item.id.
     */
    ObjectList items = new ObjectList(20);
    ObjectList storage = new ObjectList(48);
    private ByteStack auxStack;
    Image[] interfaceImages;
    short[] interfaceModules;
    short[][] interfaceFrames;
    short interfaceFrame;
    short[][][][] animationData;
    short[] menuCartoonModules;
    short[][] menuCartoonFrames;
    byte[] menuCartoonSequence;
    byte menuCartoonFrame;
    Image[] menuCartoonImages;
    short[] keyModules;
    short[][] keyFrames;
    byte[][] keyFrameSequences;
    Image[] keyImages;
    Image[] extraImages;
    Image backgroundImage;
    Image overlayImage;
    Image interfaceImage;
    Image[] wordImages;
    Image[] stateImages;
    Image systemImage;
    Image statusImage;
    Image[] hitImages;
    Image[] damageImages;
    int effectTimer;
    private int fadeCounter;
    boolean refreshNeeded;
    int animationTimer;
    int progressMax = 100;
    byte noticeType = 0;
    private boolean noticeShown;
    byte settingLevel;
    byte settingFlag;
    byte menuPage;
    private boolean menuLocked;
    boolean menuVisible;
    byte selectedRow;
    byte selectedColumn;
    byte selectedPage;
    byte[][] menuSlots;
    private byte[][] menuItemSlots;
    byte shopCursor;
    byte shopPage;
    byte shopMode;
    boolean confirmAnswered;
    byte[] selectedFlags;
    byte tabIndex;
    byte tabCount = 4;
    byte listOffset;
    byte listCursor;
    byte listSize;
    Item selectedItem;
    boolean fading;
    /**
     * Set back to 255 each time a menu, new scene or started game finishes loading.
     */
    int fadeAlpha = 255;
    boolean gameStarted;
    short[][] itemInfo;
    private short[][][] odds;
    Image dialogImage;
    Image dialogImage1;
    private byte[][][][] missionData;
    /**
     * -1 means no mission, the value clearMission restores.
     */
    byte missionId = -1;
    byte chapter;
    byte missionStep;
    /**
     * Element 0 is the goal type that updateMission matches against; from index 1 on it holds
     * triples whose third value is the target count.
     */
    byte[] missionGoal;
    /**
     * Uses the same triple layout as missionGoal, so missionProgress[i + 2] is compared with
     * missionGoal[i + 2].
     */
    int[] missionProgress;
    byte missionNpc = -1;
    boolean missionActive;
    boolean missionComplete;
    short[][][][] missionAward;

    // Loads resources step by step; loadType selects the sequence, loadStep counts the frames.
    private void updateLoading() {
        // Each call does at most one step; steps with no branch are idle calls that only advance
        // loadStep, spreading the work over several frames.
        switch (loadType) {
            case 0:
                // Once loadStep reaches 10, the next call leaves the sequence through setState
                // instead of loading.
                if (loadStep < 10) {
                    if (loadStep == 1) {
                        // All managers are created in the first step, because every later step of
                        // this sequence writes into actors, map or canvas fields.
                        stateStack = new ByteStack(20);
                        auxStack = new ByteStack(1);
                        script = new ScriptEngine(this);
                        actors = new ActorManager(this);
                        // The battle system is attached only after ActorManager exists, since it
                        // is stored as a field of that manager.
                        actors.battle = new BattleSystem(this);
                        effects = new EffectManager(this);
                        map = new GameMap(this);
                    } else if (loadStep == 2) {
                        // This dereferences actors.player before initActors runs at step 8, so it
                        // relies on the player object the ActorManager constructor leaves in
                        // place.
                        actors.player.abilities = Resources.readShort4D("/datas/abilitys.thumb");
                        actors.abilityEffects = Resources.readShort3D("/datas/abilitys_e.thumb");
                    } else if (loadStep == 3) {
                        actors.offActions = Resources.readTable("/datas/off_actions.thumb");
                        actors.actions = Resources.readByte4D("/datas/actions.thumb");
                        actors.nextActions = Resources.readTable("/datas/nextActions.thumb");
                    } else if (loadStep == 4) {
                        actors.aiData = Resources.readTable("/datas/aiDatas.thumb");
                        actors.attackBounds = Resources.readShort3D("/datas/att_bounds.thumb");
                    } else if (loadStep == 5) {
                        odds = Resources.readShort3D("/datas/odds.thumb");
                        itemInfo = Resources.readShort2D("/datas/itemInfo.thumb");
                    } else if (loadStep == 6) {
                        actors.enemyInfos = Resources.readShort3D("/datas/enemyInfos.thumb");
                        actors.arisenEnemyInfo = Resources.readByte4D("/datas/arisenEnemyInfo.thumb");
                    } else if (loadStep == 7) {
                        missionData = Resources.readByte4D("/datas/missionData.thumb");
                        missionAward = Resources.readShort4D("/datas/missionAward.thumb");
                        canvas.missionInfo = Resources.readTexts("/datas/missionInfo.thumb");
                        canvas.missionIntro = Resources.readTextGroups("/datas/missionIntro.thumb");
                    } else if (loadStep == 8) {
                        actors.actorModules = new short[14][];
                        actors.actorFrameHeaders = new short[14][];
                        actors.actorFrameLengths = new short[14][];
                        actors.actorFrames = new short[14][][];
                        // Loads actor ids 0 to 13. For id 3 the paths are "/actor/3/0.mou" and
                        // "/actor/3/0.frm". Resources.loadFrames leaves its results in static
                        // fields, so they must be copied into the per-id arrays before clearFrames
                        // runs, or the next id would overwrite them.
                        for (int id = 0; id < actors.actorModules.length; id++) {
                            actors.actorModules[id] = Resources.loadModules(new StringBuffer().append("/actor/").append(id)
                                    .append("/0.mou").toString());
                            Resources.loadFrames(new StringBuffer().append("/actor/").append(id).append("/0.frm").toString());
                            actors.actorFrameHeaders[id] = Resources.frameHeaders;
                            actors.actorFrameLengths[id] = Resources.frameLengths;
                            actors.actorFrames[id] = Resources.frames;
                            Resources.clearFrames();
                        }
                        // Actors 15 and 16 get their own fields and images (4 and 2 image files);
                        // id 14 is not loaded by this step.
                        actors.actor15Images = Resources.loadImages("/actor/15", 4);
                        actors.actor15Modules = Resources.loadModules("/actor/15/0.mou");
                        Resources.loadFrames("/actor/15/0.frm");
                        actors.actor15FrameHeaders = Resources.frameHeaders;
                        actors.actor15FrameLengths = Resources.frameLengths;
                        actors.actor15Frames = Resources.frames;
                        Resources.clearFrames();
                        actors.actor16Images = Resources.loadImages("/actor/16", 2);
                        actors.actor16Modules = Resources.loadModules("/actor/16/0.mou");
                        Resources.loadFrames("/actor/16/0.frm");
                        actors.actor16FrameHeaders = Resources.frameHeaders;
                        actors.actor16FrameLengths = Resources.frameLengths;
                        actors.actor16Frames = Resources.frames;
                        Resources.clearFrames();
                        actors.initActors();
                        actors.player.statusEffects = new ObjectList(3);
                        actors.player.attachedEffects = new ObjectList(3);
                        actors.phizStates = new int[5][6];
                        actors.phizImages = Resources.loadImages("/phiz", 1);
                        actors.phizModules = Resources.loadModules("/phiz/0.mou");
                        Resources.loadFrames("/phiz/0.frm");
                        actors.phizFrames = Resources.frames;
                        Resources.clearFrames();
                        loadMenu();
                        dialogImage = Resources.loadImage("/dialog.png");
                        dialogImage1 = Resources.loadImage("/dialog1.png");
                        interfaceModules = Resources.loadModules("/interface/0.mou");
                        Resources.loadFrames("/interface/0.frm");
                        interfaceFrames = Resources.frames;
                        Resources.clearFrames();
                        interfaceImages = Resources.loadImages("/interface", 2);
                        interfaceImage = Resources.loadImage("/interface/2.png");
                        wordImages = Resources.loadImages("/word", 5);
                        stateImages = Resources.loadImages("/state", 24);
                        damageImages = Resources.loadImages("/damage", 4);
                        hitImages = Resources.loadImages("/hit", 3);
                        systemImage = Resources.loadImage("/xitong.png");
                        statusImage = Resources.loadImage("/zhuangtai.png");
                        initInterface();
                        keyImages = Resources.loadImages("/key", 1);
                        keyModules = Resources.loadModules("/key/0.mou");
                        Resources.loadFrames("/key/0.frm");
                        keyFrames = Resources.frames;
                        Resources.clearFrames();
                        // Two frame-index sequences for the key graphics: three entries (frame 1
                        // shown twice), and eight entries (each frame held for four ticks).
                        keyFrameSequences = new byte[][]{{0, 1, 1}, {0, 0, 0, 0, 1, 1, 1, 1}};
                        // Slot tables for three menu layouts, sized 9, 16 and 21; menuItemSlots
                        // below uses 5, 14 and 17.
                        menuSlots = new byte[3][];
                        menuSlots[0] = new byte[9];
                        menuSlots[1] = new byte[16];
                        menuSlots[2] = new byte[21];
                        menuItemSlots = new byte[3][];
                        menuItemSlots[0] = new byte[5];
                        menuItemSlots[1] = new byte[14];
                        menuItemSlots[2] = new byte[17];
                        // The settings store is opened, read at index 1, then closed; readSetting
                        // must fall between ensureSaveOpen and closeSettings.
                        ensureSaveOpen();
                        settingFlag = Resources.readSetting(1);
                        // A stored flag of 1 maps to settingLevel 6, any other value to 0;
                        // sequence 6 repeats this mapping.
                        if (settingFlag == 1) {
                            settingLevel = 6;
                        } else {
                            settingLevel = 0;
                        }
                        Resources.closeSettings();
                    }
                    loadStep++;
                    return;
                }
                // Sequence 0 always ends in state 2.
                setState((byte) 2);
                return;
            case 1:
                if (loadStep < 10) {
                    if (loadStep == 1) {
                        // Earlier resources are released before the menu animation is loaded, to
                        // keep both sets out of memory at once.
                        unloadMenu();
                        menuCartoonModules = Resources.loadModules("/menucartoon/0.mou");
                        Resources.loadFrames("/menucartoon/0.frm");
                        menuCartoonFrames = Resources.frames;
                        // 40 entries over frames 0 to 31; repeated values (12 four times, 25 three
                        // times, 31 at the end) hold those frames for extra ticks.
                        menuCartoonSequence = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 12, 12, 12, 13, 14, 15, 16, 17,
                                18, 19, 20, 21, 22, 23, 24, 25, 25, 25, 26, 27, 28, 29, 30, 31, 30, 31, 31};
                        Resources.clearFrames();
                        menuCartoonImages = Resources.loadImages("/menucartoon", 4);
                    } else if (loadStep == 5) {
                        // Resets the canvas menu cursor, scroll and timer, and the fade, so the
                        // menu opens from its first item and first animation frame.
                        canvas.menuOpen = false;
                        canvas.menuCursor = 0;
                        canvas.menuScroll = 0;
                        canvas.menuTimer = 0;
                        menuCartoonFrame = 0;
                        fadeAlpha = 255;
                        fading = false;
                    } else if (loadStep == 6) {
                        initMenu();
                    }
                    loadStep++;
                    return;
                }
                // The menu sequence always ends in state 19.
                setState((byte) 19);
                return;
            case 2:
                if (loadStep < 10) {
                    if (loadStep == 1) {
                        unloadMenu();
                        // The map is replaced with a new GameMap so nothing from the previous
                        // scene stays in it.
                        map = null;
                        map = new GameMap(this);
                        loadGame();
                        if (sceneId == 6 || sceneId == 10 || sceneId == 15) {
                            // Shift binds more loosely than minus, so this is (sceneId - 5) >> 2:
                            // scene 6 gives 0, scene 10 gives 1, scene 15 gives 2. Other scenes
                            // leave chapter unchanged.
                            chapter = (byte) (sceneId - 5 >> 2);
                        }
                    } else if (loadStep == 3) {
                        loadCity();
                    } else if (loadStep == 5) {
                        if (gameMode == 4) {
                            setupSpecialMode();
                        }
                        // Clears the static transition flag on GameMap after the map and special
                        // mode are set up.
                        GameMap.transitioning = false;
                    } else if (loadStep == 6) {
                        actors.player.setPosition(actors.player.x, 0, actors.player.z);
                        // Offsets of 120 and 160 put the player at the centre of a 240 by 320
                        // view, the size sequence 6 sets.
                        camera.scrollTo(actors.player.x - 120, actors.player.z - 160);
                    } else if (loadStep == 9) {
                        map.resumeWith(actors.player);
                    }
                    loadStep++;
                    return;
                }
                setState((byte) 7);
                return;
            case 3:
                {
                    if (loadStep < 10) {
                        if (loadStep == 1) {
                            KeyInput.reset();
                            map.reset();
                            placeAtSpawn();
                            effects.reset();
                        } else if (loadStep == 2) {
                            // True when Resources.random(100) returns 0 to 9.
                            actors.rareEncounter = Resources.random(100) < 10;
                        } else if (loadStep == 3) {
                            // Save data is read before enemies are cleared and respawned, and
                            // companions are then placed using exitIndex.
                            loadSaveData();
                            actors.clearEnemies();
                            actors.spawnEnemies();
                            actors.placeCompanions(exitIndex);
                        } else if (loadStep == 4) {
                            actors.player.resetState();
                        } else if (loadStep == 5) {
                            // For goal type 2 the entrance and exit indices form the key that
                            // updateMission matches against a progress triple.
                            if (missionActive && missionGoal[0] == 2) {
                                updateMission((byte) 2, new short[]{(short) entranceIndex, (short) exitIndex});
                            }
                        } else if (loadStep == 9) {
                            map.startWith(actors.player);
                        }
                        loadStep++;
                        return;
                    }
                    // Only this sequence sets gameStarted; it also cancels any fade before
                    // entering state 8.
                    gameStarted = true;
                    fading = false;
                    fadeAlpha = 255;
                    setState((byte) 8);
                    return;
                }
            case 4:
                if (loadStep < 10) {
                    if (loadStep == 1) {
                        KeyInput.reset();
                        // The menu animation is dropped only if it was loaded, then a collection
                        // is requested so its memory is freed before new game data is built.
                        if (menuCartoonImages != null) {
                            menuCartoonModules = null;
                            menuCartoonFrames = null;
                            menuCartoonSequence = null;
                            menuCartoonImages = null;
                            Resources.collectGarbage();
                        }
                        // Game data is reset and the scene cleared before enterLevel, placeAtSpawn
                        // and initNewGame run in later steps.
                        resetGameData();
                        clearScene();
                    } else if (loadStep == 3) {
                        enterLevel();
                    } else if (loadStep == 4) {
                        placeAtSpawn();
                        initNewGame();
                    } else if (loadStep == 5) {
                        map.startWith(actors.player);
                    }
                    loadStep++;
                    return;
                }
                setState((byte) 8);
                return;
            case 5:
                if (loadStep < 10) {
                    if (loadStep == 1) {
                        KeyInput.reset();
                        clearScene();
                    } else if (loadStep == 2) {
                        if (sceneId == 6 || sceneId == 10 || sceneId == 15) {
                            chapter = (byte) (sceneId - 5 >> 2);
                        }
                    } else if (loadStep == 4) {
                        if (gameMode == 4) {
                            setupSpecialMode();
                        }
                    } else if (loadStep == 6) {
                        loadCity();
                        placeAtDoor();
                    } else if (loadStep == 8) {
                        // The scene 0 intro and popup 15 play only when the map has not suppressed
                        // them; the suppression flag is then cleared, so it lasts for one load.
                        if (sceneId == 0 && !map.suppressIntro) {
                            startIntro();
                            showPopup(15, 0);
                        }
                        if (map.suppressIntro) {
                            map.suppressIntro = false;
                        }
                    } else if (loadStep == 9) {
                        map.resumeWith(actors.player);
                    }
                    loadStep++;
                    return;
                }
                setState((byte) 7);
                return;
            case 6:
                if (loadStep < 10) {
                    if (loadStep == 1) {
                        // Sequence 6 reapplies the settings mapping, reloads the HUD, and resets
                        // the camera to a 240 by 320 view at the origin before going to state 5.
                        if (settingFlag == 1) {
                            settingLevel = 6;
                        } else {
                            settingLevel = 0;
                        }
                    } else if (loadStep == 3) {
                        clearScene();
                        resetGameData();
                    } else if (loadStep == 5) {
                        loadMenu();
                    } else if (loadStep == 9) {
                        camera.setViewSize(240, 320);
                        camera.scrollTo(0, 0);
                        camera.setOrigin(0, 0);
                    }
                    loadStep++;
                    return;
                }
                setState((byte) 5);
                return;
            case 7:
                if (loadStep < 10) {
                    if (loadStep == 1) {
                        KeyInput.reset();
                        clearScene();
                    } else if (loadStep == 6) {
                        loadCity();
                        placeAtDoor();
                    } else if (loadStep == 9) {
                        map.resumeWith(actors.player);
                    }
                    loadStep++;
                    return;
                }
                setState((byte) 7);
                return;
            case 8:
                if (loadStep < 10) {
                    if (loadStep == 1) {
                        KeyInput.reset();
                        clearScene();
                    } else if (loadStep == 2) {
                        if (sceneId == 6 || sceneId == 10 || sceneId == 15) {
                            chapter = (byte) (sceneId - 5 >> 2);
                        }
                    } else if (loadStep == 4) {
                        if (gameMode == 4) {
                            setupSpecialMode();
                        }
                    } else if (loadStep == 6) {
                        loadCity();
                        // Same as placeAtDoor, except that with a door the player keeps its
                        // current x and z and takes only the facing from the door.
                        if (exitIndex >= 0) {
                            switch (map.doors[map.currentIndex][5]) {
                                case 0:
                                    actors.player.direction = 1;
                                    break;
                                case 1:
                                    actors.player.direction = 0;
                                    break;
                                case 2:
                                    actors.player.direction = 2;
                                    break;
                                case 3:
                                    actors.player.direction = 3;
                                    break;
                                default:
                                    break;
                            }
                            actors.player.setPosition(actors.player.x, 0, actors.player.z);
                        } else {
                            // An entrance row gives x, z and facing; exitIndex is then set to 0,
                            // so later loads take the door branch.
                            actors.player.direction = (byte) entrances[entranceIndex][2];
                            actors.player.setPosition(entrances[entranceIndex][0], 0, entrances[entranceIndex][1]);
                            exitIndex = 0;
                        }
                        ActorManager.updateTile(actors.player);
                        camera.scrollTo(actors.player.x - 120, actors.player.z - 160);
                    } else if (loadStep == 8) {
                        if (sceneId == 0 && !map.suppressIntro) {
                            startIntro();
                            showPopup(15, 0);
                        }
                        if (map.suppressIntro) {
                            map.suppressIntro = false;
                        }
                    } else if (loadStep == 9) {
                        map.resumeWith(actors.player);
                    }
                    loadStep++;
                    return;
                }
                setState((byte) 7);
                break;
            default:
                break;
        }
    }

    // Puts the player in the middle of the current spawn zone and centres the camera on it.
    private void placeAtSpawn() {
        // Spawn rows hold the start at [1], [2], the length at [6] and the orientation at [5].
        // With [5] equal to 0 the player goes to the middle along x (for [1]=100 and [6]=48,
        // x=124); otherwise the middle is taken along z.
        if (map.spawns[map.currentIndex][5] == 0) {
            actors.player.setPosition(map.spawns[map.currentIndex][1] + map.spawns[map.currentIndex][6] / 2, 0, map.spawns[map.currentIndex][2]);
        } else {
            actors.player.setPosition(map.spawns[map.currentIndex][1], 0, map.spawns[map.currentIndex][2] + map.spawns[map.currentIndex][6] / 2);
        }
        // Orientation 3 faces the player the other way.
        actors.player.flipped = map.spawns[map.currentIndex][5] == 3;
        actors.player.setAction((byte) 0, false, true);
        // The camera puts the player one third of the view width from the left edge, or two thirds
        // when flipped. With a 240-wide view that is x-80 or x-160. The top edge is at z-240.
        camera.scrollTo(actors.player.flipped ? actors.player.x - (camera.viewWidth - camera.viewWidth / 3) : actors.player.x - camera.viewWidth / 3, actors.player.z - 240);
    }

    // Puts the player at the door it came through, or at the scene entrance when there is none.
    private void placeAtDoor() {
        if (exitIndex >= 0) {
            // Door orientation 0 and 1 swap to facing 1 and 0, while 2 and 3 keep their value; any
            // other value leaves the facing unchanged.
            switch (map.doors[map.currentIndex][5]) {
                case 0:
                    actors.player.direction = 1;
                    break;
                case 1:
                    actors.player.direction = 0;
                    break;
                case 2:
                    actors.player.direction = 2;
                    break;
                case 3:
                    actors.player.direction = 3;
                    break;
                default:
                    break;
            }
            if (map.doors[map.currentIndex][5] != 0) {
                // Door data is in 24-pixel tiles. With [1]=5 and [6]=2, x is 5*24 + 2*24/2 = 144.
                // With [2]=3, z is 96, or 120 when the orientation is 0 and a further tile is
                // added.
                actors.player.setPosition(map.doors[map.currentIndex][1] * 24 + map.doors[map.currentIndex][6] * 24 / 2, 0, (map.doors[map.currentIndex][2] + 1) * 24);
            } else {
                actors.player.setPosition(map.doors[map.currentIndex][1] * 24 + map.doors[map.currentIndex][6] * 24 / 2, 0, (map.doors[map.currentIndex][2] + 1) * 24 + 24);
            }
        } else {
            actors.player.direction = (byte) entrances[entranceIndex][2];
            actors.player.setPosition(entrances[entranceIndex][0], 0, entrances[entranceIndex][1]);
            exitIndex = 0;
        }
        ActorManager.updateTile(actors.player);
        camera.scrollTo(actors.player.x - 120, actors.player.z - 160);
    }

    /**
     * Calling again while a popup is open replaces it and restarts popupTick; id and param are
     * narrowed to bytes.
     */
    final void showPopup(int id, int param) {
        popupActive = true;
        popupId = (byte) id;
        popupTick = 0;
        popupParam = (byte) param;
    }

    /**
     * Does nothing while confirmBlocked is set; otherwise it clears the previous answer and always
     * targets state 40.
     */
    final void showConfirm(int type, byte unused) {
        if (!confirmBlocked) {
            confirmAnswered = false;
            confirmActive = true;
            confirmType = (byte) type;
            confirmAction = 40;
        }
    }

    // 65536 confirms, 131072 cancels.
    private void updateConfirm() {
        // Only type 0 and type 1 are handled; when neither key was pressed the confirm stays open
        // for the next call.
        switch (confirmType) {
            case 0:
                if (KeyInput.wasPressed(65536)) {
                    confirmActive = false;
                    confirmType = 0;
                    resetCounters();
                    // The current state is pushed so it can be returned to later, except when it
                    // is 40 or 25.
                    if (state != 40 && state != 25) {
                        stateStack.push(state);
                    }
                    setState(confirmAction);
                    return;
                }
                if (KeyInput.wasPressed(131072)) {
                    confirmActive = false;
                    confirmType = 0;
                    confirmAction = 0;
                    return;
                }
                break;
            case 1:
                if (KeyInput.wasPressed(65536)) {
                    // For type 1, holding item 21 means the item is used instead of entering the
                    // target state, and the confirm closes without resetting confirmType.
                    if (findItemSlot((byte) 21) != -1) {
                        useItem((Item) getItem(items, findItemSlot((byte) 21)), findItemSlot((byte) 21));
                        confirmActive = false;
                        return;
                    }
                    confirmActive = false;
                    confirmType = 0;
                    resetCounters();
                    if (state != 40 && state != 25) {
                        stateStack.push(state);
                    }
                    setState(confirmAction);
                    return;
                }
                if (KeyInput.wasPressed(131072)) {
                    confirmActive = false;
                    confirmType = 0;
                    confirmAction = 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Linear search for the first item with this id. As a side effect it stores the found index in
     * the item's slot field. It returns -1 when none matches.
     */
    final byte findItemSlot(byte itemId) {
        for (int i = 0; i < items.size; i++) {
            Item item;
            if ((item = (Item) items.get(i)).id == itemId) {
                item.slot = (byte) i;
                return item.slot;
            }
        }
        return -1;
    }

    /**
     * Returns the first match's count, or 0 when none is held, so an absent item and a zero count
     * look the same.
     */
    final short getItemCount(byte itemId) {
        for (int i = 0; i < items.size; i++) {
            Item item;
            if ((item = (Item) items.get(i)).id == itemId) {
                return item.count;
            }
        }
        return 0;
    }

    private void clearMission() {
        // For goal type 1, the goal item id is at missionGoal[1] and the first matching item is
        // removed from items.
        if (missionGoal[0] == 1 && indexOfItem(missionGoal[1]) != -1) {
            items.removeAt(indexOfItem(missionGoal[1]));
        }
        missionStep = -1;
        missionId = -1;
        missionActive = false;
        missionComplete = false;
        missionNpc = -1;
    }

    // Progress entries are stored in triples starting at index 1; the third value is the counter.
    final void updateMission(byte goalType, short[] values) {
        // Calls are ignored when no goal is loaded or the goal type differs.
        if (missionGoal != null && missionGoal.length != 0 && goalType == missionGoal[0]) {
            // Counts the triples still below target; a zero count at the end marks the mission
            // complete.
            byte remaining = 0;
            switch (goalType) {
                case 0:
                    if (!missionComplete) {
                        // Adds values[2] to the triple keyed by values[0] and values[1]. Example:
                        // a counter of 2 toward a goal of 5 gets +2 and becomes 4, which is still
                        // counted as remaining. Another +2 gives 6, which is clamped back to 5.
                        // Once complete, the loop is skipped and the mission stays complete.
                        for (int i = 1; i < missionProgress.length; i += 3) {
                            if (missionProgress[i] == values[0] && missionProgress[i + 1] == values[1]) {
                                missionProgress[i + 2] += values[2];
                            }
                            if (missionProgress[i + 2] < missionGoal[i + 2]) {
                                remaining++;
                            } else if (missionProgress[i + 2] > missionGoal[i + 2]) {
                                missionProgress[i + 2] = missionGoal[i + 2];
                            }
                        }
                    }
                    break;
                case 1:
                    // Keys on values[0] alone and sets the counter to values[1] instead of adding
                    // to it. Values at or above the target are clamped to the target, so a later
                    // lower value can still drop the mission back to incomplete.
                    for (int i = 1; i < missionProgress.length; i += 3) {
                        if (missionProgress[i] == values[0]) {
                            missionProgress[i + 2] = values[1];
                        }
                        if (missionProgress[i + 2] < missionGoal[i + 2]) {
                            remaining++;
                        } else if (missionProgress[i + 2] >= missionGoal[i + 2]) {
                            missionProgress[i + 2] = missionGoal[i + 2];
                        }
                    }
                    break;
                case 2:
                    if (!missionComplete) {
                        // A matching counter above zero is decremented, and any entry not skipped
                        // sets remaining to 1. For one entry with counter 1, the first matching
                        // call lowers it to 0 and leaves the mission incomplete; the next matching
                        // call finds 0 and completes it.
                        for (int i = 1; i < missionProgress.length; i += 3) {
                            if (missionProgress[i] == values[0] && missionProgress[i + 1] == values[1]) {
                                if (missionProgress[i + 2] <= 0) {
                                    remaining = 0;
                                    continue;
                                }
                                missionProgress[i + 2]--;
                            }
                            remaining = 1;
                        }
                    }
                    break;
                default:
                    break;
            }
            if (remaining == 0) {
                missionComplete = true;
                return;
            }
            missionComplete = false;
        }
    }

    /**
     * Same search as findItemSlot, but it leaves the item's slot field untouched.
     */
    private byte indexOfItem(byte itemId) {
        for (int i = 0; i < items.size; i++) {
            Item item;
            if ((item = (Item) items.get(i)).id == itemId) {
                return (byte) i;
            }
        }
        return -1;
    }
}
