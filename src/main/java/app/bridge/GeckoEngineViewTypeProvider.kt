/*
 * Returns the KType of non-null GeckoEngineView each time it is invoked.
 */
package app.bridge

import app.telrerel.gecko.GeckoEngineView
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object GeckoEngineViewTypeProvider : () -> KType {
  override fun invoke(): KType = typeOf<GeckoEngineView>()
}
