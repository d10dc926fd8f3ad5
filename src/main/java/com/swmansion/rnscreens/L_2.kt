package com.swmansion.rnscreens

/**
 * Remembers the last header height taken from a ScreenStackHeaderConfig and passes it on to the
 * screen whenever it changes.
 */
class L_2 {
  private var a: Int? = null

  fun a(
    config: ScreenStackHeaderConfig,
    screen: Screen?
  ) {
    val newHeight = if (config.j()) 0 else config.toolbar.height
    // The first call always reports, even a height of zero.
    if (a == null || newHeight != a) {
      a = newHeight
      screen?.p(newHeight)
    }
  }
}
