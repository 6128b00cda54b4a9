/*
 * Walks the level 1 tutorial from its first message to its last, pressing the key each step
 * expects and waiting for each message in turn. Along the way it checks that a long message
 * scrolls, and that a wrong key leaves the step and the waiter's cell unchanged. At the end it
 * checks that the round ends with the target reached.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TutorialTest {

    private static void message(int id) {
        // The comparison is by identity, which holds because Strings keeps one object per id.
        Game.waitFor("message " + id, () -> BattleScreen.message == Strings.get(id), 20000);
    }

    @Test
    public void level1TutorialRunsToItsLastMessage() {
        Game.start();
        Game.startLevel(1);
        message(99);
        Game.waitFor("the message's scroll range", () -> GameCanvas.maxScroll > 0, 2000);
        Game.pressAction(6);
        assertEquals(1, GameCanvas.scrollLine);
        Game.pressAction(1);
        assertEquals(0, GameCanvas.scrollLine);
        Game.pressAction(8);
        message(100);
        Game.act('4');
        message(103);
        Game.act('4');
        message(102);
        Game.act('3');
        message(105);
        Game.act('4');
        message(106);
        Game.act('1');
        // A wrong key is ignored while the step waits for the table's key.
        assertEquals(15, BattleScreen.tutorialStep);
        assertEquals(1, BattleScreen.waiterCell);
        Game.act('4');
        message(108);
        Game.act('4');
        message(110);
        Game.act('1');
        message(111);
        Game.act('4');
        Game.act('3');
        // Messages 112 and 113 follow each other with no key between; later pairs such as 116 and
        // 117 need FIRE to go on.
        message(112);
        message(113);
        Game.pressAction(8);
        message(114);
        Game.act('4');
        message(116);
        message(117);
        Game.pressAction(8);
        Game.act('5');
        Game.act('4');
        message(118);
        Game.act('3');
        message(120);
        Game.act('5');
        message(119);
        Game.act('3');
        message(121);
        Game.act('4');
        Game.act('5');
        message(122);
        Game.act('4');
        Game.act('5');
        message(123);
        message(124);
        Game.act('4');
        Game.act('5');
        message(125);
        Game.act('1');
        Game.act('4');
        Game.act('5');
        Game.act('3');
        message(126);
        message(127);
        // The tutorial's last message leads to the end of the round, state 15.
        Game.waitState(15);
        assertTrue(BattleScreen.score >= BattleScreen.targetScore);
    }
}
