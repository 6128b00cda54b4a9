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
        GameCanvas.screenState = 13;
        BattleScreen.pauseRequested = false;
        BattleScreen.waveDelays[0] = 100000;
        BattleScreen.messageTimer = 0;
    }

    private static Soldier queued(int kind, int size) {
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
        throw new AssertionError("no table with " + seats + " seats");
    }

    @Test
    public void seatingIsRefusedWhenTheGroupDoesNotFitOrTheTableIsNotFree() {
        int small = tableWithSeats(2);
        Soldier big = queued(0, 3);
        BattleScreen.seatGroup(0, small);
        assertEquals("too big", 1, BattleScreen.queue.count);
        assertNull(BattleScreen.tables[small].group);
        Soldier pair = queued(1, 2);
        BattleScreen.seatGroup(1, small);
        assertEquals(1, BattleScreen.queue.count);
        assertSame(pair, BattleScreen.tables[small].group);
        assertEquals(1000, BattleScreen.serveWindow);
        assertFalse("taken", BattleScreen.tables[small].seat(queued(1, 1)));
        BattleScreen.tables[tableWithSeats(4)].status = 7;
        assertFalse("not cleared", BattleScreen.tables[tableWithSeats(4)].seat(big));
    }

    @Test
    public void aQueuedGroupLosesPatienceAndLeavesWithThePenalty() {
        BattleScreen.score = 1000;
        Soldier group = queued(1, 2);
        BattleScreen.update(BattleScreen.groupTypes[1][8] + 1);
        assertEquals(9, group.patience);
        group.patience = 1;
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
        table.endServe();
        int paid = BattleScreen.score - 2000;
        assertTrue("paid for being seated", paid > 0);
        BattleScreen.serveWindow = 0;
        BattleScreen.update(BattleScreen.groupTypes[1][9]);
        assertEquals("ready to order", 2, table.status);
        table.group.patience = 1;
        BattleScreen.update(BattleScreen.groupTypes[1][10]);
        assertNull(table.group);
        assertEquals(0, table.status);
        assertEquals(2000 + paid - BattleScreen.penalties[0], BattleScreen.score);
    }

    @Test
    public void theSameJobInARowMakesACombo() {
        BattleScreen.score = 0;
        BattleScreen.served((byte) 2);
        BattleScreen.served((byte) 2);
        assertEquals(1, BattleScreen.comboCount);
        assertEquals(GameData.points[2] * 3, BattleScreen.score);
        BattleScreen.served((byte) 5);
        assertEquals("the till breaks it", 0, BattleScreen.comboCount);
        BattleScreen.served((byte) 4);
        assertEquals(0, BattleScreen.comboCount);
    }

    @Test
    public void aRoundEndsWhenAllIsClearAndItsRecordIsKept() {
        BattleScreen.waveDone = true;
        int index = tableWithSeats(2);
        BattleScreen.tables[index].status = 7;
        assertEquals("a table to clear", 2, BattleScreen.update(10));
        BattleScreen.tables[index].status = 0;
        BattleScreen.messageTimer = -1;
        assertEquals("a message is up", 2, BattleScreen.update(10));
        BattleScreen.messageTimer = 0;
        GameCanvas.levelRecords[1] = 100;
        GameCanvas.levelStarred[1] = false;
        BattleScreen.score = BattleScreen.expertScore;
        assertEquals(15, BattleScreen.update(10));
        assertEquals(BattleScreen.expertScore, GameCanvas.levelRecords[1]);
        assertTrue(GameCanvas.levelStarred[1]);
        assertEquals(100, BattleScreen.previousBest);
        BattleScreen.score = 50;
        BattleScreen.finish(false);
        assertEquals("a lower score keeps the record", BattleScreen.expertScore, GameCanvas.levelRecords[1]);
        TextRenderer.loadRecords();
        assertEquals(BattleScreen.expertScore, GameCanvas.levelRecords[1]);
        assertTrue(GameCanvas.levelStarred[1]);
    }
}
