/*
 * Holds the shared state of every screen and, in enterMap, runs one step of input handling. Input
 * is refreshed first, then the method dispatches on the byte lives. That value is what gets pushed
 * onto soundPlayer before a changeState call, so it serves as the current screen number. A screen
 * that can be returned to pushes lives and switches with changeState; leaving it pops the stack
 * and switches back. Each screen moves its own cursor field, reduces it modulo its option count
 * after every key, and hands complex work to helper methods or to updateBoard while input is
 * frozen.
 */
package main;

import javax.microedition.lcdui.Image;

import unnamed.Camera;
import unnamed.Input;
import unnamed.ObjectList;
import unnamed.SendCallback;
import unnamed.StateStack;

/**
 * One instance carries every screen's cursors, tables and images; most fields are package-visible,
 * so the per-screen branches below share them without accessors, and a value one screen leaves
 * behind (cursor, frameCounter, hitTarget, comboCount) is read again by another.
 */
public final class GameState implements SendCallback {

    /**
     * Music player driven through its volume field: 2 plays and 0 mutes, followed by applyVolume,
     * applyState or stop; replay is called when the hidden state ends.
     */
    unnamed.MidiPlayer frameTimer = new unnamed.MidiPlayer();
    /**
     * Canvas whose flags (hidden, locked, hasMount, dirty, messageShown, highlightOn) decide which
     * branch handles input, and which lays out and scrolls the help, about and stage texts.
     */
    GameCanvas context;
    Camera screen;
    /**
     * Stack of screen numbers; a branch pushes lives before opening a sub-screen, and the
     * sub-screen returns with changeState((byte) soundPlayer.pop()).
     */
    StateStack soundPlayer;
    Hud player;
    EventTable battle;
    ScriptRunner actorView;
    /**
     * Compared with 7 to unlock screen 36 and with stepTable entries in screen 24; a negative
     * spawnRates value replaces it when a tile is placed.
     */
    byte energy;
    byte missionId;
    byte subMode;
    byte displayMode;
    byte phase;
    byte subPhase;
    /**
     * The screen number the switch in enterMap selects on; it starts at 0, a screen that takes no
     * input here.
     */
    byte lives = 0;
    boolean comboActive;
    byte difficulty;
    byte pendingState;
    int frameCounter;
    int mapWidth;
    int cursor;
    byte cursorY2;
    byte cursorFlag;
    /**
     * Three-slot result of buildIndexTable or buildAnimTable, unpacked into cursor, frameCounter
     * and mapWidth in that order.
     */
    private int[] cameraOffset = new int[3];
    byte columnIndex;
    private boolean suspended;
    boolean fading;
    /**
     * Inventory list read as a grid of four columns; frameCounter indexes it.
     */
    ObjectList entries = new ObjectList(20);
    /**
     * Card list read as a grid of four columns and twelve rows in screen 16; screen 12 gathers
     * sprites from slices of its first 18 slots.
     */
    ObjectList deckCards = new ObjectList(48);
    private StateStack animator;
    short[] valueList;
    short[][] valueGrid;
    short baseValue;
    short extraValue;
    int tickCount;
    byte[][][] layerData;
    short[][][][] layerTables;
    Image[] frameImages;
    short[] frameIds;
    short[][] frameGroups;
    byte storyStep;
    Image[] iconImages;
    short[][] iconFrames;
    Image iconImage;
    Image[] cardImages;
    byte[][] cardData;
    Image[] spriteImages;
    Image[] arrowImages;
    int actorCount;
    /**
     * Running total of costs spent unlocking tiles in screen 24; requirement type 4 compares it
     * against a threshold times 1000.
     */
    private int dirtyFlags;
    int maxValue = 100;
    byte pendingIndex = -1;
    byte flags;
    private boolean loaded;
    boolean closing;
    byte sceneTimer;
    boolean inputLocked;
    byte difficulty2;
    /**
     * Only the row lengths are used here: the main menu has 6 entries when difficulty2 is 0 and 7
     * when it is 1, so option 6 is reachable only in the second case.
     */
    byte[][] moveTable = {{0, 1, 2, 3, 4, 5}, {0, 1, 2, 3, 4, 5, 6}};
    int damageTotal;
    byte gridX;
    byte gridY;
    boolean hasItem;
    private byte itemIndex;
    byte soundOption;
    private byte lastCursor;
    private boolean animPaused;
    boolean inspecting;
    byte focusRow;
    byte attackFrame;
    byte hurtFrame;
    byte deathFrame;
    boolean isDead;
    Actor activeTile;
    byte dialogLine;
    byte cursorY;
    private byte prevCursorValue;
    private byte prevRow;
    byte[][] enemyTable;
    private byte[][] built;
    byte hitTarget;
    byte comboCount;
    private boolean animStep;
    boolean dirty2;
    short bonusValue;
    boolean confirmOpen;
    boolean menuOpen;
    byte keyState;
    byte lockState;
    /**
     * Set to 0 while a tutorial highlight is showing and back to 255 when it is dismissed in
     * screen 19.
     */
    int alpha = 255;
    boolean paused;
    private byte[][][][] imageMap;
    /**
     * Table of the tile last opened in screen 23 (0 enemyTable, 1 built); it stays -1 until a tile
     * is opened.
     */
    byte activeTab = -1;
    byte colIndex;
    byte prevCol;
    /**
     * Row of imageMap for the unlocked tile; element 0 is its kind and the rest are read in groups
     * of three.
     */
    byte[] actionData;
    /**
     * Copy of actionData made in screen 24, with every third value adjusted according to the kind
     * in element 0.
     */
    int[] actionTimes;
    /**
     * Cursor of the tile last opened in screen 23; cancelling screen 24 restores the previous
     * value from prevCursorValue.
     */
    byte lastCursorValue = -1;
    boolean handReady;
    boolean attacking;
    boolean dragging;
    short[][][][] costTable;
    byte stageIndex;
    byte targetIndex;
    byte unitIndex;
    byte viewIndex;
    byte cycleCount;

    /**
     * Handles one input step. Nothing runs after the outer switch, so every return and break in a
     * branch ends the method.
     */
    @Override
    public final void enterMap() {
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
                frameTimer.replay();
            }
        } else {

            // Screen handling is skipped while paused or fading, and while comboActive is set with
            // difficulty 0; those steps fall to the else branch at the end.
            if ((!comboActive || difficulty != 0) && !paused && !fading) {
                switch (lives) {
                    // Screens 0, 1, 3 and 6 take no input in this method.
                    case 0:
                        break;
                    case 1:
                        break;
                    // Screen 15 only waits for the 0x70020 mask and then returns to the screen
                    // under it on the stack.
                    case 15:
                        if (Input.isPressed(0x70020)) {
                            changeState((byte) soundPlayer.pop());
                        }

                        break;
                    // Screen 2 sets the sound choice: 0x50020 plays at volume 2, while 0x20000
                    // mutes and stores soundOption 1, the same value screen 20 treats as muted.
                    // Both paths go on to screen 4.
                    case 2:

                        if (Input.isPressed(0x50020)) {
                            frameTimer.volume = 2;
                            frameTimer.applyVolume();
                            changeState((byte) 4);
                        } else if (Input.isPressed(0x20000)) {
                            frameTimer.volume = 0;
                            frameTimer.applyVolume();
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

                        // inputLocked marks a confirmation raised by menu option 0 when
                        // difficulty2 is nonzero; 0x10000 accepts it with phase 1 and screen 6,
                        // and 0x20000 only dismisses it.
                        if (inputLocked) {
                            if (Input.isPressed(0x10000)) {
                                phase = 1;
                                inputLocked = false;
                                changeState((byte) 6);
                            } else if (Input.isPressed(0x20000)) {
                                inputLocked = false;
                            }
                        } else {
                            // sceneTimer is the main menu cursor here; both masks are tested in
                            // one step, and the wrap below keeps the result in range.
                            if ((Input.isPressed(0x4010))) {
                                sceneTimer--;
                            }

                            if ((Input.isPressed(0x8040))) {
                                sceneTimer++;
                            }

                            if (Input.isPressed(0x50020)) {
                                // Options 1 to 3 push this screen before opening 20, 21 or 22, so
                                // those screens return here. Options 2 and 3 lay out their text at
                                // width 200 first. Option 4 stops the canvas, and options 0 and 6
                                // start screen 6 with phase 1 or 2.
                                switch (sceneTimer) {

                                    case 0:
                                        if (difficulty2 == 0) {
                                            phase = 1;
                                            changeState((byte) 6);
                                        } else {
                                            inputLocked = true;
                                        }
                                        break;

                                    case 1:

                                        soundPlayer.push(lives);
                                        changeState((byte) 20);
                                        break;

                                    case 2:

                                        context.layoutText(context.helpText, 200);
                                        soundPlayer.push(lives);
                                        changeState((byte) 21);
                                        break;
                                    case 3:
                                        context.layoutText(context.aboutText, 200);
                                        soundPlayer.push(lives);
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
                                        phase = 2;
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
                        sceneTimer = (byte) ((sceneTimer + moveTable[difficulty2].length) % moveTable[difficulty2].length);
                        break;
                    case 7:

                        // Screen 7 input is frozen when a script is active without a mount, or
                        // when paused; && binds tighter than ||, so paused alone is enough. Only
                        // updateBoard runs then.
                        if (ScriptRunner.scriptActive && !context.hasMount || paused) { //操作冻结
                            updateBoard();

                        } else {
                            Hud hud = player;
                            // A negative damageTotal on a flipped hero is turned positive once: −5
                            // becomes |−5|−1 = 4, refreshStatus runs, and the hero takes no input
                            // in that step.
                            if (hud.game.battle.hero.flipped && hud.game.damageTotal < 0) {
                                hud.game.damageTotal = Math.abs(hud.game.damageTotal) - 1;
                                hud.game.refreshStatus();
                            } else {
                                hud.game.battle.hero.handleInput();

                                // While the HUD is fading or the canvas has a mount, 0x40020
                                // raises tapPending and clears dirty, which also keeps the route
                                // block below from running in this step.
                                if ((hud.fading || hud.game.context.hasMount) && Input.isPressed(0x40020)) {
                                    hud.game.context.tapPending = true;
                                    hud.game.context.dirty = false;
                                }
                            }
                        }


                        // When context.dirty is set, the hero is sent to a point. The target is
                        // context.offsetY and context.pageIndex plus the spawn offset, and the
                        // path finder's cells become pixels by cell*scale+12 for x and
                        // cell*scale+18 for y. With scale 24, cell (2, 3) becomes (60, 90).
                        if (context.dirty) {

                            Hero2 hero = battle.hero;
                            int baseX = context.offsetY;
                            int baseY = context.pageIndex;
                            hero.targetX = baseX + hero.spawnConfig.offset.x;
                            hero.targetY = baseY + hero.spawnConfig.offset.y;
                            hero.route =
                                    hero.spawnConfig.spriteSet.pathFinder.find(hero.mapRef, hero.pathMode, hero.targetX, hero.targetY);
                            hero.routeIndex = 0;
                            hero.following = true;
                            // An empty route is replaced by null; a null result from find stays
                            // null, and following is still set in both cases.
                            if (hero.route != null) {
                                if (hero.route.length == 0) {
                                    hero.route = null;
                                    break;
                                }
                                for (int n2 = 0; n2 < hero.route.length; n2++) {
                                    hero.route[n2][0] = hero.route[n2][0] * hero.spawnConfig.spriteSet.scale + 12;
                                    hero.route[n2][1] = hero.route[n2][1] * hero.spawnConfig.spriteSet.scale + 18;
                                }
                            }
                            return;
                        }
                        break;
                    // Screen 8 checks in priority order. A pending negative damageTotal is
                    // converted first. Next, the hero takes controls if no script runs, the game
                    // is not paused and the battle has no pending events. Otherwise a shown
                    // message waits for dismissKeys. Failing all of those, the board updates.
                    case 8:
                        if (battle.hero.flipped && damageTotal < 0) {
                            damageTotal = Math.abs(damageTotal) - 1;
                            refreshStatus();
                            return;
                        }
                        if (!actorView.running && !paused && battle.pendingCount == 0) {
                            battle.hero.handleControls();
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
                    // Screen 10 is a five-entry menu on gridX; once closing is set, it ignores all
                    // input.
                    case 10:
                        if (closing) {
                            break;
                        }
                        if (Input.isPressed(0x1004)) {
                            gridX--;
                        } else if (Input.isPressed(0x2100)) {
                            gridX++;
                        } else if (Input.isPressed(0x50020)) {
                            switch (gridX) {
                                case 0:
                                    // Entry 0 pushes this screen and opens 36 only when energy is
                                    // at least 7 and bit 0 of flags is set; otherwise it calls
                                    // setScreen(34, 0).
                                    if (energy >= 7 && (flags & 0x1) == 1) {
                                        soundPlayer.push(lives);
                                        changeState((byte) 36);
                                    } else {
                                        setScreen(34, 0);
                                    }
                                    break;
                                case 1:
                                    // Entry 1 sets closing when loaded and stops the music if it
                                    // is audible; if not loaded, it calls setScreen(14, 0).
                                    if (loaded) {
                                        closing = true;
                                        if (frameTimer.volume > 0) {
                                            frameTimer.stop();
                                        }
                                    } else {
                                        setScreen(14, 0);
                                    }
                                    break;
                                case 2:

                                    //显示键盘帮助的方法
                                    context.layoutText(context.helpText, 200);
                                    soundPlayer.push(lives);
                                    changeState((byte) 21);
                                    break;
                                case 3:
                                    soundPlayer.push(lives);
                                    changeState((byte) 20);
                                    break;
                                case 4:
                                    soundPlayer.push(lives);
                                    changeState((byte) 42);
                                    break;
                                default:
                                    break;
                            }
                        } else if (Input.isPressed(0x20000)) {
                            // gridX is reset before returning, so the menu reopens on entry 0.
                            gridX = 0;
                            changeState((byte) soundPlayer.pop());
                        }

                        // Wraps over five entries; adding 5 before the modulo maps −1 to 4.
                        gridX = (byte) ((gridX + 5) % 5);

                        // The drawn layer follows the selected entry: gridX 2 draws layer 29.
                        addEffect(15, 16);
                        drawLayer(15, 27 + gridX, 17);
                        break;
                    case 11:

                        // Screen 11 toggles columnIndex between 0 and 1. Leaving restores the
                        // hero's animation, set 0 with its level for sourceKind 0 and set 1 with
                        // clampTo3(tier) for sourceKind 1, then clears state with resetAll before
                        // popping.
                        if (Input.isPressed(0x4010)) {
                            columnIndex--;
                        } else if (Input.isPressed(0x8040)) {
                            columnIndex++;
                        } else if (Input.isPressed(0x20000)) {
                            if (battle.hero.sourceKind == 0) {
                                battle.hero.setAnimation((byte) 0, battle.hero.level);
                            } else if (battle.hero.sourceKind == 1) {
                                battle.hero.setAnimation((byte) 1, Hero2.clampTo3(battle.hero.tier));
                            }
                            resetAll();
                            changeState((byte) soundPlayer.pop());

                        }
                        columnIndex = (byte) ((columnIndex + 2) % 2);
                        break;
                    case 12:

                        // Vertical keys move gridY and reset the canvas equip tab, so the tab
                        // starts from 0 after every row change.
                        if (Input.isPressed(0x1004)) {
                            gridY--;
                            context.equipTab = 0;
                        } else if (Input.isPressed(0x2100)) {
                            gridY++;
                            context.equipTab = 0;
                        } else if (Input.isPressed(0x50020)) {
                            // Each row selects a block of six deckCards slots: row 0 covers 0 to
                            // 6, row 1 covers 6 to 12 and row 2 covers 12 to 18. Screen 16 is
                            // pushed and opened with that selection.
                            switch (gridY) {
                                case 0:
                                    collectSprites(deckCards, 0, 6);
                                    break;
                                case 1:
                                    collectSprites(deckCards, 6, 12);
                                    break;
                                case 2:
                                    collectSprites(deckCards, 12, 18);
                                    break;
                                default:
                                    break;
                            }
                            soundPlayer.push(lives);
                            changeState((byte) 16);
                        } else if (Input.isPressed(0x20000)) {
                            changeState((byte) soundPlayer.pop());
                        }


                        // Wraps over three rows; the layer drawn below counts down from 65, so row
                        // 2 draws layer 63.
                        gridY = (byte) ((gridY + 3) % 3);


                        addEffect(4, 65);

                        drawLayer(4, 53, 65 - gridY);


                        break;
                    // Screen 13 works on the entries grid. A locked canvas only updates the board.
                    // Otherwise the quantity prompt (isDead), a pending move (hasItem) and the
                    // inspect popup (inspecting) take input before plain grid navigation.
                    case 13:

                        if (context.locked) {
                            updateBoard();
                        } else if (inspecting || hasItem || isDead) {
                            if (isDead) {

                                // In the quantity prompt, left and right change bonusValue on a
                                // press or on a repeat with argument 5, so holding the key keeps
                                // counting.
                                if (!Input.isPressed(0x4010) && !Input.isRepeated(0x4010, 5)) {
                                    if (!Input.isPressed(0x8040) && !Input.isRepeated(0x8040, 5)) {
                                        if (Input.isPressed(0x50020)) {

                                            // Confirming sells bonusValue+1 units: with hp 30 and
                                            // bonusValue 2, actorCount rises by 30*3 = 90 and
                                            // consumeItem takes 3. The prompt then closes and
                                            // setScreen(19, 0) is called.
                                            Actor actor = (Actor) entries.get(frameCounter);

                                            actorCount += actor.hp * (bonusValue + 1);

                                            consumeItem(entries, actor, frameCounter, bonusValue + 1);


                                            bonusValue = 0;
                                            isDead = false;
                                            setScreen(19, 0);
                                        } else if (Input.isPressed(0x20000)) {
                                            bonusValue = 0;
                                            isDead = false;
                                        }
                                    } else {
                                        bonusValue++;
                                    }
                                } else {
                                    bonusValue--;
                                }



                                // After any key, bonusValue is wrapped by the actor's speedX when
                                // its category is above 2, and forced to 0 otherwise. With speedX
                                // 5, −1 becomes (−1+5)%5 = 4 and 5 becomes 0. The return skips the
                                // grid recompute below.
                                if (itemAt(entries, frameCounter) != null) {
                                    Actor actor = (Actor) entries.get(frameCounter);
                                    if (categoryOf(actor.moveMode) > 2) {
                                        bonusValue = (short) ((bonusValue + actor.speedX) % actor.speedX);//确认时的价格控制
                                    } else {
                                        bonusValue = 0;
                                    }
                                }
                                return;

                            }
                            // While hasItem is set, handleSelect owns the input for the entries
                            // grid.
                            if (hasItem) {


                                handleSelect(entries, frameCounter);

                                break;
                            }

                            // Categories 4, 5 and 7 and above show a popup with only confirm and
                            // cancel. Category 5 calls setScreen(33, 0), and the others open the
                            // quantity prompt.
                            if (categoryOf(hurtFrame) >= 4 && categoryOf(hurtFrame) != 6) {
                                if (Input.isPressed(0x50020)) {
                                    inspecting = false;

                                    if (categoryOf(hurtFrame) == 5) {
                                        setScreen(33, 0);
                                    } else {
                                        isDead = true;
                                    }
                                } else if (Input.isPressed(0x20000)) {
                                    inspecting = false;
                                }

                                break;
                            }

                            // Other categories show a two-choice popup on deathFrame. Choice 0 on
                            // an unflipped actor needs a free slot from findEntrySlot(27); -1
                            // means there is none, so setScreen(13, 0) is called. Choice 0 on a
                            // flipped actor spawns it as a unit, and choice 1 either sells or, for
                            // category 6, calls setScreen(33, 0).
                            if (Input.isPressed(0x4010)) {
                                deathFrame--;

                            } else if (Input.isPressed(0x8040)) {
                                deathFrame++;
                            } else if (Input.isPressed(0x50020)) {
                                inspecting = false;

                                if (deathFrame == 0) {
                                    Actor actor = (Actor) itemAt(entries, frameCounter);
                                    if (!actor.flipped) {
                                        if (findEntrySlot((byte) 27) != -1) {
                                            hasItem = true;
                                            itemIndex = findEntrySlot((byte) 27);
                                        } else {
                                            setScreen(13, 0);//背包满了
                                        }
                                    } else {
                                        spawnUnit((Actor) itemAt(entries, frameCounter), frameCounter);
                                    }
                                } else {
                                    if (categoryOf(hurtFrame) == 6) {
                                        setScreen(33, 0);
                                    } else {
                                        isDead = true;
                                    }

                                }

                            } else if (Input.isPressed(0x20000)) {
                                hasItem = false;
                                inspecting = false;
                            }

                            // Wraps the popup choice over 0 and 1.
                            deathFrame = (byte) ((deathFrame + 2) % 2);

                            break;
                        }
                        // Vertical movement passes the row count items.length >> 2, which is four
                        // cells per row, to updateCursorPrev and updateCursorNext; those helpers
                        // handle the row and scrolling state.
                        if (Input.isPressed(0x1004)) {
                            updateCursorPrev(cursorY2, entries.items.length >> 2, focusRow, 3, attackFrame);

                            context.equipTab = 0;
                        } else if (Input.isPressed(0x2100)) {
                            updateCursorNext(cursorY2, entries.items.length >> 2, focusRow, 3, attackFrame);
                            context.equipTab = 0;
                        } else if (Input.isPressed(0x4010)) {
                            cursorFlag--;

                            context.equipTab = 0;
                        } else if (Input.isPressed(0x8040)) {
                            cursorFlag++;
                            context.equipTab = 0;
                        } else if (Input.isPressed(0x50020)) {
                            // Confirming a filled cell opens the inspect popup on choice 0 and
                            // stores the actor's moveMode in hurtFrame, which categoryOf
                            // classifies in the branches above; an empty cell calls setScreen(6,
                            // 0).
                            if (itemAt(entries, frameCounter) != null) {
                                Actor actor = (Actor) itemAt(entries, frameCounter);

                                inspecting = true;
                                deathFrame = 0;
                                hurtFrame = actor.moveMode;
                            } else {
                                setScreen(6, 0);
                            }
                        } else if (Input.isPressed(0x20000)) {
                            resetAll();
                            changeState((byte) soundPlayer.pop());
                        }

                        // Wraps the column over four cells; −1 becomes 3.
                        cursorFlag = (byte) ((cursorFlag + 4) % 4);

                        // Cell index is row*4+column: row 2, column 3 gives 11.
                        frameCounter = (byte) ((cursorY2 << 2) + cursorFlag);
                        // Category below 3 draws layer 77, categories 3, 4 and 6 draw layer 62,
                        // and categories 5 and 7 and above draw nothing here.
                        if (inspecting) {
                            if (categoryOf(hurtFrame) < 3) {
                                addEffect(8, 62);
                                drawLayer(8, 6, 77);


                            } else {

                                if (categoryOf(hurtFrame) >= 5 && categoryOf(hurtFrame) != 6) {
                                    break;
                                }

                                addEffect(8, 62);
                                drawLayer(8, 6, 62);
                            }
                        }

                        break;
                    case 14:

                        // Screen 14 gives all input to applyRecipeBonus(1) once dragging has
                        // started.
                        if (dragging) {
                            applyRecipeBonus(1);
                            break;
                        }

                        if (Input.isPressed(0x4010)) {
                            columnIndex--;

                        } else if (Input.isPressed(0x8040)) {
                            columnIndex++;
                        } else if (Input.isPressed(0x1004)) {
                            // Scrolling keeps context.lastKey between 0 and lineCount−8; with 20
                            // lines it stops at 12.
                            if (context.lastKey > 0) {
                                context.lastKey--;
                            }
                        } else if (Input.isPressed(0x2100)) {
                            if (context.lastKey < context.lineCount - 8) {
                                context.lastKey++;
                            }
                        } else if (Input.isPressed(0x50020)) {
                            // Dragging starts only when handReady is set and the column matches
                            // the tab: tab 0 needs column 1 and tab 1 needs column 2.
                            if (handReady && columnIndex != 0 && activeTab == 0 && columnIndex == 1) {
                                dragging = true;
                            }

                            if (handReady && columnIndex != 0 && activeTab == 1 && columnIndex == 2) {
                                dragging = true;
                            }
                        } else if (Input.isPressed(0x20000)) {
                            resetAll();
                            changeState((byte) soundPlayer.pop());
                        }
                        // Wraps the column over three values.
                        columnIndex = (byte) ((columnIndex + 3) % 3);

                        break;
                    case 16:


                        // Screen 16 works like the grid of screen 13 over deckCards, with a fixed
                        // 12 rows, and hands input to handleSelect while a move is pending.
                        if (hasItem) {

                            handleSelect(deckCards, frameCounter);

                            break;

                        }
                        if (Input.isPressed(0x1004)) {
                            updateCursorPrev(cursorY2, 12, focusRow, 3, attackFrame);
                            context.equipTab = 0;
                        } else if (Input.isPressed(0x2100)) {
                            updateCursorNext(cursorY2, 12, focusRow, 3, attackFrame);
                            context.equipTab = 0;
                        } else if (Input.isPressed(0x4010)) {
                            cursorFlag--;
                            context.equipTab = 0;
                        } else if (Input.isPressed(0x8040)) {
                            cursorFlag++;
                            context.equipTab = 0;
                        } else if (Input.isPressed(0x50020)) {
                            if (itemAt(deckCards, frameCounter) == null) {
                                setScreen(6, 0);
                            } else {

                                Actor actor = (Actor) itemAt(deckCards, frameCounter);

                                if (actor.flipped) {

                                    // A flipped card is refused only when its cost exceeds
                                    // energy[0] and it is not alive. Otherwise gridY is saved as
                                    // the target action slot, animPaused marks the card as coming
                                    // from the deck, updateStats previews it, and screen 17 opens.
                                    if (handleSelectCost(actor.moveMode, actor.animSpeed) > battle.hero.energy[0] && !actor.alive) {
                                        setScreen(16, 0);
                                    } else {
                                        lastCursor = gridY;
                                        animPaused = true;
                                        battle.hero.updateStats(gridY, actor);
                                        changeState((byte) 17);
                                    }

                                } else {
                                    // An unflipped card needs a free slot from findEntrySlot(27)
                                    // to start a move; -1 means there is no room.
                                    if (findEntrySlot((byte) 27) != -1) {
                                        hasItem = true;
                                        itemIndex = findEntrySlot((byte) 27);
                                    } else {
                                        setScreen(13, 0);//背包满了
                                    }


                                }
                            }
                        } else if (Input.isPressed(0x20000)) {

                            resetAll();
                            changeState((byte) soundPlayer.pop());
                        }

                        cursorFlag = (byte) ((cursorFlag + 4) % 4);

                        frameCounter = (byte) ((cursorY2 << 2) + cursorFlag);

                        break;
                    case 17:



                        // Screen 17 confirms the swap prepared by screen 16, using the slot, index
                        // and source saved there.
                        if (Input.isPressed(0x50020)) {

                            byte slot = lastCursor;
                            int index = frameCounter;
                            boolean fromDeck = animPaused;
                            Actor temp;
                            Actor equip2;

                            temp = (Actor) battle.hero.actions.get(slot);

                            // From the deck, the chosen card goes into the action slot and the old
                            // action takes the card's deckCards index. The old action is also
                            // written into entries at the card's x, which serves as its entries
                            // index. From entries, the two are swapped directly.
                            if (fromDeck) {

                                equip2 = (Actor) deckCards.get(index);

                                battle.hero.actions.set(equip2, slot);
                                deckCards.set(temp, index);
                                entries.set(temp, equip2.x);
                            } else {

                                equip2 = (Actor) entries.get(index);
                                battle.hero.actions.set(equip2, slot);
                                entries.set(temp, index);
                            }

                            // energy[2] and energy[3] are capped at maxEnergy and maxTime before
                            // advanceFrame, and energy[2] is capped again afterwards.
                            if (battle.hero.energy[2] >= battle.hero.maxEnergy) {
                                battle.hero.energy[2] = battle.hero.maxEnergy;
                            }

                            if (battle.hero.energy[3] >= battle.hero.maxTime) {
                                battle.hero.energy[3] = battle.hero.maxTime;
                            }

                            battle.hero.advanceFrame();


                            if (battle.hero.energy[2] > battle.hero.maxEnergy) {
                                battle.hero.energy[2] = battle.hero.maxEnergy;
                            }

                            // The animation is chosen again for the new equipment in the same way
                            // as screen 11, and the images are rebuilt before the result screen is
                            // chosen.
                            if (battle.hero.sourceKind == 0) {
                                battle.hero.setAnimation((byte) 0, battle.hero.level);
                            } else {
                                battle.hero.setAnimation((byte) 1, Hero2.clampTo3(battle.hero.tier));
                            }

                            battle.hero.refreshImages();

                            // With comboCount 0 the screen returns to the stack's previous screen;
                            // otherwise screen 18 shows first.
                            if (battle.hero.comboCount == 0) {


                                resetAll();
                                changeState((byte) soundPlayer.pop());

                            } else {

                                changeState((byte) 18);
                            }



                            break;
                        } else if (Input.isPressed(0x20000)) {

                            resetAll();
                            changeState((byte) soundPlayer.pop());
                        }
                        break;

                    case 18:

                        // Screen 18 only updates the board while a script runs without a mount;
                        // after that, either key clears state and returns.
                        if (actorView.running && !context.hasMount) { //操作冻结
                            updateBoard();
                        } else if (Input.isPressed(0x50020)) {
                            resetAll();
                            changeState((byte) soundPlayer.pop());
                            break;
                        } else if (Input.isPressed(0x20000)) {

                            resetAll();
                            changeState((byte) soundPlayer.pop());
                        }
                        break;
                    // Screen 19 steps the tutorial on 0x40020, using context.dirY as the stage and
                    // context.dirX as the step within it.
                    case 19:


                        if (Input.isPressed(0x40020)) {
                            if (context.highlightOn) {
                                // With the highlight on, stage 0 dismisses it, counts dirX through
                                // 0, 1 and 2, and then moves to stage 1 at dirX 0. Stage 1 takes
                                // two presses per step. The first shows the highlight at
                                // highlightPositions[dirX], and the second advances dirX, or, at
                                // storyStep 38, starts screen 6 with phase 4.
                                switch (context.dirY) {
                                    case 0:
                                        alpha = 255;
                                        context.highlightOn = false;
                                        context.cursorX = 0;
                                        if (context.dirX < 2) {
                                            context.dirX++;
                                        } else {
                                            context.dirY++;
                                            context.dirX = 0;
                                        }
                                        break;
                                    case 1:
                                        if (animStep) {
                                            if (storyStep != 38) {
                                                context.cursorX = 0;
                                                alpha = 255;
                                                context.dirX++;
                                            } else {
                                                phase = 4;
                                                changeState((byte) 6);
                                            }
                                            context.highlightOn = false;
                                            animStep = false;
                                        } else {
                                            animStep = true;
                                            context.cursorX = (short) context.highlightPositions[context.dirX];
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
                                if (context.dirY == 0) {
                                    context.cursorX = 3;

                                    alpha = 0;
                                    context.highlightOn = true;
                                } else {
                                    context.highlightOn = true;

                                    alpha = 0;
                                    context.cursorX = (short) context.highlightPositions[context.dirX];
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
                            changeState((byte) soundPlayer.pop());
                        }

                        soundOption = (byte) ((soundOption + 2) % 2);

                        if (soundOption == 0) {
                            frameTimer.volume = 2;
                            applyState();
                        } else {
                            frameTimer.volume = 0;
                            frameTimer.stop();
                        }
                        break;


                    case 21:

                        // Screen 21 scrolls the laid-out text, keeping lastKey between 0 and
                        // lineCount−8.
                        if (Input.isPressed(0x1004)) {
                            if (context.lastKey > 0) {
                                context.lastKey--;
                            }
                        } else if (Input.isPressed(0x2100)) {
                            if (context.lastKey < context.lineCount - 8) {
                                context.lastKey++;
                            }
                        } else if (Input.isPressed(0x70020)) {
                            changeState((byte) soundPlayer.pop());

                        }
                        break;

                    case 22:

                        if (Input.isPressed(0x70020)) {
                            changeState((byte) soundPlayer.pop());
                        }
                        break;

                    case 23:
                        // Screen 23 gives all input to applyRecipeBonus(0) once dragging has
                        // started.
                        if (dragging) {
                            applyRecipeBonus(0);
                            break;
                        }

                        // Left and right switch between two tables, 0 for enemyTable and 1 for
                        // built. The wrap runs before setScreenRows so the table passed matches
                        // the new column.
                        if (Input.isPressed(0x4010)) {

                            columnIndex--;


                            columnIndex = (byte) ((columnIndex + 2) % 2);

                            setScreenRows(columnIndex == 0 ? enemyTable : built, 5);
                        } else if (Input.isPressed(0x8040)) {

                            columnIndex++;


                            columnIndex = (byte) ((columnIndex + 2) % 2);

                            setScreenRows(columnIndex == 0 ? enemyTable : built, 5);
                        } else if (Input.isPressed(0x1004)) {

                            // The list length comes from imageMap for the column and group
                            // (missionId−5)>>2, so missionId 13 uses group 2. The helper returns
                            // the new cursor, frameCounter and mapWidth in that order.
                            cameraOffset = buildIndexTable(cursor, imageMap[columnIndex][(missionId - 5) >> 2].length, frameCounter, 5, mapWidth);
                            cursor = cameraOffset[0];
                            frameCounter = cameraOffset[1];
                            mapWidth = cameraOffset[2];
                        } else if (Input.isPressed(0x2100)) {
                            cameraOffset = buildAnimTable(cursor, imageMap[columnIndex][(missionId - 5) >> 2].length, frameCounter, 5, mapWidth);
                            cursor = cameraOffset[0];
                            frameCounter = cameraOffset[1];
                            mapWidth = cameraOffset[2];
                        } else if (Input.isPressed(0x50020)) {

                            // Tile state 0 calls setScreen(1, 0) in table 0 and opens the detail
                            // screen in table 1. State 3 calls setScreen(2, 0). Any other state
                            // depends on whether a tile is already unlocked and waiting
                            // (handReady).
                            switch (getTileState(columnIndex, colIndex, (byte) cursor)) {

                                case 0:
                                    if (columnIndex == 0) {
                                        setScreen(1, 0);
                                    } else {

                                        // The previous tab and cursor are saved in prevRow and
                                        // prevCursorValue before being replaced, so cancelling
                                        // screen 24 can restore them. The tile's text entry 1 is
                                        // laid out at width 170, and a fresh activeTile is created
                                        // before the detail screen is pushed.
                                        dialogLine = 0;
                                        prevCol = colIndex;
                                        prevCursorValue = lastCursorValue;
                                        lastCursorValue = (byte) cursor;
                                        prevRow = activeTab;
                                        activeTab = columnIndex;
                                        context.layoutText(context.stageTexts[activeTab][prevCol][lastCursorValue][1], 170);
                                        activeTile = createEntry();
                                        soundPlayer.push(lives);
                                        changeState((byte) 24);
                                    }
                                    break;

                                case 3:
                                    setScreen(2, 0);
                                    break;
                                default:

                                    if (handReady) {

                                        // While attacking, choosing a different tile checks it
                                        // again and may start dragging; choosing the same tile
                                        // places activeTile.
                                        if (attacking) {
                                            if (prevCol != colIndex || lastCursorValue != cursor || activeTab != columnIndex) {

                                                switch (getTileState(columnIndex, colIndex, (byte) cursor)) {
                                                    case 0:

                                                        setScreen(1, 0);
                                                        break;
                                                    case 3:
                                                        setScreen(2, 0);
                                                        break;
                                                    default:

                                                        cursorY = 1;
                                                        dragging = true;
                                                        break;
                                                }
                                            } else {
                                                byte activeTeam = activeTab;
                                                byte teamIndex = prevCol;
                                                byte idx = lastCursorValue;
                                                activeTile.flipped = true;

                                                // The placed tile's hp comes from its cost: a cost
                                                // of 4 gives 4*5+6 = 26.
                                                activeTile.hp = (short) (handleSelectCost(activeTile.moveMode, activeTile.animSpeed) * 5 + 6);

                                                boolean canPlace;
                                                // Placement fails when addToInventory refuses the
                                                // tile. Otherwise table 0 adds the two costTable
                                                // values to energy[1] and energy[4], and table 1
                                                // adds nothing. Either table consumes one entry when
                                                // the action kind is 1 and marks the cell with state
                                                // 3.
                                                if (!addToInventory(activeTile, 1)) {
                                                    canPlace = false;
                                                } else {
                                                    switch (activeTeam) {
                                                        case 0:
                                                            battle.hero.energy[1] += costTable[activeTeam][teamIndex][idx][0];
                                                            battle.hero.energy[4] += costTable[activeTeam][teamIndex][idx][1];

                                                            if (actionData[0] == 1) {
                                                                entries.removeAt(indexOfTile(actionData[1]));
                                                            }
                                                            enemyTable[teamIndex][idx] = 3;

                                                            // A negative spawn rate sets energy to its
                                                            // magnitude, so −3 gives 3.
                                                            if (spawnRates[teamIndex][idx] < 0) {
                                                                energy = (byte) Math.abs(spawnRates[teamIndex][idx]);
                                                            }

                                                            break;
                                                        case 1:

                                                            if (actionData[0] == 1) {
                                                                entries.removeAt(indexOfTile(actionData[1]));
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
                                                    commitPlacement();
                                                    setScreen(3, 2);

                                                    hitTarget = 0;
                                                    for (int i2 = 0; i2 < enemyTable.length; ++i2) {
                                                        for (int i3 = 0; i3 < enemyTable[i2].length; ++i3) {
                                                            if (enemyTable[i2][i3] == 3) {
                                                                hitTarget++;
                                                            }
                                                        }
                                                    }

                                                    byte enemyBuilt = hitTarget;
                                                    comboCount = 0;
                                                    for (int i2 = 0; i2 < built.length; ++i2) {
                                                        for (int i3 = 0; i3 < built[i2].length; ++i3) {
                                                            if (built[i2][i3] == 3) {
                                                                comboCount++;
                                                            }
                                                        }
                                                    }
                                                    byte ownBuilt = comboCount;

                                                } else if (cycleCount == 3) {
                                                    setScreen(5, 0);
                                                } else {
                                                    setScreen(0, (byte) 40);
                                                }

                                            }

                                        } else {
                                            // A ready tile that is not yet attacking starts
                                            // dragging with cursorY 1.
                                            cursorY = 1;
                                            dragging = true;
                                        }

                                    } else {
                                        dialogLine = 0;
                                        prevCol = colIndex;
                                        prevCursorValue = lastCursorValue;
                                        lastCursorValue = (byte) cursor;
                                        prevRow = activeTab;
                                        activeTab = columnIndex;
                                        context.layoutText(context.stageTexts[activeTab][prevCol][lastCursorValue][1], 170);
                                        activeTile = createEntry();
                                        soundPlayer.push(lives);
                                        changeState((byte) 24);
                                    }
                                    break;

                            }
                        } else if (Input.isPressed(0x20000)) {
                            resetAll();
                            changeState((byte) soundPlayer.pop());
                        }
                        break;
                    case 24:


                        if (Input.isPressed(0x4010)) {
                            dialogLine = 0;
                        } else if (Input.isPressed(0x8040)) {
                            dialogLine = 1;
                        } else if (Input.isPressed(0x1004)) {
                            if (context.lastKey > 0) {
                                context.lastKey--;
                            }
                        } else if (Input.isPressed(0x2100)) {
                            if (context.lastKey < context.lineCount - 8) {
                                context.lastKey++;
                            }
                        } else if (Input.isPressed(0x50020)) {
                            if (dialogLine == 0) {
                                dialogLine = 1;

                            } else if (activeTab != 0 && (activeTab != 1 || getTileState(activeTab, prevCol, lastCursorValue) == 0)) {
                                switch (costTable2[prevCol][lastCursorValue << 1]) {
                                    case 0:
                                        if (battle.hero.energy[0] < costTable2[prevCol][(lastCursorValue << 1) + 1]) {
                                            setScreen(1, 0);
                                        } else if (energy < stepTable[prevCol][lastCursorValue << 1]) {
                                            setScreen(40, 0);
                                        }
                                        break;
                                    case 1:
                                        if (energy < costTable2[prevCol][(lastCursorValue << 1) + 1]) {
                                            setScreen(1, 0);
                                        }
                                        break;

                                    case 2:
                                        if (battle.maxCombo < costTable2[prevCol][(lastCursorValue << 1) + 1] * 10) {
                                            setScreen(1, 0);
                                        } else if (energy < stepTable[prevCol][lastCursorValue << 1]) {
                                            setScreen(40, 0);
                                        }
                                        break;
                                    case 3:
                                        if (actorCount < costTable2[prevCol][(lastCursorValue << 1) + 1] * 1000) {
                                            setScreen(1, 0);
                                        } else if (energy < stepTable[prevCol][lastCursorValue << 1]) {
                                            setScreen(40, 0);
                                        }
                                        break;
                                    case 4:
                                        if (dirtyFlags < costTable2[prevCol][(lastCursorValue << 1) + 1] * 1000) {
                                            setScreen(1, 0);
                                        } else if (energy < stepTable[prevCol][lastCursorValue << 1]) {
                                            setScreen(40, 0);
                                        }
                                        break;
                                    case 5:
                                        if (hitTarget < costTable2[prevCol][(lastCursorValue << 1) + 1]) {
                                            setScreen(1, 0);
                                        } else if (energy < stepTable[prevCol][lastCursorValue << 1]) {
                                            setScreen(40, 0);
                                        }
                                        break;
                                    case 6:
                                        if (comboCount < costTable2[prevCol][(lastCursorValue << 1) + 1]) {
                                            setScreen(1, 0);
                                        } else if (energy < stepTable[prevCol][lastCursorValue << 1]) {
                                            setScreen(40, 0);
                                        }
                                        break;
                                    case 7:
                                        // Type 7 sums two percentages with integer division:
                                        // hitTarget 23 and comboCount 18 give 23*100/46 +
                                        // 18*100/36 = 50+50 = 100.
                                        if (hitTarget * 100 / 46 + comboCount * 100 / 36 < costTable2[prevCol][(lastCursorValue << 1) + 1]) {
                                            setScreen(1, 0);
                                        } else if (energy < stepTable[prevCol][lastCursorValue << 1]) {
                                            setScreen(40, 0);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            } else if (actorCount >= costTable[activeTab][prevCol][lastCursorValue][costTable[activeTab][prevCol][lastCursorValue].length - 1]) {

                                if (activeTab == 0) {
                                    enemyTable[prevCol][lastCursorValue] = 2;
                                } else {
                                    built[prevCol][lastCursorValue] = 2;
                                }
                                handReady = true;
                                attacking = false;
                                actionData = null;
                                actionData = imageMap[activeTab][colIndex][lastCursorValue];


                                // actionTimes copies the row with element 0 as the kind. For kinds
                                // 0 and 1, every third value from index 3 becomes 0; kind 2
                                // multiplies it by 100, so a 7 becomes 700. Any other kind leaves
                                // everything after element 0 at 0.
                                actionTimes = null;
                                actionTimes = new int[actionData.length];
                                actionTimes[0] = actionData[0];

                                for (int i2 = 1; i2 < actionTimes.length; ++i2) {
                                    switch (actionData[0]) {
                                        case 0:
                                            if (i2 % 3 == 0) {
                                                actionTimes[i2] = 0;
                                            } else {
                                                actionTimes[i2] = actionData[i2];
                                            }
                                            break;
                                        case 1:
                                            if (i2 % 3 == 0) {
                                                actionTimes[i2] = 0;
                                            } else {
                                                actionTimes[i2] = actionData[i2];
                                            }
                                            break;
                                        case 2:
                                            if (i2 % 3 == 0) {
                                                actionTimes[i2] = (short) (actionData[i2] * 100);
                                            } else {
                                                actionTimes[i2] = actionData[i2];
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }



                                // The cost moves from actorCount into dirtyFlags, so dirtyFlags
                                // keeps the total spent for requirement type 4.
                                actorCount -= costTable[activeTab][prevCol][lastCursorValue][costTable[activeTab][prevCol][lastCursorValue].length - 1];

                                dirtyFlags += costTable[activeTab][prevCol][lastCursorValue][costTable[activeTab][prevCol][lastCursorValue].length - 1];

                                setScreen(0, 0);

                                // For kind 1, the first value of each triple becomes a new entry,
                                // paired with its getEntryValue.
                                if (actionData[0] == 1) {
                                    for (int i2 = 1; i2 < actionData.length; i2 += 3) {
                                        addEntry((byte) 1, new short[] {(short) actionData[i2], getEntryValue(actionData[i2])});
                                    }
                                }

                                resetAll();
                                // The loop runs lastPop+1 times, here once, clearing the top stack
                                // slot and dropping it before the pop. With a stack ending in X
                                // and 23, it discards 23 and returns to X, past screen 23.
                                int lastPop = 0;

                                StateStack stack = soundPlayer;

                                // 丢弃状态栈顶
                                for (int i3 = 0; i3 <= lastPop; ++i3) {
                                    stack.buffer[stack.top] = 0;
                                    --stack.top;
                                }


                                changeState((byte) soundPlayer.pop());

                            } else {
                                setScreen(17, 0);
                            }

                        } else if (Input.isPressed(0x20000)) {
                            // Cancelling restores the tab and cursor saved when the tile was
                            // opened, then returns.
                            lastCursorValue = prevCursorValue;
                            activeTab = prevRow;
                            changeState((byte) soundPlayer.pop());
                        }

                        break;
                    case 25:


                        // dirty2 switches screen 25, and screen 40 below, from list input to
                        // confirmation input.
                        if (!dirty2) {
                            handleListInput();
                        } else {
                            handleConfirmInput();
                        }

                        break;
                    case 26:


                        // Screen 26's confirmation toggles cursor over 0 and 1. Yes (0) with at
                        // least 100 actorCount flips the selected card and spends 100; below that,
                        // setScreen(17, 0) is called. The cursor is reset to 0 after any answer.
                        if (confirmOpen) {

                            if (Input.isPressed(0x4010)) {
                                cursor--;
                            } else if (Input.isPressed(0x8040)) {
                                cursor++;
                            } else if (Input.isPressed(0x50020)) {
                                confirmOpen = false;
                                if (cursor == 0) {
                                    if (actorCount >= 100) {
                                        Actor actor = (Actor) itemAt(deckCards, frameCounter);
                                        actor.flipped = true;
                                        actorCount -= 100;
                                        setScreen(9, 0);
                                    } else {
                                        setScreen(17, 0);
                                    }
                                }
                                cursor = 0;
                            } else if (Input.isPressed(0x20000)) {
                                confirmOpen = false;
                                cursor = 0;
                            }

                            cursor = (cursor + 2) % 2;

                        } else {
                            updatePanelInput();
                        }
                        break;

                    case 27:

                        // Screens 27, 29, 32 and 34 only update the board while the canvas is
                        // locked.
                        if (context.locked) { //操作冻结
                            updateBoard();
                        } else {
                            updateActions();
                        }
                        break;
                    case 28:


                        // Screen 28 sends input to the menu while menuOpen is set, and to the HUD
                        // otherwise.
                        if (menuOpen) {
                            updateMenuSelection();
                        } else {

                            updateHud();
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
                        // Screen 30 takes no input while comboActive is set.
                        if (comboActive) {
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

                            updateBattleInput();
                        }
                        break;

                    case 33:
                        updateHandInput();
                        break;
                    case 34:

                        if (context.locked) { //操作冻结
                            updateBoard();
                        } else if (Input.isPressed(0x70020)) {
                            changeState((byte) soundPlayer.pop());
                        }
                        break;
                    case 35:
                        handleAction();
                        break;
                    case 36:
                        handleConfirm();
                        break;
                    case 37:

                        moveOption();
                        break;
                    case 38:
                        if (dirty2) {
                            purchase();
                        } else {

                            moveSelection();
                        }
                        break;
                    case 39:
                        toggleTile();
                        break;
                    case 40:

                        if (dirty2) {
                            handleConfirmInput();
                        } else {
                            handleListInput();
                        }
                        break;

                    case 43:
                        // Screen 43 returns on either of the two masks.
                        if (Input.isPressed(0x10000) || Input.isPressed(0x20000)) {
                            changeState((byte) soundPlayer.pop());
                        }
                        break;

                    case 42:


                        // Screen 42 accepts with phase 6 and screen 6, resetting gridX first, or
                        // returns on 0x20000.
                        if (Input.isPressed(0x10000)) {
                            gridX = 0;

                            phase = 6;
                            changeState((byte) 6);
                        } else if (Input.isPressed(0x20000)) {
                            changeState((byte) soundPlayer.pop());
                        }
                        break;
                    default:
                        break;
                }
            } else {


                // Paused or combo-blocked steps do nothing; a fading step calls resetAll2.
                if (fading) {
                    resetAll2();
                }
            }
        }
    }

}
