/*
 * Last-in-first-out stack of objects backed by an ArrayList, with the list's end as the top.
 */
package app.util;

import java.util.ArrayList;

public class ObjectStack {
    private final ArrayList items;

    public ObjectStack(int initialCapacity) {
        this.items = new ArrayList(initialCapacity);
    }

    public boolean isEmpty() {
        return this.items.isEmpty();
    }

    public Object pop() {
        // Removing from the tail avoids shifting elements; on an empty stack index -1 throws, so
        // check isEmpty first.
        return this.items.remove(this.items.size() - 1);
    }

    public void push(Object obj) {
        this.items.add(obj);
    }
}
