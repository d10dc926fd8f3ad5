// Stand-in for React Native's release level enum, of which the app uses STABLE.
package com.facebook.react.common

enum class ReleaseLevel {
  STABLE,
}
