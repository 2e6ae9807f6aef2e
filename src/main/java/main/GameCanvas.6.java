package main;

import javax.microedition.lcdui.Canvas;

import unnamed.Input;

public final class GameCanvas extends Canvas implements Runnable {
	
	GameState state;
	private boolean active2;
	private String prompt = null;
	public boolean locked = false;
	boolean hidden = false;
	
	private int hoverIndex;
	
	// Forwards the key bound to the touched item, but only the keys the current screen mode accepts;
	// choosing the already selected option presses 327712 instead (65536 on mode 10)
	private void applyMove(int index){
		if(hidden){
			// While hidden, every screen mode is ignored and only 131072 gets through.
			if(Input.codes[hoverIndex][index][4] == 131072)
				Input.press(Input.codes[hoverIndex][index][4]);
		} else {
			// The mode decides which codes pass through unchanged. In modes that keep a selection,
			// any code outside the pass-through list is treated as an item choice and stored in a
			// state field.
			switch(state.mode){
			case 2:
			case 15:
			case 17:
			case 22:
			case 31:
			case 35:
			case 43:
				// Non-short-circuit | evaluates every comparison. Since none has side effects, the
				// result is the same as with ||.
				if((Input.codes[hoverIndex][index][4] == 65536) | (Input.codes[hoverIndex][index][4] == 131072))
					Input.press(Input.codes[hoverIndex][index][4]);
				break;
			case 5:
				if((Input.codes[hoverIndex][index][4] == 65536) | (Input.codes[hoverIndex][index][4] == 131072) | (Input.codes[hoverIndex][index][4] == 16400)
				 | (Input.codes[hoverIndex][index][4] == 32832) | (Input.codes[hoverIndex][index][4] == 327712) | (Input.codes[hoverIndex][index][4] == 131072))
					Input.press(Input.codes[hoverIndex][index][4]);
				break;
			case 7:
				if(state.owner.state.armored){
					// In modes 7 and 8 the armored flag bypasses the key filter entirely. The code
					// is stored as armorIndex, and any non-negative value is forwarded as is. A
					// negative code is replaced by a 327712 press, so armorIndex keeps the
					// negative value.
					state.armorIndex = Input.codes[hoverIndex][index][4];
					if(state.armorIndex >= 0){
						Input.press(Input.codes[hoverIndex][index][4]);
						break;
					}
					Input.press(327712);
					break;
				}
				if((Input.codes[hoverIndex][index][4] == 65536) | (Input.codes[hoverIndex][index][4] == 131072) | (Input.codes[hoverIndex][index][4] == 32)){
					Input.press(Input.codes[hoverIndex][index][4]);
					break;
				}
				break;
			case 8:
				if(state.owner.state.armored){
					state.armorIndex = Input.codes[hoverIndex][index][4];
					if(state.armorIndex >= 0){
						Input.press(Input.codes[hoverIndex][index][4]);
						break;
					}
					Input.press(327712);
					break;
				}
				// Without armor, mode 8 forwards a wider set of codes than mode 7. Any other code
				// is silently dropped, and no selection is stored.
				if((Input.codes[hoverIndex][index][4] == 65536) | (Input.codes[hoverIndex][index][4] == 131072) | (Input.codes[hoverIndex][index][4] == 1) | (Input.codes[hoverIndex][index][4] == 2) | (Input.codes[hoverIndex][index][4] == 8) | (Input.codes[hoverIndex][index][4] == 32) | (Input.codes[hoverIndex][index][4] == 128) | (Input.codes[hoverIndex][index][4] == 512) | (Input.codes[hoverIndex][index][4] == 16400) | (Input.codes[hoverIndex][index][4] == 32832) | (Input.codes[hoverIndex][index][4] == 4100) | (Input.codes[hoverIndex][index][4] == 8448)){
					Input.press(Input.codes[hoverIndex][index][4]);
					break;
				}
				break;
			case 10:
				if((Input.codes[hoverIndex][index][4] == 65536) | (Input.codes[hoverIndex][index][4] == 131072)){
					Input.press(Input.codes[hoverIndex][index][4]);
					break;
				}
				// Unlike the other selection modes, a repeat choice here presses 65536 rather than
				// 327712. The comparison runs against the previous weapon, before the assignment
				// below overwrites it.
				if(state.weapon == Input.codes[hoverIndex][index][4])
					Input.press(65536);
				state.weapon = (byte) Input.codes[hoverIndex][index][4];
				break;
			case 11:
				if((Input.codes[hoverIndex][index][4] == 131072) | (Input.codes[hoverIndex][index][4] == 16400) | (Input.codes[hoverIndex][index][4] == 32832)){
					Input.press(Input.codes[hoverIndex][index][4]);
					break;
				}
				// The repeat choice is detected against the old armor value and still falls
				// through to the store, which rewrites the same value.
				if(state.armor == Input.codes[hoverIndex][index][4])
					Input.press(327712);
				state.armor = (byte) Input.codes[hoverIndex][index][4];
				break;
			case 12:
				if((Input.codes[hoverIndex][index][4] == 65536) | (Input.codes[hoverIndex][index][4] == 131072)){
					Input.press(Input.codes[hoverIndex][index][4]);
					break;
				}
				if(state.helm == Input.codes[hoverIndex][index][4])
					Input.press(327712);
				state.helm = (byte) Input.codes[hoverIndex][index][4];
				break;
			case 13:
				// Locked takes priority over every status below. While it is set, only 32 is
				// forwarded and nothing is stored.
				if(locked){
					if(Input.codes[hoverIndex][index][4] == 32)
						Input.press(Input.codes[hoverIndex][index][4]);
					break;
				}
				// Mode 13 has three layers. With no status set, the slot grid is used. When
				// poisoned or stunned but not cursed, the code picks a charm. When cursed, only
				// navigation codes pass.
				if(!state.poisoned && !state.cursed && !state.stunned){
					if((Input.codes[hoverIndex][index][4] == 65536) | (Input.codes[hoverIndex][index][4] == 131072) | (Input.codes[hoverIndex][index][4] == 16400) | (Input.codes[hoverIndex][index][4] == 32832) | (Input.codes[hoverIndex][index][4] == 4100) | (Input.codes[hoverIndex][index][4] == 8448)){
						Input.press(Input.codes[hoverIndex][index][4]);
						break;
					}
					// The repeat check must run before the switch below. Once slot is reassigned,
					// the comparison would always match. It also presses 327712 for codes outside
					// 0..11, which leave slot, tier, row and offset untouched.
					if(state.slot == (byte) (Input.codes[hoverIndex][index][4] + (Math.abs(state.level) << 2)))
						Input.press(327712);
					// Codes 0..3, 4..7 and 8..11 select tier 0, 1 and 2. Each case body is the
					// same apart from the tier constant, so a change to the slot formula has to be
					// made in all three. The same grid logic appears again for modes 16, 26 and
					// 28.
					switch(Input.codes[hoverIndex][index][4]){
					case 0:
					case 1:
					case 2:
					case 3:
						state.tier = 0;
						// Worked example: with level -2 and code 5, slot = 5 + (2 << 2) = 13, tier
						// = 1, row = 1 + 2 = 3, and offset = 13 - (3 << 2) = 1. Offset therefore
						// always equals the code minus 4 × tier, which is its position (0..3)
						// inside its group of four. The byte cast wraps once code + 4 × |level|
						// passes 127.
						state.slot = (byte) (Input.codes[hoverIndex][index][4] + (Math.abs(state.level) << 2));
						state.row = (byte) (state.tier + Math.abs(state.level));
						state.offset = (byte) (state.slot - (state.row << 2));
						break;
					case 4:
					case 5:
					case 6:
					case 7:
						state.tier = 1;
						state.slot = (byte) (Input.codes[hoverIndex][index][4] + (Math.abs(state.level) << 2));
						state.row = (byte) (state.tier + Math.abs(state.level));
						state.offset = (byte) (state.slot - (state.row << 2));
						break;
					case 8:
					case 9:
					case 10:
					case 11:
						state.tier = 2;
						state.slot = (byte) (Input.codes[hoverIndex][index][4] + (Math.abs(state.level) << 2));
						state.row = (byte) (state.tier + Math.abs(state.level));
						state.offset = (byte) (state.slot - (state.row << 2));
						break;
					}
					break;
				}
				if(!state.cursed){
					if((Input.codes[hoverIndex][index][4] == 16400) | (Input.codes[hoverIndex][index][4] == 32832) | (Input.codes[hoverIndex][index][4] == 65536) | (Input.codes[hoverIndex][index][4] == 131072)){
						Input.press(Input.codes[hoverIndex][index][4]);
						break;
					}
					if(state.charm == Input.codes[hoverIndex][index][4])
						Input.press(327712);
					state.charm = (byte) Input.codes[hoverIndex][index][4];
					break;
				}
				// When cursed, nothing is stored, so item codes are dropped.
				if((Input.codes[hoverIndex][index][4] == 65536) | (Input.codes[hoverIndex][index][4] == 131072) | (Input.codes[hoverIndex][index][4] == 16400) | (Input.codes[hoverIndex][index][4] == 32832)){
					Input.press(Input.codes[hoverIndex][index][4]);
					break;
				}
				break;
			case 14:
				// AltMode switches mode 14 from choosing armor to choosing a gem. The gem branch
				// forwards only 65536 and 131072.
				if(!state.altMode){
					if((Input.codes[hoverIndex][index][4] == 131072) | (Input.codes[hoverIndex][index][4] == 16400) | (Input.codes[hoverIndex][index][4] == 32832) | (Input.codes[hoverIndex][index][4] == 65536) | (Input.codes[hoverIndex][index][4] == 4100) | (Input.codes[hoverIndex][index][4] == 8448)){
						Input.press(Input.codes[hoverIndex][index][4]);
						break;
					}
					if(state.armor == Input.codes[hoverIndex][index][4])
						Input.press(327712);
					state.armor = (byte) Input.codes[hoverIndex][index][4];
					break;
				}
				if((Input.codes[hoverIndex][index][4] == 65536) | (Input.codes[hoverIndex][index][4] == 131072)){
					Input.press(Input.codes[hoverIndex][index][4]);
					break;
				}
				if(state.gem == Input.codes[hoverIndex][index][4])
					Input.press(327712);
				state.gem = (byte) Input.codes[hoverIndex][index][4];
				break;
			case 16:
				if((Input.codes[hoverIndex][index][4] == 65536) | (Input.codes[hoverIndex][index][4] == 131072) | (Input.codes[hoverIndex][index][4] == 16400) | (Input.codes[hoverIndex][index][4] == 32832) | (Input.codes[hoverIndex][index][4] == 4100) | (Input.codes[hoverIndex][index][4] == 8448)){
					Input.press(Input.codes[hoverIndex][index][4]);
					break;
				}
				if(state.slot == (byte) (Input.codes[hoverIndex][index][4] + (Math.abs(state.level) << 2)))
					Input.press(327712);
				switch(Input.codes[hoverIndex][index][4]){
				case 0:
				case 1:
				case 2:
				case 3:
					state.tier = 0;
					state.slot = (byte) (Input.codes[hoverIndex][index][4] + (Math.abs(state.level) << 2));
					state.row = (byte) (state.tier + Math.abs(state.level));
					state.offset = (byte) (state.slot - (state.row << 2));
					break;
				case 4:
				case 5:
				case 6:
				case 7:
					state.tier = 1;
					state.slot = (byte) (Input.codes[hoverIndex][index][4] + (Math.abs(state.level) << 2));
					state.row = (byte) (state.tier + Math.abs(state.level));
					state.offset = (byte) (state.slot - (state.row << 2));
					break;
				case 8:
				case 9:
				case 10:
				case 11:
					state.tier = 2;
					state.slot = (byte) (Input.codes[hoverIndex][index][4] + (Math.abs(state.level) << 2));
					state.row = (byte) (state.tier + Math.abs(state.level));
					state.offset = (byte) (state.slot - (state.row << 2));
					break;
				}
				break;
			case 18:
				// While a prompt is showing, only 32 is accepted, which mirrors the locked
				// handling of other modes.
				if(prompt != null){
					if(Input.codes[hoverIndex][index][4] == 32)
						Input.press(Input.codes[hoverIndex][index][4]);
					break;
				}
				if((Input.codes[hoverIndex][index][4] == 65536) | (Input.codes[hoverIndex][index][4] == 131072))
					Input.press(Input.codes[hoverIndex][index][4]);
				break;
			case 19:
				if(Input.codes[hoverIndex][index][4] == 32)
					Input.press(Input.codes[hoverIndex][index][4]);
				break;
			case 20:
				if((Input.codes[hoverIndex][index][4] == 65536) | (Input.codes[hoverIndex][index][4] == 131072) | (Input.codes[hoverIndex][index][4] == 16400) | (Input.codes[hoverIndex][index][4] == 32832))
					Input.press(Input.codes[hoverIndex][index][4]);
				break;
			case 21:
				if((Input.codes[hoverIndex][index][4] == 65536) | (Input.codes[hoverIndex][index][4] == 131072) | (Input.codes[hoverIndex][index][4] == 4100) | (Input.codes[hoverIndex][index][4] == 8448))
					Input.press(Input.codes[hoverIndex][index][4]);
				break;
			case 23:
				// Without altMode, mode 23 picks a slot (0..4) and derives count. With altMode it
				// picks a gem, the same as mode 14.
				if(!state.altMode){
					if((Input.codes[hoverIndex][index][4] == 65536) | (Input.codes[hoverIndex][index][4] == 131072) | (Input.codes[hoverIndex][index][4] == 16400) | (Input.codes[hoverIndex][index][4] == 32832) | (Input.codes[hoverIndex][index][4] == 4100) | (Input.codes[hoverIndex][index][4] == 8448)){
						Input.press(Input.codes[hoverIndex][index][4]);
						break;
					}
					if(state.slot == Input.codes[hoverIndex][index][4])
						Input.press(327712);
					switch(Input.codes[hoverIndex][index][4]){
					case 0:
						state.slot = 0;
						// Count is the absolute base plus the chosen slot. For example, base -3
						// and code 2 give count 5. Codes outside 0..4 leave slot and count as they
						// were.
						state.count = Math.abs(state.base) + state.slot;
						break;
					case 1:
						state.slot = 1;
						state.count = Math.abs(state.base) + state.slot;
						break;
					case 2:
						state.slot = 2;
						state.count = Math.abs(state.base) + state.slot;
						break;
					case 3:
						state.slot = 3;
						state.count = Math.abs(state.base) + state.slot;
						break;
					case 4:
						state.slot = 4;
						state.count = Math.abs(state.base) + state.slot;
						break;
					}
					break;
				}
				if((Input.codes[hoverIndex][index][4] == 65536) | (Input.codes[hoverIndex][index][4] == 131072)){
					Input.press(Input.codes[hoverIndex][index][4]);
					break;
				}
				if(state.gem == Input.codes[hoverIndex][index][4])
					Input.press(327712);
				state.gem = (byte) Input.codes[hoverIndex][index][4];
				break;
			case 24:
				if((Input.codes[hoverIndex][index][4] == 65536) | (Input.codes[hoverIndex][index][4] == 131072) | (Input.codes[hoverIndex][index][4] == 16400) | (Input.codes[hoverIndex][index][4] == 32832) | (Input.codes[hoverIndex][index][4] == 4100) | (Input.codes[hoverIndex][index][4] == 8448))
					Input.press(Input.codes[hoverIndex][index][4]);
				break;
			case 25:
			case 40:
				if((Input.codes[hoverIndex][index][4] == 65536) | (Input.codes[hoverIndex][index][4] == 131072) | (Input.codes[hoverIndex][index][4] == 16400) | (Input.codes[hoverIndex][index][4] == 32832) | (Input.codes[hoverIndex][index][4] == 4100) | (Input.codes[hoverIndex][index][4] == 8448)){
					Input.press(Input.codes[hoverIndex][index][4]);
					break;
				}
				// Modes 25 and 40 accept slots 0..3 only, one fewer than mode 23. A code of 4
				// therefore still triggers the repeat check but changes nothing.
				if(state.slot == Input.codes[hoverIndex][index][4])
					Input.press(327712);
				switch(Input.codes[hoverIndex][index][4]){
				case 0:
					state.slot = 0;
					state.count = Math.abs(state.base) + state.slot;
					break;
				case 1:
					state.slot = 1;
					state.count = Math.abs(state.base) + state.slot;
					break;
				case 2:
					state.slot = 2;
					state.count = Math.abs(state.base) + state.slot;
					break;
				case 3:
					state.slot = 3;
					state.count = Math.abs(state.base) + state.slot;
					break;
				}
				break;
			case 26:
				// Outside list mode the slot grid is used. In list mode the code is stored
				// straight into count, with no tier or row bookkeeping.
				if(!state.listMode){
					if((Input.codes[hoverIndex][index][4] == 65536) | (Input.codes[hoverIndex][index][4] == 131072) | (Input.codes[hoverIndex][index][4] == 16400) | (Input.codes[hoverIndex][index][4] == 32832) | (Input.codes[hoverIndex][index][4] == 4100) | (Input.codes[hoverIndex][index][4] == 8448)){
						Input.press(Input.codes[hoverIndex][index][4]);
						break;
					}
					if(state.slot == (byte) (Input.codes[hoverIndex][index][4] + (Math.abs(state.level) << 2)))
						Input.press(327712);
					switch(Input.codes[hoverIndex][index][4]){
					case 0:
					case 1:
					case 2:
					case 3:
						state.tier = 0;
						state.slot = (byte) (Input.codes[hoverIndex][index][4] + (Math.abs(state.level) << 2));
						state.row = (byte) (state.tier + Math.abs(state.level));
						state.offset = (byte) (state.slot - (state.row << 2));
						break;
					case 4:
					case 5:
					case 6:
					case 7:
						state.tier = 1;
						state.slot = (byte) (Input.codes[hoverIndex][index][4] + (Math.abs(state.level) << 2));
						state.row = (byte) (state.tier + Math.abs(state.level));
						state.offset = (byte) (state.slot - (state.row << 2));
						break;
					case 8:
					case 9:
					case 10:
					case 11:
						state.tier = 2;
						state.slot = (byte) (Input.codes[hoverIndex][index][4] + (Math.abs(state.level) << 2));
						state.row = (byte) (state.tier + Math.abs(state.level));
						state.offset = (byte) (state.slot - (state.row << 2));
						break;
					}
					break;
				}
				if((Input.codes[hoverIndex][index][4] == 65536) | (Input.codes[hoverIndex][index][4] == 131072)){
					Input.press(Input.codes[hoverIndex][index][4]);
					break;
				}
				if(state.count == Input.codes[hoverIndex][index][4])
					Input.press(327712);
				// The byte cast keeps only the low eight bits, so a pass-through code that is not
				// filtered above would store a wrapped value.
				state.count = (byte) Input.codes[hoverIndex][index][4];
				break;
			case 27:
				if(locked){
					if(Input.codes[hoverIndex][index][4] == 32)
						Input.press(Input.codes[hoverIndex][index][4]);
					break;
				}
				if(!Settings.enabled){
					if((Input.codes[hoverIndex][index][4] == 65536) | (Input.codes[hoverIndex][index][4] == 131072)){
						Input.press(Input.codes[hoverIndex][index][4]);
						break;
					}
					if(state.count == Input.codes[hoverIndex][index][4])
						Input.press(327712);
					state.count = (byte) Input.codes[hoverIndex][index][4];
					break;
				}
				if((Input.codes[hoverIndex][index][4] == 65536) | (Input.codes[hoverIndex][index][4] == 131072)){
					Input.press(Input.codes[hoverIndex][index][4]);
					break;
				}
				if(state.count == Input.codes[hoverIndex][index][4])
					Input.press(327712);
				state.count = (byte) Input.codes[hoverIndex][index][4];
				break;
			case 28:
				// In mode 28 the behaviour depends on which touch layout is active. Layout 13 uses
				// the slot grid, layout 8 forwards only 65536 and 131072, and any other layout
				// drops the input.
				if(hoverIndex == 13){
					if((Input.codes[hoverIndex][index][4] == 65536) | (Input.codes[hoverIndex][index][4] == 131072) | (Input.codes[hoverIndex][index][4] == 16400) | (Input.codes[hoverIndex][index][4] == 32832) | (Input.codes[hoverIndex][index][4] == 4100) | (Input.codes[hoverIndex][index][4] == 8448)){
						Input.press(Input.codes[hoverIndex][index][4]);
						break;
					}
					if(state.slot == (byte) (Input.codes[hoverIndex][index][4] + (Math.abs(state.level) << 2)))
						Input.press(327712);
					switch(Input.codes[hoverIndex][index][4]){
					case 0:
					case 1:
					case 2:
					case 3:
						state.tier = 0;
						state.slot = (byte) (Input.codes[hoverIndex][index][4] + (Math.abs(state.level) << 2));
						state.row = (byte) (state.tier + Math.abs(state.level));
						state.offset = (byte) (state.slot - (state.row << 2));
						break;
					case 4:
					case 5:
					case 6:
					case 7:
						state.tier = 1;
						state.slot = (byte) (Input.codes[hoverIndex][index][4] + (Math.abs(state.level) << 2));
						state.row = (byte) (state.tier + Math.abs(state.level));
						state.offset = (byte) (state.slot - (state.row << 2));
						break;
					case 8:
					case 9:
					case 10:
					case 11:
						state.tier = 2;
						state.slot = (byte) (Input.codes[hoverIndex][index][4] + (Math.abs(state.level) << 2));
						state.row = (byte) (state.tier + Math.abs(state.level));
						state.offset = (byte) (state.slot - (state.row << 2));
						break;
					}
					break;
				}
				if(hoverIndex == 8 && ((Input.codes[hoverIndex][index][4] == 65536) | (Input.codes[hoverIndex][index][4] == 131072)))
					Input.press(Input.codes[hoverIndex][index][4]);
				break;
			case 29:
				// Locked again limits input to 32, ahead of the Settings check.
				if(locked){
					if(Input.codes[hoverIndex][index][4] == 32)
						Input.press(Input.codes[hoverIndex][index][4]);
					break;
				}
				if(!Settings.enabled){
					if((Input.codes[hoverIndex][index][4] == 65536) | (Input.codes[hoverIndex][index][4] == 131072) | (Input.codes[hoverIndex][index][4] == 16400) | (Input.codes[hoverIndex][index][4] == 32832)){
						Input.press(Input.codes[hoverIndex][index][4]);
						break;
					}
					if(state.amulet == Input.codes[hoverIndex][index][4])
						Input.press(327712);
					state.amulet = (byte) Input.codes[hoverIndex][index][4];
					break;
				}
				if((Input.codes[hoverIndex][index][4] == 65536) | (Input.codes[hoverIndex][index][4] == 131072) | (Input.codes[hoverIndex][index][4] == 16400) | (Input.codes[hoverIndex][index][4] == 32832)){
					Input.press(Input.codes[hoverIndex][index][4]);
					break;
				}
				if(state.amulet == Input.codes[hoverIndex][index][4])
					Input.press(327712);
				state.amulet = (byte) Input.codes[hoverIndex][index][4];
				break;
			case 30:
				if((Input.codes[hoverIndex][index][4] == 65536) | (Input.codes[hoverIndex][index][4] == 131072)){
					Input.press(Input.codes[hoverIndex][index][4]);
					break;
				}
				if(state.amulet == Input.codes[hoverIndex][index][4])
					Input.press(327712);
				state.amulet = (byte) Input.codes[hoverIndex][index][4];
				break;
			case 32:
			case 33:
			case 34:
				if(locked){
					if(Input.codes[hoverIndex][index][4] == 32)
						Input.press(Input.codes[hoverIndex][index][4]);
					break;
				}
				if(!Settings.enabled){
					if((Input.codes[hoverIndex][index][4] == 65536) | (Input.codes[hoverIndex][index][4] == 131072))
						Input.press(Input.codes[hoverIndex][index][4]);
					break;
				}
				if((Input.codes[hoverIndex][index][4] == 65536) | (Input.codes[hoverIndex][index][4] == 131072))
					Input.press(Input.codes[hoverIndex][index][4]);
				break;
			case 36:
				if((Input.codes[hoverIndex][index][4] == 65536) | (Input.codes[hoverIndex][index][4] == 131072)){
					Input.press(Input.codes[hoverIndex][index][4]);
					break;
				}
				if(state.cape == Input.codes[hoverIndex][index][4])
					Input.press(327712);
				state.cape = (byte) Input.codes[hoverIndex][index][4];
				break;
			case 37:
				if((Input.codes[hoverIndex][index][4] == 65536) | (Input.codes[hoverIndex][index][4] == 131072)){
					Input.press(Input.codes[hoverIndex][index][4]);
					break;
				}
				if(state.shield == Input.codes[hoverIndex][index][4])
					Input.press(327712);
				state.shield = (byte) Input.codes[hoverIndex][index][4];
				break;
			case 38:
				if((Input.codes[hoverIndex][index][4] == 65536) | (Input.codes[hoverIndex][index][4] == 131072) | (Input.codes[hoverIndex][index][4] == 4100) | (Input.codes[hoverIndex][index][4] == 8448)) {
					Input.press(Input.codes[hoverIndex][index][4]);
					break;
				} else {
					// The repeat test compares against the lane chosen earlier, before the switch
					// reassigns it.
					if(state.lane == Input.codes[hoverIndex][index][4]) {
						Input.press(327712);
					}
					// Lanes 0..4 are accepted. Any other code leaves lane, sum and flip unchanged.
					switch (Input.codes[hoverIndex][index][4]) {
					case 0:
						state.lane = 0;
						// Because the sum minus lane equals the old flip, the branch sets flip to
						// 1 when it was nonzero and to 0 otherwise. Example: flip 3 and lane 2
						// give sum 5, and 5 - 2 = 3 ≠ 0, so flip becomes 1. Flip is therefore
						// always 0 or 1 after any lane choice.
						state.sum = (byte) (state.lane + state.flip);
						if(state.sum - state.lane != 0){
							state.flip = 1;
							break;
						}
						state.flip = 0;
						break;
					case 1:
						state.lane = 1;
						state.sum = (byte) (state.lane + state.flip);
						if(state.sum - state.lane != 0){
							state.flip = 1;
							break;
						}
						state.flip = 0;
						break;
					case 2:
						state.lane = 2;
						state.sum = (byte) (state.lane + state.flip);
						if(state.sum - state.lane != 0){
							state.flip = 1;
							break;
						}
						state.flip = 0;
						break;
					case 3:
						state.lane = 3;
						state.sum = (byte) (state.lane + state.flip);
						if(state.sum - state.lane != 0){
							state.flip = 1;
							break;
						}
						state.flip = 0;
						break;
					case 4:
						state.lane = 4;
						state.sum = (byte) (state.lane + state.flip);
						if(state.sum - state.lane != 0){
							state.flip = 1;
							break;
						}
						state.flip = 0;
						break;
					}
				}
				break;
			case 39:
				if((Input.codes[hoverIndex][index][4] == 65536) | (Input.codes[hoverIndex][index][4] == 131072)){
					Input.press(Input.codes[hoverIndex][index][4]);
					break;
				}
				if(state.belt == Input.codes[hoverIndex][index][4])
					Input.press(327712);
				state.belt = (byte) Input.codes[hoverIndex][index][4];
				break;
			case 42:
				if((Input.codes[hoverIndex][index][4] == 65536) | (Input.codes[hoverIndex][index][4] == 131072)) {
					Input.press(Input.codes[hoverIndex][index][4]);
					break;
				}
				break;
			}
		}
	}

}
