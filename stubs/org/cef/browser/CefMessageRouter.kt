// Stand-in for jcef's CefMessageRouter, whose create() needs CEF's native library; part of the KCEF stand-in
// (dev/datlag/kcef/KCEF.kt), whose browsers serve window.<jsQueryFunction> of each router.
package org.cef.browser

import java.util.concurrent.CopyOnWriteArrayList

import org.cef.handler.CefMessageRouterHandler

class CefMessageRouter private constructor(val config: CefMessageRouterConfig) {
  class CefMessageRouterConfig(@JvmField var jsQueryFunction: String, @JvmField var jsCancelFunction: String)

  internal val handlers = CopyOnWriteArrayList<CefMessageRouterHandler>()

  fun addHandler(handler: CefMessageRouterHandler, first: Boolean): Boolean {
    /**
     * Duplicates are added and true is always returned; jcef returns false for an already added
     * handler.
     */
    handlers.add(if (first) 0 else handlers.size, handler)
    return true
  }

  companion object {
    @JvmStatic fun create(config: CefMessageRouterConfig) = CefMessageRouter(config)
  }
}
