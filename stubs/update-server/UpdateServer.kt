package ro.evvarel.pos.stubs

// Stand-in (not part of the app): the app update server that update/Actualizari reads. It serves,
// over https on 127.0.0.1, the manifest (version, file address, size, SHA-256 computed from the
// file as it is now) and the file itself. Its certificate is made at start with the JDK's keytool
// (subject alternative name IP 127.0.0.1); a run trusts it through [clientSsl] or the .pem it writes.

import java.io.File
import java.security.KeyStore
import java.security.MessageDigest
import java.security.cert.X509Certificate
import java.util.Base64
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.json.JSONObject

class UpdateServer(
    val fisier: File,
    val versiune: String = "9.9.99",
    port: Int = 0,
    dosar: File = File("target/update-server").apply { mkdirs() },
) : AutoCloseable {
    private val parola = "parola-test".toCharArray()
    private val magazie: KeyStore = KeyStore.getInstance("PKCS12").apply {
        val p12 = File(dosar, "server.p12").apply { delete() }
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val proces = ProcessBuilder(keytool, "-genkeypair", "-alias", "server", "-keyalg", "EC", "-groupname", "secp256r1",
            "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "30", "-storetype", "PKCS12",
            "-keystore", p12.path, "-storepass", String(parola), "-keypass", String(parola))
            .redirectErrorStream(true).start()
        val iesire = proces.inputStream.bufferedReader().readText()
        check(proces.waitFor() == 0) { "keytool: $iesire" }
        p12.inputStream().use { load(it, parola) }
    }
    val certificat = magazie.getCertificate("server") as X509Certificate
    private val http = StubHttp(port, SSLContext.getInstance("TLS").apply {
        init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(magazie, parola) }.keyManagers, null, null)
    }) { c ->
        when (c.cale) {
            CALE_MANIFEST -> Raspuns(200, manifest())
            CALE_FISIER -> Raspuns(200, fisier.readBytes(), "application/vnd.android.package-archive")
            else -> Raspuns(404, JSONObject().put("error", "Nu există."))
        }
    }
    val port: Int get() = http.port
    /** What Actualizari.adresaManifest is set to. */
    val adresaManifest: String get() = "https://127.0.0.1:$port$CALE_MANIFEST"

    init {
        File(dosar, "server.pem").writeText("-----BEGIN CERTIFICATE-----\n" +
            Base64.getMimeEncoder().encodeToString(certificat.encoded) + "\n-----END CERTIFICATE-----\n")
    }

    private fun manifest(): JSONObject {
        val octeti = fisier.readBytes()
        val sha = MessageDigest.getInstance("SHA-256").digest(octeti).joinToString("") { "%02x".format(it) }
        return JSONObject().put("versiune", versiune).put("url", "https://127.0.0.1:$port$CALE_FISIER")
            .put("marime", octeti.size).put("sha256", sha).put("note", "Versiune de test.")
    }

    /** An SSL context that trusts this server's certificate. */
    fun clientSsl(): SSLContext = SSLContext.getInstance("TLS").apply {
        val incredere = KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null, null); setCertificateEntry("server", certificat) }
        init(null, TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(incredere) }.trustManagers, null)
    }

    override fun close() = http.close()

    companion object {
        const val CALE_MANIFEST = "/pos/update/pos-android.json"
        const val CALE_FISIER = "/pos/update/pos.apk"

        /** Start: `UpdateServer [file] [version] [port]` (file: the app package aapt builds, target/resources.ap_). */
        @JvmStatic
        fun main(args: Array<String>) {
            val s = UpdateServer(File(args.getOrElse(0) { "target/resources.ap_" }), args.getOrElse(1) { "9.9.99" }, args.getOrNull(2)?.toInt() ?: 8443)
            println("Update server on ${s.adresaManifest} (certificate: target/update-server/server.pem)")
        }
    }
}
