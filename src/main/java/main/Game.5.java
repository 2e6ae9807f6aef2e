/*
 * Manages item drops on the field and the player's hand of collected cards. spawnEntities fills
 * free slots of a fixed pool of 40 Card objects with a coin, with items picked at random by weight
 * from the drop table chosen by cursorIndex, and with an optional quest item, adding each to the
 * controller's entity list. updateEntities then moves each drop along a short arc until it lands,
 * counts down its life and tracks which landed drop the player touches. On contact it adds a
 * coin's value to money or moves the card into the hand through registerEntity. loadResources must
 * run before spawning, since it fills the pool and picks the current table.
 */
package main;

import javax.microedition.lcdui.Image;
import unnamed.CardList;
import unnamed.Mover;
import unnamed.Painter;
import unnamed.Sprite;
import unnamed.Tickable;
import unnamed.Util;

public final class Game implements Tickable {
   Panel panel;
   Sprite sprite;
   Painter painter;
   Arena arena;
   Controller controller;
   Hud hud;
   byte phase;
   byte menuIndex;
   byte cursorIndex;
   byte pageIndex;
   byte itemIndex;
   byte tabIndex = 0;
   byte scrollOffset;
   byte selection;
   int timer;
   int frameCount;
   private int[] startPoint = new int[3];
   byte dialogState;
   /**
    * Set when the bag-full warning fires during a pickup; cleared once the player stops touching
    * any drop.
    */
   private boolean bagFullShown;
   boolean paused;
   byte menuState;
   CardList hand = new CardList(20);
   CardList inventory = new CardList(48);
   int counter;
   short[][] layoutTable;
   short[][] offsetTable;
   Image[] slotImages;
   Image[] panelImages;
   Image[] buttonImages;
   Image[] numberImages;
   Image[] effectImages;
   Image[] frameImages;
   int money;
   private boolean dirty;
   byte step;
   private boolean locked;
   boolean visible;
   byte slotX;
   byte slotY;
   /**
    * One entry per kind below 18: bit 0 is set when such a card enters the hand, and bit 1 as well
    * when its rank is 5.
    */
   private byte[] ruleFlags = new byte[18];
   int tick = 0;
   short[][] cardTable;
   private short[][][] mapTables;
   /**
    * Fixed pool of drop cards; a slot is reused when its card is inactive, and a new Card replaces
    * it at spawn time.
    */
   private Card[] bullets = new Card[40];
   Image[] iconImages2;
   Image backgroundImage;
   short[] firstTable;
   short[][] firstFrames;
   short[] secondTable;
   short[][] secondFrames;
   /**
    * Drop table for the current cursorIndex: row 2t holds (kind, weight) pairs and row 2t+1 holds
    * per-column weights, for table index t.
    */
   private short[][] currentTable;
   /**
    * Counts bag-full warnings; after the first one, later full-bag pickups call setTimer instead
    * of startAction.
    */
   private byte warnCount;
   byte[] currentScript;
   boolean hasTarget;
   /**
    * One bit per kind modulo 6, set when a rank-5 card of that kind is registered.
    */
   byte unlockMask;
   byte mode;

   /**
    * Spawns at (posX, posY) with vertical offset posOffset: a coin worth coinValue, then dropCount
    * item drops from table tableIndex, then maybe a quest item, and finally makes charObj visible.
    * Every slot lookup dereferences bullets[i], so loadResources must already have filled the pool.
    */
   final void spawnEntities(Character charObj, int coinValue, byte dropCount, byte tableIndex, int posX, int posOffset, int posY) {
      Game self = this;

      int i;
      // Finds the first inactive slot; i equals bullets.length when all 40 are in use.
      for(i = 0; i < self.bullets.length && self.bullets[i].active; ++i) {
      }

      // the coin drop only appears when a free slot is left
      if (i < self.bullets.length) {
         self.bullets[i] = new Card();
         self.bullets[i].kind = 18;
         self.bullets[i].value = (short)coinValue;
         self.bullets[i].life = 120;
         self.bullets[i].x = (short)posX;
         self.bullets[i].offset = (short)posOffset;
         self.bullets[i].y = (short)posY;
         self.bullets[i].decay = 20;
         self.bullets[i].moveType = 0;
         self.bullets[i].active = true;
         self.bullets[i].landed = false;
         self.controller.entities.add(self.bullets[i]);
      }

      // Each drop takes the first inactive slot; if none is left, that drop is skipped.
      for(int drop = 0; drop < dropCount; ++drop) {
         for(i = 0; i < self.bullets.length; ++i) {
            if (!self.bullets[i].active) {
               self.bullets[i] = new Card();
               Card card = self.bullets[i];
               // weighted pick of the item kind from the even row of the current table
               int roll = Util.random(100);
               byte pickedKind = -1;

               // Cumulative weights over the (kind, weight) pairs. E.g. row [19, 50, 21, 30]: a
               // roll of 0..49 picks kind 19, 50..79 picks 21, and 80 or more leaves -1.
               for(int entry = 0; entry < self.currentTable[tableIndex * 2].length / 2; ++entry) {
                  byte kindRow = (byte)(tableIndex * 2);
                  short sum = 0;

                  for(int k = 0; k < (byte)entry + 1; ++k) {
                     sum += self.currentTable[kindRow][k * 2 + 1];
                  }

                  if (roll < sum) {
                     pickedKind = (byte)self.currentTable[tableIndex * 2][entry * 2];
                     break;
                  }
               }

               // With kind -1 the slot holds a fresh inactive card and this drop adds nothing.
               card.kind = pickedKind;
               if (self.bullets[i].kind != -1) {
                  // rank comes from weight columns 0..3 and bonus from columns 4..7 shifted down
                  // by 4, so both fall in 0..3 when a column is hit.
                  self.bullets[i].rank = self.rollIndex(0, 4, tableIndex);
                  self.bullets[i].bonus = (byte)(self.rollIndex(4, 8, tableIndex) - 4);
                  if (self.bullets[i].rank > 0) {
                     self.bullets[i].fixed = false;
                     // A positive rank gets a mask with rank distinct random bits; rank 0 marks
                     // the card fixed.
                     self.bullets[i].pattern = self.randomDistinctMask(self.bullets[i].rank);
                  } else {
                     self.bullets[i].fixed = true;
                  }

                  // cardTable[kind] stores a (sprite, index) pair per rank at columns 2*rank and
                  // 2*rank+1; group 2 uses only the first and sets a one-bit mask instead.
                  switch(classifyType(self.bullets[i].kind)) {
                  case 0:
                     self.bullets[i].sprite = self.cardTable[self.bullets[i].kind][2 * self.bullets[i].rank];
                     self.bullets[i].spriteIndex = (byte)self.cardTable[self.bullets[i].kind][2 * self.bullets[i].rank + 1];
                     break;
                  case 1:
                     self.bullets[i].sprite2 = self.cardTable[self.bullets[i].kind][2 * self.bullets[i].rank];
                     self.bullets[i].spriteIndex2 = self.cardTable[self.bullets[i].kind][2 * self.bullets[i].rank + 1];
                     break;
                  case 2:
                     self.bullets[i].sprite3 = self.cardTable[self.bullets[i].kind][2 * self.bullets[i].rank];
                     // Shift binds looser than minus, so this is 1 << (index - 8); index 10 from
                     // columns 8..12 gives mask 4.
                     self.bullets[i].spriteMask = (byte)(1 << self.rollIndex(8, 13, tableIndex) - 8);
                  }

                  if (classifyType(self.bullets[i].kind) < 3) {
                     // For the three equipment groups the duration scales with what encodeCard
                     // returns for kind and rank: a return of 2 gives 6 + 10 = 16.
                     self.bullets[i].duration = (short)(6 + 5 * self.encodeCard(self.bullets[i].kind, self.bullets[i].rank));
                  } else {
                     self.bullets[i].duration = 20;
                  }

                  self.bullets[i].life = 120;
                  self.bullets[i].x = (short)posX;
                  self.bullets[i].offset = (short)posOffset;
                  self.bullets[i].y = (short)posY;
                  self.bullets[i].speedX = 20;
                  self.bullets[i].decay = 20;
                  self.bullets[i].speedY = 15;
                  // Drop 0 moves left, 1 right, 2 up and 3 down while airborne; later drops get a
                  // moveType with no horizontal or vertical motion.
                  self.bullets[i].moveType = (byte)(drop + 1);
                  self.bullets[i].active = true;
                  self.bullets[i].landed = false;
                  self.bullets[i].count = 1;
                  self.controller.entities.add(self.bullets[i]);
               }
               break;
            }
         }
      }

      // Quest drop: only when the script is of type 1 and aimed at the current cursorIndex, and
      // then with a 40% chance, placed in the first free slot with kind script[1].
      if (self.hasTarget && self.currentScript[0] == 1 && self.cursorIndex == self.currentScript[2] && Util.random(100) < 40) {
         for(i = 0; i < self.bullets.length && self.bullets[i].active; ++i) {
         }

         if (i < self.bullets.length) {
            self.bullets[i] = new Card();
            self.bullets[i].kind = self.currentScript[1];
            self.bullets[i].life = 120;
            self.bullets[i].x = (short)posX;
            self.bullets[i].offset = (short)posOffset;
            self.bullets[i].y = (short)posY;
            self.bullets[i].speedX = 20;
            self.bullets[i].decay = 20;
            self.bullets[i].speedY = 15;
            self.bullets[i].moveType = 3;
            self.bullets[i].active = true;
            self.bullets[i].landed = false;
            self.bullets[i].fixed = true;
            self.bullets[i].count = 1;
            self.controller.entities.add(self.bullets[i]);
         }
      }

      charObj.visible = true;
   }

   // weighted pick over the odd row of the current table, limited to the columns from..to-1
   private byte rollIndex(int from, int to, byte table) {
      // E.g. columns 0..3 weighted [60, 25, 10, 5] and a roll of 70: the sums 60 and then 85 give
      // index 1. If the weights never exceed the roll, -1 is returned.
      int roll = Util.random(100);
      byte result = -1;

      search:
      for(byte index = (byte)from; index < to; ++index) {
         short sum = 0;

         for(int j = from; j < index + 1; ++j) {
            sum += this.currentTable[(byte)(table * 2 + 1)][j];
         }

         if (roll < sum) {
            result = index;
            break search;
         }
      }

      return result;
   }

   /**
    * Builds a bit mask from count picks, rerolling any pick equal to an earlier one so the picks
    * stay pairwise different; picks [0, 3] give mask 9.
    */
   private byte randomDistinctMask(byte count) {
      byte mask = 0;
      byte[] values = new byte[count];

      for(int i = 0; i < values.length; ++i) {

         for(int j = 0; j < values.length; ++j) {
            if (values.length == 1) {
               values[j] = (byte)Util.randomRange(0, 4);
            }

            for(int k = 0; k < j; ++k) {
               for(; values[j] == values[k]; k = 0) {
                  values[j] = (byte)Util.randomRange(0, 4);
               }
            }
         }

         // The inner loop leaves all values settled, so OR-ing values[i] on each pass collects one
         // bit per pick.
         mask = (byte)(mask | 1 << values[i]);
      }

      return mask;
   }

   /**
    * spawnEntities and rollIndex read currentTable, which keeps the table chosen at the last call,
    * even if cursorIndex changes later.
    */
   private void selectCurrentTable() {
      this.currentTable = this.mapTables[this.cursorIndex];
   }

   /**
    * Maps a kind to its group: 0..5 give 0, 6..11 give 1, 12..17 give 2, 18 (the coin) gives -1,
    * 19..26 give 3, 27 gives 4, 28..51 give 5, 52..54 give 6, and anything higher gives 7.
    * Negative kinds fall into group 0.
    */
   static byte classifyType(byte kind) {
      if (kind < 6) {
         return 0;
      } else if (kind < 12) {
         return 1;
      } else if (kind < 18) {
         return 2;
      } else if (kind < 19) {
         return -1;
      } else if (kind < 27) {
         return 3;
      } else if (kind < 28) {
         return 4;
      } else if (kind < 52) {
         return 5;
      } else if (kind < 55) {
         return 6;
      } else {
         return 7;
      }
   }

   private boolean overlapsPlayer(int index) {
      boolean result = false;
      // The index check lets callers pass touchedIndex while it is -1. The card's box is its hit
      // rectangle plus the depth range y ± hitHalf.
      if (index >= 0 && bullets[index].active && Util.overlaps(this.controller.game.gridColumn, this.controller.game.choiceIndex, this.controller.game.difficulty2, this.controller.game.isHolding, this.controller.game.columnCounts - this.controller.game.isEquipping, this.controller.game.columnCounts + this.controller.game.isEquipping, bullets[index].hitLeft, bullets[index].hitTop, bullets[index].hitRight, bullets[index].hitBottom, bullets[index].y - bullets[index].hitHalf, bullets[index].y + bullets[index].hitHalf)) {
         result = true;
      }

      return result;
   }

   /**
    * Per tick: airborne drops move along their arc, landed drops age and are tested against the
    * player, and a drop touched in state 0 or 1 is picked up at the end of the tick.
    */
   final void updateEntities() {
      for(int i = 0; i < this.bullets.length; ++i) {
         if (this.bullets[i] != null) {
            if (this.bullets[i].active) {
               if (this.bullets[i].landed) {
                  --this.bullets[i].life;
                  // Only one drop is touched at a time: a new one is taken only when none is held,
                  // and the held one is released once it no longer overlaps.
                  if (!this.controller.game.touchingItem) {
                     if (this.overlapsPlayer(i)) {
                        this.controller.game.touchingItem = true;
                        this.controller.game.touchedIndex = (byte)i;
                     }
                  } else if (!this.overlapsPlayer(this.controller.game.touchedIndex)) {
                     this.controller.game.touchingItem = false;
                     this.controller.game.touchedIndex = -1;
                  }

                  // Life counts only after landing, so a drop stays 120 ticks on the ground before
                  // it is removed.
                  if (this.bullets[i].life <= 0) {
                     this.bullets[i].active = false;
                     this.controller.entities.remove(this.bullets[i]);
                  }
               } else {
                  // offset is the height above y, negative meaning raised; decay falls by 10 each
                  // airborne tick. From offset 0 the values run -20, -30, -30, -20 and then 0, so
                  // the drop lands on the fifth tick.
                  this.bullets[i].offset -= this.bullets[i].decay;
                  if (this.bullets[i].offset < 0) {
                     this.bullets[i].decay -= 10;
                     // Speeds fall off each airborne tick: from offset 0, moveType 1 shifts x by
                     // 20, 15, 10 and 5, 50 in all.
                     switch(this.bullets[i].moveType) {
                     case 1:
                        this.bullets[i].x -= this.bullets[i].speedX;
                        if (this.bullets[i].speedX > 0) {
                           this.bullets[i].speedX -= 5;
                        }
                        break;
                     case 2:
                        this.bullets[i].x += this.bullets[i].speedX;
                        if (this.bullets[i].speedX > 0) {
                           this.bullets[i].speedX -= 5;
                        }
                        break;
                     case 3:
                        this.bullets[i].y -= this.bullets[i].speedY;
                        if (this.bullets[i].speedY > 0) {
                           this.bullets[i].speedY -= 4;
                        }
                        break;
                     case 4:
                        this.bullets[i].y += this.bullets[i].speedY;
                        if (this.bullets[i].speedY > 0) {
                           this.bullets[i].speedY -= 4;
                        }
                        break;
                     default:
                        break;
                     }

                     // keep the item inside the arena bounds
                     if (this.bullets[i].x < this.arena.bounds[0]) {
                        this.bullets[i].x = this.arena.bounds[0];
                     } else if (this.bullets[i].x > this.arena.bounds[0] + this.arena.bounds[2]) {
                        this.bullets[i].x = (short)(this.arena.bounds[0] + this.arena.bounds[2]);
                     }

                     if (this.bullets[i].y < this.arena.bounds[1]) {
                        this.bullets[i].y = this.arena.bounds[1];
                     } else if (this.bullets[i].y > this.arena.bounds[1] + this.arena.bounds[3]) {
                        this.bullets[i].y = (short)(this.arena.bounds[1] + this.arena.bounds[3]);
                     }
                  } else {
                     this.bullets[i].landed = true;
                  }
               }

               // The hit box is 36 wide around x and 32 tall above the drawn foot point y+offset,
               // so it follows the arc.
               this.bullets[i].hitLeft = this.bullets[i].x - 18;
               this.bullets[i].hitRight = this.bullets[i].x + 17;
               this.bullets[i].hitTop = -32 + (this.bullets[i].y + this.bullets[i].offset);
               this.bullets[i].hitBottom = this.bullets[i].y + this.bullets[i].offset;
               this.bullets[i].hitHalf = 10;
            } else if (!this.overlapsPlayer(this.controller.game.touchedIndex)) {
               this.controller.game.touchingItem = false;
               this.controller.game.touchedIndex = -1;
               if (this.bagFullShown) {
                  this.bagFullShown = false;
               }
            }
         }
      }

      if (this.controller.game.touchingItem && (this.controller.game.state == 0 || this.controller.game.state == 1)) {
         // coins go straight to the money counter
         if (this.bullets[this.controller.game.touchedIndex].kind == 18) {
            // Money is added only while it is below 99999999, so the last addition may go past
            // that value.
            if (this.money < 99999999) {
               this.money += this.bullets[this.controller.game.touchedIndex].value;
            }

            this.bullets[this.controller.game.touchedIndex].active = false;
            this.controller.entities.remove(this.bullets[this.controller.game.touchedIndex]);
            // Returning at once means at most one pickup is handled per tick.
            this.controller.showPickup(this.bullets[this.controller.game.touchedIndex].value, this.controller.game.gameState, this.controller.game.choiceIndex, false, (byte)18, (byte)0);
            this.controller.game.touchingItem = false;
            return;
         }

         // The card is deactivated before registering; on failure it leaves the entity list too,
         // and showPickup gets kind and rank -1.
         if (this.hasActiveType(this.bullets[this.controller.game.touchedIndex])) {
            this.bullets[this.controller.game.touchedIndex].active = false;
            if (this.registerEntity(this.bullets[this.controller.game.touchedIndex], 1)) {
               this.controller.entities.remove(this.bullets[this.controller.game.touchedIndex]);
               this.controller.showPickup(1, this.controller.game.gameState, this.controller.game.choiceIndex, false, this.bullets[this.controller.game.touchedIndex].kind, this.bullets[this.controller.game.touchedIndex].rank);
            } else {
               this.controller.entities.remove(this.bullets[this.controller.game.touchedIndex]);
               this.controller.showPickup(1, this.controller.game.gameState, this.controller.game.choiceIndex, false, (byte)-1, (byte)-1);
            }

            this.controller.game.touchingItem = false;
            if (this.hasTarget && this.currentScript[0] == 1) {
               // entries of the script come in groups of three, starting with the item kind
               for(int i = 1; i < this.currentScript.length; i += 3) {
                  this.updateMission((byte)1, new short[]{(short)this.currentScript[i], this.getItemCount(this.currentScript[i])});
               }

               return;
            }
         } else {
            // After the first warning, or in mode 3, a full hand leads to setTimer(5, 1) and
            // leaves the drop touched.
            if (this.mode == 3 || this.warnCount != 0) {
               this.setTimer(5, 1);
               return;
            }

            this.startAction(0, (byte)40);
            this.bagFullShown = true;
            if (this.warnCount == 0) {
               ++this.warnCount;
            }
         }
      }
   }

   /**
    * True when hand.size() is positive or the kind is in group 6; otherwise true only for a
    * stackable kind above 18 that matches a card within the first hand.count entries.
    */
   private boolean hasActiveType(Card entity) {
      if (this.hand.size() <= 0 && classifyType(entity.kind) != 6) {
         if (entity.kind > 18) {
            for(int i = 0; i < this.hand.count; ++i) {
               Card card = (Card)this.hand.get(i);
               if (entity.kind == card.kind) {
                  return true;
               }
            }
         }

         return false;
      } else {
         return true;
      }
   }

   /**
    * Kinds above 18 stack: a matching hand card gains count, else the entity joins the hand with
    * that count. Kinds below 18 join as single cards and update ruleFlags and unlockMask. Kind 18
    * is rejected. On a failed add, mode 3 calls setTimer(5, 0), and any other mode calls
    * startAction(0, 40).
    */
   final boolean registerEntity(Card entity, int count) {
      if (entity.kind > 18) {
         for(int i = 0; i < this.hand.count; ++i) {
            Card card;
            if ((card = (Card)this.hand.get(i)).kind == entity.kind) {
               card.count += count;
               this.hand.set(card, i);
               return true;
            }
         }

         if (this.hand.add(entity)) {
            // count is written only after add succeeds, so a rejected entity keeps its old count.
            entity.count = (short)count;
            return true;
         } else {
            if (this.mode == 3) {
               this.setTimer(5, 0);
            } else {
               this.startAction(0, (byte)40);
            }

            return false;
         }
      } else if (entity.kind < 18) {
         if (this.hand.add(entity)) {
            // E.g. kind 8 at rank 5 sets bits 0 and 1 of ruleFlags[8] and bit 2 (8 % 6) of
            // unlockMask.
            if (entity.rank == 5) {
               ruleFlags[entity.kind] = (byte)(ruleFlags[entity.kind] | 3);
               if ((this.unlockMask & 1 << entity.kind % 6) == 0) {
                  this.unlockMask = (byte)(this.unlockMask | 1 << entity.kind % 6);
               }
            } else {
               ruleFlags[entity.kind] = (byte)(ruleFlags[entity.kind] | 1);
            }

            return true;
         } else {
            if (this.mode == 3) {
               this.setTimer(5, 0);
            } else {
               this.startAction(0, (byte)40);
            }

            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * Stack kinds lose penalty from their count and are removed when it would reach zero or below:
    * count 3 with penalty 3 is removed, while penalty 2 leaves 1. Kinds below 18 are always
    * removed, and kind 18 is left alone.
    */
   private static void applyEntityDamage(CardList entities, Card entity, int index, int penalty) {
      if (entity.kind > 18) {
         if (entity.count - penalty > 0) {
            entity.count = (short)(entity.count - penalty);
         } else {
            entities.remove(index);
         }
      } else if (entity.kind < 18) {
         entities.remove(index);
      }

   }

   private void loadResources() {
      // Image, table and frame data come from the /item resources; each frame set is read from
      // Util.lastFrames before releaseFrames is called.
      this.backgroundImage = Util.loadImage("/item/2.png");
      this.iconImages2 = Util.loadImages("/item", 2);
      this.firstTable = Util.loadTable("/item/0.mou");
      Util.loadFrames("/item/0.frm");
      this.firstFrames = Util.lastFrames;
      Util.releaseFrames();
      this.secondTable = Util.loadTable("/item/1.mou");
      Util.loadFrames("/item/1.frm");
      this.secondFrames = Util.lastFrames;
      Util.releaseFrames();

      // Filling every slot lets spawnEntities read active without null checks.
      for(int i = 0; i < this.bullets.length; ++i) {
         this.bullets[i] = new Card();
      }

      this.selectCurrentTable();
   }

   /**
    * Bubble sort in place by depth key: a Card's y, or priority for the other types. It makes
    * count >> 1 passes, each carrying the largest remaining key to the end, so 5 entries get 2
    * passes. A swap needs a strictly smaller key, so equal keys keep their order.
    */
   static CardList sortByPriority(CardList entities) {
      int p0 = 0;
      int p1 = 0;

      for(int i = 0; i < entities.count >> 1; ++i) {
         for(int j = 0; j < entities.count - i - 1; ++j) {
            Object obj0 = entities.get(j);
            Object obj1 = entities.get(j + 1);
            if (obj0 instanceof Character) {
               p0 = ((Character)entities.get(j)).priority;
            } else if (obj0 instanceof Enemy) {
               p0 = ((Enemy)entities.get(j)).priority;
            } else if (obj0 instanceof Card) {
               p0 = ((Card)entities.get(j)).y;
            } else if (obj0 instanceof Mover) {
               p0 = ((Mover)entities.get(j)).priority;
            }

            if (obj1 instanceof Character) {
               p1 = ((Character)entities.get(j + 1)).priority;
            } else if (obj1 instanceof Enemy) {
               p1 = ((Enemy)entities.get(j + 1)).priority;
            } else if (obj1 instanceof Card) {
               p1 = ((Card)entities.get(j + 1)).y;
            } else if (obj1 instanceof Mover) {
               p1 = ((Mover)entities.get(j + 1)).priority;
            }

            if (p1 < p0) {
               entities.set(obj0, j + 1);
               entities.set(obj1, j);
            }
         }
      }

      return entities;
   }

   private void initNewGame() {
      // Kinds 0, 6 and 12 are the first kinds of classifyType groups 0, 1 and 2.
      this.controller.game.addEntry(0, 1, 0, 0);
      this.controller.game.addEntry(6, 1, 0, 0);
      this.controller.game.addEntry(12, 1, 0, 0);
      this.controller.game.stateTable = new int[]{500, 100, 20, 10, 10};
      this.controller.game.bonusPoints = new int[]{1, 0, 550, 150, 0};
      this.controller.game.lastRow = 0;
      // The hand is cleared first so the two starting stacks below are added fresh rather than
      // merged into old cards.
      this.hand.clear();
      Card supplyEntity;
      (supplyEntity = new Card()).kind = 19;
      supplyEntity.fixed = true;
      supplyEntity.duration = 25;
      // Kinds 19 and 21 are above 18, so each goes in as one stack with count 10.
      this.registerEntity(supplyEntity, 10);
      Card bombEntity;
      (bombEntity = new Card()).kind = 21;
      bombEntity.duration = 20;
      bombEntity.fixed = true;
      this.registerEntity(bombEntity, 10);
      // Resetting after registration is harmless here, since kinds above 18 never touch ruleFlags.
      ruleFlags = new byte[18];
   }
}
