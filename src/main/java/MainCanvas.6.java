import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public class MainCanvas extends Canvas implements PlayerListener, Runnable, CommandListener {

	public DataReader level;
	public int[] lineBuffer;
	public int stage;
	public boolean dirty;
	public boolean running = true;

	private static final int[] powersOfTwo = new int[] {
		0x00000001, 0x00000002, 0x00000004, 0x00000008,
		0x00000010, 0x00000020, 0x00000040, 0x00000080,
		0x00000100, 0x00000200, 0x00000400, 0x00000800,
		0x00001000, 0x00002000, 0x00004000, 0x00008000,
		0x00010000, 0x00020000, 0x00040000, 0x00080000,
		0x00100000, 0x00200000, 0x00400000, 0x00800000,
		0x01000000
		};
	private int frameDelay;
	public Image tileImage;
	boolean dirty2;
	protected int fontHeight;
	protected int lastKey;
	int idleCounter;
	int pageOffset;
	protected int fourthItemIndex = -1;
	long lastTickTime;
	boolean paused;
	Displayable currentDisplay;
	int activeIdx;

	static final String[] mimeTypes = {
		"audio/midi",
		"audio/x-wav",
		"audio/amr",
		"audio/mmf",
		"audio/x-smaf",
		"audio/mp3",
		};
	public int totalBytes;
	boolean animating;
	String continueLabel;
	String currentSound;
	Thread commandThread;

	// values shown next to the hint string in the unit stats
	public static final int[] hintValues = {1, 2, 3};
	// indexes into the base stats of a unit for the three stat rows
	public static final int[] BAR_WIDTHS = {7, 5, 4};
	// coins needed for the hint of each stat row
	public static final int[] UNIT_COUNTS = {2, 1, 7};

	public final int screenWidth = getWidth();
	public final int screenHeight = getHeight();
	// draw text with the bitmap font instead of the system font
	public boolean fullGraphics = true;

	// placed traps: x, y, placing unit, side + 1
	public byte[][] deployments = new byte[30][4];
	public byte[][] path;
	public byte activeUnit;
	public byte[][] unitStats = new byte[6][8];
	public byte[][] units = null;
	public byte[][] baseStats = new byte[6][8];
	public byte[] attackDamage = null;
	public byte[] dataBuffer = null;
	public byte turnSide = 0;
	public byte playerCount = 0;
	public byte enemyCount = 0;
	public byte levelIndex;
	public byte[] heldCoins = new byte[6];
	public byte bonus;
	public byte boxCols;
	public byte boxRowsShown;
	public byte boxRows;
	public byte[] tileMap = new byte[120];
	public byte turnPhase;
	public byte[] glyphWidths;
	public short[][] glyphRows = new short[20][];
	public short facing = -1;
	public int[] cursorPos = new int[2];
	public int[] moveQueue2 = null;
	public int mode;
	public int phase;
	public int pathLength;
	public int selectedUnit;
	public int lastActor;
	public int attackCount = 0;
	public int attackIndex;
	public int boxX;
	public int boxY;
	public int listX;
	public int listY;
	public int boxStyle;
	public int boxOffset;
	public int listMax;
	public int[] messageIds = null;
	public int listHeight;
	public int keyBuffer = 0;
	public long keyState2;
	public long holdTime = 0L;
	public BoardMap foregroundMap;
	public BoardMap boardLayer;
	public Image bannerImage;
	public Image cursorImage;
	public AnimatedSprite fontSheet;
	public AnimatedSprite cursorSheet;
	public AnimatedSprite[] sprites;
	public Vector lines = new Vector();
	public Font defaultFont;
	public boolean redraw = true;
	public boolean confirmPending = false;
	public boolean showHelp = false;
	public boolean active = false;
	public boolean boxVisible = false;
	public boolean boxCentered = false;
	public boolean cheatActive = false;
	public boolean menuOpen = false;

	//*********************************************************
	//*********************************************************
	//***             SAVE AND LOAD GAME                    ***
	//*********************************************************
	//*********************************************************
	/**
	 * This function saves a game to an RMS.
	 * @return returns a false when a save could not be made because of some error.
	 */
	public boolean saveGame() {
		// open the RMS for read/write+create
		try {
			// The record store is created if absent, so only a storage failure reaches the catch
			// and returns false.
			RecordStore myRMS = RecordStore.openRecordStore("TheFall", true);
			ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
			DataOutputStream dataOut = new DataOutputStream(byteOut);
			
			// write
			dataOut.writeByte(levelIndex);
			dataOut.writeByte(playerCount);
			dataOut.writeByte(enemyCount);
			// Every unit row is written in full; loadGame reads rows of 12 bytes, so unit rows
			// must stay 12 long for a save to load back.
			for(int i = 0; i < units.length; i++)
				for(int j = 0; j < units[i].length; j++)
					dataOut.writeByte(units[i][j]);
			for(int i = 0; i < deployments.length; i++)
				for(int j = 0; j < deployments[i].length; j++)
					dataOut.writeByte(deployments[i][j]);

			dataOut.writeByte(bonus);
			
			// write the coins
			for (int i=5;i>=0; i--) dataOut.writeByte(heldCoins[i]);
			
			byte[] data = byteOut.toByteArray();

			// add a new record or replace the existing one
			if (myRMS.getNumRecords() == 0) {
			    myRMS.addRecord(data,0,data.length);
			}
			else {
				myRMS.setRecord(1,data,0,data.length);
			}
			
			// cleanup
			byteOut.close(); 
			dataOut.close();
			myRMS.closeRecordStore();
			return true;
		} catch(Exception exc) {
			exc.printStackTrace();
			return false;
		}
	}

	/**
	 * This method loads a game from an RMS.
	 */
	public void loadGame() {
		// Columns 0 to 2 of every deployment are set to -1 so that, if no record is read, all
		// slots count as empty (placeTrap treats x < 0 as a free slot).
		for(int i = deployments.length - 1; i >= 0; i--) {
			for(int j = 2; j >= 0; j--)
				deployments[i][j] = -1;
		}
		// open the RMS for read only
		RecordStore myRMS;
		try {
			myRMS = RecordStore.openRecordStore("TheFall",false);
			
			if (myRMS != null) {
				if (myRMS.getNumRecords() > 0) {
					
					// get the record
					byte[] data = myRMS.getRecord(1);
					// load the data from the array
					DataInputStream dataIn = new DataInputStream(new ByteArrayInputStream(data));
					
					levelIndex = dataIn.readByte();
					playerCount = dataIn.readByte();
					enemyCount = dataIn.readByte();
			        // The arrays are sized from the two stored counts, so those counts must be
			        // read before any unit data.
			        units = new byte[playerCount + enemyCount][12];
			        sprites = new AnimatedSprite[playerCount + enemyCount];
					
					for(int i = 0; i < units.length; i++)
						for(int j = 0; j < units[i].length; j++)
							units[i][j] = dataIn.readByte();
					for(int i = 0; i < deployments.length; i++)
						for(int j = 0; j < deployments[i].length; j++)
							deployments[i][j] = dataIn.readByte();
					
					bonus = dataIn.readByte();
					// Same descending order as in saveGame.
					for(int i = 5; i >= 0; i--)
						heldCoins[i] = dataIn.readByte();
					dataIn.close();
				}
				myRMS.closeRecordStore();
			}
			else {
				RecordStore.deleteRecordStore("TheFall");
				returnToMenu();
			}
		} catch (Exception e) {
			returnToMenu();
		}
	}
	
	//*********************************************************
	//*********************************************************
	//***                       BORDER                      ***
	//*********************************************************
	//*********************************************************
	/**
	 * Prepares a message box of the style, position and content provided in the arguments.
	 * No drawing is happening here.
	 * @param x the x position of the box, or a negative value to center it
	 * @param y the y position of the box, or a negative value to center it
	 * @param style the style for the border
	 * @param stringIDs the stringIDs of the text to be displayed within the borders
	 * @param newState switches to state 8 when set
	 * @param speechbubble the value kept in boxCentered
	 */
	public void openMessage(int x, int y, int style, int[] stringIDs, boolean newState, boolean speechbubble) {
		// set some initial values
		this.boxOffset = 0;
		this.boxCols = 0;
		this.boxRowsShown = 0;
		this.boxStyle = style;
		this.boxCentered = speechbubble;
		// remember the stringIDs
		this.messageIds = stringIDs;
		// set the x position
		this.boxX = (x >= 0 ? x : (screenWidth - 120) >> 1 );
		this.active = false;
		
		// split the text into lines that fit into the box
		lines.removeAllElements();
		String newString = "";
		int lineWidth = 0;
		String oldString = "";
		int wordWidth = 0;
		int lineBreaks = 0;
		char currentCharacter;
		int spaceBetweenWords = 32;

		for(int i = 0; i < stringIDs.length; i++) {
			String text = getString(stringIDs[i]);
			// The loop runs one past the last character so the final word is flushed without a
			// trailing space.
			for(int j = 0; j <= text.length(); j++) {
				// end of a word at a space or at the end of the text
				if(j == text.length() || (currentCharacter = text.charAt(j)) == ' ') {
					// add up the width
					wordWidth = (lineWidth > 0 ? textWidth(" ") : 0) + textWidth(oldString);

					// add if fits or break to new line
					if(lineWidth + wordWidth < 104) {
						newString += (lineWidth > 0 ? " " + oldString : oldString);
						lineWidth += wordWidth;
					} else {
						// else add current line to be drawn later on
						lines.addElement(newString);
						// add new words to the next line
						newString = oldString;
						lineWidth = wordWidth;
					}
					oldString = "";
					lineBreaks = 0;
				} else {
					// build the current word
					oldString += "" + currentCharacter;
				}
			}
			// Each string ends on its own line, so every id in stringIDs starts a new line.
			lines.addElement(newString);
			newString = "";
			lineWidth = 0; wordWidth = 0;
			oldString = ""; 
			lineBreaks = 0;
		}
		
		// compute the number of visible lines
		boxRows = (byte)(lines.size() * 10 / 8 + 3 <= (style != 3 && style != 2 ? 8 : 15) ? lines.size() * 10 / 8 + 3 : 8);
		// set the Y position
		this.boxY = (y >= 0 ? y : (screenHeight - boxRows * 8) >> 1);
		
		// prepare the list area inside the box
		this.listHeight = (boxRows - 2) * 8 / 10 * 10;
		// listMax is how far the text can scroll; it is 0 when all lines fit.
		this.listMax = lines.size() * 10 - this.listHeight;
		if(this.listMax < 0) this.listMax = 0;
		this.listX = this.boxX + 8;
		// The leftover pixels are split above and below the text. For 8 rows, (48 - 40) >> 1 = 4.
		this.listY = this.boxY + 8 + ((8 * (boxRows - 2) - listHeight) >> 1);
		
		if(newState) setState2(8);
        
		this.boxVisible = true;

		// Only the first growth step is built here; later calls to rebuildBox grow the box to full
		// size.
		rebuildBox();
	}
	/**
	 * Grows the box by two columns and two rows up to its full size and rebuilds
	 * its tile layer. This does not do any text processing.
	 */
	public void rebuildBox() {
		// extend the box
		if(boxCols < 15) boxCols += 2;
		if(boxRowsShown < boxRows) boxRowsShown += 2;
		// use precise values
		if(boxCols > 15) boxCols = (byte)15;
		if(boxRowsShown > boxRows) boxRowsShown = boxRows;
		
		// set the corners, the borders and the inside
		tileMap = new byte[boxCols * boxRowsShown];

		// Tile numbers index bannerImage: 1 to 4 are the corners, 5 to 8 the edges and 9 the
		// inside.
		tileMap[0] = 1;
		tileMap[boxCols - 1] = 2;
		tileMap[boxCols * boxRowsShown - 1] = 3;
		tileMap[(boxRowsShown - 1) * boxCols] = 4;
		for(int i = 1; i < boxCols - 1; i++) {
			tileMap[i] = 5;
			tileMap[i + (boxRowsShown - 1) * boxCols] = 7;

			for(int j = 1; j < boxRowsShown - 1; j++)
				tileMap[i + j * boxCols] = 9;
		}
		for(int j = 1; j < boxRowsShown - 1; j++) {
			tileMap[j * boxCols] = 8;
			tileMap[boxCols - 1 + j * boxCols] = 6;
		}
			
		// create box layer
		boardLayer = new BoardMap(boxCols, boxRowsShown, bannerImage, 8, 8, tileMap);
		
		// check if we are maxed out...
		active = (boxCols == 15 && boxRowsShown == boxRows);
	}


	//*********************************************************
	//*********************************************************
	//***                       CHEATS                      ***
	//*********************************************************
	//*********************************************************
	public void processCheatKeys(long keys) {
		// continue the keyboard buffer
		if((keys & 0x1L) != 0) keyBuffer = (keyBuffer << 4) | 0x00;
		else if((keys & 0x2L) != 0) keyBuffer = (keyBuffer << 4) | 0x01;
		else if((keys & 0x4L) != 0) keyBuffer = (keyBuffer << 4) | 0x02;
		else if((keys & 0x8L) != 0) keyBuffer = (keyBuffer << 4) | 0x03;
		else if((keys & 0x10L) != 0) keyBuffer = (keyBuffer << 4) | 0x04;
		else if((keys & 0x20L) != 0) keyBuffer = (keyBuffer << 4) | 0x05;
		else if((keys & 0x40L) != 0) keyBuffer = (keyBuffer << 4) | 0x06;
		else if((keys & 0x80L) != 0) keyBuffer = (keyBuffer << 4) | 0x07;
		else if((keys & 0x100L) != 0) keyBuffer = (keyBuffer << 4) | 0x08;
		else if((keys & 0x200L) != 0) keyBuffer = (keyBuffer << 4) | 0x09;
		else if(keys != 0) keyBuffer = 0;
		
		// the last eight keys form the cheat sequence
		if((keyBuffer & ~0) == 0x22011978) {
			keyBuffer = 0;

			// cheatActive is true only for the duration of this checkEndOfLevel call.
			cheatActive = true;
			checkEndOfLevel();
			cheatActive = false;
		}
	}
	
	
  	//*********************************************************
  	//*********************************************************
  	//***                       DRAWING 					***
  	//*********************************************************
  	//*********************************************************  	
  	
  	
  	/**
  	 * Draws the unit info.
  	 * @param graphics the graphics resource for the screen
  	 */
  	public void drawUnitStats(Graphics graphics, int type) {	    	
		// draw the two title lines of the unit
 		drawText(graphics, getString(215 + (type)), (18 + 4) + ((screenWidth - 18 - 4) >> 1), 5, 17, true);
 		drawText(graphics, getString(234 + (type)), (18 + 4) + ((screenWidth - 18 - 4) >> 1), 15, 17, true);
 		
 		// draw the unit
 		graphics.setClip(4, 5, 18, 24);
 		// cursorImage is a strip of 18 pixel wide unit pictures; shifting it left by type * 18
 		// inside the clip shows only the picture for this type.
 		graphics.drawImage(cursorImage, 4 - (type * 18), 5, 0);
 		graphics.setClip(0, 0, screenWidth, screenHeight);
 		
 		// draw the stats
 		for(int i = 0; i < 3; i++) {
 			drawText(graphics, getString(242 + (i)), 4, 33 + i * 11, 0, true);
			drawText(graphics, new Byte(baseStats[type][BAR_WIDTHS[i]]).toString(), 68, 33 + i * 11, 0, true);	      
 			// The hint is shown only in mode 5, when the coins plus the bonus reach the row's cost
 			// and the row's bit is set in byte 7 of the unit's stats.
 			if(mode == 5 && (heldCoins[type]  + bonus) >= UNIT_COUNTS[i] && (unitStats[baseStats[type][0]][7] & (1 << i)) != 0)
 				drawText(graphics, getString(250) + hintValues[i], 88, 33 + i * 11, 0, true);
 		}	
  	}

  	public void drawText(Graphics graphics, String string, int x , int y, int anchor, boolean smallLetters) {
 	     if(fullGraphics) {

 	    	char[] charArray = string.toCharArray();

 	        if((anchor & Graphics.BOTTOM) != 0)
 	        	y -= 10;
 	        if((anchor & Graphics.RIGHT) != 0) 
 	            x -= textWidth(string);
 	        if((anchor & Graphics.HCENTER) != 0) 
 	            x -= textWidth(string) >> 1;
 	     
 	    	int currentIndex;

 	    	for(int i = 0; i < string.length(); i++) {
 	    		currentIndex = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789:;<=>?%()+-.!,*/\u00c4\u00d6\u00dc\u00e4\u00f6\u00fc\u00df\u00e1\u00e0\u00c9\u00e9\u00e8\u00ec\u00f3\u00f2\u00fa\u00f9\u00e7??\u00b2\"' ".indexOf(charArray[i]);
 	    			
 	    		if(currentIndex != -1) {
 	               	// Each glyph is pulled left by its width entry and the pen then moves on 7, so
 	               	// a glyph advances 7 - glyphWidths[index] pixels, the same amount textWidth
 	               	// adds.
 	               	x -= glyphWidths[currentIndex];
 	                	
 	               	if(smallLetters) {
 		               	cursorSheet.setFrame(currentIndex);
 		               	cursorSheet.setPosition(x, y);
 		               	cursorSheet.draw(graphics);
 	               	} else {
 	               		fontSheet.setFrame(currentIndex);
 	               		fontSheet.setPosition(x, y);
 	               		fontSheet.draw(graphics);
 	               	}
 	            }
 	            x += 7;
 	    	}
 		 
 	 	} else {	   	
		  graphics.setColor(255, 255, 255);
 		  graphics.drawString(string, x, y, anchor);
 	   	}
   	}
   	public int textWidth(String string) {
 		int width = 0;
 		
 		if(fullGraphics) {	    		
	     	int currentIndex;
	     	
	     	for(int i = string.length() - 1; i >= 0; i--) {
	     		currentIndex = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789:;<=>?%()+-.!,*/\u00c4\u00d6\u00dc\u00e4\u00f6\u00fc\u00df\u00e1\u00e0\u00c9\u00e9\u00e8\u00ec\u00f3\u00f2\u00fa\u00f9\u00e7??\u00b2\"' ".indexOf(string.charAt(i));
     				
	     		// Characters missing from the glyph string add no width.
	     		if(currentIndex != -1) width += 7 - glyphWidths[currentIndex];
	     	}
 		} else width = defaultFont.stringWidth(string);
	     
 		return width;
  	}
    
   	
   	//*********************************************************
   	//*********************************************************
   	//***              SPRITE DIRECTIONS                    ***
   	//*********************************************************
   	//*********************************************************
   	public int computeMoveCost(int fromX, int fromY, int toX, int toY) {
		// determine the turn direction from the larger of both distances
		int rot = fromX - toX;
		// The larger of the two distances picks the axis; on a tie the vertical direction wins.
		// Results are 0 down, 1 left, 2 up and 3 right of the start, and callers turn them into 2
		// + direction * 5.
		if(Math.abs(rot) > Math.abs(fromY - toY)) {
			if(rot > 0)
				return 1;
			else return 3;
		}
		else {
			if(fromY - toY > 0)
				return 2;
			else return 0;
		}
   	}
	
	//*********************************************************
	//*********************************************************
	//***              UNIT SELECTION                       ***
	//*********************************************************
	//*********************************************************
   	public void selectTarget() {	// selects either a destination for the movement, or another unit

		int selected = encodeOffset((byte)cursorPos[0], (byte)cursorPos[1]);
		// chose destination if possible
		if(selected >= 0 && attackDamage[selected] >= 0 && !isTileOccupied((byte)cursorPos[0], (byte)cursorPos[1], (byte)0, (byte)-1)) {
			
			// make a movement queue for the actual movement later
			int queueSize = 1;
			int searchIndex = selected;
			
			// moveQueue2 holds the previous tile of each reachable tile, with -1 at the start
			// tile; counting the chain gives the number of steps.
			while(moveQueue2[searchIndex] != -1 ) {
				searchIndex = moveQueue2[searchIndex];
				queueSize++;
			}
			path = new byte[queueSize][2];
			activeUnit = 0;
			
			// build the movement route backwards from the destination
			for(int i = selected; queueSize > 0 && i >= 0; i = moveQueue2[i], queueSize--) {
				byte[] stepDirections = absoluteOffset(i, (byte)attackIndex);
				path[queueSize - 1][0] = stepDirections[0];
				path[queueSize - 1][1] = stepDirections[1];
			}
			// Byte 4 of the unit is reduced by the cost of the chosen tile; if it drops to 0 or
			// below, the low bits of byte 3 are reduced by one.
			units[selectedUnit][4] -= attackDamage[selected];
			lastActor = selectedUnit;
			if(units[selectedUnit][4] <= 0)
				units[selectedUnit][3]--;
			if((units[selectedUnit][3] & 0x10) != 0)
				units[selectedUnit][3] -= 16;
			if(units[selectedUnit][0] == 0 && (units[selectedUnit][3] & 2) != 0)
				units[selectedUnit][3] -= 2;
			selectAdjacent();

			pathLength = 0;
			setState2(6);

		} else {
 		    	int unitIndex;
 		    	// check if we can assign a new unit
 		    	if((unitIndex = findUnitAtCursor((byte)0)) >= 0 && unitIndex != this.selectedUnit) {
					this.selectedUnit = unitIndex;
 		    		setState2(2);
 		    	} else {
					// Clicking an empty or unreachable tile that holds no other own unit drops the
					// selection and returns to phase 5.
					clearLayers();
					selectedUnit = -1;
					phase = 5;
				}
		}		
   	}
	
	public void attackTarget() {		// attacks the unit under the cursor
					
		int targetIdx = findUnitAtCursor((byte)(this.turnSide == 0 ? 1 : 0));
		int i = 0;
		while(i < dataBuffer.length && dataBuffer[i] != targetIdx) i++;
		
		// only if the target is in range and the unit can still attack
		if(targetIdx >= 0 && i < dataBuffer.length && units[selectedUnit][6] != 0) {
			
			attackUnit((byte)selectedUnit, (byte)targetIdx);

			// post-attack cleanups			
			if((units[selectedUnit][3] & 1) != 0)
				units[selectedUnit][3]--;
			units[selectedUnit][3] -= 2;
			units[selectedUnit][10] = 1;
			selectAdjacent();
			if(!checkEndOfLevel()) {
				setState2(2);
				setMode(1);
			}
		}
	}

	public void healUnit() {		// gives health to the unit under the cursor

		int targetIndex = findUnitAtCursor(turnSide);
		int i = 0;
		while(i < dataBuffer.length && dataBuffer[i] != targetIndex) i++;
		if(targetIndex >= 0 && i < dataBuffer.length) {
			// Heals 35 percent of the maximum in byte 5 of baseStats, worked out in int before it
			// is stored. For a maximum of 60 that is 60 * 35 / 100 = 21, then capped at 60.
			units[targetIndex][5] += 35 * baseStats[targetIndex][5] / 100;
			if(units[targetIndex][5] > baseStats[targetIndex][5])
				units[targetIndex][5] = baseStats[targetIndex][5];
			
			// turn the healer towards the target and leave healing
			int moveDirection = computeMoveCost(units[selectedUnit][1], units[selectedUnit][2], units[targetIndex][1], units[targetIndex][2]);
			clearMoveQueue();
			addMove((byte)selectedUnit, (byte)(2 + moveDirection * 5));
			units[selectedUnit][3] -= 4;
			if((units[selectedUnit][3] & 8) != 0)
				units[selectedUnit][3] -= 8;
			setCursor(units[selectedUnit][1], units[selectedUnit][2]);
			setState2(2);
		} 
		setMode(4);
	}
	
	public void sabotageTarget() {		// sabotages the unit under the cursor
		
		int targetIndex = findUnitAtCursor(turnSide);
		int i = 0;
		while(i < dataBuffer.length && dataBuffer[i] != targetIndex) i++;
		if(targetIndex >= 0 && i < dataBuffer.length) {
			
			// Byte 6 of the target is reset to byte 3 of its type's stats.
			units[targetIndex][6] = unitStats[units[targetIndex][0]][3];
			
			// turn the unit towards the target and leave sabotaging
			int moveDirection = computeMoveCost(units[selectedUnit][1], units[selectedUnit][2], units[targetIndex][1], units[targetIndex][2]);
			clearMoveQueue();
			addMove((byte)selectedUnit, (byte)(2 + moveDirection * 5));
			units[selectedUnit][3] -= 8;
			if((units[selectedUnit][3] & 4) != 0)
				units[selectedUnit][3] -= 4;
			// mark the target
			if(units[targetIndex][10] == 0 && (units[targetIndex][3] & 2) == 0) {
				units[targetIndex][3] += 2;
				
				// recompute the reachable area of the target
				if(units[targetIndex][9] != 0 && units[targetIndex][0] != 0) {
					// collect some local variables
					int oldPhase = phase, oldIndex = selectedUnit;
							
					this.selectedUnit = targetIndex;
					phase = 1;
					// recompute movement and restore initial values
					computeReachable(false);
					// Byte 9 of the target becomes 0 when it has something to attack from its new
					// area and 1 otherwise.
					units[targetIndex][9] = (byte)(attackCount > 0 ? 0 : 1);
					phase = oldPhase;
					this.selectedUnit = oldIndex;
				}
			}
			setCursor(units[selectedUnit][1], units[selectedUnit][2]);
			setState2(2);
		}
		setMode(3);
	}
	
	// places or removes a trap
	public void placeTrap() {
		// Traps go only on tiles with no foreground cell; any other tile is treated as a unit
		// selection click.
		if(((TiledLayer)foregroundMap).getCell(cursorPos[0], cursorPos[1]) == 0) {

			// no trap here yet
			if(findDeployment((byte)cursorPos[0], (byte)cursorPos[1], 3) < 0) {
				// look for the first empty place
				int currentDeployment = 0;
				while(currentDeployment < deployments.length && deployments[currentDeployment][0] >= 0) currentDeployment++;
				
				if(currentDeployment < deployments.length) {
					deployments[currentDeployment][0] = (byte)cursorPos[0];
					deployments[currentDeployment][1] = (byte)cursorPos[1];
					deployments[currentDeployment][2] = (byte)selectedUnit;
					deployments[currentDeployment][3] = (byte)(this.turnSide + 1);

					// Placing a trap uses one charge from byte 6; removing a trap below gives none
					// back.
					units[selectedUnit][6]--;
					if((units[selectedUnit][3] & 1) != 0)
						units[selectedUnit][3]--;
					if((units[selectedUnit][3] & 0x10) != 0)
						units[selectedUnit][3] -= 16;
					units[selectedUnit][10] = 1;
	
					// add the movement to the queue
					int moveDirection = computeMoveCost(units[selectedUnit][1], units[selectedUnit][2], cursorPos[0], cursorPos[1]);
					clearMoveQueue();
					addMove((byte)selectedUnit, (byte)(2 + moveDirection * 5));
					setState2(2);
					setMode(2);
				}
			}
			else {
				// look for the trap at the cursor
				int currentDeployment = 0;
				while(currentDeployment < deployments.length && (deployments[currentDeployment][0] != cursorPos[0] || deployments[currentDeployment][1] != cursorPos[1])) currentDeployment++;
				
				if(currentDeployment < deployments.length) {
				    	// All four fields go back to -1 so the slot counts as free again.
				    	deployments[currentDeployment][0] = -1;
				    	deployments[currentDeployment][1] = -1;
				    	deployments[currentDeployment][2] = -1;
				    	deployments[currentDeployment][3] = -1;

					if((units[selectedUnit][3] & 1) != 0)
						units[selectedUnit][3]--;
					if((units[selectedUnit][3] & 0x10) != 0)
						units[selectedUnit][3] -= 16;
					units[selectedUnit][10] = 1;

					// add the movement to the queue
					int moveDirection = computeMoveCost(units[selectedUnit][1], units[selectedUnit][2], cursorPos[0], cursorPos[1]);
					clearMoveQueue();
					addMove((byte)selectedUnit, (byte)(2 + moveDirection * 5));
					setState2(2);
					setMode(2);
				}
			}
			return;
		}

		// check if we can assign a new unit
		int unitIndex;
		if((unitIndex = findUnitAtCursor((byte)0)) >= 0 && unitIndex != this.selectedUnit) {
			this.selectedUnit = unitIndex;
			setState2(2);
		} else {
			clearLayers();
			selectedUnit = -1;
			phase = 5;
		}
	}

	public void advanceScript() {
		
		// are we still going on?
		if(turnPhase < glyphRows[levelIndex * 2].length) {
			
			// display the current string
			int[] strings = { glyphRows[levelIndex * 2][turnPhase] };
			facing = (short)(glyphRows[levelIndex * 2][turnPhase + 1]);
			// Speaker code 1 becomes 6, code 2 becomes 7 and every other code becomes 4.
			facing = (short)(facing == 1 ? 6 : facing == 2 ? 7 : 4);
			turnPhase += 2;
			openMessage(-1, -1, 0, strings, true, false);
		}
		
		else {
			// the script is finished
			facing = -1;
			// Once the script is done, state 1 is set and the screen is marked for a full redraw.
			setState2(1);
			redraw = true;
		}
	}
	
	public void handleInput() {
		
		// do the special keys
		if ((keyState2 & 0x8000L) != 0) {
			setState2(3);
			redraw = true;
		}
		if ((keyState2 & 0x400L) != 0) {
			// Opening the menu works out the neighbours; closing it clears whatever the current
			// phase has drawn.
			if(!menuOpen) updateNeighbours();
			else {
				switch(phase) {
					case 0: clearLayers(); fillLayers(true); break;
					case 1:
					case 2:
					case 3: clearReachable(); break;
					case 4: clearAdjacentTargets(); break;
					default: clearLayers(); break;
				}
			}
			
			// invert
			menuOpen = !menuOpen;
			
			redraw = true;
			// Returning here stops the same key press from also moving the cursor or confirming.
			return;
		}
		if ((keyState2 & 0x800L) != 0) {
			showHelp = !showHelp;
			redraw = true;
		}

		if ((keyState2 & 0x100020L) != 0) {
			menuOpen = false;
			handleState();
			redraw = true;
		}
		// do the directions once the key has been held long enough
		if(holdTime >= 150L) {
			if((keyState2 & 0x10000L) == 0) {
				if((keyState2 & 0x20000L) == 0) {
					if((keyState2 & 0x40000L) == 0) {
						if((keyState2 & 0x80000L) == 0) {
							if((keyState2 & 0x10L) != 0)
								moveCursor(1, 5);
							else if((keyState2 & 0x40L) != 0)
								moveCursor(3, 5);
							else if((keyState2 & 0x4L) != 0)
								moveCursor(2, 5);
							else if((keyState2 & 0x100L) != 0)
								moveCursor(0, 5);
						} else moveCursor(0, 1);
					} else moveCursor(2, 1);
				} else moveCursor(3, 1);
			} else moveCursor(1, 1);
		}
		if ((keyState2 & 0x2L) != 0 || (keyState2 & 0x8L) != 0) {
			cycleUnit((byte)((keyState2 & 0x2L) != 0 ? -1 : 1));
			// Cycling units keeps an open menu only in phase 5; in other phases it closes the
			// menu.
			if(menuOpen && phase == 5) {
				clearLayers();
				updateNeighbours();
			} else menuOpen = false;
		}
		
		// A pending confirmation drops the selection and puts the cursor back on the unit that was
		// selected, if there was one.
		if(confirmPending) {
			clearLayers();
			phase = 5;
			menuOpen = false;
			if(selectedUnit >= 0)
				setCursor(units[selectedUnit][1], units[selectedUnit][2]);
			selectedUnit = -1;
			updateInfo();
			redraw = true;
			confirmPending = false;
		}
	}
}
