/*
 * Reads one frame of input for the game's menu screens and applies it to shared game state. These
 * screens include a six-entry action menu, item use and equipping, a two-column shop and inventory
 * panel with a quantity picker, card-grid views, and small yes/no prompts. Each handler takes at
 * most one action per call, then wraps its cursor into range with the pattern (x + n) % n. Screens
 * are entered through changeState after lives is pushed onto soundPlayer, and cancel passes the
 * popped value back to changeState. Unlock flags live in enemyTable and built, and setFlag and
 * clearFlag set them from energy and other counters. The two static table builders share a {index,
 * row, scroll} cursor model with the list and deck screens.
 */
package main;

import unnamed.Camera;
import unnamed.Input;
import unnamed.ObjectList;
import unnamed.SendCallback;
import unnamed.StateHistory;

public final class GameState implements SendCallback
{
    GameContext context;
    Camera camera;
    /**
     * Used as a stack of return values: lives is pushed before each changeState, cancel pops it
     * back, and item type 21 empties it by setting top to -1.
     */
    StateHistory soundPlayer;
    /**
     * Its list holds the shop items that panel column 0 and buySelected index with cursor;
     * applyPurchase receives the upgrade purchases.
     */
    Shop battle;
    Player player;
    ActorView actorView;
    /**
     * Compared with fixed thresholds to enable exitMap entries and with table values in setFlag
     * and clearFlag; getFlag copies it into hitCount.
     */
    byte energy;
    byte lastKey;
    byte density;
    byte phase;
    byte lives = 0;
    byte difficulty;
    /**
     * In the panel screens, frameCounter, cursor and mapWidth hold the visible row, entry index
     * and scroll of a four-row list. In the deck screens, frameCounter holds the grid cell number
     * instead.
     */
    int frameCounter;
    int mapWidth;
    int cursor;
    /**
     * Deck grid position: cursorY2 is the row (0..11) and cursorFlag the column (0..3); focusRow
     * and attackFrame hold the visible row and scroll for the row list.
     */
    byte cursorY2;
    byte cursorFlag;
    /**
     * Scratch result of buildIndexTable/buildAnimTable as {index, row, scroll}; each call replaces
     * the array rather than filling it.
     */
    private int[] cameraOffset = new int[3];
    byte columnIndex;
    /**
     * Inventory list, starting with room for 20; buySelected grows it with ensureCapacity when an
     * upgrade is bought.
     */
    ObjectList entries = new ObjectList(20);
    /**
     * Card list holding up to 48 entries, which matches the largest grid cell 11 * 4 + 3 = 47.
     */
    ObjectList deckCards = new ObjectList(48);
    short[][] interfaceFrames;
    byte cityIndex;
    byte hanziPos;
    int actorCount;
    private int dirtyFlags;
    byte lastDirection = -1;
    byte flags;
    boolean canExpand;
    /**
     * Despite its name, it is the exitMap cursor and is kept in 0..5.
     */
    int damageTotal;
    boolean hasItem;
    private byte itemIndex;
    private byte chosenSlot;
    private boolean animPaused;
    byte focusRow;
    byte attackFrame;
    byte hurtFrame;
    byte battleRound;
    /**
     * Per-group unlock flags: 0 means locked and 1 unlocked; getTileState reads them as table 0
     * (enemyTable) and table 1 (built).
     */
    byte[][] enemyTable;
    private byte[][] built;
    byte hitCount;
    byte hitTarget;
    byte comboCount;
    boolean hasSaved;
    /**
     * Quantity minus one for buying or selling, so 0 means a single unit.
     */
    short bonusValue;
    boolean confirmOpen;
    boolean deckDirty;
    /**
     * updateDeckMenu turns the index of the last non-zero entry into choiceIndex.
     */
    private byte[] buttonStates = new byte[18];
    byte choiceIndex;
    byte animPhase;
    boolean finished;
    int alpha = 255;
    boolean paused;
    /**
     * activeTab and slotIndex start at -1, and exitMap entry 3 and handleSubmenu use them as array
     * indexes, so they need valid values before those paths run.
     */
    byte activeTab = -1;
    byte pageIndex;
    byte colIndex;
    byte slotIndex = -1;
    boolean handReady;
    boolean dragging;
    byte cycleCount;
    
    /**
     * Runs the six-entry action menu, with damageTotal as the cursor. Entries 0-3 open states
     * 11-14 and need energy above 3. Entry 4 opens state 37 and needs energy of at least 7 plus
     * bit 0 of flags. Entry 5 always opens state 10. A refused entry shows message 34 and leaves
     * the history unchanged.
     */
    public final void exitMap() {
        if (Input.isPressed(16400)) {
            --this.damageTotal;
        }
        else if (Input.isPressed(32832)) {
            ++this.damageTotal;
        }
        else if (Input.isPressed(262176)) {
            switch (this.damageTotal) {
                case 0: {
                    if (this.energy > 3) {
                        this.soundPlayer.push(this.lives);
                        this.changeState((byte)11);
                        break;
                    }
                    this.showMessage(34, 0);
                    break;
                }
                case 1: {
                    if (this.energy > 3) {
                        this.soundPlayer.push(this.lives);
                        this.changeState((byte)12);
                        break;
                    }
                    this.showMessage(34, 0);
                    break;
                }
                case 2: {
                    if (this.energy > 3) {
                        this.soundPlayer.push(this.lives);
                        this.changeState((byte)13);
                        break;
                    }
                    this.showMessage(34, 0);
                    break;
                }
                case 3: {
                    if (this.energy > 3) {
                        // When handReady, the second element of the selected mapData cell is
                        // loaded with 170 before the switch; this indexes with activeTab, colIndex
                        // and slotIndex.
                        if (this.handReady) {
                            this.context.loadEntry(this.context.mapData[this.activeTab][this.colIndex][this.slotIndex][1], 170);
                        }
                        this.soundPlayer.push(this.lives);
                        this.changeState((byte)14);
                        break;
                    }
                    this.showMessage(34, 0);
                    break;
                }
                case 4: {
                    if (this.energy >= 7 && (this.flags & 0x1) == 0x1) {
                        this.soundPlayer.push(this.lives);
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
                    this.soundPlayer.push(this.lives);
                    this.changeState((byte)10);
                    break;
                }
            }
        }
        else if (Input.isPressed(131072)) {
            // Cancel resets the cursor so the menu reopens on entry 0.
            this.damageTotal = 0;
            this.changeState((byte)this.soundPlayer.pop());
        }
        // Adding 6 before the modulo keeps wrap-around positive, because Java's % takes the sign
        // of the dividend: -1 becomes 5 and 6 becomes 0.
        this.damageTotal = (this.damageTotal + 6) % 6;
    }
    
    /**
     * Yes/no prompt where cursor 0 means yes. On yes, the item at index in list is marked
     * equipped, and one unit of the inventory entry at itemIndex is consumed. Confirm and cancel
     * both clear hasItem and reset the cursor.
     */
    private void handleSelect(final ObjectList list, final int index) {
        if (Input.isPressed(16400)) {
            --this.cursor;
        }
        else if (Input.isPressed(32832)) {
            ++this.cursor;
        }
        else if (Input.isPressed(327712)) {
            this.hasItem = false;
            if (this.cursor == 0) {
                ((Item)itemAt(list, index)).equipped = true;
                consumeItem(this.entries, (Item)itemAt(this.entries, this.itemIndex), this.itemIndex, 1);
                this.showMessage(9, 0);
            }
            this.cursor = 0;
        }
        else if (Input.isPressed(131072)) {
            this.hasItem = false;
            this.cursor = 0;
        }
        // Wraps the two choices, so -1 becomes 1 and 2 becomes 0.
        this.cursor = (this.cursor + 2) % 2;
    }
    
    /**
     * Items in categories below 3 are equipped and open state 17. An item whose requirement
     * exceeds hero.pixelFrames[0] is refused with message 16, unless it is locked. Category 3
     * items are used up by itemType; other categories do nothing here.
     */
    final void spawnUnit(final Item item, final int slot) {
        if (categoryOf(item.itemType) < 3) {
            if (this.requirementOf(item.itemType, item.count) > this.player.hero.pixelFrames[0] && !item.locked) {
                this.showMessage(16, 0);
                return;
            }
            this.chosenSlot = categoryOf(item.itemType);
            this.animPaused = false;
            this.player.hero.equip(this.chosenSlot, item);
            this.soundPlayer.push(this.lives);
            this.changeState((byte)17);
        }
        else if (categoryOf(item.itemType) < 4) {
            switch (item.itemType) {
                // Type 19 heals a fifth of maxHp and type 20 half, after saving the old value in
                // hpBefore. For example, with maxHp 100 and hp 90, type 19 gives 110, which is
                // clamped to 100. An item is consumed only when hp was below max; at full hp the
                // clamp leaves it unchanged.
                case 19: {
                    if (this.player.hero.pixelFrames[2] != this.player.hero.maxHp) {
                        consumeItem(this.entries, item, slot, 1);
                    }
                    this.context.hpBefore = this.player.hero.pixelFrames[2];
                    this.player.hero.pixelFrames[2] += (short)(this.player.hero.maxHp / 5);
                    if (this.player.hero.pixelFrames[2] >= this.player.hero.maxHp) {
                        this.player.hero.pixelFrames[2] = this.player.hero.maxHp;
                    }
                    // Message 27 is skipped when lives is 8.
                    if (this.lives != 8) {
                        this.showMessage(27, 0);
                        break;
                    }
                    break;
                }
                case 20: {
                    if (this.player.hero.pixelFrames[2] != this.player.hero.maxHp) {
                        consumeItem(this.entries, item, slot, 1);
                    }
                    this.context.hpBefore = this.player.hero.pixelFrames[2];
                    this.player.hero.pixelFrames[2] += (short)(this.player.hero.maxHp / 2);
                    if (this.player.hero.pixelFrames[2] >= this.player.hero.maxHp) {
                        this.player.hero.pixelFrames[2] = this.player.hero.maxHp;
                    }
                    if (this.lives != 8) {
                        this.showMessage(27, 0);
                        break;
                    }
                    break;
                }
                case 21: {
                    // Type 21 needs canExpand and an unlocked actorView. It resets the listed
                    // fields and calls resetAll, then empties the soundPlayer history by setting
                    // top to -1, so no cancel can return to an earlier screen. Only this success
                    // path consumes the item.
                    if (this.canExpand && !this.actorView.isLocked) {
                        this.paused = true;
                        this.finished = true;
                        this.alpha = 0;
                        this.actorView.selected = 0;
                        this.phase = 5;
                        this.lastKey = 0;
                        this.density = -1;
                        this.player.hero.isDead = false;
                        this.resetAll();
                        this.soundPlayer.top = -1;
                        consumeItem(this.entries, item, slot, 1);
                        break;
                    }
                    if (this.actorView.isLocked) {
                        this.showMessage(41, 0);
                        break;
                    }
                    this.showMessage(8, 0);
                    break;
                }
                case 22: {
                    // Types 22 and 23 add 50 to stats[0] or stats[1], and refreshStats runs after
                    // each change before the message is shown.
                    this.player.hero.stats[0] += 50;
                    this.player.hero.refreshStats();
                    this.showMessage(31, 0);
                    consumeItem(this.entries, item, slot, 1);
                    break;
                }
                case 23: {
                    this.player.hero.stats[1] += 50;
                    this.player.hero.refreshStats();
                    this.showMessage(32, 0);
                    consumeItem(this.entries, item, slot, 1);
                    break;
                }
                case 24:
                case 25:
                case 26: {
                    this.player.hero.isEquipped = true;
                    this.player.hero.idleTimer = 0;
                    // Types 24-26 choose style 1-3 (itemType - 23) and message 10-12 (itemType -
                    // 14). If that style is already active, message 43 is shown and nothing is
                    // consumed, but isEquipped and idleTimer are still set.
                    if (this.player.hero.styleIndex != item.itemType - 23) {
                        this.player.hero.styleIndex = (byte)(item.itemType - 23);
                        this.player.applyStyle(this.player.hero.styleIndex);
                        this.showMessage(item.itemType - 14, 0);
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
    private static int[] buildIndexTable(int index, final int count, int row, final int visibleRows, int scroll) {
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
    private static int[] buildAnimTable(int index, final int count, int row, final int visibleRows, int scroll) {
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
     * into the deck row fields; updateCursorNext does the same for moving down.
     */
    private void drawLayer(final int index, final int count, final int row, final int visibleRows, final int scroll) {
        this.cameraOffset = buildIndexTable(index, count, row, 3, scroll);
        this.cursorY2 = (byte)this.cameraOffset[0];
        this.focusRow = (byte)this.cameraOffset[1];
        this.attackFrame = (byte)this.cameraOffset[2];
    }
    
    private void updateCursorNext(final int index, final int count, final int row, final int visibleRows, final int scroll) {
        this.cameraOffset = buildAnimTable(index, count, row, 3, scroll);
        this.cursorY2 = (byte)this.cameraOffset[0];
        this.focusRow = (byte)this.cameraOffset[1];
        this.attackFrame = (byte)this.cameraOffset[2];
    }
    
    /**
     * Returns the first index on row pageIndex holding 2, or failing that the first holding 1, or
     * 0 when neither exists. For example, row {0, 1, 2} gives 2 and row {1, 1} gives 0.
     */
    private int findAvailableSlot(final byte[][] array) {
        for (int i = 0; i < array[this.pageIndex].length; ++i) {
            if (array[this.pageIndex][i] == 2) {
                return i;
            }
        }
        for (int j = 0; j < array[this.pageIndex].length; ++j) {
            if (array[this.pageIndex][j] == 1) {
                return j;
            }
        }
        return 0;
    }
    
    /**
     * Puts the cursor on the preferred slot and replays one downward move per entry above it.
     * frameCounter climbs to 4 and mapWidth then falls by one per step; for slot 6 this gives
     * frameCounter 4 and mapWidth -2. findAvailableSlot runs again on every loop test but returns
     * the same value, since nothing changes it.
     */
    final void resetSelection(final byte[][] array, final int mode) {
        this.cursor = 0;
        this.frameCounter = 0;
        this.mapWidth = 0;
        this.cursor = this.findAvailableSlot(array);
        for (int i = 0; i < this.findAvailableSlot(array); ++i) {
            if (this.frameCounter < 4) {
                ++this.frameCounter;
            }
            else {
                --this.mapWidth;
            }
        }
    }
    
    /**
     * Yes/no prompt with battleRound as cursor. In mode 0, yes unlocks the current slot in
     * enemyTable (activeTab 0) or built (activeTab 1). In other modes, yes works only when
     * handReady and activeTab equals columnIndex - 1; columnIndex 1 or 2 then picks the table and
     * shows message 20. No and cancel only end dragging.
     */
    private void handleSubmenu(final int mode) {
        if (Input.isPressed(16400)) {
            --this.battleRound;
        }
        else if (Input.isPressed(32832)) {
            ++this.battleRound;
        }
        else if (Input.isPressed(327712)) {
            if (mode == 0) {
                switch (this.battleRound) {
                    case 0: {
                        switch (this.activeTab) {
                            case 0: {
                                this.enemyTable[this.colIndex][this.slotIndex] = 1;
                                break;
                            }
                            case 1: {
                                this.built[this.colIndex][this.slotIndex] = 1;
                                break;
                            }
                        }
                        this.resetBattle();
                        this.dragging = false;
                        break;
                    }
                    case 1: {
                        this.dragging = false;
                        break;
                    }
                }
            }
            else if (this.handReady && this.activeTab == this.columnIndex - 1) {
                switch (this.battleRound) {
                    case 0: {
                        switch (this.columnIndex) {
                            case 1: {
                                this.enemyTable[this.colIndex][this.slotIndex] = 1;
                                this.resetBattle();
                                this.dragging = false;
                                this.showMessage(20, 0);
                                break;
                            }
                            case 2: {
                                this.built[this.colIndex][this.slotIndex] = 1;
                                this.resetBattle();
                                this.dragging = false;
                                this.showMessage(20, 0);
                                break;
                            }
                        }
                        break;
                    }
                    case 1: {
                        this.dragging = false;
                        break;
                    }
                }
            }
        }
        else if (Input.isPressed(131072)) {
            this.dragging = false;
        }
        // Two-choice wrap, as in handleSelect.
        this.battleRound = (byte)((this.battleRound + 2) % 2);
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
     * dirtyFlags (kinds 3 and 4). Kind 1 checks energy alone, and unknown kinds never unlock.
     */
    final void clearFlag(final byte group) {
        for (int i = 0; i < dropTable[group].length; i += 2) {
            if (this.built[group][i / 2] == 0) {
                boolean unlocked = false;
                switch (dropTable[group][i]) {
                    case 0: {
                        if (this.player.hero.pixelFrames[0] >= dropTable[group][i + 1] && this.energy >= stepTable[group][i]) {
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
                        if (this.dirtyFlags >= dropTable[group][i + 1] * 1000 && this.energy >= stepTable[group][i]) {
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
    public final byte getTileState(final byte table, final byte row, final byte column) {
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
     * Has the side effect of overwriting hitCount with energy before returning it.
     */
    final byte getFlag() {
        this.hitCount = this.energy;
        return this.hitCount;
    }
    
    private void updateBoard() {
        if (Input.isPressed(262176)) {
            this.context.advanceText();
        }
    }
    
    /**
     * Two columns share one list cursor: column 0 is the shop (battle.list) and column 1 the
     * inventory (entries). Switching columns calls clearTargets but keeps cursor, frameCounter and
     * mapWidth. Confirm buys an upgrade at once, shows a refusal message, or sets hasSaved;
     * updateCounter clears hasSaved after a sale or cancel.
     */
    private void updatePanelInput() {
        if (Input.isPressed(4100)) {
            if (this.columnIndex == 0) {
                this.cameraOffset = buildIndexTable(this.cursor, this.battle.list.size, this.frameCounter, 4, this.mapWidth);
            }
            else {
                this.cameraOffset = buildIndexTable(this.cursor, this.entries.size, this.frameCounter, 4, this.mapWidth);
            }
            this.cursor = this.cameraOffset[0];
            this.frameCounter = this.cameraOffset[1];
            this.mapWidth = this.cameraOffset[2];
            this.context.equipTab = 0;
        }
        else if (Input.isPressed(8448)) {
            if (this.columnIndex == 0) {
                this.cameraOffset = buildAnimTable(this.cursor, this.battle.list.size, this.frameCounter, 4, this.mapWidth);
            }
            else {
                this.cameraOffset = buildAnimTable(this.cursor, this.entries.size, this.frameCounter, 4, this.mapWidth);
            }
            this.cursor = (byte)this.cameraOffset[0];
            this.frameCounter = (byte)this.cameraOffset[1];
            this.mapWidth = (byte)this.cameraOffset[2];
            this.context.equipTab = 0;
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
                    if (categoryOf(((Item)this.battle.list.get(this.cursor)).itemType) == 6) {
                        this.buySelected();
                        break;
                    }
                    this.hasSaved = true;
                    break;
                }
                case 1: {
                    if (itemAt(this.entries, this.cursor) != null) {
                        if (categoryOf(((Item)this.entries.get(this.cursor)).itemType) == 5) {
                            this.showMessage(33, 0);
                            break;
                        }
                        if (categoryOf(((Item)this.entries.get(this.cursor)).itemType) == 6) {
                            this.showMessage(38, 0);
                            break;
                        }
                        this.hasSaved = true;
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
            this.changeState((byte)this.soundPlayer.pop());
        }
        // Two-column wrap: -1 becomes 1 and 2 becomes 0.
        this.columnIndex = (byte)((this.columnIndex + 2) % 2);
    }
    
    /**
     * Adjusts the quantity (bonusValue + 1), repeating while a key is held. Confirm buys in column
     * 0, or in column 1 sells the item at cursor: it adds amount * quantity to actorCount and
     * consumes that many. Afterwards column 0 wraps the quantity within 1..99. A stackable
     * inventory item (category above 2) wraps by stackSize, so with stackSize 5 a value of -1
     * becomes 4, meaning 5 units; any other item is held at 0.
     */
    private void updateCounter() {
        if (Input.isPressed(16400) || Input.isRepeated(16400, 5)) {
            --this.bonusValue;
        }
        else if (Input.isPressed(32832) || Input.isRepeated(32832, 5)) {
            ++this.bonusValue;
        }
        else if (Input.isPressed(327712)) {
            switch (this.columnIndex) {
                case 0: {
                    this.buySelected();
                    break;
                }
                case 1: {
                    final Item item = (Item)this.entries.get(this.cursor);
                    this.actorCount += item.amount * (this.bonusValue + 1);
                    consumeItem(this.entries, item, this.cursor, this.bonusValue + 1);
                    this.bonusValue = 0;
                    this.hasSaved = false;
                    this.showMessage(19, 0);
                    break;
                }
            }
        }
        else if (Input.isPressed(131072)) {
            this.bonusValue = 0;
            this.hasSaved = false;
        }
        if (this.columnIndex == 0) {
            this.bonusValue = (short)((this.bonusValue + 99) % 99);
        }
        else if (itemAt(this.entries, this.cursor) != null) {
            final Item item = (Item)this.entries.get(this.cursor);
            if (categoryOf(item.itemType) > 2) {
                this.bonusValue = (short)((this.bonusValue + item.stackSize) % item.stackSize);
            }
            else {
                this.bonusValue = 0;
            }
        }
    }
    
    /**
     * Price is cost * quantity, doubled with << 1 when lives is 40, because * binds tighter than
     * <<. For example, cost 30 and quantity 2 give 60, or 120 when doubled. The same price is
     * taken from actorCount and added to dirtyFlags, which clearFlag kind 4 reads.
     */
    private void buySelected() {
        final Item item = (Item)this.battle.list.get(this.cursor);
        if ((this.lives == 40 && this.actorCount >= item.cost * (this.bonusValue + 1) << 1) || (this.lives != 40 && this.actorCount >= item.cost * (this.bonusValue + 1))) {
            if (this.isAvailable(item)) {
                this.actorCount -= ((this.lives == 40) ? (item.cost * (this.bonusValue + 1) << 1) : (item.cost * (this.bonusValue + 1)));
                this.dirtyFlags += ((this.lives == 40) ? (item.cost * (this.bonusValue + 1) << 1) : (item.cost * (this.bonusValue + 1)));
                this.hasSaved = false;
                if (categoryOf(item.itemType) == 6) {
                    // An upgrade adds 4 * (itemType - 51) slots to entries and passes itemType -
                    // 52 to applyPurchase; type 52 gives 4 slots and index 0.
                    this.entries.ensureCapacity(this.entries.items.length + 4 * (item.itemType - 51));
                    this.showMessage(39, 0);
                    ++this.cycleCount;
                    this.battle.applyPurchase((byte)(item.itemType - 52));
                }
                else {
                    this.addToInventory(item, this.bonusValue + 1);
                    this.showMessage(18, 0);
                }
            }
            else if (this.cycleCount == 3) {
                this.showMessage(5, 0);
            }
            else {
                this.showMessage(0, (byte)40);
            }
        }
        else {
            this.showMessage(17, 0);
        }
    }
    
    /**
     * Card grid of 12 rows by 4 columns with 3 visible rows. Up and down move the row through
     * drawLayer and updateCursorNext, and left and right move cursorFlag. Confirm on an equipped
     * card shows message 26, on an empty cell message 6, and otherwise sets confirmOpen.
     * setCameraCenter and addEffect run on every call, after the cell is computed.
     */
    private void updateDeckInput() {
        if (Input.isPressed(4100)) {
            this.drawLayer(this.cursorY2, 12, this.focusRow, 3, this.attackFrame);
            this.context.equipTab = 0;
        }
        else if (Input.isPressed(8448)) {
            this.updateCursorNext(this.cursorY2, 12, this.focusRow, 3, this.attackFrame);
            this.context.equipTab = 0;
        }
        else if (Input.isPressed(16400)) {
            --this.cursorFlag;
            this.context.equipTab = 0;
        }
        else if (Input.isPressed(32832)) {
            ++this.cursorFlag;
            this.context.equipTab = 0;
        }
        else if (Input.isPressed(327712)) {
            if (itemAt(this.deckCards, this.frameCounter) != null) {
                if (((Item)itemAt(this.deckCards, this.frameCounter)).equipped) {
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
            this.changeState((byte)this.soundPlayer.pop());
        }
        this.cursorFlag = (byte)((this.cursorFlag + 4) % 4);
        // Cell number is row * 4 + column: row 5, column 2 gives 22, and the largest, 47, fits a
        // byte.
        this.frameCounter = (byte)((this.cursorY2 << 2) + this.cursorFlag);
        this.setCameraCenter(4, 65);
        this.addEffect(4, 53, 77);
    }
    
    /**
     * Four-entry menu. lives is pushed before the switch, so every confirmed entry can be left by
     * cancel. Entries 0 and 1 first call collectSprites on deckCards with 0 and 18.
     */
    private void updateDeckMenu() {
        if (Input.isPressed(4100)) {
            --this.cursor;
        }
        else if (Input.isPressed(8448)) {
            ++this.cursor;
        }
        else if (Input.isPressed(327712)) {
            this.soundPlayer.push(this.lives);
            switch (this.cursor) {
                case 0: {
                    this.collectSprites(this.deckCards, 0, 18);
                    this.changeState((byte)26);
                    break;
                }
                case 1: {
                    this.collectSprites(this.deckCards, 0, 18);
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
                    this.choiceIndex = (byte)(lastSet / 3 + 1);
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
            this.changeState((byte)this.soundPlayer.pop());
        }
        this.cursor = (this.cursor + 4) % 4;
    }
    
    /**
     * Same grid movement as updateDeckInput, but confirm only sets deckDirty for a non-empty cell,
     * and the camera calls are absent.
     */
    private void updateDeckBrowse() {
        if (Input.isPressed(4100)) {
            this.drawLayer(this.cursorY2, 12, this.focusRow, 3, this.attackFrame);
            this.context.equipTab = 0;
        }
        else if (Input.isPressed(8448)) {
            this.updateCursorNext(this.cursorY2, 12, this.focusRow, 3, this.attackFrame);
            this.context.equipTab = 0;
        }
        else if (Input.isPressed(16400)) {
            --this.cursorFlag;
            this.context.equipTab = 0;
        }
        else if (Input.isPressed(32832)) {
            ++this.cursorFlag;
            this.context.equipTab = 0;
        }
        else if (Input.isPressed(327712)) {
            if (itemAt(this.deckCards, this.frameCounter) != null) {
                this.deckDirty = true;
            }
            else {
                this.showMessage(6, 0);
            }
        }
        else if (Input.isPressed(131072)) {
            // cursorY2 is kept, so the recompute at the end makes frameCounter cursorY2 * 4 again
            // rather than 0.
            this.frameCounter = 0;
            this.cursorFlag = 0;
            this.changeState((byte)this.soundPlayer.pop());
        }
        this.cursorFlag = (byte)((this.cursorFlag + 4) % 4);
        this.frameCounter = (byte)((this.cursorY2 << 2) + this.cursorFlag);
    }
}
