/*
 * Base type whose subclasses supply a Throwable through the protected method a.
 */
package com.google.android.gms.internal.fido;

public abstract class pe {
  protected pe() {}

  protected abstract Throwable a();
}
