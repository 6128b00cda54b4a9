/*
 * Picks the title's last item (index 5) to reach the exit prompt (state 10), then checks that its
 * left soft key ends the MIDlet, seen as MicroEmulator's MIDletBridge no longer holding a context
 * for it.
 */
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void selectOnTheExitPromptEndsTheMidlet() {
        Game.start();
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        assertNotNull(MIDletBridge.getMIDletContext(midlet));
        while (GameCanvas.mainMenu.selectedIndex < 5) {
            Game.pressAction(6);
        }
        Game.pressAction(8);
        Game.waitState(10);
        Game.leftSoft();
        Game.waitFor("the MIDlet to end", () -> MIDletBridge.getMIDletContext(midlet) == null, 5000);
        assertNull(MIDletBridge.getMIDletContext(midlet));
    }
}
