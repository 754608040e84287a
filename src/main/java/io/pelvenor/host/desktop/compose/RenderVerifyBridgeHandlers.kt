/*
 * Builds three CEF handlers bound to one origin. The message router echoes each query. The load
 * handler injects NATIVE_BRIDGE_JS, which wraps the router's __pelvenorNative function in a
 * Promise. The request handler cancels any navigation that leaves the origin. The page only has
 * window.pelvenorNative after onLoadEnd has run, so calls made during loading have no bridge.
 */
package io.pelvenor.host.desktop.compose

import org.cef.browser.CefBrowser
import org.cef.browser.CefFrame
import org.cef.browser.CefMessageRouter
import org.cef.browser.CefMessageRouter.CefMessageRouterConfig
import org.cef.callback.CefQueryCallback
import org.cef.handler.CefLoadHandler
import org.cef.handler.CefLoadHandlerAdapter
import org.cef.handler.CefMessageRouterHandlerAdapter
import org.cef.handler.CefRequestHandler
import org.cef.handler.CefRequestHandlerAdapter
import org.cef.network.CefRequest

/** `window.pelvenorNative.call(request)` resolves with the host's answer from the `__pelvenorNative` router. */
private const val NATIVE_BRIDGE_JS =
  "window.pelvenorNative = { call: (request) => new Promise((onSuccess, reject) => " +
    "__pelvenorNative({ request, onSuccess, onFailure: (code, message) => reject(message) })) };"

/** The host's native bridge, bound to the pages of [origin] (no trailing slash). */
class RenderVerifyBridgeHandlers(private val origin: String) {
  private fun onOrigin(url: String?): Boolean = url?.startsWith("$origin/") == true

  /** Answers each call from the origin with its request, so the page sees the round trip. */
  fun createMessageRouter(): CefMessageRouter {
    // These names must match the ones NATIVE_BRIDGE_JS calls. The cancel name is registered but
    // nothing in the injected script uses it.
    val router = CefMessageRouter.create(CefMessageRouterConfig("__pelvenorNative", "__pelvenorNativeCancel"))
    // The true argument puts this handler ahead of any added earlier.
    router.addHandler(object : CefMessageRouterHandlerAdapter() {
      override fun onQuery(
        browser: CefBrowser?, frame: CefFrame?, queryId: Long,
        request: String?, persistent: Boolean, callback: CefQueryCallback?,
      ): Boolean {
        // Returning false leaves the query unhandled, so queries from other pages go to other
        // handlers or fail.
        if (!onOrigin(frame?.url)) return false
        callback?.success(request)
        return true
      }
    }, true)
    return router
  }

  /** Injects `window.pelvenorNative` into the origin's main frame once it has loaded. */
  fun createLoadHandler(): CefLoadHandler =
    object : CefLoadHandlerAdapter() {
      override fun onLoadEnd(browser: CefBrowser?, frame: CefFrame?, httpStatusCode: Int) {
        if (frame != null && frame.isMain && onOrigin(frame.url)) frame.executeJavaScript(NATIVE_BRIDGE_JS, frame.url, 0)
      }
    }

  /** Cancels browsing away from the origin. */
  fun createRequestHandler(): CefRequestHandler =
    object : CefRequestHandlerAdapter() {
      // Returning true cancels the navigation. So a null request, about:blank, or any URL outside
      // origin/ is blocked, including redirects.
      override fun onBeforeBrowse(
        browser: CefBrowser?, frame: CefFrame?, request: CefRequest?, userGesture: Boolean, isRedirect: Boolean,
      ) = !onOrigin(request?.url)
    }
}
