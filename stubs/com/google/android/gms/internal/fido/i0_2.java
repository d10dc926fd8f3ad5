// Stand-in for the protobuf message type of play-services-fido's sequenced state (a lite
// message); the project only casts to it.
package com.google.android.gms.internal.fido;

public interface i0_2 {
}
