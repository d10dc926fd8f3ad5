// Stand-in for Expo modules' Queue: where a module function runs.
package expo.modules.kotlin.functions

enum class Queue {
  /** The main (UI) thread. */
  MAIN,

  /** The modules' background thread. */
  DEFAULT,
}
