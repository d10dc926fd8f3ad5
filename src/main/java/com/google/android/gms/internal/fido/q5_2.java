/*
 * Android IInterface with two calls, each taking a C6.c_2 callback plus either a Status or a
 * boolean.
 */
package com.google.android.gms.internal.fido;

import android.os.IInterface;

import com.google.android.gms.common.api.Status;

public interface q5_2 extends IInterface {
  void b(Status status, C6.c_2 callback);
  void H(boolean isEnabled, C6.c_2 callback);
}
