package app.bridge

import A8.a_2

class TabStoreProvider(private val module: GeckoEngineModule) : () -> a_2 {
  /**
   * Reads moduleRegistry afresh on each call rather than caching it.
   */
  override fun invoke(): a_2 = module.appContext.moduleRegistry
}
