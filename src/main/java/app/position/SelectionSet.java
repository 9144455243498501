/*
 * Keeps a page's selected element ids in the order they were added, each id at most once; every
 * lookup, add and remove finds an id by scanning the list with equals.
 */
package app.position;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The selected elements of a page in the order they were selected, each id at most once.
 */
public class SelectionSet implements Iterable<SelectedElement> {
    private final List<SelectedElement> elements = new ArrayList<SelectedElement>();

    public void addElement(String id) {
        // Adding an id that is already selected does nothing, so the element keeps its first place
        // in the order.
        if (indexOf(id) < 0) {
            elements.add(new SelectedElement(id));
        }
    }

    public void removeElement(String id) {
        int index = indexOf(id);
        if (index >= 0) {
            elements.remove(index);
        }
    }

    public boolean contains(String id) {
        return indexOf(id) >= 0;
    }

    /**
     * An index outside 0 to size minus one throws from the list.
     */
    public Object get(int index) {
        return elements.get(index);
    }

    public int size() {
        return elements.size();
    }

    public boolean isEmpty() {
        return elements.isEmpty();
    }

    public void clear() {
        elements.clear();
    }

    @Override
    public Iterator<SelectedElement> iterator() {
        return elements.iterator();
    }

    /**
     * Returns -1 when no element has the id; addElement, removeElement and contains all test for
     * that.
     */
    private int indexOf(String id) {
        for (int i = 0; i < elements.size(); i++) {
            if (elements.get(i).getId().equals(id)) {
                return i;
            }
        }
        return -1;
    }
}
