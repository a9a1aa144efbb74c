/*
 * Runs a turn-based tile tactics game on a MIDP canvas. A splash thread loads images and tables
 * behind a progress bar, LCDUI lists and forms serve as menus, and a game thread calls update()
 * and repaints about every 50 ms. Device key codes become bit masks through keyCodes, and update()
 * merges the held, pressed and released masks into edge-triggered pressedKeys. The mode field
 * picks one handler per tick and one branch of paintScene, and setMode() does each mode's entry
 * work. Units are byte rows in units, players before playerCount and enemies after; the enemy turn
 * pops per-unit action stacks one step at a time.
 */
import com.siemens.mp.game.Light;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class MainCanvas extends Canvas implements PlayerListener,Runnable,CommandListener{
 /**
  * Supplies strings, records, resources and the musicOn, soundOn, vibrationOn and lightOn flags.
  * It is set by initScreen and again by initSound.
  */
 public DataReader midlet;
 /**
  * ARGB pixels of the software viewport, viewportWidth * (viewportHeight + 1) ints, filled by
  * drawIndexedTile and drawScaledTile. A palette entry of 0 is never written, so it acts as
  * transparent.
  */
 public int[] drawBuffer;
 public int[] lineBuffer;
 public int viewportWidth;
 public int viewportHeight;
 public int viewportX;
 public int viewportY;
 /**
  * Set to true by both tile drawers after they write into drawBuffer.
  */
 public boolean dirty;
 public boolean running=true;
 /**
  * One bit per keyCodes index: entry i is 1 << i. Its 25 entries match the 25 entries of keyCodes,
  * so every index has a bit.
  */
 private static final int[] powersOfTwo = {1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384,
  32768, 65536, 131072, 262144, 524288, 1048576, 2097152, 4194304, 8388608, 16777216};
 protected Thread gameThread;
 /**
  * Target frame time in milliseconds. gameLoop sleeps whatever part of it update and paint did not
  * use, but never less than 5 ms.
  */
 private int frameDelay = 50;
 /**
  * When set, gameLoop leaves play for getNextState() on its next tick. enterState clears it for
  * each new state.
  */
 public static boolean stopRequested;
 /**
  * Must be true when play resumes after the canvas was hidden, or gameLoop sends the player to
  * state 8 instead. gameLoop clears it once it is used.
  */
 public static boolean resumeFlag;
 /**
  * Bytes of resource 5. updateCombat divides an entry by 12 to get the sideways offset of a
  * floating damage number.
  */
 public byte[] pitchTable;
 Thread splashThread;
 public Image splashImage;
 public Image barBackground;
 public Image iconBackground;
 /**
  * Percent from 0 to 100. paintContent fills (loadProgress - 1) * barWidth / 100 pixels of the
  * loading bar.
  */
 public int loadProgress;
 boolean loaded;
 protected int barColor;
 protected int barX;
 protected int barY;
 protected int barWidth;
 protected int barHeight;
 protected int backColor;
 int iconX;
 int iconY;
 int iconWidth;
 int iconHeight;
 /**
  * Toggled every 250 ms by the splash thread and derived from startTime in gameLoop. drawBlinkIcon
  * shows the icon only while it is true.
  */
 boolean blinkPhase;
 /**
  * Index i is the bit 1 << i that a key code sets in the masks. A code may appear more than once
  * and then sets several bits. initGame overwrites entries 14 to 20.
  */
 private int[] keyCodes = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35, 0, -12, 0, 0, -3, -4, -1, -2, -5, -5, 42,
  48, 35};
 Command okCommand2;
 Command cancelCommand;
 /**
  * Option indices into optionValues, or -1 when the option is not offered. countOptions gives a
  * value only to soundIndex.
  */
 protected int musicIndex=-1;
 protected int soundIndex=-1;
 protected int vibrationIndex=-1;
 protected int lightIndex=-1;
 String[] songNames;
 boolean[] optionValues;
 long startTime;
 long lastTickTime;
 boolean paused;
 Displayable currentDisplay;
 /**
  * Bits of the keys held now; keyPressed sets them and keyReleased clears them.
  */
 protected long keyState;
 /**
  * Bits of the keys pressed since the last tick. gameLoop clears it after each update, so a press
  * is seen even if the key is released before the tick.
  */
 protected long keyPressedState;
 /**
  * Parallel to mimeTypes: a sound loaded from "/_<HEX>.<audioExtensions[i]>" is played with
  * mimeTypes[i].
  */
 static final String[] audioExtensions={"mid","wav","amr","mmf","spf","mp3"};
 static final String[] mimeTypes={"audio/midi","audio/x-wav","audio/amr","audio/mmf","audio/x-smaf","audio/mp3"};
 /**
  * Parallel sound slot arrays indexed by slot, all soundCapacity long. Only the first soundCount
  * slots are searched, and a slot whose soundIds entry is 0 counts as free.
  */
 Player[] players;
 InputStream[] streams;
 int[] mimeIndexes;
 short[] soundIds;
 short[] playCounts;
 boolean[] unloadFlags;
 int soundCapacity;
 int soundCount;
 /**
  * Limits checked by prefetchSound: at most maxPlayers players prefetched at once, and no more
  * than maxCachedBytes of sound data kept before players are released.
  */
 public int maxPlayers;
 public int activePlayers;
 public int maxCachedBytes;
 public int cachedBytes;
 /**
  * When true, releasePlayer deallocates a player and keeps it; otherwise it closes the player and
  * drops it. A cache over its byte budget always closes.
  */
 boolean keepPlayers;
 public Command okCommand;
 public Command backCommand;
 Form aboutForm;
 Form helpForm;
 public List menuList;
 /**
  * Upgrade action i (keys 1, 2 and 3) raises baseStats column UPGRADE_COLUMNS[i] by one and costs
  * UPGRADE_COSTS[i] points. UPGRADE_KEYS are only the labels drawn next to affordable upgrades.
  */
 public static final int[] UPGRADE_KEYS={1,2,3};
 public static final int[] UPGRADE_COLUMNS={7,5,4};
 public static final int[] UPGRADE_COSTS={2,1,7};
 public final int screenWidth = getWidth();
 public final int screenHeight = getHeight();
 /**
  * Visible map size in 12-pixel tiles. Columns are width / 12. Rows are (130 - 10) / 12 = 10,
  * because getHeight is fixed at 130 and the status bar takes the bottom 10 pixels.
  */
 public final int[] viewSize = {screenWidth / 12, (screenHeight - 10) / 12};
 /**
  * True when string 257 is "1". Text then uses the bitmap font sheets; otherwise it uses the
  * system default font.
  */
 public boolean fullGraphics=true;
 public byte[] mapData;
 /**
  * Thirty trap slots of {x, y, placing unit or -1, reach mask}. An x of -1 marks a free slot. Mask
  * bit 1 means side 0 knows the trap, and bit 2 means side 1 does.
  */
 public byte[][] traps = new byte[30][4];
 public byte pathStep;
 /**
  * Per unit type, 8 columns from resource 176: 0 action flags at turn start, 1 move points, 2
  * maximum health, 3 maximum of unit column 6, 4 and 5 minimum and maximum range, 6 strength, 7
  * upgrade mask.
  */
 public byte[][] unitStats = new byte[6][8];
 /**
  * Per terrain band from tileToTerrain, 5 columns from resource 177: 0 move cost, 1 damage factor
  * in percent, 2 set to 1 where traps may be placed, 3 set to 1 where lines of sight are blocked.
  */
 public byte[][] terrainTable=new byte[14][5];
 /**
  * One 12-byte row per unit, players first and enemies from playerCount on: 0 type, 1 x, 2 y, 3
  * action flags, 4 move points left, 5 health, 6 a count refilled by sabotage and used by attacks,
  * 9 done marker, 10 acted flag, 11 strength.
  */
 public byte[][] units=null;
 /**
  * Per player slot stats kept between levels in records 0 to 5: column 0 is the type, columns 3 to
  * 6 are copied into unit columns 3 to 6, and column 7 into unit column 11.
  */
 public byte[][] baseStats=new byte[6][8];
 public byte[][] targetScores=null;
 /**
  * Cost of the cheapest route from reachUnit to each cell within reachRange, indexed by
  * offsetIndex, or -1 when unreached. reachParents holds the index each route came from.
  */
 public byte[] reachCosts=null;
 /**
  * Units targetable in the current phase, with -1 for those that pass isTargetable but have no
  * clear line to them.
  */
 public byte[] targets = null;
 /**
  * Pixel offset of movingUnit from its tile while it walks, from -12 to 12 on each axis. moveDir
  * holds the step sign for each axis.
  */
 public byte[] moveDelta = new byte[2];
 public byte[] moveDir = new byte[2];
 public byte turnSide=0;
 /**
  * Per enemy unit, a count of defeatable targets or flag bits set by the AI pickers. runAiStep
  * tests it against aiMode to decide whether the unit may act in the current pass.
  */
 public byte[] attackCounts;
 /**
  * Pass of the enemy turn, from 0 to 7. updateEnemyTurn calls endTurn once the pass goes beyond 7.
  */
 public byte aiMode;
 public byte playerCount = 0;
 public byte enemyCount = 0;
 public byte selected;
 public byte levelIndex;
 /**
  * Upgrade points per player slot; bonus is the shared pool. handleUpgradeInput spends a slot's
  * own points before taking from the pool.
  */
 public byte[] heldCoins = new byte[6];
 public byte bonus;
 /**
  * Message box size in 8-pixel border tiles. boxCols grows to 15 and boxRowsShown grows to
  * boxRows, two per prepareMenu call.
  */
 public byte boxCols;
 public byte boxRowsShown;
 public byte boxRows;
 public byte[] boxTiles = new byte[120];
 public byte scriptLine;
 public byte listIndex;
 /**
  * Per glyph, the number of pixels trimmed from the 7-pixel cell. A glyph advances the pen by 7
  * minus its entry.
  */
 public byte[] glyphWidths;
 public byte actionMask = 0;
 public byte animatingUnit = -1;
 public byte queuePosition;
 /**
  * Up to four {unit, animation sequence} entries, played in order by updateCombat. -1 marks an
  * empty entry.
  */
 public byte[][] animationQueue = new byte[4][2];
 /**
  * Status bar values: 0 is column 6 of the unit under the cursor, 1 is 10 minus a tenth of the
  * terrain damage factor, and 2 is the unit type. -1 hides an entry.
  */
 public byte[] cursorInfo = new byte[3];
 public byte[] pathState = null;
 public byte poolPointsSpent = 0;
 public byte slotPointsSpent = 0;
 /**
  * Upgrades bought per action since the slot was selected, so the back key can undo them.
  */
 public byte[] upgradesBought = {0,0,0};
 /**
  * Which loading sequence advanceTransition runs: 0 new game, 1 load the saved game, 2 next level,
  * 3 restart the current level.
  */
 public byte transitionType;
 public byte transitionStep = 0;
 public byte minMoves;
 /**
  * A* data per map cell: {cost so far, estimate to goal, parent cell}. pathState holds the open,
  * closed or unvisited mark of each cell.
  */
 public short[][] pathCosts = null;
 /**
  * Twenty rows of script pairs {text id, speaker}. Row 2 * level is read by advanceScript and row
  * 2 * level + 1 by nextScriptLine.
  */
 public short[][] briefings = new short[20][];
 /**
  * Frame of pictureImage shown beside a message box, or -1 for none. paintList draws frame 4 on
  * the right and other frames on the left.
  */
 public short facing=-1;
 public int[] cursorPos = new int[2];
 public int[] viewOrigin = new int[2];
 public int[] mapSize = {0,0};
 public int[] reachParents = null;
 public int mode;
 public int phase;
 public int optionIndex;
 public int combatPhase;
 public int selectedUnit;
 public int infoUnit;
 public int targetCount = 0;
 public int reachCount;
 public int reachUnit;
 /**
  * Per side, 0 players and 1 enemies: mean x, mean y, and mean Manhattan distance of the live
  * units from that mean. centers[1][3] and [4] hold a waypoint between the sides, or -1.
  */
 public int[][] centers=new int[2][5];
 public int boxX;
 public int boxY;
 public int listX;
 public int listY;
 public int boxStyle;
 public int boxOffset;
 public int listMax;
 public int[] messageIds=null;
 public int listHeight;
 public int moveTime=0;
 /**
  * Floating damage numbers. Entries 0 to 6 are for the attacker's hit and 7 to 13 for the
  * counterattack, each as {damage, pixel x, pixel y, countdown ms, x offset, rise, shown flag}.
  */
 public int[] attackParams=new int[14];
 /**
  * Key bits seen on the previous tick. update removes them from pressedKeys, so most keys act only
  * on the tick they go down.
  */
 public long keyBits;
 /**
  * Milliseconds since the cursor or a menu selection last moved. Key repeat waits until it reaches
  * 150.
  */
 public long holdTime=0L;
 public long blinkTimer=0L;
 public long pressedKeys=0L;
 public long releasedKeys=0L;
 /**
  * One stack of pending AI steps per enemy unit. Each step is a byte array whose first byte
  * selects the case in runAiStep.
  */
 public Stack[] actionStacks=null;
 public BoardMap backgroundMap;
 public BoardMap foregroundMap;
 public Image tileImage;
 public Image minimapImage;
 public Image selectorImage;
 public Image trapImage;
 public Image fontImage;
 public Image smallFontImage;
 public Image borderImage;
 public Image pictureImage;
 public Image portraitImage;
 public Image screenImage;
 public Image overlayImage;
 public Image minimapOverlayImage;
 public Image statusBar;
 public Image statusIcons;
 public Image typeIcons;
 public Image creditsImage;
 public Image markerImage;
 public Image scrollArrows;
 public AnimatedSprite[] sprites;
 public AnimatedSprite smallFontSheet;
 public AnimatedSprite explosionSprite;
 public Vector lines=new Vector();
 public Font defaultFont;
 public boolean redraw=true;
 public boolean idle = true;
 public boolean advancing=false;
 public boolean backPressed=false;
 public boolean showMinimap=false;
 public boolean boxReady=false;
 public boolean boxVisible=false;
 public boolean boxCentered=false;
 public boolean blinkOn=true;
 public boolean forceRedraw=true;
 public boolean mapDirty=false;
 public boolean cheatActive=false;
 public boolean rangeShown = false;
 public boolean transitionReady = false;

 /**
  * Application state: 1 main menu, 2 playing, 3 scores, 4 help, 5 about, 6 options, 7 splash, 8
  * menu with a game in memory, 9 second splash.
  */
 int currentState = 7;
 int previousState = 7;
 /**
  * Set to true when the a game has been started in this execution.
  */
 boolean continued;
 /**
  * State that was current when hideNotify stopped the threads, or -1 once it has been resumed.
  */
 int hiddenState;
 boolean soundPlaying;
 String continueLabel;
 String newGameLabel;
 String playLabel;
 String helpLabel;
 String aboutLabel;
 String scoresLabel;
 String optionsLabel;
 String exitLabel;
 public Command confirmCommand;
 public Command closeCommand;
 public Command helpCommand;
 Form newGameForm;
 List optionsList;
 Image[] images;
 Thread commandThread;
 /**
  * State that the command thread passes to setState.
  */
 int pendingCommand;
 public AnimatedSprite fontSheet;
 public byte aiUnit;
 public int movingUnit;
 public int reachRange;
 public BoardMap minimap;
 public BoardMap highlightLayer;
 public BoardMap boxLayer;
 public byte[][] path;
 /**
  * The last eight digit keys, one hex nibble per key, with the newest in the low nibble.
  */
 public int keyBuffer = 0;

 public void initScreen(DataReader reader) {
  midlet = reader;
  setFullScreenMode(true);
  setViewport(0,0,
   getWidth(),
   getHeight());
 }

 public void repaintNow(){
  repaint();
  // serviceRepaints blocks until paint has run, so a caller on the game or splash thread continues
  // only after the frame is drawn.
  serviceRepaints();
 }

 public void paint(Graphics g) {
  try{
   // Any exception is logged through midlet.log, so a failing frame does not escape into the UI
   // thread.
   paintContent(g);
  }catch(Exception e){
   midlet.log("paintFrame: "+e);
  }
 }

 public void setViewport(int x, int y,
  int width, int rows) {
  viewportX = x;
  viewportY = y;
  // A size change drops both buffers; ensureBuffers allocates new ones on the next draw.
  if( width != viewportWidth ||
   rows != viewportHeight )
  {
   lineBuffer = null;
   drawBuffer = null;
  }
  viewportWidth = width;
  viewportHeight = rows;
 }

 protected void ensureBuffers()
 {
  if( drawBuffer == null ) {
   // One spare row is allocated beyond viewportHeight. lineBuffer is allocated only while running
   // is true.
   drawBuffer = new int[viewportWidth*
    (viewportHeight+1)];
   if( running ) {
    lineBuffer = new int[viewportWidth];
   }
  }
 }

 // Draws a palette-indexed tile into drawBuffer; packed tiles hold two 4-bit pixels per byte,
 // high nibble first, and the palette is indexed by the masked nibble value.
 public void drawIndexedTile(Graphics graphics,
  byte[] data, boolean packed, int tileWidth, int tileHeight,
  int[] palette, int x, int y, boolean flipX,
  boolean flipY, int clipLeft, int clipTop,
  int clipRight, int clipBottom)
 {
  int srcY = 0;
  int srcX = 0;
  int fullWidth = tileWidth;
  int fullHeight = tileHeight;
  // Positions become buffer coordinates: the Graphics translation is added and the viewport origin
  // is removed.
  int destX = x + graphics.getTranslateX() - viewportX;
  int destY = y + graphics.getTranslateY() - viewportY;
  int left = clipLeft - viewportX;
  int top = clipTop - viewportY;
  int right = clipRight - viewportX;
  int bottom = clipBottom - viewportY;
  // Clip bounds are clamped to the buffer (0..viewportWidth, 0..viewportHeight) so writes never
  // leave drawBuffer even when the caller's clip is larger.
  if( left < 0 ) left = 0;
  if( right >
   viewportWidth ) right = viewportWidth;
  if( top < 0 ) top = 0;
  if( bottom >
   viewportHeight ) bottom = viewportHeight;
  // Clipping at the top shrinks the tile and starts reading lower in the source. For example,
  // destY -3 with top 0 and height 12 draws 9 rows, starting at source row 3.
  if( destY < top )
  {
   tileHeight += destY - top;
   if( tileHeight <= 0 ) return;
   srcY = top - destY;
   destY = top;
  }
  if( destY + tileHeight > bottom )
  {
   tileHeight = bottom - destY;
   if( tileHeight <= 0 ) return;
  }
  // The left edge is handled the same way: tileWidth shrinks and srcX skips the hidden columns.
  if( destX < left )
  {
   tileWidth += destX - left;
   if( tileWidth <= 0 ) return;
   srcX = left - destX;
   destX = left;
  }
  if( destX + tileWidth > right )
  {
   tileWidth = right - destX;
   if( tileWidth <= 0 ) return;
  }
  // lineSkip moves dest from the end of one drawn row to the start of the next, e.g. viewportWidth
  // 128 and tileWidth 16 skip 112 ints.
  int dest = destY * viewportWidth + destX;
  int lineSkip = viewportWidth - tileWidth;
  ensureBuffers();
  // With a flip, the first source pixel read is the mirrored one, and the loops below then walk
  // the source backwards along that axis.
  if( flipY ) srcY = fullHeight - 1 - srcY;
  if( flipX ) srcX = fullWidth - 1 - srcX;
  if( packed )
  {
   // A leading or trailing lone pixel is drawn apart from the byte pairs. For example, srcX 3 and
   // width 6 give oddStart 1, oddEnd 1 and pairs 4. One pixel, two full bytes and one pixel are
   // drawn, and rowStep = rowBytes - 4 returns to column 3 on the next row.
   int oddStart = (srcX & 1) == 1 ? 1 : 0;
   int oddEnd = (srcX + tileWidth & 1) == 1 ? 1 : 0;
   int rowBytes = fullWidth + 1 >> 1;
   int pairs;
   int rowStep;
   if( !flipX )
   {
    pairs = (srcX & 1) + tileWidth + 1 >> 1;
    if( !flipY ) rowStep = rowBytes - pairs;
    else rowStep = -rowBytes - pairs;
   }else
   {
    // Mirrored rows read bytes right to left, so the lone-pixel cases swap and rowStep adds back
    // the bytes just walked.
    pairs = 1 - (srcX & 1) + tileWidth + 1 >> 1;
    if( !flipY ) rowStep = rowBytes + pairs;
    else rowStep = -rowBytes + pairs;
    oddStart = (oddStart == 0) ? 1 : 0;
    oddEnd = (oddEnd == 0) ? 1 : 0;
   }
   // src starts at the byte holding pixel srcX, half of srcX, since each byte holds two pixels.
   int src = srcY * rowBytes + (srcX >> 1);
   if( oddStart != 0 ) pairs--;
   if( oddEnd != 0 ) pairs--;
   if( !flipX )
   {
    for( int row = tileHeight; row > 0; row-- )
    {
     if( oddStart != 0 )
     {
      int color = palette[data[src++] & 0xf];
      if( color != 0 ) drawBuffer[dest] = color;
      dest++;
     }
     for( int pair = pairs; pair > 0; pair-- )
     {
      byte value = data[src++];
      // High-nibble pixels index the palette at multiples of 16, so the palette needs entries up
      // to index 0xF0.
      int color = palette[value & 0xf0];
      if( color != 0 ) drawBuffer[dest] = color;
      dest++;
      color = palette[value & 0xf];
      if( color != 0 ) drawBuffer[dest] = color;
      dest++;
     }
     if( oddEnd != 0 )
     {
      int color = palette[data[src++] & 0xf0];
      if( color != 0 ) drawBuffer[dest] = color;
      dest++;
     }
     dest += lineSkip;
     src += rowStep;
    }
   }else
   {
    for( int row = tileHeight; row > 0; row-- )
    {
     if( oddStart != 0 )
     {
      int color = palette[data[src--] & 0xf0];
      if( color != 0 ) drawBuffer[dest] = color;
      dest++;
     }
     for( int pair = pairs; pair > 0; pair-- )
     {
      byte value = data[src--];
      int color = palette[value & 0xf];
      if( color != 0 ) drawBuffer[dest] = color;
      dest++;
      color = palette[value & 0xf0];
      if( color != 0 ) drawBuffer[dest] = color;
      dest++;
     }
     if( oddEnd != 0 )
     {
      int color = palette[data[src--] & 0xf];
      if( color != 0 ) drawBuffer[dest] = color;
      dest++;
     }
     dest += lineSkip;
     src += rowStep;
    }
   }
  }else
  {
   // Unpacked data holds one byte per pixel. rowStep moves from where a row's reading stopped to
   // the start of the next row to read, going backwards when flipY is set.
   int rowStep;
   if( !flipX )
   {
    if( !flipY ) rowStep = fullWidth - tileWidth;
    else rowStep = -fullWidth - tileWidth;
   }else if( !flipY ) rowStep = fullWidth + tileWidth;
   else rowStep = -fullWidth + tileWidth;
   int src = srcY * fullWidth + srcX;
   if( !flipX )
   {
    for( int row = tileHeight; row > 0; row-- )
    {
     for( int col = tileWidth; col > 0; col-- )
     {
      int color = palette[data[src++]];
      if( color != 0 ) drawBuffer[dest] = color;
      dest++;
     }
     dest += lineSkip;
     src += rowStep;
    }
   }else
   {
    for( int row = tileHeight; row > 0; row-- )
    {
     for( int col = tileWidth; col > 0; col-- )
     {
      int color = palette[data[src--]];
      if( color != 0 ) drawBuffer[dest] = color;
      dest++;
     }
     dest += lineSkip;
     src += rowStep;
    }
   }
  }
  dirty = true;
 }

 // Draws a palette-indexed tile scaled to drawWidth x drawHeight; source positions are 16.16 fixed point.
 public void drawScaledTile(Graphics graphics, byte[] data,
  boolean packed, int tileWidth, int tileHeight, int[] palette, int x, int y, int drawWidth,
  int drawHeight, boolean flipX, boolean flipY,
  int clipLeft, int clipTop, int clipRight, int clipBottom)
 {
  int srcY = 0;
  int srcX = 0;
  // A zero size returns at once, which also keeps the step divisions below from dividing by zero.
  if( drawWidth == 0 || drawHeight == 0 ) return;
  // Steps are 16.16 fixed-point source pixels per drawn pixel. For example, a 16-pixel tile drawn
  // 32 wide gives stepX 32768, so each source pixel is drawn twice.
  int stepY = tileHeight * 65536 / drawHeight;
  int stepX = tileWidth * 65536 / drawWidth;
  int destX = x + graphics.getTranslateX() - viewportX;
  int destY = y + graphics.getTranslateY() - viewportY;
  int left = clipLeft - viewportX;
  int top = clipTop - viewportY;
  int right = clipRight - viewportX;
  int bottom = clipBottom - viewportY;
  if( left < 0 ) left = 0;
  if( right >
   viewportWidth ) right = viewportWidth;
  if( top < 0 ) top = 0;
  if( bottom >
   viewportHeight ) bottom = viewportHeight;
  if( destY < top )
  {
   drawHeight += destY - top;
   if( drawHeight <= 0 ) return;
   // Clipped rows and columns advance the source by whole steps. With stepX 32768, 4 hidden
   // columns move srcX by 2 source pixels.
   srcY += (top - destY) * stepY;
   destY = top;
  }
  if( destY + drawHeight > bottom )
  {
   drawHeight = bottom - destY;
   if( drawHeight <= 0 ) return;
  }
  if( destX < left )
  {
   drawWidth += destX - left;
   if( drawWidth <= 0 ) return;
   srcX += (left - destX) * stepX;
   destX = left;
  }
  if( destX + drawWidth > right )
  {
   drawWidth = right - destX;
   if( drawWidth <= 0 ) return;
  }
  int dest = destY * viewportWidth + destX;
  int lineSkip = viewportWidth - drawWidth;
  if( flipX )
  {
   // Mirroring starts just below the far edge and steps backwards. For example, width 16 starts at
   // 15 + 65535/65536 in 16.16.
   srcX = (tileWidth - 1 << 16) + 65535 - srcX;
   stepX = -stepX;
  }else if( flipY )
  {
   srcY = (tileHeight - 1 << 16) + 65535 - srcY;
   stepY = -stepY;
  }
  ensureBuffers();
  if( packed )
  {
   int rowBytes = tileWidth + 1 >> 1;
   for( int row = drawHeight; row > 0; row-- )
   {
    // For packed data, srcCol >> 17 is the byte holding the pixel (pixel / 2), and bit 16 tells
    // whether it is the odd pixel in the low nibble.
    int rowStart = (srcY >> 16) * rowBytes;
    int srcCol = srcX;
    for( int col = drawWidth; col > 0; col-- )
    {
     int color;
     if( (srcCol & 0x10000) == 0 )
      color = palette[data[rowStart + (srcCol >> 17)] & 0xf0];
     else
      color = palette[data[rowStart + (srcCol >> 17)] & 0xf];
     if( color != 0 )
      drawBuffer[dest] = color;
     dest++;
     srcCol += stepX;
    }
    srcY += stepY;
    dest += lineSkip;
   }
  }else
  {
   for( int row = drawHeight; row > 0; row-- )
   {
    // Unpacked rows start at the integer part of srcY times tileWidth.
    int rowStart = (srcY >> 16) * tileWidth;
    int srcCol = srcX;
    for( int col = drawWidth; col > 0; col-- )
    {
     int color = palette[data[rowStart + (srcCol >> 16)]];
     if( color != 0 )
      drawBuffer[dest] = color;
     dest++;
     srcCol += stepX;
    }
    srcY += stepY;
    dest += lineSkip;
   }
  }
  dirty = true;
 }

 public int getHeight()
 {
  // Fixed at 130 pixels. The map uses the top 120 and the status bar the rest, and viewSize is
  // derived from this value.
  return 130;
 }

 public void setLight(int light, boolean on)
 {
  // Only light 0 is handled; it switches the device backlight through the Light class.
  if( 0 == light )
  {
   if( on )
   {Light.setLightOn();}
   else
   {Light.setLightOff();}
  }
 }

 public void initGame(DataReader reader) throws IOException {
  initScreen(reader);
  pitchTable=DataReader.readResource(5);
  // The loading bar sits in the middle third of the width, 20 pixels above the bottom, and a 10 by
  // 7 blink icon sits in the bottom-right corner.
  barX = getWidth()/3;
  barY = getHeight() - 20;
  barWidth = getWidth()/3;
  barHeight = 6;
  barColor = 0xFFFFFF;
  backColor = 0;
  iconWidth = 10;
  iconHeight = 7;
  iconX=getWidth()-iconWidth;
  iconY=getHeight()-iconHeight;
  // These entries map bits 0x4000 to 0x100000 to device codes. The game reads 0x4000 as back,
  // 0x8000 as the menu key, 0x10000 to 0x80000 as the four directions, and 0x100000 as confirm.
  keyCodes[14] = -4;
  keyCodes[15] = -1;
  keyCodes[16] = -61;
  keyCodes[17] = -62;
  keyCodes[18] = -59;
  keyCodes[19] = -60;
  keyCodes[20] = -26;
  countOptions();
 }

 int countOptions(){
  // Only soundIndex gets a slot (index 0). Each song name adds one more, so the result is 1 plus
  // the number of songs.
  int total=0;
  soundIndex=total++;
  if(songNames!=null)total+=songNames.length;
  optionValues=new boolean[total];
  return total;
 }

 public boolean[] getOptions(){
  return optionValues;
 }

 void loadOptions(){
  String config=midlet.readRecord("cfg");
  // With no stored "cfg" record, every option starts on. Characters beyond optionValues are
  // ignored, and options past the end of a shorter string keep false.
  if( config == null ) config = "1111";
  for( int i = 0; i <
   Math.min(config.length(),
   optionValues.length); i++ )
  {
   optionValues[i]=( config.charAt(i) ==
    '1' );
  }
  applyOptions(optionValues);
 }

 void saveOptions(){
  // Builds one '1' or '0' per option, the same format loadOptions reads back.
  String config = "";
  for( int i = 0; i <
   optionValues.length; i++ )
  {
   config = config + ((optionValues[i]) ? '1' :
    '0');
  }
  midlet.writeRecord("cfg", config, true );
 }

 public void applyOptions(boolean[] options)
 {
  // Each option goes through setOptionSelected, so its side effects and list icon are applied, not
  // just the stored value.
  for( int i = options.length - 1; i >= 0 ;
   i-- )
  {
   setOptionSelected(i, options[i] );
  }
 }

 public void storeOption( int index, boolean on)
 {
  optionValues[index]=on;
  // Music and sound exclude each other. Switching one on while the other is on switches the other
  // off through setOptionSelected, and switching one off stops the players.
  if( index == musicIndex ) {
   midlet.musicOn=on;
   if( on && ( soundIndex !=-1)&& midlet.soundOn ) {
    setOptionSelected(soundIndex,false);
   }
   if( !on) stopSounds(1);
  }else if( index== soundIndex ) {
   midlet.soundOn=on;
   if( on &&( musicIndex !=-1)&& midlet.musicOn ) {
    setOptionSelected(musicIndex,false);
   }
   if( !on) stopSounds(0);
  }else if( index == vibrationIndex) {
   midlet.vibrationOn=on;
  }else if( index == lightIndex) {
   midlet.lightOn=on;
   setLight(0,on);
  }
 }

 public boolean isOptionOn(int index)
 {
  return optionValues[index];
 }

 // Loads "/_<HEX>.png", falling back to the packed resource with the same id.
 public Image loadImage(int id)throws IOException{
  // Looks up images by hex id; for example, id 26 reads "/_1A.png". When that fails the packed
  // resource is tried, and with neither available an IOException is thrown.
  try{
   return Image.createImage("/_"+Integer.toHexString(id).toUpperCase()+".png");
  }catch(Exception e){
   byte[] bytes=DataReader.readResource(id);
   if( bytes != null )return Image.createImage(bytes,0,bytes.length);
   throw new IOException();
  }
 }

 public void threadLoop()
 {
  // The splash thread and the game thread share this method and tell their work apart by thread
  // identity.
  Thread current=Thread.currentThread();
  if( current == splashThread) {
   // Loading runs only once. A splash thread started later, for example by showNotify, goes
   // straight to the blink loop.
   if(!loaded)
   {
    loadSplash();
    try{
     loadGameResources();
     // loaded is set only when loading succeeds; on failure the splash keeps showing the progress
     // bar.
     loaded = true;
    }catch(Exception e){}
    // The cancel command is added after the loading attempt, whether it succeeded or not.
    if( cancelCommand != null ) addCommand(cancelCommand);
   }
   // Blinks twice a second until stopThreads or a new splash thread replaces splashThread.
   while( Thread.currentThread() == splashThread )
   {
    try{
     Thread.sleep( 250 );
    }catch(Exception e){}
    blinkPhase=!blinkPhase;
    repaintNow();
   }
  }else if (current == gameThread) {
   synchronized(this){
    // The saved bar and icon backgrounds are freed before play, under the same lock paintContent
    // holds.
    iconBackground = null;
    barBackground=null;
    System.gc();
   }
   gameLoop();
  }
 }

 public void setLoadingProgress(int progress){
  loadProgress=progress;
  repaintNow();
 }

 private final void drawSplash(Graphics g){
  // Clears the screen to backColor and centres splashImage.
  g.setColor(backColor);
  g.fillRect(0,0,getWidth(),getHeight());
  if( splashImage != null )g.drawImage(splashImage,
    ( getWidth() - splashImage.getWidth())/2,
    ( getHeight() - splashImage.getHeight())/2,
    Graphics.TOP|Graphics.LEFT);
 }

 public synchronized void paintContent(Graphics g){
  g.setClip(0, 0, getWidth(),getHeight());
  if( currentState == 7 ){
   // The splash is painted only by the first paint that finds splashImage set. After that only the
   // bar or the icon area is drawn over it.
   if(splashImage != null)
   {drawSplash(g);
   splashImage=null;
   }
   if(loaded)
   {
    if( barBackground != null) g.drawImage(barBackground, barX, barY, Graphics.TOP|Graphics.LEFT);
    drawBlinkIcon(g);
   }
   else if( loadProgress > 0 ) {
    g.setColor(barColor);
    // For example, barWidth 42 and loadProgress 52 fill 21 pixels. The outline is drawn after the
    // fill.
    g.fillRect(barX, barY, (loadProgress-1)*barWidth/100, barHeight);
    g.setColor(backColor);
    g.drawRect(barX, barY, barWidth - 1, barHeight - 1);
   }
  }else paintScene(g);
 }

 public void drawBlinkIcon(Graphics g)
 {
  // Draws a downward triangle of five shrinking lines, each with a one-pixel backColor shadow,
  // while blinkPhase is true and okCommand2 is unset. Otherwise the saved background erases the
  // icon.
  if( blinkPhase && ( okCommand2==null ))
  {
   for(int i=0;i < 5;i++)
   {
    g.setColor(backColor);
    g.drawLine(iconX+i+1,iconY+i+1,
     iconX+9-i,iconY+i+1);
    g.setColor(barColor);
    g.drawLine(iconX+i,iconY+i,
     iconX+8-i,iconY+i);
   }
  }else if(iconBackground!=null)
   g.drawImage(iconBackground, iconX, iconY,
    Graphics.TOP|Graphics.LEFT);
 }

 public void loadSplash()
 {
  // The first splash stays for two seconds; any failure here skips straight to the second image.
  try{
   splashImage=loadImage(0);
   repaintNow();
   Thread.sleep(2000L);
  }catch(Exception e){}
  try{
   splashImage=loadImage(2);
   // The bar and icon areas of the second splash are copied into small images so they can be
   // restored after splashImage is freed.
   barBackground=Image.createImage(barWidth,
    barHeight);
   Graphics barGraphics=barBackground.getGraphics();
   barGraphics.setColor(backColor);
   barGraphics.fillRect(0,0,barWidth,barHeight);
   // Drawing the whole splash shifted by the bar position leaves exactly the part under the bar at
   // 0,0 of the small image. The icon copy below works the same way.
   barGraphics.drawImage(splashImage,
    (getWidth() - splashImage.getWidth())/2
    - barX,
    (getHeight() - splashImage.getHeight())/2 -
    barY, Graphics.TOP|Graphics.LEFT);
   iconBackground=Image.createImage(iconWidth,iconHeight);
   Graphics iconGraphics=iconBackground.getGraphics();
   iconGraphics.setColor(backColor);
   iconGraphics.fillRect(0,0,iconWidth,iconHeight);
   iconGraphics.drawImage(splashImage,
    (getWidth()-splashImage.getWidth())/2 -
    iconX,
    (getHeight() - splashImage.getHeight())/2 -
    iconY , Graphics.TOP|Graphics.LEFT);
   repaintNow();
  }catch(Exception e){}
 }

 public int getMappedOffset()
 {
  // Passes getOffset(), which is viewportY, through midlet.lookup.
  return midlet.lookup(getOffset());
 }

 public int getOffset()
 {
  return viewportY;
 }

 public void markTime()
 {
  lastTickTime = System.currentTimeMillis();
 }

    public void gameLoop() {
        // Resetting lastTickTime first keeps the time the thread was stopped out of the first
        // elapsed value.
        lastTickTime = System.currentTimeMillis();
        // hiddenState holds 2 only when the canvas was hidden during play. Resuming then needs
        // resumeFlag; without it the game falls back to state 8.
        if (hiddenState == 2) {
            hiddenState = -1;
            if (!resumeFlag) {
                setState(8);
                return;
            }
            resumeFlag = false;
        }
        // The loop runs only while this thread is still the registered game thread; stopThreads()
        // or a new startGameThread() clears or replaces gameThread, and this loop then ends on
        // its next check.
        while (Thread.currentThread() == gameThread) {
            long now = System.currentTimeMillis();
            // The time since the last tick drives every timer in update; startTime only
            // accumulates it for the blink phase.
            long elapsed = (int) (now - lastTickTime);
            lastTickTime = now;
            startTime += elapsed;
            // toggles every 250 ms
            blinkPhase = (startTime / 250L & 1L) == 0L;
            // A stop request leaves play for the menu, with previousState 1 so a later return
            // leads to the main menu.
            if (stopRequested) {
                setState(getNextState());
                previousState = 1;
                return;
            }
            // An exception in update ends this game thread and leaves the state as it is.
            try {
                update(elapsed);
            } catch (Exception e) {
                return;
            }
            keyPressedState = 0L;
            repaintNow();
            try {
                if (frameDelay > 0) {
                    // For example, with frameDelay 50, a tick that took 30 ms sleeps 20 and one
                    // that took 48 sleeps 5.
                    Thread.sleep(Math.max(5L, frameDelay - (System.currentTimeMillis() - now)));
                    continue;
                }
                Thread.yield();
            } catch (Exception e) {}
        }
    }

    public int getCurrentState() {
        return currentState;
    }

    /**
     * The state play falls back to when the MIDlet is paused: the menu, with the game kept in
     * memory.
     */
    public int getNextState() {
        return continued ? 8 : 1;
    }

    public void setDisplay(Displayable displayable) {
        Display display = Display.getDisplay(midlet);
        this.currentDisplay = displayable;
        // paused is true only while the canvas itself is shown; hideNotify acts only then.
        paused = displayable == this;
        if (display != null) {
            display.setCurrent(displayable);
        }
    }

    public void enterState(int state) {
        // previousState is taken before the switch, so returnToPreviousState can go back to the
        // state left here.
        previousState = currentState;
        // Clearing the thread fields ends any running game or splash loop, and the key masks start
        // empty in the new state.
        stopThreads();
        keyPressedState = 0L;
        keyState = 0L;
        stopRequested = false;
        switch (state) {
            case 1:
                // Leaving the splash swaps its cancel command for okCommand2.
                if (cancelCommand != null) {
                    removeCommand(cancelCommand);
                    addCommand(okCommand2);
                }
                // falls through
            case 8:
                // Both menu states free the splash image and rebuild the menu, since its entries
                // depend on continued and on whether a save exists.
                splashImage = null;
                createMainMenu();
                showMenu();
                break;
            case 2:
                // The first entry into play in a run loads the saved game if one exists and
                // otherwise starts a new one. Later entries resume what is in memory.
                if (!continued) {
                    if (!hasSavedGame()) {
                        newGame();
                    } else {
                        continueGame();
                    }
                }
                // Leaving play later leads to state 8, the menu that keeps the game.
                previousState = 8;
                showCanvas();
                continued = true;
                startGameThread();
                break;
            case 3:
                showHighScores();
                break;
            case 4:
                showHelpForm();
                break;
            case 5:
                showAboutForm();
                break;
            case 6:
                showOptions();
                break;
            // State 9 loads splashImage, records the state and paints once, then starts the animation
            // thread exactly as state 7 does.
            case 9:
                try {
                    splashImage = loadImage(-1);
                } catch (Exception e) {}
                currentState = state;
                repaintNow();
                // falls through
            case 7:
                setDisplay(this);
                splashThread = new Thread(this);
                splashThread.start();
                break;
            default:
                break;
        }
        // The state is stored last, after the display and threads for it are set up.
        currentState = state;
    }

    public void handleKey(long keys) {
        processKey(keys);
    }

    public void onKeyHeld(long keys) {}

    public void processKey(long keys) {
        // Any key on the splash goes to the main menu once loading is done. During play, bit
        // 0x4000 or 0x2000 opens the in-game menu.
        if (currentState == 7) {
            if (loaded) {
                setState(1);
            }
        } else if (currentState == 2 && ((keys & 0x4000L) > 0L || (keys & 0x2000L) > 0L)) {
            setState(8);
        }
    }

    public long getHeldKeys() {
        return keyState;
    }

    int mapKeyCode(int keyCode) {
        // Every keyCodes entry equal to the code adds its bit. For example, 42 sits at indices 10
        // and 22 and gives 0x400400, and an unknown code gives 0.
        int mask = 0;
        for (int index = 0; index < keyCodes.length; index++) {
            if (keyCode == keyCodes[index]) {
                mask |= powersOfTwo[index];
            }
        }
        return mask;
    }

    /**
     * Sets the bit both in the held mask and in the per-frame pressed mask; handleInput() is told only
     * about keys that map to something.
     */
    public void keyPressed(int keyCode) {
        int mask = mapKeyCode(keyCode);
        keyPressedState |= mask;
        keyState |= mask;
        if (mask != 0) {
            handleInput(mask);
        }
    }

    public void keyReleased(int keyCode) {
        // Releases go through updateMenu, which records them in releasedKeys unless the back key
        // is released during play.
        int mask = mapKeyCode(keyCode);
        keyState &= ~mask;
        if (mask != 0) {
            updateMenu(mask);
        }
    }

    public void keyRepeated(int keyCode) {}

    void startGameThread() {
        // A new thread object makes gameLoop's identity check end any older loop.
        gameThread = new Thread(this);
        // The lowest priority lets the game loop yield to the UI and event threads.
        gameThread.setPriority(Thread.MIN_PRIORITY);
        gameThread.start();
    }

    public void returnToPreviousState() {
        setState(previousState);
    }

    public void stopThreads() {
        // The loops check these fields themselves, so nulling them ends them on their next pass.
        gameThread = null;
        splashThread = null;
    }

    public void exitApp() {
        midlet.destroyApp(true);
    }

    public void showNotify() {
        // hiddenState records the state that was active when hideNotify() ran. States 7 and 9
        // restart the animation thread; state 2 restarts the game thread only if none is running.
        if (hiddenState != 7 && hiddenState != 9) {
            // hiddenState keeps the value 2 here; gameLoop then requires resumeFlag before play
            // continues.
            if (hiddenState == 2 && gameThread == null) {
                startGameThread();
            }
        } else {
            splashThread = new Thread(this);
            splashThread.start();
            hiddenState = -1;
        }
    }

    public void hideNotify() {
        if (paused) {
            stopThreads();
            // The current state is kept in hiddenState so showNotify() knows what to resume.
            hiddenState = currentState;
            paused = false;
        }
    }

    public String getString(int id) {
        return midlet.getString(id);
    }

    public void returnToMenu() {
        continued = false;
        setState(1);
    }

    public void onCommand(Command command, Displayable displayable) {
        // Both commands act like the key bit 0x4000.
        if (command == okCommand2 || command == cancelCommand) {
            processKey(16384L);
        }
    }

    public void initSound(DataReader reader) throws IOException {
        initGame(reader);
        midlet = reader;
        // Starts with five sound slots, one prefetched player at a time, and 32000 bytes of cached
        // sound data.
        resizeSoundArrays(5);
        maxPlayers = 1;
        keepPlayers = false;
        maxCachedBytes = 32000;
    }

    public void playSound(int channel, int id, int loops, boolean unloadAfter, int soundVolume) {
        // channel 0 is music, the others are sound effects
        if (channel == 0 && !midlet.musicOn || channel >= 1 && !midlet.soundOn
                || !midlet.musicOn && !midlet.soundOn) {
            return;
        }
        // Only one sound plays at a time; soundPlaying stays set until a stop or a player event clears
        // it.
        if (soundPlaying) {
            return;
        }
        // Channel -1, used for the loading tune, passes the check above whenever music or sound is
        // on.
        try {
            int slot = loadSound(id);
            unloadFlags[slot] = unloadAfter;
            // Under MMAPI a loop count of -1 repeats without end. The volume is a level from 0 to
            // 100, and failures to set it or to rewind are ignored.
            players[slot].setLoopCount(loops);
            try {
                ((VolumeControl) players[slot].getControl("VolumeControl")).setLevel(soundVolume);
            } catch (Exception e) {}
            try {
                players[slot].setMediaTime(0L);
            } catch (Exception e) {}
            players[slot].start();
            // playCounts feeds prefetchSound, which releases the least played players first.
            playCounts[slot]++;
            soundPlaying = true;
        } catch (Exception e) {}
    }

    public void stopSounds(int id) {
        // Stops every loaded player; the resulting stopped events reach playerUpdate.
        for (int slot = 0; slot < soundCount; slot++) {
            if (players[slot] != null) {
                try {
                    players[slot].stop();
                } catch (MediaException e) {}
            }
        }
        soundPlaying = false;
    }

    public void playerUpdate(Player player, String event, Object eventData) {
        // Runs on the player's event thread. Any end, stop, loss or close frees the single play
        // lock, and a slot flagged by playSound is unloaded once its player ends.
        if (event.equals("endOfMedia") || event.equals("stopped") || event.equals("deviceUnavailable")
                || event.equals("closed")) {
            int slot;
            // Linear search for the slot owning the player; slot equals soundCount when none matches.
            for (slot = 0; slot < soundCount && players[slot] != player; slot++) {}
            if (slot < soundCount && unloadFlags[slot]) {
                unloadFlags[slot] = false;
                unloadSound(soundIds[slot]);
            }
            soundPlaying = false;
        }
    }

    public int loadSound(int id) throws MediaException, IOException {
        // A known id reuses its slot; a new id takes a free or new slot with a play count of zero.
        int slot = findSound(id);
        if (slot == -1) {
            slot = allocateSoundSlot();
            soundIds[slot] = (short) id;
            playCounts[slot] = 0;
        }
        if (streams[slot] == null) {
            // Sound data comes from the packed resources first. After that, "/_<HEX>." is tried
            // with each extension in turn (id 224 tries "/_E0.mid" first), and the extension found
            // picks the MIME type.
            byte[] data = DataReader.loadBytes(id);
            int format;
            if (data == null) {
                // try each known extension as a separate resource
                for (format = 0; format < audioExtensions.length; format++) {
                    data = DataReader.loadResource("/_" + Integer.toHexString(id).toUpperCase() + "."
                            + audioExtensions[format]);
                    if (data != null) {
                        break;
                    }
                }
                if (data == null) {
                    throw new IOException();
                }
            } else {
                // For packed data the index into mimeTypes is midlet.getSoundFormat() - 3.
                format = midlet.getSoundFormat() - 3;
            }
            // The bytes stay in the slot's stream and count toward maxCachedBytes until the slot
            // is unloaded or released over budget.
            cachedBytes += data.length;
            streams[slot] = new ByteArrayInputStream(data);
            mimeIndexes[slot] = format;
        }
        // Rewinding on every load lets the player, created once per stream, read the data from the
        // start again.
        streams[slot].reset();
        if (players[slot] == null) {
            players[slot] = Manager.createPlayer(streams[slot], mimeTypes[mimeIndexes[slot]]);
            players[slot].addPlayerListener(this);
        }
        // Prefetching may first release other players to stay within maxPlayers and
        // maxCachedBytes.
        prefetchSound(slot);
        return slot;
    }

    public void unloadSound(int id) {
        int slot = findSound(id);
        if (slot != -1) {
            try {
                releasePlayer(slot, false);
                // Gives the stream's bytes back, unless releasePlayer has already dropped it.
                if (streams[slot] != null) {
                    streams[slot].reset();
                    cachedBytes -= streams[slot].available();
                }
                streams[slot] = null;
                soundIds[slot] = 0;
                // soundCount shrinks only when the last slot is freed; holes in the middle are left
                // for allocateSoundSlot() to reuse.
                if (slot == soundCount - 1) {
                    soundCount--;
                }
            } catch (Exception e) {}
        }
    }

    /**
     * Copies the first soundCount entries of every parallel array, so all six arrays stay the same
     * length and aligned.
     */
    private void resizeSoundArrays(int capacity) {
        Player[] oldPlayers = this.players;
        boolean[] oldFlags = this.unloadFlags;
        short[] oldSoundIds = this.soundIds;
        short[] oldPlayCounts = this.playCounts;
        InputStream[] oldStreams = this.streams;
        int[] oldMimeIndexes = this.mimeIndexes;
        this.players = new Player[capacity];
        this.soundIds = new short[capacity];
        this.unloadFlags = new boolean[capacity];
        this.playCounts = new short[capacity];
        this.streams = new InputStream[capacity];
        this.mimeIndexes = new int[capacity];
        if (oldPlayers != null) {
            System.arraycopy(oldPlayers, 0, this.players, 0, soundCount);
            System.arraycopy(oldFlags, 0, this.unloadFlags, 0, soundCount);
            System.arraycopy(oldSoundIds, 0, this.soundIds, 0, soundCount);
            System.arraycopy(oldPlayCounts, 0, this.playCounts, 0, soundCount);
            System.arraycopy(oldStreams, 0, this.streams, 0, soundCount);
            System.arraycopy(oldMimeIndexes, 0, this.mimeIndexes, 0, soundCount);
        }
        this.soundCapacity = capacity;
    }

    private int findSound(int id) {
        int slot;
        // Only slots below soundCount are searched. An id of 0 matches a freed slot, whose id is
        // cleared to 0.
        for (slot = 0; slot < soundCount && soundIds[slot] != id; slot++) {}
        if (slot < soundCount) {
            return slot;
        }
        return -1;
    }

    private int allocateSoundSlot() {
        int slot;
        // The first slot with an id of 0 or less is reused. Otherwise soundCount grows, and a full
        // table grows by 5, for example from capacity 5 to 10.
        for (slot = 0; slot < soundCount && soundIds[slot] > 0; slot++) {}
        if (slot == soundCount) {
            if (soundCount == soundCapacity) {
                resizeSoundArrays(soundCapacity + 5);
            }
            soundCount++;
        }
        return slot;
    }

    private void prefetchSound(int slot) {
        // Players that are already prefetched or started need nothing more.
        int state = players[slot].getState();
        if (state != Player.PREFETCHED && state != Player.STARTED) {
            // free the least played players until there is room for this one
            while (activePlayers >= maxPlayers || cachedBytes > maxCachedBytes) {
                // Each pass picks, among the other slots with a player, the least played one that
                // is active, or any one while the byte budget is exceeded. With none found, the
                // new player is left unprefetched.
                int victim = -1;
                int lowestCount = Integer.MAX_VALUE;
                for (int other = 0; other < soundCount; other++) {
                    if (slot != other && players[other] != null) {
                        int otherState = players[other].getState();
                        if ((otherState == Player.PREFETCHED || otherState == Player.STARTED || cachedBytes > maxCachedBytes)
                                && playCounts[other] < lowestCount) {
                            victim = other;
                            lowestCount = playCounts[other];
                        }
                    }
                }
                if (victim == -1) {
                    return;
                }
                // Releasing lowers activePlayers and, when over budget, cachedBytes, so the loop
                // condition moves toward its exit.
                releasePlayer(victim, keepPlayers);
            }
            try {
                players[slot].prefetch();
                // Only a successful prefetch is counted; a failure leaves activePlayers unchanged.
                activePlayers++;
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    private void releasePlayer(int slot, boolean keepPlayer) {
        // An active player stops counting toward maxPlayers.
        int state = players[slot].getState();
        if (state == Player.PREFETCHED || state == Player.STARTED) {
            activePlayers--;
        }
        // Over the byte budget a player is always closed and its stream dropped. available() after
        // reset is the full data length, so the budget gets back what loadSound added.
        if (cachedBytes > maxCachedBytes) {
            keepPlayer = false;
        }
        if (keepPlayer) {
            try {
                players[slot].stop();
                players[slot].deallocate();
            } catch (Exception e) {}
        } else {
            players[slot].close();
            players[slot] = null;
        }
        if (cachedBytes > maxCachedBytes) {
            try {
                streams[slot].reset();
                cachedBytes -= streams[slot].available();
                streams[slot] = null;
            } catch (Exception e) {}
        }
    }

    public void initMenus(DataReader reader) throws IOException {
        // Part of the start chain: init calls initCanvas, which calls this, which calls initSound,
        // initGame and initScreen in turn, before the labels and forms below are built.
        initSound(reader);
        createCommands();
        playLabel = reader.getString(0);
        helpLabel = reader.getString(2);
        optionsLabel = reader.getString(19);
        scoresLabel = reader.getString(1);
        exitLabel = reader.getString(9);
        newGameLabel = reader.getString(40);
        createNewGameForm();
        images = new Image[7];
        for (int index = 0; index < images.length; index++) {
            // images holds resources 6 to 12. createMainMenu() and setOptionSelected() index into it.
            images[index] = loadImageSafe(6 + index);
        }
        createHelpForm(reader.getString(200));
        aboutLabel = reader.getString(10);
        aboutForm = new Form(reader.getString(10));
        // The text is string 42, followed by the MIDlet-Version attribute and a fixed build note.
        aboutForm.append(reader.getString(42) + reader.getAppProperty("MIDlet-Version")
                + "\n(2004/10/22 15:41h)");
        aboutForm.setCommandListener(this);
        aboutForm.addCommand(okCommand);
    }

    public void createNewGameForm() {
        // Shown when a new game would replace a saved or running one; its confirm command starts
        // the game in handleCommand.
        newGameForm = new Form(midlet.getString(40));
        newGameForm.append(midlet.getString(41));
        newGameForm.addCommand(confirmCommand);
        newGameForm.addCommand(closeCommand);
        newGameForm.setCommandListener(this);
    }

    public void createCommands() {
        // okCommand is a BACK command with the confirm label. backCommand has an empty label and
        // serves the main list's back key.
        confirmCommand = new Command(midlet.getString(35), Command.OK, 0);
        closeCommand = new Command(midlet.getString(12), Command.BACK, 0);
        okCommand = new Command(midlet.getString(35), Command.BACK, 0);
        backCommand = new Command("", Command.BACK, 0);
    }

    public void createMainMenu() {
        boolean saved = hasSavedGame();
        menuList = new List(midlet.getString(201), List.IMPLICIT);
        // The first entry uses string 0 while a game is running, 13 when a save exists, and 31
        // otherwise. The string object is kept so handleCommand can compare by reference.
        continueLabel = midlet.getString(continued ? 0 : saved ? 13 : 31);
        menuList.append(continueLabel, images[0]);
        // The new game entry appears only when there is a save or a running game it would replace.
        if (saved || continued) {
            menuList.append(newGameLabel, images[0]);
        }
        Vector items = getExtraMenuItems();
        if (items != null) {
            // entries come in triples: label, icon, visibility flags
            for (int index = 0; index < items.size() / 3; index++) {
                int visibility = ((Integer) items.elementAt(index * 3 + 2)).intValue();
                // Flag bit 1 shows an entry before a game runs, and bit 2 shows it while one runs.
                if (!continued && (visibility & 1) == 1 || continued && (visibility & 2) == 2) {
                    menuList.append((String) items.elementAt(index * 3), (Image) items.elementAt(index * 3 + 1));
                }
            }
        }
        menuList.append(helpLabel, images[1]);
        menuList.append(optionsLabel, images[2]);
        menuList.append(aboutLabel, images[1]);
        menuList.append(exitLabel, images[4]);
        menuList.setCommandListener(this);
        if (helpCommand != null) {
            menuList.addCommand(helpCommand);
        }
        menuList.addCommand(backCommand);
    }

    public Vector getExtraMenuItems() {
        // Returns null, so createMainMenu adds no extra entries.
        return null;
    }

    Image loadImageSafe(int id) {
        try {
            return loadImage(id);
        } catch (Exception e) {
            return null;
        }
    }

    public void showHighScores() {
        Form form = new Form(midlet.getString(1));
        // One line per score: rank, name, then score.
        StringBuffer buffer = new StringBuffer();
        for (int index = 0; index < midlet.scoreCount; index++) {
            buffer.append(index + 1);
            buffer.append(". ");
            buffer.append(midlet.scoreNames[index]);
            buffer.append(" ");
            buffer.append(midlet.scoreValues[index]);
            buffer.append("\n");
        }
        form.append(buffer.toString());
        form.addCommand(okCommand);
        form.setCommandListener(this);
        setDisplay(form);
    }

    public void createHelpForm(String text) {
        helpForm = new Form(midlet.getString(2));
        helpForm.append(text);
        helpForm.setCommandListener(this);
        helpForm.addCommand(okCommand);
    }

    public void showMenu() {
        setDisplay(menuList);
    }

    public void showCanvas() {
        setDisplay(this);
    }

    public void showHelpForm() {
        setDisplay(helpForm);
    }

    public void showAboutForm() {
        setDisplay(aboutForm);
    }

    public void showOptions() {
        // Rows are appended in optionValues order, so setOptionSelected can use an option index as
        // the list row.
        optionsList = new List(midlet.getString(19), List.IMPLICIT);
        if (musicIndex != -1) {
            optionsList.append(midlet.getString(3), null);
        }
        if (soundIndex != -1) {
            optionsList.append(midlet.getString(4), null);
        }
        if (vibrationIndex != -1) {
            optionsList.append(midlet.getString(5), null);
        }
        if (lightIndex != -1) {
            optionsList.append(midlet.getString(6), null);
        }
        if (songNames != null) {
            for (int index = 0; index < songNames.length; index++) {
                optionsList.append(songNames[index], null);
            }
        }
        optionsList.setCommandListener(this);
        optionsList.addCommand(okCommand);
        // applyOptions sets each row's on or off icon now that the list exists.
        applyOptions(optionValues);
        setDisplay(optionsList);
    }

    public void setOptionSelected(int index, boolean enabled) {
        storeOption(index, enabled);
        if (optionsList != null) {
            String label = optionsList.getString(index);
            // images[6] marks an option as on and images[5] as off.
            optionsList.set(index, label, enabled ? images[6] : images[5]);
        }
    }

    public void onExtraMenuItem(String label) {}

    public void handleCommand(Command command, Displayable displayable) {
        onCommand(command, displayable);
        // OK and close go back to the previous state; confirm on the new game form starts
        // a new game instead.
        if (command != okCommand && command != closeCommand) {
            if (command == confirmCommand) {
                if (displayable == newGameForm) {
                    newGame();
                    continued = true;
                    requestState(2);
                } else {
                    setState(1);
                }
            }
        } else {
            requestState(previousState);
        }
        // Selecting an option row flips that option.
        if (displayable == optionsList && command == List.SELECT_COMMAND) {
            int selectedIndex = optionsList.getSelectedIndex();
            setOptionSelected(selectedIndex, !isOptionOn(selectedIndex));
        } else if (displayable == menuList) {
            // Back on the main menu resumes a running game or exits the application.
            if (command == backCommand) {
                if (continued) {
                    requestState(2);
                } else {
                    exitApp();
                }
                return;
            }
            // labels are compared by reference to the strings appended in createMainMenu()
            String label = menuList.getString(menuList.getSelectedIndex());
            if (label == continueLabel) {
                requestState(2);
            } else if (label == newGameLabel) {
                // previousState 1 makes the form's close command lead back to the main menu.
                previousState = 1;
                setDisplay(newGameForm);
            } else if (label == helpLabel) {
                requestState(4);
            } else if (label == scoresLabel) {
                requestState(3);
            } else if (label == aboutLabel) {
                requestState(5);
            } else if (label == optionsLabel) {
                requestState(6);
            } else if (label == exitLabel) {
                exitApp();
            } else {
                onExtraMenuItem(label);
            }
        }
    }

    void requestState(int state) {
        // The state change runs on a fresh thread, so the command callback returns before setState
        // and any loading it starts.
        pendingCommand = state;
        commandThread = new Thread(this);
        commandThread.start();
    }

    public void run() {
        // One run() serves three threads: the command thread applies pendingCommand, and the game
        // and animation threads run threadLoop().
        if (Thread.currentThread() == commandThread) {
            setState(pendingCommand);
        } else {
            threadLoop();
        }
    }

    public void initCanvas(DataReader reader) throws IOException {
        initMenus(reader);
    }

    public void init(DataReader reader) throws IOException {
        initCanvas(reader);
    }

    public boolean hasSavedGame() {
        try {
            // Opening without creating throws when the store is missing, which yields false.
            RecordStore store = RecordStore.openRecordStore("TheFall", false);
            boolean exists = store != null;
            store.closeRecordStore();
            return exists;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public int getExtraValue() {
        return 0;
    }

    public void loadGameResources() throws IOException {
        // Starts the loading tune on channel -1, which plays while music or sound is on.
        playSound(-1, 224, 1, false, 99);
        fullGraphics = getString(257).compareTo("1") == 0;
        tileImage = loadImage(16);
        // Progress climbs four percent per loaded step, as fixed by the order of the calls below.
        setLoadingProgress(4);
        selectorImage = loadImage(17);
        setLoadingProgress(8);
        trapImage = loadImage(19);
        setLoadingProgress(12);
        borderImage = loadImage(20);
        setLoadingProgress(16);
        if (fullGraphics) {
            fontImage = loadImage(21);
            // Both sheets use 7 by 10 pixel glyph cells, and glyphWidths trims each glyph's
            // advance.
            fontSheet = new AnimatedSprite(fontImage, 7, 10);
            smallFontImage = loadImage(54);
            smallFontSheet = new AnimatedSprite(smallFontImage, 7, 10);
            glyphWidths = DataReader.loadBytes(182);
        } else {
            defaultFont = Font.getDefaultFont();
        }
        setLoadingProgress(20);
        pictureImage = loadImage(22);
        portraitImage = loadImage(23);
        setLoadingProgress(24);
        minimapImage = loadImage(24);
        setLoadingProgress(28);
        overlayImage = loadImage(25);
        setLoadingProgress(32);
        minimapOverlayImage = loadImage(32);
        setLoadingProgress(36);
        statusBar = loadImage(48);
        setLoadingProgress(40);
        statusIcons = loadImage(49);
        setLoadingProgress(44);
        typeIcons = loadImage(51);
        setLoadingProgress(48);
        creditsImage = loadImage(50);
        setLoadingProgress(52);
        markerImage = loadImage(52);
        setLoadingProgress(56);
        screenImage = loadImage(53);
        setLoadingProgress(60);
        scrollArrows = loadImage(56);
        setLoadingProgress(64);
        explosionSprite = AnimatedSprite.load(this, 192);
        explosionSprite.setSequence(0);
        explosionSprite.setFrame(0);
        setLoadingProgress(68);
        setLoadingProgress(72);
        byte[] statsData = DataReader.loadBytes(176);
        // Reads 6 rows of 8 bytes; the terrain table below reads 14 rows of 5.
        for (int row = 0; row < 6; row++) {
            System.arraycopy(statsData, row * 8, unitStats[row], 0, 8);
        }
        setLoadingProgress(76);
        byte[] terrainData = DataReader.loadBytes(177);
        for (int row = 0; row < 14; row++) {
            System.arraycopy(terrainData, row * 5, terrainTable[row], 0, 5);
        }
        setLoadingProgress(80);
        setLoadingProgress(84);
        setLoadingProgress(88);
        // each row is stored as its length followed by its values
        short[] rowData = DataReader.loadShorts(179);
        int offset = 0;
        // For example, data {2, a, b, 1, c, ...} gives row 0 = {a, b} and row 1 = {c}, with the
        // offset moving by 3 and then by 2.
        for (int row = 0; row < 20; row++) {
            briefings[row] = new short[rowData[offset]];
            System.arraycopy(rowData, offset + 1, briefings[row], 0, rowData[offset]);
            offset += rowData[offset] + 1;
        }
        setLoadingProgress(92);
        // Player slot stats come from records 0 to 5, or from the type defaults.
        loadSlotStats();
        bonus = 0;
        for (int index = 5; index >= 0; index--) {
            heldCoins[index] = 0;
        }
        // Nothing of the game is painted until a mode sets redraw again.
        redraw = false;
        System.gc();
        setLoadingProgress(96);
    }

    public void continueGame() {
        // Transition type 1 makes advanceTransition load the saved game over several frames while
        // mode 14 shows progress.
        transitionType = 1;
        setMode(14);
    }

    public void setState(int state) {
        if (state == 2) {
            // Entering play marks the map, the status bar and the frame for a full repaint.
            redraw = true;
            forceRedraw = true;
            mapDirty = true;
        }
        enterState(state);
    }

    public void newGame() {
        // Transition type 0 clears the old level data and starts level 0, with all upgrade points
        // at zero.
        transitionType = 0;
        bonus = 0;
        for (int index = 5; index >= 0; index--) {
            heldCoins[index] = 0;
        }
        setMode(14);
    }

    public void startLevel(int index) {
        // loadLevel must run before loadUnits, which uses the map width to place units.
        levelIndex = (byte) index;
        loadLevel(levelIndex);
        loadUnits(levelIndex);
        prepareLevel();
        initLevel();
    }

	public void initLevel()
	{
		// Each enemy gets an empty AI stack and an attack count of 0.
		actionStacks = new Stack[enemyCount];
		attackCounts = new byte[enemyCount];

		for (int i = enemyCount - 1; i >= 0; i--) {
			attackCounts[i] = 0;
			actionStacks[i] = new Stack();
		}

		try {
			// Sprites for rows 0 to 5 are loaded from resource 193 plus the row's type, so units
			// must hold at least six rows.
			for (int i = 5; i >= 0; i--) {
				//Setup animated sprites
				sprites[i] = AnimatedSprite.load(this, 193 + units[i][0]);
				if (units[i][5] <= 0)
					sprites[i].setVisible(false);
			}

			for (int i = playerCount; i < enemyCount+playerCount; i++) {
				// Each enemy copies the sprite at the index equal to its type, so rows 0 to 5 must
				// be loaded first.
				sprites[i] = new AnimatedSprite(sprites[units[i][0]]);
				if (units[i][5] <= 0)
					sprites[i].setVisible(false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Mode 0 shows the level's opening script before play, and phase 5 means no action is
		// chosen.
		mode = 0;
		scriptLine = 0;
		phase = 5;
		optionIndex = 1;

		// The cursor starts on unit row 4.
		setCursor(units[4][1], units[4][2]);
		updateInfo();
		selectedUnit = reachUnit = reachRange = -1;
		turnSide = 0;
		redraw = true;
		idle = true;
		// Starts the level music, looping without end.
		playSound(0, 225, -1, false, 99);
	}

	public void paintScene(Graphics g)
	{
		// Nothing is drawn unless something set redraw, so the previous frame stays on screen.
		if (!redraw)
			return;

		if (mode == 14) {
			g.drawImage(screenImage, 0, 0, 0);
			drawText(g, getString(249), screenWidth >> 1, (screenHeight >> 1) - 10, Graphics.BOTTOM | Graphics.HCENTER, true);
			g.setColor(255, 255, 255);
			// The bar is 50 pixels wide and fills 5 pixels per transitionStep, so step 10 fills
			// it. transitionReady tells advanceTransition that a frame has been shown.
			g.fillRect((screenWidth >> 1) - 25, screenHeight >> 1, 50, 6);
			g.setColor(0, 0, 0);
			g.fillRect((screenWidth >> 1) - 25, screenHeight >> 1, 5 * transitionStep, 6);
			g.drawRect((screenWidth >> 1) - 25, screenHeight >> 1, 50, 6);
			transitionReady = true;
			redraw = false;
			return;
		} else if (mode == 15) {
			g.drawImage(screenImage, 0, 0, 0);
			drawText(g, getString(221), screenWidth >> 1, (screenHeight >> 1) - 10, Graphics.BOTTOM | Graphics.HCENTER, true);
			drawText(g, getString(222), screenWidth >> 1, screenHeight >> 1, Graphics.BOTTOM | Graphics.HCENTER, true);
			drawText(g, getString(223), screenWidth >> 1, (screenHeight >> 1) + 10, Graphics.BOTTOM | Graphics.HCENTER, true);
			drawText(g, getString(248), 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT, true);
			drawText(g, getString(233), screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT, true);
			redraw = false;
			return;
		} else if (mode == 12) {
			g.drawImage(creditsImage, 0, 0, 0);
			drawText(g, getString(265), screenWidth >> 1, 30, Graphics.TOP | Graphics.HCENTER, true);
			redraw = false;
			return;
		}

		// The map is redrawn only when no box is open or opening, or when mapDirty forces it.
		if (!boxVisible && !boxReady || mapDirty) {
			if (mode == 5) {
				g.setColor(0, 0, 0);
				g.setClip(0, 0, screenWidth, screenHeight);
				g.drawImage(screenImage, 0, 0, 0);
				drawText(g, getString(248), 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT, true);
				drawText(g, getString(269), screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT, true);
				drawUnitStats(g, units[selected][0]);

				// Centres the 18-pixel portraits in six equal columns. For example, width 132
				// gives 22-pixel columns and a margin of 2.
				int portraitMargin = (screenWidth / 6 - 18) >> 1;

				for (int k = 5; k >= 0; k--) {
					g.setClip((k * (screenWidth / 6)) + portraitMargin, screenHeight - 24 - 1 - 10, 18, 24);
					// portraitImage is a strip of 18-pixel-wide portraits; the offset by type picks
					// the one shown through the clip.
					g.drawImage(portraitImage, (k * (screenWidth / 6)) + portraitMargin - (18 * units[k][0]), screenHeight - 24 - 1 - 10, 0);
				}

				g.setClip(0, 0, screenWidth, screenHeight);

				if (mode == 5) {
					drawText(g, getString(268), 4, 69, 0, true);
					drawText(g, getString(267), 55, 70, 0, true);
					drawText(g, String.valueOf(bonus), 36, 69, 0, true);
					drawText(g, String.valueOf(heldCoins[selected]), 115, 70, 0, true);
				}

				g.setColor(0, 0, 0);
				g.drawRect(selected * (screenWidth / 6) + portraitMargin, screenHeight - 24 - 1 - 10, 18, 24);
				redraw = false;
				return;
			} else if (mode == 13) {
				g.drawImage(screenImage, 0, 0, 0);
				drawText(g, getString(248), 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT, true);
				drawUnitStats(g, units[infoUnit][0]);
				redraw = false;
				return;
			}

			g.setClip(0, 0, screenWidth, 120);
			g.setColor(166, 131, 99);
			g.fillRect(0, 0, screenWidth, 120);

			// Layers are drawn at -12 pixels per tile of viewOrigin, plus a 5-pixel left margin.
			backgroundMap.draw(g, -viewOrigin[0] * 12 + 5, -viewOrigin[1] * 12);
			foregroundMap.draw(g, -viewOrigin[0] * 12 + 5, -viewOrigin[1] * 12);

			for (int unit = (playerCount + enemyCount) - 1; unit >= 0; unit--) {
				int col = units[unit][1] - viewOrigin[0];
				int row = units[unit][2] - viewOrigin[1];

				// Units outside the visible tile window are skipped.
				if (col < viewSize[0] && row < viewSize[1] && col >= 0 && row >= 0) {
					int x = (col * 12) + 5;
					int y = row * 12;

					if (unit == movingUnit) {
						x += moveDelta[0];
						y += moveDelta[1];
					}

					// Sprites are positioned by their centre, 6 pixels into the tile.
					sprites[unit].setPosition(x + 6, y + 6);
					sprites[unit].draw(g);

					// A 3 by 3 marker at the top-right of each live player unit shows frame
					// units[unit][9]. The selected unit's marker blinks.
					if (units[unit][5] > 0 && unit < playerCount) {
						g.setClip(x + 12 - 3, y, 3, 3);
						if (unit != selectedUnit || blinkOn)
							g.drawImage(markerImage, x + 12 - ((1 + units[unit][9]) * 3), y, 0);
						g.setClip(0, 0, screenWidth, 120);
					}
				}
			}

			for (int unit = (playerCount + enemyCount) - 1; unit >= 0; unit--) {
				if (units[unit][5] > 0) {
					int col = units[unit][1] - viewOrigin[0];
					int row = units[unit][2] - viewOrigin[1];

					if (col < viewSize[0] && row < viewSize[1] && col >= 0 && row >= 0) {
						int x = col * 12 + 5;
						int y = row * 12;

						if (unit == movingUnit) {
							x += moveDelta[0];
							y += moveDelta[1];
						}

						y -= 4;
						// A health bar that would leave the top of the screen is drawn below the
						// unit instead.
						if (y < 0) {
							y = 9;
						}

						g.setColor(255, 255, 255);
						g.fillRect(x, y, 12, 3);
						g.setColor(0, 0, 0);
						g.drawRect(x, y, 12, 3);

						// The bar length is 11 pixels scaled by health over the type's maximum;
						// for example, 7 of 14 gives 5.
						int barLength = 11 * units[unit][5] / unitStats[units[unit][0]][2];

						if (unit < playerCount) {
							g.setColor(0, 0, 255);
						} else {
							g.setColor(255, 0, 0);
						}

						g.fillRect(x + 1, y + 1, barLength, 2);
					}
				}
			}

			if (explosionSprite.isVisible()) {
				explosionSprite.draw(g);
			}

			if (traps != null && mode != 8) {
				for (int trap = traps.length - 1; trap >= 0; trap--) {
					// Only traps whose reach mask has bit 1, those known to the player side, are
					// drawn, and none are drawn in mode 8.
					if (traps[trap][0] != -1 && (traps[trap][3] & 1) != 0) {
						g.drawImage(trapImage, (traps[trap][0] - viewOrigin[0]) * 12 + 5, (traps[trap][1] - viewOrigin[1]) * 12, 0);
					}
				}
			}

			if (idle) {
				g.setClip((cursorPos[0] - viewOrigin[0]) * 12 + 5, (cursorPos[1] - viewOrigin[1]) * 12, 12, 12);
				int frameShift = 0;
				if (phase == 4 && findTrap(cursorPos[0], cursorPos[1], 3) >= 0) {
					frameShift = 2;
				}
				// The selector image is a horizontal strip of 12-pixel frames picked by phase,
				// shifted two more frames when phase 4 has a trap under the cursor; the clip
				// set above shows just one frame.
				g.drawImage(selectorImage, (cursorPos[0] - viewOrigin[0] - phase - frameShift) * 12 + 5, (cursorPos[1] - viewOrigin[1]) * 12, 0);
				g.setClip(0, 0, screenWidth, 120);
			}

			if (mode == 6) {
				// A number is drawn while its shown flag is set and its damage is positive. It
				// rises by the rise value and shifts sideways by the offset, and if it would go
				// above the top it stays at y 10.
				if (attackParams[6] > 0 && attackParams[0] > 0) {
					int textY = attackParams[2] - attackParams[5];

					if (textY <= 0)
						textY = 10;

					drawText(g, String.valueOf(attackParams[0]), attackParams[1] + attackParams[4] + 5, textY,
						Graphics.BOTTOM | Graphics.LEFT, false);
				}

				if (attackParams[13] > 0 && attackParams[7] > 0) {
					int textY = attackParams[9] - attackParams[12];

					if (textY <= 0)
						textY = 10;

					drawText(g, String.valueOf(attackParams[7]), attackParams[8] + attackParams[11] + 5, textY,
						Graphics.BOTTOM | Graphics.LEFT, false);
				}
			}

			if (showMinimap) {
				g.setColor(0, 0, 0);
				// The minimap is centred on screen at 3 pixels per cell, with a one-pixel frame
				// around it.
				g.drawRect((screenWidth - mapSize[0] * 3 >> 1) - 1, (screenHeight - mapSize[1] * 3 >> 1) - 1, mapSize[0] * 3 + 1, mapSize[1] * 3 + 1);
				minimap.draw(g, screenWidth - mapSize[0] * 3 >> 1, screenHeight - mapSize[1] * 3 >> 1);
				highlightLayer.draw(g, screenWidth - mapSize[0] * 3 >> 1, screenHeight - mapSize[1] * 3 >> 1);
				g.setColor(255, 0, 0);

				for (int unit = (playerCount + enemyCount) - 1; unit >= 0; unit--) {
					// The loop counts down, so enemies are drawn in red first and the colour
					// switches to blue at the last player index.
					if (unit == playerCount - 1) {
						g.setColor(0, 0, 255);
					}

					if (units[unit][5] > 0) {
						g.fillRect((screenWidth - mapSize[0] * 3 >> 1) + units[unit][1] * 3, (screenHeight - mapSize[1] * 3 >> 1) + units[unit][2] * 3, 3, 3);
					}
				}

				g.setColor(0, 0, 0);
				// Rectangles mark the visible window and the cursor cell.
				g.drawRect(((screenWidth - mapSize[0] * 3 >> 1) + viewOrigin[0] * 3) - 1, ((screenHeight - mapSize[1] * 3 >> 1) + viewOrigin[1] * 3) - 1, viewSize[0] * 3 + 1,
					viewSize[1] * 3 + 1);
				g.drawRect((screenWidth - mapSize[0] * 3 >> 1) + cursorPos[0] * 3 - 1, (screenHeight - mapSize[1] * 3 >> 1) + cursorPos[1] * 3 - 1, 4, 4);
			}

			mapDirty = false;
		}

		//Status bar
		if (forceRedraw) {
			paintStatusBar(g);
		}

		// Modes 8, 2 and 3 draw the message box on top.
		if (mode == 8 || mode == 2 || mode == 3) {
			paintList(g);
		}

		redraw = false;
	}

	public void paintList(Graphics g)
	{
		g.setColor(0, 0, 0);
		g.setClip(0, 0, screenWidth, screenHeight);
		// The box layer is drawn every time; text appears only once prepareMenu has grown the box
		// to full size.
		boxLayer.draw(g, boxX, boxY);

		if (boxReady) {
			g.setClip(listX, listY - 1, 105, listHeight);
			int j = listY + listHeight;

			for (int i = 0; i < lines.size(); i++) {
				// Lines are 10 pixels apart and shifted up by boxOffset; the clip hides those
				// outside the list area.
				if (listY + i * 10 - boxOffset <= j) {
					drawText(g, (String)lines.elementAt(i), listX + (boxCentered ? 52 : 0), listY + i * 10 - boxOffset,
						boxCentered ? Graphics.TOP | Graphics.HCENTER : 0, false);
				}
			}

			g.setClip(0, 0, screenWidth, screenHeight);

			if (mode == 2 || mode == 3) {
				// Modes 2 and 3 frame the highlighted row: listIndex for the action menu and
				// optionIndex for the in-game menu.
				g.drawRect(listX, listY + (mode == 2 ? listIndex : optionIndex) * 10 - boxOffset - 2, 104, 11);
			}

			boxVisible = false;

			// Scroll arrows show only on the sides where more text lies.
			if (listMax != 0) {
				if (boxOffset > 0) {
					g.setClip(boxX + 112 - 8, boxY + 8, 8, 4);
					g.drawImage(scrollArrows, boxX + 112, boxY + 8, Graphics.TOP | Graphics.RIGHT);
				}

				if (boxOffset < listMax) {
					g.setClip(boxX + 112 - 8, (boxY + 56) - 4, 8, 4);
					g.drawImage(scrollArrows, boxX + 112, boxY + 56, Graphics.BOTTOM | Graphics.RIGHT);
				}
			}

			if (facing >= 0) {
				// Facing 4 draws the speaker picture at the right end of the box, and other values
				// draw it at the left.
				g.setClip(listX + (facing == 4 ? 86 : 0), boxY - 24, 18, 24);
				g.drawImage(pictureImage, listX + (facing == 4 ? 86 : 0) - (18 * facing), boxY - 24, 0);
			}
		}
	}

	public void paintStatusBar(Graphics g)
	{
		g.setClip(0, 0, screenWidth, screenHeight);
		// The status bar covers y 120 to 130. Each icon is cut from its strip by a clip.
		g.drawImage(statusBar, 0, 120, 0);

		if (cursorInfo[0] >= 0) {
			g.setClip(37, 121, 10, 9);
			g.drawImage(statusIcons, 37, 121, 0);
			g.setClip(0, 0, screenWidth, screenHeight);
			drawText(g, String.valueOf(cursorInfo[0]), 55, 121, Graphics.TOP | Graphics.HCENTER, false);
		}

		if (cursorInfo[1] >= 0) {
			g.setClip(64, 121, 10, 9);
			g.drawImage(statusIcons, 54, 121, 0);
			g.setClip(0, 0, screenWidth, screenHeight);
			drawText(g, String.valueOf(cursorInfo[1]), 78, 121, Graphics.TOP | Graphics.HCENTER, false);
		}

		if (cursorInfo[2] >= 0) {
			g.setClip(83, 121, 11, 9);
			// Type icons are 11 pixels wide and selected by shifting the strip.
			g.drawImage(typeIcons, 83 - cursorInfo[2] * 11, 121, 0);
			g.setClip(0, 0, screenWidth, screenHeight);
		}

		// The menu label is hidden only in mode 1 with no action chosen.
		if (phase != 5 || mode != 1) {
			drawText(g, getString(233), 128, 121, Graphics.TOP | Graphics.RIGHT, false);
		}

		drawText(g, getString(229), 0, 121, Graphics.TOP | Graphics.LEFT, false);
		forceRedraw = false;
	}

	public void update(long elapsed)
	{
		// A key counts as down when held, pressed this tick, or released since the last tick, so
		// short taps are not lost.
		pressedKeys = getHeldKeys();
		pressedKeys |= releasedKeys;
		pressedKeys |= keyPressedState;
		releasedKeys = 0L;

		long key_union = pressedKeys;

		// Keys seen last tick are removed, leaving only new presses. In modes 1, 8, 3 and 2 only
		// the bits in 0x10FEAB are removed, so the directions and digits 2, 4, 6 and 8 keep firing
		// while held. For example, holding 5 reports 0x20 on one tick only.
		if (mode == 1 || mode == 8 || mode == 3 || mode == 2)
			pressedKeys -= pressedKeys & keyBits & 0x10FEABL;
		else
			pressedKeys -= pressedKeys & keyBits;

		keyBits = key_union;
		holdTime += elapsed;
		blinkTimer += elapsed;

		// blinkOn flips every half second; a repaint is requested only when a unit is selected.
		if (blinkTimer > 500L) {
			blinkOn = !blinkOn;
			blinkTimer = 0L;

			if (selectedUnit >= 0)
				redraw = true;
		}

		// The explosion runs to its last frame and is then hidden.
		if (explosionSprite.isVisible()) {
			explosionSprite.update(elapsed);
			if (explosionSprite.isFinished())
				explosionSprite.setVisible(false);
		}

        // Each mode has exactly one handler per tick; modes 10 and 11 have none.
        switch (mode) {
			case 4:
				nextScriptLine();
				break;

			case 12:
				handleConfirm();
				break;

			case 13:
				handleDismiss();
				break;

			case 1:
				handleInput();
				break;

			case 7:
				updateEnemyTurn();
				break;

			case 5:
				handleUpgradeInput();
				break;

			case 0:
				advanceScript();
				break;

			case 8:
				handleScroll();
				break;

			case 2:
				handleActionMenu();
				break;

			case 3:
				handleOptionMenu();
				break;

			case 14:
				advanceTransition();
				break;

			case 15:
				handleEndTurnPrompt();
				break;

			case 6:
				updateCombat(elapsed);
				break;
		}
	}

	public void setMode(int mode) {
		// Leaving a box mode marks the box as not ready, so the next box grows again from small.
		if (this.mode == 8 || this.mode == 3 || this.mode == 2)
			boxReady = false;

		if (mode == 2) {
			// During the enemy turn, both the action menu and the map mode lead to mode 7.
			if (turnSide == 1) {
				setMode(7);
				return;
			} else {
				// The previous selection gets its done marker if its flags show nothing left.
				if (selectedUnit >= 0 && units[selectedUnit][3] <= 32)
					units[selectedUnit][9] = 1;

				selectedUnit = findUnitAtCursor(turnSide);

				// A unit gets move bit 0 back when it has move points, lacks the bit, has not
				// acted, and has at least one reachable cell.
				if (selectedUnit >= 0 && units[selectedUnit][4] > 0 && (units[selectedUnit][3] & 1) == 0 && units[selectedUnit][10] == 0) {
					prepareMoves(selectedUnit);

					if (reachCount > 0) {
						units[selectedUnit][9] = 0;
						units[selectedUnit][3]++;
					}
				}

				// Flags of 32 or less mean no action is left, so the map mode returns without a
				// menu.
				if (selectedUnit < 0 || units[selectedUnit][3] <= 32) {
					if (selectedUnit >= 0)
						units[selectedUnit][9] = 1;

					phase = 5;
					selectedUnit = -1;
					markActionCells();
					setMode(1);
					return;
				} else {
					int actions = 0;
					actionMask = 0;
					int flag1 = 1;

					// Bits 1 to 4 count only when the unit has a target or a placeable cell for
					// that action; bit 0 needs nothing more.
					for (int i = 0; i <= 4; i++) {
						int flag2;

						if (i == 1 && (units[selectedUnit][3] & 2) != 0) {
							phase = 1;
							findTargets(false);
							flag2 = targetCount > 0 ? 1 : 0;
						} else if (i == 2 && (units[selectedUnit][3] & 4) != 0) {
							phase = 2;
							findTargets(true);
							flag2 = targetCount > 0 ? 1 : 0;
						} else if (i == 3 && (units[selectedUnit][3] & 8) != 0) {
							phase = 3;
							findTargets(true);
							flag2 = targetCount > 0 ? 1 : 0;
						} else if (i == 4 && (units[selectedUnit][3] & 0x10) != 0) {
							phase = 4;
							markTrapCells();
							flag2 = targetCount > 0 ? 1 : 0;
						} else {
							flag2 = 1;
						}

						if ((units[selectedUnit][3] & 1 << i) != 0 && flag2 != 0) {
							actionMask |= 1 << i;
							actions++;
						}
					}

					if (actions <= 0) {
						units[selectedUnit][9] = 1;
						selectedUnit = -1;
						phase = 5;
						markActionCells();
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

						markActionCells();

						// With one action there is no menu: the map mode starts in that phase,
						// with the cursor on the first target for phases 1 to 3.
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

							// Builds a menu of string ids 203 + action in style 2, then sets
							// listIndex to the row of the current phase.
							openMessage(-1, -1, 2, menuIDs, false, true);
							int target = 203 + phase;

							for (listIndex = 0; listIndex < messageIds.length && messageIds[listIndex] != target; listIndex++) ;
						}
					}
				}
			}
		} else if (mode == 3) {
			// The in-game menu lists string ids 258 to 263 in style 3. infoUnit is the player unit
			// under the cursor, used by the unit info entry.
			int[] menuItems = new int[6];

			for (int i = 0; i <= 5; i++) {
				menuItems[i] = 258 + i;
			}

			openMessage(-1, -1, 3, menuItems, false, true);
			infoUnit = findUnitAtCursor((byte)0);
			optionIndex = 0;
		} else if (mode == 10) {
			returnToMenu();
			return;
		} else if (mode == 11) {
			return;
		} else if (mode == 5) {
			// The upgrade screen starts on the first live slot. Coming from any mode other than
			// 15, each live slot gets one point for itself and one point for the pool.
			selected = 0;

			while (units[selected][5] <= 0)
				selected++;

			if (this.mode != 15) {
				for (int i = 5; i >= 0; i--)
					if (units[i][5] > 0) {
						heldCoins[i]++;
						bonus++;
					}
			}

			// Points spent and upgrades bought are reset, so back undoes only what is bought from
			// here on.
			poolPointsSpent = 0;
			slotPointsSpent = 0;
			upgradesBought[0] = 0;
			upgradesBought[1] = 0;
			upgradesBought[2] = 0;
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
			if (combatPhase == 1)
				queuePosition = 0;

			// Combat phases 2 to 4 each play one animation and start with sound 235.
			if (combatPhase == 4 || combatPhase == 3 || combatPhase == 2) {
				queuePosition = 0;
				playSound(1, 235, 1, false, 99);
			}
		} else if (mode == 14) {
			transitionReady = false;
			transitionStep = 0;
		} else if (mode == 12) {
			// Mode 12 ends the campaign: the save is deleted and the units and slot stats are
			// reset.
			try {
				RecordStore.deleteRecordStore("TheFall");
			} catch (RecordStoreException e) { }

			refreshUnits();
			loadSlotStats();
		}

		// The new mode is stored after its entry work, since that work reads the old mode.
		this.mode = mode;
		forceRedraw = true;
		redraw = true;
	}

	public void selectOption() {
// Executes the menu entry selected by optionIndex
		switch (optionIndex) {
		   case 0:
		   setMode(1);
		   break;
		   case 1:
		   endTurn();
		   break;
		   case 2:
		   setMode(0);
		   scriptLine=0;
		   break;
		   case 3:
		   setMode(13);
		   break;
		   case 4:
		   // The box's style 14 becomes the mode when it is closed, so transition 3 then reloads
		   // the level.
		   transitionType=3;
		   openMessage(-1,-1,14,new int[] {264},true,true);
		   break;
		   case 5:
		   // A successful save opens a box whose style 10 returns to the main menu when closed; a
		   // failed save restarts the level as option 4 does.
		   if (saveGame()) {
		   openMessage(-1,-1,10,new int[] {240},true,true);
		   } else {
		   transitionType=3;
		   openMessage(-1,-1,14,new int[] {241},true,true);
		   }
	       break;
	       default:
		   break;
		} //END OF SWITCH
	} //END OF selectOption()




//ENCODES OFFSET (position relative from a unit)
   public int encodeOffset(byte ox,byte oy) {
      // Offsets are measured from reachUnit's tile and kept as bytes.
      byte dx=(byte)(ox-units[reachUnit][1]);
      byte dy=(byte)(oy-units[reachUnit][2]);

      // Cells outside the Manhattan diamond of radius reachRange have no index in the reach
      // tables.
      if (Math.abs(dx)+Math.abs(dy)>reachRange) return -1;
      return offsetIndex(dx,dy,(byte)reachRange);
   }

// Index of the offset (dx,dy) in the reach tables of a diamond of radius range; the inverse of
// decodeOffset.
   public static int offsetIndex(byte dx,byte dy,byte range) {
      // Worked example with range 2, where each panel holds 3 cells: (1,1) is panel 2, col 1, row
      // 1, giving 2*3 + 1 + 2 = 9, and (-1,0) is panel 0, col 1, row 0, giving 1.
      if (dx==0&&dy==0) return 0;
      int panel,col,row;
      // The four panels rotate the quadrants so that col counts outward from the unit and row
      // counts across; row r holds range - r cells.
      if (dx<0&&dy<=0) {panel=0;col=-dx;row=-dy;}
      else if (dx>=0&&dy<0) {panel=1;col=-dy;row=dx;}
      else if (dx>0) {panel=2;col=dx;row=dy;}
      else {panel=3;col=dy;row=-dx;}
      int index=panel*((range*range+range)>>1)+col;
      for(int r=0;r<row;r++) index+=range-r;
      return index;
   }

//DECODES OFFSET (numeric encoded relative coords from a unit)
   public byte[] absoluteOffset(int index,byte range) {
      byte[] offset=decodeOffset(index,range);
      offset[0]+=units[reachUnit][1];
      offset[1]+=units[reachUnit][2];
      return offset;
   }

//DECODES OFFSET ENCODED VALUE RELATIVE FROM A POINT OF REFERENCE
   public byte[] decodeOffset(int index,byte range) {
// Index 0 is the origin; the rest is split into four quadrants of (range*range+range)/2 cells each
      byte[] coords={0,0};
      if (index==0) return coords;
      // For example, index 9 with range 2: panel (9-1)/3 = 2 leaves 3, row 0 holds 2 cells, so 1
      // remains in row 1, giving (1,1).
      int step=(range*range+range)>>1;
      int panel=(index-1)/step;
      index-=panel*step;
      
      int cnt2;
      for(cnt2=0;index>range-cnt2;
      cnt2++) {
         index-=range-cnt2;
      }

      coords[0]=(byte)(index);
      coords[1]=(byte)(cnt2);

      // Panels 1 and 3 store x and y swapped, so they are swapped back after the signs are
      // applied.
      boolean swap=false;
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
      reachRange=units[index][4];
      reachUnit=index;
      reachCount=0;
      // One cell for the unit plus four panels of (r*r + r)/2 cells; for example, range 3 gives 25
      // entries.
      int size=((reachRange*reachRange+reachRange)<<1)+1;
      reachCosts=new byte[size];
      reachParents=new int[size];
      for(int u=size-1;u>=0;u--) {
         reachCosts[u]=-1;
         reachParents[u]=-1;
      }
      // The unit's own cell costs 0 and is the parent of the first four steps.
      reachCosts[0]=0;
// Flood-fill the reachable cells, starting from the four neighbours of the unit
      floodFrom((byte)reachRange,(byte)(-1),(byte)0,0);
      floodFrom((byte)reachRange,(byte)(1),(byte)0,0);
      floodFrom((byte)reachRange,(byte)0,(byte)(-1),0);
      floodFrom((byte)reachRange,(byte)0,(byte)(1),0);
   }

   public void floodFrom(byte moves,byte dx,byte dy,int from) {

      // Recursive relaxation: a cell is taken when first reached or reached more cheaply, and then
      // its four neighbours are tried with the moves left.
      byte x=(byte)(dx+units[reachUnit][1]);
      byte y=(byte)(dy+units[reachUnit][2]);

      //Stay inside the map
      if (x<0 || y<0 || x>=mapSize[0] || y>=mapSize[1]) return;

      // Cells that already hold a trap of the moving side cannot be entered.
      if (findTrap(x,y,(byte)(turnSide+1))>=0) return;

      // Cells held by the other side block movement, while cells of the own side can be passed.
      if (isTileOccupied(x,y,(byte)(turnSide==0?2:1),(byte)-1)) return;
      

//Compute move cost
      int terrain=tileToTerrain(backgroundMap.getCell(x,y));
      // Column 0 of terrainTable is the move cost of the terrain; zero means impassable.
      byte moveCost=terrainTable[terrain][0];
      if (moveCost==0) return;

      // A negative cost uses up all remaining moves when at least its magnitude is left. For
      // example, cost -3 with 5 moves left costs 5 and ends there, and with 2 moves left the cell
      // is refused.
      if (moveCost<0) {
         if (moves+moveCost>=0) moveCost=moves;
         else return;
      }

      byte movesLeft=(byte)(moves-moveCost);
   
      int index;
      if (movesLeft<0) return;

//Index of this cell in the reach tables
      index=offsetIndex(dx,dy,units[reachUnit][4]);
//Compare table
      if ((reachCosts[index]<0) || (reachCosts[index]>moveCost+reachCosts[from])) {
         // reachCount counts each newly reached cell that has no unit of side 1 on it, and only
         // the first time it is reached.
         if (reachCosts[index]<0 && !isTileOccupied(x,y,(byte)1,(byte)-1)) reachCount++;
         // The stored cost is the parent's cost plus this cell's, so reachCosts holds route
         // totals.
         reachCosts[index]=(byte)(moveCost+reachCosts[from]);
         reachParents[index]=from;
      } else return; //Not a cheaper path

      // With no moves left, the route ends on this cell.
      if (movesLeft==0) return;
      floodFrom(movesLeft,(byte)(dx-1),dy,index);
      floodFrom(movesLeft,(byte)(dx+1),dy,index);
      floodFrom(movesLeft,dx,(byte)(dy-1),index);
      floodFrom(movesLeft,dx,(byte)(dy+1),index);
   }
   
   public void markTrapCells() {
      // All cells are dimmed first. Each of the four neighbours that qualifies is then lit and
      // counted in targetCount.
      fillLayers(false);
      targetCount=0;
      byte x=units[selectedUnit][1];
      byte y=units[selectedUnit][2];

      for(byte f=(byte)(-1);f<=1;f+=2) {
         if (x+f>=0&&x+f<mapSize[0]) {
            int i=tileToTerrain(backgroundMap.getCell(x+f,y));
            // Column 2 of terrainTable marks terrain that accepts a placement; such a cell counts
            // only when it is free and field 6 of the unit is above zero, unless findTrap
            // with 3 finds something there.
            if (terrainTable[i][2]==1&&!isTileOccupied((byte)(x+f),y,(byte)0,(byte)-1) && units[selectedUnit][6]>0 || findTrap((byte)(x+f),y,3)>=0) {
               foregroundMap.setCell(x+f,y,0);
               highlightLayer.setCell(x+f,y,0);
               targetCount++;
            }
         }
         if (y+f>=0&&y+f<mapSize[1]) {
            int i=tileToTerrain(backgroundMap.getCell(x,y+f));
            if (terrainTable[i][2]==1&&!isTileOccupied(x,(byte)(y+f),(byte)0,(byte)-1)&&units[selectedUnit][6]>0 || findTrap(x,(byte)(y+f),3)>=0) {
               foregroundMap.setCell(x,y+f,0);
               highlightLayer.setCell(x,y+f,0);
               targetCount++;
            }
         }
      }
   }

   public boolean isTargetable(int u) {
      // Dead units never count. In phase 2 units at full health are skipped, and in phase 3 units
      // whose column 6 is at its maximum.
      if (units[u][5]<=0) return false;

      if (phase==3&&units[u][6]>=unitStats[units[u][0]][3]) return false;
      if (phase==2&&units[u][5]>=unitStats[units[u][0]][2]) return false;

      // Distance is Manhattan and must lie within the selected unit's type range; for example, a
      // range of 2 to 4 excludes adjacent units.
      int dist=Math.abs(units[u][1]-units[selectedUnit][1])+Math.abs(units[u][2]-units[selectedUnit][2]);

      if (dist<unitStats[units[selectedUnit][0]][4]||dist>unitStats[units[selectedUnit][0]][5]) return false;
      return true;
   }

   public void findTargets(boolean ownSide) {
      byte tempSide;
      targets=null;
      targetCount=0;
      int N=0;

//Count the targetable units of the chosen side
      tempSide=(byte)(ownSide?turnSide:turnSide==0?1:0);
      // ownSide picks the side in play, otherwise the other one. Player rows are 0 to playerCount
      // - 1 and enemy rows follow.
      byte u1=tempSide==0?0:playerCount;
      int u2=tempSide==0?playerCount:(playerCount+enemyCount);
      
      for(int x=u1;x<u2;x++) {
        if (isTargetable(x)) N++;
      }

      targets=new byte[N];

      // The second pass keeps a slot for every unit that passed isTargetable and stores -1 when
      // the line is blocked, so targets.length can exceed targetCount.
      int slot=0;

      for(int x=u1;x<u2;x++) {
         if (isTargetable(x)) {
            boolean b=traceLine(units[selectedUnit][1],units[selectedUnit][2],units[x][1],units[x][2],false);
            targets[slot]=b?(byte)x:(byte)-1;
            if (b) targetCount++;
            slot++;
         }
      }
   }

//CLEAN UP AND FILL
   public void markTargets() {
      // Everything is dimmed, then each target's cell is lit.
      fillLayers(false);
      for(int i=0;i<targets.length;i++) {
         if (targets[i]>=0) {
            foregroundMap.setCell(units[targets[i]][1],units[targets[i]][2],0);
            highlightLayer.setCell(units[targets[i]][1],units[targets[i]][2],0);
         }
      }
   }

// Traces lines from (x,y) to every cell on the diamond of radius range, clamped to the map
   public void highlightRange(int range,int x,int y) {
   for(int i=range;i>=0;i--) {
      int right = x+i<mapSize[0]?x+i:mapSize[0]-1;
      // For each i the lines end at (x ± i, y ± (range - i)), one point of the diamond edge per
      // quadrant. When i is 0 only the two vertical ones are traced.
      traceLine(x,y,right,y+range-i<mapSize[1]?y+range-i:mapSize[1]-1,true);
      traceLine(x,y,right,y-(range-i)>=0?y-(range-i):0,true);
      if (i>0) {
         int left = x-i>=0?x-i:0;
         traceLine(x,y,left,y+range-i<mapSize[1]?y+range-i:mapSize[1]-1,true);
         traceLine(x,y,left,y-(range-i)>=0?y-(range-i):0,true);
      }
   }
   }

   public void markRange() {
      int index;
      // Outside a player selection, the unit under the cursor of either side is used.
      index=((selectedUnit < 0 || selectedUnit >= playerCount))?(findUnitAtCursor((byte) 2)):selectedUnit;
      if (index<0) return;
      highlightRange(unitStats[units[index][0]][5],units[index][1], units[index][2]);
      // Tracing range - 1 as well lights cells the outer lines pass by.
      highlightRange(unitStats[units[index][0]][5] - 1,units[index][1], units[index][2]);
      byte u=units[index][1];
      byte od=units[index][2];

// Unmark the adjacent cells when the minimum range is above one
      if (unitStats[units[index][0]][4]>1) {
         for(byte f=-1;f<=1;f+=2) {
            if (u+f>=0&&u+f<mapSize[0]) {
               int v=foregroundMap.getCell(u+f,od);
               // Lit values (2 and above) lose 2, which drops the cell back below the lit
               // threshold.
               v-=v>=2?2:0;
               foregroundMap.setCell(u+f,od,v);
               highlightLayer.setCell(u+f,od,v);
            }
            if (od+f>=0&&od+f<mapSize[1]) {
               int v=foregroundMap.getCell(u,od+f);
               v-=v>=2?2:0;
               foregroundMap.setCell(u,od+f,v);
               highlightLayer.setCell(u,od+f,v);
            }
         }
      }
      
   }

// Bresenham walk from the start to the end cell; false when a blocking tile is crossed
   public boolean traceLine(int startX,int startY,int endX,int endY,boolean mark) {
      int dx,dy,dx2,dy2;
      int x,y;
      dx=(endX-startX);
      dy=(endY-startY);
      dx2=dx<0?(-1):1;
      dy2=dy<0?(-1):1;
      int absx=Math.abs(dx)<<1;
      int absy=Math.abs(dy)<<1;
      x=startX;
      y=startY;
      
      // Steps along the longer axis and moves along the other when the error term becomes
      // non-negative. For example, (0,0) to (3,1) visits (1,0), (2,1) and (3,1).
      if (absx>absy) {
         int p=absy-(absx>>1);
         //PRIMARY VECTOR DELTA ALONG X DIRECTION
         while (x!=endX) {
            if (p>=0) {y+=dy2;p-=absx;}
            x+=dx2;
            p+=absy;
            int v=tileToTerrain(backgroundMap.getCell(x,y));
            // Column 3 of terrainTable marks terrain that blocks the line; the start cell is never
            // tested, but the end cell is.
            if (terrainTable[v][3]==1) return false;
            if (mark) {
                v=foregroundMap.getCell(x,y);
                // Marking adds 2 only to values below 2, so a cell crossed by several lines is lit
                // once.
                v+=v<2?2:0;
                foregroundMap.setCell(x,y,v);
                highlightLayer.setCell(x,y,v);
            }
         }
      } else {
         int p=absx-(absy>>1);
         //PRIMARY VECTOR DELTA ALONG Y DIRECTION
         while (y!=endY) {
            if (p>=0) {x+=dx2;p-=absy;}
            y+=dy2;
            p+=absx;
            int v=tileToTerrain(backgroundMap.getCell(x,y));
            if (terrainTable[v][3]==1) return false;
            if (mark) {
               v=foregroundMap.getCell(x,y);
               v+=v<2?2:0;
               foregroundMap.setCell(x,y,v);
               highlightLayer.setCell(x,y,v);
            }
         }
      }
      return true;
   }

   public void clearLayers() {
      for(int o=mapSize[1]-1;o>=0;o--) {
         for(int p=mapSize[0]-1;p>=0;p--) {
            foregroundMap.setCell(p,o,0);
            highlightLayer.setCell(p,o,0);
         }
      }
   }
   
   public void fillLayers(boolean onlyUnreached) {
      for(int o=mapSize[1]-1;o>=0;o--) {
         for(int p=mapSize[0]-1;p>=0;p--) {
         int index;
         // With onlyUnreached, cells with no index in the reach tables or no route get value 1;
         // the others keep their value.
         if (!onlyUnreached || (index=encodeOffset((byte)p,(byte)o))<0 || reachCosts[index]<0) {
            foregroundMap.setCell(p,o,1);
            highlightLayer.setCell(p,o,1);
         }
         }
      }
   }//END OF fillLayers(boolean)

   public void markActionCells() {
      targetCount=0;
      targets=null;
      clearLayers();
      if (phase==0) {
         // Move data is recomputed only when it belongs to another unit or the unit's move points
         // have changed since.
         if (reachUnit!=selectedUnit||reachRange!=units[selectedUnit][4]) prepareMoves(selectedUnit); //PREPARING MOVES IF NOT DONE
         if (reachCount>0) {
            fillLayers(true);         
         } else {
            // With no reachable cell, the move bit is dropped and the action menu opens again.
            if ((units[selectedUnit][3]&1)!=0) units[selectedUnit][3]--;
            setMode(2);
         }
      } else if (phase==1) {
         findTargets(false);
         markTargets();
      } else if (phase==3||phase==2) {
         findTargets(true);
         markTargets();
      } else if (phase==4) {
         markTrapCells();
      }
   }

   public void runAction() {
      // Phase 5 opens the action menu for the unit under the cursor; the other phases carry out
      // the chosen action at the cursor.
      if (phase==5) {
         setMode(2);
      } else if (phase==0) selectTarget();
       else if (phase==1) {
         attackTarget();
       } else if (phase==2) healUnit();
       else if (phase==3) sabotageTarget();
       else if (phase==4) placeTrap();


   }


   // Each AI unit keeps a stack of steps; the top one is run here.
   public void runAiStep() {
      // Steps are kept as a stack, so a case that pushes several steps pushes the last one first.
      // Pushing the popped action back and then decrementing aiUnit leaves this unit waiting
      // and moves on to the next lower enemy index.
      byte[] action = (byte[]) this.actionStacks[this.aiUnit].pop();
      // Step formats: 0 {x, y, stop beside it} moves; 1 and 9 plan attacks; 2 plans support; 3 and
      // 5 approach a unit; 4 heals it; 6 refills its column 6; 7 looks for a trap; 8 attacks; 10
      // removes a trap.
      switch (action[0]) {
         case 0: {
            this.movingUnit = this.aiUnit + this.playerCount;
            this.pathStep = 0;
            // Negative-cost cells cost the unit's move points, player units block (side 1), and
            // with the stop flag the route ends next to the goal.
            short[] route = this.findPath(this.units[this.movingUnit][1], this.units[this.movingUnit][2], action[1],
                  action[2], this.units[this.movingUnit][4], 1, action[3] == 1, false);
            if (route != null) {
               int steps = 0;
               // For the first cell's cost, a negative cost takes all remaining points when enough
               // remain, and otherwise one more than remains, so the loop below stops.
               int terrain = this.tileToTerrain(
                     this.backgroundMap.getCell(route[steps] % this.mapSize[0], route[steps] / this.mapSize[0]));
               int cost = this.terrainTable[terrain][0];
               if (cost < 0) {
                  if (this.units[this.movingUnit][4] >= -cost) {
                     cost = this.units[this.movingUnit][4];
                  } else {
                     cost = this.units[this.movingUnit][4] + 1;
                  }
               }

               // Spend move points along the route as far as they reach.
               while (this.units[this.movingUnit][4] - cost >= 0 && steps < route.length) {
                  // Cells are counted while points last. For example, 4 points over costs 1, 2 and
                  // 2 pass two cells and leave 1.
                  this.units[this.movingUnit][4] -= cost;
                  ++steps;
                  if (steps < route.length) {
                     int nextTerrain = this.tileToTerrain(
                           this.backgroundMap.getCell(route[steps] % this.mapSize[0], route[steps] / this.mapSize[0]));
                     cost = this.terrainTable[nextTerrain][0];
                     if (cost < 0) {
                        if (this.units[this.movingUnit][4] >= -cost) {
                           cost = this.units[this.movingUnit][4];
                           continue;
                        }
                        cost = this.units[this.movingUnit][4] + 1;
                     }
                  }
               }

               // Back off while the last tile reached is occupied.
               for (; steps >= 1 && this.isTileOccupied((byte) (route[steps - 1] % this.mapSize[0]),
                     (byte) (route[steps - 1] / this.mapSize[0]), (byte) 0, (byte) -1); --steps) {
               }

               // path[0] is the current tile and the reached cells follow it; mode 6 with
               // combatPhase 0 walks them.
               this.path = new byte[steps + 1][2];

               for (int step = steps - 1; step >= 0; --step) {
                  this.path[step + 1][0] = (byte) (route[step] % this.mapSize[0]);
                  this.path[step + 1][1] = (byte) (route[step] / this.mapSize[0]);
               }

               this.path[0][0] = this.units[this.aiUnit + this.playerCount][1];
               this.path[0][1] = this.units[this.aiUnit + this.playerCount][2];
               this.combatPhase = 0;
               this.setMode(6);
            }
            break;
         }
         case 1: {
            // With column 6 at zero, the unit goes back to the enemy centre.
            if (this.units[this.aiUnit + this.playerCount][6] == 0) {
               byte[] retreat = new byte[] { 0, (byte) this.centers[1][0], (byte) this.centers[1][1], 0 };
               this.actionStacks[this.aiUnit].push(retreat);
               return;
            }

            if (action[1] < 0) {
               // A missing or dead target is replaced by pickNearestTarget, which also resets and
               // fills attackCounts.
               action[1] = this.pickNearestTarget(this.aiUnit);
            }

            if (action[1] >= 0 && this.units[action[1]][5] <= 0) {
               action[1] = this.pickNearestTarget(this.aiUnit);
            }

            if (action[1] < 0) {
               return;
            }

            byte[] step = null;
            byte[] destination = this.pickAttackTile(this.aiUnit, action[1]);
            if (this.aiMode == 2 && this.attackCounts[this.aiUnit] != 3
                  || this.aiMode == 3 && (this.attackCounts[this.aiUnit] & 1) == 0
                  || this.aiMode == 4 && (this.attackCounts[this.aiUnit] & 2) == 0) {
               this.actionStacks[this.aiUnit].push(action);
               --this.aiUnit;
               return;
            }

            // No tile to attack from was found. The unit advances toward centers[1][3..4] when that
            // point is set (>= 0), otherwise toward the target's own tile.
            if (destination == null) {
               this.advancing = true;
               if (this.centers[1][3] >= 0) {
                  step = new byte[] { 0, (byte) this.centers[1][3], (byte) this.centers[1][4], 0 };
                  this.actionStacks[this.aiUnit].push(step);
                  break;
               }
               step = new byte[] { 0, this.units[action[1]][1], this.units[action[1]][2], 0 };
               this.actionStacks[this.aiUnit].push(step);
               break;
            }

            this.advancing = false;
            // Steps are pushed so that the move runs before the attack (step 8).
            step = new byte[] { 8, action[1] };
            this.actionStacks[this.aiUnit].push(step);
            step = new byte[] { 0, destination[0], destination[1], 0 };
            this.actionStacks[this.aiUnit].push(step);
            break;
         }
         case 2: {
            byte best = -1;
            int bestMissing = -1;
            int bestDistance = -1;
            int nextAction = 0;

            // Among the other live enemies, looks for the one missing most health (next step 3)
            // and the nearest one whose column 6 is low: 5 or less for non-zero types, 1 or less
            // for type 0 (next step 5). A later match of the second kind overrides the first.
            for (byte other = this.playerCount; other < this.playerCount + this.enemyCount; ++other) {
               if (this.units[other][5] > 0 && other != this.aiUnit + this.playerCount) {
                  byte type = this.units[other][0];
                  int missing = this.unitStats[type][2] - this.units[other][5];
                  if (this.units[other][5] < this.unitStats[type][2] && (bestMissing == -1 || missing > bestMissing)) {
                     best = other;
                     bestMissing = missing;
                     nextAction = 3;
                  }

                  int distance = Math.abs(this.units[other][1] - this.units[this.aiUnit + this.playerCount][1])
                        + Math.abs(this.units[other][2] - this.units[this.aiUnit + this.playerCount][2]);
                  if ((bestDistance == -1 || bestDistance >= distance) && bestMissing < 20
                        && (type != 0 && this.units[other][6] <= 5 && this.units[other][6] >= 0
                              || type == 0 && this.units[other][6] <= 1)) {
                     best = other;
                     bestDistance = distance;
                     if (type == 0) {
                        // A type 0 pick sets the best distance to 0, so only a unit at distance 0
                        // can replace it.
                        bestDistance = 0;
                     }

                     nextAction = 5;
                  }
               }
            }

            if (best != -1) {
               byte[] step = new byte[] { (byte) nextAction, best };
               this.actionStacks[this.aiUnit].push(step);
               break;
            }

            // With nothing to do, the unit waits for a later pass in pass 0 and otherwise returns
            // to the enemy centre.
            if (this.aiMode == 0) {
               this.actionStacks[this.aiUnit].push(action);
               --this.aiUnit;
               break;
            }

            this.advancing = false;
            byte[] retreat = new byte[] { 0, (byte) this.centers[1][0], (byte) this.centers[1][1], 0 };
            this.actionStacks[this.aiUnit].push(retreat);
            break;
         }
         case 3: {
            // The approach step stops next to the target (flag 1), and the heal follows it.
            byte[] step = new byte[] { 4, action[1] };
            this.actionStacks[this.aiUnit].push(step);
            this.advancing = false;
            step = new byte[] { 0, this.units[action[1]][1], this.units[action[1]][2], 1 };
            this.actionStacks[this.aiUnit].push(step);
            break;
         }
         case 4: {
            int distance = Math.abs(this.units[this.aiUnit + this.playerCount][1] - this.units[action[1]][1])
                  + Math.abs(this.units[this.aiUnit + this.playerCount][2] - this.units[action[1]][2]);
            // Acts only when the target is within the unit type's range. Otherwise nothing is
            // pushed and the stack may be left empty.
            if (distance >= this.unitStats[this.units[this.aiUnit + this.playerCount][0]][4]
                  && distance <= this.unitStats[this.units[this.aiUnit + this.playerCount][0]][5]) {
               // Heal the target by 35% of its maximum.
               this.units[action[1]][5] += 35 * this.unitStats[this.units[action[1]][0]][2] / 100;
               if (this.units[action[1]][5] > this.unitStats[this.units[action[1]][0]][2]) {
                  this.units[action[1]][5] = this.unitStats[this.units[action[1]][0]][2];
               }

               int facing = this.directionTo(this.units[this.aiUnit + this.playerCount][1],
                     this.units[this.aiUnit + this.playerCount][2], this.units[action[1]][1], this.units[action[1]][2]);
               this.clearAnimationQueue();
               // Animation sequences come in groups of five per facing: 1 walks, 2 acts, 3 is hit
               // and 4 dies, so 2 + facing * 5 plays the acting one.
               this.queueAnimation((byte) (this.aiUnit + this.playerCount), (byte) (2 + facing * 5));
               this.advancing = false;
               byte[] retreat = new byte[] { 0, (byte) this.centers[1][0], (byte) this.centers[1][1], 0 };
               this.actionStacks[this.aiUnit].push(retreat);
               // Combat phase 4 only plays the queued animation; the enemy turn then continues.
               this.startCombatPhase(4);
            }
            break;
         }
         case 5: {
            byte[] step = new byte[] { 6, action[1] };
            this.actionStacks[this.aiUnit].push(step);
            this.advancing = false;
            step = new byte[] { 0, this.units[action[1]][1], this.units[action[1]][2], 1 };
            this.actionStacks[this.aiUnit].push(step);
            break;
         }
         case 6: {
            int distance = Math.abs(this.units[this.aiUnit + this.playerCount][1] - this.units[action[1]][1])
                  + Math.abs(this.units[this.aiUnit + this.playerCount][2] - this.units[action[1]][2]);
            if (distance >= this.unitStats[this.units[this.aiUnit + this.playerCount][0]][4]
                  && distance <= this.unitStats[this.units[this.aiUnit + this.playerCount][0]][5]) {
               // Column 6 is refilled to the type's maximum.
               this.units[action[1]][6] = this.unitStats[this.units[action[1]][0]][3];
               this.advancing = false;
               int facing = this.directionTo(this.units[this.aiUnit + this.playerCount][1],
                     this.units[this.aiUnit + this.playerCount][2], this.units[action[1]][1], this.units[action[1]][2]);
               this.clearAnimationQueue();
               this.queueAnimation((byte) (this.aiUnit + this.playerCount), (byte) (2 + facing * 5));
               byte[] retreat = new byte[] { 0, (byte) this.centers[1][0], (byte) this.centers[1][1], 0 };
               this.actionStacks[this.aiUnit].push(retreat);
               this.startCombatPhase(3);
            }
            break;
         }
         case 7: {
            // Case 7 looks for an enemy-side trap (mask bit 2) on the way from centers[1].
            // If the unit is already next to it, it takes it; otherwise it moves onto it first.
            int trap = this.findTrapOnRoute(this.aiUnit + this.playerCount);
            if (trap >= 0) {
               if (Math.abs(this.traps[trap][0] - this.units[this.aiUnit + this.playerCount][1])
                     + Math.abs(this.traps[trap][1] - this.units[this.aiUnit + this.playerCount][2]) == 1) {
                  byte[] step = new byte[] { 10, (byte) trap };
                  this.actionStacks[this.aiUnit].push(step);
                  break;
               }
               byte[] step = new byte[] { 0, this.traps[trap][0], this.traps[trap][1], 1 };
               this.actionStacks[this.aiUnit].push(step);
               break;
            }

            this.advancing = false;
            byte[] retreat = new byte[] { 0, (byte) this.centers[1][0], (byte) this.centers[1][1], 0 };
            this.actionStacks[this.aiUnit].push(retreat);
            break;
         }
         case 8:
            // checkEndOfLevel may open the level-end message instead of starting the animation.
            this.attackUnit((byte) (this.aiUnit + this.playerCount), action[1]);
            if (!this.checkEndOfLevel()) {
               this.startCombatPhase(1);
            }
            break;
         case 9: {
            // Plan for type 0 units: attack a target already in range with a clear line, else move
            // to a tile from which any player can be hit, else advance to the waypoint or the
            // player centre.
            if (this.units[this.aiUnit + this.playerCount][6] == 0) {
               byte[] retreat = new byte[] { 0, (byte) this.centers[1][0], (byte) this.centers[1][1], 0 };
               this.actionStacks[this.aiUnit].push(retreat);
               return;
            }

            if (action[1] < 0) {
               action[1] = this.findTargetInRange(this.aiUnit);
            }

            if (action[1] >= 0 && this.units[action[1]][5] <= 0) {
               action[1] = this.findTargetInRange(this.aiUnit);
            }

            if (this.aiMode == 2 && this.attackCounts[this.aiUnit] != 3
                  || this.aiMode == 3 && (this.attackCounts[this.aiUnit] & 1) == 0
                  || this.aiMode == 4 && (this.attackCounts[this.aiUnit] & 2) == 0) {
               this.actionStacks[this.aiUnit].push(action);
               --this.aiUnit;
               return;
            }

            if (action[1] >= 0) {
               this.advancing = false;
               byte[] attack = new byte[] { 8, action[1] };
               this.actionStacks[this.aiUnit].push(attack);
               break;
            }

            byte[] step = null;
            // With -1, pickAttackTile accepts any tile from which some player unit can be hit.
            byte[] destination = this.pickAttackTile(this.aiUnit, (byte) -1);
            if (destination != null) {
               step = new byte[] { 0, destination[0], destination[1], 0 };
               this.actionStacks[this.aiUnit].push(step);
               this.advancing = false;
               break;
            }

            this.advancing = true;
            if (this.centers[1][3] >= 0) {
               step = new byte[] { 0, (byte) this.centers[1][3], (byte) this.centers[1][4], 0 };
               this.actionStacks[this.aiUnit].push(step);
               break;
            }
            step = new byte[] { 0, (byte) this.centers[0][0], (byte) this.centers[0][1], 0 };
            this.actionStacks[this.aiUnit].push(step);
            break;
         }
         case 10: {
            int facing = this.directionTo(this.units[this.aiUnit + this.playerCount][1],
                  this.units[this.aiUnit + this.playerCount][2], this.traps[action[1]][0],
                  this.traps[action[1]][1]);
            // All four fields set to -1 mark the trap as taken. revealTrapsNear then skips
            // it because x < 0.
            this.traps[action[1]][0] = -1;
            this.traps[action[1]][1] = -1;
            this.traps[action[1]][2] = -1;
            this.traps[action[1]][3] = -1;
            this.clearAnimationQueue();
            this.queueAnimation((byte) (this.aiUnit + this.playerCount), (byte) (2 + facing * 5));
            this.startCombatPhase(2);
            break;
         }
         default:
            break;
      }
   }

   public int findUnitAtCursor(byte side) {
      // Side 0 searches players, 1 searches enemies, and 2 searches both with players first; only
      // live units count.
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

   public boolean isTileOccupied(byte x, byte y, byte side, byte exclude) {
      int i;
      // Here side 1 means players, 2 enemies, 0 both, and any other value neither, unlike
      // findUnitAtCursor, where 0 means players. exclude skips one unit index.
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
    * A mask of -1 matches any trap at (x, y). Otherwise at least one bit must be shared with
    * the trap's reach mask in [3].
    */
   public byte findTrap(int x, int y, int mask) {
      if (this.traps == null) {
         return -1;
      } else {
         for (byte i = (byte) (this.traps.length - 1); i >= 0; --i) {
            if (this.traps[i][0] == x && this.traps[i][1] == y
                  && (mask == -1 || (mask & this.traps[i][3]) != 0)) {
               return i;
            }
         }

         return -1;
      }
   }

   /**
    * Marks every live trap within the unit's move range (unitStats [1]) as reachable by the
    * side in play.
    */
   public void revealTrapsNear(int unit) {
      if (this.traps == null) {
         return;
      }
      for (int i = this.traps.length - 1; i >= 0; --i) {
         if (this.traps[i][0] >= 0
               && Math.abs(this.traps[i][0] - this.units[unit][1]) +
                     Math.abs(this.traps[i][1] - this.units[unit][2]) <= this.unitStats[this.units[unit][0]][1]
               && (this.traps[i][3] & this.turnSide + 1) == 0) {
            // Adding turnSide + 1 sets the side's bit, and the mask test above keeps it from being
            // added twice.
            this.traps[i][3] += this.turnSide + 1;
         }
      }
   }

   public int findTrapOnRoute(int unit) {
      if (this.traps == null) {
         return -1;
      } else {
         byte found = -1;
         short[] route;
         // Side 3 matches neither branch of isTileOccupied, so no unit blocks this route. avoidAll
         // also lets it pass over traps.
         route = this.findPath(this.centers[1][0], this.centers[1][1], this.centers[0][0], this.centers[1][1], 8, 3,
               false, true);
         if (route != null) {
            for (int i = 0; i < route.length; ++i) {
               // Give up when a player unit stands on the route.
               if (this.isTileOccupied((byte) (route[i] % this.mapSize[0]),
                     (byte) (route[i] / this.mapSize[0]), (byte) 1, (byte) -1)) {
                  // A player unit on the route blocks the whole search, even if a trap lies
                  // beyond it.
                  return -1;
               }

               // Only traps with mask bit 2, those known to the enemy side, are returned.
               if ((found = this.findTrap(route[i] % this.mapSize[0], route[i] / this.mapSize[0], 2)) >= 0) {
                  return found;
               }
            }
         }

         return found;
      }
   }

   public void moveCursor(byte delta) {
      // In phase 5, delta steps through the units of the side in play, wrapping around; in phases
      // 1 to 3 it steps through targets.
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

         // With no unit under the cursor, stepping starts from the side's first unit.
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

            // After a full round without a unit that still has actions, unit ends at -1 and the
            // cursor stays where it is.
            if (tries < 0) {
               unit = -1;
            }
         }
      } else if (this.phase == 1 || this.phase == 2 || this.phase == 3) {
         int index = 0;
         int current = this.findUnitAtCursor((byte) 2);

         // When the unit under the cursor is not in targets, stepping starts from index 0.
         // Entries below 0 are skipped.
         while (index < this.targets.length && this.targets[index] != current) {
            ++index;
         }

         if (index >= this.targets.length) {
            index = 0;
         }

         do {
            index += delta;
            if (index >= this.targets.length) {
               index = 0;
            }

            if (index < 0) {
               index = this.targets.length - 1;
            }

            unit = this.targets[index];
         } while (unit < 0);
      }

      // The cursor jumps only when a unit was found.
      if (unit >= 0) {
         this.cursorPos[0] = this.units[unit][1];
         this.cursorPos[1] = this.units[unit][2];
      }

      this.updateCamera();
      this.updateInfo();
      this.redraw = true;
   }

   public void setCursor(byte x, byte y) {
      // Coordinates are clamped to the map before being stored.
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
      this.updateCamera();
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

      int terrain = this.tileToTerrain(this.backgroundMap.getCell(this.cursorPos[0], this.cursorPos[1]));
      // For example, a terrain damage factor of 70 shows 3, so higher factors show lower numbers.
      this.cursorInfo[1] = (byte) (10 - this.terrainTable[terrain][1] / 10);
      this.forceRedraw = true;
   }

   public void updateCamera() {
      // Centres the view on the cursor and clamps it to the map. For example, with map width 20,
      // 11 columns shown and cursor 18, 18 - 5 = 13 is clamped to 9.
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
    * terrain bands 0 to 13 that index terrainTable.
    */
   public int tileToTerrain(int tile) {
      if (tile < 0) {
         tile = this.backgroundMap.getAnimatedTile(tile);
      }

      // For example, tile 30 falls in band 5, which covers tiles 28 to 40.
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

   public void refreshUnits() {
      for (int unit = this.playerCount + this.enemyCount - 1; unit >= 0; --unit) {
         if (this.units[unit][5] <= 0) {
            this.sprites[unit].setVisible(false);
         }

         // Start-of-turn reset for all units: flags come from the type, and move points from the
         // slot stats for players or from the type for enemies.
         this.units[unit][3] = this.unitStats[this.units[unit][0]][0];
         this.units[unit][4] = unit < this.playerCount ? this.baseStats[unit][4] : this.unitStats[this.units[unit][0]][1];
         // With column 6 at zero, the attack bit (2) and the heal bit (4) are dropped.
         if (this.units[unit][6] == 0) {
            if ((this.units[unit][3] & 2) != 0) {
               this.units[unit][3] -= 2;
            }

            if ((this.units[unit][3] & 4) != 0) {
               this.units[unit][3] -= 4;
            }
         }

         // Type 4 units of the side now in play mark their trap reach.
         if (this.units[unit][0] == 4 && unit >= (this.turnSide == 0 ? 0 : this.playerCount)
               && unit < (this.turnSide == 0 ? this.playerCount : this.playerCount + this.enemyCount)) {
            this.revealTrapsNear(unit);
         }

         // The done marker and the acted flag are cleared for the new turn.
         this.units[unit][9] = 0;
         this.units[unit][10] = 0;
      }
   }

   public void endTurn() {
      this.resetCounts();
      // Sides switch before the refresh, so revealTrapsNear works for the new side.
      this.turnSide = (byte) (this.turnSide == 0 ? 1 : 0);
      this.refreshUnits();
      this.selectedUnit = -1;
      // Move and target data belonged to the old side and are dropped.
      this.reachCosts = null;
      this.targets = null;
      this.reachParents = null;
      this.targetCount = 0;
      this.reachUnit = -1;
      this.reachRange = -1;
      this.advancing = false;
      this.clearLayers();
      this.phase = 5;
      int messageState;
      if (this.turnSide == 1) {
         // Both centres and the waypoint between them are computed before the AI plans its moves.
         this.computeCenter(0);
         this.computeCenter(1);
         this.updateRoute();

         // Give every live enemy unit its first step by type.
         byte[] step;
         for (byte unit = 0; unit < this.enemyCount; ++unit) {
            if (this.units[unit + this.playerCount][5] > 0) {
               // Types 1 to 3 start with step 1, type 0 with step 9, type 4 with step 7, and type
               // 5 with step 2.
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

         // The AI walks units from the highest index down, starting at pass 0.
         this.aiUnit = (byte) (this.enemyCount - 1);
         this.aiMode = 0;
         this.redraw = true;
         messageState = 7;
         this.markTime();
      } else {
         messageState = 1;
         this.setCursor(this.units[4][1], this.units[4][2]);
      }

      if (!this.checkEndOfLevel()) {
         this.updateInfo();
         // The box style is the mode entered when the box is closed: 7 starts the enemy turn and 1
         // gives the map back to the player.
         this.openMessage(-1, -1, messageState, new int[] { 259 }, true, true);
      }
   }

   public void clearSlotStats() {
      // Passing null for records 0 to 5 clears the slot stats through midlet.setRecord.
      for (int i = 0; i < 6; ++i) {
         this.midlet.setRecord(i, null, true);
      }

   }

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
		RecordStore myRMS = null;
		try {
			myRMS = RecordStore.openRecordStore("TheFall", true);
			// Layout: level, player count, enemy count, every unit row byte by byte, all 30 traps,
			// bonus, then the coins from slot 5 down. loadGame reads them back in the same order.
			ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
			DataOutputStream dataOut = new DataOutputStream(byteOut);
			
			// write
			dataOut.writeByte(levelIndex);
			dataOut.writeByte(playerCount);
			dataOut.writeByte(enemyCount);
			for(int i = 0; i < units.length; i++)
				for(int j = 0; j < units[i].length; j++)
					dataOut.writeByte(units[i][j]);
			for(int i = 0; i < traps.length; i++)
				for(int j = 0; j < traps[i].length; j++)
					dataOut.writeByte(traps[i][j]);

			dataOut.writeByte(bonus);
			
			// write the coins
			for (int i=5;i>=0; i--) dataOut.writeByte(heldCoins[i]);
			
			byte[] data = byteOut.toByteArray();

			// add a new record or replace the existing one
			if (myRMS.getNumRecords() == 0) {
			    // The store holds one record, id 1, which later saves overwrite.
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
			if (myRMS != null) try { myRMS.closeRecordStore(); } catch (Exception e) {}
			return false;
		}
	}

	/**
	 * This method loads a game from an RMS.
	 */
	public void loadGame() {
		// Columns 0 to 2 of every trap are set to -1 so that, if no record is read, all
		// slots count as empty (placeTrap treats x < 0 as a free slot).
		for(int i = traps.length - 1; i >= 0; i--) {
			for(int j = 2; j >= 0; j--)
				traps[i][j] = -1;
		}
		// open the RMS for read only
		RecordStore myRMS = null;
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
			        // Unit rows are 12 bytes, matching loadUnits, and sprites is sized to the same
			        // count for initLevel.
			        units = new byte[playerCount + enemyCount][12];
			        sprites = new AnimatedSprite[playerCount + enemyCount];
					
					for(int i = 0; i < units.length; i++)
						for(int j = 0; j < units[i].length; j++)
							units[i][j] = dataIn.readByte();
					for(int i = 0; i < traps.length; i++)
						for(int j = 0; j < traps[i].length; j++)
							traps[i][j] = dataIn.readByte();
					
					bonus = dataIn.readByte();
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
			if (myRMS != null) try { myRMS.closeRecordStore(); } catch (Exception e2) {}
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
		// A negative x has already centred the 120-pixel box horizontally.
		this.boxReady = false;
		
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
			// The loop runs one past the end, so the last word is placed like a word ending in a
			// space.
			for(int j = 0; j <= text.length(); j++) {
				// end of a word at a space or at the end of the text
				if(j == text.length() || (currentCharacter = text.charAt(j)) == ' ') {
					// add up the width
					wordWidth = (lineWidth > 0 ? textWidth(" ") : 0) + textWidth(oldString);

					// add if fits or break to new line
					if(lineWidth + wordWidth < 104) {
						// A word is added with a space before it unless it starts the line, and a
						// line stays under 104 pixels; a word that does not fit starts the next
						// line.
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
			// Each string id starts on a new line.
			lines.addElement(newString);
			newString = "";
			lineWidth = 0; wordWidth = 0;
			oldString = ""; 
			lineBreaks = 0;
		}
		
		// compute the number of visible lines
		boxRows = (byte)(lines.size() * 10 / 8 + 3 <= (style != 3 && style != 2 ? 8 : 15) ? lines.size() * 10 / 8 + 3 : (style != 3 && style != 2 ? 8 : 15));
		// set the Y position
		this.boxY = (y >= 0 ? y : (screenHeight - boxRows * 8) >> 1);
		
		// prepare the list area inside the box
		this.listHeight = (boxRows - 2) * 8 / 10 * 10;
		// boxRows counts 8-pixel rows: 10 pixels per line plus 3 rows of border, capped at 8 rows,
		// or 15 for styles 2 and 3. For example, 3 lines give 6 rows, whose 32 inner pixels hold
		// three 10-pixel lines, so listHeight is 30 and listMax is 0.
		this.listMax = lines.size() * 10 - this.listHeight;
		if(this.listMax < 0) this.listMax = 0;
		this.listX = this.boxX + 8;
		// The leftover pixels are split above and below the text.
		this.listY = this.boxY + 8 + ((8 * (boxRows - 2) - listHeight) >> 1);
		
		// The box style is kept in boxStyle, and handleScroll enters that mode when the box is
		// closed.
		if(newState) setMode(8);
        
		this.boxVisible = true;

		prepareMenu();
	}
	/**
	 * Grows the box by two columns and two rows up to its full size and rebuilds
	 * its tile layer. This does not do any text processing.
	 */
	public void prepareMenu() {
		// extend the box
		if(boxCols < 15) boxCols += 2;
		// Called once per tick by the box handlers until boxReady, so the box opens in steps. For
		// example, 6 rows are shown after 3 calls, but 15 columns need 8.
		if(boxRowsShown < boxRows) boxRowsShown += 2;
		// use precise values
		if(boxCols > 15) boxCols = 15;
		if(boxRowsShown > boxRows) boxRowsShown = boxRows;
		
		// set the corners, the borders and the inside
		boxTiles = new byte[boxCols * boxRowsShown];

		// Tile numbers index borderImage: 1 to 4 are the corners, 5 to 8 the edges and 9 the
		// inside.
		boxTiles[0] = 1;
		boxTiles[boxCols - 1] = 2;
		boxTiles[boxCols * boxRowsShown - 1] = 3;
		boxTiles[(boxRowsShown - 1) * boxCols] = 4;
		for(int i = 1; i < boxCols - 1; i++) {
			boxTiles[i] = 5;
			boxTiles[i + (boxRowsShown - 1) * boxCols] = 7;

			for(int j = 1; j < boxRowsShown - 1; j++)
				boxTiles[i + j * boxCols] = 9;
		}
		for(int j = 1; j < boxRowsShown - 1; j++) {
			boxTiles[j * boxCols] = 8;
			boxTiles[boxCols - 1 + j * boxCols] = 6;
		}
			
		// create box layer
		boxLayer = new BoardMap(boxCols, boxRowsShown, borderImage, 8, 8, boxTiles);
		
		// check if we are maxed out...
		boxReady = (boxCols == 15 && boxRowsShown == boxRows);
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
		if(keyBuffer == 0x22011978) {
			// Each digit key 0 to 9 shifts in its digit as a nibble, with the lowest set digit bit
			// winning, and any other key clears the buffer. A match also empties the buffer.
			keyBuffer = 0;

			// Running checkEndOfLevel with cheatActive set ends the level as won, and the flag is
			// cleared right after.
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
 		drawText(graphics, getString(215 + type), (18 + 4) + ((screenWidth - 18 - 4) >> 1), 5, Graphics.TOP | Graphics.HCENTER, true);
 		// Both title lines are centred in the area to the right of the 18-pixel picture.
 		drawText(graphics, getString(234 + type), (18 + 4) + ((screenWidth - 18 - 4) >> 1), 15, Graphics.TOP | Graphics.HCENTER, true);
 		
 		// draw the unit
 		graphics.setClip(4, 5, 18, 24);
 		// pictureImage is a strip of 18 pixel wide unit pictures; shifting it left by type * 18
 		// inside the clip shows only the picture for this type.
 		graphics.drawImage(pictureImage, 4 - (type * 18), 5, 0);
 		// The full clip is restored before the text rows are drawn.
 		graphics.setClip(0, 0, screenWidth, screenHeight);
 		
 		// draw the stats
 		for(int i = 0; i < 3; i++) {
 			drawText(graphics, getString(242 + i), 4, 33 + i * 11, 0, true);
			// Each row shows an upgrade name and its current value from baseStats. In mode 5 a key
			// hint follows when the points suffice and the type allows that upgrade.
			drawText(graphics, String.valueOf(baseStats[type][UPGRADE_COLUMNS[i]]), 68, 33 + i * 11, 0, true);	      
 			if(mode == 5 && (heldCoins[type]  + bonus) >= UPGRADE_COSTS[i] && (unitStats[baseStats[type][0]][7] & (1 << i)) != 0)
 				drawText(graphics, getString(250) + UPGRADE_KEYS[i], 88, 33 + i * 11, 0, true);
 		}	
  	}

  	public void drawText(Graphics graphics, String string, int x , int y, int anchor, boolean smallLetters) {
 	     if(fullGraphics) {

 	    	char[] charArray = string.toCharArray();

 	        // Anchors are applied by moving the pen, since glyphs are drawn from their top-left
 	        // corner; BOTTOM moves up by the 10-pixel glyph height.
 	        if((anchor & Graphics.BOTTOM) != 0)
 	        	y -= 10;
 	        if((anchor & Graphics.RIGHT) != 0) 
 	            x -= textWidth(string);
 	        if((anchor & Graphics.HCENTER) != 0) 
 	            x -= textWidth(string) >> 1;
 	     
 	    	int glyph;

 	    	for(int i = 0; i < string.length(); i++) {
 	    		glyph = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789:;<=>?%()+-.!,*/\u00c4\u00d6\u00dc\u00e4\u00f6\u00fc\u00df\u00e1\u00e0\u00c9\u00e9\u00e8\u00ec\u00f3\u00f2\u00fa\u00f9\u00e7??\u00b2\"' ".indexOf(charArray[i]);
 	    			
 	    		if(glyph != -1) {
 	               	// The pen moves left by the glyph's trim before drawing and 7 pixels right
 	               	// after, so each glyph advances 7 minus its trim.
 	               	x -= glyphWidths[glyph];
 	                	
 	               	if(smallLetters) {
 		               	smallFontSheet.setFrame(glyph);
 		               	smallFontSheet.setPosition(x, y);
 		               	smallFontSheet.draw(graphics);
 	               	} else {
 	               		fontSheet.setFrame(glyph);
 	               		fontSheet.setPosition(x, y);
 	               		fontSheet.draw(graphics);
 	               	}
 	            }
 	            x += 7;
 	    	}
 		 
 	 	} else {	   	
		  // The system font path draws white text and passes the anchor to drawString.
		  graphics.setColor(255, 255, 255);
 		  graphics.drawString(string, x, y, anchor);
 	   	}
   	}
   	public int textWidth(String string) {
 		int width = 0;
 		
 		if(fullGraphics) {	    		
	     	int glyph;
	     	
	     	for(int i = string.length() - 1; i >= 0; i--) {
	     		glyph = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789:;<=>?%()+-.!,*/\u00c4\u00d6\u00dc\u00e4\u00f6\u00fc\u00df\u00e1\u00e0\u00c9\u00e9\u00e8\u00ec\u00f3\u00f2\u00fa\u00f9\u00e7??\u00b2\"' ".indexOf(string.charAt(i));
     				
	     		// Sums 7 minus the trim for each known glyph, the same advance drawText uses.
	     		if(glyph != -1) width += 7 - glyphWidths[glyph];
	     	}
 		} else width = defaultFont.stringWidth(string);
	     
 		return width;
  	}
    
   	
   	//*********************************************************
   	//*********************************************************
   	//***              SPRITE DIRECTIONS                    ***
   	//*********************************************************
   	//*********************************************************
   	public int directionTo(int fromX, int fromY, int toX, int toY) {
		// determine the turn direction from the larger of both distances
		int rot = fromX - toX;
		// Returns 0 for down, 1 left, 2 up and 3 right, chosen by the larger axis, with ties going
		// to the vertical. For example, (5,5) to (3,6) gives 1.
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

		// A reachable, empty cell under the cursor becomes the move goal; otherwise the cursor may
		// pick another player unit.
		int selected = encodeOffset((byte)cursorPos[0], (byte)cursorPos[1]);
		// chose destination if possible
		if(selected >= 0 && reachCosts[selected] >= 0 && !isTileOccupied((byte)cursorPos[0], (byte)cursorPos[1], (byte)0, (byte)-1)) {
			
			// make a movement queue for the actual movement later
			int queueSize = 1;
			int searchIndex = selected;
			
			// reachParents holds the previous tile of each reachable tile, with -1 at the start
			// tile; counting the chain gives the number of steps.
			while(reachParents[searchIndex] != -1 ) {
				searchIndex = reachParents[searchIndex];
				queueSize++;
			}
			path = new byte[queueSize][2];
			pathStep = 0;
			
			// build the movement route backwards from the destination
			for(int i = selected; queueSize > 0 && i >= 0; i = reachParents[i], queueSize--) {
				// Each index is decoded back to a map cell, filling the path from its end.
				byte[] stepDirections = absoluteOffset(i, (byte)reachRange);
				path[queueSize - 1][0] = stepDirections[0];
				path[queueSize - 1][1] = stepDirections[1];
			}
			// Moving spends the route's cost. With no points left the move bit is dropped; the
			// trap bit is always dropped, and type 0 units also lose the attack bit.
			units[selectedUnit][4] -= reachCosts[selected];
			movingUnit = selectedUnit;
			if(units[selectedUnit][4] <= 0)
				units[selectedUnit][3]--;
			if((units[selectedUnit][3] & 0x10) != 0)
				units[selectedUnit][3] -= 16;
			if(units[selectedUnit][0] == 0 && (units[selectedUnit][3] & 2) != 0)
				units[selectedUnit][3] -= 2;
			// Player units of type 5 that were marked done may get their actions back.
			selectAdjacent();

			combatPhase = 0;
			setMode(6);

		} else {
 		    	int unitIndex;
 		    	// check if we can assign a new unit
 		    	if((unitIndex = findUnitAtCursor((byte)0)) >= 0 && unitIndex != this.selectedUnit) {
					this.selectedUnit = unitIndex;
 		    		setMode(2);
 		    	} else {
					clearLayers();
					selectedUnit = -1;
					phase = 5;
				}
		}		
   	}
	
	public void attackTarget() {		// attacks the unit under the cursor
					
		// The target must be a unit of the other side that is listed in targets, and the
		// attacker's column 6 must be non-zero.
		int targetIdx = findUnitAtCursor((byte)(this.turnSide == 0 ? 1 : 0));
		int i = 0;
		while(i < targets.length && targets[i] != targetIdx) i++;
		
		// only if the target is in range and the unit can still attack
		if(targetIdx >= 0 && i < targets.length && units[selectedUnit][6] != 0) {
			
			attackUnit((byte)selectedUnit, (byte)targetIdx);

			// post-attack cleanups			
			if((units[selectedUnit][3] & 1) != 0)
				units[selectedUnit][3]--;
			// The attack bit is cleared and the acted flag set, so setMode(2) will not give the
			// move bit back.
			units[selectedUnit][3] -= 2;
			units[selectedUnit][10] = 1;
			selectAdjacent();
			if(!checkEndOfLevel()) {
				setMode(2);
				// setMode(2) runs its entry work first, then combat phase 1 switches to mode 6 to
				// play the exchange.
				startCombatPhase(1);
			}
		}
	}

	public void healUnit() {		// gives health to the unit under the cursor

		int targetIndex = findUnitAtCursor(turnSide);
		int i = 0;
		while(i < targets.length && targets[i] != targetIndex) i++;
		if(targetIndex >= 0 && i < targets.length) {
			// Heals 35 percent of the slot's maximum health, capped at that maximum; for example,
			// 7 for a maximum of 20.
			units[targetIndex][5] += 35 * baseStats[targetIndex][5] / 100;
			if(units[targetIndex][5] > baseStats[targetIndex][5])
				units[targetIndex][5] = baseStats[targetIndex][5];
			
			// turn the healer towards the target and leave healing
			int moveDirection = directionTo(units[selectedUnit][1], units[selectedUnit][2], units[targetIndex][1], units[targetIndex][2]);
			clearAnimationQueue();
			queueAnimation((byte)selectedUnit, (byte)(2 + moveDirection * 5));
			// Healing uses up the heal bit and, if set, the sabotage bit.
			units[selectedUnit][3] -= 4;
			if((units[selectedUnit][3] & 8) != 0)
				units[selectedUnit][3] -= 8;
			setCursor(units[selectedUnit][1], units[selectedUnit][2]);
			setMode(2);
		} 
		startCombatPhase(4);
	}
	
	public void sabotageTarget() {		// sabotages the unit under the cursor
		
		int targetIndex = findUnitAtCursor(turnSide);
		int i = 0;
		while(i < targets.length && targets[i] != targetIndex) i++;
		if(targetIndex >= 0 && i < targets.length) {
			
			units[targetIndex][6] = unitStats[units[targetIndex][0]][3];
			
			// turn the unit towards the target and leave sabotaging
			int moveDirection = directionTo(units[selectedUnit][1], units[selectedUnit][2], units[targetIndex][1], units[targetIndex][2]);
			clearAnimationQueue();
			queueAnimation((byte)selectedUnit, (byte)(2 + moveDirection * 5));
			units[selectedUnit][3] -= 8;
			if((units[selectedUnit][3] & 4) != 0)
				units[selectedUnit][3] -= 4;
			// mark the target
			if(units[targetIndex][10] == 0 && (units[targetIndex][3] & 2) == 0) {
				// A target that has not acted gets its attack bit back. If it was marked done, the
				// marker stays only when it still has no target.
				units[targetIndex][3] += 2;
				
				// recompute the reachable area of the target
				if(units[targetIndex][9] != 0 && units[targetIndex][0] != 0) {
					// collect some local variables
					int oldPhase = phase, oldIndex = selectedUnit;
							
					this.selectedUnit = targetIndex;
					phase = 1;
					// recompute movement and restore initial values
					findTargets(false);
					// findTargets reads selectedUnit and phase, so both are borrowed here and then
					// restored.
					units[targetIndex][9] = (byte)(targetCount > 0 ? 0 : 1);
					phase = oldPhase;
					this.selectedUnit = oldIndex;
				}
			}
			setCursor(units[selectedUnit][1], units[selectedUnit][2]);
			setMode(2);
		}
		startCombatPhase(3);
	}
	
	// places or removes a trap
	public void placeTrap() {
		// A foreground value of 0 marks a cell that markTrapCells allowed.
		if(foregroundMap.getCell(cursorPos[0], cursorPos[1]) == 0) {

			// no trap here yet
			if(findTrap((byte)cursorPos[0], (byte)cursorPos[1], 3) < 0) {
				// look for the first empty place
				int currentTrap = 0;
				while(currentTrap < traps.length && traps[currentTrap][0] >= 0) currentTrap++;
				
				// With all 30 slots taken, nothing is placed.
				if(currentTrap < traps.length) {
					traps[currentTrap][0] = (byte)cursorPos[0];
					traps[currentTrap][1] = (byte)cursorPos[1];
					traps[currentTrap][2] = (byte)selectedUnit;
					// The new trap is known only to the placing side.
					traps[currentTrap][3] = (byte)(this.turnSide + 1);

					// Placing a trap uses one of column 6.
					units[selectedUnit][6]--;
					if((units[selectedUnit][3] & 1) != 0)
						units[selectedUnit][3]--;
					if((units[selectedUnit][3] & 0x10) != 0)
						units[selectedUnit][3] -= 16;
					units[selectedUnit][10] = 1;
	
					// add the movement to the queue
					int moveDirection = directionTo(units[selectedUnit][1], units[selectedUnit][2], cursorPos[0], cursorPos[1]);
					clearAnimationQueue();
					queueAnimation((byte)selectedUnit, (byte)(2 + moveDirection * 5));
					setMode(2);
					startCombatPhase(2);
				}
			}
			else {
				// look for the trap at the cursor
				int currentTrap = 0;
				while(currentTrap < traps.length && (traps[currentTrap][0] != cursorPos[0] || traps[currentTrap][1] != cursorPos[1])) currentTrap++;
				
				if(currentTrap < traps.length) {
				    	traps[currentTrap][0] = -1;
				    	traps[currentTrap][1] = -1;
				    	traps[currentTrap][2] = -1;
				    	traps[currentTrap][3] = -1;

					if((units[selectedUnit][3] & 1) != 0)
						units[selectedUnit][3]--;
					if((units[selectedUnit][3] & 0x10) != 0)
						units[selectedUnit][3] -= 16;
					units[selectedUnit][10] = 1;

					// add the movement to the queue
					int moveDirection = directionTo(units[selectedUnit][1], units[selectedUnit][2], cursorPos[0], cursorPos[1]);
					clearAnimationQueue();
					queueAnimation((byte)selectedUnit, (byte)(2 + moveDirection * 5));
					setMode(2);
					startCombatPhase(2);
				}
			}
			return;
		}

		// check if we can assign a new unit
		int unitIndex;
		if((unitIndex = findUnitAtCursor((byte)0)) >= 0 && unitIndex != this.selectedUnit) {
			this.selectedUnit = unitIndex;
			setMode(2);
		} else {
			clearLayers();
			selectedUnit = -1;
			phase = 5;
		}
	}

	public void advanceScript() {
		
		// are we still going on?
		if(scriptLine < briefings[levelIndex * 2].length) {
			
			// display the current string
			int[] strings = { briefings[levelIndex * 2][scriptLine] };
			// Rows hold pairs, so scriptLine moves by 2. Speaker 1 maps to frame 6, speaker 2 to
			// frame 7, and anything else to frame 4.
			facing = (short)(briefings[levelIndex * 2][scriptLine + 1]);
			facing = (short)(facing == 1 ? 6 : facing == 2 ? 7 : 4);
			scriptLine += 2;
			// Style 0 makes the box return to mode 0 when closed, which then shows the next line.
			openMessage(-1, -1, 0, strings, true, false);
		}
		
		else {
			// the script is finished
			facing = -1;
			setMode(1);
			redraw = true;
		}
	}
	
	public void handleInput() {
		
		// do the special keys
		if ((pressedKeys & 0x8000L) != 0) {
			// The menu key (0x8000) opens the in-game menu.
			setMode(3);
			redraw = true;
		}
		// Bit 0x400 toggles the range view. Turning it off redraws whatever the current phase
		// shows.
		if ((pressedKeys & 0x400L) != 0) {
			if(!rangeShown) markRange();
			else {
				switch(phase) {
					case 0: clearLayers(); fillLayers(true); break;
					case 1:
					case 2:
					case 3: markTargets(); break;
					case 4: markTrapCells(); break;
					default: clearLayers(); break;
				}
			}
			
			// invert
			rangeShown = !rangeShown;
			
			redraw = true;
			return;
		}
		// Bit 0x800 toggles the minimap.
		if ((pressedKeys & 0x800L) != 0) {
			showMinimap = !showMinimap;
			redraw = true;
		}

		// Confirm is bit 5 (key 5) or bit 0x100000.
		if ((pressedKeys & 0x100020L) != 0) {
			rangeShown = false;
			runAction();
			redraw = true;
		}
		// do the directions once the key has been held long enough
		if(holdTime >= 150L) {
			if((pressedKeys & 0x10000L) == 0) {
				if((pressedKeys & 0x20000L) == 0) {
					if((pressedKeys & 0x40000L) == 0) {
						if((pressedKeys & 0x80000L) == 0) {
							if((pressedKeys & 0x10L) != 0)
								moveCursor(1, 5);
							else if((pressedKeys & 0x40L) != 0)
								moveCursor(3, 5);
							else if((pressedKeys & 0x4L) != 0)
								moveCursor(2, 5);
							else if((pressedKeys & 0x100L) != 0)
								moveCursor(0, 5);
						} else moveCursor(0, 1);
					} else moveCursor(2, 1);
				} else moveCursor(3, 1);
			} else moveCursor(1, 1);
		}
		// Bits 0x2 and 0x8 step to the previous or next unit or target; rangeShown survives only
		// in phase 5.
		if ((pressedKeys & 0x2L) != 0 || (pressedKeys & 0x8L) != 0) {
			moveCursor((byte)((pressedKeys & 0x2L) != 0 ? -1 : 1));
			if(rangeShown && phase == 5) {
				clearLayers();
				markRange();
			} else rangeShown = false;
		}
		
		// Back drops the selection and puts the cursor on the unit that was selected.
		if(backPressed) {
			clearLayers();
			phase = 5;
			rangeShown = false;
			if(selectedUnit >= 0)
				setCursor(units[selectedUnit][1], units[selectedUnit][2]);
			selectedUnit = -1;
			updateInfo();
			redraw = true;
			backPressed = false;
		}
	}

    public void handleActionMenu() {
        // The box grows one step per tick before any input is taken.
        if (!boxReady) {
            prepareMenu();
            redraw = true;
            return;
        }
        if ((pressedKeys & 0x100020L) != 0L) {
            if (this.phase == 1 || this.phase == 2 || this.phase == 3) {
                // Actions 1 to 3 need at least one target before they can be confirmed;
                // moveCursor with 1 then puts the cursor on the next target.
                if (targetCount <= 0) {
                    return;
                }
                moveCursor((byte) 1);
            }
            // The chosen phase is then played out on the map in mode 1, where confirm acts at the
            // cursor.
            playSound(1, 233, 1, false, 99);
            if (this.phase == 4 && targetCount <= 0) {
                return;
            }
            setMode(1);
            redraw = true;
        }
        if (holdTime > 150L && ((pressedKeys & 0x40000L) != 0L || (pressedKeys & 0x80000L) != 0L)) {
            int previousAction = this.phase;
            // Up (0x40000) steps back and down steps forward through the enabled actions, wrapping
            // between 4 and 0.
            int step = (pressedKeys & 0x40000L) == 0L ? 1 : -1;
            // skip actions that are not enabled
            do {
                this.phase += step;
                if (this.phase < 0) {
                    this.phase = 4;
                }
                if (this.phase > 4) {
                    this.phase = 0;
                }
            } while ((actionMask & 1 << this.phase) == 0);
            // Menu entries for actions use ids starting at 203, so the highlighted row follows
            // phase; if no row matches, listIndex ends at messageIds.length.
            int itemId = 203 + this.phase;
            listIndex = 0;
            while (listIndex < messageIds.length && messageIds[listIndex] != itemId) {
                listIndex++;
            }
            if (previousAction != this.phase) {
                playSound(1, 232, 1, false, 99);
            }
            markActionCells();
            redraw = true;
            holdTime = 0L;
        }
        if (backPressed) {
            // Back closes the menu with no action chosen.
            playSound(1, 234, 1, false, 99);
            this.phase = 5;
            selectedUnit = -1;
            markActionCells();
            setMode(1);
            redraw = true;
            backPressed = false;
        }
    }

    public void handleOptionMenu() {
        if (!boxReady) {
            prepareMenu();
            redraw = true;
            return;
        }
        if (holdTime >= 150L && ((pressedKeys & 0x40000L) != 0L || (pressedKeys & 0x80000L) != 0L)) {
            // Up steps back and down steps forward, wrapping over the six entries.
            optionIndex += (pressedKeys & 0x40000L) == 0L ? 1 : -1;
            // Option 3 is skipped unless infoUnit is a player slot index 0..5; the extra step is
            // taken before wrapping so the range check below still applies.
            if (optionIndex == 3 && (infoUnit < 0 || infoUnit >= 6)) {
                optionIndex += (pressedKeys & 0x40000L) == 0L ? 1 : -1;
            }
            if (optionIndex < 0) {
                optionIndex = 5;
            } else if (optionIndex > 5) {
                optionIndex = 0;
            }
            playSound(1, 232, 1, false, 99);
            redraw = true;
            holdTime = 0L;
        }
        if ((pressedKeys & 0x100020L) != 0L) {
            playSound(1, 233, 1, false, 99);
            selectOption();
            redraw = true;
        }
        // The menu key or back resumes play through option 0.
        if ((pressedKeys & 0x8000L) != 0L || backPressed) {
            playSound(1, 234, 1, false, 99);
            optionIndex = 0;
            redraw = true;
            backPressed = false;
            selectOption();
        }
    }

    public void advanceTransition() {
        // Each call runs one loading stage and moves transitionStep forward, so loading spreads
        // over several frames with a repaint between them. Step 10 is the last and only clears
        // mode.
        if (transitionReady) {
            switch (transitionType) {
                // Type 0 clears the level data and maps, resets the slot stats, loads level 0, and
                // saves the fresh slot stats before the final initLevel.
                case 0:
                    if (transitionStep < 2) {
                        unloadGraphics();
                        transitionStep = 2;
                    } else if (transitionStep < 4) {
                        unloadMap();
                        transitionStep = 4;
                    } else if (transitionStep < 6) {
                        startLevel(0);
                        transitionStep = 6;
                        // mode 14 is set when the heavy loading is done and cleared at step
                        // 10.
                        mode = 14;
                    } else if (transitionStep < 8) {
                        saveSlotStats();
                        transitionStep = 8;
                    } else if (transitionStep < 10) {
                        initLevel();
                        transitionStep = 10;
                    } else if (transitionStep == 10) {
                        mode = 0;
                    }
                    redraw = true;
                    break;
                // Type 1 reads the save, which sets levelIndex and the unit rows, then loads that
                // level's map and readies the sprites; units are not read again from the level
                // data.
                case 1:
                    if (transitionStep < 3) {
                        releaseLevelData();
                        loadGame();
                        transitionStep = 3;
                    } else if (transitionStep < 6) {
                        loadLevel(levelIndex);
                        transitionStep = 6;
                    } else if (transitionStep < 7) {
                        transitionStep = 7;
                    } else if (transitionStep < 10) {
                        loadLevelGraphics();
                        transitionStep = 10;
                        mode = 14;
                    } else if (transitionStep == 10) {
                        mode = 0;
                    }
                    redraw = true;
                    break;
                // Type 2 saves the slot stats and moves on to the next level.
                case 2:
                    if (transitionStep < 1) {
                        transitionStep = 1;
                    } else if (transitionStep < 2) {
                        saveSlotStats();
                        transitionStep = 2;
                    } else if (transitionStep < 3) {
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
                        mode = 14;
                        transitionStep = 8;
                    } else if (transitionStep < 9) {
                        prepareLevel();
                        transitionStep = 9;
                    } else if (transitionStep < 10) {
                        initLevel();
                        transitionStep = 10;
                    } else if (transitionStep == 10) {
                        mode = 0;
                    }
                    redraw = true;
                    break;
                // Type 3 reloads the current level and its units from the level data.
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
                        mode = 14;
                        transitionStep = 7;
                    } else if (transitionStep < 8) {
                        prepareLevel();
                        transitionStep = 8;
                    } else if (transitionStep < 10) {
                        initLevel();
                        transitionStep = 10;
                    } else if (transitionStep == 10) {
                        mode = 0;
                    }
                    redraw = true;
                    break;
                default:
                    break;
            }
            // Repainting here shows the updated bar before the next stage runs.
            repaintNow();
        }
    }

    public void handleEndTurnPrompt() {
        // The menu key starts the next level. Back returns to spending points, and no points are
        // awarded again because the old mode is 15.
        if ((pressedKeys & 0x8000L) != 0L) {
            playSound(1, 233, 1, false, 99);
            transitionType = 2;
            setMode(14);
        } else if (backPressed) {
            playSound(1, 234, 1, false, 99);
            setMode(5);
            backPressed = false;
        }
    }

    public void nextScriptLine() {
        // each script entry is a pair: text id, speaker style
        if (scriptLine < briefings[levelIndex * 2 + 1].length) {
            int[] textIds = {briefings[levelIndex * 2 + 1][scriptLine]};
            facing = briefings[levelIndex * 2 + 1][scriptLine + 1];
            facing = (short) (facing == 1 ? 6 : facing == 2 ? 7 : 4);
            scriptLine += 2;
            openMessage(-1, -1, 4, textIds, true, false);
        } else {
            facing = -1;
            // There are ten levels; after the last one the credits (mode 12) follow, otherwise the
            // upgrade screen.
            if (levelIndex + 1 < 10) {
                setMode(5);
            } else {
                setMode(12);
            }
            redraw = true;
        }
    }

    public void handleUpgradeInput() {
        // Left and right (0x10000 and 0x20000) change the slot, skipping dead units. This drops
        // the undo record, so purchases made so far stay.
        if ((pressedKeys & 0x10000L) != 0L || (pressedKeys & 0x20000L) != 0L) {
            // skip slots whose unit is gone
            do {
                selected += (pressedKeys & 0x10000L) == 0L ? 1 : -1;
                if (selected < 0) {
                    selected = 5;
                } else if (selected == 6) {
                    selected = 0;
                }
            } while (units[selected][5] <= 0);
            redraw = true;
            poolPointsSpent = 0;
            slotPointsSpent = 0;
            upgradesBought[0] = 0;
            upgradesBought[1] = 0;
            upgradesBought[2] = 0;
        }
        if ((pressedKeys & 2L) != 0L || (pressedKeys & 4L) != 0L || (pressedKeys & 8L) != 0L) {
            int action = 0;
            // Keys 1, 2 and 3 pick upgrade 0, 1 or 2; with several pressed, the highest one wins.
            if ((pressedKeys & 4L) != 0L) {
                action = 1;
            }
            if ((pressedKeys & 8L) != 0L) {
                action = 2;
            }
            // An action is allowed only when slot plus pool points cover its cost and bit "action"
            // of unitStats column 7 is set for this slot.
            if (this.bonus + heldCoins[selected] >= UPGRADE_COSTS[action] && (unitStats[selected][7] & 1 << action) != 0) {
                baseStats[selected][UPGRADE_COLUMNS[action]]++;
                int cost = UPGRADE_COSTS[action];
                int fromPool;
                // the slot's own points are spent first, the shared pool covers the rest
                if (cost >= heldCoins[selected]) {
                    // For example, cost 2 with 1 slot point and a bonus of 3: the slot pays 1 and
                    // the pool 1, leaving 0 and 2.
                    fromPool = cost - heldCoins[selected];
                    slotPointsSpent += heldCoins[selected];
                    heldCoins[selected] = 0;
                } else {
                    slotPointsSpent += cost;
                    heldCoins[selected] -= cost;
                    fromPool = 0;
                }
                poolPointsSpent += fromPool;
                this.bonus -= fromPool;
                redraw = true;
                upgradesBought[action]++;
            }
        }
        if (backPressed) {
            playSound(1, 234, 1, false, 99);
            // Back refunds both kinds of points and removes each upgrade bought.
            this.bonus += poolPointsSpent;
            heldCoins[selected] += slotPointsSpent;
            for (int i = 0; i < 3; i++) {
                baseStats[selected][UPGRADE_COLUMNS[i]] -= upgradesBought[i];
                upgradesBought[i] = 0;
            }
            poolPointsSpent = 0;
            slotPointsSpent = 0;
            backPressed = false;
            redraw = true;
        }
        if ((pressedKeys & 0x8000L) != 0L) {
            // Confirming with points left on live slots or in the pool asks first (mode 15); with
            // none left, the next level starts.
            int remaining = this.bonus;
            playSound(1, 233, 1, false, 99);
            for (int i = 5; i >= 0; i--) {
                if (units[i][5] > 0) {
                    remaining += heldCoins[i];
                }
            }
            if (remaining == 0) {
                transitionType = 2;
                setMode(14);
            } else {
                setMode(15);
            }
            return;
        }
    }

    public void updateCombat(long elapsed) {
        // Phase 1 plays the queued exchange. After two entries the attacker's damage number floats
        // (phase 5), and after four the counterattack's (phase 6).
        if (combatPhase == 1) {
            if (updateQueuedAnimation(elapsed)) {
                return;
            }
            if (queuePosition == 2 && this.attackParams[3] > 0) {
                combatPhase = 5;
                this.attackParams[6] = 1;
                return;
            }
            if (queuePosition == 4 && this.attackParams[10] > 0) {
                combatPhase = 6;
                this.attackParams[13] = 1;
                return;
            }
            startNextAnimation();
        } else if (combatPhase != 4 && combatPhase != 3 && combatPhase != 2) {
            if (combatPhase == 5) {
                if (this.attackParams[3] > 0) {
                    attackParams[3] = (int) (attackParams[3] - elapsed);
                    // Over the 1000 ms countdown the index runs from 0 to 127, so pitchTable needs
                    // 128 entries. The number rises (1000 - t) * 24 / 1000 pixels, for example 12
                    // at t = 500.
                    int waveIndex = (1000 - this.attackParams[3]) * 127 / 1000;
                    this.attackParams[4] = pitchTable[waveIndex] / 12;
                    this.attackParams[5] = (1000 - this.attackParams[3]) * 2 * 12 * 100 / 1000 / 100;
                    redraw = true;
                } else {
                    combatPhase = 1;
                    this.attackParams[6] = 0;
                }
            } else if (combatPhase == 6) {
                if (this.attackParams[10] > 0) {
                    attackParams[10] = (int) (attackParams[10] - elapsed);
                    int waveIndex;
                    // For a countdown between 1 and 1000 the first term is 0, so the index is half
                    // the table length.
                    for (waveIndex = (1000 - this.attackParams[10]) / 1000 + (pitchTable.length >> 1); waveIndex >= pitchTable.length; waveIndex -= pitchTable.length) {}
                    if (waveIndex < 0) {
                        waveIndex = 0;
                    }
                    this.attackParams[11] = pitchTable[waveIndex] / 12;
                    this.attackParams[12] = (1000 - this.attackParams[10]) * 2 * 12 * 100 / 1000 / 100;
                    redraw = true;
                } else {
                    combatPhase = 1;
                    this.attackParams[13] = 0;
                }
            } else if (combatPhase == 0) {
                // Phase 0 walks movingUnit along path. A new step begins when a full tile has been
                // covered, or on the first tick.
                idle = false;
                // a full tile has been walked: step to the next path node
                if (Math.abs(moveDelta[0]) >= 12 || Math.abs(moveDelta[1]) >= 12 || pathStep == 0) {
                    if (path == null || path.length <= 0) {
                        idle = true;
                        setMode(2);
                        return;
                    }
                    moveTime = 0;
                    moveDelta[0] = 0;
                    moveDelta[1] = 0;
                    // The unit's tile is updated at the start of each step, and the cursor and
                    // view follow it.
                    units[movingUnit][1] = path[pathStep][0];
                    units[movingUnit][2] = path[pathStep][1];
                    cursorPos[0] = path[pathStep][0];
                    cursorPos[1] = path[pathStep][1];
                    updateCamera();
                    if (units[movingUnit][0] == 4) {
                        revealTrapsNear(movingUnit);
                    }
                    byte trap = findTrap(path[pathStep][0], path[pathStep][1], -1);
                    if (trap >= 0) {
                        playSound(1, 236, 1, false, 99);
                        // A trap of either side hurts by the strength of type 4 and ends all
                        // actions (flags 32).
                        units[movingUnit][5] -= unitStats[4][6];
                        units[movingUnit][3] = 32;
                        if (units[movingUnit][5] <= 0) {
                            sprites[movingUnit].setVisible(false);
                        }
                        // Enemy units sit after the player units in units, so their move stack
                        // index is the unit index minus playerCount; the queued moves are
                        // dropped once the unit steps on a trap.
                        if (turnSide == 1 && !actionStacks[movingUnit - playerCount].isEmpty()) {
                            actionStacks[movingUnit - playerCount].removeAllElements();
                        }
                        traps[trap][0] = -1;
                        traps[trap][1] = -1;
                        traps[trap][2] = -1;
                        traps[trap][3] = -1;
                        explosionSprite.setPosition((path[pathStep][0] - viewOrigin[0]) * 12 + 6, (path[pathStep][1] - viewOrigin[1]) * 12 + 6);
                        explosionSprite.setFrame(0);
                        explosionSprite.setVisible(true);
                        if (!checkEndOfLevel()) {
                            setMode(2);
                        }
                        idle = true;
                        return;
                    }
                    // The dot product checks that the unit stands on the far side of
                    // centers[1] in the direction of centers[0], and far enough from it by
                    // Manhattan distance, before the move ends early.
                    if (advancing && Math.abs(centers[1][0] - units[movingUnit][1]) + Math.abs(centers[1][1] - units[movingUnit][2]) >= minMoves) {
                        int dx = units[movingUnit][1] - centers[1][0];
                        int dy = units[movingUnit][2] - centers[1][1];
                        if (dx * (centers[0][0] - centers[1][0]) + dy * (centers[0][1] - centers[1][1]) > 0
                                && !isTileOccupied(units[movingUnit][1], units[movingUnit][2], (byte) 0, (byte) movingUnit)) {
                            setMode(2);
                            idle = true;
                            return;
                        }
                    }
                    pathStep++;
                    // The walk ends when the next node is the last one and is occupied, or when
                    // the path is used up.
                    if (pathStep == path.length - 1 && isTileOccupied(path[pathStep][0], path[pathStep][1], (byte) 0, (byte) -1)
                            || pathStep >= path.length) {
                        path = null;
                        idle = true;
                        setMode(2);
                        return;
                    }
                    int direction = directionTo(units[movingUnit][1], units[movingUnit][2], path[pathStep][0], path[pathStep][1]);
                    sprites[movingUnit].setSequence(1 + direction * 5);
                    sprites[movingUnit].setFrame(0);
                    int dx = path[pathStep][0] - units[movingUnit][1];
                    moveDir[0] = (byte) (dx == 0 ? 0 : dx > 0 ? 1 : -1);
                    int dy = path[pathStep][1] - units[movingUnit][2];
                    moveDir[1] = (byte) (dy == 0 ? 0 : dy > 0 ? 1 : -1);
                }
                moveTime = (int) (moveTime + elapsed);
                // The unit moves 12 pixels per 300 ms, so 150 ms gives 6; the offset is then
                // clamped to a whole tile.
                moveDelta[0] = (byte) (moveDir[0] * moveTime * 12 * 100 / 300 / 100);
                moveDelta[1] = (byte) (moveDir[1] * moveTime * 12 * 100 / 300 / 100);
                if (Math.abs(moveDelta[0]) > 12) {
                    moveDelta[0] = (byte) (moveDir[0] * 12);
                }
                if (Math.abs(moveDelta[1]) > 12) {
                    moveDelta[1] = (byte) (moveDir[1] * 12);
                }
                if (!sprites[movingUnit].isFinished()) {
                    sprites[movingUnit].update(elapsed);
                }
            }
        } else {
            // Phases 2 to 4 only play the queue.
            if (updateQueuedAnimation(elapsed)) {
                return;
            }
            startNextAnimation();
        }
        redraw = true;
    }

    public void updateEnemyTurn() {
        if (aiMode <= 7) {
            if (aiUnit >= 0) {
                // Each tick runs one step of aiUnit while its stack has work and its type belongs
                // to the pass: type 5 in passes 0 and 6, types 0 to 3 in 2 to 5, type 4 in 1 and
                // 7. Otherwise the next lower unit is taken.
                byte unitType = units[aiUnit + playerCount][0];
                // each phase moves only the unit types that belong to it
                if (!actionStacks[aiUnit].empty() && ((aiMode == 0 || aiMode == 6) && unitType == 5
                        || aiMode >= 2 && aiMode <= 5 && (unitType == 0 || unitType == 2 || unitType == 3 || unitType == 1)
                        || (aiMode == 7 || aiMode == 1) && unitType == 4)) {
                    // A step may switch to mode 6. Animations end with setMode(1) or setMode(2),
                    // which return to mode 7 while turnSide is 1, so the AI resumes afterwards.
                    runAiStep();
                    repaintNow();
                } else {
                    aiUnit--;
                }
            } else {
                // After the lowest unit the next pass starts from the top; pass 6 first recomputes
                // the enemy centre.
                aiMode++;
                if (aiMode == 6) {
                    computeCenter(1);
                }
                aiUnit = (byte) (enemyCount - 1);
            }
        } else {
            endTurn();
        }
    }

    public void handleScroll() {
        if (!boxReady) {
            prepareMenu();
            redraw = true;
            return;
        }
        // Scrolls 3 units per update, clamped to 0..listMax.
        if ((pressedKeys & 0x80000L) != 0L && boxOffset < listMax) {
            boxOffset += 3;
            if (boxOffset > listMax) {
                boxOffset = listMax;
            }
            redraw = true;
        }
        if ((pressedKeys & 0x40000L) != 0L && boxOffset > 0) {
            boxOffset -= 3;
            if (boxOffset < 0) {
                boxOffset = 0;
            }
            redraw = true;
        }
        if ((pressedKeys & 0x100020L) != 0L) {
            playSound(1, 233, 1, false, 99);
            // Closing the box enters the mode given as its style.
            setMode(boxStyle);
            redraw = true;
        }
    }

    public void handleConfirm() {
        // Confirm on the credits screen returns to the main menu, which also marks no game as
        // running.
        if ((pressedKeys & 0x100020L) != 0L) {
            returnToMenu();
        }
    }

    public void handleDismiss() {
        // Leaves the unit info screen for the map.
        if ((pressedKeys & 0x100020L) != 0L || (pressedKeys & 0x8000L) != 0L || backPressed) {
            playSound(1, 233, 1, false, 99);
            setMode(1);
            redraw = true;
            backPressed = false;
        }
    }

    public void moveCursor(int direction, int step) {
        holdTime = 0L;
        // While actions 1 to 3 pick a target, directions step through the targets instead of
        // moving the cursor: directions 1 and 2 step back, 0 and 3 step on.
        if (phase != 1 && phase != 2 && phase != 3) {
            // Directions are 0 down, 1 left, 2 up and 3 right, each moving by step cells and
            // clamped to the map.
            switch (direction) {
                case 0:
                    cursorPos[1] += step;
                    if (cursorPos[1] >= mapSize[1]) {
                        cursorPos[1] = mapSize[1] - 1;
                    }
                    updateCamera();
                    break;
                case 1:
                    cursorPos[0] -= step;
                    if (cursorPos[0] < 0) {
                        cursorPos[0] = 0;
                    }
                    updateCamera();
                    break;
                case 2:
                    cursorPos[1] -= step;
                    if (cursorPos[1] < 0) {
                        cursorPos[1] = 0;
                    }
                    updateCamera();
                    break;
                case 3:
                    cursorPos[0] += step;
                    if (cursorPos[0] >= mapSize[0]) {
                        cursorPos[0] = mapSize[0] - 1;
                    }
                    updateCamera();
                    break;
                default:
                    break;
            }
            updateInfo();
            redraw = true;
            return;
        }
        // Directions 1 and 2 step back through the targets, and 0 and 3 step forward.
        moveCursor((byte) (direction != 1 && direction != 2 ? 1 : -1));
    }

    public void selectAdjacent() {
        for (int i = playerCount - 1; i >= 0; i--) {
            // Only player units of type 5 that are marked done are checked.
            if (units[i][0] == 5 && units[i][9] == 1) {
                // findTargets reads selectedUnit and phase, so they are borrowed here and
                // restored afterwards, leaving the player's selection unchanged.
                int savedTarget = this.selectedUnit;
                int savedAction = this.phase;
                if ((units[i][3] & 4) != 0) {
                    this.selectedUnit = i;
                    this.phase = 2;
                    findTargets(true);
                    if (targetCount > 0) {
                        units[i][9] = 0;
                    }
                }
                if ((units[i][3] & 8) != 0) {
                    this.selectedUnit = i;
                    this.phase = 3;
                    findTargets(true);
                    if (targetCount > 0) {
                        units[i][9] = 0;
                    }
                }
                this.selectedUnit = savedTarget;
                this.phase = savedAction;
            }
        }
    }

    public void clearAnimationQueue() {
        for (int i = animationQueue.length - 1; i >= 0; i--) {
            animationQueue[i][0] = -1;
            animationQueue[i][1] = -1;
        }
        queuePosition = 0;
        animatingUnit = -1;
    }

    public void queueAnimation(byte unit, byte animation) {
        int i;
        // The entry goes in the first free slot; with all four taken, it is dropped.
        for (i = 0; i < animationQueue.length && animationQueue[i][0] >= 0; i++) {}
        if (i >= animationQueue.length) {
            return;
        }
        animationQueue[i][0] = unit;
        animationQueue[i][1] = animation;
    }

    public void startCombatPhase(int phase) {
        combatPhase = phase;
        setMode(6);
    }

    public boolean updateQueuedAnimation(long elapsed) {
        // Returns true while a sprite still plays. When it ends, its entry is freed and the queue
        // position moves on.
        if (animatingUnit >= 0) {
            redraw = true;
            if (!sprites[animatingUnit].isFinished()) {
                sprites[animatingUnit].update(elapsed);
                redraw = true;
                return true;
            }
            animationQueue[queuePosition][0] = -1;
            animationQueue[queuePosition][1] = -1;
            animatingUnit = -1;
            queuePosition++;
        }
        return false;
    }

    public void startNextAnimation() {
        if (animatingUnit < 0 && queuePosition < animationQueue.length) {
            animatingUnit = animationQueue[queuePosition][0];
            // An empty entry ends the sequence and returns to mode 1; during the enemy turn,
            // setMode(1) leads back to mode 7.
            if (animatingUnit < 0) {
                setMode(1);
                return;
            }
            setCursor(units[animatingUnit][1], units[animatingUnit][2]);
            // Entries 0 and 2 are the two attacks of an exchange and play an attack sound: 231 for
            // type 1 units and 230 for the others.
            if (combatPhase == 1 && (queuePosition == 0 || queuePosition == 2)) {
                if (units[animatingUnit][0] != 1) {
                    playSound(1, 230, 1, false, 99);
                } else {
                    playSound(1, 231, 1, false, 99);
                }
            }
            sprites[animatingUnit].setSequence(animationQueue[queuePosition][1]);
            sprites[animatingUnit].setFrame(0);
            redraw = true;
        } else if (queuePosition >= animationQueue.length) {
            setMode(1);
            return;
        }
    }

    public void releaseLevelData() {
        // Drops every per-level array; the map layers are kept.
        units = null;
        sprites = null;
        actionStacks = null;
        attackCounts = null;
        pathCosts = null;
        pathState = null;
        reachCosts = null;
        targets = null;
        reachParents = null;
        System.gc();
    }

    // A new game drops the level in memory.
    public void unloadGraphics() {
        releaseLevelData();
    }

    // A new game drops the map layers and the slot stats of the last campaign, so the slots start
    // from their type's stats.
    public void unloadMap() {
        backgroundMap = null;
        foregroundMap = null;
        minimap = null;
        highlightLayer = null;
        clearSlotStats();
        loadSlotStats();
    }

    // Sprites, action stacks and cursor for the units in memory; after it the level can be played.
    public void loadLevelGraphics() {
        initLevel();
    }

    // Readies the units for their first turn.
    public void prepareLevel() {
        refreshUnits();
    }

    public MainCanvas(DataReader midlet) throws IOException {
        // All loading and menu setup runs inside the constructor.
        init(midlet);
    }

    public void saveSlotStats() {
        clearSlotStats();
        // Rewrites records 0 to 5 with the current slot rows and commits once at the end.
        for (int a = 0; a < 6; a++) {
            midlet.writeRecord(a, baseStats[a], false);
        }
        midlet.commit();
    }

    public void loadSlotStats() {
        for (int a = 0; a < 6; a++) {
            byte[] saved = midlet.readRecord(a);
            if (saved != null) {
                baseStats[a] = saved;
            } else {
                // A missing record gives a default row: type equal to the slot index, columns 3 to
                // 6 from type columns 0 to 3, and column 7 from type column 6.
                baseStats[a][0] = (byte) a;
                baseStats[a][1] = 0;
                baseStats[a][2] = 0;
                for (int b = 3; b <= 6; b++) {
                    baseStats[a][b] = unitStats[a][b - 3];
                }
                baseStats[a][7] = unitStats[a][6];
            }
        }
    }

    public void loadLevel(int levelNumber) {
        byte[] data = DataReader.loadResource(160 + levelNumber);
        // Resource 160 plus the level holds the width, the height, then width * height tile bytes.
        mapSize[0] = data[0];
        mapSize[1] = data[1];
        mapData = new byte[mapSize[0] * mapSize[1]];
        System.arraycopy(data, 2, mapData, 0, mapSize[0] * mapSize[1]);
        backgroundMap = new BoardMap(mapSize[0], mapSize[1], tileImage, 12, 12, mapData);
        foregroundMap = new BoardMap(mapSize[0], mapSize[1], overlayImage, 12, 12);
        // The minimap shows the same tile indices at 3 pixels per tile.
        minimap = new BoardMap(mapSize[0], mapSize[1], minimapImage, 3, 3, mapData);
        mapData = null;
        highlightLayer = new BoardMap(mapSize[0], mapSize[1], minimapOverlayImage, 3, 3);
        // findPath's tables are sized to one entry per map cell here and reused for every search.
        pathCosts = new short[mapSize[0] * mapSize[1]][3];
        pathState = new byte[mapSize[0] * mapSize[1]];
    }

    public void loadUnits(int levelNumber) {
        // Only columns 0 to 2 are set to -1; column 3 keeps its old value until a trap
        // overwrites it.
        for (int trap = this.traps.length - 1; trap >= 0; trap--) {
            for (int column = 2; column >= 0; column--) {
                this.traps[trap][column] = -1;
            }
        }
        // Resource 208 plus the level holds the unit grid.
        byte[] data = DataReader.loadResource(208 + levelNumber);
        this.playerCount = 0;
        this.enemyCount = 0;
        // Bytes from index 2 on form a width-by-height grid: 1 to 7 are player units, 8 to 13
        // enemies, and 14 or more traps.
        for (int u = data.length - 1; u >= 2; u--) {
            if (data[u] >= 8 && data[u] <= 13) {
                this.enemyCount++;
            } else if (data[u] > 0 && data[u] < 8) {
                this.playerCount++;
            }
        }
        this.units = new byte[this.playerCount + this.enemyCount][12];
        this.sprites = new AnimatedSprite[this.playerCount + this.enemyCount];
        byte nextSlot = 0;
        byte nextEnemy = 0;
        byte nextTrap = 0;
        for (int t = data.length - 1; t >= 2; t--) {
            if (data[t] >= 14) {
                // Grid cell t - 2 lies at x = (t - 2) % width and y = (t - 2) / width, so
                // loadLevel must have set mapSize. For example, width 20 and t = 45 give (3, 2).
                this.traps[nextTrap][0] = (byte) ((t - 2) % this.mapSize[0]);
                this.traps[nextTrap][1] = (byte) ((t - 2) / this.mapSize[0]);
                this.traps[nextTrap][2] = -1;
                // Each trap takes its code minus 14 as its reach mask.
                this.traps[nextTrap][3] = (byte) (data[t] - 14);
                nextTrap++;
            } else if (data[t] >= 8) {
                // The enemy type is the code minus 8.
                this.units[nextEnemy + this.playerCount][0] = (byte) (data[t] - 8);
                this.units[nextEnemy + this.playerCount][1] = (byte) ((t - 2) % this.mapSize[0]);
                this.units[nextEnemy + this.playerCount][2] = (byte) ((t - 2) / this.mapSize[0]);
                nextEnemy++;
            } else if (data[t] >= 1) {
                // Code 1 fills the next free player row; codes 2 to 7 place the unit in row code -
                // 2.
                if (data[t] == 1) {
                    this.units[nextSlot][0] = -1;
                    this.units[nextSlot][1] = (byte) ((t - 2) % this.mapSize[0]);
                    this.units[nextSlot][2] = (byte) ((t - 2) / this.mapSize[0]);
                    nextSlot++;
                } else {
                    this.units[data[t] - 2][0] = (byte) (data[t] - 2);
                    this.units[data[t] - 2][1] = (byte) ((t - 2) % this.mapSize[0]);
                    this.units[data[t] - 2][2] = (byte) ((t - 2) / this.mapSize[0]);
                }
            }
        }
        // Player rows then take their type and stats from the slot rows, replacing the types set
        // above.
        for (int u = this.playerCount - 1; u >= 0; u--) {
            this.units[u][0] = this.baseStats[u][0];
            for (int b = 3; b <= 6; b++) {
                this.units[u][b] = this.baseStats[u][b];
            }
            this.units[u][11] = this.baseStats[u][7];
            this.units[u][7] = 0;
            this.units[u][8] = 0;
        }
        // Enemy stats come from their type.
        for (int t = this.playerCount + this.enemyCount - 1; t >= this.playerCount; t--) {
            for (int b = 3; b <= 6; b++) {
                this.units[t][b] = this.unitStats[this.units[t][0]][b - 3];
            }
            this.units[t][11] = this.unitStats[this.units[t][0]][6];
            this.units[t][7] = 0;
            this.units[t][8] = 0;
        }
        this.animatingUnit = -1;
    }

    public void resetCounts() {
        for (int a = 0; a < 6; a++) {
        }
    }

    // A* search over the map grid. pathState per cell: 0 open, 1 closed, 2 unvisited;
    // pathCosts per cell: cost so far, estimate to the goal, parent cell.
    public short[] findPath(int fromX, int fromY, int toX, int toY, int jumpHeight, int slot, boolean excludeSide, boolean avoidAll) {
        short[] path = null;
        // A start equal to the goal returns null, as an unreachable goal does. Cells are numbered
        // x + y * width.
        if (toX != fromX || toY != fromY) {
            int cellCount = this.mapSize[0] * this.mapSize[1];
            for (int i = cellCount - 1; i >= 0; i--) {
                this.pathState[i] = 2;
                this.pathCosts[i][0] = 0;
                this.pathCosts[i][1] = 0;
                this.pathCosts[i][2] = 0;
            }
            int cellStart = (short) (fromX + (fromY * this.mapSize[0]));
            int cellEnd = (short) (toX + (toY * this.mapSize[0]));
            boolean pathFound = false;
            this.pathState[cellStart] = 0;
            this.pathCosts[cellStart][0] = 0;
            this.pathCosts[cellStart][1] = (short) (Math.abs(toX - fromX) + Math.abs(toY - fromY));
            this.pathCosts[cellStart][2] = -1;
            do {
                short lowestVal = 32000;
                int lowestIdx = -1;
                // The open cell with the lowest cost plus estimate is found by scanning every
                // cell.
                for (short i = (short) (cellCount - 1); i >= 0; i = (short) (i - 1)) {
                    if (this.pathState[i] == 0 && this.pathCosts[i][0] + this.pathCosts[i][1] < lowestVal) {
                        lowestVal = (short) (this.pathCosts[i][0] + this.pathCosts[i][1]);
                        lowestIdx = i;
                    }
                }
                if (lowestIdx >= 0) {
                    this.pathState[lowestIdx] = 1;
                    byte thisX = (byte) (lowestIdx % this.mapSize[0]);
                    byte thisY = (byte) (lowestIdx / this.mapSize[0]);
                    for (int y = -1; y <= 1 && !pathFound; y++) {
                        int evalY = thisY + y;
                        for (int x = -1; x <= 1 && !pathFound; x++) {
                            if ((x != 0 && y != 0) || (x == 0 && y == 0)) {
                                // Skip self and diagonals
                            } else {
                                int evalX = thisX + x;
                                short evalIdx = (short) (evalX + (evalY * this.mapSize[0]));
                                if (evalX >= 0 && evalX < this.mapSize[0] && evalY >= 0 && evalY < this.mapSize[1] && this.pathState[evalIdx] != 1) {
                                    int moveCost = this.terrainTable[tileToTerrain(this.backgroundMap.getCell(evalX, evalY))][0];
                                    // An occupied tile is still accepted when it is the goal, so a
                                    // path can end on a unit; unless avoidAll is set, tiles where
                                    // findTrap(x, y, 2) is positive are refused.
                                    if ((moveCost != 0) && (!isTileOccupied((byte) evalX, (byte) evalY, (byte) slot, (byte) -1) || evalIdx == cellEnd) && (avoidAll || findTrap(evalX, evalY, 2) <= 0)) {
                                        if (this.pathState[evalIdx] == 0) {
                                            if (this.pathCosts[lowestIdx][0] < this.pathCosts[this.pathCosts[evalIdx][2]][0]) {
                                                this.pathCosts[evalIdx][2] = (short) lowestIdx;
                                                if (moveCost < 0) {
                                                    // Negative-cost cells cost jumpHeight.
                                                    moveCost = jumpHeight;
                                                }
                                                this.pathCosts[evalIdx][0] = (short) (this.pathCosts[lowestIdx][0] + moveCost);
                                            }
                                        } else {
                                            this.pathState[evalIdx] = 0;
                                            this.pathCosts[evalIdx][2] = (short) lowestIdx;
                                            if (moveCost < 0) {
                                                moveCost = jumpHeight;
                                            }
                                            this.pathCosts[evalIdx][0] = (short) (this.pathCosts[lowestIdx][0] + moveCost);
                                            this.pathCosts[evalIdx][1] = (short) (Math.abs(evalX - toX) + Math.abs(evalY - toY));
                                            if (excludeSide) {
                                                // With excludeSide, the search stops at the first
                                                // free cell next to the goal, which then becomes the
                                                // end.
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
            if (pathFound) {
                int pathSize = 0;
                int q = cellEnd;
                while (q != -1) {
                    q = this.pathCosts[q][2];
                    pathSize++;
                }
                // The returned cells run from the first step to the end, without the start cell.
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
        this.targetScores = new byte[this.reachCosts.length][2];
        for (int pt = this.reachCosts.length - 1; pt >= 0; pt--) {
            if (this.reachCosts[pt] == -1) {
                this.targetScores[pt][0] = -1;
                this.targetScores[pt][1] = -1;
            } else {
                this.targetScores[pt][0] = 0;
                this.targetScores[pt][1] = 0;
                for (int u = this.playerCount - 1; u >= 0; u--) {
                    if (this.units[u][5] > 0) {
                        byte[] off = absoluteOffset(pt, (byte) this.reachRange);
                        int dist = Math.abs(off[0] - this.units[u][1]) + Math.abs(off[1] - this.units[u][2]);
                        // A tile counts only with a clear line to the player unit. Bit u is set in
                        // entry 0 when the AI unit's range covers that unit, and in entry 1 when
                        // the player unit's range covers the tile.
                        if ((dist <= this.unitStats[this.units[slot][0]][5] || dist <= this.unitStats[this.units[u][0]][5]) && traceLine(off[0], off[1], this.units[u][1], this.units[u][2], false)) {
                            if (dist <= this.unitStats[this.units[slot][0]][5] && dist >= this.unitStats[this.units[slot][0]][4]) {
                                this.targetScores[pt][0] += 1 << u;
                            }
                            if (dist <= this.unitStats[this.units[u][0]][5] && dist >= this.unitStats[this.units[u][0]][4]) {
                                this.targetScores[pt][1] += 1 << u;
                            }
                        }
                    }
                }
            }
        }
    }

    public byte[] pickAttackTile(byte u, byte exclude) {
        // Returns a map cell to move to before attacking, or null. Tiles from which the target can
        // hit back compete as one kind, all other tiles as the second kind.
        byte[] bestTile2 = null;
        byte[] bestTile = null;
        byte bestDef = -1;
        byte bestAvgDef = -1;
        byte bestReach = -1;
        byte bestAvgReach = -1;
        computeTargets(u + this.playerCount);
        for (int pt = this.targetScores.length - 1; pt >= 0; pt--) {
            // Tiles are skipped when unreached, when they cannot hit the given target, or, with
            // -1, when they hit no one.
            if (this.targetScores[pt][0] == -1 || ((exclude >= 0 && (this.targetScores[pt][0] & (1 << exclude)) == 0) || (exclude == -1 && this.targetScores[pt][0] == 0))) {
                // Skip this tile
            } else {
                byte[] off = absoluteOffset(pt, this.units[u + this.playerCount][4]);
                if (off[0] >= 0 && off[1] >= 0 && off[0] < this.mapSize[0] && off[1] < this.mapSize[1]) {
                    // The tile's terrain damage factor, where lower is preferred; among tiles that
                    // qualify, fewer player units able to hit the tile is also preferred.
                    byte defPt = this.terrainTable[tileToTerrain(this.backgroundMap.getCell(off[0], off[1]))][1];
                    boolean reachVal = exclude >= 0 && (this.targetScores[pt][1] & (1 << exclude)) != 0;
                    // Tile 0 is accepted even when occupied; any other tile must be free of units
                    // and have no trap there.
                    if (reachVal && (defPt <= bestDef || bestDef == -1) && (pt == 0 || (!isTileOccupied(off[0], off[1], (byte) 0, (byte) -1) && findTrap(off[0], off[1], 2) < 0 && (bestReach >= this.targetScores[pt][1] || bestReach == -1)))) {
                        bestDef = defPt;
                        bestReach = this.targetScores[pt][1];
                        bestTile = off;
                    } else if ((defPt <= bestAvgDef || bestAvgDef == -1) && (pt == 0 || (!isTileOccupied(off[0], off[1], (byte) 0, (byte) -1) && findTrap(off[0], off[1], 2) < 0 && (bestAvgReach >= this.targetScores[pt][1] || bestAvgReach == -1)))) {
                        bestAvgDef = defPt;
                        bestAvgReach = this.targetScores[pt][1];
                        bestTile2 = off;
                    }
                }
            }
        }
        // A tile of the second kind is preferred, and finding one sets bit 1 of attackCounts.
        if (bestTile2 != null) {
            this.attackCounts[u] = (byte) (this.attackCounts[u] | 2);
        }
        this.targetScores = null;
        return bestTile2 != null ? bestTile2 : bestTile;
    }

    public void updateRoute() {
        this.centers[1][3] = -1;
        this.centers[1][4] = -1;
        // The waypoint is the middle cell of the route from the enemy centre to the player centre,
        // for example cell 3 of 7; a one-cell route gives that cell.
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

    public void computeCenter(int col) {
        byte aFrom = col == 0 ? (byte) 0 : this.playerCount;
        byte aTo = col == 0 ? this.playerCount : (byte) (this.playerCount + this.enemyCount);
        int k = 0;
        this.centers[col][0] = 0;
        this.centers[col][1] = 0;
        this.centers[col][2] = 0;
        for (byte a = aFrom; a < aTo; a = (byte) (a + 1)) {
            if (this.units[a][5] > 0) {
                this.centers[col][0] = this.centers[col][0] + this.units[a][1];
                this.centers[col][1] = this.centers[col][1] + this.units[a][2];
                k++;
            }
        }
        if (k != 0) {
            // Integer means; for example, x values 2, 5 and 6 give 4.
            this.centers[col][0] = this.centers[col][0] / k;
            this.centers[col][1] = this.centers[col][1] / k;
            for (byte a = aFrom; a < aTo; a = (byte) (a + 1)) {
                if (this.units[a][5] > 0) {
                    this.centers[col][2] = this.centers[col][2] + (Math.abs(this.centers[col][0] - this.units[a][1]) + Math.abs(this.centers[col][1] - this.units[a][2]));
                }
            }
            this.centers[col][2] = this.centers[col][2] / k;
            // minMoves is taken from the enemy units whatever col is.
            this.minMoves = this.units[this.playerCount][4];
            for (int u = this.playerCount; u < this.playerCount + this.enemyCount; u++) {
                if (this.units[u][4] > 0 && this.minMoves > this.units[u][4]) {
                    this.minMoves = this.units[u][4];
                }
            }
        }
    }

    public byte computeDamage(byte enemy, byte destX, byte destY) {
        // Player slots take power from the saved player stats, the others from the stats of their
        // unit type.
        int power = enemy < this.playerCount ? this.baseStats[enemy][5] : this.unitStats[this.units[enemy][0]][2];
        // The first unit deals the damage, scaled by the terrain of the target's tile. For
        // example, strength 50, factor 80, health 10 and power 20 give 50 * 80 * 10 / 2000 = 20;
        // the result is clamped to 127.
        int strength = (((this.units[enemy][11] * this.terrainTable[tileToTerrain(this.backgroundMap.getCell(destX, destY))][1]) * this.units[enemy][5]) / (power * 100));
        return strength > 127 ? Byte.MAX_VALUE : (byte) strength;
    }

    public byte pickNearestTarget(int u) {
        byte nearest = -1;
        this.attackCounts[u] = 0;
        boolean canDefeat = false;
        int nearDist = -1;
        int healthLeft = 0;
        byte a = 0;
        do {
            // The last player that can be defeated in one hit is taken, and each such player is
            // counted in attackCounts; with none, the nearest player is taken.
            if (this.units[a][5] > 0) {
                healthLeft = this.units[a][5] - computeDamage((byte) (u + this.playerCount), this.units[a][1], this.units[a][2]);
                if (0 >= healthLeft) {
                    nearest = a;
                    canDefeat = true;
                    this.attackCounts[u] = (byte) (this.attackCounts[u] + 1);
                } else if (!canDefeat && (nearDist == -1 || nearDist > Math.abs(this.units[u + this.playerCount][1] - this.units[a][1]) + Math.abs(this.units[u + this.playerCount][2] - this.units[a][2]))) {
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
        this.attackCounts[u] = 0;
        boolean canDefeat = false;
        int nearDist = -1;
        for (byte a = (byte) (this.playerCount - 1); a >= 0; a = (byte) (a - 1)) {
            if (this.units[a][5] > 0) {
                dist = Math.abs(this.units[u + this.playerCount][1] - this.units[a][1]) + Math.abs(this.units[u + this.playerCount][2] - this.units[a][2]);
                // Makes the same choice as pickNearestTarget, limited to players in range with a
                // clear line.
                boolean cond = ((dist >= this.unitStats[this.units[u + this.playerCount][0]][4] && dist <= this.unitStats[this.units[u + this.playerCount][0]][5]) && traceLine(this.units[u + this.playerCount][1], this.units[u + this.playerCount][2], this.units[a][1], this.units[a][2], false));
                if (cond && 0 >= this.units[a][5] - computeDamage((byte) (u + this.playerCount), this.units[a][1], this.units[a][2])) {
                    nearest = a;
                    canDefeat = true;
                    this.attackCounts[u] = (byte) (this.attackCounts[u] + 1);
                } else if (cond && !canDefeat && (nearDist == -1 || nearDist > dist)) {
                    nearest = a;
                    nearDist = dist;
                }
            }
        }
        return nearest;
    }

    public void attackUnit(byte unitId, byte enemyId) {
        clearAnimationQueue();
        // The facing from directionTo picks the animation group: the move code is action +
        // facing * 5, and the defender turns the opposite way (facing +/- 2).
        int facing = directionTo(this.units[unitId][1], this.units[unitId][2], this.units[enemyId][1], this.units[enemyId][2]);
        queueAnimation(unitId, (byte) (2 + (facing * 5)));
        for (int b = this.attackParams.length - 1; b >= 0; b--) {
            this.attackParams[b] = 0;
        }
        // The damage and the screen position of the hit are stored for the floating number; health
        // may drop below 0.
        this.attackParams[0] = computeDamage(unitId, this.units[enemyId][1], this.units[enemyId][2]);
        this.attackParams[1] = (this.units[enemyId][1] - this.viewOrigin[0]) * 12;
        this.attackParams[2] = (this.units[enemyId][2] - this.viewOrigin[1]) * 12;
        this.attackParams[3] = 1000;
        this.attackParams[6] = 0;
        this.units[enemyId][5] -= this.attackParams[0];
        if (this.units[enemyId][5] <= 0) {
            // The defender turns the opposite way (facings 0 and 2 swap, as do 1 and 3) and plays
            // death (4) or hit (3).
            queueAnimation(enemyId, (byte) (4 + ((facing > 1 ? facing - 2 : facing + 2) * 5)));
        } else {
            queueAnimation(enemyId, (byte) (3 + ((facing > 1 ? facing - 2 : facing + 2) * 5)));
        }
        // Each attack uses one of column 6 while it is positive.
        if (this.units[unitId][6] > 0) {
            this.units[unitId][6]--;
        }
        int range = Math.abs(this.units[enemyId][1] - this.units[unitId][1]) + Math.abs(this.units[enemyId][2] - this.units[unitId][2]);
        // A counterattack follows when the defender survives, has column 6 left, its type has
        // attack bit 2, and the distance fits its range.
        if (this.units[enemyId][5] > 0 && this.units[enemyId][6] != 0 && (this.unitStats[this.units[enemyId][0]][0] & 2) != 0 && range >= this.unitStats[this.units[enemyId][0]][4] && range <= this.unitStats[this.units[enemyId][0]][5]) {
            queueAnimation(enemyId, (byte) (2 + ((facing > 1 ? facing - 2 : facing + 2) * 5)));
            this.attackParams[7] = computeDamage(enemyId, this.units[unitId][1], this.units[unitId][2]);
            this.attackParams[8] = (this.units[unitId][1] - this.viewOrigin[0]) * 12;
            this.attackParams[9] = (this.units[unitId][2] - this.viewOrigin[1]) * 12;
            this.attackParams[10] = 1000;
            this.attackParams[13] = 0;
            this.units[unitId][5] -= this.attackParams[7];
            if (this.units[unitId][5] <= 0) {
                queueAnimation(unitId, (byte) (4 + (facing * 5)));
            } else {
                queueAnimation(unitId, (byte) (3 + (facing * 5)));
            }
            if (this.units[enemyId][6] > 0) {
                this.units[enemyId][6]--;
            }
        }
    }

    public boolean checkEndOfLevel() {
        int playerFighters = 0;
        int enemyFighters = 0;
        int playerArmed = 0;
        int enemyArmed = 0;
        int playerMedics = 0;
        int enemyMedics = 0;
        // Type 5 units are counted apart from fighters, and a fighter counts as armed while its
        // column 6 is non-zero.
        for (int a = this.playerCount + this.enemyCount - 1; a >= 0; a--) {
            if (this.units[a][5] <= 0) {
                // defeated
            } else if (a >= this.playerCount) {
                if (this.units[a][0] == 5) {
                    enemyMedics++;
                } else {
                    enemyFighters++;
                    if (this.units[a][6] != 0) {
                        enemyArmed++;
                    }
                }
            } else if (this.units[a][0] == 5) {
                playerMedics++;
            } else {
                playerFighters++;
                if (this.units[a][6] != 0) {
                    playerArmed++;
                }
            }
        }
        // Losses are checked before wins, so if both sides are out the player loses.
        if (playerFighters == 0 && playerMedics == 0) {
            playSound(0, 229, 1, false, 99);
            openMessage(-1, -1, 10, new int[]{264}, true, true);
            return true;
        }
        // The player also loses with only medics left, or with no armed unit and no medics.
        if ((playerFighters == 0 && playerMedics > 0) || (playerArmed == 0 && playerMedics == 0)) {
            playSound(0, 229, 1, false, 99);
            openMessage(-1, -1, 10, new int[]{224}, true, true);
            return true;
        }
        if ((enemyFighters == 0 && enemyMedics == 0) || this.cheatActive) {
            playSound(0, 228, 1, false, 99);
            // With all enemies gone, or cheatActive set, the closing script starts in mode 4.
            setMode(4);
            this.scriptLine = 0;
            return true;
        } else if ((enemyFighters == 0 && enemyMedics > 0) || (enemyArmed == 0 && enemyMedics == 0)) {
            playSound(0, 228, 1, false, 99);
            // Style 4 starts the closing script once this message is dismissed.
            openMessage(-1, -1, 4, new int[]{225}, true, true);
            this.scriptLine = 0;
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
        // Called from keyPressed with the new bits. Back during play only sets backPressed for the
        // mode handlers, while other keys go to processKey.
        processCheatKeys(state);
        if ((0x4000L & state) == 0 || getCurrentState() != 2) {
            handleKey(state);
            this.backPressed = false;
            return;
        }
        this.backPressed = true;
    }

    public void updateMenu(long state3) {
        // Every release except back during play is recorded for the next update.
        if (getCurrentState() != 2 || (0x4000L & state3) == 0) {
            releaseKeys(state3);
        }
    }

    // Keeps released keys until the next update, so a tap shorter than one tick is still seen.
    public void releaseKeys(long keys) {
        this.releasedKeys |= keys;
    }

    public void commandAction(Command cmd, Displayable dis) {
        // During play a BACK command acts as the back key; other commands go to handleCommand.
        if (getCurrentState() == 2 && cmd.getCommandType() == Command.BACK) {
            this.backPressed = true;
        } else {
            handleCommand(cmd, dis);
        }
    }

}
