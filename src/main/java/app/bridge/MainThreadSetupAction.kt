package app.bridge

import android.os.Handler
import android.os.Looper

class MainThreadSetupAction : () -> Unit {
  fun registerAndPost() {
    // Registers the handler on the calling thread before ClearSessionsRunnable is posted.
    GeckoRuntimeManager.instance.setMessageHandler(UnusedArgsCallback)
    Handler(Looper.getMainLooper()).post(ClearSessionsRunnable)
  }

  override fun invoke() = registerAndPost()
}
