/*
 * Drives story rounds end to end through simulated keys, waiting on GameCanvas.screenState values
 * between steps. Each test restarts the game from the extended descriptor and resets the title
 * selection, then walks screens, checks the round's score against its target, and checks
 * GameCanvas.levelRecords before and after TextRenderer.loadRecords reads them back. Waiter plays
 * rounds where a real score is needed, while '#' and '*' end a round at once as a pass or a fail.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * Story rounds, started from the title in extended mode.
 */
public class StoryTest {

    @Before
    public void atTheTitle() {
        // This runs before every test, because the tests leave the game on different screens.
        Game.start("src/main/jad/extended.jad");
        GameCanvas.mainMenu.selectedIndex = 0;
    }

    /**
     * FIRE on the result leads to the intro of level, and FIRE there to its round; then back to
     * the title.
     */
    private static void leadsToTheRoundOf(int level) {
        Game.fireOnPanel();
        Game.waitState(16);
        // currentLevel is checked on the intro screen, before its round begins.
        assertEquals(level, GameCanvas.currentLevel);
        Game.fireOnPanel();
        Game.waitState(2);
        Game.quitRound();
    }

    @Test
    public void aPlayedRoundPassesSavesAndUnlocksTheNextLevel() {
        // Records are indexed by level minus one. Level 2's record is cleared and level 3's set to
        // -1, so reading 0 there after the pass shows the pass unlocked it.
        GameCanvas.levelRecords[1] = 0;
        GameCanvas.levelRecords[2] = -1;
        Game.startLevel(2);
        // Play only starts once a group has arrived for Waiter to seat.
        Game.waitFor("the first group", () -> BattleScreen.queue.count > 0, 10000);
        int score = Waiter.play();
        Game.waitState(15);
        // The message shows score and target if the round ends short.
        assertTrue(score + " of " + BattleScreen.targetScore, score >= BattleScreen.targetScore);
        assertEquals(score, GameCanvas.levelRecords[1]);
        Game.fireOnPanel();
        Game.waitState(16);
        assertEquals(3, GameCanvas.currentLevel);
        // A restart reads the records back from the record store.
        GameCanvas.levelRecords[1] = 0;
        // Only the in-memory copy was cleared, so finding the score again proves it was saved to
        // the store.
        TextRenderer.loadRecords();
        assertEquals(score, GameCanvas.levelRecords[1]);
        assertEquals(0, GameCanvas.levelRecords[2]);
        Game.fireOnPanel();
        Game.waitState(2);
        Game.quitRound();
    }

    @Test
    public void thePauseMenuLeadsToOptionsHelpAndTheTitle() {
        Game.startLevel(1);
        Game.leftSoft();
        Game.waitState(13);
        // FIRE on the first pause item returns to the round, where '1' must start the soft key
        // banner.
        Game.pressAction(8);
        Game.waitState(2);
        Game.press('1');
        Game.waitFor("the soft key banner", () -> BattleScreen.bannerTimer > 0, 2000);
        Game.leftSoft();
        Game.waitState(13);
        // Each pause item opened by FIRE leads to its own state, and a soft key or FIRE there
        // returns to the pause menu in state 13.
        Game.pressAction(6);
        Game.pressAction(8);
        Game.waitState(4);
        Game.rightSoft();
        Game.waitState(13);
        Game.pressAction(6);
        Game.pressAction(6);
        Game.pressAction(8);
        Game.waitState(9);
        Game.pressAction(8);
        Game.waitState(13);
        // The loop moves by selectedIndex rather than a fixed count, so it works whatever item the
        // menu reopens on.
        while (GameCanvas.pauseMenu.selectedIndex < 3) {
            Game.pressAction(6);
        }
        Game.pressAction(8);
        Game.waitState(21);
        Game.rightSoft();
        Game.waitState(13);
        while (GameCanvas.pauseMenu.selectedIndex < 3) {
            Game.pressAction(6);
        }
        Game.pressAction(8);
        // Item 3 leads to state 21; the right soft key goes back to the menu and the left one
        // reaches the title, state 3.
        Game.waitState(21);
        Game.leftSoft();
        Game.waitState(3);
    }

    @Test
    public void cheatsFreezePatienceReachTheTargetAndUnlock() {
        Game.startLevel(1);
        Game.leftSoft();
        Game.waitState(13);
        // This mode has five pause items; four moves down select the last, which opens state 14.
        assertEquals(5, GameCanvas.pauseMenu.items.length);
        for (int i = 0; i < 4; i++) {
            Game.pressAction(6);
        }
        Game.pressAction(8);
        Game.waitState(14);
        // The first item toggles patienceFrozen on and then off again.
        Game.pressAction(8);
        assertTrue(BattleScreen.patienceFrozen);
        Game.pressAction(8);
        assertFalse(BattleScreen.patienceFrozen);
        Game.pressAction(6);
        Game.pressAction(6);
        // The third item sets the last record, index 39, to 0. No state wait follows it, so a
        // fixed pause comes before the check.
        Game.pressAction(8);
        Game.pause(200);
        assertEquals(0, GameCanvas.levelRecords[39]);
        // One move up selects the second item, which ends the round with level 1's record equal to
        // the target.
        Game.pressAction(1);
        Game.pressAction(8);
        Game.waitState(15);
        assertEquals(BattleScreen.targetScore, GameCanvas.levelRecords[0]);
        leadsToTheRoundOf(2);
    }

    @Test
    public void aFailedTurnAfterAMessageScrollReturnsToTheTitle() {
        Game.startLevel(1);
        // The down press scrolls the message off its top line before the restart is run.
        Game.waitFor("the first message's scroll range", () -> GameCanvas.maxScroll > 0, 20000);
        Game.pressAction(6);
        // What run() does when a turn throws, on the event thread where run() runs.
        TextRenderer.display.callSerially(TextRenderer.gameCanvas::restartToTitle);
        Game.waitState(3);
    }

    @Test
    public void aFailReplaysTheLevel() {
        // '*' ends level 2 below its target, and the fail leads back to level 2's intro, not level
        // 3's.
        GameCanvas.levelRecords[1] = 0;
        Game.startLevel(2);
        Game.press('*');
        Game.waitState(15);
        assertTrue(BattleScreen.score < BattleScreen.targetScore);
        leadsToTheRoundOf(2);
    }

    /**
     * Every level loads, a group comes and is seated, '#' passes it, and FIRE leads on: to the
     * world change after levels 10, 20 and 30, and to the title after level 40.
     */
    @Test
    public void everyLevelLoadsAndPlaysInTurn() {
        Game.startLevel(1);
        for (int level = 1; level <= 40; level++) {
            assertEquals(level, GameCanvas.currentLevel);
            assertNotNull(BattleScreen.waveList);
            assertTrue(BattleScreen.targetScore > 0 && BattleScreen.expertScore > BattleScreen.targetScore);
            // Each block of ten levels shares one theme: (10 - 1) / 10 = 0 and (11 - 1) / 10 = 1.
            assertEquals((level - 1) / 10, BattleScreen.loadedTheme);
            Game.waitFor("a group", () -> BattleScreen.queue.count > 0, 10000);
            Waiter.seat();
            Game.waitFor("a seated group", () -> {
                for (int i = 0; i < BattleScreen.tableSlots; i++) {
                    if (BattleScreen.tables[i].group != null) {
                        return true;
                    }
                }
                return false;
            }, 5000);
            Game.press('#');
            Game.waitState(15);
            Game.fireOnPanel();
            // After level 40, FIRE goes straight to the title; after levels 10, 20 and 30, state
            // 22 comes first and FIRE leaves it.
            if (level == 40) {
                Game.waitState(3);
                break;
            }
            if (level % 10 == 0) {
                Game.waitState(22);
                Game.pressAction(8);
            }
            Game.waitState(16);
            Game.fireOnPanel();
            Game.waitState(2);
        }
        // The reloaded records prove that all 40 levels saved a positive score.
        TextRenderer.loadRecords();
        for (int i = 0; i < 40; i++) {
            assertTrue(GameCanvas.levelRecords[i] > 0);
        }
        // The title menu is back, with the cached id-19 string as its first item.
        assertSame(Strings.get(19), GameCanvas.mainMenu.items[0]);
    }
}
