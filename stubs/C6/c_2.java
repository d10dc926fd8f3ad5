// Stand-in for play-services' status callback binder interface, which q5_2's calls take; the
// project only passes it on.
package C6;

import android.os.IInterface;

public interface c_2 extends IInterface {
}
