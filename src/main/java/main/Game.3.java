/*
 * Runs the key-driven screens of a card game: a buy/use shop over two lists, quantity prompts,
 * confirm dialogs, a two-layer upgrade grid and a path picker. Each handler reads unnamed.KeyInput
 * once per call, moves cursor fields and then either shows a message through setTimer or changes
 * screen with setState. Returning to an earlier screen uses the value popped from soundPlayer's
 * stack. The list cursor is the triple colIndex2, cellIndex and scrollY, which stepBackIndices and
 * stepForwardIndices always update together. Grid availability is refreshed by markReadyUnits and
 * markAffordableUpgrades, and the completedCells and completedCellsSecond totals must be recounted
 * before the requirement kinds 5 to 7 read them.
 */
package main;

import javax.microedition.lcdui.Image;

import unnamed.InputHandler;

/**
 * Fields are package-visible so other screens read them directly; most of them are meaningful only
 * in the screen state that uses them.
 */
public final class Game implements unnamed.Tickable {

	GameCanvas gameState;
	unnamed.TextRenderer renderer;
	InputHandler soundPlayer;
	CityMap animator;
	EntityList cityScreen;
	Effects controller;
	Hud board;
	/**
	 * cursorCol serves as the level that requirements and costs are compared against in
	 * markReadyUnits, markAffordableUpgrades and handleMoveInput.
	 */
	byte cursorCol, phase, cameraY, subState, actionCode = 0, subIndex;
	/**
	 * colIndex2 is the absolute list index, cellIndex the visible row and scrollY a
	 * zero-or-negative offset, so colIndex2 == cellIndex - scrollY while the steppers drive them.
	 */
	int cellIndex, scrollY, colIndex2;
	private byte gridRow;
	/**
	 * Holds the last {index, row, scroll} triple returned by a stepper.
	 */
	private int[] columnCounts = new int[3];
	byte choiceIndex, difficulty2;
	unnamed.CardList hand = new unnamed.CardList(20);
	short bonusPoints;
	int menuLength;
	byte animIndex;
	Image background2;
	int coins;
	private int lastSlot;
	int maxCounter = 100;
	byte cardStep = 0, lastCard = -1;
	boolean canStart;
	byte levelIndex, lastRow;
	boolean identifyOpen;
	private byte identifySlot, selectedCard;
	private boolean active;
	byte gridViewRow, gridScroll, cursor, abandonCursor;
	private byte prevCol, prevRow;
	/**
	 * cellStates and cellStatesSecond are grid layers 0 and 1 chosen by activeLayer; a cell is 0
	 * until its requirement is met, 1 when available, 2 once bought, and the value 3 is what
	 * countReadyCellsA and countReadyCellsB count.
	 */
	byte[][] cellStates;
	private byte[][] cellStatesSecond;
	byte energyCopy, completedCells, completedCellsSecond;
	boolean cardPlaced;
	short chargeCount;
	/**
	 * Read in blocks of six by handleTabInput and scanned for its last non-zero entry by
	 * countEntriesOfRule.
	 */
	private byte[] ruleFlags = new byte[18];
	byte[] pathCells;
	byte laneIndex, pathLength, freeSlot;
	boolean buildMode;
	int alpha = 255;
	boolean canSave;
	private byte[][][][] tileFlags;
	byte activeLayer = -1, cellX, focusCol;
	byte[] currentScript;
	int[] indexes;
	byte colIndex = -1;
	boolean hasTarget, applyFlag, abandonOpen;
	short[][][][] costTable;
	byte mode;

	/**
	 * Two-option prompt where colIndex2 is the choice; confirming option 0 marks the card at
	 * position index in list as used and consumes one of the item at identifySlot, and both
	 * confirm and cancel close the prompt.
	 */
	private void updateIdentifyPrompt(unnamed.CardList list, int index) {
		if (unnamed.KeyInput.isPressed(16400)) {
			colIndex2--;
		} else if (unnamed.KeyInput.isPressed(32832)) {
			colIndex2++;
		} else if (unnamed.KeyInput.isPressed(327712)) {
			identifyOpen = false;
			if (colIndex2 == 0) {
				Card selected = (Card) getItem(list, index);
				selected.used = true;
				applyEntityDamage(hand, (Card) getItem(hand, identifySlot), identifySlot, 1);
				setTimer(9, 0);
			}
			colIndex2 = 0;
		} else if (unnamed.KeyInput.isPressed(131072)) {
			identifyOpen = false;
			colIndex2 = 0;
		}

		// Wraps a single step into 0..1, so -1 becomes 1 and 2 becomes 0.
		colIndex2 = (colIndex2 + 2) % 2;
	}

	/**
	 * Cards below classifyType 3 are equipped through controller.stats when stats.values[0] meets
	 * encodeCard, and the screen then moves to state 17; classifyType 3 cards are consumables
	 * handled by type below.
	 */
	final void useItem(Card card, int index) {
		if (classifyType(card.type) < 3) {
			// A disabled card skips the requirement check.
			if (encodeCard(card.type, card.level) > this.controller.stats.values[0] && !card.disabled) {
				setTimer(16, 0);
				return;
			}

			selectedCard = classifyType(card.type);
			active = false;
			controller.stats.add(selectedCard, card);
			soundPlayer.select(actionCode);
			setState((byte) 17);
		} else if (classifyType(card.type) < 4) {
			switch (card.type) {
				// The card is consumed only when HP is below max, but the heal and the message
				// still run; lastHp keeps the pre-heal value, and with maxValue 200 this heals 40
				// before clamping.
				case 19: //health
					if (controller.stats.values[2] != controller.stats.maxValue) {
						applyEntityDamage(this.hand, card, index, 1);
					}
					gameState.lastHp = controller.stats.values[2];
					controller.stats.values[2] += (short) (controller.stats.maxValue / 5);
					if (controller.stats.values[2] >= controller.stats.maxValue) {
						controller.stats.values[2] = controller.stats.maxValue;
					}
					// The message is not shown while actionCode is 8.
					if (actionCode != 8) {
						setTimer(27, 0);
					}
					break;
				case 20:
					if (controller.stats.values[2] != controller.stats.maxValue) {
						applyEntityDamage(this.hand, card, index, 1);
					}
					gameState.lastHp = controller.stats.values[2];
					// Half of max, so 100 when maxValue is 200, clamped just below.
					controller.stats.values[2] += (short) (controller.stats.maxValue / 2);
					if (controller.stats.values[2] >= controller.stats.maxValue) {
						controller.stats.values[2] = controller.stats.maxValue;
					}
					if (actionCode != 8) {
						setTimer(27, 0);
					}
					break;
				case 21:
					// Needs canStart and a clear board.flagB; the reset also empties soundPlayer's
					// stack by setting stackTop to -1, and the card is consumed only on success.
					if (canStart && !board.flagB) {
						canSave = true;
						buildMode = true;
						alpha = 0;
						board.timer = 0;
						subState = 5;
						phase = 0;
						cameraY = -1;
						controller.stats.locked = false;
						resetAll();
						soundPlayer.stackTop = -1;
						applyEntityDamage(this.hand, card, index, 1);
					} else if (board.flagB) {
						setTimer(41, 0);
					} else {
						setTimer(8, 0);
					}
					break;
				case 22:
					controller.stats.bonuses[0] += 50;
					// refresh is called after each bonus change so the derived stats include the
					// added 50.
					controller.stats.refresh();
					setTimer(31, 0);
					applyEntityDamage(this.hand, card, index, 1);
					break;
				case 23:
					controller.stats.bonuses[1] += 50;
					controller.stats.refresh();
					setTimer(32, 0);
					applyEntityDamage(this.hand, card, index, 1);
					break;
				case 24:
				case 25:
				case 26:
					controller.stats.flagT = true;
					controller.stats.counter = 0;
					// Types 24 to 26 select cursorIndex 1 to 3 and message 10 to 12; choosing the
					// index that is already active consumes nothing and shows message 43.
					if (controller.stats.cursorIndex != card.type - 23) {
						controller.stats.cursorIndex = (byte) (card.type - 23);
						controller.setItem(controller.stats.cursorIndex);
						setTimer(card.type - 14, 0);
						applyEntityDamage(this.hand, card, index, 1);
					} else {
						setTimer(43, 0);
					}
					break;
			}
		}
	}


	/**
	 * Moves the list cursor up one and returns {index, row, scroll}. When index is above 0, row
	 * drops or the view scrolls, for example size 6, page 4, at (2, 0, -2) gives (1, 0, -1). At
	 * index 0 it wraps to the last item, so (0, 0, 0) gives (5, 3, -2). An empty list yields (0,
	 * 0, 0).
	 */
	private static int[] stepBackIndices(int index, int size, int row, int pageSize, int scroll) {
		// The parameters are local copies, so results leave only through this array.
		int[] result = {index, row, scroll};
		if (index > 0) {
			index--;
			if (row > 0) {
				row--;
			} else {
				scroll++;
			}
		} else {
			index = size - 1;
			if (index < 0) {
				index = 0;
			}
			if (size > pageSize) {
				row = pageSize - 1;
				scroll = row - index;
			} else {
				row = index;
				scroll = 0;
			}
		}
		result[0] = index;
		result[1] = row;
		result[2] = scroll;
		return result;
	}

	/**
	 * Moves the list cursor down one: with page 4, (3, 3, 0) becomes (4, 3, -1) because the row is
	 * already at the bottom. Past the last item, and always on an empty list, it returns (0, 0,
	 * 0).
	 */
	private static int[] stepForwardIndices(int index, int size, int row, int pageSize, int scroll) {
		int[] result = {index, row, scroll};
		if (index < size - 1) {
			index++;
			if (row < pageSize - 1) {
				row++;
			} else {
				scroll--;
			}
		} else {
			index = 0;
			row = 0;
			scroll = 0;
		}
		result[0] = index;
		result[1] = row;
		result[2] = scroll;
		return result;
	}

	/**
	 * Runs the backward stepper with a page of three rows and stores the triple in gridRow,
	 * gridViewRow and gridScroll.
	 */
	private void stepBackPosition(int index, int size, int row, int pageSize, int scroll) {
		columnCounts = stepBackIndices(index, size, row, 3, scroll);
		gridRow = (byte) columnCounts[0];
		gridViewRow = (byte) columnCounts[1];
		gridScroll = (byte) columnCounts[2];
	}

	/**
	 * Forward counterpart of stepBackPosition, writing the same three fields.
	 */
	private void stepForwardPosition(int index, int size, int row, int pageSize, int scroll) {
		columnCounts = stepForwardIndices(index, size, row, 3, scroll);
		gridRow = (byte) columnCounts[0];
		gridViewRow = (byte) columnCounts[1];
		gridScroll = (byte) columnCounts[2];
	}

	/**
	 * In row cellX it returns the first entry equal to 2, else the first equal to 1, else 0; for
	 * {0, 1, 2} it gives 2.
	 */
	private int findSlot(byte[][] arr) {
		for (int i = 0; i < arr[cellX].length; i++) {
			if (arr[cellX][i] == 2) {
				return i;
			}
		}
		for (int i = 0; i < arr[cellX].length; i++) {
			if (arr[cellX][i] == 1) {
				return i;
			}
		}
		return 0;
	}


	/**
	 * Places the list cursor on findSlot's entry, filling rows up to 4 before scrolling, so slot 6
	 * gives cellIndex 4 and scrollY -2 and keeps colIndex2 == cellIndex - scrollY.
	 */
	final void resetSelection(byte[][] arr, int length) {
		colIndex2 = 0;
		cellIndex = 0;
		scrollY = 0;
		colIndex2 = findSlot(arr);
		for (int i = 0; i < findSlot(arr); i++) {
			if (cellIndex < 4) {
				cellIndex++;
			} else {
				scrollY--;
			}
		}
	}

	/**
	 * Detail view of one grid cell with two buttons in cursor and a scrollable text in
	 * gameState.messageLine, kept between 0 and maxCounter - 8.
	 */
	private void handleMoveInput() {
		if (unnamed.KeyInput.isPressed(16400)) {
			cursor = 0;
		} else if (unnamed.KeyInput.isPressed(32832)) {
			cursor = 1;
		} else if (unnamed.KeyInput.isPressed(4100)) {
			if (gameState.messageLine > 0) {
				gameState.messageLine--;
			}
		} else if (unnamed.KeyInput.isPressed(8448)) {
			if (gameState.messageLine < gameState.maxCounter - 8) {
				gameState.messageLine++;
			}
		} else if (unnamed.KeyInput.isPressed(327712)) {
			// Confirming on button 0 only moves to button 1. Layer 0 always goes to the purchase
			// branch, and layer 1 only when its cell is not 0. Any other layer reports the
			// requirement.
			if (cursor == 0) {
				cursor = 1;
			} else if (activeLayer != 0 && (activeLayer != 1 || getCellState(activeLayer, focusCol, colIndex) == 0)) {
				// cell not available: report the unmet requirement
				switch (effects[focusCol][colIndex << 1]) {
					case 0:
						if (this.controller.stats.values[0] < effects[focusCol][(colIndex << 1) + 1]) {
							setTimer(1, 0);
							return;
						}
						if (cursorCol < costs[focusCol][colIndex << 1]) {
							setTimer(40, 0);
							return;
						}
						break;
					case 1:
						if (cursorCol < effects[focusCol][(colIndex << 1) + 1]) {
							setTimer(1, 0);
						}
						break;
					case 2:
						if (this.controller.gold < effects[focusCol][(colIndex << 1) + 1] * 10) {
							setTimer(1, 0);
							return;
						}
						if (cursorCol < costs[focusCol][colIndex << 1]) {
							setTimer(40, 0);
							return;
						}
						break;
					case 3:
						if (coins < effects[focusCol][(colIndex << 1) + 1] * 1000) {
							setTimer(1, 0);
							return;
						}
						if (cursorCol < costs[focusCol][colIndex << 1]) {
							setTimer(40, 0);
							return;
						}
						break;
					case 4:
						if (lastSlot < effects[focusCol][(colIndex << 1) + 1] * 1000) {
							setTimer(1, 0);
							return;
						}
						if (cursorCol < costs[focusCol][colIndex << 1]) {
							setTimer(40, 0);
							return;
						}
						break;
					case 5:
						if (completedCells < effects[focusCol][(colIndex << 1) + 1]) {
							setTimer(1, 0);
							return;
						}
						if (cursorCol < costs[focusCol][colIndex << 1]) {
							setTimer(40, 0);
							return;
						}
						break;
					case 6:
						if (completedCellsSecond < effects[focusCol][(colIndex << 1) + 1]) {
							setTimer(1, 0);
							return;
						}
						if (cursorCol < costs[focusCol][colIndex << 1]) {
							setTimer(40, 0);
							return;
						}
						break;
					case 7:
						if (completedCells * 100 / 46 + completedCellsSecond * 100 / 36 < effects[focusCol][(colIndex << 1) + 1]) {
							setTimer(1, 0);
							return;
						}
						if (cursorCol < costs[focusCol][colIndex << 1]) {
							setTimer(40, 0);
							return;
						}
						break;
				}
			} else {
				// The price is the last element of the costTable entry; buying marks the cell 2 in
				// the active layer and copies the cell's script into indexes.
				if (coins >= costTable[activeLayer][focusCol][colIndex][costTable[activeLayer][focusCol][colIndex].length - 1]) {
					if (activeLayer == 0) {
						cellStates[focusCol][colIndex] = 2;
					} else {
						cellStatesSecond[focusCol][colIndex] = 2;
					}
					hasTarget = true;
					applyFlag = false;
					currentScript = null;
					currentScript = tileFlags[activeLayer][cellX][colIndex];
					indexes = null;
					indexes = new int[currentScript.length];
					indexes[0] = currentScript[0];
					for (int i = 1; i < indexes.length; i++) {

						// Entry 0 is the script kind. For kinds 0 and 1 every third position is
						// zeroed, and for kind 2 it is scaled by 100, so {2, 5, 7, 3} becomes {2,
						// 5, 7, 300}.
						switch (currentScript[0]) {
							case 0:
								if (i % 3 == 0) {
									indexes[i] = 0;
								} else {
									indexes[i] = currentScript[i];
								}
								break;
							case 1:
								if (i % 3 == 0) {
									indexes[i] = 0;
								} else {
									indexes[i] = currentScript[i];
								}

								break;
							case 2:
								if (i % 3 == 0) {
									indexes[i] = (short) (currentScript[i] * 100);
								} else {
									indexes[i] = currentScript[i];
								}
								break;
						}
					}
					// Coins are debited and lastSlot credited the same price, so lastSlot grows
					// with total spending and feeds the kind 4 requirement.
					coins -= costTable[activeLayer][focusCol][colIndex][costTable[activeLayer][focusCol][colIndex].length - 1];
					lastSlot += costTable[activeLayer][focusCol][colIndex][costTable[activeLayer][focusCol][colIndex].length - 1];
					setTimer(0, 0);
					// Kind 1 scripts apply their effects at once, one per triple starting at
					// positions 1, 4, 7 and so on.
					if (currentScript[0] == 1) {
						for (int i = 1; i < currentScript.length; i += 3) {
							updateMission((byte) 1,
									new short[]{(short) currentScript[i],
											getItemCount(currentScript[i])});
						}
					}

					resetAll();
					// drop the top state entry before returning to the previous one
					for (int i = 0; i <= 0; i++) {
						soundPlayer.stack[soundPlayer.stackTop] = 0;
						soundPlayer.stackTop--;
					}
					setState((byte) soundPlayer.pop());
				} else {
					setTimer(17, 0);
				}
			}
		} else if (unnamed.KeyInput.isPressed(131072)) {
			// Cancel restores the cell and layer saved in prevCol and prevRow before returning to
			// the previous screen.
			colIndex = prevCol;
			activeLayer = prevRow;
			setState((byte) soundPlayer.pop());
		}
	}

	/**
	 * Abandon-mission dialog with abandonCursor as the choice. With state 0, OK puts the current
	 * cell back to 1 in the active layer and calls resetBattleState. Otherwise it acts only when
	 * hasTarget is set and choiceIndex 1 or 2 matches layer 0 or 1. Every exit clears abandonOpen.
	 */
	private void handleMenuInput(int state) {
		if (unnamed.KeyInput.isPressed(16400)) {
			abandonCursor--;
		} else if (unnamed.KeyInput.isPressed(32832)) {
			abandonCursor++;
		} else if (unnamed.KeyInput.isPressed(327712)) {
			if (state == 0) {
				switch (abandonCursor) {
					case 0: //ok
						switch (activeLayer) {
							case 0:
								cellStates[focusCol][colIndex] = 1;
								break;
							case 1:
								cellStatesSecond[focusCol][colIndex] = 1;
								break;
						}
						this.resetBattleState();
						abandonOpen = false;
						break;
					case 1: //cancel
						abandonOpen = false;
						break;
				}
			} else {
				if (hasTarget && activeLayer == (choiceIndex - 1)) {
					switch (abandonCursor) {
						case 0:
							switch (choiceIndex) {
								case 1:
									cellStates[focusCol][colIndex] = 1;
									this.resetBattleState();
									abandonOpen = false;
									setTimer(20, 0);
									break;
								case 2:
									cellStatesSecond[focusCol][colIndex] = 1;
									this.resetBattleState();
									abandonOpen = false;
									setTimer(20, 0);
									break;
							}
							break;
						case 1: //cancel
							abandonOpen = false;
							break;
					}
				}
			}
		} else if (unnamed.KeyInput.isPressed(131072)) {
			abandonOpen = false;
		}

		// Wraps a single step into 0..1.
		abandonCursor = (byte) ((abandonCursor + 2) % 2);

	}

	/**
	 * Unlocks the cells of the given row whose level requirement is met, so a requirement of -3 needs
	 * cursorCol ≥ 2; cells already above 0 are never changed.
	 */
	final void markReadyUnits(byte row) {
		for (int i = 0; i < requiredLevels[row].length; i++) {
			if (cellStates[row][i] == 0) {

				if (cursorCol >= (Math.abs(requiredLevels[row][i]) - 1)) {
					cellStates[row][i] = 1;
				}
			}
		}
	}

	/**
	 * Runs the same requirement tests as handleMoveInput without messages, reading effects in
	 * pairs and marking cell i / 2 as 1 when both the amount and costs are met.
	 */
	final void markAffordableUpgrades(byte row) {
		for (int i = 0; i < effects[row].length; i += 2) {
			if (cellStatesSecond[row][i / 2] == 0) {
				boolean affordable = false;

				switch (effects[row][i]) {
					case 0:
						if (this.controller.stats.values[0] >= effects[row][i + 1]
								&& cursorCol >= costs[row][i]) {
							affordable = true;
						}
						break;
					case 1:
						if (cursorCol >= effects[row][i + 1]) {
							affordable = true;
						}
						break;
					case 2:
						if (this.controller.gold >= effects[row][i + 1] * 10
								&& cursorCol >= costs[row][i]) {
							affordable = true;
						}
						break;
					case 3:
						if (coins >= effects[row][i + 1] * 1000
								&& cursorCol >= costs[row][i]) {
							affordable = true;
						}
						break;
					case 4:
						if (lastSlot >= effects[row][i + 1] * 1000
								&& cursorCol >= costs[row][i]) {
							affordable = true;
						}
						break;
					case 5:
						if (completedCells >= effects[row][i + 1] && cursorCol >= costs[row][i]) {
							affordable = true;
						}
						break;
					case 6:
						if (completedCellsSecond >= effects[row][i + 1] && cursorCol >= costs[row][i]) {
							affordable = true;
						}
						break;
					case 7:
						if ((completedCells * 100 / 46) + (completedCellsSecond * 100 / 36) >= effects[row][i + 1] && cursorCol >= costs[row][i]) {
							affordable = true;
						}
						break;
				}

				if (affordable) {
					cellStatesSecond[row][i / 2] = 1;
				}
			}
		}
	}

	/**
	 * Layer indexes other than 0 and 1, including -1, give -1.
	 */
	public final byte getCellState(byte layer, byte row, byte column) {
		switch (layer) {
			case 0:
				return cellStates[row][column];
			case 1:
				return cellStatesSecond[row][column];
			default:
				return -1;
		}
	}

	/**
	 * Also copies cursorCol into energyCopy as a side effect.
	 */
	final byte getActionPoints() {
		return (energyCopy = cursorCol);
	}

	/**
	 * Recounts from zero on every call into completedCells, which the kind 5 and 7 requirements read.
	 */
	private byte countReadyCellsA() {
		completedCells = 0;
		for (int i = 0; i < cellStates.length; i++) {
			for (int j = 0; j < cellStates[i].length; j++) {
				if (cellStates[i][j] == 3) {
					completedCells++;
				}
			}
		}
		return completedCells;
	}

	/**
	 * Same recount for layer 1 into completedCellsSecond, used by kinds 6 and 7.
	 */
	private byte countReadyCellsB() {
		completedCellsSecond = 0;
		for (int i = 0; i < cellStatesSecond.length; i++) {
			for (int j = 0; j < cellStatesSecond[i].length; j++) {
				if (cellStatesSecond[i][j] == 3) {
					completedCellsSecond++;
				}
			}
		}
		return completedCellsSecond;
	}


	private void handleConfirm() {
		if (unnamed.KeyInput.isPressed(262176)) {
			gameState.buildMenu();
		}
	}

	/**
	 * Two tabs in choiceIndex: 0 lists animator.objects for buying and 1 lists hand for use. Up
	 * and down step a 4-row page, and left and right switch tabs after resetCounters. Confirm
	 * either buys a classifyType 6 item directly or sets cardPlaced, which handleScrollInput
	 * clears on confirm or cancel.
	 */
	private void handleNavigation() {
		if (unnamed.KeyInput.isPressed(4100)) {
			if (choiceIndex == 0) {
				columnCounts = stepBackIndices(
						colIndex2, animator.objects.size, cellIndex, 4, scrollY);
			} else {
				columnCounts = stepBackIndices(colIndex2, hand.size, cellIndex, 4, scrollY);
			}
			colIndex2 = columnCounts[0];
			cellIndex = columnCounts[1];
			scrollY = columnCounts[2];
			// The scroll offset restarts whenever the selection moves.
			gameState.scrollOffset = 0;

		} else if (unnamed.KeyInput.isPressed(8448)) {
			if (choiceIndex == 0) {
				columnCounts = stepForwardIndices(
					colIndex2, animator.objects.size, cellIndex, 4, scrollY);
			} else {
				columnCounts = stepForwardIndices(colIndex2, hand.size, cellIndex, 4, scrollY);

			}
			colIndex2 = (byte) columnCounts[0];
			cellIndex = (byte) columnCounts[1];
			scrollY = (byte) columnCounts[2];
			gameState.scrollOffset = 0;
		} else if (unnamed.KeyInput.isPressed(16400)) {
			resetCounters();
			choiceIndex--;
		} else if (unnamed.KeyInput.isPressed(32832)) {
			resetCounters();
			choiceIndex++;
		} else if (unnamed.KeyInput.isPressed(327712)) {
			switch (choiceIndex) {
				case 0://buy menu
					if (classifyType(((Card) animator.objects.get(colIndex2)).type) == 6) {
						this.buyCard();
					} else {
						cardPlaced = true;
					}
					break;
				case 1://use menu
					// An empty slot shows message 6, and classifyType 5 and 6 cards are refused
					// with their own messages.
					if (getItem(hand, colIndex2) == null) {
						setTimer(6, 0);
					} else {
						Card selectedCard;
						if (classifyType((selectedCard = (Card) hand.get(colIndex2)).type) == 5) {
							setTimer(33, 0);
						} else if (classifyType(selectedCard.type) == 6) {
							setTimer(38, 0);
						} else {
							cardPlaced = true;
						}
					}
					break;
			}
		} else if (unnamed.KeyInput.isPressed(131072)) {
			resetAll();
			setState((byte) soundPlayer.pop());
		}
		choiceIndex = (byte) ((choiceIndex + 2) % 2);
	}

	/**
	 * chargeCount is the quantity minus one and also repeats while a key is held, through isHeld
	 * with 5.
	 */
	private void handleScrollInput() {
		if (unnamed.KeyInput.isPressed(16400)
				|| unnamed.KeyInput.isHeld(16400, 5)) {
			chargeCount--;
		} else if (unnamed.KeyInput.isPressed(32832)
				|| unnamed.KeyInput.isHeld(32832, 5)) {
			chargeCount++;
		} else if (unnamed.KeyInput.isPressed(327712)) {
			switch (choiceIndex) {
				case 0://buy menu
					buyCard();
					break;
				case 1://use menu
					Card selectedCard = (Card) hand.get(colIndex2);
					// Gains power × quantity unless coins already reach 99999999, then consumes
					// that quantity; power 50 with chargeCount 2 adds 150 and consumes 3.
					if (coins < 99999999) {
						coins += selectedCard.power * (chargeCount + 1);
					}
					applyEntityDamage(hand, selectedCard, colIndex2, chargeCount + 1);
					chargeCount = 0;
					cardPlaced = false;
					setTimer(19, 0);
					break;
			}
		} else if (unnamed.KeyInput.isPressed(131072)) {
			chargeCount = 0;
			cardPlaced = false;
		}

		// Buy quantities wrap within 0..98, so 1 to 99. Use quantities wrap by the card's cycle,
		// so -1 with cycle 3 becomes 2. Cards at classifyType 2 or below stay at 0, and an empty
		// slot leaves the count unchanged.
		if (choiceIndex == 0) {
			chargeCount = (short) ((chargeCount + 99) % 99);
		} else if (getItem(hand, colIndex2) != null) {
			Card selectedCard = (Card) hand.get(colIndex2);
			if (classifyType(selectedCard.type) > 2) {
				chargeCount = (short) ((chargeCount + selectedCard.cycle) % selectedCard.cycle);
			} else {
				chargeCount = 0;
			}
		}

	}

	/**
	 * Price is cost × quantity, doubled when actionCode is 40, so cost 30 with quantity 2 costs 60
	 * or 120. If hasActiveType fails, mode 3 shows message 5 and any other mode calls startAction.
	 */
	private void buyCard() {
		Card selectedCard = (Card) animator.objects.get(colIndex2);
		if (actionCode == 40 ? this.coins >= (selectedCard.cost * (chargeCount + 1)) << 1 :
				this.coins >= selectedCard.cost * (chargeCount + 1)) {
			if (hasActiveType(selectedCard)) {
				coins -= (actionCode == 40 ?
						(selectedCard.cost * (chargeCount + 1)) << 1 :
						selectedCard.cost * (chargeCount + 1));
				lastSlot += (actionCode == 40 ?
						(selectedCard.cost * (chargeCount + 1)) << 1 :
						selectedCard.cost * (chargeCount + 1));
				cardPlaced = false;
				// A classifyType 6 item enlarges the hand by 4 × (type - 51) slots and marks index
				// type - 52 bought, so type 53 adds 8 slots and marks 1.
				if (classifyType(selectedCard.type) == 6) {
					hand.ensureCapacity(hand.items.length + 4 * (selectedCard.type - 51));
					setTimer(39, 0);
					mode++;
					animator.markBought((byte) (selectedCard.type - 52));
				} else {
					registerEntity(selectedCard, chargeCount + 1);
					setTimer(18, 0);
				}
			} else {
				if (mode == 3) {
					setTimer(5, 0);
				} else {
					startAction(0, (byte) 40);
				}
			}
		} else {
			setTimer(17, 0);
		}
	}

	/**
	 * Uses the last non-zero index: index 7 gives 3, and all zeros give 1.
	 */
	private byte countEntriesOfRule() {
		byte index = 0;
		for (int i = 0; i < ruleFlags.length; i++) {
			if (ruleFlags[i] != 0) {
				index = (byte) i;
			}
		}

		return (byte) ((index / 3) + 1);
	}

	/**
	 * pathCells holds (type, count) pairs followed by one final value. Each pair consumes count
	 * from the first hand card of that type, and types not in the hand are skipped. Coins then
	 * drop by the final value × 100.
	 */
	private void applyStartingCards() {
		for (int i = 0; i < pathCells.length - 2; i += 2) {
			for (int j = 0; j < hand.size; j++) {
				Card selectedCard;
				if ((selectedCard = (Card) getItem(hand, j))
						.type == pathCells[i]) {
					applyEntityDamage(hand, selectedCard, j, pathCells[i + 1]);
					break;
				}
			}
		}
		coins -= pathCells[pathCells.length - 1] * 100;
	}

	/**
	 * Picks a path in pathLength, wrapped to 0..2.
	 */
	private void handleTabInput() {
		if (unnamed.KeyInput.isPressed(4100)) {
			pathLength--;
		} else if (unnamed.KeyInput.isPressed(8448)) {
			pathLength++;
		} else if (unnamed.KeyInput.isPressed(327712)) {
			// Path p needs ruleFlags 6p to 6p+4 all equal to 3, so p 1 checks 6 to 10. The first
			// failing index goes to freeSlot.
			byte limit = (byte) (6 * pathLength + 5);
			boolean free = true;
			for (int i = limit - 5; i < limit; i++) {
				free &= (ruleFlags[i] == 3);
				if (!free) {
					freeSlot = (byte) i;
					break;
				}
			}
			if (free) {
				// On success the path's cells come from pathTable at 6p+5, and the screen moves to
				// state 33.
				pathCells = pathTable[6 * pathLength + 5];
				soundPlayer.select(actionCode);
				setState((byte) 33);
			} else {
				setTimer(30, 4);
			}
		} else if (unnamed.KeyInput.isPressed(131072)) {
			// Back clears the choice and returns to the previous screen.
			pathLength = 0;
			setState((byte) soundPlayer.pop());
		}
		pathLength = (byte) ((pathLength + 3) % 3);
	}

}
