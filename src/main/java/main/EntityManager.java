package main;

import javax.microedition.lcdui.Image;

import unnamed.Util;

public class EntityManager {

	// the game instance
	Game game;
	
	// the character objects
	Character[] entities;

	// creates the character slots once and initializes every slot with the given sprite data
	public void initEntities(Game game, byte slotCount, Image[] sprites, short[] spriteWidths, short[][] spriteMetrics, short[] frameSpans, short[] collisionData) {
		this.game = game;
		
		// initialize the character array
		if (entities == null) {
			// The array is created only on the first call. Later calls keep its length even if
			// slotCount differs.
			entities = new Character[slotCount];
		}
		
		// then fill the whole array with objects
		for (int e = 0; e < entities.length; e++) {
			if (null == entities[e]) {
				entities[e] = new Character(this.game);
			}
			// init runs on every slot on every call, including slots created earlier.
			entities[e].init(sprites, spriteWidths, spriteMetrics, frameSpans, collisionData);
		}
	}
	
	// activates the first unused entity of the given kind, copying properties from the source character
	public void spawn(byte kindID, Character source, int xPosition, int height, int yPosition) {
		
		// search for the first unused character in the array
		for (int e = 0; e < entities.length; e++) {
			// Takes the first free slot. When all slots are in use, the spawn is dropped without
			// notice.
			if (!entities[e].inUse) {
				
				// make the new entity visible
				entities[e].visible = true;

				// copy all of this entity's necessary properties
				entities[e].kind = kindID;
				entities[e].leftFacing = source.leftFacing;
				entities[e].animationIndex = 0;
				entities[e].spriteSpans = source.spriteSpans;
				entities[e].spriteSet = source.spriteSet;
				entities[e].poseOverride = source.poseOverride;
				// Kind 13 keeps whatever actionState the slot last held. Other kinds take column
				// 13 of the source's pose row.
				if (entities[e].kind != 13) {
					entities[e].actionState = (byte) entities[e].spriteSpans[entities[e].poseOverride][13];
				}
				
				// mark the entity as used
				entities[e].inUse = true;
				entities[e].rechargeable = true;
				entities[e].fightID = source.fightID;
				
				entities[e].setPosition(xPosition, height, yPosition);
				
				if (entities[e].kind == 11) {
					entities[e].speedX = 10;
					// Kind 11 moves 10 per tick in its facing direction, with a random depth drift
					// from Util.randomBetween(-5, 5).
					entities[e].driftY = (byte) Util.randomBetween(-5, 5);
				} else if (entities[e].kind == 14) {
					// Kind 14 takes facing and perspective from the hero. The perspective later
					// indexes hero.effectSlots.
					entities[e].leftFacing = game.world.hero.towardLeft;
					entities[e].perspective = game.world.hero.spawnSlot;
				}
				
				// update the entity's collision box, sprite and vertical offset
				entities[e].updateBox();
				entities[e].updateSprite();
				// downOffset is set from frame 0 before the first update, so the first drawn frame
				// already has it.
				entities[e].downOffset = game.world.wildThings[entities[e].kind][entities[e].animationIndex][0];
				
				// add this entity to the scene and the world
				game.scene.sprites.add(entities[e]);
				game.world.sprites.add(entities[e]);
				break;
			}
		}
	}

	// performs all movement and special actions for all active entities and removes finished entities
	public void updateAll() {

		for (int e = 0; e < entities.length; e++) {
			if (entities[e].inUse) {
				
				if (entities[e].kind == 7) {
				
					// keep the entity beside the hero and drain the hero's hit points every 20 ticks
					entities[e].setPosition((game.world.hero.xPosition + (entities[e].leftFacing ? 16 : -16)), game.world.hero.height+5, (game.world.hero.yPosition+1));
					// Drains 10 hp whenever chargeTicks is a multiple of 20, including 0.
					if (game.world.hero.chargeTicks % 20 == 0) {
						game.world.hero.hp -= 10;
						Effects.refresh(game.world.hero);
					}
					
				}

				// advance the entity if it is not paused
				if (!entities[e].animationHold) {
					
					// Frame rows hold: column 0 the vertical offset, column 1 the horizontal step,
					// column 2 the depth (or, for kind 14, height) step. Rows of length 1 fall to
					// the per-kind movement below.
					if (entities[e].animationIndex < game.world.wildThings[entities[e].kind].length) {

						// add to the base coordinate the proper values
						if (game.world.wildThings[entities[e].kind][entities[e].animationIndex].length > 1 && !entities[e].animationHold) {

							// move the entity in the direction it faces
							if (entities[e].leftFacing) {
								// Facing left adds column 1, facing right subtracts it.
								entities[e].xPosition += game.world.wildThings[entities[e].kind][entities[e].animationIndex][1];
							} else {
								entities[e].xPosition -= game.world.wildThings[entities[e].kind][entities[e].animationIndex][1];
							}

							if (entities[e].kind == 14) {
								entities[e].height += game.world.wildThings[entities[e].kind][entities[e].animationIndex][2];
								
								// once the entity reaches the ground
								if (entities[e].height >= 0) {
									
									entities[e].height = 0;
									entities[e].animationIndex = 0;

									// clear the hero's trigger for this slot and turn the entity into kind 15
									game.world.hero.triggered[game.world.hero.effectSlots[entities[e].perspective][0]-1] = false;
									entities[e].kind = 15;
									entities[e].actionState = 108;
									game.scene.setState(1);
								}
							} else {
								entities[e].yPosition += game.world.wildThings[entities[e].kind][entities[e].animationIndex][2];
							}
							
						} else {
							if (entities[e].kind == 17) {
								entities[e].setPosition(game.world.fighters[game.world.fightIndex].xPosition, game.world.fighters[game.world.fightIndex].bodyTop-game.world.fighters[game.world.fightIndex].bodyBottom-40, game.world.fighters[game.world.fightIndex].yPosition+5);
							} else if (entities[e].kind == 11) {
								entities[e].xPosition += (entities[e].leftFacing ? -entities[e].speedX : entities[e].speedX);
								entities[e].yPosition += entities[e].driftY;
							}
							
						}
						
						// set the entity's y-offset and advance to the next frame
						entities[e].downOffset = game.world.wildThings[entities[e].kind][entities[e].animationIndex][0];
						// The index is advanced after the row is read. Once it equals the row
						// count, the next tick runs the end-of-animation switch.
						entities[e].animationIndex++;
					} else {
						switch (entities[e].kind) {

							case 6:
								
								// put the owning fighter into action 6 at the entity's position
								game.world.fighters[entities[e].fightID].setAction((byte) 6, false, true);
								game.world.fighters[entities[e].fightID].setPosition(entities[e].xPosition, entities[e].height, entities[e].yPosition);
								
								despawn(e);
									
								break;
									
							case 7:
								
								// restart the animation
								entities[e].animationIndex = 0;
								break;
								
							case 15:
								
								if (game.world.hero.effectCharges > 0) {

									// spawn every effect that is not triggered
									for (int d = 0; d < game.world.hero.triggered.length; d++) {

										if (!game.world.hero.triggered[d]) {
											// Effect IDs are one-based: trigger index d spawns
											// effect d+1.
											game.world.hero.spawnEffect((byte) (d+1));
										}
									}
								}
								
								// free the hero's slot used by this entity
								game.world.hero.effectSlots[entities[e].perspective][0] = 0;
								
								// remove the entity from the game
								despawn(e);

								break;
								
							case 17:
								despawn(e);
								break;
								
							// despawn entities that do not need to stay on the map
							default:
								despawn(e);
								break;
						}
					}
					
				} else {
					// A held entity counts entityLifetime up to animationLength, then resumes and
					// clears the world's entity flag.
					if (entities[e].entityLifetime < entities[e].animationLength) {
						entities[e].entityLifetime++;
					} else {
						entities[e].animationHold = false;
						entities[e].entityLifetime = 0;
						entities[e].animationLength = 0;
						
						// reset the world's entity flag
						game.world.entityFlag = false;
					}
				}

				// update the character and its collision box
				entities[e].updateBox();
				entities[e].updateSprite();
			}
		}
	}

	// performs collision checks for all active entities and applies the hits they produce on the given character
	public void collide(Character target) {
		for (int e = 0; e < entities.length; e++) {

			// only check active entities
			if (entities[e].inUse) {

				// check for collision with the character
				if (entities[e].vulnerable && target.contactable && !target.contactBlocked
						&& Util.collides(entities[e].xLeft, entities[e].xTop, entities[e].xRight, entities[e].xBottom, entities[e].yPosition-entities[e].yRadius, entities[e].yPosition+entities[e].yRadius,
						         target.bodyLeft, target.bodyTop, target.bodyRight, target.bodyBottom, target.yPosition-target.yRadius, target.yPosition+target.yRadius)
						&& entities[e].rechargeable) {

					if (target.remaining == 102) {
						game.world.fighters[game.world.current].queuePending();
						target.remaining = -2;
					}

					// the entity cannot hit again until it is recharged
					entities[e].rechargeable = false;
					
					// if the character is not held, turn it toward the entity
					if (target.frameHold == 0) {
						if (entities[e].leftFacing) {
							target.leftFacing = false;
						} else {
							target.leftFacing = true;
						}
					}
					
					// store the entity's action in the character
					target.remaining = entities[e].actionState;
					
					// refer to the action to determine how the character is hit
					switch (target.remaining) {
						
						case 100:

							game.world.applyContact(entities[e], target);
							
							// switch the entity to kind 2
							entities[e].kind = 2;
							entities[e].animationIndex = 0;

							// freeze the character at the entity's position
							target.setPosition(entities[e].xPosition, entities[e].height, (entities[e].yPosition-1));
							target.setAction((byte) 3, false, false);
							
							// the entity now carries the character along
							entities[e].holdingTarget = true;

							// While holdingTarget is set, the carry code below repositions the
							// character on every call.
							game.world.applyContact(entities[e], target, 1, 1, 1);
							
							break;
							
						case 101:

							game.world.applyContact(entities[e], target);

							// switch the entity to kind 5 at the character's position
							entities[e].kind = 5;
							// The entity becomes kind 5 at height -30 over the character.
							entities[e].setPosition(target.xPosition, -30, target.yPosition);
							entities[e].animationIndex = 0;

							// freeze the character and inflict the damage
							target.remaining = 102;
							target.setAction((byte) 3, false, false);
							game.world.applyContact(entities[e], target, 1, 1, 1);

							break;
							
						case 103:
							
							// Only one charge at a time. While the hero is already charging, this
							// hit does nothing, yet the entity has already been discharged above.
							if (!game.world.hero.charging) {

								// set up the hero status to indicate charging
								game.world.hero.slot = entities[e].fightID;
								game.world.hero.charging = true;

								// switch the entity to kind 7
								entities[e].kind = 7;
								entities[e].actionState = -2;
								
								target.remaining = 104;
								
								// place the entity beside the character
								entities[e].setPosition(target.xPosition + (entities[e].leftFacing ? 16 : -16), target.height+5, target.yPosition+1);
								game.world.applyContact(entities[e], target);
								
								Effects.refresh(target);
								
								// freeze the character and lock it
								target.setAction((byte) 3, false, true);

							}

							break;
							
						case 105:
							game.world.applyContact(entities[e], target);
							Effects.refresh(target);
							Effects.nudge(target, (byte) 4, -4, 3, -18, 1, -6);
							break;
							
						case 106:
							game.world.applyContact(entities[e], target);
							Effects.refresh(target);
							game.world.applyContact(entities[e], target, 1, 1, 1);
							break;
							
						case 107:
							game.world.applyContact(entities[e], target);
							Effects.refresh(target);
							Effects.nudge(target, (byte) 4, -4, 3, -18, 1, -6);
							break;
							
						case 108:
							game.world.applyContact(entities[e], target);
							if (target.frameHold == 0) {
								Effects.nudge(target, (byte) 4, -5, 4, -28, 1, -6);
							}
							
							game.world.applyContact(entities[e], target, 1, entities[e].spriteSpans[entities[e].poseOverride][6], entities[e].spriteSpans[entities[e].poseOverride][6]-1);
							
							break;
							
						case 109:

							// Action 109 re-arms at once, so this entity can hit on every call
							// while it overlaps.
							entities[e].rechargeable = true;

							game.world.applyContact(entities[e], target);

							// freeze the character
							if (target.frameHold == 0) {
								target.setAction((byte) 3, false, true);
							}

							game.world.applyContact(entities[e], target, 2, entities[e].spriteSpans[entities[e].poseOverride][6], 0);

							break;

						default:
							
							break;
					}	

					// Runs for every hit, including actions not listed above.
					game.world.applyContact(entities[e], target, 0);
				}
				
				// based on the entity's action, update its position or recharge it
				switch (entities[e].actionState) {
				
					case 101:
						// After frame 26, action 101 homes toward the character using
						// computeOffset with 10.
						if (entities[e].animationIndex > 26) {
							int[] positions = game.world.computeOffset(10, target.xPosition, target.yPosition, entities[e].xPosition, entities[e].yPosition);
							entities[e].xPosition += positions[0];
							entities[e].yPosition += positions[1];
						}
						break;
						
					case 109:
						entities[e].rechargeable = true;
						break;

					default:
						
						break;
				}
				
				// keep a character in state 102 frozen
				switch (target.remaining) {

					case 102:
						target.setAction((byte) 3, false, true);
						break;

					default:
						
						break;
				}
				
				// carry the character along with the entity
				if (entities[e].holdingTarget) {
					
					target.setAction((byte) 3, false, false);
					
					// move the character around the entity every frame
					switch (entities[e].animationIndex % 4) {
					case 0:
						target.setPosition(entities[e].xPosition, entities[e].height-10, (entities[e].yPosition-1));
						break;
					case 1:
						target.setPosition(entities[e].xRight, entities[e].height-10, (entities[e].yPosition+1));
						break;
					case 2:
						target.setPosition(entities[e].xPosition, entities[e].height-10, (entities[e].yPosition+1));
						break;
					case 3:
						target.setPosition(entities[e].xLeft, entities[e].height-10, (entities[e].yPosition-1));
						break;
					}
					
					// once the animation has ended
					if (entities[e].animationIndex >= game.world.wildThings[entities[e].kind].length) {
						
						// release the character and switch the entity to kind 3
						entities[e].holdingTarget = false;
						entities[e].kind = 3;
						entities[e].animationIndex = 0;

						// The character is released at the entity's edge on the side it faces.
						target.xPosition = entities[e].leftFacing ? entities[e].xLeft : entities[e].xRight;
						
						// knock the character back
						Effects.nudge(target, (byte) 11, -15, 4, -22, 1, -6);
						
					}
				}
			}
		}
	}

	// clears the entity slots and removes the entities from the world
	public void clearAll() {
		for (int e = 0; e < entities.length; e++) {
			if (entities[e] != null) {
				
				// free the slot
				entities[e].inUse = false;
				
				// make the entity invisible
				entities[e].visible = false;

				// reset the animation
				entities[e].animationIndex = 0;
				
				// remove the entity from the scene and the world
				game.scene.sprites.remove(entities[e]);
				game.world.sprites.remove(entities[e]);
			}
		}
	}
	
	private void despawn(int index) {

		// free the slot
		entities[index].inUse = false;
		entities[index].visible = false;
		// actionState -2 matches no hit case, so a freed slot cannot hurt anything.
		entities[index].actionState = -2;
		entities[index].animationIndex = 0;

		// remove the entity from the scene and the world
		game.scene.sprites.remove(entities[index]);
		game.world.sprites.remove(entities[index]);

	}
}
