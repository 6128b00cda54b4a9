/*
 * Runs one round of a table-service game from static state: a waiter walks between screen cells,
 * carries items between counters and tables, and seats waiting groups before their patience runs
 * out. init must run once to lay out the cells. After that, loadLevel or startEndless (each
 * through reset) sets up a round, tick feeds elapsed milliseconds to update, and paint draws from
 * the same fields. keyPressed turns key presses into target cells in the actions ring; nextAction
 * makes each one a route in the path ring through walkTo and addPath, and moveWaiter walks it and
 * calls arrive on whatever owns the reached cell. Groups enter queue from waveList or weighted
 * endless rolls, lose patience in update and leave through groupLeaves, while served and addScore
 * move score, goal bar and endless lives.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static, so only one round exists at a time. The tutorial fields, the waiter's route
 * and the queue selection are shared by keyPressed, update, moveWaiter and paint, which all expect
 * init and a round setup to have run first.
 */
public final class BattleScreen {
    /**
     * When true, addScore still advances the endless stage but leaves stageUps alone, so the stage
     * banner in paint and the 20 returned for key 8 stay off.
     */
    public static boolean noStageBonus;
    public static byte substate;
    /**
     * Milliseconds the queue has been empty after waveDone. keyPressed and any seated group reset
     * it, and 10000 of it ends a level round in update.
     */
    public static int idleTime;
    /**
     * Right edge of the counter block set in init. The hint arrow for cell 7 points here instead
     * of at the cell's own x.
     */
    public static int counterRightX;
    public static int counterX;
    /**
     * The level's record as it was before finish overwrote it.
     */
    public static int previousBest;
    public static byte tutorialStage;
    public static byte tutorialStep;
    public static byte tutorialTable;
    /**
     * Height of the waiting-queue strip along the screen bottom, set in reset. paint keeps the
     * picked-group floor highlight above it, and tutorial shortens the text area by it when asked.
     */
    public static int queuePanelHeight;
    /**
     * Theme whose images are loaded, or -1 for none. reset compares against it so that the same
     * theme's images are not loaded twice.
     */
    public static int loadedTheme = -1;
    /**
     * Per queue slot, milliseconds left of a 500 ms blink; 0 means the slot is not blinking.
     */
    public static int[] groupBlink;
    /**
     * One value shared by all blinking slots, so the last writer wins: 1 after changePatience
     * raises patience, 2 when a group is low on patience or has just lost some.
     */
    public static byte blinkKind;
    /**
     * Per cell: [0] counts down from 1000 and rests at -1 while hidden, [1] holds the style byte
     * given to popup.
     */
    public static int[][] popupTimers;
    /**
     * Per cell, the two text lines that popup shows; paint draws [1] one text line below [0].
     */
    public static String[][] popupTexts;
    /**
     * Only the first maxQueue groups are drawn, counted down and reachable by the cursor, even
     * when queue holds more.
     */
    public static byte maxQueue;
    /**
     * Number of tables with at least one seat in endless mode; breakCombo sizes the combo loss
     * from it.
     */
    public static byte tableCount;
    public static boolean endless = false;
    /**
     * Endless stage-ups counted by addScore. While nonzero, paint draws the stage banner and hides
     * the cursor box, and key 8 returns 20.
     */
    public static int stageUps = 0;
    /**
     * Endless countdown to the next spawnGroup, refilled from column 1 of the current levelConfig
     * row each time it runs out.
     */
    public static int spawnTimer;
    /**
     * Score at which the goal bar starts; addScore measures barFill from it.
     */
    public static int scoreBase = 0;
    public static byte maxLives;
    /**
     * Endless lives. gainLife and loseLife keep the count within 0 to maxLives, and update ends
     * the round when it reaches 0.
     */
    public static byte lives;
    /**
     * While true, keyPressed ignores key 0; nextAction clears it before each new walk.
     */
    public static boolean busy;
    /**
     * Goal bar fill in pixels, 0 to 33, drawn upward from y 36.
     */
    public static int barFill;
    /**
     * 0 hides the tutorial message. -1 shows it until a later step replaces it. A positive value
     * shows it while update counts it down and then moves the tutorial on.
     */
    public static int messageTimer;
    /**
     * Cells that get a hint arrow while the message shows; paint reads the list up to the first
     * -1.
     */
    public static byte[] hintArrows;
    public static String message;
    /**
     * Image ids chosen per theme in reset. loadThemeImages requests them, and unloadTheme releases
     * the theme's set when the theme changes.
     */
    public static int floorImage;
    public static int backdropImage;
    public static int wallImage;
    public static int wallTrimImage;
    public static int dishImage;
    public static int tableImage;
    public static int tableShadowImage;
    public static int drinkImage;
    public static int[] panelImages;
    public static int[] chairImages;
    /**
     * Variant numbers that loadThemeImages requests for each chair image.
     */
    public static int[] chairVariants;
    public static int orderImage;
    /**
     * Milliseconds until update queues a return-to-pass marker (-2) into actions. Key 3 sets it to
     * 1000 when trays are upgraded; any other key queued before then inserts the marker at once
     * instead.
     */
    public static int pickupDelay = 0;
    /**
     * Walking distance added up in pixels; paintWaiter turns it into a five-step walk frame.
     */
    public static int walkTick;
    /**
     * Set when key 2 or 5 could not move the cursor any further; keyReleased then wraps the cursor
     * to the other end.
     */
    public static boolean atEdge;
    /**
     * Kind of the last served item and how many repeats of it followed the first; served pays the
     * combo from both.
     */
    public static byte comboKind;
    public static byte comboCount;
    /**
     * Upgrade levels read from the level file, all 0 in endless mode. Each one enables a counter
     * or indexes a rate in a GameData table.
     */
    public static int counterLevel;
    public static int trayLevel;
    public static int extraLevel;
    public static int speedLevel;
    public static int mealLevel;
    public static int patienceLevel;
    public static int decorLevel;
    /**
     * speeds[speedLevel] * 10 / 100. moveWaiter moves about walkSpeed * delta / 100 pixels per
     * update.
     */
    public static int walkSpeed;
    /**
     * Selects the wide table layout with three aisles in layoutTables, and changes the floor
     * highlight and aisle classification.
     */
    public static boolean altLayout;
    public static int targetScore;
    public static int expertScore;
    public static int score;
    /**
     * Score span the goal bar covers; addScore divides by it, so it must not be 0.
     */
    public static int barMax;
    /**
     * Heights in bar pixels where paint draws the target and expert ticks; an expertMark of -1
     * hides the expert tick.
     */
    public static int targetMark;
    public static int expertMark;
    public static boolean initialized = false;
    /**
     * Once set, update returns 13 on every call until something else clears it.
     */
    public static boolean pauseRequested = false;
    public static GameCanvas canvas;
    /**
     * Set with a pause. The next key press or update clears it and starts the 2200 ms pause
     * banner.
     */
    public static boolean resumePending;
    public static int waiterX;
    public static int waiterY;
    /**
     * 0 standing, 1 moving down the screen, 2 left, 3 up, 4 right, as moveWaiter sets it from the
     * sign of each move.
     */
    public static byte waiterDir;
    /**
     * -1 makes tick restart its timing, so the first frame after loading counts as about 1 ms.
     */
    public static long lastTick;
    /**
     * Cell the waiter last reached. It is set as soon as the vertical leg arrives, before the
     * horizontal leg is walked.
     */
    public static byte waiterCell;
    /**
     * Cell where the queued route ends. walkTo plans from here rather than from the waiter's
     * position, so routes added while walking chain on correctly.
     */
    public static byte destinationCell;
    /**
     * Ring buffer of route steps between pathHead and pathTail: cell indexes, aisle steps as
     * cells.length + aisle, and the markers -1 (act on the reached cell) and -2 (deliver at the
     * pass). One slot always stays empty so a full ring can be told from an empty one.
     */
    public static byte[] path = new byte[50];
    public static byte pathHead;
    public static byte pathTail;
    /**
     * Ring of 20 target cells, or -2, waiting to be walked. queueAction fills it and nextAction
     * drains it, with one slot kept free.
     */
    public static int[] actions;
    public static byte actionTail;
    public static byte actionHead;
    /**
     * Alternates between 1 and 2 at each delivery; serveAnimTimer runs for 800 ms after each
     * change.
     */
    public static byte serveAnim;
    public static int serveAnimTimer;
    public static int trayTimer;
    public static final byte[] keyCodes = {1, -1, -1, -1, -1, 2, 33, 3, 4, 5, 6, 7, 8, 9, -1, 0};
    /**
     * Flags per object: [0] while item 1 is carried, [7] while item 4 is carried, and [8 + table]
     * for a table whose order is carried or that a helper is serving.
     */
    public static boolean[] highlights;
    /**
     * Distance the pause banner slides, from footerY down to the screen bottom.
     */
    public static final short bannerTravel = (short) (GameCanvas.screenHeight - GameCanvas.footerY);
    public static byte bannerWidth;
    /**
     * Starts at 2200 on resume. The banner holds still for its first 1000 ms, then slides away
     * over 1200 ms.
     */
    public static short bannerTimer;
    /**
     * A press of the same key within 1000 ms of the previous one counts as repeated. repeatCount
     * counts repeated cursor presses until the key is released.
     */
    public static int lastKey = 0;
    public static long lastKeyTime;
    public static int repeatCount;
    /**
     * Milliseconds during which a repeated press on servingTable serves it again. A different key
     * or the timeout calls endServe and sets servingTable back to -1.
     */
    public static int serveWindow;
    public static byte servingTable;
    /**
     * Queue index of the group chosen for seating, or -1. While set, digit keys 4 to 9 go to
     * useTable instead of queuing a walk.
     */
    public static int pickedGroup;
    /**
     * Queue index under the cursor, or -1 when there is none.
     */
    public static int cursorGroup;
    /**
     * Waiting groups in arrival order; index i is drawn in slot i and uses popup cell 16 + i.
     */
    public static Deque queue = new Deque(null);
    /**
     * Groups still to arrive in level mode. spawnGroup nulls each entry as it moves the group into
     * queue.
     */
    public static Soldier[] waveList;
    public static int waveIndex;
    /**
     * Used as waveDelays in endless mode, one entry per levelConfig row.
     */
    public static int[] endlessDelays = new int[9];
    /**
     * In level mode, one delay per group. Only the entry at waveIndex counts down, so each delay
     * starts when the previous group arrives.
     */
    public static int[] waveDelays;
    /**
     * Cells of tables whose cookTimers reached 0, in the order they finished.
     */
    public static Deque readyMeals = new Deque(null);
    /**
     * Four objects made in init with first arguments 1 to 4. tableCell can send the waiter to one
     * of them instead of to a table.
     */
    public static Defender[] helpers;
    public static int helperCount;
    /**
     * Per table, set once tableCell has sent the waiter to a helper for it; cleared when an arrive
     * call fails.
     */
    public static boolean[] tableHelped;
    /**
     * paint uses these two heights to decide whether the waiter is drawn in front of or behind a
     * table row.
     */
    public static int seatHeight;
    public static int waiterHeight;
    /**
     * x positions where the waiter may cross between table rows: two in the narrow layout, three
     * in the wide one.
     */
    public static int[] aisleX;
    /**
     * Score lost when a group leaves and its groupTypes column 5 is -1. The entry is chosen by
     * tens of levels: levels 1 to 10 use index 0, levels 21 to 30 use index 2 (750).
     */
    public static final int[] penalties = {500, 500, 750, 1000, 2000};
    /**
     * One row per group kind. This class reads columns 1 and 2 as the phase 1 and phase 5 scores
     * (groupScore), column 5 as the leave penalty (-1 means use penalties), column 8 as the length
     * of one patience tick, and the pairs 9/10, 11/12 and 13/14 as the phase start and timer that
     * setPhase sets. Endless spawns use rows 10 to 15.
     */
    public static final int[][] groupTypes = {{0, 14000, 14000, 10, 10, 4000, 3, 1, 10000, 4000, 10000, 6000, 11000, 4000,
            10000, 8000, 10000},
            {1, 14000, 14000, 10, 10, -1, 3, 1, 10000, 4000, 10000, 6000, 11000, 4000, 10000, 8000, 10000},
            {1, 1000, 1000, 15, 10, -1, 3, 1, 10000, 4000, 10000, 6000, 11000, 4000, 10000, 8000, 10000},
            {1, 5000, 5000, 10, 10, -1, 3, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {3, 17000, 18000, 10, 10, -1, 3, 1, 7000, 4000, 10000, 8000, 11000, 4000, 10000, 10000, 13000},
            {4, 14000, 14000, 15, 10, -1, 3, 1, 6000, 2400, 6000, 3600, 6600, 2400, 6000, 4800, 6000},
            {4, 1000, 1000, 15, 10, -1, 3, 1, 6000, 3000, 6000, 4000, 6500, 3000, 6000, 8000, 10000},
            {5, 9000, 10000, 10, 10, -1, 3, 1, 15000, 4000, 8000, 6000, 9000, 4000, 8000, 6000, 8000},
            {5, 1000, 1000, 15, 10, -1, 3, 1, 15000, 4000, 8000, 6000, 9000, 4000, 8000, 8000, 10000},
            {2, 21000, 21000, 5, 10, -1, 3, 1, 15000, 6000, 15000, 9000, 16500, 6000, 15000, 12000, 15000},
            {0, 1200, 12000, 10, 10, 1000, 3, 1, 6000, 2400, 6000, 3600, 6600, 2400, 6000, 4800, 6000},
            {1, 10000, 10000, 10, 10, 500, 3, 1, 10000, 4000, 10000, 6000, 11000, 4000, 10000, 8000, 10000},
            {2, 16500, 16500, 5, 10, 500, 3, 1, 15000, 6000, 15000, 9000, 16500, 6000, 15000, 12000, 15000},
            {3, 10000, 10000, 5, 10, 200, 3, 1, 15000, 2800, 15000, 4200, 16500, 2800, 15000, 5600, 15000},
            {4, 14000, 14000, 20, 3, 500, 3, 1, 7000, 2800, 10000, 4200, 11000, 2800, 10000, 5600, 10000},
            {5, 10000, 10000, 10, 10, 500, 3, 1, 10000, 4000, 10000, 6000, 11000, 4000, 10000, 8000, 10000}};
    /**
     * 22 screen positions: cells 0 to 7 share y 36 along the top with 6 and 7 at the counter, 8 to
     * 13 are the two table rows, 14 lies below the tables, and 15 to 21 sit along the bottom with
     * 16 to 21 under the queue slots. Route steps at or above cells.length stand for aisles.
     */
    public static int[][] cells;
    public static byte tableSlots;
    public static Defender[] tables;
    /**
     * Per table, milliseconds until its meal is ready; 0 means nothing is cooking there.
     */
    public static int[] cookTimers;
    /**
     * Five fixed stations built by resetCounters; entries 1, 2 and 4 depend on the upgrade levels.
     */
    public static Defender[] counters;
    /**
     * Item held in each of two hands, 0 for empty. handTargets holds the cell that item belongs
     * to, or -1.
     */
    public static byte[] hands;
    public static byte[] handTargets;
    /**
     * Per cell 0 to 15. 0 hides the mark, 800 counts down after a key targets the cell, and -1
     * keeps the mark shown after the countdown until its count drops to 0.
     */
    public static int[] markTimers;
    public static byte[] markCounts;
    public static boolean waveDone;
    /**
     * Round time in milliseconds; paint takes the steam frame from it.
     */
    public static long clock;
    /**
     * While true, update takes no patience from queued groups.
     */
    public static boolean patienceFrozen = false;
    public static int badgeHeight;
    public static int panelWidth;
    public static int panelHeight;
    public static int midPanelHeight;
    public static int smallPanelHeight;
    public static int chairHeight;
    public static int chairWidth;
    public static int doneIconY;
    public static int topMargin;
    public static int bottomMargin;
    public static int markOffset;
    /**
     * Order in which loadLooks and unloadLooks go through the five look sets.
     */
    public static byte[] lookOrder = {1, 4, 3, 5, 2};
    /**
     * Each score notice shows once per round for 2000 units of the shared noticeTimer.
     */
    public static boolean targetShown = false;
    public static boolean expertShown = false;
    public static int noticeTimer = 0;

    // Scales a design coordinate to the screen: vertical values against 205, horizontal against 176.
    public static final int scale(int value, boolean vertical) {
        // Example: on a 410 pixel tall screen, scale(72, true) is 72 * 410 / 205 = 144.
        // Multiplying before dividing keeps the fraction until the end.
        if (vertical) {
            return value * GameCanvas.screenHeight / 205;
        }
        return value * GameCanvas.screenWidth / 176;
    }

    /**
     * Frees the images loadLooks requests, but only while Resources reports id -1 in variant 0 as
     * loaded, and runs System.gc at the end.
     */
    public static final void unloadLooks() {
        if (!Resources.isLoaded(-1, 0)) {
            return;
        }
        unloadImage(-1, 0);
        unloadImage(-1, 0);
        unloadImage(-1, 0);
        unloadImage(-1, 0);
        unloadImage(-1, 0);
        unloadImage(-1, 0);
        unloadImage(-1, 0);
        unloadImage(-1, 0);
        unloadImage(-1, 0);
        unloadImage(-1, 0);
        unloadImage(-1, 0);
        unloadImage(-1, 0);
        for (int i = 0; i < lookOrder.length; i++) {
            if (i < lookOrder.length) {
                // Each lookOrder entry selects one variant per image for the look pairs 46/47,
                // 48/49, 52/53, 56/57 and 54/55 that paint draws for queued groups, together with
                // ids 115, 116, 118, 120 and 119. Entry 1 uses variant 0 for all of them.
                switch (lookOrder[i]) {
                    case 1:
                        unloadImage(115, 0);
                        unloadImage(-1, 0);
                        unloadImage(46, 0);
                        unloadImage(47, 0);
                        unloadImage(116, 0);
                        unloadImage(-1, 0);
                        unloadImage(48, 0);
                        unloadImage(49, 0);
                        unloadImage(118, 0);
                        unloadImage(-1, 0);
                        unloadImage(52, 0);
                        unloadImage(53, 0);
                        unloadImage(120, 0);
                        unloadImage(-1, 0);
                        unloadImage(56, 0);
                        unloadImage(57, 0);
                        unloadImage(119, 0);
                        unloadImage(-1, 0);
                        unloadImage(54, 0);
                        unloadImage(55, 0);
                        break;
                    case 2:
                        unloadImage(115, 29);
                        unloadImage(-1, 29);
                        unloadImage(46, 29);
                        unloadImage(47, 29);
                        unloadImage(116, 37);
                        unloadImage(-1, 37);
                        unloadImage(48, 37);
                        unloadImage(49, 37);
                        unloadImage(118, 33);
                        unloadImage(-1, 33);
                        unloadImage(52, 33);
                        unloadImage(53, 33);
                        unloadImage(120, 45);
                        unloadImage(-1, 45);
                        unloadImage(56, 45);
                        unloadImage(57, 45);
                        unloadImage(119, 41);
                        unloadImage(-1, 41);
                        unloadImage(54, 41);
                        unloadImage(55, 41);
                        break;
                    case 3:
                        unloadImage(115, 27);
                        unloadImage(-1, 27);
                        unloadImage(46, 27);
                        unloadImage(47, 27);
                        unloadImage(116, 35);
                        unloadImage(-1, 35);
                        unloadImage(48, 35);
                        unloadImage(49, 35);
                        unloadImage(118, 31);
                        unloadImage(-1, 31);
                        unloadImage(52, 31);
                        unloadImage(53, 31);
                        unloadImage(120, 43);
                        unloadImage(-1, 43);
                        unloadImage(56, 43);
                        unloadImage(57, 43);
                        unloadImage(119, 39);
                        unloadImage(-1, 39);
                        unloadImage(54, 39);
                        unloadImage(55, 39);
                        break;
                    case 4:
                        unloadImage(115, 26);
                        unloadImage(-1, 26);
                        unloadImage(46, 26);
                        unloadImage(47, 26);
                        unloadImage(116, 34);
                        unloadImage(-1, 34);
                        unloadImage(48, 34);
                        unloadImage(49, 34);
                        unloadImage(118, 30);
                        unloadImage(-1, 30);
                        unloadImage(52, 30);
                        unloadImage(53, 30);
                        unloadImage(120, 42);
                        unloadImage(-1, 42);
                        unloadImage(56, 42);
                        unloadImage(57, 42);
                        unloadImage(119, 38);
                        unloadImage(-1, 38);
                        unloadImage(54, 38);
                        unloadImage(55, 38);
                        break;
                    case 5:
                        unloadImage(115, 28);
                        unloadImage(-1, 28);
                        unloadImage(46, 28);
                        unloadImage(47, 28);
                        unloadImage(116, 36);
                        unloadImage(-1, 36);
                        unloadImage(48, 36);
                        unloadImage(49, 36);
                        unloadImage(118, 32);
                        unloadImage(-1, 32);
                        unloadImage(52, 32);
                        unloadImage(53, 32);
                        unloadImage(120, 44);
                        unloadImage(-1, 44);
                        unloadImage(56, 44);
                        unloadImage(57, 44);
                        unloadImage(119, 40);
                        unloadImage(-1, 40);
                        unloadImage(54, 40);
                        unloadImage(55, 40);
                        break;
                    default:
                        break;
                }
            }
        }
        System.gc();
    }

    /**
     * Requests the same images unloadLooks frees. Image 115 in variant 26, which lookOrder entry 4
     * loads, serves as the sign that this work is already done, so a second call returns at once.
     */
    public static final void loadLooks() {
        if (Resources.isLoaded(115, 26)) {
            return;
        }
        imageVariant(-1, 0);
        imageVariant(-1, 0);
        imageVariant(-1, 0);
        imageVariant(-1, 0);
        imageVariant(-1, 0);
        imageVariant(-1, 0);
        imageVariant(-1, 0);
        imageVariant(-1, 0);
        imageVariant(-1, 0);
        imageVariant(-1, 0);
        imageVariant(-1, 0);
        imageVariant(-1, 0);
        for (int i = 0; i < lookOrder.length; i++) {
            if (i < lookOrder.length) {
                switch (lookOrder[i]) {
                    case 1:
                        {
                            imageVariant(115, 0);
                            imageVariant(-1, 0);
                            imageVariant(46, 0);
                            imageVariant(47, 0);
                            imageVariant(116, 0);
                            imageVariant(-1, 0);
                            imageVariant(48, 0);
                            imageVariant(49, 0);
                            imageVariant(118, 0);
                            imageVariant(-1, 0);
                            imageVariant(52, 0);
                            imageVariant(53, 0);
                            imageVariant(120, 0);
                            imageVariant(-1, 0);
                            imageVariant(56, 0);
                            imageVariant(57, 0);
                            imageVariant(119, 0);
                            imageVariant(-1, 0);
                            imageVariant(54, 0);
                            imageVariant(55, 0);
                            break;
                        }
                    case 2:
                        {
                            imageVariant(115, 29);
                            imageVariant(-1, 29);
                            imageVariant(46, 29);
                            imageVariant(47, 29);
                            imageVariant(116, 37);
                            imageVariant(-1, 37);
                            imageVariant(48, 37);
                            imageVariant(49, 37);
                            imageVariant(118, 33);
                            imageVariant(-1, 33);
                            imageVariant(52, 33);
                            imageVariant(53, 33);
                            imageVariant(120, 45);
                            imageVariant(-1, 45);
                            imageVariant(56, 45);
                            imageVariant(57, 45);
                            imageVariant(119, 41);
                            imageVariant(-1, 41);
                            imageVariant(54, 41);
                            imageVariant(55, 41);
                            break;
                        }
                    case 3:
                        {
                            imageVariant(115, 27);
                            imageVariant(-1, 27);
                            imageVariant(46, 27);
                            imageVariant(47, 27);
                            imageVariant(116, 35);
                            imageVariant(-1, 35);
                            imageVariant(48, 35);
                            imageVariant(49, 35);
                            imageVariant(118, 31);
                            imageVariant(-1, 31);
                            imageVariant(52, 31);
                            imageVariant(53, 31);
                            imageVariant(120, 43);
                            imageVariant(-1, 43);
                            imageVariant(56, 43);
                            imageVariant(57, 43);
                            imageVariant(119, 39);
                            imageVariant(-1, 39);
                            imageVariant(54, 39);
                            imageVariant(55, 39);
                            break;
                        }
                    case 4:
                        {
                            imageVariant(115, 26);
                            imageVariant(-1, 26);
                            imageVariant(46, 26);
                            imageVariant(47, 26);
                            imageVariant(116, 34);
                            imageVariant(-1, 34);
                            imageVariant(48, 34);
                            imageVariant(49, 34);
                            imageVariant(118, 30);
                            imageVariant(-1, 30);
                            imageVariant(52, 30);
                            imageVariant(53, 30);
                            imageVariant(120, 42);
                            imageVariant(-1, 42);
                            imageVariant(56, 42);
                            imageVariant(57, 42);
                            imageVariant(119, 38);
                            imageVariant(-1, 38);
                            imageVariant(54, 38);
                            imageVariant(55, 38);
                            break;
                        }
                    case 5:
                        {
                            imageVariant(115, 28);
                            imageVariant(-1, 28);
                            imageVariant(46, 28);
                            imageVariant(47, 28);
                            imageVariant(116, 36);
                            imageVariant(-1, 36);
                            imageVariant(48, 36);
                            imageVariant(49, 36);
                            imageVariant(118, 32);
                            imageVariant(-1, 32);
                            imageVariant(52, 32);
                            imageVariant(53, 32);
                            imageVariant(120, 44);
                            imageVariant(-1, 44);
                            imageVariant(56, 44);
                            imageVariant(57, 44);
                            imageVariant(119, 40);
                            imageVariant(-1, 40);
                            imageVariant(54, 40);
                            imageVariant(55, 40);
                            break;
                        }
                    default:
                        break;
                }
                // Runs after each look set, so memory freed while one set loads can be reclaimed
                // before the next.
                System.gc();
            }
        }
    }

    /**
     * Must run once before any round: it sizes the shared arrays, lays out the cells for the
     * current screen, and creates the helpers that reset and resetCounters later reuse.
     */
    public static final void init(GameCanvas gameCanvas) {
        initialized = true;
        // These heights decide paint's draw order and where cell 14 lies.
        seatHeight = image(82).getHeight();
        waiterHeight = image(65).getHeight() + image(69).getHeight();
        markTimers = new int[16];
        markCounts = new byte[16];
        cells = new int[22][2];
        popupTimers = new int[22][2];
        popupTexts = new String[22][2];
        doneIconY = scale(170, true);
        topMargin = scale(9, true);
        bottomMargin = scale(9, true);
        markOffset = scale(6, true);
        // Cells 0 to 5 run along the top walk line. Cell 0 is at x 9, and each later cell steps
        // right by 22, 17, 17, 17 and 27 scaled pixels; on a 176 pixel wide screen that gives 9,
        // 31, 48, 65, 82 and 109.
        cells[0][0] = 9;
        int x = 9 + scale(22, false);
        cells[1][0] = x;
        x += scale(17, false);
        cells[2][0] = x;
        x += scale(17, false);
        cells[3][0] = x;
        x += scale(17, false);
        cells[4][0] = x;
        x += scale(27, false);
        cells[5][0] = x;
        x += scale(20, false);
        // The counter block starts 10 pixels past counterX and is 13 scaled pixels wide, and cells
        // 6 and 7 both sit at its middle. At width 176: counterX 129, the block runs from 139 to
        // 152, and cells 6 and 7 are at 145.
        counterX = x;
        x += 10;
        counterRightX = x + scale(13, false);
        int counterMidX = x + (scale(13, false) >> 1);
        cells[6][0] = counterMidX;
        cells[7][0] = counterMidX;
        for (int i = 0; i < 8; i++) {
            cells[i][1] = 36;
        }
        // y of the front table row, the same value layoutTables gives cells 11 to 13.
        int rowBottom = scale(72, true) + scale(48, true);
        // The narrow layout is used here; loadLevel and startEndless lay the tables out again for
        // the round.
        layoutTables(false);
        // Cell 14 lies seatHeight - 7 below the front table row.
        int queueRowY = rowBottom + (seatHeight - 7);
        cells[14][0] = scale(18, false);
        cells[14][1] = queueRowY;
        cells[15][0] = scale(18, false);
        // Cell 15 sits 10 pixels above scaled y 180, and cell 16 is 25 pixels right of it and 5
        // pixels higher.
        cells[15][1] = scale(180, true) - 10;
        cells[16][0] = cells[15][0] + 25;
        cells[16][1] = cells[15][1] - 5;
        // Cells 17 to 21 are chained from cell 16 one queue slot apart. The fresh array starts at
        // zero, so += acts as an assignment here. Example: with cell 16 at x 43 and a 12 pixel
        // patience image, slotWidth is 16 and cells 17 to 21 fall at 59, 75, 91, 107 and 123.
        int slotWidth = 4 + image(63).getWidth();
        for (int i = 16; i < 21; i++) {
            cells[i + 1][0] += cells[i][0] + slotWidth;
            cells[i + 1][1] += cells[i][1];
        }
        canvas = gameCanvas;
        hands = new byte[2];
        handTargets = new byte[2];
        actions = new int[20];
        highlights = new boolean[14];
        chairVariants = new int[6];
        panelImages = new int[3];
        chairImages = new int[2];
        chairHeight = image(105).getHeight();
        chairWidth = image(105).getWidth();
        panelWidth = image(84).getWidth();
        panelHeight = image(84).getHeight();
        midPanelHeight = image(83).getHeight();
        smallPanelHeight = image(82).getHeight();
        badgeHeight = image(34).getHeight();
        hintArrows = new byte[10];
        // groupBlink has one entry per visible queue slot, so it is sized from maxQueue.
        maxQueue = 6;
        groupBlink = new int[maxQueue];
        for (int i = 0; i < maxQueue; i++) {
            groupBlink[i] = 0;
        }
        // Six table slots; four helpers are created once here and only reset in resetCounters.
        tableSlots = 6;
        helperCount = 4;
        helpers = new Defender[helperCount];
        for (int i = 0; i < helperCount; i++) {
            helpers[i] = new Defender((byte) (i + 1), (byte) 5);
        }
    }

    /**
     * Places the six table cells in two rows of three, 58 scaled pixels apart, with the front row
     * 48 scaled pixels below the back row. aisleX gets the x midpoints where the waiter may cross
     * between rows.
     */
    public static final void layoutTables(boolean wide) {
        if (wide) {
            // Wide layout example at width 176: tables at x 59, 117 and 175, and aisles at 30, 88
            // and 146, that is, left of the first column and between the others.
            int x = scale(59, false);
            int y = scale(72, true);
            cells[8][0] = x;
            x += scale(58, false);
            cells[9][0] = x;
            x += scale(58, false);
            cells[10][0] = x;
            for (int i = 8; i < 11; i++) {
                cells[i][1] = y;
            }
            x = scale(59, false);
            int y2 = y + scale(48, true);
            cells[11][0] = x;
            x += scale(58, false);
            cells[12][0] = x;
            x += scale(58, false);
            cells[13][0] = x;
            for (int i = 11; i < 14; i++) {
                cells[i][1] = y2;
            }
            aisleX = new int[]{cells[8][0] - (scale(58, false) >> 1), cells[8][0] + (scale(58, false) >> 1),
                    cells[9][0] + (scale(58, false) >> 1)};
            return;
        }
        // Narrow layout example at width 176: tables at x 31, 89 and 147, and aisles at 60 and
        // 118, between the columns.
        int x = scale(31, false);
        int y = scale(72, true);
        cells[8][0] = x;
        x += scale(58, false);
        cells[9][0] = x;
        x += scale(58, false);
        cells[10][0] = x;
        for (int i = 8; i < 11; i++) {
            cells[i][1] = y;
        }
        x = scale(31, false);
        int y2 = y + scale(48, true);
        cells[11][0] = x;
        x += scale(58, false);
        cells[12][0] = x;
        x += scale(58, false);
        cells[13][0] = x;
        for (int i = 11; i < 14; i++) {
            cells[i][1] = y2;
        }
        aisleX = new int[]{cells[8][0] + (scale(58, false) >> 1), cells[9][0] + (scale(58, false) >> 1)};
    }

    /**
     * Sets up an endless round. layout chooses both the theme in reset and the seat counts in
     * GameData.tableSeats. Input is locked and screen state 24 shown while it runs, all upgrades
     * start at 0, and the goal comes from column 0 of the current levelConfig row.
     */
    public static final void startEndless(byte layout) {
        GameCanvas.prepareLoading();
        GameCanvas.inputLocked = true;
        canvas.setScreenState((byte) 24);
        canvas.repaint();
        noStageBonus = false;
        // reset allocates tables, counters and cookTimers, so it must run before they are filled
        // below.
        reset(layout);
        spawnTimer = 0;
        trayLevel = 0;
        extraLevel = 0;
        speedLevel = 0;
        walkSpeed = 10 * GameData.speeds[speedLevel] / 100;
        mealLevel = 0;
        patienceLevel = 0;
        decorLevel = 0;
        counterLevel = 0;
        altLayout = false;
        layoutTables(altLayout);
        targetScore = GameData.levelConfig[GameCanvas.difficulty][GameCanvas.currentLevel - 1][0];
        // The expert tick is switched off (-1), since endless rounds have no expert score.
        expertScore = -1;
        barMax = targetScore;
        targetMark = 34;
        expertMark = -1;
        // Easier difficulties get more lives: difficulty 0 gives 5, difficulty 2 gives 3.
        maxLives = (byte) (5 - GameCanvas.difficulty);
        lives = maxLives;
        tableCount = 0;
        // Each table gets order and flag arrays sized to its seat count, all zero. A table with no
        // seats is built in the seatless form with second argument 7, the same form loadLevel
        // uses, and is not counted in tableCount.
        for (int i = 0; i < 6; i++) {
            int seats = GameData.tableSeats[layout][GameCanvas.difficulty][i];
            byte[] order = new byte[seats];
            byte[] flags = new byte[seats];
            for (int j = 0; j < 6; j++) {
                if (j < seats) {
                    order[j] = 0;
                    flags[j] = 0;
                }
            }
            if (seats <= 0) {
                tables[i] = new Defender((byte) (i + 8), (byte) 7);
            } else {
                tables[i] = new Defender((byte) (i + 8), order, flags);
                tableCount++;
            }
            cookTimers[i] = 0;
        }
        waveList = null;
        waveDelays = endlessDelays;
        // Copies column 1 of the nine levelConfig rows for this difficulty into the shared
        // endlessDelays array.
        for (int i = 0; i < 9; i++) {
            waveDelays[i] = GameData.levelConfig[GameCanvas.difficulty][i][1];
        }
        resetCounters();
        lastTick = -1L;
        GameCanvas.inputLocked = false;
    }

    /**
     * Requests every image a round draws through Resources.getImage: the theme's own ids, each
     * chair image in all of its variants, then a fixed common list that unloadCommonImages
     * mirrors. reset calls it after switching theme.
     */
    public static final void loadThemeImages() {
        imageVariant(dishImage, 0);
        imageVariant(drinkImage, 0);
        imageVariant(orderImage, 0);
        imageVariant(floorImage, 0);
        imageVariant(wallImage, 0);
        imageVariant(wallTrimImage, 0);
        imageVariant(tableImage, 0);
        imageVariant(tableShadowImage, 0);
        // Two chair images times six variants gives twelve requests.
        for (int i = 0; i < chairImages.length; i++) {
            for (int j = 0; j < chairVariants.length; j++) {
                imageVariant(chairImages[i], chairVariants[j]);
            }
        }
        imageVariant(6, 0);
        imageVariant(7, 0);
        imageVariant(26, 0);
        imageVariant(27, 0);
        imageVariant(94, 0);
        imageVariant(132, 0);
        imageVariant(133, 0);
        imageVariant(146, 0);
        imageVariant(33, 0);
        imageVariant(34, 0);
        imageVariant(35, 0);
        imageVariant(63, 0);
        imageVariant(64, 0);
        imageVariant(95, 0);
        imageVariant(43, 0);
        imageVariant(44, 0);
        imageVariant(45, 0);
        imageVariant(58, 0);
        imageVariant(59, 0);
        imageVariant(60, 0);
        imageVariant(61, 0);
        imageVariant(62, 0);
        imageVariant(65, 0);
        imageVariant(66, 0);
        imageVariant(67, 0);
        imageVariant(68, 0);
        imageVariant(69, 0);
        imageVariant(70, 0);
        imageVariant(71, 0);
        imageVariant(72, 0);
        imageVariant(-1, 0);
        imageVariant(73, 0);
        imageVariant(74, 0);
        imageVariant(-1, 0);
        imageVariant(-1, 0);
        imageVariant(75, 0);
        imageVariant(-1, 0);
        imageVariant(76, 0);
        imageVariant(-1, 0);
        imageVariant(77, 0);
        imageVariant(-1, 0);
        imageVariant(96, 0);
        imageVariant(-1, 0);
        imageVariant(97, 0);
        imageVariant(-1, 0);
        imageVariant(98, 0);
        imageVariant(-1, 0);
        imageVariant(99, 0);
        imageVariant(100, 0);
        imageVariant(101, 0);
        imageVariant(102, 0);
        imageVariant(103, 0);
        imageVariant(104, 0);
        imageVariant(113, 0);
        imageVariant(114, 0);
        imageVariant(123, 0);
        imageVariant(124, 0);
        imageVariant(125, 0);
        imageVariant(126, 0);
        imageVariant(127, 0);
        imageVariant(128, 0);
        imageVariant(140, 0);
        imageVariant(141, 0);
        imageVariant(142, 0);
        imageVariant(146, 0);
    }

    /**
     * Releases the common list from loadThemeImages, plus image 168.
     */
    public static final void unloadCommonImages() {
        unloadImage(6, 0);
        unloadImage(7, 0);
        unloadImage(26, 0);
        unloadImage(27, 0);
        unloadImage(94, 0);
        unloadImage(132, 0);
        unloadImage(133, 0);
        unloadImage(146, 0);
        unloadImage(33, 0);
        unloadImage(34, 0);
        unloadImage(35, 0);
        unloadImage(63, 0);
        unloadImage(64, 0);
        unloadImage(95, 0);
        unloadImage(43, 0);
        unloadImage(44, 0);
        unloadImage(45, 0);
        unloadImage(58, 0);
        unloadImage(59, 0);
        unloadImage(60, 0);
        unloadImage(61, 0);
        unloadImage(62, 0);
        unloadImage(65, 0);
        unloadImage(66, 0);
        unloadImage(67, 0);
        unloadImage(68, 0);
        unloadImage(69, 0);
        unloadImage(70, 0);
        unloadImage(71, 0);
        unloadImage(72, 0);
        unloadImage(-1, 0);
        unloadImage(73, 0);
        unloadImage(74, 0);
        unloadImage(-1, 0);
        unloadImage(-1, 0);
        unloadImage(75, 0);
        unloadImage(-1, 0);
        unloadImage(76, 0);
        unloadImage(-1, 0);
        unloadImage(77, 0);
        unloadImage(-1, 0);
        unloadImage(96, 0);
        unloadImage(-1, 0);
        unloadImage(97, 0);
        unloadImage(-1, 0);
        unloadImage(98, 0);
        unloadImage(-1, 0);
        unloadImage(99, 0);
        unloadImage(100, 0);
        unloadImage(101, 0);
        unloadImage(102, 0);
        unloadImage(103, 0);
        unloadImage(104, 0);
        unloadImage(113, 0);
        unloadImage(114, 0);
        unloadImage(123, 0);
        unloadImage(124, 0);
        unloadImage(125, 0);
        unloadImage(126, 0);
        unloadImage(127, 0);
        unloadImage(128, 0);
        unloadImage(140, 0);
        unloadImage(141, 0);
        unloadImage(142, 0);
        unloadImage(146, 0);
        unloadImage(168, 0);
    }

    /**
     * Brings every per-round field back to its starting value and allocates tables, cookTimers and
     * counters afresh; callers fill those arrays after it returns. theme selects the image set,
     * and images are swapped only when it differs from loadedTheme.
     */
    public static final void reset(int theme) {
        Music.stop();
        GameCanvas.improvedRecord = false;
        idleTime = 0;
        stageUps = 0;
        substate = 0;
        maxQueue = 6;
        // The queue strip is the look image height plus 8, the patience bar image height plus 4,
        // and 1 more.
        queuePanelHeight = 1 + (image(46).getHeight() + 8 + image(63).getHeight() + 4);
        tutorialStage = 0;
        tutorialStep = 0;
        tutorialTable = 0;
        // Only column 0 needs resetting: -1 there hides the popup, and popup rewrites the style
        // column each time.
        for (int i = 0; i < cells.length; i++) {
            popupTimers[i][0] = -1;
        }
        waiterDir = 0;
        clock = 0L;
        atEdge = false;
        comboKind = -1;
        comboCount = 0;
        repeatCount = 0;
        waveDone = false;
        walkTick = 0;
        // New arrays each round; callers fill tables and cookTimers after this returns.
        tables = new Defender[tableSlots];
        cookTimers = new int[tableSlots];
        counters = new Defender[5];
        for (int i = 0; i < markTimers.length; i++) {
            markTimers[i] = 0;
            markCounts[i] = 0;
        }
        queue.clear();
        hands[0] = 0;
        hands[1] = 0;
        // -1 means the hand's item belongs to no cell.
        handTargets[0] = -1;
        handTargets[1] = -1;
        // The waiter starts standing on cell 0.
        waiterX = cells[0][0];
        waiterY = cells[0][1];
        waiterCell = 0;
        destinationCell = 0;
        readyMeals.clear();
        tableHelped = new boolean[tableSlots];
        for (int i = 0; i < tableHelped.length; i++) {
            tableHelped[i] = false;
        }
        waveIndex = 0;
        serveWindow = 0;
        servingTable = -1;
        pickedGroup = -1;
        cursorGroup = -1;
        actionTail = 0;
        actionHead = 0;
        // Head equal to tail means both rings are empty.
        pathHead = 0;
        pathTail = 0;
        score = 0;
        targetShown = false;
        expertShown = false;
        noticeTimer = 0;
        serveAnim = 1;
        serveAnimTimer = 0;
        trayTimer = 0;
        for (int i = 0; i < highlights.length; i++) {
            highlights[i] = false;
        }
        // Unknown theme numbers fall back to theme 0's ids. The ids must be set before
        // loadThemeImages runs at the end of this block.
        if (loadedTheme != theme) {
            unloadTheme();
            loadedTheme = theme;
            switch (theme) {
                case 0:
                    floorImage = 29;
                    backdropImage = 2;
                    wallImage = 20;
                    wallTrimImage = 21;
                    dishImage = 40;
                    tableImage = 12;
                    tableShadowImage = 13;
                    drinkImage = 36;
                    panelImages[0] = 84;
                    panelImages[1] = 83;
                    panelImages[2] = 82;
                    chairImages[0] = 105;
                    chairImages[1] = 106;
                    chairVariants[0] = 0;
                    chairVariants[1] = 1;
                    chairVariants[2] = 5;
                    chairVariants[3] = 3;
                    chairVariants[4] = 2;
                    chairVariants[5] = 4;
                    orderImage = 8;
                    break;
                case 1:
                    floorImage = 30;
                    backdropImage = 3;
                    wallImage = 20;
                    wallTrimImage = 21;
                    dishImage = 40;
                    tableImage = 14;
                    tableShadowImage = 15;
                    drinkImage = 37;
                    panelImages[0] = 87;
                    panelImages[1] = 86;
                    panelImages[2] = 85;
                    chairImages[0] = 107;
                    chairImages[1] = 108;
                    chairVariants[0] = 0;
                    chairVariants[1] = 6;
                    chairVariants[2] = 10;
                    chairVariants[3] = 8;
                    chairVariants[4] = 7;
                    chairVariants[5] = 9;
                    orderImage = 9;
                    break;
                case 2:
                    floorImage = 31;
                    backdropImage = 4;
                    wallImage = 22;
                    wallTrimImage = 23;
                    dishImage = 41;
                    tableImage = 16;
                    tableShadowImage = 17;
                    drinkImage = 38;
                    panelImages[0] = 90;
                    panelImages[1] = 89;
                    panelImages[2] = 88;
                    chairImages[0] = 109;
                    chairImages[1] = 110;
                    chairVariants[0] = 0;
                    chairVariants[1] = 11;
                    chairVariants[2] = 15;
                    chairVariants[3] = 13;
                    chairVariants[4] = 12;
                    chairVariants[5] = 14;
                    orderImage = 10;
                    break;
                case 3:
                    floorImage = 32;
                    backdropImage = 5;
                    wallImage = 24;
                    wallTrimImage = 25;
                    dishImage = 42;
                    tableImage = 18;
                    tableShadowImage = 19;
                    drinkImage = 39;
                    panelImages[0] = 93;
                    panelImages[1] = 92;
                    panelImages[2] = 91;
                    chairImages[0] = 111;
                    chairImages[1] = 112;
                    chairVariants[0] = 0;
                    chairVariants[1] = 16;
                    chairVariants[2] = 20;
                    chairVariants[3] = 18;
                    chairVariants[4] = 17;
                    chairVariants[5] = 19;
                    orderImage = 11;
                    break;
                default:
                    floorImage = 29;
                    backdropImage = 2;
                    wallImage = 20;
                    wallTrimImage = 21;
                    dishImage = 40;
                    tableImage = 12;
                    tableShadowImage = 13;
                    drinkImage = 36;
                    panelImages[0] = 84;
                    panelImages[1] = 83;
                    panelImages[2] = 82;
                    chairImages[0] = 105;
                    chairImages[1] = 106;
                    chairVariants[0] = 0;
                    chairVariants[1] = 1;
                    chairVariants[2] = 5;
                    chairVariants[3] = 3;
                    chairVariants[4] = 2;
                    chairVariants[5] = 4;
                    orderImage = 8;
                    break;
            }
            loadThemeImages();
        }
        barFill = 0;
        busy = false;
        messageTimer = 0;
    }

    /**
     * Reads level levelNumber, counted from 1, from archive 5 entry levelNumber. The entry holds
     * eight int settings (tray, extra, speed, meal, patience, decor and counter levels, then 1 for
     * the wide layout), the target and expert scores, six table records, and the arrival list. The
     * theme is (levelNumber - 1) / 10, so levels 1 to 10 use theme 0 and levels 11 to 20 theme 1.
     */
    public static final void loadLevel(byte levelNumber) {
        GameCanvas.prepareLoading();
        GameCanvas.inputLocked = true;
        canvas.setScreenState((byte) 24);
        canvas.repaint();
        reset((levelNumber - 1) / 10);
        DataInputStream stream = Archive.openStream(5, 1 + (levelNumber - 1));
        try {
            trayLevel = stream.readInt();
            extraLevel = stream.readInt();
            speedLevel = stream.readInt();
            walkSpeed = GameData.speeds[speedLevel] * 10 / 100;
            mealLevel = stream.readInt();
            patienceLevel = stream.readInt();
            decorLevel = stream.readInt();
            counterLevel = stream.readInt();
            altLayout = stream.readInt() == 1;
            layoutTables(altLayout);
            targetScore = stream.readInt();
            expertScore = stream.readInt();
            // The bar spans 10/9 of the expert score. Example: target 900 and expert 1800 give
            // barMax 2000, a target tick at 900 * 33 / 2000 = 14 and an expert tick at 29.
            barMax = expertScore * 10 / 9;
            targetMark = targetScore * 33 / barMax;
            expertMark = expertScore * 33 / barMax;
            Defender.effectTimer = 0;
            // Each table record is a seat count followed by exactly six value ints. Values at or
            // past the seat count, or equal to -1, are read and dropped. A nonzero order value
            // sets that seat's flag to 1.
            for (int i = 0; i < 6; i++) {
                int seats = stream.readInt();
                byte[] order = new byte[seats];
                byte[] flags = new byte[seats];
                for (int j = 0; j < 6; j++) {
                    byte value = (byte) stream.readInt();
                    if (j < seats && value != -1) {
                        order[j] = value;
                        if (order[j] == 0) {
                            flags[j] = 0;
                        } else {
                            flags[j] = 1;
                        }
                    }
                }
                if (seats <= 0) {
                    tables[i] = new Defender((byte) (i + 8), (byte) 7);
                } else {
                    tables[i] = new Defender((byte) (i + 8), order, flags);
                }
                cookTimers[i] = 0;
            }
            // Each group record is a short delay, a kind byte, a look byte, a member count byte
            // and exactly six member bytes. The file must hold -1 in every slot at or past the
            // count; any other byte there indexes past members and sends control to the catch
            // below.
            int groupCount = stream.readInt();
            waveList = new Soldier[groupCount];
            waveDelays = new int[groupCount];
            for (int i = 0; i < waveList.length; i++) {
                waveDelays[i] = stream.readShort();
                byte kind = stream.readByte();
                byte look = stream.readByte();
                byte[] members = new byte[stream.readByte()];
                for (int j = 0; j < 6; j++) {
                    byte member;
                    if ((member = stream.readByte()) != -1) {
                        members[j] = member;
                    }
                }
                waveList[i] = new Soldier(kind, look, members);
            }
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The archive entry is released once parsed, and the counters are rebuilt from the upgrade
        // levels just read.
        releaseLevel(levelNumber);
        resetCounters();
        lastTick = -1L;
        GameCanvas.inputLocked = false;
    }

    /**
     * Rebuilds the five counters and clears each helper's progress and target. Counters 1, 2 and 4
     * get their working form only when trayLevel, counterLevel or extraLevel is above 0; otherwise
     * they are built with second argument 7. It must run after the upgrade levels are set, as
     * loadLevel and startEndless do.
     */
    public static final void resetCounters() {
        for (int i = 0; i < helperCount; i++) {
            helpers[i].progress = 0;
            helpers[i].target = -1;
        }
        counters[0] = new Defender((byte) 0, (byte) 6);
        if (trayLevel > 0) {
            counters[1] = new Defender((byte) 6, (byte) 4);
        } else {
            counters[1] = new Defender((byte) 6, (byte) 7);
        }
        if (counterLevel > 0) {
            counters[2] = new Defender((byte) 5, (byte) 2);
        } else {
            counters[2] = new Defender((byte) 5, (byte) 7);
        }
        counters[3] = new Defender((byte) 7, (byte) 3);
        if (extraLevel > 0) {
            counters[4] = new Defender((byte) 15, (byte) 1);
            return;
        }
        counters[4] = new Defender((byte) 15, (byte) 7);
    }

    /**
     * Adds one group to the end of queue. Endless mode rolls a kind against the weights in columns
     * 2 to 7 of the current levelConfig row; level mode takes the next waveList entry and sets
     * waveDone once the list is used up. The new group starts in phase 0, gets the cursor if it is
     * the only one, and starts the tutorial if it carries a hint.
     */
    public static final void spawnGroup() {
        if (endless) {
            // With more than maxQueue groups waiting, nothing spawns; update refills spawnTimer
            // either way, so the next try comes a full interval later.
            if (queue.count > maxQueue) {
                return;
            }
            int total = 0;
            int kindIndex = 0;
            for (int i = 0; i < 6; i++) {
                total += GameData.levelConfig[GameCanvas.difficulty][GameCanvas.currentLevel - 1][2 + i];
            }
            // Weighted pick. Example: weights 5, 3, 2, 0, 0, 0 give total 10; a roll of 7 becomes
            // 2 after the first weight and -1 after the second, so kindIndex is 1.
            int roll = GameCanvas.randomIndex(total);
            for (int i = 0; i < 6; i++) {
                if ((roll -= GameData.levelConfig[GameCanvas.difficulty][GameCanvas.currentLevel - 1][2 + i]) < 0) {
                    kindIndex = i;
                    break;
                }
            }
            // The roll stays at 0 or above only when no weight took it below zero, and then
            // nothing spawns.
            if (roll < 0) {
                byte[] members;
                // Kind 0 is always one member with value 0. Other kinds get randomIndex(4) + 1
                // members, each randomIndex(5) + 1. Endless kinds are groupTypes rows 10 to 15.
                if (kindIndex == 0) {
                    members = new byte[]{0};
                } else {
                    members = new byte[GameCanvas.randomIndex(4) + 1];
                    for (int i = 0; i < members.length; i++) {
                        members[i] = (byte) (GameCanvas.randomIndex(5) + 1);
                    }
                }
                Soldier group;
                setPhase(group = new Soldier((byte) (10 + kindIndex), (byte) 0, members), (byte) 0);
                queue.add(group);
                if (queue.count == 1 && cursorGroup == -1) {
                    cursorGroup = 0;
                }
                if (((Soldier) queue.get(queue.count - 1)).hint != 0) {
                    tutorial((byte) 0, (byte) (queue.count - 1), ((Soldier) queue.get(queue.count - 1)).hint);
                }
            }
            return;
        }
        // The Soldier object moves from waveList into queue, and its waveList slot is nulled.
        if (waveIndex < waveList.length) {
            setPhase(waveList[waveIndex], (byte) 0);
            queue.add(waveList[waveIndex]);
            waveList[waveIndex] = null;
            waveIndex++;
            if (queue.count == 1 && cursorGroup == -1) {
                cursorGroup = 0;
            }
            if (((Soldier) queue.get(queue.count - 1)).hint != 0) {
                tutorial((byte) 0, (byte) (queue.count - 1), ((Soldier) queue.get(queue.count - 1)).hint);
            }
        } else {
            waveDone = true;
        }
        System.gc();
    }

    /**
     * Sets the group's phaseStart and timer from its groupTypes row. Phase 0 gives start 0 and the
     * column 8 timer, and phases 2, 3 and 6 take columns 9/10, 11/12 and 13/14. Any other phase
     * leaves both at 0.
     */
    public static final void setPhase(Soldier group, byte phase) {
        group.phaseStart = 0;
        group.timer = 0;
        switch (phase) {
            case 0:
                group.phaseStart = 0;
                group.timer = groupTypes[group.kind][8];
                return;
            case 2:
                group.phaseStart = groupTypes[group.kind][9];
                group.timer = groupTypes[group.kind][10];
                return;
            case 3:
                group.phaseStart = groupTypes[group.kind][11];
                group.timer = groupTypes[group.kind][12];
                return;
            case 6:
                group.phaseStart = groupTypes[group.kind][13];
                group.timer = groupTypes[group.kind][14];
                break;
            default:
                break;
        }
    }

    /**
     * Asks the table to seat queue entry groupIndex. Only if it succeeds does the group leave the
     * queue, the selection clear, the cursor move back inside the shorter queue (to -1 if it is
     * now empty), and a 1000 ms serve window open on that table. While a tutorial message shows,
     * tutorial step 13 records this table.
     */
    public static final void seatGroup(int groupIndex, int tableIndex) {
        if (tables[tableIndex].seat((Soldier) queue.get(groupIndex))) {
            groupBlink[groupIndex] = 0;
            queue.removeAt(groupIndex);
            pickedGroup = -1;
            if (cursorGroup >= queue.count) {
                cursorGroup = queue.count - 1;
            }
            serveWindow = 1000;
            servingTable = (byte) tableIndex;
            if (messageTimer != 0) {
                tutorial((byte) 13, tables[tableIndex].group.hint, (byte) 0);
            }
        }
    }

    /**
     * Runs for a table key when a group is picked or a serve window is open. On an empty table it
     * seats the picked group, or, with none picked, routes the waiter there directly, bypassing
     * the actions ring. On an occupied table only a repeated press inside the window serves again,
     * and it restarts the 1000 ms window.
     */
    public static final void useTable(int index, boolean repeated) {
        if (tables[index].group == null) {
            if (pickedGroup != -1) {
                seatGroup(pickedGroup, index);
                return;
            }
            walkTo(tables[index].cell);
            return;
        }
        if (serveWindow > 0 && repeated) {
            tables[index].repeatServe();
            serveWindow = 1000;
        }
    }

    /**
     * Returns the cell the waiter should walk to for table index, normally the table's own cell. A
     * table in state 0 with status 3, not redirected before, that a helper targets sends the
     * waiter to that helper's cell instead; the table is then marked helped and highlighted. The
     * first matching helper wins.
     */
    public static final byte tableCell(int index) {
        if (tables[index].state != 0) {
            return tables[index].cell;
        }
        if (tables[index].status == 3 && !tableHelped[index]) {
            for (int i = 0; i < helperCount; i++) {
                if (tables[index].cell == helpers[i].target) {
                    tableHelped[index] = true;
                    highlights[8 + tableIndex(tables[index].cell)] = true;
                    return helpers[i].cell;
                }
            }
        }
        return tables[index].cell;
    }

    /**
     * Draws a frame back to front: background and floor, counters and steam, helpers, the floor
     * highlight while a group is picked, tables with the waiter placed by depth, marks, the queue
     * strip, the goal bar and score, then lives or notices, the tutorial message, popups and the
     * banners. It also advances noticeTimer and the shown flags and sets GameCanvas scroll fields.
     */
    public static final void paint(Graphics graphics) {
        graphics.setColor(15257761);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // The steam strip is drawn only while some table's meal is cooking. It cycles every 500
        // ms.
        int cooking = 0;
        for (int i = 0; i < cookTimers.length; i++) {
            if (cookTimers[i] > 0) {
                cooking = 1;
                break;
            }
        }
        // The backdrop is anchored top-left (20) at the origin; the floor is anchored bottom-left
        // (36), so its bottom edge lies at y 41.
        graphics.drawImage(image(backdropImage), 0, 0, 20);
        graphics.drawImage(imageVariant(floorImage, 0), 0, 41, 36);
        counters[3].draw(graphics);
        if (cooking != 0) {
            drawFrame(image(28), GameCanvas.centerX, 21, (int) (clock % 500L / 166L), 3, 33, true, graphics);
        }
        graphics.setColor(0);
        graphics.setColor(15257761);
        for (int i = 0; i < helpers.length; i++) {
            helpers[i].draw(graphics);
        }
        counters[0].draw(graphics);
        counters[1].draw(graphics);
        counters[2].draw(graphics);
        // While a group is picked, the table floor is highlighted from y 41 down to the queue
        // strip. In the wide layout it spans from half a spacing left of the first table column to
        // half a spacing right of the second, the x values of aisles 0 and 2.
        if (pickedGroup != -1) {
            graphics.setColor(16774894);
            int left;
            int right;
            if (altLayout) {
                left = cells[8][0] - (scale(58, false) >> 1);
                right = cells[9][0] + (scale(58, false) >> 1);
            } else {
                left = 2;
                right = GameCanvas.screenWidth - 2;
            }
            graphics.fillRect(left + 1, 41, right - left - 2, GameCanvas.screenHeight - queuePanelHeight - 41 + 3);
            graphics.drawRect(left, 42, right - left - 1, GameCanvas.screenHeight - queuePanelHeight - 41 - 3 + 3);
        }
        // The waiter is drawn before the first table row that lies in front of him.
        int waiterDrawn = 0;
        for (int i = 0; i < tableSlots; i++) {
            // Example: with the waiter at y 100 and waiterHeight 30, the first table whose y plus
            // seatHeight passes 115 is drawn after him, so it covers him.
            if (cells[tables[i].cell][1] + seatHeight > waiterY + (waiterHeight >> 1) && waiterDrawn == 0) {
                paintWaiter(graphics);
                waiterDrawn = 1;
            }
            tables[i].draw(graphics);
        }
        if (waiterDrawn == 0) {
            paintWaiter(graphics);
        }
        counters[4].draw(graphics);
        paintMarks(graphics);
        // The wave-over icon shows once all arrivals have spawned and no more than maxQueue groups
        // are waiting.
        if (waveDone && queue.count <= maxQueue) {
            graphics.drawImage(image(35), GameCanvas.screenWidth - 2, doneIconY, 10);
        }
        // Queue slots start at x 33, or at x 52 when the patience icon takes the left end, and
        // step 15 pixels per group.
        int slotX = 33;
        if (patienceLevel > 0) {
            slotX += 19;
        }
        int slotY = GameCanvas.screenHeight - queuePanelHeight;
        int slotWidth = 4 + image(63).getWidth();
        for (int i = 0; i < queue.count && i < maxQueue; i++) {
            Soldier group;
            if ((group = (Soldier) queue.get(i)) != null) {
                // The cursor box and the picked box share a colour; the picked box reaches 1 pixel
                // higher and adds a top line. Both are hidden while stageUps is nonzero.
                if (i == cursorGroup && stageUps == 0) {
                    graphics.setColor(16774894);
                    graphics.fillRect(slotX - (slotWidth >> 1) + 1, slotY - 2, slotWidth - 2, queuePanelHeight + 1);
                    graphics.drawRect(slotX - (slotWidth >> 1), slotY - 1, slotWidth - 1, queuePanelHeight - 2);
                }
                if (i == pickedGroup && stageUps == 0) {
                    graphics.setColor(16774894);
                    graphics.fillRect(slotX - (slotWidth >> 1) + 1, slotY - 2, slotWidth - 2, queuePanelHeight + 1);
                    graphics.drawRect(slotX - (slotWidth >> 1), slotY - 2, slotWidth - 1, queuePanelHeight - 1);
                    graphics.drawLine(slotX - (slotWidth >> 1) - 1, slotY - 2, slotX + (slotWidth >> 1), slotY - 2);
                }
                graphics.setColor(0, 0, 0);
                // Members sit on six positions around the slot; offset wraps 0 to 5. Positions 0,
                // 1, 2 form the left column at heights 8, 4, 0 and positions 3, 4, 5 the right
                // column at heights 0, 4, 8. A group of 3 starts at 5 and uses 5, 0, 1; a group of
                // 6 starts at 3 and uses all six.
                int offset = memberOffset((byte) 6, group.size);
                for (int j = 0; j < group.size; j++) {
                    // offset / 3 picks the column 0 or 4 pixels right. |2 * offset - 5| turns
                    // offsets 0 to 5 into row steps 2, 1, 0, 0, 1, 2, each 4 pixels down.
                    int memberX = slotX + offset / 3 * 4 - (image(58).getWidth() + 4 >> 1);
                    int memberY = slotY + ((GameCanvas.absoluteValue((offset << 1) - 5) + 1 >> 1) - 1) * 4;
                    // Member values 1 to 5 pick the member image; any other value draws nothing.
                    switch (group.members[j]) {
                        case 1:
                            graphics.drawImage(image(59), memberX, memberY, 20);
                            break;
                        case 2:
                            graphics.drawImage(image(62), memberX, memberY, 20);
                            break;
                        case 3:
                            graphics.drawImage(image(61), memberX, memberY, 20);
                            break;
                        case 4:
                            graphics.drawImage(image(58), memberX, memberY, 20);
                            break;
                        case 5:
                            graphics.drawImage(image(60), memberX, memberY, 20);
                            break;
                        default:
                            break;
                    }
                    if (++offset >= 6) {
                        offset = 0;
                    }
                }
                int baseY = GameCanvas.screenHeight + 1 - (image(63).getHeight() + 2);
                int baseX = slotX;
                // The variant comes from the middle member's entry in group.variants, unless that
                // member is 0 or 1, when variant 0 is used.
                int middle = group.members.length >> 1;
                int variant = 0;
                if (group.members[middle] != 1 && group.members[middle] != 0) {
                    variant = group.variants[group.members[middle]];
                }
                // Looks 1 to 5 draw a base image from the look pairs in the chosen variant, and a
                // kind-2 blink swaps in the other image of the pair. Look 0 uses images 50 and 51
                // without variants.
                switch (group.look) {
                    case 0:
                        if (groupBlink[i] != 0 && blinkKind == 2) {
                            graphics.drawImage(image(51), baseX, baseY, 33);
                            break;
                        }
                        graphics.drawImage(image(50), baseX, baseY, 33);
                        break;
                    case 1:
                        if (groupBlink[i] != 0 && blinkKind == 2) {
                            graphics.drawImage(imageVariant(47, variant), baseX, baseY, 33);
                            break;
                        }
                        graphics.drawImage(imageVariant(46, variant), baseX, baseY, 33);
                        break;
                    case 2:
                        if (groupBlink[i] != 0 && blinkKind == 2) {
                            graphics.drawImage(imageVariant(49, variant), baseX, baseY, 33);
                            break;
                        }
                        graphics.drawImage(imageVariant(48, variant), baseX, baseY, 33);
                        break;
                    case 3:
                        if (groupBlink[i] != 0 && blinkKind == 2) {
                            graphics.drawImage(imageVariant(53, variant), baseX, baseY, 33);
                            break;
                        }
                        graphics.drawImage(imageVariant(52, variant), baseX, baseY, 33);
                        break;
                    case 4:
                        if (groupBlink[i] != 0 && blinkKind == 2) {
                            graphics.drawImage(imageVariant(57, variant), baseX, baseY, 33);
                            break;
                        }
                        graphics.drawImage(imageVariant(56, variant), baseX, baseY, 33);
                        break;
                    case 5:
                        if (groupBlink[i] != 0 && blinkKind == 2) {
                            graphics.drawImage(imageVariant(55, variant), baseX, baseY, 33);
                            break;
                        }
                        graphics.drawImage(imageVariant(54, variant), baseX, baseY, 33);
                        break;
                    default:
                        break;
                }
                // The blink overlay has two frames: frame 0 while more than 250 of the 500 ms
                // remain, frame 1 after that.
                if (groupBlink[i] != 0) {
                    switch (blinkKind) {
                        case 1:
                            {
                                int frame = (500 - groupBlink[i]) / 250;
                                drawFrame(image(102), baseX, baseY - 25, frame, 2, 33, true, graphics);
                                break;
                            }
                        case 2:
                            {
                                int frame = (500 - groupBlink[i]) / 250;
                                drawFrame(image(104), baseX, baseY - 25, frame, 2, 33, true, graphics);
                                break;
                            }
                        default:
                            break;
                    }
                }
                int barY = baseY + (1 + (image(63).getHeight() >> 1));
                graphics.drawImage(image(63), baseX, barY, 3);
                // Patience runs from 0 to 10 across the bar width. The clip keeps only the
                // right-hand fill pixels, so the bar shrinks from the left. Example: patience 4 on
                // a 20 pixel bar gives fill 8, clipped from barLeft + 12.
                int fill = group.patience * image(64).getWidth() / 10;
                int barLeft = baseX - (image(64).getWidth() >> 1);
                graphics.setClip(barLeft + image(64).getWidth() - fill, 0, fill, GameCanvas.screenHeight);
                graphics.drawImage(image(64), barLeft, barY, 6);
                graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                slotX += 15;
            }
        }
        // The patience icon cycles three frames every 600 ms of wall-clock time.
        if (patienceLevel > 0) {
            int frame = (int) (System.currentTimeMillis() % 600L) / 200;
            drawFrame(image(146), 33, GameCanvas.screenHeight, frame, 3, 33, true, graphics);
        }
        // Scores of 10000 and more need one more digit, so the score box grows 5 pixels to the
        // left.
        int wide = score >= 10000 ? 5 : 0;
        graphics.setColor(0, 0, 0);
        // The goal bar is a narrow box at the right edge; its fill grows upward from y 36.
        // Example: barFill 20 covers y 16 to 36, and a targetMark of 14 puts the tick at y 22.
        graphics.drawRect(GameCanvas.screenWidth - (40 + wide), 1, 36, 8);
        graphics.drawRect(GameCanvas.screenWidth - 7, 2, 5, 34);
        graphics.fillRect(GameCanvas.screenWidth - 6, 3, 4, 35);
        graphics.setColor(8169433);
        graphics.fillRect(GameCanvas.screenWidth - (39 + wide), 2, 33, 7);
        graphics.drawRect(GameCanvas.screenWidth - 6, 2, 3, 34);
        graphics.setColor(16708967);
        graphics.fillRect(GameCanvas.screenWidth - 5, 36 - barFill, 2, barFill);
        graphics.setColor(8169433);
        if (expertMark != -1) {
            graphics.drawLine(GameCanvas.screenWidth - 5, 36 - expertMark, GameCanvas.screenWidth - 4, 36 - expertMark);
            graphics.drawImage(image(125), GameCanvas.screenWidth - 7, 36 - expertMark, 3);
        }
        graphics.drawLine(GameCanvas.screenWidth - 5, 36 - targetMark, GameCanvas.screenWidth - 4, 36 - targetMark);
        graphics.drawImage(image(126), GameCanvas.screenWidth - 7, 36 - targetMark, 3);
        // Endless mode puts a stage box with image 167 and the stage number to the left of the
        // score box.
        if (endless) {
            int stageX = GameCanvas.screenWidth - (38 + wide + imageVariant(167, 0).getWidth() + 8);
            graphics.setColor(0);
            graphics.drawRect(stageX - 2, 1, imageVariant(167, 0).getWidth() + 15, 8);
            graphics.setColor(8169433);
            graphics.fillRect(stageX - 1, 2, imageVariant(167, 0).getWidth() + 14, 7);
            graphics.drawImage(imageVariant(167, 0), stageX, 3, 20);
            int numberX = stageX + (imageVariant(167, 0).getWidth() + 1);
            drawNumber(Integer.toString(GameCanvas.stage), numberX, 3, graphics);
        }
        drawNumber(Integer.toString(score), 7 + GameCanvas.screenWidth - (37 + wide), 3, graphics);
        // Endless lives are drawn as maxLives - 1 icons, full for indexes below lives. Example:
        // maxLives 5 and lives 3 give four icons, the first two full.
        if (endless) {
            graphics.setColor(0);
            int livesWidth = (maxLives - 1) * image(127).getWidth();
            int lifeX = 2;
            graphics.fillRect(2, 0, livesWidth, image(127).getHeight());
            for (int i = 1; i < maxLives; i++) {
                if (i < lives) {
                    graphics.drawImage(image(127), lifeX, 0, 20);
                } else {
                    graphics.drawImage(image(128), lifeX, 0, 20);
                }
                lifeX += image(127).getWidth();
            }
        } else {
            int middleX = GameCanvas.screenWidth >> 1;
            // Each notice is drawn four times in black at 1 pixel offsets and once in the middle,
            // giving an outline. noticeTimer grows by 50 per painted frame, not by elapsed time,
            // so a notice lasts 40 frames. Both notices share the timer.
            if (!expertShown && score >= expertScore) {
                if (noticeTimer < 2000) {
                    GameCanvas.drawTextWithColor(Strings.get(50), middleX - 1, 16, 3, graphics, false, 0);
                    GameCanvas.drawTextWithColor(Strings.get(50), middleX + 1, 16, 3, graphics, false, 0);
                    GameCanvas.drawTextWithColor(Strings.get(50), middleX - 1, 14, 3, graphics, false, 0);
                    GameCanvas.drawTextWithColor(Strings.get(50), middleX + 1, 14, 3, graphics, false, 0);
                    GameCanvas.drawTextWithColor(Strings.get(50), middleX, 15, 3, graphics, false, 16777215);
                    noticeTimer += 50;
                } else if (noticeTimer >= 2000) {
                    expertShown = true;
                    noticeTimer = 0;
                }
            }
            if (!targetShown && score >= targetScore) {
                if (noticeTimer < 2000) {
                    GameCanvas.drawTextWithColor(Strings.get(49), middleX - 1, 16, 3, graphics, false, 0);
                    GameCanvas.drawTextWithColor(Strings.get(49), middleX + 1, 16, 3, graphics, false, 0);
                    GameCanvas.drawTextWithColor(Strings.get(49), middleX - 1, 14, 3, graphics, false, 0);
                    GameCanvas.drawTextWithColor(Strings.get(49), middleX + 1, 14, 3, graphics, false, 0);
                    GameCanvas.drawTextWithColor(Strings.get(49), middleX, 15, 3, graphics, false, 16777215);
                    noticeTimer += 50;
                } else if (noticeTimer >= 2000) {
                    targetShown = true;
                    noticeTimer = 0;
                }
            }
        }
        if (messageTimer != 0) {
            int arrowOffset = 0;
            // Cells 1 to 4 get a top-anchored arrow in frame 1. Cells 0, 5, 6 and 7 use frame 2,
            // shifted 5 pixels down, and cell 7 uses counterRightX. Cells above 7 get a
            // bottom-anchored arrow in frame 0.
            for (int i = 0; i < hintArrows.length && hintArrows[i] != -1; i++) {
                int arrowX = cells[hintArrows[i]][0];
                if (hintArrows[i] <= 7) {
                    int frame;
                    if (hintArrows[i] >= 1 && hintArrows[i] <= 4) {
                        frame = 1;
                    } else {
                        frame = 2;
                        arrowOffset = 5;
                    }
                    if (hintArrows[i] == 7) {
                        arrowX = counterRightX;
                    }
                    drawFrame(image(123), arrowX, cells[hintArrows[i]][1] + arrowOffset, frame, 4, 17, true, graphics);
                } else {
                    drawFrame(image(123), arrowX, cells[hintArrows[i]][1] + arrowOffset, 0, 4, 33, true, graphics);
                }
            }
            graphics.setColor(0);
            int textY = GameCanvas.screenHeight >> 1;
            int width = GameCanvas.screenWidth;
            int lineHeight = GameCanvas.lineHeight;
            // The message is clipped to the text area starting at mid-screen and shifted up by
            // whole lines for scrolling.
            graphics.setClip(0, textY, width, GameCanvas.textAreaHeight);
            graphics.translate(0, -(GameCanvas.scrollLine * lineHeight));
            TextRenderer.drawWrapped(graphics, message, 2, textY, width - 7, 20);
            graphics.translate(0, GameCanvas.scrollLine * lineHeight);
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            // Text height and maxScroll are worked out again each frame, and the scroll bar
            // appears only when the wrapped text is taller than the area.
            GameCanvas.textHeight = (short) (TextRenderer.wrap(message, width - 12).length * lineHeight);
            GameCanvas.maxScroll = (short) ((GameCanvas.textHeight - GameCanvas.textAreaHeight) / lineHeight);
            if (GameCanvas.maxScroll <= 0) {
                GameCanvas.maxScroll = 0;
            }
            if (GameCanvas.maxScroll > 0) {
                GameCanvas.drawScrollBar(width - 2 - 4, textY, GameCanvas.scrollLine, GameCanvas.maxScroll,
                        GameCanvas.textAreaHeight, graphics);
            }
        }
        graphics.setColor(0);
        for (int i = 0; i < popupTimers.length; i++) {
            if (popupTimers[i][0] != -1) {
                // Popups rise 20 pixels over their 1000 ms. Example: at 500 ms left a popup sits
                // 10 pixels above its cell.
                int rise = (1000 - popupTimers[i][0]) * 20 / 1000;
                GameCanvas.drawAlignedTextColored(popupTexts[i][0], cells[i][0], cells[i][1] - rise, GameCanvas.screenWidth, 17,
                        graphics, false, 0);
                GameCanvas.drawAlignedTextColored(popupTexts[i][1], cells[i][0], cells[i][1] + GameCanvas.lineHeight - rise,
                        GameCanvas.screenWidth, 17, graphics, false, 0);
            }
        }
        if (stageUps > 0) {
            graphics.drawImage(imageVariant(165, 0), GameCanvas.centerX,
                    GameCanvas.screenHeight - 4 - (imageVariant(165, 0).getHeight() >> 1), 3);
        }
        if (bannerTimer > 0) {
            // Example: at bannerTimer 600 the banner has slid 600 * bannerTravel / 1200, half of
            // the way down.
            int slide = bannerTimer > 1200 ? 0 : (1200 - bannerTimer) * bannerTravel / 1200;
            GameCanvas.drawMenuItem(graphics, GameCanvas.menuCommand.getPriority() == 1000, Strings.get(1),
                    GameCanvas.footerY + slide, bannerWidth, true);
        }
    }

    /**
     * Draws the marks left by queueAction on cells 0 to 15, at most two side by side. Table marks
     * sit lower the more seats the table has, marks for cells up to 7 sit 6 pixels above the cell,
     * and cells 14 and 15 get no offset. Cells 6 and 7 share an x, so their marks shift half the
     * counter width left and right.
     */
    public static final void paintMarks(Graphics graphics) {
        for (int i = 0; i < markTimers.length; i++) {
            if (markTimers[i] != 0) {
                int offsetY;
                if (i >= 8 && i <= 13) {
                    // Example: markOffset 6 and a four-seat table give 6 + 2 * 3 = 12 pixels below
                    // the table cell.
                    offsetY = markOffset + (tables[i - 8].seatCount >> 1) * (markOffset >> 1);
                } else if (i <= 7) {
                    offsetY = -6;
                } else {
                    offsetY = 0;
                }
                int y = cells[i][1] + offsetY;
                for (int j = 0; j < markCounts[i] && j < 2; j++) {
                    int x = cells[i][0] + j * image(81).getWidth();
                    if (i == 6) {
                        x -= scale(13, false) >> 1;
                    } else if (i == 7) {
                        x += scale(13, false) >> 1;
                    }
                    graphics.drawImage(image(81), x, y, 3);
                }
            }
        }
    }

    /**
     * Draws the waiter with body, legs and arms chosen by waiterDir and the walk frame. An empty
     * hand shows a free arm; a full one shows the holding arm plus the item. Item 3 also gets a
     * badge with handTargets - 4, which turns table cells 8 to 13 into 4 to 9, the digits
     * keyPressed uses for tables 0 to 5.
     */
    public static final void paintWaiter(Graphics graphics) {
        int leftTableKey = 0;
        int rightTableKey = 0;
        int leftImage = -1;
        int rightImage = -1;
        switch (hands[0]) {
            case 1:
                leftImage = 43;
                break;
            case 2:
                leftImage = dishImage;
                break;
            case 3:
                leftImage = orderImage;
                leftTableKey = handTargets[0] - 4;
                break;
            case 4:
                leftImage = 44;
                break;
            case 5:
                leftImage = drinkImage;
                break;
            default:
                break;
        }
        switch (hands[1]) {
            case 1:
                rightImage = 43;
                break;
            case 2:
                rightImage = dishImage;
                break;
            case 3:
                rightImage = orderImage;
                rightTableKey = handTargets[1] - 4;
                break;
            case 4:
                rightImage = 44;
                break;
            case 5:
                rightImage = drinkImage;
                break;
            default:
                break;
        }
        int frame;
        // walkTick % 40 / 8 runs 0, 1, 2, 3, 4 and 4 is drawn as 2, so the legs cycle 0, 1, 2, 3,
        // 2 over every 40 pixels walked.
        if (walkTick % 40 / 8 == 4) {
            frame = 2;
        } else {
            frame = walkTick % 40 / 8;
        }
        // Cases 1 and 3 are moving down and up the screen, 2 left, and 4 right as a mirror of 2.
        // Case 0 is standing, with still arms.
        switch (waiterDir) {
            case 0:
                graphics.drawImage(image(69), waiterX, waiterY, 17);
                graphics.drawImage(image(65), waiterX, waiterY, 33);
                if (leftImage == -1) {
                    graphics.drawImage(image(73), waiterX - 2, waiterY - 10, 24);
                } else {
                    graphics.drawImage(image(74), waiterX - 2, waiterY - 13, 24);
                    graphics.drawImage(image(leftImage), waiterX - 10, waiterY - 10, 33);
                }
                if (rightImage == -1) {
                    GameCanvas.drawMirrored(graphics, image(73), waiterX + 2, waiterY - 10, 20);
                    break;
                }
                GameCanvas.drawMirrored(graphics, image(74), waiterX + 2, waiterY - 13, 20);
                graphics.drawImage(image(rightImage), waiterX + 10, waiterY - 10, 33);
                break;
            case 1:
                drawFrame(image(70), waiterX, waiterY, frame, 4, 17, true, graphics);
                graphics.drawImage(image(65), waiterX, waiterY, 33);
                if (leftImage == -1) {
                    drawFrame(image(75), waiterX - 2, waiterY - 10, frame, 4, 24, true, graphics);
                } else {
                    graphics.drawImage(image(74), waiterX - 2, waiterY - 13, 24);
                    graphics.drawImage(image(leftImage), waiterX - 10, waiterY - 10, 33);
                }
                if (rightImage == -1) {
                    GameCanvas.drawFrameMirrored(image(75), waiterX + 2, waiterY - 10, frame, 4, 20, true, graphics);
                    break;
                }
                GameCanvas.drawMirrored(graphics, image(74), waiterX + 2, waiterY - 13, 20);
                graphics.drawImage(image(rightImage), waiterX + 10, waiterY - 10, 33);
                break;
            case 2:
                drawFrame(image(71), waiterX, waiterY, frame, 4, 17, true, graphics);
                if (leftImage == -1) {
                    drawFrame(image(76), waiterX, waiterY - 10, frame, 4, 17, true, graphics);
                } else {
                    graphics.drawImage(image(74), waiterX - 2, waiterY - 13, 24);
                    graphics.drawImage(image(leftImage), waiterX - 10, waiterY - 10, 33);
                }
                graphics.drawImage(image(66), waiterX, waiterY, 33);
                if (rightImage == -1) {
                    GameCanvas.drawFrameMirrored(image(76), waiterX, waiterY - 10, frame, 4, 17, true, graphics);
                    break;
                }
                GameCanvas.drawMirrored(graphics, image(74), waiterX + 2, waiterY - 13, 20);
                graphics.drawImage(image(rightImage), waiterX + 10, waiterY - 10, 33);
                break;
            // Moving up shows the waiter's back, so the hands swap sides and the body is drawn
            // last, over the arms.
            case 3:
                drawFrame(image(72), waiterX, waiterY, frame, 4, 17, true, graphics);
                if (rightImage == -1) {
                    drawFrame(image(75), waiterX - 2, waiterY - 10, frame, 4, 24, true, graphics);
                } else {
                    graphics.drawImage(image(74), waiterX - 2, waiterY - 13, 24);
                    graphics.drawImage(image(rightImage), waiterX - 10, waiterY - 10, 33);
                }
                if (leftImage == -1) {
                    GameCanvas.drawFrameMirrored(image(75), waiterX + 4, waiterY - 10, frame, 4, 20, true, graphics);
                } else {
                    GameCanvas.drawMirrored(graphics, image(74), waiterX + 4, waiterY - 13, 20);
                    graphics.drawImage(image(leftImage), waiterX + 10, waiterY - 10, 33);
                }
                graphics.drawImage(image(67), waiterX, waiterY, 33);
                break;
            case 4:
                GameCanvas.drawFrameMirrored(image(71), waiterX, waiterY, frame, 4, 17, true, graphics);
                if (rightImage == -1) {
                    GameCanvas.drawFrameMirrored(image(77), waiterX, waiterY - 10, frame, 4, 17, true, graphics);
                } else {
                    GameCanvas.drawMirrored(graphics, image(74), waiterX + 2, waiterY - 13, 20);
                    graphics.drawImage(image(rightImage), waiterX + 10, waiterY - 10, 33);
                }
                GameCanvas.drawMirrored(graphics, image(66), waiterX, waiterY, 33);
                if (leftImage == -1) {
                    drawFrame(image(77), waiterX, waiterY - 10, frame, 4, 17, true, graphics);
                    break;
                }
                graphics.drawImage(image(74), waiterX - 2, waiterY - 13, 24);
                graphics.drawImage(image(leftImage), waiterX - 10, waiterY - 10, 33);
                break;
            default:
                break;
        }
        // The badges are small white boxes with a black outline above each hand.
        if (leftTableKey != 0) {
            graphics.setColor(16777215);
            graphics.fillRect(waiterX - 10 - 4, waiterY - 10 - 20 - 5, 8, 10);
            graphics.setColor(0);
            graphics.drawRect(waiterX - 10 - 4, waiterY - 10 - 20 - 5, 8, 10);
            drawNumber(Integer.toString(leftTableKey), waiterX - 10 - 1, waiterY - 10 - 20 - 1, graphics);
        }
        if (rightTableKey != 0) {
            graphics.setColor(16777215);
            graphics.fillRect(waiterX + 10 - 4, waiterY - 10 - 20 - 5, 8, 10);
            graphics.setColor(0);
            graphics.drawRect(waiterX + 10 - 4, waiterY - 10 - 20 - 5, 8, 10);
            drawNumber(Integer.toString(rightTableKey), waiterX + 10 - 1, waiterY - 10 - 20 - 1, graphics);
        }
    }

    /**
     * Ends a cursor move. When the last press of key 5 or 2 hit the queue end (atEdge) and was not
     * held down (repeatCount at most 1), releasing wraps the cursor to the other end and a picked
     * selection follows it. repeatCount resets on every release, and any exception is ignored.
     */
    public static final void keyReleased(int key) {
        try {
            if (repeatCount <= 1 && atEdge) {
                if (key == 5) {
                    cursorGroup = 0;
                    if (pickedGroup != -1) {
                        pickedGroup = 0;
                    }
                } else if (key == 2) {
                    cursorGroup = queue.count - 1;
                    if (cursorGroup >= maxQueue) {
                        cursorGroup = maxQueue - 1;
                    }
                    if (pickedGroup != -1) {
                        pickedGroup = cursorGroup;
                    }
                }
            }
            repeatCount = 0;
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Handles one key during a round and returns the next screen code: 13 after the menu command
     * pauses, 15 after # or *, 20 for key 8 while an endless stage-up waits, else 2. Keys 2 and 5
     * move the queue cursor and 8 picks or drops the group under it. The digit keys '0' to '3'
     * (codes 48 to 51) queue walks to counters, and '4' to '9' act on tables 0 to 5.
     */
    public static final byte keyPressed(int key, Command command) {
        if (command == GameCanvas.menuCommand) {
            pauseRequested = true;
            resumePending = true;
            GameCanvas.pauseMenu.selectedIndex = 0;
            Music.stop();
            return 13;
        }
        if (resumePending) {
            resumePending = false;
            bannerTimer = 2200;
        }
        // Repeated means the same key within 1000 ms of the previous press.
        boolean repeated = lastKey == key && System.currentTimeMillis() - lastKeyTime <= 1000L;
        idleTime = 0;
        // Any other key closes an open serve window at once, so only a quick repeat can serve
        // again.
        if (!repeated && serveWindow > 0) {
            serveWindow = 0;
            tables[servingTable].endServe();
            servingTable = -1;
        }
        // During the tutorial only the keys the current step asks for are accepted.
        if (tutorialStep != 0) {
            // While a route is still being walked, every key is ignored.
            if (pathHead != pathTail) {
                return 2;
            }
            // In stage 1, step 2 ignores keys while its timed message is still running.
            if (tutorialStage == 1 && tutorialStep == 2 && messageTimer >= 0) {
                return 2;
            }
            // Step 15 accepts only the key of tutorialTable, 4 for table 0 and 5 for table 1.
            if (tutorialStep == 15) {
                if (tutorialTable == 0 && key != 52) {
                    return 2;
                }
                if (tutorialTable == 1 && key != 53) {
                    return 2;
                }
            } else if (tutorialStep != 7 && tutorialStep != 9) {
                // Step 8 accepts only the key of the table a helper targets: key 4 for cell 8, key
                // 5 for cell 9. Helper 0 is checked first.
                if (tutorialStep == 8) {
                    if (helpers[0].target != -1) {
                        if ((key != 52 || helpers[0].target != 8) && (key != 53 || helpers[0].target != 9)) {
                            return 2;
                        }
                    } else if (helpers[1].target != -1 && (key != 52 || helpers[1].target != 8)
                            && (key != 53 || helpers[1].target != 9)) {
                        return 2;
                    }
                } else if (tutorialStep == 10) {
                    // Step 10 accepts only the key of the other table when table 0 or 1 has status
                    // 5, and step 12 does the same for status 7.
                    if (tables[0].status == 5) {
                        if (key != 53) {
                            return 2;
                        }
                    } else if (tables[1].status == 5 && key != 52) {
                        return 2;
                    }
                } else if (tutorialStep == 12) {
                    if (tables[0].status == 7) {
                        if (key != 53) {
                            return 2;
                        }
                    } else if (tables[1].status == 7 && key != 52) {
                        return 2;
                    }
                }
            } else if (key != 52 && key != 53) {
                // Steps 7 and 9 accept keys 4 and 5 only.
                return 2;
            }
        }
        switch (key) {
            // Moves the cursor toward the queue front. With no cursor it starts on the last
            // visible group; at index 0 it stays put and sets atEdge for keyReleased.
            case 2:
                if (cursorGroup == -1) {
                    cursorGroup = queue.count - 1;
                    if (cursorGroup >= maxQueue) {
                        cursorGroup = maxQueue - 1;
                    }
                } else if (cursorGroup > 0) {
                    cursorGroup--;
                    atEdge = false;
                } else {
                    atEdge = true;
                }
                if (pickedGroup != -1) {
                    pickedGroup = cursorGroup;
                }
                if (repeated) {
                    repeatCount++;
                }
                break;
            // Moves the cursor toward the queue back, no further than the last visible group; with
            // no cursor it starts at 0 if the queue is not empty.
            case 5:
                if (cursorGroup == -1) {
                    if (queue.count > 0) {
                        cursorGroup = 0;
                    }
                } else if (cursorGroup < queue.count - 1 && cursorGroup < maxQueue - 1) {
                    cursorGroup++;
                    atEdge = false;
                } else {
                    atEdge = true;
                }
                if (pickedGroup != -1) {
                    pickedGroup = cursorGroup;
                }
                if (repeated) {
                    repeatCount++;
                }
                break;
            // Toggles the pick: pressing on the picked group drops it, otherwise the cursor group
            // becomes picked and, during a message, the tutorial advances.
            case 8:
                // While an endless stage-up waits, key 8 returns 20 instead of picking.
                if (endless && stageUps > 0) {
                    return 20;
                }
                if (pickedGroup == cursorGroup) {
                    pickedGroup = -1;
                    break;
                }
                pickedGroup = cursorGroup;
                if (messageTimer != 0) {
                    tutorial((byte) 1, (byte) 15, (byte) 1);
                }
                break;
            // These two only act when TextRenderer.extended. # sets the score to the target and *
            // sets it to 0, each finishing the round as passed.
            case 35:
                if (!TextRenderer.extended) {
                    break;
                }
                score = targetScore;
                finish(true);
                return 15;
            case 42:
                if (!TextRenderer.extended) {
                    break;
                }
                score = 0;
                finish(true);
                return 15;
            // Key 0 needs the extra upgrade, no picked group and busy off.
            case 48:
                if (pickedGroup == -1 && extraLevel != 0 && !busy) {
                    queueAction(key, repeated);
                }
                break;
            // Keys 1 to 3 are ignored while a group is picked, since they only queue walks.
            case 49:
            case 50:
            case 51:
                if (pickedGroup != -1) {
                    break;
                }
                queueAction(key, repeated);
                break;
            // Table 0 ignores the key when it is in state 7, and in tutorial step 1 when a group
            // is picked but the tutorial points at table 1. With no pick and no serve window it
            // queues a walk; otherwise useTable seats or serves.
            case 52:
                if (tutorialStep == 1 && tutorialTable != 0 && pickedGroup != -1 || tables[0].state == 7) {
                    break;
                }
                if (pickedGroup == -1 && serveWindow <= 0) {
                    queueAction(key, repeated);
                    break;
                }
                useTable(0, repeated);
                break;
            case 53:
                if (tutorialStep == 1 && tutorialTable != 1 && pickedGroup != -1 || tables[1].state == 7) {
                    break;
                }
                if (pickedGroup == -1 && serveWindow <= 0) {
                    queueAction(key, repeated);
                    break;
                }
                useTable(1, repeated);
                break;
            case 54:
                if (tables[2].state != 7) {
                    if (pickedGroup == -1 && serveWindow <= 0) {
                        queueAction(key, repeated);
                        break;
                    }
                    useTable(2, repeated);
                }
                break;
            case 55:
                if (tables[3].state != 7) {
                    if (pickedGroup == -1 && serveWindow <= 0) {
                        queueAction(key, repeated);
                        break;
                    }
                    useTable(3, repeated);
                }
                break;
            case 56:
                if (tables[4].state != 7) {
                    if (pickedGroup == -1 && serveWindow <= 0) {
                        queueAction(key, repeated);
                        break;
                    }
                    useTable(4, repeated);
                }
                break;
            case 57:
                if (tables[5].state != 7) {
                    if (pickedGroup == -1 && serveWindow <= 0) {
                        queueAction(key, repeated);
                        break;
                    }
                    useTable(5, repeated);
                }
                break;
            default:
                break;
        }
        // After a repeated key 3, the next press of 3 does not count as repeated, so a third press
        // starts over at counter 3.
        if (repeated && key == 51) {
            lastKey = -1;
        } else {
            lastKey = key;
        }
        lastKeyTime = System.currentTimeMillis();
        return 2;
    }

    /**
     * Appends a walk target for key to the actions ring; when the ring is full the press is
     * dropped. Key 0 goes to counter 4, 1 to counter 0, 2 to counter 2 if upgraded, and 3 to
     * counter 3, or to counter 1 when repeated with trays. Keys 4 to 9 go to tableCell(0 to 5).
     * The target cell gets an 800 ms mark.
     */
    public static final void queueAction(int key, boolean repeated) {
        int next;
        // Keeping one slot free lets actionHead == actionTail mean empty.
        if ((next = actionTail + 1) >= actions.length) {
            next = 0;
        }
        byte target = -2;
        if (next != actionHead) {
            // A pending tray pickup turns into an immediate -2 ahead of any key but 3, and its
            // timer is cleared. The ring is checked again afterwards because the marker may have
            // used the last free slot.
            if (pickupDelay != 0 && key != 51) {
                actions[actionTail] = -2;
                actionTail = (byte) next;
                next++;
                if (next >= actions.length) {
                    next = 0;
                }
            }
            pickupDelay = 0;
            if (next == actionHead) {
                return;
            }
            switch (key) {
                case 48:
                    target = counters[4].cell;
                    break;
                case 49:
                    target = counters[0].cell;
                    break;
                case 50:
                    if (counterLevel > 0) {
                        target = counters[2].cell;
                    }
                    break;
                case 51:
                    // The repeated key 3 with trays takes back the mark left on counter 3 by the
                    // first press and targets counter 1 instead.
                    if (repeated && trayLevel > 0) {
                        markCounts[counters[3].cell]--;
                        if (markCounts[counters[3].cell] <= 0) {
                            markCounts[counters[3].cell] = 0;
                            markTimers[counters[3].cell] = 0;
                        }
                        target = counters[1].cell;
                        break;
                    }
                    // A first key 3 targets counter 3. With trays it starts the 1000 ms
                    // pickupDelay, after which update queues the return to the pass.
                    target = counters[3].cell;
                    if (trayLevel != 0) {
                        pickupDelay = 1000;
                    }
                    break;
                case 52:
                    target = tableCell(0);
                    break;
                case 53:
                    target = tableCell(1);
                    break;
                case 54:
                    target = tableCell(2);
                    break;
                case 55:
                    target = tableCell(3);
                    break;
                case 56:
                    target = tableCell(4);
                    break;
                case 57:
                    target = tableCell(5);
                    break;
                default:
                    break;
            }
            // Key 2 without the counter upgrade leaves the target at -2, so nothing is queued.
            if (target != -2) {
                // The count stays at most 1 here, while paintMarks could draw two.
                if (markCounts[target] < 1) {
                    markCounts[target]++;
                }
                markTimers[target] = 800;
                actions[actionTail] = target;
                actionTail = (byte) next;
            }
        }
    }

    /**
     * Starts the next queued action. With none, it only returns the waiter to a standing pose.
     * Otherwise it clears busy and Defender.effectLevel and plans the route with walkTo.
     * moveWaiter calls it whenever the path is empty, so it runs on every idle frame.
     */
    public static final void nextAction() {
        if (actionHead == actionTail) {
            waiterDir = 0;
            walkTick = 0;
            return;
        }
        busy = false;
        Defender.effectLevel = 0;
        walkTo(actions[actionHead]);
        actionHead++;
        if (actionHead >= actions.length) {
            actionHead = 0;
        }
    }

    /**
     * Classifies destinationCell's x by column, which hasTable pairs with a row to find the table
     * beside that aisle. Narrow layout: left of aisle 0 is column 0, left of aisle 1 is column 1,
     * otherwise 2. Wide layout: between aisles 0 and 1 is 0, otherwise left of aisle 2 is 1, and
     * anywhere else is -1, for which hasTable returns false.
     */
    public static final int aisleFor(int cell) {
        int aisle;
        if (altLayout) {
            if (cells[destinationCell][0] > aisleX[0] && cells[destinationCell][0] < aisleX[1]) {
                aisle = 0;
            } else if (cells[destinationCell][0] < aisleX[2]) {
                aisle = 1;
            } else {
                aisle = -1;
            }
        } else if (cells[destinationCell][0] < aisleX[0]) {
            aisle = 0;
        } else if (cells[destinationCell][0] < aisleX[1]) {
            aisle = 1;
        } else {
            aisle = 2;
        }
        return aisle;
    }

    /**
     * True when a table sits on cell 8 + aisle + 3 * row and is in state 0. Row 0 is the back row
     * (cells 8 to 10) and row 1 the front row (11 to 13). Example: aisle 2, row 1 checks cell 13.
     */
    public static final boolean hasTable(int aisle, int row) {
        if (aisle == -1) {
            return false;
        }
        int index;
        if ((index = tableIndex((byte) (8 + aisle + 3 * row))) == -1) {
            return false;
        }
        if (tables[index].state == 0) {
            return true;
        }
        return false;
    }

    // Builds the waiter's path to a cell, detouring through the nearest aisle when rows differ.
    public static final void walkTo(int target) {
        // -2 becomes a walk to cell 7 followed by the -2 delivery marker.
        if (target == -2) {
            addPath(new int[]{7, -2});
            return;
        }
        // Same y as where the current route ends: a straight walk, then the -1 act marker.
        if (cells[target][1] == cells[destinationCell][1]) {
            addPath(new int[]{target, -1});
            return;
        }
        // Picks the aisle with the shortest horizontal detour. Example, narrow layout at width
        // 176: from x 31 to x 147 both aisles (60 and 118) cost 116, and the strict < keeps aisle
        // 0.
        int bestDistance = GameCanvas.screenWidth;
        int bestAisle = 0;
        for (int i = 0; i < aisleX.length; i++) {
            int distance;
            if ((distance = GameCanvas.absoluteValue(cells[destinationCell][0] - aisleX[i])
                    + GameCanvas.absoluteValue(aisleX[i] - cells[target][0])) < bestDistance) {
                bestDistance = distance;
                bestAisle = i;
            }
        }
        // Aisle steps are numbered past the last cell so that moveWaiter can tell them apart.
        int aisleCell = bestAisle + cells.length;
        // The route starts at or above the back table row (cells 0 to 10); a target also up there
        // is walked directly.
        if (destinationCell <= 10) {
            if (target <= 10) {
                addPath(new int[]{target, -1});
                return;
            }
            // Target is in the front table row (cells 11 to 13). The aisle detour is added only
            // when hasTable finds a back-row table beside the aisle.
            if (target > 10 && target <= 13) {
                int aisle = aisleFor(destinationCell);
                if (hasTable(aisle, 0)) {
                    addPath(new int[]{aisleCell, target, -1});
                    return;
                }
                addPath(new int[]{target, -1});
                return;
            }
            // Target is below the tables: the walk goes via cell 14, adding the aisle first unless
            // neither place beside it has a table.
            int aisle = aisleFor(destinationCell);
            if (!hasTable(aisle, 0) && !hasTable(aisle, 1)) {
                addPath(new int[]{14, target, -1});
                return;
            }
            addPath(new int[]{aisleCell, 14, target, -1});
            return;
        }
        // From the front table row, upward moves get the aisle detour under the same hasTable
        // test. Moves down to cell 14 and beyond always take the aisle.
        if (destinationCell > 10 && destinationCell <= 13) {
            if (target <= 10) {
                // Going up from the front row, the aisle detour is added only when hasTable finds
                // a back-row table in the start's column.
                int aisle = aisleFor(destinationCell);
                if (hasTable(aisle, 0)) {
                    addPath(new int[]{aisleCell, target, -1});
                    return;
                }
                addPath(new int[]{target, -1});
                return;
            }
            if (target > 10 && target <= 13) {
                addPath(new int[]{target, -1});
                return;
            }
            addPath(new int[]{aisleCell, 14, target, -1});
            return;
        }
        // From cell 15, the narrow layout goes through cell 14 and the aisle unless neither
        // place it checks has a table. The wide layout walks straight.
        if (destinationCell == 15) {
            // The wide layout has an aisle left of the first column, so from cell 15 it walks
            // straight.
            if (altLayout) {
                addPath(new int[]{target, -1});
                return;
            }
            if (target <= 10) {
                if (!hasTable(0, 0) && !hasTable(0, 1)) {
                    addPath(new int[]{target, -1});
                    return;
                }
                addPath(new int[]{14, aisleCell, target, -1});
                return;
            }
            if (hasTable(0, 1)) {
                addPath(new int[]{14, aisleCell, target, -1});
                return;
            }
            addPath(new int[]{target, -1});
        }
    }

    /**
     * Adds a whole route or nothing. It first checks that every step fits while leaving the ring's
     * free slot, then records the last real step (the one before the marker) as destinationCell
     * and pushes each step. Example: {aisleCell, 14, target, -1} sets destinationCell to target.
     */
    public static final void addPath(int[] steps) {
        int tail = pathTail;
        for (int i = 0; i < steps.length; i++) {
            tail++;
            if (tail >= path.length) {
                tail = 0;
            }
            if (tail == pathHead) {
                return;
            }
        }
        destinationCell = (byte) steps[steps.length - 2];
        for (int i = 0; i < steps.length; i++) {
            pushPath(steps[i]);
        }
    }

    /**
     * Turns wall-clock time into update's delta and passes update's result on. Gaps over 1500 ms
     * are replaced by 1 ms, so a long stall does not advance every timer at once.
     */
    public static final byte tick() {
        if (lastTick == -1L) {
            lastTick = System.currentTimeMillis();
        }
        long now;
        int elapsed;
        // Adding 1 gives the first frame after a reset (lastTick -1) a delta of about 1 ms.
        if ((elapsed = (int) ((now = System.currentTimeMillis() + 1L) - lastTick)) > 1500) {
            elapsed = 1;
        }
        byte result = update(elapsed);
        lastTick = now;
        return result;
    }

    /**
     * Advances the round by delta ms and returns 13 while a pause is requested, 15 when the round
     * ends, else 2. Steps run in order: pause, banner, end-of-round checks, tutorial timer,
     * waiter, tables and cooking, popups and marks, tray pickup, animation timers, helpers and
     * counters, the shared effect timer, arrivals, serve window, then queue patience.
     */
    public static final byte update(int delta) {
        if (pauseRequested) {
            Music.stop();
            GameCanvas.pauseMenu.selectedIndex = 0;
            return 13;
        }
        if (resumePending) {
            resumePending = false;
            bannerTimer = 2200;
        }
        if (bannerTimer > 0) {
            bannerTimer -= delta;
        }
        // An endless round ends once the lives run out.
        if (endless) {
            if (lives == 0) {
                finish(true);
                return 15;
            }
        } else if (waveDone) {
            // Level mode, after all arrivals: finished needs an empty queue, empty hands, no
            // seated group and every table at status 0. timedOut needs an empty queue, no seated
            // group and 10000 ms of idleTime. Either ends the round only while no message shows,
            // and the round passes if score reached targetScore.
            int finished = 1;
            int timedOut = 1;
            if (queue.count > 0) {
                finished = 0;
                timedOut = 0;
            } else {
                idleTime += delta;
            }
            if (finished != 0) {
                for (int i = 0; i < hands.length; i++) {
                    if (hands[i] != 0) {
                        finished = 0;
                        break;
                    }
                }
            }
            if (finished != 0 || timedOut != 0) {
                for (int i = 0; i < tables.length; i++) {
                    if (tables[i].group != null) {
                        timedOut = 0;
                        finished = 0;
                        idleTime = 0;
                        break;
                    }
                    if (tables[i].status != 0) {
                        finished = 0;
                    }
                }
            }
            if (finished != 0 && messageTimer == 0 || timedOut != 0 && idleTime >= 10000 && messageTimer == 0) {
                finish(score >= targetScore);
                return 15;
            }
        }
        // A timed message counting out moves the tutorial on. Stage 0 becomes stage 1, which
        // enqueues two groups of kind 3 (one member and two members) and shows step 0. In stage 1,
        // step 2 continues with tutorial step 2; any other step moves to stage 2. Later stages
        // just hide the message.
        if (messageTimer > 0) {
            messageTimer -= delta;
            if (messageTimer <= 0) {
                if (tutorialStage == 0) {
                    tutorialStage = 1;
                    Soldier first;
                    setPhase(first = new Soldier((byte) 3, (byte) 1, new byte[]{1}), (byte) 0);
                    queue.add(first);
                    Soldier second;
                    setPhase(second = new Soldier((byte) 3, (byte) 2, new byte[]{1, 1}), (byte) 0);
                    queue.add(second);
                    cursorGroup = 0;
                    tutorial((byte) 0, (byte) 0, (byte) 1);
                    messageTimer = -1;
                } else if (tutorialStage == 1) {
                    if (tutorialStep == 2) {
                        tutorial((byte) 2, (byte) 15, (byte) 1);
                        messageTimer = -1;
                    } else {
                        tutorialStage = 2;
                        tutorial((byte) 0, (byte) 0, (byte) 0);
                    }
                } else {
                    messageTimer = 0;
                }
            }
        }
        clock += delta;
        moveWaiter(delta);
        for (int i = 0; i < tableSlots; i++) {
            // Tutorial steps hold timers so nothing runs out while the player reads. Step 3 keeps
            // tutorialTable's timer at 2000 and step 4 keeps every other table's. Step 5 pins
            // every running cook timer at 5000. Steps 9 and 10 keep tables 0 and 1 from dropping
            // below 1000.
            if (tutorialStep != 0) {
                if (tutorialStep == 3) {
                    if (i == tutorialTable) {
                        tables[i].timer = 2000;
                    }
                } else if (tutorialStep == 4) {
                    if (i != tutorialTable) {
                        tables[i].timer = 2000;
                    }
                } else if (tutorialStep == 5) {
                    if (cookTimers[i] != 0) {
                        cookTimers[i] = 5000;
                    }
                } else if (tutorialStep == 9 || tutorialStep == 10) {
                    if (tables[0].timer < 1000) {
                        tables[0].timer = 2000;
                    }
                    if (tables[1].timer < 1000) {
                        tables[1].timer = 2000;
                    }
                }
            }
            tables[i].update(delta);
            // A cooked meal queues its table's cell in readyMeals.
            if (cookTimers[i] != 0) {
                if (delta >= cookTimers[i]) {
                    cookTimers[i] = 0;
                    readyMeals.add(new Integer(tables[i].cell));
                } else {
                    cookTimers[i] -= delta;
                }
            }
        }
        // popupTimers[cell][0] counts down from 1000 and rests at -1, which paint treats as hidden.
        for (int i = 0; i < popupTimers.length; i++) {
            if (popupTimers[i][0] > 0) {
                if (delta >= popupTimers[i][0]) {
                    popupTimers[i][0] = -1;
                } else {
                    popupTimers[i][0] -= delta;
                }
            }
        }
        // Counting marks stop at -1, not 0, so paintMarks keeps drawing them until their count is
        // cleared.
        for (int i = 0; i < markTimers.length; i++) {
            if (markTimers[i] != 0 && markTimers[i] != -1) {
                if (delta >= markTimers[i]) {
                    markTimers[i] = -1;
                } else {
                    markTimers[i] -= delta;
                }
            }
        }
        // When the tray delay runs out, a -2 return marker is queued; if the ring is full, the
        // marker is tried again 5 ms later.
        if (pickupDelay != 0) {
            if (delta >= pickupDelay) {
                pickupDelay = 0;
                int next;
                if ((next = actionTail + 1) >= actions.length) {
                    next = 0;
                }
                if (next == actionHead) {
                    pickupDelay = 5;
                } else {
                    actions[actionTail] = -2;
                    actionTail = (byte) next;
                }
            } else {
                pickupDelay -= delta;
            }
        }
        if (serveAnimTimer != 0) {
            if (delta > serveAnimTimer) {
                serveAnimTimer = 0;
            } else {
                serveAnimTimer -= delta;
            }
        }
        if (trayTimer != 0) {
            if (delta > trayTimer) {
                trayTimer = 0;
            } else {
                trayTimer -= delta;
            }
        }
        for (int i = 0; i < helperCount; i++) {
            helpers[i].update(delta);
        }
        for (int i = 0; i < counters.length; i++) {
            counters[i].update(delta);
        }
        // When the shared effect timer runs out, effectLevel is set from GameData.effectTable at
        // extraLevel * 3 + 1.
        if (Defender.effectTimer != 0) {
            Defender.effectTimer -= delta;
            if (Defender.effectTimer <= 0) {
                Defender.effectTimer = 0;
                Defender.effectLevel = GameData.effectTable[extraLevel * 3 + 1];
            }
        }
        if (endless) {
            // Endless groups spawn at fixed intervals from the current levelConfig row.
            if (spawnTimer <= 0) {
                spawnTimer = GameData.levelConfig[GameCanvas.difficulty][GameCanvas.currentLevel - 1][1];
                spawnGroup();
            } else {
                spawnTimer -= delta;
            }
        } else if (waveIndex < waveDelays.length) {
            // Example: delays 3000 and 2000 bring the first group at 3000 ms and the second 2000
            // ms after that.
            waveDelays[waveIndex] -= delta;
            if (waveDelays[waveIndex] <= 0) {
                spawnGroup();
            }
        } else if (messageTimer == 0) {
            // Reached only in level mode once every delay has run out, and only with no message
            // showing.
            waveDone = true;
        }
        // The serve window closes by itself after its 1000 ms.
        if (serveWindow > 0) {
            if (delta >= serveWindow) {
                serveWindow = 0;
                tables[servingTable].endServe();
                servingTable = -1;
            } else {
                serveWindow -= delta;
            }
        }
        int decay;
        // Patience time drops by delta scaled by patienceRates[patienceLevel] percent, and by at
        // least 1. Example: a rate of 50 with delta 50 gives 25; a rate of 1 gives 0, which is
        // raised to 1.
        if ((decay = delta * GameData.patienceRates[patienceLevel] / 100) == 0) {
            decay = 1;
        }
        for (int i = 0; i < queue.count && i < maxQueue; i++) {
            Soldier group;
            if ((group = (Soldier) queue.get(i)).timer != 0) {
                group.timer -= decay;
                // A timer landing exactly on 0 is set to -1, because 0 means the timer is not
                // running.
                if (group.timer == 0) {
                    group.timer = -1;
                }
            }
            if (groupBlink[i] > 0) {
                if (groupBlink[i] <= delta) {
                    groupBlink[i] = 0;
                } else {
                    groupBlink[i] -= delta;
                }
            }
            // A group down to its last patience point blinks every 500 ms.
            if (group.patience == 1 && groupBlink[i] == 0) {
                groupBlink[i] = 500;
                blinkKind = 2;
            }
            // Each expired tick costs one patience point, unless patience is frozen or the group
            // is the picked one on its last point, and restarts the tick from column 8.
            if (group.timer < 0) {
                if (!patienceFrozen && (group.patience != 1 || i != pickedGroup)) {
                    group.losePatience(1);
                }
                groupBlink[i] = 500;
                blinkKind = 2;
                group.timer = groupTypes[group.kind][8];
            }
            // A picked group is never removed here, even at 0 patience.
            if (group.patience <= 0 && pickedGroup != i) {
                groupLeaves(i);
            }
        }
        return 2;
    }

    /**
     * Removes queue entry index once its patience is gone. It takes the penalty, costs a life in
     * endless mode, and shows the penalty as a popup on the slot's cell 16 + index. Example: kind
     * 0 costs 4000; kind 1 has -1 in column 5, so on level 15 it costs penalties[1], 500. addScore
     * keeps the score from going below 0.
     */
    public static final void groupLeaves(int index) {
        int penalty;
        if (groupTypes[((Soldier) queue.get(index)).kind][5] == -1) {
            penalty = -penalties[(GameCanvas.currentLevel - 1) / 10];
        } else {
            penalty = -groupTypes[((Soldier) queue.get(index)).kind][5];
        }
        addScore(penalty);
        if (endless) {
            loseLife();
        }
        // If the picked group is later in the queue, pickedGroup and cursorGroup both move down
        // one to follow the shift.
        if (pickedGroup == index) {
            pickedGroup = -1;
        } else if (pickedGroup > index) {
            pickedGroup--;
            cursorGroup--;
        }
        groupBlink[index] = 0;
        queue.removeAt(index);
        // A cursor left past the end becomes -1 rather than jumping to the new last group.
        if (cursorGroup >= queue.count) {
            cursorGroup = -1;
        }
        popup((byte) (16 + index), Integer.toString(penalty), "", (byte) 1);
        System.gc();
    }

    // Walks the waiter along the queued path; -2 ends at the pass, -1 acts on the reached cell.
    public static final void moveWaiter(int delta) {
        if (pathHead != pathTail) {
            // The distance for this update in pixels. Example: walkSpeed 12 and delta 50 give 600
            // * 32 / 100 = 192, shifted back to 6 pixels.
            int step = (walkSpeed * delta << 5) / 100 >> 5;
            do {
                byte next;
                if ((next = path[pathHead]) == -2) {
                    waiterDir = 0;
                    walkTick = 0;
                    int delivered = 0;
                    // Items 0 and 1 stay in the hand; every other item is handed over here. An
                    // item 3 also starts the cooking timer of the table in its handTargets entry, so
                    // that target must be a table cell.
                    for (int i = 0; i < 2; i++) {
                        if (hands[i] != 1 && hands[i] != 0) {
                            if (hands[i] == 3) {
                                startCooking(handTargets[i]);
                            }
                            dropHand(i);
                            delivered = 1;
                            if (messageTimer != 0) {
                                tutorial((byte) 12, (byte) 0, (byte) 1);
                            }
                        }
                    }
                    if (delivered != 0) {
                        nextServeAnim();
                    }
                    // Takes back the mark counter 3 got when the trip was queued, since this -2
                    // step finishes that trip.
                    markCounts[counters[3].cell]--;
                    if (markCounts[counters[3].cell] <= 0) {
                        markCounts[counters[3].cell] = 0;
                        markTimers[counters[3].cell] = 0;
                    }
                    // The marker is removed before nextAction so the next route starts from an
                    // empty ring.
                    popPath();
                    nextAction();
                } else {
                    if (next == -1) {
                        waiterDir = 0;
                        walkTick = 0;
                        // The -1 marker acts on the first object found on waiterCell, searching
                        // tables, then helpers, then counters.
                        int found = 0;
                        int i = 0;
                        while (i < tables.length) {
                            if (tables[i].cell != waiterCell) {
                                i++;
                                continue;
                            }
                            // arrive returning false cancels everything queued: all marks, helper
                            // redirects, the tray timer, the route and the actions. The waiter
                            // stops where he is.
                            if (!tables[i].arrive()) {
                                for (int j = 0; j < markTimers.length; j++) {
                                    markTimers[j] = 0;
                                    markCounts[j] = 0;
                                }
                                for (int j = 0; j < tableHelped.length; j++) {
                                    tableHelped[j] = false;
                                }
                                pickupDelay = 0;
                                pathHead = pathTail;
                                actionTail = actionHead;
                                return;
                            }
                            found = 1;
                            break;
                        }
                        if (found == 0) {
                            for (int j = 0; j < helpers.length; j++) {
                                if (helpers[j].cell == waiterCell) {
                                    if (!helpers[j].arrive()) {
                                        for (int k = 0; k < markTimers.length; k++) {
                                            markTimers[k] = 0;
                                            markCounts[k] = 0;
                                        }
                                        for (int k = 0; k < tableHelped.length; k++) {
                                            tableHelped[k] = false;
                                        }
                                        pickupDelay = 0;
                                        pathHead = pathTail;
                                        actionTail = actionHead;
                                        return;
                                    }
                                    found = 1;
                                    break;
                                }
                            }
                        }
                        if (found == 0) {
                            for (int j = 0; j < counters.length; j++) {
                                if (counters[j].cell == waiterCell) {
                                    if (!counters[j].arrive()) {
                                        for (int k = 0; k < markTimers.length; k++) {
                                            markTimers[k] = 0;
                                            markCounts[k] = 0;
                                        }
                                        for (int k = 0; k < tableHelped.length; k++) {
                                            tableHelped[k] = false;
                                        }
                                        pickupDelay = 0;
                                        pathHead = pathTail;
                                        actionTail = actionHead;
                                        return;
                                    }
                                    found = 1;
                                    break;
                                }
                            }
                        }
                        // Counter 3's mark is settled at the -2 step instead of here.
                        if (found != 0) {
                            if (waiterCell != counters[3].cell) {
                                markCounts[waiterCell]--;
                                if (markCounts[waiterCell] <= 0) {
                                    markCounts[waiterCell] = 0;
                                    markTimers[waiterCell] = 0;
                                }
                            }
                            popPath();
                            nextAction();
                            return;
                        }
                        continue;
                    }
                    int dy;
                    int dx;
                    // An aisle step only moves along x to the aisle; y stays where it is.
                    if (next >= cells.length) {
                        dy = 0;
                        dx = aisleX[next - cells.length] - waiterX;
                    } else {
                        dx = cells[next][0] - waiterX;
                        dy = cells[next][1] - waiterY;
                        // Vertical leg first. With both offsets nonzero only dy is used in this
                        // pass, and the step is popped only once x also matches, so the next pass
                        // walks the horizontal leg.
                        if (dx != 0 && dy != 0) {
                            dx = 0;
                        }
                    }
                    // The direction follows the sign of the move; screen y grows downward, so dy >
                    // 0 is down.
                    if (dx > 0) {
                        waiterDir = 4;
                        walkTick += step;
                    } else if (dx < 0) {
                        waiterDir = 2;
                        walkTick += step;
                    } else if (dy > 0) {
                        waiterDir = 1;
                        walkTick += step;
                    } else if (dy < 0) {
                        waiterDir = 3;
                        walkTick += step;
                    }
                    // Enough distance reaches the target exactly, and the rest is carried into the
                    // next step of the route within the same update.
                    if (step >= GameCanvas.absoluteValue(dx) + GameCanvas.absoluteValue(dy)) {
                        waiterX += dx;
                        waiterY += dy;
                        waiterCell = path[pathHead];
                        step -= GameCanvas.absoluteValue(dx) + GameCanvas.absoluteValue(dy);
                        if (next >= cells.length || cells[next][0] - waiterX == 0) {
                            popPath();
                        }
                    } else {
                        // Not enough distance: move the whole amount toward the target and stop
                        // for this update.
                        if (dx < 0) {
                            waiterX -= step;
                        } else if (dx > 0) {
                            waiterX += step;
                        }
                        if (dy < 0) {
                            waiterY -= step;
                        } else if (dy > 0) {
                            waiterY += step;
                        }
                        step = 0;
                    }
                }
            } while (step > 0 && pathHead != pathTail);
            return;
        }
        // An empty route means the waiter is free, so the next queued action, if any, starts.
        nextAction();
    }

    /**
     * Puts item in the first free hand, left before right, with the cell it belongs to, and
     * returns false when both hands are full. Items 1 and 4 turn on highlights 0 and 7 while
     * carried.
     */
    public static final boolean take(byte item, byte target) {
        if (hands[0] != 0 && hands[1] != 0) {
            return false;
        }
        switch (item) {
            case 1:
                highlights[0] = true;
                break;
            case 4:
                highlights[7] = true;
                break;
            default:
                break;
        }
        if (hands[0] == 0) {
            hands[0] = item;
            handTargets[0] = target;
        } else if (hands[1] == 0) {
            hands[1] = item;
            handTargets[1] = target;
        }
        return true;
    }

    /**
     * Empties one hand and turns off the highlight its item turned on. For item 3 that is the
     * table highlight for handTargets, skipped when that cell belongs to no table.
     */
    public static final void dropHand(int hand) {
        switch (hands[hand]) {
            case 1:
                highlights[0] = false;
                break;
            case 3:
                if (tableIndex(handTargets[hand]) != -1) {
                    highlights[8 + tableIndex(handTargets[hand])] = false;
                }
                break;
            case 4:
                highlights[7] = false;
                break;
            default:
                break;
        }
        hands[hand] = 0;
        handTargets[hand] = -1;
    }

    /**
     * The cell must belong to a table; the cooking time comes from waitTimes[mealLevel].
     */
    public static final void startCooking(byte cell) {
        int index = tableIndex(cell);
        cookTimers[index] = GameData.waitTimes[mealLevel];
        // A group with a hint calls tutorial with step 5.
        if (tables[index].group.hint != 0) {
            tutorial((byte) 5, (byte) -1, tables[index].group.hint);
        }
    }

    /**
     * Appends one step, or drops it without notice when the ring is full; addPath avoids that by
     * checking for room first.
     */
    public static final void pushPath(int step) {
        int next;
        if ((next = pathTail + 1) == path.length) {
            next = 0;
        }
        if (next != pathHead) {
            path[pathTail] = (byte) step;
            pathTail = (byte) next;
        }
    }

    /**
     * Removes and returns the head step. Callers check pathHead != pathTail before calling.
     */
    public static final byte popPath() {
        byte step = path[pathHead];
        pathHead++;
        if (pathHead == path.length) {
            pathHead = 0;
        }
        return step;
    }

    /**
     * Score column for a phase of a group kind: phase 1 reads column 1, phase 5 column 2, and any
     * other phase gives 0.
     */
    public static final int groupScore(byte phase, byte kind) {
        switch (phase) {
            case 1:
                return groupTypes[kind][1];
            case 5:
                return groupTypes[kind][2];
            default:
                return 0;
        }
    }

    /**
     * Linear search for the table on cell; -1 when there is none.
     */
    public static final int tableIndex(byte cell) {
        int index = -1;
        for (int i = 0; i < tableSlots; i++) {
            if (cell == tables[i].cell) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Starting position for drawing size members on slots positions, which paint's offset then
     * wraps around. Returns -1 when size is larger than slots or outside 1 to 6. With 6 slots,
     * size 1 starts at 0, 2 or 3 at 5, 4 or 5 at 4, and 6 at 3.
     */
    public static final byte memberOffset(byte slots, byte size) {
        if (slots < size) {
            return -1;
        }
        switch (size) {
            case 1:
                return 0;
            case 2:
            case 3:
                return (byte) (slots - 1);
            case 4:
            case 5:
                return (byte) (slots - 2);
            case 6:
                return (byte) (slots - 3);
            default:
                return -1;
        }
    }

    public static final void unloadImage(int id, int variant) {
        Resources.unload(id, variant);
    }

    // The low 16 bits hold the image id, the high bits its variant.
    public static final Image image(int packed) {
        // Every call in this class passes an id below 65536, so the variant is 0: image(82) is
        // imageVariant(82, 0).
        return imageVariant(packed & 0xffff, packed >> 16);
    }

    public static final Image imageVariant(int id, int variant) {
        return Resources.getImage(id, variant);
    }

    /**
     * Releases archive 5 entry levelNumber, the one loadLevel read.
     */
    public static final void releaseLevel(int levelNumber) {
        Archive.release(5, 1 + (levelNumber - 1));
        System.gc();
    }

    /**
     * Releases the images of loadedTheme in variant 0, then marks no theme as loaded so the next
     * reset loads the images again.
     */
    public static final void unloadTheme() {
        if (loadedTheme == -1) {
            return;
        }
        switch (loadedTheme) {
            case 0:
                unloadImage(82, 0);
                unloadImage(83, 0);
                unloadImage(84, 0);
                unloadImage(105, 0);
                unloadImage(106, 0);
                unloadImage(8, 0);
                unloadImage(12, 0);
                unloadImage(13, 0);
                unloadImage(20, 0);
                unloadImage(40, 0);
                unloadImage(29, 0);
                unloadImage(36, 0);
                break;
            case 1:
                unloadImage(85, 0);
                unloadImage(86, 0);
                unloadImage(87, 0);
                unloadImage(107, 0);
                unloadImage(108, 0);
                unloadImage(9, 0);
                unloadImage(14, 0);
                unloadImage(15, 0);
                unloadImage(20, 0);
                unloadImage(40, 0);
                unloadImage(30, 0);
                unloadImage(37, 0);
                break;
            case 2:
                unloadImage(88, 0);
                unloadImage(89, 0);
                unloadImage(90, 0);
                unloadImage(109, 0);
                unloadImage(110, 0);
                unloadImage(10, 0);
                unloadImage(16, 0);
                unloadImage(17, 0);
                unloadImage(22, 0);
                unloadImage(41, 0);
                unloadImage(31, 0);
                unloadImage(38, 0);
                break;
            case 3:
                unloadImage(91, 0);
                unloadImage(92, 0);
                unloadImage(93, 0);
                unloadImage(111, 0);
                unloadImage(112, 0);
                unloadImage(11, 0);
                unloadImage(18, 0);
                unloadImage(19, 0);
                unloadImage(24, 0);
                unloadImage(42, 0);
                unloadImage(32, 0);
                unloadImage(39, 0);
                break;
            default:
                break;
        }
        System.gc();
        loadedTheme = -1;
    }

    public static final void unloadHeaderImage() {
        unloadImage(145, 0);
    }

    /**
     * Starts the title's music.
     */
    public static final void playMusic() {
        Music.play(131073);
    }

    // Draws one frame of a strip image; frames are stacked vertically when vertical is set.
    public static final void drawFrame(Image image, int x, int y, int frame, int frames, int anchor, boolean vertical,
            Graphics graphics) {
        int frameHeight;
        int frameWidth;
        if (vertical) {
            frameHeight = image.getHeight() / frames;
            frameWidth = image.getWidth();
        } else {
            frameHeight = image.getHeight();
            frameWidth = image.getWidth() / frames;
        }
        int drawX = x;
        int drawY = y;
        // Anchor bits as in the MIDP Graphics constants: RIGHT (8) or HCENTER (1) move x back by
        // the frame width or half of it, and BOTTOM (32) or VCENTER (2) do the same for y.
        if ((anchor & 8) == 8) {
            drawX -= frameWidth;
        } else if ((anchor & 1) == 1) {
            drawX -= frameWidth >> 1;
        }
        if ((anchor & 0x20) == 32) {
            drawY -= frameHeight;
        } else if ((anchor & 2) == 2) {
            drawY -= frameHeight >> 1;
        }
        // The clip covers one frame, and the whole strip is shifted so the wanted frame lands in
        // it. Example: a 30 pixel tall strip with 3 frames draws frame 2 with drawY moved up by
        // 20.
        graphics.setClip(drawX, drawY, frameWidth, frameHeight);
        if (vertical) {
            drawY -= frame * frameHeight;
        } else {
            drawX -= frame * frameWidth;
        }
        graphics.drawImage(image, drawX, drawY, 20);
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    public static final void drawNumber(String text, int x, int y, Graphics graphics) {
        int digitX = x;
        for (int i = 0; i < text.length(); i++) {
            // Only digit characters work, since Character.digit returns -1 for anything else. The
            // score qualifies because addScore never lets it go below 0.
            int digit = Character.digit(text.charAt(i), 10);
            drawFrame(image(129), digitX, y, digit, 10, 20, true, graphics);
            digitX += 4;
        }
    }

    /**
     * Saves results. In level mode the level gets its star once score reaches expertScore, a
     * higher score replaces the record, and improvedRecord tells whether the old record had
     * already reached expert. Endless mode keeps the best score for endlessSlot. Records are saved
     * through TextRenderer.saveRecords.
     */
    public static final void finish(boolean passed) {
        System.gc();
        if (!endless) {
            // Kept before the record can be overwritten below.
            previousBest = GameCanvas.levelRecords[GameCanvas.currentLevel - 1];
            if (score >= expertScore) {
                GameCanvas.levelStarred[GameCanvas.currentLevel - 1] = true;
            }
            if (score > GameCanvas.levelRecords[GameCanvas.currentLevel - 1]) {
                if (GameCanvas.levelRecords[GameCanvas.currentLevel - 1] >= expertScore) {
                    GameCanvas.improvedRecord = true;
                } else {
                    GameCanvas.improvedRecord = false;
                }
                GameCanvas.levelRecords[GameCanvas.currentLevel - 1] = score;
            }
            TextRenderer.saveRecords();
            return;
        }
        if (score >= GameCanvas.endlessRecords[GameCanvas.endlessSlot]) {
            GameCanvas.endlessRecords[GameCanvas.endlessSlot] = score;
            TextRenderer.saveRecords();
        }
    }

    /**
     * Adds amount, keeping the total at 0 or more, then updates barFill. In endless mode, reaching
     * targetScore advances one stage: currentLevel goes up to at most 9, stage grows by 1, and
     * targetScore grows by the new level's goal. At most one stage is gained per call.
     */
    public static final void addScore(int amount) {
        if (score + amount < 0) {
            score = 0;
        } else {
            score += amount;
        }
        if (endless && score >= targetScore) {
            if (GameCanvas.currentLevel < 9) {
                GameCanvas.currentLevel++;
            }
            GameCanvas.stage++;
            targetScore += GameData.levelConfig[GameCanvas.difficulty][GameCanvas.currentLevel - 1][0];
            barMax = targetScore - scoreBase;
            if (!noStageBonus) {
                stageUps++;
            }
        }
        // Example: score 30 with scoreBase 0 and barMax 60 gives 30 * 33 / 60 = 16 pixels.
        barFill = (score - scoreBase) * 33 / barMax;
        if (barFill > 33) {
            barFill = 33;
        }
    }

    /**
     * Scores one served item of kind at the waiter's cell. Repeats of the same kind build a combo,
     * and the payout is points * (comboCount + 1), where points comes from GameData.points[kind]
     * and is cut to 2/5 in endless mode. Kind 5 in level mode and any change of kind go through
     * breakCombo. Kinds worth 0 points change the combo but score nothing.
     */
    public static final void served(byte kind) {
        if (!endless && kind == 5 || comboKind != kind) {
            comboKind = kind;
            breakCombo();
        } else {
            comboCount++;
        }
        int points;
        if ((points = GameData.points[kind]) == 0) {
            return;
        }
        if (endless) {
            points = points * 2 / 5;
        }
        // Example: 50 points on the third serve in a row (comboCount 2) shows +150 with the kind's
        // label and x3; in endless mode 50 becomes 20, so it shows +60.
        String text = new StringBuffer().append("+").append(Integer.toString(points + comboCount * points)).toString();
        String detail;
        if (comboCount == 0) {
            detail = " ";
        } else {
            String label = " ";
            // Only kinds 0, 2, 3 and 4 have a combo label; any other kind shows a blank label.
            switch (comboKind) {
                case 0:
                    label = Strings.get(95);
                    break;
                case 2:
                    label = Strings.get(93);
                    break;
                case 3:
                    label = Strings.get(92);
                    break;
                case 4:
                    label = Strings.get(94);
                    break;
                default:
                    break;
            }
            detail = new StringBuffer().append(label).append(" x").append(Integer.toString(comboCount + 1)).toString();
        }
        popup(waiterCell, text, detail, (byte) 0);
        addScore(points + comboCount * points);
    }

    /**
     * Level mode resets the combo. Endless mode only takes tableCount - 2 off, and at least 1, so
     * with 5 tables a combo of 4 drops to 1.
     */
    public static final void breakCombo() {
        if (endless) {
            int loss;
            if ((loss = tableCount - 2) <= 0) {
                loss = 1;
            }
            comboCount -= loss;
            if (comboCount < 0) {
                comboCount = 0;
            }
            return;
        }
        comboCount = 0;
    }

    /**
     * Alternates serveAnim between 1 and 2 and restarts its 800 ms timer.
     */
    public static final void nextServeAnim() {
        serveAnim++;
        if (serveAnim >= 3) {
            serveAnim = 1;
        }
        serveAnimTimer = 800;
    }

    // Advances the tutorial and shows its message; the text area leaves room for the queue when asked.
    public static final void tutorial(byte step, byte target, byte flag) {
        // Set first, so even steps that return early keep the message on screen until something
        // changes it.
        messageTimer = -1;
        int withQueue = 0;
        GameCanvas.scrollLine = 0;
        String text;
        chosen: {
            // Stage 0 maps each step to its text and arrows directly. Step 7 moves tutorialStep to
            // 15, step 8 back to 0, and step 12 shows its text for 3000 ms. Step 13 only records
            // servingTable as tutorialTable.
            if (tutorialStage == 0) {
                switch (step) {
                    case 0:
                        text = Strings.get(99);
                        hintArrows[0] = -1;
                        withQueue = 1;
                        break;
                    case 1:
                        text = Strings.get(100);
                        hintArrows[0] = 8;
                        hintArrows[1] = 9;
                        hintArrows[2] = -1;
                        withQueue = 1;
                        break;
                    case 2:
                        text = Strings.get(101);
                        hintArrows[0] = -1;
                        break;
                    case 3:
                        text = Strings.get(103);
                        hintArrows[0] = target;
                        hintArrows[1] = -1;
                        break;
                    case 4:
                        text = Strings.get(102);
                        hintArrows[0] = target;
                        hintArrows[1] = -1;
                        break;
                    case 5:
                        text = Strings.get(104);
                        hintArrows[0] = -1;
                        break;
                    case 6:
                        text = Strings.get(105);
                        hintArrows[0] = -1;
                        break;
                    case 7:
                        text = Strings.get(106);
                        tutorialStep = 15;
                        hintArrows[0] = -1;
                        break;
                    case 8:
                        text = Strings.get(107);
                        tutorialStep = 0;
                        hintArrows[0] = -1;
                        break;
                    case 9:
                        text = Strings.get(108);
                        hintArrows[0] = -1;
                        break;
                    case 10:
                        text = Strings.get(110);
                        hintArrows[0] = -1;
                        break;
                    case 11:
                        text = Strings.get(111);
                        hintArrows[0] = target;
                        hintArrows[1] = -1;
                        break;
                    case 12:
                        text = Strings.get(112);
                        hintArrows[0] = -1;
                        messageTimer = 3000;
                        break;
                    case 13:
                        tutorialTable = servingTable;
                        return;
                    default:
                        text = "error";
                        break;
                }
            } else if (tutorialStage == 1) {
                // Stage 1 is a state machine: each event moves tutorialStep on only when the
                // current step matches, so an event arriving in the wrong step is ignored.
                switch (step) {
                    case 0:
                        text = Strings.get(113);
                        hintArrows[0] = -1;
                        waveDone = true;
                        withQueue = 1;
                        break chosen;
                    case 1:
                        if (tutorialStep == 0) {
                            text = Strings.get(114);
                            hintArrows[0] = -1;
                            tutorialStep = 1;
                            withQueue = 1;
                            break chosen;
                        }
                        return;
                    case 2:
                        break;
                    case 3:
                        if (tutorialStep == 4) {
                            return;
                        }
                        if (tutorialStep == 5) {
                            text = Strings.get(120);
                            hintArrows[0] = -1;
                            break chosen;
                        }
                        return;
                    case 4:
                        if (tutorialStep == 4) {
                            text = Strings.get(118);
                        } else {
                            if (tutorialStep != 5) {
                                return;
                            }
                            text = Strings.get(119);
                        }
                        hintArrows[0] = -1;
                        break chosen;
                    case 5:
                        if (tutorialStep == 4) {
                            tables[0].timer = 0;
                            tables[1].timer = 0;
                            tutorialStep = 5;
                            return;
                        }
                        if (tutorialStep == 5) {
                            tutorialStep = 6;
                        }
                        return;
                    case 6:
                        if (tutorialStep == 6) {
                            tutorialStep = 7;
                            text = Strings.get(121);
                            hintArrows[0] = -1;
                            break chosen;
                        }
                        return;
                    case 7:
                        if (tutorialStep == 7) {
                            tutorialStep = 8;
                            return;
                        }
                        if (tutorialStep == 8) {
                            tutorialStep = 9;
                            text = Strings.get(122);
                            hintArrows[0] = -1;
                            break chosen;
                        }
                        return;
                    case 8:
                        if (tutorialStep == 9) {
                            tutorialStep = 10;
                            return;
                        }
                        if (tutorialStep == 10) {
                            text = Strings.get(123);
                            tables[0].timer = 3000;
                            tables[1].timer = 3000;
                            tutorialStep = 11;
                            hintArrows[0] = -1;
                            break chosen;
                        }
                        return;
                    case 9:
                        if (tutorialStep == 11) {
                            text = Strings.get(124);
                            hintArrows[1] = -1;
                            break chosen;
                        }
                        return;
                    case 10:
                        if (tutorialStep == 11) {
                            tutorialStep = 12;
                            return;
                        }
                        if (tutorialStep == 12) {
                            tutorialStep = 13;
                            text = Strings.get(125);
                            hintArrows[0] = -1;
                            break chosen;
                        }
                        return;
                    case 11:
                        return;
                    case 12:
                        if (tutorialStep == 13) {
                            tutorialStep = 14;
                            return;
                        }
                        if (tutorialStep == 14) {
                            text = Strings.get(126);
                            hintArrows[0] = -1;
                            messageTimer = 3000;
                            break chosen;
                        }
                        return;
                    case 13:
                        if (flag == 1) {
                            hintArrows[0] = -1;
                            break;
                        }
                        return;
                    default:
                        text = "";
                        break chosen;
                }
                // Shared by events 2 and 13 (with flag 1). Step 1 shows text 116 for 2500 ms and
                // moves to step 2. Step 2 shows text 117 and moves to step 3. Step 3 clears
                // tutorialTable's timer and moves to step 4 without new text.
                if (tutorialStep == 1) {
                    text = Strings.get(116);
                    messageTimer = 2500;
                    hintArrows[0] = -1;
                    tutorialStep = 2;
                    withQueue = 1;
                } else {
                    if (tutorialStep != 2) {
                        if (tutorialStep == 3) {
                            tables[tutorialTable].timer = 0;
                            tutorialStep = 4;
                            return;
                        }
                        return;
                    }
                    text = Strings.get(117);
                    hintArrows[0] = -1;
                    tutorialStep = 3;
                    withQueue = 1;
                }
                hintArrows[0] = -1;
            } else {
                // Any later stage shows text 127 for 3000 ms.
                text = Strings.get(127);
                hintArrows[0] = -1;
                messageTimer = 3000;
            }
        }
        message = text;
        int height;
        // The text area fills the lower half of the screen, minus the queue strip when asked,
        // rounded down to whole lines. Example: screenHeight 205, lineHeight 12 and
        // queuePanelHeight 40 give (103 - 40) / 12 * 12 = 60.
        if (withQueue != 0) {
            height = (GameCanvas.screenHeight - (GameCanvas.screenHeight >> 1) - queuePanelHeight)
                    / GameCanvas.lineHeight * GameCanvas.lineHeight;
        } else {
            height = (GameCanvas.screenHeight - (GameCanvas.screenHeight >> 1)) / GameCanvas.lineHeight
                    * GameCanvas.lineHeight;
        }
        GameCanvas.textAreaHeight = (short) height;
    }

    /**
     * gainLife and loseLife keep lives within 0 to maxLives.
     */
    public static final void gainLife() {
        if (lives < maxLives) {
            lives++;
        }
    }

    public static final void loseLife() {
        if (lives > 0) {
            lives--;
        }
    }

    /**
     * Applies amount to every visible group; a raise also starts a kind-1 blink on every visible
     * slot.
     */
    public static final void changePatience(int amount) {
        if (amount > 0) {
            for (int i = 0; i < queue.count && i < maxQueue; i++) {
                groupBlink[i] = 500;
                blinkKind = 1;
            }
        }
        for (int i = 0; i < queue.count && i < maxQueue; i++) {
            ((Soldier) queue.get(i)).changePatience(amount);
        }
    }

    /**
     * A row holds the countdown and the style; paint hides the popup again once the timer reaches
     * -1.
     */
    public static final void popup(byte cell, String text, String detail, byte style) {
        // cell indexes both popup arrays and cells, so it must be below 22; queue slots use 16 +
        // index.
        popupTimers[cell][0] = 1000;
        popupTimers[cell][1] = style;
        popupTexts[cell][0] = text;
        popupTexts[cell][1] = detail;
    }
}
