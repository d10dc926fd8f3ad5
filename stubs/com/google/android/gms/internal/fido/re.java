// Stand-in for a protobuf enum of play-services-fido's messages, looked up by wire number (c).
// Its values are not known here, so none is listed and no number names one.
package com.google.android.gms.internal.fido;

public enum re {
  ;

  private final int number;

  re(int number) {
    this.number = number;
  }

  public static re c(int number) {
    for (re value : values()) {
      if (value.number == number) {
        return value;
      }
    }
    return null;
  }
}
