/*
 * Holds the game state behind the shop and option menus and moves it between memory and the record
 * store opened by initGameConstants. The menu handlers run once per input poll: each reads Input,
 * moves a cursor field, then wraps it with a modulo, and acts only on a press. Paid items go
 * through evaluatePoint, whose result commit uses to grant a reward chosen by lastDirection. Tiles
 * and cards are Actor entries in the shared entries list, and the same list is saved as record 5.
 * Every record-store access opens the store, writes or reads numbered records, and then closes it.
 */
package main;

import unnamed.Camera;
import unnamed.Controller;
import unnamed.Dialogs;
import unnamed.GameUtils;
import unnamed.Input;
import unnamed.ObjectList;
import unnamed.SendCallback;

// Game state: the main menu and purchase handling, the option and tile selection,
// the record-store load and save, and the helpers that build and add actors.
public final class GameState implements SendCallback {
    MainCanvas context;
    Camera camera;
    Controller soundPlayer;
    Level level;
    Player player;
    ActorView actorView;
    byte energy;
    byte lastKey;
    byte upDown_arrow;
    byte leftRight_arrow;
    byte phase;
    byte lives = 0;
    byte iTypeDraw;
    int tickCount;
    boolean inAlt;
    /**
     * Starts with room for 20; load replaces it with a list sized from record 33.
     */
    ObjectList entries = new ObjectList(20);
    private Controller altController;
    short[][] unitStats;
    short sceneId;
    int frameCount;
    short[][] spellStats;
    int actorCount;
    private int supportEvaluator;
    byte faceState = 0;
    byte lastDirection = -1;
    byte flags;
    private byte fadeLevel;
    byte difficulty;
    byte zoneId;
    Actor activeTile;
    byte[][] dMasks;
    private byte[][] acMasks;
    byte hitCount;
    byte hitTarget;
    byte comboCount;
    boolean hasSaved;
    /**
     * One byte per tile id, so every tile id given to addTile must be below 18; addTile sets the
     * two low bits.
     */
    private byte[] buttonStates = new byte[18];
    private byte menuSelection;
    boolean paused;
    int alpha = 255;
    boolean finished;
    short[][] cardStats;
    byte markerX;
    byte markerY;
    byte activeTab = -1;
    byte tabStart;
    byte colIndex;
    byte[] actionData;
    int[] actionTimes;
    byte costIndex = -1;
    boolean readyToBegin;
    boolean attacking;
    short[][][][] costTable;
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
     * Scans entries in order and returns the index of the first one whose moveMode equals
     * tileType, or -1 when none does or the list is empty; the index is narrowed to a byte.
     */
    private byte indexOfTile(byte tileType) {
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
     * Builds an entry from the costTable row picked by activeTab, colIndex and costIndex, so all
     * three must be set first; load sets them before calling this.
     */
    private Actor createEntry() {
        final Actor entry = new Actor();
        entry.moveMode = (byte) costTable[activeTab][colIndex][costIndex][2];
        // Only ids below 18 get animation fields from the row, matching the 18 slots of
        // buttonStates.
        if (entry.moveMode < 18) {
            entry.animSpeed = (byte) costTable[activeTab][colIndex][costIndex][3];
            entry.animId = (byte) costTable[activeTab][colIndex][costIndex][4];
            entry.animIndex = buildMask(entry.animSpeed);
        }

        // cardStats holds a pair of values per animSpeed for each id, at index animSpeed*2 and
        // animSpeed*2+1; an id with animSpeed 3 uses columns 6 and 7.
        switch (categoryOf(entry.moveMode)) {
        case 0:
            entry.offsetY = cardStats[entry.moveMode][entry.animSpeed * 2];
            entry.phase = (byte) cardStats[entry.moveMode][entry.animSpeed
                    * 2 + 1];
            break;
        case 1:
            entry.summonValue = cardStats[entry.moveMode][entry.animSpeed * 2];
            entry.aState = cardStats[entry.moveMode][entry.animSpeed
                    * 2 + 1];
            break;
        case 2:
            entry.healValue = cardStats[entry.moveMode][entry.animSpeed * 2];
            entry.healPhase = (byte) costTable[activeTab][colIndex][costIndex][5];
            break;
        default:
            break;
        }

        return entry;
    }

    // Starts a new game and writes the starting values to the record store.
    private void initialize() {
        // Every value set here is written to its record number as soon as it is set, so the record
        // store matches memory once the store is closed.
        player.hero.posX = player.hero.startX;
        initGameConstants();
        difficulty = 0;
        GameUtils.writeByte(difficulty, 1);
        // The fourth stat is 3000 + 7000, so a new game starts at 10000.
        player.hero.stats = new int[] { 900, 100, 2600, 3000 + 7000, 20 };
        GameUtils.writeInts(player.hero.stats, 2, player.hero.stats.length);

        player.hero.energy = new int[] { 1, 0, 1550, 350, 0 };
        GameUtils.writeInts(player.hero.energy, 3, player.hero.energy.length);
        player.hero.tier = 2;
        GameUtils.writeByte(player.hero.tier, 4);
        GameUtils.writeEntities(entries, 5);

        // Three starting actions are queued before the action list is saved as record 6.
        player.hero.queueAction(5, 0, 0, 0);
        player.hero.queueAction(11, 0, 0, 0);
        player.hero.queueAction(17, 0, 0, 31);

        GameUtils.writeEntities(player.hero.actions, 6);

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
            GameUtils.writeBytes(dMasks[i - 13], i);
        }
        for (int i = 16; i < 19; i++) {
            GameUtils.writeBytes(acMasks[i - 16], i);
        }

        GameUtils.writeBytes(buttonStates = new byte[18], 19);

        readyToBegin = false;
        GameUtils.writeBoolean(false, 20);

        hitCount = 0;
        GameUtils.writeByte((byte) 0, 26);

        hitTarget = 0;
        GameUtils.writeByte((byte) 0, 27);

        comboCount = 0;
        GameUtils.writeByte((byte) 0, 28);

        menuSelection = 0;
        GameUtils.writeByte((byte) 0, 30);

        supportEvaluator = 0;
        GameUtils.writeInt(0, 34);

        // only the lowest flag survives a new game
        flags = GameUtils.readByte2(29);
        flags &= 1;
        GameUtils.writeByte(flags, 29);

        altIndex = 1;
        GameUtils.writeByte((byte) 1, 31);

        cycleCount = 0;
        GameUtils.writeByte((byte) 0, 32);

        // The capacity of entries is saved so that load can size the list before it reads record
        // 5.
        GameUtils.writeInt(entries.elements.length, 33);

        GameUtils.closeRecordStore();

        // The in-memory tables are replaced only after the store is closed, so the masks written
        // to records 13 to 18 are the arrays held before this call.
        actorView.allies = new int[18];
        actorView.timesInTotal = new int[18][11];

        // Fixed row lengths: 9, 16 and 21 for dMasks and 5, 14 and 17 for acMasks.
        dMasks = new byte[3][];
        dMasks[0] = new byte[9];
        dMasks[1] = new byte[16];
        dMasks[2] = new byte[21];
        acMasks = new byte[3][];
        acMasks[0] = new byte[5];
        acMasks[1] = new byte[14];
        acMasks[2] = new byte[17];

        upDown_arrow = 13;
        leftRight_arrow = 9;
    }

    // Writes the whole game state to the record store.
    private void endCartoon() {
        initGameConstants();
        // A saved game never stores difficulty 0, which initGameConstants writes only into a newly
        // created store.
        if (difficulty == 0) {
            difficulty = 1;
        }
        GameUtils.writeByte(difficulty, 1);
        GameUtils.writeInts(player.hero.stats, 2, player.hero.stats.length);
        GameUtils.writeInts(player.hero.energy, 3, player.hero.energy.length);
        GameUtils.writeByte(player.hero.tier, 4);
        GameUtils.writeEntities(entries, 5);
        GameUtils.writeEntities(player.hero.actions, 6);
        GameUtils.writeInt(actorCount, 7);
        GameUtils.writeByte(energy, 8);
        GameUtils.writeByte(lastKey, 9);
        GameUtils.writeInt(player.hero.gold, 10);
        GameUtils.writeInt(player.hero.experience, 11);
        GameUtils.writeByte(player.hero.stage, 12);
        for (int i = 13; i < 16; i++) {
            GameUtils.writeBytes(dMasks[i - 13], i);
        }
        for (int i = 16; i < 19; i++) {
            GameUtils.writeBytes(acMasks[i - 16], i);
        }
        GameUtils.writeBytes(buttonStates, 19);

        GameUtils.writeBoolean(readyToBegin, 20);
        // Records 21 to 25 are written only while a tile is being placed; load reads them only
        // when record 20 is true.
        if (readyToBegin) {
            GameUtils.writeByte(activeTab, 21);
            GameUtils.writeByte(costIndex, 22);
            GameUtils.writeByte(colIndex, 23);
            GameUtils.writeBytes(actionData, 24);
            GameUtils.writeInts(actionTimes, 25, actionTimes.length);
        }
        GameUtils.writeByte(hitCount, 26);

        GameUtils.writeByte(hitTarget, 27);

        GameUtils.writeByte(comboCount, 28);

        GameUtils.writeByte(menuSelection, 30);

        GameUtils.writeInt(supportEvaluator, 34);

        GameUtils.writeByte(flags, 29);

        GameUtils.writeByte(altIndex, 31);
        GameUtils.writeByte(cycleCount, 32);

        GameUtils.writeInt(entries.elements.length, 33);

        GameUtils.writeBoolean(attacking, 35);

        GameUtils.closeRecordStore();
    }

    // Reads the whole game state back from the record store.
    private void load() {

        initGameConstants();

        // The stat and energy arrays are read back with their current lengths, so they must
        // already exist with the lengths that were saved.
        player.hero.stats = GameUtils.readInts(2, player.hero.stats.length);
        player.hero.energy = GameUtils.readInts(3, player.hero.energy.length);
        player.hero.tier = GameUtils.readByte2(4);
        // Record 33 is read before record 5, so the new list has the capacity the saved list had.
        entries = new ObjectList(GameUtils.readInt(33));
        GameUtils.readEntities(entries, 5);
        GameUtils.readEntities(player.hero.actions, 6);
        actorCount = GameUtils.readInt(7);
        energy = GameUtils.readByte2(8);
        lastKey = GameUtils.readByte2(9);
        player.hero.gold = GameUtils.readInt(10);
        player.hero.experience = GameUtils.readInt(11);
        player.hero.stage = GameUtils.readByte2(12);
        for (int i = 13; i < 16; i++) {
            dMasks[i - 13] = GameUtils.readBytes(i);
        }
        for (int i = 16; i < 19; i++) {
            acMasks[i - 16] = GameUtils.readBytes(i);
        }
        buttonStates = GameUtils.readBytes(19);
        readyToBegin = GameUtils.readBoolean(20);
        // activeTab, costIndex and colIndex are restored before createEntry, which indexes
        // costTable with them.
        if (readyToBegin) {
            activeTab = GameUtils.readByte2(21);
            costIndex = GameUtils.readByte2(22);
            colIndex = GameUtils.readByte2(23);
            actionData = GameUtils.readBytes(24);
            // actionTimes is read with the length of actionData, while endCartoon writes it with
            // the length of actionTimes.
            actionTimes = GameUtils.readInts(25, actionData.length);
            activeTile = createEntry();
            // When the first byte is 1, the bytes that follow form groups of three, and only the
            // first byte of each group is used. With a length of 7, indices 1 and 4 are read.
            if (actionData[0] == 1) {
                for (int i = 1; i < actionData.length; i += 3) {
                    addActionEntry((byte) 1, new short[] {
                            (short) actionData[i], getEntryValue(actionData[i]) });
                }
            }
        }
        hitCount = GameUtils.readByte2(26);
        hitTarget = GameUtils.readByte2(27);
        comboCount = GameUtils.readByte2(28);
        menuSelection = GameUtils.readByte2(30);
        supportEvaluator = GameUtils.readInt(34);
        flags = GameUtils.readByte2(29);
        altIndex = GameUtils.readByte2(31);
        cycleCount = GameUtils.readByte2(32);

        attacking = GameUtils.readBoolean(35);
        GameUtils.closeRecordStore();

        // The hero's position comes from the saved energy[2], which is also where commit case 2
        // puts startX.
        player.hero.posX = (short) player.hero.energy[2];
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
     * lastDirection and passes the result to commit. A back press, or a fire press once faceState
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
                commit(this.debugMode);
                break;
            case 1:
                this.debugMode = evaluatePoint(1);
                System.out.println("这个计费点是 " + this.debugMode);
                commit(this.debugMode);
                break;
            case 2:
                this.debugMode = evaluatePoint(2);
                System.out.println("这个计费点是 " + this.debugMode);
                commit(this.debugMode);
                break;
            case 3:
                this.debugMode = evaluatePoint(3);
                System.out.println("这个计费点是 " + this.debugMode);
                commit(this.debugMode);
                break;
            case 4:
                this.debugMode = evaluatePoint(4);
                System.out.println("这个计费点是 " + this.debugMode);
                commit(this.debugMode);
            }
        } else if ((Input.isPressed(131072)
                && this.faceState != 1) ||
                (Input.isPressed(65536) && this.faceState == 3)) {
            // faceState 0 or 2 means nothing was granted; 3 means commit applied a reward.
            switch (this.lastDirection) {
            case 0:
                if ((this.faceState == 0) || (this.faceState == 2)) {
                    this.phase = 8;
                    changeState((byte) 6);
                } else {

                    actorView.updateAlt(player.hero);
                    changeState((byte) 7);
                }
                break;
            default:
                // Java matches case 2 below even though the default label comes before it.
                changeState((byte) this.soundPlayer.nextCommand());
                break;
            case 2:
                if((this.faceState != 0) && (this.faceState != 2)) {
                    changeState((byte) this.soundPlayer.nextCommand());
                    break;
                }
                
                // Leaving billing point 2 without a reward resets the run: the fade starts from
                // alpha 0, and the hero's energy slots 2 and 3 are set to 1.
                this.finished = true;
                this.paused = true;
                this.alpha = 0;
                actorView.mode = 0;
                this.leftRight_arrow = -1;
                this.phase = 7;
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
                // Item 0 stays offered only below 99, the same value at which commit case 1 caps
                // energy[0].
                if (player.hero.energy[0] < 99) {
                    this.lastDirection = 1;
                    this.faceState = 0;
                    this.soundPlayer.select(this.lives);
                    changeState((byte) 35);
                } else {
                    showDialog(42, 0);
                }
                break;
            case 1:
                this.lastDirection = 3;
                this.faceState = 0;
                this.soundPlayer.select(this.lives);
                changeState((byte) 35);
                break;
            case 2:
                changeState((byte) 38);
            }
        } else if (Input.isPressed(131072)) {
            changeState((byte) this.soundPlayer.nextCommand());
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
                this.soundPlayer.select(this.lives);
                changeState((byte) 43);
                this.hasSaved = false;
            } else {
                showDialog(17, 0);
            }
        } else if (Input.isPressed(131072)) {
            this.hasSaved = false;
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
            // Row n can be picked only when bit n of altIndex is set; purchase and commit case 4
            // set bit fadeLevel + 1.
            if ((this.altIndex & 1 << this.cursorY) != 0) {
                // Three free slots are required because each set adds three tiles at once.
                if (this.entries.freeSlots() >= 3) {
                    // Rows 0 to 3 are bought with actorCount through purchase; later rows go
                    // through billing point 4, with fadeLevel holding the row.
                    if (this.cursorY <= 3) {
                        this.hasSaved = true;
                    } else {
                        this.lastDirection = 4;
                        this.fadeLevel = this.cursorY;
                        this.faceState = 0;
                        this.soundPlayer.select(this.lives);
                        changeState((byte) 35);
                    }
                } else if (this.cycleCount == 3) {
                    showDialog(5, 0);
                } else {
                    openDialog(0, (byte) 40);
                }
            } else {
                showDialog(34, 0);
            }
        } else if (Input.isPressed(131072)) {
            this.cursorY = this.moveFlag = this.moveTargetZ = 0;
            changeState((byte) this.soundPlayer.nextCommand());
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
            this.soundPlayer.select(this.lives);
            if (this.optionIndex == 0) {
                changeState((byte) 40);
            } else {
                changeState((byte) 39);
            }
        } else if (Input.isPressed(131072)) {
            this.optionIndex = 0;
            changeState((byte) this.soundPlayer.nextCommand());
        }
        this.optionIndex = ((byte) ((this.optionIndex + 2) % 2));
    }

    /**
     * Picks one of three groups with bonusLevel. Group c needs tiles c*6 to c*6+4 at animSpeed 5;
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
                    showDialog(37, 0);
                } else if (this.cycleCount == 3) {
                    showDialog(5, 0);
                } else {
                    openDialog(0, (byte) 40);
                }
            } else {
                showDialog(36, 3);
            }
        } else if (Input.isPressed(131072)) {
            changeState((byte) this.soundPlayer.nextCommand());
        }
        // Adding 3 before the modulo keeps bonusLevel in 0 to 2 in both directions.
        this.bonusLevel = ((byte) ((this.bonusLevel + 3) % 3));
    }

    /**
     * Only entries with animSpeed 5, the value addTile gives, count as tiles. The method returns
     * at the first match, so at most one entry is removed, and the index shift caused by the
     * removal is never used.
     */
    private boolean findTile(byte tileID, boolean remove) {
        boolean ret = false;
        for (int i = 0; i < this.entries.size; i++) {
            final Actor a = (Actor) this.entries.get(i);
            if ((a.moveMode == tileID) && (a.animSpeed == 5)) {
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
    public final void commit(boolean continueGame) {
        if (continueGame) {
            GameState comohago = this;
            switch (this.lastDirection) {
            case 0:
                // Bit 0 of flags is the one bit that initialize keeps across a new game.
                comohago.flags |= 1;
                GameState oficina = comohago;
                initGameConstants();
                if (oficina.difficulty == 0) {
                    oficina.difficulty = 1;
                }
                GameUtils.writeByte(oficina.energy, 8);
                GameUtils.writeByte(oficina.difficulty, 1);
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
                    comohago.player.monsters[i].cellY /= 2;
                }
                comohago.player.hero.energy[2] = comohago.player.hero.startX;
                comohago.player.hero.energy[3] = comohago.player.hero.startY;
                comohago.player.hero.comboReset = true;
                comohago.player.hero.setStatus((byte) 0, false, true);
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
     * Adds a tile with the given id at animSpeed 5, the value findTile looks for. The id must be
     * below 18, since it indexes buttonStates.
     */
    private void addTile(byte tileID) {
        final Actor entry = new Actor();
        entry.moveMode = tileID;
        entry.alive = true;
        entry.animSpeed = 5;
        entry.animIndex = buildMask(entry.animSpeed);
        entry.flipped = true;
        switch (categoryOf(entry.moveMode)) {
        case 0:
            entry.offsetY = cardStats[entry.moveMode][entry.animSpeed * 2];
            entry.phase = (byte) cardStats[entry.moveMode][entry.animSpeed
                    * 2 + 1];
            break;
        case 1:
            entry.summonValue = cardStats[entry.moveMode][entry.animSpeed * 2];
            entry.aState = cardStats[entry.moveMode][entry.animSpeed
                    * 2 + 1];
            break;
        case 2:
            entry.healValue = cardStats[entry.moveMode][entry.animSpeed * 2];
            entry.healPhase = 0;
            break;
        default:
            break;
        }
        // Categories 0 to 2 get their hp from encodeCard: a code of 2 gives 2*5+6 = 16. All other
        // categories get a fixed 20.
        if (categoryOf(entry.moveMode) < 3) {
            entry.hp = (short) (encodeCard(entry.moveMode, entry.animSpeed)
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
