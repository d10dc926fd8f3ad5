/*
 * F_2 subclass implementing j0_2, always constructed with s3_2.zzp as its super argument.
 */
package com.google.android.gms.internal.fido;

public final class r3_2 extends F_2 implements j0_2 {
  r3_2(byte[] configMessageBytes) {
    super(s3_2.zzp);
  }

}
