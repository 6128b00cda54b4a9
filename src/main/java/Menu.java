import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A vertical list of labels with one selected. pick takes the keys the canvas hands on: 1 up, 6
 * down, 8 fire.
 */
public final class Menu {

    public String[] items = new String[0];
    public int visibleCount;
    public int selectedIndex;
    public int scrollOffset;
    public int menuX;
    public int menuWidth;
    /**
     * The height of the visible rows.
     */
    public int viewHeight;
    private final int height;
    private final int rowHeight;
    private final Font font;

    public Menu(int x, int width, int height, Font font) {
        menuX = x;
        menuWidth = width;
        this.height = height;
        this.font = font;
        rowHeight = font.getHeight() + 4;
    }

    public void setItems(String[] labels) {
        items = labels;
        visibleCount = Math.min(items.length, height / rowHeight);
        viewHeight = visibleCount * rowHeight;
        if (selectedIndex >= items.length) {
            selectedIndex = 0;
            scrollOffset = 0;
        }
    }

    public void draw(Graphics graphics, int y) {
        graphics.setFont(font);
        for (int i = scrollOffset; i < items.length && i < scrollOffset + visibleCount; i++) {
            int rowY = y + (i - scrollOffset) * rowHeight;
            if (i == selectedIndex) {
                TextRenderer.drawBox(graphics, true, menuX + 4, rowY, menuWidth - 8, rowHeight - 1, 16746835, 15906560, 0, 1, 0);
            }
            graphics.setColor(i == selectedIndex ? 0 : 16777215);
            graphics.drawString(items[i], menuX + (menuWidth >> 1), rowY + 2, 17);
        }
    }

    /**
     * Returns the selected label itself on fire, the literal "" when up or down moved the
     * selection (only a repaint is needed), and null for any other key.
     */
    public String pick(int key) {
        if (key == 8) {
            return items[selectedIndex];
        }
        if (key == 1 && selectedIndex > 0) {
            selectedIndex--;
        } else if (key == 6 && selectedIndex < items.length - 1) {
            selectedIndex++;
        } else {
            return null;
        }
        if (selectedIndex < scrollOffset) {
            scrollOffset = selectedIndex;
        } else if (selectedIndex >= scrollOffset + visibleCount) {
            scrollOffset = selectedIndex - visibleCount + 1;
        }
        return "";
    }
}
