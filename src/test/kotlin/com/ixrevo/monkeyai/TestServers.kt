package com.ixrevo.monkeyai

import java.io.File
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

/** Local HTTPS servers on loopback, with certificates the tests issue. */
internal object TestServers {
  /** The project's product CA, with its key from the test data. */
  val productCa: HeldCertificate = HeldCertificate.decode(
    File("src/main/res/raw/product_ca.pem").readText() + File("src/test/resources/tls/product_ca.key").readText()
  )

  /** A CA nobody trusts. */
  val unknownCa: HeldCertificate = HeldCertificate.Builder().certificateAuthority(0).build()

  /** An HTTPS server whose certificate, for [name] (else localhost and 127.0.0.1), [issuer] signed. */
  fun https(issuer: HeldCertificate = productCa, name: String? = null): MockWebServer = MockWebServer().apply {
    val leaf = HeldCertificate.Builder()
      .apply { (name?.let(::listOf) ?: listOf("localhost", "127.0.0.1")).forEach(::addSubjectAlternativeName) }
      .signedBy(issuer).build()
    useHttps(HandshakeCertificates.Builder().heldCertificate(leaf, issuer.certificate).build().sslSocketFactory(), false)
  }
}
