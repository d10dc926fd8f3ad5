// Stand-in for react-native-screens' Screen, with the member that L_2 calls: p(height), which
// takes the header height of the screen.
package com.swmansion.rnscreens

class Screen {
  var headerHeight = 0
    private set

  fun p(height: Int) {
    headerHeight = height
  }
}
