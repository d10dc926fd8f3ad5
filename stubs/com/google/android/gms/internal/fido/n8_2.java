// Stand-in for the char matcher of play-services-fido's bundled copy of Guava; Guava's
// CharMatcher does the work.
package com.google.android.gms.internal.fido;

import com.google.common.base.CharMatcher;

public abstract class n8_2 extends CharMatcher {
  protected n8_2() {}
}
