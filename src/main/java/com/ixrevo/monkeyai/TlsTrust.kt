/*
 * Extends TLS trust for a configurable set of origins. It builds one cached trust manager. For a
 * peer host that matches a configured origin host, that manager accepts chains the bundled CA
 * validates; otherwise it requires system trust plus a hostname match on the leaf certificate.
 * setOrigin and reset change the origin set and drop the cached trust manager and SSLContext, so
 * the next applyTo call rebuilds them. The applyTo overloads install the context on an OkHttp
 * builder or on one HttpsURLConnection, and change nothing while no origin is configured.
 */
package com.ixrevo.monkeyai

import android.content.Context
import java.security.KeyStore
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLEngine
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509ExtendedTrustManager
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient
import okhttp3.internal.tls.OkHostnameVerifier

/** 按 origin 配置对私有部署端点追加信任根：命中配置 host 时先以产品 CA 校验链，失败再回退系统信任；主机名始终校验。 */
object TlsTrust {
    /**
     * Raw resource holding the single X.509 certificate that productTrustManager parses.
     */
    private val CA_RES = R.raw.product_ca

    /**
     * 当前已配置端点的规范 origin 集合。多端点可并存（如 https://app 与 https://api
     * 均信任企业 CA）；为空表示未配置自定义端点，原有 TLS 行为不变。
     */
    @Volatile private var pinnedOrigins: Set<String> = emptySet()

    /** 规范 origin（scheme://host[:port]），用于配置比较与按主机匹配；非法返回 null。 */
    fun normalizeOrigin(value: String?): String? {
        val match = Regex(
            "^(https?)://([^/?#]+)",
            RegexOption.IGNORE_CASE,
        ).find(value?.trim().orEmpty()) ?: return null
        val scheme = match.groupValues[1].lowercase()
        var authority = match.groupValues[2].lowercase()
        // Strips userinfo up to the last '@', so user:pw@host:443 keeps host:443; an authority
        // made only of userinfo, such as "user@", becomes empty and yields null.
        val at = authority.lastIndexOf('@')
        if (at >= 0) authority = authority.substring(at + 1)
        if (authority.isEmpty()) return null
        return "$scheme://$authority"
    }

    /** 小写 host（不含端口）hostname 是否命中某个已配置 origin 的主机。 */
    private fun hostMatches(hostname: String?): Boolean {
        if (hostname.isNullOrEmpty()) return false
        val lower = hostname.lowercase()
        return pinnedOrigins.any { origin ->
            val hostPort = origin.substringAfter("://").substringBefore(':')
            hostPort == lower
        }
    }

    /**
     * Lazily built caches, always cleared together whenever the origin set changes.
     */
    private var switchingManager: X509TrustManager? = null
    private var sslContext: SSLContext? = null

    private fun systemTrustManager(): X509TrustManager? = try {
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        // A null KeyStore makes the factory fall back to the platform's default trust store.
        tmf.init(null as KeyStore?)
        tmf.trustManagers.filterIsInstance<X509TrustManager>().firstOrNull()
    } catch (e: Exception) {
        null
    }

    /** 产品 CA 证书单独构成信任池。 */
    private fun productTrustManager(context: Context): X509TrustManager? = try {
        // Any failure reading or parsing the resource is caught below and yields null, which makes
        // manager return null so no custom trust is applied.
        val ca = context.resources.openRawResource(CA_RES).use {
            CertificateFactory.getInstance("X.509").generateCertificate(it) as X509Certificate
        }
        val store = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
            load(null, null)
            // The store holds only this CA, so this manager accepts only chains that lead to it.
            setCertificateEntry("monkeyai-product-ca", ca)
        }
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        tmf.init(store)
        tmf.trustManagers.filterIsInstance<X509TrustManager>().firstOrNull()
    } catch (e: Exception) {
        null
    }

    /**
     * Returns the cached manager if one exists; otherwise it builds one only when origins are
     * configured and both component managers load. A null result makes both applyTo overloads
     * leave their target untouched.
     */
    private fun manager(context: Context): X509TrustManager? {
        switchingManager?.let { return it }
        if (pinnedOrigins.isEmpty()) return null
        val system = systemTrustManager() ?: return null
        val product = productTrustManager(context) ?: return null
        // hostMatches is passed by reference, so each handshake reads the current pinnedOrigins
        // set rather than a snapshot taken here.
        val created = SwitchingTrustManager(system, product, ::hostMatches)
        switchingManager = created
        return created
    }

    /** OkHttp：命中配置主机用追加信任根的 SSLContext，其余沿用系统默认。 */
    fun applyTo(builder: OkHttpClient.Builder, context: Context) {
        // Applies to every connection the client makes, relying on SwitchingTrustManager to route
        // non-matching hosts to system trust.
        if (pinnedOrigins.isEmpty()) return
        val trustManager = manager(context) ?: return
        // Reuses the cached context; if creating it throws, the method returns without modifying
        // the builder.
        val ctx = sslContext ?: try {
            SSLContext.getInstance("TLS").apply {
                init(null, arrayOf<TrustManager>(trustManager), null)
            }.also { sslContext = it }
        } catch (e: Exception) {
            return
        }
        builder.sslSocketFactory(ctx.socketFactory, trustManager)
        // Hostname checking here runs independently of which trust path accepted the chain.
        builder.hostnameVerifier(OkHostnameVerifier)
    }

    /** HttpsURLConnection 同口径，仅对命中配置主机的连接生效。 */
    fun applyTo(connection: HttpsURLConnection, context: Context) {
        // Unlike the builder overload, this one filters by host first, so connections to other
        // hosts keep their default socket factory.
        if (pinnedOrigins.isEmpty() || !hostMatches(connection.url.host)) return
        val trustManager = manager(context) ?: return
        val ctx = sslContext ?: try {
            SSLContext.getInstance("TLS").apply {
                init(null, arrayOf<TrustManager>(trustManager), null)
            }.also { sslContext = it }
        } catch (e: Exception) {
            return
        }
        connection.sslSocketFactory = ctx.socketFactory
        // Explicitly restores the platform default verifier alongside the new socket factory.
        connection.hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier()
    }

    /**
     * 设置/切换自定义端点 origin：加入 pinnedOrigins 集合并丢弃缓存。
     * 已存在的其他 origin 仍生效（多端点并存）；非法/为空时清空整个集合。
     * 显式清除用 [reset]。
     */
    fun setOrigin(origin: String?) {
        val normalized = normalizeOrigin(origin)
        pinnedOrigins = if (normalized == null) emptySet() else pinnedOrigins + normalized
        switchingManager = null
        sslContext = null
    }

    /** 当前已配置 origin（逗号分隔）。 */
    fun currentOrigin(): String = pinnedOrigins.joinToString(",")

    /** 清除所有已配置端点，恢复原有 TLS 行为。 */
    fun reset() {
        pinnedOrigins = emptySet()
        switchingManager = null
        sslContext = null
    }

    /**
     * Client checks, and server checks without a socket or engine, always go to system; only the
     * socket and engine server overloads consult isPinnedHost.
     */
    private class SwitchingTrustManager(
        private val system: X509TrustManager,
        private val product: X509TrustManager,
        private val isPinnedHost: (String?) -> Boolean,
    ) : X509ExtendedTrustManager() {
        /**
         * Null when the platform manager is not the extended type; the socket and engine overloads
         * then fall back to the two-argument checks.
         */
        private val systemExtended = system as? X509ExtendedTrustManager

        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) =
            system.checkClientTrusted(chain, authType)

        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) =
            system.checkServerTrusted(chain, authType)

        override fun checkClientTrusted(
            chain: Array<out X509Certificate>?,
            authType: String?,
            socket: java.net.Socket?,
        ) {
            val extended = systemExtended
            if (extended != null) extended.checkClientTrusted(chain, authType, socket)
            else system.checkClientTrusted(chain, authType)
        }

        override fun checkServerTrusted(
            chain: Array<out X509Certificate>?,
            authType: String?,
            socket: java.net.Socket?,
        ) {
            val sslSocket = socket as? SSLSocket
            // 对端主机优先取握手会话中的 peerHost，否则退回对端 IP；命中配置主机时走 verifyPinned。
            val hostname =
                sslSocket?.handshakeSession?.peerHost ?: socket?.inetAddress?.hostAddress
            // When the host is an IP string, it matches only if a configured origin uses that
            // exact IP as its host.
            if (isPinnedHost(hostname)) {
                verifyPinned(chain, authType, hostname)
                return
            }
            val extended = systemExtended
            if (extended != null) extended.checkServerTrusted(chain, authType, socket)
            else system.checkServerTrusted(chain, authType)
        }

        override fun checkClientTrusted(
            chain: Array<out X509Certificate>?,
            authType: String?,
            engine: SSLEngine?,
        ) {
            val extended = systemExtended
            if (extended != null) extended.checkClientTrusted(chain, authType, engine)
            else system.checkClientTrusted(chain, authType)
        }

        override fun checkServerTrusted(
            chain: Array<out X509Certificate>?,
            authType: String?,
            engine: SSLEngine?,
        ) {
            // A null engine or null peerHost never matches, so such handshakes take the system
            // path.
            if (isPinnedHost(engine?.peerHost)) {
                verifyPinned(chain, authType, engine?.peerHost)
                return
            }
            val extended = systemExtended
            if (extended != null) extended.checkServerTrusted(chain, authType, engine)
            else system.checkServerTrusted(chain, authType)
        }

        /**
         * Advertises only the system issuers, not the bundled CA.
         */
        override fun getAcceptedIssuers(): Array<X509Certificate> = system.acceptedIssuers

        // 产品 CA 校验通过即接受；否则需系统信任通过且叶证书覆盖主机名。
        private fun verifyPinned(
            chain: Array<out X509Certificate>?,
            authType: String?,
            hostname: String?,
        ) {
            try {
                product.checkServerTrusted(chain, authType)
            } catch (e: Exception) {
                // If system trust also fails, its exception propagates and the handshake is
                // rejected.
                system.checkServerTrusted(chain, authType)
                val leaf = chain?.firstOrNull()
                // A null or empty hostname, or an empty chain, is treated as a mismatch.
                if (hostname.isNullOrEmpty() || leaf == null ||
                    !OkHostnameVerifier.verify(hostname, leaf)
                ) {
                    throw CertificateException("叶片证书与主机名不匹配：$hostname")
                }
            }
        }
    }
}
