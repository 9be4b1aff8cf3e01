package com.bradania.stubs

import java.io.File
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * The stand-ins' own TLS material, so that they also answer over https on this machine: a
 * self-signed certificate for 127.0.0.1 and localhost, made here with the JDK's keytool into
 * [dir] (kept and reused), and a trust store holding only that certificate, for the app's
 * `-Djavax.net.ssl.trustStore`. No one else's certificate or key is used.
 */
class StandInTls(val dir: File) {
    val keyStore = File(dir, "stand-ins.p12")
    val trustStore = File(dir, "trust.p12")

    /** The JVM settings that make the app trust the stand-ins' certificate. */
    fun trustProperties(): Map<String, String> = linkedMapOf(
        "javax.net.ssl.trustStore" to trustStore.absolutePath,
        "javax.net.ssl.trustStorePassword" to PASSWORD,
        "javax.net.ssl.trustStoreType" to "PKCS12",
    )

    /** Makes the certificate and trust store unless both are there. */
    fun ensure(): StandInTls = apply {
        if (keyStore.isFile && trustStore.isFile) return@apply
        dir.mkdirs()
        keyStore.delete()
        trustStore.delete()
        val cert = File(dir, "stand-ins.crt")
        keytool("-genkeypair", "-alias", ALIAS, "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
            "-dname", "CN=127.0.0.1, O=Bradania stand-ins", "-ext", "san=ip:127.0.0.1,dns:localhost",
            "-keystore", keyStore.path, "-storetype", "PKCS12", "-storepass", PASSWORD, "-keypass", PASSWORD)
        keytool("-exportcert", "-rfc", "-alias", ALIAS, "-keystore", keyStore.path, "-storepass", PASSWORD, "-file", cert.path)
        keytool("-importcert", "-noprompt", "-alias", ALIAS, "-file", cert.path,
            "-keystore", trustStore.path, "-storetype", "PKCS12", "-storepass", PASSWORD)
    }

    /** A server-side TLS context over the certificate. */
    fun serverContext(): SSLContext {
        val store = KeyStore.getInstance("PKCS12").apply { keyStore.inputStream().use { load(it, PASSWORD.toCharArray()) } }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, PASSWORD.toCharArray()) }
        return SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
    }

    private fun keytool(vararg args: String) {
        val process = ProcessBuilder(listOf(File(System.getProperty("java.home"), "bin/keytool").path) + args)
            .redirectErrorStream(true).start()
        val output = process.inputStream.readAllBytes().toString(Charsets.UTF_8)
        check(process.waitFor() == 0) { "keytool ${args.first()} failed: $output" }
    }

    companion object {
        const val PASSWORD = "stand-ins"
        private const val ALIAS = "stand-ins"
    }
}
