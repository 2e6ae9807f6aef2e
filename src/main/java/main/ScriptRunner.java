/*
 * Runs two data-driven script systems: fight-scene scripts held in scripts and filled by
 * loadScene, and altScripts, whose triggers test the hero's cell area, lastKey, or
 * cityMap.hitIndex together with a pending tap. Each script is an array of steps, and element 0 of
 * a step picks its kind; the first step is the trigger. beginScript and beginAltScript set the
 * step index to 0 and advance at once, so that header step never runs as an action. The advance
 * methods enter a step and perform its one-time effect, recursing straight through steps that
 * finish at once. update and updateAlt run each frame to poll the waiting step or, when idle, to
 * scan for the first script that is not done and whose trigger holds. A finished script sets its
 * bit in doneMask for the chapter and wave, or in altDoneMask for lastKey, and calls copyEnergy;
 * scripts that stop early leave the bit clear, and loadScene must run before update because it
 * supplies scripts and texts.
 */
package main;

import unnamed.GameUtils;
import unnamed.Input;
import unnamed.ObjectList;
import unnamed.SceneLoader;

public final class ScriptRunner {
    GameState scene;
    /**
     * Text pool for the fight scripts, indexed by argument 1 of a text step; alt text steps use
     * the same array.
     */
    String[] texts;
    byte[][] npcSpawns; byte[][] flags;
    /**
     * Alt scripts indexed as [script][step][argument], with argument 0 selecting the step kind.
     */
    byte[][][] altScripts;
    short[][] sceneData;
    /**
     * Fight scripts indexed as [script][step][argument]; step 0 of each script is its trigger
     * header.
     */
    short[][][] scripts;
    short[][] exits;
    /**
     * True while a fight script is stepping; update then polls the current step instead of
     * scanning triggers.
     */
    boolean running;
    /**
     * Set when advanceScript reaches the end of a script and cleared at the start of every scan,
     * so the scan stops after a script that finished within beginScript.
     */
    private boolean completed;
    private byte scriptIndex;
    private byte stepIndex;
    /* completed-script bitmask per chapter and stage (18 × 11) */
    int[][] doneMask = new int[18][11];
    byte lastKilledId = -1;
    /**
     * Set while a kind-13 trigger has matched but is held back by energy; cleared when that script
     * starts and by alt step 20.
     */
    boolean waiting;
    boolean atExit;
    /**
     * Written only by alt step 25: argument 0 sets it true, and any other value sets it false.
     */
    boolean enabled = true;
    /**
     * Static, so a single flag is shared by every ScriptRunner; it is true while an alt script is
     * stepping.
     */
    public static boolean scriptActive;
    /**
     * Set by advanceAlt when an alt script runs to its end, so the trigger scan stops after that
     * script.
     */
    private boolean interrupted;
    /**
     * Set by fight step 24 so that a position trigger does not restart while the actor is still
     * inside its area.
     */
    private boolean triggered;
    private byte altScriptIndex;
    private byte altStepIndex;

    /* completed alt-script bitmask per exit target */
    int[] altDoneMask = new int[18];
    /**
     * True while the hero's cells overlap the area of any kind-14 trigger scanned, whatever
     * direction it faces; cleared by the first kind-14 trigger that does not overlap.
     */
    boolean blocked;
    /**
     * Countdown loaded by alt step 19 and polled by updateAlt until it reaches 0.
     */
    private byte waitFrames;
    /**
     * Area and facing rule copied from a kind-14 trigger, then checked again by alt step 15 on
     * every frame.
     */
    private byte targetX1;
    private byte targetY1;
    private byte targetX2;
    private byte targetY2;
    private byte triggerSide;
    private byte triggerDirection;
    /**
     * Set by runCommand; nothing shown here clears it.
     */
    boolean stopped;
    
    /**
     * Frames left in a camera pan. Starting at -1 keeps the pan steps idle until setMoveTarget
     * gives a positive count.
     */
    private byte framesLeft = -1;
    /**
     * Per-frame camera offsets for the pan; they are shared by fight step 12 and alt step 10.
     */
    private int offsetX = 0;
    private int offsetY = 0;
    /**
     * Chooses the axis for alt step 12: true moves baseY and false moves posX.
     */
    private boolean verticalMove;
    /**
     * Hero body box in 24-pixel cells, refreshed by captureArea.
     */
    private short leftCell;
    private short rightCell;
    private short topCell;
    private short bottomCell;
    /**
     * Per-frame walk deltas for fight steps 10 and 11, worked out when the step is entered.
     */
    private short stepX;
    private short stepY;



    byte[] levelLimits = new byte[] {9, 12, 19, 23, 30, 31, 37, 39,
    		42, 49, 51, 54, 57, 57, 58, 58, 58, 58};
    /**
     * Set to 0 by the load commands in runCommand and alt step 17.
     */
    byte mode;

	public ScriptRunner(GameState scene) {
		this.scene = scene;
	}

	
	/**
	 * Builds the data path from chapter and wave, then keeps the parsed arrays and nulls the
	 * loader's static fields so the loader no longer holds them. doneMask is not reset here, so
	 * scripts already finished for this chapter and wave stay finished after a reload.
	 */
	public final void loadScene() {
		SceneLoader.load("/fightscene/datas/" + scene.chapter + "/e"+scene.wave+".data");
        texts = SceneLoader.texts;
        sceneData = SceneLoader.sceneData;
        exits = SceneLoader.exits;
		scripts = SceneLoader.scripts;
		scene.menu.reset();

		SceneLoader.texts = null;
		SceneLoader.sceneData = null;
		SceneLoader.extraTable = null;
		SceneLoader.exits = null;
		SceneLoader.scripts = null;
	}

	/**
	 * The index starts at 0 and advanceScript increments it at once, so the first action run is
	 * step 1 and step 0 acts only as the trigger.
	 */
	private void beginScript(Hero2 actor, int index) {
		// handleControls, which ends a walk once the keys are let go, is skipped while a script
		// runs, so a walk the keys started ends here.
		if (actor.state == 1 || actor.state == 24) {
			actor.setState((byte) (actor.state == 1 ? 0 : 23), false, true);
		}
		scriptIndex = (byte) index;
		stepIndex = 0;
		running = true;
		advanceScript(actor);
	}

	/**
	 * Called each frame. While a script runs, it polls the current step and advances once that
	 * step's wait condition holds. Otherwise it scans the scripts in index order and starts the
	 * first one that is not done and whose trigger matches.
	 */
	public final void update(Hero2 actor) {
		if (running) {
			boolean advance = false;
			// Kinds 1, 2, 9, 15 and 22 advance on the frame after they are entered. Other kinds
			// wait on a flag, an animation or a counter. Any kind not listed here blocks until
			// something outside this class changes the state.
			switch (scripts[scriptIndex][stepIndex][0]) {
			case 1:
				advanceScript(actor);
				break;
			case 2:
				advanceScript(actor);
				break;
			case 3:
				if (!scene.context.messageShown)
					advance = true;
				break;
			case 4:
				if (!scene.context.switchingForm)
					advance = true;
				break;
			case 7:
				if (scripts[scriptIndex][stepIndex][3] == 1) {
					// Argument 3 set to 1 makes the camera follow the actor, offset by 320 and 180
					// as in every focusOn call here.
					scene.screen.focusOn(actor.posX - 320, actor.baseY - 180);
				}
				// Waits until the animation counter reaches the last frame of the current state's
				// frame table.
				if (actor.counter >= actor.frameTable[actor.state].length - 1)
					advance = true;
				break;
			case 8:
				if (scripts[scriptIndex][stepIndex][3] == 1) {
					scene.screen.focusOn(
							scene.menu.characters[scripts[scriptIndex][stepIndex][4]].posX - 320,
							scene.menu.characters[scripts[scriptIndex][stepIndex][4]].baseY - 180);
				}
				// The same end-of-animation wait as kind 7, applied to the menu character indexed
				// by argument 4.
				if (scene.menu.characters[scripts[scriptIndex][stepIndex][4]].counter >= scene.menu.characters[scripts[scriptIndex][stepIndex][4]].frameTable[scene.menu.characters[scripts[scriptIndex][stepIndex][4]].state].length - 1)
					advance = true;
				break;
			case 9:
				advanceScript(actor);
				break;
			case 10:
				// stepX and stepY come from integer division in advanceScript, so any remainder is
				// lost. Moving 100 pixels over 3 frames gives 33 per frame and stops at 99.
				if (scene.context.moveFrames > 0) {
					actor.posX += stepX;
					actor.baseY += stepY;
					if (scripts[scriptIndex][stepIndex][7] == 1) {
						scene.screen.focusOn(actor.posX - 320, actor.baseY
								- 180);
					}
					scene.context.moveFrames--;
					if (scene.context.moveFrames <= 0) {
						stepX = 0;
						stepY = 0;
						// When the walk ends, the actor is set back to state 0 before the script
						// moves on.
						actor.setState((byte) 0, false, true);
						advance = true;
					}
				}
				break;
			case 11:
				if (scene.context.moveFrames > 0) {
					scene.menu.characters[scripts[scriptIndex][stepIndex][8]].posX += stepX;
					scene.menu.characters[scripts[scriptIndex][stepIndex][8]].baseY += stepY;
					if (scripts[scriptIndex][stepIndex][7] == 1) {
						scene.screen.focusOn(scene.menu.characters[scripts[scriptIndex][stepIndex][8]].posX - 320,
								scene.menu.characters[scripts[scriptIndex][stepIndex][8]].baseY - 180);
					}
					scene.context.moveFrames--;
					if (scene.context.moveFrames <= 0) {
						stepX = 0;
						stepY = 0;
						scene.menu.characters[scripts[scriptIndex][stepIndex][8]].setState((byte) 0, false, true);
						advance = true;
					}
				}
				break;
			case 12:
				// framesLeft counts down from setMoveTarget, and each frame adds the stored offset
				// to the camera.
				if (framesLeft > 0) {
					scene.screen.focusOn(scene.screen.cameraX + offsetX, scene.screen.cameraY + offsetY);
					framesLeft--;
					if (framesLeft <= 0) {
						advance = true;
					}
				}
				break;
			case 15:
				advanceScript(actor);
				break;
			case 16:
				// Step 16 reset alpha to 0, and this waits until it reaches 255.
				if (scene.alpha == 255)
					advance = true;
				break;
			case 17:
				if (!scene.context.fadingOut)
					advance = true;
				break;
			case 20:
				break;
			case 22:
				advanceScript(actor);
				break;
			case 25:
				// Branch step: if energy exceeds argument 1, it jumps to step argument 2. The
				// index is lowered by one because advanceScript increments it first, so a target
				// of 5 sets 4 and then lands on 5.
				if (scene.energy > scripts[scriptIndex][stepIndex][1]) {
					stepIndex = (byte) scripts[scriptIndex][stepIndex][2];
					stepIndex--;
				}
				advance = true;
				break;
			default:
				break;
			}
			if (advance)
				advanceScript(actor);
		} else {
			completed = false;
			// Every script index has one bit in an int, so indices 0 to 31 get distinct bits.
			for (int i = 0; i < scripts.length; i++) {
				if ((doneMask[scene.chapter][scene.wave] & (1 << i)) == 0
						&& scripts[i].length > 0) {
					switch (scripts[i][0][0]) {
					case 0:
						// Kind 0 starts as soon as the current wave equals argument 1.
						if (scripts[i][0][1] == scene.wave) {
							beginScript(actor, i);
						}
						break;
					case 13:
						// The lastKilledId field starts at -1; Fighter sets it to the spriteId of the last
						// monster killed, so this matches a character of that kind.
						if (scene.menu.characters[scripts[i][0][1]].spriteId == lastKilledId) {
							// Starts at once when argument 3 is below energy; otherwise the script
							// waits on the countdown below.
							if (scripts[i][0][3] < scene.energy) {
								waiting = false;
								beginScript(actor, i);
								break;
							} else {
								if (scene.energy > 4) {
									scene.menu.skipRequested = true;
								}
								waiting = true;
								// The countdown lives in the loaded script data itself. It goes
								// down once per scan unless screenId is 18, so a starting value
								// of 20 fires after 30 decrements. It resets only when the scene
								// is reloaded.
								if (scripts[i][0][2] <= -10) {
									waiting = false;
									beginScript(actor, i);
								} else if (scene.screenId != 18) {
									scripts[i][0][2]--;
								}
							}
						}
						break;
					case 23:
						// Passing the actor's position twice makes each span a single pixel. The
						// test becomes actor.posX in [s1, s3) and actor.baseY in [s2, s4), using pixels
						// rather than cells.
						if (overlaps(actor.posX,
								actor.posX, actor.baseY,
								actor.baseY, scripts[i][0][1],
								scripts[i][0][2],
								scripts[i][0][3],
								scripts[i][0][4])) {
							// triggered blocks a restart after step 24 stopped this script, and it
							// rearms once the actor is outside the area.
							if (!triggered) {
								beginScript(actor, i);
							}
						} else {
							triggered = false;
						}
						break;
					default:
						break;
					}
					// Once a script has started or finished, the scan stops, so at most one script
					// starts per frame.
					if (running || completed) break;
				}
			}
		}
	}

	/**
	 * Moves to the next step and runs that step's entry action. Past the last step, it sets the
	 * script's done bit, stops, and copies energy. Kinds 20, 19, 6, and 5 always recurse at once,
	 * and kinds 4, 10, 11, 12 and 18 do so in their immediate cases. A run of such steps is
	 * entered within one call.
	 */
	private void advanceScript(Hero2 actor) {
		stepIndex++;
		if ((stepIndex) == scripts[scriptIndex].length) {
			doneMask[scene.chapter][scene.wave] |= 1 << (scriptIndex);
			running = false;
			completed = true;
			scene.copyEnergy();
			return;
		}
		switch (scripts[scriptIndex][stepIndex][0]) {
		case 22:
			// Entry for kind 22 only sets these flags; update moves on by the next frame.
			scene.context.levelUpPending = true;
			scene.player.tierUpPhase = 1;
			scene.alpha = 0;
			scene.player.tierUpTick = 0;
			break;
		case 9:
			// Shows bubble argument 1 above menu character argument 2, 70 pixels over its baseY.
			scene.player.addBubble(scripts[scriptIndex][stepIndex][1],
					0,
					scene.menu.characters[scripts[scriptIndex][stepIndex][2]].posX,
					scene.menu.characters[scripts[scriptIndex][stepIndex][2]].baseY - 70);
			scene.context.animationOn = true;
			break;
		case 2:
			scene.context.startText(texts[scripts[scriptIndex][stepIndex][1]],
					(byte) scripts[scriptIndex][stepIndex][2]);
			scene.context.locked = true;
			break;
		case 1:
			// Shows a bubble above the actor, 50 pixels up for spriteId 0 and 80 for any other.
			scene.player.addBubble(scripts[scriptIndex][stepIndex][1],
					0,
					actor.posX,
					actor.baseY - (actor.spriteId == 0 ? 50 : 80));
			scene.context.animationOn = true;
			break;
		case 20:
			// Shows or hides menu character argument 1, then continues at once, so update never
			// rests on this kind.
			scene.menu.characters[scripts[scriptIndex][stepIndex][1]].visible = (scripts[scriptIndex][stepIndex][2] != 0);
			advanceScript(actor);
			break;
		case 10:
			// Argument 5 equal to 2 faces the actor mirrored; argument 4 is the animation state
			// used during the walk.
			if(scripts[scriptIndex][stepIndex][5] == 2) {
				actor.mirrored = true;
			} else {
				actor.mirrored = false;
			}
			actor.setState((byte) scripts[scriptIndex][stepIndex][4], false,
					true);
			// Argument 6 is cast to byte, so values above 127 wrap to negative and take the
			// instant-placement path.
			scene.context.moveFrames = (byte) scripts[scriptIndex][stepIndex][6];
			if (scene.context.moveFrames <= 0) {
				// With no duration, the actor is placed from arguments 1, 2 and 3 and the script
				// continues within this call.
				actor.setPosition(scripts[scriptIndex][stepIndex][1],
						scripts[scriptIndex][stepIndex][2],
						scripts[scriptIndex][stepIndex][3]);
				if (scripts[scriptIndex][stepIndex][7] == 1) {
					scene.screen.focusOn(actor.posX - 320, actor.baseY
							- 180);
				}
				advanceScript(actor);
			} else {
				// The walk aims at argument 1 for x and argument 3 for baseY; argument 2 plays no
				// part in the per-frame steps.
				stepX = (short) ((scripts[scriptIndex][stepIndex][1] - actor.posX) / scene.context.moveFrames);
				stepY = (short) ((scripts[scriptIndex][stepIndex][3] - actor.baseY) / scene.context.moveFrames);
			}
			break;
		case 11:
			// The same walk as kind 10, applied to menu character argument 8.
			if(scripts[scriptIndex][stepIndex][5] == 2) {
				scene.menu.characters[scripts[scriptIndex][stepIndex][8]].mirrored = true;
			} else {
				scene.menu.characters[scripts[scriptIndex][stepIndex][8]].mirrored = false;
			}
			scene.menu.characters[scripts[scriptIndex][stepIndex][8]].setState((byte) scripts[scriptIndex][stepIndex][4], false,
					true);
			scene.context.moveFrames = (byte) scripts[scriptIndex][stepIndex][6];
			if (scene.context.moveFrames <= 0) {
				scene.menu.characters[scripts[scriptIndex][stepIndex][8]].setPosition(scripts[scriptIndex][stepIndex][1],
						scripts[scriptIndex][stepIndex][2],
						scripts[scriptIndex][stepIndex][3]);
				if (scripts[scriptIndex][stepIndex][7] == 1) {
					scene.screen.focusOn(scene.menu.characters[scripts[scriptIndex][stepIndex][8]].posX - 320, scene.menu.characters[scripts[scriptIndex][stepIndex][8]].baseY
							- 180);
				}
				advanceScript(actor);
			} else {
				stepX = (short) ((scripts[scriptIndex][stepIndex][1] - scene.menu.characters[scripts[scriptIndex][stepIndex][8]].posX) / scene.context.moveFrames);
				stepY = (short) ((scripts[scriptIndex][stepIndex][3] - scene.menu.characters[scripts[scriptIndex][stepIndex][8]].baseY) / scene.context.moveFrames);
			}
        	break;
        case 19:
        	// Sets energy from argument 1 and continues at once.
        	scene.energy = (byte)scripts[scriptIndex][stepIndex][1];
	        advanceScript(actor);
	        break;
	    case 7:
            // Argument 2 equal to 2 mirrors the actor. The queued state in argument 1 is then
            // awaited by update until its animation ends.
            if (scripts[scriptIndex][stepIndex][2] == 2) {
				actor.mirrored = true;
			} else {
				actor.mirrored = false;
			}
	        actor.setPendingState((byte)scripts[scriptIndex][stepIndex][1]);
	        break;
        case 8:
            if (scripts[scriptIndex][stepIndex][2] == 2) {
				scene.menu.characters[scripts[scriptIndex][stepIndex][4]].mirrored =
						true;
			} else {
				scene.menu.characters[scripts[scriptIndex][stepIndex][4]].mirrored =
						false;
			}
            scene.menu.characters[scripts[scriptIndex][stepIndex][4]]
            		.setPendingState((byte)scripts[scriptIndex][stepIndex][1]);
		    break;
	    case 18:
	    	// Guard step: if energy equals argument 1, the script goes on. Otherwise it stops
	    	// without its done bit, so the trigger is checked again on later frames and the script
	    	// can start over.
	    	if (scripts[scriptIndex][stepIndex][1] == scene.energy) {
	    		advanceScript(actor);
	    	} else {
	    		running = false;
	    		if (scene.menu.skipRequested) {
	                scene.menu.skipRequested = false;
	            }
		        return;
	    	}
	    	break;
	    case 4:
	        // With argument 2 equal to 1, the switch waits for an effect and update advances once
	        // switchingForm clears; any other value switches at once and continues.
	        actor.pendingKind =
	        		(byte)scripts[scriptIndex][stepIndex][1];
	        if (scripts[scriptIndex][stepIndex][2] == 1) {
	            scene.player.spawnPlayerEffect(actor,
	            		actor.posX,
	            		actor.baseY,
	            		actor.baseY + 1);
	            scene.context.switchingForm = true;
	        } else {
	            scene.player.hero
	            		.switchActor(actor.pendingKind);
	            advanceScript(actor);
	        }
	        break;
	    case 5:
	        // Sets comboCount from argument 1, loads the matching effect frame, and continues.
	        actor.comboCount = (byte)scripts[scriptIndex][stepIndex][1];
	        scene.player.loadEffectFrame(actor.comboCount);
	        advanceScript(actor);
	        break;
	    case 21:
            // runCommand advances the script chosen by screenId itself, so running is cleared
            // afterwards and nothing further is polled.
            runCommand(scripts[scriptIndex][stepIndex][1], scripts[scriptIndex][stepIndex][2],
            		scripts[scriptIndex][stepIndex][3], actor);
            running = false;
            if (scene.menu.skipRequested) {
                scene.menu.skipRequested = false;
            }
	        return;
	    case 3:
	        // Argument 1 sets the dismiss keys, and update waits until messageShown becomes false.
	        scene.context.messageShown = true;
	        scene.context.dismissKeys =
	        		scripts[scriptIndex][stepIndex][1];
		    break;
        case 17:
    		// update waits until fadingOut clears.
    		scene.context.fadingIn = false;
    		scene.context.fadingOut = true;
            break;
        case 6:
            scene.changeState((byte)scripts[scriptIndex][stepIndex][1]);
		    advanceScript(actor);
	        break;
	    case 16:
		    // Pairs with the alpha check in update: alpha starts at 0 and the script waits for
		    // 255.
		    scene.alpha = 0;
		    scene.context.fadingIn = true;
		    break;
        case 12:
        	// Argument 1 is the x the view should centre on, so 320 is taken off before clamping
        	// to the scroll bounds.
        	int scrollX = scripts[scriptIndex][stepIndex][1] - 320;
            int clampedScrollX = GameUtils.clamp(scrollX, 0, scene.screen.boundWidth - scene.screen.viewWidth);

            int scrollY = scripts[scriptIndex][stepIndex][2] - 180;
            int clampedScrollY = GameUtils.clamp(scrollY, 0, scene.screen.boundHeight - scene.screen.viewHeight);

            // Per-frame camera offset: clamped target minus current position, divided by the
            // duration. For example, a target of 1000 clamps to 680 when the limit is 680. With the
            // camera at 200 and a duration of 10, it moves 48 per frame and ends at 680.
            int duration = (byte)scripts[scriptIndex][stepIndex][3];
        	// A duration of 0 or less jumps the camera and continues within the same call.
        	if (duration <= 0) {
        		scene.screen.focusOn(clampedScrollX, clampedScrollY);
        		advanceScript(actor);
        	} else {
        		setMoveTarget((clampedScrollX - scene.screen.cameraX) / duration,
        				(clampedScrollY - scene.screen.cameraY) / duration, (byte)duration);
            }
        	break;
        case 24:
		        // Stops without setting the done bit. Setting triggered keeps a position trigger
		        // from restarting until the actor leaves its area.
		        running = false;
		        triggered = true;
		        break;
		    default:
		        break;
		    }
		}
	 
	/**
	 * As in beginScript, step 0 is the trigger and the first action run is step 1.
	 */
	private void beginAltScript(Hero2 actor, int index) {
    	altScriptIndex = (byte)index;
        altStepIndex = 0;
        scriptActive = true;
        advanceAlt(actor);
	}

	/**
	 * Called each frame. The hero's cell box is refreshed first because both the polled steps and
	 * the trigger scan read it. While a script is active, the current step is polled and the
	 * method returns; otherwise the alt triggers are scanned.
	 */
	public final void updateAlt(Hero2 actor) {
        captureArea(actor);
        if (scriptActive) {
            boolean advance = false;
            // Kinds 1, 2, 3, 6, 20, 23, 25 and 26 advance on the next frame; the others wait on a
            // counter, a fade, the camera or the hero.
            switch (altScripts[altScriptIndex][altStepIndex][0]) {
            case 1:
                advance = true;
        		break;
            case 2:
                advance = true;
                break;
            case 3:
                advance = true;
                break;
            case 6:
                advance = true;
                break;
            case 10:
    	    	if (framesLeft > 0) {
    	            scene.screen.focusOn(scene.screen.cameraX + offsetX,
    	                    scene.screen.cameraY + offsetY);
    	            framesLeft--;
    	            if (framesLeft <= 0) {
    	                advance = true;
    	            }
    	        }
        		break;
            case 11:
                if (!scene.context.fadingOut)
                    advance = true;
                break;
            case 12:
            	boolean arrived = false;
            // Directions 0 and 1 test the vertical cell and 2 and 3 the horizontal one. The hero
            // has arrived once its box fits in a single cell on that axis and has reached or
            // passed the cell in argument 2.
            switch (actor.comboStep) {
            case 0:
            	arrived = (actor.bodyTop / 24)
                		== (actor.bodyBottom / 24)
                		&& (actor.bodyTop / 24)
                		<= (altScripts[altScriptIndex][altStepIndex][2]);
                break;
            case 1:
            	arrived = (actor.bodyTop / 24)
                		== (actor.bodyBottom / 24)
                		&& (actor.bodyTop / 24)
                		>= (altScripts[altScriptIndex][altStepIndex][2]);
                break;
            case 2:
            	arrived = (actor.bodyLeft / 24)
                		== (actor.bodyRight / 24)
                		&& (actor.bodyLeft / 24)
                		<= (altScripts[altScriptIndex][altStepIndex][2]);
                break;
            case 3:
            	arrived = (actor.bodyLeft / 24)
                		== (actor.bodyRight / 24)
                		&& (actor.bodyLeft / 24)
                		>= (altScripts[altScriptIndex][altStepIndex][2]);
                break;
            }
            if (arrived) {
                EventTable.updateStateByType(actor);
                advance = true;
            } else {
            	if (verticalMove) {
                // Steps 8 pixels vertically or 12 horizontally toward the target cell each frame,
                // and argument 3 equal to 1 makes the camera follow.
                actor.baseY += computeStep(actor, altScripts[altScriptIndex][altStepIndex][2]);
            	} else {
            		actor.posX += computeStep(actor, altScripts[altScriptIndex][altStepIndex][2]);
            	}
            	if (altScripts[altScriptIndex][altStepIndex][3] == 1) {
            		scene.screen.focusOn(actor.posX - 320, actor.baseY
            				- 180);
            	}
            }
        	break;
        case 15:
            // While the hero stays in the recorded area, and in the recorded direction unless
            // triggerSide is negative, this waits for tapPending. Leaving the area ends the script
            // without setting its done bit.
            if (overlaps(
            		leftCell, rightCell,
            		topCell, bottomCell,
            		targetX1, targetX2,
            		targetY1, targetY2)) {
                if ((triggerSide < 0) || (actor.comboStep == triggerDirection)) {
                    if (scene.context.tapPending) {
                        // If energy is at least argument 1, it jumps to step argument 2, lowered
                        // by one for the increment in advanceAlt. If not, the hero state is
                        // refreshed and the next step follows.
                        if (altScripts[altScriptIndex][altStepIndex][1]
                                <= scene.energy) {
                            scene.context.hasMount = false;
                            scene.context.tapPending = false;
                            scene.cityMap.talking = false;
                            scene.cityMap.talkStage = 0;
                            altStepIndex =
                        			altScripts[altScriptIndex][altStepIndex][2];
                            altStepIndex--;
                            advance = true;
                        } else {
                            scene.context.hasMount = false;
                            EventTable.updateStateByType(actor);
                            advance = true;
                        }
                    }
                    // While the hero is in the area and the facing rule holds, the step keeps
                    // waiting, so only leaving the area reaches the cleanup below.
                    break;
                }
            }
            // Bubbles with a nonzero slot 0 and slot 2 equal to -1 are cleared before the script
            // is dropped.
            for (int e = 0; e < scene.player.bubbles.length; e++) {
                if (scene.player.bubbles[e][0] != 0
                        && scene.player.bubbles[e][2] == -1) {
                    scene.player.bubbles[e][0] = 0;
                }
            }
            scene.context.hasMount = false;
            scene.cityMap.talking = false;
            scene.cityMap.talkStage = 0;
            scriptActive = false;
            return;
        case 13:
            // advanceAlt kind 13 sets speed to 5, so the step counts it down over 5 frames and
            // advances on the sixth.
            if (scene.context.speed > 0) scene.context.speed--;
            else advance = true;
            break;
        case 19:
        	if (waitFrames > 0) waitFrames--;
            else advance = true;
    		break;
        case 20:
	        advance = true;
	        break;
        case 23:
            advance = true;
            break;
        case 24:
            // The countdown decrements argument 1 in the loaded data, so a later run of this
            // script starts from 0 and advances at once.
            if (altScripts[altScriptIndex][altStepIndex][1] > 0) {
                altScripts[altScriptIndex][altStepIndex][1]--;
            } else advance = true;
            break;
        case 25:
            advance = true;
            break;
        case 26:
            advance = true;
            break;
        default:
            break;
        }
        if (advance) advanceAlt(actor);
        return;
    	}
    	interrupted = false;
    	captureArea(actor);
	    for (int i = 0; i < altScripts.length; i++) {
	        // altDoneMask is indexed by lastKey, so a finished alt script can run again under
	        // another exit target.
	        if ((altDoneMask[scene.lastKey] & (1 << i)) == 0
	            && altScripts[i].length > 0) {
	            switch (altScripts[i][0][0]) {
	                case 7:
	                    // Kind 7 starts when argument 1 equals lastKey.
	                    if (altScripts[i][0][1] == scene.lastKey) {
	                    	beginAltScript(actor, i);
	                    }
	                    break;
	                case 0:
	                    // Kind 0 needs the hero on cityMap.hitIndex equal to argument 1 and a tap
	                    // pending in this frame.
	                    if (altScripts[i][0][1] == scene.cityMap.hitIndex) {
	                        if (scene.context.tapPending) {
	                            EventTable.updateStateByType(actor);
	                            beginAltScript(actor, i);
	                        }
	                    }
	                    break;
	                case 22:
	                    // Kind 22 starts on any overlap of the hero's cells with the area from
	                    // arguments 1 to 4.
	                    if (overlaps(
	                    		leftCell, rightCell,
	                    		topCell, bottomCell,
	                    		altScripts[i][0][1],
	                    		altScripts[i][0][2],
	                    		altScripts[i][0][3],
	                    		altScripts[i][0][4])) {
	                    	beginAltScript(actor, i);
	                    }
	                    break;
	                case 14:
	                    if (overlaps(
	                    		leftCell, rightCell,
	                    		topCell, bottomCell,
	                    		altScripts[i][0][1],
	                    		altScripts[i][0][2],
	                    		altScripts[i][0][3],
	                    		altScripts[i][0][4])) {
		                    // A negative argument 5 accepts any facing; otherwise the hero's
		                    // comboStep must equal argument 6.
		                    if ((altScripts[i][0][5] < 0)
		                            || ((altScripts[i][0][5] >= 0)
		                            && (altScripts[i][0][6] == actor.comboStep))) {
		                        scene.context.hasMount = true;
		                        // When [7] is -1, no talk cue is started. Otherwise the walk
		                        // runs from [3] - 1 to [4].
		                        if (altScripts[i][0][7] != -1) {
		                            scene.cityMap.talking = true;
		                            scene.cityMap.npcType = altScripts[i][0][7];
		                            scene.cityMap.talkStage = 0;
		                            scene.cityMap.col
		                                    = (byte) (altScripts[i][0][3] - 1);
		                            scene.cityMap.row
		                                    = altScripts[i][0][4];
		                        }
		                        // The bounds are stored crosswise, so step 15's overlaps call gets
		                        // argument 1 as fromX, 2 as fromY, 3 as toX and 4 as toY, the same
		                        // as this test.
		                        targetX1 = altScripts[i][0][1];
		                        targetY1 = altScripts[i][0][3];
		                        targetX2 = altScripts[i][0][2];
		                        targetY2 = altScripts[i][0][4];
		                        triggerSide  = altScripts[i][0][5];
		                        triggerDirection = altScripts[i][0][6];
		                    	beginAltScript(actor, i);
		                    }
		                    blocked = true;
		                } else {
		                	blocked = false;
		                }
	                    break;
	                default:
	                        break;
	            }
	            if (scriptActive) break;
	            if (interrupted) break;
	        }
	    }
		// tapPending lasts only for the scan of the frame it was set in. While a script is active,
		// the early return leaves it set for step 15 to consume.
		scene.context.tapPending = false;
	}


	/**
	 * Moves to the next alt step and runs its entry action. Past the end, it sets the done bit
	 * under lastKey, marks the scan as interrupted and copies energy. Kinds 4, 5 and 18 always
	 * recurse at once, kinds 8 and 10 do so when their condition holds, and kind 17 advances
	 * before it applies its command.
	 */
	private void advanceAlt(Hero2 actor) {
		altStepIndex++;
    	if (altStepIndex == altScripts[altScriptIndex].length) {
    	        altDoneMask[scene.lastKey] |= 1 << altScriptIndex;
    	        scriptActive = false;
    	        interrupted = true;
    	        scene.copyEnergy();
		        return;
    	    }
    	    switch (altScripts[altScriptIndex][altStepIndex][0]) {
    	    case 3:
    	    	// Shows bubble argument 1 above the hero, 35 pixels over its baseY.
    	    	scene.player.addBubble(altScripts[altScriptIndex][altStepIndex][1],
    	                0,
    	                actor.posX,
    	                actor.baseY - 35);
    	    	scene.context.animationOn = true;
    	        break;
    	    case 2:
    	        // Shows bubble argument 2 above city NPC argument 1.
    	        scene.player.addBubble(altScripts[altScriptIndex][altStepIndex][2],
    	                0,
    	                scene.cityMap.npcs[altScripts[altScriptIndex][altStepIndex][1]].posX,
    	                scene.cityMap.npcs[altScripts[altScriptIndex][altStepIndex][1]].baseY - 35);
    	        scene.context.animationOn = true;
    	        break;
    	    case 19:
	            // Shows or hides NPC argument 3 and loads waitFrames from argument 2 for updateAlt
	            // to count down.
	            scene.cityMap.npcs[altScripts[altScriptIndex][altStepIndex][3]].visible =
	            		(altScripts[altScriptIndex][altStepIndex][1] != 0);
	            waitFrames = altScripts[altScriptIndex][altStepIndex][2];
	    		break;
    	    case 1:
    	        scene.context.startText(texts[altScripts[altScriptIndex][altStepIndex][1]],
    	        		(byte) altScripts[altScriptIndex][altStepIndex][2]);
    	        scene.context.locked = true;
    	        break;
    	    case 23:
    	        Actor item = new Actor();
    	        item.moveMode = altScripts[altScriptIndex][altStepIndex][1];
    	    // A moveMode of 18 adds argument 2 times 100 to actorCount and builds no item; in both
    	    // cases updateAlt advances on the next frame.
    	    if (item.moveMode == 18) {
		        scene.actorCount +=
		                altScripts[altScriptIndex][altStepIndex][2] * 100;
		        return;
		    }
		    if (GameState.categoryOf(item.moveMode) < 3) {
		        item.element =
		                altScripts[altScriptIndex][altStepIndex][3];
		        item.quality =
		                altScripts[altScriptIndex][altStepIndex][4];
		        // Item hp is encodeCard times 5 plus 6, so a value of 4 gives 26. Categories 3 and
		        // up get a flat 20.
		        item.hp = (short) ((scene.encodeCard(item.moveMode, item.quality) * 5) + 6);
		    } else {
		        item.hp = 20;
		    }
		    item.identified = true;
		    // Argument 2 is passed to addToInventory with the new item.
		    scene.addToInventory(item, altScripts[altScriptIndex][altStepIndex][2]);
		        return;
	        case 8:
	            // If energy equals argument 1, the script continues; otherwise it stops without
	            // its done bit and can trigger again.
	            if (altScripts[altScriptIndex][altStepIndex][1] == scene.energy) {
	                advanceAlt(actor);
	            } else {
	                scriptActive = false;
	            }
	            return;
	        case 25:
	            // Argument 0 enables key input, and any other value disables it.
	            enabled = altScripts[altScriptIndex][altStepIndex][1] == 0;
			    return;
	        case 17:
	        	// The arguments are read before advancing, as the step entered may itself advance
	        	// further.
	        	byte op
	            = altScripts[altScriptIndex][altStepIndex][1];
	            byte value
	            	= altScripts[altScriptIndex][altStepIndex][2];
	        	advanceAlt(actor);
	            // Op 0 starts load phase 5 with lastKey set to the value, op 1 starts load phase 4
	            // at that chapter with wave 0, and op 2 pushes the current screen and changes to
	            // the value.
	            switch (op) {
	    	    case 0:
		    		scene.paused = true;
		    		scene.finished = true;
		    		scene.alpha = 0;
		    		scene.loadPhase = 5;
		    		scene.lastKey = value;
		    		mode = 0;
			    	break;
			    case 1:
			    	scene.paused = true;
			    	scene.finished = true;
			    	scene.alpha = 0;
			        scene.loadPhase = 4;
			        scene.chapter = value;
			        scene.wave = 0;
		            break;
		        case 2:
		            if (value == 23) {
		                scene.resetSelection(scene.enemyTable, 5);
		            }
		            scene.screenStack.push(scene.screenId);
			        scene.changeState(value);
		            break;
		        default:
		            break;
	        	}
	            return;
	        case 13:
	            // Sets the hero's direction from argument 1 and makes updateAlt wait 5 frames
	            // through context.speed.
	            actor.comboStep = altScripts[altScriptIndex][altStepIndex][1];
	            EventTable.updateStateByType(actor);
	            scene.context.speed = 5;
	            return;
    		case 18:
	    	    // Sets energy from argument 1 and continues at once.
	    	    scene.energy = altScripts[altScriptIndex][altStepIndex][1];
	    	    advanceAlt(actor);
		        return;
        	case 16:
		        // Stops the script without its done bit.
		        scriptActive = false;
		        return;
    	    case 12:
    	        actor.comboStep =
    	                altScripts[altScriptIndex][altStepIndex][1];
	    	    // Directions 0 and 1 walk vertically and 2 and 3 horizontally. Any other value
	    	    // leaves verticalMove as it was and sets no state.
	    	    switch (actor.comboStep) {
	    	    case 0:
	    	    case 1:
	    	    	verticalMove = true;
	    	    	break;
	    	    case 2:
	    	    case 3:
	    	    	verticalMove = false;
	    	    }
	    	    switch (actor.comboStep) {
	    	    case 0:
	    	        actor.setState((byte) 4, false, false);
	    	        break;
	    	    case 1:
	    	        actor.setState((byte) 5, false, false);
	    	        break;
	    	    case 2:
	    	    	actor.mirrored = true;
	    	        actor.setState((byte) 6, false, false);
	    	        break;
	    	    case 3:
	                actor.mirrored = false;
	                actor.setState((byte) 6, false, false);
	    	        break;
	    	    default:
	    	        break;
	    	    }
	    	    return;
	    	case 10:
	    		// Cell to pixels: x is the cell centre and y the cell's bottom edge, less the
	    		// half-view offsets. Cell (20, 10) gives 20*24+12-320 = 172 and 10*24+24-180 = 84,
	    		// before clamping.
	    		int scrollX = GameUtils.clamp((altScripts[altScriptIndex][altStepIndex][1] * 24)
	    				+ 12 - 320, 0, scene.screen.boundWidth - scene.screen.viewWidth);
	            int scrollY = GameUtils.clamp((altScripts[altScriptIndex][altStepIndex][2] * 24)
	            		+ 24 - 180, 0, scene.screen.boundHeight - scene.screen.viewHeight);
	            byte duration = altScripts[altScriptIndex][altStepIndex][3];
	            // Only a duration of exactly 0 jumps the camera at once; any other value pans
	            // through setMoveTarget.
	            if (duration == 0) {
	                scene.screen.focusOn(scrollX, scrollY);
	                advanceAlt(actor);
	            } else {
	                setMoveTarget((scrollX - scene.screen.cameraX) / duration,
	                        (scrollY - scene.screen.cameraY) / duration, duration);
	            }
	            return;
	    	case 5:
		        // Places NPC argument 5 at the centre x and bottom y of cell (argument 1, argument
		        // 2); cell (3, 7) gives x 84 and y 192.
		        scene.cityMap.npcs[altScripts[altScriptIndex][altStepIndex][5]]
		        		.setPosition((altScripts[altScriptIndex][altStepIndex][1]
		                * 24)
		                + 12, 0,
		                ((altScripts[altScriptIndex][altStepIndex][2] + 1) * 24));
		        scene.cityMap.npcs[altScripts[altScriptIndex][altStepIndex][5]].comboStep =
		        		altScripts[altScriptIndex][altStepIndex][4];
		        // Direction 3 is drawn unmirrored and every other direction mirrored, which
		        // matches the hero placement in kind 4.
		        if (scene.cityMap.npcs[altScripts[altScriptIndex][altStepIndex][5]].comboStep == 3) {
		            scene.cityMap.npcs[altScripts[altScriptIndex][altStepIndex][5]].mirrored = false;
		        } else {
		            scene.cityMap.npcs[altScripts[altScriptIndex][altStepIndex][5]].mirrored = true;
		        }
		        scene.cityMap.npcs[altScripts[altScriptIndex][altStepIndex][5]]
		        		.setState(altScripts[altScriptIndex][altStepIndex][3],
		                false, false);
		        advanceAlt(actor);
		        return;
	    	case 6:
	            scene.alpha = 0;
	            scene.context.fadingIn = true;
	            break;
	    	case 11:
	    		scene.context.fadingIn = false;
	    		scene.context.fadingOut = true;
	    		break;
	        case 4:
	            // Places the hero with the same cell-to-pixel rule as kind 5, then sets its
	            // direction from argument 4 and its state from argument 3.
	            actor.setPosition((altScripts[altScriptIndex][altStepIndex][1]
	               * 24) + 12, 0,
	            		  (altScripts[altScriptIndex][altStepIndex][2]
	               + 1) * 24);
	            actor.comboStep = altScripts[altScriptIndex][altStepIndex][4];
	            if (actor.comboStep == 3) {
	                actor.mirrored = false;
	            } else {
	                actor.mirrored = true;
	            }
	            actor.setState(altScripts[altScriptIndex][altStepIndex][3],
	                    false, false);
	            advanceAlt(actor);
	            return;
	        case 20:
	            // Arguments 1 to 7 each select a fixed key mask that is cleared and then set
	            // again; any other value leaves input unchanged.
	            switch (altScripts[altScriptIndex][altStepIndex][1]) {
	            case 1:
	                Input.clearMask(4100);
	                Input.setMask(4100);
	                break;
	            case 2:
	                Input.clearMask(8448);
	                Input.setMask(8448);
	                break;
	            case 3:
	                Input.clearMask(16400);
	                Input.setMask(16400);
	                break;
	            case 4:
	                Input.clearMask(32832);
	                Input.setMask(32832);
	                break;
	            case 5:
	                Input.clearMask(65536);
	                Input.setMask(65536);
	                break;
	            case 6:
	                Input.clearMask(131072);
	                Input.setMask(131072);
	                break;
	            case 7:
	                Input.clearMask(262176);
	                Input.setMask(262176);
	                break;
	            default:
	                break;
	            }
	            waiting = false;
	            return;
	        case 21:
	            // runCommand advances the alt script when the screen is not 8; the script is then
	            // marked inactive.
	            runCommand(altScripts[altScriptIndex][altStepIndex][1],
	            		altScripts[altScriptIndex][altStepIndex][2],
	            		altScripts[altScriptIndex][altStepIndex][3], actor);
	            scriptActive = false;
	            return;
	        case 26:
		        // Makes sure the list has a free slot before an item is inserted.
		        if (scene.entries.freeSlots() <= 0)
		            scene.entries.resize((scene.entries.size) + 4);
		        item = new Actor();
		    	item.moveMode =
		                altScripts[altScriptIndex][altStepIndex][1];
		        item.speedX
		                = altScripts[altScriptIndex][altStepIndex][2];
		        // Argument 3 equal to 0 marks the item as identified. hp follows the same rule as
		        // kind 23.
		        item.identified =
		                altScripts[altScriptIndex][altStepIndex][3] == 0;
		        if (GameState.categoryOf(item.moveMode) < 3) {
		            item.quality =
		                    altScripts[altScriptIndex][altStepIndex][4];
		            item.hp = (short) ((scene.encodeCard(item.moveMode, item.quality) * 5) + 6);
		        } else {
		            item.hp = 20;
		        }
		        // insert the new item at the front of the inventory
		        int i = 0;
		        ObjectList v = scene.entries;
		        // Inserting at index 0 shifts every entry up one place: with size 3, entries 0 to
		        // 2 move to 1 to 3, the new item goes in at 0, and size becomes 4.
		        if (v.size >= i) {
		            if (v.size >= v.objs.length)
		                v.resize(v.size + 1);
		            System.arraycopy(v.objs, i,
		                    v.objs, i + 1, v.size - i);
		            v.size = v.size + 1;
		            v.objs[i] = item;
		        } else {
		            throw new ArrayIndexOutOfBoundsException(i);
		        }
		        break;
		    default:
    	            break;
    	    }
	    }

	/**
	 * Pauses and finishes the scene and clears alpha, then advances the fight script on screen 8
	 * or the alt script on any other screen, so a command that is the last step sets its done bit.
	 * Command 0 starts load phase 5 with lastKey from a2; command 1 starts load phase 4 at chapter
	 * a2 and wave a3; other values only pause.
	 */
	private void runCommand(short a1, short a2, short a3, Hero2 actor) {
        scene.paused = true;
        scene.finished = true;
        scene.alpha = 0;
        stopped = true;
        if (scene.screenId == 8) {
            advanceScript(actor);
        } else {
            advanceAlt(actor);
        }
        switch(a1) {
        case 0:
        	scene.loadPhase = 5;
    		scene.lastKey = (byte)a2;
    		mode = 0;
    		break;
        case 1:
        	scene.loadPhase = 4;
    		scene.chapter = (byte)a2;
    		scene.wave = (byte)a3;
    		break;
        }
	}

    /**
     * Both pan steps count framesLeft down and add these offsets each frame, so the camera ends at
     * the start plus n times each offset.
     */
    private void setMoveTarget(int tx, int ty, byte n) {
		offsetX = tx;
		offsetY = ty;
		framesLeft = n;
	}


    /**
     * Computes the signed per-frame step (±8 vertically, ±12 horizontally) that moves
     * the hero toward the target cell along its current direction.
     *
     * @param hero       hero instance (must not be null)
     * @param dest       target cell index
     * @return           signed step used for the current frame, 0 for an unknown direction
     */
    private static byte computeStep(Fighter hero, byte dest) {
    	switch (hero.comboStep) {
    case 0:
        return (byte) ((hero.bodyBottom / 24) >= dest ? -8 : 8);
    case 1:
        return (byte) ((hero.bodyTop / 24) <= dest ? 8 : -8);
    case 2:
        // Direction 2 with a destination cell of 5 gives +12 while bodyRight is below 120, since
        // 100/24 = 4, and -12 from 120 upward.
        return (byte) ((hero.bodyRight / 24) < dest ? 12 : -12);
    case 3:
        return (byte) ((hero.bodyLeft / 24) <= dest ? 12 : -12);
    default:
        return 0;
    	}
	}


	/**
	 * Records the hero box in cells. leftCell holds the left cell and rightCell the right cell, so the pair
	 * is the horizontal span. topCell holds the top cell and bottomCell the bottom cell, so that pair is the
	 * vertical span. overlaps() relies on this argument order.
	 */
	private void captureArea(Fighter hero) {
		// Integer division truncates toward zero, so pixel 47 is cell 1, pixel 48 is cell 2, and
		// pixels from -23 to 23 all count as cell 0.
		leftCell = (short)(hero.bodyLeft / 24);
        rightCell = (short)(hero.bodyRight / 24);
        topCell = (short)(hero.bodyTop / 24);
        bottomCell = (short)(hero.bodyBottom / 24);
	}


	/**
	 * The first four arguments are two closed spans, left..right on one axis and top..bottom on the other.
	 * The last four give half-open ranges [fromX, toX) and [fromY, toY). For example, spans 3..4 and 5..5
	 * against fromX = 4, fromY = 2, toX = 6, toY = 6 overlap, because 3 < 6, 4 >= 4, 5 < 6 and 5 >= 2.
	 */
	private static boolean overlaps(int left, int right, int top, int bottom, int fromX, int fromY, int toX, int toY) {
		return (left < toX) && (right >= fromX) && (top < toY) && (bottom >= fromY);
	}

}
