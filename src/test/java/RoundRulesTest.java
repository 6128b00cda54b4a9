/*
 * Checks a round's rules by calling BattleScreen, Defender and Soldier directly. A level-2 round
 * is started once, reached by unlocking level 2, and held in the pause menu (state 13), where the
 * game loop leaves it alone. Before each test, loadLevel resets the round, the pause request and
 * message are cleared, and the first wave delay is set to 100000. Each test then queues its own
 * groups and advances time by passing the elapsed time to update. queued and seatedAndReady build
 * the shared starting points: a group in the queue phase, and a seated one-member group past its
 * serve window.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules a round rests on, driven step by step: the round is held in its pause menu, where
 * the game loop does not run it, and update is called here.
 */
public class RoundRulesTest {

    @BeforeClass
    public static void aRoundOnHold() {
        Game.start();
        GameCanvas.levelRecords[1] = 0;
        Game.startLevel(2);
        Game.leftSoft();
        Game.waitState(13);
    }

    @Before
    public void freshRound() {
        BattleScreen.loadLevel((byte) 2);
        // Keeps the canvas in state 13 so only the calls made here move the round.
        GameCanvas.screenState = 13;
        BattleScreen.pauseRequested = false;
        BattleScreen.waveDelays[0] = 100000;
        BattleScreen.messageTimer = 0;
    }

    private static Soldier queued(int kind, int size) {
        // The members array only sets the group's size; look 1 picks a row of lookVariants.
        Soldier group = new Soldier((byte) kind, (byte) 1, new byte[size]);
        BattleScreen.setPhase(group, (byte) 0);
        BattleScreen.queue.add(group);
        return group;
    }

    private static int tableWithSeats(int seats) {
        for (int i = 0; i < BattleScreen.tableSlots; i++) {
            if (BattleScreen.tables[i].seatCount == seats) {
                return i;
            }
        }
        // Fails the test when this level's layout has no table of that size.
        throw new AssertionError("no table with " + seats + " seats");
    }

    @Test
    public void seatingIsRefusedWhenTheGroupDoesNotFitOrTheTableIsNotFree() {
        int small = tableWithSeats(2);
        Soldier big = queued(0, 3);
        // A group of 3 does not fit 2 seats, so it stays queued and the table stays empty.
        BattleScreen.seatGroup(0, small);
        assertEquals("too big", 1, BattleScreen.queue.count);
        assertNull(BattleScreen.tables[small].group);
        Soldier pair = queued(1, 2);
        // Queue index 1 is the pair, queued behind the group of 3.
        BattleScreen.seatGroup(1, small);
        assertEquals(1, BattleScreen.queue.count);
        assertSame(pair, BattleScreen.tables[small].group);
        // Seating opens a serve window of 1000.
        assertEquals(1000, BattleScreen.serveWindow);
        assertFalse("taken", BattleScreen.tables[small].seat(queued(1, 1)));
        BattleScreen.tables[tableWithSeats(4)].status = 7;
        assertFalse("not cleared", BattleScreen.tables[tableWithSeats(4)].seat(big));
    }

    @Test
    public void aQueuedGroupLosesPatienceAndLeavesWithThePenalty() {
        BattleScreen.score = 1000;
        Soldier group = queued(1, 2);
        // One patience period, groupTypes[1][8], plus 1 takes the group from its starting patience
        // to 9.
        BattleScreen.update(BattleScreen.groupTypes[1][8] + 1);
        assertEquals(9, group.patience);
        group.patience = 1;
        // At patience 1 the next period brings it to 0, so the group leaves and penalties[0] comes
        // off the score.
        BattleScreen.update(BattleScreen.groupTypes[1][8] + 1);
        assertEquals(0, BattleScreen.queue.count);
        assertEquals(1000 - BattleScreen.penalties[0], BattleScreen.score);
    }

    @Test
    public void aSeatedGroupThatWaitsTooLongLeavesWithThePenalty() {
        BattleScreen.score = 2000;
        int index = tableWithSeats(2);
        Defender table = BattleScreen.tables[index];
        queued(1, 2);
        BattleScreen.seatGroup(0, index);
        // endServe ends the seating job and pays for it, which the score check below measures.
        table.endServe();
        int paid = BattleScreen.score - 2000;
        assertTrue("paid for being seated", paid > 0);
        BattleScreen.serveWindow = 0;
        // With the serve window closed, groupTypes[1][9] of time brings the table to status 2,
        // ready to order.
        BattleScreen.update(BattleScreen.groupTypes[1][9]);
        assertEquals("ready to order", 2, table.status);
        table.group.patience = 1;
        // Waiting groupTypes[1][10] with patience 1 makes the group leave, freeing the table
        // (status 0) at the same penalty.
        BattleScreen.update(BattleScreen.groupTypes[1][10]);
        assertNull(table.group);
        assertEquals(0, table.status);
        assertEquals(2000 + paid - BattleScreen.penalties[0], BattleScreen.score);
    }

    @Test
    public void theSameJobInARowMakesACombo() {
        BattleScreen.score = 0;
        BattleScreen.served((byte) 2);
        // The second job in a row is a combo: the score is points[2] + 2 × points[2] = 3 ×
        // points[2].
        BattleScreen.served((byte) 2);
        assertEquals(1, BattleScreen.comboCount);
        assertEquals(GameData.points[2] * 3, BattleScreen.score);
        BattleScreen.served((byte) 5);
        assertEquals("the till breaks it", 0, BattleScreen.comboCount);
        // A new job after a break does not start a combo by itself.
        BattleScreen.served((byte) 4);
        assertEquals(0, BattleScreen.comboCount);
    }

    @Test
    public void aRoundEndsWhenAllIsClearAndItsRecordIsKept() {
        BattleScreen.waveDone = true;
        int index = tableWithSeats(2);
        BattleScreen.tables[index].status = 7;
        // A table still at status 7 keeps the round running (update returns 2).
        assertEquals("a table to clear", 2, BattleScreen.update(10));
        BattleScreen.tables[index].status = 0;
        BattleScreen.messageTimer = -1;
        assertEquals("a message is up", 2, BattleScreen.update(10));
        BattleScreen.messageTimer = 0;
        GameCanvas.levelRecords[1] = 100;
        GameCanvas.levelStarred[1] = false;
        BattleScreen.score = BattleScreen.expertScore;
        // With all clear, update returns 15, the result screen; reaching expertScore replaces the
        // record of 100 and stars the level.
        assertEquals(15, BattleScreen.update(10));
        assertEquals(BattleScreen.expertScore, GameCanvas.levelRecords[1]);
        assertTrue(GameCanvas.levelStarred[1]);
        assertEquals(100, BattleScreen.previousBest);
        BattleScreen.score = 50;
        // finish(false) with 50 keeps the higher record already stored.
        BattleScreen.finish(false);
        assertEquals("a lower score keeps the record", BattleScreen.expertScore, GameCanvas.levelRecords[1]);
        TextRenderer.loadRecords();
        assertEquals(BattleScreen.expertScore, GameCanvas.levelRecords[1]);
        assertTrue(GameCanvas.levelStarred[1]);
    }

    private static Defender seatedAndReady(int kind) {
        int index = tableWithSeats(2);
        queued(kind, 1);
        BattleScreen.seatGroup(BattleScreen.queue.count - 1, index);
        BattleScreen.serveWindow = 0;
        Defender table = BattleScreen.tables[index];
        table.endServe();
        // Timer 0 lets update(1) move the table to its next status.
        table.timer = 0;
        table.update(1);
        return table;
    }

    @Test
    public void aDrinkFromTheBarCheersAWaitingTable() {
        // A bar counter (type 5) set into slot 2, in case the level layout left it empty.
        BattleScreen.counters[2] = new Defender((byte) 5, (byte) 2);
        Defender table = seatedAndReady(1);
        table.group.patience = 5;
        // The bar puts a drink, 5, in the first hand.
        assertTrue(BattleScreen.counters[2].arrive());
        assertEquals(5, BattleScreen.hands[0]);
        assertTrue(table.arrive());
        // Delivering the drink adds 2 patience (5 to 7) and takes the order, so the hand now holds
        // 3.
        assertEquals(7, table.group.patience);
        assertEquals("the order was taken too", 3, BattleScreen.hands[0]);
    }

    @Test
    public void theMusicCornerGivesPatienceWhileTheWaiterStays() {
        BattleScreen.extraLevel = 1;
        Defender corner = new Defender((byte) 15, (byte) 1);
        Soldier group = queued(1, 2);
        group.patience = 5;
        corner.arrive();
        // Arriving at the corner marks the waiter busy, which the effect needs to keep running.
        assertTrue(BattleScreen.busy);
        // After effectTable[3] of time the effect reaches level effectTable[4]; one effectTable[5]
        // period then adds that much patience to a queued group.
        BattleScreen.update(GameData.effectTable[3] + 1);
        assertEquals(GameData.effectTable[4], Defender.effectLevel);
        corner.update(GameData.effectTable[5]);
        assertEquals(5 + GameData.effectTable[4], group.patience);
        BattleScreen.busy = false;
        Defender.effectTimer = 100;
        // Once the waiter is no longer busy, the corner's next update stops the effect.
        corner.update(10);
        assertEquals("the waiter left", 0, Defender.effectTimer);
    }

    @Test
    public void aMealGoesToAHelperOrWhenAllAreBusyToTheTray() {
        BattleScreen.trayLevel = 1;
        Defender tray = new Defender((byte) 6, (byte) 4);
        Defender table = seatedAndReady(1);
        table.arrive();
        for (int i = 0; i < BattleScreen.helperCount; i++) {
            // Giving every helper a target leaves none free to carry the ready meal.
            BattleScreen.helpers[i].target = 20;
        }
        BattleScreen.readyMeals.add(new Integer(table.cell));
        BattleScreen.helpers[0].update(1);
        // The helper cannot take it, so the tray does: the table goes to status 3 and the tray
        // timer starts at trayValues[3].
        tray.update(1);
        assertEquals(3, table.status);
        assertEquals(GameData.trayValues[3], BattleScreen.trayTimer);
        BattleScreen.dropHand(0);
        // While trayTimer runs, arriving at the tray puts nothing in the hand.
        assertTrue("not on the tray yet", tray.arrive());
        assertEquals(0, BattleScreen.hands[0]);
        BattleScreen.trayTimer = 0;
        assertTrue(tray.arrive());
        // With the timer at 0 the hand takes the meal, 2, aimed at the table's cell.
        assertEquals(2, BattleScreen.hands[0]);
        assertEquals(table.cell, BattleScreen.handTargets[0]);
        assertTrue(table.arrive());
        assertEquals("eating", 5, table.status);
    }
}
