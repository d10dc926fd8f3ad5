// Stand-in for the result type that play-services-fido's callback (q4_2) receives; the project
// only passes it on.
package com.google.android.gms.internal.fido;

public abstract class p4_2 {
}
