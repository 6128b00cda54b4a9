/*
 * Drives endless rounds through the canvas's own key handling. The title's Endless item opens the
 * grid (state 17), and a slot's intro (16) leads into the round (2). In the round, the pause menu
 * is state 13 and the upgrade choice after a stage is state 20. reachTheTarget needs the pause
 * menu's cheat item, which only extended mode shows.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * Endless rounds from the title's Endless grid, in extended mode (its cheat reaches a target).
 */
public class EndlessTest {

    @Before
    public void atTheTitle() {
        // Game starts the MIDlet only once per JVM, so this JAD takes effect only when this class
        // is the first to start it.
        Game.start("src/main/jad/extended.jad");
        for (int i = 0; i < 40; i++) {
            // Locked levels hold -1; raising every record to at least 0 unlocks them without
            // lowering a score already set, and the grid's later rows depend on that.
            GameCanvas.levelRecords[i] = Math.max(GameCanvas.levelRecords[i], 0);
        }
        GameCanvas.mainMenu.selectedIndex = 0;
    }

    /**
     * Title, Endless, the grid's slot, its intro, and the round.
     */
    private static void startSlot(int slot) {
        Game.pressAction(6);
        Game.pressAction(8);
        Game.waitState(17);
        // RIGHT moves one slot; slots up to 11 are reached this way, so the loop relies on RIGHT
        // passing row ends once the next row is open.
        while (GameCanvas.gridCursor < slot) {
            Game.pressAction(5);
        }
        Game.pressAction(8);
        Game.waitState(16);
        Game.fireOnPanel();
        Game.waitState(2);
    }

    private static void reachTheTarget() {
        Game.leftSoft();
        Game.waitState(13);
        // Item 4 of the pause menu is the cheat item that extended mode adds.
        while (GameCanvas.pauseMenu.selectedIndex < 4) {
            Game.pressAction(6);
        }
        Game.pressAction(8);
        Game.waitState(14);
        // Steps toward entry 1 from either side, since the cheat menu may keep its selection from
        // an earlier call.
        while (GameCanvas.cheatMenu.selectedIndex != 1) {
            Game.pressAction(GameCanvas.cheatMenu.selectedIndex < 1 ? 6 : 1);
        }
        Game.pressAction(8);
        // Back to the pause menu, where FIRE returns to the round with the target met.
        Game.rightSoft();
        Game.waitState(13);
        Game.pressAction(8);
        Game.waitState(2);
    }

    @Test
    public void aRoundWithLivesStagesAndUpgradesEndsWhenTheLivesAreGone() {
        startSlot(1);
        assertTrue(BattleScreen.endless);
        // Slot 1 gives 5 - 1 % 3 = 4 lives, the rule everyGridSlotStartsAndPlays checks for all
        // twelve slots.
        assertEquals(4, BattleScreen.lives);
        assertEquals(1, GameCanvas.stage);
        Game.waitFor("a group", () -> BattleScreen.queue.count > 0, 5000);
        int firstTarget = BattleScreen.targetScore;
        reachTheTarget();
        assertEquals(2, GameCanvas.stage);
        // The next stage's target adds levelConfig[1][1][0] to the first, and the stage-up waits
        // for the upgrade choice.
        assertEquals(firstTarget + GameData.levelConfig[1][1][0], BattleScreen.targetScore);
        assertEquals(1, BattleScreen.stageUps);
        Game.pressAction(8);
        Game.waitState(20);
        int speed = BattleScreen.speedLevel;
        int tray = BattleScreen.trayLevel;
        int extra = BattleScreen.extraLevel;
        int patience = BattleScreen.patienceLevel;
        int tables = BattleScreen.tableCount;
        int meal = BattleScreen.mealLevel;
        int decor = BattleScreen.decorLevel;
        Game.pressAction(8);
        Game.waitState(2);
        assertEquals(0, BattleScreen.stageUps);
        // The rises of the seven levels must sum to one for the single stage-up taken.
        int raised = BattleScreen.speedLevel - speed + BattleScreen.trayLevel - tray + BattleScreen.extraLevel - extra
                + BattleScreen.patienceLevel - patience + BattleScreen.tableCount - tables + BattleScreen.mealLevel - meal
                + BattleScreen.decorLevel - decor;
        assertEquals("one upgrade applied", 1, raised);
        // A group that runs out of patience costs a life; without lives the round is over.
        BattleScreen.lives = 1;
        Soldier group = (Soldier) BattleScreen.queue.get(0);
        // Patience 1 and timer 1 let the round's next updates run this group out, costing the last
        // life and ending the round in the result screen (15).
        group.patience = 1;
        group.timer = 1;
        Game.waitState(15);
        assertEquals(0, BattleScreen.lives);
        int score = BattleScreen.score;
        // The final score becomes slot 1's endless record when the round ends.
        assertEquals(score, GameCanvas.endlessRecords[1]);
        Game.fireOnPanel();
        Game.waitState(3);
        // Clearing the copy in memory and reloading shows the record reached the record store.
        GameCanvas.endlessRecords[1] = 0;
        TextRenderer.loadRecords();
        assertEquals("the slot's record after a restart", score, GameCanvas.endlessRecords[1]);
    }

    @Test
    public void everyGridSlotStartsAndPlays() {
        for (int slot = 0; slot < 12; slot++) {
            startSlot(slot);
            // Slot s loads theme s / 3 and 5 - s % 3 lives; slot 7 gives theme 2 and 4 lives.
            assertEquals(slot / 3, BattleScreen.loadedTheme);
            assertEquals(5 - slot % 3, BattleScreen.maxLives);
            for (int i = 0; i < 6; i++) {
                // A table with no seats in this slot's layout is in state 7; the others start at
                // 0.
                assertEquals(GameData.tableSeats[slot / 3][slot % 3][i] > 0 ? 0 : 7, BattleScreen.tables[i].state);
            }
            Game.waitFor("a group", () -> BattleScreen.queue.count > 0, 5000);
            Soldier group = (Soldier) BattleScreen.queue.get(0);
            assertTrue(group.kind >= 10 && group.kind <= 15);
            Waiter.seat();
            // Seating takes the group off the queue head, which is what this wait watches for.
            Game.waitFor("the seated group", () -> BattleScreen.queue.count == 0 || BattleScreen.queue.get(0) != group, 5000);
            Game.quitRound();
        }
    }

    @Test
    public void offersAreDistinctAndLeaveOutWhatIsAtItsLimit() {
        startSlot(0);
        // With these four upgrades at their last level, only types 3, 4 and 6 can be offered, each
        // once.
        BattleScreen.speedLevel = GameData.speeds.length - 1;
        BattleScreen.mealLevel = GameData.waitTimes.length - 1;
        BattleScreen.decorLevel = GameData.decorBonuses.length - 1;
        BattleScreen.patienceLevel = GameData.patienceRates.length - 1;
        reachTheTarget();
        Game.pressAction(8);
        Game.waitState(20);
        byte[] offers = GameCanvas.choiceTypes;
        for (int i = 0; i < 3; i++) {
            assertTrue(offers[i] == 3 || offers[i] == 4 || offers[i] == 6);
            for (int j = 0; j < i; j++) {
                assertNotEquals(offers[i], offers[j]);
            }
        }
        // Two RIGHTs move the choice from 0 to 2.
        Game.pressAction(5);
        Game.pressAction(5);
        assertEquals(2, GameCanvas.choiceIndex);
        Game.pressAction(8);
        Game.waitState(2);
        assertFalse(BattleScreen.noStageBonus);
        Game.quitRound();
    }
}
