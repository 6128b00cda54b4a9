import org.microemu.app.Headless;

/**
 * Starts the MIDlet once per test JVM in MicroEmulator's headless host, as the program is
 * started, and plays it through the canvas's own key handling.
 */
public final class Game {

    private static boolean started;

    public static void start() {
        start("src/main/jad/game.jad");
    }

    /**
     * Started with the JAD attributes of jad; src/main/jad/extended.jad is extended mode.
     */
    public static synchronized void start(String jad) {
        if (!started) {
            started = true;
            Headless.main(new String[]{"--rms", "memory", "--device", "org/microemu/device/default/softkeys.xml", "--appclassloader", "system",
                    "TextRenderer", "--propertiesjad", jad});
        }
        waitFor("the title menu", () -> GameCanvas.screenState == 3, 20000);
    }

    /**
     * A key as the phone sends it: game actions by their canvas code, digits as '0'..'9'.
     */
    public static void press(int keyCode) {
        TextRenderer.gameCanvas.keyPressed(keyCode);
        TextRenderer.gameCanvas.keyReleased(keyCode);
        pause(120);
    }

    public static void pressAction(int gameAction) {
        press(TextRenderer.gameCanvas.getKeyCode(gameAction));
    }

    public static void leftSoft() {
        press(-1);
    }

    public static void rightSoft() {
        press(-4);
    }

    public static void waitState(int state) {
        waitFor("state " + state + " (now " + GameCanvas.screenState + ")", () -> GameCanvas.screenState == state, 15000);
    }

    /**
     * From the title: Story, the level map's cursor on level (1-based), its intro, then the round.
     */
    public static void startLevel(int level) {
        pressAction(8);
        waitState(12);
        while (GameCanvas.levelCursor != level - 1) {
            pressAction(GameCanvas.levelCursor < level - 1 ? 5 : 2);
        }
        pressAction(8);
        waitState(16);
        fireOnPanel();
        waitState(2);
    }

    /**
     * FIRE once the intro's or result's panel has slid in.
     */
    public static void fireOnPanel() {
        waitFor("the panel", () -> GameCanvas.transitionTimer == 0, 5000);
        pressAction(8);
    }

    /**
     * A key in a round, then waits until the waiter has done all he was sent to do.
     */
    public static void act(int keyCode) {
        press(keyCode);
        waitFor("the waiter", () -> BattleScreen.pathHead == BattleScreen.pathTail && BattleScreen.actionHead == BattleScreen.actionTail
                && BattleScreen.pickupDelay == 0, 15000);
    }

    /**
     * From a round: the pause menu's Main menu item, confirmed.
     */
    public static void quitRound() {
        leftSoft();
        waitState(13);
        while (GameCanvas.pauseMenu.selectedIndex < 3) {
            pressAction(6);
        }
        pressAction(8);
        waitState(21);
        leftSoft();
        waitState(3);
        GameCanvas.mainMenu.selectedIndex = 0;
    }

    public interface Condition {
        boolean holds();
    }

    public static void waitFor(String what, Condition condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            pause(20);
        }
    }

    public static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
