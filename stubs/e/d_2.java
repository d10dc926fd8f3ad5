// Stand-in for the helper play-services-fido's sequencer combiner (r6_2) applies to each listed
// element before use: it checks the element is there and hands it back (Guava's checkNotNull).
package e;

import com.google.common.base.Preconditions;

public final class d_2 {
  private d_2() {}

  public static Object a(Object element) {
    return Preconditions.checkNotNull(element);
  }
}
