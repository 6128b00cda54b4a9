import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays one track at a time. A track id is (archive << 16) | entry, a WAV file in Archive; id -1 is
 * no track. Nothing plays while the music is off or the game is hidden, and a machine with no sound
 * device just stays silent.
 */
public final class Music {

    private static Player player;
    private static int playing = -1;
    private static boolean enabled = true;
    private static boolean suspended = false;

    /**
     * Plays the track in a loop; the one already playing goes on undisturbed.
     */
    public static void play(int id) {
        playTimed(id, -1);
    }

    /**
     * Plays the track times times over (-1: until stopped).
     */
    public static void playTimed(int id, int times) {
        if (!enabled || suspended || id < 0 || id == playing && player != null) {
            return;
        }
        stop();
        try {
            InputStream in = Archive.openStream(id >> 16, id & 0xffff);
            player = Manager.createPlayer(in, "audio/x-wav");
            player.setLoopCount(times);
            player.start();
            playing = id;
        } catch (Throwable e) {
            stop();
        }
    }

    public static void stop() {
        if (player != null) {
            try {
                player.close();
            } catch (Throwable e) {
            }
            player = null;
        }
        if (playing != -1) {
            Archive.release(playing >> 16, playing & 0xffff);
        }
        playing = -1;
    }

    public static void setEnabled(boolean on) {
        enabled = on;
    }

    /**
     * Set while the game is hidden, so that no track starts then.
     */
    public static void setSuspended(boolean on) {
        suspended = on;
    }
}
