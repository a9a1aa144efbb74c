import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.PlayerListener;

public class MainCanvas extends Canvas implements PlayerListener, Runnable, CommandListener {
   // Screen geometry / scrolling.
   public final int screenWidth = getWidth();
   /**
    * Tiles are 12 pixels, and 10 pixels of height are kept out of the map. A 240-wide screen shows
    * 20 columns.
    */
   public final int[] viewSize = { screenWidth / 12, (screenHeight - 10) / 12 };
   // Level data.
   public DataReader level;
   /**
    * Indexed by findDeployment; a mask of 2 marks enemy reach and 1 marks player reach.
    */
   public byte[][] deployments = new byte[30][4]; // tile entries: x, y, ..., mask of the sides in reach; all -1 once taken.
   public byte[][] path;
   public byte activeUnit;
   // Stats per unit type, and a sprite per unit.
   public byte[][] unitStats = new byte[6][8];
   public AnimatedSprite[] sprites;
   public byte[][] spriteFrames = new byte[14][5];
   public byte[][] units = null; // unit data: [type, x, y, flags, move points left, hp, ...].
   public byte[][] baseStats = new byte[6][8]; // player unit data; [4] holds their move points.
   public byte[] attackDamage = null;
   public byte[] dataBuffer = null; // unit indices the cursor cycles through in phases 1 to 3.
   public int[] moveQueue2 = null;
   public byte turnSide = 0; // current side in play: 0 = player, 1 = enemy.
   // Turn/side state.
   public byte[] attackCounts;
   public byte aiMode;
   public byte currentIndex;
   public byte playerCount = 0;
   public byte enemyCount = 0;
   public byte[] cursorInfo = new byte[3]; // under the cursor: unit's [6] value, terrain defence, unit type; -1 when absent.
   // Cursor/viewport state.
   public int[] cursorPos = new int[2];
   public int[] viewOrigin = new int[2];
   public int[] mapSize = { 0, 0 };
   public int phase;
   public int pathLength;
   public int selectedUnit;
   public int animFrame;
   public int unitIndex;
   public int attackCount = 0;
   public int boardIndex;
   public int attackIndex;
   public int[][] centers = new int[2][5];
   public Stack[] actionStacks = null;
   public BoardMap backgroundMap;
   public boolean redraw = true;
   public boolean dragging = false;
   public boolean forceRedraw = true;
   public Image tileImage;
   protected int lastKey;
   protected int firstItemIndex = -1;
   long lastTickTime;
   Image[] images;
   short[] soundIds;
   boolean[] flags;
   public int maxPlayers;
   boolean animating;
   boolean dirty3;
   String continueLabel;
   String currentSound;
   public boolean dirty;
   public Command okCommand;
   Command backCommand;
   Command cancelCommand;
   public int stateCode;
   public List menuList;
   public static final int[] UNIT_COUNTS = { 2, 1, 7 };
   /**
    * This holds 2^0 through 2^24, so an index above 24 is out of range.
    */
   private static final int[] powersOfTwo = { 1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384,
         32768, 65536, 131072, 262144, 524288, 1048576, 2097152, 4194304, 8388608, 16777216 };

   // Each AI unit keeps a stack of steps; the top one is run here.
   public void runAiStep() {
      // Steps are kept as a stack, so a case that pushes several steps pushes the last one first.
      // Pushing the popped action back and then decrementing currentIndex leaves this unit waiting
      // and moves on to the next lower enemy index.
      byte[] action = (byte[]) this.actionStacks[this.currentIndex].pop();
      switch (action[0]) {
         case 0: {
            this.unitIndex = this.currentIndex + this.playerCount;
            this.activeUnit = 0;
            // The route is a list of packed tile indices, y * mapSize[0] + x, limited by the
            // unit's move points in [4]. For example, with a map 20 wide, index 47 is x = 7, y =
            // 2.
            short[] route = this.findPath(this.units[this.unitIndex][1], this.units[this.unitIndex][2], action[1],
                  action[2], this.units[this.unitIndex][4], 1, action[3] == 1, false);
            if (route != null) {
               int steps = 0;
               int terrain = this.tileToTerrain(
                     ((TiledLayer) this.backgroundMap).getCell(route[steps] % this.mapSize[0], route[steps] / this.mapSize[0]));
               int cost = this.spriteFrames[terrain][0];
               // A negative terrain cost means entering the tile uses all the points that are
               // left, but only if at least -cost points remain. Otherwise the cost becomes one
               // more than what remains, so the loop below stops before the tile.
               if (cost < 0) {
                  if (this.units[this.unitIndex][4] >= -cost) {
                     cost = this.units[this.unitIndex][4];
                  } else {
                     cost = this.units[this.unitIndex][4] + 1;
                  }
               }

               // Spend move points along the route as far as they reach.
               while (this.units[this.unitIndex][4] - cost >= 0 && steps < route.length) {
                  this.units[this.unitIndex][4] -= cost;
                  ++steps;
                  if (steps < route.length) {
                     int nextTerrain = this.tileToTerrain(
                           ((TiledLayer) this.backgroundMap).getCell(route[steps] % this.mapSize[0], route[steps] / this.mapSize[0]));
                     cost = this.spriteFrames[nextTerrain][0];
                     if (cost < 0) {
                        if (this.units[this.unitIndex][4] >= -cost) {
                           cost = this.units[this.unitIndex][4];
                           continue;
                        }
                        cost = this.units[this.unitIndex][4] + 1;
                     }
                  }
               }

               // Back off while the last tile reached is occupied.
               for (; steps >= 1 && this.isTileOccupied((byte) (route[steps - 1] % this.mapSize[0]),
                     (byte) (route[steps - 1] / this.mapSize[0]), (byte) 0, (byte) -1); --steps) {
               }

               // path[0] is the start tile, and path[k] for k >= 1 is route[k - 1], so the path
               // holds steps + 1 entries.
               this.path = new byte[steps + 1][2];

               for (int step = steps - 1; step >= 0; --step) {
                  this.path[step + 1][0] = (byte) (route[step] % this.mapSize[0]);
                  this.path[step + 1][1] = (byte) (route[step] / this.mapSize[0]);
               }

               this.path[0][0] = this.units[this.currentIndex + this.playerCount][1];
               this.path[0][1] = this.units[this.currentIndex + this.playerCount][2];
               this.pathLength = 0;
               this.setState2(6);
            }
            break;
         }
         case 1: {
            // A unit whose [6] value is 0 heads for centers[1] instead of attacking.
            if (this.units[this.currentIndex + this.playerCount][6] == 0) {
               byte[] retreat = new byte[] { 0, (byte) this.centers[1][0], (byte) this.centers[1][1], 0 };
               this.actionStacks[this.currentIndex].push(retreat);
               return;
            }

            if (action[1] < 0) {
               action[1] = this.pickNearestTarget(this.currentIndex);
            }

            // A target picked earlier may have died since; dead units have hp in [5] at or below
            // 0.
            if (action[1] >= 0 && this.units[action[1]][5] <= 0) {
               action[1] = this.pickNearestTarget(this.currentIndex);
            }

            if (action[1] < 0) {
               return;
            }

            byte[] step = null;
            byte[] destination = this.pickTarget(this.currentIndex, action[1]);
            // aiMode 2 needs attackCounts equal to 3, mode 3 needs bit 0 and mode 4 needs bit 1.
            // Until then the action is put back and the unit waits.
            if (this.aiMode == 2 && this.attackCounts[this.currentIndex] != 3
                  || this.aiMode == 3 && (this.attackCounts[this.currentIndex] & 1) == 0
                  || this.aiMode == 4 && (this.attackCounts[this.currentIndex] & 2) == 0) {
               this.actionStacks[this.currentIndex].push(action);
               --this.currentIndex;
               return;
            }

            // No tile to attack from was found. The unit drags toward centers[1][3..4] when that
            // point is set (>= 0), otherwise toward the target's own tile.
            if (destination == null) {
               this.dragging = true;
               if (this.centers[1][3] >= 0) {
                  step = new byte[] { 0, (byte) this.centers[1][3], (byte) this.centers[1][4], 0 };
                  this.actionStacks[this.currentIndex].push(step);
                  break;
               }
               step = new byte[] { 0, this.units[action[1]][1], this.units[action[1]][2], 0 };
               this.actionStacks[this.currentIndex].push(step);
               break;
            }

            this.dragging = false;
            // The attack (8) is pushed before the move (0) so that the move runs first.
            step = new byte[] { 8, action[1] };
            this.actionStacks[this.currentIndex].push(step);
            step = new byte[] { 0, destination[0], destination[1], 0 };
            this.actionStacks[this.currentIndex].push(step);
            break;
         }
         case 2: {
            // Two rules compete here. The most damaged live ally gets healed (step 3). An ally
            // whose [6] value is low gets resupplied (step 5), and type 0 counts as low at [6] <=
            // 1. A later match can override an earlier one.
            byte best = -1;
            int bestMissing = -1;
            int bestDistance = -1;
            int nextAction = 0;

            for (byte other = this.playerCount; other < this.playerCount + this.enemyCount; ++other) {
               if (this.units[other][5] > 0 && other != this.currentIndex + this.playerCount) {
                  byte type = this.units[other][0];
                  int missing = this.unitStats[type][2] - this.units[other][5];
                  if (this.units[other][5] < this.unitStats[type][2] && (bestMissing == -1 || missing > bestMissing)) {
                     best = other;
                     bestMissing = missing;
                     nextAction = 3;
                  }

                  int distance = Math.abs(this.units[other][1] - this.units[this.currentIndex + this.playerCount][1])
                        + Math.abs(this.units[other][2] - this.units[this.currentIndex + this.playerCount][2]);
                  if ((bestMissing == -1 || bestDistance >= distance) && bestMissing < 20
                        && (type != 0 && this.units[other][6] <= 5 && this.units[other][6] >= 0
                              || type == 0 && this.units[other][6] <= 1)) {
                     best = other;
                     bestDistance = distance;
                     if (type == 0) {
                        // A type 0 ally sets the distance to 0, so only another unit at distance 0
                        // can replace it.
                        bestDistance = 0;
                     }

                     nextAction = 5;
                  }
               }
            }

            if (best != -1) {
               byte[] step = new byte[] { (byte) nextAction, best };
               this.actionStacks[this.currentIndex].push(step);
               break;
            }

            // With aiMode 0 and nothing to do, the unit waits and is asked again later. In other
            // modes it returns to centers[1].
            if (this.aiMode == 0) {
               this.actionStacks[this.currentIndex].push(action);
               --this.currentIndex;
               break;
            }

            this.dragging = false;
            byte[] retreat = new byte[] { 0, (byte) this.centers[1][0], (byte) this.centers[1][1], 0 };
            this.actionStacks[this.currentIndex].push(retreat);
            break;
         }
         case 3: {
            byte[] step = new byte[] { 4, action[1] };
            this.actionStacks[this.currentIndex].push(step);
            this.dragging = false;
            step = new byte[] { 0, this.units[action[1]][1], this.units[action[1]][2], 1 };
            this.actionStacks[this.currentIndex].push(step);
            break;
         }
         case 4: {
            int distance = Math.abs(this.units[this.currentIndex + this.playerCount][1] - this.units[action[1]][1])
                  + Math.abs(this.units[this.currentIndex + this.playerCount][2] - this.units[action[1]][2]);
            // The target must lie within the acting type's Manhattan range, from unitStats [4] to
            // [5] inclusive. Out of range, nothing is pushed, and the unit's stack loses this
            // step.
            if (distance >= this.unitStats[this.units[this.currentIndex + this.playerCount][0]][4]
                  && distance <= this.unitStats[this.units[this.currentIndex + this.playerCount][0]][5]) {
               // Heal the target by 35% of its maximum.
               this.units[action[1]][5] += 35 * this.unitStats[this.units[action[1]][0]][2] / 100;
               if (this.units[action[1]][5] > this.unitStats[this.units[action[1]][0]][2]) {
                  this.units[action[1]][5] = this.unitStats[this.units[action[1]][0]][2];
               }

               int facing = this.computeMoveCost(this.units[this.currentIndex + this.playerCount][1],
                     this.units[this.currentIndex + this.playerCount][2], this.units[action[1]][1], this.units[action[1]][2]);
               this.clearMoveQueue();
               // The move code combines the direction with the action: 2 + facing * 5.
               this.addMove((byte) (this.currentIndex + this.playerCount), (byte) (2 + facing * 5));
               this.dragging = false;
               byte[] retreat = new byte[] { 0, (byte) this.centers[1][0], (byte) this.centers[1][1], 0 };
               this.actionStacks[this.currentIndex].push(retreat);
               this.setMode(4);
            }
            break;
         }
         case 5: {
            byte[] step = new byte[] { 6, action[1] };
            this.actionStacks[this.currentIndex].push(step);
            this.dragging = false;
            step = new byte[] { 0, this.units[action[1]][1], this.units[action[1]][2], 1 };
            this.actionStacks[this.currentIndex].push(step);
            break;
         }
         case 6: {
            int distance = Math.abs(this.units[this.currentIndex + this.playerCount][1] - this.units[action[1]][1])
                  + Math.abs(this.units[this.currentIndex + this.playerCount][2] - this.units[action[1]][2]);
            if (distance >= this.unitStats[this.units[this.currentIndex + this.playerCount][0]][4]
                  && distance <= this.unitStats[this.units[this.currentIndex + this.playerCount][0]][5]) {
               // Resupply sets [6] back to the full value in unitStats[type][3].
               this.units[action[1]][6] = this.unitStats[this.units[action[1]][0]][3];
               this.dragging = false;
               int facing = this.computeMoveCost(this.units[this.currentIndex + this.playerCount][1],
                     this.units[this.currentIndex + this.playerCount][2], this.units[action[1]][1], this.units[action[1]][2]);
               this.clearMoveQueue();
               this.addMove((byte) (this.currentIndex + this.playerCount), (byte) (2 + facing * 5));
               byte[] retreat = new byte[] { 0, (byte) this.centers[1][0], (byte) this.centers[1][1], 0 };
               this.actionStacks[this.currentIndex].push(retreat);
               this.setMode(3);
            }
            break;
         }
         case 7: {
            // Case 7 looks for an enemy-side deployment (mask bit 2) on the way from centers[1].
            // If the unit is already next to it, it takes it; otherwise it moves onto it first.
            int deployment = this.findDeploymentAt(this.currentIndex + this.playerCount);
            if (deployment >= 0) {
               if (Math.abs(this.deployments[deployment][0] - this.units[this.currentIndex + this.playerCount][1])
                     + Math.abs(this.deployments[deployment][1] - this.units[this.currentIndex + this.playerCount][2]) == 1) {
                  byte[] step = new byte[] { 10, (byte) deployment };
                  this.actionStacks[this.currentIndex].push(step);
                  break;
               }
               byte[] step = new byte[] { 0, this.deployments[deployment][0], this.deployments[deployment][1], 1 };
               this.actionStacks[this.currentIndex].push(step);
               break;
            }

            this.dragging = false;
            byte[] retreat = new byte[] { 0, (byte) this.centers[1][0], (byte) this.centers[1][1], 0 };
            this.actionStacks[this.currentIndex].push(retreat);
            break;
         }
         case 8:
            this.attackUnit((byte) (this.currentIndex + this.playerCount), action[1]);
            if (!this.checkEndOfLevel()) {
               this.setMode(1);
            }
            break;
         case 9: {
            if (this.units[this.currentIndex + this.playerCount][6] == 0) {
               byte[] retreat = new byte[] { 0, (byte) this.centers[1][0], (byte) this.centers[1][1], 0 };
               this.actionStacks[this.currentIndex].push(retreat);
               return;
            }

            if (action[1] < 0) {
               action[1] = this.findTargetInRange(this.currentIndex);
            }

            if (action[1] >= 0 && this.units[action[1]][5] <= 0) {
               action[1] = this.findTargetInRange(this.currentIndex);
            }

            if (this.aiMode == 2 && this.attackCounts[this.currentIndex] != 3
                  || this.aiMode == 3 && (this.attackCounts[this.currentIndex] & 1) == 0
                  || this.aiMode == 4 && (this.attackCounts[this.currentIndex] & 2) == 0) {
               this.actionStacks[this.currentIndex].push(action);
               --this.currentIndex;
               return;
            }

            if (action[1] >= 0) {
               this.dragging = false;
               byte[] attack = new byte[] { 8, action[1] };
               this.actionStacks[this.currentIndex].push(attack);
               break;
            }

            byte[] step = null;
            byte[] destination = this.pickTarget(this.currentIndex, (byte) -1);
            if (destination != null) {
               step = new byte[] { 0, destination[0], destination[1], 0 };
               this.actionStacks[this.currentIndex].push(step);
               this.dragging = false;
               break;
            }

            this.dragging = true;
            if (this.centers[1][3] >= 0) {
               step = new byte[] { 0, (byte) this.centers[1][3], (byte) this.centers[1][4], 0 };
               this.actionStacks[this.currentIndex].push(step);
               break;
            }
            step = new byte[] { 0, (byte) this.centers[0][0], (byte) this.centers[0][1], 0 };
            this.actionStacks[this.currentIndex].push(step);
            break;
         }
         case 10: {
            int facing = this.computeMoveCost(this.units[this.currentIndex + this.playerCount][1],
                  this.units[this.currentIndex + this.playerCount][2], this.deployments[action[1]][0],
                  this.deployments[action[1]][1]);
            // All four fields set to -1 mark the deployment as taken. markAttackRange then skips
            // it because x < 0.
            this.deployments[action[1]][0] = -1;
            this.deployments[action[1]][1] = -1;
            this.deployments[action[1]][2] = -1;
            this.deployments[action[1]][3] = -1;
            this.clearMoveQueue();
            this.addMove((byte) (this.currentIndex + this.playerCount), (byte) (2 + facing * 5));
            this.setMode(2);
            break;
         }
         default:
            break;
      }
   }

   /**
    * Side 0 searches player units, 1 searches enemy units and 2 searches both, players first. Dead
    * units are never returned, and -1 means none.
    */
   public int findUnitAtCursor(byte side) {
      if (side == 0 || side == 2) {
         for (int i = this.playerCount - 1; i >= 0; --i) {
            if (this.units[i][1] == this.cursorPos[0] && this.units[i][2] == this.cursorPos[1] && this.units[i][5] > 0) {
               return i;
            }
         }
      }

      if (side == 1 || side == 2) {
         for (int i = this.playerCount; i < this.playerCount + this.enemyCount; ++i) {
            if (this.units[i][1] == this.cursorPos[0] && this.units[i][2] == this.cursorPos[1] && this.units[i][5] > 0) {
               return i;
            }
         }
      }

      return -1;
   }

   /**
    * Here the side codes differ from findUnitAtCursor: 0 checks both sides, 1 only players and 2
    * only enemies. exclude is a unit index to ignore, or -1 for none.
    */
   public boolean isTileOccupied(byte x, byte y, byte side, byte exclude) {
      int i;
      if (side == 1 || side == 0) {
         // Find player unit on tile (x, y).
         for (i = this.playerCount - 1; i >= 0; --i) {
            if (i != exclude && this.units[i][1] == x && this.units[i][2] == y && this.units[i][5] > 0) {
               return true;
            }
         }
      }

      if (side == 2 || side == 0) {
         // Find enemy unit on tile (x, y).
         for (i = this.playerCount + this.enemyCount - 1; i >= this.playerCount; --i) {
            if (i != exclude && this.units[i][1] == x && this.units[i][2] == y && this.units[i][5] > 0) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * A mask of -1 matches any deployment at (x, y). Otherwise at least one bit must be shared with
    * the deployment's reach mask in [3].
    */
   public byte findDeployment(int x, int y, int mask) {
      if (this.deployments == null) {
         return -1;
      } else {
         for (byte i = (byte) (this.deployments.length - 1); i >= 0; --i) {
            if (this.deployments[i][0] == x && this.deployments[i][1] == y
                  && (mask == -1 || (mask & this.deployments[i][3]) != 0)) {
               return i;
            }
         }

         return -1;
      }
   }

   /**
    * Marks every live deployment within the unit's move range (unitStats [1]) as reachable by the
    * side in play.
    */
   public void markAttackRange(int unit) {
      if (this.deployments == null) {
         return;
      }
      for (int i = this.deployments.length - 1; i >= 0; --i) {
         if (this.deployments[i][0] >= 0
               && Math.abs(this.deployments[i][0] - this.units[unit][1]) +
                     Math.abs(this.deployments[i][1] - this.units[unit][2]) <= this.unitStats[this.units[unit][0]][1]
               && (this.deployments[i][3] & this.turnSide + 1) == 0) {
            this.deployments[i][3] += this.turnSide + 1;
         }
      }
   }

   /**
    * The unit argument is not read. The route always runs from centers[1][0], centers[1][1] to
    * centers[0][0], centers[1][1], with 8 move points.
    */
   public int findDeploymentAt(int unit) {
      if (this.deployments == null) {
         return -1;
      } else {
         byte found = -1;
         short[] route;
         route = this.findPath(this.centers[1][0], this.centers[1][1], this.centers[0][0], this.centers[1][1], 8, 3,
               false, true);
         if (route != null) {
            for (int i = 0; i < route.length; ++i) {
               // Give up when a player unit stands on the route.
               if (this.isTileOccupied((byte) (route[i] % this.mapSize[0]),
                     (byte) (route[i] / this.mapSize[0]), (byte) 1, (byte) -1)) {
                  // A player unit on the route blocks the whole search, even if a deployment lies
                  // beyond it.
                  return -1;
               }

               if ((found = this.findDeployment(route[i] % this.mapSize[0], route[i] / this.mapSize[0], 2)) >= 0) {
                  return found;
               }
            }
         }

         return found;
      }
   }

   /**
    * delta is +1 or -1 and wraps around within the side's index range.
    */
   public void moveCursor(byte delta) {
      int unit = this.findUnitAtCursor(this.turnSide);
      if (this.phase == 5) {
         byte first;
         int last;
         if (this.turnSide == 0) {
            first = 0;
            last = this.playerCount - 1;
         } else {
            first = this.playerCount;
            last = this.playerCount + this.enemyCount - 1;
         }

         if (unit < 0) {
            unit = first;
         }

         unit += delta;
         if (unit < first) {
            unit = last;
         } else if (unit > last) {
            unit = first;
         }

         // Step on to a live unit with flags above 32, giving up after one round.
         int tries = last - first + 1;

         while (tries >= 0 && (this.units[unit][5] <= 0 || this.units[unit][3] <= 32)) {
            --tries;
            unit += delta;
            if (unit < first) {
               unit = last;
            } else if (unit > last) {
               unit = first;
            }

            if (tries < 0) {
               unit = -1;
            }
         }
      } else if (this.phase == 1 || this.phase == 2 || this.phase == 3) {
         int index = 0;
         int current = this.findUnitAtCursor((byte) 2);

         // When the unit under the cursor is not in dataBuffer, stepping starts from index 0.
         // Entries below 0 are skipped.
         while (index < this.dataBuffer.length && this.dataBuffer[index] != current) {
            ++index;
         }

         if (index >= this.dataBuffer.length) {
            index = 0;
         }

         do {
            index += delta;
            if (index >= this.dataBuffer.length) {
               index = 0;
            }

            if (index < 0) {
               index = this.dataBuffer.length - 1;
            }

            unit = this.dataBuffer[index];
         } while (unit < 0);
      }

      if (unit >= 0) {
         this.cursorPos[0] = this.units[unit][1];
         this.cursorPos[1] = this.units[unit][2];
      }

      this.centerView();
      this.updateInfo();
      this.redraw = true;
   }

   /**
    * Coordinates are clamped into the map. x = -1 becomes 0, and x = mapSize[0] becomes mapSize[0]
    * - 1.
    */
   public void setCursor(byte x, byte y) {
      if (x < 0) {
         x = 0;
      }

      if (x >= this.mapSize[0]) {
         x = (byte) (this.mapSize[0] - 1);
      }

      this.cursorPos[0] = x;
      if (y < 0) {
         y = 0;
      }

      if (y >= this.mapSize[1]) {
         y = (byte) (this.mapSize[1] - 1);
      }

      this.cursorPos[1] = y;
      this.centerView();
      this.updateInfo();
   }

   public void updateInfo() {
      for (int i = 2; i >= 0; --i) {
         this.cursorInfo[i] = -1;
      }

      int unit = this.findUnitAtCursor((byte) 2);
      if (unit >= 0) {
         this.cursorInfo[0] = this.units[unit][6];
         this.cursorInfo[2] = this.units[unit][0];
      }

      int terrain = this.tileToTerrain(((TiledLayer) this.backgroundMap).getCell(this.cursorPos[0], this.cursorPos[1]));
      // Terrain defence is shown as 10 - value / 10. A terrain value of 30 shows 7.
      this.cursorInfo[1] = (byte) (10 - this.spriteFrames[terrain][1] / 10);
      this.forceRedraw = true;
   }

   /**
    * The view is centred on the cursor and then clamped to the map edges. For example, with
    * viewSize 20 and cursor x = 5, the origin would be -5 and becomes 0.
    */
   public void centerView() {
      this.viewOrigin[0] = this.cursorPos[0] - (this.viewSize[0] >> 1);
      if (this.viewOrigin[0] < 0) {
         this.viewOrigin[0] = 0;
      }

      if (this.viewOrigin[0] > this.mapSize[0] - this.viewSize[0]) {
         this.viewOrigin[0] = this.mapSize[0] - this.viewSize[0];
      }

      this.viewOrigin[1] = this.cursorPos[1] - (this.viewSize[1] >> 1);
      if (this.viewOrigin[1] < 0) {
         this.viewOrigin[1] = 0;
      }

      if (this.viewOrigin[1] > this.mapSize[1] - this.viewSize[1]) {
         this.viewOrigin[1] = this.mapSize[1] - this.viewSize[1];
      }
   }

   /**
    * A negative cell is an animated tile, so its current static tile is used. Tile indices map to
    * terrain bands 0 to 13 that index spriteFrames.
    */
   public int tileToTerrain(int tile) {
      if (tile < 0) {
         tile = ((TiledLayer) this.backgroundMap).getAnimatedTile(tile);
      }

      if (tile < 2) {
         return 0;
      } else if (tile < 8) {
         return 1;
      } else if (tile < 9) {
         return 2;
      } else if (tile < 19) {
         return 3;
      } else if (tile < 28) {
         return 4;
      } else if (tile < 41) {
         return 5;
      } else if (tile < 50) {
         return 6;
      } else if (tile < 59) {
         return 7;
      } else if (tile < 68) {
         return 8;
      } else if (tile < 77) {
         return 9;
      } else if (tile < 88) {
         return 10;
      } else if (tile < 101) {
         return 11;
      } else {
         return tile < 105 ? 12 : 13;
      }
   }

   /**
    * This runs at every side change and resets every unit, dead ones included. Dead sprites are
    * hidden.
    */
   public void refreshUnits() {
      for (int unit = this.playerCount + this.enemyCount - 1; unit >= 0; --unit) {
         if (this.units[unit][5] <= 0) {
            this.sprites[unit].setVisible(false);
         }

         this.units[unit][3] = this.unitStats[this.units[unit][0]][0];
         // Player units take move points from baseStats; enemies take them from their type's
         // stats.
         this.units[unit][4] = unit < this.playerCount ? this.baseStats[unit][4] : this.unitStats[this.units[unit][0]][1];
         // A unit with [6] at 0 loses flag bits 2 and 4 for this turn.
         if (this.units[unit][6] == 0) {
            if ((this.units[unit][3] & 2) != 0) {
               this.units[unit][3] -= 2;
            }

            if ((this.units[unit][3] & 4) != 0) {
               this.units[unit][3] -= 4;
            }
         }

         // Type 4 units of the side now in play mark their deployment reach.
         if (this.units[unit][0] == 4 && unit >= (this.turnSide == 0 ? 0 : this.playerCount)
               && unit < (this.turnSide == 0 ? this.playerCount : this.playerCount + this.enemyCount)) {
            this.markAttackRange(unit);
         }

         this.units[unit][9] = 0;
         this.units[unit][10] = 0;
      }
   }

   /**
    * The side is switched before refreshUnits, so that type 4 range marking applies to the new
    * side.
    */
   public void endTurn() {
      this.resetSelection();
      this.turnSide = (byte) (this.turnSide == 0 ? 1 : 0);
      this.refreshUnits();
      this.selectedUnit = -1;
      this.attackDamage = null;
      this.dataBuffer = null;
      this.moveQueue2 = null;
      this.attackCount = 0;
      this.boardIndex = -1;
      this.attackIndex = -1;
      this.dragging = false;
      this.clearLayers();
      this.phase = 5;
      int messageState;
      if (this.turnSide == 1) {
         this.prepareSide(0);
         this.prepareSide(1);
         this.updateRoute();

         // Give every live enemy unit its first step by type.
         byte[] step;
         // Types 1 to 3 start with step 1 (seek and attack), type 0 with step 9, type 4 with step
         // 7 and type 5 with step 2. Other types get no step.
         for (byte unit = 0; unit < this.enemyCount; ++unit) {
            if (this.units[unit + this.playerCount][5] > 0) {
               if (this.units[unit + this.playerCount][0] != 1 && this.units[unit + this.playerCount][0] != 2
                     && this.units[unit + this.playerCount][0] != 3) {
                  if (this.units[unit + this.playerCount][0] == 0) {
                     step = new byte[] { 9, -1 };
                     this.actionStacks[unit].push(step);
                  } else if (this.units[unit + this.playerCount][0] == 4) {
                     step = new byte[] { 7 };
                     this.actionStacks[unit].push(step);
                  } else if (this.units[unit + this.playerCount][0] == 5) {
                     step = new byte[] { 2 };
                     this.actionStacks[unit].push(step);
                  }
               } else {
                  step = new byte[] { 1, -1 };
                  this.actionStacks[unit].push(step);
               }
            }
         }

         // Enemy units are run from the highest index downward.
         this.currentIndex = (byte) (this.enemyCount - 1);
         this.aiMode = 0;
         this.redraw = true;
         messageState = 7;
         this.resetTimer();
      } else {
         messageState = 1;
         // On the player's turn the cursor starts on unit index 4.
         this.setCursor(this.units[4][1], this.units[4][2]);
      }

      // No message is shown when the level has just ended.
      if (!this.checkEndOfLevel()) {
         this.updateInfo();
         this.openMessage(-1, -1, messageState, new int[] { 259 }, true, true);
      }
   }

   public void resetLayers() {
      for (int i = 0; i < 6; ++i) {
         this.level.setRecord(i, null, true);
      }

   }
}
