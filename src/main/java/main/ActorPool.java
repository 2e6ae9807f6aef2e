/*
 * Keeps a fixed array of Fighter actors that are reused as short-lived attack objects, where
 * isDead set to true marks a slot as in use. init must run first, since it creates and loads the
 * slots. spawn claims a free slot, copies the spawner's attack data into it and adds it to
 * game.menu.effectList and game.player.actorList. updateAll advances each in-use actor one tick
 * along game.player.moveTables, and checkCollisions tests each one against a single target fighter
 * and applies the hit reaction. deactivate and deactivateAll return slots and take them off both
 * lists.
 */
package main;

import javax.microedition.lcdui.Image;

import unnamed.GameUtils;

public class ActorPool
{
	GameState game;
	/**
	 * Slots are created once and then reused. spawn sets isDead to true to claim a slot, and
	 * deactivate sets it back to false to free it.
	 */
	Fighter[] actors;

	/**
	 * Initializes the actor pool and loads the sprite data into every actor.
	 */
	public void init(GameState game, byte poolSize, Image[] spriteImage, short[] spriteInfo, short[][] spriteFrames, short[] resistData, short[] collisionData)
	{
		this.game = game;
		int actorCount;
		// The array is allocated only on the first call. Later calls keep the existing length even
		// if poolSize differs, and only reload sprite data into the slots.
		if (actors == null)
		{
			actors = new Fighter[poolSize];

		}
		for (actorCount = 0; actorCount < actors.length; ++actorCount)
		{
			// Existing Fighter objects are kept, and only empty slots get a new instance.
			if (null == actors[actorCount])
			{
				actors[actorCount] = new Fighter(this.game);

			}
			actors[actorCount].load(spriteImage, spriteInfo, spriteFrames, resistData, collisionData);
		}

	}

	/**
	 * Claims the lowest-index slot whose isDead is false. If every slot is taken, the index
	 * reaches actors.length, the method returns and nothing spawns. Facing, attack data, defence
	 * and monsterIndex come from the spawning sprite, so later hit resolution uses the spawner's
	 * attack.
	 */
	public void spawn(byte state, Fighter sprite, int posX, int offsetY, int baseY)
	{
		int actorIndex = 0;
		while (true)
		{
			if (actorIndex < actors.length)
			{
				// A slot with isDead true is already in use and is skipped.
				if (actors[actorIndex].isDead)
				{
					actorIndex++;
					continue;
				}

				actors[actorIndex].visible = true;
				actors[actorIndex].state = state;
				actors[actorIndex].mirrored = sprite.mirrored;
				actors[actorIndex].counter = 0;
				actors[actorIndex].attackData = sprite.attackData;
				actors[actorIndex].defense = sprite.defense;
				actors[actorIndex].attackIndex = sprite.attackIndex;
				// State 13 keeps the attackHitType value left in the slot.
				if (actors[actorIndex].state != 13)
				{
					// The hit type comes from column 13 of the spawner's current attack row, so
					// with attackIndex 2 it reads attackData[2][13].
					actors[actorIndex].attackHitType = (byte) (actors[actorIndex].attackData[actors[actorIndex].attackIndex][13]);
				}
				// Setting isActive to true arms the actor, so the first overlap in checkCollisions
				// registers.
				actors[actorIndex].isDead = true;
				actors[actorIndex].isActive = true;
				actors[actorIndex].monsterIndex = sprite.monsterIndex;

				actors[actorIndex].setPosition(posX, offsetY, baseY);
				if (actors[actorIndex].state == 11)
				{
					// A state 11 actor keeps these velocities for its whole life, and updateAll
					// applies them each tick.
					actors[actorIndex].velX = 10;
					actors[actorIndex].velY = (byte) GameUtils.randomRange(-5, 5);
				} else if (actors[actorIndex].state == 14)
				{
					actors[actorIndex].mirrored = game.player.hero.effectMirrored;
					// spriteId stores the hero's slot index, which updateAll uses to free that
					// slot when the actor lands.
					actors[actorIndex].spriteId = (game.player.hero.currentSlotIndex);
				}

				// The boxes are refreshed at spawn so the actor can collide before its first
				// update.
				actors[actorIndex].updateHitBox();
				actors[actorIndex].updateBodyBox();
				// The first frame comes from row 0, column 0 of the state's move table.
				actors[actorIndex].frameIndex = (game.player.moveTables[actors[actorIndex].state][actors[actorIndex].counter][0]);
				// Registered in two lists; deactivate takes it off both.
				game.menu.effectList.add(actors[actorIndex]);
				game.player.actorList.add(actors[actorIndex]);
				break;
			}
			return;
		}
	}

	/**
	 * Every in-use actor ends the tick with refreshed hit and body boxes, including one freed
	 * during this tick.
	 */
	public void updateAll()
	{
		for (int actorIndex = 0; actorIndex < actors.length; ++actorIndex)
		{
			if (actors[actorIndex].isDead)
			{
				if (actors[actorIndex].state == 7)
				{

					// State 7 stays latched to the hero, and every 20 ticks of caughtTime costs 10
					// health.
					actors[actorIndex].setPosition(game.player.hero.posX + (actors[actorIndex].mirrored ? 16 : -16), game.player.hero.offsetY + 5, game.player.hero.baseY + 1);
					if (game.player.hero.caughtTime % 20 == 0)
					{
						game.player.hero.health -= 10;
						EventTable.updateIdle(game.player.hero);

					}
				}
				// While isKnockedDown is set, the actor does not advance. Instead it counts
				// stunTicks up to hitStopLength (the else branches below).
				if (!actors[actorIndex].isKnockedDown)
				{
					// Each row of moveTables[state] is one tick. Column 0 is the frame, column 1
					// is a horizontal step (added when mirrored, subtracted otherwise) and column
					// 2 is a vertical step. A row of length 1 carries only a frame.
					if (actors[actorIndex].counter < game.player.moveTables[actors[actorIndex].state].length)
					{

						if (game.player.moveTables[actors[actorIndex].state][actors[actorIndex].counter].length > 1 && !actors[actorIndex].isKnockedDown)
						{
							if (actors[actorIndex].mirrored)
							{
								actors[actorIndex].posX += game.player.moveTables[actors[actorIndex].state][actors[actorIndex].counter][1];
							} else
							{

								actors[actorIndex].posX -= game.player.moveTables[actors[actorIndex].state][actors[actorIndex].counter][1];
							}

							// A state 14 actor falls through offsetY and lands when offsetY
							// reaches 0. For example, offsetY -6 with steps of +4 becomes -2, then
							// 2, which is clamped to 0. On landing it frees the hero slot,
							// switches to state 15 with hit type 108 and shakes the screen.
							if (actors[actorIndex].state == 14)
							{
								actors[actorIndex].offsetY += game.player.moveTables[actors[actorIndex].state][actors[actorIndex].counter][2];
								if (actors[actorIndex].offsetY >= 0)
								{
									actors[actorIndex].offsetY = 0;
									actors[actorIndex].counter = 0;
									// Slot numbers in effects are 1-based, which is why 1 is
									// subtracted here, matching addEffect(s + 1) below.
									game.player.hero.slotUsed[game.player.hero.effects[actors[actorIndex].spriteId][0] - 1] = false;
									actors[actorIndex].state = 15;
									actors[actorIndex].attackHitType = 108;
									game.menu.shake(1);
								}
							} else
							{
								actors[actorIndex].baseY += game.player.moveTables[actors[actorIndex].state][actors[actorIndex].counter][2];
							}
						} else if (actors[actorIndex].state == 17)
						{
							// State 17 follows the enemy Hero's attack 16 picked, each tick.
							actors[actorIndex].setPosition(game.player.monsters[game.player.targetIndex].posX, game.player.monsters[game.player.targetIndex].bodyTop - game.player.monsters[game.player.targetIndex].bodyBottom - 40, game.player.monsters[game.player.targetIndex].baseY + 5);
						} else if (actors[actorIndex].state == 11)
						{

							// For velX, mirroring subtracts, which is the opposite sign of the
							// moveTables step above.
							actors[actorIndex].posX += actors[actorIndex].mirrored ? -actors[actorIndex].velX : actors[actorIndex].velX;
							actors[actorIndex].baseY += actors[actorIndex].velY;

						}

						// The frame comes from the current row, and then counter moves on, so
						// counter always points at the next row to play.
						actors[actorIndex].frameIndex = (game.player.moveTables[actors[actorIndex].state][actors[actorIndex].counter][0]);
						++actors[actorIndex].counter;
					} else
					{
						// Past the end of the action table: state 6 hands its position to the
						// enemy given by monsterIndex, state 7 loops, and the rest free the slot.
						switch (actors[actorIndex].state)
						{
							case 6:
								game.player.monsters[actors[actorIndex].monsterIndex].setState((byte) 6, false, true);
								game.player.monsters[actors[actorIndex].monsterIndex].setPosition(actors[actorIndex].posX, actors[actorIndex].offsetY, actors[actorIndex].baseY);
								deactivate(actorIndex);
								break;
							case 7:
								actors[actorIndex].counter = 0;
								break;
							case 15:
								// When pendingHits is positive, every slot not marked used gets an
								// effect re-added. Then this actor's effect entry is cleared.
								if (game.player.hero.pendingHits > 0)
								{
									for (int s = 0; s < game.player.hero.slotUsed.length; s++)
									{
										if (!game.player.hero.slotUsed[s])
										{
											game.player.hero.addEffect((byte) (s + 1));
										}
									}
								}
								game.player.hero.effects[actors[actorIndex].spriteId][0] = 0;
								deactivate(actorIndex);

								break;
							case 17:
								deactivate(actorIndex);

								break;
							default:
								deactivate(actorIndex);
						}
					}
				} else if (actors[actorIndex].stunTicks < actors[actorIndex].hitStopLength)
				{
					actors[actorIndex].stunTicks++;
				} else
				{
					// Hit stop ends here. The knockdown fields are reset and the player-wide
					// hitPause is cleared.
					actors[actorIndex].isKnockedDown = false;
					actors[actorIndex].stunTicks = 0;
					actors[actorIndex].hitStopLength = 0;
					game.player.hitPause = false;
				}

				actors[actorIndex].updateHitBox();
				actors[actorIndex].updateBodyBox();
			}
		}

	}

	/**
	 * Tests every in-use actor against one target. After a hit, isActive stays false, so each
	 * actor hits once unless a case re-arms it (type 109).
	 */
	public void checkCollisions(Fighter sprite)
	{
		int actorIndex;

		for (actorIndex = 0; actorIndex < actors.length; ++actorIndex)
		{
			if (actors[actorIndex].isDead)
			{
				// Blocking targets take no hits from pool actors.
				if (actors[actorIndex].hasHitBox && sprite.hasHurtBox && !sprite.isBlocking)
				{
					// The depth test uses a band of baseY plus or minus hitDuration, for both the
					// actor and the target.
					if (GameUtils.boxesIntersect(actors[actorIndex].hitLeft, actors[actorIndex].hitTop, actors[actorIndex].hitRight, actors[actorIndex].hitBottom, actors[actorIndex].baseY - actors[actorIndex].hitDuration, actors[actorIndex].baseY + actors[actorIndex].hitDuration, sprite.bodyLeft, sprite.bodyTop, sprite.bodyRight, sprite.bodyBottom, sprite.baseY - sprite.hitDuration, sprite.baseY + sprite.hitDuration) && actors[actorIndex].isActive)
					{
						// Type 102 is left on the target by an earlier type 101 hit. A new hit
						// clears the monster at enemyIndex and resets the type.
						if (sprite.hitType == 102)
						{
							game.player.monsters[game.player.enemyIndex].clear();
							sprite.hitType = -2;
						}
						actors[actorIndex].isActive = false;
						if (sprite.superArmor == 0)
						{
							// Unless it has super armour, the target turns to face the actor.
							sprite.mirrored = !actors[actorIndex].mirrored;
						}
						// The target's reaction is chosen by the hit type copied into the actor at
						// spawn.
						sprite.hitType = actors[actorIndex].attackHitType;
						switch (sprite.hitType)
						{
							// Type 100 freezes the target onto the actor. The holdingTarget branch
							// below shakes it until the action ends.
							case 100:
								game.player.resolveAttack(actors[actorIndex], sprite);
								actors[actorIndex].state = 2;
								actors[actorIndex].counter = 0;

								sprite.setPosition(actors[actorIndex].posX, actors[actorIndex].offsetY, actors[actorIndex].baseY - 1);
								sprite.setState((byte) 3, false, false);
								actors[actorIndex].holdingTarget = true;
								game.player.applyAttackStatus(actors[actorIndex], sprite, 1, 1, 1);
								break;
							case 101:
								game.player.resolveAttack(actors[actorIndex], sprite);
								actors[actorIndex].state = 5;
								// The actor is lifted to offsetY -30 above the target. Marking the
								// target 102 makes the switch further down keep it in state 3 on
								// every call.
								actors[actorIndex].setPosition(sprite.posX, -30, sprite.baseY);
								actors[actorIndex].counter = 0;
								sprite.hitType = 102;
								sprite.setState((byte) 3, false, false);
								game.player.applyAttackStatus(actors[actorIndex], sprite, 1, 1, 1);
								break;
							case 103:
								// Only one grab at a time: while the hero is caught, type 103
								// does nothing more.
								if (!game.player.hero.caught)
								{
									game.player.hero.captorIndex = actors[actorIndex].monsterIndex;
									game.player.hero.caught = true;
									actors[actorIndex].state = 7;
									actors[actorIndex].attackHitType = -2;
									sprite.hitType = 104;
									actors[actorIndex].setPosition(sprite.posX + (actors[actorIndex].mirrored ? 16 : -16), sprite.offsetY + 5, sprite.baseY + 1);
									game.player.resolveAttack(actors[actorIndex], sprite);
									EventTable.updateIdle(sprite);
									sprite.setState((byte) 3, false, true);
								}
								break;
							case 105:
								game.player.resolveAttack(actors[actorIndex], sprite);
								EventTable.updateIdle(sprite);
								EventTable.knockBack(sprite, (byte) 4, -4, 3, -18, 1, -6);
								break;
							case 106:
								game.player.resolveAttack(actors[actorIndex], sprite);
								EventTable.updateIdle(sprite);
								game.player.applyAttackStatus(actors[actorIndex], sprite, 1, 1, 1);
								break;
							case 107:
								game.player.resolveAttack(actors[actorIndex], sprite);
								EventTable.updateIdle(sprite);

								EventTable.knockBack(sprite, (byte) 4, -4, 3, -18, 1, -6);
								break;
							case 108:
							{
								game.player.resolveAttack(actors[actorIndex], sprite);
								if (sprite.superArmor == 0)
								{
									EventTable.knockBack(sprite, (byte) 4, -5, 4, -28, 1, -6);

								}
								// Column 6 of the attack row feeds the status values, with the
								// third argument being one less than the second.
								game.player.applyAttackStatus(actors[actorIndex], sprite, 1, actors[actorIndex].attackData[actors[actorIndex].attackIndex][6], actors[actorIndex].attackData[actors[actorIndex].attackIndex][6] - 1);

							}
							break;
							case 109:
								// Re-arming at once lets a type 109 actor hit on every call while
								// it overlaps the target.
								actors[actorIndex].isActive = true;
								game.player.resolveAttack(actors[actorIndex], sprite);
								if (sprite.superArmor == 0)
								{
									sprite.setState((byte) 3, false, true);

								}
								game.player.applyAttackStatus(actors[actorIndex], sprite, 2, actors[actorIndex].attackData[actors[actorIndex].attackIndex][6], 0);
								break;
						}


						// A hit effect is spawned for every overlap, including unlisted hit types
						// and a type 103 overlap while the hero is already caught.
						game.player.spawnHitEffect(actors[actorIndex], sprite, 0);
					}
				}
				// Type 101 homes in on the target after counter 26, at 10 per step.
				switch (actors[actorIndex].attackHitType)
				{
					case 101:
						if (actors[actorIndex].counter > 26)
						{
							int[] result101 = game.player.computeDirection(10, sprite.posX, sprite.baseY, actors[actorIndex].posX, actors[actorIndex].baseY);
							actors[actorIndex].posX += result101[0];
							actors[actorIndex].baseY += result101[1];
						}
						break;
					case 109:
						actors[actorIndex].isActive = true;
						break;
				}

				// The target stays in state 3 for as long as its hitType remains 102.
				switch (sprite.hitType)
				{
					case 102:
						sprite.setState((byte) 3, false, true);
						break;
				}

				if (actors[actorIndex].holdingTarget)
				{
					sprite.setState((byte) 3, false, false);
					// Cycles the held target between four positions, one per counter value mod 4.
					switch (actors[actorIndex].counter % 4)
					{
						case 0:
							sprite.setPosition(actors[actorIndex].posX, actors[actorIndex].offsetY - 10, actors[actorIndex].baseY - 1);
							break;
						case 1:
							// The actor's hit-box edges are used as x positions, so the target
							// swings from side to side across the actor.
							sprite.setPosition(actors[actorIndex].hitRight, actors[actorIndex].offsetY - 10, actors[actorIndex].baseY + 1);

							break;
						case 2:
							sprite.setPosition(actors[actorIndex].posX, actors[actorIndex].offsetY - 10, actors[actorIndex].baseY + 1);
							break;
						case 3:
							sprite.setPosition(actors[actorIndex].hitLeft, actors[actorIndex].offsetY - 10, actors[actorIndex].baseY - 1);
							break;
					}

					// On release the target is thrown from the facing edge of the actor with a
					// stronger stun.
					if (actors[actorIndex].counter >= game.player.moveTables[actors[actorIndex].state].length)
					{
						actors[actorIndex].holdingTarget = false;
						actors[actorIndex].state = 3;
						actors[actorIndex].counter = 0;
						// The throw starts from the hit-box edge on the side the actor faces,
						// which is hitLeft when mirrored.
						sprite.posX = actors[actorIndex].mirrored ? actors[actorIndex].hitLeft : actors[actorIndex].hitRight;
						EventTable.knockBack(sprite, (byte) 11, -15, 4, -22, 1, -6);
					}
				}

			}
		}
	}

	/**
	 * Frees every slot without touching attackHitType, unlike deactivate.
	 */
	public void deactivateAll()
	{
		for (int actorIndex = 0; actorIndex < actors.length; ++actorIndex)
		{
			// Slots init never filled are skipped. Unlike spawn, this frees each slot whatever its
			// state.
			if (actors[actorIndex] != null)
			{
				actors[actorIndex].isDead = false;
				actors[actorIndex].visible = false;
				actors[actorIndex].counter = 0;
				game.menu.effectList.remove(actors[actorIndex]);
				game.player.actorList.remove(actors[actorIndex]);
			}
		}
	}

	/**
	 * Undoes spawn's registration in both lists. It also sets attackHitType to -2, so a type left
	 * in a freed slot does not carry into the next spawn of state 13.
	 */
	private void deactivate(int actorIndex)
	{
		actors[actorIndex].isDead = false;
		actors[actorIndex].visible = false;
		actors[actorIndex].attackHitType = -2;
		actors[actorIndex].counter = 0;
		game.menu.effectList.remove(actors[actorIndex]);
		game.player.actorList.remove(actors[actorIndex]);
	}
}
