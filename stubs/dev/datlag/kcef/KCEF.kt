// Stand-in for dev.datlag:kcef, which downloads Chromium at run time, out of reach here. With the real signatures
// of the members the host calls, it hands each browser to a headless Chromium (`chromium`, or the program
// KCEF_CHROMIUM names) driven over DevTools; uiComponent shows the page's last screenshot.
package dev.datlag.kcef

import java.awt.Canvas
import java.awt.Graphics
import java.awt.image.BufferedImage
import java.io.File
import java.lang.reflect.Proxy
import java.util.Base64
import java.util.Scanner
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

import javax.imageio.ImageIO

import kotlin.concurrent.thread

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

import org.cef.browser.CefBrowser
import org.cef.browser.CefFrame
import org.cef.browser.CefMessageRouter
import org.cef.browser.CefRendering
import org.cef.callback.CefQueryCallback
import org.cef.handler.CefLoadHandler
import org.cef.handler.CefRequestHandler

object KCEF {
  @Volatile private var chromium: Chromium? = null

  /** Starts Chromium with the builder's args; nothing is downloaded, so onInitialized or [onError] follows. */
  suspend fun init(builder: KCEFBuilder.() -> Unit, onError: (Throwable?) -> Unit = {}) {
    val settings = KCEFBuilder().apply(builder)
    withContext(Dispatchers.IO) {
      runCatching { Chromium(settings.installDir, settings.args).apply { call("Browser.getVersion").get(30, TimeUnit.SECONDS) } }
    }.onSuccess {
      chromium = it
      settings.initialized()
    }.onFailure { onError(it.cause ?: it) }
  }

  fun newClientOrNullBlocking(): KCEFClient? = chromium?.let(::KCEFClient)

  fun disposeBlocking() {
    chromium?.close()
    chromium = null
  }
}

class KCEFBuilder {
  internal var installDir = File("kcef-bundle")
  internal val args = mutableListOf<String>()
  internal var initialized: () -> Unit = {}

  fun installDir(dir: File) = apply { installDir = dir }

  fun addArgs(vararg args: String) = apply { this.args += args }

  fun progress(block: ProgressBuilder.() -> Unit) = apply { ProgressBuilder().block() }

  inner class ProgressBuilder {
    /** Never called: nothing is downloaded. */
    fun onDownloading(block: (Float) -> Unit) = this

    fun onInitialized(block: () -> Unit) = apply { initialized = block }
  }
}

/** Chromium with --remote-debugging-pipe, which speaks DevTools as NUL-terminated JSON on its fds 3 and 4. */
internal class Chromium(userDataDir: File, args: List<String>) {
  private val program = System.getenv("KCEF_CHROMIUM") ?: "chromium"
  private val process =
    ProcessBuilder(
      listOf("sh", "-c", "exec \"\$0\" \"\$@\" 3<&0 4>&1 1>&2 0</dev/null", program, "--headless", "--remote-debugging-pipe") +
        "--disable-background-networking" + "--user-data-dir=$userDataDir" + args,
    ).redirectError(File(userDataDir.apply { mkdirs() }, "chromium.log")).start()
  private val pending = ConcurrentHashMap<Int, CompletableFuture<JsonObject>>()
  private var lastId = 0
  val sessions = ConcurrentHashMap<String, (method: String, params: JsonObject) -> Unit>()

  init {
    thread(isDaemon = true) {
      val messages = Scanner(process.inputStream, Charsets.UTF_8).useDelimiter("\u0000")
      while (messages.hasNext()) {
        val msg = Json.parseToJsonElement(messages.next()).jsonObject
        val result = msg["id"]?.let { pending.remove(it.jsonPrimitive.content.toInt()) }
        val error = msg["error"]
        when {
          result == null -> msg["sessionId"]?.let { sessions[it.jsonPrimitive.content] }
            ?.invoke(msg["method"]!!.jsonPrimitive.content, msg["params"]!!.jsonObject)
          error != null -> result.completeExceptionally(IllegalStateException("$error"))
          else -> result.complete(msg["result"]!!.jsonObject)
        }
      }
      val gone = IllegalStateException("$program exited with code ${process.waitFor()}")
      pending.values.forEach { it.completeExceptionally(gone) }
    }
  }

  /** Sends a DevTools command; [params] are strings, numbers or booleans. */
  fun call(method: String, session: String? = null, vararg params: Pair<String, Any>): CompletableFuture<JsonObject> {
    val result = CompletableFuture<JsonObject>()
    val p = JsonObject(params.associate { (k, v) -> k to if (v is String) JsonPrimitive(v) else Json.parseToJsonElement("$v") })
    synchronized(process) {
      val id = ++lastId
      pending[id] = result
      val msg = """{"id":$id,"method":"$method",${session?.let { "\"sessionId\":\"$it\"," } ?: ""}"params":$p}"""
      runCatching { process.outputStream.run { write(msg.toByteArray() + 0); flush() } }.onFailure { result.completeExceptionally(it) }
    }
    return result
  }

  fun close() {
    process.destroy()
    process.waitFor()
  }
}

class KCEFClient internal constructor(private val chromium: Chromium) {
  private val routers = mutableListOf<CefMessageRouter>()
  private val loadHandlers = mutableListOf<CefLoadHandler>()

  fun addMessageRouter(router: CefMessageRouter) {
    routers += router
  }

  fun addLoadHandler(handler: CefLoadHandler) {
    loadHandlers += handler
  }

  /** Not called: navigation is not intercepted. */
  fun addRequestHandler(handler: CefRequestHandler) = Unit

  /**
   * rendering and isTransparent are ignored here, whereas KCEF passes them on to JCEF to choose
   * windowed or off-screen rendering and transparency.
   */
  fun createBrowser(url: String, rendering: CefRendering, isTransparent: Boolean) = KCEFBrowser(chromium, url, routers, loadHandlers)
}

/** A [T] whose members, those of CEF's interfaces that nothing here calls, throw. */
private inline fun <reified T> unsupported(): T =
  Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, _ -> throw UnsupportedOperationException(method.name) } as T

/** Gives the page each router's query and cancel functions, as CEF's message router does. */
private const val ROUTER_JS = """(routers) => { const pending = {}; let next = 0;
  window.__kcefReply = (id, ok, a, b) => { const q = pending[id]; if (!q?.persistent) delete pending[id]; ok ? q?.onSuccess?.(a) : q?.onFailure?.(a, b); };
  for (const [fn, cancel] of routers) {
    window[fn] = (q) => { pending[++next] = q; __kcefQuery(JSON.stringify([fn, next, q.request, q.persistent].map(String))); return next; };
    window[cancel] = (id) => delete pending[id];
  } }"""

class KCEFBrowser internal constructor(
  private val chromium: Chromium,
  url: String,
  private val routers: List<CefMessageRouter>,
  private val loadHandlers: List<CefLoadHandler>,
) : CefBrowser by unsupported() {
  @Volatile private var frameUrl = url
  @Volatile private var shown: BufferedImage? = null
  private val mainFrame =
    object : CefFrame by unsupported() {
      override fun getURL() = frameUrl

      override fun isMain() = true

      override fun executeJavaScript(code: String, url: String?, line: Int) = this@KCEFBrowser.executeJavaScript(code, url, line)
    }
  // Heavyweight, as CEF's windowed browser is.
  private val view =
    object : Canvas() {
      override fun paint(g: Graphics) {
        g.drawImage(shown, 0, 0, null)
      }
    }
  private val session = chromium.call("Target.createTarget", null, "url" to "about:blank").get()["targetId"]!!.jsonPrimitive.content
    .let { chromium.call("Target.attachToTarget", null, "targetId" to it, "flatten" to true).get()["sessionId"]!!.jsonPrimitive.content }

  init {
    chromium.sessions[session] = ::onEvent
    call("Page.enable")
    call("Runtime.enable")
    // The page is always 1024 by 768 here, whatever size its component has. A CEF browser takes
    // its size from its component or render handler.
    call("Emulation.setDeviceMetricsOverride", "width" to 1024, "height" to 768, "deviceScaleFactor" to 1, "mobile" to false)
    call("Runtime.addBinding", "name" to "__kcefQuery")
    val names = routers.map { listOf(it.config.jsQueryFunction, it.config.jsCancelFunction) }
    call("Page.addScriptToEvaluateOnNewDocument", "source" to "($ROUTER_JS)(${Json.encodeToString(names)})")
    call("Page.navigate", "url" to url)
  }

  private fun call(method: String, vararg params: Pair<String, Any>) = chromium.call(method, session, *params)

  private fun onEvent(method: String, params: JsonObject) {
    if (method == "Runtime.bindingCalled") {
      val (fn, id, request, persistent) = Json.decodeFromString<List<String>>(params["payload"]!!.jsonPrimitive.content)
      val callback =
        object : CefQueryCallback {
          override fun success(response: String?) = executeJavaScript("__kcefReply($id, true, ${JsonPrimitive(response)})", null, 0)

          override fun failure(code: Int, message: String?) = executeJavaScript("__kcefReply($id, false, $code, ${JsonPrimitive(message)})", null, 0)
        }
      // The first handler that takes the query answers it; one that none takes fails, as in CEF.
      val handlers = routers.first { it.config.jsQueryFunction == fn }.handlers
      // The query id is assigned by the page script here, not by CEF.
      if (handlers.none { it.onQuery(this, mainFrame, id.toLong(), request, persistent.toBoolean(), callback) }) {
        callback.failure(-1, "Unhandled")
      }
    }
    if (method == "Page.loadEventFired") {
      call("Runtime.evaluate", "expression" to "location.href + ' ' + performance.getEntriesByType('navigation')[0].responseStatus").thenAccept {
        val (href, status) = it["result"]!!.jsonObject["value"]!!.jsonPrimitive.content.split(" ")
        frameUrl = href
        loadHandlers.forEach { handler -> handler.onLoadEnd(this, mainFrame, status.toInt()) }
      }
    }
  }

  override fun executeJavaScript(code: String, url: String?, line: Int) {
    call("Runtime.evaluate", "expression" to code)
  }

  override fun createScreenshot(nativeResolution: Boolean): CompletableFuture<BufferedImage> =
    call("Page.captureScreenshot").thenApply {
      shown = ImageIO.read(Base64.getDecoder().decode(it["data"]!!.jsonPrimitive.content).inputStream())
      view.repaint()
      shown
    }

  override fun getUIComponent() = view
}
