// Stand-in for the listenable future type of Google's shaded futures library (bundled in
// play-services-fido). Guava's ListenableFuture does the work.
package com.google.android.gms.internal.fido;

import com.google.common.util.concurrent.ListenableFuture;

public interface Wd extends ListenableFuture {
}
