import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public class MainCanvas extends Canvas implements PlayerListener, Runnable, CommandListener {

    public DataReader level;
    public int[] cellIndices;
    public int[] lineBuffer;
    public int stage;
    public boolean dirty;
    public boolean running = true;
    /**
     * Bit masks, one per entry of <code>keyCodes</code>.
     */
    private static final int[] powersOfTwo = {1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384,
            32768, 65536, 131072, 262144, 524288, 1048576, 2097152, 4194304, 8388608, 16777216};
    protected Thread cleanupThread; // Update thread
    private int frameDelay;
    public static boolean stopRequested;
    public static boolean resumeFlag;
    Thread animationThread;
    public Image mapImage;
    boolean dirty2;
    int currentState = 7;
    int maxState = 7;
    /**
     * Set to true when the a game has been started in this execution.
     */
    boolean continued;
    protected int fontHeight;
    protected int fadeLevel;
    protected int scrollOffset;
    int pageIndex;
    boolean blinkPhase;
    /**
     * Key codes recognised by <code>mapKeyCode()</code>.
     */
    private int[] keyCodes = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35, 0, -12, 0, 0, -3, -4, -1, -2, -5, -5,
            42, 48, 35};
    Command okCommand2;
    Command cancelCommand;
    protected int firstItemIndex = -1, secondItemIndex = -1;
    protected int lastCell = -1;
    protected int fourthItemIndex = -1;
    String[] songNames;
    boolean[] keyDown;
    private Vector pendingList = new Vector();
    long startTime;
    long lastTickTime;
    boolean paused;
    Displayable currentDisplay;
    /**
     * Bit mask of the keys currently held down.
     */
    protected long keyState;
    /**
     * Bit mask of the keys pressed since the last frame.
     */
    protected long keyPressedState;
    int pageOffset;
    static final String[] audioExtensions = {"mid", "wav", "amr", "mmf", "spf", "mp3"};
    static final String[] mimeTypes = {"audio/midi", "audio/x-wav", "audio/amr", "audio/mmf", "audio/x-smaf", "audio/mp3"};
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
    boolean dirty3;
    String continueLabel;
    String helpLabel;
    String playLabel;
    String optionsLabel;
    String aboutLabel;
    String currentSound;
    String scoresLabel;
    String exitLabel;

    public Command okCommand;
    public Command backToMenuCommand;
    public Command closeCommand;
    public Command helpCommand;
    public Command backCommand;
    Form aboutForm;
    Form messageForm;
    Form instructionsForm;
    List trackList;
    public List menuList;
    Image[] images;
    Thread commandThread;
    int pendingCommand;

    public static final int[] BAR_WIDTHS = {7, 5, 4};
    /**
     * Whether to draw the bitmap graphics; otherwise the default font is used.
     */
    public boolean fullGraphics = true;
    public byte[][] unitStats = new byte[6][8];
    public byte[][] spriteFrames = new byte[14][5];
    public byte[] dataBuffer = null;
    public byte levelIndex;
    public byte[] heldCoins = new byte[6];
    public byte bonus;
    public byte[] glyphWidths;
    public byte demoMode;

    public short[][] glyphRows = new short[20][];
    public int drawnHealth;
    public int pathLength;
    public int volume = 100;
    public int codeBuffer = 0;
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
    public AnimatedSprite fontSheet;
    public AnimatedSprite cursorSheet;
    public AnimatedSprite cursorSprite;
    /**
     * Default font, used when the bitmap graphics are disabled.
     */
    public Font defaultFont;
    public boolean redraw = true;

    public boolean forceRedraw = true;

    public boolean mapDirty = false;

    public void gameLoop() {
        lastTickTime = System.currentTimeMillis();
        // pageOffset holds 2 only when the canvas was hidden during play. Resuming then needs
        // resumeFlag; without it the game falls back to state 8.
        if (pageOffset == 2) {
            pageOffset = -1;
            if (!resumeFlag) {
                setState(8);
                return;
            }
            resumeFlag = false;
        }
        // The loop runs only while this thread is still the registered game thread; stopThreads()
        // or a new startGameThread() clears or replaces cleanupThread, and this loop then ends on
        // its next check.
        while (Thread.currentThread() == cleanupThread) {
            long now = System.currentTimeMillis();
            // Elapsed time since the previous tick; the same delta is added to the running clock
            // and passed to update(), so a long stall is handed to the game in one step.
            long elapsed = (int) (now - lastTickTime);
            lastTickTime = now;
            startTime += elapsed;
            // toggles every 250 ms
            blinkPhase = (startTime / 250L & 1L) == 0L;
            if (stopRequested) {
                setState(getNextState());
                maxState = 1;
                return;
            }
            try {
                update(elapsed);
            } catch (Exception e) {
                return;
            }
            // Presses are cleared after update() has seen them, so each press counts for exactly
            // one frame.
            keyPressedState = 0L;
            refresh();
            try {
                if (frameDelay > 0) {
                    // Sleeps for what is left of the frame budget but never less than 5 ms; with
                    // frameDelay of 50 and 12 ms of work it sleeps 38 ms.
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

    public void setDisplay(Displayable displayable) {
        Display display = Display.getDisplay(level);
        this.currentDisplay = displayable;
        paused = displayable == this;
        if (display != null) {
            display.setCurrent(displayable);
        }
    }

    public void enterState(int state) {
        // The state being left becomes the target of returnToPreviousState() and of OK/close on
        // the forms.
        maxState = currentState;
        // Clearing both thread fields makes any running game or animation loop exit on its next
        // check, before new threads start.
        stopThreads();
        keyPressedState = 0L;
        keyState = 0L;
        stopRequested = false;
        switch (state) {
            // State 1 swaps cancelCommand for okCommand2 and then builds the menu exactly as state
            // 8 does.
            case 1:
                if (cancelCommand != null) {
                    removeCommand(cancelCommand);
                    addCommand(okCommand2);
                }
                // falls through
            case 8:
                mapImage = null;
                createMainMenu();
                showMenu();
                break;
            case 2:
                // A game is created or restored only on the first entry to play; later entries
                // resume the game in memory.
                if (!continued) {
                    if (!hasSavedGame()) {
                        newGame();
                    } else {
                        continueGame();
                    }
                }
                maxState = 8;
                showCanvas();
                continued = true;
                startGameThread();
                break;
            case 3:
                showHighScores();
                break;
            case 4:
                showMessageForm();
                break;
            case 5:
                showAboutForm();
                break;
            case 6:
                showOptions();
                break;
            // State 9 loads mapImage, records the state and paints once, then starts the animation
            // thread exactly as state 7 does.
            case 9:
                try {
                    mapImage = loadImage(-1);
                } catch (Exception e) {}
                currentState = state;
                refresh();
                // falls through
            case 7:
                setDisplay(this);
                animationThread = new Thread(this);
                animationThread.start();
                break;
            default:
                break;
        }
        // currentState is set only after the switch, so code run during the switch still sees the
        // old state, except in state 9.
        currentState = state;
    }

    public void handleKey(long keys) {
        processKey(keys);
    }

    public void onKeyHeld(long keys) {}

    public void processKey(long keys) {
        if (currentState == 7) {
            if (dirty2) {
                setState(1);
            }
        } else if (currentState == 2 && ((keys & 0x4000L) > 0L || (keys & 0x2000L) > 0L)) {
            setState(8);
        }
    }

    public long getHeldKeys() {
        return keyState;
    }

    /**
     * Every table entry equal to the code adds its bit, so a code listed twice sets two bits; -5
     * sets bits 20 and 21, 42 sets bits 10 and 22. Codes not in the table give 0.
     */
    int mapKeyCode(int keyCode) {
        int mask = 0;
        for (int index = 0; index < keyCodes.length; index++) {
            if (keyCode == keyCodes[index]) {
                mask |= powersOfTwo[index];
            }
        }
        return mask;
    }

    /**
     * Sets the bit both in the held mask and in the per-frame pressed mask; keyDown() is told only
     * about keys that map to something.
     */
    public void keyPressed(int keyCode) {
        int mask = mapKeyCode(keyCode);
        keyPressedState |= (long) mask;
        keyState |= (long) mask;
        if (mask != 0) {
            keyDown((long) mask);
        }
    }

    public void keyReleased(int keyCode) {
        int mask = mapKeyCode(keyCode);
        // Only the held mask is cleared; a press and release within one frame still shows in
        // keyPressedState.
        keyState &= (long) ~mask;
        if (mask != 0) {
            keyUp((long) mask);
        }
    }

    public void keyRepeated(int keyCode) {}

    void startGameThread() {
        cleanupThread = new Thread(this);
        // Priority 1 is Thread.MIN_PRIORITY, so the game loop yields to the UI and event threads.
        cleanupThread.setPriority(1);
        cleanupThread.start();
    }

    public void returnToPreviousState() {
        setState(maxState);
    }

    public void stopThreads() {
        cleanupThread = null;
        animationThread = null;
    }

    public void exitApp() {
        level.destroyApp(true);
    }

    public void showNotify() {
        // pageOffset records the state that was active when hideNotify() ran. States 7 and 9
        // restart the animation thread; state 2 restarts the game thread only if none is running.
        if (pageOffset != 7 && pageOffset != 9) {
            if (pageOffset == 2 && cleanupThread == null) {
                startGameThread();
            }
        } else {
            animationThread = new Thread(this);
            animationThread.start();
            pageOffset = -1;
        }
    }

    public void hideNotify() {
        if (paused) {
            stopThreads();
            // The current state is kept in pageOffset so showNotify() knows what to resume.
            pageOffset = currentState;
            paused = false;
        }
    }

    public String getText(int id) {
        return level.getString(id);
    }

    public void returnToMenu() {
        continued = false;
        setState(1);
    }

    public void onCommand(Command command, Displayable displayable) {
        if (command == okCommand2 || command == cancelCommand) {
            // Both soft commands act as the 0x4000 key in processKey().
            processKey(16384L);
        }
    }

    public void initSound(DataReader reader) throws IOException {
        loadData(reader);
        level = reader;
        resizeSoundArrays(5);
        maxPlayers = 1;
        animating = false;
        maxCachedBytes = 32000;
    }

    public void playSound(int channel, int id, int loops, boolean unloadAfter, int soundVolume) {
        // channel 0 is music, the others are sound effects
        if (channel == 0 && !level.musicEnabled || channel >= 1 && !level.soundEnabled
                || !level.musicEnabled && !level.soundEnabled) {
            return;
        }
        // Only one sound plays at a time; dirty3 stays set until a stop or a player event clears
        // it.
        if (dirty3) {
            return;
        }
        try {
            int slot = loadSound(id);
            // When unloadAfter is true, the slot is unloaded when the player reports end or stop.
            flags[slot] = unloadAfter;
            players[slot].setLoopCount(loops);
            try {
                ((VolumeControl) players[slot].getControl("VolumeControl")).setLevel(soundVolume);
            } catch (Exception e) {}
            try {
                players[slot].setMediaTime(0L);
            } catch (Exception e) {}
            players[slot].start();
            // Start count per slot; prefetchSound() frees the slots with the lowest counts first.
            moveCosts[slot]++;
            dirty3 = true;
        } catch (Exception e) {}
    }

    public void stopSounds(int id) {
        for (int slot = 0; slot < counter; slot++) {
            if (players[slot] != null) {
                try {
                    players[slot].stop();
                } catch (MediaException e) {}
            }
        }
        dirty3 = false;
    }

    public void playerUpdate(Player player, String event, Object eventData) {
        if (event.equals("endOfMedia") || event.equals("stopped") || event.equals("deviceUnavailable")
                || event.equals("closed")) {
            int slot;
            // Linear search for the slot owning the player; slot equals counter when none matches.
            for (slot = 0; slot < counter && players[slot] != player; slot++) {}
            if (slot < counter && flags[slot]) {
                flags[slot] = false;
                unloadSound(soundIds[slot]);
            }
            dirty3 = false;
        }
    }

    public int loadSound(int id) throws MediaException, IOException {
        int slot = findSound(id);
        // A cached sound is reused; otherwise a free slot is taken and its start count reset.
        if (slot == -1) {
            slot = allocateSoundSlot();
            soundIds[slot] = (short) id;
            moveCosts[slot] = 0;
        }
        if (streams[slot] == null) {
            byte[] data = DataReader.loadBytes(id);
            int format;
            // Without packed data the sound is looked up as a separate resource named by the hex
            // id and each extension in turn. The index of the first match selects the MIME type.
            if (data == null) {
                // try each known extension as a separate resource
                for (format = 0; format < audioExtensions.length; format++) {
                    data = DataReader.loadResource(new StringBuffer().append("/_")
                            .append(Integer.toHexString(id).toUpperCase()).append(".")
                            .append(audioExtensions[format]).toString());
                    if (data != null) {
                        break;
                    }
                }
                if (data == null) {
                    // IOException is thrown when no extension matches, and the slot stays
                    // allocated with no stream.
                    throw new IOException();
                }
            } else {
                // For packed data the format comes from the data reader, offset by 3 into
                // mimeTypes.
                format = level.getSoundFormat() - 3;
            }
            cachedBytes += data.length;
            streams[slot] = new ByteArrayInputStream(data);
            mimeIndexes[slot] = format;
        }
        // Rewinds the byte stream so a new or reused player reads the sound from its start.
        streams[slot].reset();
        if (players[slot] == null) {
            players[slot] = Manager.createPlayer(streams[slot], mimeTypes[mimeIndexes[slot]]);
            players[slot].addPlayerListener(this);
        }
        prefetchSound(slot);
        return slot;
    }

    public void unloadSound(int id) {
        int slot = findSound(id);
        if (slot != -1) {
            try {
                releasePlayer(slot, false);
                streams[slot] = null;
                soundIds[slot] = 0;
                // counter shrinks only when the last slot is freed; holes in the middle are left
                // for allocateSoundSlot() to reuse.
                if (slot == counter - 1) {
                    counter--;
                }
            } catch (Exception e) {}
        }
    }

    /**
     * Copies the first counter entries of every parallel array, so all six arrays stay the same
     * length and aligned.
     */
    private void resizeSoundArrays(int capacity) {
        Player[] oldPlayers = this.players;
        boolean[] oldFlags = this.flags;
        short[] oldSoundIds = this.soundIds;
        short[] oldPlayCounts = this.moveCosts;
        InputStream[] oldStreams = this.streams;
        int[] oldMimeIndexes = this.mimeIndexes;
        this.players = new Player[capacity];
        this.soundIds = new short[capacity];
        this.flags = new boolean[capacity];
        this.moveCosts = new short[capacity];
        this.streams = new InputStream[capacity];
        this.mimeIndexes = new int[capacity];
        if (oldPlayers != null) {
            System.arraycopy(oldPlayers, 0, this.players, 0, counter);
            System.arraycopy(oldFlags, 0, this.flags, 0, counter);
            System.arraycopy(oldSoundIds, 0, this.soundIds, 0, counter);
            System.arraycopy(oldPlayCounts, 0, this.moveCosts, 0, counter);
            System.arraycopy(oldStreams, 0, this.streams, 0, counter);
            System.arraycopy(oldMimeIndexes, 0, this.mimeIndexes, 0, counter);
        }
        this.playerCapacity = capacity;
    }

    private int findSound(int id) {
        int slot;
        // Only slots below counter are searched. An id of 0 matches a freed slot, whose id is
        // cleared to 0.
        for (slot = 0; slot < counter && soundIds[slot] != id; slot++) {}
        if (slot < counter) {
            return slot;
        }
        return -1;
    }

    private int allocateSoundSlot() {
        int slot;
        // Reuses the first slot whose id is not positive; otherwise appends, growing the arrays by
        // 5 when full.
        for (slot = 0; slot < counter && soundIds[slot] > 0; slot++) {}
        if (slot == counter) {
            if (counter == playerCapacity) {
                resizeSoundArrays(playerCapacity + 5);
            }
            counter++;
        }
        return slot;
    }

    private void prefetchSound(int slot) {
        int state = players[slot].getState();
        // 300 = PREFETCHED, 400 = STARTED
        if (state != 300 && state != 400) {
            // free the least played players until there is room for this one
            while (activePlayers >= maxPlayers || cachedBytes > maxCachedBytes) {
                int victim = -1;
                int lowestCount = Integer.MAX_VALUE;
                for (int other = 0; other < counter; other++) {
                    if (slot != other && players[other] != null) {
                        int otherState = players[other].getState();
                        if ((otherState == 300 || otherState == 400 || cachedBytes > maxCachedBytes)
                                && moveCosts[other] < lowestCount) {
                            victim = other;
                            lowestCount = moveCosts[other];
                        }
                    }
                }
                // When nothing can be freed, this sound is left unprefetched and start() has to
                // prefetch it.
                if (victim == -1) {
                    return;
                }
                releasePlayer(victim, animating);
            }
            try {
                players[slot].prefetch();
                activePlayers++;
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    private void releasePlayer(int slot, boolean keepPlayer) {
        int state = players[slot].getState();
        if (state == 300 || state == 400) {
            activePlayers--;
        }
        // When the cache is over its limit the player is always closed and its stream dropped,
        // giving its bytes back to cachedBytes.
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
                // After reset(), available() is the full length of the byte array that was added
                // in loadSound().
                cachedBytes -= streams[slot].available();
                streams[slot] = null;
            } catch (Exception e) {}
        }
    }

    public void initMenus(DataReader reader) throws IOException {
        initSound(reader);
        createCommands();
        playLabel = reader.getString(0);
        optionsLabel = reader.getString(2);
        scoresLabel = reader.getString(19);
        currentSound = reader.getString(1);
        exitLabel = reader.getString(9);
        helpLabel = reader.getString(40);
        createNewGameForm();
        images = new Image[7];
        for (int index = 0; index < images.length; index++) {
            // images holds resources 6 to 12. createMainMenu() and setOption() index into it.
            images[index] = loadImageSafe(6 + index);
        }
        createMessageForm(reader.getString(200));
        aboutLabel = reader.getString(10);
        aboutForm = new Form(reader.getString(10));
        aboutForm.append(new StringBuffer().append(reader.getString(42)).append(reader.getAppProperty("MIDlet-Version"))
                .append("\n(2004/10/22 15:41h)").toString());
        aboutForm.setCommandListener(this);
        aboutForm.addCommand(okCommand);
    }

    public void createNewGameForm() {
        instructionsForm = new Form(level.getString(40));
        instructionsForm.append(level.getString(41));
        instructionsForm.addCommand(backToMenuCommand);
        instructionsForm.addCommand(closeCommand);
        instructionsForm.setCommandListener(this);
    }

    public void createCommands() {
        backToMenuCommand = new Command(level.getString(35), 4, 0);
        closeCommand = new Command(level.getString(12), 2, 0);
        okCommand = new Command(level.getString(35), 2, 0);
        backCommand = new Command("", 2, 0);
    }

    public void createMainMenu() {
        boolean saved = hasSavedGame();
        menuList = new List(level.getString(201), 3);
        // The first entry reads string 0 while a game is in progress, 13 when a save exists, and
        // 31 otherwise.
        continueLabel = level.getString(continued ? 0 : saved ? 13 : 31);
        menuList.append(continueLabel, images[0]);
        if (saved || continued) {
            menuList.append(helpLabel, images[0]);
        }
        Vector items = getExtraMenuItems();
        if (items != null) {
            // entries come in triples: label, icon, visibility flags
            for (int index = 0; index < items.size() / 3; index++) {
                int visibility = ((Integer) items.elementAt(index * 3 + 2)).intValue();
                if (!continued && (visibility & 1) == 1 || continued && (visibility & 2) == 2) {
                    menuList.append((String) items.elementAt(index * 3), (Image) items.elementAt(index * 3 + 1));
                }
            }
        }
        menuList.append(optionsLabel, images[1]);
        menuList.append(scoresLabel, images[2]);
        menuList.append(aboutLabel, images[1]);
        menuList.append(exitLabel, images[4]);
        menuList.setCommandListener(this);
        if (helpCommand != null) {
            menuList.addCommand(helpCommand);
        }
        menuList.addCommand(backCommand);
    }

    public Vector getExtraMenuItems() {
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
        Form form = new Form(level.getString(1));
        StringBuffer buffer = new StringBuffer();
        for (int index = 0; index < level.scoreCount; index++) {
            buffer.append(index + 1);
            buffer.append(". ");
            buffer.append(level.scoreNames[index]);
            buffer.append(" ");
            buffer.append(level.scoreValues[index]);
            buffer.append("\n");
        }
        form.append(buffer.toString());
        form.addCommand(okCommand);
        form.setCommandListener(this);
        setDisplay(form);
    }

    public void createMessageForm(String text) {
        messageForm = new Form(level.getString(2));
        messageForm.append(text);
        messageForm.setCommandListener(this);
        messageForm.addCommand(okCommand);
    }

    public void showMenu() {
        setDisplay(menuList);
    }

    public void showCanvas() {
        setDisplay(this);
    }

    public void showMessageForm() {
        setDisplay(messageForm);
    }

    public void showAboutForm() {
        setDisplay(aboutForm);
    }

    public void showOptions() {
        trackList = new List(level.getString(19), 3);
        if (firstItemIndex != -1) {
            trackList.append(level.getString(3), null);
        }
        if (secondItemIndex != -1) {
            trackList.append(level.getString(4), null);
        }
        if (lastCell != -1) {
            trackList.append(level.getString(5), null);
        }
        if (fourthItemIndex != -1) {
            trackList.append(level.getString(6), null);
        }
        if (songNames != null) {
            for (int index = 0; index < songNames.length; index++) {
                trackList.append(songNames[index], null);
            }
        }
        trackList.setCommandListener(this);
        trackList.addCommand(okCommand);
        applyOptions(keyDown);
        setDisplay(trackList);
    }

    public void setOption(int index, boolean enabled) {
        storeOption(index, enabled);
        if (trackList != null) {
            String label = trackList.getString(index);
            trackList.set(index, label, enabled ? images[6] : images[5]);
        }
    }

    public void onExtraMenuItem(String label) {}

    public void handleCommand(Command command, Displayable displayable) {
        onCommand(command, displayable);
        // OK and close go back to the previous state; back-to-menu on the instructions form starts
        // a new game instead.
        if (command != okCommand && command != closeCommand) {
            if (command == backToMenuCommand) {
                if (displayable == instructionsForm) {
                    newGame();
                    continued = true;
                    requestState(2);
                } else {
                    setState(1);
                }
            }
        } else {
            requestState(maxState);
        }
        if (displayable == trackList && command == List.SELECT_COMMAND) {
            int selectedIndex = trackList.getSelectedIndex();
            setOption(selectedIndex, !isOptionSet(selectedIndex));
        } else if (displayable == menuList) {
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
            // Reference comparison works only because the list returns the same String objects
            // that were appended.
            if (label == continueLabel) {
                requestState(2);
            } else if (label == helpLabel) {
                maxState = 1;
                setDisplay(instructionsForm);
            } else if (label == optionsLabel) {
                requestState(4);
            } else if (label == currentSound) {
                requestState(3);
            } else if (label == aboutLabel) {
                requestState(5);
            } else if (label == scoresLabel) {
                requestState(6);
            } else if (label == exitLabel) {
                exitApp();
            } else {
                onExtraMenuItem(label);
            }
        }
    }

    /**
     * State changes run on a new thread, so the command callback returns before the display is
     * switched.
     */
    void requestState(int state) {
        pendingCommand = state;
        commandThread = new Thread(this);
        commandThread.start();
    }

    public void run() {
        // One run() serves three threads: the command thread applies pendingCommand, and the game
        // and animation threads run threadMain().
        if (Thread.currentThread() == commandThread) {
            setState(pendingCommand);
        } else {
            threadMain();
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
            // Opening without create fails when the store is missing, so the exception path means
            // no saved game.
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
        playSound(-1, 224, 1, false, 99);
        fullGraphics = getText(257).compareTo("1") == 0;
        logoImage = loadImage(16);
        setLoadingProgress(4);
        selectorImage = loadImage(17);
        setLoadingProgress(8);
        buttonImage = loadImage(19);
        setLoadingProgress(12);
        bannerImage = loadImage(20);
        setLoadingProgress(16);
        if (fullGraphics) {
            fontImage = loadImage(21);
            fontSheet = new AnimatedSprite(fontImage, 7, 10);
            cursorImage2 = loadImage(54);
            cursorSheet = new AnimatedSprite(cursorImage2, 7, 10);
            glyphWidths = DataReader.loadBytes(182);
        } else {
            defaultFont = Font.getDefaultFont();
        }
        setLoadingProgress(20);
        cursorImage = loadImage(22);
        shadowImage = loadImage(23);
        setLoadingProgress(24);
        backgroundImage = loadImage(24);
        setLoadingProgress(28);
        overlayImage = loadImage(25);
        setLoadingProgress(32);
        arrowImage = loadImage(32);
        setLoadingProgress(36);
        statusBar = loadImage(48);
        setLoadingProgress(40);
        smallIcon = loadImage(49);
        setLoadingProgress(44);
        digitImage = loadImage(51);
        setLoadingProgress(48);
        creditsImage = loadImage(50);
        setLoadingProgress(52);
        highlightImage = loadImage(52);
        setLoadingProgress(56);
        frameImage = loadImage(53);
        setLoadingProgress(60);
        arrowImage2 = loadImage(56);
        setLoadingProgress(64);
        cursorSprite = AnimatedSprite.load(this, 192);
        cursorSprite.setSequence(0);
        cursorSprite.setFrame(0);
        setLoadingProgress(68);
        setLoadingProgress(72);
        byte[] statsData = DataReader.loadBytes(176);
        // Unit stats are 6 rows of 8 bytes, stored back to back.
        for (int row = 0; row < 6; row++) {
            System.arraycopy(statsData, row * 8, unitStats[row], 0, 8);
        }
        setLoadingProgress(76);
        byte[] frameData = DataReader.loadBytes(177);
        for (int row = 0; row < 14; row++) {
            System.arraycopy(frameData, row * 5, spriteFrames[row], 0, 5);
        }
        setLoadingProgress(80);
        Object tmp = null;
        setLoadingProgress(84);
        setLoadingProgress(88);
        // each row is stored as its length followed by its values
        short[] rowData = DataReader.loadShorts(179);
        int offset = 0;
        for (int row = 0; row < 20; row++) {
            glyphRows[row] = new short[rowData[offset]];
            System.arraycopy(rowData, offset + 1, glyphRows[row], 0, rowData[offset]);
            offset += rowData[offset] + 1;
        }
        setLoadingProgress(92);
        Object tmp2 = null;
        resetGame();
        bonus = 0;
        for (int index = 5; index >= 0; index--) {
            heldCoins[index] = 0;
        }
        redraw = false;
        System.gc();
        setLoadingProgress(96);
    }

    public void continueGame() {
        demoMode = 1;
        prepareGame(14);
    }

    public void setState(int state) {
        if (state == 2) {
            redraw = true;
            forceRedraw = true;
            mapDirty = true;
        }
        enterState(state);
    }

    public void newGame() {
        demoMode = 0;
        bonus = 0;
        for (int index = 5; index >= 0; index--) {
            heldCoins[index] = 0;
        }
        prepareGame(14);
    }

    public void startLevel(int index) {
        levelIndex = (byte) index;
        loadLevelMap(levelIndex);
        setupLevel(levelIndex);
        prepareLevel();
        initLevelObjects();
    }
}
