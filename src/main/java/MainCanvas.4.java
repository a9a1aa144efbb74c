import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.PlayerListener;

public class MainCanvas extends Canvas implements PlayerListener, Runnable, CommandListener {

   public DataReader level;
   public Image tileImage;
   public Image logo;
   boolean animating;
   public boolean running = true;
   
   public final int screenWidth = getWidth();

   public int[] lineBuffer;
   int canvasHeightHint;
   int cellSizeHint;
   long startTime;
   long lastTickTime;
   final static String[] mimeTypes = { "audio/midi", "audio/x-wav", "audio/amr", "audio/mmf", "audio/x-smaf", "audio/mp3" };
   public int stage;
   public byte[][] unitStats = new byte[6][8];
   public byte[][] spriteFrames = new byte[14][5];
   public byte[][] units = null;
   public byte[] attackDamage = null; // Move cost per reach index, -1 where the cell is not reached
   public byte[] dataBuffer = null; // Indices of the targetable units, -1 where the line is blocked
   int pageOffset;
   public byte turnSide = 0;
   public byte playerCount = 0;
   public byte enemyCount = 0;
   public byte turnPhase;
   public byte demoMode;
   public int[] mapSize = {0, 0};
   public int[] moveQueue2 = null; // Previous reach index on the path to each cell
   public int phase;
   public int menuDepth;
   public int selectedUnit;
   public int attackCount = 0;
   public int captureCount = 0;
   public int boardIndex;
   public int attackIndex;
   short[] moveCosts;
   public int maxPlayers;
   public int maxCachedBytes;
   public BoardMap backgroundMap;
   public BoardMap foregroundMap;
   public BoardMap highlightLayer;
   public Command backCommand;
   
   
	public void runStep() {
// Executes the menu entry selected by menuDepth
		switch (menuDepth) {
		   case 0:
		   setState2(1);
		   break;
		   case 1:
		   endTurn();
		   break;
		   case 2:
		   setState2(0);
		   turnPhase=0;
		   break;
		   case 3:
		   setState2(13);
		   break;
		   case 4:
		   demoMode=3;
		   openMessage(-1,-1,14,new int[] {264},true,true);
		   break;
		   case 5:
		   if (saveGame()) {
		   openMessage(-1,-1,10,new int[] {240},true,true);
		   } else {
		   demoMode=3;
		   openMessage(-1,-1,14,new int[] {241},true,true);
		   }
	       break;
	       default:
		   break;
		} //END OF SWITCH
        return;
	} //END OF runStep()




//ENCODES OFFSET (position relative from a unit)
   public int encodeOffset(byte ox,byte oy) {
      byte dx=(byte)(ox-units[boardIndex][1]);
      byte dy=(byte)(oy-units[boardIndex][2]);

      // Cells outside the Manhattan diamond of radius attackIndex have no index in the reach
      // tables.
      if (Math.abs(dx)+Math.abs(dy)>attackIndex) return -1;
      return MainCanvas.computeDamage(dx,dy,(byte)attackIndex);
   }

//DECODES OFFSET (numeric encoded relative coords from a unit)
   public byte[] absoluteOffset(int index,byte range) {
      byte[] offset=decodeOffset(index,range);
      offset[0]+=units[boardIndex][1];
      offset[1]+=units[boardIndex][2];
      return offset;
   }

//DECODES OFFSET ENCODED VALUE RELATIVE FROM A POINT OF REFERENCE
   public byte[] decodeOffset(int index,byte range) {
// Index 0 is the origin; the rest is split into four quadrants of (range*range+range)/2 cells each
      byte[] coords={0,0};
      if (index==0) return coords;
      // Each quadrant of a diamond of radius range holds (range*range+range)/2 cells; with range 2
      // that is 3, so indices 1-3, 4-6, 7-9 and 10-12 fill four quadrants and 13 cells in all.
      int step=(range*range+range)>>1;
      int panel=(index-1)/step;
      index-=panel*step;
      
      int cnt2;
      // Walks the rows of the quadrant; row cnt2 holds range-cnt2 cells, so what is left of index
      // becomes the column, counted from 1.
      for(cnt2=0;index>range-cnt2;
      cnt2++) {
         index-=range-cnt2;
      }

      coords[0]=(byte)(index);
      coords[1]=(byte)(cnt2);

      boolean swap=false;
      // Quadrant 0 negates both axes, 2 keeps both, and 1 and 3 swap the axes after one sign flip,
      // so the four quadrants cover the four directions around the origin without overlap.
      switch(panel) {
         case 0:
         coords[0]*=-1;
         coords[1]*=-1;
         break;
         case 3:
         swap=true;
         coords[1]*=-1;
         coords[0]*=1;
         break;
         case 2:
         coords[0]*=1;
         coords[1]*=1;
         break;
         case 1:
         swap=true;
         coords[1]*=1;
         coords[0]*=-1;
         break;
         default: break;
      }

      if (swap) {
         byte i=coords[0];
         coords[0]=coords[1];
         coords[1]=i;
      }
      return coords;
   }

   public void prepareMoves(int index) {
      attackIndex=units[index][4];
      boardIndex=index;
      captureCount=0;
      // The diamond of radius r holds 2*(r*r+r)+1 cells; with r 3 that is 25, matching the index
      // range of decodeOffset.
      int size=((attackIndex*attackIndex+attackIndex)<<1)+1;
      attackDamage=new byte[size];
      moveQueue2=new int[size];
      for(int u=size-1;u>=0;u--) {
         attackDamage[u]=-1;
         moveQueue2[u]=-1;
      }
      // The origin costs nothing, so every path cost is added on top of zero.
      attackDamage[0]=0;
// Flood-fill the reachable cells, starting from the four neighbours of the unit
      floodFrom((byte)attackIndex,(byte)(-1),(byte)0,0);
      floodFrom((byte)attackIndex,(byte)(1),(byte)0,0);
      floodFrom((byte)attackIndex,(byte)0,(byte)(-1),0);
      floodFrom((byte)attackIndex,(byte)0,(byte)(1),0);
   }

   public void floodFrom(byte moves,byte i,byte j,int k) {

      byte x=(byte)(i+units[boardIndex][1]);
      byte y=(byte)(j+units[boardIndex][2]);

      //Stay inside the map
      if (x<0 || y<0 || x>=mapSize[0] || y>=mapSize[1]) return;

      // Cells that already hold a deployment of the moving side cannot be entered.
      if (findDeployment(x,y,(byte)(turnSide+1))>=0) return;

      // Cells held by the opposing side block movement.
      if (isTileOccupied(x,y,(byte)(turnSide==0?2:1),(byte)-1)) return;
      

//Compute move cost
      int terrain=tileToTerrain(((TiledLayer)backgroundMap).getCell(x,y));
      // Column 0 of spriteFrames is the move cost of the terrain; zero means impassable.
      byte moveCost=(byte) spriteFrames[terrain][0];
      if (moveCost==0) return;

      // A negative cost can only be entered while moves+cost stays non-negative, and then it takes
      // all remaining moves.
      if (moveCost<0) {
         if (moves+moveCost>=0) moveCost=moves;
         else return;
      }

      byte costStamina=(byte)(moves-moveCost);
   
      int niS;
      if (costStamina<0) return;

//Index of this cell in the reach tables
      niS=MainCanvas.computeDamage(i,j,units[boardIndex][4]);
//Compare table
      if ((attackDamage[niS]<0) || (attackDamage[niS]>moveCost+attackDamage[k])) {
         // captureCount counts each newly reached cell that has no unit of side 1 on it, and only
         // the first time it is reached.
         if (attackDamage[niS]<0 && !isTileOccupied(x,y,(byte)1,(byte)-1)) captureCount++;
         attackDamage[niS]=(byte)(moveCost+attackDamage[k]);
         moveQueue2[niS]=k;
      } else return; //Not a cheaper path

      // With no moves left the search stops here, even though the cell itself is reached.
      if (costStamina==0) return;
      floodFrom(costStamina,(byte)(i-1),j,niS);
      floodFrom(costStamina,(byte)(i+1),j,niS);
      floodFrom(costStamina,i,(byte)(j-1),niS);
      floodFrom(costStamina,i,(byte)(j+1),niS);

      return;
      
   }
   
   public void clearAdjacentTargets() {
      fillLayers(false);
      attackCount=0;
      byte x=units[selectedUnit][1];
      byte y=units[selectedUnit][2];

      for(byte f=(byte)(-1);f<=1;f+=2) {
         if (x+f>=0&&x+f<mapSize[0]) {
            int i=tileToTerrain(((TiledLayer)backgroundMap).getCell(x+f,y));
            // Column 2 of spriteFrames marks terrain that accepts a placement; such a cell counts
            // only when it is free and field 6 of the unit is above zero, unless findDeployment
            // with 3 finds something there.
            if (spriteFrames[i][2]==1&&!isTileOccupied((byte)(x+f),y,(byte)0,(byte)-1) && units[selectedUnit][6]>0 || findDeployment((byte)(x+f),y,3)>=0) {
               ((TiledLayer)foregroundMap).setCell(x+f,y,0);
               ((TiledLayer)highlightLayer).setCell(x+f,y,0);
               attackCount++;
            }
         }
         if (y+f>=0&&y+f<mapSize[1]) {
            int i=tileToTerrain(((TiledLayer)backgroundMap).getCell(x,y+f));
            if (spriteFrames[i][2]==1&&!isTileOccupied(x,(byte)(y+f),(byte)0,(byte)-1)&&units[selectedUnit][6]>0 || findDeployment(x,(byte)(y+f),3)>=0) {
               ((TiledLayer)foregroundMap).setCell(x,y+f,0);
               ((TiledLayer)highlightLayer).setCell(x,y+f,0);
               attackCount++;
            }
         }
      }
   }

   public boolean isTargetable(int u) {
      if (units[u][5]<=0) return false;

      // In phase 3 a unit is skipped once field 6 reaches the limit in column 3 of its stats; in
      // phase 2 it is skipped once field 5 reaches column 2.
      if (phase==3&&units[u][6]>=unitStats[units[u][0]][3]) return false;
      if (phase==2&&units[u][5]>=unitStats[units[u][0]][2]) return false;

      int dist=Math.abs(units[u][1]-units[selectedUnit][1])+Math.abs(units[u][2]-units[selectedUnit][2]);

      // The target must lie between the minimum (column 4) and maximum (column 5) range of the
      // selected unit.
      if (dist<unitStats[units[selectedUnit][0]][4]||dist>unitStats[units[selectedUnit][0]][5]) return false;
      return true;
   }

   public void computeReachable(boolean ownSide) {
      byte tempSide;
      dataBuffer=null;
      attackCount=0;
      int N=0;

//Count the targetable units of the chosen side
      tempSide=(byte)(ownSide?turnSide:turnSide==0?1:0);
      // Units 0 to playerCount-1 belong to side 0, and the next enemyCount units belong to side 1.
      byte u1=tempSide==0?0:playerCount;
      int u2=tempSide==0?playerCount:(playerCount+enemyCount);
      
      for(int x=u1;x<u2;x++) {
        if (isTargetable(x)) N++;
      }

      // The buffer is sized by a first pass so that a second pass can fill one slot for each
      // targetable unit.
      dataBuffer=new byte[N];

      int slot=0;

      for(int x=u1;x<u2;x++) {
         if (isTargetable(x)) {
            boolean b=traceLine(units[selectedUnit][1],units[selectedUnit][2],units[x][1],units[x][2],false);
            dataBuffer[slot]=b?(byte)x:(byte)-1;
            if (b) attackCount++;
            slot++;
         }
      }
   }

//CLEAN UP AND FILL
   public void clearReachable() {
      fillLayers(false);
      for(int i=0;i<dataBuffer.length;i++) {
         if (dataBuffer[i]>=0) {
            ((TiledLayer)foregroundMap).setCell(units[dataBuffer[i]][1],units[dataBuffer[i]][2],0);
            ((TiledLayer)highlightLayer).setCell(units[dataBuffer[i]][1],units[dataBuffer[i]][2],0);
         }
      }
   }

// Traces lines from (l,t) to every cell on the diamond of radius ref, clamped to the map
   public void highlightRange(int ref,int l,int t) {
   for(int i=ref;i>=0;i--) {
      // Ends are clamped to the map edge so that getCell is never asked for a cell outside the
      // layer.
      int emu1 = l+i<mapSize[0]?l+i:mapSize[0]-1;
      traceLine(l,t,emu1,t+ref-i<mapSize[1]?t+ref-i:mapSize[1]-1,true);
      traceLine(l,t,emu1,t-(ref-i)>=0?t-(ref-i):0,true);
      if (i>0) {
         int emu2 = l-i>=0?l-i:0;
         traceLine(l,t,emu2,t+ref-i<mapSize[1]?t+ref-i:mapSize[1]-1,true);
         traceLine(l,t,emu2,t-(ref-i)>=0?t-(ref-i):0,true);
      }
   }
   }

   public void updateNeighbours() {
      int index;
      index=((selectedUnit < 0 || selectedUnit >= playerCount))?(findUnitAtCursor((byte) 2)):selectedUnit;
      if (index<0) return;
      highlightRange((int) unitStats[units[index][0]][5],(int) units[index][1], units[index][2]);
      // A second ring one cell smaller covers the cells the outer diagonals pass between.
      highlightRange(unitStats[units[index][0]][5] - 1,units[index][1], units[index][2]);
      byte u=units[index][1];
      byte od=units[index][2];

// Unmark the adjacent cells when the minimum range is above one
      if (unitStats[units[index][0]][4]>1) {
         for(byte f=-1;f<=1;f+=2) {
            if (u+f>=0&&u+f<mapSize[0]) {
               int v=((TiledLayer)foregroundMap).getCell(u+f,od);
               // Undoes the +2 mark from traceLine, leaving values below 2 unchanged.
               v-=v>=2?2:0;
               ((TiledLayer)foregroundMap).setCell(u+f,od,v);
               ((TiledLayer)highlightLayer).setCell(u+f,od,v);
            }
            if (od+f>=0&&od+f<mapSize[1]) {
               int v=((TiledLayer)foregroundMap).getCell(u,od+f);
               v-=v>=2?2:0;
               ((TiledLayer)foregroundMap).setCell(u,od+f,v);
               ((TiledLayer)highlightLayer).setCell(u,od+f,v);
            }
         }
      }
      
   }

// Bresenham walk from the start to the end cell; false when a blocking tile is crossed
   public boolean traceLine(int startX,int startY,int modifuX,int modifuY,boolean fl) {
      int dx,dy,dx2,dy2;
      int x,y;
      dx=(modifuX-startX);
      dy=(modifuY-startY);
      dx2=dx<0?(-1):1;
      dy2=dy<0?(-1):1;
      // Doubling both deltas keeps the error term in integers.
      int absx=Math.abs(dx)<<1;
      int absy=Math.abs(dy)<<1;
      x=startX;
      y=startY;
      
      if (absx>absy) {
         int p=(absy<<1)-absx;
         //PRIMARY VECTOR DELTA ALONG X DIRECTION
         while (x!=modifuX) {
            if (p>=0) {y+=dy2;p-=absx;}
            x+=dx2;
            p+=absy;
            int v=tileToTerrain(((TiledLayer)backgroundMap).getCell(x,y));
            // Column 3 of spriteFrames marks terrain that blocks the line; the start cell is never
            // tested, but the end cell is.
            if (spriteFrames[v][3]==1) return false;
            if (fl) {
                v=((TiledLayer)foregroundMap).getCell(x,y);
                // Adding 2 only to values below 2 lets a cell crossed by several lines be marked
                // once.
                v+=v<2?2:0;
                ((TiledLayer)foregroundMap).setCell(x,y,v);
                ((TiledLayer)highlightLayer).setCell(x,y,v);
            }
         }
      } else {
         int p=(absx<<1)-absy;
         //PRIMARY VECTOR DELTA ALONG Y DIRECTION
         while (y!=modifuY) {
            if (p>=0) {x+=dx2;p-=absy;}
            y+=dy2;
            p+=absx;
            int v=tileToTerrain(((TiledLayer)backgroundMap).getCell(x,y));
            if (spriteFrames[v][3]==1) return false;
            if (fl) {
               v=((TiledLayer)foregroundMap).getCell(x,y);
               v+=v<2?2:0;
               ((TiledLayer)foregroundMap).setCell(x,y,v);
               ((TiledLayer)highlightLayer).setCell(x,y,v);
            }
         }
      }
      return true;
   }

   public void clearLayers() {
      for(int o=mapSize[1]-1;o>=0;o--) {
         for(int p=mapSize[0]-1;p>=0;p--) {
            ((TiledLayer)foregroundMap).setCell(p,o,0);
            ((TiledLayer)highlightLayer).setCell(p,o,0);
         }
      }
   }
   
   public void fillLayers(boolean onlyUnreached) {
      for(int o=mapSize[1]-1;o>=0;o--) {
         for(int p=mapSize[0]-1;p>=0;p--) {
         int offYT;
         // With onlyUnreached set, only cells outside the diamond or not reached by prepareMoves
         // are filled, which leaves the reachable cells clear.
         if (!onlyUnreached || (offYT=encodeOffset((byte)p,(byte)o))<0 || attackDamage[offYT]<0) {
            ((TiledLayer)foregroundMap).setCell(p,o,1);
            ((TiledLayer)highlightLayer).setCell(p,o,1);
         }
         }
      }
   }//END OF fillLayers(boolean)

   public void updateState() {
      attackCount=0;
      dataBuffer=null;
      final int off=4;
      clearLayers();
      if (phase==0) {
         // The reach tables are rebuilt only when the unit or its move radius has changed since
         // the last prepareMoves.
         if (boardIndex!=selectedUnit||attackIndex!=units[selectedUnit][4]) prepareMoves(selectedUnit); //PREPARING MOVES IF NOT DONE
         if (captureCount>0) {
            fillLayers(true);         
         } else {
            // When nothing is reachable, an odd field 3 is made even before going on to state 2.
            if ((units[selectedUnit][3]&1)!=0) units[selectedUnit][3]--;
            setState2(2);
         }
      } else if (phase==1) {
         computeReachable(false);
         clearReachable();
      } else if (phase==3||phase==2) {
         computeReachable(true);
         clearReachable();
      } else if (phase==off) {
         clearAdjacentTargets();
      }
   }

   public void handleState() {
      if (phase==5) {
         setState2(2);
      } else if (phase==0) selectTarget();
       else if (phase==1) {
         attackTarget();
       } else if (phase==2) healUnit();
       else if (phase==3) sabotageTarget();
       else if (phase==4) placeTrap();


   }

}
