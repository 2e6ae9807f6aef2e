/*
 * Runs the combat side of a stage: it turns hits into damage, floating numbers and status flags,
 * tracks combos, experience and level ups, animates pickups, effects and bubbles, and loads
 * and spawns each stage's monsters. updateFrame is the per-frame driver: it ticks the hero and
 * every monster, expires timed effects, moves the camera, sorts actorList by depth and tests the
 * script trigger zones. State is shared through the hero, the monsters array, actorList and
 * fixed-size slot tables (damageTexts, notices, bubbles, effects), where a zero flag or a null
 * entry marks a free slot. loadEffects must run before any effect is spawned, and loadActors
 * before spawnActors; releaseActors empties monsters so the next spawnActors builds a new array.
 */
package main;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Camera;
import unnamed.GameUtils;
import unnamed.ImageDrawer;
import unnamed.ObjectList;
import unnamed.Sprite;

public class EventTable {
    GameState game;
    Hero2 hero;
    Hero[] monsters;
    /**
     * Slot index of the monster the stage waits on, or -1 for none. spawnActors sets it for types
     * 2 to 6 and above 13, releaseActors resets it, and updateFrame's trigger test reads it.
     */
    byte focusIndex;
    UnitAi ai;
    ObjectList actorList;
    short[][][] attackTables;
    byte[][][] moveTables;
    short[][] attackEffects;
    byte[][][] hurtTables;
    byte[][] attackTable;
    short[][][] bodyTables;
    /**
     * Hits in the current chain. advanceCombo raises it, and updateFrame clears it once comboTimer
     * reaches 20, after saving it in maxCombo if it beats the best.
     */
    private short comboCount;
    short maxCombo;
    /**
     * Frames since the last advanceCombo. It stays at 20 once the chain has ended.
     */
    private byte comboTimer;
    private boolean comboFlag;
    /**
     * Frames the counter has been drawn since the last hit. Zero selects the alternate combo icon
     * in drawComboCounter.
     */
    private byte comboFrames;
    /**
     * Ten floating-number slots laid out as [kind, x, y, age, value]. Kind 0 marks a free slot,
     * kinds 1 and 2 are normal and critical hits, and kind 3 is the signed elemental part.
     */
    private int[][] damageTexts;
    /**
     * Ten notices of gains laid out as [slot+1, value, age, x, y, plainFlag, itemType, quality]. A
     * nonzero first entry marks the slot as taken.
     */
    int[][] notices;
    boolean leveledUp;
    byte tierUpPhase;
    byte[] tierUpFrames;
    byte tierUpTick;
    short stateTimer;
    Image[] iconImages;
    short[][] iconFrames;
    short[] iconRects;
    byte[] typeTable;
    Image[] numberImages;
    short[][] numberFrames;
    short[] numberRects;
    short[] numberOffsetsX;
    short[] numberOffsetsY;
    /**
     * Frame lists per pickup phase: an intro for phase 0, a single entry for phase 1 and a collect
     * animation for phase 2.
     */
    private byte[][] pickupFrames;
    Sprite[] pickups;
    /**
     * Pool of live effects, allocated with 300 entries in loadEffects. A null entry is a free
     * slot.
     */
    private TileInfo[] effects;
    /**
     * These four arrays are indexed by effect kind. effectSequences[kind][subtype] lists
     * frame numbers, and an effect's sequenceIndex field indexes into that list.
     */
    private Image[][] effectImages;
    private short[][] effectParts;
    private short[][][] effectFrames;
    private byte[][][] effectSequences;
    Image[] backImages;
    short[] backRects;
    short[][] backFrames;
    boolean hitPause;
    Image[] sparkImages;
    byte[][][][] actionFrames;
    byte[][][] animationTable;
    short[][] attackPowers;
    short[][][] hitAreas;
    short[][] defenseValues;
    short[][] speedTable;
    Image[] actorImages;
    short[] actorRects;
    short[][] actorFrames;
    short[] actorOffsetsX;
    short[] actorOffsetsY;
    Image[] propImages;
    short[] propRects;
    short[][] propFrames;
    short[] propOffsetsX;
    short[] propOffsetsY;
    /**
     * Actor types whose sprite sheets are loaded for each stage, indexed by stage number. Stage 12
     * has none.
     */
    private byte[][] stageActorTypes;
    short[][][] levelData;
    /**
     * Maps a stage number to its row in levelData. For example, stages 2 to 5 all use row 2.
     */
    byte[] stageLevelIndex;
    byte[][][][] stageWaves;
    Image[][] actorSprites;
    /**
     * When false, spawnActors leaves out wave rows that have four or more columns and shrinks the
     * monster count by four.
     */
    boolean fullWaves;
    /**
     * Actor rows for the current stage. Column 0 is the sprite type, 1 is variant, 2 is the
     * element, 3 to 10 are stats and 11 is the renderer argument.
     */
    private short[][] details;
    byte[] stageTypes;
    byte targetIndex;
    /**
     * Slot of the monster whose pool holds the pinned hero (hitType 102); Hero and ActorPool clear
     * that pool when the pinned target is hit again.
     */
    byte enemyIndex;
    private byte[][][] waves;
    /**
     * Number of sprite sheets per actor type, indexed by type.
     */
    private byte[] imageCounts;
    /**
     * Bubble slots laid out as [active, frame, mode, x, y, age]. Mode -1 makes a bubble loop
     * instead of expiring.
     */
    int[][] bubbles;
    Image[] bubbleImages;
    short[] bubbleParts;
    short[][] bubbleFrames;

    public EventTable(GameState game) {
        // -1 means no monster is focused yet. Java's default of 0 would name slot 0.
        this.focusIndex = -1;
        this.attackEffects = new short[][]{{0, 70, 0}, {1, 70, 0}, {4, 90, -32}, {6, 0, 0}, {8, 60, -77}, {16, 50, 0}, {17, 0, 0},
                {18, 153, 28}};
        this.attackTable = new byte[][]{{12}, {13}, {14}, {13, 14}, {6, 13, 7}, {6, 14, 7}};
        this.damageTexts = new int[10][5];
        this.notices = new int[10][8];
        this.tierUpFrames = new byte[]{0, 0, 1, 1, 67, 68, 69, 70, 71, 72, 73, 74, 74, 75, 75, 74, 74, 75, 75, 74, 74, 75, 75, 76,
                77, 78, 79, 65, 65, 65, 65, 65, 65, 65, 65, 65, 65, 0, 0, 1, 1, 2, 2, 3, 3};
        this.typeTable = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 12, 12, 12, 12, 12, 12, 12, 13, 13};
        this.pickupFrames = new byte[][]{{0, 5, 6, 7, 7, 6, 5, 0}, {0}, {1, 1, 2, 3, 4, 4}};
        this.effectImages = new Image[7][];
        this.effectParts = new short[7][];
        this.effectFrames = new short[7][][];
        this.effectSequences = new byte[7][][];
        this.backImages = new Image[1];
        this.stageActorTypes = new byte[][]{{7, 10, 13, 5}, {7, 10, 13, 3}, {7, 10, 13, 4}, {7, 10, 9, 12, 15, 11},
                {7, 9, 10, 13, 5, 14}, {7, 9, 10, 13, 3, 5}, {7, 9, 10, 13, 2}, {7, 10, 9, 8, 13, 4},
                {7, 10, 9, 8, 12, 6, 11}, {7, 10, 9, 8, 13, 3}, {7, 10, 9, 8, 12, 15, 11}, {7, 10, 9, 8, 13, 2},
                new byte[0], {7, 10, 9, 8, 13, 6, 11}, {7, 10, 9, 8, 12, 2}, {7, 10, 9, 8, 13, 4},
                {7, 10, 9, 8, 13, 15, 11}, {7, 10, 9, 8, 13, 3}};
        this.stageLevelIndex = new byte[]{0, 0, 1, 2, 2, 2, 3, 3, 3, 4, 4, 5, 5, 5, 6, 6, 6, 6};
        this.imageCounts = new byte[]{3, 6, 5, 3, 3, 2, 4, 3, 4, 2, 2, 1, 1, 1, 2, 4};
        // The hero object is created once here and kept across stages. Only the monsters array is
        // rebuilt per wave.
        this.game = game;
        this.actorList = new ObjectList();
        this.hero = new Hero2(this.game);
    }

    /**
     * Marks fighters as knocked down for a duration. mode 0 marks only the attacker, and 1
     * marks both, but only when column 6 of the attacker's current attackData row is positive. Any
     * other value marks only the target, and the target then takes attackerDuration. A fighter
     * that is already knocked down keeps its count and duration. Target may be null only with
     * mode 0, because that branch never touches it.
     */
    final void applyAttackStatus(Fighter attacker, Fighter target, int mode, int attackerDuration, int targetDuration) {
        if (mode == 0) {
            if (!attacker.isKnockedDown) {
                attacker.stunTicks = 0;
                attacker.isKnockedDown = true;
                attacker.hitStopLength = (byte) attackerDuration;
            }
        } else if (mode == 1) {
            if (attacker.attackData[attacker.attackIndex][6] > 0) {
                if (!attacker.isKnockedDown) {
                    attacker.stunTicks = 0;
                    attacker.isKnockedDown = true;
                    attacker.hitStopLength = (byte) attackerDuration;
                }

                if (!target.isKnockedDown) {
                    target.stunTicks = 0;
                    target.isKnockedDown = true;
                    target.hitStopLength = (byte) targetDuration;
                }
            }
        } else if (!target.isKnockedDown) {
            target.stunTicks = 0;
            target.isKnockedDown = true;
            target.hitStopLength = (byte) attackerDuration;
        }

        // This always tests the attacker's duration, even when only the target was marked. A value
        // of 3 or more raises hitPause.
        if (attacker.hitStopLength >= 3) {
            this.hitPause = true;
        }
    }

    final void resolveAttack(Fighter attacker, Fighter defender) {
        // hitType 2 is a critical hit, with attackRange read as a percent chance. For example,
        // attackRange 25 gives criticals when randomBelow(100) returns 0 to 24.
        int hitType = GameUtils.randomBelow(100) < attacker.attackRange ? 2 : 1;
        int damage;
        // When defense meets or exceeds attack, the hit still lands for a small random amount from
        // randomRange(3, 5).
        if ((damage = attacker.attackPower - defender.defense) <= 0) {
            damage = GameUtils.randomRange(3, 5);
        }

        // comboCount holds each fighter's element here. spawnActors fills it from column 2 of the
        // actor's details row.
        byte attackerElement = attacker.comboCount;
        byte defenderElement = defender.comboCount;
        int boosted = damage;
        // elemental bonus: any element against none, then the 1 > 3 > 2 > 1 cycle
        if (attackerElement != 0 && defenderElement == 0) {
            // Example: damage 50 against an element-less defender gives 50*6/5+10 = 70, so the
            // elemental extra is 20.
            boosted = boosted * 6 / 5 + 10;
        } else if (attackerElement == 1 && defenderElement == 3 || attackerElement == 2 && defenderElement == 1
                || attackerElement == 3 && defenderElement == 2) {
            // Example: 50 becomes 50*7/5+20 = 90 for an extra of 40. On the weak pairing below, 50
            // becomes 30, so the extra is -20 and is shown with a minus sign.
            boosted = boosted * 7 / 5 + 20;
        } else if (attackerElement == 1 && defenderElement == 2 || attackerElement == 2 && defenderElement == 3
                || attackerElement == 3 && defenderElement == 1) {
            boosted = boosted * 3 / 5;
        }

        // The elemental part is computed before the transformed-hero boost below, so that boost
        // never scales it.
        int extra = boosted - damage;
        if (attacker.spriteId == 1) {
            // The multiplier is 130% plus 5% per tier. For example, tier 2 with damage 40 gives
            // 40*140/100 + 30 = 86.
            damage = damage * (130 + this.hero.tier * 5) / 100 + 10 * (this.hero.tier + 1);
        }

        // Column 0 of the current attack row scales the hit as a percentage. For example, damage
        // 60 at 150 gives 90, and a critical adds a third for 120.
        int baseHit = damage * attacker.attackData[attacker.attackIndex][0] / 100;
        int extraHit = extra * attacker.attackData[attacker.attackIndex][0] / 100;
        if (hitType == 2) {
            baseHit += baseHit / 3;
            extraHit += extraHit / 3;
        }

        int total = baseHit + extraHit;
        Hero2 player;
        // A hit by the hero (sprite 0 or 1), outside attackIndex 5 to 10, fills the rage gauge
        // energy[3] by 2 plus bonuses[2], capped at maxTime.
        if (attacker.spriteId < 2 && ((player = this.hero).attackIndex < 5 || player.attackIndex > 10)) {
            player.energy[3] += 2 + player.bonuses[2];
            if (player.energy[3] >= player.maxTime) {
                player.energy[3] = player.maxTime;
            }
        }

        // Monsters lose health clamped at 0. Sprite type 11 matches neither branch and takes no
        // damage.
        if (defender.spriteId > 1 && defender.spriteId != 11) {
            defender.health -= total;
            if (defender.health <= 0) {
                defender.health = 0;
            }
        } else if (defender.spriteId < 2) {
            // Before progress 4 the hero takes no damage, and zeros are what get displayed.
            if (this.game.energy < 4) {
                baseHit = 0;
                extraHit = 0;
                total = 0;
            }

            this.hero.energy[2] -= total;
            // energy[2] is the hero's health. Falling below three fifths of maxHealth (300 of 500,
            // for example) raises menu.flags[0].
            if (this.hero.energy[2] < this.hero.maxHealth * 3 / 5) {
                this.game.menu.flags[0] = true;
            }

            if (this.hero.energy[2] <= 0) {
                this.hero.energy[2] = 0;
            }
        }

        // The main number floats from the top of the body. The elemental difference floats from
        // the bottom as kind 3, which drawDamageTexts shows only when nonzero.
        this.addDamageText(hitType, defender.posX, defender.bodyTop, baseHit);
        this.addDamageText(3, defender.posX, defender.bodyBottom, extraHit);
    }

    /**
     * Called per counted hit. Zeroing comboTimer keeps updateFrame from ending the chain for
     * another 20 frames, and zeroing comboFrames switches the counter icon for one draw.
     */
    final void advanceCombo() {
        this.comboCount++;
        this.comboTimer = 0;
        this.comboFrames = 0;
    }

    /**
     * comboFlag is false only on the first draw after a hit, so buttonImages[2] flashes for that
     * frame and buttonImages[1] shows afterwards.
     */
    final void drawComboCounter() {
        if (this.comboFrames == 0) {
            this.comboFlag = false;
        } else {
            this.comboFlag = true;
        }

        if (this.comboCount > 1) {
            // The number is right-aligned by shifting 21 pixels left per digit. A combo of 12
            // starts at 570 - 42 = 528, and a single hit draws nothing.
            this.game.context.drawNumber(this.comboCount, GameCanvas.countDigits(this.comboCount), 570 - GameCanvas.countDigits(this.comboCount) * 21, 80, 20, 24, this.game.buttonImages[0], GameCanvas.countDigits(this.comboCount), 20, true);
            if (!this.comboFlag) {
                this.game.context.imageDrawer.drawImage(this.game.buttonImages[2], 636, 73, 0, Graphics.RIGHT | Graphics.TOP);
            } else {
                this.game.context.imageDrawer.drawImage(this.game.buttonImages[1], 636, 73, 0, Graphics.RIGHT | Graphics.TOP);
            }

            ++this.comboFrames;
        }
    }

    /**
     * Takes the first free slot and starts its age at 0. When all ten slots are busy, the number
     * is dropped without notice.
     */
    final void addDamageText(int kind, int x, int y, int value) {
        for (int i = 0; i < this.damageTexts.length; ++i) {
            if (this.damageTexts[i][0] == 0) {
                this.damageTexts[i][0] = kind;
                this.damageTexts[i][1] = x;
                this.damageTexts[i][2] = y;
                this.damageTexts[i][3] = 0;
                this.damageTexts[i][4] = value;
                break;
            }
        }
    }

    /**
     * Kind 2 first draws the critical marker, then falls through to the large digits like kind 1.
     * Kind 3 uses the small 15 by 20 digits.
     */
    public final void drawDamageTexts() {
        for (int i = 0; i < this.damageTexts.length; ++i) {
            if (this.damageTexts[i][0] != 0) {
                if (this.damageTexts[i][0] == 2) {
                    this.game.context.imageDrawer.drawIfVisible(this.game.arrowImages[0], this.damageTexts[i][1], this.damageTexts[i][2], 0, Graphics.HCENTER | Graphics.BOTTOM);
                }

                if (this.damageTexts[i][0] == 3) {
                    if (this.damageTexts[i][4] < 0) {
                        // Negative elemental values get a minus image. The value is drawn as its
                        // absolute value, and zero draws nothing.
                        this.game.context.imageDrawer.drawImage(this.game.arrowImages[3], this.game.screen.toScreenX(this.damageTexts[i][1] - 52) + (104 - 19 * GameCanvas.countDigits(this.damageTexts[i][4]) >> 1), this.game.screen.toScreenY(this.damageTexts[i][2]) - 42, 0, Graphics.RIGHT | Graphics.TOP);
                    }

                    if (this.damageTexts[i][4] != 0) {
                        // Centering: the text sits in a 104-pixel box around x, offset by (104 -
                        // 19*digits)/2. Three digits give an inset of (104-57)>>1 = 23.
                        this.drawNumber(Math.abs(this.damageTexts[i][4]), this.game.arrowImages[2], 15, 20, this.game.screen.toScreenX(this.damageTexts[i][1] - 52) + (104 - 19 * GameCanvas.countDigits(this.damageTexts[i][4]) >> 1), this.game.screen.toScreenY(this.damageTexts[i][2]) - 46, 20);
                    }
                } else {
                    this.drawNumber(this.damageTexts[i][4], this.game.arrowImages[1], 22, 27, this.game.screen.toScreenX(this.damageTexts[i][1] - 52) + (104 - 19 * GameCanvas.countDigits(this.damageTexts[i][4]) >> 1), this.game.screen.toScreenY(this.damageTexts[i][2]) - 46, 20);
                }
            }
        }
    }

    // draws each digit by clipping one cell out of a horizontal digit strip
    private void drawNumber(int value, Image digits, int cellWidth, int cellHeight, int x, int y, int anchor) {
        String text = String.valueOf(value);

        for (int i = 0; i < text.length(); ++i) {
            // Each character of the decimal text becomes its digit value, which selects the cell
            // in the strip.
            int digit = text.charAt(i) - '0';
            int cellX = x + i * cellWidth;
            this.game.context.graphics.setClip(cellX, y, cellWidth, cellHeight);
            // The strip is shifted left by digit*cellWidth so the wanted cell falls inside the
            // one-cell clip. For example, digit 7 with 22-pixel cells is shifted by 154.
            this.game.context.graphics.drawImage(digits, cellX - digit * cellWidth, y, Graphics.LEFT | Graphics.TOP);
            // The clip is restored to the full view after every digit so later drawing is not cut
            // off.
            this.game.context.graphics.setClip(0, 0, this.game.screen.viewWidth, this.game.screen.viewHeight);
        }
    }

    /**
     * Ages each number once per call. Kind 3 lives 6 frames and rises 4 pixels a frame from its
     * second frame, 20 pixels in all. The others live 3 frames and rise 2 pixels twice. The slot
     * is freed on the call after the last move.
     */
    final void updateDamageTexts() {
        for (int i = 0; i < this.damageTexts.length; ++i) {
            if (this.damageTexts[i][0] != 0) {
                if (this.damageTexts[i][0] == 3) {
                    if (this.damageTexts[i][3] < 6) {
                        ++this.damageTexts[i][3];
                        if (this.damageTexts[i][3] >= 2) {
                            this.damageTexts[i][2] -= 4;
                        }
                    } else {
                        this.damageTexts[i][0] = 0;
                    }
                } else if (this.damageTexts[i][3] < 3) {
                    ++this.damageTexts[i][3];
                    if (this.damageTexts[i][3] >= 2) {
                        this.damageTexts[i][2] -= 2;
                    }
                } else {
                    this.damageTexts[i][0] = 0;
                }
            }
        }
    }

    /**
     * Ages each notice once per call: it rises 2 pixels a frame for 20 frames (1.6 seconds at 80
     * ms a frame), and the slot is freed on the call after.
     */
    final void updateNotices() {
        for (int i = 0; i < this.notices.length; ++i) {
            if (this.notices[i][0] != 0) {
                if (this.notices[i][2] < 20) {
                    ++this.notices[i][2];
                    this.notices[i][4] -= 2;
                } else {
                    this.notices[i][0] = 0;
                }
            }
        }
    }

    /**
     * A plain notice shows the exp won. Others show a coin's value after its name (itemType 18),
     * 背包已满 when the bag refused the item (itemType -1), or the item's name in its quality's colour.
     */
    public final void drawNotices() {
        GameCanvas canvas = this.game.context;
        for (int i = 0; i < this.notices.length; ++i) {
            if (this.notices[i][0] != 0) {
                int x = this.game.screen.toScreenX(this.notices[i][3]);
                int y = this.game.screen.toScreenY(this.notices[i][4]);
                if (this.notices[i][5] == 0) {
                    canvas.drawShadowedText(String.valueOf(this.notices[i][1]), x, y, Graphics.HCENTER | Graphics.BOTTOM, 16777215, 255);
                } else if (this.notices[i][6] == 18) {
                    canvas.drawShadowedText(canvas.itemNames[18] + this.notices[i][1], x, y, Graphics.HCENTER | Graphics.BOTTOM, 16777215, 255);
                } else if (this.notices[i][6] < 0) {
                    canvas.drawShadowedText(canvas.messages[5], x, y, Graphics.HCENTER | Graphics.BOTTOM, 16777215, 16711680);
                } else {
                    canvas.drawShadowedText(canvas.itemNames[this.notices[i][6]], x, y, Graphics.HCENTER | Graphics.BOTTOM, canvas.colors[this.notices[i][7]], 16777215);
                }
            }
        }
    }

    /**
     * Adds lift to the vertical offset before changing state. The horizontal push is negated when
     * the fighter faces right, and setKnockback always gets 1 and -6 as its last two arguments.
     */
    static void knockBack(Fighter fighter, byte state, int lift, int pushX, int pushY, int unusedA, int unusedB) {
        fighter.offsetY += lift;
        fighter.setState(state, false, true);
        fighter.setKnockback(fighter.mirrored ? pushX : -pushX, pushY, 1, -6);
    }

    /**
     * slidePhase 1 starts the edge check in updateSlide. The fighter is put in state 3 and pushed 30
     * pixels a step against its facing direction.
     */
    static void startSlide(Fighter fighter) {
        fighter.slidePhase = 1;
        fighter.setState((byte) 3, false, true);
        fighter.setKnockback(fighter.mirrored ? 30 : -30, -1, 0, 0);
    }

    /**
     * Drives the slide as a small state machine. Phase 1 waits for the fighter to leave the view,
     * and phase 2 waits for its knocked-down flag to clear and then bounces it back in.
     */
    final void updateSlide(Fighter fighter) {
        switch (fighter.slidePhase) {
            case 1:
                // The condition reduces to posX reaching the view's right edge. The fighter is
                // then pinned 30 pixels beyond that edge and marked knocked down for 1.
                if (fighter.posX + 30 >= this.game.screen.cameraX + this.game.screen.viewWidth + 30) {
                    fighter.posX = this.game.screen.cameraX + this.game.screen.viewWidth + 30;
                    this.applyAttackStatus(fighter, null, 0, 1, 0);
                    fighter.slidePhase = 2;
                } else if (fighter.posX - 30 <= this.game.screen.cameraX - 30) {
                    fighter.posX = this.game.screen.cameraX - 30;
                    this.applyAttackStatus(fighter, null, 0, 1, 0);
                    fighter.slidePhase = 2;
                }
                break;
            case 2:
                // The knockdown set in phase 1 is cleared outside this method. Until then the
                // fighter stays pinned off-screen.
                if (!fighter.isKnockedDown) {
                    // The fighter turns around before the knockback, so the 4-pixel push carries
                    // it back toward the view.
                    fighter.mirrored = !fighter.mirrored;
                    this.game.menu.shake(0);
                    if (fighter.fallen) {
                        // A fallen fighter re-enters in state 14 and a standing one in state 11.
                        // Both are lifted by -30.
                        knockBack(fighter, (byte) 14, -30, 4, -18, 1, -6);
                    } else {
                        knockBack(fighter, (byte) 11, -30, 4, -18, 1, -6);
                    }

                    fighter.slidePhase = 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * isSpecial keeps updateFrame's death check from overwriting the fall state. The fall pushes
     * 35 pixels backward and 25 down.
     */
    static void startFall(Fighter fighter) {
        fighter.isSpecial = true;
        fighter.setState((byte) 7, false, true);
        fighter.setKnockback(fighter.mirrored ? 35 : -35, 25, 1, -35);
    }

    /**
     * Returns a step of about speed pixels pointing from the from-point to the target. For
     * example, dx 30, dy 40 and speed 20 give a distance of 50 and a step of (12, 16). A zero
     * distance returns (0, 0) instead of dividing by zero.
     */
    public final int[] computeDirection(int speed, int targetX, int targetY, int fromX, int fromY) {
        int[] step = new int[2];
        int dx = targetX - fromX;
        int dy = targetY - fromY;
        int distanceSquared;
        if ((distanceSquared = dx * dx + dy * dy) > 0) {
            step[0] = speed * dx / isqrt(distanceSquared);
            step[1] = speed * dy / isqrt(distanceSquared);
        }

        return step;
    }

    // integer square root, bit by bit
    private static int isqrt(long value) {
        int root = 0;
        // The search starts at 2^20, the highest power of four it tries, so results are floor
        // roots for inputs below 2^22. For example, isqrt(2500) returns 50.
        for (int bit = 1048576; bit != 0; bit >>= 2) {
            int trial = root + bit;
            root >>= 1;
            if (trial <= value) {
                value -= trial;
                root += bit;
            }
        }

        return root;
    }

    /**
     * Only acts when superArmor is 0. It toggles state 2 to 3 and sends any other state to 2.
     */
    static void updateIdle(Fighter fighter) {
        if (fighter.superArmor == 0) {
            if (fighter.state == 2) {
                fighter.setState((byte) 3, false, true);
                return;
            }
            fighter.setState((byte) 2, false, true);
        }
    }

    /**
     * Stores slot+1 as the id so a taken slot is never 0. With plain set, the two extras are not
     * written and keep whatever the slot held before. A full table drops the entry.
     */
    final void addNotice(int value, int x, int y, boolean plain, byte itemType, byte quality) {
        int slot = 0;

        while (slot < this.notices.length) {
            if (this.notices[slot][0] != 0) {
                ++slot;
            } else {
                this.notices[slot][0] = slot + 1;
                this.notices[slot][1] = value;
                this.notices[slot][2] = 0;
                this.notices[slot][3] = x;
                this.notices[slot][4] = y;
                this.notices[slot][5] = plain ? 0 : 1;
                if (!plain) {
                    this.notices[slot][6] = itemType;
                    this.notices[slot][7] = quality;
                }
                break;
            }
        }
    }

    // experience shrinks by 15% per level the hero is above the enemy
    final void gainExp(short exp, byte enemyLevel) {
        // energy[0] is the hero's level and energy[1] the experience pool. For example, exp 100 at
        // level 12 against an enemy of level 10 grants 100 - 2*15 = 70.
        if (this.hero.energy[0] > enemyLevel) {
            if (exp - (this.hero.energy[0] - enemyLevel) * 15 * exp / 100 > 0) {
                this.hero.energy[1] += exp - (this.hero.energy[0] - enemyLevel) * 15 * exp / 100;
                this.addNotice(exp - (this.hero.energy[0] - enemyLevel) * 15 * exp / 100, this.hero.posX, this.hero.bodyTop, true, (byte) 0, (byte) 0);
            } else if (this.hero.energy[0] == 99) {
                this.addNotice(0, this.hero.posX, this.hero.bodyTop, true, (byte) 0, (byte) 0);
            } else {
                this.hero.energy[1] += exp;
                this.addNotice(exp, this.hero.posX, this.hero.bodyTop, true, (byte) 0, (byte) 0);
            }
        } else {
            this.hero.energy[1] += exp;
            this.addNotice(exp, this.hero.posX, this.hero.bodyTop, true, (byte) 0, (byte) 0);
        }

        // The hero's current level is passed so checkLevelUp can chain several level ups from one
        // large gain.
        this.checkLevelUp(this.hero.energy[0]);
    }

    /**
     * Experience needed to leave a level. Level 1 needs 63, level 10 needs 522 and level 99 needs
     * 39997, which checkLevelUp caps at 32500.
     */
    static int expForLevel(int level) {
        return level * 4 * level + level * 7 + 52;
    }

    /**
     * Spends experience one level at a time. Example: at level 1 with 150, it spends 63 to reach
     * level 2 and keeps 87. That covers the 82 needed for level 2, so it reaches level 3 with 5
     * left. That is below 109, so it stops.
     */
    final void checkLevelUp(int startLevel) {
        while (true) {
            int requiredExp;
            if ((requiredExp = expForLevel(startLevel)) >= 32500) {
                requiredExp = 32500;
            }
            if (this.hero.energy[1] < requiredExp) {
                return;
            }

            this.hero.energy[1] -= requiredExp;
            // At level 99 the level stays put, but the requirement is still taken out of the pool.
            if (this.hero.energy[0] >= 99) {
                this.hero.energy[0] = 99;
            } else {
                ++this.hero.energy[0];
            }

            this.leveledUp = true;
            this.hero.startBlock(2);
            this.onLevelUp(this.hero.energy[0]);
            // The continue test uses the uncapped formula for the new level, unlike the capped
            // requirement at the top of the loop.
            int newlyNeeded = 4 * this.hero.energy[0] * this.hero.energy[0] + 7 * this.hero.energy[0] + 52;
            if (this.hero.energy[1] < newlyNeeded) {
                break;
            }
            startLevel = this.hero.energy[0];
        }
    }

    /**
     * Every tenth level adds 6 to stats 2 and 3 instead of 2. Every fourth level adds 1 to stats
     * 4. Health is refilled from maxHealth read after computeStats.
     */
    final void onLevelUp(int newLevel) {
        if (newLevel % 10 == 0) {
            this.hero.baseStats[2] += 6;
            this.hero.baseStats[3] += 6;
        } else {
            this.hero.baseStats[2] += 2;
            this.hero.baseStats[3] += 2;
        }

        if (newLevel % 4 == 0) {
            ++this.hero.baseStats[4];
        }

        this.hero.baseStats[0] += 10;
        this.hero.baseStats[1] += 5;
        this.hero.computeStats();
        this.hero.energy[2] = this.hero.maxHealth;
    }

    final void updatePickups() {
        for (int i = 0; i < this.pickups.length; ++i) {
            if (this.pickups[i] != null && this.pickups[i].visible) {
                // Phase 0 plays the intro frames, then switches to homing with frameIndex reset so
                // phase 2 starts from its first frame.
                if (this.pickups[i].spriteId == 0) {
                    if (this.pickups[i].counter < this.pickupFrames[this.pickups[i].spriteId].length) {
                        this.pickups[i].frameIndex = this.pickupFrames[this.pickups[i].spriteId][this.pickups[i].counter];
                        ++this.pickups[i].counter;
                    } else {
                        this.pickups[i].spriteId = 1;
                        this.pickups[i].counter = 0;
                    }
                } else if (this.pickups[i].spriteId == 1) {
                    // fly toward the hero until the boxes touch
                    int[] step = this.computeDirection(20, this.hero.posX, this.hero.baseY, this.pickups[i].posX, this.pickups[i].baseY);
                    this.pickups[i].posX += step[0];
                    this.pickups[i].baseY += step[1];
                    // The body box is refreshed after the move so the touch test uses the new
                    // position. The test also needs the depth bands baseY plus or minus bodyDuration
                    // to overlap.
                    this.pickups[i].updateBodyBox();
                    if (GameUtils.boxesIntersect(this.pickups[i].bodyLeft, this.pickups[i].bodyTop, this.pickups[i].bodyRight, this.pickups[i].bodyBottom, this.pickups[i].baseY - this.pickups[i].bodyDuration, this.pickups[i].baseY + this.pickups[i].bodyDuration, this.hero.bodyLeft, this.hero.bodyTop, this.hero.bodyRight, this.hero.bodyBottom, this.hero.baseY - this.hero.bodyDuration, this.hero.baseY + this.hero.bodyDuration)) {
                        this.pickups[i].spriteId = 2;
                    }
                } else if (this.pickups[i].spriteId == 2) {
                    this.pickups[i].posX = this.hero.posX;
                    // baseY + 1 makes the pickup sort just in front of the hero while its collect
                    // frames play.
                    this.pickups[i].baseY = this.hero.baseY + 1;
                    if (this.pickups[i].counter < this.pickupFrames[this.pickups[i].spriteId].length) {
                        this.pickups[i].frameIndex = this.pickupFrames[this.pickups[i].spriteId][this.pickups[i].counter];
                        ++this.pickups[i].counter;
                    } else {
                        // After the last collect frame the pickup is deactivated and removed from
                        // the draw list. Its slot in pickups keeps the object.
                        this.pickups[i].visible = false;
                        this.pickups[i].counter = 0;
                        this.actorList.remove(this.pickups[i]);
                    }
                }
            }
        }
    }

    /**
     * Cost grows as level squared times (level + 3) hundreds. Level 1 costs 400, level 2 costs
     * 2000 and level 3 costs 5400.
     */
    static int upgradeCost(int level) {
        return level * level * (level + 3) * 100;
    }

    final void updateCamera() {
        // The camera freezes while a script runs (a town's alt script or a fight script, whose
        // steps place the camera themselves), unless the screen has a mount. In state 7 it snaps
        // so the hero sits 320 pixels in from the left and 180 from the top.
        if (!ScriptRunner.scriptActive && !this.game.scriptRunner.running || this.game.context.hasMount) {
            if (this.game.screenId == 7) {
                this.game.screen.focusOn(this.hero.posX - 320, this.hero.baseY - 180);
            } else {
                // Facing right, the camera eases 15 pixels a frame until the hero sits one third
                // into the view. Each step snaps exactly once it would overshoot. With a 640-wide
                // view that is 213 pixels.
                if (!this.hero.mirrored) {
                    if (this.hero.posX > this.game.screen.cameraX + this.game.screen.viewWidth / 3) {
                        this.game.screen.cameraX += 15;
                        if (this.hero.posX <= this.game.screen.cameraX + this.game.screen.viewWidth / 3) {
                            this.game.screen.cameraX = this.hero.posX - this.game.screen.viewWidth / 3;
                        }
                    } else {
                        this.game.screen.cameraX -= 15;
                        if (this.hero.posX >= this.game.screen.cameraX + this.game.screen.viewWidth / 3) {
                            this.game.screen.cameraX = this.hero.posX - this.game.screen.viewWidth / 3;
                        }
                    }
                } else if (this.hero.posX > this.game.screen.cameraX + (this.game.screen.viewWidth - this.game.screen.viewWidth / 3)) {
                    this.game.screen.cameraX += 15;
                    if (this.hero.posX <= this.game.screen.cameraX + (this.game.screen.viewWidth - this.game.screen.viewWidth / 3)) {
                        this.game.screen.cameraX = this.hero.posX - (this.game.screen.viewWidth - this.game.screen.viewWidth / 3);
                    }
                } else {
                    this.game.screen.cameraX -= 15;
                    if (this.hero.posX >= this.game.screen.cameraX + (this.game.screen.viewWidth - this.game.screen.viewWidth / 3)) {
                        this.game.screen.cameraX = this.hero.posX - (this.game.screen.viewWidth - this.game.screen.viewWidth / 3);
                    }
                }

                // Vertically the camera eases 10 pixels a frame toward keeping baseY 240 below its
                // top. Only the downward snap is capped at a cameraY of 160.
                if (this.hero.baseY < this.game.screen.cameraY + 240) {
                    this.game.screen.cameraY -= 10;
                    if (this.hero.baseY >= this.game.screen.cameraY + 240) {
                        this.game.screen.cameraY = this.hero.baseY - 240;
                    }
                } else if (this.hero.baseY > this.game.screen.cameraY + 240) {
                    this.game.screen.cameraY += 10;
                    if (this.hero.baseY <= this.game.screen.cameraY + 240) {
                        this.game.screen.cameraY = this.hero.baseY - 240;
                        if (this.game.screen.cameraY > 160) {
                            this.game.screen.cameraY = 160;
                        }
                    }
                }

                // Called after both axes move, so the final position goes through the tile map
                // bounds.
                this.game.screen.moveClamped(0, 0, this.game.screen.boundWidth, this.game.screen.boundHeight);
            }
        }
    }

    /**
     * The order matters: hero first, then each monster, then timers, deaths, respawns, the camera,
     * the depth sort and the script zones. Later steps read positions and states set earlier in
     * the same frame.
     */
    final void updateFrame() {
        this.hero.update();
        this.hero.startAnim();
        this.hero.updateHitBox();
        this.updateSlide(this.hero);
        // The hero is clamped on both axes. Monsters are clamped only in depth below, which leaves
        // room for the off-screen x positions spawnActors gives them.
        this.clampToBounds(this.hero, true);

        for (int i = 0; i < this.monsters.length; ++i) {
            if (this.monsters[i] != null) {
                // Once a monster's frame index runs past its current action table, the AI finishes
                // the action. When path[1] is -1, the monster instead just clears
                // path[0].
                if (this.monsters[i].counter >= this.monsters[i].frameTable[this.monsters[i].state].length) {
                    if (this.monsters[i].path[1] != -1) {
                        this.ai.advancePath(this.monsters[i]);
                    } else {
                        this.monsters[i].path[0] = -1;
                    }
                }

                this.hero.collideWith(this.monsters[i]);
                this.hero.attachTo(this.monsters[i]);
                // A frozen hero stops every monster's own update, while cooldowns and AI below
                // still run.
                if (!this.hero.frozen) {
                    this.monsters[i].update();
                }

                Hero monster = this.monsters[i];
                // Each cooldown counts down one per frame and is held at 0.
                for (int j = 0; j < monster.cooldowns.length; ++j) {
                    if (monster.cooldowns[j] > 0) {
                        --monster.cooldowns[j];
                    } else {
                        monster.cooldowns[j] = 0;
                    }
                }

                if (this.monsters[i].renderer != null) {
                    this.monsters[i].startAnim();
                }

                this.monsters[i].updateHitBox();
                this.updateSlide(this.monsters[i]);
                if (!this.monsters[i].aiPaused) {
                    this.ai.update(this.monsters[i]);
                }

                this.clampToBounds(this.monsters[i], false);
                this.monsters[i].interactWith(this.hero);
                if (this.monsters[i].renderer != null) {
                    this.monsters[i].attachTo(this.hero);
                }

                Hero dead;
                // A monster at 0 health that is not already in a death state (8, 9 or 10) and not
                // mid-fall dies once. It enters state 8 with a small backward hop, or state 9 when
                // superArmor is 2. Its hit and hurt boxes are turned off.
                if ((dead = this.monsters[i]).health <= 0 && dead.state != 8 && !dead.isSpecial && dead.state != 9 && dead.state != 10) {
                    if (dead.superArmor != 2) {
                        dead.setState((byte) 8, false, false);
                        dead.setKnockback(dead.mirrored ? 3 : -3, -18, 1, -6);
                    } else {
                        dead.setState((byte) 9, false, false);
                    }

                    dead.hasHitBox = false;
                    dead.hasHurtBox = false;
                    dead.superArmor = 0;
                    dead.hitType = -2;
                    dead.attackHitType = -2;
                }
            }
        }

        Hero2 player;
        // blockTimer steps through the current hero animation, and isBlocking clears after the last
        // index in blockDurations.
        if ((player = this.hero).isBlocking) {
            if (player.blockTimer < player.blockDurations[player.blockType]) {
                ++player.blockTimer;
            } else {
                player.isBlocking = false;
            }
        }

        // the rage gauge drains while transformed; at zero the hero switches back
        if ((player = this.hero).spriteId == 1 && !player.game.context.switchingForm && player.game.energy > 3) {
            if (player.energy[3] > 0) {
                // One point drains every 5 ticks, except on tick 60.
                if (player.game.subState % 5 == 0 && player.game.subState != 60) {
                    --player.energy[3];
                }
            } else {
                player.energy[3] = 0;
                // The effect spawned here has kind 6. updateEffects switches the hero to
                // pendingKind when that effect reaches frame 13.
                player.pendingKind = 0;
                player.game.player.spawnPlayerEffect(player, player.posX, player.baseY, player.baseY + 1);
                player.game.context.switchingForm = true;
            }
        }

        player = this.hero;
        // Frame lengths of the five timed hero states, which must match statusActive.length. Key 4 costs 5
        // health every 20 frames above half health, 1 between a fifth and half, and nothing below
        // a fifth. The cost is shown as a normal damage number.
        short[] keyDurations = {120, 60, 60, 60, 200};
        for (int i = 0; i < player.statusActive.length; ++i) {
            if (player.statusActive[i]) {
                if (player.statusTimers[i] < keyDurations[i]) {
                    if (i == 4 && player.statusTimers[i] % 20 == 0) {
                        int drain;
                        if (player.energy[2] < player.maxHealth / 5) {
                            drain = 0;
                        } else if (player.energy[2] < player.maxHealth / 2) {
                            drain = 1;
                        } else {
                            drain = 5;
                        }

                        player.energy[2] -= drain;
                        player.game.player.addDamageText(1, player.posX, player.bodyTop, drain);
                    }

                    player.statusTimers[i]++;
                } else {
                    // When time runs out the flag clears and the timer resets, so the key can be
                    // started again.
                    player.statusActive[i] = false;
                    player.statusTimers[i] = 0;
                }
            }
        }

        if ((player = this.hero).wasHit) {
            if (player.invincibleTimer > 0) {
                --player.invincibleTimer;
            } else {
                player.wasHit = false;
                // The timer reloads to 120, so the next invincibility starts with a full count.
                player.invincibleTimer = 120;
            }
        }

        // Same single death transition as for monsters, but driven by the hero's health in
        // energy[2].
        if ((player = this.hero).energy[2] <= 0 && player.state != 8 && !player.isSpecial && player.state != 9 && player.state != 10) {
            if (player.superArmor != 2) {
                player.setState((byte) 8, false, false);
                player.setKnockback(player.mirrored ? 3 : -3, -18, 1, -6);
            } else {
                player.setState((byte) 9, false, false);
            }

            player.hasHitBox = false;
            player.hasHurtBox = false;
            player.superArmor = 0;
            player.hitType = -2;
            player.attackHitType = -2;
        }

        this.hero.resetRoute();
        this.updateCamera();

        // This loop reads every slot without a null check, so each monsters entry must be filled
        // by now. Respawns wait until progress is above 3. A respawned monster gets full health
        // and its slot index and is re-added to the draw list. Type 9 comes back with superArmor
        // 2.
        for (int i = 0; i < this.monsters.length; ++i) {
            if (this.monsters[i].isRespawning && this.game.energy > 3) {
                this.monsters[i].isRespawning = false;
                this.monsters[i].health = this.monsters[i].maxHealth;
                this.monsters[i].visible = true;
                this.monsters[i].monsterIndex = (byte) i;
                this.monsters[i].isRemoved = false;
                if (this.monsters[i].spriteId == 9) {
                    this.monsters[i].superArmor = 2;
                }

                this.monsters[i].setState((byte) 0, false, false);
                this.actorList.add(this.monsters[i]);
            }
        }

        if (this.comboTimer < 20) {
            ++this.comboTimer;
        } else {
            if (this.comboCount > this.maxCombo) {
                this.maxCombo = this.comboCount;
            }

            this.comboTimer = 20;
            this.comboCount = 0;
        }

        // Sorting happens after all moves and re-adds, so this frame's draw order matches the
        // final depths.
        GameState.sortByDepth(this.actorList);
        ScriptRunner runner = this.game.scriptRunner;
        Hero2 walker = this.hero;

        // Each exits row is [?, x, y, wave, mode, shape, extent]. Shape 0 fires inside
        // the x span while at or above y and moving up, and shape 1 fires inside the span at or
        // below y. Shape 2 fires left of x, within the y band, moving left, and only from progress
        // 4. Shape 3 fires right of x, moving right.
        for (int i = 0; i < runner.exits.length; ++i) {
            switch (runner.exits[i][5]) {
                case 0:
                    runner.atExit = walker.posX >= runner.exits[i][1] & walker.posX <= runner.exits[i][1] + runner.exits[i][6] & walker.baseY <= runner.exits[i][2] & walker.velY < 0;
                    break;
                case 1:
                    runner.atExit = walker.posX >= runner.exits[i][1] & walker.posX <= runner.exits[i][1] + runner.exits[i][6] & walker.baseY >= runner.exits[i][2];
                    break;
                case 2:
                    if (runner.scene.energy < 4) {
                        runner.atExit = false;
                    } else {
                        runner.atExit = walker.posX <= runner.exits[i][1] & walker.baseY <= runner.exits[i][2] + runner.exits[i][6] & walker.baseY >= runner.exits[i][2] & walker.velX < 0;
                    }
                    break;
                case 3:
                    runner.atExit = walker.posX >= runner.exits[i][1] & walker.baseY <= runner.exits[i][2] + runner.exits[i][6] & walker.baseY >= runner.exits[i][2] & walker.velX > 0;
                    break;
                default:
                    break;
            }

            // Triggers are held off while a focused monster is alive and progress is below the
            // stage's limit, and while the runner is waiting.
            if (runner.scene.player.focusIndex != -1 && runner.scene.energy < runner.levelLimits[runner.scene.chapter] || runner.waiting) {
                runner.atExit = false;
            }

            // A trigger fires only while the hero is in state 1 and the screen is not paused. A
            // non-negative script id enters phase 3 with the row's mode. A negative id enters
            // phase 5 with mode 0 and clears lastKey.
            if (runner.atExit && walker.state == 1 && !runner.scene.context.switchingForm) {
                runner.scene.paused = true;
                runner.scene.finished = true;
                runner.scene.alpha = 0;
                runner.scene.wave = (byte) runner.exits[i][3];
                if (runner.scene.wave >= 0) {
                    runner.mode = (byte) runner.exits[i][4];
                    runner.scene.loadPhase = 3;
                } else {
                    runner.mode = 0;
                    runner.scene.loadPhase = 5;
                    runner.scene.lastKey = 0;
                }
            }
        }
    }

    /**
     * bounds is [x, y, width, height]. With checkX false only baseY is held inside the depth band.
     */
    private void clampToBounds(Fighter fighter, boolean checkX) {
        if (checkX) {
            if (fighter.posX < this.game.menu.bounds[0]) {
                fighter.posX = this.game.menu.bounds[0];
            } else if (fighter.posX > this.game.menu.bounds[0] + this.game.menu.bounds[2]) {
                fighter.posX = this.game.menu.bounds[0] + this.game.menu.bounds[2];
            }

            if (fighter.baseY < this.game.menu.bounds[1]) {
                fighter.baseY = this.game.menu.bounds[1];
            } else if (fighter.baseY > this.game.menu.bounds[1] + this.game.menu.bounds[3]) {
                fighter.baseY = this.game.menu.bounds[1] + this.game.menu.bounds[3];
            }
        } else if (fighter.baseY < this.game.menu.bounds[1]) {
            fighter.baseY = this.game.menu.bounds[1];
        } else if (fighter.baseY > this.game.menu.bounds[1] + this.game.menu.bounds[3]) {
            fighter.baseY = this.game.menu.bounds[1] + this.game.menu.bounds[3];
        }
    }

    /**
     * Removes every live effect from the draw list and frees its slot.
     */
    final void clearEffects() {
        for (int i = 0; i < this.effects.length; ++i) {
            if (this.effects[i] != null) {
                this.actorList.remove(this.effects[i]);
                this.effects[i] = null;
            }
        }
    }

    final void loadEffects() {
        // A new 300-entry pool replaces the old one, so this must run before any spawnEffect.
        this.effects = new TileInfo[300];
        this.effectImages[1] = new Image[3];
        // Each kind gets its sheets, a part table (.mou) and frame data (.frm). The .frm result is
        // read from GameUtils.nestedTable right after loading and before clearTables, ahead of the
        // next load.
        this.effectImages[1] = GameUtils.loadImages("/effect/1", 3);
        this.effectParts[1] = GameUtils.loadShortTable("/effect/1/0.mou");
        GameUtils.loadTables("/effect/1/0.frm");
        this.effectFrames[1] = GameUtils.nestedTable;
        GameUtils.clearTables();
        this.effectSequences[1] = new byte[][]{{0, 0, 1, 2, 3, 4, 5}, {6, 7, 8, 9, 10, 11}};
        this.effectImages[2] = new Image[2];
        this.effectImages[2] = GameUtils.loadImages("/effect/2", 2);
        this.effectParts[2] = GameUtils.loadShortTable("/effect/2/0.mou");
        GameUtils.loadTables("/effect/2/0.frm");
        this.effectFrames[2] = GameUtils.nestedTable;
        GameUtils.clearTables();
        this.effectSequences[2] = new byte[][]{{0, 1, 2, 3, 4}, {5, 6, 7, 8}};
        this.effectImages[4] = new Image[1];
        this.effectImages[4][0] = GameUtils.loadImage("/effect/4/0.png");
        this.effectParts[4] = GameUtils.loadShortTable("/effect/4/0.mou");
        GameUtils.loadTables("/effect/4/0.frm");
        this.effectFrames[4] = GameUtils.nestedTable;
        GameUtils.clearTables();
        this.effectSequences[4] = new byte[][]{{0, 1, 2, 3, 4}, {5, 6, 7, 8, 9}, {15, 16, 17, 18, 19}, {10, 11, 12, 13, 14}};
        this.effectImages[6] = new Image[1];
        // Effect kind 6 is loaded from the effect/7 folder. Its single sequence has 18 frames, and
        // frame 13 is the switch point used by updateEffects.
        this.effectImages[6][0] = GameUtils.loadImage("/effect/7/0.png");
        this.effectParts[6] = GameUtils.loadShortTable("/effect/7/0.mou");
        GameUtils.loadTables("/effect/7/0.frm");
        this.effectFrames[6] = GameUtils.nestedTable;
        GameUtils.clearTables();
        this.effectSequences[6] = new byte[][]{{0, 1, 2, 1, 0, 1, 2, 1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9}};
        this.backImages[0] = GameUtils.loadImage("/effect/back.png");
        this.backRects = GameUtils.loadShortTable("/effect/back.mou");
        GameUtils.loadTables("/effect/back.frm");
        this.backFrames = GameUtils.nestedTable;
        GameUtils.clearTables();
        this.sparkImages = GameUtils.loadImages("/effect/6", 2);
    }

    /**
     * Replaces only the first sheet of effect kind 1 with one of four variants. Other values keep
     * the current sheet, and collectGarbage then runs either way.
     */
    final void loadEffectFrame(byte variant) {
        switch (variant) {
            case 0:
                this.effectImages[1][0] = GameUtils.loadImage("/effect/1/0.png");
                break;
            case 1:
                this.effectImages[1][0] = GameUtils.loadImage("/effect/1/0_0.png");
                break;
            case 2:
                this.effectImages[1][0] = GameUtils.loadImage("/effect/1/0_1.png");
                break;
            case 3:
                this.effectImages[1][0] = GameUtils.loadImage("/effect/1/0_2.png");
                break;
            default:
                break;
        }

        GameUtils.collectGarbage();
    }

    /**
     * Fills the first free slot. sequenceIndex is the frame index within the sequence, depth the
     * depth used for sorting, and mirrored the facing. When all 300 slots are taken, nothing is
     * spawned.
     */
    private void spawnEffect(int kind, int subtype, int x, int y, int depth, boolean mirrored) {
        for (int i = 0; i < this.effects.length; ++i) {
            if (null == this.effects[i]) {
                this.effects[i] = new TileInfo();
                this.effects[i].kind = (byte) kind;
                this.effects[i].subtype = (byte) subtype;
                this.effects[i].posX = x;
                this.effects[i].posY = y;
                this.effects[i].depth = depth;
                this.effects[i].mirrored = mirrored;
                this.effects[i].sequenceIndex = 0;
                // Kind 3 (except subtype 1) and kind 5 loop in updateEffects instead of being
                // freed after their last frame.
                if (this.effects[i].kind == 3 && this.effects[i].subtype != 1 || this.effects[i].kind == 5) {
                    this.effects[i].looping = true;
                } else {
                    this.effects[i].looping = false;
                }

                // While the script runner is stopped, effects go to the menu's effect list
                // instead of actorList. updateEffects removes them from both.
                if (this.game.scriptRunner.stopped) {
                    this.game.menu.effectList.add(this.effects[i]);
                } else {
                    this.actorList.add(this.effects[i]);
                }
                break;
            }
        }
    }

    final void spawnHitEffect(Fighter attacker, Fighter target, int variant) {
        // These four lines compute the overlap of the attacker's hit box and the target's body
        // box.
        int left = attacker.hitLeft > target.bodyLeft ? attacker.hitLeft : target.bodyLeft;
        int right = attacker.hitRight < target.bodyRight ? attacker.hitRight : target.bodyRight;
        int top = attacker.hitTop > target.bodyTop ? attacker.hitTop : target.bodyTop;
        int bottom = attacker.hitBottom < target.bodyBottom ? attacker.hitBottom : target.bodyBottom;
        if (variant == 0) {
            // Variant 0 puts a spark at a random point in the overlap, facing like the attacker.
            // Other variants use subtype 1, fixed at the target's right edge halfway up its body.
            this.spawnEffect(1, variant, GameUtils.randomRange(left, right), GameUtils.randomRange(top, bottom), target.baseY + 1, attacker.mirrored);
        } else {
            this.spawnEffect(1, 1, target.bodyRight, target.bodyBottom - (target.bodyBottom - target.bodyTop >> 1), target.baseY + 1, target.mirrored);
        }
    }

    final void spawnEffectAt(Fighter owner, int subtype, int x, int y, int depth) {
        this.spawnEffect(2, subtype, x, y, depth, owner.mirrored);
    }

    /**
     * Kind 6 is the effect whose frame 13 triggers the hero's switchActor in updateEffects.
     */
    final void spawnPlayerEffect(Hero2 player, int x, int y, int depth) {
        player.startBlock(1);
        this.spawnEffect(6, 0, x, y, depth, player.mirrored);
    }

    final void spawnFlashEffect(Fighter fighter) {
        // The dust sits at the fighter's bodyLeft when facing left, and at bodyRight otherwise,
        // at its lifted height offsetY + baseY.
        this.spawnEffect(4, 3, fighter.mirrored ? fighter.bodyLeft : fighter.bodyRight, fighter.offsetY + fighter.baseY, fighter.baseY + 1, fighter.mirrored);
    }

    /**
     * Each effect advances one frame per call until the last index of its sequence. After that it
     * restarts when looping, or is removed from both lists and its slot is freed.
     */
    final void updateEffects() {
        for (int i = 0; i < this.effects.length; ++i) {
            if (this.effects[i] != null) {
                if (this.effects[i].sequenceIndex < this.effectSequences[this.effects[i].kind][this.effects[i].subtype].length - 1) {
                    // kinds 5 and 6 follow the hero
                    if (this.effects[i].kind == 6 || this.effects[i].kind == 5) {
                        // Following effects keep baseY + 1 as depth so they draw just in front of
                        // the hero.
                        this.effects[i].posX = this.hero.posX;
                        this.effects[i].posY = this.hero.baseY;
                        this.effects[i].depth = this.hero.baseY + 1;
                        if (this.effects[i].kind == 6 && this.effects[i].sequenceIndex == 13) {
                            this.hero.switchActor(this.hero.pendingKind);
                        }
                    }

                    ++this.effects[i].sequenceIndex;
                } else if (this.effects[i].looping) {
                    this.effects[i].sequenceIndex = 0;
                } else {
                    this.actorList.remove(this.effects[i]);
                    this.game.menu.effectList.remove(this.effects[i]);
                    this.effects[i] = null;
                }
            }
        }
    }

    final void drawEffect(TileInfo effect) {
        if (effect != null) {
            this.drawSprite(this.effectImages[effect.kind], this.effectParts[effect.kind], this.effectFrames[effect.kind], effect.posX, effect.posY, this.effectSequences[effect.kind][effect.subtype][effect.sequenceIndex], effect.mirrored);
        }
    }

    /**
     * Drawn only when inUse is set. A moveMode below 18 first draws frame 48 + element underneath,
     * then frame moveMode on top, both at (posX, offsetY + baseY).
     */
    final void drawItem(Actor item) {
        if (item.inUse) {
            if (item.moveMode < 18) {
                this.drawSprite(this.game.itemFrames, this.game.layoutA, this.game.layoutFrames, item.posX, item.offsetY + item.baseY, 48 + item.element, true);
            }

            this.drawSprite(this.game.itemFrames, this.game.layoutA, this.game.layoutFrames, item.posX, item.offsetY + item.baseY, item.moveMode, true);
        }
    }

    // each frame holds groups of four: part index, transform, x offset, y offset
    final void drawSprite(Image[] sheets, short[] parts, short[][] frames, int x, int y, int frame, boolean mirrored) {
        // parts holds five values per part: sheet index followed by the four values passed after
        // the image to drawImage.
        int part;
        if (mirrored) {
            for (part = 0; part < frames[frame].length >> 2; ++part) {
                this.game.context.imageDrawer.drawMapped(sheets[parts[frames[frame][part << 2] * 5]], parts[frames[frame][part << 2] * 5 + 1], parts[frames[frame][part << 2] * 5 + 2], parts[frames[frame][part << 2] * 5 + 3], parts[frames[frame][part << 2] * 5 + 4], frames[frame][(part << 2) + 1], x + frames[frame][(part << 2) + 2], frames[frame][(part << 2) + 3] + y);
            }
        } else {
            // When facing right, each part's x offset is negated and its transform is changed with
            // XOR 2 for values below 4 and XOR 1 for the rest.
            ImageDrawer drawer;
            for (part = 0; part < frames[frame].length >> 2; ++part) {
                drawer = this.game.context.imageDrawer;
                if (frames[frame][(part << 2) + 1] < 4) {
                    drawer.drawMapped(sheets[parts[frames[frame][part << 2] * 5]], parts[frames[frame][part << 2] * 5 + 1], parts[frames[frame][part << 2] * 5 + 2], parts[frames[frame][part << 2] * 5 + 3], parts[frames[frame][part << 2] * 5 + 4], frames[frame][(part << 2) + 1] ^ 2, x - frames[frame][(part << 2) + 2], frames[frame][(part << 2) + 3] + y);
                } else {
                    drawer.drawMapped(sheets[parts[frames[frame][part << 2] * 5]], parts[frames[frame][part << 2] * 5 + 1], parts[frames[frame][part << 2] * 5 + 2], parts[frames[frame][part << 2] * 5 + 3], parts[frames[frame][part << 2] * 5 + 4], frames[frame][(part << 2) + 1] ^ 1, x - frames[frame][(part << 2) + 2], frames[frame][(part << 2) + 3] + y);
                }
            }
        }
    }

    /**
     * Every slot is read without a null check, so the array must be fully spawned. Monsters with a
     * renderer are cleared first, then all are taken off the draw list.
     */
    public final void releaseActors() {
        if (this.monsters != null) {
            for (int i = 0; i < this.monsters.length; ++i) {
                if (this.monsters[i].renderer != null) {
                    this.monsters[i].clear();
                }

                this.actorList.remove(this.monsters[i]);
            }

            // A null array makes the next spawnActors count and allocate a new wave.
            this.monsters = null;
            this.focusIndex = -1;
            GameUtils.collectGarbage();
        }
    }

    final void loadActors() {
        // Everything here depends on game.chapter, which must be set first. details, waves and
        // stageTypes come from the per-stage tables, and one sheet array is created per stage
        // type.
        this.details = this.levelData[this.stageLevelIndex[this.game.chapter]];
        this.waves = this.stageWaves[this.game.chapter];
        this.stageTypes = this.stageActorTypes[this.game.chapter];
        this.actorSprites = new Image[this.stageTypes.length][];

        for (int i = 0; i < this.actorSprites.length; ++i) {
            this.actorSprites[i] = new Image[this.imageCounts[this.stageTypes[i]]];

            // type 3 shares its last sheet with an already loaded type 8
            for (int j = 0; j < i; ++j) {
                if (this.stageTypes[i] == 3 && this.stageTypes[j] == 8) {
                    this.actorSprites[i][0] = GameUtils.loadImage("/actor/3/0.png");
                    this.actorSprites[i][1] = GameUtils.loadImage("/actor/3/1.png");
                    this.actorSprites[i][2] = this.actorSprites[j][this.imageCounts[this.stageTypes[j]] - 1];
                    break;
                }
            }

            // Types 14 and 15 are recolored copies of the type 5 and 6 first sheets. A type 14
            // placed after a type 5 also shares that type's second sheet.
            if (this.stageTypes[i] == 14 || this.stageTypes[i] == 15) {
                for (int j = 0; j < i; ++j) {
                    if (this.stageTypes[i] == 14 && this.stageTypes[j] == 5) {
                        this.actorSprites[i][0] = GameUtils.loadRecoloredImage("/actor/5/0.png", "/actor/5/0.date", 16144, 305, (byte) 0);
                        this.actorSprites[i][1] = this.actorSprites[j][1];
                        break;
                    }
                }

                // No earlier type 5 was found, so type 14 loads its own second sheet. Type 15
                // loads all four type 6 based sheets.
                if (null == this.actorSprites[i][0]) {
                    if (this.stageTypes[i] == 14) {
                        this.actorSprites[i][0] = GameUtils.loadRecoloredImage("/actor/5/0.png", "/actor/5/0.date", 16144, 305, (byte) 0);
                        this.actorSprites[i][1] = GameUtils.loadImage("/actor/5/1.png");
                        continue;
                    }
                    this.actorSprites[i][0] = GameUtils.loadRecoloredImage("/actor/6/0.png", "/actor/6/0.date", 15132, 776, (byte) 0);
                    this.actorSprites[i][1] = GameUtils.loadImage("/actor/6/1.png");
                    this.actorSprites[i][2] = GameUtils.loadImage("/actor/6/2.png");
                    this.actorSprites[i][3] = GameUtils.loadImage("/actor/6/3.png");
                }
            } else if (this.stageTypes[i] != 3 && this.stageTypes[i] != 8) {
                // Every other type except 3 and 8 loads its full sheet set from its own folder.
                this.actorSprites[i] = GameUtils.loadImages("/actor/" + this.stageTypes[i], this.imageCounts[this.stageTypes[i]]);
            } else if (null == this.actorSprites[i][this.imageCounts[this.stageTypes[i]] - 1]) {
                if (this.stageTypes[i] == 3) {
                    this.actorSprites[i][0] = GameUtils.loadImage("/actor/3/0.png");
                    this.actorSprites[i][1] = GameUtils.loadImage("/actor/3/1.png");
                    this.actorSprites[i][2] = GameUtils.loadImage("/actor/14/10.png");
                } else {
                    this.actorSprites[i][0] = GameUtils.loadImage("/actor/8/0.png");
                    this.actorSprites[i][1] = GameUtils.loadImage("/actor/8/1.png");
                    this.actorSprites[i][2] = GameUtils.loadImage("/actor/8/2.png");
                    this.actorSprites[i][3] = GameUtils.loadImage("/actor/14/10.png");
                }
            }
        }
    }

    public final void spawnActors(byte wave) {
        byte[] kinds = new byte[1];
        // The count is the sum of column 2 over the wave's rows. When fullWaves is off, four are
        // taken off for the rows with four or more columns, and those rows are skipped while kinds
        // is filled.
        if (this.monsters == null) {
            int count = 0;
            for (int i = 0; i < this.waves[wave].length; ++i) {
                count += this.waves[wave][i][2];
            }

            if (!this.fullWaves) {
                count -= 4;
            }

            this.monsters = new Hero[count];
            kinds = new byte[this.monsters.length];
            int slot = 0;
            for (int i = 0; i < this.waves[wave].length; ++i) {
                byte remaining = this.waves[wave][i][2];
                while (remaining > 0) {
                    if (this.waves[wave][i].length < 4) {
                        kinds[slot] = this.waves[wave][i][0];
                    } else if (this.fullWaves) {
                        kinds[slot] = this.waves[wave][i][0];
                    } else {
                        remaining -= 4;
                    }

                    remaining--;
                    slot++;
                }
            }
        }

        for (int i = 0; i < this.monsters.length; ++i) {
            if (null == this.monsters[i]) {
                this.monsters[i] = new Hero(this.game);
                // kinds[i] picks the details row. Its column 2 goes into comboCount, which
                // resolveAttack reads as the element.
                this.monsters[i].spriteId = (byte) this.details[kinds[i]][0];
                this.monsters[i].variant = (byte) this.details[kinds[i]][1];
                this.monsters[i].comboCount = (byte) this.details[kinds[i]][2];

                for (int j = 0; j < this.stageTypes.length; ++j) {
                    if (this.monsters[i].spriteId == this.stageTypes[j]) {
                        // types 14 and 15 reuse the data of types 5 and 6
                        if (this.monsters[i].spriteId != 14 && this.monsters[i].spriteId != 15) {
                            this.monsters[i].load(this.actorSprites[j], this.attackPowers[this.monsters[i].spriteId], this.hitAreas[this.monsters[i].spriteId], this.defenseValues[this.monsters[i].spriteId], this.speedTable[this.monsters[i].spriteId]);
                            this.monsters[i].frameTable = this.actionFrames[this.monsters[i].spriteId];
                            this.monsters[i].stateParams = this.animationTable[this.monsters[i].spriteId];
                            // attackTables starts at type 2, hence the -2. For types 14 and 15 the
                            // -11 lands on the rows of types 5 and 6.
                            this.monsters[i].attackData = this.attackTables[this.monsters[i].spriteId - 2];
                        } else {
                            this.monsters[i].load(this.actorSprites[j], this.attackPowers[this.monsters[i].spriteId - 9], this.hitAreas[this.monsters[i].spriteId - 9], this.defenseValues[this.monsters[i].spriteId - 9], this.speedTable[this.monsters[i].spriteId - 9]);
                            this.monsters[i].frameTable = this.actionFrames[this.monsters[i].spriteId - 9];
                            this.monsters[i].stateParams = this.animationTable[this.monsters[i].spriteId - 9];
                            this.monsters[i].attackData = this.attackTables[this.monsters[i].spriteId - 11];
                        }

                        this.monsters[i].setState((byte) 0, false, false);
                    }
                }

                for (int j = 0; j < this.details.length; ++j) {
                    if (this.monsters[i].spriteId == this.details[j][0] && this.monsters[i].comboCount == this.details[j][2]) {
                        if (this.monsters[i].spriteId != 12 && this.monsters[i].spriteId != 13) {
                            this.configureActor(i, j);
                            // These types start with superArmor 2, which also makes them use
                            // death state 9 instead of 8.
                            if (this.monsters[i].spriteId == 9 || this.monsters[i].spriteId == 11 || this.monsters[i].spriteId == 6 || this.monsters[i].spriteId == 15 || this.monsters[i].spriteId == 4) {
                                this.monsters[i].superArmor = 2;
                            }

                            // Only rows with a positive column 11 get a renderer. Monsters without
                            // one skip startAnim and attachTo in updateFrame.
                            if (this.details[j][11] > 0) {
                                this.monsters[i].renderer = new ActorPool();
                                this.monsters[i].render((byte) this.details[j][11], this.monsters[i].frames, this.monsters[i].parts, this.monsters[i].frameData, this.monsters[i].hitBoxes, this.monsters[i].bodyBoxes);
                            }

                            if (this.monsters[i].spriteId < 7) {
                                this.monsters[i].weapon = new Weapon();
                            }

                            if (this.monsters[i].spriteId != 6 && this.monsters[i].spriteId != 15) {
                                // Most types appear at a random x of 170 to 560 and a depth of 182
                                // to 332. Types 6 and 15 enter from x 700 facing right, or from x
                                // 30 facing left on stage 16.
                                this.monsters[i].setPosition(GameUtils.randomRange(170, 560), 0, GameUtils.randomRange(182, 332));
                            } else {
                                this.monsters[i].setPosition(700, 0, GameUtils.randomRange(182, 332));
                                this.monsters[i].mirrored = true;
                                if (this.game.chapter == 16) {
                                    this.monsters[i].setPosition(30, 0, GameUtils.randomRange(182, 332));
                                    this.monsters[i].mirrored = false;
                                }
                            }

                            // The focused monster is the last spawned of types 2 to 6 or above 13,
                            // and updateFrame's trigger test waits on it.
                            if (this.monsters[i].spriteId > 1 && this.monsters[i].spriteId < 7 || this.monsters[i].spriteId > 13) {
                                this.focusIndex = this.monsters[i].monsterIndex;
                            }

                            this.actorList.add(this.monsters[i]);
                        } else {
                            // types 12 and 13 come as a row of four from one side
                            int index = i;
                            short depth = (short) GameUtils.randomRange(182, 332);
                            byte side = (byte) GameUtils.randomBelow(2);
                            int first = index;

                            // Fills four consecutive slots from the first member, so three slots
                            // must follow it. Each member borrows the previous slot's sheets and
                            // gets its stats from the same details row through configureActor.
                            for (int k = index; k < first + 4; ++k) {
                                if (null == this.monsters[k]) {
                                    this.monsters[k] = new Hero(this.game);
                                    this.monsters[k].spriteId = this.monsters[first].spriteId;
                                    this.monsters[k].variant = this.monsters[first].variant;
                                    this.monsters[k].comboCount = this.monsters[first].comboCount;
                                    this.monsters[k].load(this.monsters[k - 1].frames, this.attackPowers[this.monsters[k].spriteId], this.hitAreas[this.monsters[k].spriteId], this.defenseValues[this.monsters[k].spriteId], this.speedTable[this.monsters[k].spriteId]);
                                    this.monsters[k].frameTable = this.actionFrames[this.monsters[k].spriteId];
                                    this.monsters[k].stateParams = this.animationTable[this.monsters[k].spriteId];
                                    this.monsters[k].attackData = this.attackTables[this.monsters[k].spriteId - 2];
                                }

                                this.configureActor(index, j);
                                this.monsters[k].setState((byte) 12, true, true);
                                this.monsters[k].mirrored = side <= 0;
                                this.monsters[k].superArmor = 2;
                                // All four share one random depth and stand 50 pixels apart.
                                // Facing right they start at 960, 910, 860 and 810. Facing left
                                // they start at 0, -50, -100 and -150.
                                this.monsters[k].setPosition(!this.monsters[k].mirrored ? -(index - first) * 50 : 960 - (index - first) * 50, 0, depth);
                                this.actorList.add(this.monsters[k]);
                                ++index;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Copies columns 3 to 10 of the details row into the monster's stats. It then restores full
     * health, marks the monster active, records its slot index and calls loadAiTables.
     */
    private void configureActor(int index, int detailIndex) {
        short[] detailData = this.details[detailIndex];

        this.monsters[index].attackPower = detailData[3];
        this.monsters[index].defense = detailData[4];
        this.monsters[index].attackRange = detailData[5];
        this.monsters[index].maxHealth = detailData[6];
        this.monsters[index].baseDamage = detailData[7];
        this.monsters[index].tierExpReward = detailData[8];
        this.monsters[index].respawnDelay = detailData[9];
        this.monsters[index].weaponId = (byte) detailData[10];

        // reset runtime state
        this.monsters[index].isRespawning = false;
        this.monsters[index].health = this.monsters[index].maxHealth;
        this.monsters[index].visible = true;
        this.monsters[index].monsterIndex = (byte) index;
        this.monsters[index].isRemoved = false;

        this.monsters[index].loadAiTables();
    }

    /**
     * Draws each active bubble with the bubble sheet, using the bubble's stored frame.
     */
    final void drawBubbles() {
        for (int i = 0; i < this.bubbles.length; ++i) {
            if (this.bubbles[i][0] == 1) {
                this.drawSprite(this.bubbleImages, this.bubbleParts, this.bubbleFrames, this.bubbles[i][3], this.bubbles[i][4], this.bubbles[i][1], true);
            }
        }
    }

    /**
     * Takes the first free slot in mode 0, so the bubble expires after its run. When every slot is
     * busy, the call does nothing.
     */
    final void addBubble(int frame, int unused, int x, int y) {
        for (int i = 0; i < this.bubbles.length; ++i) {
            if (this.bubbles[i][0] == 0) {
                this.bubbles[i][0] = 1;
                this.bubbles[i][1] = frame;
                this.bubbles[i][2] = 0;
                this.bubbles[i][3] = x;
                this.bubbles[i][4] = y;
                this.bubbles[i][5] = 0;
                break;
            }
        }
    }

    final void updateBubbles() {
        for (int i = 0; i < this.bubbles.length; ++i) {
            if (this.bubbles[i][0] == 1) {
                // A bubble lives 10 frames. In the first 5 a non-looping one rises by age % 3
                // pixels: 0, 1, 2, 0, 1, for 4 in total.
                if (this.bubbles[i][5] < 10) {
                    if (this.bubbles[i][2] != -1 && this.bubbles[i][5] < 5) {
                        this.bubbles[i][4] -= this.bubbles[i][5] % 3;
                    }

                    ++this.bubbles[i][5];
                } else if (this.bubbles[i][2] == -1) {
                    this.bubbles[i][5] = 0;
                } else {
                    this.bubbles[i][0] = 0;
                    if (this.game.context.animationOn) {
                        this.game.context.animationOn = false;
                    }
                }
            }
        }
    }

    /**
     * comboStep 0 and 1 map to states 0 and 1. Steps 2 and 3 both use state 2, facing right or
     * left. Other values leave the fighter unchanged.
     */
    static void updateStateByType(Fighter fighter) {
        switch (fighter.comboStep) {
            case 0:
                fighter.setState((byte) 0, false, true);
                break;
            case 1:
                fighter.setState((byte) 1, false, true);
                break;
            case 2:
                fighter.mirrored = true;
                fighter.setState((byte) 2, false, true);
                break;
            case 3:
                fighter.mirrored = false;
                fighter.setState((byte) 2, false, true);
                break;
            default:
                break;
        }
    }

    /**
     * Draws a black ellipse 10 pixels tall, starting 6 pixels above y. Its radius is half the span
     * plus lift/6 plus 5, never less than 5. For example, a span of 40 and a lift of 30 give a
     * radius of 30, so the ellipse is 60 pixels wide.
     */
    public static void drawShadow(Camera camera, int x, int lift, int y, int spanStart, int spanEnd) {
        camera.renderer.graphics.setColor(0);
        int radius;
        if ((radius = Math.abs(spanStart - spanEnd) / 2 + lift / 6 + 5) < 5) {
            radius = 5;
        }

        camera.renderer.graphics.fillArc(camera.toScreenX(x - radius), camera.toScreenY(y - 6), radius << 1, 10, 0, 360);
    }

    /**
     * Leaves every field at Java defaults: game is null, focusIndex is 0 and all tables are null.
     */
    public EventTable() {
    }

    // XORs the text with the repeating key and writes each code as four decimal digits
    public static String xorToDigits(String text, String key) {
        // Each code is a text character XORed with the key character at the same position, and the
        // key index wraps to 0 at the key's end.
        int[] codes = new int[text.length()];
        String result = "";
        String digits = "";
        int textIndex = 0;
        int keyIndex = 0;

        while (textIndex < text.length()) {
            if (keyIndex == key.length()) {
                keyIndex = 0;
            }

            codes[textIndex] = text.charAt(textIndex) ^ key.charAt(keyIndex);
            ++textIndex;
            ++keyIndex;
        }

        for (int i = 0; i < text.length(); ++i) {
            // Codes are zero-padded to four digits. For example, 'a' (97) XOR 'b' (98) gives 3,
            // written as 0003.
            if (codes[i] < 10) {
                digits = "000" + codes[i];
            } else if (codes[i] < 100) {
                digits = "00" + codes[i];
            } else if (codes[i] < 1000) {
                digits = "0" + codes[i];
            }

            result = result + digits;
        }

        return result;
    }
}
