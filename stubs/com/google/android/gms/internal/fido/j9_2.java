// Stand-in for the immutable list of play-services-fido's bundled copy of Guava. Guava's
// ImmutableList cannot be subclassed, so java.util.AbstractList does the list work; r() tells
// whether the list is a view of a larger one.
package com.google.android.gms.internal.fido;

import java.util.AbstractList;

public abstract class j9_2 extends AbstractList {
  j9_2() {}

  abstract boolean r();
}
