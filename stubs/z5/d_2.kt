// Stand-in for React Native's release level enum (z5.d_2), of which the app uses STABLE.
package z5

enum class d_2 {
  STABLE,
}
