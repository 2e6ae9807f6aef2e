/*
 * Chooses and drives each enemy unit's behaviour once per tick, measured against the hero. update
 * acts only in unit states 0 and 1. From behaviour 0 it rolls against the unit's aiWeights row to
 * pick a new behaviour. The other behaviours steer the unit with setVelocity and setState,
 * relative to hero and to the stage rectangle in game.menu.bounds, until they finish or their tick
 * budget runs out and resetBehaviour is called. Attack behaviours load a path into unit.path
 * through applyPath, and advancePath shifts that path to its next entry.
 */
package main;

import unnamed.GameUtils;

public final class UnitAi {
    /**
     * Only menu.bounds is read. It is used as the stage rectangle: bounds[0] and bounds[1] are the
     * left and top edges, and bounds[0] + bounds[2] and bounds[1] + bounds[3] are the right and
     * bottom edges.
     */
    private GameState game;
    /**
     * Never assigned in this class, so the caller must set it before the first update.
     */
    Hero2 hero;
    // step sizes {x, y} per unit type, indexed by spriteId - 2
    private byte[][] moveSpeeds;
    /**
     * Shared between rollRandom and update. Each roll overwrites it, so a nested roll replaces the
     * value that chose the outer bracket.
     */
    private int roll;

    public UnitAi(GameState gc) {
        // Fourteen rows, covering spriteIds 2 to 15. spriteIds 12 and 13 map to {0, 0} and never
        // move. spriteIds 6 and 15 have a horizontal step of 0, and they are also the ids kept out
        // of facing changes below.
        this.moveSpeeds = new byte[][] {{9, 6}, {5, 3}, {7, 5}, {8, 6}, {0, 9}, {5, 3}, {3, 2}, {5, 3}, {7, 5}, {5, 5}, {0, 0}, {0, 0}, {6, 4}, {0, 6}};
        this.game = gc;
    }

    /**
     * update compares roll against running sums of weights, so a larger weight gives a wider
     * bracket.
     */
    private void rollRandom() {
        this.roll = GameUtils.randomBelow(100);
    }

    /**
     * Runs only while state is 0 or 1; behaviour is the current behaviour and also
     * indexes the unit's weight row in aiWeights.
     */
    public final void update(Hero unit) {
        // Units in other states are skipped entirely, and behaviourTicks does not advance for
        // them.
        if ((unit.state == 0 || unit.state == 1)) {
                    // The row is read once per tick. If a case switches behaviour, the new row
                    // only applies from the next update.
                    byte[] weights = unit.aiWeights[unit.behaviour];
                    switch (unit.behaviour) {
                        case 0:
                            // The first roll picks a bracket from cumulative weights 0 to 3:
                            // attack (1-6), wait (7), approach (8 or 9), then border sweep (10 or
                            // 11). A roll past the four-way sum gives 12. For example, with
                            // weights 40, 20, 20 and 10, a roll of 75 is under 80 and picks
                            // approach.
                            rollRandom();
                            if (this.roll < weights[0]) {
                                rollRandom();
                                // Weights 5 to 10 split the first bracket into behaviours 1 to 6.
                                // For example, with weights 5 and 6 at 30 each, a roll of 45 gives
                                // behaviour 2. A roll past their sum leaves behaviour at 0.
                                if (this.roll < weights[5]) {
                                    unit.behaviour = 1;
                                } else if (this.roll < weights[5] + weights[6]) {
                                    unit.behaviour = 2;
                                } else if (this.roll < weights[5] + weights[6] + weights[7]) {
                                    unit.behaviour = 3;
                                } else if (this.roll < weights[5] + weights[6] + weights[7] + weights[8]) {
                                    unit.behaviour = 4;
                                } else if (this.roll < weights[5] + weights[6] + weights[7] + weights[8] + weights[9]) {
                                    unit.behaviour = 5;
                                } else if (this.roll < weights[5] + weights[6] + weights[7] + weights[8] + weights[9] + weights[10]) {
                                    unit.behaviour = 6;
                                }
                                // A behaviour whose cooldown is still above zero is swapped
                                // for behaviour 12. If no bracket matched, behaviour is still 0
                                // and this reads index -1.
                                if (unit.cooldowns[unit.behaviour - 1] > 0) {
                                    unit.behaviour = 12;
                                }
                                // Resetting ticks gives the new behaviour its full weights[0]
                                // budget from its own row.
                                unit.behaviourTicks = 0;
                            } else if (this.roll < weights[0] + weights[1]) {
                                unit.behaviour = 7;
                                unit.behaviourTicks = 0;
                            } else if (this.roll < weights[0] + weights[1] + weights[2]) {
                                // A second roll against weights[11] picks 8, which closes the x
                                // gap first, or 9, which closes the y gap first.
                                rollRandom();
                                if (this.roll < weights[11]) {
                                    unit.behaviour = 8;
                                } else {
                                    unit.behaviour = 9;
                                }
                                unit.behaviourTicks = 0;
                            } else if (this.roll < weights[0] + weights[1] + weights[2] + weights[3]) {
                                rollRandom();
                                if (this.roll < weights[12]) {
                                    unit.behaviour = 10;
                                    if (unit.spriteId == 6 || unit.spriteId == 15)
                                        break;
                                    // mirrored becomes case 10's direction. A unit left of the
                                    // hero gets true, so it moves left, away from the hero.
                                    // spriteIds 6 and 15 keep their current value.
                                    if (unit.posX < this.hero.posX) {
                                        unit.mirrored = true;
                                        break;
                                    }
                                    unit.mirrored = false;
                                    break;
                                }
                                // behaviourTicks is not reset on this path, so behaviour 11 continues
                                // with the count already reached.
                                unit.behaviour = 11;
                            } else {
                                unit.behaviour = 12;
                                unit.behaviourTicks = 0;
                                // Face the hero only if the hero is more than the idle box width
                                // (aiRanges[0][0]) inside the stage edge. Otherwise resetBehaviour
                                // is called directly.
                                if (unit.posX > this.hero.posX && this.hero.posX > this.game.menu.bounds[0] + unit.aiRanges[0][0] && unit.spriteId != 6 && unit.spriteId != 15) {
                                    unit.mirrored = true;
                                } else if (unit.posX <= this.hero.posX && this.hero.posX < this.game.menu.bounds[0] + this.game.menu.bounds[2] - unit.aiRanges[0][0] && unit.spriteId != 6 && unit.spriteId != 15) {
                                    unit.mirrored = false;
                                } else {
                                    unit.resetBehaviour();
                                }
                            }
                            break;
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                            // Row behaviour of aiRanges gives x-near, x-far and y thresholds,
                            // plus the cooldown value stored when the attack fires.
                            short[] collisionBox = unit.aiRanges[unit.behaviour];
                            // Checks run in order: row alignment, then too close, then too far.
                            // Only a unit that passes all three fires.
                            if (unit.behaviourTicks < weights[0]) {
                                if (Math.abs(unit.baseY - this.hero.baseY) > collisionBox[2]) {
                                    this.steerY(unit);
                                    this.updateFacing(unit);
                                } else if (Math.abs(unit.posX - this.hero.posX) < collisionBox[0]) {
                                    if (unit.state != 1) {
                                        unit.setState((byte) 1, false, true);
                                    }
                                    if (this.hero.posX < this.game.menu.bounds[0] + collisionBox[0]) {
                                        unit.setVelocity(this.moveSpeeds[unit.spriteId - 2][0], 0);
                                    } else if (this.hero.posX > this.game.menu.bounds[0] + this.game.menu.bounds[2] - collisionBox[0] || unit.posX < this.hero.posX) {
                                        unit.setVelocity(-this.moveSpeeds[unit.spriteId - 2][0], 0);
                                    } else if (unit.posX > this.hero.posX) {
                                        unit.setVelocity(this.moveSpeeds[unit.spriteId - 2][0], 0);
                                    } else {
                                        unit.setVelocity(-this.moveSpeeds[unit.spriteId - 2][0], 0);
                                    }
                                    this.updateFacing(unit);
                                } else if (Math.abs(unit.posX - this.hero.posX) > collisionBox[1]) {
                                    this.steerX(unit);
                                    this.updateFacing(unit);
                                } else {
                                    this.updateFacing(unit);
                                    // weights[1] picks the attackPaths path copied into path.
                                    // The cooldown set next keeps this attack from being chosen
                                    // again until it drops to zero.
                                    applyPath(unit, unit.attackPaths[weights[1]]);
                                    unit.cooldowns[unit.behaviour - 1] = collisionBox[3];
                                    // Runs in the same tick as firing, so the attack behaviour
                                    // ends as soon as its path is loaded.
                                    unit.resetBehaviour();
                                }
                                // behaviourTicks counts ticks in the behaviour; weights[0] caps how
                                // long the behaviour lasts.
                                unit.behaviourTicks++;
                            } else {
                                unit.resetBehaviour();
                            }
                            break;
                        case 7:
                            // Behaviour 7 holds state 0 for weights[0] ticks and sets no velocity.
                            if (unit.state != 0) {
                                unit.setState((byte) 0, false, true);
                            }
                            if (unit.behaviourTicks < weights[0]) {
                                unit.behaviourTicks++;
                            } else {
                                unit.resetBehaviour();
                            }
                            break;
                        case 8:
                            // Behaviour 8 closes the x gap to within weights[1], then the y gap to
                            // within weights[2]. Once both hold, it stops in state 0. Facing
                            // updates only while it steers horizontally.
                            if (unit.behaviourTicks >= weights[0]) {
                                unit.resetBehaviour();
                            } else {
                                if (Math.abs(unit.posX - this.hero.posX) > weights[1]) {
                                    this.steerX(unit);
                                    this.updateFacing(unit);
                                } else if (Math.abs(unit.baseY - this.hero.baseY) > weights[2]) {
                                    this.steerY(unit);
                                } else {
                                    unit.setState((byte) 0, false, true);
                                    unit.resetBehaviour();
                                }
                                unit.behaviourTicks++;
                            }
                            break;
                        case 9:
                            // Behaviour 9 is the same with the axes swapped: y within weights[2]
                            // first, then x within weights[1].
                            if (unit.behaviourTicks < weights[0]) {
                                if (Math.abs(unit.baseY - this.hero.baseY) > weights[2]) {
                                    this.steerY(unit);
                                } else if (Math.abs(unit.posX - this.hero.posX) > weights[1]) {
                                    this.steerX(unit);
                                    this.updateFacing(unit);
                                } else {
                                    unit.setState((byte) 0, false, true);
                                    unit.resetBehaviour();
                                }
                                unit.behaviourTicks++;
                            } else {
                                unit.resetBehaviour();
                            }
                            break;
                        case 10:
                            if (unit.behaviourTicks < weights[0]) {
                                if (unit.state != 1) {
                                    unit.setState((byte) 1, false, true);
                                }
                                // mirrored true steps left by the horizontal speed and false steps
                                // right. Only landing exactly on bounds[0] or bounds[0] +
                                // bounds[2] ends the sweep.
                                if (unit.mirrored) {
                                    unit.setVelocity(-this.moveSpeeds[unit.spriteId - 2][0], 0);
                                    unit.mirrored = true;
                                    // Behaviours 10 and 11 sweep along the stage border. Reaching
                                    // an edge by exact equality switches axis, and mirrored
                                    // doubles as the vertical direction, where true means up.
                                    if (unit.posX == this.game.menu.bounds[0]) {
                                        unit.behaviour = 11;
                                        if (unit.spriteId != 6 && unit.spriteId != 15) {
                                            // The mirrored value chosen here sets case 11's
                                            // direction from the next tick. A unit whose baseY is
                                            // smaller than the hero's gets false, so case 11
                                            // raises its baseY toward the hero's row.
                                            if (unit.baseY < this.hero.baseY) {
                                                unit.mirrored = false;
                                                unit.setVelocity(0, -this.moveSpeeds[unit.spriteId - 2][1]);
                                            } else {
                                                unit.mirrored = true;
                                                unit.setVelocity(0, this.moveSpeeds[unit.spriteId - 2][1]);
                                            }
                                        }
                                    }
                                } else if (!unit.mirrored) {
                                    unit.setVelocity(this.moveSpeeds[unit.spriteId - 2][0], 0);
                                    unit.mirrored = false;
                                    if (unit.posX == this.game.menu.bounds[0] + this.game.menu.bounds[2]) {
                                        unit.behaviour = 11;
                                        if (unit.spriteId != 6 && unit.spriteId != 15) {
                                            if (unit.baseY < this.hero.baseY) {
                                                unit.mirrored = false;
                                                unit.setVelocity(0, -this.moveSpeeds[unit.spriteId - 2][1]);
                                            } else {
                                                unit.setVelocity(0, this.moveSpeeds[unit.spriteId - 2][1]);
                                                unit.mirrored = true;
                                            }
                                        }
                                    }
                                }
                                unit.behaviourTicks++;
                            } else {
                                unit.resetBehaviour();
                            }
                            break;
                        case 11:
                            if (unit.behaviourTicks < weights[0]) {
                                if (unit.state != 1) {
                                    unit.setState((byte) 1, false, true);
                                }
                                // Case 11 repeats case 10 on the y axis. mirrored true lowers
                                // baseY until it equals the top edge bounds[1], and false raises
                                // it until bounds[1] + bounds[3]. Reaching either edge switches
                                // back to behaviour 10.
                                if (unit.mirrored) {
                                    unit.setVelocity(0, -this.moveSpeeds[unit.spriteId - 2][1]);
                                    if (unit.baseY == this.game.menu.bounds[1]) {
                                        unit.behaviour = 10;
                                        // At the top edge, a unit left of the hero heads left
                                        // (mirrored true); otherwise it heads right. spriteIds 6
                                        // and 15 keep mirrored, so case 10's direction for them
                                        // stays as it was.
                                        if (unit.posX < this.hero.posX) {
                                            unit.setVelocity(-this.moveSpeeds[unit.spriteId - 2][0], 0);
                                            unit.mirrored = true;
                                        } else {
                                            unit.setVelocity(this.moveSpeeds[unit.spriteId - 2][0], 0);
                                            if (unit.spriteId != 6 && unit.spriteId != 15) {
                                                unit.mirrored = false;
                                            }
                                        }
                                    }
                                } else if (!unit.mirrored) {
                                    unit.setVelocity(0, this.moveSpeeds[unit.spriteId - 2][1]);
                                    if (unit.baseY == this.game.menu.bounds[1] + this.game.menu.bounds[3]) {
                                        unit.behaviour = 10;
                                        // At the bottom edge the choice is reversed: a unit left
                                        // of the hero turns right, toward it.
                                        if (unit.posX < this.hero.posX) {
                                            unit.setVelocity(this.moveSpeeds[unit.spriteId - 2][0], 0);
                                            unit.mirrored = false;
                                        } else {
                                            unit.setVelocity(-this.moveSpeeds[unit.spriteId - 2][0], 0);
                                            if (unit.spriteId != 6 && unit.spriteId != 15) {
                                                unit.mirrored = true;
                                            }
                                        }
                                    }
                                }
                                unit.behaviourTicks++;
                            } else {
                                unit.resetBehaviour();
                            }
                            break;
                        case 12:
                            if (unit.behaviourTicks < weights[0]) {
                                // Behaviour 12 keeps clear of the hero. While within
                                // aiRanges[0][1] of the hero's row, it moves vertically away from
                                // it. When the hero is within that margin of the top or bottom
                                // edge, it moves away from that edge instead.
                                if (Math.abs(unit.baseY - this.hero.baseY) < unit.aiRanges[0][1]) {
                                    short[] idleBox = unit.aiRanges[0];
                                    if (unit.state != 1) {
                                        unit.setState((byte) 1, false, true);
                                    }
                                    if (this.hero.baseY < this.game.menu.bounds[1] + idleBox[1]) {
                                        unit.setVelocity(0, this.moveSpeeds[unit.spriteId - 2][1]);
                                    } else if (this.hero.baseY > this.game.menu.bounds[1] + this.game.menu.bounds[3] - idleBox[1]) {
                                        unit.setVelocity(0, -this.moveSpeeds[unit.spriteId - 2][1]);
                                    } else if (unit.baseY < this.hero.baseY) {
                                        unit.setVelocity(0, -this.moveSpeeds[unit.spriteId - 2][1]);
                                    } else {
                                        unit.setVelocity(0, this.moveSpeeds[unit.spriteId - 2][1]);
                                    }
                                } else if (this.hero.posX > this.game.menu.bounds[0] + unit.aiRanges[0][0] && unit.mirrored && unit.posX > this.hero.posX - unit.aiRanges[0][0]) {
                                    if (unit.state != 1) {
                                        unit.setState((byte) 1, false, true);
                                    }
                                    unit.setVelocity(-this.moveSpeeds[unit.spriteId - 2][0], 0);
                                } else if (this.hero.posX >= this.game.menu.bounds[0] + this.game.menu.bounds[2] - unit.aiRanges[0][0] || unit.mirrored || unit.posX >= this.hero.posX + unit.aiRanges[0][0]) {
                                    unit.setState((byte) 0, false, true);
                                    unit.resetBehaviour();
                                } else {
                                    if (unit.state != 1) {
                                        unit.setState((byte) 1, false, true);
                                    }
                                    unit.setVelocity(this.moveSpeeds[unit.spriteId - 2][0], 0);
                                }
                                unit.behaviourTicks++;
                            } else {
                                unit.resetBehaviour();
                            }
                            break;
                    }
                    return;
                }
            }

    /**
     * Copies src into path, so src must be no longer than path. A negative first entry
     * selects attack 0.
     */
    private static void applyPath(Hero unit, byte[] src) {
        System.arraycopy(src, 0, unit.path, 0, src.length);
        if (unit.path[0] >= 0) {
            unit.setPendingState(unit.path[0]);
        } else {
            unit.setPendingState((byte) 0);
        }
    }

    public final void advancePath(Hero unit) {
        // Shifts every entry one place left and leaves the last entry as it was. For example, {4,
        // 2, -1} becomes {2, -1, -1}, which then requests state 2.
        for (int i = 0; i < unit.path.length - 1; i++) {
            unit.path[i] = unit.path[i + 1];
        }
        // Source and destination are the same array at the same offset, so the copy changes
        // nothing. The call only sets the pending state from the new head entry.
        applyPath(unit, unit.path);
    }

    /**
     * moveSpeeds is indexed by spriteId - 2, so only unit ids 2 to 15 are valid here and in steerX.
     */
    private void steerY(Hero unit) {
        // setState is called only on a change, so repeated steering ticks do not call it again.
        if (unit.state != 1) {
                    unit.setState((byte) 1, false, true);
                }
        if (unit.baseY < this.hero.baseY) {
                    unit.setVelocity(0, this.moveSpeeds[unit.spriteId - 2][1]);
                } else if (unit.baseY > this.hero.baseY) {
                    unit.setVelocity(0, -this.moveSpeeds[unit.spriteId - 2][1]);
                } else {
                    unit.setVelocity(0, 0);
                }
    }

    private void steerX(Hero unit) {
        if (unit.state != 1) {
                    // A failure in setState is caught and printed with the unit's spriteId, and
                    // steering still continues.
                    try {
                unit.setState((byte) 1, false, true);
            } catch (Exception e) {
                        System.out.println(new StringBuffer().append("\u654c\u4eba\u7684ID = ").append(unit.spriteId).toString());
                    }
                }
        if (unit.posX < this.hero.posX) {
                    unit.setVelocity(this.moveSpeeds[unit.spriteId - 2][0], 0);
                } else if (unit.posX > this.hero.posX) {
                    unit.setVelocity(-this.moveSpeeds[unit.spriteId - 2][0], 0);
                } else {
                    unit.setVelocity(0, 0);
                }
    }

    private void updateFacing(Hero unit) {
        // spriteIds 6, 12, 13 and 15 never change facing here. For the rest, mirrored is true when
        // the hero is left of or level with the unit. For example, a hero at 80 and a unit at 120
        // give -40, so mirrored is true.
        if (unit.spriteId != 6 && unit.spriteId != 15 && unit.spriteId != 13 && unit.spriteId != 12) {
                    unit.mirrored = this.hero.posX - unit.posX <= 0;
                }
    }
}
