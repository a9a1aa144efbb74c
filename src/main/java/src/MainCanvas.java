import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.PlayerListener;

public class MainCanvas extends Canvas implements PlayerListener, Runnable, CommandListener {

    public static final int[] UNIT_COUNTS  = {2, 1, 7};

    public int stage;
    public DataReader level;
    public Image mapImage;
    public Image tileImage;
    public Image logoImage;
    public Image backgroundImage;
    public Image overlayImage;
    public Image arrowImage;
    public int[] cellIndices;
    public boolean dirty;
    private int frameDelay;
    /**
     * Up to 30 deployment points per level; more would overrun the array.
     */
    public byte[][] deployments = new byte[30][4];

    boolean dirty2;
    int pageIndex;

    // Raw key codes
    private int[] keyCodes = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35, 0, -12, 0, 0, -3, -4, -1, -2, -5, -5, 42, 48, 35};
    Command mainCommand;
    long lastTickTime;
    boolean paused;
    boolean[] flags;
    int counter;
    boolean soundEnabled;
    String currentSound;
    public Command formCommand;
    Form form;
    public List menuList;
    Image[] images;

    public byte activeUnit;

    public byte[][] unitStats = new byte[6][8];

    public byte[][] spriteFrames = new byte[14][5];
    public byte[] mapData;

    public byte[][] units = null;

    public byte[][] baseStats = new byte[6][8];
    public byte[][] targetScores = null;

    public byte[] attackDamage = null;
    public byte[] dataBuffer = null;
    public byte[] attackCounts;

    public byte playerCount = 0;
    public byte enemyCount = 0;
    public byte turnPhase;

    public byte activeSlot = -1;

    public byte[] pathState = null;

    public byte minRange;
    public short[][] pathCosts = null;

    public int[] viewOrigin = new int[2];

    public int[] mapSize = {0, 0};

    public int pendingCount;
    public int attackIndex;
    public int[][] centers = new int[2][5];

    public int[] attackParams = new int[14];
    public BoardMap backgroundMap;
    public BoardMap foregroundMap;
    public BoardMap minimap;
    public BoardMap highlightLayer;
    public AnimatedSprite[] sprites;

    public boolean confirmPending = false;
    public boolean cheatActive = false;

    public void reset2() {
        resetLayers();
        for (int a = 0; a < 6; a++) {
            level.writeRecord(a, baseStats[a], false);
        }
        level.commit();
    }

    public void loadTileTable() {
        byte[] buf = null;
        for (int a = 0; a < 6; a++) {
            byte[] saved = level.readRecord(a);
            if (saved != null) {
                baseStats[a] = saved;
            } else {
                // With no saved record, a slot starts with its type, zeros, and the default stats
                // from unitStats.
                baseStats[a][0] = (byte) a;
                baseStats[a][1] = 0;
                baseStats[a][2] = 0;
                for (int b = 3; b <= 6; b++) {
                    baseStats[a][b] = unitStats[a][b + 0 - 3];
                }
                baseStats[a][7] = unitStats[a][6];
            }
        }
    }

    public void loadLevel(int stage) {
        byte[] data = DataReader.loadResource(160 + stage);
        mapSize[0] = data[0];
        mapSize[1] = data[1];
        mapData = new byte[mapSize[0] * mapSize[1]];
        System.arraycopy(data, 2, mapData, 0, mapSize[0] * mapSize[1]);
        backgroundMap = new BoardMap(mapSize[0], mapSize[1], logoImage, 12, 12, mapData);
        foregroundMap = new BoardMap(mapSize[0], mapSize[1], overlayImage, 12, 12);
        minimap = new BoardMap(mapSize[0], mapSize[1], backgroundImage, 3, 3, mapData);
        mapData = null;
        highlightLayer = new BoardMap(mapSize[0], mapSize[1], arrowImage, 3, 3);
        pathCosts = new short[mapSize[0] * mapSize[1]][3];
        pathState = new byte[mapSize[0] * mapSize[1]];
    }

    public void loadUnits(int stage) {
        // Only columns 0 to 2 are set to -1; column 3 keeps its old value until a deployment
        // overwrites it.
        for (int layer = this.deployments.length - 1; layer >= 0; layer--) {
            for (int pt = 2; pt >= 0; pt--) {
                this.deployments[layer][pt] = -1;
            }
        }
        byte[] data = DataReader.loadResource(208 + stage);
        this.playerCount = 0;
        this.enemyCount = 0;
        // Bytes from index 2 on form a width-by-height grid: 1 to 7 are player units, 8 to 13
        // enemies, and 14 or more deployment points.
        for (int u = data.length - 1; u >= 2; u--) {
            if (data[u] >= 8 && data[u] <= 13) {
                this.enemyCount++;
            } else if (data[u] > 0 && data[u] < 8) {
                this.playerCount++;
            }
        }
        this.units = new byte[this.playerCount + this.enemyCount][12];
        this.sprites = new AnimatedSprite[this.playerCount + this.enemyCount];
        byte unE = 0;
        byte enEn = 0;
        byte dPt = 0;
        for (int t = data.length - 1; t >= 2; t--) {
            if (data[t] >= 14) {
                this.deployments[dPt][0] = (byte) ((t - 2) % this.mapSize[0]);
                this.deployments[dPt][1] = (byte) ((t - 2) / this.mapSize[0]);
                this.deployments[dPt][2] = (byte) -1;
                this.deployments[dPt][3] = (byte) (data[t] - 14);
                dPt++;
            } else if (data[t] >= 8) {
                this.units[enEn + this.playerCount][0] = (byte) (data[t] - 8);
                this.units[enEn + this.playerCount][1] = (byte) ((t - 2) % this.mapSize[0]);
                this.units[enEn + this.playerCount][2] = (byte) ((t - 2) / this.mapSize[0]);
                enEn++;
            } else if (data[t] >= 1) {
                if (data[t] == 1) {
                    this.units[unE][0] = (byte) -1;
                    this.units[unE][1] = (byte) ((t - 2) % this.mapSize[0]);
                    this.units[unE][2] = (byte) ((t - 2) / this.mapSize[0]);
                    unE++;
                } else {
                    // Codes 2 to 7 go straight to slot code - 2, while code 1 fills slots in order
                    // from 0; a level that mixes the two can write twice to the same slot.
                    this.units[data[t] - 2][0] = (byte) (data[t] - 2);
                    this.units[data[t] - 2][1] = (byte) ((t - 2) % this.mapSize[0]);
                    this.units[data[t] - 2][2] = (byte) ((t - 2) / this.mapSize[0]);
                }
            }
        }
        // Player units then take type, stats and column 11 from baseStats, which loadTileTable
        // must have filled.
        for (int u = this.playerCount - 1; u >= 0; u--) {
            this.units[u][0] = this.baseStats[u][0];
            for (int b = 3; b <= 6; b++) {
                this.units[u][b] = this.baseStats[u][b];
            }
            this.units[u][11] = this.baseStats[u][7];
            this.units[u][7] = (byte) 0;
            this.units[u][8] = 0;
        }
        for (int t = this.playerCount + this.enemyCount - 1; t >= this.playerCount; t--) {
            for (int b = 3; b <= 6; b++) {
                this.units[t][b] = this.unitStats[this.units[t][0]][b - 3 + 0];
            }
            this.units[t][11] = this.unitStats[this.units[t][0]][6];
            this.units[t][7] = 0;
            this.units[t][8] = 0;
        }
        this.activeSlot = -1;
    }

    public void resetCounts() {
        for (int a = 0; a < 6; a++) {
        }
    }

    // A* search over the map grid. pathState per cell: 0 open, 1 closed, 2 unvisited;
    // pathCosts per cell: cost so far, estimate to the goal, parent cell.
    public short[] findPath(int fromX, int fromY, int toX, int toY, int jumpHeight, int slot, boolean excludeSide, boolean avoidAll) {
        short[] path = null;
        if (toX != fromX || toY != fromY) {
            // Every cell is reset to unvisited with zero costs so state from an earlier search
            // cannot leak into this one.
            int dpCnt = this.mapSize[0] * this.mapSize[1];
            for (int i = dpCnt - 1; i >= 0; i--) {
                this.pathState[i] = (byte) 2;
                this.pathCosts[i][0] = (short) 0;
                this.pathCosts[i][1] = (short) 0;
                this.pathCosts[i][2] = (short) 0;
            }
            int cellStart = (short) (fromX + (fromY * this.mapSize[0]));
            int cellEnd = (short) (toX + (toY * this.mapSize[0]));
            boolean pathFound = false;
            this.pathState[cellStart] = (byte) 0;
            this.pathCosts[cellStart][0] = (short) 0;
            // The heuristic is the Manhattan distance, which matches the 4-way neighbourhood; with
            // the start at (1,1) and the goal at (4,3) it is 3 + 2 = 5.
            this.pathCosts[cellStart][1] = (short) (Math.abs(toX - fromX) + Math.abs(toY - fromY));
            // A parent of -1 marks the start and ends the walk back along parents when the path is
            // rebuilt.
            this.pathCosts[cellStart][2] = (short) -1;
            do {
                // The open cell with the lowest cost plus estimate is found by a linear scan, so
                // each step costs one pass over the whole map; 32000 is a ceiling above any
                // reachable sum.
                short lowestVal = (short) 32000;
                int lowestIdx = (short) -1;
                for (short i = (short) (dpCnt - 1); i >= 0; i = (short) (i - 1)) {
                    if (this.pathState[i] == 0 && this.pathCosts[i][0] + this.pathCosts[i][1] < lowestVal) {
                        lowestVal = (short) (this.pathCosts[i][0] + this.pathCosts[i][1]);
                        lowestIdx = i;
                    }
                }
                if (lowestIdx >= 0) {
                    this.pathState[lowestIdx] = (byte) 1;
                    byte thisX = (byte) (lowestIdx % this.mapSize[0]);
                    byte thisY = (byte) (lowestIdx / this.mapSize[0]);
                    for (int y = -1; y <= 1 && !pathFound; y++) {
                        int evalY = thisY + y;
                        for (int x = -1; x <= 1 && !pathFound; x++) {
                            // This skips the centre cell and the four diagonals, leaving only up,
                            // down, left and right.
                            if ((x != 0 && y != 0) || (x == 0 && y == 0)) {
                                // Skip self and diagonals
                            } else {
                                int evalX = thisX + x;
                                short evalIdx = (short) (evalX + (evalY * this.mapSize[0]));
                                if (evalX >= 0 && evalX < this.mapSize[0] && evalY >= 0 && evalY < this.mapSize[1] && this.pathState[evalIdx] != 1) {
                                    // Column 0 of the terrain row is the move cost: 0 blocks the
                                    // tile, and a negative value is replaced by jumpHeight.
                                    int mvCost = this.spriteFrames[tileToTerrain(((TiledLayer) this.backgroundMap).getCell(evalX, evalY))][0];
                                    // An occupied tile is still accepted when it is the goal, so a
                                    // path can end on a unit; unless avoidAll is set, tiles where
                                    // findDeployment(x, y, 2) is positive are refused.
                                    if ((mvCost != 0) && (!isTileOccupied((byte) evalX, (byte) evalY, (byte) slot, (byte) -1) || evalIdx == cellEnd) && (avoidAll || findDeployment(evalX, evalY, 2) <= 0)) {
                                        if (this.pathState[evalIdx] == 0) {
                                            // An open cell is re-parented only when the current
                                            // cell is cheaper than its old parent, not when the
                                            // full new cost is lower.
                                            if (this.pathCosts[lowestIdx][0] < this.pathCosts[this.pathCosts[evalIdx][2]][0]) {
                                                this.pathCosts[evalIdx][2] = (short) lowestIdx;
                                                if (mvCost < 0) {
                                                    mvCost = jumpHeight;
                                                }
                                                this.pathCosts[evalIdx][0] = (short) (this.pathCosts[lowestIdx][0] + mvCost);
                                            }
                                        } else {
                                            this.pathState[evalIdx] = (byte) 0;
                                            this.pathCosts[evalIdx][2] = (short) lowestIdx;
                                            if (mvCost < 0) {
                                                mvCost = jumpHeight;
                                            }
                                            this.pathCosts[evalIdx][0] = (short) (this.pathCosts[lowestIdx][0] + mvCost);
                                            this.pathCosts[evalIdx][1] = (short) (Math.abs(evalX - toX) + Math.abs(evalY - toY));
                                            // With excludeSide the search stops at the first free
                                            // tile next to the goal (estimate 1), and that tile
                                            // becomes the end cell instead of the goal.
                                            if (excludeSide) {
                                                pathFound = (this.pathCosts[evalIdx][1] == 1 && !isTileOccupied((byte) evalX, (byte) evalY, (byte) 0, (byte) -1)) ? true : pathFound;
                                                if (pathFound) {
                                                    cellEnd = evalIdx;
                                                }
                                            } else if (evalIdx == cellEnd) {
                                                pathFound = true;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    break;
                }
            } while (!pathFound);
            // The path is rebuilt from the end cell back along parents; the start cell is counted
            // in pathSize but left out of the array, hence pathSize - 1.
            if (pathFound) {
                int pathSize = 0;
                int q = cellEnd;
                while (q != -1) {
                    q = this.pathCosts[q][2];
                    pathSize++;
                }
                path = new short[pathSize - 1];
                int nodeCnt = path.length - 1;
                while (cellEnd != -1 && nodeCnt >= 0) {
                    path[nodeCnt] = (short) cellEnd;
                    cellEnd = this.pathCosts[cellEnd][2];
                    nodeCnt--;
                }
            }
        }
        return path;
    }

    // For each reachable tile, builds bit masks of the player units the given unit
    // can hit from there (index 0) and that can hit back (index 1).
    public void computeTargets(int slot) {
        prepareMoves(slot);
        this.targetScores = new byte[this.attackDamage.length][2];
        for (int pt = this.attackDamage.length - 1; pt >= 0; pt--) {
            if (this.attackDamage[pt] == -1) {
                this.targetScores[pt][0] = (byte) -1;
                this.targetScores[pt][1] = (byte) -1;
            } else {
                this.targetScores[pt][0] = (byte) 0;
                this.targetScores[pt][1] = (byte) 0;
                for (int u = this.playerCount - 1; u >= 0; u--) {
                    if (this.units[u][5] > 0) {
                        byte[] off = absoluteOffset(pt, (byte) this.attackIndex);
                        int dist = Math.abs(off[0] - this.units[u][1]) + Math.abs(off[1] - this.units[u][2]);
                        // A pair only counts when the attacker or the player can reach the other
                        // and traceLine allows the shot; each side's own minimum and maximum
                        // range, from columns 4 and 5, then decides which mask gets the bit.
                        if ((dist <= this.unitStats[this.units[slot][0]][5] || dist <= this.unitStats[this.units[u][0]][5]) && traceLine(off[0], off[1], this.units[u][1], this.units[u][2], false)) {
                            if (dist <= this.unitStats[this.units[slot][0]][5] && dist >= this.unitStats[this.units[slot][0]][4]) {
                                byte[] bArr = this.targetScores[pt];
                                bArr[0] = (byte) (bArr[0] + (1 << u));
                            }
                            if (dist <= this.unitStats[this.units[u][0]][5] && dist >= this.unitStats[this.units[u][0]][4]) {
                                byte[] bArr = this.targetScores[pt];
                                bArr[1] = (byte) (bArr[1] + (1 << u));
                            }
                        }
                    }
                }
            }
        }
    }

    public byte[] pickTarget(byte u, byte exclude) {
        byte[] bestTile2 = null;
        byte[] bestTile = null;
        byte bestDef = -1;
        byte bestAvgDef = -1;
        byte bestReach = -1;
        byte bestAvgReach = -1;
        computeTargets(u + this.playerCount);
        for (int pt = this.targetScores.length - 1; pt >= 0; pt--) {
            if (this.targetScores[pt][0] == -1 || ((exclude >= 0 && (this.targetScores[pt][0] & (1 << exclude)) == 0) || (exclude == -1 && this.targetScores[pt][0] == 0))) {
                // Skip this tile
            } else {
                byte[] off = absoluteOffset(pt, this.units[u + this.playerCount][4]);
                if (off[0] >= 0 && off[1] >= 0 && off[0] < this.mapSize[0] && off[1] < this.mapSize[1]) {
                    byte defPt = this.spriteFrames[tileToTerrain(((TiledLayer) this.backgroundMap).getCell(off[0], off[1]))][1];
                    // The AND gives either 0 or a power of two, so it equals 1 only when exclude
                    // is 0.
                    boolean reachVal = exclude >= 0 && (this.targetScores[pt][1] & (1 << exclude)) == 1;
                    // Tile 0 is accepted even when occupied; any other tile must be free of units
                    // and have no deployment there.
                    if (reachVal && (defPt <= bestDef || bestDef == -1) && (pt == 0 || (!isTileOccupied(off[0], off[1], (byte) 0, (byte) -1) && findDeployment(off[0], off[1], 2) < 0 && (bestReach >= this.targetScores[pt][1] || bestReach == -1)))) {
                        bestDef = defPt;
                        bestReach = this.targetScores[pt][1];
                        bestTile = off;
                    } else if ((defPt <= bestAvgDef || bestAvgDef == -1) && (pt == 0 || (!isTileOccupied(off[0], off[1], (byte) 0, (byte) -1) && findDeployment(off[0], off[1], 2) < 0 && (bestAvgReach >= this.targetScores[pt][1] || bestAvgReach == -1)))) {
                        bestAvgDef = defPt;
                        bestAvgReach = this.targetScores[pt][1];
                        bestTile2 = off;
                    }
                }
            }
        }
        // Bit 2 in attackCounts marks that a second-choice tile was found; that tile is returned
        // before the preferred one.
        if (bestTile2 != null) {
            this.attackCounts[u] = (byte) (this.attackCounts[u] | 2);
        }
        // targetScores is cleared so the next caller has to recompute it.
        this.targetScores = null;
        return bestTile2 != null ? bestTile2 : bestTile;
    }

    public void updateRoute() {
        this.centers[1][3] = -1;
        this.centers[1][4] = -1;
        // Route from the enemy centre (row 1) to the player centre (row 0); the waypoint is set to
        // the middle of the route, or its last cell when the route is one step long, and stays -1
        // when no route exists.
        short[] route = findPath(this.centers[1][0], this.centers[1][1], this.centers[0][0], this.centers[0][1], 8, 3, false, false);
        if (route != null) {
            if (route.length >= 2) {
                this.centers[1][3] = route[route.length >> 1] % this.mapSize[0];
                this.centers[1][4] = route[route.length >> 1] / this.mapSize[0];
                return;
            }
            this.centers[1][3] = route[route.length - 1] % this.mapSize[0];
            this.centers[1][4] = route[route.length - 1] / this.mapSize[0];
        }
    }

    public void computeCentroid(int col) {
        byte aFrom = col == 0 ? (byte) 0 : this.playerCount;
        byte aTo = col == 0 ? this.playerCount : (byte) (this.playerCount + this.enemyCount);
        int k = 0;
        this.centers[col][0] = 0;
        this.centers[col][1] = 0;
        for (byte a = aFrom; a < aTo; a = (byte) (a + 1)) {
            if (this.units[a][5] > 0) {
                this.centers[col][0] = this.centers[col][0] + this.units[a][1];
                this.centers[col][1] = this.centers[col][1] + this.units[a][2];
                k++;
            }
        }
        if (k != 0) {
            this.centers[col][0] = this.centers[col][0] / k;
            this.centers[col][1] = this.centers[col][1] / k;
            for (byte a = aFrom; a < aTo; a = (byte) (a + 1)) {
                if (this.units[a][5] > 0) {
                    // Column 2 is not cleared before this sum, so it adds to the value left by an
                    // earlier call.
                    this.centers[col][2] = this.centers[col][2] + (Math.abs(this.centers[col][0] - this.units[a][1]) + Math.abs(this.centers[col][1] - this.units[a][2]));
                }
            }
            this.centers[col][2] = this.centers[col][2] / k;
            // minRange is taken from the enemy units whatever col is.
            this.minRange = this.units[this.playerCount][4];
            for (int u = this.playerCount; u < this.playerCount + this.enemyCount; u++) {
                if (this.units[u][4] > 0 && this.minRange > this.units[u][4]) {
                    this.minRange = this.units[u][4];
                }
            }
        }
    }

    public byte computeDamage(byte enemy, byte destX, byte destY) {
        // Slots below 6 take power from the saved player stats, the others from the stats of their
        // unit type.
        int power = enemy < 6 ? (int) this.baseStats[enemy][5] : (int) this.unitStats[this.units[enemy][0]][2];
        int strength = (((this.units[enemy][11] * this.spriteFrames[tileToTerrain(((TiledLayer) this.backgroundMap).getCell(destX, destY))][1]) * this.units[enemy][5]) / (power * 100));
        return strength > 127 ? Byte.MAX_VALUE : (byte) strength;
    }

    /**
     * Takes an enemy index and returns the player slot it should go for: the last one it would
     * defeat in one hit, or else the nearest live one. attackCounts[u] counts the player units it
     * would defeat. Assumes playerCount is at least 1.
     */
    public byte pickNearestTarget(int u) {
        byte nearest = -1;
        this.attackCounts[u] = (byte) 0;
        boolean nearOne = false;
        int nearDist = -1;
        int munitCnt = 0;
        byte a = 0;
        do {
            if (this.units[a][5] > 0) {
                munitCnt = this.units[a][5] - computeDamage((byte) (u + this.playerCount), this.units[a][1], this.units[a][2]);
                if (0 >= munitCnt) {
                    nearest = a;
                    nearOne = true;
                    this.attackCounts[u] = (byte) (this.attackCounts[u] + 1);
                } else if (!nearOne && (nearDist == -1 || nearDist > Math.abs(this.units[u + this.playerCount][1] - this.units[a][1]) + Math.abs(this.units[u + this.playerCount][2] - this.units[a][2]))) {
                    nearest = a;
                    nearDist = Math.abs(this.units[u + this.playerCount][1] - this.units[a][1]) + Math.abs(this.units[u + this.playerCount][2] - this.units[a][2]);
                }
            }
            a++;
        } while (a < this.playerCount);
        return nearest;
    }

    public byte findTargetInRange(int u) {
        int dist = 0;
        byte nearest = -1;
        this.attackCounts[u] = (byte) 0;
        boolean nearOne = false;
        int nearDist = -1;
        for (byte a = (byte) (this.playerCount - 1); a >= 0; a = (byte) (a - 1)) {
            if (this.units[a][5] > 0) {
                dist = Math.abs(this.units[u + this.playerCount][1] - this.units[a][1]) + Math.abs(this.units[u + this.playerCount][2] - this.units[a][2]);
                boolean cond = ((dist >= this.unitStats[0][4] && dist <= this.unitStats[0][5]) && traceLine(this.units[u + this.playerCount][1], this.units[u + this.playerCount][2], this.units[a][1], this.units[a][2], false));
                if (cond && 0 >= this.units[a][5] - computeDamage((byte) (u + this.playerCount), this.units[a][1], this.units[a][2])) {
                    nearest = a;
                    nearOne = true;
                    this.attackCounts[u] = (byte) (this.attackCounts[u] + 1);
                } else if (cond && !nearOne && (nearDist == -1 || nearDist > dist)) {
                    nearest = a;
                    nearDist = dist;
                }
            }
        }
        return nearest;
    }

    public void attackUnit(byte unitId, byte enemyId) {
        clearMoveQueue();
        // The facing from computeMoveCost picks the animation group: the move code is action +
        // facing * 5, and the defender turns the opposite way (facing +/- 2).
        int facing = computeMoveCost(this.units[unitId][1], this.units[unitId][2], this.units[enemyId][1], this.units[enemyId][2]);
        addMove(unitId, (byte) (2 + (facing * 5)));
        for (int b = this.attackParams.length - 1; b >= 0; b--) {
            this.attackParams[b] = 0;
        }
        this.attackParams[0] = computeDamage(unitId, this.units[enemyId][1], this.units[enemyId][2]);
        this.attackParams[1] = (this.units[enemyId][1] - this.viewOrigin[0]) * 12;
        this.attackParams[2] = (this.units[enemyId][2] - this.viewOrigin[1]) * 12;
        this.attackParams[3] = 1000;
        this.attackParams[6] = 0;
        byte[] bArr = this.units[enemyId];
        // Damage is taken from health right away; the animation only replays it.
        bArr[5] = (byte) (bArr[5] - this.attackParams[0]);
        if (this.units[enemyId][5] <= 0) {
            addMove(enemyId, (byte) (4 + ((facing > 1 ? facing - 2 : facing + 2) * 5)));
        } else {
            addMove(enemyId, (byte) (3 + ((facing > 1 ? facing - 2 : facing + 2) * 5)));
        }
        if (this.units[unitId][6] > 0) {
            this.units[unitId][6]--;
        }
        int range = Math.abs(this.units[enemyId][1] - this.units[unitId][1]) + Math.abs(this.units[enemyId][2] - this.units[unitId][2]);
        // The defender strikes back only when it is alive, column 6 is not zero, its type has bit
        // 2 set, and the distance lies within its range band.
        if (this.units[enemyId][5] > 0 && this.units[enemyId][6] != 0 && (this.unitStats[this.units[enemyId][0]][0] & 2) != 0 && range >= this.unitStats[this.units[enemyId][0]][4] && range <= this.unitStats[this.units[enemyId][0]][5]) {
            addMove(enemyId, (byte) (2 + ((facing > 1 ? facing - 2 : facing + 2) * 5)));
            this.attackParams[7] = computeDamage(enemyId, this.units[unitId][1], this.units[unitId][2]);
            this.attackParams[8] = (this.units[unitId][1] - this.viewOrigin[0]) * 12;
            this.attackParams[9] = (this.units[unitId][2] - this.viewOrigin[1]) * 12;
            this.attackParams[10] = 1000;
            this.attackParams[13] = 0;
            byte[] bArr3 = this.units[unitId];
            bArr3[5] = (byte) (bArr3[5] - this.attackParams[7]);
            if (this.units[unitId][5] <= 0) {
                addMove(unitId, (byte) (4 + (facing * 5)));
            } else {
                addMove(unitId, (byte) (3 + (facing * 5)));
            }
            if (this.units[enemyId][6] > 0) {
                this.units[enemyId][6]--;
            }
        }
    }

    public boolean checkEndOfLevel() {
        int enEn = 0;
        int playerAlive = 0;
        int playerActive = 0;
        int playerDefeated = 0;
        int playerActiveDefeated = 0;
        int enemyActiveDefeated = 0;
        for (int a = this.playerCount + this.enemyCount - 1; a >= 0; a--) {
            if (this.units[a][5] <= 0) {
                // defeated
            } else if (a >= this.playerCount) {
                if (this.units[a][0] == 5) {
                    enemyActiveDefeated++;
                } else {
                    playerAlive++;
                    if (this.units[a][6] != 0) {
                        playerDefeated++;
                    }
                }
            } else if (this.units[a][0] == 5) {
                playerActiveDefeated++;
            } else {
                enEn++;
                if (this.units[a][6] != 0) {
                    playerActive++;
                }
            }
        }
        if (enEn == 0 && playerActiveDefeated == 0) {
            playSound(0, 229, 1, false, 99);
            openMessage(-1, -1, 10, new int[]{264}, true, true);
            return true;
        }
        if ((enEn == 0 && playerActiveDefeated > 0) || (playerActive == 0 && playerActiveDefeated == 0)) {
            playSound(0, 229, 1, false, 99);
            openMessage(-1, -1, 10, new int[]{224}, true, true);
            return true;
        }
        // cheatActive forces the win path even when enemies are left alive.
        if ((playerAlive == 0 && enemyActiveDefeated == 0) || this.cheatActive) {
            playSound(0, 228, 1, false, 99);
            setState2(4);
            this.turnPhase = (byte) 0;
            return true;
        } else if ((playerAlive == 0 && enemyActiveDefeated > 0) || (playerDefeated == 0 && enemyActiveDefeated == 0)) {
            playSound(0, 228, 1, false, 99);
            openMessage(-1, -1, 4, new int[]{225}, true, true);
            this.turnPhase = (byte) 0;
            return true;
        } else {
            return false;
        }
    }

    protected void pointerPressed(int x, int y) {
    }

    protected void pointerReleased(int x, int y) {
    }

    public void handleInput(long state) {
        processCheatKeys(state);
        // Bit 0x4000 in state 2 holds other input back until the pending confirmation is handled.
        if ((0x4000L & state) == 0 || getState2() != 2) {
            processKeys(state);
            this.confirmPending = false;
            return;
        }
        this.confirmPending = true;
    }

    public void updateMenu(long state3) {
        if (getState2() != 2 || (0x4000L & state3) == 0) {
            releaseKeys(state3);
        }
    }

    public void commandAction(Command cmd, Displayable dis) {
        // Command type 2 in state 2 only sets the confirm flag; every other command is passed on.
        if (getState2() == 2 && cmd.getCommandType() == 2) {
            this.confirmPending = true;
        } else {
            commandAction2(cmd, dis);
        }
    }

}
