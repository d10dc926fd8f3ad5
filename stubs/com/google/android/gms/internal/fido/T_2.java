// Stand-in for the "invalid protocol buffer" exception of play-services-fido's bundled protobuf
// runtime, which a parser (q0_2) throws.
package com.google.android.gms.internal.fido;

import java.io.IOException;

public class T_2 extends IOException {
}
