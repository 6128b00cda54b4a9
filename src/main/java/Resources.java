import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Images by id and variant, loaded on first use and kept until unloaded. Image id is the file
 * /img/id.png; a variant is the file /img/id_variant.png where there is one, and the plain image
 * otherwise. Id -1 stands for no image.
 */
public final class Resources {

    private static final Hashtable loaded = new Hashtable();

    public static Image getImage(int id, int variant) {
        if (id < 0) {
            return null;
        }
        Integer key = new Integer(variant << 16 | id);
        Image image = (Image) loaded.get(key);
        if (image == null) {
            try {
                image = Image.createImage("/img/" + id + "_" + variant + ".png");
            } catch (Exception e) {
                try {
                    image = Image.createImage("/img/" + id + ".png");
                } catch (Exception missing) {
                    return null;
                }
            }
            loaded.put(key, image);
        }
        return image;
    }

    public static boolean isLoaded(int id, int variant) {
        return loaded.containsKey(new Integer(variant << 16 | id));
    }

    public static void unload(int id, int variant) {
        loaded.remove(new Integer(variant << 16 | id));
    }
}
