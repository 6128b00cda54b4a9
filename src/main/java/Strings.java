import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * The string table, read once from /strings.txt: one entry a line, its id, a tab and the text, with
 * "\n" standing for a line break. get returns the same String object for an id on every call, and
 * the menus compare labels by reference on that.
 */
public final class Strings {

    private static String[] table;

    public static void load() {
        String[] loaded = new String[256];
        try {
            InputStream in = Strings.class.getResourceAsStream("/strings.txt");
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1) {
                data.write(b);
            }
            in.close();
            String text = new String(data.toByteArray(), "UTF-8");
            int start = 0;
            while (start < text.length()) {
                int end = text.indexOf('\n', start);
                if (end == -1) {
                    end = text.length();
                }
                int tab = text.indexOf('\t', start);
                if (tab != -1 && tab < end) {
                    loaded[Integer.parseInt(text.substring(start, tab))] = replace(text.substring(tab + 1, end), "\\n", "\n");
                }
                start = end + 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Ids the file leaves out still get a String of their own, never null.
        for (int i = 0; i < loaded.length; i++) {
            if (loaded[i] == null) {
                loaded[i] = new String();
            }
        }
        table = loaded;
    }

    /**
     * Throws NullPointerException while the table is not loaded yet.
     */
    public static String get(int id) {
        return table[id];
    }

    /**
     * The text of id with {0}, {1} ... replaced by the arguments.
     */
    public static String get(int id, String[] args) {
        String text = table[id];
        for (int i = 0; i < args.length; i++) {
            text = replace(text, "{" + i + "}", args[i]);
        }
        return text;
    }

    private static String replace(String text, String from, String to) {
        StringBuffer result = new StringBuffer();
        int start = 0;
        int found;
        while ((found = text.indexOf(from, start)) != -1) {
            result.append(text.substring(start, found)).append(to);
            start = found + from.length();
        }
        return result.append(text.substring(start)).toString();
    }
}
