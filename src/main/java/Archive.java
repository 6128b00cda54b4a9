import java.io.DataInputStream;
import java.util.Hashtable;

/**
 * Data files by archive and entry: entry n of archive a is the resource /archive/a/n.bin. Archive 2
 * holds the music and archive 5 the levels (entry n is level n).
 */
public final class Archive {

    private static final Hashtable open = new Hashtable();

    /**
     * Returns null when there is no such entry.
     */
    public static DataInputStream openStream(int archive, int entry) {
        release(archive, entry);
        java.io.InputStream in = Archive.class.getResourceAsStream("/archive/" + archive + "/" + entry + ".bin");
        if (in == null) {
            return null;
        }
        DataInputStream stream = new DataInputStream(in);
        open.put(new Integer(archive << 16 | entry), stream);
        return stream;
    }

    /**
     * Closes the entry's stream if it is still open.
     */
    public static void release(int archive, int entry) {
        DataInputStream stream = (DataInputStream) open.remove(new Integer(archive << 16 | entry));
        if (stream != null) {
            try {
                stream.close();
            } catch (Exception e) {
            }
        }
    }
}
