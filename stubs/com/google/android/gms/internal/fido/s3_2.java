// Stand-in for a generated protobuf message of play-services-fido (the config message r3_2
// builds); only its default instance, zzp, is used.
package com.google.android.gms.internal.fido;

public final class s3_2 {
  public static final s3_2 zzp = new s3_2();

  private s3_2() {}
}
