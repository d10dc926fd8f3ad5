package app.bridge

import android.os.Handler
import android.os.Looper

class MainThreadPoster : () -> Unit {
  fun postOnMainThread() {
    // Posts rather than runs, so FlushSessionsRunnable executes later on the main thread.
    Handler(Looper.getMainLooper()).post(FlushSessionsRunnable)
  }

  override fun invoke() = postOnMainThread()
}
