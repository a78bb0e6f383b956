/*
 * Checks the certificate trust that the MonkeyTls module installs. Once an origin is configured,
 * loopback servers whose certificates the product CA issued are accepted through React Native
 * networking, HttpsURLConnection and OkHttp. Certificates from an unknown CA, certificates for
 * another name, and hosts outside the configured origins are refused. TlsTrust holds shared static
 * state, so each test instance resets it before anything else runs. Origins are normalized to a
 * lowercase scheme, host and port.
 */
package com.ixrevo.monkeyai

import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.modules.network.NetworkingModule
import java.io.IOException
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLException
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class TlsTest {
  private val run = AppRun()
  private val tls = run.module<TlsModule>("MonkeyTls")
  /**
   * Its certificate comes from the product CA and names both localhost and 127.0.0.1.
   */
  private val server = TestServers.https().apply { start() }

  init {
    // Without the reset, origins set by an earlier test would still be trusted in this one.
    TlsTrust.reset()
  }

  @After
  fun stop() = server.shutdown()

  private fun setOrigin(origin: String) = TestPromise().also { tls.setOrigin(origin, it) }.await()

  private fun connect(url: String): Int =
    (URL(url).openConnection() as HttpsURLConnection).run {
      // Trust must be applied before responseCode, because reading responseCode opens the
      // connection and performs the handshake.
      TlsTrust.applyTo(this, run.app)
      responseCode
    }

  @Test
  fun aConfiguredOriginTrustsTheProductCaThroughNetworkingAndHttpsUrlConnection() {
    repeat(2) { server.enqueue(MockResponse().setBody("ok")) }
    setOrigin("https://localhost:${server.port}")
    val networking = run.module<NetworkingModule>("Networking")
    // A plain GET with request id 7, text response type and no body, sent through the bridge
    // networking module.
    networking.sendRequest("GET", server.url("/a").toString(), 7.0, JavaOnlyArray(), null, "text", false, 0.0, false)
    val done = { run.host.context.deviceEvents }
    // The request completes on another thread, so the main looper is drained until the completion
    // event appears.
    while (done().none { it.first == "didCompleteNetworkResponse" }) ShadowLooper.idleMainLooper()
    val complete = done().first { it.first == "didCompleteNetworkResponse" }.second as JavaOnlyArray
    // A null at index 1 of the completion event is taken as the request having no error.
    assertNull(complete.getString(1))
    assertEquals(200.0, (done().first { it.first == "didReceiveNetworkResponse" }.second as JavaOnlyArray).getDouble(1), 0.0)
    assertEquals(200, connect("https://localhost:${server.port}/b"))
  }

  @Test
  fun aCertificateFromAnUnknownCaIsRefusedOnAConfiguredHost() {
    val stranger = TestServers.https(TestServers.unknownCa).apply { start() }
    setOrigin("https://localhost:${stranger.port}")
    assertThrows(SSLException::class.java) { connect("https://localhost:${stranger.port}/") }
    stranger.shutdown()
  }

  @Test
  fun aProductCaCertificateForAnotherNameIsRefusedOnAConfiguredHost() {
    val other = TestServers.https(name = "other.example").apply { start() }
    repeat(2) { other.enqueue(MockResponse().setBody("ok")) }
    setOrigin("https://localhost:${other.port}")
    // The host is configured and the CA is right, but the certificate names other.example, so the
    // name check fails.
    assertThrows(IOException::class.java) { connect("https://localhost:${other.port}/") }
    val client = OkHttpClient.Builder().also { TlsTrust.applyTo(it, run.app) }.build()
    val request = Request.Builder().url("https://localhost:${other.port}/").build()
    assertThrows(SSLException::class.java) { client.newCall(request).execute() }
    other.shutdown()
  }

  @Test
  fun aHostThatIsNotConfiguredKeepsTheSystemTrust() {
    setOrigin("https://localhost:${server.port}")
    assertThrows(SSLException::class.java) { connect("https://127.0.0.1:${server.port}/") }
    val client = OkHttpClient.Builder().also { TlsTrust.applyTo(it, run.app) }.build()
    val request = Request.Builder().url("https://127.0.0.1:${server.port}/").build()
    assertThrows(SSLException::class.java) { client.newCall(request).execute() }
  }

  @Test
  fun originsStandSideBySideAndAnInvalidOneClearsThem() {
    setOrigin("https://a.example")
    setOrigin("https://B.example:8443/path")
    // Origins accumulate as a comma-joined list; the host is lowercased, while the port is kept
    // and the path dropped.
    assertEquals("https://a.example,https://b.example:8443", TlsTrust.currentOrigin())
    // An origin that does not normalize clears the whole list, as an empty string does.
    setOrigin("ftp://a.example")
    assertEquals("", TlsTrust.currentOrigin())
    setOrigin("https://a.example")
    setOrigin("")
    assertEquals("", TlsTrust.currentOrigin())
  }

  @Test
  fun normalizeOriginLowercasesAndDropsUserInfoAndPath() {
    // Surrounding spaces, user info, path, query and fragment are removed, and the scheme and host
    // are lowercased.
    assertEquals("https://example.com:8443", TlsTrust.normalizeOrigin(" HTTPS://User:pw@Example.COM:8443/p?q#f"))
    assertEquals("http://example.com", TlsTrust.normalizeOrigin("http://example.com"))
    // Only http and https normalize; any other scheme, or null, gives null.
    assertNull(TlsTrust.normalizeOrigin("wss://example.com"))
    assertNull(TlsTrust.normalizeOrigin(null))
  }
}
