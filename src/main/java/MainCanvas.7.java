import java.io.IOException;
import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public class MainCanvas extends Canvas implements PlayerListener, Runnable, CommandListener {
    public Game game;
    public int[] intBuffer;
    public int viewWidth;
    public int viewHeight;
    public int frameCounter;
    public boolean running;
    private static final int[] POWERS_OF_TWO = {1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536,
            131072, 262144, 524288, 1048576, 2097152, 4194304, 8388608, 16777216};
    private int pendingState;
    public byte[] waveTable;
    public Image bufferImage;
    public Image backgroundImage;
    int lineSpacing = 7;
    protected int keyCode;
    protected int gameAction;
    protected int repeatCount;
    Command backCommand;
    protected int currentTrack = -1;
    protected int nextTrack = -1;
    protected int queuedTrack = -1;
    boolean[] options;
    long startTime;
    long lastFrameTime;
    boolean paused;
    static final String[] MIME_TYPES = {"audio/midi", "audio/x-wav", "audio/amr", "audio/mmf", "audio/x-smaf", "audio/mp3"};
    int volume;
    public int score;
    boolean soundEnabled;
    boolean vibrationEnabled;
    String messageText;
    String titleText;
    Form form;
    public static final int[] ACTION_STAT_COLUMNS = {7, 5, 4};
    public static final int[] ACTION_COSTS = {2, 1, 7};
    public boolean firstRun = true;
    public byte[][] pickups = new byte[30][4];
    public byte[][] path;
    public byte pathIndex;
    public byte[][] unitTypes = new byte[6][8];
    public byte[][] units = null;
    public byte[][] unitStats = new byte[6][8];
    public byte[] levelData = null;
    public byte[] mapData = null;
    public byte[] moveOffset = new byte[2];
    public byte[] moveDirection = new byte[2];
    public byte playMode = 0;
    public byte[] tileTypes;
    public byte enemyPhase;
    public byte enemyUnitIndex;
    public byte playerUnitCount = 0;
    public byte enemyUnitCount = 0;
    public byte selectedSlot;
    public byte levelIndex;
    public byte[] slotPoints = new byte[6];
    public byte availablePoints;
    public byte scriptPosition;
    public byte menuPosition;
    public byte enabledActions = 0;
    public byte animatingUnit = -1;
    public byte animationStep;
    public byte[][] animationQueue = new byte[4][2];
    public byte[] terrainData = null;
    public byte pointsSpent = 0;
    public byte slotPointsSpent = 0;
    public byte[] actionCounts = {0, 0, 0};
    public byte transitionType;
    public byte transitionStep = 0;
    public byte retreatDistance;
    public short[][] animationData = null;
    public short[][] scripts = new short[20][];
    public short dialogStyle = -1;
    public int[] cursor = new int[2];
    public int[] viewOrigin = new int[2];
    public int[] mapSize = {0, 0};
    public int[] tileBuffer = null;
    public int loadingStep;
    public int actionIndex;
    public int optionIndex;
    public int combatPhase;
    public int targetUnit;
    public int activeUnit;
    public int movingUnit;
    public int actionResult = 0;
    public int statusValue;
    public int[][] retreatLine = new int[2][5];
    public int turnCount;
    public int returnState;
    public int scrollOffset;
    public int maxScroll;
    public int[] menuItems = null;
    public int bonusValue;
    public int moveElapsed = 0;
    public int[] effectState = new int[14];
    public long keyStates;
    public long keyHoldTime = 0L;
    public Stack[] moveStacks = null;
    public UnitSprite explosionSprite;
    public UnitSprite[] unitSprites;
    public boolean needsRepaint = true;
    public boolean inputEnabled = true;
    public boolean retreatEnabled = false;
    public boolean backPressed = false;
    public boolean menuReady = false;
    public boolean transitionActive = false;

    public void handleActionMenu() {
        if (!menuReady) {
            prepareMenu();
            needsRepaint = true;
            return;
        }
        // The mask covers two key bits, so either key confirms.
        if ((keyStates & 0x100020L) != 0L) {
            if (this.actionIndex == 1 || this.actionIndex == 2 || this.actionIndex == 3) {
                // Actions 1 to 3 need a positive amount before they can be confirmed; adjustAmount
                // is then called once more with 1 before leaving the menu.
                if (actionResult <= 0) {
                    return;
                }
                adjustAmount((byte) 1);
            }
            playSound(1, 233, 1, false, 99);
            if (this.actionIndex == 4 && actionResult <= 0) {
                return;
            }
            setState(1);
            needsRepaint = true;
        }
        if (keyHoldTime > 150L && ((keyStates & 0x40000L) != 0L || (keyStates & 0x80000L) != 0L)) {
            int previousAction = this.actionIndex;
            int step = (keyStates & 0x40000L) == 0L ? 1 : -1;
            // skip actions that are not enabled
            do {
                this.actionIndex += step;
                if (this.actionIndex < 0) {
                    this.actionIndex = 4;
                }
                if (this.actionIndex > 4) {
                    this.actionIndex = 0;
                }
            } while ((enabledActions & 1 << this.actionIndex) == 0);
            // Menu entries for actions use ids starting at 203, so the highlighted row follows
            // actionIndex; if no row matches, menuPosition ends at menuItems.length.
            int itemId = 203 + this.actionIndex;
            menuPosition = 0;
            while (menuPosition < menuItems.length && menuItems[menuPosition] != itemId) {
                menuPosition++;
            }
            if (previousAction != this.actionIndex) {
                playSound(1, 232, 1, false, 99);
            }
            refreshActionMenu();
            needsRepaint = true;
            keyHoldTime = 0L;
        }
        if (backPressed) {
            playSound(1, 234, 1, false, 99);
            // Index 5 lies outside the 0..4 cycled range and marks the menu as cancelled.
            this.actionIndex = 5;
            targetUnit = -1;
            refreshActionMenu();
            setState(1);
            needsRepaint = true;
            backPressed = false;
        }
    }

    public void handleOptionMenu() {
        if (!menuReady) {
            prepareMenu();
            needsRepaint = true;
            return;
        }
        if (keyHoldTime >= 150L && ((keyStates & 0x40000L) != 0L || (keyStates & 0x80000L) != 0L)) {
            optionIndex += (keyStates & 0x40000L) == 0L ? 1 : -1;
            // Option 3 is skipped unless activeUnit is a player slot index 0..5; the extra step is
            // taken before wrapping so the range check below still applies.
            if (optionIndex == 3 && (activeUnit < 0 || activeUnit >= 6)) {
                optionIndex += (keyStates & 0x40000L) == 0L ? 1 : -1;
            }
            if (optionIndex < 0) {
                optionIndex = 5;
            } else if (optionIndex > 5) {
                optionIndex = 0;
            }
            playSound(1, 232, 1, false, 99);
            needsRepaint = true;
            keyHoldTime = 0L;
        }
        if ((keyStates & 0x100020L) != 0L) {
            playSound(1, 233, 1, false, 99);
            selectOption();
            needsRepaint = true;
        }
        // Back resets to option 0 and then runs it, so option 0 acts as the cancel entry.
        if ((keyStates & 0x8000L) != 0L || backPressed) {
            playSound(1, 234, 1, false, 99);
            optionIndex = 0;
            needsRepaint = true;
            backPressed = false;
            selectOption();
        }
    }

    public void advanceTransition() {
        // Each call runs one loading stage and moves transitionStep forward, so loading spreads
        // over several frames with a repaint between them. Step 10 is the last and only clears
        // loadingStep.
        if (transitionActive) {
            switch (transitionType) {
                case 0:
                    if (transitionStep < 2) {
                        unloadGraphics();
                        transitionStep = 2;
                    } else if (transitionStep < 4) {
                        unloadMap();
                        transitionStep = 4;
                    } else if (transitionStep < 6) {
                        loadResources(0);
                        transitionStep = 6;
                        // loadingStep 14 is set when the heavy loading is done and cleared at step
                        // 10.
                        loadingStep = 14;
                    } else if (transitionStep < 8) {
                        loadInterface();
                        transitionStep = 8;
                    } else if (transitionStep < 10) {
                        initLevel();
                        transitionStep = 10;
                    } else if (transitionStep == 10) {
                        loadingStep = 0;
                    }
                    needsRepaint = true;
                    break;
                case 1:
                    if (transitionStep < 3) {
                        releaseLevelData();
                        resetSession();
                        transitionStep = 3;
                    } else if (transitionStep < 6) {
                        loadLevel(levelIndex);
                        transitionStep = 6;
                    } else if (transitionStep < 7) {
                        transitionStep = 7;
                    } else if (transitionStep < 10) {
                        loadLevelGraphics();
                        transitionStep = 10;
                        loadingStep = 14;
                    } else if (transitionStep == 10) {
                        loadingStep = 0;
                    }
                    needsRepaint = true;
                    break;
                case 2:
                    if (transitionStep < 1) {
                        transitionStep = 1;
                    } else if (transitionStep < 2) {
                        loadInterface();
                        transitionStep = 2;
                    } else if (transitionStep < 3) {
                        // levelIndex grows before the old level is released and the new one
                        // loaded, so this type moves to the next level.
                        levelIndex++;
                        releaseLevelData();
                        transitionStep = 3;
                    } else if (transitionStep < 4) {
                        loadLevel(levelIndex);
                        transitionStep = 4;
                    } else if (transitionStep < 6) {
                        loadUnits(levelIndex);
                        transitionStep = 6;
                    } else if (transitionStep < 8) {
                        loadLevelGraphics();
                        loadingStep = 14;
                        transitionStep = 8;
                    } else if (transitionStep < 9) {
                        prepareLevel();
                        transitionStep = 9;
                    } else if (transitionStep < 10) {
                        initLevel();
                        transitionStep = 10;
                    } else if (transitionStep == 10) {
                        loadingStep = 0;
                    }
                    needsRepaint = true;
                    break;
                case 3:
                    if (transitionStep < 2) {
                        releaseLevelData();
                        loadLevel(levelIndex);
                        transitionStep = 2;
                    } else if (transitionStep < 5) {
                        loadUnits(levelIndex);
                        transitionStep = 5;
                    } else if (transitionStep < 7) {
                        loadLevelGraphics();
                        loadingStep = 14;
                        transitionStep = 7;
                    } else if (transitionStep < 8) {
                        prepareLevel();
                        transitionStep = 8;
                    } else if (transitionStep < 10) {
                        initLevel();
                        transitionStep = 10;
                    } else if (transitionStep == 10) {
                        loadingStep = 0;
                    }
                    needsRepaint = true;
                    break;
                default:
                    break;
            }
            refresh();
        }
    }

    public void handleEndTurnPrompt() {
        if ((keyStates & 0x8000L) != 0L) {
            playSound(1, 233, 1, false, 99);
            transitionType = 2;
            setState(14);
        } else if (backPressed) {
            playSound(1, 234, 1, false, 99);
            setState(5);
            backPressed = false;
        }
    }

    public void nextScriptLine() {
        // each script entry is a pair: text id, speaker style
        if (scriptPosition < scripts[levelIndex * 2 + 1].length) {
            int[] textIds = {scripts[levelIndex * 2 + 1][scriptPosition]};
            dialogStyle = scripts[levelIndex * 2 + 1][scriptPosition + 1];
            // Speaker code 1 maps to style 6, code 2 to style 7, anything else to 4.
            dialogStyle = (short) (dialogStyle == 1 ? 6 : dialogStyle == 2 ? 7 : 4);
            scriptPosition += 2;
            showDialog(-1, -1, 4, textIds, true, false);
        } else {
            dialogStyle = -1;
            // Levels 0 to 8 go back to play after the dialog; level 9 leads to state 12.
            if (levelIndex + 1 < 10) {
                setState(5);
            } else {
                setState(12);
            }
            needsRepaint = true;
        }
    }

    public void handleUpgradeInput() {
        if ((keyStates & 0x10000L) != 0L || (keyStates & 0x20000L) != 0L) {
            // skip slots whose unit is gone
            do {
                selectedSlot += (keyStates & 0x10000L) == 0L ? 1 : -1;
                if (selectedSlot < 0) {
                    selectedSlot = 5;
                } else if (selectedSlot == 6) {
                    selectedSlot = 0;
                }
            } while (units[selectedSlot][5] <= 0);
            needsRepaint = true;
            pointsSpent = 0;
            slotPointsSpent = 0;
            actionCounts[0] = 0;
            actionCounts[1] = 0;
            actionCounts[2] = 0;
        }
        if ((keyStates & 2L) != 0L || (keyStates & 4L) != 0L || (keyStates & 8L) != 0L) {
            int action = 0;
            if ((keyStates & 4L) != 0L) {
                action = 1;
            }
            if ((keyStates & 8L) != 0L) {
                action = 2;
            }
            // An action is allowed only when slot plus pool points cover its cost and bit "action"
            // of unitTypes column 7 is set for this slot.
            if (this.availablePoints + slotPoints[selectedSlot] >= ACTION_COSTS[action] && (unitTypes[selectedSlot][7] & 1 << action) != 0) {
                unitStats[selectedSlot][ACTION_STAT_COLUMNS[action]]++;
                int cost = ACTION_COSTS[action];
                int fromPool;
                // the slot's own points are spent first, the shared pool covers the rest
                if (cost >= slotPoints[selectedSlot]) {
                    fromPool = cost - slotPoints[selectedSlot];
                    slotPointsSpent += slotPoints[selectedSlot];
                    slotPoints[selectedSlot] = 0;
                } else {
                    slotPointsSpent += cost;
                    slotPoints[selectedSlot] -= cost;
                    fromPool = 0;
                }
                pointsSpent += fromPool;
                this.availablePoints -= fromPool;
                needsRepaint = true;
                actionCounts[action]++;
            }
        }
        if (backPressed) {
            playSound(1, 234, 1, false, 99);
            // Undo restores exactly the points and stat increments recorded since the slot was
            // selected; changing slot clears these counters, so earlier slots cannot be undone.
            this.availablePoints += pointsSpent;
            slotPoints[selectedSlot] += slotPointsSpent;
            for (int i = 0; i < 3; i++) {
                unitStats[selectedSlot][ACTION_STAT_COLUMNS[i]] -= actionCounts[i];
                actionCounts[i] = 0;
            }
            pointsSpent = 0;
            slotPointsSpent = 0;
            backPressed = false;
            needsRepaint = true;
        }
        if ((keyStates & 0x8000L) != 0L) {
            int remaining = this.availablePoints;
            playSound(1, 233, 1, false, 99);
            // Counts only points still held by living units; when none are left the next level
            // loads directly.
            for (int i = 5; i >= 0; i--) {
                if (units[i][5] > 0) {
                    remaining += slotPoints[i];
                }
            }
            if (remaining == 0) {
                transitionType = 2;
                setState(14);
            } else {
                setState(15);
            }
            return;
        }
    }

    public void updateCombat(long elapsed) {
        if (combatPhase == 1) {
            if (updateQueuedAnimation(elapsed)) {
                return;
            }
            if (animationStep == 2 && this.effectState[3] > 0) {
                combatPhase = 5;
                this.effectState[6] = 1;
                return;
            }
            if (animationStep == 4 && this.effectState[10] > 0) {
                combatPhase = 6;
                this.effectState[13] = 1;
                return;
            }
            startNextAnimation();
        } else if (combatPhase != 4 && combatPhase != 3 && combatPhase != 2) {
            if (combatPhase == 5) {
                if (this.effectState[3] > 0) {
                    effectState[3] = (int) (effectState[3] - elapsed);
                    // Maps the elapsed part of a 1000 ms effect onto 0..127 of the wave table;
                    // with 250 ms left, (1000-250)*127/1000 = 95. The remaining time can go below
                    // 0 on the last frame, which would give an index above 127.
                    int waveIndex = (1000 - this.effectState[3]) * 127 / 1000;
                    this.effectState[4] = waveTable[waveIndex] / 12;
                    // Grows linearly from 0 to 24 over the 1000 ms effect; with 500 ms left,
                    // 500*2*12*100/1000/100 = 12.
                    this.effectState[5] = (1000 - this.effectState[3]) * 2 * 12 * 100 / 1000 / 100;
                    needsRepaint = true;
                } else {
                    combatPhase = 1;
                    this.effectState[6] = 0;
                }
            } else if (combatPhase == 6) {
                if (this.effectState[10] > 0) {
                    effectState[10] = (int) (effectState[10] - elapsed);
                    int waveIndex;
                    // The loop only reduces an index past the table end by whole table lengths;
                    // the start is half the table length plus a term that stays 0 while the
                    // remaining time is within 0..1000, so the index sits at the table middle.
                    for (waveIndex = (1000 - this.effectState[10]) / 1000 + (waveTable.length >> 1); waveIndex >= waveTable.length; waveIndex -= waveTable.length) {}
                    if (waveIndex < 0) {
                        waveIndex = 0;
                    }
                    this.effectState[11] = waveTable[waveIndex] / 12;
                    this.effectState[12] = (1000 - this.effectState[10]) * 2 * 12 * 100 / 1000 / 100;
                    needsRepaint = true;
                } else {
                    combatPhase = 1;
                    this.effectState[13] = 0;
                }
            } else if (combatPhase == 0) {
                inputEnabled = false;
                // a full tile has been walked: step to the next path node
                if (Math.abs(moveOffset[0]) >= 12 || Math.abs(moveOffset[1]) >= 12 || pathIndex == 0) {
                    if (path == null || path.length <= 0) {
                        inputEnabled = true;
                        setState(2);
                        return;
                    }
                    moveElapsed = 0;
                    moveOffset[0] = 0;
                    moveOffset[1] = 0;
                    units[movingUnit][1] = path[pathIndex][0];
                    units[movingUnit][2] = path[pathIndex][1];
                    cursor[0] = path[pathIndex][0];
                    cursor[1] = path[pathIndex][1];
                    updateCamera();
                    if (units[movingUnit][0] == 4) {
                        updateCarriedUnits(movingUnit);
                    }
                    byte pickup = findPickup(path[pathIndex][0], path[pathIndex][1], -1);
                    if (pickup >= 0) {
                        playSound(1, 236, 1, false, 99);
                        units[movingUnit][5] -= unitTypes[4][6];
                        units[movingUnit][3] = 32;
                        if (units[movingUnit][5] <= 0) {
                            unitSprites[movingUnit].setVisible(false);
                        }
                        // Enemy units sit after the player units in units, so their move stack
                        // index is the unit index minus playerUnitCount; the queued moves are
                        // dropped once the unit steps on a pickup.
                        if (playMode == 1 && !moveStacks[movingUnit - playerUnitCount].isEmpty()) {
                            moveStacks[movingUnit - playerUnitCount].removeAllElements();
                        }
                        pickups[pickup][0] = -1;
                        pickups[pickup][1] = -1;
                        pickups[pickup][2] = -1;
                        pickups[pickup][3] = -1;
                        explosionSprite.setPosition((path[pathIndex][0] - viewOrigin[0]) * 12 + 6, (path[pathIndex][1] - viewOrigin[1]) * 12 + 6);
                        explosionSprite.setAnimFrame(0);
                        explosionSprite.setVisible(true);
                        if (!hasRemainingObjectives()) {
                            setState(2);
                        }
                        inputEnabled = true;
                        return;
                    }
                    // The dot product checks that the unit stands on the far side of
                    // retreatLine[1] in the direction of retreatLine[0], and far enough from it by
                    // Manhattan distance, before the move ends early.
                    if (retreatEnabled && Math.abs(retreatLine[1][0] - units[movingUnit][1]) + Math.abs(retreatLine[1][1] - units[movingUnit][2]) >= retreatDistance) {
                        int dx = units[movingUnit][1] - retreatLine[1][0];
                        int dy = units[movingUnit][2] - retreatLine[1][1];
                        if (dx * (retreatLine[0][0] - retreatLine[1][0]) + dy * (retreatLine[0][1] - retreatLine[1][1]) > 0
                                && !isOccupied(units[movingUnit][1], units[movingUnit][2], (byte) 0, (byte) movingUnit)) {
                            if (currentTrack >= 0 && isPlaying(currentTrack)) {}
                            setState(2);
                            inputEnabled = true;
                            return;
                        }
                    }
                    pathIndex++;
                    // Walking stops one node early when the final node is taken by another unit,
                    // and also when the path runs out.
                    if (pathIndex == path.length - 1 && isOccupied(path[pathIndex][0], path[pathIndex][1], (byte) 0, (byte) -1)
                            || pathIndex >= path.length) {
                        path = null;
                        inputEnabled = true;
                        if (currentTrack >= 0 && isPlaying(currentTrack)) {}
                        setState(2);
                        return;
                    }
                    int direction = directionTo(units[movingUnit][1], units[movingUnit][2], path[pathIndex][0], path[pathIndex][1]);
                    unitSprites[movingUnit].setAnimation(1 + direction * 5);
                    unitSprites[movingUnit].setAnimFrame(0);
                    int dx = path[pathIndex][0] - units[movingUnit][1];
                    moveDirection[0] = (byte) (dx == 0 ? 0 : dx > 0 ? 1 : -1);
                    int dy = path[pathIndex][1] - units[movingUnit][2];
                    moveDirection[1] = (byte) (dy == 0 ? 0 : dy > 0 ? 1 : -1);
                }
                moveElapsed = (int) (moveElapsed + elapsed);
                // Moves 12 pixels per 300 ms of walking; after 150 ms, 1*150*12*100/300/100 = 6.
                // The clamps below stop the offset going beyond one full tile when a frame runs
                // long.
                moveOffset[0] = (byte) (moveDirection[0] * moveElapsed * 12 * 100 / 300 / 100);
                moveOffset[1] = (byte) (moveDirection[1] * moveElapsed * 12 * 100 / 300 / 100);
                if (Math.abs(moveOffset[0]) > 12) {
                    moveOffset[0] = (byte) (moveDirection[0] * 12);
                }
                if (Math.abs(moveOffset[1]) > 12) {
                    moveOffset[1] = (byte) (moveDirection[1] * 12);
                }
                if (!unitSprites[movingUnit].isAnimationDone()) {
                    unitSprites[movingUnit].animate(elapsed);
                }
            }
        } else {
            if (updateQueuedAnimation(elapsed)) {
                return;
            }
            startNextAnimation();
        }
        needsRepaint = true;
    }

    public void updateEnemyTurn() {
        if (enemyPhase <= 7) {
            if (enemyUnitIndex >= 0) {
                byte unitType = units[enemyUnitIndex + playerUnitCount][0];
                // each phase moves only the unit types that belong to it
                if (!moveStacks[enemyUnitIndex].empty() && ((enemyPhase == 0 || enemyPhase == 6) && unitType == 5
                        || enemyPhase >= 2 && enemyPhase <= 5 && (unitType == 0 || unitType == 2 || unitType == 3 || unitType == 1)
                        || (enemyPhase == 7 || enemyPhase == 1) && unitType == 4)) {
                    runEnemyUnit();
                    refresh();
                } else {
                    enemyUnitIndex--;
                }
            } else {
                enemyPhase++;
                if (enemyPhase == 6) {
                    triggerEvent(1);
                }
                // Restarts at the last enemy unit for the new phase; with no enemies this is -1,
                // so the phase ends straight away.
                enemyUnitIndex = (byte) (enemyUnitCount - 1);
            }
        } else {
            endEnemyTurn();
        }
    }

    public void handleScroll() {
        if (!menuReady) {
            prepareMenu();
            needsRepaint = true;
            return;
        }
        // Scrolls 3 units per update, clamped to 0..maxScroll.
        if ((keyStates & 0x80000L) != 0L && scrollOffset < maxScroll) {
            scrollOffset += 3;
            if (scrollOffset > maxScroll) {
                scrollOffset = maxScroll;
            }
            needsRepaint = true;
        }
        if ((keyStates & 0x40000L) != 0L && scrollOffset > 0) {
            scrollOffset -= 3;
            if (scrollOffset < 0) {
                scrollOffset = 0;
            }
            needsRepaint = true;
        }
        if ((keyStates & 0x100020L) != 0L) {
            playSound(1, 233, 1, false, 99);
            setState(returnState);
            needsRepaint = true;
        }
    }

    public void handleConfirm() {
        if ((keyStates & 0x100020L) != 0L) {
            closeScreen();
        }
    }

    public void handleDismiss() {
        if ((keyStates & 0x100020L) != 0L || (keyStates & 0x8000L) != 0L || backPressed) {
            playSound(1, 233, 1, false, 99);
            setState(1);
            needsRepaint = true;
            backPressed = false;
        }
    }

    public void moveCursor(int direction, int step) {
        keyHoldTime = 0L;
        // While an amount is being chosen for actions 1 to 3, directions change the amount instead
        // of moving the cursor: directions 1 and 2 lower it, 0 and 3 raise it.
        if (actionIndex != 1 && actionIndex != 2 && actionIndex != 3) {
            switch (direction) {
                case 0:
                    cursor[1] += step;
                    if (cursor[1] >= mapSize[1]) {
                        cursor[1] = mapSize[1] - 1;
                    }
                    updateCamera();
                    break;
                case 1:
                    cursor[0] -= step;
                    if (cursor[0] < 0) {
                        cursor[0] = 0;
                    }
                    updateCamera();
                    break;
                case 2:
                    cursor[1] -= step;
                    if (cursor[1] < 0) {
                        cursor[1] = 0;
                    }
                    updateCamera();
                    break;
                case 3:
                    cursor[0] += step;
                    if (cursor[0] >= mapSize[0]) {
                        cursor[0] = mapSize[0] - 1;
                    }
                    updateCamera();
                    break;
                default:
                    break;
            }
            updateCursorInfo();
            needsRepaint = true;
            return;
        }
        adjustAmount((byte) (direction != 1 && direction != 2 ? 1 : -1));
    }

    public void applyAutoActions() {
        for (int i = playerUnitCount - 1; i >= 0; i--) {
            if (units[i][0] == 5 && units[i][9] == 1) {
                // executeAction reads targetUnit and actionIndex, so they are borrowed here and
                // restored afterwards, leaving the player's selection unchanged.
                int savedTarget = this.targetUnit;
                int savedAction = this.actionIndex;
                if ((units[i][3] & 4) != 0) {
                    this.targetUnit = i;
                    this.actionIndex = 2;
                    executeAction(true);
                    // Column 9 is cleared once an automatic action has a positive result, so each
                    // unit is handled at most once until it is set again.
                    if (actionResult > 0) {
                        units[i][9] = 0;
                    }
                }
                if ((units[i][3] & 8) != 0) {
                    this.targetUnit = i;
                    this.actionIndex = 3;
                    executeAction(true);
                    if (actionResult > 0) {
                        units[i][9] = 0;
                    }
                }
                this.targetUnit = savedTarget;
                this.actionIndex = savedAction;
            }
        }
    }

    public void clearAnimationQueue() {
        for (int i = animationQueue.length - 1; i >= 0; i--) {
            animationQueue[i][0] = -1;
            animationQueue[i][1] = -1;
        }
        animationStep = 0;
        animatingUnit = -1;
    }

    public void queueAnimation(byte unit, byte animation) {
        int i;
        // Finds the first free entry, which holds -1 in column 0; when all 4 are taken the request
        // is dropped.
        for (i = 0; i < animationQueue.length && animationQueue[i][0] >= 0; i++) {}
        if (i >= animationQueue.length) {
            return;
        }
        animationQueue[i][0] = unit;
        animationQueue[i][1] = animation;
    }

    public void startCombatPhase(int phase) {
        combatPhase = phase;
        setState(6);
    }

    public boolean updateQueuedAnimation(long elapsed) {
        if (animatingUnit >= 0) {
            needsRepaint = true;
            if (!unitSprites[animatingUnit].isAnimationDone()) {
                unitSprites[animatingUnit].animate(elapsed);
                needsRepaint = true;
                return true;
            }
            // The finished entry is freed and the queue moves on one step; the next entry starts
            // on a later call through startNextAnimation.
            animationQueue[animationStep][0] = -1;
            animationQueue[animationStep][1] = -1;
            animatingUnit = -1;
            animationStep++;
        }
        return false;
    }

    public void startNextAnimation() {
        if (animatingUnit < 0 && animationStep < animationQueue.length) {
            animatingUnit = animationQueue[animationStep][0];
            // An empty entry ends the queue early and leaves the combat state.
            if (animatingUnit < 0) {
                setState(1);
                return;
            }
            centerOn(units[animatingUnit][1], units[animatingUnit][2]);
            // Steps 0 and 2 carry the attack animations, so only they play a sound, which depends
            // on whether the unit type is 1.
            if (combatPhase == 1 && (animationStep == 0 || animationStep == 2)) {
                if (units[animatingUnit][0] != 1) {
                    playSound(1, 230, 1, false, 99);
                } else {
                    playSound(1, 231, 1, false, 99);
                }
            }
            unitSprites[animatingUnit].setAnimation(animationQueue[animationStep][1]);
            unitSprites[animatingUnit].setAnimFrame(0);
            needsRepaint = true;
        } else if (animationStep >= animationQueue.length) {
            setState(1);
            return;
        }
    }

    public void releaseLevelData() {
        units = null;
        unitSprites = null;
        moveStacks = null;
        tileTypes = null;
        animationData = null;
        terrainData = null;
        levelData = null;
        mapData = null;
        tileBuffer = null;
        // Dropping all level references first lets the collector reclaim the level data before the
        // next level is loaded.
        System.gc();
    }

    public MainCanvas(Game game) throws IOException {
        init(game);
    }
}
