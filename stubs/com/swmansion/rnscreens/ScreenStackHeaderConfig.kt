// Stand-in for react-native-screens' ScreenStackHeaderConfig (a screen's header), with the members
// that L_2 calls: its toolbar, and j(), whether the header is hidden.
package com.swmansion.rnscreens

import android.content.Context
import android.widget.Toolbar

class ScreenStackHeaderConfig(context: Context) {
  val toolbar = Toolbar(context)
  var isHeaderHidden = false

  fun j(): Boolean = isHeaderHidden
}
