/*
 * CEF paints through renderHandler. Each paint becomes a fresh BufferedImage, which is stored in
 * frame and drawn by paintComponent. asRendering hands the handler together with this panel to
 * CEF. attachBrowser forwards resizes so that later getViewRect calls follow the panel's size.
 * lastFrame gives callers the latest image, or null before the first paint.
 */
package io.pelvenor.host.desktop.compose

import java.awt.Graphics
import java.awt.Rectangle
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.image.BufferedImage
import java.awt.image.DataBufferInt
import java.nio.ByteBuffer
import java.nio.ByteOrder

import javax.swing.JPanel

import org.cef.browser.CefBrowser
import org.cef.browser.CefRendering
import org.cef.handler.CefRenderHandlerAdapter

/** Off-screen render target of the JetBrains Runtime's browser on macOS; shows and keeps the last frame. */
class JbrOsrPanel : JPanel() {
  /**
   * Volatile because onPaint writes it and paintComponent and lastFrame read it, possibly on
   * different threads.
   */
  @Volatile private var frame: BufferedImage? = null

  private val renderHandler =
    object : CefRenderHandlerAdapter() {
      // Before layout the panel is 0 by 0; maxOf reports at least 1 by 1, so CEF never gets an
      // empty view.
      override fun getViewRect(browser: CefBrowser?) = Rectangle(0, 0, maxOf(width, 1), maxOf(height, 1))

      override fun onPaint(
        browser: CefBrowser?, popup: Boolean, dirtyRects: Array<Rectangle>?, buffer: ByteBuffer, width: Int, height: Int,
      ) {
        // Popup paints are dropped, so frame only ever holds the main view.
        if (popup) return
        // CEF paints BGRA bytes: little-endian ARGB ints.
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
        // duplicate leaves CEF's buffer position untouched. The int view fills the image's backing
        // array directly, so an 800 by 600 frame reads 480,000 ints (1,920,000 bytes).
        buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().get((image.raster.dataBuffer as DataBufferInt).data)
        frame = image
        repaint()
      }
    }

  fun asRendering(): CefRendering = CefRendering.CefRenderingWithHandler(renderHandler, this)

  fun lastFrame(): BufferedImage? = frame

  /** Tells [b] of the panel's size changes. */
  fun attachBrowser(b: CefBrowser) {
    addComponentListener(object : ComponentAdapter() {
      // Only size changes are forwarded; the new width and height go to CEF as they are, even when
      // zero.
      override fun componentResized(e: ComponentEvent) = b.wasResized(width, height)
    })
  }

  override fun paintComponent(g: Graphics) {
    super.paintComponent(g)
    g.drawImage(frame, 0, 0, null)
  }
}
