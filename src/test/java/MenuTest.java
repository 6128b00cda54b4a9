/*
 * Walks each menu screen from the title and back through Game's key presses, checking selections,
 * scroll positions, stored settings and which levels or grid slots the cursor may reach. The
 * MIDlet, its record store and its static state persist across tests, so every test starts at the
 * title with selection 0. The level-map and grid tests put the level records they unlocked back to
 * -1 at the end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The menu screens, each from the title and back to it.
 */
public class MenuTest {

    @Before
    public void atTheTitle() {
        Game.start();
        GameCanvas.mainMenu.selectedIndex = 0;
    }

    /**
     * Moves the title menu's selection to item and picks it.
     */
    private static void choose(int item) {
        // DOWN only, so item must not be above the current selection, which atTheTitle sets to 0.
        while (GameCanvas.mainMenu.selectedIndex < item) {
            Game.pressAction(6);
        }
        Game.pressAction(8);
    }

    @Test
    public void startShowsLoadingThenSplashThenTitle() {
        assertEquals(GameCanvas.progressMax, GameCanvas.progressValue);
        // Image 166 is not in commonImages, yet is cached by the time the title is up.
        assertTrue(Resources.isLoaded(166, 0));
        assertEquals(3, TextRenderer.gameCanvas.frameIndex);
        assertEquals(6, GameCanvas.mainMenu.items.length);
        // Labels are compared by reference, which works because Strings.get returns the same
        // object for an id on every call.
        assertSame(Strings.get(19), GameCanvas.mainMenu.items[0]);
    }

    @Test
    public void helpPagesScrollAndReturn() {
        choose(3);
        Game.waitState(4);
        // Help items 0..3 open states 5, 11, 6 and 7, in the same order as the scroll values read
        // below.
        int[] pages = {5, 11, 6, 7};
        for (int i = 0; i < pages.length; i++) {
            while (GameCanvas.helpMenu.selectedIndex < i) {
                Game.pressAction(6);
            }
            Game.pressAction(8);
            Game.waitState(pages[i]);
            short[] scroll = {GameCanvas.helpScroll, GameCanvas.controlsScroll, GameCanvas.infoScroll, GameCanvas.tipScroll};
            assertEquals(0, scroll[i]);
            // DOWN scrolls one step and UP back to 0; the extra pause gives the canvas loop time
            // to apply each key.
            Game.pressAction(6);
            Game.pause(100);
            short[] after = {GameCanvas.helpScroll, GameCanvas.controlsScroll, GameCanvas.infoScroll, GameCanvas.tipScroll};
            assertEquals(1, after[i]);
            Game.pressAction(1);
            Game.pause(100);
            short[] back = {GameCanvas.helpScroll, GameCanvas.controlsScroll, GameCanvas.infoScroll, GameCanvas.tipScroll};
            assertEquals(0, back[i]);
            // The right soft key returns to the help menu, which keeps its selection, so the next
            // pass only moves further down.
            Game.rightSoft();
            Game.waitState(4);
        }
        Game.rightSoft();
        Game.waitState(3);
    }

    @Test
    public void aboutScrollsAndReturns() {
        choose(4);
        Game.waitState(8);
        Game.pressAction(6);
        Game.pause(100);
        assertEquals(1, GameCanvas.aboutScroll);
        Game.rightSoft();
        Game.waitState(3);
    }

    @Test
    public void musicToggleFollowsItsLabelAndIsStored() {
        choose(2);
        Game.waitState(9);
        assertEquals(1, TextRenderer.settings[0]);
        Game.pressAction(6);
        // Item 1 toggles the music and returns to the title; its label becomes string 35 when off
        // and 36 when on.
        Game.pressAction(8);
        Game.waitState(3);
        assertEquals(0, TextRenderer.settings[0]);
        assertSame(Strings.get(34), GameCanvas.settingsMenu.items[0]);
        assertSame(Strings.get(35), GameCanvas.settingsMenu.items[1]);
        // What a restart reads back from the record store.
        TextRenderer.settings[0] = 1;
        // loadSettings overwrites the 1 set above with the stored 0, so saveSettings reached
        // record 1.
        TextRenderer.loadSettings();
        assertEquals(0, TextRenderer.settings[0]);
        choose(2);
        Game.waitState(9);
        // Toggles back on so later tests start with the music setting at 1.
        Game.pressAction(6);
        Game.pressAction(8);
        Game.waitState(3);
        TextRenderer.loadSettings();
        assertEquals(1, TextRenderer.settings[0]);
        assertSame(Strings.get(36), GameCanvas.settingsMenu.items[1]);
    }

    @Test
    public void exitPromptGoesBack() {
        choose(5);
        Game.waitState(10);
        Game.rightSoft();
        Game.waitState(3);
    }

    @Test
    public void levelMapMovesOnlyOverUnlockedLevels() {
        for (int i = 0; i < 13; i++) {
            GameCanvas.levelRecords[i] = 0;
        }
        GameCanvas.levelRecords[2] = 4200;
        GameCanvas.levelStarred[2] = true;
        choose(0);
        Game.waitState(12);
        // With levels 1..13 unlocked, the cursor opens on the last one, index 12.
        assertEquals(12, GameCanvas.levelCursor);
        Game.pressAction(5);
        assertEquals("level 14 is locked", 12, GameCanvas.levelCursor);
        Game.pressAction(2);
        assertEquals(11, GameCanvas.levelCursor);
        // UP and DOWN move ten levels: index 11 goes to 1, and 0 goes to 10, which also changes
        // the page shown.
        Game.pressAction(1);
        assertEquals(1, GameCanvas.levelCursor);
        Game.waitFor("page 0", () -> GameCanvas.worldPage == 0, 5000);
        Game.pressAction(1);
        Game.pressAction(2);
        assertEquals(0, GameCanvas.levelCursor);
        Game.pressAction(6);
        assertEquals(10, GameCanvas.levelCursor);
        Game.rightSoft();
        Game.waitState(3);
        // Locks levels 2..13 again; index 0 stays 0, as on a first start.
        for (int i = 1; i < 13; i++) {
            GameCanvas.levelRecords[i] = -1;
        }
    }

    @Test
    public void endlessGridEntersOnlyUnlockedWorlds() {
        GameCanvas.endlessRecords[1] = 5000;
        choose(1);
        Game.waitState(17);
        // Three slots a row: RIGHT stops at the row's end, slot 2.
        Game.pressAction(5);
        assertEquals(1, GameCanvas.gridCursor);
        Game.pressAction(5);
        Game.pressAction(5);
        assertEquals("world 2 is locked", 2, GameCanvas.gridCursor);
        Game.pressAction(6);
        assertEquals(2, GameCanvas.gridCursor);
        // Row 1 (slots 3..5) opens once levelRecords[9] is no longer -1; DOWN then adds 3, taking
        // slot 2 to 5.
        GameCanvas.levelRecords[9] = 0;
        Game.pressAction(6);
        assertEquals(5, GameCanvas.gridCursor);
        Game.pressAction(1);
        assertEquals(2, GameCanvas.gridCursor);
        Game.rightSoft();
        Game.waitState(3);
        GameCanvas.levelRecords[9] = -1;
    }

    @Test
    public void hidingPausesUntilStar() {
        TextRenderer.gameCanvas.hideNotify();
        assertTrue(GameCanvas.paused);
        assertTrue(TextRenderer.systemPaused);
        // Any key other than '*', here '5', leaves the game paused.
        Game.press('5');
        assertTrue(GameCanvas.paused);
        Game.press('*');
        assertFalse(GameCanvas.paused);
        assertFalse(TextRenderer.systemPaused);
    }
}
