import com.siemens.mp.game.Light;
import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class MainCanvas extends Canvas implements PlayerListener,Runnable,CommandListener{
 public DataReader level;
 public int[] drawBuffer;
 public int[] lineBuffer;
 public int stage;
 public int height;
 public int count;
 public int offsetY;
 public boolean dirty;
 public boolean running=true;
 private static final int[] powersOfTwo = {1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384,
  32768, 65536, 131072, 262144, 524288, 1048576, 2097152, 4194304, 8388608, 16777216};
 protected Thread cleanupThread;
 private int frameDelay;
 public static boolean stopRequested;
 public static boolean resumeFlag;
 public byte[] pitchTable;
 Thread animationThread;
 public Image mapImage;
 public Image tileImage;
 public Image logo;
 public int loadProgress;
 boolean dirty2;
 int kGameStateLoad=7;
 int kGameStateMin=7;
 boolean suspended;
 protected int fontHeight;
 protected int lastKey;
 protected int barY;
 protected int fadeLevel;
 protected int scrollOffset;
 protected int backColor;
 int canvasHeightHint;
 int cellSizeHint;
 int iconWidth;
 int pageIndex;
 boolean blinkPhase;
 private int[] keyCodes = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35, 0, -12, 0, 0, -3, -4, -1, -2, -5, -5, 42,
  48, 35};
 private int[] keyMasks = {8388608, 327680, 262144, 393216, 65536, 1048576, 131072, 589824, 524288, 655360,
  4194304, 16777216};
 Command okCommand2;
 Command cancelCommand;
 protected int firstItemIndex=-1;
 protected int secondItemIndex=-1;
 protected int lastCell=-1;
 protected int fourthItemIndex=-1;
 String[] songNames;
 boolean[] keyDown;
 private Vector pendingList = new Vector();
 long startTime;
 long lastTickTime;
 boolean paused;
 Displayable currentDisplay;
 protected long keyState;
 protected long keyPressedState;
 int activeTrack;
 static final String[] audioExtensions={"mid","wav","amr","mmf","spf","mp3"};
 static final String[] mimeTypes={"audio/midi","audio/x-wav","audio/amr","audio/mmf","audio/x-smaf","audio/mp3"};
 Player[] players;
 InputStream[] streams;
 int[] mimeIndexes;
 short[] soundIds;
 short[] moveCosts;
 boolean[] flags;
 int playerCapacity;
 int counter;
 public int maxPlayers;
 public int activePlayers;
 public int maxCachedBytes;
 public int cachedBytes;
 boolean animating;
 boolean resuming;
 String titleText;
 String helpText;
 String aboutText;
 String optionsText;
 String startText;
 String continueText;
 String backText;
 String exitText;
 public Command okCommand;
 public Command backCommand;
 public Command exitCommand;
 public Command selectCommand;
 public Command activateCommand2;
 Form helpForm;
 Form aboutForm;
 Form messageForm;
 List optionsList;
 public List menuList;
 Image[] menuIcons;
 Thread workerThread;
 int selectedIndex;
 public static final int[] hintValues={1,2,3};
 public static final int[] BAR_WIDTHS={7,5,4};
 public static final int[] UNIT_COUNTS={2,1,7};
 public final int screenWidth = getWidth();
 public final int screenHeight = getHeight();
 public final int[] viewSize = {screenWidth / 12, (screenHeight - 10) / 12};
 public boolean fullGraphics=true;
 public byte[] mapData;
 public byte[][] deployments = new byte[30][4];
 public byte[][] unitTable;
 public byte activeUnit;
 public byte[][] unitStats = new byte[6][8];
 public byte[][] spriteFrames=new byte[14][5];
 public byte[][] units=null;
 public byte[][] baseStats=new byte[6][8];
 public byte[][] targetScores=null;
 public byte[] attackDamage=null;
 public byte[] dataBuffer = null;
 public byte[] moveDelta = new byte[2];
 public byte[] moveDir = new byte[2];
 public byte turnSide=0;
 public byte[] attackCounts;
 public byte aiMode;
 public byte aiLevel;
 public byte playerCount = 0;
 public byte enemyCount = 0;
 public byte selected;
 public byte levelIndex;
 public byte[] heldCoins = new byte[6];
 public byte bonus;
 public byte boxCols;
 public byte boxRowsShown;
 public byte boxRows;
 public byte[] tileMap = new byte[120];
 public byte turnPhase;
 public byte listIndex;
 public byte[] glyphWidths;
 public byte actionMask = 0;
 public byte activeSlot = -1;
 public byte attackOrder;
 public byte[][] moveQueue = new byte[4][2];
 public byte[] cursorInfo = new byte[3];
 public byte[] pathState = null;
 public byte pendingAction = 0;
 public byte droppedCoins = 0;
 public byte[] deposits = {0,0,0};
 public byte demoMode;
 public byte loadProgressByte = 0;
 public byte[] reserveCounts=new byte[6];
 public byte minRange;
 public short[][] pathCosts = (short[][])null;
 public short[][] glyphRows = new short[20][];
 public short facing=-1;
 public int[][] attackList=new int[0][3];
 public int[] cursorPos = new int[2];
 public int[] viewOrigin = new int[2];
 public int[] mapSize = {0,0};
 public int[] moveQueue2 = null;
 public int mode;
 public int phase;
 public int menuDepth;
 public int pathLength;
 public int selectedUnit;
 public int animFrame;
 public int roundNumber;
 public int createCountdown=0;
 public int attackCount = 0;
 public int captureCount;
 public int boardIndex;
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
 public int[] attackParams=new int[14];
 public int[][] damageTable=(int[][])null;
 public int volume=100;
 public int volumeStep=0;
 public long keyBits;
 public long lastFrameTime;
 public long holdTime=0L;
 public long blinkTimer=0L;
 public long repeatTimer=0L;
 public long pressedKeys=0L;
 public long releasedKeys=0L;
 public Stack[] actionStacks=null;
 public BoardMap backgroundMap;
 public BoardMap foregroundMap;
 public BoardMap cloudMap;
 public BoardMap miniMapForground;
 public BoardMap userAssistBoard;
 public Image logoImage;
 public Image backgroundImage;
 public Image selectorImage;
 public Image buttonImage;
 public Image fontImage;
 public Image cursorImage2;
 public Image bannerImage;
 public Image cursorImage;
 public Image shadowImage;
 public Image frameImage;
 public Image overlayImage;
 public Image arrowImage;
 public Image statusBar;
 public Image smallIcon;
 public Image digitImage;
 public Image creditsImage;
 public Image highlightImage;
 public Image arrowImage2;
 public Image[] emojiImages=new Image[6];
 public AnimatedSprite sprites;
 public AnimatedSprite cursorSheet;
 public AnimatedSprite cursorSprite;
 public AnimatedSprite[] spriteList;
 public Vector lines=new Vector();
 public Font defaultFont;
 public boolean redraw=true;
 public boolean idle = true;
 public boolean dragging=false;
 public boolean confirmPending=false;
 public boolean showHelp=false;
 public boolean active=false;
 public boolean boxVisible=false;
 public boolean boxCentered=false;
 public boolean blinkOn=true;
 public boolean forceRedraw=true;
 public boolean mapDirty=false;
 public boolean cheatActive=false;
 public boolean menuOpen = false;
 public boolean inputEnabled = false;

 public void init(DataReader reader) {
  level = reader;
  setFullScreenMode(true);
  setViewport(0,0,
   getWidth(),
   getHeight());
 }

 public void repaintNow(){
  repaint();
  serviceRepaints();
 }

 public void paint(Graphics g) {
  try{
   paintContent(g);
  }catch(Exception e){
   level.log("paintFrame: "+e);
  }
 }

 public void setViewport(int x, int y,
  int width, int rows) {
  count = x;
  offsetY = y;
  if( width != stage ||
   rows != height )
  {
   lineBuffer = null;
   drawBuffer = null;
  }
  stage = width;
  height = rows;
 }

 protected void ensureBuffers()
 {
  if( drawBuffer == null ) {
   drawBuffer = new int[stage*
    (height+1)];
   if( running ) {
    lineBuffer = new int[stage];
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
  int destX = x + graphics.getTranslateX() - count;
  int destY = y + graphics.getTranslateY() - offsetY;
  int left = clipLeft - count;
  int top = clipTop - offsetY;
  int right = clipRight - count;
  int bottom = clipBottom - offsetY;
  // Clip bounds are clamped to the buffer (0..stage, 0..height) so writes never leave drawBuffer
  // even when the caller's clip is larger.
  if( left < 0 ) left = 0;
  if( right >
   stage ) right = stage;
  if( top < 0 ) top = 0;
  if( bottom >
   height ) bottom = height;
  // Each clipped edge shrinks the drawn size and advances the source start; a size of zero or less
  // means the tile is fully outside, so nothing is drawn and dirty stays unchanged.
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
  // lineSkip moves dest from the end of one drawn row to the start of the next, e.g. stage 128 and
  // tileWidth 16 skip 112 ints.
  int dest = destY * stage + destX;
  int lineSkip = stage - tileWidth;
  // Buffers are allocated only after the early returns, so a fully clipped tile never allocates.
  ensureBuffers();
  // Flipping mirrors the start position, so reading begins at the far row or column and walks
  // backwards.
  if( flipY ) srcY = fullHeight - 1 - srcY;
  if( flipX ) srcX = fullWidth - 1 - srcX;
  if( packed )
  {
   // A start or end on an odd pixel sits in a half-used byte; those single nibbles are drawn
   // outside the pair loop.
   int oddStart = (srcX & 1) == 1 ? 1 : 0;
   int oddEnd = (srcX + tileWidth & 1) == 1 ? 1 : 0;
   // Packed rows round up, e.g. a 7-pixel row takes 4 bytes.
   int rowBytes = fullWidth + 1 >> 1;
   int pairs;
   int rowStep;
   if( !flipX )
   {
    // pairs counts bytes touched in one row; after removing the odd ends it is the number of whole
    // bytes, and rowStep then moves src from the row end to the next row start.
    pairs = (srcX & 1) + tileWidth + 1 >> 1;
    if( !flipY ) rowStep = rowBytes - pairs;
    else rowStep = -rowBytes - pairs;
   }else
   {
    // When flipped in X, src walks leftwards, so the roles of the high and low nibble and of the
    // odd start and end swap.
    pairs = 1 - (srcX & 1) + tileWidth + 1 >> 1;
    rowStep = rowBytes + pairs;
    oddStart = (oddStart == 0) ? 1 : 0;
    oddEnd = (oddEnd == 0) ? 1 : 0;
   }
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
      // A palette value of 0 means transparent, so that pixel of drawBuffer is left as it is.
      if( color != 0 ) drawBuffer[dest] = color;
      dest++;
     }
     for( int pair = pairs; pair > 0; pair-- )
     {
      byte value = data[src++];
      // The high nibble is masked but not shifted, so the palette is indexed by values 0x00..0xF0
      // in steps of 16 and must hold at least 241 entries for packed data.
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
   int rowStep;
   if( !flipX )
   {
    if( !flipY ) rowStep = fullWidth - tileWidth;
    else rowStep = -fullWidth - tileWidth;
   }else rowStep = fullWidth + tileWidth;
   // Unpacked data uses one byte per pixel; a byte of 0x80 or more gives a negative palette index
   // and throws.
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
  // dirty signals that drawBuffer has changed since it was last used.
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
  // A zero target size would divide by zero below, so it returns without drawing.
  if( drawWidth == 0 || drawHeight == 0 ) return;
  // Steps are 16.16 fixed point: a 16-pixel tile drawn 32 wide gives stepX 32768, half a source
  // pixel per output pixel.
  int stepY = tileHeight * 65536 / drawHeight;
  int stepX = tileWidth * 65536 / drawWidth;
  int destX = x + graphics.getTranslateX() - count;
  int destY = y + graphics.getTranslateY() - offsetY;
  int left = clipLeft - count;
  int top = clipTop - offsetY;
  int right = clipRight - count;
  int bottom = clipBottom - offsetY;
  if( left < 0 ) left = 0;
  if( right >
   stage ) right = stage;
  if( top < 0 ) top = 0;
  if( bottom >
   height ) bottom = height;
  if( destY < top )
  {
   drawHeight += destY - top;
   if( drawHeight <= 0 ) return;
   // Clipped output pixels advance the source by whole steps, keeping the scale intact.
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
  int dest = destY * stage + destX;
  int lineSkip = stage - drawWidth;
  // Only one flip is applied: when flipX is set, flipY is ignored.
  if( flipX )
  {
   // The start is mirrored to the last source column plus 65535, so a negative step still
   // truncates to valid columns.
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
    int rowStart = (srcY >> 16) * rowBytes;
    int srcCol = srcX;
    for( int col = drawWidth; col > 0; col-- )
    {
     int color;
     // Bit 16 is the low bit of the whole source column and picks the nibble; srcCol >> 17 is the
     // byte index, two pixels per byte.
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

 /**
  * The height is fixed at 130 whatever the real display reports, and all layout using getHeight
  * follows it.
  */
 public int getHeight()
 {
  return 130;
 }

 /**
  * Only light 0 is handled; other ids do nothing.
  */
 public void setLight(int light, boolean on)
 {
  if( 0 == light )
  {
   if( on )
   {Light.setLightOn();}
   else
   {Light.setLightOff();}
  }
 }

 /**
  * keyCodes entries 14..20 are overwritten here, so the initial values in those slots are not used
  * after this.
  */
 public void initGame(DataReader reader) throws IOException {
  init(reader);
  pitchTable=DataReader.readResource(5);
  lastKey = getWidth()/3;
  barY = getHeight() - 20;
  fadeLevel = getWidth()/3;
  scrollOffset = 6;
  fontHeight = 0xFFFFFF;
  backColor = 0;
  iconWidth = 10;
  pageIndex = 7;
  canvasHeightHint=getWidth()-iconWidth;
  cellSizeHint=getHeight()-pageIndex;
  keyCodes[14] = -4;
  keyCodes[15] = -1;
  keyCodes[16] = -61;
  keyCodes[17] = -62;
  keyCodes[18] = -59;
  keyCodes[19] = -60;
  keyCodes[20] = -26;
  countOptions();
 }

 /**
  * Only the sound entry (index 0) and one per song name are counted; the music, vibration and
  * light indexes stay -1 unless set elsewhere.
  */
 int countOptions(){
  int total=0;
  secondItemIndex=total++;
  if(songNames!=null)total+=songNames.length;
  keyDown=new boolean[total];
  return total;
 }

 public boolean[] getOptions(){
  return keyDown;
 }

 void loadOptions(){
  String config=level.readRecord("cfg");
  // With no saved record every option defaults to on; extra characters or missing options are
  // ignored because the loop stops at the shorter length.
  if( config == null ) config = "1111";
  for( int i = 0; i <
   Math.min(config.length(),
   keyDown.length); i++ )
  {
   keyDown[i]=( config.charAt(i) ==
    '1' );
  }
  applyOptions(keyDown);
 }

 void saveOptions(){
  String config = "";
  for( int i = 0; i <
   keyDown.length; i++ )
  {
   // Saved as one '1' or '0' per option in index order, the same format loadOptions reads.
   config = config + ((keyDown[i]) ? '1' :
    '0');
  }
  level.writeRecord("cfg", config, true );
 }

 public void applyOptions(boolean[] options)
 {
  // Options are applied from last to first.
  for( int i = options.length - 1; i >= 0 ;
   i-- )
  {
   setTrackSelected(i, options[i] );
  }
 }

 public void setOption( int index, boolean on)
 {
  keyDown[index]=on;
  // Music and sound exclude each other: turning one on while the other is on deselects the other.
  if( index == firstItemIndex ) {
   level.musicOn=on;
   if( on && ( secondItemIndex !=-1)&& level.soundOn ) {
    setTrackSelected(secondItemIndex,false);
   }
   if( !on) stopSounds(1);
  }else if( index== secondItemIndex ) {
   level.soundOn=on;
   if( on &&( firstItemIndex !=-1)&& level.musicOn ) {
    setTrackSelected(firstItemIndex,false);
   }
   if( !on) stopSounds(0);
  }else if( index == lastCell) {
   level.vibrationOn=on;
  }else if( index == fourthItemIndex) {
   level.lightOn=on;
   setLight(0,on);
  }
 }

 public boolean isOptionOn(int index)
 {
  return keyDown[index];
 }

 // Loads "/_<HEX>.png", falling back to the packed resource with the same id.
 public Image loadImage(int id)throws IOException{
  try{
   return Image.createImage("/_"+Integer.toHexString(id).toUpperCase()+".png");
  }catch(Exception e){
   byte[] bytes=DataReader.readResource(id);
   if( bytes != null )return Image.createImage(bytes,0,bytes.length);
   // Throws when neither the file nor the packed resource yields data.
   throw new IOException();
  }
 }

 public void threadLoop()
 {
  Thread current=Thread.currentThread();
  // The same run body serves two threads, told apart by identity: the animation thread loads and
  // then blinks every 250 ms until it is replaced, and the cleanup thread drops splash images
  // before the main loop.
  if( current == animationThread) {
   if(!dirty2)
   {
    loadSplash();
    try{
     loadAssets();
     // dirty2 is set only when loading succeeds; on failure the splash keeps showing the progress
     // bar.
     dirty2 = true;
    }catch(Exception e){}
    if( cancelCommand != null ) addCommand(cancelCommand);
   }
   while( Thread.currentThread() == animationThread )
   {
    try{
     Thread.sleep( 250 );
    }catch(Exception e){}
    blinkPhase=!blinkPhase;
    repaintNow();
   }
  }else if (current == cleanupThread) {
   // Images are released under the canvas lock so paintContent, which is synchronized, never sees
   // them half-cleared.
   synchronized(this){
    logo = null;
    tileImage=null;
    System.gc();
   }
   runLoop();
  }
 }

 public void setProgress(int progress){
  loadProgress=progress;
  repaintNow();
 }

 private final void drawSplash(Graphics g){
  g.setColor(backColor);
  g.fillRect(0,0,getWidth(),getHeight());
  if( mapImage != null )g.drawImage(mapImage,
    ( getWidth() - mapImage.getWidth())/2,
    ( getHeight() - mapImage.getHeight())/2,
    Graphics.TOP|Graphics.LEFT);
 }

 public synchronized void paintContent(Graphics g){
  g.setClip(0, 0, getWidth(),getHeight());
  if( kGameStateLoad == 7 ){
   if(mapImage != null)
   {drawSplash(g);
   // The full splash image is drawn once and then dropped; later frames redraw only the saved bar
   // and icon areas.
   mapImage=null;
   }
   if(dirty2)
   {
    if( tileImage != null) g.drawImage(tileImage, lastKey, barY, Graphics.TOP|Graphics.LEFT);
    drawBlinkIcon(g);
   }
   else if( loadProgress > 0 ) {
    g.setColor(fontHeight);
    // Progress runs 1..100; e.g. progress 51 with a bar of 40 fills 20 pixels.
    g.fillRect(lastKey, barY, (loadProgress-1)*fadeLevel/100, scrollOffset);
    g.setColor(backColor);
    g.drawRect(lastKey, barY, fadeLevel - 1, scrollOffset - 1);
   }
  }else paintScene(g);
 }

 public void drawBlinkIcon(Graphics g)
 {
  // The blinking triangle is shown only while no okCommand2 exists; otherwise the saved background
  // patch is drawn instead.
  if( blinkPhase && ( okCommand2==null ))
  {
   for(int i=0;i < 5;i++)
   {
    g.setColor(backColor);
    g.drawLine(canvasHeightHint+i+1,cellSizeHint+i+1,
     canvasHeightHint+9-i,cellSizeHint+i+1);
    g.setColor(fontHeight);
    g.drawLine(canvasHeightHint+i,cellSizeHint+i,
     canvasHeightHint+8-i,cellSizeHint+i);
   }
  }else if(logo!=null)
   g.drawImage(logo, canvasHeightHint, cellSizeHint,
    Graphics.TOP|Graphics.LEFT);
 }

 public void loadSplash()
 {
  try{
   mapImage=loadImage(0);
   repaintNow();
   Thread.sleep(2000L);
  }catch(Exception e){}
  try{
   mapImage=loadImage(2);
   // The bar and icon areas of the second splash are copied into small images so they can be
   // restored after mapImage is freed.
   tileImage=Image.createImage(fadeLevel,
    scrollOffset);
   Graphics barGraphics=tileImage.getGraphics();
   barGraphics.setColor(backColor);
   barGraphics.fillRect(0,0,fadeLevel,scrollOffset);
   barGraphics.drawImage(mapImage,
    (getWidth() - mapImage.getWidth())/2
    - lastKey,
    (getHeight() - mapImage.getHeight())/2 -
    barY, Graphics.TOP|Graphics.LEFT);
   logo=Image.createImage(iconWidth,pageIndex);
   Graphics iconGraphics=logo.getGraphics();
   iconGraphics.setColor(backColor);
   iconGraphics.fillRect(0,0,iconWidth,pageIndex);
   iconGraphics.drawImage(mapImage,
    (getWidth()-mapImage.getWidth())/2 -
    canvasHeightHint,
    (getHeight() - mapImage.getHeight())/2 -
    cellSizeHint , Graphics.TOP|Graphics.LEFT);
   repaintNow();
  }catch(Exception e){}
 }

 public int getMappedOffset()
 {
  return level.lookup(getOffset());
 }

 public void markTime()
 {
  lastTickTime = System.currentTimeMillis();
 }
}
