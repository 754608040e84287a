/*
 * Holds everything one verify browser needs: its URL, a shared report reference, the completion
 * callback that receives the distinct-colour count and screenshot, and its CEF handlers and
 * routers.
 */
package io.pelvenor.host.desktop.compose

import java.awt.image.BufferedImage
import java.util.concurrent.atomic.AtomicReference

import org.cef.browser.CefMessageRouter
import org.cef.handler.CefLoadHandler
import org.cef.handler.CefRequestHandler

class VerifyBrowserContext(
  val url: String,
  val reportRef: AtomicReference<String?>,
  val onDone: (distinctColors: Int, screenshot: BufferedImage?) -> Unit,
  val messageRouter: CefMessageRouter,
  val loadHandler: CefLoadHandler,
  val requestHandler: CefRequestHandler,
  val verifyRouter: CefMessageRouter,
)
