/*
 * Runs the host's main in child JVMs, each with a fresh temporary home, and checks the exit code
 * and combined output. This file's own main prints verifyCefArgs so the argument test can run it
 * under a chosen environment. FixtureServer is tested in process over HTTP and WebSocket.
 */
package io.pelvenor.host.desktop.compose

import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse.BodyHandlers
import java.net.http.WebSocket
import java.nio.file.Files
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Prints [verifyCefArgs], for a test that runs it in another environment. */
fun main() = println(verifyCefArgs())

class RenderVerifyTest {
  // JUnit creates a new instance for each test method by default, so every test gets its own home
  // directory.
  private val home = Files.createTempDirectory("home").toFile()

  /** Runs [mainClass] in a child JVM with a fresh home. */
  private fun start(mainClass: String, env: Pair<String, String>? = null): Pair<Int, String> {
    // The child uses the same Java runtime and classpath as the test itself.
    val java = File(System.getProperty("java.home"), "bin/java").path
    val process =
      ProcessBuilder(java, "-Duser.home=$home", "-Dfile.encoding=UTF-8", "-cp", System.getProperty("java.class.path"), mainClass)
        .redirectErrorStream(true).apply { env?.let { environment() += it } }.start()
    // The output is read to the end before waitFor, so a child that writes a lot cannot block on a
    // full pipe.
    val output = process.inputStream.bufferedReader().readText()
    return process.waitFor() to output
  }

  @Test
  fun `verify run passes every check and saves the screenshot`() {
    val (code, output) = start("io.pelvenor.host.desktop.MainKt")
    assertEquals(0, code, output)
    // Exactly seven check marks are expected, one for each passed check.
    assertEquals(7, output.count { it == '✓' }, output)
    // The screenshot is looked for under .pelvenor in the temporary home, because -Duser.home
    // redirects appDir there.
    assertTrue("RESULT: PASS" in output && File(home, ".pelvenor/render-verify.png").length() > 0, output)
  }

  @Test
  fun `CEF init failure exits 1`() {
    // Pointing the Chromium program at a missing path makes CEF start-up fail.
    val (code, output) = start("io.pelvenor.host.desktop.MainKt", "KCEF_CHROMIUM" to "/nonexistent")
    assertEquals(1, code, output)
    assertTrue("[verify] FAIL: CEF init failed" in output, output)
  }

  @Test
  fun `PELVENOR_CEF_ARGS replaces the Linux defaults`() {
    // A blank value falls back to the Linux defaults. Surrounding and repeated spaces are dropped,
    // so " --a   --b " gives [--a, --b].
    assertEquals("[--no-sandbox, --disable-gpu]\n", start(javaClass.name + "Kt", "PELVENOR_CEF_ARGS" to " ").second)
    assertEquals("[--a, --b]\n", start(javaClass.name + "Kt", "PELVENOR_CEF_ARGS" to " --a   --b ").second)
  }

  @Test
  fun `fixture server serves the page and sends WebSocket text back`() {
    val server = FixtureServer("<p>fixture</p>")
    val client = HttpClient.newHttpClient()
    val page = client.send(HttpRequest.newBuilder(URI("http://127.0.0.1:${server.port}/")).build(), BodyHandlers.ofString())
    assertEquals("<p>fixture</p>", page.body())
    val echo = CompletableFuture<String>()
    val listener = object : WebSocket.Listener {
      // Returning null tells the WebSocket API there is nothing to wait on before the next
      // message. The first text completes echo.
      override fun onText(ws: WebSocket, data: CharSequence, last: Boolean) = null.also { echo.complete("$data") }
    }
    // get() waits for the handshake to finish before sending.
    client.newWebSocketBuilder().buildAsync(URI("ws://127.0.0.1:${server.port}/ws"), listener).get().sendText("org:sync", true)
    assertEquals("org:sync", echo.get(5, TimeUnit.SECONDS))
    server.close()
  }
}
