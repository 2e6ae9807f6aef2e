/*
 * Loads one city map for the current city id and runs its field play: shop cards, tile
 * movement, collisions with townspeople, area triggers and drawing. loadCity copies map data and
 * images into the shared GameState object, and on its first call builds the card list. loadNpcs must
 * run after it, because it uses tileSize and builds the npcs array that update, render and
 * checkCollisions loop over. Each frame, moveActor and checkCollisions adjust a Sprite against the
 * 24-pixel tile grid and the npc boxes. hasHit and hitIndex record the last bump, and checkInput
 * and render read them.
 */
package main;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.GameUtils;
import unnamed.Input;
import unnamed.ObjectList;
import unnamed.PathFinder;
import unnamed.SceneLoader;
import unnamed.Sprite;

public final class CityMap {
	GameState game;
	/**
	 * Card list built once by initShopItems; nextBagUpgrade replaces or removes its front card.
	 */
	ObjectList objects;
	/**
	 * While set, update raises talkStage by one per frame until it reaches 2; render draws the
	 * speech cue only at stage 2.
	 */
	boolean talking;
	byte talkStage;
	/**
	 * Picks the npcNames entry shown with the cue and, in phase 0, the cue's horizontal nudge in
	 * render.
	 */
	byte npcType;
	/**
	 * col and row are tile coordinates of the talk cue; render multiplies them by 24 to get map
	 * pixels.
	 */
	byte col;
	byte row;
	/**
	 * Speech cue data from /city/cue, kept in fields because GameUtils' static slots are replaced by
	 * later loads.
	 */
	private short[] talkAnim;
	private short[][] talkFrames;
	private Image[] talkImages;
	/**
	 * Marker image /city/0.png for doors and the quest hint, loaded by loadNpcs.
	 */
	private Image cityImage;
	/**
	 * Pixel size of a map tile from header[2]; used to place npcs and trigger markers, while
	 * moveActor and the bounds always use 24.
	 */
	byte tileSize;
	/**
	 * Tap-to-walk routes over the collision tiles; loadCity gives it each new map.
	 */
	PathFinder pathFinder = new PathFinder();
	/**
	 * 34 values, so initShopItems makes 17 cards from it.
	 */
	private short[] shopPrices = {
		52, 3000, 19, 50, 20, 100, 21, 40, 22, 1000, 23, 1100, 27, 150, 24, 100, 25, 100, 26, 100, 55, 60, 56, 120, 57, 240, 58, 480, 59, 960, 60, 1920, 61, 3840
	};
	/**
	 * True after checkCollisions found an npc in the way; cleared by the next call that finds
	 * none.
	 */
	boolean hasHit;
	/**
	 * Index into npcs of the npc last bumped into, or -1 when none.
	 */
	byte hitIndex = -1;
	/**
	 * Triples read by render at game.energy * 3: an npcNames index, then a tile column and a tile
	 * row.
	 */
	private byte[] npcSpawns = {
		18, 5, 3, 18, 5, 3, 18, 5, 3, 18, 5, 3, 18, 5, 3, 18, 5, 3, 18, 5, 3, 0, 12, 4, 0, 12, 4, 18, 5, 3, 1, 9, 7, 1, 9, 7, 18, 5, 3, 18, 5, 3, 18, 5, 3, 18, 5, 3, 18, 5, 3, 2, 
		1, 9, 2, 1, 9, 19, 2, 20, 19, 2, 20, 3, 7, 15, 3, 7, 15, 19, 2, 20, 19, 2, 20, 19, 2, 20, 19, 2, 20, 19, 2, 20, 4, 3, 23, 4, 3, 23, 13, 18, 3, 4, 3, 23, 6, 10, 
		15, 20, 17, 15, 20, 17, 15, 6, 10, 15, 6, 10, 15, 20, 17, 15, 7, 8, 21, 20, 17, 15, 8, 20, 16, 8, 20, 16, 13, 18, 3, 20, 17, 15, 20, 17, 15, 9, 18, 8, 9, 18, 8, 9, 
		18, 8, 9, 18, 8, 20, 17, 15, 10, 12, 19, 20, 17, 15, 11, 20, 20, 11, 20, 20, 13, 18, 3, 13, 18, 3, 13, 18, 3, 20, 17, 15, 20, 17, 15
	};
	/**
	 * Pairs of tile column and row; render reads pair n at n << 1 and (n << 1) + 1.
	 */
	private byte[] exitPoints = {
		12, 2, 9, 5, 1, 7, 7, 13, 3, 21, 18, 1, 10, 13, 8, 19, 20, 14, 18, 6, 12, 17, 20, 18, 0, 0, 18, 1, 1, 2, 1, 14, 8, 10, 15, 21
	};
	/**
	 * One Fighter per scriptRunner.npcSpawns row, in the same order.
	 */
	Fighter[] npcs;
	/**
	 * Indexed by npc id in loadNpcs; 16 entries, so spawn ids must lie in 0..15, and id 12 gets an
	 * empty table.
	 */
	private byte[][][][] npcAnimTable = {
		{
			{{0}}, 
			{
				{0}, {0}, {4}, {4}, {0}, {0}, {4}, {4}, {0}, {0}, {4}, {4}, {0}, {0}, {4}, {4}, {1}, {2}, {3}, {2}, {1}
			}
		}, 
		{
			new byte[0][], 
			{
				{0}, {0}, {0}, {3}, {3}, {3}, {0}, {0}, {0}, {3}, {3}, {3}, {0}, {0}, {0}, {3}, {3}, {3}, {3}, {1}, {2}, {4}, {1}
			}
		}, 
		{new byte[0][], {{0}, {0}, {0}, {0}, {0}, {1}, {1}, {2}, {2}}}, 
		{new byte[0][], {{2}, {2}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {1}, {1}}}, 
		{
			new byte[0][], {{1}, {1}, {1}, {2}, {2}, {2}, {0}, {0}, {0}, {0}, {0}, {2}, {2}, {2}, {1}, {1}, {1}, {2}, {2}, {2}}
		}, 
		{
			new byte[0][], {{1}, {1}, {1}, {2}, {2}, {2}, {0}, {0}, {0}, {0}, {0}, {2}, {2}, {2}, {1}, {1}, {1}, {2}, {2}, {2}}
		}, 
		{new byte[0][], {{2}, {2}, {1}, {1}, {2}, {2}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {1}, {1}}}, 
		{new byte[0][], {{2}, {2}, {1}, {1}, {2}, {2}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {1}, {1}}}, 
		{
			new byte[0][], {{0}, {0}, {0}, {0}, {0}, {1}, {1}, {2}, {2}, {1}, {1}, {2}, {2}, {1}, {1}, {2}, {2}}
		}, 
		{
			new byte[0][], {{0}, {0}, {0}, {0}, {0}, {1}, {1}, {2}, {2}, {1}, {1}, {2}, {2}, {1}, {1}, {2}, {2}}
		}, 
		{
			new byte[0][], {{0}, {0}, {0}, {0}, {0}, {1}, {1}, {2}, {2}, {1}, {1}, {2}, {2}, {1}, {1}, {2}, {2}}
		}, 
		{new byte[0][], {{0}, {0}, {0}, {0}, {0}, {1}, {1}, {1}, {1}}}, 
		new byte[0][][], {{{0}, {1}, {2}, {3}, {4}, {5}}}, {{{0}, {1}, {2}, {3}, {4}, {5}}}, {{{0}, {1}, {2}, {3}, {4}, {5}}}
	};
	/**
	 * One table shared by every npc that loadNpcs builds.
	 */
	private byte[][] npcFrameTable = {{0, 0, 0}, {1, 0, 0}, {2, 0, 0}, {3, 0, 0}, {4, 0, 0}, {5, 0, 0}, {6, 0, 0}, {2, 0, 0}};

	/**
	 * Only keeps the GameState reference; nothing is loaded until loadCity runs.
	 */
	public CityMap(GameState game) {
		this.game = game;
	}

	/**
	 * Replaces game.spriteImages and the map data for game.lastKey, then sets the camera bounds from
	 * the map size.
	 */
	final void loadCity() {
		// Cities 1 to 3 share set /city/1; the listed cities get exactly two images from /city/2;
		// any other city loads set /city/2 through loadImages.
		switch (this.game.lastKey) {
			case 0:
				this.game.spriteImages = GameUtils.loadImages("/city/0", 3);
				break;
			case 1:
			case 2:
			case 3:
				this.game.spriteImages = GameUtils.loadImages("/city/1", 3);
				break;
			case 8:
			case 9:
			case 10:
			case 11:
			case 13:
			case 15:
				this.game.spriteImages = new Image[2];
				this.game.spriteImages[0] = GameUtils.loadImage("/city/2/1.png");
				this.game.spriteImages[1] = GameUtils.loadImage("/city/2/2.png");
				break;
			default:
				this.game.spriteImages = GameUtils.loadImages("/city/2", 3);
		}

		this.talkImages = GameUtils.loadImages("/city/cue", 1);
		this.talkAnim = GameUtils.loadShortTable("/city/cue/0.mou");
		// talkFrames takes GameUtils.nestedTable right after loadTables, before any further
		// GameUtils load can replace that static slot.
		GameUtils.loadTables("/city/cue/0.frm");
		this.talkFrames = GameUtils.nestedTable;
		GameUtils.clearTables();
		// SceneLoader keeps its result in static fields, so they are copied into game before
		// release(); header[0] and header[1] are the map width and height in tiles, as tileAt's
		// bounds show.
		SceneLoader.load("/city/" + this.game.lastKey + ".data");
		this.game.scripts = SceneLoader.mapLayers;
		this.game.actionTables = SceneLoader.layers;
		this.game.spawnData = SceneLoader.regions;
		this.game.abilityTable = SceneLoader.header[0];
		this.game.level = SceneLoader.header[1];
		this.tileSize = (byte)SceneLoader.header[2];
		this.game.missionId = SceneLoader.menuLength;
		this.game.attrData = SceneLoader.tiles;
		SceneLoader.release();
		this.pathFinder.setGrid(this.game.attrData, this.game.level, this.game.abilityTable);
		// Runs after the map data is copied; it builds the card list only when none exists yet.
		this.initShopItems();
		// Width is 24 pixels per column but never below the 640-pixel view, and height never below
		// 360; for example, 20 columns give 480, so the width becomes 640, while 30 columns give 720.
		this.game.screen.setBounds(0, 0, this.game.abilityTable * 24 < 640 ? 640 : this.game.abilityTable * 24, this.game.level * 24 < 360 ? 360 : this.game.level * 24);
	}

	/**
	 * Action 0 or 1 puts one fixed card in place of the front card with value equal to cost;
	 * action 2 removes the front card; any other value changes nothing.
	 */
	final void nextBagUpgrade(byte action) {
		Actor card = new Actor();
		switch (action) {
			case 0:
				card.moveMode = 53;
				card.price = 4000;
				card.hp = 4000;
				card.identified = true;
				card.speedX = 1;
				// Index 0 replaces the front card, the bag upgrade bought last.
				this.objects.set(card, 0);
				break;
			case 1:
				card.moveMode = 54;
				card.price = 5000;
				card.hp = 5000;
				card.identified = true;
				card.speedX = 1;
				this.objects.set(card, 0);
				break;
			case 2:
				this.objects.removeAt(0);
		}
	}

	/**
	 * Guarded by the null check, so reloading a city keeps the existing cards and any changes made
	 * to them.
	 */
	private void initShopItems() {
		if (this.objects == null) {
			this.objects = new ObjectList(9);

			// shopPrices holds pairs of (type, cost)
			for (int index = 0; index < this.shopPrices.length; index += 2) {
				Actor card;
				(card = new Actor()).moveMode = (byte)this.shopPrices[index];
				card.price = this.shopPrices[index + 1];
				// Integer halving, so 3000 gives 1500 and 50 gives 25.
				card.hp = (short)(card.price / 2);
				card.identified = true;
				card.speedX = 1;
				this.objects.add(card);
			}

			// cycleCount 1 maps to action 0 and 2 to action 1; 3 maps to action 2, which removes
			// the first shop card; 0 maps to -1 and does nothing.
			this.nextBagUpgrade((byte)(this.game.cycleCount - 1));
		}
	}

	/**
	 * Hero input is handled first; the pause request is raised only while bumping an npc or while
	 * context.hasMount is set, and the key mask is pressed.
	 */
	final void checkInput() {
		this.game.player.hero.handleInput();
		if ((this.hasHit || this.game.context.hasMount) && Input.isPressed(262176)) {
			this.game.context.tapPending = true;
		}
	}

	/**
	 * Returns -1 for any cell outside abilityTable columns by level rows, and also when reading
	 * tiles throws; moveActor treats -1 as blocking.
	 */
	private byte tileAt(int column, int row) {
		try {
			if (column >= 0 && column <= this.game.abilityTable - 1 && row >= 0 && row <= this.game.level - 1) {
				return this.game.attrData[row][column];
			} else {
				return -1;
			}
		} catch (Exception e) {
			return -1;
		}
	}

	private static void moveX(Sprite mover, int amount) {
		mover.posX += amount;
	}

	private static void moveY(Sprite mover, int amount) {
		mover.baseY += amount;
	}

	// Moves the actor up to the next tile edge and slides it around blocking corners; direction 0 up, 1 down, 2 left, 3 right.
	final boolean moveActor(Sprite mover, int speed, byte direction) {
		// In every direction, true means the mover was snapped to the tile edge, slid 8 pixels
		// sideways, or pushed to fit a corner; false means it was left untouched.
		switch (direction) {
			case 0: {
				// Up: the row comes from the top edge and the column from the centre x.
				int row = mover.bodyTop / 24;
				int column = mover.posX / 24;
				int offset;
				// offset is the distance to one pixel inside the row's upper edge; for example,
				// with top 50, row 2 gives offset -1, and -1 > -4 at speed 4, so the edge is
				// reached in this step.
				if ((offset = row * 24 - mover.bodyTop + 1) > -speed) {
					byte tile;
					// Tile values -1, 15, 2, 6 and 10 block upward movement here.
					if ((tile = this.tileAt(column, row - 1)) == -1 || tile == 15 || tile == 2 || tile == 6 || tile == 10) {
						moveY(mover, offset);
						byte aheadRight = this.tileAt(column + 1, row - 1);
						byte sideRight;
						// Sliding right is tried first and needs both the side and ahead-right
						// tiles in their open sets; otherwise a left slide is tried under the
						// mirrored test.
						if ((sideRight = this.tileAt(column + 1, row)) != 0 && sideRight != 2 && sideRight != 8 && sideRight != 10
								|| aheadRight != 0 && aheadRight != 1 && aheadRight != 4 && aheadRight != 8 && aheadRight != 5 && aheadRight != 9) {
							byte aheadLeft = this.tileAt(column - 1, row - 1);
							byte sideLeft;
							if (((sideLeft = this.tileAt(column - 1, row)) == 0 || sideLeft == 2 || sideLeft == 4 || sideLeft == 6)
									&& (aheadLeft == 0 || aheadLeft == 1 || aheadLeft == 4 || aheadLeft == 8 || aheadLeft == 5 || aheadLeft == 9)) {
								moveX(mover, -8);
								// The view scrolls with the slide once the mover's x is within 60
								// pixels of the view's left edge, or more than 180 pixels from it.
								if (mover.posX - this.game.screen.cameraX < 60) {
									this.game.screen.moveClamped(-8, 0, this.game.abilityTable * 24, this.game.level * 24);
								}
							}
						} else {
							moveX(mover, 8);
							if (mover.posX - this.game.screen.cameraX > 180) {
								this.game.screen.moveClamped(8, 0, this.game.abilityTable * 24, this.game.level * 24);
							}
						}

						return true;
					}

					// The centre tile ahead is open, but a mover spanning two columns may still
					// clip the other column's tile.
					int leftColumn = mover.bodyLeft / 24;
					if (leftColumn != mover.bodyRight / 24) {
						byte corner;
						if (column == leftColumn) {
							if ((corner = this.tileAt(column + 1, row - 1)) == -1 || corner == 15 || corner == 2 || corner == 6 || corner == 10
									|| corner == 4 || corner == 5) {
								moveY(mover, offset);
								// Pulls the right edge back to the last pixel of the centre
								// column; for example, right 52 in column 1 moves by 48 - 52 - 1 =
								// -5.
								moveX(mover, (column + 1) * 24 - mover.bodyRight - 1);
								return true;
							}
						} else if ((corner = this.tileAt(column - 1, row - 1)) == -1 || corner == 15 || corner == 2 || corner == 6 || corner == 10
								|| corner == 8 || corner == 9) {
							moveY(mover, offset);
							moveX(mover, column * 24 - mover.bodyLeft + 1);
							return true;
						}
					}
				}

				return false;
			}
			case 1: {
				// Down mirrors up, using the bottom edge; offset is at least 0, and tiles -1, 15,
				// 1, 5 and 9 block.
				int row = mover.bodyBottom / 24;
				int column = mover.posX / 24;
				int offset;
				if ((offset = (row + 1) * 24 - mover.bodyBottom - 1) < speed) {
					byte tile;
					if ((tile = this.tileAt(column, row + 1)) == -1 || tile == 15 || tile == 1 || tile == 5 || tile == 9) {
						moveY(mover, offset);
						byte aheadRight = this.tileAt(column + 1, row + 1);
						byte sideRight;
						if ((sideRight = this.tileAt(column + 1, row)) != 0 && sideRight != 1 && sideRight != 8 && sideRight != 9
								|| aheadRight != 0 && aheadRight != 2 && aheadRight != 4 && aheadRight != 8 && aheadRight != 6 && aheadRight != 10) {
							byte aheadLeft = this.tileAt(column - 1, row + 1);
							byte sideLeft;
							if (((sideLeft = this.tileAt(column - 1, row)) == 0 || sideLeft == 1 || sideLeft == 4 || sideLeft == 5)
									&& (aheadLeft == 0 || aheadLeft == 2 || aheadLeft == 4 || aheadLeft == 8 || aheadLeft == 6 || aheadLeft == 10)) {
								moveX(mover, -8);
								if (mover.posX - this.game.screen.cameraX < 60) {
									this.game.screen.moveClamped(-8, 0, this.game.abilityTable * 24, this.game.level * 24);
								}
							}
						} else {
							moveX(mover, 8);
							if (mover.posX - this.game.screen.cameraX > 180) {
								this.game.screen.moveClamped(8, 0, this.game.abilityTable * 24, this.game.level * 24);
							}
						}

						return true;
					}

					int leftColumn = mover.bodyLeft / 24;
					if (leftColumn != mover.bodyRight / 24) {
						byte corner;
						if (column == leftColumn) {
							if ((corner = this.tileAt(column + 1, row + 1)) == -1 || corner == 15 || corner == 1 || corner == 5 || corner == 9
									|| corner == 4 || corner == 6) {
								moveY(mover, offset);
								moveX(mover, (column + 1) * 24 - mover.bodyRight - 1);
								return true;
							}
						} else if ((corner = this.tileAt(column - 1, row + 1)) == -1 || corner == 15 || corner == 1 || corner == 5 || corner == 9
								|| corner == 8 || corner == 10) {
							moveY(mover, offset);
							moveX(mover, column * 24 - mover.bodyLeft + 1);
							return true;
						}
					}
				}

				return false;
			}
			case 2: {
				// Left: the column comes from the left edge and the row from the bottom edge;
				// tiles -1, 15, 8, 9 and 10 block.
				int column = mover.bodyLeft / 24;
				int row = mover.bodyBottom / 24;
				int offset;
				if ((offset = column * 24 - mover.bodyLeft + 1) > -speed) {
					byte tile;
					if ((tile = this.tileAt(column - 1, row)) == -1 || tile == 15 || tile == 8 || tile == 9 || tile == 10) {
						moveX(mover, offset);
						byte aheadDown = this.tileAt(column - 1, row + 1);
						byte sideDown;
						if ((sideDown = this.tileAt(column, row + 1)) != 0 && sideDown != 2 && sideDown != 8 && sideDown != 10
								|| aheadDown != 0 && aheadDown != 1 && aheadDown != 4 && aheadDown != 2 && aheadDown != 5 && aheadDown != 6) {
							byte aheadUp = this.tileAt(column - 1, row - 1);
							byte sideUp;
							if (((sideUp = this.tileAt(column, row - 1)) == 0 || sideUp == 1 || sideUp == 8 || sideUp == 9)
									&& (aheadUp == 0 || aheadUp == 1 || aheadUp == 4 || aheadUp == 2 || aheadUp == 5 || aheadUp == 6)) {
								// Horizontal moves slide vertically by 8 instead, down first; the
								// view scrolls when the bottom edge comes within 106 pixels of the
								// view top or goes beyond 213.
								moveY(mover, -8);
								if (mover.bodyBottom - this.game.screen.cameraY < 106) {
									this.game.screen.moveClamped(0, -8, this.game.abilityTable * 24, this.game.level * 24);
								}
							}
						} else {
							moveY(mover, 8);
							if (mover.bodyBottom - this.game.screen.cameraY > 213) {
								this.game.screen.moveClamped(0, 8, this.game.abilityTable * 24, this.game.level * 24);
							}
						}

						return true;
					}

					int topRow = mover.bodyTop / 24;
					if (topRow != mover.bodyBottom / 24) {
						byte corner;
						if (row == topRow) {
							if ((corner = this.tileAt(column - 1, row + 1)) == -1 || corner == 15 || corner == 8 || corner == 9 || corner == 10
									|| corner == 1 || corner == 5) {
								moveX(mover, offset);
								moveY(mover, (row + 1) * 24 - mover.bodyBottom - 1);
								return true;
							}
						} else if ((corner = this.tileAt(column - 1, row - 1)) == -1 || corner == 15 || corner == 8 || corner == 9 || corner == 10
								|| corner == 2 || corner == 6) {
							moveX(mover, offset);
							moveY(mover, row * 24 - mover.bodyTop);
							return true;
						}
					}
				}

				return false;
			}
			case 3: {
				// Right mirrors left from the right edge; tiles -1, 15, 4, 5 and 6 block.
				int column = mover.bodyRight / 24;
				int row = mover.bodyBottom / 24;
				int offset;
				if ((offset = (column + 1) * 24 - mover.bodyRight - 1) < speed) {
					byte tile;
					if ((tile = this.tileAt(column + 1, row)) == -1 || tile == 15 || tile == 4 || tile == 5 || tile == 6) {
						moveX(mover, offset);
						byte aheadDown = this.tileAt(column + 1, row + 1);
						byte sideDown;
						if ((sideDown = this.tileAt(column, row + 1)) != 0 && sideDown != 2 && sideDown != 4 && sideDown != 6
								|| aheadDown != 0 && aheadDown != 1 && aheadDown != 2 && aheadDown != 8 && aheadDown != 10 && aheadDown != 9) {
							byte aheadUp = this.tileAt(column + 1, row - 1);
							byte sideUp;
							if (((sideUp = this.tileAt(column, row - 1)) == 0 || sideUp == 1 || sideUp == 4 || sideUp == 5)
									&& (aheadUp == 0 || aheadUp == 1 || aheadUp == 2 || aheadUp == 8 || aheadUp == 10 || aheadUp == 9)) {
								moveY(mover, -8);
								if (mover.bodyBottom - this.game.screen.cameraY < 106) {
									this.game.screen.moveClamped(0, -8, this.game.abilityTable * 24, this.game.level * 24);
								}
							}
						} else {
							moveY(mover, 8);
							if (mover.bodyBottom - this.game.screen.cameraY > 213) {
								this.game.screen.moveClamped(0, 8, this.game.abilityTable * 24, this.game.level * 24);
							}
						}

						return true;
					}

					int topRow = mover.bodyTop / 24;
					if (topRow != mover.bodyBottom / 24) {
						byte corner;
						if (row == topRow) {
							if ((corner = this.tileAt(column + 1, row + 1)) == -1 || corner == 15 || corner == 4 || corner == 5 || corner == 6
									|| corner == 1 || corner == 9) {
								moveX(mover, offset);
								moveY(mover, (row + 1) * 24 - mover.bodyBottom - 1);
								return true;
							}
						} else if ((corner = this.tileAt(column + 1, row - 1)) == -1 || corner == 15 || corner == 4 || corner == 5 || corner == 6
								|| corner == 2 || corner == 10) {
							moveX(mover, offset);
							moveY(mover, row * 24 - mover.bodyTop);
							return true;
						}
					}
				}

				return false;
			}
			default:
				return false;
		}
	}

	/**
	 * Grows the mover's box by speed in the direction of travel and tests it against each npc box
	 * in array order; the first overlap wins.
	 */
	final boolean checkCollisions(Sprite mover, byte speed, byte direction) {
		for (byte index = 0; index < this.npcs.length; index++) {
			switch (direction) {
				case 0:
					if (GameUtils.rectsIntersect(mover.bodyLeft, mover.bodyTop - speed, mover.bodyRight, mover.bodyBottom, this.npcs[index].bodyLeft, this.npcs[index].bodyTop, this.npcs[index].bodyRight, this.npcs[index].bodyBottom)) {
						// Sets the mover flush with the npc; for example, with top 100, speed 4
						// and npc bottom 98, y shifts by -2.
						moveY(mover, this.npcs[index].bodyBottom - mover.bodyTop);
						this.hitIndex = index;
						this.hasHit = true;
						return true;
					}
					break;
				case 1:
					if (GameUtils.rectsIntersect(mover.bodyLeft, mover.bodyTop, mover.bodyRight, mover.bodyBottom + speed, this.npcs[index].bodyLeft, this.npcs[index].bodyTop, this.npcs[index].bodyRight, this.npcs[index].bodyBottom)) {
						moveY(mover, this.npcs[index].bodyTop - mover.bodyBottom);
						this.hitIndex = index;
						this.hasHit = true;
						return true;
					}
					break;
				case 2:
					if (GameUtils.rectsIntersect(mover.bodyLeft - speed, mover.bodyTop, mover.bodyRight, mover.bodyBottom, this.npcs[index].bodyLeft, this.npcs[index].bodyTop, this.npcs[index].bodyRight, this.npcs[index].bodyBottom)) {
						moveX(mover, this.npcs[index].bodyRight - mover.bodyLeft);
						this.hitIndex = index;
						this.hasHit = true;
						return true;
					}
					break;
				case 3:
					if (GameUtils.rectsIntersect(mover.bodyLeft, mover.bodyTop, mover.bodyRight + speed, mover.bodyBottom, this.npcs[index].bodyLeft, this.npcs[index].bodyTop, this.npcs[index].bodyRight, this.npcs[index].bodyBottom)) {
						moveX(mover, this.npcs[index].bodyLeft - mover.bodyRight);
						this.hitIndex = index;
						this.hasHit = true;
						return true;
					}
			}
		}

		// Only reached when no npc overlaps, so a clear move resets the hit state.
		this.hasHit = false;
		this.hitIndex = -1;
		return false;
	}

	/**
	 * Advances the hero and npcs, then re-sorts the draw list so render draws in priority order,
	 * before handling menus and triggers.
	 */
	final void update() {
		this.game.player.hero.update();

		for (int index = 0; index < this.npcs.length; index++) {
			this.npcs[index].update();
		}

		// Sorting must follow the npc updates, since their new positions feed the priority.
		GameState.sortByDepth(this.game.player.actorList);
		this.game.player.updateBubbles();
		this.game.player.updateCamera();
		if (this.talking) {
			if (this.talkStage < 2) {
				this.talkStage++;
			} else {
				this.talkStage = 2;
			}
		}

		this.game.setFlag(this.game.boardGroup);
		this.game.clearFlag(this.game.boardGroup);
		if (this.game.lastKey != 0) {
			ScriptRunner board = this.game.scriptRunner;
			Hero2 hero = this.game.player.hero;

			// Trigger rows: [1] column, [2] row, [3] target phase, [4] board target, [5]
			// orientation, [6] extra width in tiles.
			for (int index = 0; index < board.flags.length; index++) {
				switch (board.flags[index][5]) {
					case 0:
						// The non-short-circuit & evaluates every test; the hero must be within
						// columns [1] to [1]+[6], its top and y must span row [2], and its state
						// must be 4.
						board.atExit = hero.posX / 24 >= board.flags[index][1] & hero.posX / 24 <= board.flags[index][1] + board.flags[index][6] & hero.bodyTop / 24 <= board.flags[index][2] & hero.baseY / 24 >= board.flags[index][2] & hero.state == 4;
						break;
					case 1:
						// Same test one row lower, with state 5; a [5] value other than 0 or 1
						// leaves board.atExit as the previous trigger set it.
						board.atExit = hero.posX / 24 >= board.flags[index][1] & hero.posX / 24 <= board.flags[index][1] + board.flags[index][6] & hero.baseY / 24 >= board.flags[index][2] + 1 & hero.bodyTop / 24 <= board.flags[index][2] + 1 & hero.state == 5;
				}

				if (board.atExit) {
					// With energy 7, an even flags and target city 0, the trigger
					// pushes screenId and switches to state 35 instead of changing city.
					if (board.scene.energy == 7 && (board.scene.flags & 1) == 0 && board.flags[index][3] == 0) {
						board.scene.lastDirection = 0;
						board.scene.faceState = 0;
						board.scene.screenStack.push(board.scene.screenId);
						board.scene.changeState((byte)35);
					} else {
						board.scene.paused = true;
						board.scene.finished = true;
						board.scene.alpha = 0;
						// The phase changes inside the loop, so later triggers are still tested in
						// this frame.
						board.scene.lastKey = board.flags[index][3];
						board.mode = board.flags[index][4];
						board.scene.loadPhase = 5;
					}
				}
			}
		}

		// The board's own trigger check is skipped during cutscenes and while locked.
		if (!this.game.context.animationOn && !this.game.context.locked) {
			this.game.scriptRunner.updateAlt(this.game.player.hero);
		}
	}

	final void render() {
		this.game.context.clearScreen();
		this.game.context.updateSprites(0);

		// Draws a bobbing marker for each trigger whose target phase is not -1, centred across its
		// width; for example, column 3, width 2 and tileSize 24 give x 96.
		for (int index = 0; index < this.game.scriptRunner.flags.length; index++) {
			if (this.game.scriptRunner.flags[index][3] != -1) {
				switch (this.game.scriptRunner.flags[index][5]) {
					case 0:
						// subState % 2 alternates 0 and 1, moving the marker by one pixel.
						this.game.context.imageDrawer.drawIfVisible(this.cityImage, this.game.scriptRunner.flags[index][1] * this.tileSize + this.game.scriptRunner.flags[index][6] * this.tileSize / 2, (this.game.scriptRunner.flags[index][2] + 1) * this.tileSize + this.game.subState % 2, 0, Graphics.HCENTER | Graphics.TOP);
						break;
					case 1:
						this.game.context.imageDrawer.drawIfVisible(this.cityImage, this.game.scriptRunner.flags[index][1] * this.tileSize + this.game.scriptRunner.flags[index][6] * this.tileSize / 2, this.game.scriptRunner.flags[index][2] * this.tileSize + this.game.subState % 2, 3, Graphics.HCENTER | Graphics.VCENTER);
				}
			}
		}

		// Only Fighter entries of the sorted draw list are drawn here, and only while visible;
		// inactive ones and id 12 get no shadow.
		for (int index = 0; index < this.game.player.actorList.size; index++) {
			if (this.game.player.actorList.get(index) instanceof Fighter) {
				Fighter npc = (Fighter)this.game.player.actorList.get(index);
				if (npc.isActive && npc.spriteId != 12) {
					EventTable.drawShadow(this.game.screen, npc.posX, npc.offsetY, npc.baseY, npc.bodyRight, npc.bodyLeft);
				}

				npc.draw2(this.game.screen);
			}
		}

		this.game.context.updateSprites(1);
		if (this.game.context.hasMount || this.hasHit) {
			// The sprite above the hero is drawn 25 pixels above its top while bumping an npc or
			// while hasMount is set.
			this.game.player.drawSprite(this.game.player.bubbleImages, this.game.player.bubbleParts, this.game.player.bubbleFrames, this.game.player.hero.posX, this.game.player.hero.bodyTop - 25, 9, true);
		}

		this.game.player.drawBubbles();
		if (this.game.questActive && this.game.lastKey == 0 && !this.game.paused) {
			// The exit index is questGoal[1] when questGoal[0] is 2, otherwise
			// questGoal[2]; for example, index 3 reads exitPoints[6] 7 and [7] 13, giving x
			// 168 and y 336 less the bob.
			this.game.context.imageDrawer.drawImage(this.cityImage, this.game.screen.toScreenX(this.exitPoints[(this.game.questGoal[0] == 2 ? this.game.questGoal[1] : this.game.questGoal[2]) << 1] * 24), this.game.screen.toScreenY((this.exitPoints[((this.game.questGoal[0] == 2 ? this.game.questGoal[1] : this.game.questGoal[2]) << 1) + 1] + 1) * 24 - this.game.subState % 2), 3, Graphics.HCENTER | Graphics.BOTTOM);
		}

		if (this.talking) {
			// npcType 4 draws the cue and its name 24 pixels lower than every other type.
			if (this.npcType == 4) {
				if (this.talkStage == 2) {
					this.game.context.graphics.setColor(0);
					this.game.player.drawSprite(this.talkImages, this.talkAnim, this.talkFrames, this.col * 24, this.row * 24 + 24, this.talkStage, true);
					this.game.context.graphics.drawString(this.game.context.npcNames[this.npcType], this.game.screen.toScreenX(this.col * 24), this.game.screen.toScreenY(this.row * 24) - 61 + 24, Graphics.HCENTER | Graphics.BOTTOM);
				}
			} else if (this.talkStage == 2) {
				this.game.context.graphics.setColor(0);
				this.game.player.drawSprite(this.talkImages, this.talkAnim, this.talkFrames, this.col * 24, this.row * 24, this.talkStage, true);
				this.game.context.graphics.drawString(this.game.context.npcNames[this.npcType], this.game.screen.toScreenX(this.col * 24), this.game.screen.toScreenY(this.row * 24) - 61, Graphics.HCENTER | Graphics.BOTTOM);
			}
		}

		// subState % 10 < 7 shows this cue for 7 of every 10 counts, so it blinks in phase 0.
		if (this.game.lastKey == 0 && this.game.subState % 10 < 7 && !this.game.paused) {
			if (this.npcType == 2 || this.npcType == 14 || this.npcType == 15) {
				// npcType 2, 14 and 15 shift the cue 10 pixels right; 8 and 11 shift it 10 pixels
				// left.
				this.game.player.drawSprite(this.talkImages, this.talkAnim, this.talkFrames, this.npcSpawns[this.game.energy * 3 + 1] * 24 + 10, (this.npcSpawns[this.game.energy * 3 + 2] + 1) * 24, 2, true);
				this.game.context.graphics.setColor(0);
				this.game.context.graphics.drawString(this.game.context.npcNames[this.npcSpawns[this.game.energy * 3]], this.game.screen.toScreenX(this.npcSpawns[this.game.energy * 3 + 1] * 24) + 10, this.game.screen.toScreenY((this.npcSpawns[this.game.energy * 3 + 2] + 1) * 24) - 61, Graphics.HCENTER | Graphics.BOTTOM);
			} else if (this.npcType == 8 || this.npcType == 11) {
				this.game.player.drawSprite(this.talkImages, this.talkAnim, this.talkFrames, this.npcSpawns[this.game.energy * 3 + 1] * 24 - 10, (this.npcSpawns[this.game.energy * 3 + 2] + 1) * 24, 2, true);
				this.game.context.graphics.setColor(0);
				this.game.context.graphics.drawString(this.game.context.npcNames[this.npcSpawns[this.game.energy * 3]], this.game.screen.toScreenX(this.npcSpawns[this.game.energy * 3 + 1] * 24) - 10, this.game.screen.toScreenY((this.npcSpawns[this.game.energy * 3 + 2] + 1) * 24) - 61, Graphics.HCENTER | Graphics.BOTTOM);
			} else {
				this.game.player.drawSprite(this.talkImages, this.talkAnim, this.talkFrames, this.npcSpawns[this.game.energy * 3 + 1] * 24, (this.npcSpawns[this.game.energy * 3 + 2] + 1) * 24, 2, true);
				this.game.context.graphics.setColor(0);
				this.game.context.graphics.drawString(this.game.context.npcNames[this.npcSpawns[this.game.energy * 3]], this.game.screen.toScreenX(this.npcSpawns[this.game.energy * 3 + 1] * 24), this.game.screen.toScreenY((this.npcSpawns[this.game.energy * 3 + 2] + 1) * 24) - 61, Graphics.HCENTER | Graphics.BOTTOM);
			}
		}
	}

	/**
	 * Rebuilds npcs and the draw list from scriptRunner.npcSpawns; the draw list has one slot more than npcs
	 * so the hero can be added last.
	 */
	final void loadNpcs() {
		byte[][][] animTable = null;
		short[] parts = null;
		short[] hitBoxes = null;
		short[] bodyBoxes = null;
		short[][] frameData = null;
		Image[] images = null;
		this.npcs = new Fighter[this.game.scriptRunner.npcSpawns.length];
		this.game.player.actorList = new ObjectList(this.npcs.length + 1);

		for (int index = 0; index < this.npcs.length; index++) {
			// reuse the sprite data of an earlier npc of the same id
			for (int previous = 0; previous < index; previous++) {
				if (this.game.scriptRunner.npcSpawns[index][0] == this.npcs[previous].spriteId) {
					images = this.npcs[previous].frames;
					parts = this.npcs[previous].parts;
					hitBoxes = this.npcs[previous].hitBoxes;
					bodyBoxes = this.npcs[previous].bodyBoxes;
					frameData = this.npcs[previous].frameData;
					animTable = this.npcs[previous].frameTable;
					break;
				}
			}

			this.npcs[index] = new Fighter(this.game);
			this.npcs[index].spriteId = this.game.scriptRunner.npcSpawns[index][0];
			this.npcs[index].kind = this.game.scriptRunner.npcSpawns[index][7];
			// A null value here means no earlier npc shares this id, so the sprite files are
			// loaded from /city/npc/<id>.
			if (images == null) {
				images = new Image[1];
				images[0] = GameUtils.loadImage("/city/npc/" + this.npcs[index].spriteId + ".png");
				parts = GameUtils.loadShortTable("/city/npc/" + this.npcs[index].spriteId + ".mou");
				GameUtils.loadTables("/city/npc/" + this.npcs[index].spriteId + ".frm");
				// hitBoxes, bodyBoxes and frameData come from GameUtils' static fields, so they are
				// read right after loadTables.
				hitBoxes = GameUtils.primaryTable;
				bodyBoxes = GameUtils.secondaryTable;
				frameData = GameUtils.nestedTable;
				animTable = this.npcAnimTable[this.npcs[index].spriteId];
			}

			this.npcs[index].load(images, parts, frameData, hitBoxes, bodyBoxes);
			this.npcs[index].frameTable = animTable;
			this.npcs[index].stateParams = this.npcFrameTable;
			// Places x at the tile's centre and y 6 pixels above its bottom edge; for example,
			// tileSize 24, column 2 and row 3 give x 60 and y 90.
			this.npcs[index].setPosition(this.game.scriptRunner.npcSpawns[index][1] * this.tileSize + (this.tileSize >> 1), 0, this.game.scriptRunner.npcSpawns[index][2] * this.tileSize + this.tileSize - 6);
			// Spawn column [7] equal to 1 makes the npc not solid; any other value makes it solid.
			if (this.npcs[index].kind == 1) {
				this.npcs[index].solid = false;
			} else {
				this.npcs[index].solid = true;
			}

			this.npcs[index].moveType = this.game.scriptRunner.npcSpawns[index][5];
			this.npcs[index].setState(this.game.scriptRunner.npcSpawns[index][6], false, false);
			// Every moveType except 3 starts visible; a script shows the others.
			if (this.npcs[index].moveType != 3) {
				this.npcs[index].visible = true;
			}

			this.game.player.actorList.add(this.npcs[index]);
			// Reset so the next npc searches for sharing again instead of reusing these arrays.
			images = null;
		}

		this.game.player.actorList.add(this.game.player.hero);
		this.cityImage = GameUtils.loadImage("/city/0.png");
		// Runs after all npc sprites and the city image are loaded, since it releases GameUtils'
		// loaded data.
		GameUtils.collectGarbage();
	}
}
