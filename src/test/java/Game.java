import org.microemu.app.Headless;

/**
 * Starts the MIDlet once per test JVM in MicroEmulator's headless host, as the program is
 * started, and plays it through the canvas's own key handling.
 */
public final class Game {

    private static boolean started;

    public static synchronized void start() {
        if (!started) {
            started = true;
            Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "TextRenderer"});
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
