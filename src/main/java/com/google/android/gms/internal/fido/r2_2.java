/*
 * Resolves a flag by the URI's string form, then by flag name, through nested r.n0_2 lookups.
 */
package com.google.android.gms.internal.fido;

import android.net.Uri;

public final class r2_2 {
  private final r.n0_2 a;

  r2_2(r.n0_2 index) {
    this.a = index;
  }

  public final String a(
      Uri uri, String packageName, String packageVersionTag, String flag) {
    r.n0_2 pkgFlags = null;
    if (uri != null) pkgFlags = (r.n0_2) a.get(uri.toString());
    // A null uri or a URI with no entry returns null.
    if (pkgFlags == null) return null;

    return (String) pkgFlags.get(flag);
  }
}
