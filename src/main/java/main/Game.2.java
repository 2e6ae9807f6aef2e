/*
 * Holds the shared state of one running game (cursors, selection flags, card lists, coin count,
 * map and cost tables) and turns each frame's key input into changes of that state. update() is
 * the per-frame entry point. It first polls or clears unnamed.KeyInput, then lets an open quit
 * prompt take all input, and otherwise switches on actionCode to one branch per screen. Each
 * branch moves its own cursor, wraps it into range, and on confirm either changes collaborators
 * (hero, canvas, card lists) or calls setState to pick the next branch. Rejected actions go
 * through setTimer with a numeric code. Cancel paths mostly call resetAll and then setState with
 * the value returned by soundPlayer.choose().
 */
package main;

import javax.microedition.lcdui.Image;

import unnamed.CardList;
import unnamed.InputHandler;
import unnamed.Sound;
import unnamed.TextRenderer;

/**
 * Implements unnamed.Tickable. Almost every field has package access, so the canvas, map and
 * effect objects can read and write the same cursor and flag values that update() changes.
 */
public final class Game implements unnamed.Tickable {
    /**
     * Sound object whose state field update() sets to 2 or 0 before calling reset, pause or cancel
     * on it, as in states 2, 10 and 20.
     */
    Sound sound = new Sound();

    GameCanvas canvas;

    TextRenderer renderer;

    /**
     * Despite its type, the code uses this object in two ways: play(actionCode) runs just before
     * most forward state changes, and choose() returns the state number that every cancel path
     * passes to setState.
     */
    InputHandler soundPlayer;
    CityMap animator;

    EntityList cityScreen;

    Effects controller;

    Hud board;

    /**
     * Gate value: state 9 needs it above 3 for its first four entries and states 9 and 10 need at
     * least 7 for their chained entries. A successful placement on layer 0 in state 23 sets it to
     * the absolute value of a negative penalties entry.
     */
    byte cursor;
    byte phase;
    byte cursorIndex;
    byte cameraX;
    byte cameraY;
    /**
     * Selects the branch of update's switch. It starts at 0, and 0 returns at once, so no input is
     * handled until another value is stored here.
     */
    byte actionCode = 0;
    byte cursorRow;
    boolean isConfirmed;
    byte cursorCol;
    /**
     * Linear index of the selected cell. Grid screens compute it as (gridRow << 2) + gridColumn,
     * four cells per row. State 23 instead takes it from the array that the index-stepping helpers
     * return.
     */
    int cellIndex;
    int scrollY;
    int colIndex2;
    private byte gridRow;
    byte gridColumn;
    /**
     * Holds the last three-value result of stepBackIndices or stepForwardIndices, read as column,
     * cell index and scroll offset. The initial array is replaced by the returned one on the first
     * step.
     */
    private int[] columnCounts = new int[3];
    byte choiceIndex;
    boolean confirmActive;
    byte difficulty2;
    /**
     * The player's card list with capacity 20. State 13 derives its row count from
     * hand.items.length >> 2, so with 20 entries it has 5 rows of four.
     */
    CardList hand = new CardList(20);
    /**
     * Second card list with capacity 48. States 12 and 27 fill ranges of it with fillRange before
     * the grid screens 16, 26 and 28 read it by cellIndex.
     */
    CardList battleList = new CardList(48);

    Image[] bgImages;

    short[] stateTable;
    short[][] flagTable;

    short animFrame;
    short bonusPoints;
    int menuLength;
    byte[][][] mapLayers;
    Image[] uiImages;
    byte animIndex;
    short[] isBattleOver;
    short[][] cellScores;
    byte pathStep;
    Image[] iconImages;
    Image[] enemyImages;
    Image[] cellType;
    Image background2;
    Image[] effectImages;
    int coins;
    int maxCounter = 100;
    byte cardStep = 0;
    byte lastCard = -1;

    byte chainCount;

    private boolean dirty2;

    boolean animating;

    byte menuIndex;

    boolean isSubMenuOpen;

    byte menuMode;

    boolean isMovingUp;

    boolean isRepeating;

    /**
     * Frame counter for the scroll in state 5. It starts at 10 and is set to -1 on every move. It
     * then counts up to canvas.lineSpacing, and input is blocked until it gets there.
     */
    int frameDelay = 10;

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

    byte completedCellsSecond;

    private boolean finished;

    boolean cardPlaced;

    short chargeCount;

    boolean isHolding;

    boolean isEquipping;

    private byte equipIndex;

    byte[] pathCells;

    byte pathLength;

    boolean isMovingLeft;

    boolean isMovingRight;
    /**
     * Frame counter for the slide in state 29. Its start value 4 equals the limit, so the first
     * visit accepts input at once. A move resets it to -1, which blocks confirm and further moves
     * for five frames.
     */
    byte difficulty = 4;

    byte laneIndex;
    byte cellIndexLinear;
    boolean isLocked;

    /**
     * Fade value that state 19 switches between 255 and 0 as it steps through its scene pages.
     */
    int alpha = 255;

    boolean canSave;

    byte hpValue;

    byte mpValue;
    private byte[][][][] tileFlags;

    /**
     * Layer of the chosen map cell, -1 until state 23 copies choiceIndex into it. It indexes
     * canvas.spriteFrames, so it must be 0 or 1 before hasTarget leads state 9 to read it.
     */
    byte activeLayer = -1;

    byte cellX;

    byte focusCol;

    byte[] currentScript;

    /**
     * Column of the chosen map cell, -1 until state 23 copies colIndex2 into it. The previous
     * value is first saved in prevCol.
     */
    byte colIndex = -1;

    boolean hasTarget;

    boolean applyFlag;

    boolean abandonOpen;

    short[][][][] costTable;

    byte pendingRow;

    byte mode;

    /** Dispatches key input to the handler of the current game state. */
    public final void update() {
        // Input is sampled once per frame. When polling is off, any held state is cleared instead,
        // so no key counts as pressed this frame.
        if (unnamed.KeyInput.polling) {
            unnamed.KeyInput.poll();
        } else {
            unnamed.KeyInput.clear();
        }
        // While the quit prompt is open it takes all input. Only mask 131072 closes it, and that
        // also cancels sound. Every other key is dropped and the state switch never runs.
        if (canvas.quitPrompt) {
            if (unnamed.KeyInput.isPressed(131072)) {
                canvas.quitPrompt = false;
                sound.cancel();
            }
            return;
        }
        // The per-state dispatch runs only when no fade or confirm prompt is pending and the game
        // is not in the confirmed state with cursorCol at 0. Otherwise control falls to the end,
        // where an open confirm prompt is answered.
        if ((!isConfirmed || cursorCol != 0) && !canSave && !confirmActive) {
            switch (actionCode) {
                // These states accept no key input in this method.
                case 0:
                case 1:
                case 3:
                case 6:
                    return;
                case 2:
                    // Both keys lead to state 4. They differ only in the sound state (2 or 0) and
                    // in setting optionIndex to 1, which state 20 later reads as its sound toggle.
                    if (unnamed.KeyInput.isPressed(327712)) {
                        sound.state = 2;
                        sound.reset();
                        setState((byte) 4);
                    } else if (unnamed.KeyInput.isPressed(131072)) {
                        sound.state = 0;
                        sound.reset();
                        optionIndex = 1;
                        setState((byte) 4);
                    }
                    break;
                case 4:
                    // Mask -1 matches any key, so any press moves on to state 5.
                    if (unnamed.KeyInput.isPressed(-1)) {
                        setState((byte) 5);
                    }
                    break;
                case 5:
                    // While the sub-menu is open, only its two choices are handled. The mask 65536
                    // starts state 6 with cameraY 1, and 131072 just closes the sub-menu and keeps
                    // the current state.
                    if (isSubMenuOpen) {
                        if (unnamed.KeyInput.isPressed(65536)) {
                            cameraY = 1;
                            isSubMenuOpen = false;
                            setState((byte) 6);
                        } else if (unnamed.KeyInput.isPressed(131072)) {
                            isSubMenuOpen = false;
                        }
                    } else {
                        // The up and down tests are separate ifs, so both can fire in one frame
                        // and cancel out. Each move sets frameDelay to -1 and records the
                        // direction for the scroll drawing.
                        if (unnamed.KeyInput.isPressed(16400) && !isRepeating) {
                            --menuIndex;
                            frameDelay = -1;
                            isMovingUp = true;
                            System.out.println("menuIndex = " + menuIndex);
                        }

                        if (unnamed.KeyInput.isPressed(32832) && !isRepeating) {
                            ++menuIndex;
                            frameDelay = -1;
                            isMovingUp = false;
                            System.out.println("menuIndex = " + menuIndex);
                        }

                        // ignore navigation until the scroll animation has finished
                        if (frameDelay < canvas.lineSpacing) {
                            // With lineSpacing 10, a press leaves frameDelay at -1. It then takes
                            // 11 frames of increments to reach 10, and isRepeating stays true over
                            // all of them. The confirm check below comes after this step, so it is
                            // blocked on the press frame too.
                            ++frameDelay;
                            isRepeating = true;
                        } else {
                            isRepeating = false;
                        }

                        if (unnamed.KeyInput.isPressed(327712) && !isRepeating) {
                            switch (menuIndex) {
                                case 0:
                                    // Item 0 behaves differently by menuMode: mode 0 enters state
                                    // 6 at once, and any other mode first opens the sub-menu
                                    // handled above.
                                    if (menuMode == 0) {
                                        cameraY = 1;
                                        setState((byte) 6);
                                    } else {
                                        isSubMenuOpen = true;
                                    }
                                    break;
                                case 1:
                                    soundPlayer.play(actionCode);
                                    setState((byte) 20);
                                    break;
                                case 2:
                                    // The help and about texts are wrapped to width 200 before
                                    // switching, so the text states can scroll by
                                    // canvas.messageLine over the wrapped segments.
                                    canvas.wrapText(canvas.helpText, 200);
                                    soundPlayer.play(actionCode);
                                    setState((byte) 21);
                                    break;
                                case 3:
                                    canvas.wrapText(canvas.aboutText, 200);
                                    soundPlayer.play(actionCode);
                                    setState((byte) 22);
                                    break;
                                case 4:
                                    canvas.returnToTitle();
                                    break;
                                case 5:
                                    canvas.openUrl("http://portal.example");
                                    break;
                                case 6:
                                    cameraY = 2;
                                    setState((byte) 6);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    // Java's % keeps the sign of a negative operand, so the length is added before
                    // the modulo. With 7 items in mode 1, -1 becomes 6. Mode 0 wraps over all
                    // items but the last, so there -1 becomes 5 and the last item is never
                    // reachable.
                    if (menuMode == 1) {
                        menuIndex = (byte) ((menuIndex + canvas.menuItems.length) % canvas.menuItems.length);
                    } else {
                        menuIndex = (byte) ((menuIndex + canvas.menuItems.length - 1) % (canvas.menuItems.length - 1));
                    }
                    break;
                case 7:
                    // && binds tighter than ||, so this reads (skipEnabled && !dialogDone) ||
                    // canSave. While either holds, the frame goes to handleConfirm and the map's
                    // own input check is skipped.
                    if (Hud.skipEnabled && !canvas.dialogDone || canSave) {
                        handleConfirm();
                        return;
                    }
                    animator.checkInput();
                    return;
                case 8:
                    // The hero takes actions only when the board is idle, no save is pending and
                    // controller has no pending entries. Otherwise pending text must be
                    // acknowledged with canvas.confirmKeys before handleConfirm resumes.
                    if (!board.busy && !canSave && controller.pendingCount == 0) {
                        if (!isLocked) {
                            controller.hero.updateActions();
                        }
                    } else if (canvas.textPending) {
                        if (unnamed.KeyInput.isPressed(canvas.confirmKeys)) {
                            canvas.textPending = false;
                        }
                    } else {
                        handleConfirm();
                    }
                    break;
                case 9:
                    if (unnamed.KeyInput.isPressed(16400)) {
                        --levelIndex;
                    } else if (unnamed.KeyInput.isPressed(32832)) {
                        ++levelIndex;
                    } else if (unnamed.KeyInput.isPressed(262176)) {
                        // Entries 0 to 3 each need cursor above 3, and entry 4 needs cursor at
                        // least 7 with an odd chainCount. A failed check calls setTimer(34, 0) and
                        // the state stays the same.
                        switch (levelIndex) {
                            case 0:
                                if (cursor > 3) {
                                    soundPlayer.play(actionCode);
                                    setState((byte) 11);
                                } else {
                                    setTimer(34, 0);
                                }
                                break;
                            case 1:
                                if (cursor > 3) {
                                    soundPlayer.play(actionCode);
                                    setState((byte) 12);
                                } else {
                                    setTimer(34, 0);
                                }
                                break;
                            case 2:
                                if (cursor > 3) {
                                    soundPlayer.play(actionCode);
                                    setState((byte) 13);
                                } else {
                                    setTimer(34, 0);
                                }
                                break;
                            case 3:
                                if (cursor > 3) {
                                    // Before entering state 14 with a target set, the row of the
                                    // chosen map cell is drawn from spriteFrames at width 170,
                                    // using activeLayer, focusCol and colIndex.
                                    if (hasTarget) {
                                        canvas.drawTileRow(canvas.spriteFrames[activeLayer][focusCol][colIndex][1], 170);
                                    }

                                    soundPlayer.play(actionCode);
                                    setState((byte) 14);
                                } else {
                                    setTimer(34, 0);
                                }
                                break;
                            case 4:
                                if (cursor >= 7 && (chainCount & 1) == 1) {
                                    soundPlayer.play(actionCode);
                                    setState((byte) 37);
                                } else {
                                    setTimer(34, 0);
                                }
                                break;
                            default:
                                break;
                        }
                    } else if (unnamed.KeyInput.isPressed(131072)) {
                        // Cancel resets the highlighted entry to 0, so the list opens at the top
                        // on the next visit.
                        levelIndex = 0;
                        setState((byte) soundPlayer.choose());
                    }

                    // Adding 5 before the modulo keeps the index in 0 to 4 after a single step
                    // either way; from 0 a step back gives 4.
                    levelIndex = (byte) ((levelIndex + 5) % 5);
                    return;
                case 10:
                    // While animating is set, this state ignores keys and only breaks out of the
                    // switch.
                    if (!animating) {
                        if (unnamed.KeyInput.isPressed(4100)) {
                            --shopIndex;
                        } else if (unnamed.KeyInput.isPressed(8448)) {
                            ++shopIndex;
                        } else if (unnamed.KeyInput.isPressed(327712)) {
                            switch (shopIndex) {
                                case 0:
                                    if (cursor >= 7 && (chainCount & 1) == 1) {
                                        soundPlayer.play(actionCode);
                                        setState((byte) 36);
                                    } else {
                                        setTimer(34, 0);
                                    }
                                    break;
                                case 1:
                                    // Entry 1 only starts when dirty2 is set. It then sets
                                    // animating, which blocks this state's input from the next
                                    // frame on, and pauses sound if it is playing.
                                    if (dirty2) {
                                        animating = true;
                                        if (sound.state > 0) {
                                            sound.pause();
                                        }
                                    } else {
                                        setTimer(14, 0);
                                    }
                                    break;
                                case 2:
                                    canvas.wrapText(canvas.helpText, 200);
                                    soundPlayer.play(actionCode);
                                    setState((byte) 21);
                                    break;
                                case 3:
                                    soundPlayer.play(actionCode);
                                    setState((byte) 20);
                                    break;
                                case 4:
                                    soundPlayer.play(actionCode);
                                    setState((byte) 44);
                                    break;
                                default:
                                    break;
                            }
                        } else if (unnamed.KeyInput.isPressed(131072)) {
                            shopIndex = 0;
                            setState((byte) soundPlayer.choose());
                        }

                        // The highlight is refreshed every frame after wrapping, so it follows the
                        // cursor: shopIndex 2 marks cell index 29 (27 + 2) in group 15.
                        shopIndex = (byte) ((shopIndex + 5) % 5);
                        setCell(15, 16);
                        setCellIndexed(15, 27 + shopIndex, 17);
                        return;
                    }
                    break;
                case 11:
                    if (unnamed.KeyInput.isPressed(16400)) {
                        --choiceIndex;
                    } else if (unnamed.KeyInput.isPressed(32832)) {
                        ++choiceIndex;
                    } else if (unnamed.KeyInput.isPressed(131072)) {
                        // Cancel reloads the combo for the hero's current form before leaving.
                        // Form 0 uses tier and form 1 uses rank limited by Hero.clampToThree;
                        // other forms load nothing.
                        if (controller.hero.form == 0) {
                            controller.hero.loadCombo((byte) 0, controller.hero.tier);
                        } else if (controller.hero.form == 1) {
                            controller.hero.loadCombo((byte) 1, Hero.clampToThree(controller.hero.rank));
                        }

                        resetAll();
                        setState((byte) soundPlayer.choose());
                    }

                    choiceIndex = (byte) ((choiceIndex + 2) % 2);
                    return;
                case 12:
                    if (unnamed.KeyInput.isPressed(4100)) {
                        --lastRow;
                        canvas.scrollOffset = 0;
                    } else if (unnamed.KeyInput.isPressed(8448)) {
                        ++lastRow;
                        canvas.scrollOffset = 0;
                    } else if (unnamed.KeyInput.isPressed(327712)) {
                        // Each row selects six entries of battleList: 0 to 5, 6 to 11 or 12 to 17,
                        // read as [start, end). State 16 then works on the list filled here.
                        switch (lastRow) {
                            case 0:
                                fillRange(battleList, 0, 6);
                                break;
                            case 1:
                                fillRange(battleList, 6, 12);
                                break;
                            case 2:
                                fillRange(battleList, 12, 18);
                                break;
                            default:
                                break;
                        }

                        soundPlayer.play(actionCode);
                        setState((byte) 16);
                    } else if (unnamed.KeyInput.isPressed(131072)) {
                        setState((byte) soundPlayer.choose());
                    }

                    lastRow = (byte) ((lastRow + 3) % 3);
                    setCell(4, 65);
                    // Highlight row for the list, counted downward from 65; lastRow 2 marks index
                    // 63.
                    setCellIndexed(4, 55, 65 - lastRow);
                    return;
                case 13:
                    // Once the canvas scene has ended, every key goes to handleConfirm and this
                    // screen's own input is skipped.
                    if (canvas.sceneEnded) {
                        handleConfirm();
                        return;
                    }

                    // State 13 has four sub-modes chosen by flags. Browsing when actionMenuOpen,
                    // identifyOpen and sellOpen are all false, an action choice when
                    // actionMenuOpen is set, identifying through updateIdentifyPrompt, and a charge
                    // count when sellOpen is set.
                    if (!actionMenuOpen && !identifyOpen && !sellOpen) {
                        if (unnamed.KeyInput.isPressed(4100)) {
                            // The row count passed is hand.items.length >> 2 because each row
                            // holds four cells; gridColumn is the column within the row.
                            stepBackPosition(gridRow, hand.items.length >> 2, gridViewRow, 3, gridScroll);
                            canvas.scrollOffset = 0;
                        } else if (unnamed.KeyInput.isPressed(8448)) {
                            stepForwardPosition(gridRow, hand.items.length >> 2, gridViewRow, 3, gridScroll);
                            canvas.scrollOffset = 0;
                        } else if (unnamed.KeyInput.isPressed(16400)) {
                            --gridColumn;
                            canvas.scrollOffset = 0;
                        } else if (unnamed.KeyInput.isPressed(32832)) {
                            ++gridColumn;
                            canvas.scrollOffset = 0;
                        } else if (unnamed.KeyInput.isPressed(327712)) {
                            // An empty cell calls setTimer(6, 0). Otherwise the card's kind is
                            // stored in cellKind and the action choice opens on its first entry.
                            if (getItem(hand, cellIndex) != null) {
                                Card card = (Card) getItem(hand, cellIndex);
                                actionMenuOpen = true;
                                actionIndex = 0;
                                cellKind = card.kind;
                            } else {
                                setTimer(6, 0);
                            }
                        } else if (unnamed.KeyInput.isPressed(131072)) {
                            resetAll();
                            setState((byte) soundPlayer.choose());
                        }

                        // Wrap the column, then rebuild the linear index: gridRow 2 and gridColumn
                        // -1 give gridColumn 3 and cellIndex 11.
                        gridColumn = (byte) ((gridColumn + 4) % 4);
                        cellIndex = (byte) ((gridRow << 2) + gridColumn);
                        if (actionMenuOpen) {
                            // The action-choice highlight depends on the card type from
                            // classifyType: types below 3 use row 77, and types 3, 4 and 6 use row
                            // 62. Type 5 draws neither.
                            if (classifyType(cellKind) < 3) {
                                setCell(8, 62);
                                setCellIndexed(8, 6, 77);
                            } else if (classifyType(cellKind) < 5 || classifyType(cellKind) == 6) {
                                setCell(8, 62);
                                setCellIndexed(8, 6, 62);
                            }
                        }
                    } else if (!sellOpen) {
                        if (!identifyOpen) {
                            // Types 4 and 5 skip the two-entry choice. Confirming type 5 calls
                            // setTimer(33, 0), and type 4 goes straight to targeting.
                            if (classifyType(cellKind) >= 4 && classifyType(cellKind) != 6) {
                                if (unnamed.KeyInput.isPressed(327712)) {
                                    actionMenuOpen = false;
                                    if (classifyType(cellKind) == 5) {
                                        setTimer(33, 0);
                                    } else {
                                        sellOpen = true;
                                    }
                                } else if (unnamed.KeyInput.isPressed(131072)) {
                                    actionMenuOpen = false;
                                }
                            } else {
                                if (unnamed.KeyInput.isPressed(16400)) {
                                    --actionIndex;
                                } else if (unnamed.KeyInput.isPressed(32832)) {
                                    ++actionIndex;
                                } else if (unnamed.KeyInput.isPressed(327712)) {
                                    actionMenuOpen = false;
                                    // Entry 0 on a locked card uses it through useItem. An
                                    // unlocked card needs an entry of kind 27 to start identifying,
                                    // and that entry's index is kept in identifySlot. Without such
                                    // an entry, setTimer(13, 0) is called.
                                    if (actionIndex == 0) {
                                        Card card = (Card) getItem(hand, cellIndex);
                                        if (card.locked) {
                                            useItem((Card) getItem(hand, cellIndex), cellIndex);
                                        } else if (findItemSlot((byte) 27) != -1) {
                                            identifyOpen = true;
                                            identifySlot = findItemSlot((byte) 27);
                                        } else {
                                            setTimer(13, 0);
                                        }
                                    } else if (classifyType(cellKind) == 6) {
                                        setTimer(33, 0);
                                    } else {
                                        sellOpen = true;
                                    }
                                } else if (unnamed.KeyInput.isPressed(131072)) {
                                    identifyOpen = false;
                                    actionMenuOpen = false;
                                }

                                actionIndex = (byte) ((actionIndex + 2) % 2);
                            }
                        } else {
                            updateIdentifyPrompt(hand, cellIndex);
                        }
                    } else {
                        // Here the charge count also moves by held-key repeat, with 5 passed as
                        // the repeat parameter, as well as by single presses.
                        if (unnamed.KeyInput.isPressed(16400) || unnamed.KeyInput.isRepeat(16400, 5)) {
                            --chargeCount;
                        } else if (unnamed.KeyInput.isPressed(32832) || unnamed.KeyInput.isRepeat(32832, 5)) {
                            ++chargeCount;
                        } else if (unnamed.KeyInput.isPressed(327712)) {
                            Card card = (Card) hand.get(cellIndex);
                            // The payout is value × (chargeCount + 1): value 10 at charge 2 adds
                            // 30. The limit is checked on the balance before adding, so one payout
                            // can take coins past 99999999.
                            if (coins < 99999999) {
                                coins += card.value * (chargeCount + 1);
                            }

                            // applyEntityDamage receives the same multiplier used for the coins.
                            // The charge and the sell prompt are cleared afterward so the next card
                            // starts from zero.
                            applyEntityDamage(hand, card, cellIndex, chargeCount + 1);
                            chargeCount = 0;
                            sellOpen = false;
                            setTimer(19, 0);
                        } else if (unnamed.KeyInput.isPressed(131072)) {
                            chargeCount = 0;
                            sellOpen = false;
                        }

                        if (getItem(hand, cellIndex) != null) {
                            Card card = (Card) hand.get(cellIndex);
                            // Types above 2 wrap the charge within the card's cycle, so cycle 4
                            // turns -1 into 3. Lower types always keep a charge of 0. The check is
                            // made only while the cell still holds a card.
                            if (classifyType(card.kind) > 2) {
                                chargeCount = (short) ((chargeCount + card.cycle) % card.cycle);
                            } else {
                                chargeCount = 0;
                            }
                        }
                    }
                    return;
                case 14:
                    if (!abandonOpen) {
                        if (unnamed.KeyInput.isPressed(16400)) {
                            --choiceIndex;
                        } else if (unnamed.KeyInput.isPressed(32832)) {
                            ++choiceIndex;
                        } else if (unnamed.KeyInput.isPressed(4100)) {
                            // Left and right scroll the text by whole lines, kept between 0 and
                            // segmentRow - 8.
                            if (canvas.messageLine > 0) {
                                --canvas.messageLine;
                            }
                        } else if (unnamed.KeyInput.isPressed(8448)) {
                            if (canvas.messageLine < canvas.segmentRow - 8) {
                                ++canvas.messageLine;
                            }
                        } else if (unnamed.KeyInput.isPressed(327712)) {
                            // Confirm opens the abandon prompt only for a matching pair: layer 0
                            // with choice 1 or layer 1 with choice 2, and only while a target is
                            // set. Any other confirm leaves the state unchanged.
                            if (hasTarget && choiceIndex != 0 && activeLayer == 0 && choiceIndex == 1) {
                                abandonOpen = true;
                            }

                            if (hasTarget && choiceIndex != 0 && activeLayer == 1 && choiceIndex == 2) {
                                abandonOpen = true;
                            }
                        } else if (unnamed.KeyInput.isPressed(131072)) {
                            resetAll();
                            setState((byte) soundPlayer.choose());
                        }

                        choiceIndex = (byte) ((choiceIndex + 3) % 3);
                        return;
                    }

                    // Once abandonOpen is set, the keys go to handleMenuInput, called here with 1
                    // and with 0 from state 23.
                    handleMenuInput(1);
                    return;
                case 15:
                    if (unnamed.KeyInput.isPressed(458784)) {
                        setState((byte) soundPlayer.choose());
                    }
                    return;
                case 16:
                    if (!identifyOpen) {
                        if (unnamed.KeyInput.isPressed(4100)) {
                            stepBackPosition(gridRow, 12, gridViewRow, 3, gridScroll);
                            canvas.scrollOffset = 0;
                        } else if (unnamed.KeyInput.isPressed(8448)) {
                            stepForwardPosition(gridRow, 12, gridViewRow, 3, gridScroll);
                            canvas.scrollOffset = 0;
                        } else if (unnamed.KeyInput.isPressed(16400)) {
                            --gridColumn;
                            canvas.scrollOffset = 0;
                        } else if (unnamed.KeyInput.isPressed(32832)) {
                            ++gridColumn;
                            canvas.scrollOffset = 0;
                        } else if (unnamed.KeyInput.isPressed(327712)) {
                            if (getItem(battleList, cellIndex) != null) {
                                Card card = (Card) getItem(battleList, cellIndex);
                                if (card.locked) {
                                    // A locked card can be equipped only when encodeCard for
                                    // its kind and level is no higher than hero.resources[0], or
                                    // when the card is flagged. The chosen slot and the active
                                    // flag are kept for state 17.
                                    if (encodeCard(card.kind, card.level) > controller.hero.resources[0] && !card.flagged) {
                                        setTimer(16, 0);
                                    } else {
                                        selectedCard = lastRow;
                                        active = true;
                                        controller.hero.setStance(lastRow, card);
                                        setState((byte) 17);
                                    }
                                } else if (findItemSlot((byte) 27) != -1) {
                                    identifyOpen = true;
                                    identifySlot = findItemSlot((byte) 27);
                                } else {
                                    setTimer(13, 0);
                                }
                            } else {
                                setTimer(6, 0);
                            }
                        } else if (unnamed.KeyInput.isPressed(131072)) {
                            resetAll();
                            setState((byte) soundPlayer.choose());
                        }

                        gridColumn = (byte) ((gridColumn + 4) % 4);
                        cellIndex = (byte) ((gridRow << 2) + gridColumn);
                        return;
                    }
                    updateIdentifyPrompt(battleList, cellIndex);
                    return;
                case 17:
                    if (unnamed.KeyInput.isPressed(327712)) {
                        // swap the equipped card with the selected one
                        Card card = (Card) controller.hero.hand.get(selectedCard);
                        if (active) {
                            Card other = (Card) battleList.get(cellIndex);
                            controller.hero.hand.put(other, selectedCard);
                            battleList.put(card, cellIndex);
                            hand.put(card, other.slot);
                        } else {
                            Card other = (Card) hand.get(cellIndex);
                            controller.hero.hand.put(other, selectedCard);
                            hand.put(card, cellIndex);
                        }

                        // Health and MP are limited to their maxima before updateBonuses. Health
                        // is limited again afterward, so the value left is never above maxHealth
                        // as it stands after the bonuses are applied.
                        if (controller.hero.resources[2] >= controller.hero.maxHealth) {
                            controller.hero.resources[2] = controller.hero.maxHealth;
                        }

                        if (controller.hero.resources[3] >= controller.hero.maxMp) {
                            controller.hero.resources[3] = controller.hero.maxMp;
                        }

                        controller.hero.updateBonuses();
                        if (controller.hero.resources[2] > controller.hero.maxHealth) {
                            controller.hero.resources[2] = controller.hero.maxHealth;
                        }

                        if (controller.hero.form == 0) {
                            controller.hero.loadCombo((byte) 0, controller.hero.tier);
                        } else {
                            controller.hero.loadCombo((byte) 1, Hero.clampToThree(controller.hero.rank));
                        }

                        controller.hero.reloadPortraits();
                        // A pending level-up leads to state 18 first. Otherwise the screen resets
                        // and returns to the chosen state.
                        if (controller.hero.levelUpPending != 0) {
                            setState((byte) 18);
                        } else {
                            resetAll();
                            setState((byte) soundPlayer.choose());
                        }
                    } else if (unnamed.KeyInput.isPressed(131072)) {
                        resetAll();
                        setState((byte) soundPlayer.choose());
                    }
                    return;
                case 18:
                    // While the board is busy and its dialog is unfinished, keys go to
                    // handleConfirm. After that, both keys just reset and leave.
                    if (board.busy && !canvas.dialogDone) {
                        handleConfirm();
                    } else if (unnamed.KeyInput.isPressed(327712)) {
                        resetAll();
                        setState((byte) soundPlayer.choose());
                    } else if (unnamed.KeyInput.isPressed(131072)) {
                        resetAll();
                        setState((byte) soundPlayer.choose());
                    }
                    return;
                case 19:
                    if (unnamed.KeyInput.isPressed(262176)) {
                        // The first press after a scene change sets sceneChanged. The next press
                        // then advances through subState 0: menuIndex rises to 2 and then subState
                        // moves on to 1. Each press restores alpha to 255 and clears lineCount.
                        if (canvas.sceneChanged) {
                            switch (canvas.subState) {
                                case 0:
                                    alpha = 255;
                                    canvas.sceneChanged = false;
                                    canvas.lineCount = 0;
                                    if (canvas.menuIndex < 2) {
                                        ++canvas.menuIndex;
                                    } else {
                                        ++canvas.subState;
                                        canvas.menuIndex = 0;
                                    }
                                    return;
                                case 1:
                                    // In subState 1, each page takes two presses. The first sets
                                    // finished, loads lineCount from animFlags and fades to 0. The
                                    // second moves to the next page, or leaves for state 6 with
                                    // cameraY 4 once pathStep is 38.
                                    if (finished) {
                                        if (pathStep != 38) {
                                            canvas.lineCount = 0;
                                            alpha = 255;
                                            ++canvas.menuIndex;
                                        } else {
                                            cameraY = 4;
                                            setState((byte) 6);
                                        }

                                        canvas.sceneChanged = false;
                                        finished = false;
                                        return;
                                    }
                                    finished = true;
                                    canvas.lineCount = (short) canvas.animFlags[canvas.menuIndex];
                                    alpha = 0;
                                    return;
                                default:
                                    return;
                            }
                        }
                        if (canvas.subState == 0) {
                            canvas.lineCount = 3;
                            alpha = 0;
                            canvas.sceneChanged = true;
                        } else {
                            canvas.sceneChanged = true;
                            alpha = 0;
                            canvas.lineCount = (short) canvas.animFlags[canvas.menuIndex];
                            // pathStep jumps to the next mark in 4, 12, 14, 28, 29, 38: a step of
                            // 13 becomes 14 and a step of 28 becomes 29. At 38 or above it stays
                            // unchanged.
                            if (pathStep < 4) {
                                pathStep = 4;
                            } else if (pathStep < 12) {
                                pathStep = 12;
                            } else if (pathStep < 14) {
                                pathStep = 14;
                            } else if (pathStep < 28) {
                                pathStep = 28;
                            } else if (pathStep < 29) {
                                pathStep = 29;
                            } else if (pathStep < 38) {
                                pathStep = 38;
                            }
                        }
                    }
                    return;
                case 20:
                    if (unnamed.KeyInput.isPressed(16400)) {
                        --optionIndex;
                    } else if (unnamed.KeyInput.isPressed(32832)) {
                        ++optionIndex;
                    } else if (unnamed.KeyInput.isPressed(458784)) {
                        setState((byte) soundPlayer.choose());
                    }

                    // The toggle is applied every frame this state is shown, not just when it
                    // changes. Index 0 sets sound state 2 and calls applyState, and index 1 sets
                    // state 0 and pauses.
                    optionIndex = (byte) ((optionIndex + 2) % 2);
                    if (optionIndex == 0) {
                        sound.state = 2;
                        applyState();
                    } else {
                        sound.state = 0;
                        sound.pause();
                    }
                    return;
                case 21:
                    if (unnamed.KeyInput.isPressed(4100)) {
                        if (canvas.messageLine > 0) {
                            --canvas.messageLine;
                        }
                    } else if (unnamed.KeyInput.isPressed(8448)) {
                        // This text screen lets messageLine reach segmentRow - 7, one line more
                        // than the limit in state 14.
                        if (canvas.messageLine < canvas.segmentRow - 7) {
                            ++canvas.messageLine;
                        }
                    } else if (unnamed.KeyInput.isPressed(458784)) {
                        setState((byte) soundPlayer.choose());
                    }
                    return;
                case 22:
                    if (unnamed.KeyInput.isPressed(458784)) {
                        setState((byte) soundPlayer.choose());
                    }
                    return;
                case 23:
                    if (!abandonOpen) {
                        if (unnamed.KeyInput.isPressed(16400)) {
                            --choiceIndex;
                            // The layer choice is wrapped to 0 or 1 before use, so addTile always
                            // receives cellStates or cellStatesSecond. The argument 5 is passed
                            // with either table.
                            choiceIndex = (byte) ((choiceIndex + 2) % 2);
                            addTile(choiceIndex == 0 ? cellStates : cellStatesSecond, 5);
                        } else if (unnamed.KeyInput.isPressed(32832)) {
                            ++choiceIndex;
                            choiceIndex = (byte) ((choiceIndex + 2) % 2);
                            addTile(choiceIndex == 0 ? cellStates : cellStatesSecond, 5);
                        } else if (unnamed.KeyInput.isPressed(4100)) {
                            // The column count comes from tileFlags for the chosen layer at index
                            // (phase - 5) >> 2, since - binds tighter than >>; phase 13 gives 2.
                            // The helper returns column, cell and scroll together, which are
                            // unpacked in that order.
                            columnCounts = stepBackIndices(colIndex2, tileFlags[choiceIndex][phase - 5 >> 2].length, cellIndex, 5, scrollY);
                            colIndex2 = columnCounts[0];
                            cellIndex = columnCounts[1];
                            scrollY = columnCounts[2];
                        } else if (unnamed.KeyInput.isPressed(8448)) {
                            columnCounts = stepForwardIndices(colIndex2, tileFlags[choiceIndex][phase - 5 >> 2].length, cellIndex, 5, scrollY);
                            colIndex2 = columnCounts[0];
                            cellIndex = columnCounts[1];
                            scrollY = columnCounts[2];
                        } else if (unnamed.KeyInput.isPressed(327712)) {
                            // The cell state decides the action. State 0 is refused on layer 0
                            // with setTimer(1, 0) but can be chosen on layer 1, state 3 is refused
                            // with setTimer(2, 0), and any other state may be chosen or used as a
                            // placement target.
                            switch (getCellState(choiceIndex, cellX, (byte) colIndex2)) {
                                case 0:
                                    if (choiceIndex == 0) {
                                        setTimer(1, 0);
                                        return;
                                    }

                                    // Choosing a cell saves the old column and layer in prevCol
                                    // and prevRow before overwriting them. It then draws the
                                    // cell's row, reads the tile into currentTile and opens state
                                    // 24. The same steps repeat in the default case below.
                                    menuFocus = 0;
                                    focusCol = cellX;
                                    prevCol = colIndex;
                                    colIndex = (byte) colIndex2;
                                    prevRow = activeLayer;
                                    activeLayer = choiceIndex;
                                    canvas.drawTileRow(canvas.spriteFrames[activeLayer][focusCol][colIndex][1], 170);
                                    currentTile = readCurrentTile();
                                    soundPlayer.play(actionCode);
                                    setState((byte) 24);
                                    return;
                                case 3:
                                    setTimer(2, 0);
                                    return;
                                default:
                                    if (hasTarget) {
                                        if (applyFlag) {
                                            // A second confirm on the same layer, row and column
                                            // as the current selection places the carried tile
                                            // there. Confirming a different cell either rechecks
                                            // its state or opens the abandon prompt.
                                            if (focusCol == cellX && colIndex == colIndex2 && activeLayer == choiceIndex) {
                                                // place the carried tile on the current cell
                                                byte layer = activeLayer;
                                                byte focus = focusCol;
                                                byte column = colIndex;
                                                currentTile.locked = true;
                                                // The placed tile is locked and valued at
                                                // encodeCard × 5 + 6; 3 gives 21.
                                                currentTile.value = (short) (encodeCard(currentTile.kind, currentTile.level) * 5 + 6);
                                                boolean placementSucceeded;
                                                // registerEntity must succeed before any cost is
                                                // applied. On failure nothing is changed, and the
                                                // failure code depends on mode: 3 calls
                                                // setTimer(5, 0), and every other mode calls
                                                // startAction(0, 40).
                                                if (!registerEntity(currentTile, 1)) {
                                                    placementSucceeded = false;
                                                } else {
                                                    switch (layer) {
                                                        case 0:
                                                            // Layer 0 adds the cell's two costTable entries to
                                                            // hero.resources[1] and resources[4]. Layer 1
                                                            // applies no costs and only marks its own table.
                                                            controller.hero.resources[1] += costTable[layer][focus][column][0];
                                                            // experience threshold for the next level
                                                            if (controller.hero.resources[1] >= 4 * controller.hero.resources[0]
                                                                    * controller.hero.resources[0] + 7 * controller.hero.resources[0] + 52) {
                                                                controller.checkLevelUp(controller.hero.resources[0]);
                                                            }

                                                            controller.hero.resources[4] += costTable[layer][focus][column][1];
                                                            // When the current script's first byte is 1, the
                                                            // hand item found from its second byte is removed as
                                                            // part of the placement.
                                                            if (currentScript[0] == 1) {
                                                                hand.removeAt(indexOfItem(currentScript[1]));
                                                            }

                                                            // The cell is marked with state value 3, the value
                                                            // the switch above answers with setTimer(2, 0).
                                                            cellStates[focus][column] = 3;
                                                            if (penalties[focus][column] < 0) {
                                                                cursor = (byte) Math.abs(penalties[focus][column]);
                                                            }
                                                            break;
                                                        case 1:
                                                            if (currentScript[0] == 1) {
                                                                hand.removeAt(indexOfItem(currentScript[1]));
                                                            }

                                                            cellStatesSecond[focus][column] = 3;
                                                            break;
                                                        default:
                                                            break;
                                                    }

                                                    placementSucceeded = true;
                                                }

                                                if (placementSucceeded) {
                                                    // After a successful placement the order is: reset
                                                    // the battle state, call setTimer(3, 2), then
                                                    // recount all cells and the B count, so both counts
                                                    // see the new state value 3.
                                                    resetBattleState();
                                                    setTimer(3, 2);
                                                    countReadyCellsA();
                                                    countReadyCellsB();
                                                    return;
                                                }
                                                if (mode == 3) {
                                                    setTimer(5, 0);
                                                    return;
                                                }
                                                startAction(0, (byte) 40);
                                                return;
                                            }
                                            switch (getCellState(choiceIndex, cellX, (byte) colIndex2)) {
                                                case 0:
                                                    setTimer(1, 0);
                                                    return;
                                                case 3:
                                                    setTimer(2, 0);
                                                    return;
                                                default:
                                                    abandonCursor = 1;
                                                    abandonOpen = true;
                                                    return;
                                            }
                                        }
                                        abandonCursor = 1;
                                        abandonOpen = true;
                                        return;
                                    }
                                    menuFocus = 0;
                                    focusCol = cellX;
                                    prevCol = colIndex;
                                    colIndex = (byte) colIndex2;
                                    prevRow = activeLayer;
                                    activeLayer = choiceIndex;
                                    canvas.drawTileRow(canvas.spriteFrames[activeLayer][focusCol][colIndex][1], 170);
                                    currentTile = readCurrentTile();
                                    soundPlayer.play(actionCode);
                                    setState((byte) 24);
                                    return;
                            }
                        } else if (unnamed.KeyInput.isPressed(131072)) {
                            resetAll();
                            setState((byte) soundPlayer.choose());
                        }
                        return;
                    }

                    handleMenuInput(0);
                    return;
                case 24:
                    handleMoveInput();
                    return;
                case 25:
                    if (!cardPlaced) {
                        handleNavigation();
                        return;
                    }
                    handleScrollInput();
                    return;
                case 26:
                    // The first confirm picks a card from battleList: a locked card calls
                    // setTimer(26, 0), an unlocked one opens a two-entry choice, and an empty cell
                    // calls setTimer(6, 0).
                    if (!isHolding) {
                        if (unnamed.KeyInput.isPressed(4100)) {
                            stepBackPosition(gridRow, 12, gridViewRow, 3, gridScroll);
                            canvas.scrollOffset = 0;
                        } else if (unnamed.KeyInput.isPressed(8448)) {
                            stepForwardPosition(gridRow, 12, gridViewRow, 3, gridScroll);
                            canvas.scrollOffset = 0;
                        } else if (unnamed.KeyInput.isPressed(16400)) {
                            --gridColumn;
                            canvas.scrollOffset = 0;
                        } else if (unnamed.KeyInput.isPressed(32832)) {
                            ++gridColumn;
                            canvas.scrollOffset = 0;
                        } else if (unnamed.KeyInput.isPressed(327712)) {
                            if (getItem(battleList, cellIndex) != null) {
                                Card card = (Card) getItem(battleList, cellIndex);
                                if (card.locked) {
                                    setTimer(26, 0);
                                } else {
                                    isHolding = true;
                                }
                            } else {
                                setTimer(6, 0);
                            }
                        } else if (unnamed.KeyInput.isPressed(131072)) {
                            resetAll();
                            setState((byte) soundPlayer.choose());
                        }

                        gridColumn = (byte) ((gridColumn + 4) % 4);
                        cellIndex = (byte) ((gridRow << 2) + gridColumn);
                        setCell(4, 65);
                        setCellIndexed(4, 55, 77);
                        return;
                    }
                    if (unnamed.KeyInput.isPressed(16400)) {
                        --colIndex2;
                    } else if (unnamed.KeyInput.isPressed(32832)) {
                        ++colIndex2;
                    } else if (unnamed.KeyInput.isPressed(327712)) {
                        isHolding = false;
                        // Only entry 0 acts. It costs 100 coins and locks the card, calling
                        // setTimer(9, 0), or calls setTimer(17, 0) if fewer than 100 coins are
                        // held. Either way the choice returns to entry 0.
                        if (colIndex2 == 0) {
                            if (coins >= 100) {
                                Card card = (Card) getItem(battleList, cellIndex);
                                card.locked = true;
                                coins -= 100;
                                setTimer(9, 0);
                            } else {
                                setTimer(17, 0);
                            }
                        }

                        colIndex2 = 0;
                    } else if (unnamed.KeyInput.isPressed(131072)) {
                        isHolding = false;
                        colIndex2 = 0;
                    }

                    colIndex2 = (colIndex2 + 2) % 2;
                    return;
                case 27:
                    if (canvas.sceneEnded) {
                        handleConfirm();
                        return;
                    }
                    if (unnamed.KeyInput.isPressed(4100)) {
                        --colIndex2;
                    } else if (unnamed.KeyInput.isPressed(8448)) {
                        ++colIndex2;
                    } else if (unnamed.KeyInput.isPressed(327712)) {
                        soundPlayer.play(actionCode);
                        // Entries 0 and 1 fill battleList positions 0 to 17 before opening their
                        // grid state. Entry 2 stores the result of countEntriesOfRule in
                        // pathLength, which bounds the choice wrap in state 29.
                        switch (colIndex2) {
                            case 0:
                                fillRange(battleList, 0, 18);
                                setState((byte) 26);
                                break;
                            case 1:
                                fillRange(battleList, 0, 18);
                                setState((byte) 28);
                                break;
                            case 2:
                                pathLength = countEntriesOfRule();
                                setState((byte) 29);
                                break;
                            case 3:
                                setState((byte) 30);
                                break;
                            default:
                                break;
                        }
                    } else if (unnamed.KeyInput.isPressed(131072)) {
                        resetAll();
                        setState((byte) soundPlayer.choose());
                    }

                    colIndex2 = (colIndex2 + 4) % 4;
                    return;
                case 28:
                    if (!isEquipping) {
                        if (unnamed.KeyInput.isPressed(4100)) {
                            stepBackPosition(gridRow, 12, gridViewRow, 3, gridScroll);
                            canvas.scrollOffset = 0;
                        } else if (unnamed.KeyInput.isPressed(8448)) {
                            stepForwardPosition(gridRow, 12, gridViewRow, 3, gridScroll);
                            canvas.scrollOffset = 0;
                        } else if (unnamed.KeyInput.isPressed(16400)) {
                            --gridColumn;
                            canvas.scrollOffset = 0;
                        } else if (unnamed.KeyInput.isPressed(32832)) {
                            ++gridColumn;
                            canvas.scrollOffset = 0;
                        } else if (unnamed.KeyInput.isPressed(327712)) {
                            if (getItem(battleList, cellIndex) != null) {
                                isEquipping = true;
                            } else {
                                setTimer(6, 0);
                            }
                        } else if (unnamed.KeyInput.isPressed(131072)) {
                            // Cancel clears cellIndex and gridColumn instead of calling resetAll.
                            cellIndex = 0;
                            gridColumn = 0;
                            setState((byte) soundPlayer.choose());
                        }

                        gridColumn = (byte) ((gridColumn + 4) % 4);
                        cellIndex = (byte) ((gridRow << 2) + gridColumn);
                        setCell(4, 65);
                        setCellIndexed(4, 55, 77);
                        return;
                    }
                    if (unnamed.KeyInput.isPressed(16400)) {
                        --equipIndex;
                    } else if (unnamed.KeyInput.isPressed(32832)) {
                        ++equipIndex;
                    } else if (unnamed.KeyInput.isPressed(327712)) {
                        isEquipping = false;
                        switch (equipIndex) {
                            case 0:
                                Card card = (Card) getItem(battleList, cellIndex);
                                // The row is filled from the card's kind reduced to 1 to 6 (kind 8
                                // gives 3) together with its level and variant, before state 31
                                // opens.
                                fillRow((byte) (card.kind % 6 + 1), card.level, card.variant);
                                soundPlayer.play(actionCode);
                                setState((byte) 31);
                                break;
                            case 1:
                                setState((byte) soundPlayer.choose());
                                break;
                            default:
                                break;
                        }
                    } else if (unnamed.KeyInput.isPressed(131072)) {
                        equipIndex = 0;
                        isEquipping = false;
                    }

                    equipIndex = (byte) ((equipIndex + 2) % 2);
                    return;
                case 29:
                    if (canvas.sceneEnded) {
                        handleConfirm();
                        return;
                    }
                    // Lane moves and slides are ignored during a slide. The choice can slide only
                    // when pathLength is above 1, and isMovingLeft records the direction.
                    if (unnamed.KeyInput.isPressed(4100) && !isMovingRight) {
                        --laneIndex;
                    } else if (unnamed.KeyInput.isPressed(8448) && !isMovingRight) {
                        ++laneIndex;
                    } else if (unnamed.KeyInput.isPressed(16400) && !isMovingRight && pathLength > 1) {
                        --choiceIndex;
                        difficulty = -1;
                        isMovingLeft = true;
                    } else if (unnamed.KeyInput.isPressed(32832) && !isMovingRight && pathLength > 1) {
                        ++choiceIndex;
                        difficulty = -1;
                        isMovingLeft = false;
                    }

                    // ignore input until the slide animation has finished
                    if (difficulty < 4) {
                        ++difficulty;
                        isMovingRight = true;
                    } else {
                        isMovingRight = false;
                    }

                    if (unnamed.KeyInput.isPressed(327712) && !isMovingRight) {
                        // pathCells takes the row of pathTable picked by the linear index computed
                        // at the end of the previous frame.
                        pathCells = pathTable[cellIndexLinear];
                        soundPlayer.play(actionCode);
                        setState((byte) 32);
                    } else if (unnamed.KeyInput.isPressed(131072) && !isMovingRight) {
                        laneIndex = 0;
                        setState((byte) soundPlayer.choose());
                    }

                    laneIndex = (byte) ((laneIndex + 3) % 3);
                    // The choice wraps by pathLength, then combines with the lane into one index
                    // of six per lane: lane 2 and choice 3 give 15.
                    choiceIndex = (byte) ((choiceIndex + pathLength) % pathLength);
                    cellIndexLinear = (byte) (laneIndex * 6 + choiceIndex);
                    return;
                case 30:
                    // State 30 finishes the round only while not confirmed. Otherwise it falls
                    // through to the final return.
                    if (!isConfirmed) {
                        completeRound();
                        return;
                    }
                    break;
                case 31:
                    handleTabInput();
                    return;
                case 32:
                    if (canvas.sceneEnded) {
                        handleConfirm();
                        return;
                    }
                    handleInput();
                    return;
                case 33:
                    handleTimedInput();
                    return;
                case 34:
                    if (canvas.sceneEnded) {
                        handleConfirm();
                        return;
                    }
                    if (unnamed.KeyInput.isPressed(458784)) {
                        setState((byte) soundPlayer.choose());
                    }
                    return;
                case 35:
                    handleActionKeys();
                    return;
                case 36:
                    handleMenuKeys();
                    return;
                case 37:
                    handleSlotKeys();
                    return;
                case 38:
                    if (!cardPlaced) {
                        handleSelectKeys();
                        return;
                    }
                    handleBuyKeys();
                    return;
                case 39:
                    if (!isConfirmed) {
                        handleRowKeys();
                        return;
                    }
                    break;
                case 40:
                    if (!cardPlaced) {
                        handleNavigation();
                        return;
                    }
                    handleScrollInput();
                    return;
                case 44:
                    // Mask 65536 opens state 6 with cameraY 6 and clears shopIndex, so state 10
                    // starts at its first entry on return.
                    if (unnamed.KeyInput.isPressed(65536)) {
                        shopIndex = 0;
                        cameraY = 6;
                        setState((byte) 6);
                    } else if (unnamed.KeyInput.isPressed(131072)) {
                        setState((byte) soundPlayer.choose());
                    }
                    return;
                case 45:
                    handleBackKeys();
                    break;
                default:
                    break;
            }
            return;
        }
        // Reached only when dispatch was skipped by the guard above. An open confirm prompt is
        // answered here, after all state handling.
        if (confirmActive) {
            updateConfirm();
        }
    }
}
