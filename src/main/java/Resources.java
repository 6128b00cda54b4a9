import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Images by id and variant, loaded on first use and kept until unloaded. Image id is the file
 * /img/id.png; a variant other than 0 is the file /img/id_variant.png where there is one, and the
 * plain image otherwise. Id -1 stands for no image.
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
                image = variant != 0 && Resources.class.getResourceAsStream("/img/" + id + "_" + variant + ".png") != null
                        ? Image.createImage("/img/" + id + "_" + variant + ".png")
                        : Image.createImage("/img/" + id + ".png");
                loaded.put(key, image);
            } catch (Exception e) {
                return null;
            }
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
