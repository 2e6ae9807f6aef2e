/*
 * Keeps the hero's progress, a card hand, shop unlocks and paid purchase points, and saves all of
 * them into numbered Util save slots. Key handlers read KeyInput masks each frame and move
 * wrapping cursors. They switch screens with setState after pushing actionCode onto soundPlayer,
 * so a later pop() returns to the caller's state. A paid point goes handleActionKeys →
 * checkPricePoint → performAction, and cardStep records the result for the next key press.
 * startNewGame, saveGame and loadGame share one slot layout; each opens it through ensureSaveOpen
 * and must finish with Util.close().
 */
package main;

import unnamed.CardList;
import unnamed.Dialog;
import unnamed.InputHandler;
import unnamed.KeyInput;
import unnamed.TextRenderer;
import unnamed.Tickable;
import unnamed.Util;

public final class Game implements Tickable {

	GameContext gameState;

	TextRenderer renderer;

	InputHandler soundPlayer;

	EntityList cityScreen;

	World controller;

	Shared board;

	/**
	 * Saved in slot 8 and reset to 0 by startNewGame.
	 */
	byte cursor;

	/**
	 * Saved in slot 9; reset to 0 by startNewGame and by the lastCard 2 exit path in
	 * handleActionKeys.
	 */
	byte phase;

	byte cursorIndex;

	byte cameraX;

	byte cameraY;

	byte actionCode = 0;

	boolean isConfirmed;

	byte cursorCol;

	int colIndex2;

	boolean confirmActive;

	CardList hand = new CardList(20);

	private InputHandler input;

	short[][] flagTable;

	short bonusPoints;

	byte animIndex;

	short[][] cellScores;

	int coins;

	private int lastSlot;

	boolean checked;

	/**
	 * Purchase progress: 0 before a dialog, 1 while checkPricePoint runs, 2 after a refused
	 * purchase, 3 after a successful one; handleActionKeys reads it to decide what each key does.
	 */
	byte cardStep = 0;

	/**
	 * Which paid point the purchase keys act on (0 to 4); handleMenuKeys and handleSelectKeys set
	 * it before entering state 35.
	 */
	byte lastCard = -1;

	/**
	 * Bit 0 is set by paid point 0 and bit selected+1 by paid point 4. Saved in slot 29;
	 * startNewGame keeps only bit 0.
	 */
	byte chainCount;

	private byte selected;

	byte menuMode;

	private boolean active;

	Card currentTile;

	/**
	 * Three rows saved in slots 13 to 15; startNewGame allocates them with 9, 16 and 21 entries.
	 */
	byte[][] cellStates;

	/**
	 * Three rows saved in slots 16 to 18; startNewGame allocates them with 5, 14 and 17 entries.
	 */
	private byte[][] cellStatesSecond;

	byte energyCopy;

	byte completedCells;

	byte completedCellsSecond;

	boolean cardPlaced;

	/**
	 * One entry per card type 0 to 17; addTile sets the low two bits for each type it adds.
	 */
	private byte[] ruleFlags = new byte[18];

	byte difficulty = 4;

	byte laneIndex;

	byte cellIndexLinear;

	byte freeSlot;

	private byte usedMask;

	boolean buildMode;

	int alpha = 255;

	boolean canSave;

	short[][] cardTable;

	byte hpValue;

	byte mpValue;

	byte activeLayer = -1;

	byte cellX;

	byte focusCol;

	byte[] currentScript;

	int[] indexes;

	byte colIndex = -1;

	/**
	 * When true, slots 21 to 25 (layer, column, script and indexes) are saved and loaded as well.
	 */
	boolean hasTarget;

	boolean applyFlag;

	boolean abandonOpen;

	short[][][][] costTable;

	/**
	 * Price of each paid point, indexed like lastCard and passed to Dialog.purchase.
	 */
	private int[] costs = {40, 20, 20, 20, 20};

	private boolean pointAvailable = false;

	byte menuCursor;

	byte colSelect;

	byte scrollTop;

	byte scrollOffset;

	/**
	 * Bit k opens shop column k. startNewGame sets only bit 0; buying column k sets bit k+1.
	 */
	byte unlockMask;

	private int[] priceTable;

	byte toggle;

	byte mode;

	byte menuRow;

	byte blockMask;

	/**
	 * Builds the tile at costTable[activeLayer][focusCol][colIndex], whose entries are type [2],
	 * level [3], slot [4] and effect time [5]. All three indexes must already be valid; the -1
	 * defaults would throw.
	 */
	private Card readCurrentTile() {
		Card card;
		(card = new Card()).type = (byte)costTable[this.activeLayer][this.focusCol][this.colIndex][2];
		// Types 18 and up keep level 0 and get no mask.
		if(card.type < 18) {
			card.level = (byte)costTable[this.activeLayer][this.focusCol][this.colIndex][3];
			card.slot = (byte)costTable[this.activeLayer][this.focusCol][this.colIndex][4];
			card.mask = this.randomDistinctMask(card.level);
		}

		// Each cardTable row holds a value and rate pair per level at 2*level and 2*level+1; for
		// example, level 3 reads columns 6 and 7. Class 3 and up get no stats.
		switch(classifyType(card.type)) {
			case 0:
				card.power = this.cardTable[card.type][2 * card.level];
				card.powerRate = (byte)this.cardTable[card.type][2 * card.level + 1];
				break;
			case 1:
				card.defense = this.cardTable[card.type][2 * card.level];
				card.defenseRate = this.cardTable[card.type][2 * card.level + 1];
				break;
			case 2:
				card.effect = this.cardTable[card.type][2 * card.level];
				card.effectTime = (byte)this.costTable[this.activeLayer][this.focusCol][this.colIndex][5];
				break;
			default:
				break;
		}
		return card;
	}

	/**
	 * Writes default values into every save slot, so a following loadGame reads a consistent fresh
	 * game, and then resets the in-memory tables.
	 */
	private void startNewGame() {
		this.controller.hero.hp = this.controller.hero.maxHp;
		ensureSaveOpen();
		this.menuMode = 0;
		Util.write((byte)0, 1);
		Util.write(this.controller.hero.baseStats = new int[]{900, 100, 2600, 10000, 20}, 2, this.controller.hero.baseStats.length);
		Util.write(this.controller.hero.resources = new int[]{1, 0, 1550, 350, 0}, 3, this.controller.hero.resources.length);
		this.controller.hero.rank = 2;
		Util.write((byte)2, 4);
		Util.write(this.hand, 5);
		this.controller.hero.setEquipment(5, 0, 0, 0);
		this.controller.hero.setEquipment(11, 0, 0, 0);
		this.controller.hero.setEquipment(17, 0, 0, 31);
		Util.write(this.controller.hero.hand, 6);
		Util.writeInt(this.coins = 100, 7);
		Util.write(this.cursor = 0, 8);
		Util.write(this.phase = 0, 9);
		Util.writeInt(this.controller.hero.experience, 10);
		Util.writeInt(this.controller.hero.score, 11);
		Util.write(this.controller.hero.chapter, 12);

		int index;
		for(index = 13; index < 16; ++index) {
			Util.write(new byte[this.cellStates[index - 13].length], index);
		}

		for(index = 16; index < 19; ++index) {
			Util.write(new byte[this.cellStatesSecond[index - 16].length], index);
		}

		Util.write(this.ruleFlags = new byte[18], 19);
		Util.write(this.hasTarget = false, 20);
		Util.write(this.energyCopy = 0, 26);
		Util.write(this.completedCells = 0, 27);
		Util.write(this.completedCellsSecond = 0, 28);
		Util.write(this.usedMask = 0, 30);
		Util.writeInt(this.lastSlot = 0, 34);
		// Slot 29 is read back and masked to bit 0, so the bit set by paid point 0 survives a new
		// game while the point-4 bits are cleared.
		this.chainCount = Util.readByte(29);
		this.chainCount &= 1;
		Util.write(this.chainCount, 29);
		Util.write(this.unlockMask = 1, 31);
		Util.write(this.mode = 0, 32);
		Util.writeInt(this.hand.items.length, 33);
		Util.writeInt(this.gameState.points, 35);
		Util.write(this.applyFlag = false, 36);
		Util.close();
		// Runs after close(): the board and both cell tables are replaced with fresh zeroed arrays
		// in memory only.
		this.board.counts = new int[18];
		this.board.table = new int[18][11];
		this.cellStates = new byte[3][];
		this.cellStates[0] = new byte[9];
		this.cellStates[1] = new byte[16];
		this.cellStates[2] = new byte[21];
		this.cellStatesSecond = new byte[3][];
		this.cellStatesSecond[0] = new byte[5];
		this.cellStatesSecond[1] = new byte[14];
		this.cellStatesSecond[2] = new byte[17];
		this.cursorIndex = 13;
		this.cameraX = 9;

	}

	/**
	 * Writes the full game state; slot numbers must match those loadGame reads.
	 */
	private void saveGame() {
		ensureSaveOpen();
		// A menuMode of 0 is raised to 1 before saving, so this method never writes 0 to slot 1;
		// only startNewGame does.
		if(this.menuMode == 0) {
			this.menuMode = 1;
		}

		Util.write(this.menuMode, 1);
		Util.write(this.controller.hero.baseStats, 2, this.controller.hero.baseStats.length);
		Util.write(this.controller.hero.resources, 3, this.controller.hero.resources.length);
		Util.write(this.controller.hero.rank, 4);
		Util.write(this.hand, 5);
		Util.write(this.controller.hero.hand, 6);
		Util.writeInt(this.coins, 7);
		Util.write(this.cursor, 8);
		Util.write(this.phase, 9);
		Util.writeInt(this.controller.hero.experience, 10);
		Util.writeInt(this.controller.hero.score, 11);
		Util.write(this.controller.hero.chapter, 12);

		int index;
		for(index = 13; index < 16; ++index) {
			Util.write(this.cellStates[index - 13], index);
		}

		for(index = 16; index < 19; ++index) {
			Util.write(this.cellStatesSecond[index - 16], index);
		}

		Util.write(this.ruleFlags, 19);
		Util.write(this.hasTarget, 20);
		// Slots 21 to 25 are written only with a target, matching the same guard in loadGame.
		// loadGame reads currentScript.length ints from slot 25, so indexes must be that long.
		if(this.hasTarget) {
			Util.write(this.activeLayer, 21);
			Util.write(this.colIndex, 22);
			Util.write(this.focusCol, 23);
			Util.write(this.currentScript, 24);
			Util.write(this.indexes, 25, this.indexes.length);
		}

		Util.write(this.energyCopy, 26);
		Util.write(this.completedCells, 27);
		Util.write(this.completedCellsSecond, 28);
		Util.write(this.usedMask, 30);
		Util.writeInt(this.lastSlot, 34);
		Util.write(this.chainCount, 29);
		Util.write(this.unlockMask, 31);
		Util.write(this.mode, 32);
		Util.writeInt(this.hand.items.length, 33);
		Util.writeInt(this.gameState.points, 35);
		Util.write(this.applyFlag, 36);
		Util.close();
	}

	/**
	 * Reads back what saveGame wrote. Slot 1 is not read here, and hp is taken from resources[2]
	 * at the end.
	 */
	private void loadGame() {
		ensureSaveOpen();
		// The current array lengths give the read counts, so baseStats and resources must already
		// be allocated.
		this.controller.hero.baseStats = Util.readInts(2, this.controller.hero.baseStats.length);
		this.controller.hero.resources = Util.readInts(3, this.controller.hero.resources.length);
		this.controller.hero.rank = Util.readByte(4);
		// The hand is rebuilt with the capacity stored in slot 33 before slot 5 fills it, so every
		// saved card fits.
		this.hand = new CardList(Util.readInt(33));
		Util.readInto(this.hand, 5);
		Util.readInto(this.controller.hero.hand, 6);
		this.coins = Util.readInt(7);
		this.cursor = Util.readByte(8);
		this.phase = Util.readByte(9);
		this.controller.hero.experience = Util.readInt(10);
		this.controller.hero.score = Util.readInt(11);
		this.controller.hero.chapter = Util.readByte(12);

		int index;
		for(index = 13; index < 16; ++index) {
			this.cellStates[index - 13] = Util.readBytes(index);
		}

		for(index = 16; index < 19; ++index) {
			this.cellStatesSecond[index - 16] = Util.readBytes(index);
		}

		this.ruleFlags = Util.readBytes(19);
		this.hasTarget = Util.readBoolean(20);
		if(this.hasTarget) {
			this.activeLayer = Util.readByte(21);
			this.colIndex = Util.readByte(22);
			this.focusCol = Util.readByte(23);
			this.currentScript = Util.readBytes(24);
			this.indexes = Util.readInts(25, this.currentScript.length);
			// Runs after layer, column and focus are restored, because readCurrentTile indexes
			// costTable with them.
			this.currentTile = this.readCurrentTile();
			// A script starting with 1 holds entries every three bytes from index 1; for a length
			// of 7, entries at 1 and 4 are applied.
			if(this.currentScript[0] == 1) {
				for(index = 1; index < this.currentScript.length; index += 3) {
					this.updateMission((byte)1, new short[]{(short)this.currentScript[index], this.getItemCount(this.currentScript[index])});
				}
			}
		}

		this.energyCopy = Util.readByte(26);
		this.completedCells = Util.readByte(27);
		this.completedCellsSecond = Util.readByte(28);
		this.usedMask = Util.readByte(30);
		this.lastSlot = Util.readInt(34);
		this.chainCount = Util.readByte(29);
		this.unlockMask = Util.readByte(31);
		this.mode = Util.readByte(32);
		this.gameState.points = Util.readInt(35);
		this.applyFlag = Util.readBoolean(36);
		Util.close();
		this.controller.hero.hp = (short)this.controller.hero.resources[2];
	}

	/**
	 * Opens the save store with 40 slots; when open returns 1, slot 1 is set to 0 before the
	 * caller writes.
	 */
	private static void ensureSaveOpen() {
		if(Util.open("WKZ2", 40) == 1) {
			Util.write((byte)0, 1);
		}

	}

	// Runs the purchase dialog for the given price point and records the result.
	private boolean checkPricePoint(int point) {
		// Marking the step as 1 makes handleActionKeys ignore both purchase keys until
		// performAction sets 2 or 3.
		this.cardStep = 1;
		GameContext context = this.gameState;
		String first = this.priceNames[point][0];
		String second = this.priceNames[point][1];
		String third = this.priceNames[point][2];
		String fourth = this.priceNames[point][3];
		String fifth = this.priceNames[point][4];
		int cost = this.costs[point];
		// Names are passed in the order 0, 2, 1, 3, 4.
		context.purchaseOk = Dialog.purchase(context.display, context, first, third, second, fourth, fifth, cost);
		if(context.purchaseOk) {
			switch(point) {
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
					// Every point from 0 to 4 confirms with the fourth name; other points skip the
					// confirm.
					Dialog.confirm(fourth, 0);
					break;
				default:
					break;
			}
		}
		return context.purchaseOk;
	}

	/**
	 * Mask 65536 starts the purchase for lastCard unless a dialog is running or has already
	 * succeeded. Mask 131072, or 65536 after success, takes the exit path.
	 */
	private void handleActionKeys() {
		if(KeyInput.pressed(65536) && this.cardStep != 1 && this.cardStep != 3) {
			switch(this.lastCard) {
				case 0:
					this.pointAvailable = this.checkPricePoint(0);
					System.out.println(new StringBuffer().append("这个计费点是 ").append(this.pointAvailable).toString());
					this.performAction(this.pointAvailable);
					return;
				case 1:
					this.pointAvailable = this.checkPricePoint(1);
					System.out.println(new StringBuffer().append("这个计费点是 ").append(this.pointAvailable).toString());
					this.performAction(this.pointAvailable);
					return;
				case 2:
					this.pointAvailable = this.checkPricePoint(2);
					System.out.println(new StringBuffer().append("这个计费点是 ").append(this.pointAvailable).toString());
					this.performAction(this.pointAvailable);
					return;
				case 3:
					this.pointAvailable = this.checkPricePoint(3);
					System.out.println(new StringBuffer().append("这个计费点是 ").append(this.pointAvailable).toString());
					this.performAction(this.pointAvailable);
					return;
				case 4:
					this.pointAvailable = this.checkPricePoint(4);
					System.out.println(new StringBuffer().append("这个计费点是 ").append(this.pointAvailable).toString());
					this.performAction(this.pointAvailable);
					break;
				default:
					break;
			}
			return;
		}
		if(KeyInput.pressed(131072) && this.cardStep != 1 || KeyInput.pressed(65536) && this.cardStep == 3) {
			switch(this.lastCard) {
				case 0:
					// For point 0, an exit without a purchase goes to state 6; after success,
					// board.restore runs first and the state becomes 7.
					if(this.cardStep == 0 || this.cardStep == 2) {
						this.cameraY = 8;
						this.setState((byte)6);
					} else {
						this.board.restore(this.controller.hero);
						this.setState((byte)7);
					}

					return;
				case 2:
					// For point 2, an exit without a purchase stays in this state. It resets the
					// camera, phase and board timer and sets resources 2 and 3 to 1.
					if(this.cardStep != 0 && this.cardStep != 2) {
						this.setState((byte)this.soundPlayer.pop());
						return;
					} else {
						this.canSave = true;
						this.buildMode = true;
						this.alpha = 0;
						this.board.timer = 0;
						this.cameraX = -1;
						this.cameraY = 7;
						this.phase = 0;
						this.controller.hero.resources[2] = 1;
						this.controller.hero.resources[3] = 1;
						return;
					}
				default:
					this.setState((byte)this.soundPlayer.pop());
					break;
			}
		}

	}

	/**
	 * Three-entry menu. Option 0 starts paid point 1, option 1 starts paid point 3 and option 2
	 * goes to state 38.
	 */
	private void handleMenuKeys() {
		if(KeyInput.pressed(4100)) {
			--this.menuCursor;
		} else if(KeyInput.pressed(8448)) {
			++this.menuCursor;
		} else if(KeyInput.pressed(327712)) {
			switch(this.menuCursor) {
				case 0:
					// Point 1 adds to resources[0], which performAction caps at 99, so the
					// purchase is refused up front at 99 and timer 42 is shown instead.
					if(this.controller.hero.resources[0] < 99) {
						this.lastCard = 1;
						this.cardStep = 0;
						this.soundPlayer.push(this.actionCode);
						this.setState((byte)35);
					} else {
						this.setTimer(42, 0);
					}
					break;
				case 1:
					this.lastCard = 3;
					this.cardStep = 0;
					this.soundPlayer.push(this.actionCode);
					this.setState((byte)35);
					break;
				case 2:
					this.setState((byte)38);
					break;
				default:
					break;
			}
		} else if(KeyInput.pressed(131072)) {
			this.setState((byte)this.soundPlayer.pop());
		}

		// Wraps into 0 to 2: -1 becomes 2 and 3 becomes 0.
		this.menuCursor = (byte)((this.menuCursor + 3) % 3);
	}

	/**
	 * Buys shop column colSelect with coins and adds three level-5 tiles, of types k, k+6 and
	 * k+12.
	 */
	private void handleBuyKeys() {
		if(KeyInput.pressed(65536)) {
			if(this.coins >= this.priceTable[this.colSelect]) {
				this.selected = this.colSelect;
				// Opens the next column: buying column 2 sets bit 3 and adds types 2, 8 and 14.
				this.unlockMask |= 1 << this.selected + 1;
				this.addTile(this.selected);
				this.addTile((byte)(this.selected + 6));
				this.addTile((byte)(this.selected + 12));
				this.coins -= this.priceTable[this.colSelect];
				this.soundPlayer.push(this.actionCode);
				this.setState((byte)45);
				this.cardPlaced = false;
				return;
			}

			// Not enough coins: timer 17 is shown and nothing changes.
			this.setTimer(17, 0);
		} else if(KeyInput.pressed(131072)) {
			this.cardPlaced = false;
		}

	}

	/**
	 * The list shows five rows. scrollOffset is the cursor row within the window (0 to 4) and
	 * scrollTop is the first visible item.
	 */
	private void handleSelectKeys() {
		if(KeyInput.pressed(4100)) {
			if(this.scrollOffset > 0) {
				--this.scrollOffset;
			} else {
				--this.scrollTop;
			}

			--this.colSelect;
			// Wrapping up from the first item moves the window to the end; with 8 items, scrollTop
			// becomes 3 and the final modulo makes colSelect 7.
			if(this.colSelect < 0) {
				this.scrollOffset = 4;
				this.scrollTop = (byte)(this.gameState.shopItems.length - this.scrollOffset - 1);
			}
		} else if(KeyInput.pressed(8448)) {
			if(this.scrollOffset < 4) {
				++this.scrollOffset;
			} else {
				++this.scrollTop;
			}

			++this.colSelect;
			if(this.colSelect > this.gameState.shopItems.length - 1) {
				this.scrollOffset = 0;
				this.scrollTop = 0;
			}
		} else if(KeyInput.pressed(327712)) {
			if((this.unlockMask & 1 << this.colSelect) != 0) {
				// Three free slots are needed because a purchase adds three tiles.
				if(this.hand.freeSlots() >= 3) {
					// Columns 0 to 3 set cardPlaced and are then bought with coins; later columns
					// go to paid point 4.
					if (colSelect <= 3){
						this.cardPlaced = true;
					}else {
						this.lastCard = 4;
						this.selected = this.colSelect;
						this.cardStep = 0;
						this.soundPlayer.push(this.actionCode);
						this.setState((byte)35);
					}
				} else if(this.mode == 3) {
					this.setTimer(5, 0);
				} else {
					this.startAction(0, (byte)40);
				}
			} else {
				this.setTimer(34, 0);
			}
		} else if(KeyInput.pressed(131072)) {
			this.colSelect = 0;
			this.scrollOffset = 0;
			this.scrollTop = 0;
			this.setState((byte)this.soundPlayer.pop());
		}

		// Wraps colSelect into the shop item range after either move.
		this.colSelect = (byte)((this.colSelect + this.gameState.shopItems.length) % this.gameState.shopItems.length);
	}

	private void handleBackKeys() {
		if(KeyInput.pressed(65536) || KeyInput.pressed(131072)) {
			this.setState((byte)this.soundPlayer.pop());
		}

	}

	/**
	 * Two-entry choice: toggle 0 goes to state 40 and toggle 1 to state 39. Both push the return
	 * state first.
	 */
	private void handleSlotKeys() {
		if(KeyInput.pressed(4100)) {
			--this.toggle;
		} else if(KeyInput.pressed(8448)) {
			++this.toggle;
		} else if(KeyInput.pressed(327712)) {
			this.soundPlayer.push(this.actionCode);
			if(this.toggle == 0) {
				this.setState((byte)40);
			} else {
				this.setState((byte)39);
			}
		} else if(KeyInput.pressed(131072)) {
			this.toggle = 0;
			this.setState((byte)this.soundPlayer.pop());
		}

		this.toggle = (byte)((this.toggle + 2) % 2);
	}

	/**
	 * Row r needs level-5 cards of types 6r to 6r+4. When all are present, they are consumed and
	 * one card of type 6r+5 is created. For row 1, types 6 to 10 make type 11.
	 */
	private void handleRowKeys() {
		if(KeyInput.pressed(4100)) {
			--this.menuRow;
		} else if(KeyInput.pressed(8448)) {
			++this.menuRow;
		} else if(KeyInput.pressed(327712)) {
			byte row = this.menuRow;
			boolean complete = true;

			for(int index = 0; index < 5; ++index) {
				complete &= this.removeEntryOfType((byte)(index + row * 6), false);
				if(!this.removeEntryOfType((byte)(index + row * 6), false)) {
					// Each missing type sets its bit in blockMask, bit 0 to 4 by position in the
					// row.
					this.blockMask |= 1 << index;
				}
			}

			if(complete) {
				// The new card is created before the five inputs are removed, so one free slot is
				// required.
				if(this.hand.freeSlots() > 0) {
					this.registerEntity(this.createCard((byte)(6 * this.menuRow + 5), 1), 1);
					row = this.menuRow;

					for(int index = 0; index < 5; ++index) {
						this.removeEntryOfType((byte)(index + row * 6), true);
					}

					this.setTimer(37, 0);
				} else if(this.mode == 3) {
					this.setTimer(5, 0);
				} else {
					this.startAction(0, (byte)40);
				}
			} else {
				// Timer 36 with argument 3 is shown when any input is missing.
				this.setTimer(36, 3);
			}
		} else if(KeyInput.pressed(131072)) {
			this.setState((byte)this.soundPlayer.pop());
		}

		this.menuRow = (byte)((this.menuRow + 3) % 3);
	}

	/**
	 * Finds the first level-5 card of the given type; with remove set, it deletes only that one.
	 * Returns whether one was found.
	 */
	private boolean removeEntryOfType(byte type, boolean remove) {
		for(int index = 0; index < this.hand.size; ++index) {
			Card card;
			if((card = (Card)this.hand.get(index)).type == type && card.level == 5) {
				if(remove) {
					this.hand.removeAt(index);
				}
				return true;
			}
		}

		return false;
	}

	/**
	 * Applies the reward for lastCard after a successful purchase and writes the changed slots.
	 * Any result then sets cardStep to 3 on success or 2 on failure.
	 */
	public final void performAction(boolean success) {
		if(success) {
			switch(this.lastCard) {
				case 0:
					// Point 0 sets bit 0 and saves only slots 8, 1 and 9.
					this.chainCount |= 1;
					ensureSaveOpen();
					if(this.menuMode == 0) {
						this.menuMode = 1;
					}
					Util.write(this.cursor, 8);
					Util.write(this.menuMode, 1);
					Util.write(this.phase, 9);
					Util.close();
					break;
				case 1:
					// Point 1 adds 5 to resources[0], caps it at 99, calls applyLevel three times
					// with the final value, and saves slot 3.
					this.controller.hero.resources[0] += 5;
					if(this.controller.hero.resources[0] >= 99) {
						this.controller.hero.resources[0] = 99;
					}

					for(int step = this.controller.hero.resources[0] - 2; step < this.controller.hero.resources[0] + 1; ++step) {
						this.controller.applyLevel(this.controller.hero.resources[0]);
					}
					ensureSaveOpen();
					Util.write(this.controller.hero.resources, 3, this.controller.hero.resources.length);
					Util.close();
					break;
				case 2:
					// Point 2 halves each enemy's health with integer division, refills resources
					// 2 and 3 to the maxima, and revives the hero as invulnerable.
					for(int index = 0; index < this.controller.enemies.length; ++index) {
						this.controller.enemies[index].health /= 2;
					}

					this.controller.hero.resources[2] = this.controller.hero.maxHp;
					this.controller.hero.resources[3] = this.controller.hero.maxMp;
					this.controller.hero.revived = true;
					this.controller.hero.changeState((byte)0, false, true);
					this.controller.hero.invulnerable = true;
					this.controller.hero.flipped = new boolean[5];
					break;
				case 3:
					// Point 3 adds 20000 coins only while coins are under 99999999, then saves
					// slot 7.
					if(coins < 99999999) {
						coins += 20000;
					}
					ensureSaveOpen();
					Util.writeInt(this.coins, 7);
					Util.close();
					break;
				case 4:
					// Point 4 unlocks and adds column selected, like handleBuyKeys but without
					// spending coins, and saves the hand and masks.
					this.chainCount |= 1 << this.selected + 1;
					this.unlockMask |= 1 << this.selected + 1;
					this.addTile(this.selected);
					this.addTile((byte)(this.selected + 6));
					this.addTile((byte)(this.selected + 12));
					ensureSaveOpen();
					Util.write(this.hand, 5);
					Util.write(this.chainCount, 29);
					Util.write(this.unlockMask, 31);
					Util.write(this.mode, 32);
					Util.close();
					try {
						// Points depend on selected modulo 6: 20, 40, 50, 100, 300 or 500, and
						// each branch caps the total at 10000.
						if(this.selected == 0 || this.selected == 6 || this.selected == 12) {
							this.gameState.points += 20;
							if(this.gameState.points >= 10000) {
								this.gameState.points = 10000;
							}
						} else if(this.selected == 1 || this.selected == 7 || this.selected == 13) {
							this.gameState.points += 40;
							if(this.gameState.points >= 10000) {
								this.gameState.points = 10000;
							}
						} else if(this.selected == 2 || this.selected == 8 || this.selected == 14) {
							this.gameState.points += 50;
							if(this.gameState.points >= 10000) {
								this.gameState.points = 10000;
							}
						} else if(this.selected == 3 || this.selected == 9 || this.selected == 15) {
							this.gameState.points += 100;
							if(this.gameState.points >= 10000) {
								this.gameState.points = 10000;
							}
						} else if(this.selected == 4 || this.selected == 10 || this.selected == 16) {
							this.gameState.points += 300;
							if(this.gameState.points >= 10000) {
								this.gameState.points = 10000;
							}
						} else if(this.selected == 5 || this.selected == 11 || this.selected == 17) {
							this.gameState.points += 500;
							if(this.gameState.points >= 10000) {
								this.gameState.points = 10000;
							}
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					break;
				default:
					break;
			}

			this.cardStep = 3;
		} else {
			this.cardStep = 2;
		}

	}

	/**
	 * Creates an owned, fresh level-5 card of the given type, fills its stats from cardTable as
	 * readCurrentTile does, and appends it to the hand. The type must be below 18 to index
	 * ruleFlags.
	 */
	private void addTile(byte type) {
		Card card;
		(card = new Card()).type = type;
		card.owned = true;
		card.level = 5;
		card.mask = this.randomDistinctMask(card.level);
		card.fresh = true;
		switch(classifyType(card.type)) {
			case 0:
				card.power = this.cardTable[card.type][2 * card.level];
				card.powerRate = (byte)this.cardTable[card.type][2 * card.level + 1];
				break;
			case 1:
				card.defense = this.cardTable[card.type][2 * card.level];
				card.defenseRate = this.cardTable[card.type][2 * card.level + 1];
				break;
			case 2:
				card.effect = this.cardTable[card.type][2 * card.level];
				card.effectTime = 0;
				break;
			default:
				break;
		}

		if(classifyType(card.type) < 3) {
			// Classes 0 to 2 cost encodeCard(type, 5) * 5 + 6; other classes cost a flat 20.
			card.cost = (short)(encodeCard(card.type, card.level) * 5 + 6);
		} else {
			card.cost = 20;
		}

		this.ruleFlags[card.type] |= 3;
		this.hand.add(card);
	}
}
