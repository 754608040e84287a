/*
 * Starts a Ktor CIO server in the constructor without waiting, on a port the OS picks. port then
 * blocks until the engine reports the port it bound. close stops the server.
 */
package io.pelvenor.host.desktop.compose

import io.ktor.http.ContentType
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.readText

import kotlinx.coroutines.runBlocking

/** Serves [html] at `/` on 127.0.0.1 on a free port, and the org:* live-sync WebSocket at `/ws`, an echo. */
class FixtureServer(html: String) {
  private val server =
    embeddedServer(CIO, port = 0, host = "127.0.0.1") {
      install(WebSockets)
      routing {
        get("/") { call.respondText(html, ContentType.Text.Html) }
        webSocket("/ws") {
          // Only text frames are echoed; binary and other frames are read and dropped. The loop
          // ends when the client closes.
          for (frame in incoming) if (frame is Frame.Text) send(Frame.Text(frame.readText()))
        }
      }
    }.start(wait = false)

  /**
   * port = 0 asks the OS for any free port, so the real number exists only once the connector has
   * resolved. runBlocking waits for that.
   */
  val port: Int = runBlocking { server.engine.resolvedConnectors().first().port }

  /**
   * No grace period, and at most 1,000 ms before the server is forced down.
   */
  fun close() = server.stop(0, 1_000)
}
