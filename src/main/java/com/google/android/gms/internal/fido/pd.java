/*
 * Maps an input object to a Wd, and may throw IOException or ExecutionException.
 */
package com.google.android.gms.internal.fido;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

public interface pd {
  Wd a(Object input) throws IOException, ExecutionException;
}
