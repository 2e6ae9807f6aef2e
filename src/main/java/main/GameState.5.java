/*
 * Drops, flies and collects loot items for the game's item layer. spawnItems fills free slots in a
 * fixed pool of 40 Actor objects with a coin, weighted random items and sometimes a scripted bonus
 * item, and adds each one to the player's actor list. updateItems then moves every pooled item
 * each frame along a short arc, counts down its lifetime after landing, and tracks which landed
 * item overlaps the hero so it can be picked up. Pickups go through isAvailable and addToInventory
 * into the entries list, where stackable types keep their count in speedX. drawBackdrop must run
 * before either, because it fills the pool and selects the weight table the rolls read.
 */
package main;

import javax.microedition.lcdui.Image;
import unnamed.Camera;
import unnamed.GameUtils;
import unnamed.ObjectList;
import unnamed.SendCallback;
import unnamed.SoundPlayer;
import unnamed.Sprite;

public final class GameState implements SendCallback {
	GameCanvas context;
	Camera screen;
	SoundPlayer soundPlayer;
	Hud battle;
	Menu menu;
	EventTable player;
	ScriptRunner actorView;
	byte lastKey;
	byte cursorIndex;
	byte density;
	byte phase;
	byte flashTimer;
	byte water = 0;
	byte angle;
	byte subIndex;
	int mapWidth;
	int cursor;
	byte cursorY2;
	byte cursorFlag;
	private int[] cameraOffset = new int[3];
	byte columnIndex;
	private boolean active;
	boolean fading;
	/**
	 * Inventory list; addToInventory and isAvailable rely on its tryAdd and freeSlots to refuse
	 * items when it is full.
	 */
	ObjectList entries = new ObjectList(20);
	ObjectList deckCards = new ObjectList(48);
	int missionId;
	short[][] itemRates;
	byte cityIndex;
	short[][] cityMapData;
	Image[] dialogImages;
	Image[] iconImages;
	Image[] fontImages;
	Image[] coinIcons;
	Image[] cardImages;
	Image[] buttonImages;
	Image[] arrowImages;
	int actorCount;
	byte flags;
	byte focusRow;
	byte hitCount;
	byte hitTarget;
	byte comboCount;
	/**
	 * One bit set per gear type 0..17 picked up: bit 0 for any grade, bits 0 and 1 for grade 5.
	 */
	private byte[] buttonStates = new byte[18];
	short[][] cardStats;
	private short[][][] animFrames;
	/**
	 * Pool of item slots, indexed by the hero's targetIndex; a slot is in use while its hit flag
	 * is true, and every slot must be non-null before spawnItems reads it.
	 */
	private Actor[] activeCards = new Actor[40];
	Image[] itemFrames;
	Image bannerImage2;
	short[] layoutA;
	short[][] layoutFrames;
	short[] layoutB;
	short[][] layoutBFrames;
	/**
	 * Weight table for the current cursorIndex: row category*2 holds (type, weight) pairs and row
	 * category*2+1 holds grade weights at 0..3, modifier weights at 4..7 and bit weights at 8..12.
	 */
	private short[][] currentTable;
	private byte buyState;
	/**
	 * Read as a flag at 0, then repeated triples from index 1 whose first value is an item type;
	 * index 2 is compared with cursorIndex.
	 */
	byte[] actionData;
	boolean handReady;
	byte rechargeIndex;
	byte cycleCount;

	/**
	 * The first free slot gets a coin (moveMode 18) worth offsetX with no sideways drift. Each of
	 * count rolls then takes the next free slot and gets drift group i+1, so the first four items
	 * spread left, right, up and down. A roll that matches no weight leaves a fresh unused Actor
	 * in the slot. The fighter is always flagged removed at the end.
	 */
	final void spawnItems(Fighter fighter, int offsetX, byte count, byte category, int width, int height, int attackPower) {
		int i;
		for (i = 0; i < activeCards.length; i++) {
			Actor item;
			if (activeCards[i].hit) { continue; }
			item = (activeCards[i] = new Actor());
			item.moveMode = 18;
			item.offsetX = (short)offsetX;
			item.layer = 120;
			item.width = (short)width;
			item.height = (short)height;
			item.attackPower = (short)attackPower;
			item.direction = 20;
			item.group = 0;
			item.hit = true;
			item.dead = false;
			player.actorList.add(item);
			break;
		}
		for (i = 0; i < count; i++) {
			int n;
			for (n = 0; n < activeCards.length; n++) {
				if (!activeCards[n].hit) {
					Actor actor = (activeCards[n] = new Actor());
					// pick the item type from the cumulative weights in this category's row
					int roll = GameUtils.randomBelow(100);
					byte type = -1;
					for (int entry = 0; entry < currentTable[category * 2].length / 2; entry++) {
						short sum = 0;
						for (int k = 0; k < entry + 1; k++) {
							sum += currentTable[category * 2][k * 2 + 1];
						}
						if (roll < sum) {
							type = (byte)currentTable[category * 2][entry * 2];
							break;
						}
					}
					actor.moveMode = type;
					// Type -1 means the roll fell past the total weight; such an actor is never
					// added, and its slot stays free because hit is false.
					if (actor.moveMode != -1) {
						actor.animId = rollIndex(0, 4, category);
						actor.modifier = (byte)(rollIndex(4, 8, category) - 4);
						if (actor.animId > 0) {
							actor.flipped = false;
							actor.animIndex = buildMask(actor.animId);
						} else {
							actor.flipped = true;
						}
						switch (categoryOf(actor.moveMode)) {
						case 0:
							actor.offsetY = cardStats[actor.moveMode][2 * actor.animId];
							actor.team = (byte)cardStats[actor.moveMode][2 * actor.animId + 1];
							break;
						case 1:
							actor.radius = cardStats[actor.moveMode][2 * actor.animId];
							actor.range = cardStats[actor.moveMode][2 * actor.animId + 1];
							break;
						case 2:
							actor.damage = cardStats[actor.moveMode][2 * actor.animId];
							// Turns a bit index 0..4 from weights 8..12 into a single-bit value,
							// for example roll result 10 gives 1 << 2 = 4.
							actor.phase = (byte)(1 << rollIndex(8, 13, category) - 8);
							break;
						default:
							break;
						}
						if (categoryOf(actor.moveMode) < 3) {
							// Items in categories 0..2 get an hp derived from their type and
							// grade; every other category gets 20.
							actor.hp = (short)(encodeCard(actor.moveMode, actor.animId) * 5 + 6);
						} else {
							actor.hp = 20;
						}
						actor.layer = 120;
						actor.width = (short)width;
						actor.height = (short)height;
						actor.attackPower = (short)attackPower;
						actor.y = 20;
						actor.direction = 20;
						actor.frame = 15;
						actor.group = (byte)(i + 1);
						actor.hit = true;
						actor.dead = false;
						actor.speedX = 1;
						player.actorList.add(actor);
					}
					break;
				}
			}
		}
		if (!handReady) {
			fighter.isRemoved = true;
			return;
		}
		// Scripted bonus drop: only with handReady, a flag of 1 and a matching cursor index, and
		// then on a roll below 40 out of 100.
		if (actionData[0] == 1 && cursorIndex == actionData[2] && GameUtils.randomBelow(100) < 40) {
			int i2;
			for (i2 = 0; i2 < activeCards.length; i2++) {
				if (!activeCards[i2].hit) {
					Actor actor;
					(actor = (activeCards[i2] = new Actor())).moveMode = actionData[1];
					actor.layer = 120;
					actor.width = (short)width;
					actor.height = (short)height;
					actor.attackPower = (short)attackPower;
					actor.y = 20;
					actor.direction = 20;
					actor.frame = 15;
					actor.group = 3;
					actor.hit = true;
					actor.dead = false;
					actor.flipped = true;
					actor.speedX = 1;
					player.actorList.add(actor);
					break;
				}
			}
		}
		fighter.isRemoved = true;
	}

	/**
	 * Walks the cumulative weights at indices from..to-1 of the grade row and returns the first
	 * index whose running sum exceeds the roll. Example: weights 50,30,15,5 at 0..3 and roll 60
	 * give sums 50 and then 80, so 1 is returned. It returns -1 when the weights total no more
	 * than the roll.
	 */
	private byte rollIndex(int from, int to, byte category) {
		int roll = GameUtils.randomBelow(100);
		for (int step = from; step < to; step++) {
			short sum = 0;
			for (int j = from; j < (byte)step + 1; j++) {
				sum += currentTable[category * 2 + 1][j];
			}
			if (roll < sum) {
				return (byte)step;
			}
		}
		return -1;
	}

	/**
	 * Returns a bit mask with one bit per distinct value. After a duplicate is rerolled, setting k
	 * to -1 restarts the scan so the new value is checked against every earlier entry. Example
	 * with count 2: the entries start as 0,0; the second is rerolled until it differs, say to 3,
	 * giving mask 1 | 8 = 9.
	 */
	private byte buildMask(byte count) {
		int i;
		byte n = 0;
		byte[] colors = new byte[count];
		for (i = 0; i < colors.length; i++) {
			int j;
			int k;
			byte rand = n;
			for (j = 0; j < colors.length; j++) {
				if (colors.length == 1) {
					colors[j] = (byte)GameUtils.randomRange(0, 4);
				}
				for (k = 0; k < j; k++) {
					if (colors[j] == colors[k]) {
						colors[j] = (byte)GameUtils.randomRange(0, 4);
						k = -1;
					}
				}
			}
			rand |= 1 << colors[i];
			n = rand;
		}
		return n;
	}

	/**
	 * Must run again whenever cursorIndex changes, or the rolls keep using the previous table.
	 */
	private void refreshActors() { currentTable = animFrames[cursorIndex]; }

	/**
	 * Maps item types to ranges: 0..5 give 0, 6..11 give 1, 12..17 give 2, 18 (the coin) gives -1,
	 * 19..26 give 3, 27 gives 4, 28..51 give 5, 52..54 give 6, and anything larger gives 7. For
	 * example, type 20 gives 3.
	 */
	static byte categoryOf(byte moveType) {
		return (byte)(moveType < 6 ? 0 :
		       (moveType < 12 ? 1 :
		        (moveType < 18 ? 2 :
		         (moveType < 19 ? -1 :
		          (moveType < 27 ? 3 :
		           (moveType < 28 ? 4 :
		            (moveType < 52 ? 5 :
		             (moveType < 55 ? 6 :
		              7))))))));
	}

	/**
	 * Returns false for -1, so a cleared targetIndex never counts as touching; otherwise it tests
	 * the hero box against the item box built at the end of each updateItems pass, with a depth of
	 * attackPower plus or minus score.
	 */
	private boolean collidesWithPlayer(int index) {
		return index >= 0 && activeCards[index].hit &&
			GameUtils.checkBoxOverlap(player.hero.boxLeft,
			                          player.hero.y,
			                          player.hero.boxRight,
			                          player.hero.boxBottom,
			                          player.hero.centerX - player.hero.halfWidth,
			                          player.hero.centerX + player.hero.halfWidth,
			                          activeCards[index].worldX,
			                          activeCards[index].worldY,
			                          activeCards[index].cellX,
			                          activeCards[index].cellY,
			                          activeCards[index].attackPower - activeCards[index].score,
			                          activeCards[index].attackPower + activeCards[index].score);
	}

	/**
	 * Runs once per frame. Airborne items follow their arc, landed items count down from layer 120
	 * and vanish at 0, and only one target is held at a time. Once the hero is in state 0 or 1
	 * with a target, the target is either banked as coins or offered to the inventory.
	 */
	final void updateItems() {
		int i;
		for (i = 0; i < activeCards.length; i++) {
			if (activeCards[i] != null) {
				if (activeCards[i].hit) {
					if (activeCards[i].dead) {
						activeCards[i].layer--;
						if (!player.hero.autoFire) {
							if (collidesWithPlayer(i)) {
								player.hero.autoFire = true;
								player.hero.targetIndex = (byte)i;
							}
						} else if (!collidesWithPlayer(player.hero.targetIndex)) {
							player.hero.autoFire = false;
							player.hero.targetIndex = -1;
						}
						if (activeCards[i].layer <= 0) {
							activeCards[i].hit = false;
							player.actorList.remove(activeCards[i]);
						}
					} else {
						// height is negative while the item is in the air. Example starting at 0
						// with direction 20: height goes -20, -30, -30, -20, then 0, which is not
						// below 0, so the item lands on the fifth frame.
						activeCards[i].height -= activeCards[i].direction;
						if (activeCards[i].height < 0) {
							activeCards[i].direction -= 10;
							switch (activeCards[i].group) {
							case 1:
								activeCards[i].width -= activeCards[i].y;
								if (activeCards[i].y > 0) {
									activeCards[i].y -= 5;
								}
								break;
							case 2:
								activeCards[i].width += activeCards[i].y;
								if (activeCards[i].y > 0) {
									activeCards[i].y -= 5;
								}
								break;
							case 3:
								activeCards[i].attackPower -= activeCards[i].frame;
								if (activeCards[i].frame > 0) {
									activeCards[i].frame -= 4;
								}
								break;
							case 4:
								activeCards[i].attackPower += activeCards[i].frame;
								if (activeCards[i].frame > 0) {
									activeCards[i].frame -= 4;
								}
								break;
							default:
								break;
							}
							// menu.bounds is read as x, y, width and height; drift never carries
							// an item outside that rectangle.
							if (activeCards[i].width < menu.bounds[0]) {
								activeCards[i].width = menu.bounds[0];
							} else if (activeCards[i].width > menu.bounds[0] +
							                                  menu.bounds[2]) {
								activeCards[i].width = (short)(menu.bounds[0] +
								                               menu.bounds[2]);
							}
							if (activeCards[i].attackPower < menu.bounds[1]) {
								activeCards[i].attackPower = menu.bounds[1];
							} else if (activeCards[i].attackPower >
							           menu.bounds[1] + menu.bounds[3]) {
								activeCards[i].attackPower =
									(short)(menu.bounds[1] + menu.bounds[3]);
							}
						} else {
							activeCards[i].dead = true;
						}
					}
					// pickup box around the item
					activeCards[i].worldX = activeCards[i].width - 18;
					activeCards[i].cellX = activeCards[i].width + 17;
					activeCards[i].worldY =
						-32 + (activeCards[i].attackPower + activeCards[i].height);
					activeCards[i].cellY =
						activeCards[i].attackPower + activeCards[i].height;
					activeCards[i].score = 10;
				} else if (!collidesWithPlayer(player.hero.targetIndex)) {
					player.hero.autoFire = false;
					player.hero.targetIndex = -1;
					if (active) {
						active = false;
					}
				}
			}
		}
		if (player.hero.autoFire &&
		    (player.hero.state == 0 || player.hero.state == 1)) {
			// Coins add their value to actorCount and are removed without going through the
			// inventory.
			if (activeCards[player.hero.targetIndex].moveMode == 18) {
				actorCount += activeCards[player.hero.targetIndex].offsetX;
				activeCards[player.hero.targetIndex].hit = false;
				player.actorList.remove(activeCards[player.hero.targetIndex]);
				player.addEffectSlot(activeCards[player.hero.targetIndex].offsetX,
				                     player.hero.x,
				                     player.hero.y,
				                     false,
				                     (byte)18,
				                     (byte)0);
				player.hero.autoFire = false;
				return;
			}
			if (isAvailable(activeCards[player.hero.targetIndex])) {
				activeCards[player.hero.targetIndex].hit = false;
				if (addToInventory(activeCards[player.hero.targetIndex], 1)) {
					player.actorList.remove(activeCards[player.hero.targetIndex]);
					player.addEffectSlot(1,
					                     player.hero.x,
					                     player.hero.y,
					                     false,
					                     activeCards[player.hero.targetIndex].moveMode,
					                     activeCards[player.hero.targetIndex].animId);
				} else {
					player.addEffectSlot(1, player.hero.x, player.hero.y, false, (byte)-1, (byte)-1);
				}
				player.hero.autoFire = false;
				if (!handReady || actionData[0] != 1) {
					return;
				}
				// For each triple in actionData, one spawn request is queued with the type and its
				// current entry value.
				i = 1;
				while (i < actionData.length) {
					queueSpawn((byte)1,
					           new short[] { (short)actionData[i],
					                         getEntryValue(actionData[i]) });
					i += 3;
				}
			} else if (cycleCount != 3 && buyState == 0) {
				showAlert(0, (byte)40);
				active = true;
				if (buyState == 0) {
					buyState++;
				}
			} else {
				showNotice(5, 1);
			}
		}
	}

	/**
	 * Room exists while the inventory has free slots or the item is category 6; when the inventory
	 * is full, a stackable type (above 18) still fits if a stack of it is already held.
	 */
	private boolean isAvailable(Actor item) {
		if (entries.freeSlots() <= 0 && categoryOf(item.moveMode) != 6) {
			if (item.moveMode > 18) {
				for (int i = 0; i < entries.size; i++) {
					Actor slot = (Actor)entries.get(i);
					if (item.moveMode == slot.moveMode) {
						return true;
					}
				}
			}
			return false;
		}
		return true;
	}

	/**
	 * Stackable types (above 18) add qty to an existing stack's speedX, or start a new entry with
	 * speedX = qty. Gear types (below 18) always take their own entry and set their buttonStates
	 * bits. Type 18 is never accepted. On failure, cycleCount 3 selects the notice; otherwise the
	 * alert is shown.
	 */
	final boolean addToInventory(Actor item, int qty) {
		int i;
		if (item.moveMode > 18) {
			for (i = 0; i < entries.size; i++) {
				Actor slot;
				if ((slot = (Actor)entries.get(i)).moveMode == item.moveMode) {
					slot.speedX += qty;
					entries.set(slot, i);
					return true;
				}
			}
			if (entries.tryAdd(item)) {
				item.speedX = (short)qty;
				return true;
			}
			if (cycleCount == 3) {
				showNotice(5, 0);
			} else {
				showAlert(0, (byte)40);
			}
			return false;
		}
		if (item.moveMode < 18) {
			if (entries.tryAdd(item)) {
				if (item.animId == 5) {
					buttonStates[item.moveMode] |= 3;
					// Marks the gear's slot within its group of six; for example, type 13 sets bit
					// 1.
					if ((rechargeIndex & 1 << item.moveMode % 6) == 0) {
						rechargeIndex |= 1 << item.moveMode % 6;
					}
				} else {
					buttonStates[item.moveMode] |= 1;
				}
				return true;
			}
			if (cycleCount == 3) {
				showNotice(5, 0);
			} else {
				showAlert(0, (byte)40);
			}
			return false;
		}
		return false;
	}

	/**
	 * Removes qty from a stack and drops the entry once nothing is left; for example, a count of 3
	 * with qty 3 removes it. A gear item is always removed, and type 18 is left alone.
	 */
	private static void consumeItem(ObjectList list, Actor item, int index, int qty) {
		if (item.moveMode > 18) {
			if (item.speedX - qty > 0) {
				item.speedX -= qty;
				return;
			}
			list.removeAt(index);
			return;
		}
		if (item.moveMode < 18) {
			list.removeAt(index);
		}
	}

	private void drawBackdrop() {
		int i;
		bannerImage2 = GameUtils.loadImage("/item/2.png");
		itemFrames = GameUtils.loadImages("/item", 2);
		layoutA = GameUtils.loadShortTable("/item/0.mou");
		// nestedTable is read right after each loadTables and before clearTables, so the two frame
		// tables never overwrite each other.
		GameUtils.loadTables("/item/0.frm");
		layoutFrames = GameUtils.nestedTable;
		GameUtils.clearTables();
		layoutB = GameUtils.loadShortTable("/item/1.mou");
		GameUtils.loadTables("/item/1.frm");
		layoutBFrames = GameUtils.nestedTable;
		GameUtils.clearTables();
		for (i = 0; i < activeCards.length; i++) {
			activeCards[i] = new Actor();
		}
		refreshActors();
	}

	/**
	 * Sorts the list in place by drawing depth using size/2 bubble passes; each pass carries the
	 * largest remaining key to the end. The key is baseY for Fighter and Sprite, stride for
	 * TileInfo and attackPower for Actor, and an object of any other type reuses the previous key.
	 * Equal keys are never swapped.
	 */
	static ObjectList sortByDepth(ObjectList entries) {
		int valueA;
		int i;
		int valueB;
		int i2;
		Object a;
		Object b;
		i = 0;
		valueB = 0;
		for (i2 = 0; i2 < entries.size >> 1; i2++) {
			for (valueA = 0; valueA < entries.size - i2 - 1; valueA++) {
				a = entries.get(valueA);
				b = entries.get(valueA + 1);
				if (a instanceof Fighter) {
					i = ((Fighter)entries.get(valueA)).baseY;
				} else if (a instanceof TileInfo) {
					i = ((TileInfo)entries.get(valueA)).stride;
				} else if (a instanceof Actor) {
					i = ((Actor)entries.get(valueA)).attackPower;
				} else if (a instanceof Sprite) {
					i = ((Sprite)entries.get(valueA)).baseY;
				}
				if (b instanceof Fighter) {
					valueB = ((Fighter)entries.get(valueA + 1)).baseY;
				} else if (b instanceof TileInfo) {
					valueB = ((TileInfo)entries.get(valueA + 1)).stride;
				} else if (b instanceof Actor) {
					valueB = ((Actor)entries.get(valueA + 1)).attackPower;
				} else if (b instanceof Sprite) {
					valueB = ((Sprite)entries.get(valueA + 1)).baseY;
				}
				if (valueB < i) {
					entries.set(a, valueA + 1);
					entries.set(b, valueA);
				}
			}
		}
		return entries;
	}

	private void initStartItems() {
		// One starting action for each of types 0, 6 and 12, the first type of categories 0, 1 and
		// 2.
		player.hero.queueAction(0, 1, 0, 0);
		player.hero.queueAction(6, 1, 0, 0);
		player.hero.queueAction(12, 1, 0, 0);
		player.hero.baseStats = new int[] { 500, 100, 20, 10, 10 };
		player.hero.energy = new int[] { 1, 0, 550, 150, 0 };
		player.hero.tier = 0;
		// The inventory is cleared first, so the two starting stacks of 10 each become new
		// entries.
		entries.clear();
		Actor slot;
		(slot = new Actor()).moveMode = 19;
		slot.flipped = true;
		slot.hp = 25;
		addToInventory(slot, 10);
		Actor second;
		(second = new Actor()).moveMode = 21;
		second.hp = 20;
		second.flipped = true;
		addToInventory(second, 10);
		// Resets every pickup bit; the stacks added above never set these bits anyway.
		buttonStates = new byte[18];
	}
}
