/*
 * Runs a combat actor as a per-tick state machine. update applies at most one queued state
 * request, then either advances animation and movement through advanceFrame or counts down a hit
 * stop, and plays the death sequence while in state 9. Frames and per-frame movement come from
 * frameTable by state and counter, and stateParams gives each state's successor, which updateState
 * applies once a state's frames run out. Attacks go through startAttack, which reads a row of
 * attackData. Effect spawning, collisions and the effect list go through the ActorPool in
 * renderer, so renderer must be assigned before those calls.
 */
package main;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import unnamed.Sprite;
import unnamed.Camera;
import unnamed.GameUtils;

/**
 * Uses the position fields, frameIndex, counter, mirrored, visible, spriteId and the hit and hurt
 * box flags that it inherits from Sprite. spriteId 0 and 1 take hero-linked branches: they toggle
 * the hero's invincibility, and on death they change screen instead of dropping items.
 */
public class Fighter extends Sprite {
    /**
     * Death sequence index into the state 9 frames. It stops at the frame count once the sequence
     * ends, and is reset to 0 to replay the sequence on respawn.
     */
    private byte deathFrame;
    /**
     * -1 means no request. update consumes the value and resets it to -1 every tick.
     */
    private byte pendingState = -1;
    byte monsterIndex;
    /**
     * update sets this to true and the first setPendingState call clears it, so only the first
     * request between two updates is kept.
     */
    private boolean statePending;
    /**
     * Indexed [state][frame]. Each entry is either [frame] or [frame, dx, dy] with per-tick
     * movement.
     */
    byte[][][] frameTable;
    /**
     * Indexed by state. Each row is [next state, hit box flag, hurt box flag], and the flags count
     * as true only when they equal 1.
     */
    byte[][] stateParams;
    byte variant;
    byte comboCount;
    boolean isBlocking;
    byte weaponId;
    short maxHealth;
    short attackPower;
    short defense;
    short speed;
    short attackRange;
    short baseDamage;
    short tierExpReward;
    short health;
    private short idleTicks;
    byte attackIndex;
    byte state;
    /**
     * Copy of setState's baseState flag. startAttack sets it, and advanceFrame spawns the hero's
     * attack effect only while it is true.
     */
    private boolean isLooping;
    boolean isActive;
    boolean canAct = true;
    boolean isDead;
    boolean holdingTarget;
    /**
     * Returning to state 0 clears level 1 but not level 2. startAttack keeps level 2 and replaces
     * any other level.
     */
    byte superArmor;
    /**
     * Columns read here: 1 hit type, 2 effect for spawnEffectAt, 4 effect index, 5 super armor, 9
     * trigger frame, 10 and 11 effect x and y offsets.
     */
    short[][] attackData;
    byte attackHitType;
    byte hitType;
    byte attackCounter;
    /**
     * Ticks spent in the 4-tick combo window after an attack's frames end.
     */
    private byte hitCounter;
    boolean isAttacking;
    boolean canChain;
    byte maxAttacks;
    boolean isKnockedDown;
    /**
     * Counts up to hitStopLength while isKnockedDown is set.
     */
    byte stunTicks;
    byte hitStopLength;
    byte slidePhase;
    boolean isSpecial;
    byte velX;
    byte velY;
    byte comboStep;
    boolean isMoving;
    private boolean apexCheck;
    boolean isRemoved;
    boolean isRespawning;
    private short respawnTimer;
    /**
     * -1 disables respawn. Any other value is the number of ticks to wait after the death frames
     * end.
     */
    short respawnDelay;
    boolean isInvincible;
    boolean fallen;
    boolean aiPaused;
    byte kind;
    boolean solid;
    byte moveType;
    GameState game;
    ActorPool renderer;
    /**
     * Airborne arc state, set by setKnockback and zeroed on landing.
     */
    private int knockbackX;
    private int knockbackVel;
    private int knockbackAccel;
    private int knockbackGravity;

    /**
     * Only the game is stored. renderer, frameTable, stateParams and attackData stay null until
     * they are assigned, and update dereferences the tables.
     */
    public Fighter(GameState gameCode) {
        this.game = gameCode;
    }

    public final void render(byte dir, Image[] img, short[] x, short[][] y, short[] imgSize, short[] offset) {
        this.renderer.init(this.game, dir, img, x, y, imgSize, offset);
    }

    /**
     * Callers pass an x position, a height and a ground y in the last three arguments, whatever
     * the parameter names say.
     */
    public final void spawnEffect(byte type, Fighter owner, int direction, int offsetTile, int startFrame) {
        this.renderer.spawn(type, owner, direction, offsetTile, startFrame);
    }

    public final void clear() {
        this.renderer.deactivateAll();
    }

    public final void startAnim() {
        this.renderer.updateAll();
    }

    public final void attachTo(Fighter to) {
        this.renderer.checkCollisions(to);
    }

    /**
     * Requests made after the first one are dropped until the next update reopens the gate.
     */
    final void setPendingState(byte state) {
        if (this.statePending) {
            this.pendingState = state;
            this.statePending = false;
        }
    }

    /**
     * Resets per-state data: attackIndex and counter go to 0, and frameIndex goes to the state's
     * first frame. baseState sets both hasHitBox and isLooping, and force sets hasHurtBox. For
     * spriteId below 2, the hero's isInvincible is true only in state 20 and is cleared for every
     * other state.
     */
    final void setState(byte newState, boolean baseState, boolean force) {
        this.isActive = true;
        this.attackIndex = 0;
        this.hasHitBox = baseState;
        this.isLooping = baseState;
        this.hasHurtBox = force;
        this.counter = 0;
        switch (newState) {
            case 0:
                this.isInvincible = false;
                this.attackHitType = -2;
                this.hitType = -2;
                if (this.superArmor == 1) {
                    this.superArmor = 0;
                }
                setVelocity(0, 0);
                if (this.spriteId < 2) {
                    this.game.player.hero.isInvincible = false;
                    break;
                }
                break;
            case 20:
                if (this.spriteId < 2) {
                    this.game.player.hero.isInvincible = true;
                    break;
                }
                break;
            default:
                if (this.spriteId < 2) {
                    this.game.player.hero.isInvincible = false;
                }
                break;
        }
        // The new state must be stored before the lookup below, which reads its first frame.
        this.state = newState;
        // A bad state or an empty frame list is caught and only logged. frameIndex then keeps its
        // old value while state keeps the new one.
        try {
            this.frameIndex = this.frameTable[this.state][this.counter][0];
        } catch (Exception er) {
            System.out.println("frame = " + this.frameIndex);
            System.out.println("当前的人物ID = " + this.spriteId);
            System.out.println("当前的状态 = " + this.state);
            System.out.println("被攻击类型 = " + this.hitType);
            System.out.println("霸体的情况 = " + this.superArmor);
            System.out.println("AI的类型 = " + this.game.player.monsters[this.monsterIndex].behaviour);
            System.out.println(er.toString());
            System.out.println("-----------------------------------------------------------------------------------------------------------------");
        }
    }

    /**
     * setState runs first because it zeroes attackIndex; the real attack index is written only
     * after it. A superArmor of 2 survives any attack, while lower values are replaced by column 5
     * of the attack row.
     */
    private void startAttack(byte state, int attackType) {
        setState(state, true, true);
        this.attackIndex = (byte) attackType;
        this.attackHitType = (byte) this.attackData[this.attackIndex][1];
        if (this.superArmor != 2) {
            this.superArmor = (byte) this.attackData[this.attackIndex][5];
        }
        // Column 4: a negative value spawns nothing, 1 is replaced by GameUtils.randomRange(0, 1),
        // 4 and 8 have their own handling, and any other value indexes attackEffects as [type, x
        // offset, y offset].
        byte effectIndex = (byte) this.attackData[this.attackIndex][4];
        if (effectIndex == 1) {
            effectIndex = (byte) GameUtils.randomRange(0, 1);
        }
        if (effectIndex >= 0) {
            // Effect 4 adds type 9 and type 10 effects at posX offsets of 35 and -5, both flipped
            // when mirrored; the type 9 pair sits 12 above the ground y. The normal attackEffects
            // entry follows.
            if (effectIndex == 4) {
                spawnEffect((byte) 9, this, this.posX + (this.mirrored ? -35 : 35), -20, this.baseY - 12);
                spawnEffect((byte) 9, this, this.posX + (this.mirrored ? 5 : -5), -20, this.baseY - 12);
                spawnEffect((byte) 10, this, this.posX + (this.mirrored ? -35 : 35), -20, this.baseY);
                spawnEffect((byte) 10, this, this.posX + (this.mirrored ? 5 : -5), -20, this.baseY);
                spawnEffect((byte) this.game.player.attackEffects[effectIndex][0], this, this.mirrored ? this.posX - this.game.player.attackEffects[effectIndex][1] : this.posX + this.game.player.attackEffects[effectIndex][1], this.offsetY + this.game.player.attackEffects[effectIndex][2], this.baseY);
            } else if (effectIndex == 8) {
                // Effect 8 spawns nothing through the pool. It gives the hero 20 pending hits,
                // records the facing and queues effects 1 to 5.
                this.game.player.hero.pendingHits = 20;
                this.game.player.hero.effectMirrored = this.mirrored;
                for (int i = 0; i < 5; i++) {
                    this.game.player.hero.addEffect((byte) (i + 1));
                }
            } else {
                spawnEffect((byte) this.game.player.attackEffects[effectIndex][0], this, this.mirrored ? this.posX - this.game.player.attackEffects[effectIndex][1] : this.posX + this.game.player.attackEffects[effectIndex][1], this.offsetY + this.game.player.attackEffects[effectIndex][2], this.baseY);
            }
        }
        // Hero attack rows 6 to 9 (states 19 to 22) reset these game counters.
        if (this.spriteId < 2 && this.attackIndex > 5 && this.attackIndex < 10) {
            this.game.phizCount = 0;
            this.game.maxScroll = 8;
            this.game.cleanupStep = -1;
        }
    }

    final void setVelocity(int velocityX, int velocityY) {
        // Sprites 6 and 15 never get horizontal velocity. Vertical velocity is always stored, and
        // both values are truncated to a byte.
        if (this.spriteId != 6 && this.spriteId != 15) {
            this.velX = (byte) velocityX;
            this.velY = (byte) velocityY;
            return;
        }
        this.velX = 0;
        this.velY = (byte) velocityY;
    }

    /**
     * Argument order is (horizontal step, vertical velocity, horizontal decay, gravity), gravity
     * given negative (advanceFrame subtracts it). apexCheck
     * arms a single apex check in advanceFrame.
     */
    final void setKnockback(int knockbackX, int knockbackVel, int knockbackAccel, int knockbackTime) {
        this.isMoving = true;
        this.apexCheck = true;
        this.knockbackX = knockbackX;
        this.knockbackVel = knockbackVel;
        this.knockbackAccel = knockbackAccel;
        this.knockbackGravity = knockbackTime;
    }

    /**
     * Moves the fighter one tick. Airborne fighters follow the knockback arc; grounded
     * fighters take per-frame offsets from frameTable and fall back to updateState when the
     * state's frames run out.
     */
    private void advanceFrame() {
        if (this.isMoving) {
            if (!this.isKnockedDown) {
                // Negative offsetY is height above the ground. Callers pass gravity as a negative
                // knockbackGravity, which is subtracted: with velocity -18 and -6, offsetY goes -18,
                // -30, -36, -36, -30 and so on, until it turns positive and the landing branch runs.
                this.offsetY += this.knockbackVel;
                this.knockbackVel -= this.knockbackGravity;
                this.posX += this.knockbackX;
                if (this.mirrored) {
                    // With a step of 4, a decay of 1 and no mirroring, posX moves 4, 3, 2, ... per
                    // tick; mirroring adds the decay instead. A decay of 0 keeps the step constant
                    // until landing.
                    this.knockbackX = this.knockbackAccel != 0 ? this.knockbackX + this.knockbackAccel : this.knockbackX;
                } else {
                    this.knockbackX = this.knockbackAccel != 0 ? this.knockbackX - this.knockbackAccel : this.knockbackX;
                }
            }
            // A state with one frame holds that frame while airborne. slidePhase 1 freezes the
            // counter on the current frame.
            if (this.frameTable[this.state].length == 1) {
                this.frameIndex = this.frameTable[this.state][0][0];
            } else if (this.counter < this.frameTable[this.state].length) {
                this.frameIndex = this.frameTable[this.state][this.counter][0];
                if (this.slidePhase != 1) {
                    this.counter = (byte) (this.counter + 1);
                }
            } else {
                // updateState calls advanceFrame again, so the next state's first frame is played
                // within this same tick.
                updateState();
            }
            // Fires once near the top of the arc, when velocity reaches -gravity, because apexCheck
            // is cleared here. States 8 and 11 skip it. A hitType of -1 turns this into a 3-tick
            // hit stop.
            if (this.knockbackVel >= (-this.knockbackGravity) && this.apexCheck && this.state != 11 && this.state != 8) {
                this.apexCheck = false;
                if (this.hitType == -1) {
                    this.isKnockedDown = true;
                    this.hitStopLength = 3;
                }
                updateState();
            }
            // Landing zeroes every knockback term. A slam lands in state 7 with an area
            // hit and a screen shake instead of the normal transition.
            if (this.offsetY > 0) {
                this.isMoving = false;
                this.offsetY = 0;
                this.knockbackX = 0;
                this.knockbackVel = 0;
                this.knockbackAccel = 0;
                this.knockbackGravity = 0;
                if (this.isSpecial) {
                    setState((byte) 7, false, true);
                    this.game.player.applyAttackStatus(this, null, 0, 3, 0);
                    this.game.menu.shake(1);
                    this.game.player.spawnEffectAt(this, 0, this.mirrored ? this.posX + 40 : this.posX - 40, this.baseY + 10, this.baseY + 1);
                    return;
                }
                // Normal landing hands over to stateParams, and the successor's first frame runs
                // in the same tick.
                updateState();
                return;
            }
            return;
        }
        // A slammed fighter bounces only when it is grounded and not in hit stop, and slammed
        // is cleared so it happens once.
        if (this.isSpecial && !this.isKnockedDown) {
            EventTable.knockBack(this, (byte) 4, -4, 6, -18, 1, -6);
            this.isSpecial = false;
        }
        // Grounded path: play the next frame while frames remain.
        if (this.counter < this.frameTable[this.state].length) {
            // Frame entries of length 1, hit stops and hitType 102 carry no movement offset. Only
            // states 1 and 24 then use velX and velY. Otherwise entries hold [frame, dx, dy], and
            // dx is added when mirrored and subtracted when not.
            if (this.frameTable[this.state][this.counter].length <= 1 || this.isKnockedDown || this.hitType == 102) {
                if (this.state == 1 || this.state == 24) {
                    this.posX += this.velX;
                    this.baseY += this.velY;
                }
            } else {
                if (this.mirrored) {
                    this.posX += this.frameTable[this.state][this.counter][1];
                } else {
                    this.posX -= this.frameTable[this.state][this.counter][1];
                }
                this.baseY += this.frameTable[this.state][this.counter][2];
            }
            // frameIndex is taken from the current entry before counter advances, so counter
            // always points one past the frame on screen.
            this.frameIndex = this.frameTable[this.state][this.counter][0];
            this.counter = (byte) (this.counter + 1);
            // Runs only for spriteId 0 in screen 8 during a baseState attack whose column 2 is not
            // negative. counter has already advanced, so a column 9 value of 1 fires on the
            // attack's first frame. A missing row is caught and logged.
            try {
                if (this.game.screenId == 8 && this.spriteId < 16 && this.attackData[this.attackIndex][2] >= 0 && this.counter == this.attackData[this.attackIndex][9] && this.isLooping && this.spriteId == 0) {
                    this.game.player.spawnEffectAt(this, this.attackData[this.attackIndex][2], this.mirrored ? this.posX + this.attackData[this.attackIndex][10] : this.posX - this.attackData[this.attackIndex][10], this.offsetY + this.attackData[this.attackIndex][11] + this.baseY, this.baseY + 1);
                }
            } catch (Exception e) {
                System.out.println("攻击时特效报错");
                System.out.println("人物ID = " + this.spriteId);
                System.out.println("攻击attackIndex = " + this.attackIndex);
                System.out.println(e.toString());
            }
            // counter is checked after the increment, so the flash appears on the 4th, 8th, 12th
            // frame of state 1.
            if (this.counter % 4 == 0 && this.state == 1 && this.spriteId == 0 && this.game.screenId == 8) {
                this.game.player.spawnFlashEffect(this);
                return;
            }
            return;
        }
        // After an attack's frames end, the fighter holds for 4 more ticks as a combo window.
        // canChain marks that the combo still has attacks left. Only after the window are the
        // combo counters reset.
        if (this.isAttacking) {
            if (this.hitCounter < 4) {
                this.hitCounter = (byte) (this.hitCounter + 1);
                if (this.attackCounter != this.maxAttacks) {
                    this.canChain = true;
                    return;
                }
                return;
            }
            this.attackCounter = 0;
            this.isAttacking = false;
        } else if (this.spriteId < 2 && !this.game.player.hero.statusActive[1] && !this.game.player.hero.statusActive[2] && !this.game.player.hero.statusActive[3]) {
            updateState();
            return;
        } else if (this.spriteId < 2) {
            setState((byte) 18, false, true);
            return;
        }
        // Reached by the remaining sprites and after a combo window closes.
        updateState();
    }

    /**
     * Sprites 2 to 6 and 14 to 15 in states 6 or 7 do not follow stateParams. They counterattack
     * with attack 0 in state 12, immediately when variant > 0, otherwise after two idle passes.
     * Sprites 4, 6 and 15 get superArmor 2, which startAttack will not overwrite.
     */
    private void updateState() {
        // True for sprites 0 and 1, 7 to 13, and 16 and up; these follow stateParams. Sprites 0
        // and 1 leaving state 5 or 6 call the hero's startBlock(0) first.
        if ((this.spriteId <= 1 || this.spriteId >= 7) && (this.spriteId <= 13 || this.spriteId >= 16)) {
            if (this.spriteId < 2 && (this.state == 5 || this.state == 6)) {
                this.game.player.hero.startBlock(0);
            }
        } else if (this.state == 6 || this.state == 7) {
            // With variant 0, idleTicks goes 0 to 1 to 2 on the first two passes, and the third
            // pass starts the attack. For a grounded fighter that is not attacking, advanceFrame
            // comes back here while the frames stay exhausted, so those passes can all happen in
            // one tick.
            if (this.variant <= 0) {
                if (this.idleTicks < 2) {
                    this.idleTicks = (short) (this.idleTicks + 1);
                } else {
                    if (this.spriteId == 6 || this.spriteId == 15 || this.spriteId == 4) {
                        this.superArmor = 2;
                    } else {
                        this.superArmor = 1;
                    }
                    startAttack((byte) 12, 0);
                    this.idleTicks = 0;
                }
            } else {
                if (this.spriteId == 6 || this.spriteId == 15 || this.spriteId == 4) {
                    this.superArmor = 2;
                } else {
                    this.superArmor = 1;
                }
                startAttack((byte) 12, 0);
                this.idleTicks = 0;
            }
            advanceFrame();
            return;
        }
        // advanceFrame right after plays the new state's first frame in the same tick.
        setState(this.stateParams[this.state][0], this.stateParams[this.state][1] == 1, this.stateParams[this.state][2] == 1);
        advanceFrame();
    }

    /**
     * Per-tick entry point: the queued request first, then movement or the hit-stop countdown,
     * then death handling, and updateBodyBox last so the box matches the final position.
     */
    public final void update() {
        this.statePending = true;
        // Attack requests map to attackData rows: states 12 to 17 use rows 0 to 5, 19 to 22 use
        // rows 6 to 9, 25 uses row 11 and 26 uses row 10. Requests 0 and 23 are ignored when
        // already in that state, 6 and 7 apply only to spriteId 4, and unlisted values do nothing.
        switch (this.pendingState) {
            case 0:
                if (this.state != 0) {
                    this.setState((byte) 0, false, true);
                    break;
                }
                break;
            case 1:
                this.setState((byte) 1, false, true);
                break;
            case 6:
                if (this.spriteId == 4) {
                    this.setState((byte) 6, false, true);
                    break;
                }
                break;
            case 7:
                if (this.spriteId == 4) {
                    this.setState((byte) 7, false, true);
                    break;
                }
                break;
            case 12:
                this.startAttack((byte) 12, 0);
                break;
            case 13:
                this.startAttack((byte) 13, 1);
                break;
            case 14:
                this.startAttack((byte) 14, 2);
                break;
            case 15:
                this.startAttack((byte) 15, 3);
                break;
            case 16:
                this.startAttack((byte) 16, 4);
                break;
            case 17:
                this.startAttack((byte) 17, 5);
                break;
            case 19:
                this.startAttack((byte) 19, 6);
                break;
            case 20:
                this.startAttack((byte) 20, 7);
                break;
            case 21:
                this.startAttack((byte) 21, 8);
                break;
            case 22:
                this.startAttack((byte) 22, 9);
                break;
            case 23:
                if (this.state != 23) {
                    this.setState((byte) 23, false, true);
                    break;
                }
                break;
            case 24:
                this.setState((byte) 24, false, true);
                break;
            case 25:
                this.startAttack((byte) 25, 11);
                break;
            case 26:
                this.startAttack((byte) 26, 10);
                break;
            // The next combo step takes its state from comboSequences by spriteId, a level
            // (hero.level for id 0, clampTo3 of tier for id 1) and attackCounter, and its attack
            // row is attackCounter itself. With maxAttacks 3, requests start rows 0, 1 and 2. A
            // fourth request is ignored until the combo window resets attackCounter. Other sprite
            // ids only advance the counters.
            case 30:
                if (this.attackCounter < this.maxAttacks) {
                    if (this.spriteId == 0) {
                        this.startAttack(this.game.player.hero.comboSequences[this.spriteId][this.game.player.hero.level][this.attackCounter], this.attackCounter);
                    } else if (this.spriteId == 1) {
                        this.startAttack(this.game.player.hero.comboSequences[this.spriteId][Hero2.clampTo3(this.game.player.hero.tier)][this.attackCounter], this.attackCounter);
                    }
                    this.attackCounter = (byte) (this.attackCounter + 1);
                    this.hitCounter = 0;
                    this.isAttacking = true;
                    this.canChain = false;
                    break;
                }
                break;
        }
        this.pendingState = -1;
        // A fighter in hit stop does not animate; it waits hitStopLength ticks, then clears the
        // hit stop and the stage hit pause.
        if (!this.isKnockedDown) {
            this.advanceFrame();
        } else {
            if (this.isKnockedDown) {
                if (this.stunTicks < this.hitStopLength) {
                    this.stunTicks = (byte) (this.stunTicks + 1);
                } else {
                    this.isKnockedDown = false;
                    this.stunTicks = 0;
                    this.hitStopLength = 0;
                    this.game.player.hitPause = false;
                }
            }
        }
        // State 9 is the death sequence, played frame by frame through deathFrame.
        if (this.state == 9) {
            if (this.deathFrame < this.frameTable[this.state].length) {
                // On death frame 2, a spark is shown and half of tierExpReward is added to
                // tier experience (after chapter 3). Any surplus over the next tier's cost, capped at
                // 32500, levels up: during play (game state 8) it goes through the stage's
                // level-up sequence, otherwise tier is raised directly.
                if (this.deathFrame == 2) {
                    EventTable stage = this.game.player;
                    int i = this.posX;
                    int i2 = this.offsetY - 20;
                    int i3 = this.baseY;
                    boolean found = false;
                    int i4 = 0;
                    // take the first free spark slot, creating it when empty
                    while (!found && i4 < stage.pickups.length) {
                        if (null == stage.pickups[i4]) {
                            stage.pickups[i4] = new Sprite();
                            stage.pickups[i4].load(stage.numberImages, stage.numberRects, stage.numberFrames, stage.numberOffsetsX, stage.numberOffsetsY);
                        }
                        if (!stage.pickups[i4].visible) {
                            found = true;
                            stage.pickups[i4].visible = true;
                            stage.pickups[i4].posX = i;
                            stage.pickups[i4].offsetY = i2;
                            stage.pickups[i4].baseY = i3;
                            stage.pickups[i4].frameIndex = 0;
                            stage.pickups[i4].spriteId = 0;
                            stage.actorList.add(stage.pickups[i4]);
                        }
                        i4++;
                    }
                    if (stage.game.energy > 3) {
                        stage.hero.energy[4] += this.tierExpReward >> 1;
                    }
                    // Only one tier is gained per kill. Example: a tierExpReward of 100 adds 50,
                    // and energy[4] at 480 reaches 530; with a next-tier cost of 500, the tier
                    // advances and 30 carries over.
                    byte nextTier = (byte) (stage.hero.tier + 1);
                    int nextTier2 = EventTable.upgradeCost(nextTier);
                    if (nextTier2 >= 32500) {
                        nextTier2 = 32500;
                    }
                    if (stage.hero.energy[4] >= nextTier2) {
                        stage.hero.energy[4] -= nextTier2;
                        if (stage.game.screenId == 8) {
                            stage.tierUpPhase = 1;
                            stage.game.phizCount = 0;
                            stage.tierUpTick = 0;
                        } else {
                            stage.hero.tier++;
                        }
                    }
                }
                // Sprite 4 emits effect 13 on death frames 3, 6 and 9, 20 ahead of its facing and
                // 40 up.
                if (this.spriteId == 4 && (this.deathFrame == 3 || this.deathFrame == 6 || this.deathFrame == 9)) {
                    this.spawnEffect((byte) 13, this, this.posX + (this.mirrored ? -20 : 20), this.offsetY - 40, this.baseY - 1);
                }
                // Blinking: sprite 10 stays visible. The others are hidden on even frames up to 10
                // and shown on odd frames and on every frame after 10.
                if (this.spriteId == 10) {
                    this.visible = true;
                } else if (this.deathFrame % 2 > 0 || this.deathFrame > 10) {
                    this.visible = true;
                } else {
                    this.visible = false;
                }
                // Clears the fighter's effects on each death frame. Only this call checks renderer
                // for null.
                if (this.renderer != null) {
                    this.clear();
                }
                this.deathFrame = (byte) (this.deathFrame + 1);
            } else {
                // Runs after the death frames end while isRemoved is false: rewards, list removal,
                // quest progress and hiding.
                if (!this.isRemoved) {
                    if (!this.game.scriptRunner.waiting) {
                        this.game.scriptRunner.lastKilledId = this.spriteId;
                    }
                    if (this.spriteId > 1) {
                        // Reward base is frameDelays[id - 2] times (stage level + 1), plus
                        // bonuses[4] percent of itself. Example: 10 with stage level 2 gives 30,
                        // and a bonus of 20 adds 6 for 36. The drop count comes from frameCounts,
                        // with a flag of 1 when it is above 1.
                        this.game.spawnItems(this, ((this.game.frameDelays[this.spriteId - 2] * (this.game.player.stageLevelIndex[this.game.chapter] + 1)) * this.game.player.hero.bonuses[4]) / 100 + this.game.frameDelays[this.spriteId - 2] * (this.game.player.stageLevelIndex[this.game.chapter] + 1), this.game.frameCounts[this.spriteId - 2], this.game.frameCounts[this.spriteId - 2] > 1 ? (byte) 1 : (byte) 0, this.posX, this.offsetY, this.baseY);
                        if (this.game.energy > 3) {
                            // Experience is baseDamage plus bonuses[3] percent of it, for example
                            // 50 with 10 gives 55. A zero amount is sent while game.energy is 3 or
                            // less.
                            this.game.player.gainExp((short) (this.baseDamage + ((this.baseDamage * this.game.player.hero.bonuses[3]) / 100)), this.weaponId);
                        } else {
                            this.game.player.gainExp((short) 0, this.weaponId);
                        }
                        // Removes monsters[monsterIndex] from the draw list, so monsterIndex must
                        // point at this fighter's entry.
                        this.game.player.actorList.remove(this.game.player.monsters[this.monsterIndex]);
                    } else {
                        // Sprites 0 and 1 push the current screen and switch to game state 35
                        // instead of dropping rewards.
                        this.game.lastDirection = 2;
                        this.game.faceState = (byte) 0;
                        this.game.screenStack.push(this.game.screenId);
                        this.game.changeState((byte) 35);
                    }
                    if ((this.spriteId > 1 && this.spriteId < 7) || this.spriteId > 13) {
                        this.game.player.focusIndex = -1;
                    }
                    // Reports a kill as [spriteId, chapter, 1] to quest type 0.
                    this.game.updateQuest((byte) 0, new short[]{(short) this.spriteId, (short) this.game.chapter, 1});
                    this.visible = false;
                }
                // A respawnDelay of -1 means the fighter never respawns. Otherwise, after the
                // delay the death sequence restarts from deathFrame 0 with isRespawning set, so it
                // runs only once more.
                if (this.spriteId > 1 && !this.isRespawning) {
                    if (this.respawnDelay == -1) {
                        this.isRespawning = false;
                    } else if (this.respawnTimer < this.respawnDelay) {
                        this.respawnTimer = (short) (this.respawnTimer + 1);
                    } else {
                        this.deathFrame = 0;
                        this.respawnTimer = 0;
                        this.isRespawning = true;
                    }
                }
            }
        }
        updateBodyBox();
    }

    /**
     * Overhead UI is drawn only in screen 8 with no script running and the fighter alive; the
     * sprite itself is drawn whenever visible.
     */
    public final void draw2(Camera camera) {
        if (this.visible) {
            if (!this.game.scriptRunner.running && this.game.screenId == 8 && !this.isDead) {
                // Sprites 7 to 13, except 11, get the health plate while hasHurtBox is set (sprite
                // 9 only in state 7), and show their name only during a matching kill quest. Other
                // non-hero sprites, except 11, always show their name.
                if (this.spriteId > 6 && this.spriteId < 14 && this.spriteId != 11) {
                    if (this.hasHurtBox && this.spriteId != 9) {
                        this.game.context.imageDrawer.drawIfVisible(this.game.cardImages[17], this.posX - 27, this.bodyBottom + 5, 0, Graphics.LEFT | Graphics.TOP);
                        // comboCount selects card image 18 plus comboCount; a count of 0 draws no
                        // overlay.
                        if (this.comboCount > 0) {
                            this.game.context.imageDrawer.drawIfVisible(this.game.cardImages[18 + this.comboCount], this.posX - 26, this.bodyBottom + 6, 0, Graphics.LEFT | Graphics.TOP);
                        }
                        this.game.context.graphics.setColor(10094085);
                        // The fill covers the lost share of a 34-pixel bar: at health 50 of 100 it
                        // starts 17 in and is 17 wide. maxHealth must be nonzero.
                        this.game.context.graphics.fillRect(this.game.screen.toScreenX((this.posX - 10) + ((this.health * 34) / this.maxHealth)), this.game.screen.toScreenY(this.bodyBottom + 12), 34 - ((this.health * 34) / this.maxHealth), 5);
                    } else if (this.spriteId == 9 && this.state == 7) {
                        this.game.context.imageDrawer.drawIfVisible(this.game.cardImages[17], this.posX - 27, this.bodyBottom + 5, 0, Graphics.LEFT | Graphics.TOP);
                        if (this.comboCount > 0) {
                            this.game.context.imageDrawer.drawIfVisible(this.game.cardImages[18 + this.comboCount], this.posX - 26, this.bodyBottom + 6, 0, Graphics.LEFT | Graphics.TOP);
                        }
                        this.game.context.graphics.setColor(10094085);
                        this.game.context.graphics.fillRect(this.game.screen.toScreenX((this.posX - 10) + ((this.health * 34) / this.maxHealth)), this.game.screen.toScreenY(this.bodyBottom + 12), 34 - ((this.health * 34) / this.maxHealth), 5);
                    }
                    if (this.game.questActive && this.game.questGoal[0] == 0 && this.game.chapter == this.game.questGoal[2]) {
                        this.game.context.drawShadowedText(this.game.context.enemyNames[this.spriteId - 2][this.variant], this.game.screen.toScreenX(this.posX), this.game.screen.toScreenY(this.bodyTop - 10), Graphics.HCENTER | Graphics.BOTTOM, 16777215, 255);
                    }
                } else if (this.spriteId > 1 && this.spriteId != 11) {
                    this.game.context.drawShadowedText(this.game.context.enemyNames[this.spriteId - 2][this.variant], this.game.screen.toScreenX(this.posX), this.game.screen.toScreenY(this.bodyTop - 10), Graphics.HCENTER | Graphics.BOTTOM, 16777215, 16711680);
                }
            }
            draw(camera);
            // While the hero is caught, a marker is drawn 20 above the body top, with its frame
            // cycling through actorFrames[0] by subState.
            if (this.spriteId < 2 && this.game.player.hero.caught && !this.isDead) {
                this.game.player.drawSprite(this.game.fontImages, this.game.mouData, this.game.frmData, this.posX, this.bodyTop - 20, this.game.actorFrames[0][this.game.subState % this.game.actorFrames[0].length], true);
            }
        }
    }
}
