/*
 * Stand-in for the app's Supabase backend, which can't be had here: an HTTPS server on localhost
 * that answers the book-watch RPC with the state its caller set for each token. Its certificate is
 * self-signed, made with the JDK's keytool; trustByDefault makes this JVM's HTTPS clients trust it.
 */
package supabase

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.json.JSONObject

class SupabaseStandIn(private val apiKey: String, port: Int = 443) : AutoCloseable {
    private val states = ConcurrentHashMap<String, String>()
    private val sslContext: SSLContext = selfSignedContext()
    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getByName("localhost"), port), 0)

    init {
        server.httpsConfigurator = HttpsConfigurator(sslContext)
        // Only this one RPC path is served, and any other path gets the JDK server's default 404,
        // whereas Supabase's REST API also serves other exposed functions and tables.
        server.createContext("/rest/v1/rpc/check_automatic_book_watch", ::checkWatch)
        server.start()
    }

    /** Sets the state that the RPC reports for a token; a token never set is "missing". */
    fun setState(token: String, state: String) {
        states[token] = state
    }

    fun trustByDefault() {
        HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.socketFactory)
    }

    override fun close() = server.stop(0)

    private fun checkWatch(exchange: HttpExchange) {
        exchange.use {
            val status = when {
                exchange.requestMethod != "POST" -> 405
                exchange.requestHeaders.getFirst("apikey") != apiKey -> 401
                else -> 200
            }
            val body =
                if (status != 200) JSONObject().put("message", "refused")
                else {
                    val token = JSONObject(exchange.requestBody.reader().readText()).optString("p_token")
                    JSONObject().put("state", states[token] ?: "missing")
                }
            val bytes = body.toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.write(bytes)
        }
    }

    private fun selfSignedContext(): SSLContext {
        val password = "stand-in"
        val store = File.createTempFile("supabase-stand-in", ".p12").apply { delete(); deleteOnExit() }
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val process = ProcessBuilder(
            keytool, "-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048",
            "-validity", "1", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
            "-storetype", "PKCS12", "-keystore", store.path, "-storepass", password,
        ).redirectErrorStream(true).start()
        val output = process.inputStream.reader().readText()
        check(process.waitFor() == 0) { "keytool failed: $output" }
        val keys = KeyStore.getInstance("PKCS12").apply {
            store.inputStream().use { load(it, password.toCharArray()) }
        }
        val keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE")
            .apply { init(keys, password.toCharArray()) }.keyManagers
        val trustManagers = TrustManagerFactory.getInstance("PKIX", "SunJSSE")
            .apply { init(keys) }.trustManagers
        return SSLContext.getInstance("TLS", "SunJSSE").apply { init(keyManagers, trustManagers, null) }
    }
}
