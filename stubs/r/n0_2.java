// Stand-in for the array map of androidx.collection as bundled (renamed) in play-services-fido;
// androidx.collection's SimpleArrayMap does the work.
package r;

import androidx.collection.SimpleArrayMap;

public class n0_2 extends SimpleArrayMap {
}
