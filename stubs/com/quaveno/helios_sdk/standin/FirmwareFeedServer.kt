/*
 * Stand-in for the published firmware feed (https://updates.example), a server these machines
 * cannot reach. It serves a folder over HTTPS on this machine: the feed JSON
 * (firmware/versions.json) and the image files its entries name. Its certificate is made when it
 * starts, with the JDK's keytool, and trusted by this JVM; the feed's host name is pointed at this
 * machine through the JVM's own hosts setting (-Djdk.net.hosts.file, see the README).
 */
package com.quaveno.helios_sdk.standin

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

class FirmwareFeedServer(val root: File, host: String = "updates.example", port: Int = 443) : AutoCloseable {
    private val server: HttpsServer

    init {
        val keyStoreFile = File.createTempFile("feed", ".p12").apply { delete() }
        val password = "stand-in"
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val made = ProcessBuilder(
            keytool, "-genkeypair", "-alias", "feed", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
            "-dname", "CN=$host", "-ext", "SAN=dns:$host", "-storetype", "PKCS12",
            "-keystore", keyStoreFile.path, "-storepass", password, "-keypass", password,
        ).redirectErrorStream(true).start()
        check(made.waitFor() == 0) { "keytool failed: " + made.inputStream.bufferedReader().readText() }
        val keys = KeyStore.getInstance("PKCS12").apply { keyStoreFile.inputStream().use { load(it, password.toCharArray()) } }
        keyStoreFile.delete()
        val context = SSLContext.getInstance("TLS").apply {
            init(
                KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password.toCharArray()) }.keyManagers,
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keys) }.trustManagers,
                null,
            )
        }
        // This JVM's HTTPS clients trust the stand-in's certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(context.socketFactory)
        server = HttpsServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        server.httpsConfigurator = HttpsConfigurator(context)
        server.createContext("/") { exchange ->
            val file = File(root, exchange.requestURI.path.removePrefix("/")).canonicalFile
            val found = file.isFile && file.path.startsWith(root.canonicalPath)
            val body = if (found) file.readBytes() else "Not found".toByteArray()
            exchange.sendResponseHeaders(if (found) 200 else 404, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}

fun main(args: Array<String>) {
    val root = File(args.getOrElse(0) { "." })
    FirmwareFeedServer(root)
    println("Firmware feed stand-in serving ${root.absolutePath} on https://updates.example (127.0.0.1:443)")
    Thread.currentThread().join()
}
