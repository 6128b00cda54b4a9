import java.util.Vector;

/**
 * An ordered list of groups or cells: add appends, removeAt closes the gap, count is the length.
 */
public final class Deque {

    public int count;
    private final Vector items = new Vector();

    /**
     * A non-null first is added as the first element.
     */
    public Deque(Object first) {
        if (first != null) {
            add(first);
        }
    }

    public void add(Object item) {
        items.addElement(item);
        count = items.size();
    }

    public Object get(int index) {
        return items.elementAt(index);
    }

    public void removeAt(int index) {
        items.removeElementAt(index);
        count = items.size();
    }

    public void clear() {
        items.removeAllElements();
        count = 0;
    }
}
