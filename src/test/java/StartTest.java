import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsAtTheTitle() {
        Game.start();
        assertEquals(6, GameCanvas.mainMenu.items.length);
    }
}
