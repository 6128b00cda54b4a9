import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet. startApp loads the string table, builds GameCanvas and shows the loading screen
 * (state 23) while the common images load, then the splash (state 1), and posts the canvas's first
 * run(). It also keeps the settings and records in the record store and wraps text.
 */
public final class TextRenderer extends MIDlet implements Runnable {

    public static Display display;
    public static GameCanvas gameCanvas;
    public static Font defaultFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static Object lock = new Object();
    public static boolean systemPaused = false;
    /**
     * Extended mode, from the JAD attribute JAD_EXTENDED: the pause menu gets its cheat item and
     * '#' and '*' end a round.
     */
    public static boolean extended = false;
    public static boolean rightToLeft = false;
    /**
     * settings[0] is the music, 1 on and 0 off.
     */
    public static int[] settings = {1};
    /**
     * Substituted into the about page (string 43).
     */
    public static String[] language = {System.getProperty("microedition.locale") == null ? "en" : System.getProperty("microedition.locale")};
    /**
     * Images the menus draw, loaded behind the progress bar.
     */
    private static final int[] commonImages = {130, 131, 134, 135, 136, 137, 138, 139, 143, 144, 145};
    private static final String storeName = "restaurant";

    protected void startApp() {
        if (gameCanvas != null) {
            return;
        }
        display = Display.getDisplay(this);
        extended = "1".equals(getAppProperty("JAD_EXTENDED"));
        Strings.load();
        gameCanvas = new GameCanvas(this);
        GameCanvas.lineHeight = defaultFont.getHeight();
        gameCanvas.initCommands();
        GameCanvas.initMenus();
        loadRecords();
        GameCanvas.computeLayoutSizes();
        display.setCurrent(gameCanvas);
        new Thread(this).start();
    }

    /**
     * Shows the loading screen while the common images load, then starts the splash and the
     * canvas's own loop.
     */
    public void run() {
        gameCanvas.setScreenState((byte) 23);
        GameCanvas.progressMax = commonImages.length + 1;
        for (int i = 0; i < commonImages.length; i++) {
            Resources.getImage(commonImages[i], 0);
            GameCanvas.progressValue = i + 1;
            gameCanvas.repaintAndWait();
        }
        BattleScreen.init(gameCanvas);
        GameCanvas.progressValue = GameCanvas.progressMax;
        gameCanvas.repaintAndWait();
        GameCanvas.lastFrameTime = System.currentTimeMillis();
        gameCanvas.setScreenState((byte) 1);
        display.callSerially(gameCanvas);
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        Music.stop();
        notifyDestroyed();
    }

    public static void loadSettings() {
        byte[] data = readRecord(1);
        if (data == null) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            for (int i = 0; i < settings.length; i++) {
                settings[i] = in.readInt();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Stores the settings just changed in Options, so that Back (which reloads them) and a restart
     * keep them.
     */
    public static void saveSettings() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < settings.length; i++) {
                out.writeInt(settings[i]);
            }
            writeRecord(1, bytes.toByteArray());
        } catch (Exception e) {
        }
    }

    /**
     * On a first start level 1 is unlocked and every other level locked.
     */
    public static void loadRecords() {
        GameCanvas.levelRecords = new int[40];
        GameCanvas.levelStarred = new boolean[40];
        GameCanvas.endlessRecords = new int[12];
        for (int i = 1; i < 40; i++) {
            GameCanvas.levelRecords[i] = -1;
        }
        byte[] data = readRecord(2);
        if (data == null) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            for (int i = 0; i < 40; i++) {
                GameCanvas.levelRecords[i] = in.readInt();
                GameCanvas.levelStarred[i] = in.readBoolean();
            }
            for (int i = 0; i < 12; i++) {
                GameCanvas.endlessRecords[i] = in.readInt();
            }
        } catch (Exception e) {
        }
    }

    public static void saveRecords() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < 40; i++) {
                out.writeInt(GameCanvas.levelRecords[i]);
                out.writeBoolean(GameCanvas.levelStarred[i]);
            }
            for (int i = 0; i < 12; i++) {
                out.writeInt(GameCanvas.endlessRecords[i]);
            }
            writeRecord(2, bytes.toByteArray());
        } catch (Exception e) {
        }
    }

    private static byte[] readRecord(int id) {
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            byte[] data = store.getNumRecords() >= id ? store.getRecord(id) : null;
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Record 1 holds the settings and record 2 the records; a missing record 1 is added empty so
     * that the ids stay in place.
     */
    private static void writeRecord(int id, byte[] data) throws Exception {
        RecordStore store = RecordStore.openRecordStore(storeName, true);
        while (store.getNumRecords() < id) {
            store.addRecord(new byte[0], 0, 0);
        }
        store.setRecord(id, data, 0, data.length);
        store.closeRecordStore();
    }

    /**
     * Breaks text into lines no wider than width in the default font, at spaces and at '\n'. A word
     * wider than width stands on a line of its own.
     */
    public static String[] wrap(String text, int width) {
        Vector lines = new Vector();
        int start = 0;
        while (start <= text.length()) {
            int newline = text.indexOf('\n', start);
            int end = newline == -1 ? text.length() : newline;
            int lineStart = start;
            int lastBreak = -1;
            for (int i = start; i <= end; i++) {
                if (i == end || text.charAt(i) == ' ') {
                    if (defaultFont.substringWidth(text, lineStart, i - lineStart) > width && lastBreak > lineStart) {
                        lines.addElement(text.substring(lineStart, lastBreak));
                        lineStart = lastBreak + 1;
                    }
                    lastBreak = i;
                }
            }
            lines.addElement(text.substring(lineStart, end));
            start = end + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Draws the lines of wrap(text, width) one lineHeight apart; anchor 20 aligns them left at x,
     * 17 centres each on x.
     */
    public static void drawWrapped(Graphics graphics, String text, int x, int y, int width, int anchor) {
        String[] lines = wrap(text, width);
        graphics.setFont(defaultFont);
        for (int i = 0; i < lines.length; i++) {
            graphics.drawString(lines[i], x, y + i * GameCanvas.lineHeight, anchor);
        }
    }

    /**
     * Fills the box with a gradient from fromColor to toColor, top to bottom when vertical is 1 and
     * left to right otherwise. Unfilled, it outlines the box in fromColor. Every caller passes arc
     * and border 0: square corners and no border.
     */
    public static void drawBox(Graphics graphics, boolean filled, int x, int y, int width, int height, int fromColor, int toColor, int arc, int vertical, int border) {
        if (!filled) {
            graphics.setColor(fromColor);
            graphics.drawRect(x, y, width - 1, height - 1);
            return;
        }
        int steps = vertical == 1 ? height : width;
        for (int i = 0; i < steps; i++) {
            int r = (fromColor >> 16 & 255) + ((toColor >> 16 & 255) - (fromColor >> 16 & 255)) * i / steps;
            int g = (fromColor >> 8 & 255) + ((toColor >> 8 & 255) - (fromColor >> 8 & 255)) * i / steps;
            int b = (fromColor & 255) + ((toColor & 255) - (fromColor & 255)) * i / steps;
            graphics.setColor(r, g, b);
            if (vertical == 1) {
                graphics.drawLine(x, y + i, x + width - 1, y + i);
            } else {
                graphics.drawLine(x + i, y, x + i, y + height - 1);
            }
        }
    }
}
