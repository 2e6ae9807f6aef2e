/*
 * Runs a tick-driven state machine in update2 that advances splash, intro, city, save and popup
 * screens, and generates cards with weighted random level, side and type data. The state in
 * currentState chooses each tick's branch, and soundPlayer acts as a stack: a state is pushed
 * before a detour and popped to return. The cardValues and cardSuits slots are filled by fillRow
 * and turned into registered cards by completeRound, which then clears them. The alpha field is
 * shared by the global fade, the fadeIn and fadeOut helpers, the intro pages and, through
 * controller.game, the controller's sequence.
 */
package main;

import javax.microedition.lcdui.Image;
import unnamed.CardList;
import unnamed.InputHandler;
import unnamed.KeyInput;
import unnamed.Renderer;
import unnamed.SoundManager;
import unnamed.Util;

public final class Game
        implements unnamed.Tickable {

    SoundManager audio = new SoundManager();
    GameCanvas canvas;
    Renderer renderer;
    /**
     * Used only as a state stack in the shown code: push saves a state before a detour and pop
     * supplies the state to go back to.
     */
    InputHandler soundPlayer;
    Animator animator;
    EntityList cityScreen;
    Effects controller;
    Hud board;
    byte cursor;
    byte subState;
    byte prevState;
    byte nextState;
    byte timer;
    /**
     * Read by update2 to pick the per-tick branch; 0 is the first splash stage.
     */
    byte currentState = 0;
    byte direction;
    boolean isConfirmed;
    byte confirmMode;
    private byte confirmDelay;
    byte currentAction;
    int cellIndex;
    int scrollY;
    int colIndex2;
    private byte gridRow;
    byte gridColumn;
    private int[] slotValues = new int[3];
    byte choiceIndex;
    private boolean layoutReady;
    boolean confirmActive;
    CardList hand = new CardList(20);
    CardList battleList = new CardList(48);
    Image background;
    Image[] tileImages;
    short[][] tileMap;
    short mapWidth;
    short mapHeight;
    byte[][][] levelMaps;
    byte[] animTable;
    byte animIndex;
    short[] rowOffsets;
    short[][] stepTables;
    byte[] pathTable;
    byte pathStep;
    short[] collisionMap;
    short[][] cellScores;
    Image[] cardImages;
    Image[] effectImages;
    Image[] effectImages2;
    Image[] frameImages;
    int coins;
    byte castCheckCount = 0;
    byte pendingAction = -1;
    byte levelFlags;
    private boolean resultShown;
    boolean saving;
    private byte saveTimer;
    byte selectedHero;
    byte selectedStage;
    byte stageCount;
    byte worldIndex;
    byte bonusCount;
    boolean soundEnabled;
    byte gridViewRow;
    byte gridScroll;
    byte chapter;
    private boolean finished;
    short chargeCount;
    byte[] pathCells;
    byte laneIndex;
    byte cellIndexLinear;

    /**
     * Indexed by level - 1 in fillRow, so levels 1 to 7 are valid; only the last three columns of
     * each row map onto the three slots.
     */
    private byte[] rowSizes = {3, 3, 4, 5, 6, 7, 7};

    Card activeCard;
    boolean buildMode;
    /**
     * One shared fade value stepped by update2, fadeIn, fadeOut and the intro pages; 255 and 0 are
     * the two end points every branch clamps or stops at.
     */
    int alpha = 255;
    /**
     * With 51, a fade from 0 reaches 255 (or the reverse) in exactly five ticks.
     */
    int alphaStep = 51;
    boolean fading;
    short[][] flagTable;
    /**
     * A fixed pool of 40 entries; releaseSprites removes the non-null ones from controller.deck
     * but leaves them in the array.
     */
    private Card[] bullets = new Card[40];
    byte hpValue;

    /**
     * Runs only while hpValue is 2 and the key mask is pressed, then moves the battle card at
     * cellIndex into the hand, registers one new card per filled slot, clears the slots and
     * returns to the state on top of the soundPlayer stack.
     */
    private void completeRound() {
        if (hpValue == 2 && KeyInput.isPressed(458784)) {
            Card card = (Card) getItem(
                    battleList, cellIndex);
            applyEntityDamage(
                    battleList, card, cellIndex, 1);

            hand.add(card);

            // 100 marks an empty slot, so only slots that fillRow gave a card become new cards,
            // each registered with its slot's suit.
            for (int i = 0; i < cardValues.length; i++) {
                if (cardValues[i] != 100) {
                    Card newCard = new Card();
                    newCard.type = cardValues[i];
                    newCard.active = true;
                    newCard.value = 5;
                    registerEntity(
                            newCard, cardSuits[i]);
                }
            }

            // Resetting to the 100 sentinel and zero suits lets the next fillRow start from empty
            // slots.
            cardValues = new byte[]{100, 100, 100};
            cardSuits = new byte[3];
            hpValue = 0;
            setState((byte) soundPlayer.pop());
        }
    }

    /**
     * Fills the three slots from one row of rowSizes, then sorts them by card value. For example,
     * level 4, total 2, type 0 covers columns 2 to 4: column 2 gets value 57 and suit 5 or 6,
     * column 3 gets value 58 and suit 3 or 4, and column 4 gets suit 0 or 1, with value 59 only if
     * the suit is 1.
     */
    private void fillRow(byte level, byte total, byte type) {
        // The column runs over the last three entries of the row, and column minus (size - 3)
        // gives slot 0, 1 or 2.
        for (byte col = (byte) (rowSizes[level - 1] - 3); col < rowSizes[level - 1]; col++) {

            // The product is cast to byte before the sign test. A negative product matches neither
            // branch and leaves that slot as it was.
            if ((byte) ((level - col) * total) > 0) {

                // Columns at or below level - 3 are skipped, which also leaves their slot
                // untouched.
                if (col + 2 <= level - 1) {
                    continue;
                }
                // The card value is the column plus 55, so higher columns give higher values.
                cardValues[col - (rowSizes[level - 1] - 3)] = (byte) ((col + 55));
                cardSuits[col - (rowSizes[level - 1] - 3)]
                        = (byte) ((byte) ((level - col) * total) + (Util.random(100) < 50 ? 1 : 2) + (type > 0 ? 1 : 0));

            } else if ((byte) ((level - col) * total) == 0) {
                // Here the product is zero while level is above the column, which only happens
                // when total is 0, so the suit is just the 1-or-2 coin flip plus the type bonus.
                if (level - col > 0) {
                    cardSuits[col - (rowSizes[level - 1] - 3)]
                            = (byte) ((byte) ((level - col) * total) + (Util.random(100) < 50 ? 1 : 2) + (type > 0 ? 1 : 0));
                } else if (level - col == 0) {
                    // On the column equal to level, the suit is a 0-or-1 flip plus total / 3 times
                    // 1 or 2. With total below 3 that term is zero, so the slot may stay empty.
                    cardSuits[col - (rowSizes[level - 1] - 3)]
                            = (byte) ((((Util.random(100) < 50) ? 1 : 0) + (total / 3 * ((Util.random(100) < 50) ? 1 : 2))));
                }

                // a slot only holds a card when it got a positive suit
                cardValues[col - (rowSizes[level - 1] - 3)] = (byte) ((cardSuits[col - (rowSizes[level - 1] - 3)] > 0) ? (col + 55) : 100);
            }
        }

        // sort the slots by card value, keeping each suit with its value
        for (int i = 0; i < cardValues.length; i++) {
            // Bubble sort in ascending order, so empty slots holding 100 end up last and filled
            // slots come first.
            for (int j = 0; j < cardValues.length - 1; j++) {
                if (cardValues[j] > cardValues[j + 1]) {
                    byte tempVal = cardValues[j + 1];
                    byte tempSuit = cardSuits[j + 1];

                    cardValues[j + 1] = cardValues[j];
                    cardSuits[j + 1] = cardSuits[j];

                    cardValues[j] = tempVal;
                    cardSuits[j] = tempSuit;
                }
            }
        }
    }

    byte mode;
    //stores 3 cards
    byte[] cardValues = new byte[]{100, 100, 100};
    /**
     * Parallel to cardValues: index i holds the suit for the card value at index i, and the sort
     * keeps the pairs together.
     */
    byte[] cardSuits = new byte[3];

    /**
     * One bit per classifyType result. The shown code only sets bits, so each class gets its
     * fixed-level card at most once while the bits stay set.
     */
    private byte usedMask;

    /**
     * Returns values[0] through values[upTo] inclusive, which serves as a cumulative weight for
     * picking a bucket from a single random number.
     */
    private static short sumPrefix(int upTo, short[] values) {
        short result = 0;

        for (int i = 0; i < upTo + 1; i++) {
            result += values[i];
        }

        return result;
    }

    /**
     * Weights per level 0 to 5. They sum to 1000, the bound passed to Util.random in createCard,
     * giving prefix sums 400, 700, 880, 940, 976 and 1000.
     */
    private short[] scoreThresholds = new short[]{400, 300, 180, 60, 36, 24};

    /**
     * In each row, the first four entries are weights for sides 0 to 3 and sum to 100. The
     * remaining entries are stage numbers that select that row.
     */
    private short[][] spawnWeights = new short[][]{
            {
                    (short) 15, (short) 55, (short) 15, (short) 15, 0, 1, 2, 7
            },
            {
                    (short) 15, (short) 15, (short) 15, (short) 55, 3, 8, 10
            },
            {
                    (short) 15, (short) 15, (short) 55, (short) 15, 4, 5, 6, 9, 11, 12, 13
            },
            {
                    (short) 25, (short) 25, (short) 25, (short) 25, 14
            }
    };

    /**
     * Builds an active card of the given type. Mode 0 draws the level from scoreThresholds, mode 1
     * fixes it at 5, and any other mode fixes it at 3. The side is then drawn from the
     * spawnWeights row of the current stage, and the type class fills energy, gold or refresh data
     * from flagTable.
     */
    private Card createCard(byte type, int mode) {
        Card card = new Card();
        card.type = type;

        //Get variant
        int chance = Util.random(1000);

        if (mode == 0) {
            // The level is the first index whose prefix sum exceeds chance. For example, chance
            // 750 fails 400 and 700 and stops at 880, giving level 2. Any chance below 1000 stops
            // by index 5.
            for (int i = 0; i <= scoreThresholds.length; i++) {
                if (chance < sumPrefix(i, scoreThresholds)) {
                    card.level = (byte) i;
                    break;
                }
            }
        } else if (mode == 1) {
            card.level = 5;
        } else {
            card.level = 3;
        }

        //Get side, weighted by the row whose stages contain the current one
        int sideChance = Util.random(100);

        for (int side = 0; side < 4; side++) {
            byte row = 0;
            for (int r = 0; r < spawnWeights.length; r++) {
                for (int c = 4; c < spawnWeights[r].length; c++) {
                    byte stage = 0;
                    // The stage is the first index whose board.levelThresholds entry is at least
                    // cursor. It does not depend on the loop variables, so every iteration
                    // computes the same value.
                    for (int t = 0; t < board.levelThresholds.length; t++) {
                        if (cursor <= board.levelThresholds[t]) {
                            stage = (byte) t;
                            break;
                        }
                    }
                    // The row is chosen where a listed stage number equals stage - 1. If none
                    // matches, the row stays 0.
                    if ((byte) (stage - 1) == spawnWeights[r][c]) {
                        row = (byte) r;
                    }
                }
            }

            // Cumulative side weights. In row 1 the prefixes are 15, 30, 45 and 100, so sideChance
            // 40 selects side 2.
            if (sideChance < sumPrefix(side, spawnWeights[row])) {
                card.side = (byte) side;
                break;
            }
        }

        //Other parameters
        card.active = true;
        // Level 0 cards get no randomMask.
        if (card.level > 0) {
            card.randomMask = randomDistinctMask(card.level);
        }
        //Get data based on type
        switch (classifyType(card.type)) {
            case 0://----- Energy
                // Each flagTable row stores one pair per level at columns 2*level and 2*level + 1,
                // so levels up to 5 need twelve columns.
                card.energy = flagTable[card.type][2 * card.level];
                card.energyDuration = (byte) flagTable[card.type][2 * card.level + 1];
                break;
            case 1://----- Gold
                card.gold = flagTable[card.type][2 * card.level];
                card.goldBonus = flagTable[card.type][2 * card.level + 1];
                break;
            case 2://--- Refresh
                // Equal quarters choose one side bit. For example, roll 60 first falls below the
                // prefix 75 at i = 2, giving refreshSide 4.
                int roll = Util.random(100);

                card.refresh = flagTable[card.type][2 * card.level];

                for (int i = 0; i < 4; i++) {
                    if (roll < sumPrefix(i, new short[]{25, 25, 25, 25})) {
                        card.refreshSide = (byte) (1 << i);

                        card.value = (short) (encodeCard(card.type, card.level) * 5 + 6);
                        break;
                    }
                }
                break;
            default:
                break;
        }

        // The value is recomputed for every card regardless of class. An encodeCard result of 7
        // gives 7 * 5 + 6 = 41.
        card.value = (short) (encodeCard(card.type, card.level) * 5 + 6);

        return card;
    }

    /**
     * Let d be type - 6 * classifyType(type). Types that are multiples of 6 encode as 10*d +
     * 2*level + 1, and all others as 10*d + 2*level - 2, cast to byte. For example, d 0 and level
     * 3 give 7 or 4.
     */
    final byte encodeCard(byte type, byte level) {
        if (type % 6 == 0) {
            return (byte) ((type - classifyType(type) * 6) * 10
                    + (level << 1) + 1);
        } else {

            return (byte) ((type - classifyType(type) * 6) * 10
                    + (level << 1) - 2);
        }
    }

    /**
     * On the confirm mask, checkStage decides the outcome. Only when every requirement is met and
     * the hand is not empty is a card of type cellIndexLinear created and registered, followed by
     * the switch to state 34. The back mask pops the saved state.
     */
    private void handleInput() {
        if (KeyInput.isPressed(327712)) {
            switch (checkStage()) {
                case -1:
                    if (hand.count() > 0) {
                        // The first multiple-of-6 card of a class whose usedMask bit is clear gets
                        // mode 2 (level 3) and sets that bit. Later cards of that class use a
                        // random level.
                        if (cellIndexLinear % 6 == 0 && (usedMask >> classifyType(cellIndexLinear)
                                & 1) == 0) {
                            usedMask |= 1 << classifyType(cellIndexLinear);
                            activeCard = createCard(cellIndexLinear, 2);
                        } else {
                            activeCard = createCard(cellIndexLinear, 0);
                        }
                        registerEntity(activeCard, 1);
                        applyStartingCards();
                        setState((byte) 34);
                        return;
                    } else {
                        // With an empty hand, mode 3 shows popup 5 and other modes open the prompt.
                        if (mode == 3) {
                            setTimer(5, 0);
                            return;
                        }

                        startAction(0, (byte) 40);
                    }
                    break;
                // Case 0 means too few coins and case 1 means an unmet entry requirement, as
                // returned by checkStage.
                case 0:
                    setTimer(17, 0);
                    break;
                case 1:
                    setTimer(28, 0);
                    break;
                default:
                    break;
            }
        } else if (KeyInput.isPressed(131072)) {
            setState((byte) soundPlayer.pop());
        }
    }

    /**
     * Same flow as handleInput, but the card is always level 5, with its type derived from
     * laneIndex.
     */
    private void handleTimedInput() {
        if (KeyInput.isPressed(327712)) {
            switch (checkStage()) {
                case -1:
                    if (hand.count() > 0) {
                        // For example, laneIndex 2 gives type 6 * 2 + 5 = 17.
                        activeCard = createCard((byte) (6 * laneIndex + 5), 1);
                        registerEntity(activeCard, 1);
                        applyStartingCards();
                        setState((byte) 34);
                        return;
                    } else {
                        if (mode == 3) {
                            setTimer(5, 0);
                            return;
                        }

                        startAction(0, (byte) 40);
                    }
                    break;
                case 0:
                    setTimer(17, 0);
                    break;
                case 1:
                    setTimer(28, 0);
                    break;
                default:
                    break;
            }
        } else if (KeyInput.isPressed(131072)) {
            setState((byte) soundPlayer.pop());
        }
    }

    // 1: an entry requirement is not met, 0: not enough coins, -1: all met
    private byte checkStage() {
        // pathCells holds pairs of an entry id and its minimum value, followed by a final coin
        // cost in hundreds. For {3,2,7,1,5}, entries 3 and 7 must reach 2 and 1, and coins must
        // reach 500.
        for (int i = 0; i < pathCells.length - 2; i += 2) {
            if (getItemCount(pathCells[i]) < pathCells[i + 1]) {
                return 1;
            }
        }

        // Coin cost is checked only after all entry pairs pass, so an unmet entry reports 1 even
        // when coins are also short.
        if (coins < pathCells[pathCells.length - 1] * 100) {
            return 0;
        }

        return -1;
    }

    private void resetCounters() {
        cellIndex = 0;
        scrollY = 0;
        colIndex2 = 0;
    }

    /**
     * Clears the same three counters as resetCounters plus chargeCount, choiceIndex and the grid
     * cursor.
     */
    private void resetAll() {
        chargeCount = 0;
        gridRow = 0;
        gridColumn = 0;
        cellIndex = 0;
        choiceIndex = 0;
        scrollY = 0;
        colIndex2 = 0;
        gridViewRow = 0;
        gridScroll = 0;
    }

    /**
     * Out-of-range indexes, negative ones included, return null instead of reaching elementAt.
     */
    static Object getItem(CardList list, int index) {
        if (index >= list.size || index < 0) {
            return null;
        } else {
            return list.elementAt(index);
        }
    }

    /**
     * Called once per tick. Audio follows the canvas pause flag, and while paused no state, fade,
     * confirm delay or direction counter advances.
     */
    public final void update2() {
        if (canvas.paused) {
            audio.pause();
        } else {
            audio.resume();
        }
        if (!canvas.paused) {
            switch (currentState) {
                case 0:
                    // The check runs before the increment, so the move to state 1 happens on the
                    // tick after timer reaches 43.
                    if (timer >= (byte) 43) {
                        setStateQuiet((byte) 1);
                    }
                    timer++;
                    break;
                case 1:
                    timer++;
                    // After the wait, the splash image references are dropped before
                    // Util.freeMemory so those images are no longer held here.
                    if (timer >= 20) {
                        if (canvas.splashImages != null) {
                            for (int i = 0; i < canvas.splashImages.length; i++) {
                                canvas.splashImages[i] = null;
                            }

                            canvas.splashImages = null;
                        }
                        if (canvas.splashImage != null) {
                            canvas.splashImage = null;
                        }
                        Util.freeMemory();
                        setStateQuiet((byte) 3);
                    }
                    break;
                case 3:
                    runPhase();
                    break;
                case 4:
                    // Steps through animTable one entry per tick. After the last entry it rewinds
                    // and enters state 5 with alpha at full.
                    if (animIndex < animTable.length - 1) {
                        animIndex++;
                    } else {
                        animIndex = 0;
                        alpha = 255;
                        setState((byte) 5);
                    }
                    break;
                case 6:
                    runPhase();
                    break;
                case 7:
                    if (fading == false) {
                        animator.update();
                        fadeIn();
                        fadeOut();
                    }
                    break;
                case 8:
                    // The city screen advances only when no global fade is running, the controller
                    // sequence is idle and no confirm prompt is open or the screen busy.
                    if (fading == false && controller.phase == 0 && !confirmActive && !cityScreen.busy) {
                        cityScreen.update();
                        fadeIn();
                        fadeOut();
                    }
                    if (controller.phase != 0) {
                        switch (controller.phase) {
                            case 1:
                                // Phase 1 raises the alpha of controller.game by 51 per tick to
                                // 255, then moves to phase 2 and advances the hero if its stage is
                                // 0.
                                if (controller.game.alpha < 255) {
                                    controller.game.alpha += 51;
                                } else {
                                    controller.phase = 2;
                                    if (controller.hero.stage == 0) {
                                        controller.hero.advance((byte) 1);
                                    }
                                }
                                break;
                            case 2:
                                // Phase 2 holds for 10 ticks, then restarts the frame count and
                                // drops the alpha to 0 for the frame sequence.
                                if (controller.frame < 10) {
                                    controller.frame++;
                                } else {
                                    controller.phase = 3;
                                    controller.frame = 0;
                                    controller.game.alpha = 0;
                                }
                                break;
                            case 3:
                                if (controller.frame < controller.frames.length - 1) {
                                    // On frame 23 the hero's rank rises by one, stats[3] takes the
                                    // score, and stat 1 is set from the clamped rank before
                                    // refresh.
                                    if (controller.frame == 23) {
                                        controller.hero.rank++;
                                        controller.hero.stats[3] = controller.hero.score;
                                        controller.hero.setStat((byte) 1, Hero.clampToThree(controller.hero.rank));
                                        controller.hero.refresh();
                                    }
                                    controller.frame++;
                                } else {
                                    controller.phase = 4;
                                    controller.frame = 0;
                                }
                                break;
                            case 4:
                                // Phase 4 fades alpha back down, hides the overlay and returns the
                                // controller to idle phase 0.
                                if (controller.game.alpha > 0) {
                                    controller.game.alpha -= 51;
                                } else {
                                    if (controller.game.canvas.overlayShown) {
                                        controller.game.canvas.overlayShown = false;
                                    }
                                    controller.phase = 0;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                case 10:
                    // The save takes 11 ticks. saveGame runs on tick 5, and afterwards the counter
                    // and flag reset, applyState runs only when volume is above zero, and a timer
                    // is set.
                    if (saving) {
                        if (saveTimer < 10) {
                            if (saveTimer == 5) {
                                saveGame();
                            }
                            saveTimer++;
                        } else {
                            saveTimer = 0;
                            saving = false;
                            if (audio.volume > 0) {
                                applyState();
                            }
                            setTimer(15, 0);
                        }
                    }
                    break;
                case 13:
                case 27:
                case 29:
                case 32:
                case 34:
                    // Popup states update only when no dialog or menu covers the screen and a
                    // popup exists.
                    if (!canvas.dialogShown && !canvas.menuShown && board.popup != null) {
                        board.updatePopup(controller.hero);
                    }
                    break;
                case 18:
                    if (!canvas.dialogShown && !canvas.menuShown && !canvas.overlayShown && board.tooltip != null) {
                        board.updateTooltip(controller.hero);
                    }
                    break;
                case 19:
                    switch (canvas.introType) {
                        case 0:
                            if (!canvas.introDone) {
                                // Each page fades out by 8 per tick, and the last step is clamped
                                // from -1 to 0, so a full page takes 32 ticks.
                                if (alpha > 0) {
                                    alpha -= 8;
                                    if (alpha < 0) {
                                        alpha = 0;
                                    }
                                } else {
                                    if (canvas.introPage < 3) {
                                        alpha = 255;
                                        canvas.introPage++;
                                    } else {
                                        canvas.introDone = true;
                                    }
                                }
                            }
                            break;
                        case 1:
                            if (!canvas.introDone) {
                                // Each tick advances pathStep, and the listed steps, or the end of
                                // pathTable, set introDone to pause the path.
                                if (pathStep < pathTable.length - 1) {
                                    pathStep++;
                                    if (pathStep == 4 || pathStep == 12 || pathStep == 14 || pathStep == 28
                                            || pathStep == 29 || pathStep == 38) {
                                        canvas.introDone = true;
                                    }
                                } else {
                                    canvas.introDone = true;
                                }
                            } else {
                                if (alpha > 0) {
                                    alpha -= 8;
                                    if (alpha < 0) {
                                        alpha = 0;
                                    }
                                } else {
                                    // Pages continue until introPageCounts[introIndex] is reached,
                                    // and only then is finished set.
                                    if (canvas.introPage < canvas.introPageCounts[canvas.introIndex]) {
                                        alpha = 255;
                                        canvas.introPage++;
                                    } else {
                                        finished = true;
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
            // In build mode the fade runs up to 255 and then enters state 6. Otherwise it runs
            // down to 0 and frees memory. Either way fading ends, which re-enables the screens
            // that wait on it.
            if (fading == true) {
                if (buildMode == true) {
                    if (alpha < 255) {
                        alpha += alphaStep;
                    } else {
                        fading = false;
                        setState((byte) 6);
                    }
                } else {
                    if (alpha > 0) {
                        alpha -= alphaStep;
                    } else {
                        fading = false;
                        Util.freeMemory();
                    }
                }
            }
            // The confirmation holds for 15 ticks in mode 0 and 30 otherwise, then clears the flag
            // and chargeCount.
            if (isConfirmed) {
                if (confirmDelay < (confirmMode == 0 ? (byte) 15
                        : (byte) 30)) {
                    confirmDelay++;
                } else {
                    confirmDelay = 0;
                    chargeCount = 0;
                    isConfirmed = false;
                    // Action 17 with cursor at least 7 and bit 0 of levelFlags set saves the
                    // current state on the stack and detours to state 35 with pendingAction 3.
                    if (currentAction == 17 && cursor >= 7 && (levelFlags & 1) == 1) {
                        pendingAction = 3;
                        castCheckCount = 0;
                        soundPlayer.push(currentState);
                        setState((byte) 35);
                    }
                }
            }
            // Cycles through 0 to 60, a period of 61 ticks.
            if (direction < 60) {
                direction++;
            } else {
                direction = 0;
            }
        }
    }

    /**
     * Raises alpha by one step while requested. Unlike fadeOut, it never clears its request flag.
     */
    private void fadeIn() {
        if (canvas.fadeInRequested) {
            if (alpha < 255) {
                alpha += alphaStep;
            }
        }
    }

    /**
     * Lowers alpha by one step while requested, and clears the request once alpha has reached 0.
     */
    private void fadeOut() {
        if (canvas.fadeOutRequested) {
            if (alpha > 0) {
                alpha -= alphaStep;
            } else {
                canvas.fadeOutRequested = false;
            }
        }
    }

    /**
     * Removes every pooled entry from controller.deck and marks it not in use. The array slots
     * keep their references so the entries can be reused.
     */
    private void releaseSprites() {
        for (int i = 0; i < bullets.length; i++) {
            if (bullets[i] != null) {
                controller.deck.remove(bullets[i]);
                bullets[i].inUse = false;
            }
        }
    }


}
