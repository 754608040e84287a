/*
 * Lists the CEF start-up states the verify window follows, and decides macOS by checking whether
 * the os.name property starts with "Mac".
 */
package io.pelvenor.host.desktop.compose

/** Progress of CEF initialisation, which the verify window follows. */
sealed interface KcefInitState {
  data object Initializing : KcefInitState

  data class Downloading(val percent: Float) : KcefInitState

  data object Ready : KcefInitState

  data class Failed(val message: String) : KcefInitState
}

/**
 * A missing os.name property becomes an empty string and gives false.
 */
fun isMacOs(): Boolean = System.getProperty("os.name").orEmpty().startsWith("Mac")
