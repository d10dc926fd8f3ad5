// Stand-in for the log site of play-services-fido's bundled logging library: where a log call
// was made (class name, method name, line number, file name).
package com.google.android.gms.internal.fido;

public abstract class sa_2 {
  protected sa_2() {}

  /** Class name. */
  public abstract String a();

  /** Method name. */
  public abstract String b();

  /** Line number. */
  public abstract int c();

  /** File name, or null. */
  public abstract String d();
}
