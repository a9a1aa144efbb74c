import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class MainCanvas extends Canvas implements PlayerListener, Runnable, CommandListener {

	public GameStream stream;
	public int primaryValue;
	public int secondaryValue;
	public int stage;
	public boolean statusFlag;
	public Image extraImage;
	protected int currentIndex;
	protected int itemCount;
	protected int groupIndex;
	int optionIndex;
	protected int lastIndex = -1;
	boolean[] optionFlags;
	private Vector entries = new Vector();
	boolean dirty;
	Displayable previousDisplay;
	int count;
	boolean optionEnabled;
	String statusText;

	public static final int[] BAR_WIDTHS = { 7, 5, 4 };
	public Vector lines = new Vector();
	public boolean showHelp = false;
	public final int screenWidth = getWidth();
	public final int screenHeight = getHeight();
	public final int[] viewSize = { screenWidth / 12, (screenHeight - 10) / 12 };

	public byte[][] deployments = new byte[30][4];
	public byte[][] unitStats = new byte[6][8];
	public byte[][] units = (byte[][])null;
	private static final int[] POWERS_OF_TWO = { 1,
											  2,
											  4,
											  8,
											  16,
											  32,
											  64,
											  0x80,
											  256,
											  512,
											  1024,
											  2048,
											  4096,
											  8192,
											  0x4000,
											  0x8000,
											  0x10000,
											  0x20000,
											  0x40000,
											  0x80000,
											  0x100000,
											  0x200000,
											  0x400000,
											  0x800000,
											  0x1000000 };
	public byte[] rawData = null;
	public byte[] moveDelta = new byte[2];
	public byte turnSide = 0;

	public byte[] attackCounts;
	public byte playerCount = 0;
	public byte enemyCount = 0;
	public byte selected;
	public byte[] heldCoins = new byte[6];
	public byte bonus;

	public byte turnPhase;
	public byte listIndex;
	public byte actionMask = 0;
	public byte attackOrder;
	public byte[] cursorInfo = new byte[3];
	public byte pendingAction = 0;
	public byte droppedCoins = 0;
	public byte[] deposits = { 0, 0, 0 };
	public byte loadProgress = 0;
	public short facing = -1;
	public int[] cursorPos = new int[2];
	public int[] viewOrigin = new int[2];
	public int[] mapSize = { 0, 0 };
	public int mode;
	public int phase;
	public int menuDepth;
	public int pathLength;
	public int selectedUnit;
	public int animFrame;
	public int movingUnit;
	public int attackCount = 0;
	public int captureCount = 0;
	public int boardIndex;
	public int attackIndex;
	public int boxX;
	public int boxY;
	public int listX;
	public int listY;
	public int boxOffset;
	public int listMax;
	public int[] messageIds = null;
	public int listHeight;
	public int[] attackParams = new int[14];
	public boolean idle = true;
	public boolean forceRedraw = true;
	public boolean boxVisible = false;
	public boolean boxCentered = false;
	public boolean active = false;
	public boolean mapDirty = false;
	public boolean inputEnabled = false;

	public long pressedKeys;
	public long releasedKeys = 0L;
	public long keyState2 = 0L;
	public long holdTime = 0L;
	public long keyBits;
	public long blinkTimer = 0L;
	long lastTickTime;

	public Stack[] actionStacks = null;
	public BoardMap backgroundMap;
	public BoardMap foregroundMap;
	public BoardMap minimap;
	public BoardMap highlightLayer;
	public BoardMap boardLayer;
	public Image selectorImage;
	public Image buttonImage;
	public Image cursorImage;
	public Image shadowImage;
	public Image frameImage;
	public Image statusBar;
	public Image smallIcon;
	public Image digitImage;
	public Image creditsImage;
	public Image highlightImage;
	public Image arrowImage2;
	public AnimatedSprite cursorSprite;
	public AnimatedSprite[] sprites;

	//Display state
	public boolean redraw = true;
	public boolean blinkOn = true;

	public void startLevel()
	{
		// One action stack and attack counter per enemy, indexed from 0, while enemy units
		// themselves sit after the player units in units.
		actionStacks = new Stack[enemyCount];
		attackCounts = new byte[enemyCount];

		for (int i = enemyCount - 1; i >= 0; i--) {
			attackCounts[i] = 0;
			actionStacks[i] = new Stack();
		}

		try {
			// Units 0 to 5 each get a fresh sprite chosen by type, so sprites must already hold at
			// least six entries plus all enemies.
			for (int i = 5; i >= 0; i--) {
				//Setup animated sprites
				sprites[i] = AnimatedSprite.create(this, 193 + units[i][0]);
				// Units with zero or less health stay in the arrays but are hidden.
				if (units[i][5] <= 0)
					sprites[i].setVisible(false);
			}

			for (int i = playerCount; i < enemyCount+playerCount; i++) {
				// Enemy sprites copy the sprite of the unit whose index equals the enemy's type
				// value, so an enemy's type must be below 6 to refer to an already created sprite.
				sprites[i] = new AnimatedSprite(sprites[units[i][0]]);
				if (units[i][5] <= 0)
					sprites[i].setVisible(false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		mode = 0;
		turnPhase = 0;
		phase = 5;
		menuDepth = 1;

		// The cursor starts on unit 4's board position.
		setCursor(units[4][1], units[4][2]);
		updateInfo();
		selectedUnit = boardIndex = attackIndex = -1;
		turnSide = 0;
		redraw = true;
		idle = true;
		playSound(0, 225, -1, false, 99);
	}

	public void paintScene(Graphics inputObj)
	{
		if (!redraw)
			return;

		if (mode == 14) {
			inputObj.drawImage(frameImage, 0, 0, 0);
			drawText(inputObj, getString(249), screenWidth >> 1, (screenHeight >> 1) - 10, Graphics.BOTTOM | Graphics.HCENTER, true);
			inputObj.setColor(255, 255, 255);
			inputObj.fillRect((screenWidth >> 1) - 25, screenHeight >> 1, 50, 6);
			inputObj.setColor(0, 0, 0);
			inputObj.fillRect((screenWidth >> 1) - 25, screenHeight >> 1, 5 * loadProgress, 6);
			inputObj.drawRect((screenWidth >> 1) - 25, screenHeight >> 1, 50, 6);
			inputEnabled = true;
			redraw = false;
			return;
		} else if (mode == 15) {
			inputObj.drawImage(frameImage, 0, 0, 0);
			drawText(inputObj, getString(221), screenWidth >> 1, (screenHeight >> 1) - 10, Graphics.BOTTOM | Graphics.HCENTER, true);
			drawText(inputObj, getString(222), screenWidth >> 1, screenHeight >> 1, Graphics.BOTTOM | Graphics.HCENTER, true);
			drawText(inputObj, getString(223), screenWidth >> 1, (screenHeight >> 1) + 10, Graphics.BOTTOM | Graphics.HCENTER, true);
			drawText(inputObj, getString(248), 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT, true);
			drawText(inputObj, getString(233), screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT, true);
			redraw = false;
			return;
		} else if (mode == 12) {
			inputObj.drawImage(creditsImage, 0, 0, 0);
			drawText(inputObj, getString(265), screenWidth >> 1, 30, Graphics.TOP | Graphics.HCENTER, true);
			redraw = false;
			return;
		}

		// The map is only repainted when no text box or list is showing, unless mapDirty forces
		// it; the status bar and list are still painted after this.
		if (!boxVisible && !active || mapDirty) {
			if (mode == 5) {
				inputObj.setColor(0, 0, 0);
				inputObj.setClip(0, 0, screenWidth, screenHeight);
				inputObj.drawImage(frameImage, 0, 0, 0);
				drawText(inputObj, getString(248), 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT, true);
				drawText(inputObj, getString(269), screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT, true);
				drawUnitStats(inputObj, units[selected][0]);

				// Horizontal margin that centres each 18-pixel portrait in a sixth of the screen,
				// e.g. width 128 gives (21-18)>>1 = 1.
				int k3 = (screenWidth / 6 - 18) >> 1;

				for (int k = 5; k >= 0; k--) {
					inputObj.setClip((k * (screenWidth / 6)) + k3, screenHeight - 24 - 1 - 10, 18, 24);
					// shadowImage is a strip of 18-pixel-wide portraits; the offset by type picks
					// the one shown through the clip.
					inputObj.drawImage(shadowImage, (k * (screenWidth / 6)) + k3 - (18 * units[k][0]), screenHeight - 24 - 1 - 10, 0);
				}

				inputObj.setClip(0, 0, screenWidth, screenHeight);

				if (mode == 5) {
					drawText(inputObj, getString(268), 4, 69, 0, true);
					drawText(inputObj, getString(267), 55, 70, 0, true);
					drawText(inputObj, (new Byte(bonus)).toString(), 36, 69, 0, true);
					drawText(inputObj, (new Byte(heldCoins[selected])).toString(), 115, 70, 0, true);
				}

				inputObj.setColor(0, 0, 0);
				inputObj.drawRect(selected * (screenWidth / 6) + k3, screenHeight - 24 - 1 - 10, 18, 24);
				redraw = false;
				return;
			} else if (mode == 13) {
				inputObj.drawImage(frameImage, 0, 0, 0);
				drawText(inputObj, getString(248), 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT, true);
				drawUnitStats(inputObj, units[animFrame][0]);
				redraw = false;
				return;
			}

			inputObj.setClip(0, 0, screenWidth, 120);
			inputObj.setColor(166, 131, 99);
			inputObj.fillRect(0, 0, screenWidth, 120);

			// The map is drawn offset by 5 pixels in x with 12-pixel tiles, the same origin used
			// for units and the cursor below.
			backgroundMap.draw(inputObj, -viewOrigin[0] * 12 + 5, -viewOrigin[1] * 12 + 0);
			foregroundMap.draw(inputObj, -viewOrigin[0] * 12 + 5, -viewOrigin[1] * 12 + 0);

			for (int i1 = (playerCount + enemyCount) - 1; i1 >= 0; i1--) {
				int l3 = units[i1][1] - viewOrigin[0];
				int i4 = units[i1][2] - viewOrigin[1];

				if (l3 < viewSize[0] && i4 < viewSize[1] && l3 >= 0 && i4 >= 0) {
					int l4 = (l3 * 12) + 5;
					int k5 = (i4 * 12) + 0;

					if (i1 == movingUnit) {
						l4 += moveDelta[0];
						k5 += moveDelta[1];
					}

					sprites[i1].setPosition(l4 + 6, k5 + 6);
					sprites[i1].draw(inputObj);

					// Only live player units get the small 3-pixel marker, picked by column 9; the
					// selected unit's marker blinks with blinkOn.
					if (units[i1][5] > 0 && i1 < playerCount) {
						inputObj.setClip(l4 + 12 - 3, k5, 3, 3);
						if (i1 != selectedUnit || blinkOn)
							inputObj.drawImage(highlightImage, l4 + 12 - ((1 + units[i1][9]) * 3), k5, 0);
						inputObj.setClip(0, 0, screenWidth, 120);
					}
				}
			}

			for (int j1 = (playerCount + enemyCount) - 1; j1 >= 0; j1--) {
				if (units[j1][5] > 0) {
					int i5 = units[j1][1] - viewOrigin[0];
					int l5 = units[j1][2] - viewOrigin[1];

					if (i5 < viewSize[0] && l5 < viewSize[1] && i5 >= 0 && l5 >= 0) {
						int i6 = i5 * 12 + 5;
						int j6 = l5 * 12 + 0;

						if (j1 == movingUnit) {
							i6 += moveDelta[0];
							j6 += moveDelta[1];
						}

						// The health bar sits 4 pixels above the tile; on the top row that would
						// be off the map, so it is drawn at y 9, just below the tile top.
						j6 -= 4;
						if (j6 < 0) {
							j6 = 9;
						}

						inputObj.setColor(255, 255, 255);
						inputObj.fillRect(i6, j6, 12, 3);
						inputObj.setColor(0, 0, 0);
						inputObj.drawRect(i6, j6, 12, 3);

						// The bar is 11 pixels wide at full health: current health column 5 scaled
						// by the unit type's maximum in unitStats column 2, e.g. 6 of 12 gives
						// 11*6/12 = 5. A type maximum of zero would divide by zero.
						int k6 = 11 * units[j1][5] / unitStats[units[j1][0]][2];

						if (j1 < playerCount) {
							inputObj.setColor(0, 0, 255);
						} else {
							inputObj.setColor(255, 0, 0);
						}

						inputObj.fillRect(i6 + 1, j6 + 1, k6, 2);
					}
				}
			}

			if (cursorSprite.isVisible()) {
				cursorSprite.draw(inputObj);
			}

			if (deployments != null && mode != 8) {
				for (int j3 = deployments.length - 1; j3 >= 0; j3--) {
					if (deployments[j3][0] != -1 && (deployments[j3][3] & 1) != 0) {
						inputObj.drawImage(buttonImage, (deployments[j3][0] - viewOrigin[0]) * 12 + 5, (deployments[j3][1] - viewOrigin[1]) * 12 + 0, 0);
					}
				}
			}

			if (idle) {
				inputObj.setClip((cursorPos[0] - viewOrigin[0]) * 12 + 5, (cursorPos[1] - viewOrigin[1]) * 12 + 0, 12, 12);
				int k4 = 0;
				if (phase == 4 && findDeployment(cursorPos[0], cursorPos[1], 3) >= 0) {
					k4 = 2;
				}
				// The selector image is a horizontal strip of 12-pixel frames picked by phase,
				// shifted two more frames when phase 4 has a deployment under the cursor; the clip
				// set above shows just one frame.
				inputObj.drawImage(selectorImage, (cursorPos[0] - viewOrigin[0] - phase - k4) * 12 + 5, (cursorPos[1] - viewOrigin[1]) * 12 + 0, 0);
				inputObj.setClip(0, 0, screenWidth, 120);
			}

			if (mode == 6) {
				if (attackParams[6] > 0 && attackParams[0] > 0) {
					int l6 = attackParams[2] - attackParams[5];

					// Damage numbers that would rise above the top edge are pinned at y 10.
					if (l6 <= 0)
						l6 = 10;

					drawText(inputObj, (new StringBuffer()).append(attackParams[0]).append("").toString(), attackParams[1] + attackParams[4] + 5, l6 + 0,
						Graphics.BOTTOM | Graphics.LEFT, false);
				}

				if (attackParams[13] > 0 && attackParams[7] > 0) {
					int i7 = attackParams[9] - attackParams[12];

					if (i7 <= 0)
						i7 = 10;

					drawText(inputObj, (new StringBuffer()).append(attackParams[7]).append("").toString(), attackParams[8] + attackParams[11] + 5, i7 + 0,
						Graphics.BOTTOM | Graphics.LEFT, false);
				}
			}

			if (showHelp) {
				inputObj.setColor(0, 0, 0);
				inputObj.drawRect((screenWidth - mapSize[0] * 3 >> 1) - 1, (screenHeight - mapSize[1] * 3 >> 1) - 1, mapSize[0] * 3 + 1, mapSize[1] * 3 + 1);
				minimap.draw(inputObj, screenWidth - mapSize[0] * 3 >> 1, screenHeight - mapSize[1] * 3 >> 1);
				highlightLayer.draw(inputObj, screenWidth - mapSize[0] * 3 >> 1, screenHeight - mapSize[1] * 3 >> 1);
				inputObj.setColor(255, 0, 0);

				for (int k1 = (playerCount + enemyCount) - 1; k1 >= 0; k1--) {
					// Units are drawn from the last index down, so the colour switches from red to
					// blue once the loop reaches the player units.
					if (k1 == playerCount - 1) {
						inputObj.setColor(0, 0, 255);
					}

					if (units[k1][5] > 0) {
						inputObj.fillRect((screenWidth - mapSize[0] * 3 >> 1) + units[k1][1] * 3, (screenHeight - mapSize[1] * 3 >> 1) + units[k1][2] * 3, 3, 3);
					}
				}

				inputObj.setColor(0, 0, 0);
				inputObj.drawRect(((screenWidth - mapSize[0] * 3 >> 1) + viewOrigin[0] * 3) - 1, ((screenHeight - mapSize[1] * 3 >> 1) + viewOrigin[1] * 3) - 1, viewSize[0] * 3 + 1,
					viewSize[1] * 3 + 1);
				inputObj.drawRect((screenWidth - mapSize[0] * 3 >> 1) + cursorPos[0] * 3 - 1, (screenHeight - mapSize[1] * 3 >> 1) + cursorPos[1] * 3 - 1, 4, 4);
			}

			mapDirty = false;
		}

		//Status bar
		if (forceRedraw) {
			paintStatusBar(inputObj);
		}

		if (mode == 8 || mode == 2 || mode == 3) {
			paintList(inputObj);
		}

		redraw = false;
	}

	public void paintList(Graphics inputObj)
	{
		inputObj.setColor(0, 0, 0);
		inputObj.setClip(0, 0, screenWidth, screenHeight);
		boardLayer.draw(inputObj, boxX, boxY);

		if (active) {
			inputObj.setClip(listX, listY - 1, 105, listHeight);
			int j = listY + listHeight;

			for (int i = 0; i < lines.size(); i++) {
				// Only lines starting at or above the bottom of the clipped box are drawn; the
				// clip hides the rest and boxOffset scrolls them.
				if (listY + i * 10 - boxOffset <= j) {
					drawText(inputObj, (String)lines.elementAt(i), listX + (boxCentered ? 52 : 0), listY + i * 10 - boxOffset,
						boxCentered ? Graphics.TOP | Graphics.HCENTER : 0, false);
				}
			}

			inputObj.setClip(0, 0, screenWidth, screenHeight);

			if (mode == 2 || mode == 3) {
				inputObj.drawRect(listX, listY + (mode == 2 ? (int)listIndex : menuDepth) * 10 - boxOffset - 2, 104, 11);
			}

			boxVisible = false;

			// Scroll arrows appear only when the list is longer than the box: up while scrolled
			// down, down while more remains.
			if (listMax != 0) {
				if (boxOffset > 0) {
					inputObj.setClip(boxX + 112 - 8, boxY + 8, 8, 4);
					inputObj.drawImage(arrowImage2, boxX + 112, boxY + 8, 24);
				}

				if (boxOffset < listMax) {
					inputObj.setClip(boxX + 112 - 8, (boxY + 56) - 4, 8, 4);
					inputObj.drawImage(arrowImage2, boxX + 112, boxY + 56, 40);
				}
			}

			if (facing >= 0) {
				inputObj.setClip(listX + (facing == 4 ? 86 : 0), boxY - 24, 18, 24);
				inputObj.drawImage(cursorImage, listX + (facing == 4 ? 86 : 0) - (18 * facing), boxY - 24, 0);
			}
		}
	}

	public void paintStatusBar(Graphics inputObj)
	{
		inputObj.setClip(0, 0, screenWidth, screenHeight);
		inputObj.drawImage(statusBar, 0, 120, 0);

		if (cursorInfo[0] >= 0) {
			inputObj.setClip(37, 121, 10, 9);
			inputObj.drawImage(smallIcon, 37, 121, 0);
			inputObj.setClip(0, 0, screenWidth, screenHeight);
			drawText(inputObj, (new StringBuffer()).append(cursorInfo[0]).append("").toString(), 55, 121, Graphics.TOP | Graphics.HCENTER, false);
		}

		if (cursorInfo[1] >= 0) {
			inputObj.setClip(64, 121, 10, 9);
			inputObj.drawImage(smallIcon, 54, 121, 0);
			inputObj.setClip(0, 0, screenWidth, screenHeight);
			drawText(inputObj, (new StringBuffer()).append(cursorInfo[1]).append("").toString(), 78, 121, Graphics.TOP | Graphics.HCENTER, false);
		}

		if (cursorInfo[2] >= 0) {
			inputObj.setClip(83, 121, 11, 9);
			inputObj.drawImage(digitImage, 83 - cursorInfo[2] * 11, 121, 0);
			inputObj.setClip(0, 0, screenWidth, screenHeight);
		}

		if (phase != 5 || mode != 1) {
			drawText(inputObj, getString(233), 128, 121, Graphics.TOP | Graphics.RIGHT, false);
		}

		drawText(inputObj, getString(229), 0, 121, Graphics.TOP | Graphics.LEFT, false);
		forceRedraw = false;
	}

	public void update(long inputObj)
	{
		pressedKeys = getKeyState();
		// Keys that were pressed and released between ticks are merged in here, then cleared, so a
		// tap shorter than one tick is still seen exactly once.
		pressedKeys |= releasedKeys;
		pressedKeys |= keyState2;
		releasedKeys = 0L;

		// The combined state is saved before masking so keyBits holds every key down this tick;
		// the next tick compares against it to drop keys that stayed held.
		long key_union = pressedKeys;

		// In list, menu and map-input modes a key held since the last tick stays in pressedKeys
		// only for bits outside 0x10FEAB, so those keys auto-repeat; in every other mode any held
		// key is cleared and only new presses count.
		if (mode == 1 || mode == 8 || mode == 3 || mode == 2)
			pressedKeys -= pressedKeys & keyBits & 0x10FEABL;
		else
			pressedKeys -= pressedKeys & keyBits;

		keyBits = key_union;
		holdTime += inputObj;
		blinkTimer += inputObj;

		// Roughly every half second the blink state flips; a redraw is requested only when a
		// selected unit's marker needs it.
		if (blinkTimer > 500L) {
			blinkOn = !blinkOn;
			blinkTimer = 0L;

			if (selectedUnit >= 0)
				redraw = true;
		}

		if (cursorSprite.isVisible()) {
			cursorSprite.update(inputObj);
			if (cursorSprite.isFinished())
				cursorSprite.setVisible(false);
		}

        switch (mode) {
			case 4:
				playNextSound();
				break;

			case 12:
				handleAction();
				break;

			case 13:
				handleCancel();
				break;

			case 1:
				handleInput();
				break;

			case 7:
				advanceCursor();
				break;

			case 5:
				handleSelect();
				break;

			case 0:
				advanceScript();
				break;

			case 8:
				updateScroll();
				break;

			case 2:
				updateInput();
				break;

			case 3:
				updateMenu();
				break;

			case 14:
				runStateMachine();
				break;

			case 15:
				checkFire();
				break;

			case 6:
				updateCombat(inputObj);
				break;
		}

        return;
	}

	public void setMode(int mode) {
		// Leaving a list, action or menu mode hides its text box; paintScene repaints the map only
		// while neither the box nor the list is up.
		if (this.mode == 8 || this.mode == 3 || this.mode == 2)
			active = false;

		if (mode == 2) {
			// On the enemy side neither the action menu nor map input is shown; control goes
			// straight to the automatic cursor mode 7.
			if (turnSide == 1) {
				setMode(7);
				return;
			} else {
				if (selectedUnit >= 0 && units[selectedUnit][3] <= 32)
					units[selectedUnit][9] = 1;

				selectedUnit = findUnitAtCursor(turnSide);

				if (selectedUnit >= 0 && units[selectedUnit][4] > 0 && (units[selectedUnit][3] & 1) == 0 && units[selectedUnit][10] == 0) {
					prepareMoves(selectedUnit);

					// A capture from prepareMoves clears the done flag and bumps column 3, which
					// can lift the unit above the 32 threshold checked next.
					if (captureCount > 0) {
						units[selectedUnit][9] = 0;
						units[selectedUnit][3]++;
					}
				}

				// A column 3 value of 32 or less means no action bits beyond the 0x20 level
				// remain, so the unit is marked done in column 9 and control returns to map input
				// instead of opening a menu.
				if (selectedUnit < 0 || units[selectedUnit][3] <= 32) {
					if (selectedUnit >= 0)
						units[selectedUnit][9] = 1;

					phase = 5;
					selectedUnit = -1;
					updateState();
					setMode(1);
					return;
				} else {
					int actions = 0;
					actionMask = 0;
					int flag1 = 1;

					for (int i = 0; i <= 4; i++) {
						int flag2;

						if (i == 1 && (units[selectedUnit][3] & 2) != 0) {
							phase = 1;
							computeReachable(false);
							flag2 = attackCount > 0 ? 1 : 0;
						} else if (i == 2 && (units[selectedUnit][3] & 4) != 0) {
							phase = 2;
							computeReachable(true);
							flag2 = attackCount > 0 ? 1 : 0;
						} else if (i == 3 && (units[selectedUnit][3] & 8) != 0) {
							phase = 3;
							computeReachable(true);
							flag2 = attackCount > 0 ? 1 : 0;
						} else if (i == 4 && (units[selectedUnit][3] & 0x10) != 0) {
							phase = 4;
							clearAdjacentTargets();
							flag2 = attackCount > 0 ? 1 : 0;
						} else {
							flag2 = 1;
						}

						// An action is offered only if its capability bit in column 3 is set and,
						// for actions 1 to 4, the scan just run found at least one target; action
						// 0 needs only its bit.
						if ((units[selectedUnit][3] & 1 << i) != 0 && flag2 != 0) {
							actionMask |= 1 << i;
							actions++;
						}
					}

					if (actions <= 0) {
						units[selectedUnit][9] = 1;
						selectedUnit = -1;
						phase = 5;
						updateState();
						redraw = true;
						setMode(1);
						return;
					} else {
						units[selectedUnit][9] = 0;
						phase = -1;

						// Advance to the first available action
						do {
							phase++;
							if (phase < 0) phase = 4;
							if (phase > 4) phase = 0;
						} while ((actionMask & 1 << phase) == 0);

						updateState();

						if (actions == 1) {
							redraw = true;

							if (phase == 1 || phase == 2 || phase == 3)
								moveCursor((byte)1);

							setMode(1);
							return;
						} else {
							int j = 0;
							int[] menuIDs = new int[actions];
							
							for (int i = 0; i <= 4; i++) {
								if ((actionMask & 1 << i) != 0) {
									menuIDs[j] = 203 + i;
									j++;
								}
							}

							openMessage(-1, -1, 2, menuIDs, false, true);
							int target = 203 + phase;

							// Positions the menu highlight on the entry for the action chosen
							// above; if none matches, listIndex ends at messageIds.length.
							for (listIndex = 0; listIndex < messageIds.length && messageIds[(int)listIndex] != target; listIndex++) ;
						}
					}
				}
			}
		} else if (mode == 3) {
			int[] menuItems = new int[6];

			for (int i = 0; i <= 5; i++) {
				menuItems[i] = 258 + i;
			}

			openMessage(-1, -1, 3, menuItems, false, true);
			animFrame = findUnitAtCursor((byte)0);
			menuDepth = 0;
		} else if (mode == 10) {
			returnToMenu();
			return;
		} else if (mode == 11) {
			return;
		} else if (mode == 5) {
			selected = 0;

			// Picks the first unit with health above zero; this assumes at least one of units 0 to
			// 5 is alive, otherwise the index runs past the array.
			while (units[selected][5] <= 0)
				selected++;

			// Arriving from mode 15 skips the per-survivor coin award, so each surviving unit
			// gains one held coin and one bonus only when this screen is entered from elsewhere.
			if (this.mode != 15) {
				for (int i = 5; i >= 0; i--)
					if (units[i][5] > 0) {
						heldCoins[i]++;
						bonus++;
					}
			}

			pendingAction = 0;
			droppedCoins = 0;
			deposits[0] = 0;
			deposits[1] = 0;
			deposits[2] = 0;
			playSound(0, 226, -1, false, 99);
		} else if (mode == 15) {
			//Nothing
		} else if (mode == 1) {
			if (turnSide == 1) {
				setMode(7);
				return;
			} else
				updateInfo();
		} else if (mode == 6) {
			if (pathLength == 1)
				attackOrder = 0;

			// Paths of length 2 to 4 reset the attack order and play the attack sound; length 1
			// only resets the order.
			if (pathLength == 4 || pathLength == 3 || pathLength == 2) {
				attackOrder = 0;
				playSound(1, 235, 1, false, 99);
			}

			if (pathLength == 0) { }
		} else if (mode == 14) {
			inputEnabled = false;
			loadProgress = 0;
		} else if (mode == 12) {
			try {
				// Deletes the saved record store before resetting; a missing store throws and is
				// ignored so the reset still runs.
				RecordStore.deleteRecordStore("TheFall");
			} catch (RecordStoreException e) { }

			refreshUnits();
			resetGame();
		}

		// The new mode is stored last, so the branches above can still read the mode being left,
		// as the mode 15 check does.
		this.mode = mode;
		forceRedraw = true;
		redraw = true;
	}
}
