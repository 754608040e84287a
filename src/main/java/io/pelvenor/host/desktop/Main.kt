/*
 * Runs the render-verify check, giving runRenderVerify the bridge handlers, two ways to start CEF
 * and one way to dispose of it. jcefInit starts the JetBrains Runtime's CefApp with windowless
 * rendering and keeps it in jbrApp. kcefInit starts KCEF with its bundle under appDir. Both report
 * progress through onState as KcefInitState values. cefDispose uses isMacOs to choose which
 * runtime to dispose of.
 */
package io.pelvenor.host.desktop

import com.jetbrains.cef.JCefAppConfig

import dev.datlag.kcef.KCEF

import io.pelvenor.host.desktop.compose.KcefInitState
import io.pelvenor.host.desktop.compose.RenderVerifyBridgeHandlers
import io.pelvenor.host.desktop.compose.isMacOs
import io.pelvenor.host.desktop.compose.runRenderVerify

import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

import org.cef.CefApp

object AppShutdown {
  val begun = AtomicBoolean(false)
}

/** The host's data directory. */
val appDir = File(System.getProperty("user.home"), ".pelvenor")

/**
 * mkdirs returns false when the directory already exists, as well as when creation fails, so the
 * result does not tell these cases apart.
 */
fun ensureAppDir() = appDir.mkdirs()

/** The JetBrains Runtime's CefApp on macOS, once started. */
private var jbrApp: CefApp? = null

fun main() =
  runRenderVerify(
    createBridgeHandlers = ::RenderVerifyBridgeHandlers,
    jcefInit = { onState ->
      runCatching {
        val config = JCefAppConfig.getInstance()
        config.cefSettings.windowless_rendering_enabled = true
        // A false result throws IllegalStateException. runCatching catches it and reports it as
        // Failed with that message.
        check(CefApp.startup(config.appArgs)) { "CefApp.startup failed" }
        // jbrApp is set only after startup succeeds, so newJbrCefClientOrNull gives null before
        // then and after any failure.
        jbrApp = CefApp.getInstance(config.appArgs, config.cefSettings)
      }.onSuccess { onState(KcefInitState.Ready) }.onFailure { onState(KcefInitState.Failed("$it")) }
    },
    kcefInit = { args, onState ->
      KCEF.init(
        builder = {
          installDir(File(appDir, "kcef-bundle"))
          addArgs(*args.toTypedArray())
          progress {
            // The downloading callback carries a progress percentage as a Float, and initialised
            // maps straight to Ready.
            onDownloading { onState(KcefInitState.Downloading(it)) }
            onInitialized { onState(KcefInitState.Ready) }
          }
        },
        onError = { onState(KcefInitState.Failed(it?.message ?: "$it")) },
      )
    },
    cefDispose = { if (isMacOs()) jbrApp?.dispose() else KCEF.disposeBlocking() },
    newJbrCefClientOrNull = { jbrApp?.createClient() },
  )
