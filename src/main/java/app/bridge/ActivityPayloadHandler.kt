package app.bridge

import K8.j_2
import android.app.Activity

class ActivityPayloadHandler : (Activity, j_2) -> Unit {
  /**
   * The sender activity is unused; only the payload's fields are forwarded.
   */
  fun forwardPayload(sender: Activity, payload: j_2) {
    GeckoRuntimeManager.instance.getSessionHelper().handleFileResult(payload.e(), payload.f(), payload.d())
  }

  override fun invoke(sender: Activity, payload: j_2) = forwardPayload(sender, payload)
}
