/*
 * Runs the game's screen state machine on a full-screen MIDP canvas. Key presses are turned into
 * queued codes, and each step of run handles one of them through handleKey before computeNextState
 * advances timers and animations; both return a state number, and a new number goes to
 * setScreenState. setScreenState swaps the soft key commands taken from commandTable, empties the
 * key queue, runs enterState's setup for the new state and waits for one paint. Layout, cursor,
 * scroll and progress values live in static fields shared with BattleScreen, TextRenderer and the
 * paint code, so setup has an order: initCommands needs Strings, initMenus also needs lineHeight,
 * and computeLayoutSizes sizes the scrolling text views. Each frame is drawn into a back buffer:
 * fully when needsRedraw is set, only its changing parts when updatePending is set, and not at all
 * otherwise, so the previous frame stays on screen.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements CommandListener, Runnable {

    /**
     * While set, paint shows only a black screen with pauseMessage, keyPressed drops every key
     * except *, and showNotify returns early. Only the * key in keyPressed clears it.
     */
    public static boolean paused = false;
    private String pauseMessage;
    /**
     * While set, keyPressed and commandAction drop all input, and computeNextState keeps state 24
     * until it is cleared.
     */
    public static boolean inputLocked = false;
    /**
     * Read only by the state-15 paint, where it chooses between the two badges shown for reaching
     * expertScore.
     */
    public static boolean improvedRecord = false;
    /**
     * Asks the next paint for a full redraw, including static backgrounds and frames. Outside
     * battle, paint clears it after drawing; setScreenState sets it again after its own paint, so
     * the first regular frame of a new state is always full.
     */
    public static boolean needsRedraw = true;
    /**
     * Asks the next paint to redraw only the parts that move, such as menu items, cursors and
     * scrolled text. Screens that check the flags return early when both are clear, leaving the
     * back buffer as the previous frame drew it.
     */
    public static boolean updatePending = true;
    /**
     * Top of the menu area, taken from drawHeader on full redraws of states 3, 4 and 13 and reused
     * when only updatePending asks for a repaint.
     */
    public static short listY;
    /**
     * Per level flag read by the level rows and level info: a starred level draws image 154
     * instead of 153 and adds the line of string 50.
     */
    public static boolean[] levelStarred;
    public static Random random;
    /**
     * One entry per level; the map code reads indexes 0..39. -1 means locked, 0 unlocked without a
     * score, and a positive value is shown as the level's record.
     */
    public static int[] levelRecords;
    /**
     * Read with gridCursor as index, so the grid uses 12 entries, one per world and difficulty
     * pair.
     */
    public static int[] endlessRecords;
    /**
     * worldIndex and difficulty select the row of GameData.tableSeats that the upgrade screen
     * scans for table layouts.
     */
    public static byte worldIndex;
    public static byte difficulty;
    public static byte currentLevel;
    public static byte stage;
    public static byte endlessSlot;
    public static Image backgroundImage = null;
    /**
     * In states 15 and 16 this is 1 while the panel is still out of view and 0 once it is shown.
     * After FIRE it counts elapsed ms upward from 0, and the state is left once it reaches 1.
     */
    public static int transitionTimer;
    /**
     * True while the result or intro panel waits for FIRE. handleKey clears it on FIRE, which
     * switches computeNextState from settling the panel to leaving the state.
     */
    public static boolean transitionActive;
    /**
     * Used as the first index of commandTable, which has 25 rows, so valid states are 0..24;
     * handleKey, computeNextState, enterState and paintState all switch on it.
     */
    public static byte screenState;
    private TextRenderer midlet;
    public static Font font = TextRenderer.defaultFont;
    public static int lineHeight;
    // Ring buffer of key codes waiting to be handled by the game thread
    private static int[] keyQueue;
    /**
     * keyQueueHead is the slot read next and keyQueueTail the slot written next; equal values mean
     * the queue is empty.
     */
    private static int keyQueueHead;
    private static int keyQueueTail;
    /**
     * Starts at 1 so drawProgressBar never divides by zero before a loader stores a real maximum.
     */
    public static int progressMax = 1;
    public static int progressValue;
    public static String progressText = null;
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public static int contentRight;
    public static int contentBottom;
    public static int panelRight;
    public static int panelBottom;
    private static int itemHeight;
    private static int itemWidth;
    private Image backBuffer;
    /**
     * Ticks each splash frame stays on screen in state 1. A frame advances once its counter
     * exceeds the delay, so a delay of 10 lasts 11 ticks.
     */
    public static int[] animationDelays = new int[4];

    static {
        for (int i = 0; i < animationDelays.length; i++) {
            animationDelays[i] = 10;
        }
    }
    /**
     * frameIndex picks the splash image in paint case 1 and frameCounter counts ticks inside it;
     * both are reset by restartToTitle.
     */
    public int frameIndex = 0;
    public int frameCounter = 0;
    /**
     * tickCount wraps back to 0 once it passes frameLimit.
     */
    public int frameLimit = 32;
    public int tickCount = 0;
    /**
     * Set by repaintAndWait and cleared at the end of paint, so the waiting caller blocks until a
     * frame has really been drawn.
     */
    private boolean waitingForPaint;
    /**
     * computeNextState measures elapsed ms since this value and then stores the current time, so
     * map panning and timers follow wall time rather than the number of steps.
     */
    public static long lastFrameTime;
    /**
     * Reset to 0 on entry to state 1; the next splash paint then stamps the current time into it.
     */
    public static long screenStartTime;
    public static Menu mainMenu;
    public static Menu helpMenu;
    public static String[] helpMenuLabels = new String[4];
    /**
     * Where back from the help menu goes: 3 when opened from the title menu, 13 when opened from
     * the pause menu. aboutReturnState and settingsReturnState work the same way.
     */
    public static byte helpReturnState;
    /**
     * Each text screen keeps a view height in px, a content height in px, a maximum scroll and a
     * current scroll, both counted in lines. computeLayoutSizes fills the first three and
     * handleKey moves the current value between 0 and the maximum.
     */
    public static short helpViewHeight;
    public static short helpContentHeight;
    public static short helpScrollMax;
    public static short helpScroll;
    public static short infoViewHeight;
    public static short infoContentHeight;
    public static short infoScrollMax;
    public static short infoScroll;
    public static short tipViewHeight;
    public static short tipContentHeight;
    public static short tipScrollMax;
    public static short tipScroll;
    public static byte aboutReturnState;
    public static short aboutViewHeight;
    public static short aboutContentHeight;
    public static short aboutScrollMax;
    public static short aboutScroll;
    public static Menu settingsMenu;
    public static String[] settingsMenuLabels = new String[2];
    public static byte settingsReturnState;
    public static short controlsViewHeight;
    public static short controlsContentHeight;
    public static short controlsScrollMax;
    public static short controlsScroll;
    /**
     * 0-based level index on the map screens: the level number is levelCursor + 1 and its world is
     * levelCursor / 10.
     */
    public static byte levelCursor;
    /**
     * mapPanX is the x of the world picture's centre; it rests at centerX and runs 90 px past
     * either screen edge during a page change. mapBackgroundX is the left edge of the background
     * strip.
     */
    public static int mapPanX;
    public static int mapBackgroundX;
    /**
     * World picture being drawn, 0..3. During a pan it trails the world of the cursor until the
     * slide has finished.
     */
    public static byte worldPage;
    public static Menu pauseMenu;
    public static Menu cheatMenu;
    public static long transitionStartTime;
    public static long levelStartTime;
    /**
     * listScroll counts lines scrolled in the result and intro panels, between 0 and
     * listScrollMax. listViewHeight is the panel's text area, a whole number of lines, set by
     * computeLayoutSizes.
     */
    public static short listScroll;
    public static short listScrollMax;
    public static short listViewHeight;
    public static short textHeight;
    /**
     * Endless grid cursor, 0..11: gridCursor / 3 is the world and gridCursor % 3 the difficulty.
     */
    public static byte gridCursor;
    public static short effectViewHeight;
    public static short effectContentHeight;
    public static short effectScrollMax;
    public static short effectScroll;
    public static short textAreaHeight;
    /**
     * maxScroll bounds scrollLine, which the up and down keys move in battle.
     */
    public static short cursorLimit;
    public static short maxScroll;
    public static short scrollLine;
    /**
     * 0..5 are upgrade categories, 6 the state-7 table offer, and 7 an empty slot.
     */
    public static byte[] choiceTypes;
    /**
     * choiceIndex is the selected slot of choiceTypes; handleKey never moves it onto a slot
     * holding 7.
     */
    public static byte choiceIndex;
    /**
     * Milliseconds spent in state 22; it drives the rising world and the automatic start of the
     * next level.
     */
    public static int scrollTimer;
    /**
     * Page the state-22 pan moves toward. Once worldPage equals it, paint draws the new world
     * rising instead of the normal page.
     */
    public static byte targetWorldPage;
    // Per screen state: [0] is the left soft key command, [1] the right one
    public static final Command[][] commandTable = new Command[25][2];
    /**
     * These priorities (1000 or 2000) decide in addCommand whether a command becomes leftCommand
     * or rightCommand.
     */
    public static int primaryCommandPriority;
    public static int secondaryCommandPriority;
    public static Command menuCommand;
    public static Command backCommand;
    public static Command selectCommand;
    public static Command quitCommand;
    public static Command emptyCommand;
    public static Command placeholderLeftCommand;
    public static Command placeholderRightCommand;
    public static Command defaultLeftCommand;
    public static Command defaultRightCommand;
    /**
     * Which of the six upgrade categories may still be offered. enterState rebuilds it on every
     * entry to state 20 and clears each flag as its category is drawn.
     */
    public static boolean[] choiceEnabled = new boolean[6];
    /**
     * The commands bound to the two soft keys. addCommand and removeCommand keep them here instead
     * of handing them to the platform, and keyPressed dispatches through them.
     */
    private Command leftCommand = null;
    private Command rightCommand = null;
    public static short barHeight;
    /**
     * Top of a barHeight-tall strip at the screen's bottom.
     */
    public static short footerY;
    private Image splashImage = null;
    /**
     * Position in messageList, stepped by keys 3 and 9 in keyPressed and kept inside the list's
     * bounds.
     */
    private static int messageIndex;
    private static Vector messageList;

    /**
     * Full-screen mode is set before reading the size, so the layout covers the whole display.
     * Example: 240×320 gives centerX 120, contentRight 226, contentBottom 277 and panelBottom 278.
     */
    public GameCanvas(TextRenderer midlet) {
        setFullScreenMode(true);
        this.midlet = midlet;
        // Six slots hold at most five keys, since one slot always stays free to tell a full queue
        // from an empty one.
        keyQueue = new int[6];
        keyQueueHead = 0;
        keyQueueTail = 0;
        screenWidth = getWidth();
        screenHeight = getHeight();
        // Every frame is composed in this image and copied to the screen with one drawImage, so
        // partial redraws keep what earlier frames drew.
        backBuffer = Image.createImage(getWidth(), screenHeight);
        centerX = screenWidth >> 1;
        contentRight = screenWidth - 14;
        contentBottom = screenHeight - 43;
        panelRight = contentRight;
        panelBottom = screenHeight - 42;
        // barHeight is still 0 at this point, so this gives the full screen height until initMenus
        // recomputes it.
        footerY = (short) (screenHeight - barHeight);
        random = new Random();
    }

    /**
     * Blocks the caller until paint has run once. It returns at once when the canvas is not shown,
     * because then no paint would arrive to release the wait.
     */
    public final void repaintAndWait() {
        if (!isShown()) {
            return;
        }
        waitingForPaint = true;
        repaint();
        // serviceRepaints asks for the pending paint to finish before it returns; the sleep loop
        // still waits on the flag in case the paint completes later.
        serviceRepaints();
        while (waitingForPaint) {
            try {
                Thread.sleep(10);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public final void paint(Graphics graphics) {
        try {
            if (paused) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, getWidth(), getHeight());
                graphics.setColor(16777215);
                // Anchor 33 is BOTTOM|HCENTER, so the message sits just above the screen's middle.
                graphics.drawString(pauseMessage, screenWidth >> 1, screenHeight >> 1, 33);
                waitingForPaint = false;
                return;
            }
            Graphics buffer = backBuffer.getGraphics();
            // Image.getGraphics returns a new Graphics object on each call, so the font is set
            // again every frame.
            buffer.setFont(TextRenderer.defaultFont);
            paintState(buffer);
            graphics.drawImage(backBuffer, 0, 0, 0);
            buffer.setClip(0, 0, screenWidth, screenHeight);
            // Outside battle a finished paint consumes both redraw requests; in state 2 they stay
            // as they were set.
            if (screenState != 2) {
                needsRedraw = false;
                updatePending = false;
            }
            waitingForPaint = false;
        } catch (Exception e) {
        }
    }

    @Override
    public final void commandAction(Command command, Displayable displayable) {
        if (inputLocked || screenState == 23) {
            return;
        }
        // Soft key commands are queued as pseudo key codes
        int key = -1;
        if (commandTable[screenState][0] == command) {
            // Integer.MIN_VALUE marks column 0 and Integer.MIN_VALUE + 1 column 1; neither can
            // collide with a real key code or game action, and commandForKey maps them back.
            key = Integer.MIN_VALUE;
        } else if (commandTable[screenState][1] == command) {
            key = -2147483647;
        }
        if (key != -1) {
            queueKey(key);
        }
    }

    @Override
    public final void run() {
        try {
            if (paused) {
                repaintAndWait();
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                }
            }
            // The key runs before the timers, so a key that changes state is applied before
            // computeNextState measures time for that state.
            processKeyQueue();
            advanceState();
            System.gc();
            repaint();
            // callSerially runs the step after pending repaints have been serviced, so the loop is
            // paced by the event thread and each step follows the previous frame.
            TextRenderer.display.callSerially(this);
        } catch (Exception e) {
            restartToTitle();
        }
    }

    /**
     * Recovery path for a step that threw. The loop is rescheduled first so the game keeps
     * running, then BattleScreen.bannerTimer is set and the frame clock reset so the next elapsed
     * time starts from now.
     */
    public final void restartToTitle() {
        TextRenderer.display.callSerially(this);
        BattleScreen.bannerTimer = 2200;
        lastFrameTime = System.currentTimeMillis();
        if (screenState != 1) {
            // Paints until updatePending is cleared before switching to the splash state. This
            // runs on the event thread, where no paint comes while it sleeps. A round's paint never
            // clears the flag, so a round switches at once.
            while (TextRenderer.gameCanvas.updatePending && screenState != 2) {
                repaintAndWait();
                try {
                    Thread.sleep(50);
                } catch (Exception e) {
                }
            }
            // Counters are zeroed so the splash restarts at its first frame with full delays.
            frameIndex = 0;
            frameCounter = 0;
            tickCount = 0;
            setScreenState((byte) 1);
        }
    }

    @Override
    public final void keyPressed(int key) {
        try {
            if (messageList != null) {
                // Keys 3 and 9 (codes 51 and 57) step through messageList even while paused; the
                // same presses are still queued further down.
                if (key == 51 && messageIndex > 0) {
                    messageIndex--;
                }
                if (key == 57 && messageIndex < messageList.size() - 1) {
                    messageIndex++;
                }
            }
            if (paused) {
                // Only * resumes. paused is cleared before showNotify is called, because
                // showNotify returns early while paused is set.
                if (key == 42) {
                    paused = false;
                    showNotify();
                }
                return;
            }
            if (inputLocked || screenState == 23) {
                return;
            }
            Command command = null;
            // Raw codes -1 and 1 select leftCommand, and -4 and 4 select rightCommand. When the
            // matching command is null, the key falls through to the game-action path below.
            if (key != -1 && key != 1) {
                if ((key == -4 || key == 4) && rightCommand != null) {
                    command = rightCommand;
                }
            } else if (leftCommand != null) {
                command = leftCommand;
            }
            if (command != null) {
                // The command goes through commandAction as if the platform had sent it, which
                // queues its pseudo key; the return keeps the same press from also being queued as
                // a game action.
                commandAction(command, this);
                return;
            }
            int action;
            // Digits, # (35) and * (42) keep their raw codes and every other key becomes its game
            // action; 0 means no action and is dropped. Example: the digit 5 queues 53, which
            // handleKey turns into FIRE outside battle.
            if ((action = key >= 48 && key <= 57 || key == 35 || key == 42 ? key : getGameAction(key)) != 0) {
                queueKey(action);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public final void keyReleased(int key) {
        try {
            if (screenState == 2 && BattleScreen.initialized) {
                BattleScreen.keyReleased(key >= 48 && key <= 57 || key == 35 || key == 42 ? key : getGameAction(key));
            }
        } catch (Exception e) {
        }
    }

    @Override
    public final void keyRepeated(int key) {
        keyPressed(key);
    }

    /**
     * Drops the key when the queue is full. Example: with head 2 and tail 1, (1 + 1) % 6 equals 2,
     * so the sixth key is lost and five stay queued.
     */
    private void queueKey(int key) {
        if ((keyQueueTail + 1) % 6 != keyQueueHead) {
            keyQueue[keyQueueTail] = key;
            keyQueueTail = (keyQueueTail + 1) % 6;
        }
    }

    @Override
    public final void hideNotify() {
        // A second hide while already paused keeps the first message and leaves the state
        // untouched.
        if (paused) {
            return;
        }
        try {
            pauseMessage = Strings.get(226);
        } catch (NullPointerException e) {
            // "(*)" is used when looking up the message throws NullPointerException.
            pauseMessage = "(*)";
        }
        paused = true;
        TextRenderer.gameCanvas.updatePending = true;
        synchronized (TextRenderer.lock) {
            if (screenState == 2 && BattleScreen.initialized) {
                BattleScreen.pauseRequested = true;
            }
            // systemPaused makes the suspend run once per hide and resume cycle, however often
            // hide is reported.
            if (!TextRenderer.systemPaused) {
                TextRenderer.systemPaused = true;
                Music.setSuspended(true);
                Music.stop();
                // In the splash state, state 1 is entered again with a fresh clock, so the hidden
                // time does not count toward the splash delays.
                if (screenState == 1) {
                    screenStartTime = 0L;
                    lastFrameTime = System.currentTimeMillis();
                    setScreenState((byte) 1);
                }
            }
        }
    }

    @Override
    public final void showNotify() {
        if (paused) {
            return;
        }
        TextRenderer.gameCanvas.updatePending = false;
        synchronized (TextRenderer.lock) {
            if (TextRenderer.systemPaused) {
                TextRenderer.systemPaused = false;
                Music.setSuspended(false);
                // The splash is restarted here too, so its timing begins again after the resume.
                if (screenState == 1) {
                    screenStartTime = 0L;
                    lastFrameTime = System.currentTimeMillis();
                    setScreenState((byte) 1);
                }
            }
            needsRedraw = true;
        }
    }

    /**
     * Builds the five menus and their labels. lineHeight, font, contentRight and contentBottom
     * must be set and the string table loaded before this runs; saved settings are loaded here to
     * pick the settings labels.
     */
    public static final void initMenus() {
        barHeight = (short) lineHeight;
        // The constructor set footerY while barHeight was still 0.
        footerY = (short) (screenHeight - barHeight);
        // The width of string 1 plus 3 px is stored as a byte, so values above 127 would wrap
        // around.
        BattleScreen.bannerWidth = (byte) (font.stringWidth(Strings.get(1)) + 3);
        mainMenu = new Menu(8, contentRight - 2, contentBottom - 3, font);
        helpMenu = new Menu(8, contentRight - 2, contentBottom - lineHeight, font);
        settingsMenu = new Menu(8, contentRight, contentBottom - 3, font);
        pauseMenu = new Menu(8, contentRight, contentBottom - 3, font);
        cheatMenu = new Menu(6, contentRight - 1, contentBottom - 3, font);
        mainMenu.setItems(new String[]{Strings.get(19), Strings.get(20), Strings.get(21), Strings.get(22), Strings.get(23), Strings.get(6)});
        helpMenu.setItems(helpMenuLabels);
        TextRenderer.loadSettings();
        // Setting 0 chooses which pair of labels the settings menu shows. handleKey case 9 tests
        // the picked label against both pairs, and refreshSettingsLabels and toggleOption keep the
        // same mapping.
        if (TextRenderer.settings[0] == 1) {
            settingsMenuLabels[0] = Strings.get(33);
            settingsMenuLabels[1] = Strings.get(36);
        } else {
            settingsMenuLabels[0] = Strings.get(34);
            settingsMenuLabels[1] = Strings.get(35);
        }
        // The extended build adds string 28 to the pause menu; handleKey state 13 sends that item
        // to the state-14 menu.
        if (TextRenderer.extended) {
            settingsMenu.setItems(settingsMenuLabels);
            pauseMenu.setItems(new String[]{Strings.get(27), Strings.get(22), Strings.get(21), Strings.get(26), Strings.get(28)});
        } else {
            settingsMenu.setItems(settingsMenuLabels);
            pauseMenu.setItems(new String[]{Strings.get(27), Strings.get(22), Strings.get(21), Strings.get(26)});
        }
        if (TextRenderer.extended) {
            // The cheat menu gets items only in the extended build, matching the only path into
            // state 14.
            cheatMenu.setItems(new String[]{Strings.get(29), Strings.get(30), "Unlock all levels"});
        }
    }

    /**
     * Creates the commands and fills commandTable. States without an entry fall back in
     * setScreenState to the placeholder commands, which addCommand never binds, so their soft keys
     * do nothing.
     */
    public final void initCommands() {
        String skPlacement;
        // The placeholders have empty labels and the two fixed priorities; addCommand skips them
        // by identity.
        placeholderLeftCommand = new Command("", 1, 1000);
        placeholderRightCommand = new Command("", 1, 2000);
        // The JAD_SK_PLACEMENT property from the application descriptor picks the layout. A
        // missing value or "0" (with spaces and case ignored) gives primary commands priority
        // 1000, which makes them leftCommand; any other value swaps the two priorities.
        skPlacement = midlet.getAppProperty("JAD_SK_PLACEMENT");
        if (skPlacement == null) {
            skPlacement = "0";
        }
        if (skPlacement.trim().toLowerCase().equals("0")) {
            primaryCommandPriority = 1000;
            secondaryCommandPriority = 2000;
            defaultLeftCommand = placeholderLeftCommand;
            defaultRightCommand = placeholderRightCommand;
        } else {
            primaryCommandPriority = 2000;
            secondaryCommandPriority = 1000;
            defaultLeftCommand = placeholderRightCommand;
            defaultRightCommand = placeholderLeftCommand;
        }
        // Menu, select and empty commands share the primary priority and back and quit the
        // secondary one, so a swapped placement moves them together.
        menuCommand = new Command(Strings.get(1), 1, primaryCommandPriority);
        backCommand = new Command(Strings.get(2), 1, secondaryCommandPriority);
        selectCommand = new Command(Strings.get(3), 1, primaryCommandPriority);
        quitCommand = new Command(Strings.get(5), 1, secondaryCommandPriority);
        emptyCommand = new Command("", 1, primaryCommandPriority);
        // Only the states filled in below have commands; states 1, 23 and 24, among others, keep
        // the placeholders.
        commandTable[2][1] = menuCommand;
        commandTable[3][1] = selectCommand;
        commandTable[4][1] = selectCommand;
        commandTable[4][0] = backCommand;
        helpMenuLabels[0] = Strings.get(38);
        helpMenuLabels[1] = Strings.get(18);
        helpMenuLabels[2] = Strings.get(19);
        helpMenuLabels[3] = Strings.get(20);
        // emptyCommand has no label but is still bound by priority, so on text screens that key
        // queues a pseudo code which those screens ignore.
        commandTable[5][1] = emptyCommand;
        commandTable[5][0] = backCommand;
        commandTable[6][1] = emptyCommand;
        commandTable[6][0] = backCommand;
        commandTable[7][1] = emptyCommand;
        commandTable[7][0] = backCommand;
        commandTable[8][1] = emptyCommand;
        commandTable[8][0] = backCommand;
        commandTable[9][1] = selectCommand;
        commandTable[10][1] = selectCommand;
        commandTable[10][0] = backCommand;
        commandTable[21][1] = selectCommand;
        commandTable[21][0] = backCommand;
        commandTable[11][1] = emptyCommand;
        commandTable[11][0] = backCommand;
        commandTable[12][1] = selectCommand;
        commandTable[12][0] = backCommand;
        commandTable[13][1] = selectCommand;
        commandTable[13][0] = backCommand;
        commandTable[15][1] = selectCommand;
        commandTable[16][1] = selectCommand;
        commandTable[17][1] = selectCommand;
        commandTable[17][0] = backCommand;
        commandTable[20][1] = selectCommand;
        commandTable[20][0] = backCommand;
        // State 14 gets commands only in the extended build.
        if (TextRenderer.extended) {
            commandTable[14][1] = selectCommand;
            commandTable[14][0] = backCommand;
        }
    }

    /**
     * Inverse of commandAction: returns the command in the given state's column for a pseudo code,
     * and null for real key codes or an empty table entry.
     */
    public static final Command commandForKey(int key, byte state) {
        if (key == Integer.MIN_VALUE) {
            return commandTable[state][0];
        }
        if (key == -2147483647) {
            return commandTable[state][1];
        }
        return null;
    }

    /**
     * The queue is emptied so keys pressed for the old screen never reach the new one. Old
     * commands are removed while screenState still names the old state, since the lookups use it;
     * then the new commands are bound, enterState prepares the state, one paint is awaited, and
     * needsRedraw makes the following frame a full redraw.
     */
    public final void setScreenState(byte newState) {
        keyQueueHead = 0;
        keyQueueTail = 0;
        Command command;
        if ((command = commandTable[screenState][0]) != null) {
            // A column with no command removes the default placeholder for that side instead.
            removeCommand(command);
        } else {
            removeCommand(defaultLeftCommand);
        }
        Command command1;
        if ((command1 = commandTable[screenState][1]) != null) {
            removeCommand(command1);
        } else {
            removeCommand(defaultRightCommand);
        }
        screenState = newState;
        Command command2;
        if ((command2 = commandTable[screenState][0]) != null) {
            addCommand(command2);
        } else {
            addCommand(defaultLeftCommand);
        }
        Command command3;
        if ((command3 = commandTable[screenState][1]) != null) {
            addCommand(command3);
        } else {
            addCommand(defaultRightCommand);
        }
        enterState();
        repaintAndWait();
        needsRedraw = true;
    }

    /**
     * Per-state setup that setScreenState runs once, after the commands are swapped and before the
     * first paint of the new state.
     */
    private void enterState() {
        switch (screenState) {
            case 1:
                // Settings are reloaded first so the music enable follows the saved setting 0
                // before playback starts.
                TextRenderer.loadSettings();
                Music.setEnabled(TextRenderer.settings[0] != 0);
                Music.play(-1);
                return;
            case 2:
                // Entering battle clears any pause request left by hideNotify or by the pause menu
                // path.
                BattleScreen.pauseRequested = false;
                BattleScreen.lastTick = System.currentTimeMillis() - 1;
                BattleScreen.unloadImage(168, 0);
                System.gc();
                return;
            case 3:
                // On the title menu, battle images are released, title music starts, and the menu
                // starts again at its first item.
                BattleScreen.unloadCommonImages();
                BattleScreen.unloadHeaderImage();
                BattleScreen.unloadLooks();
                BattleScreen.playMusic();
                mainMenu.selectedIndex = 0;
                mainMenu.scrollOffset = 0;
                return;
            case 4:
                helpMenu.selectedIndex = 0;
                helpMenu.scrollOffset = 0;
                return;
            case 9:
                settingsMenu.selectedIndex = 0;
                settingsMenu.scrollOffset = 0;
                return;
            case 12:
                levelCursor = 0;
                // Moves the cursor to the last unlocked level in a row. Example: with levels 0..12
                // unlocked and 13 locked, it stops at 12, and worldPage becomes 12 / 10 = 1.
                while (levelCursor < 39 && levelRecords[levelCursor + 1] != -1) {
                    levelCursor++;
                }
                mapPanX = centerX;
                mapBackgroundX = 0;
                worldPage = (byte) (levelCursor / 10);
                return;
            case 13:
                pauseMenu.selectedIndex = 0;
                pauseMenu.scrollOffset = 0;
                return;
            case 15: {
                Music.stop();
                listScroll = 0;
                transitionTimer = 1;
                transitionActive = true;
                transitionStartTime = System.currentTimeMillis();
                String label;
                // The panel text is the level's name on a pass and string 211 on a miss, the same
                // choice the state-15 paint makes.
                if (BattleScreen.score >= BattleScreen.targetScore) {
                    label = GameData.levelNames[currentLevel - 1];
                } else {
                    label = Strings.get(211);
                }
                // The wrap width matches the state-15 paint, so the scroll range counts the lines
                // actually drawn. Example: 5 lines at lineHeight 16 give 80 px; with a 48 px view
                // the maximum scroll is 2 lines.
                textHeight = (short) (TextRenderer.wrap(label, panelRight - 8 - 10).length * lineHeight);
                listScrollMax = (short) ((textHeight - listViewHeight) / lineHeight);
                if (listScrollMax < 0) {
                    listScrollMax = 0;
                }
                return;
            }
            case 16: {
                listScroll = 0;
                transitionTimer = 1;
                transitionActive = true;
                BattleScreen.loadLooks();
                levelStartTime = System.currentTimeMillis();
                // The text and wrap width match what paint case 16 draws, so the scroll range fits
                // the drawn lines.
                textHeight = (short) (TextRenderer.wrap(BattleScreen.endless ? Strings.get(128) : GameData.levelTexts[currentLevel - 1], panelRight - 8 - 10).length * lineHeight);
                listScrollMax = (short) ((textHeight - listViewHeight) / lineHeight);
                if (listScrollMax < 0) {
                    listScrollMax = 0;
                }
                Music.stop();
                return;
            }
            case 17:
                gridCursor = 0;
                mapPanX = centerX;
                mapBackgroundX = 0;
                worldPage = 0;
                return;
            // Builds up to three upgrade offers. A state-7 table in the layout's five table entries
            // (7..11) takes slot 0 as choice 6. Each category still below its maximum then becomes
            // eligible.
            case 20: {
                // choiceTypes is allocated once and reused; every slot is rewritten below on each
                // entry.
                choiceIndex = 0;
                if (choiceTypes == null) {
                    choiceTypes = new byte[3];
                }
                for (int i = 0; i < 6; i++) {
                    choiceEnabled[i] = false;
                }
                int picked = 0;
                int extraSlots = 0;
                int tableIndex;
                // The scan stops at the first -1 entry, so a layout lists its tables without gaps.
                for (int slot = 0; slot < 5 && (tableIndex = GameData.tableSeats[worldIndex][difficulty][7 + slot]) != -1; slot++) {
                    if (BattleScreen.tables[tableIndex].state == 7) {
                        choiceTypes[0] = 6;
                        picked = 1;
                        // Layout entry 6 minus the entries up to and including the state-7 one. It
                        // is used only in the single-offer check below.
                        extraSlots = GameData.tableSeats[worldIndex][difficulty][6] - (slot + 1);
                        break;
                    }
                }
                int available = 0;
                if (BattleScreen.mealLevel < GameData.waitTimes.length - 1) {
                    choiceEnabled[0] = true;
                    available++;
                }
                if (BattleScreen.speedLevel < GameData.speeds.length - 1) {
                    choiceEnabled[1] = true;
                    available++;
                }
                if (BattleScreen.decorLevel < GameData.decorBonuses.length - 1) {
                    choiceEnabled[2] = true;
                    available++;
                }
                // These limits must match the ones handleKey checks before raising extraLevel and
                // trayLevel.
                if (BattleScreen.extraLevel < GameData.effectTable.length / 3 - 2) {
                    choiceEnabled[3] = true;
                    available++;
                }
                if (BattleScreen.trayLevel < GameData.trayValues.length / 2 - 1) {
                    choiceEnabled[4] = true;
                    available++;
                }
                if (BattleScreen.patienceLevel < GameData.patienceRates.length - 1) {
                    choiceEnabled[5] = true;
                    available++;
                }
                // Draw random distinct upgrades until all slots are filled
                while (available > 0 && picked < choiceTypes.length) {
                    // A random pick of a disabled category simply tries again. The loop ends
                    // because each success lowers available, which counts the flags still set.
                    int pick = randomIndex(choiceEnabled.length);
                    if (choiceEnabled[pick]) {
                        choiceTypes[picked] = (byte) pick;
                        choiceEnabled[pick] = false;
                        picked++;
                        available--;
                    }
                }
                // With only one offer in total, noStageBonus is set and stageUps is capped at 1.
                if (picked + extraSlots == 1) {
                    BattleScreen.noStageBonus = true;
                    if (BattleScreen.stageUps > 1) {
                        BattleScreen.stageUps = 1;
                    }
                }
                // Slots left unfilled get 7, which the paint draws as nothing and which stops the
                // RIGHT key in handleKey.
                for (; picked < choiceTypes.length; picked++) {
                    choiceTypes[picked] = 7;
                }
                return;
            }
            case 22:
                BattleScreen.unloadLooks();
                // The cursor starts on the level just finished. Example: currentLevel 11 gives
                // levelCursor 9, worldPage 0 and targetWorldPage 1.
                levelCursor = (byte) (currentLevel - 2);
                mapPanX = centerX;
                mapBackgroundX = 0;
                worldPage = (byte) ((currentLevel - 2) / 10);
                targetWorldPage = (byte) (worldPage + 1);
                scrollTimer = 0;
                return;
            case 23:
                // The loading screen only asks for a paint; its paint loads the splash image and
                // draws progress.
                repaint();
                return;
            default:
                return;
        }
    }

    /**
     * Handles one key per step; the rest wait for later steps. A result of -1 or the current state
     * leaves the state unchanged.
     */
    public final void processKeyQueue() {
        if (keyQueueHead != keyQueueTail) {
            int key = keyQueue[keyQueueHead];
            keyQueueHead = (keyQueueHead + 1) % 6;
            byte next;
            if ((next = handleKey(key)) != -1 && next != screenState) {
                setScreenState(next);
            }
        }
    }

    /**
     * Applies the time-driven transition for the current state, if computeNextState returns a
     * different state.
     */
    public final void advanceState() {
        byte next;
        if ((next = computeNextState()) != screenState) {
            setScreenState(next);
        }
    }

    @Override
    public final void addCommand(Command command) {
        if (command != null) {
            int priority;
            if ((priority = command.getPriority()) == 1000 && command != placeholderLeftCommand) {
                leftCommand = command;
            } else if (priority == 2000 && command != placeholderRightCommand) {
                rightCommand = command;
            }
            repaint();
        }
    }

    @Override
    public final void removeCommand(Command command) {
        if (leftCommand == command) {
            leftCommand = null;
        }
        if (rightCommand == command) {
            rightCommand = null;
        }
        repaint();
    }

    @Override
    public final void setCommandListener(CommandListener listener) {
    }

    public static final void drawMenuItem(Graphics graphics, boolean leftAligned, String text, int y, int labelWidth, boolean highlight) {
        // The item box is labelWidth + 2 px wide, 1 px from the left or the right edge.
        // Example: screenWidth 240 and labelWidth 40 put a right-aligned box at x 197, 42 px wide.
        int itemW = 2 + labelWidth;
        int x = leftAligned ? 1 : screenWidth - (1 + itemW);
        if (highlight) {
            // The highlight box is drawn before the label, so the text lies on top of it.
            TextRenderer.drawBox(graphics, true, x, y, itemW, barHeight, 16746835, 16746835, 0, 1, 0);
        }
        graphics.setColor(0);
        // Anchor 17 is TOP|HCENTER, so the label is centred in the box.
        drawText(text, x + itemW / 2, y, 17, graphics, false);
    }

    /**
     * Draws the track and then a fill in proportion to progressValue / progressMax. Example: value
     * 3 of 4 on a width of 220 gives a 165 px fill; the rounded corners use a radius equal to the
     * bar height.
     */
    public final void drawProgressBar(Graphics graphics, int x, int y, int width, int height) {
        int radius = height;
        graphics.setColor(2237081);
        graphics.fillRoundRect(x - 1, y - 1, width + 2, height + 2, radius, radius);
        int fill = progressValue * width / progressMax;
        graphics.setColor(15906560);
        graphics.fillRoundRect(x - 1, y - 1, fill + 2, height + 2, radius, radius);
        // String 98 sits 5 px below the bar, and progressText, when set, one font height lower.
        graphics.drawString(Strings.get(98), screenWidth / 2, y + height + 5, 17);
        if (progressText != null) {
            graphics.drawString(progressText, screenWidth >> 1, y + height + graphics.getFont().getHeight() + 5, 17);
        }
    }

    /**
     * Chooses the drawing for the current state. Screens that test the flags draw nothing when
     * neither is set and so keep the previous frame.
     */
    private void paintState(Graphics graphics) {
        switch (screenState) {
            case 0:
                return;
            case 1:
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                // The first splash paint after a reset stamps the start time.
                if (screenStartTime == 0) {
                    screenStartTime = System.currentTimeMillis();
                }
                switch (frameIndex) {
                    case 0:
                        graphics.drawImage(splashImage, centerX, screenHeight >> 1, 3);
                        return;
                    case 1:
                        graphics.drawImage(BattleScreen.imageVariant(143, 0), centerX, screenHeight >> 1, 3);
                        return;
                    case 2:
                        graphics.drawImage(BattleScreen.imageVariant(144, 0), centerX, screenHeight >> 1, 3);
                        return;
                    default:
                        return;
                }
            case 2:
                BattleScreen.paint(graphics);
                // The corner image from drawLeftCornerImage is drawn over the battle scene on
                // every frame.
                drawLeftCornerImage(graphics, screenWidth - 1, 1, screenHeight - 1);
                return;
            case 3: {
                if (needsRedraw) {
                    listY = (short) drawHeader(graphics);
                }
                if (!needsRedraw && !updatePending) {
                    return;
                }
                short top = listY;
                drawHeader(graphics);
                // The menu is drawn from listY, which stays valid across partial redraws.
                mainMenu.draw(graphics, top);
                if (mainMenu.visibleCount < mainMenu.items.length) {
                    // The scroll bar appears only when the menu has more items than fit in its
                    // view.
                    drawScrollBar(mainMenu.menuX + mainMenu.menuWidth - 2, top, mainMenu.selectedIndex, mainMenu.items.length - 1, mainMenu.viewHeight, graphics);
                }
                return;
            }
            case 4: {
                if (needsRedraw) {
                    listY = (short) drawHeader(graphics);
                }
                if (!needsRedraw && !updatePending) {
                    return;
                }
                drawHeader(graphics);
                short top = listY;
                graphics.setColor(16777215);
                // Anchor 24 is TOP|RIGHT, so the title ends left of the corner image's width plus
                // 10 px.
                drawText(Strings.get(22), helpMenu.menuX + helpMenu.menuWidth - BattleScreen.image(130).getWidth() - 10, top, 24, graphics, true);
                int y = top + (lineHeight + 4);
                helpMenu.draw(graphics, y);
                if (helpMenu.visibleCount < helpMenu.items.length) {
                    drawScrollBar(helpMenu.menuX + helpMenu.menuWidth - 2, y - 8, helpMenu.selectedIndex, helpMenu.items.length - 1, helpMenu.viewHeight, graphics);
                }
                return;
            }
            case 5: {
                if (!needsRedraw && !updatePending) {
                    return;
                }
                int headerY = drawHeader(graphics);
                drawText(Strings.get(38), centerX, headerY, 17, graphics, true);
                int y = headerY + (lineHeight + 4);
                graphics.setClip(0, y, screenWidth, helpViewHeight);
                // Shifting the origin up by whole lines scrolls the text inside the clip. Example:
                // helpScroll 3 with lineHeight 16 moves it up 48 px; the translate after drawing
                // undoes the shift.
                graphics.translate(0, -(helpScroll * lineHeight));
                graphics.setColor(16777215);
                TextRenderer.drawWrapped(graphics, Strings.get(39), 12, y, contentRight - 8 - 10, 20);
                graphics.translate(0, helpScroll * lineHeight);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                if (helpScrollMax > 0) {
                    drawScrollBar(8 + contentRight - 2 - 2, y - 8, helpScroll, helpScrollMax, helpViewHeight, graphics);
                }
                return;
            }
            case 6: {
                if (!needsRedraw && !updatePending) {
                    return;
                }
                int headerY = drawHeader(graphics);
                drawText(Strings.get(19), centerX, headerY, 17, graphics, true);
                int y = headerY + (lineHeight + 4);
                graphics.setClip(0, y, screenWidth, infoViewHeight);
                graphics.translate(0, -(infoScroll * lineHeight));
                graphics.setColor(16777215);
                TextRenderer.drawWrapped(graphics, Strings.get(40), 12, y, contentRight - 8 - 10, 20);
                graphics.translate(0, infoScroll * lineHeight);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                if (infoScrollMax > 0) {
                    drawScrollBar(8 + contentRight - 2 - 2, y - 8, infoScroll, infoScrollMax, infoViewHeight, graphics);
                }
                return;
            }
            case 7: {
                if (!needsRedraw && !updatePending) {
                    return;
                }
                int headerY = drawHeader(graphics);
                drawText(Strings.get(20), centerX, headerY, 17, graphics, true);
                int y = headerY + (lineHeight + 4);
                graphics.setClip(0, y, screenWidth, tipViewHeight);
                graphics.translate(0, -(tipScroll * lineHeight));
                graphics.setColor(16777215);
                TextRenderer.drawWrapped(graphics, Strings.get(41), 12, y, contentRight - 8 - 10, 20);
                graphics.translate(0, tipScroll * lineHeight);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                if (tipScrollMax > 0) {
                    drawScrollBar(8 + contentRight - 2 - 2, y - 8, tipScroll, tipScrollMax, tipViewHeight, graphics);
                }
                return;
            }
            case 8: {
                if (!needsRedraw && !updatePending) {
                    return;
                }
                int headerY = drawHeader(graphics);
                drawText(Strings.get(23), centerX, headerY, 17, graphics, true);
                int y = headerY + (lineHeight + 4);
                graphics.setClip(0, y, screenWidth, aboutViewHeight);
                graphics.translate(0, -(aboutScroll * lineHeight));
                graphics.setColor(16777215);
                // The about text uses the form of string 43 for TextRenderer.language.
                TextRenderer.drawWrapped(graphics, Strings.get(43, TextRenderer.language), 12, y, contentRight - 8 - 10, 20);
                graphics.translate(0, aboutScroll * lineHeight);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                if (aboutScrollMax > 0) {
                    drawScrollBar(8 + contentRight - 2 - 2, y, aboutScroll, aboutScrollMax, aboutViewHeight, graphics);
                }
                return;
            }
            case 9: {
                int top = 0;
                if (needsRedraw || updatePending) {
                    // top stays 0 when nothing asks for a redraw, but the check below then returns
                    // before it is used.
                    top = drawHeader(graphics);
                }
                if (!needsRedraw && !updatePending) {
                    return;
                }
                drawText(Strings.get(21), settingsMenu.menuX + settingsMenu.menuWidth - BattleScreen.image(130).getWidth() - 10, top, 24, graphics, true);
                int rowY = top + (lineHeight + 2);
                int labelX = settingsMenu.menuX + settingsMenu.menuWidth - BattleScreen.image(130).getWidth() - 10;
                // Shows string 32 followed by string 44 or 45 depending on setting 0.
                if (TextRenderer.settings[0] == 1) {
                    drawText(Strings.get(32) + Strings.get(44), labelX, rowY, 24, graphics, false);
                } else {
                    drawText(Strings.get(32) + Strings.get(45), labelX, rowY, 24, graphics, false);
                }
                // The menu items start two lines below the status line.
                int itemY = rowY + (lineHeight << 1);
                settingsMenu.draw(graphics, itemY);
                return;
            }
            case 10: {
                if (!needsRedraw && !updatePending) {
                    return;
                }
                int headerY = drawHeader(graphics);
                drawText(Strings.get(5), centerX, headerY, 17, graphics, true);
                // Shift binds looser than minus, so half of contentBottom - lineHeight is added.
                // Example: contentBottom 277, lineHeight 16 gives 130, so the text starts at y
                // 172.
                int y = headerY + (contentBottom - lineHeight >> 1);
                TextRenderer.drawWrapped(graphics, Strings.get(7), centerX, y, contentRight - 8, 17);
                return;
            }
            case 11: {
                if (!needsRedraw && !updatePending) {
                    return;
                }
                int headerY = drawHeader(graphics);
                drawText(Strings.get(18), centerX, headerY, 17, graphics, true);
                int y = headerY + (lineHeight + 4);
                graphics.setClip(0, y, screenWidth, controlsViewHeight);
                graphics.translate(0, -(controlsScroll * lineHeight));
                graphics.setColor(16777215);
                TextRenderer.drawWrapped(graphics, Strings.get(42), 12, y, contentRight - 8 - 10, 20);
                graphics.translate(0, controlsScroll * lineHeight);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                if (controlsScrollMax > 0) {
                    drawScrollBar(8 + contentRight - 2 - 2, y - 8, controlsScroll, controlsScrollMax, controlsViewHeight, graphics);
                }
                return;
            }
            case 12: {
                int width = screenWidth;
                // The backdrop, world picture, arrows and ground bands are drawn only on full
                // redraws; the level row below is drawn on partial ones too.
                if (needsRedraw) {
                    graphics.setColor(5545580);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    // The background strip sits at the horizontal offset mapBackgroundX set by
                    // computeNextState.
                    graphics.drawImage(BattleScreen.imageVariant(151, 0), mapBackgroundX, 0, 20);
                    switch (worldPage) {
                        case 0:
                            graphics.drawImage(BattleScreen.image(147), mapPanX, (screenHeight >> 1) + (screenHeight >> 3) - 3 + 0, 33);
                            break;
                        case 1:
                            graphics.drawImage(BattleScreen.image(148), mapPanX, (screenHeight >> 1) + (screenHeight >> 3) - 3 + 0, 33);
                            break;
                        case 2:
                            graphics.drawImage(BattleScreen.image(149), mapPanX, (screenHeight >> 1) + (screenHeight >> 3) - 3 + 6, 33);
                            break;
                        case 3:
                            graphics.drawImage(BattleScreen.image(150), mapPanX, (screenHeight >> 1) + (screenHeight >> 3) - 3 + 6, 33);
                            break;
                    }
                    // The left arrow appears on any page after the first. The right arrow,
                    // mirrored through drawMirrored, appears only if the first level of the
                    // next page is unlocked. Example: page 1 checks levelRecords[20].
                    if (worldPage > 0) {
                        graphics.drawImage(BattleScreen.image(157), 0, screenHeight >> 1, 6);
                    }
                    if (worldPage < 3 && levelRecords[(worldPage + 1) * 10] != -1) {
                        drawMirrored(graphics, BattleScreen.image(157), screenWidth, screenHeight >> 1, 10);
                    }
                    graphics.setColor(550251);
                    int barY = (screenHeight >> 1) + (screenHeight >> 2);
                    graphics.fillRect(0, barY, screenWidth, (screenHeight >> 2) + 1);
                    graphics.setColor(16695123);
                    graphics.fillRect(0, barY - (screenHeight >> 3), screenWidth, (screenHeight >> 3) + 4);
                }
                if (needsRedraw || updatePending) {
                    // The level row lies 1/2 + 1/8 + 1/16 of the screen height down, plus 1 px.
                    // Example: height 320 gives y 221.
                    int rowY = (screenHeight >> 1) + (screenHeight >> 3) + (screenHeight >> 4) + 1;
                    int cursorCol = levelCursor % 10;
                    graphics.setColor(6513498);
                    graphics.drawLine(0, rowY, screenWidth, rowY);
                    for (int col = 0; col < 10; col++) {
                        // The row always shows the ten levels of the cursor's world, starting at
                        // levelCursor / 10 * 10.
                        int index = levelCursor / 10 * 10 + col;
                        int record;
                        if ((record = levelRecords[index]) == -1) {
                            // Slots are centred in ten equal columns. Example: width 240 puts
                            // column 0 at x 12 and column 9 at x 228.
                            graphics.drawImage(BattleScreen.image(152), (width >> 1) / 10 + col * width / 10, rowY, 3);
                        } else if (levelStarred[levelCursor / 10 * 10 + col]) {
                            graphics.drawImage(BattleScreen.image(154), (width >> 1) / 10 + col * width / 10, rowY, 3);
                        } else {
                            graphics.drawImage(BattleScreen.image(153), (width >> 1) / 10 + col * width / 10, rowY, 3);
                        }
                    }
                    // The cursor image is drawn over the selected slot after the row.
                    graphics.drawImage(BattleScreen.image(155), (width >> 1) / 10 + cursorCol * width / 10, rowY, 3);
                    graphics.setColor(0);
                    int textY = (screenHeight >> 1) + (screenHeight >> 2) + (screenHeight >> 3);
                    // For a starred level the star line goes near the bottom and the record line
                    // moves one line above it.
                    if (levelStarred[levelCursor]) {
                        int starY = textY + (screenHeight >> 3) - lineHeight;
                        drawText(Strings.get(50), centerX, starY, 17, graphics, false);
                        textY = starY - lineHeight;
                    }
                    if (levelRecords[levelCursor] > 0) {
                        drawText(Strings.get(54, new String[]{Integer.toString(levelRecords[levelCursor])}), centerX, textY, 17, graphics, false);
                    } else {
                        drawText(Strings.get(54, new String[]{Strings.get(55)}), centerX, textY, 17, graphics, false);
                    }
                    int nameY = textY - lineHeight;
                    // The name is a world string (12..15) followed by string 16 filled with the
                    // level number inside its world.
                    switch (levelCursor / 10) {
                        case 0:
                            drawText(Strings.get(12) + Strings.get(16, new String[]{Integer.toString(levelCursor % 10 + 1)}), centerX, nameY, 17, graphics, false);
                            break;
                        case 1:
                            drawText(Strings.get(13) + Strings.get(16, new String[]{Integer.toString(levelCursor % 10 + 1)}), centerX, nameY, 17, graphics, false);
                            break;
                        case 2:
                            drawText(Strings.get(14) + Strings.get(16, new String[]{Integer.toString(levelCursor % 10 + 1)}), centerX, nameY, 17, graphics, false);
                            break;
                        case 3:
                            drawText(Strings.get(15) + Strings.get(16, new String[]{Integer.toString(levelCursor % 10 + 1)}), centerX, nameY, 17, graphics, false);
                            break;
                    }
                }
                // Both corner images are drawn on every paint of the map.
                drawLeftCornerImage(graphics, screenWidth - 1, 1, screenHeight - 1);
                drawRightCornerImage(graphics, 1, screenWidth - 1, screenHeight - 1);
                return;
            }
            case 13: {
                if (needsRedraw) {
                    listY = (short) drawHeader(graphics);
                }
                if (!needsRedraw && !updatePending) {
                    return;
                }
                short top = listY;
                drawHeader(graphics);
                drawText(Strings.get(37), centerX, top, 17, graphics, true);
                int y = top + (lineHeight + 4);
                pauseMenu.draw(graphics, y);
                if (pauseMenu.visibleCount < pauseMenu.items.length) {
                    // The bar starts 5 px above the menu top.
                    drawScrollBar(pauseMenu.menuX + pauseMenu.menuWidth - 2, y - 5, pauseMenu.selectedIndex, pauseMenu.items.length, pauseMenu.viewHeight, graphics);
                }
                return;
            }
            case 14: {
                if (needsRedraw) {
                    // The battle scene and the frame behind the cheat menu are drawn only on full
                    // redraws; the menu itself is redrawn on partial ones.
                    BattleScreen.paint(graphics);
                    drawPanelFrame(5, 3, contentRight, contentBottom, graphics);
                }
                if (!needsRedraw && !updatePending) {
                    return;
                }
                int y = screenHeight >> 2;
                cheatMenu.draw(graphics, y);
                return;
            }
            case 15: {
                if (!needsRedraw && !updatePending) {
                    return;
                }
                BattleScreen.paint(graphics);
                // transitionTimer moves the panel. With height 320, a timer of 1 puts the panel's
                // top at -317, out of view, and 0 puts it at 3.
                int slideY = (1 - transitionTimer) * screenHeight - (screenHeight >> 1);
                graphics.setColor(0);
                int top = slideY - (screenHeight >> 1);
                top += 3;
                // panelY is the frame's top, one image-168 height below top; the image is drawn
                // with its bottom on that line.
                int panelY = top + BattleScreen.image(168).getHeight();
                drawPanelFrame(8, panelY, panelRight, panelBottom, graphics);
                graphics.drawImage(BattleScreen.image(168), centerX, panelY, 33);
                // badgeY keeps the frame's top for the badge, drawn with anchor 10 (VCENTER|RIGHT)
                // at the screen's right edge.
                int badgeY = panelY;
                panelY += 5;
                graphics.setColor(16777215);
                // The text appears only once the panel has settled.
                if (transitionTimer == 0) {
                    if (BattleScreen.endless) {
                        drawText(Strings.get(129), centerX, panelY, 17, graphics, true);
                        int textY = panelY + (lineHeight + 4);
                        TextRenderer.drawWrapped(graphics, Strings.get(130), 12, textY, panelRight - 8 - 10, 20);
                        int scoreY = textY + lineHeight;
                        drawText(Strings.get(48) + BattleScreen.score, centerX, scoreY, 33, graphics, false);
                    } else {
                        // The number shown is the level inside its world. Example: currentLevel 13
                        // shows (13 - 1) % 10 + 1 = 3.
                        drawText(Strings.get(16, new String[]{Integer.toString((currentLevel - 1) % 10 + 1)}), centerX, panelY, 17, graphics, true);
                        int textY = panelY + (lineHeight + 4);
                        graphics.setClip(0, textY, screenWidth, listViewHeight);
                        graphics.translate(0, -(listScroll * lineHeight));
                        graphics.setColor(16777215);
                        if (BattleScreen.score >= BattleScreen.targetScore) {
                            TextRenderer.drawWrapped(graphics, GameData.levelNames[currentLevel - 1], 12, textY, panelRight - 8 - 10, 20);
                        } else {
                            TextRenderer.drawWrapped(graphics, Strings.get(211), 12, textY, panelRight - 8 - 10, 20);
                        }
                        graphics.translate(0, listScroll * lineHeight);
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        if (listScrollMax > 0) {
                            drawScrollBar(8 + panelRight - 2 - 2, textY, listScroll, listScrollMax, listViewHeight, graphics);
                        }
                        // The result lines sit below the scrolling text area, whose height is
                        // fixed, so they do not move with the scroll.
                        int resultY = textY + (lineHeight + 4 + listViewHeight);
                        // Message 51 shows when the score beats previousBest and either expertScore
                        // is missed or previousBest was positive. Message 50 shows when
                        // expertScore is reached without beating a positive previousBest.
                        if (BattleScreen.score < BattleScreen.expertScore || (BattleScreen.score > BattleScreen.previousBest && BattleScreen.previousBest > 0)) {
                            if (BattleScreen.score > BattleScreen.previousBest) {
                                drawText(Strings.get(51), centerX, resultY, 33, graphics, false);
                            }
                        } else {
                            drawText(Strings.get(50), centerX, resultY, 33, graphics, false);
                        }
                        int scoreY = resultY + lineHeight;
                        drawText(Strings.get(48) + BattleScreen.score, centerX, scoreY, 33, graphics, false);
                        // The badge at the panel's top right is 140 for passing the target only, 141
                        // for reaching expertScore, and 142 for expertScore with improvedRecord set.
                        if (BattleScreen.score >= BattleScreen.targetScore) {
                            if (BattleScreen.score >= BattleScreen.expertScore) {
                                if (improvedRecord) {
                                    graphics.drawImage(BattleScreen.imageVariant(142, 0), screenWidth, badgeY, 10);
                                } else {
                                    graphics.drawImage(BattleScreen.imageVariant(141, 0), screenWidth, badgeY, 10);
                                }
                            } else {
                                graphics.drawImage(BattleScreen.imageVariant(140, 0), screenWidth, badgeY, 10);
                            }
                        }
                    }
                }
                return;
            }
            case 16: {
                if (!needsRedraw && !updatePending) {
                    return;
                }
                BattleScreen.paint(graphics);
                // Same slide as state 15: timer 0 puts the panel's top at 3.
                int slideY = (1 - transitionTimer) * screenHeight - (screenHeight >> 1);
                graphics.setColor(0);
                int top = slideY - (screenHeight >> 1);
                top += 3;
                int panelY = top + BattleScreen.image(168).getHeight();
                drawPanelFrame(8, panelY, panelRight, panelBottom, graphics);
                graphics.drawImage(BattleScreen.image(168), centerX, panelY, 33);
                panelY += 5;
                graphics.setColor(16777215);
                if (transitionTimer == 0) {
                    if (BattleScreen.endless) {
                        drawText(Strings.get(31), centerX, panelY, 17, graphics, true);
                        int textY = panelY + (lineHeight + 4);
                        // In endless mode, the text view is sized in whole lines from panelBottom
                        // - 30, not from listViewHeight.
                        int clipHeight = (panelBottom - 30) / lineHeight * lineHeight;
                        graphics.setClip(0, textY, screenWidth, clipHeight);
                        graphics.translate(0, -(listScroll * lineHeight));
                        graphics.setColor(16777215);
                        TextRenderer.drawWrapped(graphics, Strings.get(128), 12, textY, panelRight - 8 - 10, 20);
                        graphics.translate(0, listScroll * lineHeight);
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        if (listScrollMax > 0) {
                            drawScrollBar(8 + panelRight - 2 - 2, textY, listScroll, listScrollMax, listViewHeight + 30, graphics);
                        }
                        return;
                    }
                    // For normal levels the level number heads the panel, followed by the level's
                    // intro text and two score lines.
                    drawText(Strings.get(16, new String[]{Integer.toString((currentLevel - 1) % 10 + 1)}), centerX, panelY, 17, graphics, true);
                    int textY = panelY + (lineHeight + 4);
                    graphics.setClip(0, textY, screenWidth, listViewHeight);
                    graphics.translate(0, -(listScroll * lineHeight));
                    graphics.setColor(16777215);
                    TextRenderer.drawWrapped(graphics, GameData.levelTexts[currentLevel - 1], 12, textY, panelRight - 8 - 10, 20);
                    graphics.translate(0, listScroll * lineHeight);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    if (listScrollMax > 0) {
                        drawScrollBar(8 + panelRight - 2 - 2, textY, listScroll, listScrollMax, listViewHeight, graphics);
                    }
                    // The target and expert scores sit below the fixed-height text area.
                    int targetY = textY + (lineHeight + 4 + listViewHeight);
                    drawText(Strings.get(46) + BattleScreen.targetScore, centerX, targetY, 33, graphics, false);
                    int goalY = targetY + lineHeight;
                    drawText(Strings.get(47) + BattleScreen.expertScore, centerX, goalY, 33, graphics, false);
                    return;
                }
                return;
            }
            case 17: {
                // The grid screen is redrawn in full on every paint, whatever the flags say.
                int colW = screenWidth / 3;
                graphics.setColor(5545580);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.drawImage(BattleScreen.imageVariant(151, 0), mapBackgroundX, 0, 20);
                switch (worldPage) {
                    case 0:
                        graphics.drawImage(BattleScreen.image(147), mapPanX, (screenHeight >> 1) + (screenHeight >> 3) - 3 + 0, 33);
                        break;
                    case 1:
                        graphics.drawImage(BattleScreen.image(148), mapPanX, (screenHeight >> 1) + (screenHeight >> 3) - 3 + 0, 33);
                        break;
                    case 2:
                        graphics.drawImage(BattleScreen.image(149), mapPanX, (screenHeight >> 1) + (screenHeight >> 3) - 3 + 6, 33);
                        break;
                    case 3:
                        graphics.drawImage(BattleScreen.image(150), mapPanX, (screenHeight >> 1) + (screenHeight >> 3) - 3 + 6, 33);
                        break;
                }
                if (worldPage > 0) {
                    graphics.drawImage(BattleScreen.image(157), 0, screenHeight >> 1, 6);
                }
                if (worldPage < 3 && levelRecords[(worldPage + 1) * 10] != -1) {
                    drawMirrored(graphics, BattleScreen.image(157), screenWidth, screenHeight >> 1, 10);
                }
                graphics.setColor(550251);
                int barY = (screenHeight >> 1) + (screenHeight >> 2);
                graphics.fillRect(0, barY, screenWidth, (screenHeight >> 2) + 1);
                graphics.setColor(16695123);
                graphics.fillRect(0, barY - (screenHeight >> 3), screenWidth, (screenHeight >> 3) + 4);
                int tabY = (screenHeight >> 1) + (screenHeight >> 3) + (screenHeight >> 4) + 1;
                graphics.setColor(12419369);
                // The tab marks the difficulty column. Example: width 240 gives colW 80, so tab 1
                // is centred at x 120, 5 px wider than its label.
                int tab = gridCursor % 3;
                int tabW = 0;
                switch (gridCursor % 3) {
                    case 0:
                        tabW = font.stringWidth(Strings.get(9));
                        break;
                    case 1:
                        tabW = font.stringWidth(Strings.get(10));
                        break;
                    case 2:
                        tabW = font.stringWidth(Strings.get(11));
                        break;
                }
                int tabW2 = tabW + 5;
                int tabH = lineHeight + 6;
                // A filled box and an outline 2 px larger frame the selected difficulty label.
                graphics.fillRect((colW >> 1) + colW * tab - (tabW2 >> 1), tabY - (tabH >> 1) + 2, tabW2, tabH - 3);
                graphics.drawRect((colW >> 1) + colW * tab - (tabW2 >> 1) - 2, tabY - (tabH >> 1), tabW2 + 3, tabH);
                drawText(Strings.get(9), colW >> 1, tabY, 3, graphics, false);
                drawText(Strings.get(10), (colW >> 1) + colW, tabY, 3, graphics, false);
                drawText(Strings.get(11), (colW >> 1) + (colW << 1), tabY, 3, graphics, false);
                graphics.setColor(0);
                int countY = (screenHeight >> 1) + (screenHeight >> 2) + (screenHeight >> 3);
                // endlessRecords is indexed by gridCursor; a value that is not positive shows string
                // 55.
                if (endlessRecords[gridCursor] > 0) {
                    drawText(Strings.get(54, new String[]{Integer.toString(endlessRecords[gridCursor])}), centerX, countY, 17, graphics, false);
                } else {
                    drawText(Strings.get(54, new String[]{Strings.get(55)}), centerX, countY, 17, graphics, false);
                }
                int nameY = countY - lineHeight;
                // The world name is a world string (12..15) followed by string 17.
                switch (gridCursor / 3) {
                    case 0:
                        drawText(Strings.get(12) + Strings.get(17), centerX, nameY, 17, graphics, false);
                        break;
                    case 1:
                        drawText(Strings.get(13) + Strings.get(17), centerX, nameY, 17, graphics, false);
                        break;
                    case 2:
                        drawText(Strings.get(14) + Strings.get(17), centerX, nameY, 17, graphics, false);
                        break;
                    case 3:
                        drawText(Strings.get(15) + Strings.get(17), centerX, nameY, 17, graphics, false);
                        break;
                }
                drawLeftCornerImage(graphics, screenWidth - 1, 1, screenHeight - 1);
                drawRightCornerImage(graphics, 1, screenWidth - 1, screenHeight - 1);
                return;
            }
            case 20: {
                // Icons and their level labels are drawn only on full or partial redraws; the
                // selection frame and description below are drawn on the same condition.
                if (needsRedraw || updatePending) {
                    BattleScreen.paint(graphics);
                    drawPanelFrame(9, 8, screenWidth - 14, screenHeight - 16, graphics);
                    graphics.setColor(16777215);
                    drawText(Strings.get(56), centerX, 8, 17, graphics, true);
                    int rowTop = 8 + (lineHeight + 2);
                    rowTop += 2;
                    rowTop += 2;
                    // iconY is the bottom line of the icons, drawn with anchor 33
                    // (BOTTOM|HCENTER); the level text hangs below it.
                    int iconY = rowTop + itemHeight;
                    // Icons are centred at centerX - itemWidth, centerX and centerX + itemWidth.
                    int x = centerX - itemWidth;
                    for (int slot = 0; slot < choiceTypes.length; slot++) {
                        switch (choiceTypes[slot]) {
                            case 0:
                                graphics.drawImage(BattleScreen.imageVariant(160, 0), x, iconY, 33);
                                // The label shows the level the upgrade would reach, the current
                                // level plus one.
                                drawText(Strings.get(57, new String[]{Integer.toString(BattleScreen.mealLevel + 1)}), x, iconY, 17, graphics, false);
                                break;
                            case 1:
                                graphics.drawImage(BattleScreen.imageVariant(162, 0), x, iconY, 33);
                                drawText(Strings.get(57, new String[]{Integer.toString(BattleScreen.speedLevel + 1)}), x, iconY, 17, graphics, false);
                                break;
                            case 2:
                                graphics.drawImage(BattleScreen.imageVariant(163, 0), x, iconY, 33);
                                drawText(Strings.get(57, new String[]{Integer.toString(BattleScreen.decorLevel + 1)}), x, iconY, 17, graphics, false);
                                break;
                            case 3:
                                graphics.drawImage(BattleScreen.imageVariant(161, 0), x, iconY, 33);
                                drawText(Strings.get(57, new String[]{Integer.toString(BattleScreen.extraLevel + 1)}), x, iconY, 17, graphics, false);
                                break;
                            case 4:
                                graphics.drawImage(BattleScreen.imageVariant(158, 0), x, iconY, 33);
                                drawText(Strings.get(57, new String[]{Integer.toString(BattleScreen.trayLevel + 1)}), x, iconY, 17, graphics, false);
                                break;
                            case 5:
                                graphics.drawImage(BattleScreen.imageVariant(159, 0), x, iconY, 33);
                                drawText(Strings.get(57, new String[]{Integer.toString(BattleScreen.patienceLevel + 1)}), x, iconY, 17, graphics, false);
                                break;
                            case 6:
                                graphics.drawImage(BattleScreen.imageVariant(164, 0), x, iconY, 33);
                                break;
                            default:
                                break;
                        }
                        x += itemWidth;
                    }
                    int lineY = iconY + lineHeight;
                    lineY += 2;
                    graphics.drawLine(5, lineY, contentRight, lineY);
                }
                if (!needsRedraw && !updatePending) {
                    return;
                }
                // The frame's left edge sits half an item left of each icon centre. Example:
                // centerX 120 and itemWidth 40 put the frames at x 60, 100 and 140 around icons
                // centred at 80, 120 and 160.
                int firstX = centerX - itemWidth * 3 / 2;
                int frameY = 8 + lineHeight;
                frameY += 2;
                frameY += 2;
                int frameX = firstX + choiceIndex * itemWidth;
                graphics.setColor(16708967);
                graphics.drawRect(frameX + 1, frameY + 2, itemWidth - 2, itemHeight);
                graphics.drawRect(frameX, frameY + 3, itemWidth, itemHeight - 2);
                byte choice = choiceTypes[choiceIndex];
                // The description starts three lines plus itemHeight + 8 plus 3 px from the top.
                int textY = 3 + lineHeight + lineHeight + lineHeight + (itemHeight + 8);
                graphics.setColor(16777215);
                graphics.setClip(0, textY, screenWidth, effectViewHeight);
                graphics.translate(0, -(effectScroll * lineHeight));
                String label = "";
                switch (choice) {
                    case 0:
                        // The description depends on the category's current level; levels not
                        // listed leave the label empty.
                        switch (BattleScreen.mealLevel) {
                            case 0:
                                label = Strings.get(82);
                                break;
                            case 1:
                                label = Strings.get(83);
                                break;
                            case 2:
                                label = Strings.get(84);
                                break;
                        }
                        break;
                    case 1:
                        switch (BattleScreen.speedLevel) {
                            case 0:
                                label = Strings.get(79);
                                break;
                            case 1:
                                label = Strings.get(80);
                                break;
                            case 2:
                                label = Strings.get(81);
                                break;
                        }
                        break;
                    case 2:
                        switch (BattleScreen.decorLevel) {
                            case 0:
                                label = Strings.get(88);
                                break;
                            case 1:
                                label = Strings.get(89);
                                break;
                            case 2:
                                label = Strings.get(90);
                                break;
                        }
                        break;
                    case 3:
                        switch (BattleScreen.extraLevel) {
                            case 0:
                                label = Strings.get(75);
                                break;
                            case 1:
                                label = Strings.get(76);
                                break;
                            case 2:
                                label = Strings.get(77);
                                break;
                            case 3:
                                label = Strings.get(78);
                                break;
                        }
                        break;
                    case 4:
                        switch (BattleScreen.trayLevel) {
                            case 0:
                                label = Strings.get(72);
                                break;
                            case 1:
                                label = Strings.get(73);
                                break;
                            case 2:
                                label = Strings.get(74);
                                break;
                        }
                        break;
                    case 5:
                        switch (BattleScreen.patienceLevel) {
                            case 0:
                                label = Strings.get(85);
                                break;
                            case 1:
                                label = Strings.get(86);
                                break;
                            case 2:
                                label = Strings.get(87);
                                break;
                        }
                        break;
                    case 6:
                        label = Strings.get(91);
                        break;
                    default:
                        break;
                }
                TextRenderer.drawWrapped(graphics, label, 12, textY, contentRight - 8, 20);
                graphics.translate(0, effectScroll * lineHeight);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                // The scroll range is recomputed from the shown label on each paint, and handleKey
                // resets effectScroll whenever the selection changes.
                effectContentHeight = (short) (TextRenderer.wrap(label, contentRight - 5 - 8).length * lineHeight);
                effectScrollMax = (short) ((effectContentHeight - effectViewHeight) / lineHeight);
                if (effectScrollMax <= 0) {
                    effectScrollMax = 0;
                }
                if (effectScrollMax > 0) {
                    drawScrollBar(8 + contentRight - 2 - 2, textY, effectScroll, effectScrollMax, effectViewHeight, graphics);
                }
                return;
            }
            case 21: {
                if (!needsRedraw && !updatePending) {
                    return;
                }
                int headerY = drawHeader(graphics);
                drawText(Strings.get(24), centerX, headerY, 17, graphics, true);
                int y = headerY + (contentBottom - lineHeight >> 1);
                TextRenderer.drawWrapped(graphics, Strings.get(25), centerX, y, contentRight - 8, 17);
                return;
            }
            case 22: {
                int width = screenWidth;
                if (needsRedraw) {
                    graphics.setColor(5545580);
                    // horizonY is the line the world pictures stand on.
                    int horizonY = (screenHeight >> 1) + (screenHeight >> 3) - 3;
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    graphics.drawImage(BattleScreen.imageVariant(151, 0), mapBackgroundX, 0, 20);
                    // Until worldPage reaches targetWorldPage, the page is drawn normally while
                    // it slides. After that, the new world rises.
                    if (targetWorldPage != worldPage) {
                        switch (worldPage) {
                            case 0:
                                graphics.drawImage(BattleScreen.image(147), mapPanX, (screenHeight >> 1) + (screenHeight >> 3) - 3 + 0, 33);
                                break;
                            case 1:
                                graphics.drawImage(BattleScreen.image(148), mapPanX, (screenHeight >> 1) + (screenHeight >> 3) - 3 + 0, 33);
                                break;
                            case 2:
                                graphics.drawImage(BattleScreen.image(149), mapPanX, (screenHeight >> 1) + (screenHeight >> 3) - 3 + 6, 33);
                                break;
                            case 3:
                                graphics.drawImage(BattleScreen.image(150), mapPanX, (screenHeight >> 1) + (screenHeight >> 3) - 3 + 6, 33);
                                break;
                        }
                    } else {
                        // The new world rises from below the horizon between 4 and 6 seconds
                        int riseOffset = horizonY * 2;
                        // The offset starts at 2 * horizonY and falls linearly to 0. With horizonY
                        // 197 it is 394 before 4000 ms, 197 at 5000 ms and 0 from 6000 ms.
                        if (scrollTimer >= 4000) {
                            if (scrollTimer < 6000) {
                                riseOffset -= (scrollTimer - 4000) * riseOffset / 2000;
                            } else {
                                riseOffset = 0;
                            }
                        }
                        // The clip ends at the horizon, so the rising world stays hidden below it.
                        graphics.setClip(0, 0, screenWidth, horizonY);
                        switch (worldPage) {
                            case 0:
                                graphics.drawImage(BattleScreen.image(147), mapPanX, horizonY + riseOffset + 0, 33);
                                break;
                            case 1:
                                graphics.drawImage(BattleScreen.image(148), mapPanX, horizonY + riseOffset + 0, 33);
                                break;
                            case 2:
                                graphics.drawImage(BattleScreen.image(149), mapPanX, horizonY + riseOffset + 6, 33);
                                break;
                            case 3:
                                graphics.drawImage(BattleScreen.image(150), mapPanX, horizonY + riseOffset + 6, 33);
                                break;
                        }
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                    }
                    if (worldPage > 0) {
                        graphics.drawImage(BattleScreen.image(157), 0, screenHeight >> 1, 6);
                    }
                    if (worldPage < 3 && levelRecords[(worldPage + 1) * 10] != -1) {
                        drawMirrored(graphics, BattleScreen.image(157), screenWidth, screenHeight >> 1, 10);
                    }
                    graphics.setColor(550251);
                    int barY = (screenHeight >> 1) + (screenHeight >> 2);
                    graphics.fillRect(0, barY, screenWidth, (screenHeight >> 2) + 1);
                    graphics.setColor(16695123);
                    graphics.fillRect(0, barY - (screenHeight >> 3), screenWidth, (screenHeight >> 3) + 4);
                }
                if (!needsRedraw && !updatePending) {
                    return;
                }
                // The level row is drawn as in state 12, showing the new cursor once
                // computeNextState moves it after 3 s.
                int rowY = (screenHeight >> 1) + (screenHeight >> 3) + (screenHeight >> 4) + 1;
                int cursorCol = levelCursor % 10;
                graphics.setColor(6513498);
                graphics.drawLine(0, rowY, screenWidth, rowY);
                for (int col = 0; col < 10; col++) {
                    int record;
                    if ((record = levelRecords[levelCursor / 10 * 10 + col]) == -1) {
                        graphics.drawImage(BattleScreen.image(152), (width >> 1) / 10 + col * width / 10, rowY, 3);
                    } else if (levelStarred[levelCursor / 10 * 10 + col]) {
                        graphics.drawImage(BattleScreen.image(154), (width >> 1) / 10 + col * width / 10, rowY, 3);
                    } else {
                        graphics.drawImage(BattleScreen.image(153), (width >> 1) / 10 + col * width / 10, rowY, 3);
                    }
                }
                graphics.drawImage(BattleScreen.image(155), (width >> 1) / 10 + cursorCol * width / 10, rowY, 3);
                graphics.setColor(0);
                int textY = (screenHeight >> 1) + (screenHeight >> 2) + (screenHeight >> 3);
                if (levelStarred[levelCursor]) {
                    int starY = textY + (screenHeight >> 3) - lineHeight;
                    drawText(Strings.get(50), centerX, starY, 17, graphics, false);
                    textY = starY - lineHeight;
                }
                if (levelRecords[levelCursor] > 0) {
                    drawText(Strings.get(54, new String[]{Integer.toString(levelRecords[levelCursor])}), centerX, textY, 17, graphics, false);
                } else {
                    drawText(Strings.get(54, new String[]{Strings.get(55)}), centerX, textY, 17, graphics, false);
                }
                int nameY = textY - lineHeight;
                switch (levelCursor / 10) {
                    case 0:
                        drawText(Strings.get(12) + Strings.get(16, new String[]{Integer.toString(levelCursor % 10 + 1)}), centerX, nameY, 17, graphics, false);
                        return;
                    case 1:
                        drawText(Strings.get(13) + Strings.get(16, new String[]{Integer.toString(levelCursor % 10 + 1)}), centerX, nameY, 17, graphics, false);
                        return;
                    case 2:
                        drawText(Strings.get(14) + Strings.get(16, new String[]{Integer.toString(levelCursor % 10 + 1)}), centerX, nameY, 17, graphics, false);
                        return;
                    case 3:
                        drawText(Strings.get(15) + Strings.get(16, new String[]{Integer.toString(levelCursor % 10 + 1)}), centerX, nameY, 17, graphics, false);
                        return;
                    default:
                        return;
                }
            }
            case 23:
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                // The image is loaded on first use; splash frame 0 in state 1 draws the same
                // object.
                if (splashImage == null) {
                    splashImage = Resources.getImage(166, 0);
                }
                if (splashImage != null) {
                    // Example: height 320 and image height 100 give imageBottom 220, so the
                    // image's top is at (220 - 100) / 2 = 60 and the progress bar at y 220.
                    int imageBottom = (screenHeight + splashImage.getHeight() >> 1) + 10;
                    graphics.drawImage(splashImage, screenWidth >> 1, imageBottom - splashImage.getHeight() >> 1, 17);
                    drawProgressBar(graphics, 10, imageBottom, screenWidth - 20, 5);
                }
                return;
            case 24:
                // Shows string 98 while inputLocked is set. computeNextState leaves the state once
                // it is released, since setScreenState here would wait for a paint inside paint.
                if (inputLocked) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    graphics.setColor(16777215);
                    graphics.drawString(Strings.get(98), screenWidth >> 1, screenHeight >> 1, 17);
                    return;
                }
                return;
            default:
        }
    }

    /**
     * In right-to-left mode the image goes at x1 with anchor 40 (BOTTOM|RIGHT), otherwise at x2
     * with anchor 36 (BOTTOM|LEFT); callers pass the right edge first.
     */
    public static final void drawLeftCornerImage(Graphics graphics, int x1, int x2, int y) {
        if (TextRenderer.rightToLeft) {
            graphics.drawImage(BattleScreen.image(130), x1, y, 40);
        } else {
            graphics.drawImage(BattleScreen.image(130), x2, y, 36);
        }
    }

    /**
     * Mirror of drawLeftCornerImage: image 131 goes to x1 right-to-left and to x2 otherwise, with
     * the anchors swapped.
     */
    public static final void drawRightCornerImage(Graphics graphics, int x1, int x2, int y) {
        if (TextRenderer.rightToLeft) {
            graphics.drawImage(BattleScreen.image(131), x1, y, 36);
        } else {
            graphics.drawImage(BattleScreen.image(131), x2, y, 40);
        }
    }

    /**
     * Paints the standard menu backdrop: background, 42 px header bar, panel frame from y 39 and
     * image 145 centred at the top. It leaves the colour white and returns 42, the y where content
     * starts.
     */
    private int drawHeader(Graphics graphics) {
        fillBackground(graphics, 14415359);
        drawHeaderBar(graphics, 12179699, 14415359, 42);
        drawPanelFrame(8, 39, contentRight, contentBottom, graphics);
        graphics.drawImage(BattleScreen.image(145), centerX, 0, 17);
        graphics.setColor(16777215);
        return 42;
    }

    /**
     * Applies one queued key to the current state and returns the next state; returning
     * screenState means stay.
     */
    private byte handleKey(int key) {
        Command command;
        // The select command acts exactly like FIRE from here on.
        if ((command = commandForKey(key, screenState)) == selectCommand) {
            key = 8;
        }
        // Outside the battle the digit keys act as a direction pad
        if (screenState != 2) {
            // Digits 5, 2, 8, 4 and 6 map to FIRE, UP, DOWN, LEFT and RIGHT.
            if (key == 53) {
                key = 8;
            } else if (key == 50) {
                key = 1;
            } else if (key == 56) {
                key = 6;
            } else if (key == 52) {
                key = 2;
            } else if (key == 54) {
                key = 5;
            }
        }
        switch (screenState) {
            case 2:
                // In battle, up and down move scrollLine within 0..maxScroll. Any other key
                // resets it to 0 and goes to BattleScreen.keyPressed, whose result is the next
                // state.
                if (key == 6 && scrollLine != maxScroll) {
                    scrollLine++;
                    updatePending = true;
                    break;
                } else if (key == 1 && scrollLine != 0) {
                    scrollLine--;
                    updatePending = true;
                    break;
                } else if (key != 1 && key != 6) {
                    scrollLine = 0;
                    return BattleScreen.keyPressed(key, command);
                }
                break;
            case 3: {
                if (command == quitCommand) {
                    return 10;
                }
                String label;
                // pick returns "" when the key only moved the selection, and an item label when
                // one was chosen.
                if ((label = mainMenu.pick(key)) == "") {
                    updatePending = true;
                }
                // Labels are compared by reference, so they match only when pick returns the same
                // String object that Strings.get returns.
                if (label == Strings.get(19)) {
                    // endless is cleared on the level map path (12) and set on the grid path
                    // (17). Later screens branch on it.
                    BattleScreen.endless = false;
                    return 12;
                } else if (label == Strings.get(20)) {
                    BattleScreen.endless = true;
                    return 17;
                } else if (label == Strings.get(21)) {
                    settingsReturnState = 3;
                    return 9;
                } else if (label == Strings.get(22)) {
                    helpReturnState = 3;
                    return 4;
                } else if (label == Strings.get(23)) {
                    aboutReturnState = 3;
                    aboutScroll = 0;
                    return 8;
                } else if (label == Strings.get(6)) {
                    return 10;
                }
                break;
            }
            case 4: {
                if (command == backCommand) {
                    return helpReturnState;
                }
                String label;
                if ((label = helpMenu.pick(key)) == "") {
                    updatePending = true;
                }
                if (label == Strings.get(38)) {
                    helpScroll = 0;
                    return 5;
                } else if (label == Strings.get(19)) {
                    infoScroll = 0;
                    return 6;
                } else if (label == Strings.get(18)) {
                    controlsScroll = 0;
                    return 11;
                } else if (label == Strings.get(20)) {
                    tipScroll = 0;
                    return 7;
                }
                break;
            }
            case 5:
                if (command == backCommand) {
                    return 4;
                } else if (key == 6 && helpScroll != helpScrollMax) {
                    helpScroll++;
                    updatePending = true;
                    break;
                } else if (key == 1 && helpScroll != 0) {
                    helpScroll--;
                    updatePending = true;
                    break;
                }
                break;
            case 6:
                if (command == backCommand) {
                    return 4;
                } else if (key == 6 && infoScroll != infoScrollMax) {
                    infoScroll++;
                    updatePending = true;
                    break;
                } else if (key == 1 && infoScroll != 0) {
                    infoScroll--;
                    updatePending = true;
                    break;
                }
                break;
            case 7:
                if (command == backCommand) {
                    return 4;
                } else if (key == 6 && tipScroll != tipScrollMax) {
                    tipScroll++;
                    updatePending = true;
                    break;
                } else if (key == 1 && tipScroll != 0) {
                    tipScroll--;
                    updatePending = true;
                    break;
                }
                break;
            case 8:
                if (command == backCommand) {
                    return aboutReturnState;
                } else if (key == 6 && aboutScroll != aboutScrollMax) {
                    aboutScroll++;
                    updatePending = true;
                    break;
                } else if (key == 1 && aboutScroll != 0) {
                    aboutScroll--;
                    updatePending = true;
                    break;
                }
                break;
            case 9: {
                if (command == backCommand) {
                    TextRenderer.loadSettings();
                    refreshSettingsLabels();
                    // With settingsReturnState at -1, the back key falls through to the menu pick.
                    if (settingsReturnState != -1) {
                        return settingsReturnState;
                    }
                }
                String label;
                // The first item (string 33 or 34) just leaves; the second (35 or 36) toggles
                // music first.
                if ((label = settingsMenu.pick(key)) == Strings.get(33) || label == Strings.get(34)) {
                    return settingsReturnState;
                } else if (label == Strings.get(35) || label == Strings.get(36)) {
                    // Flips setting 0 (music plays at once when turned on), then stores the settings.
                    toggleOption(0, true);
                    TextRenderer.saveSettings();
                    return settingsReturnState;
                } else if (label == "") {
                    updatePending = true;
                    break;
                }
                break;
            }
            case 10:
                if (command == selectCommand || key == 8) {
                    // Confirming quits the application through the MIDlet's destroyApp(true).
                    midlet.destroyApp(true);
                    break;
                } else if (command == backCommand) {
                    return 3;
                }
                break;
            case 11:
                if (command == backCommand) {
                    return 4;
                } else if (key == 6 && controlsScroll != controlsScrollMax) {
                    controlsScroll++;
                    updatePending = true;
                    break;
                } else if (key == 1 && controlsScroll != 0) {
                    controlsScroll--;
                    updatePending = true;
                    break;
                }
                break;
            case 12:
                if (command == backCommand) {
                    return 3;
                } else if (key == 8) {
                    // worldIndex is set even in endless mode, where FIRE otherwise does nothing
                    // here.
                    worldIndex = (byte) (levelCursor / 10);
                    if (BattleScreen.endless) {
                        break;
                    } else {
                        currentLevel = (byte) (levelCursor + 1);
                        stage = currentLevel;
                        // The bar values are both set to 4 before the level loads.
                        BattleScreen.barMax = 4;
                        BattleScreen.barFill = 4;
                        BattleScreen.loadLevel(currentLevel);
                        return 16;
                    }
                } else if (key == 5) {
                    // RIGHT moves only onto an unlocked level.
                    if (levelCursor < 39 && levelRecords[levelCursor + 1] != -1) {
                        levelCursor++;
                    }
                    needsRedraw = true;
                    break;
                } else if (key == 2) {
                    if (levelCursor > 0) {
                        levelCursor--;
                    }
                    needsRedraw = true;
                    break;
                } else if (key == 1) {
                    // UP jumps back ten levels, clamped at 0. Example: cursor 14 becomes 4, cursor
                    // 7 becomes 0.
                    levelCursor -= 10;
                    if (levelCursor < 0) {
                        levelCursor = 0;
                    }
                    needsRedraw = true;
                    break;
                } else if (key == 6) {
                    int end;
                    // DOWN moves up to ten levels forward but stops before the first locked one.
                    // Example: from 3 with levels up to 8 unlocked, it stops at 8.
                    for (end = levelCursor; end < 39 && end - levelCursor < 10 && levelRecords[end + 1] != -1; end++) {
                    }
                    levelCursor = (byte) end;
                    needsRedraw = true;
                }
                break;
            case 13: {
                if (command == backCommand) {
                    Music.stop();
                    // Back resumes the battle and restarts its music, the same as the resume item
                    // below.
                    Music.playTimed(131074, 100);
                    return 2;
                }
                String label;
                if ((label = pauseMenu.pick(key)) == "") {
                    updatePending = true;
                }
                if (label == Strings.get(27)) {
                    Music.stop();
                    Music.playTimed(131074, 100);
                    return 2;
                } else if (label == Strings.get(21)) {
                    settingsReturnState = 13;
                    return 9;
                } else if (label == Strings.get(22)) {
                    helpReturnState = 13;
                    return 4;
                } else if (label == Strings.get(26)) {
                    return 21;
                } else if (TextRenderer.extended && label == Strings.get(28)) {
                    return 14;
                }
                break;
            }
            case 14: {
                if (!TextRenderer.extended) {
                    return screenState;
                }
                if (command == backCommand) {
                    return 13;
                }
                String label;
                if ((label = cheatMenu.pick(key)) == "") {
                    updatePending = true;
                }
                if (label == Strings.get(29)) {
                    BattleScreen.patienceFrozen = !BattleScreen.patienceFrozen;
                } else if (label == Strings.get(30)) {
                    // Outside endless mode the target score is saved and the result screen shown.
                    // In endless mode the difference is added to the live score instead.
                    if (!BattleScreen.endless) {
                        BattleScreen.score = BattleScreen.targetScore;
                        BattleScreen.finish(true);
                        return 15;
                    } else {
                        BattleScreen.addScore(BattleScreen.targetScore - BattleScreen.score);
                    }
                } else if (label == "Unlock all levels") {
                    // Every locked level becomes unlocked without a score; levels that already
                    // have records keep them.
                    for (int i = 0; i < 40; i++) {
                        if (levelRecords[i] == -1) {
                            levelRecords[i] = 0;
                        }
                    }
                }
                needsRedraw = true;
                break;
            }
            case 15:
            case 16:
                // Keys count only after the panel has settled; FIRE then starts the exit and UP
                // and DOWN scroll the text.
                if (transitionTimer == 0) {
                    if (key == 8) {
                        transitionActive = false;
                        // Only a passed result screen unlocks and advances; a missed level keeps
                        // currentLevel, so the same level is loaded again.
                        if (screenState == 15 && BattleScreen.score >= BattleScreen.targetScore) {
                            if (currentLevel < 40) {
                                // On a pass, the next level (0-based index currentLevel) is
                                // unlocked unless in endless mode, and records are saved only
                                // when it was still locked. currentLevel then advances so the
                                // following state loads that level.
                                if (levelRecords[currentLevel] == -1) {
                                    if (!BattleScreen.endless) {
                                        levelRecords[currentLevel] = 0;
                                    }
                                    TextRenderer.saveRecords();
                                }
                                currentLevel = (byte) (currentLevel + 1);
                                break;
                            } else {
                                // Passing level 40 returns to the title menu at once.
                                return 3;
                            }
                        }
                    } else if (key == 6 && listScroll != listScrollMax) {
                        listScroll++;
                        updatePending = true;
                        break;
                    } else if (key == 1 && listScroll != 0) {
                        listScroll--;
                        updatePending = true;
                        break;
                    }
                }
                break;
            case 17:
                if (command == backCommand) {
                    return 3;
                }
                if (key == 8) {
                    // gridCursor splits into world gridCursor / 3 and difficulty gridCursor % 3.
                    // endlessSlot equals gridCursor.
                    worldIndex = (byte) (gridCursor / 3);
                    worldPage = worldIndex;
                    difficulty = (byte) (gridCursor % 3);
                    currentLevel = 1;
                    stage = currentLevel;
                    endlessSlot = (byte) (3 * worldIndex + difficulty);
                    BattleScreen.startEndless(worldIndex);
                    return 16;
                } else if (key == 5) {
                    if (gridCursor < 11) {
                        // Crossing from a world's hardest difficulty into the next world needs that
                        // world's last level unlocked. From gridCursor 2 it checks
                        // levelRecords[9].
                        if (gridCursor % 3 == 2) {
                            if (levelRecords[(gridCursor / 3 + 1) * 10 - 1] != -1) {
                                gridCursor++;
                            }
                        } else {
                            gridCursor++;
                        }
                    }
                    updatePending = true;
                    break;
                } else if (key == 2) {
                    if (gridCursor > 0) {
                        gridCursor--;
                    }
                    updatePending = true;
                    break;
                } else if (key == 1) {
                    gridCursor -= 3;
                    if (gridCursor < 0) {
                        gridCursor = 0;
                    }
                    needsRedraw = true;
                    break;
                } else if (key == 6) {
                    // DOWN from the last row clamps to 11; otherwise it needs the current world's
                    // last level unlocked. Example: from gridCursor 1 it checks levelRecords[9]
                    // before moving to 4.
                    if (gridCursor + 3 >= 12) {
                        gridCursor = 11;
                    } else if (levelRecords[(gridCursor / 3 + 1) * 10 - 1] != -1) {
                        gridCursor += 3;
                    }
                    needsRedraw = true;
                }
                break;
            case 20:
                if (key == 8) {
                    effectScroll = 0;
                    // FIRE applies the upgrade in the selected slot and then returns to battle.
                    switch (choiceTypes[choiceIndex]) {
                        case 0:
                            BattleScreen.mealLevel++;
                            break;
                        case 1:
                            BattleScreen.speedLevel++;
                            // Example: a speeds entry of 120 gives walkSpeed 12.
                            BattleScreen.walkSpeed = 10 * GameData.speeds[BattleScreen.speedLevel] / 100;
                            break;
                        case 2:
                            BattleScreen.decorLevel++;
                            break;
                        case 3:
                            // The first upgrade of this kind puts a new Defender into
                            // BattleScreen.counters slot 4.
                            if (BattleScreen.extraLevel == 0) {
                                BattleScreen.counters[4] = new Defender((byte) 15, (byte) 1);
                            }
                            if (BattleScreen.extraLevel < GameData.effectTable.length / 3 - 2) {
                                BattleScreen.extraLevel++;
                                break;
                            } else {
                                return 20;
                            }
                        case 4:
                            if (BattleScreen.trayLevel == 0) {
                                BattleScreen.counters[1] = new Defender((byte) 6, (byte) 4);
                            }
                            if (BattleScreen.trayLevel < GameData.trayValues.length / 2 - 1) {
                                BattleScreen.trayLevel++;
                                break;
                            } else {
                                return 20;
                            }
                        case 5:
                            if (BattleScreen.patienceLevel == 0) {
                                // The first patience upgrade also lowers maxQueue by one.
                                BattleScreen.maxQueue--;
                            }
                            BattleScreen.patienceLevel++;
                            break;
                        case 6: {
                            // Finds the state-7 table again, as the offer did, and rebuilds it as a
                            // Defender with zeroed arrays sized by layout entry 12 + slot.
                            int found = -1;
                            for (int slot = 0; slot < 5; slot++) {
                                int tableIndex;
                                if ((tableIndex = GameData.tableSeats[worldIndex][difficulty][7 + slot]) != -1 && BattleScreen.tables[tableIndex].state == 7) {
                                    found = slot;
                                    break;
                                }
                            }
                            if (found == -1) {
                                break;
                            }
                            int size;
                            // The arrays are sized by layout entry 12 + found, and up to six of
                            // their entries are zeroed.
                            byte[] seatValues = new byte[size = GameData.tableSeats[worldIndex][difficulty][12 + found]];
                            byte[] seatFlags = new byte[size];
                            for (int i = 0; i < 6; i++) {
                                if (i < size) {
                                    seatValues[i] = 0;
                                    seatFlags[i] = 0;
                                }
                            }
                            int tableIndex = GameData.tableSeats[worldIndex][difficulty][7 + found];
                            BattleScreen.tables[tableIndex] = new Defender((byte) (tableIndex + 8), seatValues, seatFlags);
                            // The rebuilt table is counted in tableCount.
                            BattleScreen.tableCount++;
                            break;
                        }
                        default:
                            break;
                    }
                    // Every applied upgrade uses one of stageUps and returns to battle.
                    BattleScreen.stageUps--;
                    return 2;
                } else if (key == 2) {
                    effectScroll = 0;
                    if (choiceIndex > 0) {
                        choiceIndex--;
                    }
                    updatePending = true;
                } else if (key == 5) {
                    effectScroll = 0;
                    // RIGHT stops before an empty slot, so the cursor stays on offered upgrades.
                    if (choiceIndex < choiceTypes.length - 1 && choiceTypes[choiceIndex + 1] != 7) {
                        choiceIndex++;
                    }
                    updatePending = true;
                } else if (key == 6 && effectScroll != effectScrollMax) {
                    effectScroll++;
                    updatePending = true;
                } else if (key == 1 && effectScroll != 0) {
                    effectScroll--;
                    updatePending = true;
                }
                // Image 165 is released and garbage collection requested after every key that does
                // not apply an upgrade.
                BattleScreen.unloadImage(165, 0);
                System.gc();
                break;
            case 21:
                if (command == selectCommand || key == 8) {
                    Music.stop();
                    // Confirming returns to the title menu with its music.
                    Music.play(131073);
                    return 3;
                } else if (command == backCommand) {
                    return 13;
                }
                break;
            case 22:
                if (key == 8) {
                    // FIRE skips the rest of the world change and starts the new level's intro.
                    BattleScreen.loadLevel(currentLevel);
                    return 16;
                }
                break;
            default:
        }
        return screenState;
    }

    /**
     * Advances timers and animations by the wall time since the previous step and returns the
     * state to switch to, or the current one.
     */
    private byte computeNextState() {
        long now;
        int elapsed = (int) ((now = System.currentTimeMillis()) - lastFrameTime);
        lastFrameTime = now;
        switch (screenState) {
            case 1:
                if (!TextRenderer.systemPaused) {
                    // tickCount counts 0..frameLimit and wraps.
                    if (++tickCount > frameLimit) {
                        tickCount = 0;
                    }
                    // Example: with all delays 10 each frame lasts 11 ticks; reaching index 3
                    // after 33 ticks frees the splash images and opens the title menu.
                    if (frameIndex < animationDelays.length - 1 && ++frameCounter > animationDelays[frameIndex]) {
                        frameCounter = 0;
                        if (frameIndex < animationDelays.length - 1) {
                            frameIndex++;
                            if (frameIndex >= animationDelays.length - 1) {
                                BattleScreen.unloadImage(143, 0);
                                BattleScreen.unloadImage(144, 0);
                                System.gc();
                                Music.stop();
                                Music.play(131073);
                                return 3;
                            }
                        }
                    }
                }
                return screenState;
            case 2:
                return BattleScreen.tick();
            case 24:
                // The loading wait ends at the level intro once inputLocked is cleared.
                return inputLocked ? screenState : 16;
            case 12:
            case 17:
            case 22: {
                if (screenState == 22) {
                    // After 3 s the cursor jumps to the new level, after 10 s the level loads by
                    // itself. The checks run before adding this step's time, so they use the
                    // previous total.
                    if (scrollTimer > 3000) {
                        levelCursor = (byte) (currentLevel - 1);
                        needsRedraw = true;
                        if (scrollTimer > 10000) {
                            BattleScreen.loadLevel(currentLevel);
                            return 16;
                        }
                    }
                    scrollTimer += elapsed;
                }
                // One screen width per 600 ms, at least 1 px. Example: 50 ms on a 240 px screen
                // gives 20 px.
                int step = elapsed * screenWidth / 600;
                int dir = 0;
                if (step == 0) {
                    step = 1;
                }
                int newWorld;
                // The page to show comes from the level cursor on maps (12, 22) and from the
                // grid's world on the endless screen (17).
                if (screenState != 12 && screenState != 22) {
                    if (screenState == 17) {
                        newWorld = gridCursor / 3;
                    } else {
                        newWorld = 0;
                    }
                } else {
                    newWorld = levelCursor / 10;
                }
                if (newWorld == worldPage) {
                    if (mapPanX != centerX) {
                        // When the remaining distance is smaller than one step the picture snaps
                        // to centre, so it never overshoots.
                        if (step > absoluteValue(centerX - mapPanX)) {
                            mapPanX = centerX;
                        } else if (mapPanX > centerX) {
                            mapPanX -= step;
                            dir = 0;
                        } else {
                            mapPanX += step;
                            dir = 1;
                        }
                        needsRedraw = true;
                    }
                } else {
                    // Slide the current world off screen and bring in the next one
                    if (newWorld > worldPage) {
                        mapPanX -= step;
                        // Once the page is 90 px past the left edge, it is replaced by the next
                        // one entering 90 px beyond the right edge; the backward slide mirrors
                        // this. unloadImage gets the image id of the page that left.
                        if (mapPanX < -90) {
                            switch (worldPage) {
                                case 0:
                                    BattleScreen.unloadImage(147, 0);
                                    break;
                                case 1:
                                    BattleScreen.unloadImage(148, 0);
                                    break;
                                case 2:
                                    BattleScreen.unloadImage(149, 0);
                                    break;
                                case 3:
                                    BattleScreen.unloadImage(150, 0);
                                    break;
                            }
                            mapPanX = screenWidth + 90;
                            worldPage = (byte) (worldPage + 1);
                        }
                        dir = 0;
                    } else {
                        mapPanX += step;
                        if (mapPanX > screenWidth + 90) {
                            switch (worldPage) {
                                case 0:
                                    BattleScreen.unloadImage(147, 0);
                                    break;
                                case 1:
                                    BattleScreen.unloadImage(148, 0);
                                    break;
                                case 2:
                                    BattleScreen.unloadImage(149, 0);
                                    break;
                                case 3:
                                    BattleScreen.unloadImage(150, 0);
                                    break;
                            }
                            mapPanX = -90;
                            worldPage = (byte) (worldPage - 1);
                        }
                        dir = 1;
                    }
                    needsRedraw = true;
                }
                // pageStep is a quarter of the background width, or when the screen is wider than
                // that, the background width minus the screen width, divided by 3. Example:
                // background 600 on a 240 px screen gives 120.
                int pageStep = BattleScreen.imageVariant(151, 0).getWidth() >> 2;
                if (screenWidth > pageStep) {
                    pageStep = (BattleScreen.imageVariant(151, 0).getWidth() - screenWidth) / 3;
                }
                // The page start plus pageStep per 360 px of mapPanX away from centre.
                int backgroundX = -(worldPage * pageStep) + (mapPanX - centerX) * pageStep / 360;
                // mapBackgroundX moves only in the travel direction: up while panning right (dir 1),
                // down otherwise. The background therefore never swings back when the page swaps.
                if (dir != 0) {
                    if (backgroundX > mapBackgroundX) {
                        mapBackgroundX = backgroundX;
                    }
                } else if (backgroundX < mapBackgroundX) {
                    mapBackgroundX = backgroundX;
                }
                return screenState;
            }
            case 15: {
                long nowMs;
                // Time is measured from transitionStartTime, reset at every step, so delta is the
                // time of this step only.
                int delta = (int) ((nowMs = System.currentTimeMillis()) - transitionStartTime);
                transitionStartTime = nowMs;
                if (transitionActive) {
                    if (transitionTimer > 0) {
                        // A timer of 1 reaches 0 on the first step of 1 ms or more, which brings
                        // the panel into view.
                        if (delta >= transitionTimer) {
                            transitionTimer = 0;
                        } else {
                            transitionTimer -= delta;
                        }
                        needsRedraw = true;
                    }
                    return screenState;
                } else if (transitionTimer < 1) {
                    // After FIRE the timer counts up from 0, and the state is left on the first
                    // step where it is 1 or more.
                    transitionTimer += delta;
                    needsRedraw = true;
                    return screenState;
                } else {
                    // After the result comes the title (endless mode, or past level 40), or the
                    // next or replayed level intro (16). A passed tenth level of a world goes to
                    // the world change (22) instead. Example: passing level 10 leaves currentLevel
                    // 11, and (11 - 1) % 10 == 0.
                    if (BattleScreen.endless) {
                        return 3;
                    } else if (currentLevel > 40) {
                        return 3;
                    } else if (BattleScreen.score < BattleScreen.targetScore || (currentLevel - 1) % 10 != 0) {
                        if (currentLevel > 1) {
                            // For levels above 1, the previous level's index is passed to
                            // Archive.release before the next level loads.
                            Archive.release(5, 1 + (currentLevel - 2));
                        }
                        BattleScreen.loadLevel(currentLevel);
                        return 16;
                    } else {
                        BattleScreen.unloadLooks();
                        return 22;
                    }
                }
            }
            case 16: {
                long nowMs;
                // The intro uses levelStartTime for the same per-step timing as the result screen.
                int delta = (int) ((nowMs = System.currentTimeMillis()) - levelStartTime);
                levelStartTime = nowMs;
                if (transitionActive) {
                    if (transitionTimer > 0) {
                        if (delta >= transitionTimer) {
                            transitionTimer = 0;
                        } else {
                            transitionTimer -= delta;
                        }
                        needsRedraw = true;
                    }
                    return screenState;
                } else if (transitionTimer < 1) {
                    transitionTimer += delta;
                    needsRedraw = true;
                    return screenState;
                } else {
                    // Leaving the intro starts battle with its timed music.
                    Music.stop();
                    Music.playTimed(131074, 100);
                    return 2;
                }
            }
        }
        return screenState;
    }

    /**
     * Draws with the whole screen width as the wrap width.
     */
    public static final void drawText(String text, int x, int y, int align, Graphics graphics, boolean underline) {
        drawAlignedText(text, x, y, screenWidth, align, graphics, underline);
    }

    /**
     * Same as drawText but with an explicit colour.
     */
    public static final void drawTextWithColor(String text, int x, int y, int align, Graphics graphics, boolean underline, int color) {
        drawAlignedTextColored(text, x, y, screenWidth, align, graphics, underline, color);
    }

    public static final void drawAlignedText(String text, int x, int y, int width, int align, Graphics graphics, boolean underline) {
        drawAlignedTextColored(text, x, y, width, align, graphics, underline, 16777215);
    }

    /**
     * Applies the anchor by hand and then draws TOP|LEFT through drawWrapped. Bit 1 centres, bit 8
     * right-aligns, bit 2 centres on lineHeight and bit 32 lifts by one line. Example: a 60 px
     * string with anchor 17 at x 120 starts at x 90.
     */
    public static final void drawAlignedTextColored(String text, int x, int y, int width, int align, Graphics graphics, boolean underline, int color) {
        graphics.setColor(color);
        int textWidth = font.stringWidth(text);
        int drawX = x;
        int drawY = y;
        if ((align & 1) == 1) {
            drawX -= textWidth >> 1;
        } else if ((align & 8) == 8) {
            drawX -= textWidth;
        }
        if ((align & 2) == 2) {
            drawY -= lineHeight >> 1;
        } else if ((align & 0x20) == 32) {
            drawY -= lineHeight;
        }
        TextRenderer.drawWrapped(graphics, text, drawX, drawY, width, 20);
        if (underline) {
            graphics.setColor(16777215);
            // The underline is always white, one pixel under the first line and as wide as the
            // unwrapped string.
            graphics.fillRect(drawX, drawY + lineHeight, textWidth, 1);
        }
    }

    /**
     * Fills the screen and, when set, centres backgroundImage on it.
     */
    public static final void fillBackground(Graphics graphics, int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if (backgroundImage != null) {
            graphics.drawImage(backgroundImage, screenWidth / 2, screenHeight / 2, 3);
        }
    }

    /**
     * drawBox receives color2 before color1.
     */
    public static final void drawHeaderBar(Graphics graphics, int color1, int color2, int height) {
        TextRenderer.drawBox(graphics, true, 0, 0, screenWidth, height, color2, color1, 0, 1, 0);
    }

    /**
     * Rebuilds the settings labels from setting 0 with the same mapping as initMenus, and updates
     * the menu if it exists.
     */
    public static final void refreshSettingsLabels() {
        if (TextRenderer.settings[0] == 1) {
            settingsMenuLabels[0] = Strings.get(33);
            settingsMenuLabels[1] = Strings.get(36);
        } else {
            settingsMenuLabels[0] = Strings.get(34);
            settingsMenuLabels[1] = Strings.get(35);
        }
        if (settingsMenu != null) {
            settingsMenu.setItems(settingsMenuLabels);
        }
    }

    /**
     * Flips the setting between 0 and 1. For setting 0 it enables or disables music, stops it when
     * turned off and plays it only when playNow is set. It refreshes the labels and always returns
     * true.
     */
    public static final boolean toggleOption(int index, boolean playNow) {
        TextRenderer.settings[index] = (TextRenderer.settings[index] + 1) % 2;
        if (index == 0) {
            Music.setEnabled(TextRenderer.settings[index] != 0);
            if (TextRenderer.settings[index] == 0) {
                Music.stop();
            } else if (playNow) {
                Music.play(131075);
            }
        }
        switch (index) {
            case 0:
                if (TextRenderer.settings[index] == 1) {
                    settingsMenuLabels[0] = Strings.get(33);
                    settingsMenuLabels[1] = Strings.get(36);
                } else {
                    settingsMenuLabels[0] = Strings.get(34);
                    settingsMenuLabels[1] = Strings.get(35);
                }
        }
        if (settingsMenu != null) {
            settingsMenu.setItems(settingsMenuLabels);
        }
        return true;
    }

    public static final int randomIndex(int bound) {
        // nextInt % bound lies in -(bound - 1)..bound - 1, so the absolute value lies in 0..bound
        // - 1. Example: -13 % 6 is -1, giving 1.
        return absoluteValue(random.nextInt() % bound);
    }

    public static final int absoluteValue(int value) {
        if (value < 0) {
            return -value;
        }
        return value;
    }

    /**
     * The frame is centred horizontally from screenWidth and width, one pixel wider on each side.
     * Example: screen 240 and width 226 give left 6 and width 228.
     */
    public static final void drawPanelFrame(int x, int y, int width, int height, Graphics graphics) {
        int color = graphics.getColor();
        int left = screenWidth - width >> 1;
        left--;
        width += 2;
        graphics.setColor(550251);
        graphics.fillRect(left, y, width, height);
        graphics.drawImage(BattleScreen.image(136), left + 1, y, 40);
        graphics.drawImage(BattleScreen.image(137), left + width - 1, y, 36);
        graphics.drawImage(BattleScreen.image(134), left + 1, y + height, 24);
        graphics.drawImage(BattleScreen.image(135), left + width - 1, y + height, 20);
        int tileW = BattleScreen.image(138).getWidth();
        int tileH = BattleScreen.image(139).getHeight();
        // One more tile than fits is drawn along each edge so the remainder is covered, and the
        // clip cuts off the overhang.
        int countX = width / tileW;
        int tileX = left;
        graphics.setClip(tileX, 0, width, screenHeight);
        for (; countX >= 0; countX--) {
            graphics.drawImage(BattleScreen.image(138), tileX, y, 36);
            graphics.drawImage(BattleScreen.image(138), tileX, y + height, 20);
            tileX += tileW;
        }
        int countY = height / tileH;
        int tileY = y;
        graphics.setClip(0, tileY, screenWidth, height);
        for (; countY >= 0; countY--) {
            graphics.drawImage(BattleScreen.image(139), left, tileY, 24);
            graphics.drawImage(BattleScreen.image(139), left + width, tileY, 20);
            tileY += tileH;
        }
        graphics.setColor(color);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // The bottom corners depend on the state: some screens get no right corner image, and the
        // text screens (5, 6, 7, 8, 11) get the right image in place of the left one.
        if (screenState != 16 && screenState != 15 && screenState != 20 && screenState != 9 && screenState != 3) {
            drawRightCornerImage(graphics, left, left + width, y + height);
        }
        if (screenState != 8 && screenState != 5 && screenState != 6 && screenState != 7 && screenState != 11) {
            drawLeftCornerImage(graphics, left + width, left, y + height);
        } else {
            drawRightCornerImage(graphics, left, left + width, y + height);
        }
    }

    /**
     * Sizes the text views in whole lines and their scroll ranges from the wrapped strings; when a
     * text fits, its maximum is set to 1. Example: contentBottom 277 with lineHeight 16 gives (277
     * - 8 - 32) / 16 * 16 = 224 px.
     */
    public static final void computeLayoutSizes() {
        int lh = lineHeight;
        aboutViewHeight = (short) ((contentBottom - 8 - lh * 2) / lh * lh);
        aboutContentHeight = (short) (TextRenderer.wrap(Strings.get(43), contentRight - 10 - 8).length * lh);
        aboutScrollMax = (short) ((aboutContentHeight - aboutViewHeight) / lh);
        if (aboutScrollMax <= 0) {
            aboutScrollMax = 1;
        }
        listViewHeight = (short) ((panelBottom - 8 - lh * 4) / lh * lh);
        helpViewHeight = (short) ((contentBottom - 8 - lh * 2) / lh * lh);
        helpContentHeight = (short) (TextRenderer.wrap(Strings.get(39), contentRight - 10 - 8).length * lh);
        helpScrollMax = (short) ((helpContentHeight - helpViewHeight) / lh);
        if (helpScrollMax <= 0) {
            helpScrollMax = 1;
        }
        infoViewHeight = (short) ((contentBottom - 8 - lh * 2) / lh * lh);
        infoContentHeight = (short) (TextRenderer.wrap(Strings.get(40), contentRight - 10 - 8).length * lh);
        infoScrollMax = (short) ((infoContentHeight - infoViewHeight) / lh);
        if (infoScrollMax <= 0) {
            infoScrollMax = 1;
        }
        // The upgrade slot size comes from image 164, so that image must be loadable when this
        // runs.
        itemHeight = BattleScreen.imageVariant(164, 0).getHeight();
        itemWidth = BattleScreen.imageVariant(164, 0).getWidth();
        effectViewHeight = (short) ((contentBottom - 8 - itemHeight) / lh * lh);
        tipViewHeight = (short) ((contentBottom - 8 - lh * 2) / lh * lh);
        tipContentHeight = (short) (TextRenderer.wrap(Strings.get(41), contentRight - 10 - 8).length * lh);
        tipScrollMax = (short) ((tipContentHeight - tipViewHeight) / lh);
        if (tipScrollMax <= 0) {
            tipScrollMax = 1;
        }
        controlsViewHeight = (short) ((contentBottom - 8 - lh * 2) / lh * lh);
        controlsContentHeight = (short) (TextRenderer.wrap(Strings.get(42), contentRight - 10 - 8).length * lh);
        controlsScrollMax = (short) ((controlsContentHeight - controlsViewHeight) / lh);
        if (controlsScrollMax <= 0) {
            controlsScrollMax = 1;
        }
    }

    /**
     * Draws a 2 px track and a thumb. Example: height 100, count 4 and pos 2 give a 25 px thumb at
     * y offset 37. With count 1 or less, a half-height thumb sits at the top for pos 0 and in the
     * lower half otherwise.
     */
    public static final void drawScrollBar(int x, int y, int pos, int count, int height, Graphics graphics) {
        x++;
        graphics.setColor(0);
        graphics.fillRect(x, y, 2, height);
        graphics.setColor(16777215);
        int thumbH;
        int thumbY;
        if (count > 1) {
            thumbH = height / count;
            thumbY = pos * (height - thumbH) / count;
        } else {
            thumbH = height / 2;
            if (pos == 0) {
                thumbY = 0;
            } else {
                thumbY = height / 2;
            }
        }
        graphics.fillRect(x, y + thumbY, 2, thumbH);
    }

    /**
     * Releases the map and menu images before a load and then requests garbage collection.
     */
    public static final void prepareLoading() {
        BattleScreen.unloadImage(147, 0);
        BattleScreen.unloadImage(148, 0);
        BattleScreen.unloadImage(149, 0);
        BattleScreen.unloadImage(150, 0);
        BattleScreen.unloadImage(157, 0);
        BattleScreen.unloadImage(-1, 0);
        BattleScreen.unloadImage(151, 0);
        BattleScreen.unloadImage(145, 0);
        System.gc();
    }

    /**
     * Turns the anchor into a top-left point by hand and draws the image mirrored. Example: a 20
     * px wide image with anchor 10 (VCENTER|RIGHT) at x 240 is drawn from x 220.
     */
    public static final void drawMirrored(Graphics graphics, Image image, int x, int y, int anchor) {
        if ((anchor & 2) != 0) {
            y -= image.getHeight() >> 1;
        } else if ((anchor & 0x20) != 0) {
            y -= image.getHeight();
        }
        if ((anchor & 1) != 0) {
            x -= image.getWidth() >> 1;
        } else if ((anchor & 8) != 0) {
            x -= image.getWidth();
        }
        // Transform 2 mirrors the image horizontally
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 2, x, y, 0);
    }

    /**
     * The image is a vertical strip of frameCount equal frames, and frame k starts at k * frameH.
     * Example: 96 px tall with 4 frames puts frame 2 at y 48. It is drawn mirrored like
     * drawMirrored.
     */
    public static final void drawFrameMirrored(Image image, int x, int y, int frame, int frameCount, int anchor, boolean unused, Graphics graphics) {
        // Integer division: rows left over below the last full frame are never drawn.
        int frameH = image.getHeight() / frameCount;
        if ((anchor & 2) != 0) {
            y -= frameH >> 1;
        } else if ((anchor & 0x20) != 0) {
            y -= frameH;
        }
        if ((anchor & 1) != 0) {
            x -= image.getWidth() >> 1;
        } else if ((anchor & 8) != 0) {
            x -= image.getWidth();
        }
        // Only the chosen frame's rows are copied, mirrored, with anchor 0, which counts as
        // TOP|LEFT.
        graphics.drawRegion(image, 0, frame * frameH, image.getWidth(), frameH, 2, x, y, 0);
    }
}
