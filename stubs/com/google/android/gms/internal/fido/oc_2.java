// Stand-in for the hash code value of play-services-fido's bundled hashing library (what a
// hasher, qc_2, produces); the project only passes it on.
package com.google.android.gms.internal.fido;

public abstract class oc_2 {
}
