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

  /** An HTTPS server for localhost and 127.0.0.1 whose certificate [issuer] signed. */
  fun https(issuer: HeldCertificate = productCa): MockWebServer = MockWebServer().apply {
    val leaf = HeldCertificate.Builder()
      .addSubjectAlternativeName("localhost").addSubjectAlternativeName("127.0.0.1")
      .signedBy(issuer).build()
    useHttps(HandshakeCertificates.Builder().heldCertificate(leaf, issuer.certificate).build().sslSocketFactory(), false)
  }
}
