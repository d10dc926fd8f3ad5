/*
 * Takes an activity result and passes its request code, result code and data to handleFileResult
 * on the runtime manager's prompt delegate. The sending activity is never read.
 */
package app.bridge

import expo.modules.kotlin.events.OnActivityResultPayload
import android.app.Activity

class ActivityPayloadHandler : (Activity, OnActivityResultPayload) -> Unit {
  fun forwardPayload(sender: Activity, payload: OnActivityResultPayload) {
    GeckoRuntimeManager.instance.getPromptDelegate().handleFileResult(payload.requestCode, payload.resultCode, payload.data)
  }

  override fun invoke(sender: Activity, payload: OnActivityResultPayload) = forwardPayload(sender, payload)
}
