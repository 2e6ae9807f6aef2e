/*
 * Runs a card game screen's logic each frame. restoreState is called every tick and branches on
 * the state id held in lives, driving timers, fades, a four-phase level-up animation, script
 * runners and cutscene steps. The update methods handle input for a drop menu, a recipe grid and
 * crafting, and they pass data through shared fields: the grid cursor gives animStep, a recipe row
 * is copied into choiceBuffer, checkRecipeStatus checks it, createCard rolls the new card and
 * applyRecipeBonus spends ingredients and money. Menus save the state they leave in soundPlayer
 * before calling changeState, and later return to it through getMode.
 */
package main;

import javax.microedition.lcdui.Image;

import unnamed.Camera;
import unnamed.GameUtils;
import unnamed.Input;
import unnamed.MidiPlayer;
import unnamed.ModeSelector;
import unnamed.ObjectList;
import unnamed.SendCallback;

public final class GameState implements SendCallback
{
    /**
     * restoreState stops this while the canvas is hidden and starts it looping on every visible
     * frame.
     */
    MidiPlayer frameTimer = new MidiPlayer();
    
    GameCanvas context;
    
    Camera screen;
    
    /**
     * Holds the state to come back to: callers save lives with setMode before changing state and
     * later pass getMode to changeState.
     */
    ModeSelector soundPlayer;
    
    Hud battle;
    
    Menu menu;
    
    EventTable player;
    
    ScriptRunner actorView;
    
    byte energy;
    
    byte lastKey;
    
    byte density;
    
    byte phase;
    
    byte flashTimer;
    
    /**
     * Current state id; restoreState branches on it every frame, and it is the value saved as the
     * return state.
     */
    byte lives = (byte)0;
    
    byte subState;
    
    boolean comboActive;
    
    byte difficulty;
    
    /**
     * Counts frames while a combo is active; the combo ends at 15 frames on difficulty 0 and at 30
     * otherwise.
     */
    private byte comboTimer;
    
    byte angle;
    
    int frameCounter;
    
    int mapWidth;
    
    int cursor;
    
    byte cursorY2;
    
    byte cursorFlag;
    
    private int[] cameraOffset = new int[3];
    
    byte columnIndex;
    
    private boolean active;
    
    boolean fading;
    
    ObjectList entries = new ObjectList(20);
    
    ObjectList deckCards = new ObjectList(48);
    
    Image backgroundImage;

    
    Image[] bgImages;
    
    short abilityTable;
    
    short level;
    
    byte[][][] scripts;
    
    short[][][][] actionTables;
    
    byte[] menuTileIds;
    
    byte cityIndex;
    
    short[] cityMap;
    
    short[][] cityMapData;
    
    byte[] cartoonOrder;
    
    byte hanziPos;
    
    Image bannerImage;

    
    Image[] iconImages;
    
    Image[] coinIcons;
    
    Image[] cardImages;
    
    Image[] buttonImages;
    
    Image[] arrowImages;
    
    /**
     * Used as money: recipes cost their last choiceBuffer byte times 100 of it.
     */
    int actorCount;
    
    private int dirtyFlags;
    
    byte faceState = (byte)0;
    
    byte lastDirection = (byte)-1;
    
    byte flags;
    
    private boolean loaded;
    
    boolean closing;
    
    private byte endingTick;
    
    byte sceneTimer;
    
    byte gridY;
    
    byte jumpVelocity;
    
    byte focusRow;
    
    byte attackFrame;
    
    byte hurtFrame;
    
    byte deathFrame;
    
    byte dialogLine;
    
    byte battleRound;
    
    private boolean isTouching;
    
    short bonusValue;
    
    boolean deckDirty;
    
    /**
     * Cursor of the two-option drop menu, kept at 0 or 1.
     */
    private byte hitFlash;
    
    /**
     * Eighteen slots, three rows of six; a row can be refined only when its first five slots all
     * hold 3.
     */
    private byte[] buttonStates = new byte[18];
    
    /**
     * Recipe layout: pairs of (item moveMode, count needed), then a cost byte at the end that is
     * multiplied by 100.
     */
    byte[] choiceBuffer;
    
    byte choiceIndex;
    
    boolean buyMode;
    
    boolean moveLocked;
    
    /**
     * Cooldown after a horizontal move: it is set to -1 and counts up each frame, and input stays
     * locked until it reaches 4.
     */
    byte animSpeed = 4;
    
    /**
     * Row of the recipe grid, wrapped into 0..2.
     */
    byte animSpeed2;
    
    byte animStep;
    
    byte animPhase;
    
    /**
     * Item ids of up to three drops; 100 marks an empty slot.
     */
    byte[] priceList = new byte[]{100,100,100};
    
    byte[] rewardList = new byte[3];
    
    /**
     * Indexed by attack-1, gives the end of a three-id window of drop ids; for example attack 3
     * gives 4, so ids 1..3 are tried.
     */
    private byte[] poolSizes = new byte[]{3,3,4,5,6,7,7};
    
    /**
     * Speed weights that add up to 1000, so a roll below 1000 always lands in one of them.
     */
    private short[] delayTable = new short[]{400,300,180,60,36,24};
    
    /**
     * Bit mask of card categories that have already received their one guaranteed card.
     */
    private byte menuSelection;

    /**
     * In each row, the first four values are grade weights that add up to 100; the values from
     * index 4 on are the level numbers that select that row.
     */
    private short[][] layoutTable = new short[][]{{15,55,15,15,0,1,2,7},{15,15,15,55,3,8,10},{15,15,55,15,4,5,6,9,11,12,13},{25,25,25,25,14}};
    Actor currentEntry;
    boolean finished;
    /**
     * Overlay opacity shared by every fade; 255 is fully opaque.
     */
    int alpha = 255;
    int alphaStep = 0x33;
    boolean paused;
    short[][] cardStats;
    /**
     * Cards taken off the player's actor list by clearActiveCards.
     */
    private Actor[] activeCards = new Actor[40];
    byte fieldRow;
    byte cleanupStep;
    
    byte cycleCount;
    
    /**
     * Called each frame while the drop menu is open. The cursor moves and then wraps, and on
     * confirm either rolls the drops or returns to the saved state.
     */
    private void updateMenuSelection()
    {
        if (Input.isPressed(16400))
        {
            this.hitFlash--;
        }
        else if (Input.isPressed(32832))
        {
            this.hitFlash++;
        }
        else
        {
            if (Input.isPressed(327712))
            {
                this.deckDirty = false;
                switch (this.hitFlash)
                {
                    case 0:
		            {
		            	int i;
		                // For example, moveMode 2 and animSpeed 2 give attack 3 and ids 1..3. Id 1
		                // yields 2*2=4 plus 1 or 2 plus a bonus. Id 2 yields 2 plus the same. Id 3
		                // yields 0 or 1, so id 3 can be dropped as 100.
		                Actor actor = (Actor)itemAt(this.deckCards, this.frameCounter);
		                byte attack = (byte)(actor.moveMode%6 +1);
		                byte defense = actor.animSpeed;
		                byte battle = actor.animId;
		                byte rare = defense;
		                // The slot index is i minus the window start, so it always falls in 0..2.
		                for(i= (byte)(0+poolSizes[attack - 1]-3); i< (byte)(0+poolSizes[attack - 1]);i++){
		                    byte not_rare = (byte)(rare*(attack-i));
		                    if( not_rare > 0 ){
		                    	// Skips ids at least two below attack-1. Their slot keeps whatever
		                    	// value it held before.
		                    	if(i +2<=attack-1)
		                    	{
		                    		continue;
		                    	}
		                        priceList[i-(poolSizes[attack - 1]-3)]=(byte)(55 + i);
			    				rewardList[i-(poolSizes[attack - 1]-3)] = (byte)((byte)(rare*(attack-i))+(GameUtils.randomBelow(100)<50?1:2)+(battle>0?1:0));
		                    }else if(not_rare == 0){
		                		if((attack-i)>0)
		                    	{
		                    		rewardList[i-(poolSizes[attack - 1]-3)] = (byte)((rare*(attack-i))+(GameUtils.randomBelow(100)<50? 1:2)+(battle>0?1:0));
		                    	}else if((attack-i)==0){
		                    		rewardList[i-(poolSizes[attack - 1]-3)] = (byte)((GameUtils.randomBelow(100)<50?1:0)+rare / 3 *(GameUtils.randomBelow(100)<50?1:2));
		                    	}
		                    	priceList[i-(poolSizes[attack - 1]-3)] = (byte) (rewardList[i-(poolSizes[attack - 1]-3)] >0? (i + 55):100);
		                    }
		                }
		                // keep the drops ordered by item id, empty slots (100) last
		                for (i = 0; i < this.priceList.length; i++)
						{
							for(int j = 0; j < this.priceList.length -1; j++) {
								if (this.priceList[j] > this.priceList[j+1])
								{
									byte t1 = this.priceList[j+1];
									byte t2 = this.rewardList[j+1];
									this.priceList[j+1] = this.priceList[j];
									this.rewardList[j+1] = this.rewardList[j];
									this.priceList[j] = t1;
									this.rewardList[j] = t2;
								}
							}
						}
		                // Saves this state as the return target before entering state 31.
		                this.soundPlayer.setMode(this.lives);
		                this.changeState((byte)31);
		                break;
		            }
                    case 1:
		                changeState((byte)this.soundPlayer.getMode());
		                break;
                    default:
                        break;
                }
            }
            else
            {
                if (Input.isPressed(131072))
                {
                    this.hitFlash = (byte)0;
                    this.deckDirty = false;
                }
            }
        }
        // Wraps the cursor into 0..1: -1 becomes 1 and 2 becomes 0.
        this.hitFlash = (byte)((this.hitFlash + 2)%2);
    }
    
    /**
     * Spends a made recipe. For each (id, count) pair it consumes count from the first inventory
     * entry with that moveMode, then takes off the cost; for example a cost byte of 3 removes 300.
     */
    private void applyRecipeBonus()
    {
        // Stopping at length-2 skips the trailing cost byte, so only the pairs are read.
        for (int i = 0; i < this.choiceBuffer.length - 2; i += 2)
        {
            for (int j = 0; j < this.entries.size; j++)
            {
                Actor actor;
                if (((actor = (Actor)itemAt(
                    this.entries, j)).moveMode == this.choiceBuffer[i]))
                {
                    consumeItem(this.entries, actor, j, this.choiceBuffer[i+1]);
                    break;
                }
            }
        }
	    this.actorCount -= this.choiceBuffer[this.choiceBuffer.length - 1]*100;
    }
    
    /**
     * Called each frame on the recipe grid. It moves the row and column, locks input during the
     * move cooldown, and on confirm loads the chosen recipe into choiceBuffer.
     */
    private void updateRefineMenu()
    {
        if (Input.isPressed(4100)&&!this.moveLocked)
        {
            this.animSpeed2--;
        }
        else if (Input.isPressed(8448)&&!this.moveLocked)
        {
            this.animSpeed2++;
        }
        else
        {
        // Columns move only when there is more than one, and buyMode records the direction: true
        // for left, false for right.
        if (Input.isPressed(16400)&&!this.moveLocked&&this.choiceIndex>1)
        {
            this.columnIndex--;
            this.animSpeed = (byte)-1;
            this.buyMode = true;
        }
        else if (Input.isPressed(32832)&&!this.moveLocked&&this.choiceIndex>1)
		{
			this.columnIndex++;
			this.animSpeed = (byte)-1;
			this.buyMode = false;
		}
        }
        // After a move the cooldown runs -1 to 4, so input stays locked for five calls, counting
        // the call that made the move.
        if(this.animSpeed < 4){
        	this.animSpeed++;
        	this.moveLocked=true;
        }else{
        	this.moveLocked=false;
        }
        if (Input.isPressed(327712)&&!this.moveLocked)
        {
			this.choiceBuffer = priceTable[animStep];
			this.soundPlayer.setMode(this.lives);
            this.changeState((byte)32);
		}else if(Input.isPressed(131072)&&!this.moveLocked){
			this.animSpeed2 = (byte)0;
			this.changeState((byte)this.soundPlayer.getMode());
		}
		this.animSpeed2 = (byte)((this.animSpeed2 + 3)%3);
        // Adding choiceIndex before the modulo makes -1 wrap to the last column; for example, with
        // 4 columns, -1 becomes 3.
        this.columnIndex = (byte)((this.columnIndex + this.choiceIndex)%this.choiceIndex);
        // Recipes are laid out six to a row, so row 2, column 3 gives animStep 15.
        animStep = (byte)(animSpeed2*6+columnIndex);
    }
    /**
     * Confirms refining a whole row. It checks that slots row*6 to row*6+4 are all at 3, then
     * loads recipe row*6+5; otherwise it records the first slot that failed in animPhase.
     */
    private void updateRefineConfirm()
    {
        int i;
        if (Input.isPressed(4100))
        {
        	this.animSpeed2--;
		}
        else if (Input.isPressed(8448))
        {
        	this.animSpeed2++;
		}
        else if (Input.isPressed(327712))
		{
			// For example, row 1 gives range 11: slots 6..10 are checked and recipe 11 is used.
			byte range = (byte)(animSpeed2*6+5);
			int flag = 1;
			// every note of the row must be at level 3 before refining
			for(i = range-5; i < range; i++) {
				flag &= buttonStates[i] == 3 ? 1 : 0;
				if(flag == 0) {
					System.out.println(new StringBuffer().append("refineNote[i] = ").append(buttonStates[i]).toString());
					animPhase=(byte)i;
					break;
				}
			}
			if(flag != 0)
			{
				choiceBuffer = this.priceTable[6*animSpeed2+5];
				this.soundPlayer.setMode(this.lives);
				this.changeState((byte)33);
			}else{
				this.startPhase(30, 4);
			}
		}else if(Input.isPressed(131072)){
			this.animSpeed2 = (byte)0;
			this.changeState((byte)this.soundPlayer.getMode());
		}
		this.animSpeed2 = (byte)((this.animSpeed2 + 3)%3);
	}
    
    /**
     * Completes a drop while fieldRow is 2. It spends the chosen deck card, turns every non-empty
     * drop slot into a new inventory item with its reward count, then resets the drops and returns
     * to the saved state.
     */
    private void finishCraft()
    {
        if(this.fieldRow == 2)
		{
			if(Input.isPressed(458784))
			{
				Actor card = (Actor)itemAt(this.deckCards, this.frameCounter);
				consumeItem(this.deckCards, card, this.frameCounter, 1);
			    this.entries.remove(card);
				for(int i = 0; i < this.priceList.length; i++)
				{
					if(this.priceList[i]!=100)
					{
						Actor extra = new Actor();
						extra.moveMode = this.priceList[i];
						extra.flipped = true;
						extra.hp = 5;
						this.addToInventory(extra,this.rewardList[i]);
					}
				}
			    // Fresh arrays put all slots back to empty (100) and zero counts for the next
			    // roll.
			    this.priceList = new byte[]{100,100,100};
			    this.rewardList = new byte[3];
			    this.fieldRow = 0;
			    this.changeState((byte)this.soundPlayer.getMode());
			}
		}
    }
    
    /**
     * Adds values[0] through values[end] inclusive; end must be below values.length.
     */
    private static short sumPrefix(int end, short[] values)
    {
	    short sum = (short)0;
	    for(int i = 0; i < end+1; i++)
	    {
		    sum += values[i];
	    }
	return sum;
    }
    
    /**
     * Rolls a new card. Speed comes from delayTable when rare is 0, is fixed at 5 when rare is 1
     * and at 3 otherwise. Grade comes from the layoutTable row chosen by level, and the
     * per-category stats come from cardStats.
     */
    private Actor createCard(byte moveMode, int rare)
    {
        Actor card = new Actor();
        card.moveMode = moveMode;
        int d1000 = GameUtils.randomBelow(1000);
		if(rare == 0)
		{
		    // The running sums are 400, 700, 880, 940, 976, 1000, so a roll of 750 gives speed 2.
		    for (int speed = 0;speed <= this.delayTable.length; speed++)
			{
				if(d1000<sumPrefix(speed, this.delayTable))
				{
				    card.animSpeed = (byte)speed;
				    break;
				}
			}
		}else if(rare == 1){
		    card.animSpeed = (byte)5;
		}else{
		    card.animSpeed = (byte)3;
		}
       	int d100 = GameUtils.randomBelow(100);
		for (int grade = 0; grade < 4; grade++)
		{
		    // pick the weight row whose level list holds the current level
		    byte levelID = 0;
		    for (int row = 0; row < this.layoutTable.length; row++)
			{
			    for (int col = 4; col < this.layoutTable[row].length; col++)
				{
				    // The level is the index of the first levelLimits entry at or above energy. If
				    // no row lists level-1, levelID stays 0.
				    byte energy = this.energy;
				    byte level = 0;
				    for (int i = 0; i < this.actorView.levelLimits.length; i++) {
				    	if (energy <= this.actorView.levelLimits[i]){
				    		level = (byte)i;
				    		break;
				    	}
				    }
				    if ((byte)(level-1) == this.layoutTable[row][col])
					{
					    levelID = (byte)row;
					}
				}
			}
		    // sumPrefix only reads the first four weights here; for example, row 0 with d100=60
		    // gives sums 15 and 70, so the grade is 1.
		    if (d100 <sumPrefix(grade, this.layoutTable[levelID]))
			{
			    card.animId = (byte)grade;
			    break;
			}
		}
		card.flipped = true;
		if (card.animSpeed > 0)
		{
		    card.animIndex = speedIndex(card.animSpeed);
		}
		switch (categoryOf(card.moveMode))
		{
			case 0:
				// Stats are stored as pairs for each speed, at columns 2*speed and 2*speed+1.
				card.offsetY = this.cardStats[card.moveMode][2 * card.animSpeed];
				card.team = (byte)this.cardStats[card.moveMode][2 * card.animSpeed + 1];
	            break;
	        case 1:
				card.radius = this.cardStats[card.moveMode][2 * card.animSpeed];
				card.range = this.cardStats[card.moveMode][2 * card.animSpeed + 1];
	            break;
	        case 2:
		        {
        	        int d2 = GameUtils.randomBelow(100);
					card.damage = this.cardStats[card.moveMode][2 * card.animSpeed];
					// Sets exactly one of the bits 1, 2, 4 or 8, each with a 25% chance; a roll of
					// 60 gives phase 4.
					for (int bit = 0; bit < 4; bit++)
					{
						if (d2 < sumPrefix(bit, new short[]{25, 25, 25, 25}))
						{
						    card.phase = (byte)(1 << bit);
						    break;
						}
					}
	        	}
			    break;     
			default:
				break;
		}
		// For example, an encodeCard result of 7 gives hp 41.
		card.hp = (short)(encodeCard(card.moveMode, card.animSpeed) 
			           * 5 
			           + 6);
		return card;
	}
	
	/**
	 * Confirms crafting from the grid recipe at animStep once checkRecipeStatus allows it. A full
	 * inventory starts a phase that depends on cycleCount.
	 */
	private void updateBattleInput()
    {
        if (Input.isPressed(327712))
		{
			switch(checkRecipeStatus())
			{
			  	case -1:
	                if(this.entries.freeSlots() > 0)
                    {
                    	// the first card of each category crafted this way is a guaranteed grade-3 card
                    	if(this.animStep % 6 == 0 && ((this.menuSelection >> categoryOf(this.animStep) &1 )== 0))
                    	{
                    		// Setting the category bit limits the guaranteed card to once per
                    		// category.
                    		this.menuSelection |= 1 << categoryOf(this.animStep);
                    		this.currentEntry = createCard(this.animStep, 2);
                    	}else{
                    		this.currentEntry = createCard(this.animStep, 0);
                    	}
                    	 addToInventory(this.currentEntry, 1);
                    	 this.applyRecipeBonus();
                         changeState((byte)34);
			         }else{
			         	if(this.cycleCount == 3)
                        {
                        	this.startPhase(5, 0);
                        }
                        else
                        {
                        	this.startPhase(0, (byte)40);
                        }
                     }
	                break;
	            case 0:
	                this.startPhase(17, 0);
	                break;
	            case 1:
	                this.startPhase(28, 0);
	                break;
	            default:
	                break;
	        }
		}
		else if (Input.isPressed(131072))
		{
			changeState((byte)this.soundPlayer.getMode());
		}
	}
	
	/**
	 * Crafts row animSpeed2's refined recipe at index row*6+5 with rare 1, which fixes the speed
	 * at 5; otherwise it works like updateBattleInput.
	 */
	private void updateHandInput()
    {
        if (Input.isPressed(327712))
		{
			switch(checkRecipeStatus())
			{
	  	        case -1:
	                if (this.entries.freeSlots() > 0)
			        {
			        	System.out.println("sdfsadgwerwetyyrwersda");
			        	this.currentEntry = createCard((byte)(6 * animSpeed2+5), 1);
			        	addToInventory(this.currentEntry,1);
			            this.applyRecipeBonus();
			            changeState((byte)34);
			            // Leaves the switch so the full-inventory phases are not started.
			            break;
			        }
			        if (this.cycleCount == 3)
			        {
			            this.startPhase(5, 0);
			        }
			        else
			        {
			            this.startPhase(0, (byte)40);
			        }
	                break;
	            case 0:
	                this.startPhase(17, 0);
	                break;
	            case 1:
	                this.startPhase(28, 0);
	                break;
	            default:
	                break;
	        }
		}
		else if (Input.isPressed(131072))
		{
			changeState((byte)this.soundPlayer.getMode());
		}
	}
	
	// 1: an ingredient is missing, 0: not enough money, -1: recipe can be made
	private byte checkRecipeStatus()
    {
        // Counts are checked before money, so a recipe that lacks both returns 1.
        for (int i = 0; i < this.choiceBuffer.length - 2; i += 2)
		{
		    if (getEntryValue(this.choiceBuffer[i])<this.choiceBuffer[i + 1])
			{
			    return (byte)1;
			}
		}
		if(this.actorCount < this.choiceBuffer[this.choiceBuffer.length - 1] * 100)
		{
			return (byte)0;
		}
		return (byte)0-1;
	}
	private void clearTargets()
	{
		this.frameCounter = 0;
		this.mapWidth = 0;
		this.cursor = 0;
	}
	/**
	 * Zeroes the cursors and frame counters used by the menus.
	 */
	private void resetAll()
	{
		this.bonusValue = (short)0;
		this.cursorY2 = (byte)0;
		this.cursorFlag = (byte)0;
		this.frameCounter = 0;
		this.columnIndex = (byte)0;
		this.mapWidth = 0;
		this.cursor = 0;
		this.focusRow = (byte)0;
		this.attackFrame = (byte)0;
	}
	
    /**
     * Returns null for any index outside 0..size-1, negative indexes included.
     */
    static Object itemAt(ObjectList list, int index)
    {
        if ((index < list.size) && (index >= 0))
        {
            return list.get(index);
        }
        return null;
    }
    
    /**
     * Per-frame update. It syncs the canvas menu index and the timer first; all other work is
     * skipped while the canvas is hidden.
     */
    public final void restoreState()
    {
        this.context.updateMenuIndex();
        if(this.context.hidden)
        {
            frameTimer.stop();
        }
        else
        {
            frameTimer.startLoop();
        }
        if(!this.context.hidden)
        {
            switch (this.lives)
            {
		        case 0:
		            // Counts 43 frames before moving on to state 1.
		            if(this.flashTimer >= 43)
		            {
		            	changeStateQuiet((byte)1);
		            }
		            this.flashTimer++;
		            break;

				case 1:
					this.flashTimer++;
					// After 20 frames, drops the canvas images and asks for garbage collection
					// before moving to state 3.
					if (this.flashTimer >= 20)
					{
						if (this.context.images != null)
						{
							for (int i = 0; i < this.context.images.length; i++)
							{
								this.context.images[i] = null;
							}
							this.context.images = null;
						}
						if (this.context.image != null)
						{
							this.context.image = null;
						}
						GameUtils.collectGarbage();
						changeStateQuiet((byte)3);
					}
					break;
				case 3:
				    this.runStage();
				    break;
				case 4:
				    // Steps through one city per frame, then resets to full alpha and moves to
				    // state 5.
				    if(this.cityIndex < this.menuTileIds.length - 1)
				    {
				        this.cityIndex++;
				    } else {
				        this.cityIndex = (byte)0;
				        this.alpha = 0xFF;
				        changeState((byte)5);
				    }
				    break;
				case 6:
				    this.runStage();
				    break;
				case 7:
				    if((!this.paused))
				    {
					    this.battle.show();
					    this.updateMeter();
					    this.decayMeter();
				    }
				    break;
				case 8:
				    if(((!this.paused)&&(this.player.levelUpPhase == 0))&&!this.fading&&!this.menu.active)
				    {
				        this.menu.open();
					    this.updateMeter();
					    this.decayMeter();
				    }
				    EventTable player;
				    // Level-up runs in four phases: fade in, a 10-frame hold, the animation table,
				    // then fade out. Phase 0 means idle.
				    if (this.player.levelUpPhase != 0)
					{
						if ((player = this.player).levelUpPhase == 1)
						{
							if (player.game.alpha < 255)
							{
								// Steps of 0x33 reach 255 exactly in five frames starting from 0.
								player.game.alpha += 0x33;
							}
							else
							{
								player.levelUpPhase = 2;
								if (player.hero.switchDelay == 0)
								{
								    player.hero.switchActor((byte)1);
								}
							}
						}
						else if (player.levelUpPhase == 2)
						{
							if (player.levelUpFrame < 10)
							{
							    player.levelUpFrame++;
							}
							else
							{
							    player.levelUpPhase = 3;
							    player.levelUpFrame = 0;
							    player.game.alpha = 0;
							}
						}
						else if (player.levelUpPhase == 3)
						{
							if (player.levelUpFrame < player.levelAnimTable.length - 1)
							{
								// Frame 23 of the animation is where the hero's tier rises and
								// energy[3] is refilled.
								if (player.levelUpFrame == 23)
								{
									player.hero.tier++;
									player.hero.energy[3] = player.hero.energyGain;
									player.hero.setAnimation((byte)1, Hero2.clampTo3(
										player.hero.tier));
									player.hero.refreshImages();
								}
								player.levelUpFrame++;
							}
							else
							{
								player.levelUpPhase = 4;
								player.levelUpFrame = 0;
							}
						}
						else if (player.levelUpPhase == 4)
						{
							if (player.game.alpha > 0)
							{
							    player.game.alpha -= 0x33;
							}
							else
							{
							    if (player.game.context.hasCharm)
							    {
							        player.game.context.hasCharm = false;
							    }
							    player.levelUpPhase = 0;
							}
						}
					}
				    break;
				case 10:
				    if(this.closing)
				    {
				        // The ending runs 10 ticks, calls endCartoon at tick 5, then starts phase
				        // 15.
				        if(this.endingTick < 10)
				        {
				            if(this.endingTick == 5)
				            {
				                this.endCartoon();
				            }
				            this.endingTick++;
				        } else {
				        	 this.endingTick = (byte)0;
	                         this.closing = false;
	                         if (this.frameTimer.volume > 0)
	                         {
	                         	this.applyState();
	                         }
	                         this.startPhase(15, 0);
				        }
				    }
				    break;
				case 13:
				case 27:
				case 29:
				case 32:
				case 34:
					// These states run the alternate scripts, but only when the canvas is not
					// locked or animating.
					if ((!this.context.locked) && (!this.context.animationOn) && (this.actorView.altScripts != null))
					{
						this.actorView.updateAlt(this.player.hero);
					}
					break;
				case 18:
					if ((!this.context.locked) && (!this.context.animationOn) && (!this.context.hasCharm) && (this.actorView.scripts != null))
					{
						this.actorView.update(this.player.hero);
					}
					break;
				case 19:
				    switch (this.context.dirY)
				    {
				        case 0:
						    if(!this.context.soundOn)
						    {
							    // Dropping by 8 and clamping at 0 takes 32 frames from 255, since
							    // 255-31*8 is 7.
							    if(this.alpha > 0)
							    {
								    this.alpha -= 8;
								    if(this.alpha < 0)
								    {
									    this.alpha = 0;
								    }
							    } else {
								    if(this.context.cursorX < 3)
								    {
									    this.alpha = 255;
									    this.context.cursorX++;
								    } else {
									    this.context.soundOn = true;
								    }
							    }
						    }
						    break;
						case 1:
						    if(!this.context.soundOn)
							{
							    // Advances the text position one per frame, stopping at the listed
							    // positions by setting soundOn.
							    if(this.hanziPos < this.cartoonOrder.length - 1)
								{
							        this.hanziPos++;
								    if((((((this.hanziPos==4)||(this.hanziPos==12))||(this.hanziPos==14))||(this.hanziPos==28))||(this.hanziPos==29))||(this.hanziPos==38))
									{
								        this.context.soundOn = true;
								    }
							    } else {
								    this.context.soundOn = true;
							    }
							} else
							{
							    if(this.alpha > 0)
								{
							        this.alpha -= 8;
								    if(this.alpha < 0)
									{
								        this.alpha = 0;
								    }
							    } else {
								    if(this.context.cursorX < this.context.animStates[this.context.dirX])
									{
								        this.alpha = 255;
								        this.context.cursorX++;
								    } else {
								        this.isTouching = true;
								    }
							    }
							}
							break;
						default:
							break;
				    }
				    break;
				default:
					break;
			}
		    // With both flags set, the fade goes up and then enters state 6; with paused alone it
		    // goes down, clears paused and collects garbage.
		    if(paused&&finished)
		    {
		    	 if(this.alpha < 0xFF)
		    	 {
		             this.alpha += this.alphaStep;
		    	 } else {
		              this.paused = false;
		    	     changeState((byte)6);
		         }
		    } else
		    if(this.paused)
		    {
		         if(this.alpha > 0)
		         {
		        	 this.alpha -= this.alphaStep;
		         } else {
		        	 this.paused = false;
		        	 GameUtils.collectGarbage();
		         }
		    }
		    if(this.comboActive)
			{
		         if(this.comboTimer < ((this.difficulty == (byte)0)?0xF:30))
				 {
		             this.comboTimer++;
				 } else {
		        	 	this.comboTimer = (byte)0;
		        	 	this.bonusValue = (short)0;
		        	 	this.comboActive = false;
				        // When the combo ends, these conditions together with bit 0 of flags save
				        // this state and enter state 35.
				        if((this.angle == (byte)17)&&(this.energy >= (byte)7))
				        {
					        if((this.flags&1) == 1)
					        {
	                        	this.lastDirection = (byte)3;
	                        	this.faceState = (byte)0;
	                        	this.soundPlayer.setMode(this.lives);
	                        	changeState((byte)35);
				            }
				        }
		        	}
		         }
		    // Cycles through 0..60, that is 61 values.
		    if(this.subState < 60)
		    {
		        this.subState++;
		    } else {
		        this.subState = (byte)0;
		    }
		    this.context.dirty = false;
        }
    }
    
    // raises the overlay alpha while the canvas is fading in
    private void updateMeter()
    {
        if (this.context.fadeIn && this.alpha < 255)
        {
            this.alpha += this.alphaStep;
        }
    }
    
    // lowers the overlay alpha while the canvas is fading out, then ends the fade
    private void decayMeter()
    {
        if (this.context.fadeOut)
        {
            if (this.alpha > 0)
            {
                this.alpha -= this.alphaStep;
                return;
            }
            // fadeOut is cleared only on a call that finds alpha already at 0 or below.
            this.context.fadeOut = false;
        }
    }
    
    /**
     * Builds a card code from the type's offset within its category and twice the rarity. An
     * offset of 0 with rarity 3 gives 0+6+1=7 on the branch where cardType%6 is 0.
     */
    final byte encodeCard(byte cardType, byte rarity)
	{
	    if(cardType % 6 == 0)
		{
	        return (byte) ((((cardType - categoryOf(cardType)*6)*10) + (rarity<<1) + 1));
	    }
	    return (byte) (((cardType - categoryOf(cardType)*6)*10) + (rarity<<1) - 2) ;
	}
    
    /**
     * Takes every active card off the player's actor list and clears its hit flag. The array slots
     * keep their references.
     */
    private void clearActiveCards()
    {
        for (int i = 0; i < this.activeCards.length; i++)
        {
            if (this.activeCards[i] != null) {
            	this.player.actorList.remove(this.activeCards[i]);
            	this.activeCards[i].hit = false;
            }
        }

    }
}
