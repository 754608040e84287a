/*
 * Runs a one-shot desktop render check. It serves an HTML fixture from the classpath over a local
 * HTTP server, opens it in a CEF browser inside a Compose window, and exits the process with 0 or
 * 1. runRenderVerify initialises CEF (the JBR path on macOS, KCEF elsewhere) and composes
 * VerifyBrowser only once the init state is Ready. The platform browsers attach the bridge routers
 * plus a verify router that stores the fixture's JSON report in a shared AtomicReference. They
 * then poll screenshots until the page is painted and a report has arrived, and evaluate prints
 * the checklist that sets the exit code.
 */
package io.pelvenor.host.desktop.compose

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.SwingPanel
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState

import dev.datlag.kcef.KCEF

import io.pelvenor.host.desktop.AppShutdown
import io.pelvenor.host.desktop.appDir
import io.pelvenor.host.desktop.ensureAppDir

import java.awt.BorderLayout
import java.awt.image.BufferedImage
import java.io.File
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

import javax.imageio.ImageIO
import javax.swing.JPanel

import kotlin.system.exitProcess

import kotlinx.coroutines.delay
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

import org.cef.CefClient
import org.cef.browser.CefBrowser
import org.cef.browser.CefFrame
import org.cef.browser.CefMessageRouter
import org.cef.browser.CefRendering
import org.cef.callback.CefQueryCallback
import org.cef.handler.CefMessageRouterHandlerAdapter
import org.slf4j.LoggerFactory

private val log = LoggerFactory.getLogger("io.pelvenor.host.desktop.compose.RenderVerify")

/** Distinct sampled colours at or above which the page is considered meaningfully painted. */
private const val MIN_DISTINCT_COLORS = 8

/** Deadline for the fixture to paint and report once the browser exists. */
private const val RENDER_DEADLINE_MS = 45_000L

private const val REPORT_DIVIDER = "\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500"

private val verifyJson = Json { ignoreUnknownKeys = true }

/**
 * Run the render verification: serve the bundled fixture page, load it in a CEF browser window,
 * print a PASS/FAIL report and exit with 0 on pass, 1 otherwise.
 *
 * @param createBridgeHandlers builds the bridge handlers bound to the fixture origin.
 * @param jcefInit initialises CEF on macOS, reporting progress through its callback.
 * @param kcefInit initialises KCEF elsewhere with [verifyCefArgs], reporting progress through its callback.
 * @param cefDispose releases CEF before the process exits.
 * @param newJbrCefClientOrNull creates the JBR CEF client used on macOS, or null.
 */
fun runRenderVerify(
  createBridgeHandlers: (origin: String) -> RenderVerifyBridgeHandlers,
  jcefInit: suspend (onState: (KcefInitState) -> Unit) -> Unit,
  kcefInit: suspend (args: List<String>, onState: (KcefInitState) -> Unit) -> Unit,
  cefDispose: () -> Unit,
  newJbrCefClientOrNull: () -> CefClient?,
) {
  // Done first because evaluate later writes the screenshot into appDir.
  ensureAppDir()

  // A missing resource ends the process through failFast before any server, window or CEF exists,
  // so nothing has to be released on that path.
  val html =
    object {}.javaClass.getResourceAsStream("/render-verify-fixture.html")
      ?.bufferedReader()
      ?.use { it.readText() }
      ?: failFast("render-verify-fixture.html not on classpath")

  val server = FixtureServer(html)
  val url = "http://127.0.0.1:${server.port}/"
  // Same as url without the trailing slash; this form is what the bridge handlers are bound to.
  val origin = "http://127.0.0.1:${server.port}"
  log.info("[verify] serving fixture at {}", url)

  val bridgeHandlers = createBridgeHandlers(origin)

  // Written by the verify router's query handler and read by the polling loops and by onDone, so
  // it crosses threads and needs an atomic holder.
  val reportRef = AtomicReference<String?>(null)
  // Every exit path that never reaches onDone, such as a closed window or a CEF init failure,
  // keeps this 1.
  val exitCode = AtomicInteger(1) // pessimistic until a verdict lands

  // With exitProcessOnExit off, exitApplication returns control here, so the cleanup after this
  // block still runs.
  application(exitProcessOnExit = false) {
    val windowState = rememberWindowState(width = 1024.dp, height = 768.dp)
    var kcefState by remember { mutableStateOf<KcefInitState>(KcefInitState.Initializing) }

    // Runs once for the application; each progress callback writes kcefState, which recomposes the
    // window below.
    LaunchedEffect(Unit) {
      if (isMacOs()) {
        jcefInit { kcefState = it }
      } else {
        kcefInit(verifyCefArgs()) { kcefState = it }
      }
    }

    val onCloseRequest =
      remember(this) {
        {
          AppShutdown.begun.set(true)
          exitApplication()
        }
      }

    Window(
      onCloseRequest = onCloseRequest,
      state = windowState,
      title = "Pelvenor Render Verify",
    ) {
      // Evaluated on every recomposition of the window, so the Downloading log line can repeat for
      // the same percentage.
      when (val s = kcefState) {
        is KcefInitState.Downloading -> log.info("[verify] downloading Chromium {}%", s.percent.toInt())
        is KcefInitState.Failed -> {
          System.err.println("[verify] FAIL: CEF init failed: ${s.message}")
          exitCode.set(1)
          AppShutdown.begun.set(true)
          exitApplication()
        }
        else -> Unit
      }
      // No CEF client or browser is created until initialisation has reported Ready.
      if (kcefState == KcefInitState.Ready) {
        // Invoked once by whichever polling effect finishes; the verdict is stored before the
        // application is asked to exit.
        val onDone = remember(exitCode, reportRef, this@application) {
          { distinctColors: Int, screenshot: BufferedImage? ->
            // The verdict covers both the painted check and the fixture's report.
            val pass = evaluate(reportRef.get(), distinctColors, screenshot)
            exitCode.set(if (pass) 0 else 1)
            AppShutdown.begun.set(true)
            exitApplication()
          }
        }
        VerifyBrowser(
          bridgeHandlers = bridgeHandlers,
          url = url,
          reportRef = reportRef,
          newJbrCefClientOrNull = newJbrCefClientOrNull,
          onDone = onDone,
        )
      }
    }
  }

  // Reached after any exitApplication call; each release step is wrapped so a failure in one
  // cannot skip exitProcess.
  AppShutdown.begun.set(true)
  runCatching { server.close() }
  runCatching { cefDispose() }
  exitProcess(exitCode.get())
}

@Composable
private fun VerifyBrowser(
  bridgeHandlers: RenderVerifyBridgeHandlers,
  url: String,
  reportRef: AtomicReference<String?>,
  newJbrCefClientOrNull: () -> CefClient?,
  onDone: (distinctColors: Int, screenshot: BufferedImage?) -> Unit,
) {
  // The handlers and routers are remembered so recomposition does not build fresh instances that
  // would never be attached to the client.
  val messageRouter = remember { bridgeHandlers.createMessageRouter() }
  val loadHandler = remember { bridgeHandlers.createLoadHandler() }
  val requestHandler = remember { bridgeHandlers.createRequestHandler() }
  val verifyRouter = remember { createVerifyRouter(reportRef) }
  val browserState = remember { mutableStateOf<CefBrowser?>(null) }

  val ctx = VerifyBrowserContext(url, reportRef, onDone, messageRouter, loadHandler, requestHandler, verifyRouter)
  // macOS renders through the JBR client into an off-screen panel; other platforms through KCEF.
  if (isMacOs()) {
    MacOsVerifyBrowser(ctx, browserState, newJbrCefClientOrNull)
  } else {
    KcefVerifyBrowser(ctx, browserState)
  }
}

@Composable
private fun MacOsVerifyBrowser(
  ctx: VerifyBrowserContext,
  browserState: MutableState<CefBrowser?>,
  newJbrCefClientOrNull: () -> CefClient?,
) {
  // If this is null, no browser is created, yet the polling below still runs to its deadline and
  // reports zero colours.
  val jbrClient = remember { newJbrCefClientOrNull() }
  val osrPanel = remember { JbrOsrPanel() }

  SwingPanel(
    modifier = Modifier.fillMaxSize(),
    factory = { JPanel(BorderLayout()).apply { add(osrPanel, BorderLayout.CENTER) } },
  )

  // The null check on browserState keeps a restarted effect from creating a second browser.
  // Routers and handlers are added before createBrowser so they are in place for the first page
  // load.
  LaunchedEffect(jbrClient) {
    if (jbrClient != null && browserState.value == null) {
      jbrClient.addMessageRouter(ctx.messageRouter)
      jbrClient.addMessageRouter(ctx.verifyRouter)
      jbrClient.addLoadHandler(ctx.loadHandler)
      jbrClient.addRequestHandler(ctx.requestHandler)
      val b = jbrClient.createBrowser(ctx.url, osrPanel.asRendering(), false)
      osrPanel.attachBrowser(b!!)
      b.createImmediately()
      b.setWindowVisibility(true)
      browserState.value = b
    }
  }

  // Keyed on Unit, so the 45 s deadline starts at first composition, not when the browser exists.
  // A frame with 8 or more colours still loops on while reportRef is empty. At the deadline,
  // onDone gets the last count and shot, which may be null.
  LaunchedEffect(Unit) {
    // Poll the panel's last frame until it is painted and the fixture has reported, or the deadline passes.
    val deadline = System.currentTimeMillis() + RENDER_DEADLINE_MS
    var shot: BufferedImage? = null
    var colors = 0
    while (System.currentTimeMillis() < deadline) {
      delay(500)
      shot = osrPanel.lastFrame()
      colors = shot?.let { distinctColors(it) } ?: 0
      if (colors >= MIN_DISTINCT_COLORS && ctx.reportRef.get() != null) break
    }
    ctx.onDone(colors, shot)
  }
}

@Composable
private fun KcefVerifyBrowser(
  ctx: VerifyBrowserContext,
  browserState: MutableState<CefBrowser?>,
) {
  // Blocks the composing thread until KCEF returns a client or null; with null no browser is
  // created and the polling below never starts.
  val kcefClient = remember { KCEF.newClientOrNullBlocking() }

  LaunchedEffect(kcefClient) {
    if (kcefClient != null && browserState.value == null) {
      kcefClient.addMessageRouter(ctx.messageRouter)
      kcefClient.addMessageRouter(ctx.verifyRouter)
      kcefClient.addLoadHandler(ctx.loadHandler)
      kcefClient.addRequestHandler(ctx.requestHandler)
      browserState.value = kcefClient.createBrowser(ctx.url, CefRendering.DEFAULT, false)
    }
  }

  val current = browserState.value
  if (current != null) {
    // Keyed on the browser, so here the deadline counts from browser creation.
    LaunchedEffect(current) {
      // Poll browser screenshots until the page is painted and the fixture has reported, or the deadline passes.
      val deadline = System.currentTimeMillis() + RENDER_DEADLINE_MS
      var shot: BufferedImage? = null
      var colors = 0
      while (System.currentTimeMillis() < deadline) {
        delay(500)
        shot =
          runCatching {
            // Each attempt waits at most 2 s. A timeout or error becomes null and counts as 0
            // colours, so one iteration can take about 2.5 s.
            current.createScreenshot(false).get(2, TimeUnit.SECONDS)
          }.getOrNull()
        colors = shot?.let { distinctColors(it) } ?: 0
        if (colors >= MIN_DISTINCT_COLORS && ctx.reportRef.get() != null) break
      }
      ctx.onDone(colors, shot)
    }

    SwingPanel(
      modifier = Modifier.fillMaxSize(),
      factory = { JPanel(BorderLayout()).apply { add(current.uiComponent, BorderLayout.CENTER) } },
    )
  }
}

/**
 * Returning Nothing lets the call sit on the right of an elvis operator as the missing-value
 * branch.
 */
private fun failFast(message: String): Nothing {
  System.err.println("[verify] FAIL: $message")
  exitProcess(1)
}

/**
 * Extra Chromium flags for the verify window, from `PELVENOR_CEF_ARGS` (whitespace-separated) or,
 * on Linux, `--no-sandbox --disable-gpu`; none otherwise.
 */
internal fun verifyCefArgs(): List<String> {
  // Trimming before the emptiness test makes an all-whitespace value fall back to the defaults.
  // For example, "  --a   --b " trims to "--a   --b" and splits into [--a, --b].
  val fromEnv = System.getenv("PELVENOR_CEF_ARGS")?.trim()
  if (!fromEnv.isNullOrEmpty()) return fromEnv.split(Regex("\\s+"))
  val isLinux = (System.getProperty("os.name") ?: "").contains("linux", ignoreCase = true)
  return if (isLinux) listOf("--no-sandbox", "--disable-gpu") else emptyList()
}

/** Router on `__pelvenorVerify`; each query's request is stored as the fixture's capability report. */
private fun createVerifyRouter(reportRef: AtomicReference<String?>): CefMessageRouter {
  // The two names are the JavaScript query and cancel functions the page calls to reach this
  // router.
  val cfg = CefMessageRouter.CefMessageRouterConfig("__pelvenorVerify", "__pelvenorVerifyCancel")
  val router = CefMessageRouter.create(cfg)
  router.addHandler(object : CefMessageRouterHandlerAdapter() {
    override fun onQuery(
      browser: CefBrowser?, frame: CefFrame?, queryId: Long,
      request: String?, persistent: Boolean, callback: CefQueryCallback?,
    ): Boolean {
      // Each query replaces the previous report, and a null request keeps the old one. The query
      // is always answered with success and marked handled.
      if (request != null) reportRef.set(request)
      callback?.success("ok")
      return true
    }
  }, true)
  return router
}

/** Sample every 13th pixel on both axes and count the distinct colours. */
private fun distinctColors(img: BufferedImage): Int {
  // Colours are compared as full ARGB ints, so alpha differences count too. A 1024×768 image gives
  // 79 columns by 60 rows, or 4740 samples.
  val colors = HashSet<Int>()
  val step = 13
  for (x in 0 until img.width step step) for (y in 0 until img.height step step) colors.add(img.getRGB(x, y))
  return colors.size
}

/**
 * Writes the screenshot as a PNG, then prints the checklist. A missing or unparseable report
 * returns false right after the painted line, whatever that line shows.
 */
private fun evaluate(json: String?, distinctColors: Int, screenshot: BufferedImage?): Boolean {
  screenshot?.let { image ->
    runCatching { ImageIO.write(image, "png", File(appDir, "render-verify.png")) }
      .onSuccess { log.info("[verify] screenshot -> {}", File(appDir, "render-verify.png")) }
  }
  // Painting is judged from the pixels, not from the bridge report.
  val painted = distinctColors >= MIN_DISTINCT_COLORS
  println(REPORT_DIVIDER)
  println("Pelvenor desktop render verification (#1827)")
  println(REPORT_DIVIDER)
  println(check("painted (distinct colors=$distinctColors)", painted))
  if (json == null) {
    println(check("capability report received", false))
    println("RESULT: FAIL (fixture never reported — render or bridge router broken)")
    return false
  }
  val obj = runCatching { verifyJson.parseToJsonElement(json).jsonObject }.getOrNull()
  if (obj == null) {
    println(check("capability report parseable", false))
    println("RESULT: FAIL (unparseable report: $json)")
    return false
  }
  // Only a primitive whose content is exactly "true" passes. A missing key, JSON null, "TRUE" or
  // "yes" all count as false.
  fun bool(key: String): Boolean =
    obj[key]?.jsonPrimitive?.content?.toBooleanStrictOrNull() ?: false

  val brandingPass = bool("branding")
  val fontsPass = bool("fonts")
  val i18nPass = bool("i18n")
  val wsPass = bool("websocket")
  val idbPass = bool("indexeddb")
  val bridgePass = bool("bridge")

  println(check("branding CSS custom properties", brandingPass))
  println(check("Google-font injection + FontFaceSet", fontsPass))
  println(check("12-locale i18n + live switch", i18nPass))
  println(check("WebSocket transport (org:* live-sync)", wsPass))
  println(check("IndexedDB offline branding cache", idbPass))
  println(check("window.pelvenorNative bridge injected", bridgePass))

  // The painted check and all six capability flags must hold for a pass.
  val allPass = painted && brandingPass && fontsPass && i18nPass && wsPass && idbPass && bridgePass
  println(REPORT_DIVIDER)
  println("RESULT: ${if (allPass) "PASS — SPA renders fully through KCEF" else "FAIL"}")
  println(REPORT_DIVIDER)
  return allPass
}

/**
 * Formats one checklist line with a tick or a cross before the label.
 */
private fun check(label: String, ok: Boolean): String = "  [${if (ok) "✓" else "✗"}] $label"
