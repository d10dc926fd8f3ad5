/*
 * Abstract hook mapping a declaring class and a line number to an sa_2.
 */
package com.google.android.gms.internal.fido;

public abstract class pb_2 {
  public abstract sa_2 a(Class declaringClass, int lineNumber);
}
