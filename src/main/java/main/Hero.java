package main;

import unnamed.GameUtils;

/**
 * Monster fighter that resolves its own attacks against a Hero2 target and drives the per-attack
 * follow-up motion and effects.
 */
public final class Hero extends Fighter
{
	byte behaviour;
	byte behaviourTicks;
	byte[][] aiWeights;
	byte[][] attackPaths;
	short[] cooldowns;
	short[][] aiRanges;
	/**
	 * Six slots start at -1; cooldowns is also sized 6 in loadAiTables, so the two arrays
	 * line up by index.
	 */
	byte path[] = new byte[]{-1, -1, -1, -1, -1, -1};
	Weapon weapon;

	public Hero(GameState game)
	{
		super(game);

	}

	public final void attack(Hero hero)
	{
		this.weapon.attack(hero);
	}

	public final void guard(Hero hero)
	{
		this.weapon.guard(hero);

	}

	public final void loadAiTables()
	{
		// spriteId must be at least 2 here, since the stage tables are indexed from spriteId - 2.
		aiWeights = game.player.hurtTables[spriteId - 2];
		attackPaths = game.player.attackTable;
		cooldowns = new short[6];
		short[][][] pixelTable = game.player.bodyTables;
		// Sprites 14 and 15 take their AI ranges from slot spriteId - 9, giving slots 5 and 6,
		// instead of 12 and 13.
		if (this.spriteId == 14 || this.spriteId == 15)
		{
			aiRanges = pixelTable[this.spriteId - 9];
		} else
		{
			aiRanges = pixelTable[this.spriteId - 2];
		}
		// Runs after the tables are swapped so behaviour and behaviourTicks restart on the new data.
		resetBehaviour();
	}

	public final void resetBehaviour()
	{
		this.behaviour = 0;
		this.behaviourTicks = 0;
	}

	/**
	 * Moves the sprite at most xStep and yStep toward the target on each axis and clamps onto it,
	 * so it never overshoots. For example, posX 100, step 8, target 95 lands on 95, not 92.
	 */
	private static void moveToward(Fighter sprite, int xStep, int yStep, int targetX, int targetY)
	{

		if (sprite.posX > targetX)
		{
			if (sprite.posX - xStep > targetX)
			{
				sprite.posX = sprite.posX - xStep;
			} else
			{
				sprite.posX = targetX;
			}
		} else if (sprite.posX < targetX)
		{
			if (sprite.posX + xStep < targetX)
			{
				sprite.posX = sprite.posX + xStep;
			} else
			{
				sprite.posX = targetX;
			}
		}
		if (sprite.baseY > targetY)
		{
			if (sprite.baseY - yStep > targetY)
			{
				sprite.baseY = sprite.baseY - yStep;
			} else
			{
				sprite.baseY = targetY;
			}
		} else if (sprite.baseY < targetY)
		{
			if (sprite.baseY + yStep < targetY)
			{
				sprite.baseY = sprite.baseY + yStep;
			} else
			{
				sprite.baseY = targetY;
			}
		}
		return;
	}

	public final void interactWith(Hero2 target)
	{
		// A hit needs our hitbox, a target hurtbox, and this fighter not being in hit stop.
		// Blocking only stops it when invincibility is off.
		if (hasHitBox && target.hasHurtBox && !isKnockedDown)
		{
			if (target.isBlocking && !game.gameOver || !GameUtils.boxesIntersect(hitLeft, hitTop, hitRight, hitBottom, baseY - hitDuration, baseY + hitDuration, target.bodyLeft, target.bodyTop, target.bodyRight, target.bodyBottom, target.baseY - target.bodyDuration, target.baseY + target.bodyDuration) || !isActive || game.paused || game.player.hero.wasHit)
			{
			} else
			{
				// A pending hitType of 102 is cancelled by clearing the current enemy before the
				// new hit type overwrites it.
				if (target.hitType == 102)
				{
					game.player.monsters[game.player.enemyIndex].clear();
					target.hitType = -2;
				}
				// Consumes the hit so one active attack lands only once until isActive is set
				// again.
				isActive = false;
				// A target without super armour is turned to face this fighter.
				if (target.superArmor == 0)
				{
					if (mirrored)
					{
						target.mirrored = false;
					} else
					{
						target.mirrored = true;
					}
				}
				// The target's reaction is chosen by this fighter's attackHitType.
				target.hitType = attackHitType;

				switch (target.hitType)
				{
					case 0:
						game.player.resolveAttack(this, target);
						EventTable.updateIdle(target);
						game.player.applyAttackStatus(this, target, 1, attackData[attackIndex][6], attackData[attackIndex][6] - 1);

						break;
					case 2:
						game.player.resolveAttack(this, target);
						EventTable.updateIdle(target);
						if (target.superArmor == 0)
						{
							EventTable.knockBack(target, (byte) 4, -4, 3, -18, 1, -6);
						}
						game.player.applyAttackStatus(this, target, 1, attackData[attackIndex][6], attackData[attackIndex][6] - 1);

						break;
					case 4:
						game.player.resolveAttack(this, target);
						if (target.superArmor == 0)
						{
							EventTable.startSlide(target);
						}
						game.player.applyAttackStatus(this, target, 1, attackData[attackIndex][6], attackData[attackIndex][6] - 1);
						game.player.spawnHitEffect(this, target, 1);

						break;
					case 5:
						game.player.resolveAttack(this, target);
						game.player.applyAttackStatus(this, target, 1, 3, 1);
						break;
					case 6:
						// Switching to 30 makes the per-frame switch below run the hold-and-strike
						// sequence on later calls.
						attackHitType = 30;
						if (variant == 0)
						{
							setState((byte) 15, false, true);
						} else
						{
							setState((byte) 16, false, true);
						}
						game.player.applyAttackStatus(this, target, 1, 4, 4);
						target.setState((byte) 10, false, false);
						break;
					case 7:
						game.player.resolveAttack(this, target);
						EventTable.knockBack(target, (byte) 4, -4, 1, -18, 1, -6);
						game.player.applyAttackStatus(this, target, 1, 2, 2);

						break;
					case 8:
						System.out.println("转换场景 主角暂时消失");
						target.setState((byte) 2, false, false);
						break;
					case 9:
						game.player.resolveAttack(this, target);
						target.setState((byte) 3, false, true);
						break;
					case 17:
						game.player.resolveAttack(this, target);
						if (target.superArmor == 0)
						{
							EventTable.knockBack(target, (byte) 4, -5, 3, -28, 1, -6);

						}
						game.player.applyAttackStatus(this, target, 1, attackData[attackIndex][6], attackData[attackIndex][6] - 1);
						break;

				}

				// Always applied after any case-specific handling, including cases with no entry
				// in the switch.
				game.player.spawnHitEffect(this, target, 0);
				if (attackData[attackIndex][3] >= 0)
				{
					game.menu.shake(this.attackData[this.attackIndex][3]);
				}
				if (attackData[attackIndex][8] > 0)
				{
					// Bit n of equipment 2's resistMask, with n taken from attack column 8, blocks setting
					// statusActive[n - 1]. Its statusTimers entry is reset only when that status was not
					// already set.
					if ((((Actor) target.equipment.get(2)).resistMask & (1 << attackData[attackIndex][8])) == 0)
					{
						if (!target.statusActive[attackData[attackIndex][8] - 1])
						{
							target.statusActive[attackData[attackIndex][8] - 1] = true;
							target.statusTimers[attackData[attackIndex][8] - 1] = 0;
						}
					}
				}
			}
		}
		// Runs every call whether or not a hit landed, so multi-frame attacks keep moving or
		// re-arming the target.
		switch (attackHitType)
		{
			// Attacks 7 and 9 re-arm every frame, which lets them hit repeatedly while not in hit
			// stop.
			case 7:
				if (!isKnockedDown)
				{
					isActive = true;
				}
				if (frameIndex == 25 || frameIndex == 26)
				{
					// On frames 25 and 26 the target is pulled toward this fighter, at most 5 x
					// and 3 y per call.
					moveToward(target, 5, 3, posX, baseY);
				}
				break;
			case 8:
				if (frameIndex > 17 && frameIndex < 22)
				{
					// Pushes the target toward a point 60 px in front of the facing direction.
					moveToward(target, 8, 6, mirrored ? posX - 60 : posX + 60, baseY);
				}
				break;
			case 9:
				if (!isKnockedDown)
				{
					isActive = true;
				}
				break;

			case 11:
			{
				switch (variant)
				{
					case 0:
						// Sets 0 to 2 spawn three, two or one effect points. The burst comes on
						// counter 4, then repeats on even counters from 20. Set 0 stops at 28, the
						// others at 42.
						if (counter == 4 && state == 14)
						{
							this.spawnEffect((byte) 12, this, posX + (mirrored ? -55 : 55), offsetY - 58, baseY);

							this.spawnEffect((byte) 12, this, posX + (mirrored ? -63 : 63), offsetY - 46, baseY);
							this.spawnEffect((byte) 12, this, posX + (mirrored ? -67 : 67), offsetY - 30, baseY);
						} else if (counter >= 20 && counter <= 28 && counter % 2 == 0 && state == 14)
						{
							this.spawnEffect((byte) 11, this, posX + (mirrored ? -55 : 55), offsetY - 58, baseY);

							this.spawnEffect((byte) 11, this, posX + (mirrored ? -63 : 63), offsetY - 46, baseY);
							this.spawnEffect((byte) 11, this, posX + (mirrored ? -67 : 67), offsetY - 30, baseY);
						}
						break;
					case 1:
						if (counter == 4 && state == 14)
						{
							this.spawnEffect((byte) 12, this, posX + (mirrored ? -57 : 57), offsetY - 48, baseY);
							this.spawnEffect((byte) 12, this, posX + (mirrored ? -63 : 63), offsetY - 35, baseY);
						} else if (counter >= 20 && counter <= 42 && counter % 2 == 0 && state == 14)
						{
							this.spawnEffect((byte) 11, this, posX + (mirrored ? -57 : 57), offsetY - 48, baseY);
							this.spawnEffect((byte) 11, this, posX + (mirrored ? -63 : 63), offsetY - 35, baseY);

						}
						break;
					case 2:
						if (counter == 4 && state == 14)
						{
							this.spawnEffect((byte) 12, this, posX + (mirrored ? -59 : 59), offsetY - 45, baseY);
						} else if (counter >= 20 && counter <= 42 && counter % 2 == 0 && state == 14)
						{
							this.spawnEffect((byte) 11, this, posX + (mirrored ? -59 : 59), offsetY - 45, baseY);
						}
						break;
				}

				break;
			}
			case 16:
				game.player.targetIndex = (byte) GameUtils.randomBelow(game.player.monsters.length);
				// Loops until a non-null enemy is picked, so the enemies array must hold at least
				// one entry or this never ends.
				while (game.player.monsters[game.player.targetIndex] == null)
				{
					game.player.targetIndex = (byte) GameUtils.randomBelow(game.player.monsters.length);
				}
				spawnEffect((byte) 17, this, game.player.monsters[game.player.targetIndex].posX, game.player.monsters[game.player.targetIndex].bodyTop - game.player.monsters[game.player.targetIndex].bodyBottom - 40, game.player.monsters[game.player.targetIndex].baseY + 5);
				break;

			case 18:
				if (target.superArmor == 0)
				{
					EventTable.startSlide(target);
				}
				game.player.spawnHitEffect(this, target, 1);
				break;
			case 30:
				// Counter 0 while not in hit stop is the grab frame, where the target is pinned
				// 20 px in front of this fighter.
				if (counter != 0 || isKnockedDown)
				{
					// Set 0 strikes once on counter 9. The other sets strike on 3, 7 and 15. The
					// target shakes by +1 on the strike frame and -1 on the next.
					if (variant == 0 ? counter == 9 : counter == 3 || counter == 7 || counter == 15)
					{
						System.out.println("执行伤害");
						game.player.resolveAttack(this, target);
						target.offsetY+=1;

					} else if (variant == 0 ? counter == 10 : counter == 4 || counter == 8 || counter == 16)
					{
						target.offsetY-=1;
					} else if (counter == this.frameTable[this.state].length - 1)
					{
						game.player.resolveAttack(this, target);
						EventTable.knockBack(target, (byte) 4, -1, 3, -18, 1, -6);
						target.hitType = -2;
					}
				} else
				{
					target.posX = (mirrored ? posX - 20 : posX + 20);
					target.offsetY = (offsetY - 21);
					target.baseY = (baseY - 1);
				}
			// Case 30 falls through to here, which only breaks.
			default:
				break;
		}


		switch (target.hitType)
		{
			case 8:
				target.hasHurtBox = false;
				target.counter = 1;

				// Under counter 6 visible flips with the counter's parity, from 6 to 10 it
				// stays false, and from 11 the hit lands and the type resets to -1.
				if (counter < 6)
				{
					if (counter % 2 == 1)
					{
						target.visible = false;
					} else
					{
						target.visible = true;
					}
					target.hasHurtBox = false;
				} else if (counter < 11)
				{
					target.visible = false;
					target.hasHurtBox = false;
				} else
				{
					target.visible = true;
					target.hitType = -1;
					game.player.resolveAttack(this, target);
					EventTable.knockBack(target, (byte) 4, -4, 3, -18, 1, -6);
				}
				break;
		}
	}
}
