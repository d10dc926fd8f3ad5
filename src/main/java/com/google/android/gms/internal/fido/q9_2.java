/*
 * Lists an s9_2's entries by position, reading both the size and each entry live from its u9_2
 * field w, so no copy is kept.
 */
package com.google.android.gms.internal.fido;

import java.util.AbstractMap;
import java.util.Objects;

final class q9_2
        extends j9_2 {
    final s9_2 x;

    q9_2(s9_2 map) {
        super();
        Objects.requireNonNull(map);
        this.x = map;
    }

    @Override
    public final Object get(int index) {
        u9_2 backing = this.x.w;
        // Pairs o().y and p() at the same index into an immutable entry.
        return new AbstractMap.SimpleImmutableEntry(backing.o().y.get(index),
                backing.p().get(index));
    }

    @Override
    final boolean r() {
        return true;
    }

    @Override
    public final int size() {
        return x.w.size();
    }
}
