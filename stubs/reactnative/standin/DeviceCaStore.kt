// Stand-in for the device's CA store, the "AndroidCAStore" key store that Android's platform
// provides and the JVM does not: its "system:" aliases are the JDK's own trusted roots. A test may
// add a root of its own to [roots].
package standin

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.Security
import java.security.cert.Certificate
import java.security.cert.X509Certificate
import java.util.Collections
import java.util.Date
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

object DeviceCaStore {
  val roots: MutableMap<String, X509Certificate> by lazy {
    val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
    factory.init(null as java.security.KeyStore?)
    val jdk = factory.trustManagers.filterIsInstance<X509TrustManager>().first().acceptedIssuers
    // Aliases here are "system:" plus the hex of Java's hashCode of the subject, with no suffix,
    // unlike the device store, whose system aliases are the OpenSSL subject hash plus ".0", ".1"
    // and so on; of roots whose aliases match, only the last is kept.
    jdk.associateByTo(linkedMapOf()) { "system:" + Integer.toHexString(it.subjectX500Principal.hashCode()) }
  }

  /** Makes "AndroidCAStore" available to KeyStore.getInstance, once. */
  fun install() {
    if (Security.getProvider("StandInAndroidCAStore") != null) return
    Security.addProvider(object : Provider("StandInAndroidCAStore", "1", "device CA store stand-in") {
      init {
        put("KeyStore.AndroidCAStore", Spi::class.java.name)
      }
    })
  }

  class Spi : KeyStoreSpi() {
    override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    override fun engineAliases() = Collections.enumeration(roots.keys.toList())
    override fun engineContainsAlias(alias: String) = alias in roots
    override fun engineSize() = roots.size
    override fun engineGetCertificate(alias: String): Certificate? = roots[alias]
    override fun engineIsCertificateEntry(alias: String) = alias in roots
    override fun engineIsKeyEntry(alias: String) = false
    override fun engineGetCertificateAlias(cert: Certificate) = roots.entries.firstOrNull { it.value == cert }?.key
    override fun engineGetKey(alias: String, password: CharArray?): Key? = null
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
    override fun engineGetCreationDate(alias: String): Date? = null
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
    override fun engineDeleteEntry(alias: String) = throw UnsupportedOperationException()
    override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
  }
}
