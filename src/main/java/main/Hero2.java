/*
 * Controls one player fighter that appears either as a city walker with NPC sprites or as a battle
 * actor in one of two forms, chosen by spriteId 0 or 1. Equipped items sit in a three-entry list
 * indexed by slot. applyEquipment rebuilds percentage bonuses from each item's bonusMask bits,
 * computeStats adds gear to baseStats, and resolveElement sets comboCount when all three slots
 * share an element; level or tier then picks the combo row that setAttackTable loads. handleInput
 * steps the walker on the city map or along a waypoint route, handleControls turns keys into
 * velocities, pending states, grabs, form switches and camera scrolling, and collideWith applies
 * hits according to attackHitType. The equipment list must hold three items before applyEquipment,
 * computeStats, previewStats or resolveElement run, and both initialize and loadResources compute
 * stats before they load an attack table.
 */
package main;

import javax.microedition.lcdui.Image;
import unnamed.GameUtils;
import unnamed.Input;
import unnamed.ObjectList;

public final class Hero2 extends Fighter
{
	/**
	 * Live items indexed by slot; computeStats and resolveElement read indices 0, 1 and 2
	 * directly, so the list needs all three entries before stats are computed.
	 */
	ObjectList equipment;
	/**
	 * Scratch list cleared and refilled from equipment on every previewStats call, so previews
	 * never alter the live list.
	 */
	ObjectList pendingEquipment;
	/**
	 * Per-status flags; handleControls reads index 0, which reverses the horizontal keys.
	 */
	boolean[] statusActive = new boolean[5];
	short[] statusTimers = new short[5];
	/**
	 * Block lengths indexed by blockType, as set by startBlock.
	 */
	byte[] blockDurations = {30, 20, 23};
	byte blockTimer;
	byte blockType;
	/**
	 * Base values in the order maxHealth, attackPower, defense, speed, attackRange, matching the
	 * five terms of computeStats.
	 */
	int[] baseStats = new int[5];
	/**
	 * Index 2 is compared with maxHealth before an entry is spawned, and index 3 pays for form
	 * switches and kind 1 specials (30 each) and finishers (20).
	 */
	int[] energy = new int[5];
	/**
	 * Percent bonuses indexed by bonusMask bit; computeStats uses only index 0 (defense) and index
	 * 1 (attackRange).
	 */
	byte[] bonuses = new byte[5];
	/**
	 * Percent added per set bonusMask bit, by bit position 0 to 4.
	 */
	private byte[] bonusRates = {10, 20, 1, 15, 15};
	/**
	 * moveMode of the slot 0 item; it sets level and chooses the kind 0 weapon image.
	 */
	private byte weaponType;
	/**
	 * Combo step 0 to 3 for kind 0, derived from weaponType in applyEquipment.
	 */
	byte level;
	/**
	 * Progress value for kind 1; clampTo3 turns it into a combo step, and clampTo2 and clampTo5
	 * into image numbers.
	 */
	byte tier;
	/**
	 * While caught, caughtTime climbs by one per tickCaught call or by 20 per attack press, and at
	 * 80 the monster at captorIndex in game.player.monsters is released.
	 */
	boolean caught;
	byte caughtTime;
	byte captorIndex;
	/**
	 * While set, applyEquipment skips element recomputation and tickTimer counts elementLockTicks
	 * up to 800.
	 */
	boolean elementLocked;
	short elementLockTicks;
	boolean touchingItem;
	byte touchedItemIndex;
	boolean shielded;
	/**
	 * Preview output filled by previewStats: element, maxHealth, attackPower, defense, speed,
	 * attackRange.
	 */
	short[] statsBuffer = new short[6];
	byte[] pendingBonuses = new byte[5];
	/**
	 * Toggled by each press of key mask 131072 in both handleInput and handleControls.
	 */
	boolean flipped;
	boolean following;
	/**
	 * Waypoints as {x, baseY} pairs; routeIndex is the next one to reach. When route is null,
	 * following only turns the walker toward targetX and targetY.
	 */
	int[][] route;
	int routeIndex;
	int targetX;
	int targetY;
	private Image[] npcImages;
	private short[] npcParts;
	/**
	 * Frame lists indexed by state number for the city sprite; each entry holds one frame index,
	 * and row 3 is empty.
	 */
	private byte[][][] npcFrameTable = {{{4}, {4}, {4}, {4}, {4}, {5}, {5}, {5}, {5}}, {{0}, {0}, {0}, {0}, {0}, {1}, {1}, {1}, {1}}, {{2}, {2}, {2}, {2}, {2}, {3}, {3}, {3}, {3}}, new byte[0][0], {{12}, {13}, {14}, {15}, {16}, {17}}, {{6}, {7}, {8}, {9}, {10}, {11}}, {{18}, {19}, {20}, {21}, {22}, {23}}};
	/**
	 * One parameter row per state; the first value equals the row index and the other two are 0.
	 */
	private byte[][] npcStateParams = {{0, 0, 0}, {1, 0, 0}, {2, 0, 0}, {3, 0, 0}, {4, 0, 0}, {5, 0, 0}, {6, 0, 0}};
	boolean wasHit;
	short maxTime = 120;
	short invincibleTimer = 120;
	boolean frozen;
	int gold;
	int experience;
	byte stage;
	/**
	 * Attack state sequences indexed by [kind][step]; setAttackTable uses the length of the chosen
	 * sequence as maxAttacks, e.g. kind 1 step 3 has six attacks.
	 */
	byte[][][] comboSequences = {{{12, 13, 14}, {12, 13, 12, 14}, {12, 13, 12, 15, 16}, {12, 13, 12, 15, 17}}, {{16, 12, 14}, {16, 12, 13, 14}, {12, 14, 13, 15, 16}, {16, 12, 16, 13, 15, 14}}};
	/**
	 * Attack data indexed the same way as comboSequences; collideWith reads column 3 of the
	 * current row for screen shake and column 6 for status strength.
	 */
	short[][][][] hitboxes;
	/**
	 * Index of the effect slot most recently filled by addEffect.
	 */
	byte currentSlotIndex;
	/**
	 * When set, addEffect places effects past the right edge of the view instead of the left.
	 */
	boolean effectMirrored;
	/**
	 * Counts down by one per addEffect call; the effect that brings it to zero gets the final
	 * flag.
	 */
	byte pendingHits;
	/**
	 * Marks which effect types (type minus 1) have been spawned since the last unloadResources.
	 */
	boolean[] slotUsed = new boolean[5];
	/**
	 * Five effect slots of {type, x, vertical offset, depth, final flag}; a type of 0 marks a free
	 * slot.
	 */
	short[][] effects = new short[5][5];
	/**
	 * Form that a switch started in handleControls will move to: 1 from kind 0, or 0 from kind 1.
	 */
	byte pendingKind;
	/**
	 * Image arrays per kind, index 0 and 1; initialize fills both and unloadResources drops them.
	 */
	private Image[][] sprites;
	private short[] kindParts;
	private short[] kindHitBoxes;
	private short[] kindBodyBoxes;
	private short[][] kindFrameData;
	
	public Hero2(GameState gameCanvas)
	{
		super(gameCanvas);
	}
	
	/**
	 * Builds an item from the row of cardStats chosen by itemType and stores it in the slot
	 * GameState.categoryOf gives for that type.
	 */
	final void equipItem(int itemType, int element, int actionArg, int resistMask)
	{
		// An Actor serves as the item record; only the fields listed for its slot are filled, and
		// the rest keep what new Actor() gives them.
		Actor action = new Actor();
		switch (GameState.categoryOf((byte) itemType))
        {
        // Slot 0 reads columns 0 and 1 as attack and critical, which computeStats adds to
        // defense and attackRange.
        case 0:
            action.moveMode = (byte) itemType;
            action.quality = 0;
            // quality is set to 0 just above, so 2 * quality selects columns 0 and 1 of the
            // cardStats row; a quality q would select columns 2q and 2q+1 instead.
            action.attack = game.cardStats[itemType][2 * action.quality];
            action.critical = (byte) game.cardStats[itemType][2 * action.quality + 1];
            action.element = (byte) element;
            action.identified = true;
            break;
        // Slot 1 reads defense and rage, which feed speed and attackPower.
        case 1:
        	action.moveMode = (byte) itemType;
        	action.quality = 0;
        	action.defense = game.cardStats[itemType][2 * action.quality];
        	action.rage = game.cardStats[itemType][2 * action.quality + 1];
        	action.element = (byte) element;
        	action.identified = true;
            break;
        // Slot 2 reads health from column 0 and takes its resistMask from the caller instead of the
        // table.
        case 2:
        	action.moveMode = (byte) itemType;
        	action.quality = 0;
        	action.health = game.cardStats[itemType][2 * action.quality];
        	action.resistMask = (byte) resistMask;
        	action.element = (byte) element;
        	action.identified = true;
        	break;
        // An unknown slot leaves the item with default fields but it is still stored below.
        default:
            break;
        }
		// once all three slots are filled, the item replaces the one in its own slot
		if (equipment.size >= 3)
		{
			equipment.set(action, GameState.categoryOf((byte) itemType));
			return;
		}
		// Before three items exist they are appended in call order, so list index equals slot
		// only when queued in slot order 0, 1, 2.
		equipment.add(action);
	}
	
	final void applyEquipment()
	{
		// Bonuses are rebuilt from scratch each call, so stale bits from items no longer
		// equipped never carry over.
		for (int i = 0; i < bonuses.length; i++)
		{
			bonuses[i] = 0;
		}
		for (int i = 0; i < equipment.size; i++)
		{
			Actor action = (Actor) equipment.get(i);
			for (int j = 0; j < bonuses.length; j++)
			{
				// Each bit j of an item's bonusMask adds bonusRates[j] percent; several items
				// with the same bit stack, e.g. two with bit 1 give 40.
				if ((action.bonusMask & (1 << j)) != 0)
				{
					bonuses[j] += bonusRates[j];
				}
			}
		}
		computeStats();
		// While elementLocked, the element is not recomputed here; tickTimer restores it once the
		// lock runs out.
		if (!elementLocked)
		{
			// resolveElement with -1 substitutes no item, so comboCount becomes the shared element
			// of the three equipped items or 0.
			comboCount = resolveElement((byte) -1, null);
		}
		// Assumes equipment already holds at least one entry; applyEquipment on an empty list fails
		// here and in computeStats.
		weaponType = ((Actor) equipment.get(0)).moveMode;
		// map the weapon type onto the four combo levels
		level = weaponType <= 0 ? (byte) 0 : weaponType < 2 ? (byte) 1 : weaponType < 3 ? (byte) 2 : (byte) 3;
	}
	
	final void computeStats()
	{
		// maxHealth, attackPower and speed take base stats plus gear; defense and attackRange also
		// add a percentage bonus, e.g. base 40, gear 10, bonus 20 gives 50 + 20*50/100 = 60.
		maxHealth = (short) (baseStats[0] + ((Actor) equipment.get(2)).health);
		attackPower = (short) (baseStats[1] + ((Actor) equipment.get(1)).rage);
		// The percentage is applied with integer division after the multiply, so it truncates:
		// base 33, gear 0, bonus 10 gives 33 + 330/100 = 36. The sum is cast to short, so values
		// past 32767 wrap.
		defense = (short) (baseStats[2] + ((Actor) equipment.get(0)).attack + bonuses[0] * (baseStats[2] + ((Actor) equipment.get(0)).attack) / 100);
		speed = (short) (baseStats[3] + ((Actor) equipment.get(1)).defense);
		attackRange = (short) (baseStats[4] + ((Actor) equipment.get(0)).critical + bonuses[1] * (baseStats[4] + ((Actor) equipment.get(0)).critical) / 100);	
	} 
	
	final void setAttackTable(byte comboSet, byte step)
    {
		// comboSet is the form (0 or 1) and step a combo level from 0 to 3; e.g. comboSet 0, step
		// 2 selects {12, 13, 12, 15, 16}, so maxAttacks is 5. An index outside these ranges
		// throws.
		maxAttacks = (byte) comboSequences[comboSet][step].length;
        attackData = hitboxes[comboSet][step];
    }
	
	/**
	 * Previews the stats that would result from putting item into slot slotIndex, writing them to
	 * statsBuffer without touching the live stats.
	 */
	final void previewStats(byte slotIndex, Actor item)
    {
        // moveType records the previewed item's moveMode; the shown code does not reset it after
        // the preview.
        moveType = item.moveMode;
        // pendingEquipment copies the current list so that replacing one slot leaves equipment
        // unchanged.
        pendingEquipment.clear();
        for (int i = 0; i < equipment.size; i++)
        {
        	pendingEquipment.add(equipment.get(i));
        }
        // Needs at least slotIndex + 1 entries in equipment, since set replaces an existing index.
        pendingEquipment.set(item, slotIndex);
        for (int i = 0; i < pendingBonuses.length; i++)
        {
        	pendingBonuses[i] = 0;
        }
        for (int i = 0; i < pendingEquipment.size; i++)
        {
        	Actor action = (Actor) pendingEquipment.get(i);
        	for (int j = 0; j < pendingBonuses.length; j++)
        	{
        		if ((action.bonusMask & (1 << j)) != 0)
        		{
        			pendingBonuses[j] += bonusRates[j];
        		}
        	}
        }
        // statsBuffer holds, in order, the element, maxHealth, attackPower, defense, speed and
        // attackRange, using the same formulas as computeStats.
        statsBuffer[0] = resolveElement(GameState.categoryOf(item.moveMode), item);
        statsBuffer[1] = (short) (baseStats[0] + ((Actor) pendingEquipment.get(2)).health);
        statsBuffer[2] = (short) (baseStats[1] + ((Actor) pendingEquipment.get(1)).rage);
        statsBuffer[3] = (short) (baseStats[2] + ((Actor) pendingEquipment.get(0)).attack + pendingBonuses[0] * (baseStats[2] + ((Actor) pendingEquipment.get(0)).attack) / 100);
        statsBuffer[4] = (short) (baseStats[3] + ((Actor) pendingEquipment.get(1)).defense);
        statsBuffer[5] = (short) (baseStats[4] + ((Actor) pendingEquipment.get(0)).critical + pendingBonuses[1] * (baseStats[4] + ((Actor) pendingEquipment.get(0)).critical) / 100);
    }
	
	/**
	 * A comboSlot of 0 to 2 substitutes item for that slot; any other value, such as -1, checks
	 * only the equipped items and ignores item.
	 */
	private byte resolveElement(byte comboSlot, Actor item)
    {
        byte result = 0;
        // All three gets run before the switch, so equipment must hold three entries even when
        // comboSlot substitutes one.
        Actor a0 = (Actor) equipment.get(0);
        Actor a1 = (Actor) equipment.get(1);
        Actor a2 = (Actor) equipment.get(2);
        switch(comboSlot)
        {
        case 0:
            a0 = item;
            break;
        case 1:
        	a1 = item;
        	break;
        case 2:
        	a2 = item;
        	break;
        default:
            break;
        }
        // an element is taken only when all three slots share the same one
        if (a0.element == a1.element && a0.element == a2.element)
        {
            result = a0.element;
        }
        // Showing the element here also runs during previews, so previewStats can display an
        // element that is not yet equipped.
        if (result != comboCount)
        {
            game.player.loadEffectFrame(result);
        }
        return result;
    }
	
	/**
	 * Caps at 3 while passing smaller and negative values through; switchActor uses it to keep
	 * tier within the four combo steps, e.g. tier 6 gives step 3.
	 */
	static byte clampTo3(byte value)
    {
        if (value < 3)
        {
            return value;
        }
        return 3;
    }
	
	/**
	 * Caps at 5; with tier 1 to 5 the image number -1 + clampTo5(tier) runs 0 to 4, and any higher
	 * tier stays at 4.
	 */
	private static byte clampTo5(byte value)
    {
        if (value < 5)
        {
            return value;
        }
        return 5;
    }
	
	/**
	 * Caps at 2; the image number 4 + clampTo2(tier) is 5 for tier 1 and 6 for tier 2 or more.
	 */
	private static byte clampTo2(byte value)
    {
        if (value < 2)
        {
            return value;
        }
        return 2;
    }
	
	/**
	 * After 800 ticks of lock the element check resumes and the counter is reset for the next
	 * lock.
	 */
	final void tickTimer()
    {
        // Starting from 0, the first 800 locked calls only count, and the 801st unlocks. Calls
        // while unlocked do nothing.
        if (elementLocked)
        {
            if (elementLockTicks < 800)
            {
                elementLockTicks++;
                return;
            }
            elementLocked = false;
            elementLockTicks = 0;
            comboCount = resolveElement((byte) -1, null);
        }
    }
	
	/**
	 * Sets the block type and raises isBlocking, which keeps hits off until EventTable runs
	 * blockTimer up to blockDurations[blockType]; blockTimer restarts from zero.
	 */
	final void startBlock(int value)
	{
		blockType = (byte) value;
		isBlocking = true;
		blockTimer = 0;
	}
	
	/**
	 * Walks the city form: at most one direction key is handled per call because of the else-if
	 * chain, moving 8 vertically or 12 horizontally. comboStep records the facing: 0 up, 1 down, 2
	 * left, 3 right.
	 */
	final void handleInput()
	{
		if (Input.isPressed(4100) || Input.isHeld(4100))
	    {
	        // Every manual step clears game.context.dirty, as resetRoute also does.
	        game.context.dirty = false;
	        comboStep = 0;
	        // The step is applied here only when neither moveActor nor checkCollisions reports
	        // success or a block, so the coordinate changes at most once.
	        if (!game.cityMap.moveActor(this, 8, (byte) 0) && !game.cityMap.checkCollisions(this, (byte) 8, (byte) 0))
	        {
	            baseY -= 8;
	        }
	        syncAnimation();
	    }
	    else if (Input.isPressed(8448) || Input.isHeld(8448))
	    {
	        game.context.dirty = false;
	        comboStep = 1;
	        if (!game.cityMap.moveActor(this, 8, (byte) 1) && !game.cityMap.checkCollisions(this, (byte) 8, (byte) 1))
	        {
	            baseY += 8;
	        }
	        syncAnimation();
	    }
	    else if (Input.isPressed(16400) || Input.isHeld(16400))
	    {
	        game.context.dirty = false;
	        mirrored = true;
	        comboStep = 2;
	        if (!game.cityMap.moveActor(this, 12, (byte) 2) && !game.cityMap.checkCollisions(this, (byte) 12, (byte) 2))
	        {
	            posX -= 12;
	        }
	        syncAnimation();
	    }
	    else if (Input.isPressed(32832) || Input.isHeld(32832))
	    {
	        game.context.dirty = false;
	        mirrored = false;
	        comboStep = 3;
	        if (!game.cityMap.moveActor(this, 12, (byte) 3) && !game.cityMap.checkCollisions(this, (byte) 12, (byte) 3))
	        {
	            posX += 12;
	        }
	        syncAnimation();
	    }
	    // Route following runs after manual input, so both can move the walker in the same call.
	    if (following)
	    {
	    	if (route != null)
	    	{
	    		if (routeIndex < route.length)
	    		{
	    			// Reaching a waypoint advances routeIndex by one; the walker then heads for
	    			// the next waypoint in this same call if one remains.
	    			if (posX == route[routeIndex][0] && baseY == route[routeIndex][1])
	    			{
	    				routeIndex++;
	    			}
	    			if (routeIndex < route.length)
	    			{
	    				// The x axis is closed first and baseY only once posX matches. Each step
	    				// is clamped to the waypoint, e.g. posX 100 toward 106 becomes 112 and is
	    				// then set to 106.
	    				if (posX < route[routeIndex][0])
	    				{
	    					mirrored = false;
	    					comboStep = 3;
	    					if (!game.cityMap.checkCollisions(this, (byte) 12, (byte) 3))
	    					{
	    						posX += 12;
	    						if (posX > route[routeIndex][0])
	    						{
	    							posX = route[routeIndex][0];
	    						}
	    						syncAnimation();
	    					}
	    					else 
	    					{
	    						// Any blocked step ends following and hands the state back to
	    						// EventTable, so the route is abandoned rather than retried.
	    						following = false;
	    						EventTable.updateStateByType(this);
	    					}
	    				}
	    				else if (posX > route[routeIndex][0])
	    				{
	    					mirrored = true;
	    					comboStep = 2;
	    					if (!game.cityMap.checkCollisions(this, (byte) 12, (byte) 2))
	    					{
	    						posX -= 12;
	    						if (posX < route[routeIndex][0])
	    						{
	    							posX = route[routeIndex][0];
	    						}
	    						syncAnimation();
	    					}
	    					else 
	    					{
	    						following = false;
	    						EventTable.updateStateByType(this);
	    					}
	    				}
	    				else if (baseY < route[routeIndex][1])
	    				{
	    					comboStep = 1;
	    					if (!game.cityMap.checkCollisions(this, (byte) 12, (byte) 1))
	    					{
	    						baseY += 8;
	    						if (baseY > route[routeIndex][1])
	    						{
	    							baseY = route[routeIndex][1];
	    						}
	    						syncAnimation();
	    					}
	    					else 
	    					{
	    						following = false;
	    						EventTable.updateStateByType(this);
	    					}
	    				}
	    				else if (baseY > route[routeIndex][1])
	    				{
	    					comboStep = 0;
	    					if (!game.cityMap.checkCollisions(this, (byte) 12, (byte) 0))
	    					{
	    						baseY -= 8;
	    						if (baseY < route[routeIndex][1])
	    						{
	    							baseY = route[routeIndex][1];
	    						}
	    						syncAnimation();
	    					}
	    					else 
	    					{
	    						following = false;
	    						EventTable.updateStateByType(this);
	    					}
	    				}
	    			}
	    			else 
	    			{
	    				following = false;
	    				EventTable.updateStateByType(this);
	    			}
	    		}
	    		else 
	    		{
	    			following = false;
	    			EventTable.updateStateByType(this);
	    		}
	    	}
	    	else 
	    	{
	    		following = false;
	    		EventTable.updateStateByType(this);
	    		// no route: turn towards the target along the longer axis
	    		int thisX = posX + 12;
	    		int thisY = baseY + 18;
	    		if (Math.abs(targetX - thisX) < Math.abs(targetY - thisY))
	    		{
	    			if (targetY < thisY)
	    			{
	    				comboStep = 0;
	    				setState((byte) 0, false, true);
	    			}
	    			else if (targetY >= thisY)
	    			{
	    				comboStep = 1;
	    				setState((byte) 1, false, true);
	    			}		
	    		}
	    		else if (Math.abs(targetX - thisX) >= Math.abs(targetY - thisY))
	    		{
	    			if (targetX < thisX)
	    			{
	    				mirrored = true;
	    				comboStep = 2;
	    				// Left and right both use state 2; only mirrored tells them apart.
	    				setState((byte) 2, false, true);
	    			}
	    			else if (targetX >= thisX)
	    			{
	    				mirrored = false;
	    				comboStep = 3;
	    				setState((byte) 2, false, true);
	    			}
	    		}
	    	}
	    }
	    if (Input.isPressed(131072))
	    {
	        flipped = !flipped;
	    }
	    // A walking state (4, 5 or 6) is handed back to EventTable once no direction key is
	    // pressed or held and no route is being followed.
	    if ((state == 4 || state == 5 || state == 6) &&
	        !following &&
	        (!Input.isHeld(16400) && !Input.isHeld(32832) && !Input.isHeld(4100) && !Input.isHeld(8448)) &&
	        (!Input.isPressed(16400) && !Input.isPressed(32832) && !Input.isPressed(4100) && !Input.isPressed(8448)))
	    {
	        EventTable.updateStateByType(this);
	    }
	}
	
	/**
	 * Stops route following and clears the route, so the next handleInput call moves only by keys.
	 */
	final void resetRoute()
    {
        following = false;
        route = null;
        routeIndex = 0;
        game.context.dirty = false;
    }	
	
	private void syncAnimation()
    {
        // Maps the facing in comboStep to walking state 4 (up), 5 (down) or 6 (either side);
        // setState is called only when the state differs.
        switch (comboStep)
        {
        case 0:
            if (state != 4)
            {
                setState((byte) 4, false, true);
                return;
            }
            break;
        case 1:
            if (state != 5)
            {
                setState((byte) 5, false, true);
            }
            break;
        case 2:
        case 3:
            if (state != 6)
            {
                setState((byte) 6, false, true);
                return;
            }
            break;
        }
    }
    
    final void releaseImages()
    {
        // Both NPC references are dropped together, keyed on npcImages alone.
        if (npcImages != null)
        {
            npcImages = null;
            npcParts = null;
        }
    }
    
    final void loadResources()
    {
        // spriteId 12 is the city form; battle forms use 0 and 1.
        spriteId = 12;
        npcImages = GameUtils.loadImages("/city/npc/0", 2);
        npcParts = GameUtils.loadShortTable("/city/npc/0/0.mou");
        // loadTables fills GameUtils' shared tables, which load reads next; clearTables must come
        // after load, not before.
        GameUtils.loadTables("/city/npc/0/0.frm");
        load(npcImages, npcParts, GameUtils.nestedTable, GameUtils.primaryTable, GameUtils.secondaryTable);
        GameUtils.clearTables();
        // Stats and level must be computed before setAttackTable, which indexes by level.
        applyEquipment();
        setAttackTable((byte) 0, level);
        // The NPC frame and state tables replace any battle tables set by initialize or
        // switchActor.
        frameTable = npcFrameTable;
        stateParams = npcStateParams;
        mirrored = true;
        visible = true;
    }
    
    /**
     * Field resets run only if sprites were loaded; the caught reset always runs.
     */
    final void unloadResources()
    {
        if (sprites != null)
        {
            sprites = null;
            kindParts = null;
            kindHitBoxes = null;
            kindBodyBoxes = null;
            kindFrameData = null;
            velX = 0;
            velY = 0;
            // Fresh arrays mean no effect slot or slotUsed flag carries over into the next fight.
            slotUsed = new boolean[5];
            effects = new short[5][5];
        }
        resetCaught();
    }
    
    final void resetCaught()
    {
    	caught = false;
    	caughtTime = 0;
    }
    
    /**
     * After 80 ticks the captor monster is released with state 5 just below the hero.
     */
    final void tickCaught()
    {
    	if (caught)
    	{
    		// caughtTime is shared with handleControls, where each attack press adds 20, so
    		// presses shorten the wait.
    		if (caughtTime < 80)
            {
                caughtTime++;
                return;
            }
    		caught = false;
    		caughtTime = 0;
    		// The release sets the captor's state to 5, places it at the hero's posX with baseY
    		// one below, and calls clear on it; handleControls repeats the same three steps when
    		// presses end the catch.
    		game.player.monsters[captorIndex].setState((byte) 5, false, true);
    		game.player.monsters[captorIndex].setPosition(posX, 0, baseY + 1);
    		game.player.monsters[captorIndex].clear();
    	}
    } 
    
    final void handleControls()
    {
        // In look-around mode the direction keys scroll the camera instead of moving the fighter.
        if (!game.menu.lookingAround)
        {
            if (Input.isPressed(131072))
            {
                flipped = !flipped;
            }
            // Outside states 8 and 9, a press of mask 128 while energy[2] is below maxHealth
            // spawns the first entry of kind 19 found in game.entries, or of kind 20 if none of
            // kind 19 exists.
            if (state != 8 && state != 9 &&
                Input.isPressed(128))
            {
                if (game.findEntrySlot((byte) 19) != -1 && game.player.hero.energy[2] < game.player.hero.maxHealth)
                {
                    game.spawnUnit((Actor) GameState.itemAt(game.entries, game.findEntrySlot((byte) 19)), game.findEntrySlot((byte) 19));
                }
                else if (game.findEntrySlot((byte) 20) != -1 && game.player.hero.energy[2] < game.player.hero.maxHealth)
                {
                    game.spawnUnit((Actor) GameState.itemAt(game.entries, game.findEntrySlot((byte) 20)), game.findEntrySlot((byte) 20));
                }
            }
            // Velocities are set only in states 0, 1, 23 and 24. Kind 0 moves 8 vertically and 10
            // horizontally; any other spriteId moves 6 and 8.
            if (state == 0 || state == 1 ||
                state == 23 || state == 24)
            {
                if (Input.isHeld(4100) && !Input.isHeld(8448))
                {
                	// Holding both up and down matches neither the set branches nor the zeroing
                	// ones, so velY keeps its previous value; the same holds for velX with left
                	// and right.
                	velY = (byte) (spriteId == 0 ? -8 : -6);
	                updateFacing();
                }
                else if (!Input.isHeld(4100) && !Input.isHeld(8448))
                {
                	velY = 0;
                }
                if (Input.isHeld(8448) && !Input.isHeld(4100))
                {
                	velY = (byte) (spriteId == 0 ? 8 : 6);
	                updateFacing();
                }
                else if (!Input.isHeld(4100) && !Input.isHeld(8448))
                {
                	velY = 0;
                }
                if (Input.isHeld(16400) && !Input.isHeld(32832))
                {
                    // statusActive[0] reverses horizontal controls, swapping both the direction
                    // and the facing.
                    if (!statusActive[0])
                    {
                        // While isInvincible is set, facing is left as it is, but velocity still
                        // follows the key.
                        if (!isInvincible)
                        {
                            mirrored = true;
                        }
                        velX = (byte) (spriteId == 0 ? -10 : -8);
                    }
                    else
                    {
                        if (!isInvincible)
                        {
                            mirrored = false;
                        }
                        velX = (byte) (spriteId == 0 ? 10 : 8);
                    }
                    updateFacing();
                }
                else if (!Input.isHeld(16400) && !Input.isHeld(32832))
                {
                	velX = 0;
                }
                if (Input.isHeld(32832) && !Input.isHeld(16400))
                {
                    if (!statusActive[0])
                    {
                        if (!isInvincible)
                        {
                            mirrored = false;
                        }
                        velX = (byte) (spriteId == 0 ? 10 : 8);
                    }
                    else
                    {
                        if (!isInvincible)
                        {
                            mirrored = true;
                        }
                        velX = (byte) (spriteId == 0 ? -10 : -8);
                    }
                    updateFacing();
                }
                else if (!Input.isHeld(16400) && !Input.isHeld(32832))
                {
                	velX = 0;
                }
            }
            // Actions are allowed in idle or walking states, or in attack states 12 to 17 when
            // canChain lets them chain.
            if ((state == 0 || state == 1 ||
                state == 23 || state == 24) ||
                (state == 12 || state == 13 || state == 14 || state == 15 ||
                 state == 16 || state == 17) && canChain)
            {
                if (Input.isPressed(262176) || Input.isHeld(262176))
                {
                    // In a grab (isInvincible) the attack key picks state 25 or 26 from
                    // GameUtils.randomRange and ends the grab; while caught, only fresh presses
                    // count toward escaping; otherwise it requests state 30.
                    if (isInvincible)
                    {
                        setPendingState((byte) GameUtils.randomRange(25, 26));
                        isInvincible = false;
                    }
                    else if (caught)
                    {
                        if (Input.isPressed(262176))
                        {
                            // Each press adds 20, so from zero four presses reach 80 and the
                            // next one releases.
                            if (caughtTime < 80)
                            {
                                caughtTime += 20;
                            }
                            else
                            {
                            	caughtTime = 0;
                            	caught = false;
                                game.player.monsters[captorIndex].setState((byte) 5, false, true);
                                game.player.monsters[captorIndex].setPosition(posX, 0, baseY + 1);
                                game.player.monsters[captorIndex].clear();
                            }
                        }
                    }
                    else
                    {
                        setPendingState((byte) 30);
                    }
                }
                // Switching needs progress above 3, and kind 0 also needs energy[3] above 30;
                // kind 1 always may switch.
                if (!isInvincible && !game.context.switchingForm &&
                    Input.isPressed(512) &&
                    game.energy > 3)
                {
                    if (spriteId == 0 && energy[3] > 30 || spriteId == 1)
                    {
                        // The switch itself happens in switchActor; switching to kind 1 there
                        // costs 30 more from energy[3], so 45 leaves 15.
                        pendingKind = (byte) (spriteId == 0 ? 1 : 0);
                        game.player.spawnPlayerEffect(this, posX, baseY, baseY + 1);
                        game.context.switchingForm = true;
                    }
                    else 
                    {
                    	// Message 21 is shown when kind 0 lacks more than 30 energy[3]; exactly 30
                    	// is not enough.
                    	game.showMessage(21, 1);
                    }
                }
                else if (!isInvincible && spriteId == 1 && !game.context.switchingForm)
                {
                    // Kind 1 specials are checked only when no switch was requested this call,
                    // because this branch is the else of the switch test.
                    if (Input.isPressed(2))
                    {
                        if (energy[3] > 30)
                        {
                            // Energy is only spent when progress exceeds 3, but the special state is
                            // entered either way.
                            if (game.energy > 3)
                            {
                                energy[3] -= 30;
                            }
                            setPendingState((byte) 22);
                        }
                        else
                        {
                            // Message 22 reports too little energy[3] for the special; message 23
                            // below reports that no element is active.
                            game.showMessage(22, 1);
                        }
                    }
                    else if (Input.isPressed(8))
                    {
                        // The finisher needs an active element; its id 1 to 3 picks state 19, 20 or
                        // 21.
                        if (comboCount > 0)
                        {
                            if (energy[3] > 20)
                            {
                                if (game.energy > 3)
                                {
                                    energy[3] -= 20;
                                }
                                // comboCount other than 1 to 3 matches no case, so no state is
                                // requested even though energy was deducted.
                                switch (comboCount)
                                {
                                case 1:
                                    setPendingState((byte) 19);
                                    break;
                                case 2:
                                    setPendingState((byte) 20);
                                    break;
                                case 3:
                                    setPendingState((byte) 21);
                                    break;
                                }
                            }
                            else
                            {
                                game.showMessage(22, 1);
                            }
                        }
                        else
                        {
                            game.showMessage(23, 1);
                        }
                    }
                }
            }
            // Releasing every direction key returns walking (1) to idle (0), and grab-walking (24)
            // to grab-idle (23) while isInvincible.
            if ((state == 1 || state == 24) &&
                !Input.isHeld(16400) && !Input.isHeld(32832) &&
                !Input.isHeld(4100) && !Input.isHeld(8448))
            {
                if (isInvincible)
                {
                    if (state == 24)
                    {
                        setPendingState((byte) 23);
                    }
                }
                else if (state == 1)
                {
                    setPendingState((byte) 0);
                }
            }
            if (Input.isPressed(1) &&
                game.energy > 3)
            {
                game.menu.lookingAround = true;
                game.menu.startLookAround();
                // The return skips nothing here since this is the last step, but it keeps the
                // look-around entry clear of later additions.
                return;
            }
        }
        else
        {
            if (Input.isHeld(16400) || Input.isPressed(16400))
            {
                // The left key raises scrollX by 10 and caps scrollX - marginX at 200 - scaleX *
                // zoom; e.g. scaleX * zoom 100 and marginX 20 cap scrollX at 120.
                game.menu.scrollX += 10;
                if (game.menu.scrollX - game.menu.marginX > 200 - game.menu.scaleX * game.menu.zoom)
                {
                    game.menu.scrollX = (short)(200 - game.menu.scaleX * game.menu.zoom + game.menu.marginX);
                }
            }
            else if (Input.isHeld(32832) || Input.isPressed(32832))
            {
                // The right key lowers scrollX by 10 with a floor of 200 - scaleX * zoom -
                // marginX; the same numbers give a floor of 80.
                game.menu.scrollX -= 10;
                if (game.menu.scrollX + game.menu.marginX < 200 - game.menu.scaleX * game.menu.zoom)
                {
                    game.menu.scrollX = (short)(200 - game.menu.scaleX * game.menu.zoom - game.menu.marginX);
                }
            }
            if (Input.isHeld(4100) || Input.isPressed(4100))
            {
                // Up raises scrollY by 10 with a cap of 230 - scaleY * tilt, without marginY; down
                // lowers it with a floor of 180 - scaleY * tilt - marginY.
                game.menu.scrollY += 10;
                if (game.menu.scrollY > 230 - game.menu.scaleY * game.menu.tilt)
                {
                    game.menu.scrollY = (short)(230 - game.menu.scaleY * game.menu.tilt);
                }
            }
            else if (Input.isHeld(8448) || Input.isPressed(8448))
            {
                game.menu.scrollY -= 10;
                if (game.menu.scrollY + game.menu.marginY < 180 - game.menu.scaleY * game.menu.tilt)
                {
                    game.menu.scrollY = (short)(180 - game.menu.scaleY * game.menu.tilt - game.menu.marginY);
                }
            }
            if (Input.isPressed(131073))
            {
                game.menu.lookingAround = false;
            }
        }
    }
    
    /**
     * Requests the walking state, 24 while grabbing or 1 otherwise, through setPendingState, and
     * only when the fighter is not already in it.
     */
    private void updateFacing()
    {
        if (isInvincible)
        {
            if (state != 24)
            {
                setPendingState((byte) 24);
            }
        }
        else if (state != 1)
        {
            setPendingState((byte) 1);
        }
    }
    
    public final void collideWith(Hero target)
    {
        // While this attack is active, the target is made hittable again each call, which lets the
        // check below land a new hit.
        if (isActive)
        {
            target.canAct = true;
        }
        // The depth test compares this fighter's baseY plus or minus hitDuration with the target's
        // baseY plus or minus bodyDuration, next to the 2D box overlap; a paused game blocks all
        // hits.
        if (hasHitBox && target.hasHurtBox &&
            GameUtils.boxesIntersect(hitLeft, hitTop, hitRight, hitBottom, baseY - hitDuration, baseY + hitDuration, target.bodyLeft, target.bodyTop, target.bodyRight, target.bodyBottom, target.baseY - target.bodyDuration, target.baseY + target.bodyDuration) &&
            target.canAct && !game.paused)
        {
            // Both flags are cleared so one swing hits once, until the attackHitType switch below
            // or case 18 re-arms it.
            isActive = false;
            target.canAct = false;
            if (target.superArmor == 0)
            {
                // A target without superArmor is turned to face the attacker: a mirrored attacker
                // leaves it unmirrored and the reverse.
                if (mirrored)
                {
                	target.mirrored = false;
                }
                else 
                {
                	target.mirrored = true;
                }
            }
            // hitType decides the reaction: 0 plain, 1 stagger, 2 and 17 knockback, 3 lift, 4
            // slide, 5 light hit, 14 carry, 15 launch, 18 repeated hit; other values only get the
            // shared effect and shake below.
            target.hitType = attackHitType;
            switch (target.hitType)
            {
            case 0:
            	game.player.advanceCombo();
                game.player.resolveAttack(this, target);
                EventTable.updateIdle(target);
                game.player.applyAttackStatus(this, target, 1, attackData[attackIndex][6], attackData[attackIndex][6] - 1);
                break;
            case 1:
            	game.player.advanceCombo();
                game.player.resolveAttack(this, target);
                if (target.superArmor == 0)
                {
                    target.setState((byte) 3, false, true);
                    // Pushes the target 6 pixels away: posX -= 6 when the attacker is mirrored,
                    // posX += 6 otherwise.
                    target.posX -= mirrored ? 6 : -6;
                }
                game.player.applyAttackStatus(this, target, 1, attackData[attackIndex][6], attackData[attackIndex][6] - 1);
                break;
            case 2:
            	game.player.advanceCombo();
                game.player.resolveAttack(this, target);
                EventTable.updateIdle(target);
                if (target.superArmor == 0)
                {
                	EventTable.knockBack(target, (byte) 4, -4, 3, -18, 1, -6);
                }
                game.player.applyAttackStatus(this, target, 1, attackData[attackIndex][6], attackData[attackIndex][6] - 1);
                break;
            case 3:
            	game.player.advanceCombo();
                game.player.resolveAttack(this, target);
                if (target.superArmor == 0)
                {
                    target.offsetY -= 10;
                    target.setState((byte) 3, false, true);
                }
                game.player.applyAttackStatus(this, target, 1, attackData[attackIndex][6], attackData[attackIndex][6] - 1);
                break;
            case 4:
            	game.player.advanceCombo();
                game.player.resolveAttack(this, target);
                if (target.superArmor == 0)
                {
                	EventTable.startSlide(target);
                }
                game.player.applyAttackStatus(this, target, 1, attackData[attackIndex][6], attackData[attackIndex][6] - 1);
                game.player.spawnHitEffect(this, target, 1);
                break;
            case 5:
            	game.player.advanceCombo();
                game.player.resolveAttack(this, target);
                // Case 5 uses fixed status arguments 3 and 1 instead of attackData column 6.
                game.player.applyAttackStatus(this, target, 1, 3, 1);
                break;
            case 14:
                // Case 14 carries the target: it is placed 6 pixels in front, 32 above and one
                // depth unit behind, with no damage dealt.
                target.posX = posX - (mirrored ? 6 : -6);
                target.offsetY = offsetY - 32;
                target.baseY = baseY + 1;
                break;
            case 15:
                game.player.resolveAttack(this, target);
                EventTable.knockBack(target, (byte) 4, -35, 3, -18, 1, -6);
                // hitType -2 keeps the follow-up switch below from reacting to this target again.
                target.hitType = -2;
                break;
            case 17:
            	game.player.advanceCombo();
                game.player.resolveAttack(this, target);
                if (target.superArmor == 0)
                {
                	EventTable.knockBack(target, (byte) 4, -5, 3, -28, 1, -6);
                }
                game.player.applyAttackStatus(this, target, 1, attackData[attackIndex][6], attackData[attackIndex][6] - 1);
                break;
            case 18:
            	// Case 18 keeps isActive set and the target unable to act, so the next call can
            	// hit again while the boxes overlap.
            	isActive = true;
            	target.canAct = false;
            	game.player.advanceCombo();
                game.player.resolveAttack(this, target);
                if (target.superArmor == 0)
                {
                	EventTable.knockBack(target, (byte) 4, -4, 3, -28, 1, -6);
                }
                game.player.applyAttackStatus(this, target, 2, attackData[attackIndex][6], attackData[attackIndex][6] - 1);
                break;
            default:
            	break;
            }
            game.player.spawnHitEffect(this, target, 0);
            // Column 3 of the current attack row gives the shake strength; negative values skip
            // the shake.
            if (attackData[attackIndex][3] >= 0)
            {
            	game.menu.shake(attackData[attackIndex][3]);
            }
            // For spriteId below 7, except 4, the target reacts once when health drops to a third:
            // maxHealth 90 triggers at 30 and sets variant 1 so it does not repeat.
            if (target.spriteId < 7 && target.spriteId != 4)
            {
                // A target below a third of its maxHealth reacts once, marked by variant.
                if (target.health <= (target.maxHealth / 3) && target.variant <= 0 &&
                	!game.victory)
                {
                	target.variant = 1;
                	target.attack(target);
                    if (target.spriteId == 2)
                    {
                        target.frames[2] = GameUtils.loadImage("/actor/14/7.png");
                    }
                }
            }
            else if (target.spriteId == 4)
            {
                // spriteId 4 has two thresholds, checked only in states 13 and 14: with maxHealth
                // 90 it reacts at health 60 or less (variant 1) and again at 30 or less (variant
                // 2), but attack runs only on the second and only before victory.
                if (target.health <= ((target.maxHealth << 1) / 3) && target.health > (target.maxHealth / 3) && target.variant <= 0 &&
                    (target.state == 13 || target.state == 14))
                {
                	target.variant = 1;
                    target.setState((byte) 2, false, false);
                    target.spawnEffect((byte) 13, target, target.posX + (target.mirrored ? -20 : 20), target.offsetY - 40, target.baseY - 1);
                    target.guard(target);
                }
                else if (target.health <= (target.maxHealth / 3) && target.variant < 2 &&
                         (target.state == 13 || target.state == 14))
                {
                	target.variant = 2;
                    target.setState((byte) 2, false, false);
                    target.spawnEffect((byte) 13, target, target.posX + (target.mirrored ? -20 : 20), target.offsetY - 40, target.baseY - 1);
                    target.guard(target);
                    if (!game.victory)
                    {
                    	target.attack(target);
                    }
                }
            }
        }
        else if (GameUtils.boxesIntersect(bodyLeft, bodyTop, bodyRight, bodyBottom, baseY - bodyDuration, baseY + bodyDuration, target.bodyLeft, target.bodyTop, target.bodyRight, target.bodyBottom, target.baseY - 1, target.baseY + 1) &&
                 state == 1 && (target.state == 0 || target.state == 1) &&
                 !isInvincible && spriteId == 1 &&
                 target.superArmor != 2 &&
                 target.spriteId > 6 && target.spriteId > 14)
        {
            // grab the touched enemy
            monsterIndex = target.monsterIndex;
            isInvincible = true;
            target.isInvincible = true;
            // hitType 13 makes the follow-up switch below pin the grabbed target 44 pixels in
            // front on every call.
            target.hitType = 13;
            target.mirrored = !mirrored;
            setState((byte) 23, false, true);
            target.setState((byte) 10, false, true);
        }
        // Re-arms the attack on chosen frames of multi-hit moves, changing attackHitType to the next
        // stage.
        switch (attackHitType)
        {
        case 1:
            if (!isKnockedDown)
            {
                isActive = true;
            }
            break;
        case 3:
            // Case 3 re-arms on counter 6 and changes to 5, so the second contact uses the case 5
            // reaction; case 15 re-arms once counter passes 1 and continues as case 4.
            if (counter == 6)
            {
                isActive = true;
                attackHitType = 5;
            }
            break;
        case 15:
            if (counter > 1)
            {
                attackHitType = 4;
                isActive = true;
            }
            break;
        case 17:
            if (counter == 3 && spriteId == 1)
            {
            	// At counter 3 in kind 1, the effect is placed 59 pixels ahead of posX in the
            	// facing direction.
            	game.player.spawnEffectAt(this, 0, mirrored ? posX - 59 : posX + 59, baseY + 8, baseY + 1);
            }
            break;
        }
        switch (target.hitType)
        {
        // Runs on every call, not only on a fresh hit; setting hitType to -1 or -2 makes cases 3
        // and 5 take effect once.
        case 3:
            if (!target.isKnockedDown && target.superArmor == 0)
            {
            	EventTable.knockBack(target, (byte) 4, -35, 3, -18, 1, -6);
                target.hitType = -1;
            }
            break;
        case 5:
            if (target.superArmor == 0)
            {
            	EventTable.startFall(target);
                target.hitType = -2;
            }
            break;
        case 13:
            target.mirrored = !mirrored;
            target.posX = posX - (mirrored ? 44 : -44);
            target.offsetY = offsetY - 38;
            target.baseY = baseY - 1;
            break;
        case 14:
            // A carried target takes its damage and falls only when counter is exactly 4.
            if (counter == 4)
            {
            	game.player.advanceCombo();
                game.player.resolveAttack(this, target);
                EventTable.startFall(target);
            }
            break;
        }
    }
    
    public final void addEffect(byte effectType)
    {
        // Takes the first free slot and returns at once; with all five slots busy the call does
        // nothing, and pendingHits is not decremented.
        for (int i = 0; i < effects.length; i++)
        {
            if (effects[i][0] == 0)
            {
            	effects[i][0] = effectType;
                currentSlotIndex = (byte) i;
                switch (effects[i][0])
                {
                case 1:
                	// Each type draws a depth, then a vertical offset 60 to 140 past it in
                	// magnitude by type, so later types start higher.
                	effects[i][3] = (short) GameUtils.randomRange(210, 250);
                	effects[i][2] = (short) GameUtils.randomRange(-effects[i][3], -(effects[i][3] + 60));
                    if (!effectMirrored)
                    {
                    	// Spawns off the left edge unless effectMirrored, then off the
                    	// right edge.
                    	effects[i][1] = (short)(game.screen.cameraX - (-effects[i][2] / 2 - GameUtils.randomRange(134, 454)));
                    }
                    else
                    {
                    	effects[i][1] = (short)(game.screen.cameraX + game.screen.viewWidth + (-effects[i][2] / 2 - GameUtils.randomRange(134, 454)));
                    }
                    break;
                case 2:
                	effects[i][3] = (short) GameUtils.randomRange(210, 250);
                	effects[i][2] = (short) GameUtils.randomRange(-(effects[i][3] + 40), -(effects[i][3] + 80));
                    if (!effectMirrored)
                    {
                    	effects[i][1] = (short)(game.screen.cameraX - (-effects[i][2] / 2 - GameUtils.randomRange(222, 542)));
                    }
                    else
                    {
                    	effects[i][1] = (short)(game.screen.cameraX + game.screen.viewWidth +(-effects[i][2] / 2 - GameUtils.randomRange(222, 542)));
                    }
                    break;
                case 3:
                	effects[i][3] = (short) GameUtils.randomRange(260, 290);
                	effects[i][2] = (short) GameUtils.randomRange(-(effects[i][3] + 60), -(effects[i][3] + 100));
                    if (!effectMirrored)
                    {
                    	effects[i][1] = (short)(game.screen.cameraX - (-effects[i][2] / 2 - GameUtils.randomRange(178, 488)));
                    }
                    else
                    {
                    	effects[i][1] = (short)(game.screen.cameraX + game.screen.viewWidth +(-effects[i][2] / 2 - GameUtils.randomRange(178, 488)));
                    }
                    break;
                case 4:
                	effects[i][3] = (short) GameUtils.randomRange(300, 330);
                	effects[i][2] = (short) GameUtils.randomRange(-(effects[i][3] + 80), -(effects[i][3] + 120));
                    if (!effectMirrored)
                    {
                    	effects[i][1] = (short)(game.screen.cameraX - (-effects[i][2] / 2 - GameUtils.randomRange(134, 454)));
                    }
                    else
                    {
                    	effects[i][1] = (short)(game.screen.cameraX + game.screen.viewWidth +(-effects[i][2] / 2 - GameUtils.randomRange(134, 454)));
                    }
                    break;
                case 5:
                	effects[i][3] = (short) GameUtils.randomRange(300, 330);
                	effects[i][2] = (short) GameUtils.randomRange(-(effects[i][3] + 100), -(effects[i][3] + 140));
                    if (!effectMirrored)
                    {
                    	effects[i][1] = (short)(game.screen.cameraX - (-effects[i][2] / 2 - GameUtils.randomRange(222, 542)));
                    }
                    else
                    {
                    	effects[i][1] = (short)(game.screen.cameraX + game.screen.viewWidth +(-effects[i][2] / 2 - GameUtils.randomRange(222, 542)));
                    }
                    break;
                }
                spawnEffect((byte) 14, this, effects[i][1], effects[i][2], effects[i][3]);
                // With pendingHits 3, three calls fill three slots and only the third gets a final
                // flag of 1.
                pendingHits--;
                // the last pending effect is marked as final
                if (pendingHits == 0)
                {
                	effects[i][4] = 1;
                }
                else
                {
                	effects[i][4] = 0;
                }
                // Indexes by type minus 1, so slotUsed records types 1 to 5.
                slotUsed[effects[i][0] - 1] = true;
                return;
            }
        }
    }
    
    final void switchActor(byte newKind)
    {
    	// Every per-kind table is swapped together so images, parts, frames and boxes all belong
    	// to the same form.
    	spriteId = newKind;
        kindParts = game.player.attackPowers[spriteId];
        kindHitBoxes = game.player.defenseValues[spriteId];
        kindBodyBoxes = game.player.speedTable[spriteId];
        kindFrameData = game.player.hitAreas[spriteId];
        load(sprites[spriteId], kindParts, kindFrameData, kindHitBoxes, kindBodyBoxes);
        frameTable = game.player.actionFrames[spriteId];
        stateParams = game.player.animationTable[spriteId];
        if (spriteId == 0)
        {
        	// Kind 0 uses level from the weapon; kind 1 uses tier capped to a step of 0 to 3.
        	setAttackTable(spriteId, level);
        }
        else 
        {
        	setAttackTable(spriteId, clampTo3(tier));
        }
        if (spriteId == 1)
        {
            // This is the second 30 taken from energy[3] for a switch into kind 1; handleControls
            // required more than 30 before starting it.
            energy[3] -= 30;
        }
        // Attack counters are cleared so no combo from the old form continues in the new one, and
        // switchingForm is cleared to allow another switch.
        attackCounter = 0;
        isAttacking = false;
        counter = 0;
        game.context.switchingForm = false;
    }
	
	final void refreshImages()
    {
        // Only the current form's images are replaced: kind 0 slot 1 from weaponType, e.g.
        // weaponType 3 loads /actor/14/13.png; kind 0 with no weapon gets its default image.
        if (spriteId == 0)
        {
            if (weaponType > 0)
            {
                sprites[0][1] = GameUtils.loadImage(new StringBuffer().append("/actor/14/").append(weaponType + 10).append(".png").toString());
                return;
            }
            sprites[0][1] = GameUtils.loadImage("/actor/0/1.png");
            return;
        }
        if (spriteId == 1 && tier > 0)
        {
        	// Kind 1 tier images: tier 1 loads 5.png and 0.png under /actor/14, tier 7 loads 6.png
        	// and 4.png; with tier 0 nothing changes.
        	sprites[1][3] = GameUtils.loadImage(new StringBuffer().append("/actor/14/").append(4 + clampTo2(tier)).append(".png").toString());
        	sprites[1][4] = GameUtils.loadImage(new StringBuffer().append("/actor/14/").append(-1 + clampTo5(tier)).append(".png").toString());
        }
    }
	
	final void initialize()
    {
        // Both forms' image arrays are built here, 3 images for kind 0 and 6 for kind 1, so
        // switchActor can use either without loading.
        sprites = new Image[2][];
        spriteId = 0;
        kindParts = game.player.attackPowers[spriteId];
        kindHitBoxes = game.player.defenseValues[spriteId];
        kindBodyBoxes = game.player.speedTable[spriteId];
        kindFrameData = game.player.hitAreas[spriteId];
        sprites[0] = GameUtils.loadImages("/actor/0", 3);
        sprites[1] = GameUtils.loadImages("/actor/1", 6);
        // Stats come before setAttackTable and before weaponType picks the kind 0 image.
        applyEquipment();
        setAttackTable(spriteId, level);
        if (weaponType > 0)
        {
            sprites[0][1] = GameUtils.loadImage(new StringBuffer().append("/actor/14/").append(weaponType + 10).append(".png").toString());
        }
        else
        {
            sprites[0][1] = GameUtils.loadImage("/actor/0/1.png");
        }
        // Unlike refreshImages, both forms get their tier and weapon images here regardless of
        // which form is active.
        if (tier > 0)
        {
        	sprites[1][3] = GameUtils.loadImage(new StringBuffer().append("/actor/14/").append(4 + clampTo2(tier)).append(".png").toString());
        	sprites[1][4] = GameUtils.loadImage(new StringBuffer().append("/actor/14/").append(-1 + clampTo5(tier)).append(".png").toString());
        }
        // The fighter starts in kind 0, loading its images with the kind 0 tables set above.
        load(sprites[0], kindParts, kindFrameData, kindHitBoxes, kindBodyBoxes);
        frameTable = game.player.actionFrames[spriteId];
        stateParams = game.player.animationTable[spriteId];
        visible = true;
        // A new ActorPool renderer is set up with mode 5 and the shared actor tables from
        // game.player.
        renderer = new ActorPool();
        render((byte) 5, game.player.actorImages, game.player.actorRects, game.player.actorFrames, game.player.actorOffsetsX, game.player.actorOffsetsY);
        // game.player.hero is appended to the player's actor list at the end of setup.
        game.player.actorList.add(game.player.hero);
    }
}
